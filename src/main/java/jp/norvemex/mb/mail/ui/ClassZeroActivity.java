/*
 * Shows an incoming class-zero (flash) SMS in a non-cancelable dialog and decides whether it is
 * stored, kept or deleted. onCreate takes the text from one of two places. On Android Q or later,
 * when an intent URI is given, it reads the text from that provider row and wires the buttons to
 * dismissListener and deleteListener. Otherwise it decodes the "pdu" and "format" extras into an
 * SmsMessage and wires the buttons to saveListener and cancelListener. A five-minute deadline in
 * uptime milliseconds is kept across recreation, armed in onStart and disarmed in onStop. When it
 * fires, the Q path forgets the stored URI and the PDU path saves the message.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.Window;

import app.database.ContentHelper;
import app.database.MessageAddress;
import app.database.MessageBody;
import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import app.rule.RuleManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.provider.MailContract;
import mail.util.MessageUtil;

public class ClassZeroActivity extends CustomStyleActivity
{
  private SmsMessage smsMessage = null;
  private Uri messageUri = null;
  private boolean   saveRequested = false;
  /**
   * Absolute deadline on the SystemClock.uptimeMillis() time base, which is the same base
   * Handler.sendEmptyMessageAtTime expects.
   */
  private long      timerFire = 0;
  private AlertDialog dialog = null;
  
  /**
   * Minimum text length; shorter texts get padded before they are shown.
   */
  private final static int previewLength = 18;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setBackgroundDrawable(
        ResourceManager.getDrawable("class_zero_background"));
    
    String msg = null;
    byte[] pdu = this.getIntent().getByteArrayExtra("pdu");
    String format = this.getIntent().getStringExtra("format");
    String uri = this.getIntent().getStringExtra("uri");
    DialogInterface.OnClickListener positiveBtnListener = saveListener;
    DialogInterface.OnClickListener negativeBtnListener = cancelListener;
    
    // Only the provider path sets messageUri, which later tells the timeout handler which branch
    // to take.
    if (MessageUtil.isAndroidQOrLater() && uri != null && !uri.isEmpty()) {
      messageUri = Uri.parse(uri);
      Cursor cursor = this.getContentResolver().query(messageUri, null, null, null, null);
      try {
        // When the row has vanished, the remembered flash URI is removed and the activity closes
        // without showing anything.
        if (cursor != null && cursor.moveToFirst()) {
          msg = cursor.getString(cursor.getColumnIndex("textContent"));
          positiveBtnListener = dismissListener;
          negativeBtnListener = deleteListener;
        } else {
          ProfileSettingManager.removeFlashMessageUri(messageUri.toString());
          finish();
          return;
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      } 
      MessageUtil.clearAllNewArrivedFlags(this);
    } else {
      smsMessage = MessageUtil.createSmsFromPdu(pdu, format);
      msg = smsMessage == null ? null : smsMessage.getMessageBody().toString();
      // An undecodable PDU yields null, so an empty or missing body closes the activity.
      if(TextUtils.isEmpty(msg)){
        finish();
        return;
      }else if (msg.length() < previewLength) {
        msg = "         " + msg + "         ";
      }
    }
    
    long now = SystemClock.uptimeMillis();
    AlertDialog alertDialog = new AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(R.string.save, positiveBtnListener)
        .setNegativeButton(android.R.string.cancel, negativeBtnListener)
        .setCancelable(false)
        .show();

    dialog = alertDialog;
    MessageUtil.styleDialogPanels(this, alertDialog);
    
    // The deadline is 300000 ms after creation. A saved value overrides it, so recreation keeps
    // the original deadline instead of restarting the five minutes.
    timerFire = now + 5*60*1000;
    if(savedInstanceState != null){
      timerFire = savedInstanceState.getLong("timer_fire", timerFire);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putLong("timer_fire", timerFire);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    long now = SystemClock.uptimeMillis();
    
    // A deadline that passed while the activity was stopped fires at once rather than being
    // skipped.
    if(timerFire <= now){
      timeoutHandler.sendEmptyMessage(1);
    }else{
      timeoutHandler.sendEmptyMessageAtTime(1, timerFire);
    }
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // This removes the pending timeout, so it never fires while the activity is stopped. onStart
    // reschedules it from timerFire.
    timeoutHandler.removeMessages(1);
  }
  
  /**
   * Runs on the main looper once the deadline is reached. It closes the dialog and finishes, so an
   * unanswered flash message cannot stay on screen.
   */
  private Handler timeoutHandler = new Handler(){
    @Override
    public void handleMessage(Message msg)
    {
      if(msg.what == 1){
        if (MessageUtil.isAndroidQOrLater() && messageUri != null) {
          saveRequested = false;
          dialog.dismiss();
          ProfileSettingManager.removeFlashMessageUri(messageUri.toString());
        } else {
          saveRequested = false;
          dialog.dismiss();
          saveClassZeroMessage();
        }
        finish();
      }
    }
  };
  
  private final DialogInterface.OnClickListener cancelListener =
  new 
    DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        finish();
      }
    };
  
  private final DialogInterface.OnClickListener saveListener = 
  new DialogInterface.OnClickListener()
  {
      public void onClick(DialogInterface dialog, int which)
      {
        saveRequested = true;
        saveClassZeroMessage();
        finish();
      }
  };

  private final DialogInterface.OnClickListener deleteListener = 
  new DialogInterface.OnClickListener()
  {
      public void onClick(DialogInterface dialog, int which)
      {
          ClassZeroActivity.this.getContentResolver().delete(messageUri, null, null);
          ProfileSettingManager.removeFlashMessageUri(messageUri.toString());
          finish();
      }
  };

  private final DialogInterface.OnClickListener dismissListener = 
  new DialogInterface.OnClickListener()
  {
      public void onClick(DialogInterface dialog, int which)
      {
        ProfileSettingManager.removeFlashMessageUri(messageUri.toString());
        finish();
      }
  };
  
  /**
   * Column 0 of this projection is read as the existing message key in saveOrMergeMessage.
   */
  private static final String[] projection = {
    "Message._id",
  };
  
  /**
   * With a positive key the existing row is loaded and overwritten, otherwise a fresh wrapper is
   * filled. Either way it is marked unread.
   */
  private MessageDbWrapper buildDbMessage(SmsMessage message, long key)
  {
    MessageDbWrapper msg;
    
    if(key>0){
      msg = MessageDbWrapper.loadById(this, key);
    }else{
      msg = new MessageDbWrapper();
    }
    
    msg.timeStamp = message.getTimestampMillis();
    msg.protocol = message.getProtocolIdentifier();
    msg.flagRead = false;
    
    String subject = message.getPseudoSubject();
    // Only a non-empty pseudo-subject replaces the subject, so a merged row keeps its earlier
    // subject.
    if(!TextUtils.isEmpty(subject)){
      msg.subject = subject;
    }
    msg.replyPathPresent = message.isReplyPathPresent();
    msg.serviceCenter = message.getServiceCenterAddress();
    
    return msg;
  }
  
  /**
   * Finds a stored SMS with the same originating address and protocol identifier. On a match it
   * overwrites that row's body, snippet and header fields and returns its URI. With no match or a
   * null cursor it inserts a new message.
   */
  private Uri saveOrMergeMessage(SmsMessage message)
  {
    String address = message.getOriginatingAddress();
    String prot = Integer.toString(message.getProtocolIdentifier());
    String[] whereArgs = new String[]{
      address, prot
    };
    
    Cursor c = 
        ContentHelper.query(this, 
            this.getContentResolver(),
            MailContract.Message2.smsAllUri, 
            projection,
            "Address.real_address=? AND Message.protocol=?",
            whereArgs, null
            );
    
    if(c!=null){
      try {
        if(c.moveToFirst()){
          // merge found
          long key = c.getLong(0);
          MessageBody body = MessageBody.queryByMessageKey(this, key);
          body.textContent = message.getMessageBody();
          // Carrier pictograms are decoded before both the body and the snippet are written.
          body.textContent = PictogramManager.decodeCarrierString(body.textContent);
          body.update2(this, body.toContentValues());
          
          MessageDbWrapper msg = buildDbMessage(message, key);
          msg.snippet = body.textContent;
          msg.update2(this, msg.toContentValues());
          
          return msg.getUri();
        }
      }finally{
        c.close();
      }
    }
    
    return insertNewMessage(message);
  }
  
  /**
   * Replace-type messages (SmsMessage.isReplace) go through the merge lookup. All others are
   * always inserted as new rows.
   */
  private void saveClassZeroMessage()
  {
    if(smsMessage.isReplace()){
      saveOrMergeMessage(smsMessage);
    }else{
      insertNewMessage(smsMessage);
    }
  }
  
  /**
   * Builds a new message with folder -1 and type 2 and attaches the sender address when one
   * exists. It resolves the thread from that address, applies the user rules, then fixes state and
   * the read flag before inserting. Rules therefore see the thread id, and the state fixes see the
   * rule results.
   */
  private Uri insertNewMessage(SmsMessage message)
  {
    MessageDbWrapper msg = buildDbMessage(message, 0);
    msg.folderId = -1L;
    msg.textContent = MessageUtil.normalizeText(message.getDisplayMessageBody());
    msg.textContent = PictogramManager.decodeCarrierString(msg.textContent);
    msg.snippet = msg.textContent;
    msg.msgType = 2;
        
    String addr = message.getOriginatingAddress();
    if(addr!=null){
      MessageAddress address = new MessageAddress();
      address.addressType = 0;
      address.resolveAddress(addr);
      msg.primaryPart = address;
    }
    
    msg.threadId = EmailProvider.getThreadIdForRecipient(this, msg.primaryPart.realAddress);
    
    RuleManager.getInstance(this).applyToMessage(msg);
    
    MessageUtil.fixMessageState(this, msg);
    MessageUtil.updateReadFlag(this, msg);
    
    return msg.insert2(this);
  }
}
