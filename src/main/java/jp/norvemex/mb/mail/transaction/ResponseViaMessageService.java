package jp.norvemex.mb.mail.transaction;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import app.database.ContentHelper;
import app.mail.compose.WorkingMessage;
import app.reservation.SmsMessageSender;

import mail.util.AddressUtil;
import mail.util.LogUtil;
import mail.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.ui.ComposeActivity;

/**
 * Handles a respond-via-message request. With "showUI" set it opens the composer; otherwise it
 * sends the text as SMS with no UI. Every branch ends in stopSelf, so each request stops the
 * service.
 */
public class ResponseViaMessageService extends Service {
    private String quickResponseAction = "android.intent.action.RESPOND_VIA_MESSAGE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        LogUtil.traceOut("ResponseViaMsgService", "onStartCommand");

        if (MessageUtil.isOreoOrLater()) {
            // Enters the foreground on Oreo and later before any check, so every early-out branch
            // below also runs with the notification up.
            startForeground(1000, MessagingNotification.createForegroundServiceNotification(this));
        }

        LogUtil.debug("ResponseViaMsgService", "onStartCommand called by intent: " + intent);

        if (!DecoreMailApp.useBackgroundTasks) {
            LogUtil.debug("ResponseViaMsgService", "Not owner, can not send quick response message.");
            MessageUtil.makeToast(getApplicationContext(), R.string.not_allow_to_use_app, Toast.LENGTH_LONG).show();
        } else if (MessageUtil.getUpdateState(this) == 2) {
            // 2: storage is full
            LogUtil.debug("ResponseViaMsgService", "Storage is full, can not send quick response message.");
            // Storage-full is reported with a notification only; nothing is sent or saved.
            MessagingNotification.notifyPhoneStorageLowWithoutAction(this);
        } else {
            String action = intent.getAction();
            if (!quickResponseAction.equals(action)) {
                LogUtil.debug("ResponseViaMsgService", "action type is incorrect: Current=" +
                        action + "Expected:" +
                        quickResponseAction);
            } else {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    LogUtil.debug("ResponseViaMsgService", "extras is null.");
                } else {
                    String message = extras.getString(Intent.EXTRA_TEXT);
                    // Recipients come only from the data URI; the text comes from EXTRA_TEXT.
                    String address = getAddress(intent.getData());

                    if (TextUtils.isEmpty(address)) {
                        LogUtil.debug("ResponseViaMsgService", "address is null.");
                    } else {
                        boolean showUI = extras.getBoolean("showUI", false);
                        if (showUI) {
                            // Reuses the incoming intent with its extras and data URI, so the
                            // composer gets the same recipients and text.
                            intent.setClass(this, ComposeActivity.class);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else if (TextUtils.isEmpty(message)) {
                            LogUtil.debug("ResponseViaMsgService", "message is null.");
                        } else {
                            CharSequence charSequence;

                            // The text is cut to one segment when the limit is 1, otherwise to the
                            // multi-segment limit, before it reaches the sender.
                            if (WorkingMessage.getMaxSmsSegments() == 1) {
                                charSequence = WorkingMessage.truncateToOneSegment(message);
                            } else {
                                charSequence = WorkingMessage.truncateToSegments(message);
                            }
                            message = charSequence.toString();
                            // Split on ";" and filtered to phone numbers; the result can be empty
                            // and is not rechecked before sending.
                            String[] recipients = filterValidAddresses(TextUtils.split(address, ";"));
                            long threadId = getThreadId(recipients);
                            boolean requestDeliveryReport = PreferenceManager.getDefaultSharedPreferences(this)
                                    .getBoolean("pref_key_smail_delivery_report", false);
                            SmsMessageSender messageSender = new SmsMessageSender(this,
                                    recipients,
                                    message,
                                    threadId,
                                    requestDeliveryReport,
                                    0);
                            // A send failure is only logged; recent contacts are still updated
                            // below.
                            try {
                                messageSender.sendMessage(-1, false);
                                LogUtil.debug("ResponseViaMsgService", "Send No confirmation SMS message successfully");
                            } catch (Exception e) {
                                LogUtil.error("ResponseViaMsgService", "Send No confirmation SMS message failed", e);
                            }

                            updateRecentContacts(recipients);
                        }
                    }
                }
            }
        }
        stopSelf();
        LogUtil.traceIn("ResponseViaMsgService", "onStartCommand");
        // START_NOT_STICKY: a killed service is not restarted to redo this request.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Keeps order and duplicates; drops every entry AddressUtil does not accept as a phone number.
     */
    private String[] filterValidAddresses(String[] addresses) {
        ArrayList<String> list = new ArrayList<String>();
        for (String address : addresses) {
            if (AddressUtil.isPhoneNumber(address)) {
                list.add(address);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * The set removes duplicate recipients before the thread lookup.
     */
    private long getThreadId(String[] recipients) {
        Set<String> spRecipientsWithoutInvalidRecipients = new HashSet<String>();
        for (String recipient : recipients) {
            spRecipientsWithoutInvalidRecipients.add(recipient);
        }
        return EmailProvider.getThreadIdForRecipients(this, spRecipientsWithoutInvalidRecipients);
    }

    /**
     * Returns null for a null URI. The scheme-specific part of an opaque URI still holds the
     * query, so it is cut at "?": "smsto:123;456?body=hi" gives "123;456".
     */
    private String getAddress(Uri uri) {
        if (uri == null)
            return null;
        String data = uri.getSchemeSpecificPart();
        int index = data.indexOf('?');
        if (index != -1)
            data = data.substring(0, index);
        return data;
    }

    //update the last used time of current phone numbers in the recent recipients.
    private void updateRecentContacts(String[] phoneNumbers) {
        ContentValues values;
        ContentResolver contentResolver = getContentResolver();
        long lastUsedTime = System.currentTimeMillis();

        for (String number : phoneNumbers) {
            values = new ContentValues(3);
            values.put("phone_number", number);
            values.put("last_used_time", lastUsedTime);
            values.put("type", 0);
            ContentHelper.upsert(this, contentResolver, MailContract.RecentRecipients.contentUri,
                    values, number, null);
        }
    }
}
