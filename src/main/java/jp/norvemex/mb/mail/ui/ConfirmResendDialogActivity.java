/*
 * Asks the user whether failed outgoing messages should be resent, gathering the message URIs of
 * the launching intent and any later intents into one list. OK passes each URI to
 * RetryScheduler.retryMessage. Cancel, dialog cancel and back all mark every URI with status 3,
 * post the send-failed notification and cancel notification 220. On Android 13 and later, back is
 * handled by a registered OnBackInvokedCallback that is unregistered in onDestroy. Earlier
 * versions use the onBackPressed override. The confirmed flag makes only the first button press
 * count.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import app.reservation.RetryScheduler;
import app.resources2.ResourceManager;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.transaction.MessagingNotification;
import mail.util.MessageUtil;

public class ConfirmResendDialogActivity extends CustomDialogActivity
{
  /**
   * Access is synchronized on the list because onNewIntent may add entries. Each consumer copies
   * it first and then works outside the lock.
   */
  private List<Uri> uris;
  private boolean confirmed;
  private OnBackInvokedCallback backCallback2;

  @Override
  protected boolean shouldPreventBack()
  {
    return true;
  }

  @Override
  protected boolean keepsTheme()
  {
    return false;
  }

  protected Dialog createDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setIcon(ResourceManager.getDrawableId("ic_dialog_question", 
        isSimpleMode()));
    builder.setTitle(R.string.confirm);
    builder.setMessage(R.string.confirm_resend_dialog_text);
    builder.setPositiveButton(R.string.alert_dialog_ok, 
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            // Ignores a second tap on either button once one has been handled, so messages are not
            // retried twice or retried after being marked failed.
            if (confirmed) {
              return;
            }

            confirmed = true;
            
            // Null URIs, such as a launching intent without data, are dropped from the snapshot.
            List<Uri> snap;
            snap = new ArrayList<Uri>(uris.size());

            synchronized (uris)
            {
              for (Uri uri : uris)
              {
                if (null != uri) {
                  snap.add(uri);
                }
              }
            }

            for (Uri uri : snap)
            {
              RetryScheduler.getInstance(ConfirmResendDialogActivity.this).retryMessage(uri,false,true);
            }

            finish();
          }
        });

    builder.setNegativeButton(R.string.alert_dialog_Cancel, 
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            if (confirmed) {
              return;
            }

            confirmed = true;
            // Android 13 and later finish through finishSafely. Older versions reuse
            // onBackPressed, which runs the same failure marking before finishing.
            if(MessageUtil.isAndroid13OrLater()) {
              finishSafely();
            }else {
              ConfirmResendDialogActivity.this.onBackPressed();
            }
          }
        });

    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        if(MessageUtil.isAndroid13OrLater()) {
          finishSafely();
        }else {
          ConfirmResendDialogActivity.this.onBackPressed();
        }
      }
    });

    return builder.create();
  }

  /**
   * Same steps as finishSafely except the final call, which goes to the default back handling
   * instead of finish().
   */
  public void onBackPressed()
  {
    List<Uri> snap = new ArrayList<Uri>(uris.size());

    synchronized (uris)
    {
      for (Uri uri : uris)
      {
        if (null != uri) {
          snap.add(uri);
        }
      }
    }

    for (Uri uri : snap)
    {
      MessageDbWrapper.setStatus(this, uri, 3);
    }

    MessagingNotification.notifySendFailedDefault(this, true, null);
    MessagingNotification.cancelNotification(this, 220);

    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if(MessageUtil.isAndroid13OrLater()) {
      createBackCallback2();
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,backCallback2);
    }
    this.uris = new ArrayList<Uri>();
    // The first URI comes from the launching intent and may be null. Every snapshot skips nulls.
    this.uris.add(getIntent().getData());
    this.confirmed = false;
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    setIntent(intent);
    Uri uri = getIntent().getData();

    synchronized (uris)
    {
      // Duplicate and null URIs are ignored, so repeated intents for the same message produce one
      // retry or one status change.
      if ((null != uri) && !this.uris.contains(uri)) {
        this.uris.add(uri);
      }
    }
    return;
  }

  private void finishSafely()
  {
    List<Uri> snap = new ArrayList<Uri>(uris.size());

    synchronized (uris)
    {
      for (Uri uri : uris)
      {
        if (null != uri) {
          snap.add(uri);
        }
      }
    }

    for (Uri uri : snap)
    {
      MessageDbWrapper.setStatus(this, uri, 3);
    }

    MessagingNotification.notifySendFailedDefault(this, true, null);
    MessagingNotification.cancelNotification(this, 220);

    finish();
  }

  private void createBackCallback2()
  {
    backCallback2 = new OnBackInvokedCallback()
    {
      @Override
      public void onBackInvoked()
      {
        ConfirmResendDialogActivity.this.finishSafely();
      }
    };
  }

  public void onDestroy() {
    if(MessageUtil.isAndroid13OrLater()) {
      // Mirrors the version-gated registration in onCreate, so the callback is only unregistered
      // when it was created.
      getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback2);
    }
    super.onDestroy();
  }
}
