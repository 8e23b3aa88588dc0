/*
 * Builds and posts the app's mail notifications and, on Android O and later, manages the
 * notification channels they are posted to. The notices cover new-message summaries with optional
 * direct reply, sending and receiving progress, send, receive and delete failures, delivery
 * reports, and storage, data-saver and resend warnings. Each notice is built without a channel and
 * handed to notifyNotification or notifyWithChannel, which pick a channel id prefix from the
 * notification id and contact, find the existing channel whose id starts with it, and rebuild the
 * notification on that channel. The ringtone and general channel ids carry a millisecond suffix,
 * so a channel whose light, sound or vibration no longer match can be deleted and replaced under a
 * fresh id. refreshNotifications copies the user's edits of existing channels back into
 * preferences and the ringtone table before rebuilding channels from that data, and all channel
 * lookups, creations and deletions run under one static lock.
 */
package jp.norvemex.mb.mail.transaction;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.LongSparseArray;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.database.ContentHelper;
import app.database.MessageAddress;
import app.mail.compose.ContactCache;
import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;

import mail.util.AddressUtil;
import mail.util.BlockTaskOngoingHelper;
import mail.util.ContactInfoCache;
import mail.util.FlagUtil;
import mail.util.IntentUtil;
import mail.util.LogUtil;
import mail.util.MessageUtil;
import mail.util.OperatorManager;
import mail.util.PermissionUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.preference.LampColorListPreference;
import jp.norvemex.mb.mail.preference.VibrateListPreference;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.ui.DeliveryStatus;

public class MessagingNotification {
    private static final String TAG = "MessagingNotification";

    /**
     * loadNewMessages reads these columns by position: index 0 is the message id and index 2 is
     * the thread id. Reordering the array changes what that cursor reads.
     */
    public static final String[] MESSAGE_PROJECTION = new String[] {
        "_id",
        "timeStamp",
        "threadId",
    };

    /**
     * Describes one message handed to notifyNewMessages. messageId is parsed from the last path
     * segment of uri, so a uri ending in "/57" gives 57. A segment that is not a number gives -1,
     * and a null uri leaves the field at 0. filterNewMessages matches these ids against database
     * _id values.
     */
    public static class MessageInfo {
        public Uri uri;
        public String address;
        public long timestamp;
        public long threadId;
        public int messageId;
        MessageInfo(Uri uri, String address, long timestamp, long threadId) {
            this.uri = uri;
            this.address = address;
            this.timestamp = timestamp;
            this.threadId = threadId;
            if (uri != null) {
                try {
                    // Integer.valueOf of a null segment (a uri with no path) also throws
                    // NumberFormatException, so that case lands in the catch too.
                    messageId = Integer.valueOf(uri.getLastPathSegment());
                } catch (NumberFormatException e) {
                    messageId = -1;
                }
            }
        }
    }

    /**
     * Both ids are used as prefixes by notifyWithChannel. The general channel's real id is this
     * value plus a millisecond suffix added by ensureGeneralChannel, while createQuietChannel uses
     * the quiet id exactly. Both fields are public and not final, so reassigning them changes
     * which channels later lookups match.
     */
    public static String generalChannelId = "general_ringtone_notification_channel";
    public static String quietChannelId = "quiet_notification_channel";
    /**
     * Holds the language tags captured by registerConfigReceiver, and configReceiver compares a
     * new configuration against them. refreshNotifications calls registerConfigReceiver again,
     * which stores the current tags for the next comparison.
     */
    private static String locale;
    /**
     * Monitor shared by every method that reads, creates or deletes channels, so a
     * lookup-then-create sequence in one thread can't interleave with a delete in another. Java
     * monitors are reentrant, so a method holding it can call another that also takes it.
     */
    private static final Object lock = new Object();

    /**
     * Rebuilds every channel when a configuration change alters the language tags, recreating
     * channel and group labels from localized strings. Configuration changes that leave the tags
     * alone, and all broadcasts below Android O, do nothing.
     */
    private static BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (MessageUtil.isOreoOrLater()) {
                if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                    String newLocale = context.getResources().getConfiguration()
                            .getLocales().toLanguageTags();
                    // locale is set only by registerConfigReceiver, which is also the only place
                    // this receiver is registered, so it is non-null by the time a broadcast
                    // arrives.
                    if (!locale.equals(newLocale)) {
                        refreshNotifications(context);
                    }
                }
            }
        }
    };

    /**
     * Chooses the collapsed body text of the new-message notice from the notice mode and the total
     * count. With one message in mode 0 it shows the newest message's subject (msgType 1 only)
     * followed by its body text. With several messages in mode 0 or 1 it lists the distinct
     * senders. Every other combination, such as one message in mode 1 or any count in modes 2 and
     * 3, gets the common fixed description.
     */
    private static String getContentText(Context context, ArrayList<Long> threadIds, int count) {
        String contentText = "";
        int noticeMode = new ProfileSettingManager(context).getMessageNoticeMode();
        if (count == 1 && noticeMode == 0) {
            // notifyNewMessages passes the id list from loadNewMessages, sorted newest first, so
            // the value at index 0 is the latest arrival and is loaded as a message id.
            MessageDbWrapper message = MessageDbWrapper.loadById(context, threadIds.get(0));
            message.loadBodyText(context);
            // Only type 1 messages get the subject prefix, with the no-subject string used when
            // the subject is empty. The trailing space separates the subject from the body
            // appended next, e.g. prefix + subject + " " + body.
            if (message.msgType == 1) {
                if (TextUtils.isEmpty(message.subject)) {
                    contentText = context.getString(R.string.new_message_received_subject_prefix)
                            + context.getString(R.string.thread_list_no_subject) + " ";
                } else {
                    contentText = context.getString(R.string.new_message_received_subject_prefix)
                            + message.subject + " ";
                }
            }
            if (!TextUtils.isEmpty(message.textContent)) {
                contentText += message.textContent;
            }
        } else if (count > 1 && (noticeMode == 0 || noticeMode == 1)) {
            contentText = getSenderSummary(context, threadIds);
        } else {
            contentText = context.getString(R.string.new_message_recieved_desc_common);
        }
        return contentText;
    }

    /**
     * Chooses the notice title. Mode 3 shows only the generic received string and mode 2 the count
     * string. Other modes show the sender's display name for a single message and the count string
     * otherwise, e.g. a total of 4 formats the count string with "4".
     */
    private static String getSingleContentText(Context context, String recipient, int count) {
        String contentText = "";
        int noticeMode = new ProfileSettingManager(context).getMessageNoticeMode();
        if (noticeMode == 3) {
            contentText = context.getString(R.string.new_message_received);
        } else if (noticeMode == 2) {
            contentText = context.getString(R.string.new_message_received_with_count,
                    String.valueOf(count));
        } else {
            if (count == 1) {
                contentText = getDisplayAddress(context, recipient);
            } else {
                contentText = context.getString(R.string.new_message_received_with_count,
                    String.valueOf(count));
            }
        }
        return contentText;
    }

    /**
     * Joins the display names of the distinct senders with single spaces and drops the trailing
     * space. A null or empty address collection gives "".
     */
    private static String getSenderSummary(Context context, ArrayList<Long> threadIds) {
        Collection<String> addresses = queryAddresses(context, threadIds);
        StringBuilder senderString = new StringBuilder();
        if (addresses != null) {
            for (String address : addresses) {
                senderString.append(getDisplayAddress(context, address));
                senderString.append(" ");
            }
            if (senderString.length() > 0) {
                senderString.deleteCharAt(senderString.length() - 1);
            }
        }
        return senderString.toString();
    }

    /**
     * Returns the distinct sender addresses (address_type 0) of the given message ids, ordered by
     * each message's position in the list. The ids become an SQL IN list, e.g. [9, 7] becomes
     * "(9,7)". Results are keyed by threadIds.indexOf of the row's message id, so the sender of
     * the first listed message comes first. A null list, or one with no ids, returns null.
     */
    private static Collection<String> queryAddresses(Context context, ArrayList<Long> threadIds) {
        if (threadIds == null) {
            return null;
        }
        StringBuilder where = new StringBuilder("(");
        for (long id : threadIds) {
            where.append(id + ",");
        }
        // An empty list leaves only "(", so there is nothing to query; getSenderSummary treats the
        // null result as no senders.
        if (where.length() <= 1) {
            return null;
        }
        // Keys are list positions, sorted ascending, so values() comes back in list order.
        Map<Integer, String> addrMap = new TreeMap<Integer, String>(new Comparator<Integer>(){
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs - rhs;
            }
        });
        where.replace(where.length() - 1, where.length(), ")");

        Cursor cursor = context.getContentResolver().query(
                MailContract.Address.allAddressUri,
                new String[] { "msg_id", "real_address" },
                "address_type=0 AND msg_id in " + where.toString(), null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToLast()) {
                    do {
                        long id = cursor.getLong(0);
                        String address = cursor.getString(1);
                        // Rows are walked from last to first. Because of the containsValue check,
                        // an address found on several messages is kept only at the position of the
                        // first row met in this backwards walk. Two different addresses on the
                        // same message share one key, so the one met later replaces the earlier.
                        if (!TextUtils.isEmpty(address) && !addrMap.containsValue(address)) {
                            addrMap.put(threadIds.indexOf(id), address);
                        }
                    } while (cursor.moveToPrevious());
                }
            } finally {
                cursor.close();
            }
        }
        return addrMap.values();
    }

    /**
     * Resolves an address to the contact's display name through ContactCache. It returns the
     * address itself when the name is empty, and null when the address is empty or null.
     */
    private static String getDisplayAddress(Context context, String from) {
        String address = null;
        if (!TextUtils.isEmpty(from)) {
            address = ContactCache.get(from, true).getDisplayName();
            if (TextUtils.isEmpty(address)) {
                return from;
            }
        }
        return address;
    }

    /**
     * Records the current language tags before registering, so the receiver's first comparison has
     * a baseline. Below Android O nothing is recorded or registered.
     */
    public static void registerConfigReceiver(Context context) {
        if (MessageUtil.isOreoOrLater()) {
            locale = context.getResources().getConfiguration().getLocales().toLanguageTags();
            // On Android 14 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
            // other apps can't deliver broadcasts to it; older releases use the plain overload.
            if (MessageUtil.isAndroid14OrLater()) {
                context.registerReceiver(configReceiver,
                        new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(configReceiver,
                        new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
            }
        }
    }

    /**
     * Builds the ticker as the sender's contact display name, bold over its whole length. A null
     * address, or a null display name, yields an empty span.
     */
    protected static CharSequence formatTicker(final Context context, String from) {
        if (from != null) {
            from = ContactCache.get(from, true).getDisplayName();
        }
        // Carriage returns and line feeds become spaces so the ticker stays on one line, e.g.
        // "A\nB" becomes "A B".
        StringBuilder buf = new StringBuilder(from == null ? "" : from
                .replace('\n', ' ')
                .replace('\r', ' '));
        int offset = buf.length();
        SpannableString spanText = new SpannableString(buf.toString());
        spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanText;
    }

    /**
     * Rebuilds the app's channels from stored settings, and the order of steps matters. The two
     * sync steps copy the user's current edits of the normal and individual ringtone channels into
     * preferences and the ringtone table. Only then do recreateRingtoneChannels and the ensure
     * calls compare channels against that data and delete the ones that differ. Running the sync
     * later would discard those edits.
     */
    public static void refreshNotifications(Context context) {
        syncChannelSettings(context, -1);
        refreshAllRingtoneChannels(context);
        registerConfigReceiver(context);
        createForegroundServiceChannel(context);
        createQuietChannel(context);
        recreateRingtoneChannels(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String uriString = "content://settings/system/notification_sound";
        // Index 2 is the fallback for both vibration and lamp when no preferences are available,
        // matching the defaults in applySoundAndVibration and getLampColor.
        int vibrationItemIndex = Integer.parseInt("2");
        int lampItemIndex = Integer.parseInt("2");
        if (prefs != null) {
            uriString = prefs.getString("pref_key_ringtone", uriString);
            // These parses are not wrapped in a NumberFormatException catch as they are in
            // getLampColor and applySoundAndVibration, so the stored strings must hold integers.
            vibrationItemIndex = Integer.parseInt(prefs.getString
                    ("pref_key_vibrate_patterns", "2"));
            lampItemIndex = Integer.parseInt(prefs.getString
                    ("pref_key_lamp_color", "2"));
        }
        // Contact id -1 selects the normal ringtone channel, and an empty ringtone string becomes
        // a null sound, i.e. a silent channel. The general channel below gets the same light,
        // sound and vibration.
        ensureRingtoneChannel(context, -1, LampColorListPreference.colorOf(lampItemIndex),
                TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString),
                VibrateListPreference.getPattern(vibrationItemIndex));
        ensureGeneralChannel(context, LampColorListPreference.colorOf(lampItemIndex),
                TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString),
                VibrateListPreference.getPattern(vibrationItemIndex));
    }

    /**
     * Removes every notification this app has posted, including the sending notice that
     * cancelNotification keeps while messages are still being sent.
     */
    public static void cancelAllNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    /**
     * Ensures one ringtone channel per row of the individual ringtone table, then deletes every
     * individual channel whose id was not returned. Each row's column 1 is the contact id, 2 the
     * ringtone uri, 3 the vibration item index and 4 the lamp item index. A row whose contact name
     * can't be read is applied to the normal ringtone channel instead, and its returned id keeps
     * no individual channel.
     */
    public static void recreateRingtoneChannels(Context context) {
        Cursor cursor = null;
        ArrayList<String> channelIds = new ArrayList<>();
        try {
            cursor = ContentHelper.query(context, context.getContentResolver(),
                    MailContract.IndividualRingtone.contentUri, MailContract.IndividualRingtone.columns,
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long contactId = cursor.getLong(1);
                    // The lamp color of item index 2 is used when the row's lamp index maps to no
                    // color.
                    int defaultColor = LampColorListPreference.colorOf(Integer.valueOf("2"));
                    int volumeIndex = cursor.getInt(3);
                    String uriString = cursor.getString(2);
                    Integer colorValue = LampColorListPreference.colorOf(cursor.getInt(4));
                    int ledColor = colorValue == null ? defaultColor : colorValue.intValue();
                    channelIds.add(ensureRingtoneChannel(context, contactId, ledColor,
                            TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString), VibrateListPreference.getPattern(volumeIndex)));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Because this runs in finally, an exception partway through the rows still deletes
            // each individual channel not collected before it. Below Android O the deletion does
            // nothing.
            deleteIndividualChannelsExcept(context, channelIds);
        }
    }

    /**
     * Cancels a notification.
     * @param context The context.
     * @param id The notification id (type) to cancel.
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 220 is the notice posted by notifyOngoing. It is left in place while
        // hasOngoingSendingMessages finds any message in status 2, 4 or 6.
        if (id == 220) {
            if (MessagingNotification.hasOngoingSendingMessages(context)) {
                return;
            }
        }
        nm.cancel(id);
    }

    /**
     * Calls syncChannelSettings once per individual ringtone row, so each contact's channel edits
     * are written back to its row. Each call takes and releases the lock on its own.
     */
    public static void refreshAllRingtoneChannels(Context context) {
        Cursor cursor = null;
        try {
            cursor = ContentHelper.query(context, context.getContentResolver(), MailContract.IndividualRingtone.contentUri,
                    MailContract.IndividualRingtone.columns, null, null, null);
            if (cursor != null) {
                // Sync channel settings first.
                while (cursor.moveToNext()) {
                    long contactId = cursor.getLong(1);
                    syncChannelSettings(context, contactId);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every channel of the app whose id is not in ids, whatever its prefix, including the
     * quiet, general and foreground service channels. A null list deletes all of them, and below
     * Android O nothing happens.
     */
    public static void deleteChannelsExcept(Context context, ArrayList<String> ids) {
        if (MessageUtil.isOreoOrLater()) {
            synchronized (MessagingNotification.lock) {
                NotificationManager notificationManager = (NotificationManager)context.
                        getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager == null) {
                    return;
                }
                List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
                if (channelList != null) {
                    for (android.app.NotificationChannel channel : channelList) {
                        if (ids == null || !ids.contains(channel.getId())) {
                            notificationManager.deleteNotificationChannel(channel.getId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the user's edits of existing ringtone channels back into stored settings. With
     * syncContactId -1, channels whose id starts with "NormalRingTone" are written to the default
     * preferences. With a contact id, the prefix is "IndividualRingTone" plus the SHA-256 of the
     * contact's name, and the values go to that contact's row in the individual ringtone table.
     * The ringtone is always copied; the vibration index changes only in the two cases handled
     * below.
     */
    public static void syncChannelSettings(Context context, long syncContactId) {
        if (MessageUtil.isOreoOrLater()) {
            synchronized (MessagingNotification.lock) {
                long[] defaultVibrationPattern = VibrateListPreference.getPattern(Integer.parseInt("0"));
                NotificationManager notificationManager = (NotificationManager)context.
                        getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager == null) {
                    return;
                }
                List<android.app.NotificationChannel> channelList = notificationManager.getNotificationChannels();
                // For a non-negative id whose name can't be read (id 0, no READ_CONTACTS, or no
                // match), the prefix is "NormalRingTone" while the values are still written to
                // that contact's row.
                String contactName = syncContactId >= 0 ? getContactName(context, syncContactId) : null;
                String id = contactName == null? "NormalRingTone" :
                    "IndividualRingTone" + sha256Hex(context, contactName);
                if (channelList != null) {
                    for (android.app.NotificationChannel channel : channelList) {
                        // Prefix matching covers the millisecond suffix the ensure methods append,
                        // e.g. "NormalRingTone" followed by the creation time.
                        if (channel.getId().startsWith(id)) {
                            if (syncContactId == -1) {
                                SharedPreferences preferences = PreferenceManager.
                                        getDefaultSharedPreferences(context);
                                if (preferences != null) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("pref_key_ringtone",
                                            channel.getSound() == null ? "" : channel.
                                            getSound().toString());
                                    // Vibration off with a pattern other than that of item index 0
                                    // stores index "0", and vibration on with exactly the index-0
                                    // pattern stores "2". Any other combination leaves the stored
                                    // index unchanged. The contact row below uses the same
                                    // mapping.
                                    if (!channel.shouldVibrate() &&
                                            !Arrays.equals(channel.getVibrationPattern(), defaultVibrationPattern)) {
                                        editor.putString("pref_key_vibrate_patterns", "0");
                                    } else if (channel.shouldVibrate() &&
                                            Arrays.equals(channel.getVibrationPattern(), defaultVibrationPattern)) {
                                        editor.putString("pref_key_vibrate_patterns", "2");
                                    }
                                    // commit writes the preferences to disk before returning,
                                    // while the lock is still held.
                                    editor.commit();
                                }
                            } else {
                                ContentValues values = new ContentValues(1);
                                values.put("contact_id", syncContactId);
                                values.put("ringtone", channel.getSound() == null ? null:
                                    channel.getSound().toString());
                                if (!channel.shouldVibrate() &&
                                        !Arrays.equals(channel.getVibrationPattern(), defaultVibrationPattern)) {
                                    values.put("vibration", Integer.valueOf("0"));
                                } else if (channel.shouldVibrate() &&
                                        Arrays.equals(channel.getVibrationPattern(), defaultVibrationPattern)) {
                                    values.put("vibration", Integer.valueOf("2"));
                                }
                                // Rows are only updated while the contact still exists, and the
                                // update touches every row with that contact_id.
                                if (MessageUtil.isContactPresent(context, syncContactId)) {
                                    context.getContentResolver().update(
                                            MailContract.IndividualRingtone.contentUri,
                                            values, "contact_id = ?",
                                            new String[] { String.valueOf(syncContactId) });
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds a notification on the given channel, copying only what is set below: actions,
     * auto-cancel, badge icon type, ticker, small icon, time, extras (which include the title and
     * text), category and content intent. Fields such as vibrate, sound, ledARGB, number,
     * priority, visibility and the public version are not set on the copy. On Android O and later
     * the channel's own settings therefore decide sound, vibration and lights.
     */
    private static Notification copyToChannel(Context context, String channelId, Notification notification) {
        Notification.Builder build = new Notification.Builder(context, channelId);
        if (notification.actions != null) {
            build.setActions(notification.actions);
        }
        // Only the auto-cancel bit of flags is carried over; FLAG_SHOW_LIGHTS and the other bits
        // are not.
        build.setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        build.setBadgeIconType(notification.getBadgeIconType());
        build.setTicker(notification.tickerText);
        build.setSmallIcon(notification.getSmallIcon());
        build.setWhen(notification.when);
        build.setExtras(notification.extras);
        build.setCategory(notification.category);
        build.setContentIntent(notification.contentIntent);
        return build.build();
    }

    /**
     * Fills in a notification's pre-O sound, vibration and LED fields. A contact id other than -1
     * first looks for that contact's row in the individual ringtone table; without a row, or for
     * id -1, the default preferences supply the values. Index 2 and the system notification sound
     * are the fallbacks. E.g. a row with vibration 0 and ringtone "" leaves the notification with
     * no vibration and no sound. The LED color is written only when FLAG_SHOW_LIGHTS is already
     * set.
     */
    private static void applySoundAndVibration(Context context, Notification notification, long contactId) {
        boolean foundRingtoneChannel = false;
        String uriString = "content://settings/system/notification_sound";
        int vibrationItemIndex = Integer.valueOf("2");
        int ledColor = LampColorListPreference.colorOf(Integer.valueOf("2"));
        // getContactId returns 0 for an address without a contact, which still runs this query and
        // falls back to the preferences unless a row has contact_id 0.
        if (contactId != -1) {
            Cursor cursor = null;
            try {
                cursor = ContentHelper.query(context, context.getContentResolver(), MailContract.IndividualRingtone.contentUri,
                        MailContract.IndividualRingtone.columns, "contact_id = ?",
                        new String[] { String.valueOf(contactId) }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    foundRingtoneChannel = true;

                    vibrationItemIndex = cursor.getInt(3);
                    uriString = cursor.getString(2);
                    Integer argb = LampColorListPreference.colorOf(cursor.getInt(4));
                    if (argb != null) {
                        ledColor = argb.intValue();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // An unparsable stored vibration string keeps index 2, and a missing ringtone preference
        // keeps the system notification sound uri.
        if (!foundRingtoneChannel) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                vibrationItemIndex = Integer.parseInt(preferences.
                        getString("pref_key_vibrate_patterns", "2"));
            } catch (NumberFormatException ex) {
                // keep the default vibration setting
            }
            uriString = preferences.getString("pref_key_ringtone", uriString);
            ledColor = getLampColor(context);
        }
        // Integer.valueOf("0") unboxes to 0, so index 0 is the only value that turns vibration
        // off; every other index takes VibrateListPreference's pattern for it.
        if (vibrationItemIndex != Integer.valueOf("0")) {
            notification.vibrate = VibrateListPreference.getPattern(vibrationItemIndex);
        } else {
            notification.vibrate = null;
        }
        // The lamp color only applies when lights are enabled.
        if ((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0) {
            notification.ledARGB = ledColor;
        }
        notification.sound = !TextUtils.isEmpty(uriString) ? Uri.parse(uriString) : null;
    }

    /**
     * Works like deleteChannelsExcept but only touches channels whose id starts with
     * "IndividualRingTone". A null list deletes all individual channels and leaves the normal,
     * general, quiet and foreground service channels alone.
     */
    public static void deleteIndividualChannelsExcept(Context context, ArrayList<String> ids) {
        if (MessageUtil.isOreoOrLater()) {
            synchronized (MessagingNotification.lock) {
                NotificationManager notificationManager = (NotificationManager)context.
                        getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager == null) {
                    return;
                }
                List<android.app.NotificationChannel> channelList = notificationManager.getNotificationChannels();
                if (channelList != null) {
                    for (android.app.NotificationChannel channel : channelList) {
                        if (channel.getId().startsWith("IndividualRingTone")) {
                            if (ids == null || !ids.contains(channel.getId())) {
                                notificationManager.deleteNotificationChannel(channel.getId());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Must follow a registerConfigReceiver call on the same context, because
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that isn't
     * registered. Below O, neither method touches the receiver.
     */
    public static void unregisterConfigReceiver(Context context) {
        if (MessageUtil.isOreoOrLater()) {
            context.unregisterReceiver(configReceiver);
        }
    }

    /**
     * Builds the notice for the foreground service channel, which createForegroundServiceChannel
     * must already have created on Android O and later for the notice to show.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static Notification createForegroundServiceNotification(Context context) {
        LogUtil.traceOut(TAG, "createFGServiceNotification");
        Notification.Builder builder = new Notification.Builder(context, "fg_service_notification_channel");
        builder.setSmallIcon(R.drawable.ic_sendmail);
        Intent startAppDetailSettingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Tapping opens the system's application details screen for this package, through a
        // PendingIntent built with FlagUtil.withImmutableFlag.
        startAppDetailSettingIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startAppDetailSettingIntent, FlagUtil.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT), null);
        builder.setContentTitle(context.getString(R.string.app_running_notification_title, context.getString(R.string.app_label)));
        builder.setContentText(context.getString(R.string.app_running_notification_text));
        builder.setContentIntent(pendingIntent);
        LogUtil.traceIn(TAG, "createFGServiceNotification");
        return builder.build();
    }

    /**
     * The lights flag must be set before applySoundAndVibration runs, because that method only
     * writes ledARGB when FLAG_SHOW_LIGHTS is present. The on and off durations come from integer
     * resources.
     */
    private static void setNotificationLights(Context context, Notification noti, long contactId) {
        noti.flags |= Notification.FLAG_SHOW_LIGHTS;
        Resources res = context.getResources();
        noti.ledOnMS = res.getInteger(R.integer.led_on_ms);
        noti.ledOffMS = res.getInteger(R.integer.led_off_ms);
        applySoundAndVibration(context, noti, contactId);
    }

    public static void notifyDownloadProgress(Context context, int total, int current, boolean isVisible) {
        if (!isVisible) {
            return;
        }
        // updateProgressNotification is only reached when the caller marks the progress visible
        // and current is still below total: 3 of 10 calls through, while 10 of 10 returns without
        // it.
        if (current < total) {
            updateProgressNotification(context, android.R.drawable.stat_sys_download,
                    R.string.download_new_mail_title, total, current, getTargetIntent(context));
        }
    }

    /**
     * Builds an auto-cancel failure notice and posts it through notifyNotification. This builder
     * is given no channel; on O and later notifyNotification rebuilds the result on one. Sound and
     * vibration come from the default preferences through applySoundAndVibration with contact id
     * -1.
     */
    private static void buildFailedNotification(Context context, int notificationId,
            int iconId, CharSequence ticker, String title, String description,
            Intent delIntent, boolean playSound, int failedErrorCode) {
        LogUtil.flowOut(TAG, "notifyFailed");
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context);
        noti.setSmallIcon(iconId);
        noti.setContentTitle(title);
        // Error code 13431 shows a fixed expanded big-text message in place of the description;
        // every other code shows the description as plain content text.
        if (failedErrorCode == 13431) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            String bigTextTitle = context.getResources().getString(R.string.send_mail_failed_message_13431);
            style.bigText(bigTextTitle);
            noti.setStyle(style);
        } else {
            noti.setContentText(description);
        }
        PendingIntent pending = null;
        // Apps targeting Android 12 may not start an activity from a receiver or service launched
        // by a notification tap. The activity intent is therefore resolved now through
        // getNotificationIntent and wrapped directly; older releases send delIntent as a broadcast
        // on tap.
        if (MessageUtil.isAndroidSOrLater()) { //for android 12
            Intent intent = getNotificationIntent(context, delIntent);
            pending = PendingIntent.getActivity(context, 0 /* requestCode */, intent,
                    FlagUtil.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            pending = PendingIntent.getBroadcast(context, 0, delIntent, FlagUtil.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        }
        noti.setContentIntent(pending);
        noti.setTicker(ticker);
        noti.setAutoCancel(true);
        Notification notification = noti.build();

        // The sound is applied and then cleared when playSound is false, so vibration still
        // follows the preferences. On O and later copyToChannel drops these fields anyway, and the
        // channel decides.
        applySoundAndVibration(context, notification, -1);
        if(!playSound) {
            notification.sound = null;
        }

        notifyNotification(context, notificationId, notification);
        LogUtil.flowIn(TAG, "notifyFailed");
    }

    /**
     * Posts a failure notice with sound and error code 0, i.e. plain content text.
     */
    private static void notifyWithDefaults(Context context, int notificationId,
            int iconId, CharSequence ticker, String title, String description, Intent delIntent) {
        notifyWithSound(context, notificationId, iconId, ticker, title, description, delIntent, true);
    }

    private static void notifyWithSound(Context context, int notificationId,
            int iconId, CharSequence ticker, String title, String description,
            Intent delIntent, boolean playSound) {
        buildFailedNotification(context, notificationId, iconId, ticker, title, description, delIntent, playSound, 0);
    }

    /**
     * Builds and posts a notice with a shown timestamp, the stored lamp color and resource on and
     * off durations. autoCancel false keeps the notice after a tap.
     */
    private static void updateNotification(Context context, int notificationId, int iconId,
            CharSequence ticker, long timeStamp, String title, String description, Intent delIntent, boolean autoCancel) {
        LogUtil.flowOut(TAG, "updateNotification");
        Notification.Builder noti = new Notification.Builder(context);
        noti.setSmallIcon(iconId);
        noti.setWhen(timeStamp);
        if (MessageUtil.isNougatOrLater()) {
            noti.setShowWhen(true);
        }
        noti.setContentTitle(title);
        noti.setContentText(description);
        PendingIntent pending = null;

        if (MessageUtil.isAndroidSOrLater()) { //for android 12
            Intent intent = getNotificationIntent(context, delIntent);
            pending = PendingIntent.getActivity(context, 0 /* requestCode */, intent,
                    FlagUtil.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            pending = PendingIntent.getBroadcast(context, 0, delIntent, FlagUtil.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        }
        noti.setContentIntent(pending);
        noti.setTicker(ticker);
        if (autoCancel) {
            noti.setAutoCancel(true);
        }
        Resources res = context.getResources();
        noti.setLights(getLampColor(context),
                res.getInteger(R.integer.led_on_ms),
                res.getInteger(R.integer.led_off_ms));

        // getNotification is the older name for build and returns the same Notification.
        Notification notification = noti.getNotification();
        // Ids 220 and 221, posted by notifyOngoing and notifyReceiving, skip sound and vibration
        // and go to the quiet channel in notifyWithChannel; every other id gets the preference
        // sound and vibration.
        if (notificationId != 220 &&
                notificationId != 221) {
            applySoundAndVibration(context, notification, -1);
        }
        notifyNotification(context, notificationId, notification);
        LogUtil.flowIn(TAG, "updateNotification");
    }

    /**
     * Builds the NotificationClickIntentReceiver intent with target type 0 that the receive-failed
     * and delete-failed notices use as their tap intent.
     */
    private static Intent getTargetIntent(final Context context) {
        LogUtil.flowOut(TAG, "getTargetIntent");
        Intent intent = new Intent(context, NotificationClickIntentReceiver.class);
        // The action repeats the target type because PendingIntent matching ignores extras.
        // Intents for the same receiver with different actions get separate PendingIntents, while
        // ones with the same action share one, and FLAG_UPDATE_CURRENT replaces its extras with
        // the newest.
        intent.setAction("extra_target_intent_type0");
        intent.putExtra("extra_target_intent_type", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LogUtil.flowIn(TAG, "getTargetIntent");
        return intent;
    }

    /**
     * Turns a notice's broadcast intent into the activity intent a tap should start. A null intent
     * yields an empty Intent, and while the app is preparing or BlockTaskOngoingHelper reports
     * blocking, the launcher intent is returned. Otherwise
     * MessageUtil.getExpectedIntentForNotification is asked first, with the inbox entry intent
     * carrying the original extras as fallback. Null is returned for type 4 without data and for
     * type 5 while the update state is 2. Every result except the empty Intent has
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private static Intent getNotificationIntent(final Context context, Intent actionIntent) {
        LogUtil.flowOut(TAG, "getNotificationIntent");
        if (actionIntent == null) {
            LogUtil.flowIn(TAG, "getNotificationIntent: intent is null.");
            return new Intent();
        }

        Intent intent = null;
        // Runs for every non-null intent, before the preparing and blocking checks below.
        IntentUtil.startTrickActivity(context);

        ProfileSettingManager profileSettingManager = new ProfileSettingManager(context);
        if (profileSettingManager.isPreparingApp()) {
            intent = MessageUtil.createLauncherIntent(context);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            LogUtil.flowIn(TAG, "getNotificationIntent: preparing app.");
            return intent;
        }

        // While blocking, the target type is not read at all and the launcher intent is used.
        if (BlockTaskOngoingHelper.isBlocking()) {
            intent = MessageUtil.createLauncherIntent(context);
        } else {
            int targetIntentType = actionIntent.getIntExtra("extra_target_intent_type", -1);
            LogUtil.debug(TAG, "Target intent type is " + targetIntentType);

            switch(targetIntentType) {
            case 4:
                // Type 4 carries a single message uri as its data; without it no intent is
                // produced.
                if (actionIntent.getData() == null) {
                    return null;
                }
                break;
            case 5:
                // The toast is shown when this method runs. On Android 12 and later, callers run
                // it while building the notice, not when the notice is tapped.
                if (MessageUtil.getUpdateState(context) == 2) {
                    MessageUtil.makeToast(context, R.string.storage_full_warning, Toast.LENGTH_SHORT).show();
                    return null;
                }
                break;
            default:
                break;
            }
            // A null answer falls through to the inbox entry intent. For type 4 the message uri is
            // copied as well, and the launch-from-notification extra is set to true.
            intent = MessageUtil.getExpectedIntentForNotification(context, actionIntent, true);
            if (intent == null) {
                intent = MessageUtil.getInboxEntryIntent(context);
                intent.putExtras(actionIntent);
                if (4 == targetIntentType) {
                    intent.setData(actionIntent.getData());
                }
                intent.putExtra("jp.norvemex.mb.mail.transaction_launch_from_notification", true);
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LogUtil.flowIn(TAG, "getNotificationIntent");
        return intent;
    }
    /**
     * Returns the color for the stored lamp item index. Index 2 is used when the preference is
     * missing or not a number (e.g. "abc"), and index 2's color when the index maps to no color.
     */
    private static int getLampColor(Context context) {
        int lampColor = LampColorListPreference.
                colorOf(Integer.valueOf("2"));
        int lampItemIndex = Integer.valueOf("2");
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            lampItemIndex = Integer.parseInt(preferences.getString("pref_key_lamp_color", "2"));
        } catch (NumberFormatException e) {
            // keep the default lamp index
        }
        Integer lampColorValue = LampColorListPreference.colorOf(lampItemIndex);
        if (lampColorValue != null) {
            lampColor = lampColorValue.intValue();
        }
        return lampColor;
    }
    /**
     * Ensures the general channel carries the given light color, sound and vibration, and returns
     * its id; it returns null below O or without a NotificationManager. Importance, lock-screen
     * visibility, badge and lights switch are copied from an existing general channel, so the
     * user's choices survive. The defaults are default importance, private visibility, no badge
     * and lights on.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static String ensureGeneralChannel(Context context, int ledColor, Uri sound, long[] vibrationPattern) {
        if (!MessageUtil.isOreoOrLater()) {
            return null;
        }
        synchronized (MessagingNotification.lock) {
            // A color of 0 is replaced by Color.BLACK before any comparison, so callers passing 0
            // or Color.BLACK end up with the same channel.
            if (ledColor == 0) {
                ledColor = Color.BLACK;
            }
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return null;
            }
            String notificationName = context.getString(R.string.general_notification_channel_label);
            String id = generalChannelId;
            String updateChannelId = null;
            int lockscreenVisibility = Notification.VISIBILITY_PRIVATE;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            boolean showBadge = false;
            boolean showLights = true;
            List<android.app.NotificationChannel> channelList = notificationManager.getNotificationChannels();
            // Vibration is switched on unless the pattern equals that of item index 0.
            boolean enableVibration = !Arrays.equals(VibrateListPreference.getPattern(Integer.
                        parseInt("0")), vibrationPattern);
            // A matching channel whose light, sound or vibration pattern differs is deleted, since
            // an app can't change those settings on an existing channel; one that agrees is
            // reused. If several agree, the last one found wins.
            if (channelList != null) {
                for (android.app.NotificationChannel channel : channelList) {
                    if (channel.getId().startsWith(id)) {
                        lockscreenVisibility = channel.getLockscreenVisibility();
                        importance = channel.getImportance();
                        showBadge = channel.canShowBadge();
                        showLights = channel.shouldShowLights();
                        if (channel.getLightColor() != ledColor || !Objects.equals(channel.getSound(), sound)
                                || !Arrays.equals(channel.getVibrationPattern(), vibrationPattern)) {
                            notificationManager.deleteNotificationChannel(channel.getId());
                        } else {
                            updateChannelId = channel.getId();
                        }
                    }
                }
            }
            // A new id is the prefix followed by the current time in milliseconds.
            if (updateChannelId == null) {
                updateChannelId = id + System.currentTimeMillis();
            }
            android.app.NotificationChannel notificationChannel = null;
            // Creates the channel, reads it back, and stops once the stored light, sound and
            // pattern equal the requested ones. Otherwise the channel is deleted and another
            // timestamped id is tried, repeating until the read-back matches.
            do {
                notificationChannel = new android.app.NotificationChannel(updateChannelId, notificationName, importance);
                notificationChannel.setLockscreenVisibility(lockscreenVisibility);
                notificationChannel.setLightColor(ledColor);
                notificationChannel.setSound(sound, notificationChannel.getAudioAttributes());
                notificationChannel.setVibrationPattern(vibrationPattern);
                notificationChannel.enableVibration(enableVibration);
                notificationChannel.enableLights(showLights);
                notificationChannel.setShowBadge(showBadge);
                notificationManager.createNotificationChannel(notificationChannel);
                notificationChannel = notificationManager.getNotificationChannel(updateChannelId);
                if (notificationChannel.getLightColor() == ledColor && Objects.equals(notificationChannel.getSound(), sound) && Arrays.equals(notificationChannel.getVibrationPattern(), vibrationPattern)) {
                    break;
                }
                notificationManager.deleteNotificationChannel(updateChannelId);
                updateChannelId = id + System.currentTimeMillis();
            } while(true);
            return notificationChannel.getId();
        }
    }

    private static void updateProgressNotification(Context context, int iconId, int titleId,
            int total, int current, Intent delIntent) {
        LogUtil.flowOut(TAG, "updateProgressNotification");
        LogUtil.flowIn(TAG, "updateProgressNotification");
    }

    /**
     * Returns the contact id for an address: -1 for an empty address, otherwise ContactCache's id.
     * When that id is 0 and the address matches a local phone number, the photoId field of a
     * ContactInfoCache phone lookup becomes the result. getContactName and getContactUris treat 0
     * as no contact.
     */
    private static long getContactId(Context context, String address) {
        boolean needPermission = true;
        long id = -1;
        if (!TextUtils.isEmpty(address)) {
            id = ContactCache.get(address, needPermission).getContactId();
            if (id == 0) {
                if (AddressUtil.matchesLocalPhoneWith(context, address, needPermission)) {
                    id = ContactInfoCache.getInstance().lookupPhone(address, needPermission).photoId;
                }
            }
        }
        return id;
    }

    /**
     * Looks up a contact's display name through its lookup uri. It returns null for id 0, without
     * READ_CONTACTS, when no lookup uri exists, or when the query returns no row. If several rows
     * come back, the last one's name is kept. Callers use null to select the normal ringtone
     * channel.
     */
    private static String getContactName(Context context, long id) {
        String contactName = null;

        if (id != 0 && PermissionUtil.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            Uri contactUri = ContactsContract.Contacts.getLookupUri(context.getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
            if (contactUri == null) {
                return null;
            }

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(contactUri,
                        new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, ContactsContract.Contacts._ID);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        contactName = cursor.getString(0);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return contactName;
    }

    private static final String RINGTONE_NOTIFICATION_CHANNEL_GROUP_ID = "ringtone_notification_channel_group";

    /**
     * Uses the same compare, delete and recreate scheme as ensureGeneralChannel, placing the
     * channel in the ringtone channel group. A contact id below 0, or a name that can't be read,
     * gives the normal ringtone channel; otherwise the contact gets its own channel. Defaults are
     * high importance, private visibility, badge and lights on. Because the id comes from the
     * display name, two contacts with the same name share a channel, and renaming a contact leads
     * to a new one.
     */
    public static String ensureRingtoneChannel(Context context, long contactId, int ledColor,
            Uri sound, long[] vibrationPattern) {
        if (!MessageUtil.isOreoOrLater()) {
            return null;
        }
        synchronized (MessagingNotification.lock) {
            if (ledColor == 0) {
                ledColor = Color.BLACK;
            }
            // The group is created first, before the channel below joins it through setGroup.
            createChannelGroup(context, RINGTONE_NOTIFICATION_CHANNEL_GROUP_ID,
                    context.getResources().getString(R.string.ringtone_notification_channel_group_label));
            NotificationManager notificationManager = (NotificationManager)context.
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return null;
            }
            String contactName = contactId >= 0 ? getContactName(context, contactId) : null;
            String id = null;
            String notificationName = null;
            if (contactName == null) {
                notificationName = context.getString(R.string.ringtone_normal_notification_channel_label);
                id = "NormalRingTone";
            } else {
                notificationName = context.getString(R.string.ringtone_individual_notification_channel_label,
                        contactName);
                // Hashing gives a 64-character hex suffix whatever characters the name contains.
                id = "IndividualRingTone" + sha256Hex(context, contactName);
            }
            String updateChannelId = null;
            int lockscreenVisibility = Notification.VISIBILITY_PRIVATE;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            boolean showBadge = true;
            boolean showLights = true;
            List<android.app.NotificationChannel> channelList = notificationManager.getNotificationChannels();
            boolean enableVibration = !Arrays.equals(VibrateListPreference.getPattern(Integer.
                        parseInt("0")), vibrationPattern);
            if (channelList != null) {
                for (android.app.NotificationChannel channel : channelList) {
                    if (channel.getId().startsWith(id)) {
                        lockscreenVisibility = channel.getLockscreenVisibility();
                        importance = channel.getImportance();
                        showBadge = channel.canShowBadge();
                        showLights = channel.shouldShowLights();
                        if (channel.getLightColor() != ledColor || !Objects.equals(channel.getSound(), sound)
                                || !Arrays.equals(channel.getVibrationPattern(), vibrationPattern)) {
                            notificationManager.deleteNotificationChannel(channel.getId());
                        } else {
                            updateChannelId = channel.getId();
                        }
                    }
                }
            }
            if (updateChannelId == null) {
                updateChannelId = id + System.currentTimeMillis();
            }
            android.app.NotificationChannel notificationChannel = null;
            do {
                notificationChannel = new android.app.NotificationChannel(updateChannelId, notificationName, importance);
                notificationChannel.setLockscreenVisibility(lockscreenVisibility);
                notificationChannel.setLightColor(ledColor);
                notificationChannel.setSound(sound, notificationChannel.getAudioAttributes());
                notificationChannel.setVibrationPattern(vibrationPattern);
                notificationChannel.enableVibration(enableVibration);
                notificationChannel.enableLights(showLights);
                notificationChannel.setShowBadge(showBadge);
                notificationChannel.setGroup(RINGTONE_NOTIFICATION_CHANNEL_GROUP_ID);
                notificationManager.createNotificationChannel(notificationChannel);
                notificationChannel = notificationManager.getNotificationChannel(updateChannelId);
                if (notificationChannel.getLightColor() == ledColor && Objects.equals(notificationChannel.getSound(), sound) && Arrays.equals(notificationChannel.getVibrationPattern(), vibrationPattern)) {
                    break;
                }
                notificationManager.deleteNotificationChannel(updateChannelId);
                updateChannelId = id + System.currentTimeMillis();
            } while(true);
            return notificationChannel.getId();
        }
    }

    /**
     * Creates or relabels the channel group under the shared lock; ensureRingtoneChannel calls
     * this while already holding the lock.
     */
    private static void createChannelGroup(Context context, String groupName, String groupDescription) {
        if (!MessageUtil.isOreoOrLater()) {
            return;
        }
        synchronized (MessagingNotification.lock) {
            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            NotificationChannelGroup notificationChannelGroup =
                    new NotificationChannelGroup(groupName, groupDescription);
            notificationManager.createNotificationChannelGroup(notificationChannelGroup);

        }
    }

    /**
     * Builds the lock-screen replacement for the private new-message notice. Secret mode (notice
     * mode 3) shows only the generic received text, and other modes the count string, e.g. with
     * "3". It is attached as a public version and never posted on its own.
     */
    private static Notification buildPublicVersion(Context context, boolean isSecretMode, int count) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(isSecretMode ? context.getString(R.string.new_message_received) :
            context.getString(R.string.new_message_received_with_count, String.valueOf(count)));
        builder.setSmallIcon(OperatorManager.getInstance(context).getIconResId("stat_notify_email"));

        return builder.getNotification();
    }

    /**
     * Posts under the channel chosen from the notification id alone, with no contact.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void notifyNotification(Context context, int noticeId, Notification noti) {
        notifyWithChannel(context, noticeId, noti, -1);
    }

    /**
     * Posts a notice, on Android O and later rebuilding it on a channel chosen from the id. Ids
     * 200, 220 and 221 go to the quiet channel, and 231 to the normal ringtone channel. Id 230
     * goes to the contact's individual ringtone channel when its name can be read, otherwise to
     * the normal ringtone channel. Any other id goes to the general channel. The choice and the
     * post both run under the lock, so channels can't be replaced between lookup and notify.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void notifyWithChannel(Context context, int noticeId, Notification noti, long contactId) {
        String channelId = null;
        synchronized (MessagingNotification.lock) {
            NotificationManager notificationManager = (NotificationManager)context.
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            if (MessageUtil.isOreoOrLater()) {
                String id = null;
                switch (noticeId) {
                case 200:
                case 220:
                case 221:
                    id = quietChannelId;
                    break;
                case 230: {
                    String contactName = contactId < 0 ? null : getContactName(context, contactId);
                    if (contactName == null) {
                        id = "NormalRingTone";
                    } else {
                        id = "IndividualRingTone" + sha256Hex(context, contactName);
                    }
                    break;
                }
                case 231:
                    id = "NormalRingTone";
                    break;
                default:
                    id = MessagingNotification.generalChannelId;
                    break;
                }
                List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
                if (channelList != null) {
                    for (NotificationChannel channel : channelList) {
                        // If several channels have the prefix, the last one in the returned list
                        // is used; with no match, channelId stays null.
                        if (channel.getId().startsWith(id)) {
                            channelId = channel.getId();
                        }
                    }
                    // A contact without an individual channel falls back to the normal ringtone
                    // channel.
                    if (channelId == null && noticeId == 230) {
                        for (NotificationChannel channel : channelList) {
                            if (channel.getId().startsWith("NormalRingTone")) {
                                channelId = channel.getId();
                            }
                        }
                    }
                }
                // Posting replaces any earlier notice with the same id, so each id shows at most
                // one notice at a time.
                notificationManager.notify(noticeId, copyToChannel(context, channelId, noti));
            } else {
                notificationManager.notify(noticeId, noti);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createQuietChannel(Context context) {
        if (!MessageUtil.isOreoOrLater()) {
            return;
        }
        synchronized (MessagingNotification.lock) {
            NotificationManager notificationManager = (NotificationManager)context.
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            NotificationChannel notificationChannel = new NotificationChannel(quietChannelId,
                    context.getString(R.string.quiet_notification_channel_label),
                    NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Returns the SHA-256 of the string as lower-case hex padded to 64 characters, hashing a null
     * input as the text "null". If SHA-256 is unavailable, the URL-safe Base64 encoding of the
     * bytes is returned instead.
     */
    private static String sha256Hex(Context context, String str) {
        if (str == null) {
            str = "null";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(str.getBytes());
            byte[] messageDigest = digest.digest();
            BigInteger number = new BigInteger(1, messageDigest);
            // The width is twice the digest length; 32 bytes give "%064x". A digest whose first
            // byte is 0x0a therefore keeps its leading zero instead of shrinking to 63 characters.
            String hex = String.format("%0" + (messageDigest.length * 2) + "x", number);
            return hex;
        } catch (NoSuchAlgorithmException e) {
            return Base64.encodeToString(str.getBytes(), Base64.URL_SAFE);
        }
    }

    /**
     * Below Android O, posts one notice per new message except the last, each under id 230 so each
     * replaces the one before, with the number rising from unreadMsgNum. notifyNewMessages then
     * posts the final notice. E.g. 2 older unread and 3 new messages post counts 3 and 4, and the
     * final notice shows 5.
     */
    private static void notifyStackedMessages(Context context, ArrayList<MessageInfo> newMsgs, int iconId, int unreadMsgNum) {
        if (newMsgs == null) {
            return;
        }
        Notification.Builder noti = new Notification.Builder(context);
        noti.setSmallIcon(iconId);
        noti.setContentTitle(context.getString(R.string.new_message_received_title));
        noti.setAutoCancel(true);
        // The builder is reused, so each pass overwrites the previous time, ticker, text and
        // number.
        for (int i = 0; i < newMsgs.size() - 1; i++) {
            MessageInfo msg = newMsgs.get(i);
            unreadMsgNum++;
            long timestamp = msg.timestamp;
            final String ticker = formatTicker(context, msg.address).toString();
            final String description = context.getString(
                    R.string.new_message_received_description_with_count,
                    String.valueOf(unreadMsgNum));
            noti.setWhen(timestamp);
            if (MessageUtil.isNougatOrLater()) {
                noti.setShowWhen(true);
            }
            noti.setTicker(ticker);
            noti.setContentText(description);
            noti.setNumber(unreadMsgNum);
            Notification notification = noti.getNotification();
            notification.extras.putString("from_address",
                    ContactCache.get(msg.address, true).getAddress());
            notifyNotification(context, 230, notification);
        }
    }

    /**
     * Returns a two-element array: [0] the ids of all messages still flagged as newly arrived
     * outside the foreground thread, newest first, and [1] whether they all share one thread. An
     * empty result counts as a single thread; rows in threads 5, 5, 8 give false.
     */
    private static Object[] loadNewMessages(Context context) {
        Object[] result = new Object[2];
        ContentResolver resolver = context.getContentResolver();
        ArrayList<Long> messageIds = new ArrayList<Long>();
        boolean isSingleThread = true;
        long foregroundId = new ProfileSettingManager(context).getForegroundThreadId();
        String where = "flagNewArrived = 1 AND threadId != " + foregroundId;
        Cursor c = ContentHelper.query(context, resolver, MailContract.Message2.allSecurityMessageListUri,
                MESSAGE_PROJECTION, where, null, "timeStamp desc");
        if (c != null) {
            long lastThreadId = -1;
            try {
                while (c.moveToNext()) {
                    messageIds.add(c.getLong(0));
                    // The first row's thread is the reference, and -1 marks that no row has been
                    // read yet.
                    if (lastThreadId == -1) {
                        lastThreadId = c.getLong(2);
                    } else {
                        if (isSingleThread && lastThreadId != c.getLong(2)) {
                            isSingleThread = false;
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
        result[0] = messageIds;
        result[1] = isSingleThread;
        return result;
    }

    /**
     * Returns a three-element array for one message. [0] is the optional sender plus a space, then
     * the subject prefix and subject for a type 1 message with a subject. [1] is the body text or
     * "". [2] is the recipient addresses when getRecipients is true, otherwise null.
     */
    private static Object[] getMessageLines(Context context, long messageId, String address, boolean getRecipients) {
        Object[] result = new Object[3];
        MessageDbWrapper messageDbWrapper = MessageDbWrapper.loadById(context, messageId);
        messageDbWrapper.loadBodyText(context);
        String addressString = "";
        String bodyString = "";

        if (getRecipients) {
            messageDbWrapper.loadParts(context);
            Set<String> recipients = messageDbWrapper.getRecipientAddresses(context);
            ArrayList<String> addressForReciption = new ArrayList<String>();
            for (String rec : recipients) {
                addressForReciption.add(rec);
            }
            result[2] = addressForReciption;
        }

        if (!TextUtils.isEmpty(address)) {
            addressString += address + " ";
        }
        if (messageDbWrapper.msgType == 1) {
            if (!TextUtils.isEmpty(messageDbWrapper.subject)) {
                addressString += context.getString(R.string.new_message_received_subject_prefix)
                        + messageDbWrapper.subject;
            }
        }
        if (!TextUtils.isEmpty(messageDbWrapper.textContent)) {
            bodyString = messageDbWrapper.textContent;
        }
        result[0] = addressString;
        result[1] = bodyString;
        return result;
    }

    /**
     * Finds the display name of each message's first sender, keeps the distinct non-empty names in
     * order, and formats them with the total count into the summary. Returns [0] the summary and
     * [1] a map from message id to that name, whose values may be null.
     */
    private static Object[] getDirectReplySummary(Context context, ArrayList<Long> threadIds, int unreadMsgNum) {
        Object[] result = new Object[2];
        ArrayList<String> addresses = new ArrayList<String>();
        LongSparseArray<String> threads = new LongSparseArray<String>();
        String summary = "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < threadIds.size(); i++) {
            Long m = threadIds.get(i);
            String address = getFirstAddress(context, m);
            threads.put(m, address);
            if (!TextUtils.isEmpty(address) && !addresses.contains(address)) {
                addresses.add(address);
            }
        }
        for (String add : addresses) {
            sb.append(add + " ");
        }

        summary = context.getString(R.string.new_message_received_with_count_directly_reply,
                String.valueOf(unreadMsgNum), sb.toString().trim());
        result[0] = summary;
        result[1] = threads;
        return result;
    }

    /**
     * Returns the display name of the first sender (type 0) address of a message, or null when
     * there is none.
     */
    private static String getFirstAddress(Context context, long id) {
        MessageAddress[] addresses = MessageAddress.queryByMessageAndType(context, id, 0);
        if (addresses.length > 0) {
            return getDisplayAddress(context, addresses[0].realAddress);
        }
        return null;
    }

    /**
     * Collects distinct contact lookup uri strings for the senders of the given messages. Messages
     * whose contact id is 0 are skipped, and no uri is added without READ_CONTACTS.
     */
    private static Collection<String> getContactUris(Context context, Collection<MessageInfo> msgs) {
        ArrayList<String> uris = new ArrayList<String>();
        if (msgs != null) {
            Uri lookupUri = null;
            for (MessageInfo msg : msgs) {
                long contactId = getContactId(context, msg.address);
                if (contactId != 0) {
                    if (PermissionUtil.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                        lookupUri = ContactsContract.Contacts.getLookupUri(context.getContentResolver(),
                                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
                    }
                    String uriString = lookupUri == null ? null : lookupUri.toString();
                    if (uriString != null && !uris.contains(uriString)) {
                        uris.add(uriString);
                    }
                }
            }
        }
        return uris;
    }

    /**
     * Posts or refreshes the single new-message notice under id 230. msg is first narrowed to
     * messages still flagged new outside the foreground thread, and the database's full list of
     * such messages gives the total count. Below O the earlier messages are posted one by one
     * first. One notice is then built, inbox-style with direct reply or with a plain title and
     * text. It gets the latest sender's ticker and from-address extra, a public version, contact
     * persons and that sender's lights, sound and vibration.
     */
    public static void notifyNewMessages(final Context context, ArrayList<MessageInfo> msg) {
        LogUtil.traceOut(TAG, "notifyNewMessages");
        ProfileSettingManager profileSettingManager = new ProfileSettingManager(context);
        ArrayList<MessageInfo> newMsgs = filterNewMessages(context, msg);
        if (newMsgs.size() == 0) {
            return;
        }

        Object[] tmp = loadNewMessages(context);
        ArrayList<Long> messageIds = (ArrayList<Long>) tmp[0];
        boolean isSingleThread = (boolean) tmp[1];
        int unreadMsgNum = messageIds.size();

        // Nothing is posted when the database shows fewer flagged messages than the batch holds,
        // e.g. 2 flagged and 3 in the batch.
        if (unreadMsgNum == 0 || unreadMsgNum < newMsgs.size()) {
            return;
        }
        // unreadMsgNum now counts the flagged messages outside this batch: 5 flagged with 2 new
        // gives 3, and unreadMsgNum + newMsgs.size() restores the total of 5 wherever it is used
        // below.
        unreadMsgNum = unreadMsgNum - newMsgs.size();
        int iconId = OperatorManager.getInstance(context).getIconResId("stat_notify_email");
        Intent intent = createNewMessageIntent(context, unreadMsgNum + newMsgs.size(), newMsgs.get(0).uri);
        // The per-message notices posted here below O are replaced by the combined notice built
        // below, which uses the same id.
        if (!MessageUtil.isOreoOrLater()) {
            notifyStackedMessages(context, newMsgs, iconId, unreadMsgNum);
        }
        PendingIntent pending = null;
        if (MessageUtil.isAndroidSOrLater()) { //for android 12
            pending = PendingIntent.getActivity(context, 0 /* requestCode */, intent,
                    FlagUtil.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            pending = PendingIntent.getBroadcast(context, 0, intent, FlagUtil.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // The last entry of the filtered batch, in the caller's order, supplies the ticker, time,
        // from-address extra and contact.
        MessageInfo latestMsg = newMsgs.get(newMsgs.size() - 1);
        String ticker = formatTicker(context, latestMsg.address).toString();
        long latestTimeStamp = latestMsg.timestamp;
        Notification.Builder noti = new Notification.Builder(context);
        noti.setSmallIcon(iconId);
        noti.setContentIntent(pending);
        noti.setTicker(ticker);
        noti.setWhen(latestTimeStamp);
        noti.setNumber(unreadMsgNum + newMsgs.size());
        noti.setAutoCancel(true);

        if (MessageUtil.isNougatOrLater()) {
            noti.setShowWhen(true);
        }
        long postTime = System.currentTimeMillis();
        // Direct reply is offered on N or later, in full notice mode, when all new messages share one thread.
        final boolean isShowDirectReply = MessageUtil.isNougatOrLater() && profileSettingManager.getMessageNoticeMode() ==
                0 && isSingleThread;
        if (isShowDirectReply) {
            // At most three messages are shown. messageIds is newest first, so a total of 5 gives
            // targetNum 3 and the list [messageIds[2], messageIds[1], messageIds[0]], i.e. the
            // three newest from oldest to newest.
            int targetNum = unreadMsgNum + newMsgs.size() > 3 ? 3 : unreadMsgNum + newMsgs.size();
            ArrayList<Long> threadIds = new ArrayList<Long>();
            for (int i = targetNum - 1; i >= 0; i--) {
                threadIds.add(messageIds.get(i));
            }
            // Senders are counted over all flagged messages, not only the three shown. More than
            // one distinct sender puts each message's sender name in front of its line.
            Collection<String> addresses = queryAddresses(context, messageIds);
            Intent replyIntent = new Intent(context, NotificationDirectReplyIntentReceiver.class);
            Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
            Object[] summaryTmp = getDirectReplySummary(context, threadIds,
                    unreadMsgNum + newMsgs.size());
            String summary = (String) summaryTmp[0];
            LongSparseArray<String> threads = (LongSparseArray<String>) summaryTmp[1];
            inboxStyle.setBigContentTitle(summary);
            noti.setContentTitle(summary);
            StringBuilder sb = new StringBuilder();
            boolean isMultiTarget = addresses.size() > 1 ? true : false;
            for (int i = 0; i < threadIds.size(); i++) {
                Long m = threadIds.get(i);
                String address = null;
                if (isMultiTarget) {
                    address = threads.get(m);
                }
                // Only the first shown message loads its recipients, and they go into the reply
                // intent under "key_to_reciptions".
                Object[] messageLinesTmp = getMessageLines(context, m, address, i == 0 ? true : false);
                if (i == 0) {
                    replyIntent.putStringArrayListExtra("key_to_reciptions",
                            (ArrayList<String>) messageLinesTmp[2]);
                }
                String addressStr = (String) messageLinesTmp[0];
                String bodyStr = (String) messageLinesTmp[1];
                // Each message adds its sender and subject line, when non-empty, and then its body
                // line to the expanded inbox view. The same text, newline-separated, becomes the
                // collapsed content text.
                if (!TextUtils.isEmpty(addressStr)) {
                    inboxStyle.addLine(addressStr);
                    sb.append(addressStr + "\n");
                }
                sb.append(bodyStr);
                if (i < threadIds.size() - 1) {
                    sb.append("\n");
                }
                inboxStyle.addLine(bodyStr);
            }
            noti.setContentText(sb.toString());
            noti.setStyle(inboxStyle);

            // The same postTime is also stored in the notification extras further down.
            replyIntent.putExtra("key_post_time", postTime);
            // Built with FlagUtil.withMutableFlag; a direct-reply action needs a mutable
            // PendingIntent so the system can add the typed text through RemoteInput. With request
            // code 0 and FLAG_UPDATE_CURRENT, a later notice replaces this intent's extras.
            PendingIntent replyPendingIntent = PendingIntent.getBroadcast(context,
                    0, replyIntent, FlagUtil.withMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            Resources resource = context.getResources();
            String replyLabel = resource.getString(R.string.direct_reply);
            RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply")
                    .setLabel(replyLabel)
                    .build();
            Notification.Action action = new Notification.Action.Builder(iconId,
                    replyLabel, replyPendingIntent)
                    .addRemoteInput(remoteInput)
                    .build();
            noti.addAction(action);
        } else {
            // Without direct reply, the title comes from the first new message's sender or from
            // the count, and the text from getContentText over all flagged message ids.
            String contentTitle = getSingleContentText(context, newMsgs.get(0).address,
                    unreadMsgNum + newMsgs.size());
            String contentText = getContentText(context, messageIds, unreadMsgNum + newMsgs.size());
            noti.setContentTitle(contentTitle);
            noti.setContentText(contentText);
        }

        // Secret mode (notice mode 3) keeps the default priority, while every other mode uses high
        // priority.
        boolean isSecretMode = profileSettingManager.getMessageNoticeMode() == 3;
        if (!isSecretMode) {
            noti.setPriority(Notification.PRIORITY_HIGH);
        }
        noti.setCategory(Notification.CATEGORY_MESSAGE);
        Collection<String> uris = getContactUris(context, newMsgs);
        for (String uri : uris) {
            noti.addPerson(uri);
        }
        // With private visibility, a secure lock screen shows the public version built below in
        // place of the content.
        noti.setVisibility(Notification.VISIBILITY_PRIVATE);
        noti.setPublicVersion(buildPublicVersion(context, isSecretMode,
                unreadMsgNum + newMsgs.size()));

        Notification notification = noti.getNotification();
        notification.extras.putString("from_address",
                ContactCache.get(latestMsg.address, true).getAddress());
        if (isShowDirectReply) {
            notification.extras.putLong("key_post_time", postTime);
        }
        setNotificationLights(context, notification, getContactId(context, latestMsg.address));

        // A sender that is an existing contact is routed to that contact's channel. Any other
        // sender goes through notifyNotification with contact id -1, which picks the normal
        // ringtone channel. getContactId is evaluated again for each use.
        if (MessageUtil.isContactPresent(context, getContactId(context, latestMsg.address))) {
            notifyWithChannel(context, 230,
                notification, getContactId(context, latestMsg.address));
        } else {
            notifyNotification(context, 230, notification);
        }
        LogUtil.traceIn(TAG, "notifyNewMessages");
    }

    /**
     * Builds the tap intent for the new-message notice. A single message in notice modes other
     * than 2 and 3, whose uri is not a flash message, gets target type 4 with its uri as data;
     * anything else gets target type 1. On Android 12 and later the intent is converted right away
     * by getNotificationIntent, which may return null.
     */
    private static Intent createNewMessageIntent(Context context, int count, Uri uri) {
        LogUtil.flowOut(TAG, "createNewMessageNotificationOperation");
        // Intent that opens the single message or the inbox
        Intent intent = new Intent(context, NotificationClickIntentReceiver.class);
        ProfileSettingManager settingManager = new ProfileSettingManager(context);
        int messageNoticeMode = settingManager.getMessageNoticeMode();
        if (count == 1 && messageNoticeMode != 2
                && messageNoticeMode != 3
                && !ProfileSettingManager.isFlashMessageUri(uri)) {
            intent.putExtra("extra_target_intent_type", 4);
            intent.setAction("extra_target_intent_type4");
            intent.setData(uri);
        } else {
            intent.putExtra("extra_target_intent_type", 1);
            intent.setAction("extra_target_intent_type1");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_notification_id", 230);
        // Before S the broadcast intent is returned as is and becomes a broadcast PendingIntent in
        // notifyNewMessages.
        if (MessageUtil.isAndroidSOrLater()) {
            LogUtil.flowIn(TAG, "createNewMessageNotificationOperation: over S");
            return getNotificationIntent(context, intent);
        } else {
            LogUtil.flowIn(TAG, "createNewMessageNotificationOperation: under S");
            return intent;
        }
    }

    /**
     * Posts the receive-failed notice under id 202 with sound. The body is the mail address when
     * given and the generic failure text otherwise, and a tap sends target type 0.
     */
    public static void notifyReceiveFailed(Context context, String mailAddress) {
        LogUtil.traceOut(TAG, "notifyReceiveFailed");
        Intent toastIntent = getTargetIntent(context);
        OperatorManager operatorManager = OperatorManager.getInstance(context);
        int stateIconResId = operatorManager.getIconResId("stat_notify_email_failed");
        String stringFormat = context.getString(R.string.message_receive_failed_body);
        String bodyText = mailAddress != null ? mailAddress : stringFormat;
        notifyWithDefaults(context, 202,
                stateIconResId, null, context.
                        getString(R.string.message_receive_failed_title), bodyText, toastIntent);
        LogUtil.traceIn(TAG, "notifyReceiveFailed");
    }

    /**
     * Posts the receiving notice under id 221 on the quiet channel, without sound or vibration and
     * without auto-cancel, so it stays after a tap. It is timestamped at the moment of posting.
     */
    public static void notifyReceiving(Context context) {
        LogUtil.traceOut(TAG, "notifyReceiving");
        final String tickerText = context.getString(R.string.receiving_mail_title);

        Intent toastIntent = new Intent(context, NotificationClickIntentReceiver.class);
        toastIntent.setAction("extra_target_intent_type0");
        toastIntent.putExtra("extra_target_intent_type", 0);
        toastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        OperatorManager operatorManager = OperatorManager.getInstance(context);
        int stateIconResId = operatorManager.getIconResId("ic_receiving_ongoing");
        updateNotification(context, 221,
                stateIconResId, tickerText, System.currentTimeMillis(), tickerText,
                ResourceManager.getString("receiving_mail_message"), toastIntent, false);
        LogUtil.traceIn(TAG, "notifyReceiving");
    }

    public static void notifySendFailedDefault(Context context, boolean error, String mailAddress) {
        notifySendFailed(context, error, 0, mailAddress);
    }

    /**
     * Posts the send-failed notice under id 222, which notifyWifiAccountNotAcquire also uses, so
     * either one replaces the other. The tap intent carries target type 2 and the notice id.
     */
    public static void notifySendFailed(Context context, boolean error,
                                        int failedErrorCode, String mailAddress) {
        LogUtil.traceOut(TAG, "notifySendFailed");

        Intent toastIntent = new Intent(context, NotificationClickIntentReceiver.class);
        toastIntent.setAction("extra_target_intent_type2");
        toastIntent.putExtra("extra_target_intent_type", 2);
        toastIntent.putExtra("extra_notification_id", 222); // lets the opened screen dismiss this notification
        toastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        OperatorManager operatorManager = OperatorManager.getInstance(context);
        int stateIconResId = operatorManager.getIconResId("stat_notify_email_failed");
        String stringFormat = context.getString(R.string.message_failed_body);
        String bodyText = mailAddress != null ? mailAddress : stringFormat;

        buildFailedNotification(context, 222,
                stateIconResId, null, context.getString(R.string.
                        message_send_failed_title), bodyText, toastIntent, true, failedErrorCode);
        LogUtil.traceIn(TAG, "notifySendFailed");
    }

    /**
     * Posts a delivery report under id 231, which goes to the normal ringtone channel from O, so
     * each report replaces the previous one. The icon comes from the MMS or non-MMS status table,
     * falling back to the mail icon when that returns -1. The title is the sender's display name,
     * and a tap sends target type 3 with the message id.
     */
    public static void notifyDeliveryReportReceived(final Context context,
            String sender, long messageId, int status, long timestamp, boolean mmsMessage) {
        LogUtil.traceOut(TAG, "notifyDeliveryReportReceived");
        int stateIconResId = -1;
        if (mmsMessage) {
            stateIconResId = DeliveryStatus.getMmsStatusIcon(context, status);
        } else {
            stateIconResId = DeliveryStatus.getStatusIcon(context, status);
        }
        if (stateIconResId == -1) {
            stateIconResId = OperatorManager.getInstance(context).getIconResId("stat_notify_email");
        }
        int stateTextResId = mmsMessage ?
            DeliveryStatus.getMmsStatusText(status) : DeliveryStatus.getStatusText(status);

        Intent intent = new Intent(context, NotificationClickIntentReceiver.class);
        intent.setAction("extra_target_intent_type3");
        intent.putExtra("extra_target_intent_type", 3);
        intent.putExtra("extra_target_message_id", messageId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Reports keep sound and vibration from the preferences, because updateNotification skips
        // them only for ids 220 and 221.
        updateNotification(context, 231,
                stateIconResId, null, timestamp, ContactCache.get(sender, false).getDisplayName(),
                context.getString(stateTextResId), intent, true);
        LogUtil.traceIn(TAG, "notifyDeliveryReportReceived");
    }

    /**
     * Posts the notice that reservations can't be sent, under id 223 with sound; a tap sends
     * target type 2 with the notice id.
     */
    public static void notifyUnableToSendReservations(Context context) {
        LogUtil.traceOut(TAG, "notifyUnableToSendReservations");
        final String tickerText = context.getString(R.string.notify_unable_to_send_title);

        Intent toastIntent = new Intent(context, NotificationClickIntentReceiver.class);
        toastIntent.setAction("extra_target_intent_type2");
        toastIntent.putExtra("extra_target_intent_type", 2);
        toastIntent.putExtra("extra_notification_id", 223);
        toastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        OperatorManager operatorManager = OperatorManager.getInstance(context);
        int stateIconResId = operatorManager.getIconResId("stat_notify_email_failed");
        String bodyText = context.getString(R.string.notify_unable_to_send_info);
        notifyWithDefaults(context,
                223,
                stateIconResId, null, tickerText, bodyText, toastIntent);
        LogUtil.traceIn(TAG, "notifyUnableToSendReservations");

    }

    /**
     * Posts the new-mail-on-server notice under id 203 on the general channel, with lights, sound
     * and vibration from the preferences. The tap intent carries target type 5, the transaction id
     * and the notice id.
     */
    public static void notifyNewMailOnServer(Context context, String transactionId) {
        LogUtil.traceOut(TAG, "notifyNewMailOnServer");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Intent toastIntent = new Intent(context, NotificationClickIntentReceiver.class);
        toastIntent.setAction("extra_target_intent_type5");
        toastIntent.putExtra("extra_target_intent_type", 5);
        toastIntent.putExtra("mms_transaction_id", transactionId);
        toastIntent.putExtra("extra_notification_id", 203);
        toastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        OperatorManager operatorManager = OperatorManager.getInstance(context);
        int stateIconResId = operatorManager.getIconResId("stat_notify_email");
        String tickerText = ResourceManager.getString("new_mail_on_server_title");
        String bodyText = context.getString(R.string.new_mail_on_server_description);

        final long when = System.currentTimeMillis();
        PendingIntent pending = null;

        // On Android 12 and later getNotificationIntent runs now. While the update state is 2 it
        // shows the storage-full toast immediately and returns null, and the notice is then posted
        // with no tap action.
        if (MessageUtil.isAndroidSOrLater()) { //for android 12
            Intent intent = getNotificationIntent(context, toastIntent);
            if (intent != null) {
                pending = PendingIntent.getActivity(context, 0 /* requestCode */, intent,
                        FlagUtil.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            }
        } else {
            pending = PendingIntent.getBroadcast(context, 0, toastIntent, FlagUtil.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification.Builder b = new Notification.Builder(context)
                .setSmallIcon(stateIconResId)
                .setContentTitle(tickerText)
                .setContentText(bodyText)
                .setWhen(when)
                .setContentIntent(pending)
                .setAutoCancel(true);
        if (MessageUtil.isNougatOrLater()) {
            b.setShowWhen(true);
        }
        Notification notification = b.getNotification();
        setNotificationLights(context, notification, -1);
        notifyNotification(context, 203, notification);
        LogUtil.traceIn(TAG, "notifyNewMailOnServer");
    }

    /**
     * Posts the delete-server-mail-failed notice under id 210 with sound, using the mail address
     * as body when given; a tap sends target type 0.
     */
    public static void notifyDeleteServerMailFailed(Context context, String mailAddress) {
        LogUtil.traceOut(TAG, "notifyDeleteServerMailFailed");
        Intent toastIntent = getTargetIntent(context);
        OperatorManager operatorManager = OperatorManager.getInstance(context);
        int stateIconResId = operatorManager.getIconResId("stat_notify_email_failed");
        String stringFormat = context.getString(R.string.message_delete_server_mail_failed_body);
        String bodyText = mailAddress != null ? mailAddress : stringFormat;
        notifyWithDefaults(context, 210,
                stateIconResId, null, context.
                        getString(R.string.message_delete_server_mail_failed_title), bodyText, toastIntent);
        LogUtil.traceIn(TAG, "notifyDeleteServerMailFailed");
    }

    /**
     * Creates the foreground service channel with low importance, no sound, lights, vibration or
     * badge, hidden on the lock screen. Creating a channel that already exists only updates its
     * name, so the other settings keep whatever the user chose.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createForegroundServiceChannel(Context context) {
        if (MessageUtil.isOreoOrLater()) {
            synchronized (MessagingNotification.lock) {
                NotificationManager notificationManager = (NotificationManager)context.
                        getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager == null) {
                    return;
                }
                NotificationChannel notificationChannel = new NotificationChannel(
                        "fg_service_notification_channel",
                        context.getString(R.string.fg_service_notification_channel_label),
                        NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                notificationChannel.setSound(null, null);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Posts the sending notice under id 220 on the quiet channel, without sound or vibration and
     * without auto-cancel. cancelNotification keeps it while messages are still being sent.
     */
    public static void notifyOngoing(Context context) {
        LogUtil.traceOut(TAG, "notifyOngoing");
        Intent toastIntent = new Intent(context, NotificationClickIntentReceiver.class);
        toastIntent.setAction("extra_target_intent_type2");
        toastIntent.putExtra("extra_target_intent_type", 2);
        toastIntent.putExtra("extra_notification_id", 220);
        toastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        OperatorManager operatorManager = OperatorManager.getInstance(context);
        final String tickerText = context.getString(R.string.sending_title);
        int stateIconResId = operatorManager.getIconResId("ic_sending_ongoing");
        String bodyText = context.getString(R.string.sending_message);
        updateNotification(context, 220,
                stateIconResId, tickerText, System.currentTimeMillis(),
                tickerText, bodyText, toastIntent, false);
        LogUtil.traceIn(TAG, "notifyOngoing");
    }

    /**
     * Posts the storage-low notice under id 302, auto-cancelled on tap, with target type 2 and the
     * notice id in its tap intent.
     */
    public static void notifyPhoneStorageLow(Context context) {
        LogUtil.traceOut(TAG, "notifyPhoneStorageLow");
        Intent toastIntent = new Intent(context, NotificationClickIntentReceiver.class);
        toastIntent.setAction("extra_target_intent_type2");
        toastIntent.putExtra("extra_target_intent_type", 2);
        toastIntent.putExtra("extra_notification_id", 302);
        toastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int stateIconResId = R.drawable.ic_alert_failed;
        String tickerText = context.getString(R.string.storage_low);
        String bodyText = context.getString(R.string.storage_low_warning);
        updateNotification(context, 302,
                stateIconResId, null, System.currentTimeMillis(),
                tickerText, bodyText, toastIntent, true);
        LogUtil.traceIn(TAG, "notifyPhoneStorageLow");
    }

    /**
     * Posts a storage-full notice under id 301 with sound. Its intent has no component, action or
     * target type.
     */
    public static void notifyPhoneStorageLowWithoutAction(Context context) {
        LogUtil.traceOut(TAG, "notifyPhoneStorageLowWithoutAction");
        Intent toastIntent = new Intent();
        int stateIconResId = R.drawable.ic_alert_failed;
        String tickerText = context.getString(R.string.message_send_failed_title);
        String bodyText = context.getString(R.string.storage_full_warning);
        notifyWithDefaults(context, 301,
                stateIconResId, null, tickerText, bodyText, toastIntent);
        LogUtil.traceIn(TAG, "notifyPhoneStorageLowWithoutAction");
    }

    /**
     * Posts the Wi-Fi account notice under id 222 with target type 7, replacing any send-failed
     * notice under the same id.
     */
    public static void notifyWifiAccountNotAcquire(Context context) {
        LogUtil.traceOut(TAG, "notifyWifiAccountNotAcquire");
        Intent toastIntent = new Intent(context, NotificationClickIntentReceiver.class);
        toastIntent.setAction("extra_target_intent_type7");
        toastIntent.putExtra("extra_target_intent_type", 7);
        toastIntent.putExtra("extra_notification_id", 222);
        toastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        OperatorManager operatorManager = OperatorManager.getInstance(context);
        int stateIconResId = operatorManager.getIconResId("stat_notify_email_failed");
        String tickerText = context.getString(R.string.wifi_account_not_acquire_dialog_title);
        String bodyText = ResourceManager.getString("wifi_account_not_acquire_dialog_message");
        notifyWithDefaults(context, 222,
                stateIconResId, null, tickerText, bodyText, toastIntent);
        LogUtil.traceIn(TAG, "notifyWifiAccountNotAcquire");
    }

    /**
     * Returns false only when the first running process that lists this package has foreground
     * importance. No process list, no matching process or any other importance counts as
     * background.
     */
    public static boolean isInBackground(Context context) {
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                for (String packageName : info.pkgList) {
                    if (packageName.equals(context.getPackageName())) {
                        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Posts the data-saver notice under id 400 and returns true only on N or later, when the
     * network is metered or treated as metered and background data is restricted. With the enabled
     * status the app must also be in the background. Releases before N, an unmetered network, a
     * disabled or whitelisted status, and the enabled status while in the foreground all return
     * false.
     */
    public static boolean notifyDataSaverOn(final Context context, boolean isTreatedAsMetered, boolean playSound) {
        LogUtil.traceOut(TAG, "notifyDataSaverOn");
        String reason;
        if (!MessageUtil.isNougatOrLater()) {
            reason = "not over N.";
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            int restrictBackgroundStatus = connectivityManager.getRestrictBackgroundStatus();
            LogUtil.debug(TAG, "notifyDataSaverOn RestrictBackgroundStatus = " + restrictBackgroundStatus);
            if (!isTreatedAsMetered && !connectivityManager.isActiveNetworkMetered()) {
                reason = "Not a Metered Network";
            } else {
                LogUtil.debug(TAG, "Metered Network: isTreatedAsMetered = " + isTreatedAsMetered);
                // Only the enabled status checks the foreground state; any status other than
                // disabled and whitelisted posts the notice.
                if (restrictBackgroundStatus != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED
                        && restrictBackgroundStatus != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED) {
                    if (restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                        if (!isInBackground(context)) {
                            LogUtil.debug(TAG, "Mail in foreground");
                            LogUtil.traceIn(TAG, "notifyDataSaverOn");
                            return false;
                        }
                        LogUtil.debug(TAG, "Mail in background");
                    }
                    Intent toastIntent = new Intent(context, NotificationClickIntentReceiver.class);
                    toastIntent.setAction("extra_target_intent_type6");
                    toastIntent.putExtra("extra_target_intent_type", 6);
                    toastIntent.putExtra("extra_notification_id", 400);
                    toastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notifyWithSound(context, 400, R.drawable.ic_alert_failed, null,
                            context.getString(R.string.data_saver_on_title),
                            context.getString(R.string.data_saver_on_notification_text), toastIntent, playSound);
                    LogUtil.traceIn(TAG, "notifyDataSaverOn");
                    return true;
                }
                reason = "Data saver is disabled or in white list, do not make notification.";
            }
        }
        LogUtil.debug(TAG, reason);
        LogUtil.traceIn(TAG, "notifyDataSaverOn");
        return false;
    }

    /**
     * Posts the resend-failed notice under id 224 on the general channel, with lights, sound and
     * vibration from the preferences. Its tap always goes through an activity PendingIntent from
     * getNotificationIntent with target type 8, with no broadcast branch.
     */
    @TargetApi(31)
    public static void notifyResendFailed(Context context) {
        LogUtil.traceOut(TAG, "notifyResendFailed");
        Intent notificationIntent = new Intent(context, NotificationClickIntentReceiver.class);
        notificationIntent.setAction("extra_target_intent_type8");
        notificationIntent.putExtra("extra_target_intent_type", 8);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        OperatorManager operatorManager = OperatorManager.getInstance(context);
        int stateIconResId = operatorManager.getIconResId("stat_notify_email");
        String tickerText = context.getString(R.string.message_failed_to_send_title);
        String bodyText = context.getString(R.string.notify_send_recommend_alarm_setting);
        final long when = System.currentTimeMillis();
        PendingIntent pending = PendingIntent.getActivity(context, 0 /* requestCode */, getNotificationIntent(context, notificationIntent),
                FlagUtil.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        Notification.Builder b = new Notification.Builder(context)
                .setSmallIcon(stateIconResId)
                .setContentTitle(tickerText)
                .setContentText(bodyText)
                .setWhen(when)
                .setContentIntent(pending)
                .setAutoCancel(true);
        b.setShowWhen(true);
        Notification notification = b.getNotification();
        setNotificationLights(context, notification, -1);
        notifyNotification(context, 224, notification);
        LogUtil.traceIn(TAG, "notifyResendFailed");
    }

    /**
     * Returns true when any message has status 2, 4 or 6; a null cursor counts as none.
     */
    static boolean hasOngoingSendingMessages(Context context) {
        String where = "Message.status IN (2,4,6)";
        Cursor c = ContentHelper.query(context, context.getContentResolver(),
                MailContract.Message2.allMessageListUri, new String[]{ "_id" }, where, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    return true;
                }
            } finally {
                c.close();
            }
        }
        return false;
    }

    /**
     * Narrows the caller's messages to those outside the foreground thread whose ids the database
     * still flags as newly arrived, keeping the caller's order. Messages with a null uri are never
     * kept. E.g. two messages in thread 2 while thread 2 is in the foreground give an empty list.
     */
    private static ArrayList<MessageInfo> filterNewMessages(Context context, ArrayList<MessageInfo> msgs) {
        ArrayList<MessageInfo> newMessages = new ArrayList<MessageInfo>();
        if (msgs == null) {
            return newMessages;
        }
        long foregroundId = new ProfileSettingManager(context).getForegroundThreadId();
        StringBuilder messageIds = new StringBuilder();
        messageIds.append("(");
        boolean need = false;
        // The backwards walk only changes the order inside the IN list, which doesn't affect the
        // query result.
        for (int i = msgs.size() - 1; i >= 0; i--) {
            MessageInfo baseMsg = msgs.get(i);
            if (baseMsg.threadId != foregroundId) {
                if (baseMsg.uri != null) {
                    messageIds.append(baseMsg.messageId + ",");
                }
                need = true;
            }
        }
        if (!need) {
            return newMessages;
        }
        // If every message outside the foreground thread has a null uri, only "(" remains and
        // nothing is queried.
        if (messageIds.length() <= 1) {
            return newMessages;
        }
        messageIds = messageIds.replace(messageIds.length() - 1, messageIds.length(), ")");
        String where = "flagNewArrived = 1 AND threadId != " + foregroundId
                + " AND Message._id in " + messageIds.toString();
        Cursor cursor = context.getContentResolver().query(MailContract.Message2.allSecurityMessageUri,
                new String[] { "_id" }, where, null, null);
        ArrayList<Integer> messageIdList = new ArrayList<Integer>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    messageIdList.add(cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
        }
        // Database ids are compared with each MessageInfo's messageId parsed from its uri, and
        // entries are added in the caller's original order.
        if (messageIdList.size() > 0) {
            for (MessageInfo baseMsg : msgs) {
                if (baseMsg.uri != null && messageIdList.contains(baseMsg.messageId)) {
                    newMessages.add(baseMsg);
                }
            }
        }
        return newMessages;
    }
}
