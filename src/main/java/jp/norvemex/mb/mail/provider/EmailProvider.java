package jp.norvemex.mb.mail.provider;

import android.content.BroadcastReceiver;

import android.content.ContentProvider;

import android.content.ContentValues;

import android.content.Context;

import android.content.Intent;

import android.content.UriMatcher;

import android.database.Cursor;

import android.database.sqlite.SQLiteDatabase;

import android.database.sqlite.SQLiteQueryBuilder;

import android.net.Uri;

import app.device.SecretManager;

import mail.util.ListCache;


import java.util.HashMap;

import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import mail.util.AddressUtil;
import mail.util.MailLog;
import mail.util.MessageUtil;
import mail.util.SmsManagerReflect;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.MergeCursor;
import mail.util.AdFolderUtil;
import app.database.ContentHelper;
import java.util.Arrays;
import jp.norvemex.mb.mail.ui.PictogramManager;
import android.content.ContentUris;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import mail.util.MailAutoDelete;
import java.io.FileNotFoundException;
import jp.norvemex.mb.mail.DecoreMailApp;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;
import app.database.MessageAddress;
import java.util.Iterator;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import android.database.sqlite.SQLiteException;
import mail.util.GroupAddressCache;
import app.resources2.ResourceManager;
import app.rule.RuleManager;
import v4.ImportException;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import mail.util.PermissionUtil;
import jp.norvemex.mb.mail.db.DbRecord;
import attachment.AttachmentSaver;
import auth.AuthException;
import v4.MimeTypeUtils;
import pdu.PduBody;
import pdu.PduParser;
import pdu.PduPart;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import app.restore.RestoreHelper;


/**
 * Insert, update and delete return early, with null or 0, unless DecoreMailApp.useBackgroundTasks
 * is set; they log and do nothing otherwise. Queries are always served. The per-instance state is
 * one shared database handle and the restore flag. Everything else is static configuration built
 * once when the class loads.
 */
public class EmailProvider extends ContentProvider {
    /**
     * Every flag is true. Passing this to applyChangeFlags or updateThreadFlags recomputes all
     * derived folder and thread columns, whatever message columns actually changed.
     */
    private static final ChangeFlags ALL_CHANGED = new ChangeFlags( true, null );
    /**
     * Opened on first use by the synchronized getDatabase and kept for the provider's lifetime.
     * Provider methods fetch it through getDatabase rather than reading this field, so the lazy
     * open always happens first.
     */
    private SQLiteDatabase database;
    /**
     * True while a restore runs. initIfNeeded checks it so that the widget and info-sign services
     * are not started in the middle of a restore. The receiver below sets it on the start
     * broadcast and clears it on the finish broadcast.
     */
    private boolean initialized = false;

    /**
     * Receives the restore start and finish broadcasts.
     */
    private final BroadcastReceiver restoreReceiver = new BroadcastReceiver() {
        // The finish branch clears the flag before calling initIfNeeded(0), so that call is not
        // suppressed. Code 0 is one of the codes initIfNeeded accepts, so the services start once
        // the restore is over.
        @SuppressWarnings("synthetic-access")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("jp.norvemex.mb.mail.RESTORE_MESSAGES_START".equals(action)) {
                initialized = true;
            } else if ("jp.norvemex.mb.mail.RESTORE_MESSAGES_FINISH".equals(action)) {
                initialized = false;
                initIfNeeded(0);
            }
        }
    };

    /**
     * 操作対象。
     */
    private static final int MESSAGE_ALL = 0;
    /**
     * Match codes returned by URI_MATCHER. Codes under 4096 all address the Message table, because
     * any of them shifted right by 12 gives index 0 in TABLE_NAMES. The larger codes are chosen so
     * that their upper bits name the table: for example 16385 >> 12 = 4, which is "Address".
     */
    private static final int MESSAGE_ALL_SECURITY = 1;
    private static final int MESSAGE_ALL_ID = 2;
    private static final int MESSAGE_ALL_FOLDER = 3;
    private static final int MESSAGE_ALL_SECURITY_FOLDER = 4;
    private static final int MESSAGE_ALL_LIST = 5;
    private static final int MESSAGE_ALL_SECURITY_LIST = 6;
    private static final int MESSAGE_ALL_THREAD_LOADMSG = 7;
    private static final int MESSAGE_ALL_LIST_FOR_RULE = 8;
    /**
     * Out of numeric order. Code 24 reads a single message like MESSAGE_ALL_ID, but query also
     * adds Message.flagSecret = 0 and leaves the returned cursor without a notification URI.
     */
    private static final int MESSAGE_ID = 24;
    private static final int MESSAGE_ALL_THREAD = 9;
    private static final int MESSAGE_ALL_SECURITY_THREAD = 10;
    private static final int UPDATE_LOADING_END_THREAD_SECURITY = 11;
    private static final int REGROUP_THREAD = 12;
    private static final int RESTORE_MESSAGES = 13;
    private static final int MIGRATE_DATABASE = 14;
    private static final int IMPORT_MESSAGES = 15;

    /**
     * 4096 >> 12 = 1, so every attachment code resolves to TABLE_NAMES[1], "Attachment"; only the
     * low bits tell the variants apart.
     */
    private static final int ATTACHMENT_ALL = 4096;
    private static final int ATTACHMENT_FOR_THIRD_APP = 4102;
    private static final int ATTACHMENT_ID_ALL = 4097;
    private static final int ATTACHMENT_BY_MESSAGE_ALL = 4098;
    private static final int ATTACHMENT_DELETE_ORPHAN = 4099;
    private static final int ATTACHMENT_MESSAGE_ID = 4100;
    private static final int ATTACHMENT_SECURITY_MESSAGE_ID = 4101;

    private static final int BODY_ALL = 8192;
    private static final int BODY_ID_ALL = 8193;

    private static final int SERVER_STORAGE = 12288;

    private static final int ADDRESS_PATH_ALL = 16384;
    private static final int ADDRESS_ID_ALL = 16385;
    private static final int ADDRESS_BY_MESSAGE_ALL = 16386;
    private static final int ADDRESS_BY_THREAD = 16387;

    private static final int RECENT_RECIPIENTS = 20480;
    private static final int RECENT_RECIPIENTS_SECURITY = 20481;
    private static final int REFRESH_RECIPIENTS = 20482;

    private static final int FOLDER_PATH_ALL = 24576;
    private static final int FOLDER_PATH_ALL_ID = 24577;

    private static final int THREAD_PATH_ALL = 28672;
    private static final int THREAD_PATH_ALL_SECURITY = 28673;
    private static final int THREAD_PATH_ALL_ID = 28674;
    private static final int THREAD_PATH_ALL_BY_EMAIL = 28675;

    /**
     * The SMS codes run raw queries that join Message, Body, Address and CanonicalAddress, and
     * never look up TABLE_NAMES.
     */
    private static final int SMS_PATH_ALL = 77824;
    private static final int SMS_PATH_QUEUED = 77825;
    private static final int SMS_PATH_FIRST_QUEUED = 77826;

    /**
     * The ICC codes are answered from the SIM through SmsManagerReflect, not from the database.
     * Their cursors are watched on ICC_URI.
     */
    private static final int ICC_ALL_ID = 77827;
    private static final int ICC_ID_ALL_ID = 77828;
    private static final int ICC_ADDRESS_ID_ALL_ID = 77829;

    private static final int CANONICAL_ADDRESS_ALL_ID = 36864;
    private static final int CANONICAL_ADDRESS_ID_ALL_ID = 36865;

    private static final int USER_PICTOGRAM     = 32768;
    private static final int USER_PICTOGRAM_MERGE  = 32769;

    private static final int DELIVERY_REPORT = 40960;
    private static final int DELIVERY_REPORT_ID = 40961;
    private static final int DELIVERY_REPORT_MESSAGE_ID = 40962;
    private static final int DELIVERY_REPORT_ADDRESS_ID = 40963;

    private static final int RULE_TABLE = 45056;
    private static final int RULE_TABLE_ID = 45057;

    private static final int TEMPLATE_TABLE = 49152;
    private static final int TEMPLATE_ID_ALL = 49153;

    private static final int GROUP_ALL = 53248;
    private static final int GROUP_ALL_THREAD = 53249;
    private static final int GROUP_ID_ALL = 53250;

    private static final int DECORE_EMOJI = 65536;
    private static final int DECORE_EMOJI_SELECT = 65537;

    private static final int INDIVIDUAL_RINGTONE = 61440;
    private static final int INDIVIDUAL_RINGTONE_SELECT = 61441;

    private static final int GROUP_ADDRESS_MAP = 57344;
    private static final int GROUP_ADDRESS_MAP_SELECT = 57345;

    private static final int DECORE_PICTURE = 69632;
    private static final int DECORE_PICTURE_SELECT = 69633;

    private static final int SECRET_ADDRESS_ALL = 73728;

    /**
     * Notified by the restore callbacks once a backup has been fully restored.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://decoremail");

    /**
     * Read-only views for other apps, in which query returns columns aliased with a ref_ prefix.
     * The codes without SECU add a secret filter (flagSecret = 0). The SECU codes return secret
     * rows as well.
     */
    private static final int EXTAPP_MESSAGE_ALL = 16;
    private static final int EXTAPP_MESSAGE_ALL_SECU = 17;
    private static final int EXTAPP_MESSAGE_ID_ALL = 18;
    private static final int EXTAPP_MESSAGE_ID_ALL_SECU = 19;
    private static final int EXTAPP_ADDRESS_ID_ALL = 20;
    private static final int EXTAPP_ADDRESS_ID_ALL_SECU = 21;
    private static final int EXTAPP_ATTACHMENT_ALL_ID_ALL = 22;
    private static final int EXTAPP_ATTACHMENT_ALL_ID_ALL_SECU = 23;

    /**
     * Cache of err_type by MMS message id, taken from the platform pending table. It is loaded on
     * the first isSendFailed call and dropped at the start of each importStdMessages run, so one
     * import works from one snapshot.
     */
    private static HashMap<Long, Integer> pendingErrorTypes = null;
    /**
     * Indexed by match >> 12, so the order of the names must follow the code blocks: Message 0,
     * Attachment 1, Body 2, ServerStorag 3, and so on up to SecretAddress 18. The names must equal
     * the table names the create methods use, for example "ServerStorag" as built by
     * createServerStorageTable.
     */
    private static final String[] TABLE_NAMES = {
        "Message",
        "Attachment",
        "Body",
        "ServerStorag",
        "Address",
        "RecentRecipient",
        "Folder",
        "Threads",
        "recent_pictograms",
        "CanonicalAddress",
        "DeliveryReport",
        "Rules",
        "Template",
        "MailGroup",
        "GroupAddressMap",
        "IndividualRingtone",
        "MyEmoji",
        "DecorePicture",
        "SecretAddress"
    };

    /**
     * In addURI patterns, "#" matches one numeric segment and "*" matches any one segment. So
     * "message-all/folder" never matches the numeric pattern "message-all/#".
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        //SERVICE APP
        URI_MATCHER.addURI("decoremail", "message-all", MESSAGE_ALL);
        URI_MATCHER.addURI("decoremail", "message-all-security", MESSAGE_ALL_SECURITY);
        URI_MATCHER.addURI("decoremail", "message-all_list", MESSAGE_ALL_LIST);
        URI_MATCHER.addURI("decoremail", "message-all-security_list", MESSAGE_ALL_SECURITY_LIST);
        URI_MATCHER.addURI("decoremail", "migrate_database", MIGRATE_DATABASE);
        URI_MATCHER.addURI("decoremail", "import_messages", IMPORT_MESSAGES);
        URI_MATCHER.addURI("decoremail", "regroup_thread", REGROUP_THREAD);
        URI_MATCHER.addURI("decoremail", "restore_messages", RESTORE_MESSAGES);
        // The thread id is path segment 2, after mark_thread_messages_as_read and thread; update
        // code 7 reads it from there.
        URI_MATCHER.addURI("decoremail", "mark_thread_messages_as_read/thread/#", MESSAGE_ALL_THREAD_LOADMSG);

        //RULE APP
        URI_MATCHER.addURI("decoremail", "message-all_list_for_rule", MESSAGE_ALL_LIST_FOR_RULE);

        /** * THREAD * */
        URI_MATCHER.addURI("decoremail", "message-all_thread", MESSAGE_ALL_THREAD);
        URI_MATCHER.addURI("decoremail", "message-all-security_thread", MESSAGE_ALL_SECURITY_THREAD);

        /** *MESSAGE* */
        URI_MATCHER.addURI("decoremail", "message-all/#", MESSAGE_ALL_ID);
        URI_MATCHER.addURI("decoremail", "message-all/folder", MESSAGE_ALL_FOLDER);
        URI_MATCHER.addURI("decoremail", "message-all-security/folder", MESSAGE_ALL_SECURITY_FOLDER);
        URI_MATCHER.addURI("decoremail", "message-all-security/search_by_name", UPDATE_LOADING_END_THREAD_SECURITY);
        URI_MATCHER.addURI("decoremail", "extapp/message", EXTAPP_MESSAGE_ALL);
        URI_MATCHER.addURI("decoremail", "extapp/message-security", EXTAPP_MESSAGE_ALL_SECU);
        URI_MATCHER.addURI("decoremail", "extapp/message/#", EXTAPP_MESSAGE_ID_ALL);
        URI_MATCHER.addURI("decoremail", "extapp/message-security/#", EXTAPP_MESSAGE_ID_ALL_SECU);
        URI_MATCHER.addURI("decoremail", "extapp/address/message/#", EXTAPP_ADDRESS_ID_ALL);
        URI_MATCHER.addURI("decoremail", "extapp/address/message-security/#", EXTAPP_ADDRESS_ID_ALL_SECU);
        URI_MATCHER.addURI("decoremail", "extapp/attachment/message/#", EXTAPP_ATTACHMENT_ALL_ID_ALL);
        URI_MATCHER.addURI("decoremail", "extapp/attachment/message-security/#", EXTAPP_ATTACHMENT_ALL_ID_ALL_SECU);
        URI_MATCHER.addURI("decoremail", "message/#", MESSAGE_ID);

        /** *ATTACHEMENT* */
        URI_MATCHER.addURI("decoremail", "attachment-all", ATTACHMENT_ALL);
        URI_MATCHER.addURI("decoremail", "thirdapp/attachment-all/#", ATTACHMENT_FOR_THIRD_APP);
        URI_MATCHER.addURI("decoremail", "attachment-all/#", ATTACHMENT_ID_ALL);
        URI_MATCHER.addURI("decoremail", "attachment-all/message-all/#", ATTACHMENT_BY_MESSAGE_ALL);
        URI_MATCHER.addURI("decoremail", "delete_orphan_att", ATTACHMENT_DELETE_ORPHAN);
        URI_MATCHER.addURI("decoremail", "attachment/#", ATTACHMENT_MESSAGE_ID);
        URI_MATCHER.addURI("decoremail", "attachment-security/#", ATTACHMENT_SECURITY_MESSAGE_ID);

        /** *BODY* */
        URI_MATCHER.addURI("decoremail", "body-all", BODY_ALL);
        URI_MATCHER.addURI("decoremail", "body-all/#", BODY_ID_ALL);

        /** *SERVERSTORAGE* */
        URI_MATCHER.addURI("decoremail", "server_storage", SERVER_STORAGE);

        /** *ADDRESS* */
        URI_MATCHER.addURI("decoremail", "address-all", ADDRESS_PATH_ALL);
        URI_MATCHER.addURI("decoremail", "address-all/#", ADDRESS_ID_ALL);
        URI_MATCHER.addURI("decoremail", "address-all/message-all/#", ADDRESS_BY_MESSAGE_ALL);
        // Path segment 2 is the thread id and segment 3 the recipient ids joined by ", ". Both are
        // pasted into SQL text by buildRecipientNamesQuery.
        URI_MATCHER.addURI("decoremail", "address/thread/#/*", ADDRESS_BY_THREAD);

        /** *RECENT-RECIPIENTS* */
        URI_MATCHER.addURI("decoremail", "recent-recipients", RECENT_RECIPIENTS);
        URI_MATCHER.addURI("decoremail", "recent-recipients-security", RECENT_RECIPIENTS_SECURITY);
        URI_MATCHER.addURI("decoremail", "refresh-recent-recipients", REFRESH_RECIPIENTS);

        /** *FOLDER* */
        URI_MATCHER.addURI("decoremail", "folder", FOLDER_PATH_ALL);
        URI_MATCHER.addURI("decoremail", "folder/*", FOLDER_PATH_ALL_ID);

        /** *THREAD* */
        URI_MATCHER.addURI("decoremail", "thread", THREAD_PATH_ALL);
        URI_MATCHER.addURI("decoremail", "thread-security", THREAD_PATH_ALL_SECURITY);
        URI_MATCHER.addURI("decoremail", "thread/#", THREAD_PATH_ALL_ID);
        // Takes its input from query parameters, one "recipient" per address plus "isSpam", as
        // built by queryThreadId. A query on this code may insert a Threads row.
        URI_MATCHER.addURI("decoremail", "getThreadID", THREAD_PATH_ALL_BY_EMAIL);

        /** *SMS* */
        URI_MATCHER.addURI("decoremail", "sms-all", SMS_PATH_ALL);
        URI_MATCHER.addURI("decoremail", "sms-all/queued", SMS_PATH_QUEUED);
        URI_MATCHER.addURI("decoremail", "sms-all/queued/first", SMS_PATH_FIRST_QUEUED);

        /** *CANONICALADDRESS* */
        URI_MATCHER.addURI("decoremail", "CanonicalAddress", CANONICAL_ADDRESS_ALL_ID);
        URI_MATCHER.addURI("decoremail", "CanonicalAddress/#", CANONICAL_ADDRESS_ID_ALL_ID);

        /** *RECENT-PICTOGRAMS*          */
        URI_MATCHER.addURI("decoremail", "recent-pictograms", USER_PICTOGRAM);
        URI_MATCHER.addURI("decoremail", "recent-pictograms/merge", USER_PICTOGRAM_MERGE);

        /** *DELIVERYREPORTS* */
        URI_MATCHER.addURI("decoremail", "DeliveryReport", DELIVERY_REPORT);
        URI_MATCHER.addURI("decoremail", "DeliveryReport/#", DELIVERY_REPORT_ID);
        URI_MATCHER.addURI("decoremail", "DeliveryReport/message/#", DELIVERY_REPORT_MESSAGE_ID);
        URI_MATCHER.addURI("decoremail", "DeliveryReport/address/#", DELIVERY_REPORT_ADDRESS_ID);

        URI_MATCHER.addURI("decoremail", "rules", RULE_TABLE);
        URI_MATCHER.addURI("decoremail", "rules/*", RULE_TABLE_ID);

        URI_MATCHER.addURI("decoremail", "template", TEMPLATE_TABLE);
        URI_MATCHER.addURI("decoremail", "template/*", TEMPLATE_ID_ALL);

        URI_MATCHER.addURI("decoremail", "group", GROUP_ALL);
        URI_MATCHER.addURI("decoremail", "group-security", GROUP_ALL_THREAD);
        URI_MATCHER.addURI("decoremail", "group-security/#", GROUP_ID_ALL);

        URI_MATCHER.addURI("decoremail", "individualringtone", INDIVIDUAL_RINGTONE);
        URI_MATCHER.addURI("decoremail", "individualringtone/*", INDIVIDUAL_RINGTONE_SELECT);

        URI_MATCHER.addURI("decoremail", "groupaddressmap", GROUP_ADDRESS_MAP);
        URI_MATCHER.addURI("decoremail", "groupaddressmap/*", GROUP_ADDRESS_MAP_SELECT);

        URI_MATCHER.addURI("decoremail", "myemoji", DECORE_EMOJI);
        URI_MATCHER.addURI("decoremail", "myemoji/*", DECORE_EMOJI_SELECT);
        URI_MATCHER.addURI("decoremail", "decorepicture", DECORE_PICTURE);
        URI_MATCHER.addURI("decoremail", "decorepicture/*", DECORE_PICTURE_SELECT);

        URI_MATCHER.addURI("decoremail", "secret-address", SECRET_ADDRESS_ALL);

        /** *ICC* */
        URI_MATCHER.addURI("decoremail", "icc", ICC_ALL_ID);
        URI_MATCHER.addURI("decoremail", "icc/#", ICC_ID_ALL_ID);
        URI_MATCHER.addURI("decoremail", "icc/address/#", ICC_ADDRESS_ID_ALL_ID);
    }

    /**
     * Columns of the rows that buildIccSmsRow builds. This order must follow the order in which
     * that method adds its twelve values.
     */
    private static final String[] MESSAGE_COLUMNS = new String[] {
            "_id",
            "service_center_address",
            "address",
            "message_class",
            "body",
            "date",
            "status",
            "index_on_icc",
            "is_status_report",
            "transport_type",
            "type",
            "locked"
    };

    /**
     * Columns of the one-row cursor returned by queryIccAddress.
     */
    private static final String[] ADDRESS_COLUMNS = new String[] {
            "_id",
            "address"
    };

    public static final Uri ICC_URI = Uri.parse("content://decoremail/icc");
    public static final Uri ICC_ADDRESS_URI = Uri.parse("content://decoremail/icc/address");

    /**
     * SQLiteQueryBuilder projection maps, from client column names to SQL expressions. A requested
     * column that a map lacks normally makes the query throw IllegalArgumentException. A column
     * that clients may ask for therefore has to be added here as well as to the table.
     */
    private static HashMap<String, String> messageProjectionMap;
    private static HashMap<String, String> threadProjectionMap;
    private static HashMap<String, String> bodyProjectionMap;
    private static HashMap<String, String> extAppMessageProjectionMap;
    private static HashMap<String, String> addressProjectionMap;
    private static HashMap<String, String> mimeProjectionMap;
    private static HashMap<String, String> folderProjectionMap;
    private static HashMap<String, String> recipientProjectionMap;
    private static HashMap<String, String> addressProjectionMap2;
    private static HashMap<String, String> deliveryReportProjectionMap;
    private static HashMap<String, String> canonicalProjectionMap;
    private static HashMap<String, String> groupProjectionMap;

    static {
        // Used by queries that join Message with Body, Address and CanonicalAddress, so _id and
        // flagSecret are qualified with Message. textContent and htmlContent are cut to their
        // first 512000 characters with substr. _count is count(*) and only makes sense in a
        // grouping query.
        messageProjectionMap = new HashMap<>();
        messageProjectionMap.put("_id", "Message._id");
        messageProjectionMap.put("displayName", "displayName");
        messageProjectionMap.put("flagAttachment", "flagAttachment");
        messageProjectionMap.put("flagDeliveryReport", "flagDeliveryReport");
        messageProjectionMap.put("flagLoaded", "flagLoaded");
        messageProjectionMap.put("flagPriority", "flagPriority");
        messageProjectionMap.put("flagRead", "flagRead");
        messageProjectionMap.put("flagNewArrived", "flagNewArrived");
        messageProjectionMap.put("flagSecret", "Message.flagSecret");
        messageProjectionMap.put("msg_flags", "msg_flags");
        messageProjectionMap.put("folderId", "folderId");
        messageProjectionMap.put("locked", "locked");
        messageProjectionMap.put("messageId", "messageId");
        messageProjectionMap.put("protocol", "protocol");
        messageProjectionMap.put("replyPathPresent", "replyPathPresent");
        messageProjectionMap.put("serviceCenter", "serviceCenter");
        messageProjectionMap.put("snippet", "snippet");
        messageProjectionMap.put("status", "status");
        messageProjectionMap.put("mmsTransId", "mmsTransId");
        messageProjectionMap.put("subject", "subject");
        messageProjectionMap.put("threadId", "threadId");
        messageProjectionMap.put("timeStamp", "timeStamp");
        messageProjectionMap.put("msg_type", "Message.msg_type");
        messageProjectionMap.put("syncServerTimeStamp", "syncServerTimeStamp");
        messageProjectionMap.put("notifiedNewEmailAddress", "notifiedNewEmailAddress");
        messageProjectionMap.put("retry_count", "retry_count");
        messageProjectionMap.put("retry_at", "retry_at");
        messageProjectionMap.put("textContent", "substr(textContent, 1, 512000) as textContent");
        messageProjectionMap.put("htmlContent", "substr(htmlContent, 1, 512000) as htmlContent");
        messageProjectionMap.put("syncServerId", "syncServerId");
        messageProjectionMap.put("_count", "count(*) as _count");
        messageProjectionMap.put("Address.address_type", "Address.address_type");
        messageProjectionMap.put("Address._id", "Address._id");
        messageProjectionMap.put("address_type", "Address.address_type");
        messageProjectionMap.put("address_id", "address_id");
        messageProjectionMap.put("msg_id", "msg_id");
        messageProjectionMap.put("real_address", "real_address");
        messageProjectionMap.put("address", "address");
        messageProjectionMap.put("real_display_name", "real_display_name");

        // For the "Message left join Threads" view of codes 9 and 10; date and recipient_ids come
        // from Threads.
        threadProjectionMap = new HashMap<>();
        threadProjectionMap.put("_id", "Message._id");
        threadProjectionMap.put("threadId", "Message.threadId");
        threadProjectionMap.put("folderId", "Message.folderId");
        threadProjectionMap.put("timeStamp", "Message.timeStamp");
        threadProjectionMap.put("date", "date");
        threadProjectionMap.put("recipient_ids", "recipient_ids");

        // Body columns for codes 8192 and 8193. All four text columns are cut to 512000
        // characters.
        bodyProjectionMap = new HashMap<>();
        bodyProjectionMap.put("_id", "_id");
        bodyProjectionMap.put("body_messageKey", "body_messageKey");
        bodyProjectionMap.put("textContent", "substr(textContent, 1, 512000) as textContent");
        bodyProjectionMap.put("htmlContent", "substr(htmlContent, 1, 512000) as htmlContent");
        bodyProjectionMap.put("textReply", "substr(textReply, 1, 512000) as textReply");
        bodyProjectionMap.put("htmlReply", "substr(htmlReply, 1, 512000) as htmlReply");
        bodyProjectionMap.put("sourceMessageKey", "sourceMessageKey");
        bodyProjectionMap.put("introText", "introText");

        // Every output column is renamed with a ref_ prefix. folderType comes from the Folder join
        // in the extapp message queries.
        extAppMessageProjectionMap = new HashMap<>();
        extAppMessageProjectionMap.put("ref_id", "Message._id AS ref_id");
        extAppMessageProjectionMap.put("ref_folderId", "folderId AS ref_folderId");
        extAppMessageProjectionMap.put("ref_flagRead", "flagRead AS ref_flagRead");
        extAppMessageProjectionMap.put("ref_flagAttachment", "flagAttachment AS ref_flagAttachment");
        extAppMessageProjectionMap.put("ref_flagDeliveryReport", "flagDeliveryReport AS ref_flagDeliveryReport");
        extAppMessageProjectionMap.put("ref_flagLoaded", "flagLoaded AS ref_flagLoaded");
        extAppMessageProjectionMap.put("ref_subject", "subject AS ref_subject");
        extAppMessageProjectionMap.put("ref_threadId", "threadId AS ref_threadId");
        extAppMessageProjectionMap.put("ref_timeStamp", "timeStamp AS ref_timeStamp");
        extAppMessageProjectionMap.put("ref_msgType", "Message.msg_type AS ref_msgType");
        extAppMessageProjectionMap.put("ref_htmlContent", "substr(htmlContent, 1, 512000) AS ref_htmlContent");
        extAppMessageProjectionMap.put("ref_textContent", "substr(textContent, 1, 512000) AS ref_textContent");
        extAppMessageProjectionMap.put("ref_flagSecret", "flagSecret AS ref_flagSecret");
        extAppMessageProjectionMap.put("ref_folderType", "folderType AS ref_folderType");
        extAppMessageProjectionMap.put("ref_flagPriority", "flagPriority AS ref_flagPriority");
        extAppMessageProjectionMap.put("ref_messageId", "messageId AS ref_messageId");
        extAppMessageProjectionMap.put("ref_flagNewArrived", "flagNewArrived AS ref_flagNewArrived");

        // For extapp address queries over Address joined with CanonicalAddress. The address and
        // name come from the Address row; flagSecret and contact_id come from CanonicalAddress.
        addressProjectionMap = new HashMap<>();
        addressProjectionMap.put("ref_id", "Address._id AS ref_id");
        addressProjectionMap.put("ref_displayName", "real_display_name AS ref_displayName");
        addressProjectionMap.put("ref_contactId", "contact_id AS ref_contactId");
        addressProjectionMap.put("ref_addressType", "address_type AS ref_addressType");
        addressProjectionMap.put("ref_address", "real_address AS ref_address");
        addressProjectionMap.put("ref_flagSecret", "flagSecret AS ref_flagSecret");

        // For extapp attachment queries; every column is read from Attachment under a ref_ alias.
        mimeProjectionMap = new HashMap<>();
        mimeProjectionMap.put("ref_id", "Attachment._id AS ref_id");
        mimeProjectionMap.put("ref_fileName", "Attachment._display_name AS ref_fileName");
        mimeProjectionMap.put("ref_mimeType", "Attachment.mime_type AS ref_mimeType");
        mimeProjectionMap.put("ref_size", "Attachment._size AS ref_size");
        mimeProjectionMap.put("ref_contentId", "Attachment.contentId AS ref_contentId");
        mimeProjectionMap.put("ref_data", "Attachment._data AS ref_data");
        mimeProjectionMap.put("ref_encoding", "Attachment.encoding AS ref_encoding");
        mimeProjectionMap.put("ref_attachment_flags", "Attachment.attachment_flags AS ref_attachment_flags");
        mimeProjectionMap.put("ref_attachment_continue_download_status",
                "Attachment.attachment_continue_download_status AS ref_attachment_continue_download_status");

        // Reads the per-folder counts of the folder view used by query codes 3 and 4. For example,
        // a folder with _count 10, _readCount 7 and _secretCount 2 reports unreadCount 3 and
        // _nonSecretCount 8.
        folderProjectionMap = new HashMap<>();
        folderProjectionMap.put("_id", "_id");
        folderProjectionMap.put("_count", "_count");
        folderProjectionMap.put("_nonSecretCount", "(_count - _secretCount) as _nonSecretCount");
        folderProjectionMap.put("unreadCount", "(_count - _readCount) as unreadCount");
        folderProjectionMap.put("_unreadNonSecretCount", "_unreadNonSecretCount");
        folderProjectionMap.put("folderName", "folderName");
        folderProjectionMap.put("folderType", "folderType");
        folderProjectionMap.put("folderId", "folderId");

        // Used by query code 24576 on the Folder table; _count there is count(*) over the selected
        // folders.
        recipientProjectionMap = new HashMap<>();
        recipientProjectionMap.put("_count", "count(*) as _count");
        recipientProjectionMap.put("_id", "_id");
        recipientProjectionMap.put("unreadCount", "unreadCount");
        recipientProjectionMap.put("sortOrder", "sortOrder");
        recipientProjectionMap.put("folderName", "folderName");
        recipientProjectionMap.put("folderType", "folderType");

        // For queryCanonicalAddresses. Address._id is qualified because both joined tables have an
        // _id column.
        addressProjectionMap2 = new HashMap<>();
        addressProjectionMap2.put("_id", "Address._id");
        addressProjectionMap2.put("contact_id", "contact_id");
        addressProjectionMap2.put("real_display_name", "real_display_name");
        addressProjectionMap2.put("msg_id", "msg_id");
        addressProjectionMap2.put("address_type", "address_type");
        addressProjectionMap2.put("real_address", "real_address");
        addressProjectionMap2.put("address", "address");
        addressProjectionMap2.put("flagSecret", "flagSecret");

        // For queryDeliveryReports. Address.address_id is exposed under its qualified name, while
        // a plain address_id means the report's own column.
        deliveryReportProjectionMap = new HashMap<>();
        deliveryReportProjectionMap.put("_id", "DeliveryReport._id");
        deliveryReportProjectionMap.put("address_id", "DeliveryReport.address_id");
        deliveryReportProjectionMap.put("deliveryReportStatus", "deliveryReportStatus");
        deliveryReportProjectionMap.put("deliveryTime", "deliveryTime");
        deliveryReportProjectionMap.put("Address.address_id", "Address.address_id");
        deliveryReportProjectionMap.put("msg_id", "msg_id");
        deliveryReportProjectionMap.put("address_type", "address_type");
        deliveryReportProjectionMap.put("real_address", "real_address");
        deliveryReportProjectionMap.put("contact_id", "contact_id");
        deliveryReportProjectionMap.put("real_display_name", "real_display_name");
        deliveryReportProjectionMap.put("address", "address");

        // For queryGroupAddressMap. GroupAddressMap._id is qualified because CanonicalAddress also
        // has an _id column.
        canonicalProjectionMap = new HashMap<>();
        canonicalProjectionMap.put("_id", "GroupAddressMap._id");
        canonicalProjectionMap.put("group_id", "group_id");
        canonicalProjectionMap.put("address_id", "address_id");
        canonicalProjectionMap.put("real_address", "real_address");
        canonicalProjectionMap.put("address", "address");
        canonicalProjectionMap.put("flagSecret", "flagSecret");

        // Columns of the grouped MailGroup view of codes 53248 and 53249. In that view, flagSecret
        // is 1 when any member address is secret.
        groupProjectionMap = new HashMap<>();
        groupProjectionMap.put("flagSecret", "flagSecret");
        groupProjectionMap.put("name", "name");
        groupProjectionMap.put("_id", "_id");
    }

    /**
     * Records which derived data an update has to recompute. refreshFolderUnread,
     * refreshThreadFlags and updateThreadFlags each test only the flags their statements depend
     * on. An update that touches none of the watched columns therefore skips all recomputation.
     */
    private static class ChangeFlags {
        boolean readChanged;
        boolean folderChanged;
        boolean threadChanged;
        boolean snippetChanged;
        boolean timeStampChanged;
        boolean attachmentChanged;
        boolean statusChanged;

        /**
         * isAll sets every flag. values can only add to them, and it does so by the presence of a
         * key, not by its value. For example, new ChangeFlags(false, {flagRead: 1}) sets only
         * readChanged: folder unread counts and thread read flags are redone, while
         * has_attachment, status and message_count are left alone.
         */
        ChangeFlags(boolean isAll, final ContentValues values) {
            this.readChanged = isAll;
            this.folderChanged = isAll;
            this.threadChanged = isAll;
            this.snippetChanged = isAll;
            this.timeStampChanged = isAll;
            this.attachmentChanged = isAll;
            this.statusChanged = isAll;

            // A null values keeps the isAll setting unchanged, as in ALL_CHANGED and in
            // upgradeThreadsStatus.
            if (values != null) {
                this.readChanged |= values.containsKey("flagRead");
                this.folderChanged |= values.containsKey("folderId");
                this.threadChanged |= values.containsKey("threadId");
                this.snippetChanged |= values.containsKey("snippet");
                this.timeStampChanged |= values.containsKey("timeStamp");
                this.attachmentChanged |= values.containsKey("flagAttachment");
                this.statusChanged |= values.containsKey("status");
            }
        }
    }

    static void createDeliveryReportTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE  DeliveryReport (_id"
                + " INTEGER PRIMARY KEY,address_id INTEGER references Address"
                + " ( _id )" + " on delete cascade " + ",deliveryReportStatus"
                + " INTEGER default -1" + ",deliveryTime INTEGER" + ");");
        database.execSQL(
            createIndexSql("DeliveryReport", "address_id"));
    }

    /**
     * Reached through update code 32769. Both merges share one transaction, so a failure leaves
     * groups 0 and 1 as they were. The trim of group 2 to its newest 100 rows runs afterwards,
     * outside that transaction.
     */
    private void runMigrations(SQLiteDatabase database) {
        database.beginTransaction();
        try {
            mergeRecentPictograms(database, 1);
            mergeRecentPictograms(database, 0);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        autoDeleteRecentPictograms(database, 2);
    }

    /**
     * sortOrder is not null, so every insert must supply it, as insertFolder and migrateFolders
     * do.
     */
    static void createFolderTable(SQLiteDatabase database) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table Folder");
        sb.append(" (_id integer primary key autoincrement");
        sb.append(", folderName text");
        sb.append(", unreadCount integer");
        sb.append(", sortOrder integer not null");
        sb.append(", folderType integer default 0");

        sb.append(");");
        database.execSQL(sb.toString());
    }

    /**
     * Notifies observers of the message and thread URIs; secret-only changes skip the non-secret ones.
     */
    private void notifyUriChanges(boolean security) {
        // When security is false, all five URIs are notified. When it is true and secret mail is
        // blocked, only the security message URI and the security thread URI at the end are
        // notified. When it is true and secret mail is not blocked, allSecurityMessageUri is
        // notified as well.
        if (!security || !SecretManager.isSecretBlocked() ) {
            getContext().getContentResolver().notifyChange(MailContract.Message2.allSecurityMessageUri, null);
        }
        if (!security) {
            getContext().getContentResolver().notifyChange(MailContract.Message2.allMessageUri, null);
            getContext().getContentResolver().notifyChange(MailContract.Thread.threadUri, null);
        }
        getContext().getContentResolver().notifyChange(MailContract.Message2.securityMessageUri, null);
        getContext().getContentResolver().notifyChange(MailContract.Thread.threadSecurityUri, null);
    }

    static void createGroupAddressMapTable(SQLiteDatabase database) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table GroupAddressMap");
        sb.append(" (_id integer primary key autoincrement");
        sb.append(", group_id integer not null references "
                + "MailGroup ( _id )" + " on delete cascade ");
        sb.append(",address_id integer not null references "
                + "CanonicalAddress ( _id )"
                + " on delete cascade ");
        sb.append(",real_address TEXT");
        sb.append(");");

        database.execSQL(sb.toString());
        database.execSQL(createIndexSql("GroupAddressMap", "group_id"));
    }

    /**
     * An inner join, so Address rows whose address_id has no CanonicalAddress row are not
     * returned. The selection may name columns of either table.
     */
    private Cursor queryCanonicalAddresses(SQLiteDatabase database, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("Address join CanonicalAddress on Address.address_id=CanonicalAddress._id");
            qb.setProjectionMap(addressProjectionMap2);

            Cursor c = qb.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            return c;
    }

    static void createMailGroupTable(SQLiteDatabase database) {
        StringBuilder sb = new StringBuilder();
       sb.append("create table MailGroup");
       sb.append(" (_id integer primary key autoincrement");
       sb.append(", name text");
       sb.append(");");

       database.execSQL(sb.toString());
    }

    /**
     * The left joins keep a report even when its Address row or canonical row is gone; its address
     * columns are then null.
     */
    private Cursor queryDeliveryReports(SQLiteDatabase database, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("DeliveryReport left join Address on "
                + "DeliveryReport.address_id="
                + "Address._id"
                + " left join CanonicalAddress on "
                + "Address.address_id = "
                + "CanonicalAddress._id");
        qb.setProjectionMap(deliveryReportProjectionMap);

        Cursor c = qb.query(database, projection, selection, selectionArgs, null, null, sortOrder);

        return c;
    }

    /**
     * The index name is the lower-cased table name and the column joined by an underscore. For
     * example, ("Message", "timeStamp") gives "create index if not exists message_timeStamp on
     * Message (timeStamp);". dropIndexSql builds the same name, so the two methods must stay in
     * step.
     */
    static String createIndexSql(String tableName, String indexName ){
        StringBuilder sb = new StringBuilder();
        sb.append("create index if not exists ");
        sb.append(tableName.toLowerCase()).append("_").append(indexName);
        sb.append(" on ").append(tableName);
        sb.append(" (").append(indexName).append(");");
        String SQL = sb.toString();
        return SQL;
    }

    /**
     * Inner join, so only map rows whose address_id exists in CanonicalAddress are returned.
     */
    private Cursor queryGroupAddressMap(SQLiteDatabase database, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("GroupAddressMap join CanonicalAddress on "
                + "GroupAddressMap.address_id="
                + "CanonicalAddress._id");
        qb.setProjectionMap(canonicalProjectionMap);

        Cursor c = qb.query(database, projection, selection, selectionArgs, null, null, sortOrder);

        return c;

    }

    static void createIndividualRingtoneTable(SQLiteDatabase database) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE  IndividualRingtone (_id"
                + " INTEGER PRIMARY KEY" + ",contact_id INTEGER" + ","
                + "ringtone TEXT" + ","
                + "vibration INTEGER DEFAULT 0" + ", "
                + "lamp INTEGER DEFAULT 0" + ");");

        database.execSQL(sb.toString());
    }

    /**
     * calculate foldersUnreadCount
     * @param database SQLiteDatabase
     */
    private void refreshFolderUnread(SQLiteDatabase database, ChangeFlags changeFlags) {
        // Update unread_count in each folder
        if(changeFlags.readChanged || changeFlags.folderChanged){
            // Recounts unread messages for every folder at once, not only the folders touched by
            // the update. It is skipped unless the read flag or the folder of some message may
            // have changed.
            StringBuilder sb = new StringBuilder();
            sb.append("update Folder");
            sb.append(" set unreadCount=");
            sb.append("(select count(*) from Message");
            sb.append(" where Message.folderId=");
            sb.append("Folder._id");
            sb.append(" and Message.flagRead=");
            sb.append("0)");
            database.execSQL(sb.toString());
        }
    }

    /**
     * Several column defaults matter to callers that leave the column out: flagPriority 3,
     * flagSecret 0, status 0, locked 0, flagNewArrived 0, and 0 for retry_count and retry_at.
     */
    static void createMessageTable(SQLiteDatabase database) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table Message");
        sb.append(" (_id integer primary key autoincrement");

        sb.append(", syncServerId text");
        sb.append(", syncServerTimeStamp integer");
        sb.append(", displayName text");
        sb.append(", timeStamp integer");
        sb.append(", subject text");
        sb.append(", flagRead integer");
        sb.append(", flagNewArrived integer default 0");
        sb.append(", flagLoaded integer");
        sb.append(", flagPriority integer default 3");
        sb.append(", flagSecret integer default 0");
        sb.append(", flagAttachment integer");
        sb.append(", msg_flags integer");
        sb.append(", messageId text");
        sb.append(", folderId integer");
        sb.append(", threadId integer");
        sb.append(", locked integer default 0");

        sb.append(", protocol integer");
        sb.append(", replyPathPresent integer");
        sb.append(", serviceCenter text");
        sb.append(", snippet text");
        sb.append(", msg_type text");
        sb.append(", status integer default 0");
        sb.append(", mmsTransId text");
        sb.append(", flagDeliveryReport integer");
        sb.append(", notifiedNewEmailAddress text");

        sb.append(", retry_count integer default 0");
        sb.append(", retry_at integer default 0");

        sb.append(" );");

        database.execSQL(sb.toString());

        // Index the columns used for sorting and filtering
        String[] indexes = {"timeStamp", "flagRead", "flagLoaded", "folderId", "flagNewArrived",
                "flagSecret"};
        // One index per listed column, built by createIndexSql. The names must match those used by
        // dropIndexSql and addFlagColumns; the latter also creates message_flagSecret, and "if not
        // exists" makes that repeat harmless.
        for (String index : indexes) {
            database.execSQL(
                createIndexSql("Message", index));
        }
    }

    /**
     * Recomputes all folder unread counts and every thread's read, attachment, status and message
     * count. It also deletes threads left with no messages and clears ListCache.
     */
    private void refreshAllThreads(SQLiteDatabase database) {
        applyChangeFlags(database, ALL_CHANGED);
    }

    static void createMyEmojiTable(SQLiteDatabase database) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table MyEmoji");
        sb.append(" (_id integer primary key autoincrement");
        sb.append(", name text");
        sb.append(", sortOrder integer not null");
        sb.append(", categoryType integer not null");
        sb.append(");");
        database.execSQL(sb.toString());
        database.execSQL(
            createIndexSql("MyEmoji", "sortOrder"));
    }

    /**
     * Does the same work as refreshAllThreads. It is called after bulk writes: migration, import
     * and version upgrades.
     */
    private void refreshThreadsAfterUpgrade(SQLiteDatabase database) {
        applyChangeFlags(database, ALL_CHANGED);
    }

    /**
     * The index on last_used_time serves the newest-first reads in mergeRecentPictograms and the
     * newest-100 trim in autoDeleteRecentPictograms.
     */
    static void createRecentPictogramsTable(SQLiteDatabase database) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE recent_pictograms (_id"
                + " INTEGER PRIMARY KEY" + ",icon_id INTEGER" + ","
                + "icon_text TEXT" + ","
                + "group_id INTEGER" + ","
                + "last_used_time INTEGER"  + ");");

        database.execSQL(sb.toString());
        database.execSQL(
            createIndexSql("recent_pictograms",
                "last_used_time"));

    }

    /**
     * Folder counts are done first, then thread flags. Neither step reads the other's output, and
     * each runs only the statements its flags ask for.
     */
    private void applyChangeFlags(SQLiteDatabase database, ChangeFlags flags) {
        refreshFolderUnread(database, flags);
        refreshThreadFlags(database, flags);
    }

    /**
     * refined_number holds the address with phone separators stripped. updateSecretFlags compares
     * against it, and refreshRecentRecipients refills rows in which it is null.
     */
    static void createRecentRecipientTable(SQLiteDatabase database) {
        database.execSQL(
            "CREATE TABLE RecentRecipient (_id"
                + " INTEGER PRIMARY KEY" + ",phone_number TEXT"
                + ",refined_number TEXT" + ","
                + "last_used_time INTEGER" + ","
                + "type INTEGER DEFAULT 0" + ","
                + "flagSecret INTEGER DEFAULT 0" + ","
                + "mime_type INTEGER DEFAULT 0" + ");");
        database.execSQL(
            createIndexSql("RecentRecipient", "last_used_time"));
        database.execSQL(
          createIndexSql("RecentRecipient", "flagSecret"));
        database.execSQL(
            createIndexSql("RecentRecipient", "mime_type"));
        database.execSQL(
            createIndexSql("RecentRecipient", "refined_number"));
    }

    /**
     * Used by update code 0 after force_refresh_all may have widened the flags.
     */
    private void applyChangeFlagsOnUpdate(SQLiteDatabase database, ChangeFlags flags) {
        applyChangeFlags(database, flags);
    }

    /**
     * ruler_folderId references Folder with cascade, so deleting a folder also deletes its rules
     * once foreign keys are on. This is also why insertDefaultRules creates folder -6 before the
     * rule that points at it.
     */
    static void createRulesTable(SQLiteDatabase database) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table Rules");
        sb.append(" (_id integer primary key autoincrement");
        sb.append(", rule_recipients_name text");
        sb.append(", rule_recipients_address text");
        sb.append(", ruler_subject text");
        sb.append(", ruler_type integer");
        sb.append(", ruler_folderId integer not null references Folder ( _id )" + " on delete cascade ");
        sb.append(");");
        database.execSQL(sb.toString());
    }

    /**
     * Recomputes thread columns for every Threads row from its messages. The per-thread
     * counterpart is updateThreadFlags, and the two sets of statements must stay equivalent.
     */
    private void refreshThreadFlags(SQLiteDatabase database, ChangeFlags changeFlags) {
        // update thread's unread
        if(changeFlags.readChanged || changeFlags.threadChanged){
            // read becomes 1 when no message of the thread is unread. A thread whose messages are
            // all gone also reads as 1 until the count step below deletes it.
            StringBuilder sb = new StringBuilder();
            sb.append("update Threads");
            sb.append(" set read=");
            sb.append("(NOT EXISTS(select 1 from Message");
            sb.append(" where Message.threadId=");
            sb.append("Threads._id");
            sb.append(" and Message.flagRead=");
            sb.append("0))");
            database.execSQL(sb.toString());
        }

        // update thread's hasAttachment
        if(changeFlags.attachmentChanged || changeFlags.threadChanged){
            // max(flagAttachment) is 1 as soon as one message of the thread has an attachment. A
            // thread with no messages gets null.
            StringBuilder sb = new StringBuilder();
            sb.append("update Threads");
            sb.append(" set has_attachment=");
            sb.append("(select max(Message.flagAttachment)");
            sb.append(" from Message");
            sb.append(" where Message.threadId=");
            sb.append("Threads._id");
            sb.append(")");
            database.execSQL(sb.toString());
        }

        // update thread's thread status from its latest message in folder -3
        if(changeFlags.statusChanged || changeFlags.folderChanged || changeFlags.threadChanged){
            // Takes the status of the thread's newest message in folder -3, where the integrate
            // methods put outbox and failed messages, and folds it into the thread status.
            // Statuses 3, 4 and 7 are kept; 0, 2, 5, 6 and 8 become 1. Any other value, and a
            // thread with no message in folder -3, gives 0.
            StringBuilder sb = new StringBuilder();

            sb.append("update Threads");
            sb.append(" set status = case (");
            sb.append(" select status from Message");
            sb.append(" where Message.threadId=");
            sb.append("Threads._id");
            sb.append(" and Message.folderId=-3");
            sb.append(" order by Message.timeStamp desc");
            sb.append(" limit 1)");
            sb.append(" when 0 then 1");
            sb.append(" when 2 then 1");
            sb.append(" when 3 then 3");
            sb.append(" when 4 then 4");
            sb.append(" when 5 then 1");
            sb.append(" when 6 then 1");
            sb.append(" when 7 then 7");
            sb.append(" when 8 then 1");
            sb.append(" else 0 end");
            database.execSQL(sb.toString());
        }

        // update meta message_count
        if(changeFlags.threadChanged){
            //When all Message is cleared,disposed thread
            StringBuilder sb = new StringBuilder();
            // message_count is recounted and threads left at 0 are deleted. The whole ListCache is
            // then cleared, so no cached thread entry outlives this rewrite.
            sb.append("update Threads");
            sb.append(" set message_count =");
            sb.append("(select count(*) from Message");
            sb.append(" where Message.threadId=");
            sb.append("Threads._id");
            sb.append(")");
            database.execSQL(sb.toString());
            sb.setLength(0);
            sb.append("delete from Threads");
            sb.append(" where message_count=0");
            database.execSQL(sb.toString());
            ListCache.clearCache(false);
        }
    }

    /**
     * address holds the secret addresses exactly as SecretManager lists them. updateSecretFlags
     * matches against this column, hence the index.
     */
    static void createSecretAddressTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table ");
        sb.append("SecretAddress");
        sb.append(" (_id integer primary key autoincrement, address text);");
        db.execSQL(sb.toString());
        db.execSQL(createIndexSql("SecretAddress", "address"));
    }

    /**
     * Post-update step for a single message. threadId1 and folderId1 are the values before the
     * update; threadId2 and folderId2 are the new values taken from the update. -268435456 marks a
     * value that was not read or not changed. For example, a message moved from thread 5 to thread
     * 9: unread counts are redone for both folders, both threads are refreshed and evicted from
     * ListCache, both message counts are recounted, and either thread left empty is deleted.
     */
    private void updateAfterMessageMove(SQLiteDatabase db, long threadId1, long folderId1, long threadId2, long folderId2, ChangeFlags flags) {
        if (flags.readChanged || flags.folderChanged) {
            db.execSQL("update Folder set unreadCount=(select count(*) from Message where Message.folderId=Folder._id and Message.flagRead=0) where (Folder._id=" + folderId1 + " or Folder._id=" + folderId2 + ")");
        }
        // A message whose row could not be read before the update keeps the sentinel, and its old
        // thread is then not touched.
        if (threadId1 != -268435456) {
            applyThreadUpdate(db, threadId1, flags);
        }
        // Counts only change when the message really changed thread, so recounting and deleting
        // empty threads is limited to that case.
        if (threadId2 != -268435456 && threadId2 != threadId1) {
            ListCache.removeItem(threadId2, false);
            ListCache.removeItem(threadId1, false);
            applyThreadUpdate(db, threadId2, flags);
            if (threadId1 != -268435456) {
                db.execSQL("update Threads set message_count =(select count(*) from Message where Message.threadId=Threads._id) where Threads._id=" + threadId1 + " or Threads._id=" + threadId2);
                db.execSQL("delete from Threads where message_count=0 and (Threads._id=" + threadId1 + " or Threads._id=" + threadId2 + ")");
            }
        }
    }

    static void createServerStorageTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE  ServerStorag (_id INTEGER PRIMARY KEY,used_storage INTEGER,total_storage INTEGER,actual_mails INTEGER DEFAULT 0, max_mails INTEGER DEFAULT 0, time_stamp INTEGER);");
    }

    // delta 2 removes the message from its thread, 1 adds it; returns {threadId or -1, flagSecret}.
    private long[] adjustThreadCount(SQLiteDatabase db, long messageId, int delta) {
        // Adjusts counters by one instead of recounting. Delete uses delta 2 before removing the
        // row, because the message's thread, folder and read flag are read from that row. Insert
        // uses delta 1 after the row exists. Returns {-1, 0} when the message is missing, {-1,
        // flagSecret} when its thread is missing or was deleted here, and otherwise {threadId,
        // flagSecret}.
        long threadId;
        long folderId;
        int flagRead;
        int flagSecret;
        Cursor messageCursor = db.query("Message", new String[]{"threadId", "folderId", "flagRead", "flagSecret"}, "_id=" + messageId, null, null, null, null);
        try {
            if (!messageCursor.moveToFirst()) {
                return new long[]{-1, 0};
            }
            threadId = messageCursor.getLong(0);
            folderId = messageCursor.getLong(1);
            flagRead = messageCursor.getInt(2);
            flagSecret = messageCursor.getInt(3);
        } finally {
            messageCursor.close();
        }
        Cursor threadCursor = db.query("Threads", new String[]{"message_count"}, "_id=" + threadId, null, null, null, null);
        int messageCount;
        try {
            if (!threadCursor.moveToFirst()) {
                return new long[]{-1, (long) flagSecret};
            }
            messageCount = threadCursor.getInt(0);
        } finally {
            threadCursor.close();
        }
        ContentValues values;
        if (delta == 2) {
            // Only an unread message changes its folder's stored unreadCount, by one.
            if (flagRead == 0) {
                updateFolderUnreadCount(db, folderId, false);
            }
            // Removing the last message deletes the thread row instead of storing 0. For example,
            // message_count 1 with delta 2 deletes the thread and returns -1, so the caller skips
            // refreshThread.
            if (messageCount == 1) {
                db.delete("Threads", "_id=" + threadId, null);
                return new long[]{-1, (long) flagSecret};
            }
            values = new ContentValues();
            values.put("message_count", messageCount - 1);
            db.update("Threads", values, "_id=" + threadId, null);
        } else if (delta == 1) {
            if (flagRead == 0) {
                updateFolderUnreadCount(db, folderId, true);
            }
            // The message count is raised from the stored value, not recounted, so it relies on
            // message_count having been right before the insert.
            values = new ContentValues();
            values.put("message_count", messageCount + 1);
            db.update("Threads", values, "_id=" + threadId, null);
        }
        return new long[]{threadId, (long) flagSecret};
    }

    /**
     * size and create_time are not null, so template inserts must supply both.
     */
    static void createTemplateTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table ");
        sb.append("Template");
        sb.append(" (_id INTEGER PRIMARY KEY, ");
        sb.append("title TEXT, ");
        sb.append("file_path TEXT, ");
        sb.append("size INTEGER NOT NULL, ");
        sb.append("create_time INTEGER NOT NULL, ");
        sb.append("last_used_time INTEGER DEFAULT 0, ");
        sb.append("flag_view INTEGER DEFAULT 0, ");
        sb.append("thumbnail_path TEXT");
        sb.append(");");
        db.execSQL(sb.toString());
        for (String column : new String[]{"create_time", "last_used_time"}) {
            db.execSQL(createIndexSql("Template", column));
        }
    }

    // Re-inserts recipients lacking a refined number in batches of 50 rows, then deletes the old rows.
    private void refreshRecentRecipients(SQLiteDatabase db) {
        // Rows whose refined_number is null are re-inserted with it filled in, then the old rows
        // are deleted by id, all in one transaction. For example, with 3 rows the first select is
        // added without UNION, i = 1 and i = 2 add the other two with UNION, and at i = 3 the
        // insert runs. The delete then lists the three ids once its trailing comma is cut. An
        // exception inside skips setTransactionSuccessful, so nothing changes.
        try {
            // Reads full rows in MailContract.RecentRecipients.columns order, newest first. Column
            // 0 is taken as the row id for the delete list.
            Cursor countCursor = db.query("RecentRecipient", MailContract.RecentRecipients.columns, "refined_number is null", null, null, null, "last_used_time DESC");
            if (countCursor != null) {
                try {
                    int resultCount = countCursor.getCount();
                    if (resultCount > 0) {
                        StringBuilder selectBuilder;
                        long prof = System.currentTimeMillis();
                        db.beginTransactionNonExclusive();
                        try {
                            selectBuilder = new StringBuilder("delete from RecentRecipient where _id in (");
                            // The insert column order must follow the select order in
                            // appendAddressUnionRow: cursor columns 1 to 5, then the stripped
                            // address.
                            StringBuilder insertNewVals = new StringBuilder("insert into RecentRecipient(phone_number,last_used_time,type,flagSecret,mime_type,refined_number) select * from (");
                            countCursor.moveToNext();
                            selectBuilder.append(countCursor.getLong(0));
                            selectBuilder.append(",");
                            appendAddressUnionRow(countCursor, insertNewVals, false);
                            for (int i = 1; i <= resultCount; i++) {
                                if (i > resultCount - 1) {
                                    db.execSQL(insertNewVals.append(")").toString());
                                    break;
                                }
                                countCursor.moveToNext();
                                selectBuilder.append(countCursor.getLong(0));
                                selectBuilder.append(",");
                                appendAddressUnionRow(countCursor, insertNewVals, true);
                                // Every 50 appended rows the statement is run and a new one is
                                // started with the next row, so no single SQL text grows without
                                // bound. UNION also drops identical rows within one batch.
                                if (i % 50 == 0) {
                                    db.execSQL(insertNewVals.append(")").toString());
                                    if (i == resultCount - 1) {
                                        break;
                                    }
                                    i++;
                                    insertNewVals = new StringBuilder("insert into RecentRecipient(phone_number,last_used_time,type,flagSecret,mime_type,refined_number) select * from (");
                                    countCursor.moveToNext();
                                    selectBuilder.append(countCursor.getLong(0));
                                    selectBuilder.append(",");
                                    appendAddressUnionRow(countCursor, insertNewVals, false);
                                }
                            }
                            if (selectBuilder.length() > 1) {
                                db.execSQL(selectBuilder.deleteCharAt(selectBuilder.length() - 1).append(")").toString());
                            }
                            db.setTransactionSuccessful();
                        } catch (Exception e) {
                        } finally {
                            db.endTransaction();
                        }
                        MailLog.logVerbose("Mail.secret", "update recent recipients spend time:" + (System.currentTimeMillis() - prof));
                    }
                } finally {
                    countCursor.close();
                }
            }
        } catch (Throwable thrown) {
            // Rethrows whatever the cursor code threw, unchecked and without wrapping it.
            throw rethrow(thrown);
        }
    }

    /**
     * read defaults to 1 and message_count to 0, so a new thread counts as read until
     * refreshThreadFlags or updateThreadFlags finds an unread message.
     */
    static void createThreadsTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append("Threads");
        sb.append(" (");
        sb.append("_id INTEGER PRIMARY KEY,");
        sb.append("date INTEGER DEFAULT 0,");
        sb.append("message_count INTEGER DEFAULT 0,");
        sb.append("recipient_ids TEXT,");
        sb.append("snippet TEXT,");
        sb.append("read INTEGER DEFAULT 1,");
        sb.append("thread_type INTEGER DEFAULT 0,");
        sb.append("error INTEGER DEFAULT 0,");
        sb.append("status INTEGER DEFAULT 0,");
        sb.append("has_draft INTEGER DEFAULT 0,");
        sb.append("has_attachment INTEGER DEFAULT 0");
        sb.append(");");
        db.execSQL(sb.toString());
        // getOrCreateThreadId looks threads up by the exact recipient_ids text; this index serves
        // that lookup.
        db.execSQL(createIndexSql("Threads", "recipient_ids"));
    }

    /**
     * refreshThread and refreshThreadStatus both recompute every flag of one thread. Delete uses
     * the first, insert the second.
     */
    private void refreshThread(SQLiteDatabase db, long threadId) {
        updateThreadFlags(db, threadId, ALL_CHANGED);
    }

    /**
     * Selects through the Address-join-CanonicalAddress view, so the selection may test canonical
     * columns, then deletes the Address rows by id. For example, ids 3 and 8 give "_id in (3,8)".
     * Returns 0 without deleting anything when nothing matches. CanonicalAddress rows are never
     * deleted here.
     */
    private int deleteAddresses(SQLiteDatabase db, String selection, String[] selectionArgs) {
        StringBuilder ids = new StringBuilder();
        Cursor cursor = queryCanonicalAddresses(db, new String[]{"_id"}, selection, selectionArgs, null);
        try {
            int count = cursor.getCount();
            if (count == 0) {
                return 0;
            }
            ids.append("_id in (");
            if (cursor.moveToNext()) {
                ids.append(cursor.getLong(0));
            }
            for (int i = 1; i < count; i++) {
                if (cursor.moveToNext()) {
                    ids.append(",");
                    ids.append(cursor.getLong(0));
                }
            }
            ids.append(")");
        } finally {
            cursor.close();
        }
        return db.delete("Address", ids.toString(), null);
    }

    private void refreshThreadStatus(SQLiteDatabase db, long threadId) {
        updateThreadFlags(db, threadId, ALL_CHANGED);
    }

    /**
     * Deletes the files named in the _data column of the matching attachment rows, but not the
     * rows. Callers must run it before their row delete, while the paths can still be read. Null
     * paths and files that do not exist are skipped.
     */
    private void deleteAttachmentFiles(SQLiteDatabase db, String selection, String[] selectionArgs) {
        Cursor c = db.rawQuery(SQLiteQueryBuilder.buildQueryString(false, "Attachment", new String[]{"_data"}, selection, null, null, null, null), selectionArgs);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String oldPath = c.getString(0);
                    if (oldPath != null) {
                        File file = getFileForPath(getContext(), oldPath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Per-thread form of refreshThreadFlags, limited by "_id=" + threadId. It neither recounts
     * message_count nor deletes empty threads; callers such as updateAfterMessageMove do that
     * themselves.
     */
    private void updateThreadFlags(SQLiteDatabase db, long threadId, ChangeFlags flags) {
        if (flags.readChanged || flags.threadChanged) {
            // Two statements are used: the first sets read 0 when some message is unread, the
            // second sets read 1 when none is. Exactly one of them changes the row.
            db.execSQL("update Threads set read=0 where 0<(select count(*) from Message where Message.threadId=" + threadId + " and Message.flagRead=0) and _id=" + threadId);
            db.execSQL("update Threads set read=1 where 0=(select count(*) from Message where Message.threadId=" + threadId + " and Message.flagRead=0) and _id=" + threadId);
        }
        if (flags.attachmentChanged || flags.threadChanged) {
            db.execSQL("update Threads set has_attachment=(select max(Message.flagAttachment) from Message where Message.threadId=" + threadId + ") where _id=" + threadId);
        }
        if (flags.statusChanged || flags.folderChanged || flags.threadChanged) {
            db.execSQL("update Threads set status = case ( select status from Message where Message.threadId=" + threadId + " and Message.folderId=-3 order by Message.timeStamp desc limit 1) when 0 then 1 when 2 then 1 when 3 then 3 when 4 then 4 when 5 then 1 when 6 then 1 when 7 then 7 when 8 then 1 else 0 end where Threads._ID = " + threadId);
        }
    }

    /**
     * Only removes files. A non-null messageId narrows the selection to that message's
     * attachments. For example, messageId "12" with selection "x=1" gives "attchment_messageKey=?
     * AND (x=1)", with "12" as the first argument.
     */
    private void deleteMessageAttachments(SQLiteDatabase db, String messageId, String selection, String[] selectionArgs) {
        if (messageId != null) {
            selection = withExtraSelection("attchment_messageKey=?", selection);
            selectionArgs = prependSelectionArg(messageId, selectionArgs);
        }
        deleteAttachmentFiles(db, selection, selectionArgs);
    }

    private void applyThreadUpdate(SQLiteDatabase db, long threadId, ChangeFlags flags) {
        updateThreadFlags(db, threadId, flags);
    }

    /**
     * Deletes the SIM message at the given ICC index. A non-numeric id returns 0. On success
     * ICC_URI is notified, so cursors from querySmsMessages reload.
     */
    private int syncSmsMessage(String messageId) {
        int result;
        SmsManagerReflect smsManager = new SmsManagerReflect();
        try {
            result = smsManager.deleteMessage(Integer.parseInt(messageId)) ? 1 : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
        if (result != 0) {
            getContext().getContentResolver().notifyChange(ICC_URI, null);
        }
        return result;
    }

    /**
     * Unregisters first, so a second call does not register the same receiver twice. When
     * MessageUtil.isAndroid14OrLater holds, the receiver is registered as not exported.
     */
    private void registerRestoreReceiver() {
        unregisterRestoreReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.norvemex.mb.mail.RESTORE_MESSAGES_START");
        filter.addAction("jp.norvemex.mb.mail.RESTORE_MESSAGES_FINISH");
        if (MessageUtil.isAndroid14OrLater()) {
            // Android 14 requires an exported flag for runtime-registered receivers.
            getContext().registerReceiver(this.restoreReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(this.restoreReceiver, filter);
        }
    }

    /**
     * Handles attachments whose message no longer exists. Files go first, then rows, because the
     * rows hold the file paths.
     */
    private void deleteOrphanAttachments(SQLiteDatabase db) {
        deleteAttachmentFiles(db, "attchment_messageKey NOT IN (SELECT _id FROM Message)", null);
        db.delete("Attachment", "attchment_messageKey NOT IN (SELECT _id FROM Message)", null);
    }

    /**
     * Evicts the cache entry for the thread id in the first row, then moves back one row. The
     * cursor is left before the first row again, so callers can start with moveToFirst or
     * moveToNext.
     */
    private void refreshThreadFromCursor(Cursor c) {
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    ListCache.removeItem(c.getLong(0), false);
                }
            } finally {
                c.moveToPrevious();
            }
        }
    }

    /**
     * Deletes the template file and thumbnail of every matching row. A templateId becomes "_id=?"
     * with the id as the first argument, ahead of the caller's own arguments.
     */
    private void deleteTemplateFiles(SQLiteDatabase db, String templateId, String whereClause, String[] whereArgs) {
        if (templateId != null) {
            whereClause = buildIdSelection("?", whereClause);
            whereArgs = prependSelectionArg(templateId, whereArgs);
        }
        Cursor c = db.query("Template", new String[]{"file_path", "thumbnail_path"}, whereClause, whereArgs, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String filePath = c.getString(0);
                    if (filePath != null) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    String thumbPath = c.getString(1);
                    if (thumbPath != null) {
                        File thumbFile = new File(thumbPath);
                        if (thumbFile.exists()) {
                            thumbFile.delete();
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * That case is ignored, so this can be called at any time.
     */
    private void unregisterRestoreReceiver() {
        if (this.restoreReceiver != null) {
            try {
                getContext().unregisterReceiver(this.restoreReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Builds the same name as createIndexSql; for example, ("Threads", "_id") gives "drop index if
     * exists threads__id;".
     */
    static String dropIndexSql(String tableName, String columnName) {
        StringBuilder sb = new StringBuilder();
        sb.append("drop index if exists ");
        sb.append(tableName.toLowerCase());
        sb.append("_");
        sb.append(columnName);
        sb.append(";");
        return sb.toString();
    }

    /**
     * Starts the widget and info-sign services after changes to message-all (0), a single message
     * (2), a thread mark-as-read (7) or a single thread (28674), unless a restore is running.
     */
    private void initIfNeeded(int match) {
        if ((match == 0 || match == 2 || match == 7 || match == 28674) && !this.initialized) {
            MessageUtil.startWidgetAndInfoSignServices(getContext());
        }
    }

    private void noOpUpdate(String sortOrder, int matcherID, Uri uri, String[] projection, String selection, String[] selectionArgs, String extraKey) {
    }

    /**
     * group_id and address are required; either one missing throws IllegalArgumentException. The
     * address is resolved to a canonical id, created if new. Every map row selected by whereClause
     * is then rewritten with the group, that id, and the address with phone separators stripped.
     */
    private int updateGroupAddressMap(SQLiteDatabase db, ContentValues values, String whereClause, String[] whereArgs) {
        if (values.getAsLong("group_id") == null) {
            throw new IllegalArgumentException("no group id error");
        }
        String address = values.getAsString("address");
        if (TextUtils.isEmpty(address)) {
            throw new IllegalArgumentException("no address error");
        }
        String phoneNumber;
        if (AddressUtil.isPhoneNumber(address)) {
            phoneNumber = PhoneNumberUtils.stripSeparators(address);
        } else {
            phoneNumber = address;
        }
        long addId = getOrCreateCanonicalAddressId(db, address);
        long groupId = values.getAsLong("group_id").longValue();
        ContentValues addAddMapCv = new ContentValues(2);
        addAddMapCv.put("group_id", Long.valueOf(groupId));
        addAddMapCv.put("address_id", Long.valueOf(addId));
        addAddMapCv.put("real_address", phoneNumber);
        return db.update("GroupAddressMap", addAddMapCv, whereClause, whereArgs);
    }

    /**
     * Skips the "insert-address-token" placeholder and any address for which no id could be found
     * or made (-1). Duplicate ids collapse in the set.
     */
    private Set<Long> resolveAddressIds(SQLiteDatabase db, List<String> addressCollection) {
        Set<Long> addressIds = new HashSet<>(addressCollection.size());
        for (String str : addressCollection) {
            if (!str.equals("insert-address-token")) {
                long addId = getOrCreateCanonicalAddressId(db, str);
                if (addId != -1) {
                    addressIds.add(Long.valueOf(addId));
                }
            }
        }
        return addressIds;
    }

    // Rebuilds the SecretAddress table, inserting the addresses in batches of 50.
    private int rebuildSecretAddresses(SQLiteDatabase db) {
        // Empties the table, then inserts SecretManager's addresses in statements that run every
        // 50 appended selects; UNION also drops duplicate addresses. The return value is the
        // number of addresses SecretManager listed, not the number of rows written, and callers
        // only test whether it is non-zero.
        int ret = 0;
        long beginTime = System.currentTimeMillis();
        db.execSQL("delete from SecretAddress");
        ArrayList<String> alist = SecretManager.getSecretAddresses();
        int resultCount = alist.size();
        if (resultCount > 0) {
            StringBuilder insertNewAddrs = new StringBuilder("insert into SecretAddress(address) select * from (");
            insertNewAddrs.append("select ");
            insertNewAddrs.append(DatabaseUtils.sqlEscapeString(String.valueOf(alist.get(0))));
            for (int i = 1; i <= resultCount; i++) {
                if (i > resultCount - 1) {
                    db.execSQL(insertNewAddrs.append(")").toString());
                    break;
                }
                insertNewAddrs.append(" UNION ").append("select ").append(DatabaseUtils.sqlEscapeString(String.valueOf(alist.get(i))));
                if (i % 50 == 0) {
                    db.execSQL(insertNewAddrs.append(")").toString());
                    if (i == resultCount - 1) {
                        break;
                    }
                    i++;
                    insertNewAddrs = new StringBuilder("insert into SecretAddress(address) select * from (");
                    insertNewAddrs.append("select ");
                    insertNewAddrs.append(DatabaseUtils.sqlEscapeString(String.valueOf(alist.get(i))));
                }
            }
        }
        ret = resultCount;
        MailLog.logVerbose("Mail.secret", "updateSecretAddresses spend time:" + (System.currentTimeMillis() - beginTime));
        return ret;
    }

    /**
     * Row ids are the message's position in the list read from the SIM, counted from 0. A secret
     * row dropped by buildIccSmsRow still uses up its position, so ids can have gaps.
     */
    private Cursor querySmsMessages() {
        ArrayList<SmsMessage> messages = new SmsManagerReflect().getAllMessages();
        MatrixCursor cursor = new MatrixCursor(MESSAGE_COLUMNS, messages.size());
        long i = 0;
        for (SmsMessage message : messages) {
            long refId = i + 1;
            ArrayList<String> row = buildIccSmsRow(message, i);
            if (row != null) {
                cursor.addRow(row);
            }
            i = refId;
        }
        return watchIccCursor(cursor);
    }

    /**
     * When secret addresses exist, flags are both set and cleared, so each flag ends equal to the
     * current list. Phone numbers (mime_type 0) are compared by their last 10 characters, other
     * addresses (mime_type 1) case-insensitively. CanonicalAddress is updated before Message,
     * because the message statements sum canonical flags. A message is secret when any of its
     * addresses is, except that in folders of type 2 or 3 the sender row (address_type 0) is
     * ignored. The spam folder -5 is grouped with the ordinary folders.
     */
    private void updateSecretFlags(SQLiteDatabase db, boolean hasSecretAddresses) {
        long beginTime = System.currentTimeMillis();
        if (hasSecretAddresses) {
            db.execSQL("update CanonicalAddress set flagSecret = 1 where flagSecret != 1 and ((mime_type = 1 and address COLLATE NOCASE in (select address from SecretAddress)) or (mime_type = 0 and substr(address,-10,10) in (select address from SecretAddress)))");
            db.execSQL("update CanonicalAddress set flagSecret = 0 where flagSecret!= 0 and ((mime_type = 1 and address COLLATE NOCASE not in (select address from SecretAddress)) or (mime_type = 0 and substr(address,-10,10) not in (select address from SecretAddress)))");
            db.execSQL("update RecentRecipient set flagSecret = 1 where flagSecret != 1 and ((mime_type = 1 and refined_number COLLATE NOCASE in (select address from SecretAddress)) or (mime_type = 0 and substr(refined_number,-10,10) in (select address from SecretAddress)))");
            db.execSQL("update RecentRecipient set flagSecret = 0 where flagSecret!= 0 and ((mime_type = 1 and refined_number COLLATE NOCASE not in (select address from SecretAddress)) or (mime_type = 0 and substr(refined_number,-10,10) not in (select address from SecretAddress)))");
            db.execSQL("update Message set flagSecret = 1 where flagSecret!= 1 and folderId in (select _id from Folder where folderType != 2 and folderType != 3 UNION select -5) and (select sum(CanonicalAddress.flagSecret) from Address left join CanonicalAddress on Address.address_id = CanonicalAddress._id where Message._id = Address.msg_id) > 0");
            db.execSQL("update Message set flagSecret = 0 where flagSecret != 0 and folderId in (select _id from Folder where folderType != 2 and folderType != 3 UNION select -5) and (select sum(CanonicalAddress.flagSecret) from Address left join CanonicalAddress on Address.address_id = CanonicalAddress._id where Message._id = Address.msg_id) = 0");
            db.execSQL("update Message set flagSecret = 1 where flagSecret!= 1 and folderId in (select _id from Folder where folderType = 2 or folderType = 3) and (select sum(CanonicalAddress.flagSecret) from Address left join CanonicalAddress on Address.address_id = CanonicalAddress._id where Message._id = Address.msg_id and Address.address_type != 0) > 0");
            db.execSQL("update Message set flagSecret = 0 where flagSecret != 0 and folderId in (select _id from Folder where folderType = 2 or folderType = 3) and (select sum(CanonicalAddress.flagSecret) from Address left join CanonicalAddress on Address.address_id = CanonicalAddress._id where Message._id = Address.msg_id and Address.address_type != 0) = 0");
        } else {
            // With no secret addresses, every flag is cleared without consulting SecretAddress.
            db.execSQL("update CanonicalAddress set flagSecret = 0 where flagSecret = 1");
            db.execSQL("update RecentRecipient set flagSecret = 0 where flagSecret = 1");
            db.execSQL("update Message set flagSecret = 0 where flagSecret = 1");
        }
        MailLog.logVerbose("Mail.secret", "updateSecretFlags spend time:" + (System.currentTimeMillis() - beginTime));
    }

    /**
     * The rebuild and the flag update share one transaction. An exception rolls both back and
     * skips the SecretManager notification.
     */
    private void refreshSecretAddresses(SQLiteDatabase db) {
        db.beginTransactionNonExclusive();
        try {
            updateSecretFlags(db, rebuildSecretAddresses(db) != 0);
            db.setTransactionSuccessful();
            SecretManager.notifyProvidersChanged(false);
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A directory under the app's database path, not a database file; getAttachmentFile names
     * files inside it.
     */
    public static File getAttachmentDbFile(Context context) {
        return context.getDatabasePath("db_att");
    }

    public static File getAttachmentFile(Context context, String fileName) {
        return new File(getAttachmentDbFile(context), fileName);
    }

    /**
     * Used before a template update that sets thumbnail_path. Every old thumbnail of the selected
     * rows that differs from exceptPath is deleted. With exceptPath null, nothing happens.
     */
    private void deleteStaleThumbnails(SQLiteDatabase db, String templateId, String whereClause, String[] whereArgs, String exceptPath) {
        if (exceptPath != null) {
            if (templateId != null) {
                whereClause = buildIdSelection("?", whereClause);
                whereArgs = prependSelectionArg(templateId, whereArgs);
            }
            Cursor c = db.query("Template", new String[]{"thumbnail_path"}, whereClause, whereArgs, null, null, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String thumbPath = c.getString(0);
                        if (!exceptPath.equals(thumbPath) && thumbPath != null) {
                            File thumbFile = new File(thumbPath);
                            if (thumbFile.exists()) {
                                thumbFile.delete();
                            }
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }
    }

    /**
     * Sums the lengths of the files directly inside the attachment directory; subdirectories are
     * not entered. Returns 0 when the directory does not exist.
     */
    public static long getAttachmentStorageSize(Context context) {
        File dir = getAttachmentDbFile(context);
        if (!dir.exists()) {
            return 0;
        }
        long size = 0;
        for (File file : dir.listFiles()) {
            size += file.length();
        }
        return size;
    }

    /**
     * The extra argument goes first because the clause it fills comes before the caller's
     * selection. For example, ("12", ["a"]) gives ["12", "a"], and ("12", null) gives ["12"].
     */
    private static String[] prependSelectionArg(String arg, String[] selectionArgs) {
        if (selectionArgs == null || selectionArgs.length == 0) {
            return new String[]{arg};
        }
        String[] result = new String[selectionArgs.length + 1];
        result[0] = arg;
        System.arraycopy(selectionArgs, 0, result, 1, selectionArgs.length);
        return result;
    }

    /**
     * For example, ("msg_id=5", "type=1") gives "msg_id=5 AND (type=1)". The parentheses keep an
     * OR in the caller's selection from widening the base condition.
     */
    private String withExtraSelection(String baseSelection, String extraSelection) {
        if (extraSelection == null) {
            return baseSelection;
        }
        return new StringBuilder(baseSelection).append(" AND (").append(extraSelection).append(')').toString();
    }

    /**
     * idValue is pasted in as is: either a path segment or "?". For example, ("5", "flag=1") gives
     * "_id=5 AND (flag=1)".
     */
    private String buildIdSelection(String idValue, String extraSelection) {
        StringBuilder selection = new StringBuilder(256);
        selection.append("_id=");
        selection.append(idValue);
        if (extraSelection != null) {
            selection.append(" AND (");
            selection.append(extraSelection);
            selection.append(')');
        }
        return selection.toString();
    }
    private static HashMap<String, String> attachmentProjectionMap;
    private static HashMap<String, String> ruleProjectionMap;
    private static HashMap<String, String> templateProjectionMap;
    private static HashMap<String, String> pictureProjectionMap;

    /**
     * Size of the main database file only.
     */
    public static long getDatabaseSize(Context context) {
        File file = context.getDatabasePath("DecoreMailProvider.db");
        if (!file.exists()) {
            return 0;
        } else {
            return file.length();
        }
    }


    /**
     * Cursors registered on ICC_URI reload when syncSmsMessage deletes a SIM message.
     */
    private Cursor watchIccCursor(Cursor cursor) {
        ContentResolver cr = getContext().getContentResolver();
        cursor.setNotificationUri(cr, ICC_URI);
        return cursor;
    }

    /**
     * Builds a one-row cursor of _id and address from the matching SIM message, and closes the
     * message cursor it read from. Returns null when no message has that index or when
     * buildIccSmsRow hid it.
     */
    private Cursor queryIccAddress(String iccUriId) {
        Cursor cursor = null;

        cursor = queryIccMessage(iccUriId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // result of query for address is the first row
                    MatrixCursor iccAddress = new MatrixCursor(ADDRESS_COLUMNS, 1);
                    ArrayList<Object> addressRow = new ArrayList<Object>();
                    addressRow.add(cursor.getLong(cursor
                            .getColumnIndexOrThrow("_id")));
                    addressRow.add(cursor.getString(cursor
                            .getColumnIndexOrThrow("address")));
                    iccAddress.addRow(addressRow);
                    return iccAddress;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Finds the SIM message whose ICC index equals the number in the URI; the row id is the
     * message's position in the list. Returns null when nothing matches. A non-numeric id throws
     * NumberFormatException.
     */
    private Cursor queryIccMessage(String iccUriId) {
        int ciccUriId = Integer.parseInt(iccUriId);
        ArrayList<SmsMessage> messages = new SmsManagerReflect().getAllMessages();
        if (messages != null) {
            int length = messages.size();
            for (int i = 0; i < length; ++i) {
                SmsMessage message = messages.get(i);
                int iccId = message.getIndexOnIcc();
                if (ciccUriId == iccId) {
                    MatrixCursor iccMessage = new MatrixCursor(MESSAGE_COLUMNS, 1);
                    ArrayList<String> addressRow = buildIccSmsRow(message, i);
                    if (addressRow != null) {
                        iccMessage.addRow(addressRow);
                    }
                    return watchIccCursor(iccMessage);
                }
            }
        }
        return null;
    }

    /**
     * Returns null for a message from a secret address while secret mail is blocked. Otherwise the
     * twelve values follow MESSAGE_COLUMNS, with transport_type "sms" and type and locked both 0.
     */
    private ArrayList<String> buildIccSmsRow(SmsMessage message, long id) {
        if (SecretManager.isSecretBlocked()) {
            if (!TextUtils.isEmpty(message.getDisplayOriginatingAddress())) {
                if (SecretManager.isSecretAddress(message.getDisplayOriginatingAddress())) {
                    return null;
                }
            }
        }
        // the row keeps the raw column values, not only strings
        ArrayList row = new ArrayList();
        row.add(Long.valueOf(id));
        row.add(message.getServiceCenterAddress());
        row.add(message.getDisplayOriginatingAddress());
        row.add(String.valueOf(message.getMessageClass()));
        row.add(message.getDisplayMessageBody());
        row.add(Long.valueOf(message.getTimestampMillis()));
        row.add(Integer.valueOf(message.getStatusOnIcc()));
        row.add(Integer.valueOf(message.getIndexOnIcc()));
        row.add(Boolean.valueOf(message.isStatusReportMessage()));
        row.add("sms");
        row.add(Integer.valueOf(0));
        row.add(Integer.valueOf(0));

        return row;
    }

    /**
     * Gets the spam thread ID if there is one for this recipients. Otherwise create it.
     * @param context the context object to use.
     * @param recipients the recipients to use.
     * @return the thread ID
     */
    public static long getSpamThreadIdForRecipients(Context context, Set<String> recipients) {
        return queryThreadId(context, recipients, true);
    }

    /**
     * Gets the threadID for a single recipient
     * @param context the context object to use.
     * @param recipient the recipient to use.
     * @return the thread ID
     */
    public static long getThreadIdForRecipient(Context context, String recipient) {
        Set<String> recipients = new HashSet<String>();
        recipients.add(recipient);
        return getThreadIdForRecipients(context, recipients);
    }

    /**
     * Gets the threadID for a list of recipients.
     * @param context the context object to use.
     * @param recipients the recipients to use.
     * @return the thread ID
     */
    public static long getThreadIdForRecipients(Context context, Set<String> recipients) {
        return queryThreadId(context, recipients, false);
    }

    /**
     * Goes through the content resolver to this provider's getThreadID code, so the lookup or
     * creation runs in getOrCreateThreadId under its lock. Email recipients are first reduced to
     * their bare address. A result with no row throws IllegalArgumentException.
     */
    private static long queryThreadId(Context context, Set<String> recipients, boolean isSpam) {
        // using a fixed project uri to get corresponding thread
        StringBuilder builder = new StringBuilder();
        builder.append("content://decoremail").append("/").append("getThreadID");
        Uri.Builder uriBuilder = (Uri.parse(builder.toString()).buildUpon());

        for (String recipient : recipients) {
            if (AddressUtil.isEmailAddress(recipient)) {
                recipient = AddressUtil.extractAddress(recipient);
            }
            uriBuilder.appendQueryParameter("recipient", recipient);
        }
        uriBuilder.appendQueryParameter("isSpam", Boolean.valueOf(isSpam).toString());
        Uri uri = uriBuilder.build();

        Cursor cursor = ContentHelper.query(context, context.getContentResolver(),
                uri, new String[] {
                    "_id"
                }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
    }


    /**
     * Results with more rows than this are fetched again in pages of this size.
     */
    static final int ROW_COUNT_PERQUERY = 2000;

    /**
     * Runs the query once to count its rows. Above 2000 rows, it closes that cursor and re-runs
     * the query with limits, merging the pages in a MergeCursor. For example, 4500 rows give the
     * limits "0,2000", "2000,2000" and "4000,500". The pages only line up with the full result
     * when sortOrder fixes the row order.
     */
    private Cursor queryInBatches(SQLiteDatabase db, SQLiteQueryBuilder qb, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor = qb.query(db, projection, selection, selectionArgs,
                null, null, sortOrder);

        int rowsRet = cursor.getCount();
        if (rowsRet > ROW_COUNT_PERQUERY) {
            cursor.close();

            ArrayList<Cursor> cursors = new ArrayList<Cursor>();

            int start = 0;
            int count = rowsRet;

            if (rowsRet > ROW_COUNT_PERQUERY) {
                while (count > 0) {
                    int limit = Math.min(ROW_COUNT_PERQUERY, count);
                    String cLimit = start + "," + limit;

                    start += ROW_COUNT_PERQUERY;
                    count -= ROW_COUNT_PERQUERY;

                    Cursor c = qb.query(db, projection, selection, selectionArgs, null, null,
                            sortOrder, cLimit);

                    cursors.add(c);
                }

                cursor = new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
            }

        }

        return cursor;
    }

    /**
     * Sorts the ids and joins them with single spaces; for example, {42, 7, 15} gives "7 15 42".
     * The sort makes the text the same for the same set of ids, which the exact recipient_ids
     * match in getOrCreateThreadId depends on.
     */
    private String joinIds(Set<Long> ids){
        String joinThreadIds = "";
        long[] recipientIds = toSortedLongArray(ids);
        int size = recipientIds.length;
        StringBuilder idsBuilder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                idsBuilder.append(' ');
            }
            idsBuilder.append(recipientIds[i]);
        }
        joinThreadIds = idsBuilder.toString();
        return joinThreadIds;
    }

    /**
     * Canonical ids of the recipients, created when new, in the recipient_ids text form.
     */
    private String buildRecipientIdString(SQLiteDatabase db, List<String> recipient) {
        Set<Long> recipientIds = resolveAddressIds(db, recipient);
        return joinIds(recipientIds);
    }

    static public File getFileForPath(Context context, String path) {
        return new File(path);
    }

    /**
     * Empty input returns -1. Phone numbers are stripped of separators and matched by suffix,
     * using "%" plus AddressUtil.lastTenDigits as a LIKE pattern; when that helper returns null,
     * they fall back to exact case-insensitive matching like other addresses. A found row has its
     * stored address and flagSecret brought up to date. Otherwise a row is inserted with mime_type
     * 0 for phone numbers and 1 for anything else, and the insert's id, or -1, is returned.
     */
    private long getOrCreateCanonicalAddressId(SQLiteDatabase db, String address) {
        if (TextUtils.isEmpty(address)) {
            return -1;
        }
        // 更新CanonicalAddress
        String refinedAddress = address;
        if (AddressUtil.isPhoneNumber(address)) {
            refinedAddress = PhoneNumberUtils.stripSeparators(address);
        }
        String selection = "address = ? COLLATE NOCASE";
        String[] selectionArgs = new String[] {
            refinedAddress
        };
        if (AddressUtil.isPhoneNumber(address)) {
            String lastTenDigits = AddressUtil.lastTenDigits(refinedAddress);
            if (lastTenDigits != null) {
                // match numbers that end with the same digits
                selection = "address LIKE ?";
                selectionArgs = new String[] {
                    "%" + lastTenDigits
                };
            }
        }

        // 从db中查找数据，获取id
        Cursor cursor = null;
        try {
            // A null db falls back to the shared provider database.
            SQLiteDatabase dataBase = db != null ? db : getDatabase(getContext());
            cursor = dataBase.query("CanonicalAddress",
                    new String[] {
                        "_id",
                        "address",
                        "flagSecret"
                    }, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                ContentValues updateValues = new ContentValues(4);
                // Only the first match counts. When several rows share the same digit tail, the
                // others are left as they are.
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(0);
                    String existingAddress = cursor.getString(1);
                    int flagSecret = cursor.getInt(2);

                    if (!TextUtils.isEmpty(refinedAddress)) {
                        if (!refinedAddress.equals(existingAddress)) {
                            updateValues.put("address", refinedAddress);
                        }
                    }
                    int secretState = 0;
                    // The secret flag is brought in line with SecretManager on every lookup, not
                    // only when a row is inserted.
                    if (SecretManager.isSecretAddress(refinedAddress)) {
                        secretState = 1;
                    }
                    if (secretState != flagSecret) {
                        updateValues.put("flagSecret", secretState);
                    }

                    if (updateValues.size() > 0) {
                        String updateWhere = "_id=" + id;
                        dataBase.update("CanonicalAddress", updateValues,
                                updateWhere, null);
                    }
                    return id;
                }

                updateValues.put("address", refinedAddress);
                updateValues.put("flagSecret",
                        SecretManager.isSecretAddress(refinedAddress) ? 1 : 0);
                updateValues.put("mime_type",
                        AddressUtil.isPhoneNumber(address) ? 0 : 1);
                return dataBase.insert("CanonicalAddress", "foo", updateValues);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Runs every operation inside one transaction, so an exception from any operation rolls all of
     * them back. The transactions begun inside delete nest within this one.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = getDatabase(getContext());
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * For example, ("Threads", "has_draft", "INTEGER DEFAULT 0") gives "alter table Threads add
     * column has_draft INTEGER DEFAULT 0;".
     */
    static String buildAddColumnSql(String tableSrc, String column, String columnType) {
        StringBuilder sb = new StringBuilder();
        sb.append("alter");
        sb.append(" table ");
        sb.append(tableSrc);
        sb.append(" add column ");
        sb.append(column);
        sb.append(" ");
        sb.append(columnType);
        sb.append(";");

        return sb.toString();
    }

    private long[] toSortedLongArray(Set<Long> ids) {
        long[] longIds = new long[ids.size()];
        int i = 0;
        for (long id : ids) {
            longIds[i++] = id;
        }
        Arrays.sort(longIds);
        return longIds;
    }

    /**
     * Keeps the 100 newest rows of the group by last_used_time and deletes the rest. The group id
     * is bound twice, once for the inner select and once for the outer filter.
     */
    private void autoDeleteRecentPictograms(SQLiteDatabase db, int groupId) {
        String groupIdStr = String.valueOf(groupId);
        StringBuilder sb = new StringBuilder();
        sb.append("_id NOT IN (select _id from recent_pictograms where group_id = ?");
        sb.append(" order by last_used_time desc limit 100) and group_id = ?");

        String where = sb.toString();
        int nDel = db.delete("recent_pictograms", where, new String[] {
                groupIdStr, groupIdStr
        });
        MailLog.logDebug("Mail:app_launch",
                "autoDeleteRecentPictogram group " + groupId + " delete count " + nDel);
    }
    /**
     * Builds the query that selects each recipient's address and its latest display name in the thread.
     * @param threadId the thread ID
     * @param sortedRecipientIds the recipient IDs, separated by ", "
     * @return the query, or null if an argument is empty
     */
    private static String buildRecipientNamesQuery(String threadId, String sortedRecipientIds) {
        // t1 holds the canonical rows of the recipients. t2 is a UNION of one subquery per id,
        // each picking the display name from that id's newest named Address row in the thread. The
        // left join keeps recipients without such a row, with a null name. For example, ids "3, 8"
        // and thread "12" give two subqueries, one with "in(3)" and one with "in(8)", both with
        // "threadId = 12".
        if (TextUtils.isEmpty(threadId) || TextUtils.isEmpty(sortedRecipientIds)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append("address");
        sb.append(", ");
        sb.append("real_display_name");
        sb.append(" from (");

        sb.append("select ");
        sb.append("_id");
        sb.append(", ");
        sb.append("address");
        sb.append(" from ");
        sb.append("CanonicalAddress");
        sb.append(" where ");
        sb.append("_id");
        sb.append(" in(P:recipientIds)");
        String main_sql = sb.toString();
        main_sql = main_sql.replace("P:recipientIds", sortedRecipientIds);

        sb = new StringBuilder();
        sb.append(main_sql);

        sb.append(") t1 left join (");

        String sub_sql = "select * from (select "
                + "address_id"
                + ", "
                + "real_display_name"
                + " from "
                + "Address"
                + " left join "
                + "Message"
                + " on "
                + "msg_id"
                + " = "
                + "Message"
                + "."
                + "_id"
                + " where "
                + "address_id"
                + " in(P:recipientIds)"
                + " and "
                + "real_display_name"
                + " is not null and "
                + "threadId"
                + " = P:threadId order by "
                + "timeStamp"
                + " desc, "
                + "address_type"
                + " limit 1)";

        // 将recipientIds用", "分割开，每个sub_sql对应一个id
        String[] aRecipientIds = sortedRecipientIds.split(", ");

        // The split on ", " must match how the caller joined the ids. With any other separator the
        // whole text becomes a single subquery.
        for (int i = 0; i < aRecipientIds.length; i++) {
            if (i != 0) {
                sb.append(" union ");
            }
            sb.append(sub_sql.replace("P:recipientIds", aRecipientIds[i]).replace("P:threadId",
                    threadId));
        }

        sb.append(") t2 on t1.");
        sb.append("_id");
        sb.append(" = t2.");
        sb.append("address_id");

        return sb.toString();
    }


    /**
     * 添加查询的别名参数
     * @param cursor
     * @param sb
     * @param addUnion
     */
    private void appendAddressUnionRow(Cursor cursor, StringBuilder sb, boolean addUnion) {
        // Appends one select of literal values for the insert in refreshRecentRecipients: the
        // phone number as stored, cursor columns 2 to 5 as read, and the number with separators
        // stripped as refined_number. Text is quoted with sqlEscapeString. addUnion is false for
        // the first row of each statement.
        final String address = cursor.getString(1);
        String appendAddress = address;
        if (AddressUtil.isPhoneNumber(address)) {// 号码特殊处理
            appendAddress = PhoneNumberUtils.stripSeparators(address);
        }
        StringBuilder primaryField = sb;
        if (addUnion) {
            sb.append(" UNION ");
        }
        primaryField.append("select ")
            .append(DatabaseUtils.sqlEscapeString(String.valueOf(address)))
            .append(", ")
            .append(cursor.getLong(2))
            .append(", ")
            .append(cursor.getInt(3))
            .append(", ")
            .append(cursor.getInt(4))
            .append(", ")
            .append(cursor.getInt(5))
            .append(", ")
            .append(DatabaseUtils.sqlEscapeString(String.valueOf(appendAddress)));
    }

    /**
     * Synchronized, so two callers with the same recipients cannot both miss the lookup and insert
     * two threads. When no recipient resolves, the one shared thread of type 2 is used. Otherwise
     * a thread is matched on the exact sorted recipient_ids text and on type 3 or not 3, as
     * createThreadItem says, and is inserted when missing. The caller owns and closes the returned
     * _id cursor.
     */
    private synchronized Cursor getOrCreateThreadId(
            SQLiteDatabase db, List<String> recipient, boolean createThreadItem) {
        Cursor cursor = null;
        String recipientIds = buildRecipientIdString(db, recipient);

        if (TextUtils.isEmpty(recipientIds)) {// create fake thread
            cursor = db.rawQuery("SELECT _id FROM Threads WHERE thread_type=2", null);
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                // No thread for these recipients, create one.
                insertThread(db);

                // Find it again.
                cursor = db.rawQuery("SELECT _id FROM Threads WHERE thread_type=2", null);
                refreshThreadFromCursor(cursor);
            }
        } else {
            final StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT _id FROM Threads WHERE recipient_ids=?");
            if (createThreadItem) {
                queryBuilder.append(" AND thread_type=3");
            } else {
                queryBuilder.append(" AND thread_type!=3");
            }
            String cqContent = queryBuilder.toString();
            cursor = db.rawQuery(cqContent, new String[] {
                recipientIds
            });
            if (cursor.getCount() == 0) {
                cursor.close();
                // No thread for these recipients, create one.
                insertThread(db, recipientIds, recipient.size(), createThreadItem);

                // Find it again.
                cursor = db.rawQuery(cqContent, new String[] {
                    recipientIds
                });
                refreshThreadFromCursor(cursor);
            }
        }
        return cursor;
    }

    /**
     * Reads the stored unreadCount and writes it back plus or minus one. Nothing happens when no
     * Folder row has that id.
     */
    private void updateFolderUnreadCount(SQLiteDatabase db, long folderId, boolean plus) {
        Cursor folderCursor = db.query(
                "Folder",
                new String[] {
                    "unreadCount"
                },
                "_id=" + folderId, null, null, null, null);
        try {
            if (folderCursor.moveToFirst()) {
                int unreadCount = folderCursor.getInt(0);
                // The cursor is closed before the update and set to null, so the finally block
                // does not close it again.
                folderCursor.close();
                folderCursor = null;

                ContentValues updateValue = new ContentValues();
                if (plus) {
                    unreadCount++;
                } else {
                    unreadCount--;
                }

                updateValue.put("unreadCount", unreadCount);
                db.update("Folder", updateValue, "_id=" + folderId, null);
            }
        } finally {
            if (folderCursor != null) {
                folderCursor.close();
            }
        }
    }

    /**
     * Rebuilds one recent-pictogram group. It reads the group's 200 newest rows and decodes each
     * icon_text through PictogramManager. It keeps the first, and therefore newest, row for each
     * decoded text, up to 100 rows. Then it deletes the whole group and inserts the kept rows with
     * a single insert of UNION selects. An empty group returns without deleting anything.
     */
    private void mergeRecentPictograms(SQLiteDatabase db, int groupId) {
        HashSet<String> keyOfIds = new HashSet<String>();
        StringBuilder sbDatas = new StringBuilder();
        final String[] colNames = new String[] {
                "icon_id", "icon_text", "last_used_time"
        };

        Cursor validCursor = null;
        // Capped at 200 rows and sorted newest first, so the row kept for each text is the first
        // one met.
        Cursor tmpCursor = db.query("recent_pictograms", colNames, "group_id = " + groupId, null,
                null, null, "last_used_time desc", String.valueOf(200));
        sbDatas.append("insert into recent_pictograms(icon_id, icon_text, group_id, last_used_time)");
        validCursor = tmpCursor;

        try {
            if (validCursor == null || (validCursor.getCount() == 0)) {
                MailLog.logDebug("Mail:app_launch", "mergeRecentPictgorams groupId "
                        + groupId + " has no recent");
                return;
            }

            int nDatas = validCursor.getCount();
            MailLog.logDebug("Mail:app_launch", "mergeRecentPictgorams groupId "
                    + groupId + " getmax " + nDatas);

            int effectiveDataCount = 0;
            while (validCursor.moveToNext()) {
                int id = validCursor.getInt(0);
                String iconText = PictogramManager.decodeCarrierString(validCursor.getString(1));
                long timestamp = validCursor.getLong(2);

                if (keyOfIds.contains(iconText)) {
                    continue;
                }

                if (keyOfIds.size() > 0) {
                    sbDatas.append(" union");
                }
                keyOfIds.add(iconText);

                // 这里把(select *), 拆成多条语句
                sbDatas.append(" select ");
                sbDatas.append(id);
                sbDatas.append(", ");
                sbDatas.append(DatabaseUtils.sqlEscapeString(String.valueOf(iconText)));
                sbDatas.append(", ");
                sbDatas.append(groupId);
                sbDatas.append(", ");
                sbDatas.append(timestamp);

                effectiveDataCount++;

                // 每个分组最多保留100条最近信息
                if (effectiveDataCount >= 100) {
                    break;
                }

            }

            validCursor.close();
            validCursor = null;

            // The delete happens only after the cursor is read and the insert text is complete, so
            // a failure while reading leaves the group untouched.
            int nDel = db.delete("recent_pictograms", "group_id = " + groupId, null);
            MailLog.logDebug("Mail:app_launch", "mergeRecentPictgorams deleted all " + nDel
                    + " old recent pictograms in groupId" + groupId);

            String insertRecentPictogram = sbDatas.toString();
            db.execSQL(insertRecentPictogram);
            MailLog.logDebug("Mail:app_launch", "mergeRecentPictgorams insert merged recent count "
                    + keyOfIds.size() + " in group " + groupId);

        } finally {
            if (validCursor != null) {
                validCursor.close();
            }
        }
    }


    /**
     * Both references cascade, so deleting a message or a canonical address deletes its Address
     * rows.
     */
    static void createAddressTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE  Address (_id INTEGER PRIMARY KEY,"
                + "msg_id INTEGER references Message ( _id ) on delete cascade ,"
                + "address_id INTEGER references CanonicalAddress ( _id ) on delete cascade ,"
                + "address_type INTEGER,real_address TEXT,real_display_name TEXT);");
        db.execSQL(createIndexSql("Address", "msg_id"));
    }

    /**
     * The key column is spelled attchment_messageKey everywhere it is used. It carries no foreign
     * key, so attachments of deleted messages stay until a delete by message or delete code 4099
     * removes them.
     */
    static void createAttachmentTable(SQLiteDatabase db) {
        StringBuilder str = new StringBuilder();
        str.append("create table Attachment (");
        str.append("_id integer primary key autoincrement, ");
        str.append("_display_name text, ");
        str.append("mime_type text, ");
        str.append("_size integer, ");
        str.append("contentId text, ");
        str.append("_data text, ");
        str.append("attchment_messageKey integer, ");
        str.append("location text, ");
        str.append("encoding text, ");
        str.append("attachment_flags integer, ");
        str.append("datetaken integer, ");
        str.append("attachment_continue_download_status integer DEFAULT 0");
        str.append(");");
        db.execSQL(str.toString());
        db.execSQL(createIndexSql("Attachment", "attchment_messageKey"));
    }

    /**
     * Cascades from Message, so deleting a message removes its body when foreign keys are on.
     */
    static void createBodyTable(SQLiteDatabase db) {
        StringBuilder str = new StringBuilder();
        str.append("create table Body (");
        str.append("_id integer primary key autoincrement, ");
        str.append("body_messageKey integer references ");
        str.append("Message");
        str.append(" ( _id ) on delete cascade  , ");
        str.append("htmlContent text, ");
        str.append("textContent text, ");
        str.append("htmlReply text, ");
        str.append("textReply text, ");
        str.append("sourceMessageKey text, ");
        str.append("introText text");
        str.append(");");
        db.execSQL(str.toString());
        db.execSQL(createIndexSql("Body", "body_messageKey"));
    }

    static void createDecorePictureTable(SQLiteDatabase db) {
        StringBuilder str = new StringBuilder();
        str.append("create table DecorePicture (");
        str.append("_id integer primary key autoincrement, ");
        str.append("name text, ");
        str.append("sortOrder integer not null, ");
        str.append("categoryType integer not null");
        str.append(");");
        db.execSQL(str.toString());
        db.execSQL(createIndexSql("DecorePicture",
                "sortOrder"));
    }

    /**
     * mime_type tells phone numbers (0) from other addresses (1), as set by
     * getOrCreateCanonicalAddressId and updateCanonicalAddressTypes.
     */
    static void createCanonicalAddressTable(SQLiteDatabase db) {
        StringBuilder str = new StringBuilder();
        str.append("CREATE TABLE CanonicalAddress (");
        str.append("_id INTEGER PRIMARY KEY,");
        str.append("contact_id INTEGER,");
        str.append("display_name TEXT,");
        str.append("address TEXT,");
        str.append("flagSecret INTEGER DEFAULT 0,");
        str.append("mime_type INTEGER DEFAULT 0");
        str.append(");");
        db.execSQL(str.toString());

        db.execSQL(createIndexSql("CanonicalAddress", "address"));
        db.execSQL(createIndexSql("CanonicalAddress", "flagSecret"));
        db.execSQL(createIndexSql("CanonicalAddress", "mime_type"));
    }

    /**
     * Fixed folder ids -1, -2 and -3, with folder types 1, 2 and 3. The integrate methods put
     * received mail in -1, unless it is mapped to a migrated folder, sent mail in -2, and outbox
     * and failed mail in -3.
     */
    static void insertDefaultFolders(SQLiteDatabase db) {
        insertFolder(db, -1L, 1, 0);
        insertFolder(db, -2L, 2, 10000);
        insertFolder(db, -3L, 3, 10001);
    }

    /**
     * Only for ad builds: adds folder -6 and a rule of ruler_type 4 for it. The folder is inserted
     * first because the rule references it.
     */
    static void insertDefaultRules(SQLiteDatabase db) {
        if (AdFolderUtil.isAdBuild()) {
            insertFolder(db, -6L, 1, 1073741824);
            ContentValues values = new ContentValues(2);
            values.put("ruler_folderId", Long.valueOf(-6L));
            values.put("ruler_type", Integer.valueOf(4));
            db.insert("Rules", "foo", values);
        }
    }


    /**
     * Inserts with an explicit _id, so the fixed negative ids are kept; unreadCount starts at 0.
     */
    private static void insertFolder(SQLiteDatabase db, long id, int folderType,
            int folderSortOrder) {
        ContentValues folderValues = new ContentValues(4);
        folderValues.put("_id", id);
        folderValues.put("unreadCount", 0);
        folderValues.put("sortOrder", folderSortOrder);
        folderValues.put("folderType", folderType);
        db.insert("Folder", "foo", folderValues);
    }


    /**
     * Keep Threads.date equal to the newest timeStamp among the thread's messages. The delete
     * trigger works on the message's old thread; the insert and update triggers work on the thread
     * the row belongs to afterwards.
     */
    private static void createThreadTriggers(SQLiteDatabase db) {
        db.execSQL("CREATE TRIGGER update_thread_on_delete AFTER DELETE ON Message BEGIN "
                + "  UPDATE Threads SET date = "
                + "   (SELECT timeStamp FROM Message    "
                + " WHERE threadId = OLD.threadId     ORDER BY timeStamp"
                + " DESC LIMIT 1)   WHERE Threads._id = OLD.threadId; END;");
        db.execSQL("CREATE TRIGGER update_thread_on_insert AFTER INSERT ON Message BEGIN "
                + "  UPDATE Threads SET date = "
                + "   (SELECT timeStamp FROM Message    "
                + " WHERE threadId = NEW.threadId     ORDER BY timeStamp"
                + " DESC LIMIT 1)   WHERE Threads._id = NEW.threadId; END;");
        db.execSQL("CREATE TRIGGER update_thread_on_update AFTER UPDATE ON Message BEGIN "
                + "  UPDATE Threads SET date = "
                + "   (SELECT timeStamp FROM Message    "
                + " WHERE threadId = NEW.threadId     ORDER BY timeStamp"
                + " DESC LIMIT 1)   WHERE Threads._id = NEW.threadId; END;");
    }

    /**
     * The date is cut to whole seconds; for example, 123456789 gives 123456000. thread_type
     * becomes 3 when creatSdnThread is set, 1 when there is more than one recipient, and otherwise
     * keeps the column default 0. message_count starts at 0 until insert raises it.
     */
    private void insertThread(SQLiteDatabase db, String recipientIds, int recipientCnt,
            boolean creatSdnThread) {
        ContentValues values = new ContentValues(4);

        long date = System.currentTimeMillis();
        values.put("date", date - date % 1000);
        values.put("recipient_ids", recipientIds);
        if (creatSdnThread) {
            values.put("thread_type", 3);
        } else if (recipientCnt > 1) {
            values.put("thread_type", 1);
        }
        values.put("message_count", 0);
        db.insert("Threads", null, values);
        // Observers of MailContract.baseUri are told a thread was added.
        getContext().getContentResolver().notifyChange(MailContract.baseUri, null);
    }

    /**
     * Like updateGroupAddressMap, but it inserts a row. An _id in values is kept as the row id,
     * and the canonical id is created if the address is new.
     */
    private long insertGroupAddressMap(SQLiteDatabase db, ContentValues values) {
        if (values.getAsLong("group_id") == null) {
            throw new IllegalArgumentException("no group id error");
        }
        String address = values.getAsString("address");
        if (TextUtils.isEmpty(address)) {
            throw new IllegalArgumentException("no address error");
        }

        String refinedAddress = address;
        if (AddressUtil.isPhoneNumber(address)) {
            refinedAddress = PhoneNumberUtils.stripSeparators(address);
        }

        long addressId = getOrCreateCanonicalAddressId(db, address);
        long groupId = values.getAsLong("group_id");
        ContentValues group_address_map_Values = new ContentValues();
        group_address_map_Values.put("group_id", groupId);
        group_address_map_Values.put("address_id", addressId);

        group_address_map_Values.put("real_address", refinedAddress);
        Long fkAddressId = values.getAsLong("_id");

        if (fkAddressId != null) {
            group_address_map_Values.put("_id", fkAddressId);
        }
        return db.insert("GroupAddressMap", "foo", group_address_map_Values);
    }

    /**
     * msg_id and real_address are required. The address is stripped of phone separators and
     * resolved to a canonical id, created if new, then stored together with the per-message
     * address type and display name.
     */
    private long insertAddress(SQLiteDatabase db, ContentValues values) {
        //check inputs

        if (values.getAsLong("msg_id") == null) {
            throw new IllegalArgumentException(
                    "EmailProvider.insert: the address values must contain message ID");
        }
        String address = values.getAsString("real_address");
        if (TextUtils.isEmpty(address)) {
            throw new IllegalArgumentException("EmailProvider.insert: the address values must contain address");
        }

        String refinedAddress = address;
        if (AddressUtil.isPhoneNumber(address)) {
            refinedAddress = PhoneNumberUtils.stripSeparators(address);
        }
        String displayName = values.getAsString("real_display_name");

        long addressId =  getOrCreateCanonicalAddressId(db, refinedAddress);

        long messageId = values.getAsLong("msg_id");
        ContentValues addrValues = new ContentValues(4);
        addrValues.put("address_id", addressId);
        addrValues.put("msg_id", messageId);
        addrValues.put("address_type", values.getAsInteger("address_type"));
        addrValues.put("real_address", refinedAddress);
        addrValues.put("real_display_name", displayName);
        return db.insert("Address", "foo", addrValues);
    }

    public synchronized SQLiteDatabase getDatabase(Context context) {
        if (null != database) {
            return database;
        }

        final DatabaseHelper dataHelper = new DatabaseHelper(context, "DecoreMailProvider.db");
        database = dataHelper.getWritableDatabase();
        database.execSQL("PRAGMA foreign_keys = ON;"); // 外部キー制約反映
        return database;
    }

    /**
     * openFileHelper queries the URI for its _data column and opens that file. Only URIs whose
     * query returns exactly one row with a _data column, such as single attachment rows, can be
     * opened.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return super.openFileHelper(uri, mode);
    }

    /**
     * Dispatches on the match code and deletes rows. For message and thread codes it then cleans
     * up bodies, addresses, attachments and thread data inside the same transaction, and finally
     * notifies. Returns the deleted row count, or -1 for codes that do not count, such as 4099.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        if (!DecoreMailApp.useBackgroundTasks) {
            MailLog.logDebug("EmailProvider", "Not owner, do not support delete");
            return 0;
        }
        final int match = URI_MATCHER.match(uri);
        final SQLiteDatabase database = getDatabase(getContext());
        // Table index from the upper bits, masked to 12 bits; for example, 49153 >> 12 = 12
        // selects "Template".
        int tableId = 0xFFF & (match >> 12);
        boolean skip_refresh = false;
        // skip_refresh_all=true on message-all skips the thread refresh and every notification
        // below.
        if (match == 0) {
            skip_refresh = Boolean.valueOf(uri.getQueryParameter("skip_refresh_all"));
        }
        boolean trans = false;
        // Message, single-message, thread and folder deletes run in one transaction; the first
        // three also have clean-up steps after the switch.
        if (match == 0 || match == 2 || match == 28674 || match == 24576 || match == 24577) {
            database.beginTransaction();
            trans = true;
        }
        int count = -1;
        long threadId = -1;
        boolean messageNotified = false;
        String messageId = "0";
        try {
            switch (match) {
                case 0: {
                    // Counts how many matched messages are secret before they are gone; -1 means
                    // none of them were.
                    int secretCount = -1;
                    Cursor cursor = null;
                    try {
                        cursor = database.query("Message", new String[] { "_id" },
                                withExtraSelection("Message.flagSecret=1", where), whereArgs, null,
                                null, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            secretCount = cursor.getCount();
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    count = database.delete(TABLE_NAMES[tableId], where, whereArgs);
                    // Non-secret listeners are told only if not every deleted message was secret
                    messageNotified = !(secretCount != -1 && secretCount == count);
                    break;
                }
                case 2: {
                    messageId = uri.getPathSegments().get(1);
                    // Must run before the delete, because adjustThreadCount reads the message row.
                    // It also lowers the thread's message count and, for an unread message, the
                    // folder's unread count. The message counts as non-secret when its flagSecret
                    // is 0.
                    long[] threadInfo = adjustThreadCount(database, Long.parseLong(messageId), 2);
                    threadId = threadInfo[0];
                    messageNotified = threadInfo[1] == 0L;
                    count = database.delete(TABLE_NAMES[tableId],
                            buildIdSelection(messageId, where), whereArgs);
                    break;
                }
                case 4096:
                    // Files first, then rows, because the file paths are read from the rows.
                    deleteAttachmentFiles(database, where, whereArgs);
                    count = database.delete(TABLE_NAMES[tableId], where, whereArgs);
                    break;

                case 4097:
                    messageId = uri.getPathSegments().get(1);
                    deleteAttachmentFiles(database, buildIdSelection(messageId, where), whereArgs);
                    count = database.delete(TABLE_NAMES[tableId], buildIdSelection(messageId, where),
                            whereArgs);
                    break;

                case 4098:
                    // In attachment-all/message-all/#, path segment 2 is the message id.
                    messageId = uri.getPathSegments().get(2);
                    deleteMessageAttachments(database, messageId, where, whereArgs);
                    count = database.delete(TABLE_NAMES[tableId],
                            withExtraSelection("attchment_messageKey=" + messageId, where), whereArgs);
                    break;

                // Deletes both files and rows of orphaned attachments; count stays -1.
                case 4099:
                    deleteOrphanAttachments(database);
                    break;

                case 8192:
                case 20480:
                case 20481:
                case 24576:
                case 32768:
                case 36864:
                case 40960:
                case 45056:
                case 53249:
                case 57344:
                case 61440:
                case 65536:
                case 69632:
                    count = database.delete(TABLE_NAMES[tableId], where, whereArgs);
                    break;

                case 8193:
                case 24577:
                case 28674:
                case 36865:
                case 40961:
                case 45057:
                case 53250:
                case 57345:
                case 61441:
                case 65537:
                case 69633:
                    messageId = uri.getPathSegments().get(1);
                    count = database.delete(TABLE_NAMES[tableId],
                            buildIdSelection(messageId, where), whereArgs);
                    break;

                // Ignores the selection and empties the table.
                case 12288:
                    count = database.delete(TABLE_NAMES[tableId], null, null);
                    break;

                case 16384:
                    // Goes through deleteAddresses, so the selection may use canonical columns;
                    // only Address rows are removed.
                    count = deleteAddresses(database, where, whereArgs);
                    break;

                case 16385:
                    messageId = uri.getPathSegments().get(1);
                    // The caller's where is added in parentheses, so an OR inside it cannot widen
                    // the id match.
                    count = deleteAddresses(database,
                            "Address._id=" + messageId
                                    + (TextUtils.isEmpty(where) ? "" : " and (" + where + ")"),
                            whereArgs);
                    break;

                case 16386:
                    count = database.delete(TABLE_NAMES[tableId],
                            withExtraSelection("msg_id=" + uri.getPathSegments().get(2), where),
                            whereArgs);
                    break;

                case 49152:
                    deleteTemplateFiles(database, null, where, whereArgs);
                    count = database.delete(TABLE_NAMES[tableId], where, whereArgs);
                    break;

                case 49153:
                    messageId = uri.getPathSegments().get(1);
                    deleteTemplateFiles(database, messageId, where, whereArgs);
                    count = database.delete(TABLE_NAMES[tableId],
                            buildIdSelection(messageId, where), whereArgs);
                    break;

                case 77828:
                    // Returns before the notification at the end; syncSmsMessage notifies ICC_URI
                    // itself.
                    return syncSmsMessage(uri.getPathSegments().get(1));

                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

            if (trans) {
                switch (match) {
                    case 0:
                        ListCache.clearCache(false);
                        // Removes bodies and addresses whose message no longer exists; EXCEPT
                        // yields the keys that have no matching Message._id.
                        database.execSQL("delete from Body where body_messageKey in (select body_messageKey from Body except select _id from Message)");
                        database.execSQL("delete from Address where msg_id in (select msg_id from Address except select _id from Message)");
                        if (!skip_refresh) {
                            // Rebuilds every folder count and every thread. The non-secret
                            // messageUri is notified only when at least one deleted message was
                            // not secret.
                            refreshAllThreads(database);
                            getContext().getContentResolver()
                                    .notifyChange(MailContract.Message2.allSecurityMessageUri, null);
                            if (messageNotified) {
                                getContext().getContentResolver().notifyChange(
                                        MailContract.Message2.messageUri, null);
                            }
                            getContext().getContentResolver().notifyChange(
                                    MailContract.Message2.securityMessageUri, null);
                        }
                        break;
                    case 2:
                        // Evicts the deleted message from ListCache, then removes its body, its
                        // addresses and its attachment files by id.
                        ListCache.removeItem(Long.valueOf(messageId), true);
                        database.execSQL("delete from Body where body_messageKey=" + messageId);
                        database.execSQL("delete from Address where msg_id=" + messageId);
                        deleteMessageAttachments(database, messageId, where, whereArgs);
                        // threadId is -1 when the thread was missing or was deleted along with its
                        // last message; only a surviving thread is refreshed.
                        if (threadId != -1) {
                            ListCache.removeItem(threadId, false);
                            refreshThread(database, threadId);
                        }
                        // The all-security URI is skipped only for a secret message while secret
                        // mail is blocked. The non-secret per-message URI fires only for a
                        // non-secret message.
                        if (messageNotified || !SecretManager.isSecretBlocked()) {
                            getContext().getContentResolver().notifyChange(
                                    Uri.parse(MailContract.Message2.allSecurityMessageUri + "/" + messageId), null);
                        }
                        if (messageNotified) {
                            getContext().getContentResolver().notifyChange(
                                    Uri.parse(MailContract.baseUri + "/message/" + messageId), null);
                        }
                        getContext().getContentResolver().notifyChange(
                                Uri.parse(MailContract.baseUri + "/message-security/" + messageId), null);
                        break;
                    case 28674:
                        // The Threads row is already gone; its messages, then bodies and addresses
                        // without a message, are deleted inside the same transaction.
                        ListCache.removeItem(Long.valueOf(uri.getLastPathSegment()), false);
                        database.execSQL("delete from Message where threadId=" + uri.getLastPathSegment());
                        database.execSQL("delete from Body where body_messageKey in (select body_messageKey from Body except select _id from Message)");
                        database.execSQL("delete from Address where msg_id in (select msg_id from Address except select _id from Message)");
                        break;
                }
                database.setTransactionSuccessful();
            }
        } finally {
            if (trans) {
                database.endTransaction();
            }
        }
        // Notify any changes
        if (!skip_refresh) {
            // Always notifies the URI itself and may start services, unless skip_refresh_all was
            // given.
            getContext().getContentResolver().notifyChange(uri, null);
            initIfNeeded(match);
        }
        return count;
    }

    /**
     * Codes not listed, including several that query serves, throw IllegalArgumentException. The
     * single-attachment codes return null.
     */
    @Override
    public String getType(Uri uri) {
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case 0:
                return "vnd.android-dir/decore-mail-message";
            case 2:
            case 24:
                return "vnd.android/decore-mail-message";
            case 4096:
            case 4098:
                return "vnd.android-dir/decore-mail-attachment";
            case 4097:
            case 4100:
            case 4101:
            case 4102:
                return null;
            case 8192:
                return "vnd.android-dir/decore-mail-body";
            case 8193:
                return "vnd.android/decore-mail-body";
            case 12288:
                return "vnd.android/decore-mail-server-storage";
            case 16384:
            case 16386:
                return "vnd.android-dir/decore-mail-address";
            case 16385:
                return "vnd.android/decore-mail-address";
            case 24576:
                return "vnd.android-dir/decore-mail-folder";
            case 24577:
                return "vnd.android/decore-mail-folder";
            case 40960:
            case 40962:
                return "vnd.android-dir/decore-mail-deliveryreport";
            case 40961:
            case 40963:
                return "vnd.android/decore-mail-deliveryreport";
            case 49152:
                return "vnd.android-dir/decore-mail-template";
            case 49153:
                return "vnd.android/decore-mail-template";
            case 53248:
                return "vnd.android-dir/decore-mail-group";
            case 53250:
                return "vnd.android/decore-mail-group";
            case 57344:
                return "vnd.android-dir/decore-mail-group-address-map";
            case 57345:
                return "vnd.android/decore-mail-group-address-map";
            case 61440:
                return "vnd.android-dir/decore-mail-individual-ringtone";
            case 61441:
                return "vnd.android/decore-mail-individual-ringtone";
            case 65536:
                return "vnd.android-dir/decore-mail-my-emoji";
            case 65537:
                return "vnd.android/decore-mail-my-emoji";
            case 69632:
                return "vnd.android-dir/decore-mail-decore-picture";
            case 69633:
                return "vnd.android/decore-mail-decore-picture";
            case 73728:
                return "vnd.android-dir/decore-mail-secret-address";
        }

        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * Special codes 12 to 15 start long jobs in DatabaseHelper and return null. Data codes insert
     * one row; message inserts then adjust thread counts, and the secret and non-secret URIs are
     * notified.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!DecoreMailApp.useBackgroundTasks) {
            MailLog.logDebug("EmailProvider", "Not owner, do not support insert");
            return null;
        }
        final int match = URI_MATCHER.match(uri);
        Context context = getContext();
        final SQLiteDatabase database = getDatabase(context);
        long rowId;
        Uri returnUri;
        // Table index from the upper bits; for example, 53249 >> 12 = 13, "MailGroup".
        int tableId = 0xFFF & (match >> 12);
        boolean isSecurity = false;
        switch (match) {
            case 12:
                // Regroups threads under a partial wake lock capped at two hours. The lock is
                // released in finally, even if regrouping throws.
                DatabaseHelper dbHelper = new DatabaseHelper(context, "DecoreMailProvider.db");
                PowerManager pm = (PowerManager) (getContext())
                        .getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "Update thread rules Lock");
                if (null != wakeLock) {
                    // The lock is not reference counted, so the single release below frees it.
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire(7200000L); // two hours
                }
                try {
                    dbHelper.regroupThreads(database);
                } finally {
                    if (null != wakeLock) {
                        wakeLock.release();
                    }
                }
                return null;
            case 13:
                dbHelper = new DatabaseHelper(context, "DecoreMailProvider.db");
                // restore_type 0 means overwrite and reads the backup through a Uri. Type 1 also
                // uses a Uri when MessageUtil.isAndroidROrLater holds; any other case reads a File
                // path.
                int backup_type = values.getAsInteger("restore_type");
                boolean overwrite = (backup_type == 0);
                String filePath = values.getAsString("restore_file");
                if (backup_type == 0 || (MessageUtil.isAndroidROrLater() && backup_type == 1)) {
                    dbHelper.importMessagesFromUri(database, Uri.parse(filePath), overwrite);
                } else {
                    dbHelper.importMessagesFromFile(database, new File(filePath), overwrite);
                }
                MessageUtil.startWidgetAndInfoSignServices(getContext());
                return null;
            case 14:
                dbHelper = new DatabaseHelper(context, "DecoreMailProvider.db");
                // The copy receiver stays registered for as long as the migration runs, so a stop
                // broadcast can set cancelled. It is unregistered in finally.
                dbHelper.registerCopyReceiver();
                pm = (PowerManager) (getContext())
                        .getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "Migration Lock");
                if (null != wakeLock) {
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire(7200000L);
                }

                try {
                    dbHelper.migrateOldMmsSmsDatabase(database);
                } finally {
                    if (null != wakeLock) {
                        wakeLock.release();
                    }
                    dbHelper.unregisterCopyReceiver();
                }
                return null;

            case 15:
                dbHelper = new DatabaseHelper(context, "DecoreMailProvider.db");
                dbHelper.registerImportReceiver();
                pm = (PowerManager) (getContext()).getSystemService(Context.POWER_SERVICE);
                wakeLock = pm
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Import Lock");
                if (null != wakeLock) {
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire(7200000L);
                }

                try {
                    // importStdMessages returns false when some message failed to import, and that
                    // value becomes notifyUriChanges' security argument. A true result, which is
                    // also returned when READ_SMS is missing, narrows the notification to the
                    // security URIs while secret mail is blocked.
                    notifyUriChanges(dbHelper.importStdMessages(database));
                } finally {
                    if (null != wakeLock) {
                        wakeLock.release();
                    }
                    dbHelper.unregisterImportReceiver();
                }
                MessageUtil.startWidgetAndInfoSignServices(getContext());
                return null;

            case 0:
                // flagSecret decides which listeners hear of the insert only when secret mail is
                // blocked. flagSecret stays in values because Message has that column.
                if (SecretManager.isSecretBlocked()) {
                    if (values.containsKey("flagSecret")) {
                        int secret = -1;
                        if (values.getAsInteger("flagSecret") != null)
                            secret = values.getAsInteger("flagSecret");

                        isSecurity = (1 == secret);
                    }
                }
                rowId = database.insert(TABLE_NAMES[tableId], "foo", values);
                returnUri = ContentUris.withAppendedId(uri, rowId);
                break;

            case 2:
                // Inserts an attachment for the message named in the path by re-entering insert
                // with the attachment-all URI; that inner call sends its own notifications.
                rowId = Long.parseLong(uri.getPathSegments().get(1));
                values.put("attchment_messageKey", Long.valueOf(rowId));
                returnUri = insert(MailContract.Attachment.attachmentAllUri, values);
                break;

            case 4096:
                // flagSecret is read for the notification choice only, and is removed because
                // Attachment has no such column.
                if (values.containsKey("flagSecret")) {
                    int secret = -1;
                    if (values.getAsInteger("flagSecret") != null)
                        secret = values.getAsInteger("flagSecret");

                    isSecurity = (1 == secret);
                    values.remove("flagSecret");
                }
                // datetaken defaults to the current time when it is not given.
                if (!values.containsKey("datetaken")) {
                    values.put("datetaken", Long.valueOf(System.currentTimeMillis()));
                }
                rowId = database.insert(TABLE_NAMES[tableId], "foo", values);
                returnUri = ContentUris.withAppendedId(uri, rowId);
                break;

            case 4098:
                if (!values.containsKey("datetaken")) {
                    values.put("datetaken", Long.valueOf(System.currentTimeMillis()));
                }
                rowId = database.insert(TABLE_NAMES[tableId], "foo", values);
                returnUri = ContentUris.withAppendedId(MailContract.Attachment.attachmentAllUri, rowId);
                break;

            case 8192:
                if (values.containsKey("flagSecret")) {
                    int secret = -1;
                    if (values.getAsInteger("flagSecret") != null)
                        secret = values.getAsInteger("flagSecret");

                    isSecurity = (1 == secret);
                    values.remove("flagSecret");
                }
                rowId = database.insert(TABLE_NAMES[tableId], "foo", values);
                returnUri = ContentUris.withAppendedId(uri, rowId);
                break;

            case 12288:
            case 24576:
            case 28672:
            case 36864:
            case 40960:
            case 45056:
            case 49152:
            case 53249:
            case 61440:
            case 65536:
            case 69632:
                rowId = database.insert(TABLE_NAMES[tableId], "foo", values);
                returnUri = ContentUris.withAppendedId(uri, rowId);
                break;

            case 16384:
                if (values.containsKey("flagSecret")) {
                    int secret = -1;
                    if (values.getAsInteger("flagSecret") != null)
                        secret = values.getAsInteger("flagSecret");

                    isSecurity = (1 == secret);
                    values.remove("flagSecret");
                }
                rowId = insertAddress(database, values);
                returnUri = ContentUris.withAppendedId(uri, rowId);
                break;
            case 16386:
                // Copies the values so the message id from path segment 2 does not change the
                // caller's object.
                ContentValues vals = new ContentValues(values);
                vals.put("msg_id", uri.getPathSegments().get(2));
                rowId = insertAddress(database, vals);
                returnUri = ContentUris.withAppendedId(MailContract.Address.allAddressUri, rowId);
                break;

            case 57344:
                rowId = insertGroupAddressMap(database, values);
                returnUri = ContentUris.withAppendedId(uri, rowId);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        // Secure inserts skip the non-secure listeners
        if (match == 0) {
            // Runs after the insert, so adjustThreadCount can read the new row. It raises
            // message_count, and for an unread message the folder's unreadCount, by one. When
            // there is no thread row, the whole ListCache is cleared instead.
            long threadId = adjustThreadCount(database, rowId, 1)[0];
            if (threadId != -1) {
                ListCache.removeItem(threadId, false);
                refreshThreadStatus(database, threadId);
            } else {
                ListCache.clearCache(false);
            }
            // Asks MailAutoDelete to look for messages beyond its limit after each message insert.
            MailAutoDelete.getInstance(getContext()).queryMessagesToDelete();
            notifyUriChanges(isSecurity);
        } else if (match == 16384) {
            if (!isSecurity) {
                getContext().getContentResolver().notifyChange(MailContract.Address.addressUri, null);
            }
            getContext().getContentResolver().notifyChange(MailContract.Address.securityAddressUri, null);
        } else if (match == 8192) {
            if (!isSecurity) {
                getContext().getContentResolver().notifyChange(MailContract.Body.bodyUri, null);
            }
            getContext().getContentResolver().notifyChange(MailContract.Body.bodySecurityUri, null);
        } else if (match == 4096) {
            if (!isSecurity) {
                getContext().getContentResolver().notifyChange(MailContract.Attachment.attachmentUri, null);
            }
            getContext().getContentResolver().notifyChange(MailContract.Attachment.attachmentSecurityUri, null);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        initIfNeeded(match);
        return returnUri;
    }

    @Override
    public boolean onCreate() {
        registerRestoreReceiver();
        return true;
    }

    /**
     * Builds a cursor for each code. Most cursors are set at the end to watch
     * MailContract.baseUri. Secret filters are added only for the security codes, and only when
     * SecretManager reports that secret mail is blocked.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = selection;
        Uri notifyUri = MailContract.baseUri;
        int match = URI_MATCHER.match(uri);
        SQLiteDatabase database = getDatabase(getContext());
        // The upper bits of the match code select the table in TABLE_NAMES.
        int tableIndex = match >> 12;
        Cursor cursor = null;
        switch (match) {
            case 0:
            case 1: {
                // Code 1 adds Message.flagSecret=0 while secret mail is blocked; code 0 never
                // filters.
                String messageSelection = match == 1 && SecretManager.isSecretBlocked()
                        ? withExtraSelection("Message.flagSecret=0", selection) : where;
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                // Address is joined only for address_type 0, the sender, so each message yields
                // one row per sender row.
                builder.setTables("Message left join Body on Message._id = Body.body_messageKey left join Address on Message._id = Address.msg_id and Address.address_type = 0 left join CanonicalAddress on Address.address_id = CanonicalAddress._id");
                builder.setProjectionMap(messageProjectionMap);
                cursor = queryInBatches(database, builder, projection, messageSelection, selectionArgs, sortOrder);
                break;
            }
            case 2:
            case 24: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                String lastPathSegment = uri.getLastPathSegment();
                builder.setTables("Message left join Body on Message._id = Body.body_messageKey left join Address on Message._id = Address.msg_id and Address.address_type = 0 left join CanonicalAddress on Address.address_id = CanonicalAddress._id");
                builder.setProjectionMap(messageProjectionMap);
                // The id is parsed to a long, so a non-numeric segment throws
                // NumberFormatException before any SQL is built.
                builder.appendWhere("Message._id = " + Long.parseLong(lastPathSegment));
                if (match == 24) {
                    builder.appendWhere(" AND Message.flagSecret = 0");
                }
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 3:
            case 4: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                // Adds a pseudo folder -5 named 'spam' with sort order 10002, which has no Folder
                // row, and joins per-folder message counts. Folders without messages get null
                // counts.
                builder.setTables("(select _id, folderName,folderType,unreadCount,sortOrder from Folder UNION select -5, 'spam', 0, 0, 10002) as Folder left join (select folderId, count(*) as _count, sum(flagSecret) as _secretCount, sum(flagRead) as _readCount, sum((flagRead + flagSecret) = 0) as _unreadNonSecretCount from Message group by folderId) on Folder._id = folderId");
                builder.setProjectionMap(folderProjectionMap);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 5:
            case 6: {
                String messageSelection = match == 6 && SecretManager.isSecretBlocked()
                        ? withExtraSelection("flagSecret=0", selection) : where;
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                // tableIndex is 0 for codes under 4096, so this reads the Message table alone,
                // without a projection map.
                builder.setTables(TABLE_NAMES[tableIndex]);
                cursor = queryInBatches(database, builder, projection, messageSelection, selectionArgs, sortOrder);
                break;
            }
            case 8: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Message left join Address on Message._id = Address.msg_id and Address.address_type = 0 left join CanonicalAddress on Address.address_id = CanonicalAddress._id");
                builder.setProjectionMap(messageProjectionMap);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 9:
            case 10: {
                // where starts as the caller's selection and gains the secret filter only here.
                if (match == 10 && SecretManager.isSecretBlocked()) {
                    where = withExtraSelection("Message.flagSecret=0", selection);
                }
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Message left join Threads on Message.threadId = Threads._id");
                builder.setProjectionMap(threadProjectionMap);
                cursor = builder.query(database, projection, where, selectionArgs, null, null, sortOrder);
                break;
            }
            case 11: {
                String messageSelection = SecretManager.isSecretBlocked()
                        ? withExtraSelection("Message.flagSecret=0", selection) : where;
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Message left join Address on Message._id = Address.msg_id left join CanonicalAddress on Address.address_id = CanonicalAddress._id");
                builder.setProjectionMap(messageProjectionMap);
                // Groups by Message._id because every address type is joined, so a message with
                // several recipients still gives one row.
                cursor = builder.query(database, projection, messageSelection, selectionArgs, "Message._id", null, sortOrder);
                break;
            }
            case 16: {
                noOpUpdate("EXTAPP_MESSAGE", match, uri, projection, selection, selectionArgs, sortOrder);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Message LEFT JOIN Body ON (Message._id = Body.body_messageKey) LEFT JOIN Folder ON (Message.folderId = Folder._id)");
                // The secret filter goes into the builder's own where. SQLiteQueryBuilder ANDs it
                // with the caller's selection, so the selection cannot undo it.
                builder.appendWhere("Message.flagSecret = 0");
                builder.setProjectionMap(extAppMessageProjectionMap);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 17: {
                noOpUpdate("EXTAPP_MESSAGE_SECURITY", match, uri, projection, selection, selectionArgs, sortOrder);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Message LEFT JOIN Body ON (Message._id = Body.body_messageKey) LEFT JOIN Folder ON (Message.folderId = Folder._id)");
                // The SECU forms keep secret rows and otherwise match their non-SECU twins.
                builder.setProjectionMap(extAppMessageProjectionMap);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 18: {
                noOpUpdate("EXTAPP_MESSAGE_ID", match, uri, projection, selection, selectionArgs, sortOrder);
                String lastPathSegment = uri.getLastPathSegment();
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Message LEFT JOIN Body ON (Message._id = Body.body_messageKey) LEFT JOIN Folder ON (Message.folderId = Folder._id)");
                builder.appendWhere("Message.flagSecret = 0");
                // appendWhere appends raw text, so the second clause must start with " AND ".
                builder.appendWhere(" AND Message._id = " + Long.parseLong(lastPathSegment));
                builder.setProjectionMap(extAppMessageProjectionMap);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 19: {
                noOpUpdate("EXTAPP_MESSAGE_SECURITY_ID", match, uri, projection, selection, selectionArgs, sortOrder);
                String lastPathSegment = uri.getLastPathSegment();
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Message LEFT JOIN Body ON (Message._id = Body.body_messageKey) LEFT JOIN Folder ON (Message.folderId = Folder._id)");
                builder.appendWhere("Message._id = " + Long.parseLong(lastPathSegment));
                builder.setProjectionMap(extAppMessageProjectionMap);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 20: {
                noOpUpdate("EXTAPP_ADDRESS_ID", match, uri, projection, selection, selectionArgs, sortOrder);
                String lastPathSegment = uri.getLastPathSegment();
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Address join CanonicalAddress on Address.address_id=CanonicalAddress._id");
                builder.appendWhere("CanonicalAddress.flagSecret = 0");
                builder.appendWhere(" AND Address.msg_id = " + Long.parseLong(lastPathSegment));
                builder.setProjectionMap(addressProjectionMap);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 21: {
                noOpUpdate("EXTAPP_ADDRESS_SECURITY_ID", match, uri, projection, selection, selectionArgs, sortOrder);
                String lastPathSegment = uri.getLastPathSegment();
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Address join CanonicalAddress on Address.address_id=CanonicalAddress._id");
                builder.appendWhere("Address.msg_id = " + Long.parseLong(lastPathSegment));
                builder.setProjectionMap(addressProjectionMap);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 22: {
                noOpUpdate("EXTAPP_ATTACHMENT_ID", match, uri, projection, selection, selectionArgs, sortOrder);
                // In extapp/attachment/message/#, the message id is path segment 3.
                String messageId = uri.getPathSegments().get(3);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Attachment join Message on Attachment.attchment_messageKey=Message._id");
                builder.appendWhere("Message.flagSecret = 0");
                builder.appendWhere(" AND Attachment.attchment_messageKey = " + Long.parseLong(messageId));
                builder.setProjectionMap(mimeProjectionMap);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 23: {
                noOpUpdate("EXTAPP_ATTACHMENT_SECURITY_ID", match, uri, projection, selection, selectionArgs, sortOrder);
                String messageId = uri.getPathSegments().get(3);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Attachment");
                builder.appendWhere("Attachment.attchment_messageKey = " + Long.parseLong(messageId));
                builder.setProjectionMap(mimeProjectionMap);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 40960:
                cursor = queryDeliveryReports(database, projection, selection, selectionArgs, sortOrder);
                break;
            case 40961:
                cursor = queryDeliveryReports(database, projection,
                        withExtraSelection("DeliveryReport._id = " + Long.parseLong(uri.getLastPathSegment()), selection), selectionArgs, sortOrder);
                break;
            case 40962:
                cursor = queryDeliveryReports(database, projection,
                        withExtraSelection("msg_id=" + Long.parseLong(uri.getPathSegments().get(2)), selection), selectionArgs, sortOrder);
                break;
            case 40963:
                cursor = queryDeliveryReports(database, projection,
                        withExtraSelection("Address._id = " + Long.parseLong(uri.getLastPathSegment()), selection), selectionArgs, sortOrder);
                break;
            case 53248:
            case 53249: {
                // Hides groups with any secret member while secret mail is blocked; code 53248
                // never filters.
                String groupSelection = match == 53249 && SecretManager.isSecretBlocked()
                        ? withExtraSelection("flagSecret=0", selection) : where;
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("(select MailGroup._id, name, (case when max(flagSecret) = 1 then 1 else 0 end) as flagSecret from MailGroup left join GroupAddressMap on MailGroup._id = group_id left join CanonicalAddress on address_id = CanonicalAddress._id group by MailGroup._id)");
                builder.setProjectionMap(groupProjectionMap);
                cursor = builder.query(database, projection, groupSelection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 57344:
                cursor = queryGroupAddressMap(database, projection, selection, selectionArgs, sortOrder);
                break;
            case 77824:
            case 77825:
            case 77826: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                // Implicit inner joins: only SMS rows (msg_type 2) that have a body and an address
                // with a canonical row. The queued codes add status = 4, and the first-queued code
                // limits the result to one row.
                builder.setTables("Message, Body, Address , CanonicalAddress");
                String mmsSelection = match == 77824
                        ? "Message.msg_type = 2 AND Message._id = Body.body_messageKey AND Message._id = Address.msg_id AND Address.address_id = CanonicalAddress._id"
                        : "Message.msg_type = 2 AND Message._id = Body.body_messageKey AND Message._id = Address.msg_id AND Address.address_id = CanonicalAddress._id AND Message.status = 4";
                cursor = database.rawQuery(builder.buildQuery(projection, withExtraSelection(mmsSelection, selection),
                        selectionArgs, null, null, sortOrder, match == 77826 ? "1" : null), selectionArgs);
                break;
            }
            case 77827:
                cursor = querySmsMessages();
                break;
            case 77828:
                // ICC cursors return from here and keep the ICC_URI notification set by
                // watchIccCursor.
                return queryIccMessage(uri.getPathSegments().get(1));
            case 77829:
                return queryIccAddress(uri.getPathSegments().get(2));
            case 4098:
                cursor = database.query("Attachment", projection,
                        withExtraSelection("attchment_messageKey=" + Long.parseLong(uri.getPathSegments().get(2)), selection),
                        selectionArgs, null, null, sortOrder);
                break;
            case 4100: {
                noOpUpdate("EXT_ATTACHMENT_ID", match, uri, projection, selection, selectionArgs, sortOrder);
                // The attachments of the message the URI names (Attachment.loadAttachments).
                String messageId = uri.getPathSegments().get(1);
                // Allows attachments with no message (key 0) or whose message is not secret.
                // Unlike code 4102, this filter applies whether or not secret mail is blocked.
                String attachmentSelection = withExtraSelection("(attchment_messageKey = 0 OR (select flagSecret from Message where attchment_messageKey=Message._id) = 0)",
                        selection);
                cursor = database.query(TABLE_NAMES[tableIndex], projection,
                        withExtraSelection("attchment_messageKey=" + Long.parseLong(messageId), attachmentSelection),
                        selectionArgs, null, null, sortOrder);
                break;
            }
            case 4102:
                // Same filter as code 4100, but only while secret mail is blocked; the row is
                // chosen by the id in the last path segment.
                if (SecretManager.isSecretBlocked()) {
                    where = withExtraSelection("(attchment_messageKey = 0 OR (select flagSecret from Message where attchment_messageKey=Message._id) = 0)",
                            selection);
                }
                cursor = database.query(TABLE_NAMES[tableIndex], projection, buildIdSelection(uri.getLastPathSegment(), where),
                        selectionArgs, null, null, sortOrder);
                break;
            case 16384:
                cursor = queryCanonicalAddresses(database, projection, selection, selectionArgs, sortOrder);
                break;
            case 16385:
                cursor = queryCanonicalAddresses(database, projection,
                        withExtraSelection("Address._id=" + Long.parseLong(uri.getLastPathSegment()), selection), selectionArgs, sortOrder);
                break;
            case 16386:
                cursor = queryCanonicalAddresses(database, projection,
                        withExtraSelection("msg_id=" + Long.parseLong(uri.getPathSegments().get(2)), selection), selectionArgs, sortOrder);
                break;
            case 16387: {
                // An empty thread id or recipient list leaves cursor null, and null is returned.
                String recipientQuery = buildRecipientNamesQuery(uri.getPathSegments().get(2), uri.getPathSegments().get(3));
                if (recipientQuery != null) {
                    cursor = database.rawQuery(recipientQuery, null);
                }
                break;
            }
            case 28673: {
                // Hides threads containing any secret message while secret mail is blocked.
                String threadSelection = SecretManager.isSecretBlocked()
                        ? withExtraSelection("(select sum(flagSecret) from Message where threadId = Threads._id) = 0", selection)
                        : where;
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(TABLE_NAMES[tableIndex]);
                cursor = queryInBatches(database, builder, projection, threadSelection, selectionArgs, sortOrder);
                break;
            }
            case 28675:
                // May insert a thread. The isSpam parameter must be present, because get(0) on the
                // empty list returned for a missing parameter throws.
                cursor = getOrCreateThreadId(database, uri.getQueryParameters("recipient"),
                        Boolean.valueOf(uri.getQueryParameters("isSpam").get(0)));
                break;
            case 8192: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Body");
                builder.setProjectionMap(bodyProjectionMap);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 8193: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                String lastPathSegment = uri.getLastPathSegment();
                builder.setTables("Body");
                builder.setProjectionMap(bodyProjectionMap);
                builder.appendWhere("Body._id = " + Long.parseLong(lastPathSegment));
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 20481: {
                // Hides secret recent recipients while secret mail is blocked.
                String recipientSelection = SecretManager.isSecretBlocked()
                        ? withExtraSelection("RecentRecipient.flagSecret=0", selection) : where;
                cursor = database.query(TABLE_NAMES[tableIndex], projection, recipientSelection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 24576: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(TABLE_NAMES[tableIndex]);
                // Reads Folder directly through recipientProjectionMap.
                builder.setProjectionMap(recipientProjectionMap);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            // Whole table selected by the match code.
            case 4096:
            // The whole table chosen by tableIndex, filtered by the caller's selection.
            case 12288:
            case 20480:
            case 28672:
            case 32768:
            case 36864:
            case 45056:
            case 49152:
            case 61440:
            case 65536:
            case 69632:
            case 73728:
                cursor = database.query(TABLE_NAMES[tableIndex], projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // Single row of the table selected by the match code.
            case 4097:
            // One row by the id in the last path segment, plus the caller's selection.
            case 4101:
            case 24577:
            case 28674:
            case 36865:
            case 45057:
            case 49153:
            case 53250:
            case 57345:
            case 61441:
            case 65537:
            case 69633:
                cursor = database.query(TABLE_NAMES[tableIndex], projection, buildIdSelection(uri.getLastPathSegment(), where),
                        selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Codes 77827, 24, 4100 and 4101, and any temporary provider, get no baseUri notification;
        // the ICC list keeps its ICC_URI.
        if (cursor != null && !isTemporary() && match != 77827 && match != 24 && match != 4100 && match != 4101) {
            cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);
        }
        return cursor;
    }

    /**
     * The shared thread of type 2 with empty recipient_ids, used by getOrCreateThreadId when no
     * recipient resolves. Unlike the other insertThread, it sends no notification.
     */
    void insertThread(SQLiteDatabase db) {
        ContentValues values = new ContentValues(4);
        long date = System.currentTimeMillis();
        values.put("date", Long.valueOf(date - (date % 1000)));
        values.put("recipient_ids", "");
        values.put("thread_type", (Integer) 2);
        values.put("message_count", (Integer) 0);
        db.insert("Threads", null, values);
    }

    /**
     * Updates rows by code, then recomputes folder and thread data for message codes and notifies.
     * Returns the changed row count, or -1 for codes that do not count, such as 20482, 32769 and
     * 73728.
     */
    @Override // android.content.ContentProvider
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        ContentValues changedValues = contentValues;
        if (!DecoreMailApp.useBackgroundTasks) {
            MailLog.logDebug("EmailProvider", "Not owner, do not support update");
            return 0;
        }
        int match = URI_MATCHER.match(uri);
        SQLiteDatabase database2 = getDatabase(getContext());
        int tableId = match >> 12;
        boolean skipRefreshAll = false;
        boolean forceRefreshAll = false;
        // skip_refresh_all skips recomputation and notifications. force_refresh_all makes a
        // message-all update refresh folders and threads even when no watched column was in the
        // values.
        if (match == 2 || match == 0) {
            skipRefreshAll = Boolean.valueOf(uri.getQueryParameter("skip_refresh_all")).booleanValue();
            forceRefreshAll = Boolean.valueOf(uri.getQueryParameter("force_refresh_all")).booleanValue();
        }
        int count = -1;
        // State of the row before the update; -268435456 stands for "unknown".
        long threadId = -268435456L;
        long folderId = -268435456L;
        int flagSecret = -268435456;
        String id = null;
        Uri notifyUri = uri;
        switch (match) {
            case 0:
            case 8192:
            case 12288:
            case 16384:
            case 24576:
            case 28672:
            case 36864:
            case 40960:
            case 45056:
            case 53249:
            case 61440:
            case 65536:
            case 69632:
                count = database2.update(TABLE_NAMES[tableId], contentValues, selection, selectionArgs);
                break;
            case 2:
            case 8193:
            case 24577:
            case 28674:
            case 36865:
            case 40961:
            case 45057:
            case 53250:
            case 57345:
            case 61441:
            case 65537:
            case 69633:
                id = (String) uri.getPathSegments().get(1);
                // The old thread, folder and secret flag are read before the update, so
                // updateAfterMessageMove and the notification choice can compare them with the new
                // values.
                if (match == 2 && !skipRefreshAll) {
                    Cursor cursor = database2.query("Message", new String[]{"threadId", "folderId", "flagSecret"}, "_id=?", new String[]{id}, null, null, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                threadId = cursor.getLong(0);
                                folderId = cursor.getLong(1);
                                flagSecret = cursor.getInt(2);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
                count = database2.update(TABLE_NAMES[tableId], contentValues, buildIdSelection(id, selection), selectionArgs);
                break;
            case 7:
                notifyUri = MailContract.Message2.allMessageUri;
                // Path segment 2 is the thread id. Only unread messages of the thread are changed,
                // so the count is the number of messages newly marked read.
                id = (String) uri.getPathSegments().get(2);
                threadId = Long.parseLong(id);
                // changedValues replaces the caller's values, so the ChangeFlags below see
                // flagRead and refresh unread counts.
                changedValues = new ContentValues(2);
                changedValues.put("flagRead", Integer.valueOf(1));
                changedValues.put("flagNewArrived", Integer.valueOf(0));
                String where = "threadId = " + threadId + " AND flagRead!=1";
                count = database2.update(TABLE_NAMES[tableId], changedValues, where, null);
                break;
            case 4096:
                if (!contentValues.containsKey("datetaken")) {
                    contentValues.put("datetaken", Long.valueOf(System.currentTimeMillis()));
                }
                count = database2.update(TABLE_NAMES[tableId], contentValues, selection, selectionArgs);
                break;
            case 4097:
                if (!contentValues.containsKey("datetaken")) {
                    contentValues.put("datetaken", Long.valueOf(System.currentTimeMillis()));
                }
                id = (String) uri.getPathSegments().get(1);
                count = database2.update(TABLE_NAMES[tableId], contentValues, buildIdSelection(id, selection), selectionArgs);
                break;
            case 20480:
                // Upsert by address. The selection is not SQL here but the phone number to match,
                // bound as an argument, and type comes from the values. mime_type, flagSecret and
                // refined_number are filled in before the update or insert. Without a selection
                // nothing happens and count stays -1.
                if (selection != null) {
                    String where2 = "phone_number = ? COLLATE NOCASE AND type = " + contentValues.getAsInteger("type");
                    String[] whereArgs = {selection};
                    Cursor cursor2 = database2.query(TABLE_NAMES[tableId], null, where2, whereArgs, null, null, null);
                    try {
                        String orgAddress = contentValues.getAsString("phone_number");
                        boolean isPhoneNumber = AddressUtil.isPhoneNumber(orgAddress);
                        if (isPhoneNumber) {
                            orgAddress = PhoneNumberUtils.stripSeparators(orgAddress);
                        }
                        contentValues.put("mime_type", Integer.valueOf(isPhoneNumber ? 0 : 1));
                        boolean isSecret = SecretManager.isSecretAddress(orgAddress);
                        contentValues.put("flagSecret", Integer.valueOf(isSecret ? 1 : 0));
                        contentValues.put("refined_number", orgAddress);
                        if (cursor2.getCount() > 0) {
                            count = database2.update(TABLE_NAMES[tableId], contentValues, where2, whereArgs);
                        } else if (database2.insert(TABLE_NAMES[tableId], null, contentValues) != -1) {
                            count = 1;
                        }
                        // Listeners are told unless the address is secret while secret mail is
                        // blocked.
                        if (!isSecret || !SecretManager.isSecretBlocked()) {
                            getContext().getContentResolver().notifyChange(MailContract.RecentRecipients.securityContentUri, null);
                        }
                    } finally {
                        cursor2.close();
                    }
                }
                break;
            case 20482:
                refreshRecentRecipients(database2);
                break;
            case 32768:
                // Upsert of one pictogram by group and icon_text. A new row triggers the trim of
                // that group to 100 rows. No general notification follows for this code.
                int groupId = contentValues.getAsInteger("group_id");
                String where3 = "group_id=" + groupId + " AND icon_text=?";
                String[] whereArgs3 = {String.valueOf(contentValues.getAsString("icon_text"))};
                if (!TextUtils.isEmpty(selection)) {
                    where3 = where3 + " AND " + selection;
                }
                Cursor cursor3 = database2.query("recent_pictograms", null, where3, whereArgs3, null, null, null);
                if (cursor3 != null) {
                    try {
                        if (cursor3.getCount() > 0) {
                            count = database2.update("recent_pictograms", contentValues, where3, whereArgs3);
                        } else if (database2.insert("recent_pictograms", null, contentValues) != -1) {
                            autoDeleteRecentPictograms(database2, groupId);
                            count = 1;
                        }
                    } finally {
                        cursor3.close();
                    }
                }
                break;
            case 32769:
                runMigrations(database2);
                break;
            case 40963:
                id = (String) uri.getPathSegments().get(1);
                count = database2.update(TABLE_NAMES[tableId], contentValues, withExtraSelection(TABLE_NAMES[tableId] + ".address_id = " + Long.parseLong(id), selection), selectionArgs);
                break;
            case 49152:
                // Old thumbnails are deleted before the rows are updated, because the update
                // overwrites their paths.
                deleteStaleThumbnails(database2, null, selection, selectionArgs, contentValues.getAsString("thumbnail_path"));
                count = database2.update(TABLE_NAMES[tableId], contentValues, selection, selectionArgs);
                break;
            case 49153:
                id = (String) uri.getPathSegments().get(1);
                deleteStaleThumbnails(database2, id, selection, selectionArgs, contentValues.getAsString("thumbnail_path"));
                count = database2.update(TABLE_NAMES[tableId], contentValues, buildIdSelection(id, selection), selectionArgs);
                break;
            case 57344:
                count = updateGroupAddressMap(database2, contentValues, selection, selectionArgs);
                break;
            case 73728:
                // Rebuilds SecretAddress and recomputes every flagSecret; count stays -1.
                refreshSecretAddresses(database2);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        boolean needSendSecurityUriNotify = false;
        // Only updates that changed rows reach the recomputation. ChangeFlags reads which watched
        // keys were present in the values.
        if (count > 0 && changedValues != null) {
            ChangeFlags changes = new ChangeFlags(false, changedValues);
            switch (match) {
                case 0:
                    if (!skipRefreshAll) {
                        // force_refresh_all turns on folder and thread recomputation, which
                        // includes recounting message_count and deleting empty threads.
                        if (forceRefreshAll) {
                            changes.folderChanged = true;
                            changes.threadChanged = true;
                        }
                        applyChangeFlagsOnUpdate(database2, changes);
                        getContext().getContentResolver().notifyChange(MailContract.Message2.allSecurityMessageUri, null);
                    }
                    break;
                case 2:
                    if (!skipRefreshAll) {
                        long newThreadId = -268435456L;
                        if (changedValues.containsKey("threadId")) {
                            newThreadId = changedValues.getAsLong("threadId").longValue();
                        }
                        long newFolderId = -268435456L;
                        if (changedValues.containsKey("folderId")) {
                            newFolderId = changedValues.getAsLong("folderId").longValue();
                        }
                        updateAfterMessageMove(database2, threadId, folderId, newThreadId, newFolderId, changes);
                        int newFlagSecret = -268435456;
                        if (changedValues.containsKey("flagSecret")) {
                            newFlagSecret = changedValues.getAsInteger("flagSecret");
                        }
                        // True when the message was secret before and is still secret afterwards,
                        // either set to 1 again or not given in the values. In that case the
                        // non-secret URIs below are skipped.
                        needSendSecurityUriNotify = flagSecret == 1 && (newFlagSecret == 1 || newFlagSecret == -268435456);
                    }
                    break;
                case 7:
                    refreshFolderUnread(database2, changes);
                    updateThreadFlags(database2, threadId, changes);
                    getContext().getContentResolver().notifyChange(MailContract.Message2.allSecurityMessageUri, null);
                    break;
            }
        }
        // Pictogram updates and skipped refreshes send no general notification.
        if (!(32768 == match || skipRefreshAll)) {
            getContext().getContentResolver().notifyChange(notifyUri, null);
            initIfNeeded(match);
        }
        if (match == 2 && !skipRefreshAll) {
            if (!needSendSecurityUriNotify || !SecretManager.isSecretBlocked()) {
                getContext().getContentResolver().notifyChange(Uri.parse(MailContract.Message2.allSecurityMessageUri + "/" + id), null);
            }
            if (!needSendSecurityUriNotify) {
                getContext().getContentResolver().notifyChange(Uri.parse(MailContract.baseUri + "/" + "message" + "/" + id), null);
            }
            getContext().getContentResolver().notifyChange(Uri.parse(MailContract.baseUri + "/" + "message-security" + "/" + id), null);
        }
        return count;
    }

    /**
     * Lets a checked throwable leave a method that does not declare it. The cast is erased at run
     * time, so the original object is thrown unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // After a restore: snippets of the new rows, then threads and folders.
    private void updateAfterImport(SQLiteDatabase db) {
        // Fills Message.snippet before threads and folders are recomputed.
        new DatabaseHelper(getContext(), "DecoreMailProvider.db").updateSnippets(db);
        refreshAllThreads(db);
    }

    /**
     * Opens DecoreMailProvider.db at schema version 46 and creates or upgrades it. Each instance
     * also carries the state of one long job: the folder id map, and cancel flags that its
     * broadcast receivers set while a migration or import runs.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * A group membership, in which first is the group id. Only equals is defined, and that is
         * what List.contains uses in updateGroupAddressMap.
         */
        private class GroupAddressPair {
            public long addressId;
            public long first;

            @Override
            public boolean equals(Object o) {
                return (o instanceof GroupAddressPair) && this.addressId == ((GroupAddressPair) o).addressId && this.first == ((GroupAddressPair) o).first;
            }
        }

        /**
         * A thread key, in which address holds recipient_ids and groupType holds thread_type.
         * equals ignores threadId, so two threads with the same recipients and type are equal
         * keys, which is how mergeDuplicateThreads finds them in a HashMap. hashCode uses the same
         * fields plus the helper's hash.
         */
        private class CompositeKey {
            public long threadId;
            public String address;
            public int groupType;

            private DatabaseHelper getOuterType() {
                return DatabaseHelper.this;
            }

            @Override
            public boolean equals(Object o) {
                if (o == null || !(o instanceof CompositeKey)) {
                    return false;
                }
                CompositeKey c = (CompositeKey) o;
                return TextUtils.equals(this.address, c.address) && this.groupType == c.groupType;
            }

            @Override
            public int hashCode() {
                int result = (getOuterType().hashCode() + 31) * 31;
                String str = this.address;
                return ((result + (str == null ? 0 : str.hashCode())) * 31) + this.groupType;
            }
        }

        /**
         * Two canonical addresses are equal when AddressUtil.isSameNumberByTail says so. The class
         * is used only through equals, in mergeDuplicateAddresses.
         */
        private class AddressKey {
            public long addressId;
            public String address;

            @Override
            public boolean equals(Object o) {
                if (o instanceof AddressKey) {
                    return AddressUtil.isSameNumberByTail(this.address, ((AddressKey) o).address);
                }
                return false;
            }
        }

        /**
         * Maps old folder ids to new folder ids. migrateFolders fills it and integrateSms and
         * integrateMms read it; a missing entry sends the message to the inbox, -1.
         */
        private HashMap<Long, Long> idMap = new HashMap<>();
        /**
         * aborted stops regrouping between steps. cancelled stops the migration loops and keeps
         * the old file. copyDone ends the import loop and makes it report failure. importCancelled
         * is set by the cancel broadcast.
         */
        boolean aborted = false;
        boolean cancelled = false;
        boolean copyDone = false;
        boolean importCancelled = false;
        /**
         * A stop broadcast cancels the running migration, and the receiver unregisters itself at
         * once.
         */
        private BroadcastReceiver copyStopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("jp.norvemex.mb.mail.provider.PREINSTALL_COPY_OLD_DATA_STOP".equals(intent.getAction())) {
                    DatabaseHelper.this.cancelled = true;
                    DatabaseHelper.this.unregisterCopyReceiver();
                }
            }
        };
        /**
         * The cancel action text must stay identical, spelling included, to the one registered in
         * registerImportReceiver.
         */
        private BroadcastReceiver importReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_STOP".equals(action)) {
                    DatabaseHelper.this.copyDone = true;
                    DatabaseHelper.this.unregisterImportReceiver();
                } else if ("jp.norvemex.mb.mail.proficer.PREINSTALL_IMPORT_MESSAGE_FROM_STD_MSG_APP_CANCEL".equals(action)) {
                    DatabaseHelper.this.importCancelled = true;
                    DatabaseHelper.this.unregisterImportReceiver();
                }
            }
        };
        private Context context;

        /**
         * Version 46. onUpgrade steps up from old versions 38 to 45; any other old version is
         * rebuilt from scratch.
         */
        DatabaseHelper(Context context2, String secureFile) {
            super(context2, secureFile, null, 46);
            this.context = context2;
        }

        /**
         * Stores one address of the message, skipping null or empty ones, and keeps the new
         * Address row id in recordId.
         */
        private void insertMessage(SQLiteDatabase db, MessageAddress message, long masterMessageId) {
            if (message != null && !TextUtils.isEmpty(message.realAddress)) {
                message.messageId = masterMessageId;
                ContentValues values = message.toContentValues();
                message.recordId = EmailProvider.this.insertAddress(db, values);
            }
        }

        private void insertMessages(SQLiteDatabase db, ArrayList<MessageAddress> messageAddresses, long masterMessageId) {
            Iterator<MessageAddress> it = messageAddresses.iterator();
            while (it.hasNext()) {
                insertMessage(db, it.next(), masterMessageId);
            }
        }

        /**
         * Each attachment gets the new message id as its key before it is inserted.
         */
        private void insertAttachments(SQLiteDatabase db, ArrayList<Attachment> attachments, long masterMsgID) {
            Iterator<Attachment> it = attachments.iterator();
            while (it.hasNext()) {
                Attachment attachment = it.next();
                ContentValues cv = attachment.toContentValues();
                cv.put("attchment_messageKey", Long.valueOf(masterMsgID));
                db.insert("Attachment", "", cv);
            }
        }

        /**
         * Upgrade step run by applyUpgrade. It adds the secret and type columns and their indexes;
         * "if not exists" makes the index statements repeatable.
         */
        private void addFlagColumns(SQLiteDatabase db) {
            db.execSQL(EmailProvider.buildAddColumnSql("Message", "flagSecret", "INTEGER DEFAULT 0"));
            db.execSQL(EmailProvider.buildAddColumnSql("CanonicalAddress", "flagSecret", "INTEGER DEFAULT 0"));
            db.execSQL(EmailProvider.buildAddColumnSql("CanonicalAddress", "mime_type", "INTEGER DEFAULT 0"));
            db.execSQL(EmailProvider.buildAddColumnSql("RecentRecipient", "flagSecret", "INTEGER DEFAULT 0"));
            db.execSQL(EmailProvider.buildAddColumnSql("RecentRecipient", "mime_type", "INTEGER DEFAULT 0"));
            db.execSQL(EmailProvider.buildAddColumnSql("RecentRecipient", "refined_number", "TEXT"));
            db.execSQL(EmailProvider.createIndexSql("Message", "flagSecret"));
            db.execSQL(EmailProvider.createIndexSql("CanonicalAddress", "flagSecret"));
            db.execSQL(EmailProvider.createIndexSql("CanonicalAddress", "mime_type"));
            db.execSQL(EmailProvider.createIndexSql("RecentRecipient", "flagSecret"));
            db.execSQL(EmailProvider.createIndexSql("RecentRecipient", "mime_type"));
            db.execSQL(EmailProvider.createIndexSql("RecentRecipient", "refined_number"));
        }

        /**
         * Skipped when the message has neither text nor HTML content, so such messages get no Body
         * row.
         */
        private void insertBody(SQLiteDatabase db, MessageDbWrapper msg, long decoreMsgId) {
            if (msg != null && (msg.textContent != null || msg.htmlContent != null)) {
                ContentValues cv = new ContentValues(3);
                cv.put("body_messageKey", Long.valueOf(decoreMsgId));
                if (msg.textContent != null) {
                    cv.put("textContent", msg.textContent);
                }
                if (msg.htmlContent != null) {
                    cv.put("htmlContent", msg.htmlContent);
                }
                db.insert("Body", "", cv);
            }
        }

        /**
         * Backfills real_display_name from CanonicalAddress, but only for addresses of type-1
         * messages outside folders of type 2 and 3.
         */
        private void addRealDisplayName(SQLiteDatabase db) {
            db.execSQL(EmailProvider.buildAddColumnSql("Address", "real_display_name", "TEXT"));
            db.execSQL("UPDATE Address SET real_display_name = (SELECT display_name FROM CanonicalAddress WHERE CanonicalAddress._id = Address.address_id) where Address.msg_id in (select Message._id from Message where Message.msg_type = 1 and Message.folderId not in (select Folder._id from Folder where Folder.folderType = 2 or Folder.folderType = 3))");
        }

        /**
         * The report points at the recipient's Address row in the new message, found by
         * queryAddressId.
         */
        private void insertDeliveryReport(SQLiteDatabase db, long toId, String recipient, int status) {
            long canonicalId = queryAddressId(db, toId, recipient);
            ContentValues cv = new ContentValues(2);
            cv.put("address_id", Long.valueOf(canonicalId));
            cv.put("deliveryReportStatus", Integer.valueOf(status));
            db.insert("DeliveryReport", "", cv);
        }

        /**
         * Backfills real_address from each Address row's canonical row.
         */
        private void addRealAddress(SQLiteDatabase db) {
            db.execSQL(EmailProvider.buildAddColumnSql("Address", "real_address", "TEXT"));
            db.execSQL("UPDATE Address SET real_address = (SELECT address FROM CanonicalAddress WHERE CanonicalAddress._id = Address.address_id)");
        }

        /**
         * Lets the wrapper set its secret flag first, then inserts its values; returns the row id
         * or -1.
         */
        private long insertWrappedMessage(SQLiteDatabase db, MessageDbWrapper msg) {
            msg.updateSecretFlag(EmailProvider.this.getContext());
            return db.insert("Message", "", msg.toContentValues());
        }

        private void addRealAddressToGroupMap(SQLiteDatabase db) {
            db.execSQL(EmailProvider.buildAddColumnSql("GroupAddressMap", "real_address", "TEXT"));
            db.execSQL("UPDATE GroupAddressMap SET real_address = (SELECT address FROM CanonicalAddress WHERE CanonicalAddress._id = GroupAddressMap.address_id)");
        }

        /**
         * Copies the delivery reports of one MMS. With no old database, as in a provider import,
         * it checks the current MMS row itself: d_rpt 128 plus a sender address gives one report
         * with status 0. With an old database it finds the pdu rows with the same m_id and m_type
         * 134, and adds one report per row with its st value. Returns whether any report was
         * added.
         */
        private boolean copyDeliveryReports(SQLiteDatabase db, SQLiteDatabase standardDatabase, long decoreMessageId, String standardMessageId, Cursor decoreMessage) {
            boolean found = false;
            if (standardDatabase == null) {
                if (decoreMessage != null) {
                    try {
                        String sender;
                        if (decoreMessage.getInt(decoreMessage.getColumnIndex("d_rpt")) == 128
                                && !TextUtils.isEmpty(sender = getSenderAddress(standardDatabase, decoreMessage.getLong(decoreMessage.getColumnIndex("_id"))))) {
                            insertDeliveryReport(db, decoreMessageId, sender, 0);
                            found = true;
                        }
                    } catch (Exception e) {
                        Log.e("EmailProvider", e.getMessage());
                    }
                }
            } else {
                String messageId = standardMessageId == null ? "" : standardMessageId;
                String PduMessageType = Integer.toString(134);
                String[] PduUpdateArgs = {messageId, PduMessageType};
                String[] PduQueryColumns = {"_id", "st"};
                Cursor pduCursor = null;
                try {
                    pduCursor = standardDatabase.query("pdu", PduQueryColumns, "m_id = ? AND m_type = ?", PduUpdateArgs, null, null, null);
                    if (pduCursor != null) {
                        while (pduCursor.moveToNext()) {
                            long pduMessageId = pduCursor.getLong(0);
                            int status = pduCursor.getInt(1);
                            String sender = getSenderAddress(standardDatabase, pduMessageId);
                            if (!TextUtils.isEmpty(sender)) {
                                insertDeliveryReport(db, decoreMessageId, sender, status);
                                found = true;
                            }
                        }
                    }
                } finally {
                    if (pduCursor != null) {
                        pduCursor.close();
                    }
                }
            }
            return found;
        }

        /**
         * Adds Threads.status and fills it for every thread from the thread's folder -3 messages.
         */
        private void upgradeThreadsStatus(SQLiteDatabase db) {
            db.execSQL(EmailProvider.buildAddColumnSql("Threads", "status", "INTEGER DEFAULT 0"));
            ChangeFlags changes = new ChangeFlags(false, null);
            changes.statusChanged = true;
            EmailProvider.this.refreshThreadFlags(db, changes);
        }

        /**
         * Compares every canonical address with every later one. A pair that AddressKey.equals
         * treats as the same number is merged into the earlier row: thread recipient ids and group
         * maps are rewritten, Address rows are repointed and the later canonical row is deleted,
         * each pair in its own transaction. Returns whether a merge happened in this run or an
         * earlier one, as kept in the need_update_thread_and_group preference.
         */
        private boolean mergeDuplicateAddresses(SQLiteDatabase db, ArrayList<CompositeKey> compositeKeys, ArrayList<CompositeKey> groupAddressCompositeKeys, ArrayList<GroupAddressPair> groupAddressPairs, ArrayList<Long> groupIds) {
            ArrayList<AddressKey> canonicalAddresses = loadCanonicalAddresses(db);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            boolean needUpdateThreadAndGroup = prefs.getBoolean("need_update_thread_and_group", false);
            int index1 = 0;
            while (index1 < canonicalAddresses.size() && !this.aborted) {
                AddressKey address1 = canonicalAddresses.get(index1);
                int index2 = canonicalAddresses.size() - 1;
                while (index2 > index1 && !this.aborted) {
                    AddressKey address2 = canonicalAddresses.get(index2);
                    if (address1.equals(address2)) {
                        db.beginTransaction();
                        try {
                            long newId = address1.addressId;
                            long obsoleteId = address2.addressId;
                            replaceRecipientInThreads(db, obsoleteId, newId, compositeKeys, groupAddressCompositeKeys);
                            updateGroupAddressMap(db, obsoleteId, newId, groupAddressPairs, groupIds);
                            ContentValues values = new ContentValues(1);
                            values.put("address_id", Long.valueOf(newId));
                            db.update("Address", values, "address_id=" + obsoleteId, null);
                            db.delete("CanonicalAddress", "_id=" + obsoleteId, null);
                            db.setTransactionSuccessful();
                            if (!needUpdateThreadAndGroup) {
                                prefs.edit().putBoolean("need_update_thread_and_group", true).commit();
                                needUpdateThreadAndGroup = true;
                            }
                        } finally {
                            db.endTransaction();
                        }
                    }
                    index2--;
                }
                index1++;
            }
            return needUpdateThreadAndGroup;
        }

        /**
         * When MessageUtil.isAndroid14OrLater holds, the broadcast is limited to this package.
         */
        private void sendImportProgressBroadcast(String phase, int current, int total) {
            Intent intent = new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_PROCESS");
            intent.putExtra("import_message_from_std_msg_app", this.context.getString(R.string.import_message_broadcast, phase, Integer.valueOf(current), Integer.valueOf(total)));
            if (MessageUtil.isAndroid14OrLater()) {
                intent.setPackage(this.context.getPackageName());
            }
            this.context.sendBroadcast(intent);
        }

        private void setRegroupThreadFlag(boolean finished) {
            PreferenceManager.getDefaultSharedPreferences(this.context).edit().putBoolean("finish_regroup_thread", finished).commit();
        }

        private void sendProgressBroadcast(String action, int progress, int total) {
            Intent intent = new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_COPY_OLD_DATA_PROCESS");
            intent.putExtra("migrate_message", context.getString(R.string.migrate_database_message, action, progress, total));
            if (MessageUtil.isAndroid14OrLater()) {
                intent.setPackage(context.getPackageName());
            }
            context.sendBroadcast(intent);
        }

        // Throws when the update state reports that there is no room left for the migration.
        private void checkStorageSpace() throws ImportException {
            // When MessageUtil.getUpdateState returns 2, the job stops with ImportException. The
            // migration and the import catch it and send their low-storage broadcasts.
            final long free = MessageUtil.getUpdateState(EmailProvider.this.getContext());
            if (free == 2L) {
                throw new ImportException();
            }
        }

        /**
         * Copies the old rules of one folder as ruler_type 0 rules on the new folder id, then
         * reloads RuleManager if any row was written.
         */
        private void migrateRules(SQLiteDatabase db, SQLiteDatabase oldDb, long groupId, long oldGroupId) {
            Cursor cursor = oldDb.query("rule", null, "rule_folder_id = " + oldGroupId, null, null, null, null);
            if (cursor != null) {
                boolean saveFlg = false;
                try {
                    while (cursor.moveToNext()) {
                        String addr  = cursor.getString(cursor.getColumnIndex("rule_recipients_address"));
                        ContentValues values = new ContentValues(3);
                        values.put("ruler_folderId", groupId);
                        values.put("ruler_type", 0);
                        values.put("rule_recipients_address", addr);
                        long result = db.insert("Rules", "", values);
                        if (result != -1) {
                            saveFlg = true;
                        }
                    }
                } finally {
                    cursor.close();
                }
                if (saveFlg) {
                    RuleManager.getInstance(context).loadRules();
                }
            }
        }

        /**
         * Two steps: every row is set to 0, then rows whose address contains '@' are set to 1, so
         * each address ends up typed by its content.
         */
        private void updateCanonicalAddressTypes(SQLiteDatabase newDb) {
            ContentValues values = new ContentValues(1);
            values.put("mime_type", 0);
            newDb.update("CanonicalAddress", values, "mime_type != 0", null);
            values.put("mime_type", 1);
            newDb.update("CanonicalAddress", values, "address is not null and address like '%@%'", null);
        }

        // Copies the data of the old mmssms.db into this database and removes the old file afterwards.
        private void migrateOldMmsSmsDatabase(SQLiteDatabase newDb) {
            // Order matters. Folders are migrated before messages because integrateSms and
            // integrateMms read idMap, and the existing messages are loaded first for the
            // duplicate checks. A cancel or an ImportException returns before the old file is
            // deleted, so the migration can run again later.
            File oldDatabaseFile = EmailProvider.this.getContext().getDatabasePath("mmssms.db");
            if (!oldDatabaseFile.exists()) {
                return;
            }
            SQLiteDatabase oldDb = null;
            Cursor oldCursor = null;
            Cursor msgCursor = null;
            try {
                oldDb = SQLiteDatabase.openDatabase(EmailProvider.this.getContext().getDatabasePath("mmssms.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);

                migrateRecentRecipients(newDb , oldDb);
                migratePictograms(newDb, oldDb);
                migrateFolders(newDb, oldDb);
                // Existing SMS (type 2) and MMS (type 1) rows, used for the duplicate check of
                // each migrated message.
                ArrayList<MessageDbWrapper> lWrapper = loadMessagesOfType(newDb, 2);
                ArrayList<MessageDbWrapper> list = loadMessagesOfType(newDb, 1);

                msgCursor = oldDb.query("sms", null, null, null, null, null, null);
                if (msgCursor != null) {
                    int count = msgCursor.getCount();
                    int progress = 1;
                    while (msgCursor.moveToNext()) {
                        if (cancelled) {
                            break;
                        }
                        checkStorageSpace();
                        // false: the old database is the source, and attachment parts are read
                        // from file paths.
                        integrateSms(newDb, oldDb, msgCursor, lWrapper, false);
                        sendProgressBroadcast(context.getString(R.string.menu_compose_new_sms), progress, count);
                        progress++;
                    }
                }
                oldCursor = oldDb.query("pdu", null, null, null, null, null, null);
                if (oldCursor != null) {
                    int count = oldCursor.getCount();
                    int progress = 1;
                    while (oldCursor.moveToNext()) {
                        if (cancelled) {
                            break;
                        }
                        checkStorageSpace();
                        integrateMms(newDb, oldDb, oldCursor, list, false);
                        sendProgressBroadcast(ResourceManager.getString("menu_compose_new_email"), progress, count);
                        progress++;
                    }
                }
                updateSnippets(newDb);
                EmailProvider.this.refreshThreadsAfterUpgrade(newDb);
            } catch (ImportException e) {
                Intent intent = new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_COPY_OLD_DATA_LOW_STORAGE");
                if (MessageUtil.isAndroid14OrLater()) {
                    intent.setPackage(EmailProvider.this.getContext().getPackageName());
                }
                EmailProvider.this.getContext().sendBroadcast(intent);
                cancelled = true;
            } finally {
                if(msgCursor != null) {
                    msgCursor.close();
                }
                if(oldCursor != null) {
                    oldCursor.close();
                }
                if(oldDb != null && oldDb.isOpen()) {
                    oldDb.close();
                }
            }
            if (cancelled) {
                return;
            }
            // Reached only without a cancel: the old database file and the old parts directory are
            // removed.
            oldDatabaseFile.delete();

            deleteOldParts();
        }

        /**
         * Every user folder (positive id) and the inbox -1 get type 1; the fixed folders -2 and -3
         * get types 2 and 3.
         */
        private void updateFolderTypes(SQLiteDatabase newDb) {
            ContentValues values = new ContentValues(1);
            values.put("folderType", 0x01);
            newDb.update("Folder", values, "_id > 0", null);
            values.put("folderType", 0x01);
            newDb.update("Folder", values, "_id= -1", null);
            values.put("folderType", 0x02);
            newDb.update("Folder", values, "_id= -2", null);
            values.put("folderType", 0x03);
            newDb.update("Folder", values, "_id= -3", null);
        }

        /**
         * Copies recent pictograms whose icon_text is not already present, looking up icon_id in
         * PictogramManager's carrier map. A text missing from the map gets a null icon_id.
         */
        private void migratePictograms(SQLiteDatabase newDb, SQLiteDatabase oldDb) throws ImportException {
            HashMap<String, Integer> messageHashMap = PictogramManager.getCarrierMap();
            Set<String> set = new HashSet<String>();
            Cursor cursor2 = null;
            try {
                cursor2 = newDb.query("recent_pictograms", new String[]{"icon_text"}, null, null, null, null, null);
                if (cursor2 != null) {
                    while (cursor2.moveToNext()) {
                        set.add(cursor2.getString(0));
                    }
                }
            } finally {
                if (cursor2 != null) {
                    cursor2.close();
                }
            }

            Cursor cursor = oldDb.query("recent_pictograms", new String[] {
                "icon_text",
                "group_id",
                "last_used_time"
            }, null, null, null, null, null);
            try {
                if (cursor != null) {
                    int total = cursor.getCount();
                    int progress = 1;
                    while (cursor.moveToNext()) {
                        checkStorageSpace();
                        if (cancelled) {
                            break;
                        }
                        String text = cursor.getString(0);
                        if (!set.contains(text)) {
                            ContentValues values = new ContentValues(4);
                            Integer carrierType = messageHashMap.get(text);
                            values.put("icon_id", carrierType);
                            values.put("icon_text", text);
                            values.put("group_id", cursor.getInt(1));
                            values.put("last_used_time", cursor.getLong(2));
                            newDb.insert("recent_pictograms", "", values);
                        }
                        sendProgressBroadcast(context.getString(R.string.recent_used_pictograms), progress, total);
                        progress++;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Moves group memberships from oldAddressId to newAddressId. When the group already holds
         * the new id, the old row is deleted; otherwise it is repointed. The database and the gap
         * list are kept in step, and each touched group is recorded in removedGroupIds for
         * removeEmptyGroups.
         */
        private void updateGroupAddressMap(SQLiteDatabase newDb, long oldAddressId, long newAddressId, ArrayList<GroupAddressPair> gap, ArrayList<Long> removedGroupIds) {
            Iterator<GroupAddressPair> pairs = gap.iterator();
            while (pairs.hasNext()) {
                GroupAddressPair pair = pairs.next();
                if (pair.addressId != oldAddressId ) {
                    continue;
                }
                GroupAddressPair testPair = new GroupAddressPair();
                testPair.first = pair.first;
                testPair.addressId = newAddressId;
                if (gap.contains(testPair)) {
                    pairs.remove();
                    newDb.delete("GroupAddressMap", "group_id=" + pair.first + " and address_id=" + oldAddressId, null);
                } else {
                    pair.addressId = newAddressId;
                    ContentValues addressMap = new ContentValues(1);
                    addressMap.put("address_id", newAddressId);
                    newDb.update("GroupAddressMap", addressMap, "group_id=" + pair.first + " and address_id=" + oldAddressId, null);
                }
                if (!removedGroupIds.contains(pair.first)) {
                    removedGroupIds.add(pair.first);
                }
            }
        }

        /**
         * Copies old recent recipients whose phone_number is not already present. The new columns
         * keep their defaults until refreshRecentRecipients fills refined_number.
         */
        private void migrateRecentRecipients(SQLiteDatabase newDb, SQLiteDatabase oldDb) throws ImportException {
            Set<String> set = new HashSet<String>();
            Cursor cursor2 = null;
            try {
                cursor2 = newDb.query("RecentRecipient", new String[]{"phone_number"}, null, null, null, null, null);
                if (cursor2 != null) {
                    while (cursor2.moveToNext()) {
                        set.add(cursor2.getString(0));
                    }
                }
            } finally {
                if (cursor2 != null) {
                    cursor2.close();
                }
            }

            Cursor cursor = oldDb.query("recent_recipients", new String[] {
                "phone_number",
                "last_used_time"
            }, null, null, null, null, null);
            try {
                if (cursor != null) {
                    int total = cursor.getCount();
                    int progress = 1;
                    while (cursor.moveToNext()) {
                        checkStorageSpace();
                        if (cancelled) {
                            break;
                        }
                        String text = cursor.getString(0);
                        if (!set.contains(text)) {
                            ContentValues values = new ContentValues(2);
                            values.put("phone_number", text);
                            values.put("last_used_time", cursor.getLong(1));
                            newDb.insert("RecentRecipient", "", values);
                        }
                        sendProgressBroadcast(context.getString(R.string.recent_used_recipients), progress, total);
                        progress++;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Deletes groups whose member set equals another group's. For example, with groups 4 and 9
         * both holding addresses {3, 8}: checking 4 finds 9 equal and deletes 4, which then leaves
         * ids and map, so 9 has no twin left and stays. With area true every group is checked;
         * otherwise only those in removedGroupIds.
         */
        private void removeEmptyGroups(SQLiteDatabase newDb, ArrayList<GroupAddressPair> gap, ArrayList<Long> removedGroupIds, boolean area) {
            HashSet<Long> ids = collectGroupIds(gap);
            HashMap<Long, String> map = mapAddressesByThread(ids, gap);

            if (area) {
                removedGroupIds.clear();
                removedGroupIds.addAll(ids);
            }

            for (Long groupId : removedGroupIds) {
                long id = groupId;
                boolean clearFlg = hasDuplicateEntry(map, ids, id);

                if ( clearFlg ) {
                    newDb.beginTransaction();
                    try {
                        newDb.delete("MailGroup", "_id=" + id, null);
                        newDb.setTransactionSuccessful();
                        GroupAddressCache.getInstance(context).removeGroup(id);
                        ids.remove(id);
                        map.remove(id);

                        EmailProvider.this.getContext().getContentResolver().notifyChange(MailContract.Group.securityContentUri, null);
                    } finally {
                        newDb.endTransaction();
                    }
                }
            }
        }

        /**
         * Maps each old folder to the new folder of the same display name, creating one when none
         * exists. Rows with folder_index 0 are skipped. A missing old folder table is treated as
         * empty.
         */
        private void migrateFolders(SQLiteDatabase newDb, SQLiteDatabase oldDb) throws ImportException {
            HashMap<String, Long> newGroupIdByName;

            newGroupIdByName = new HashMap<String, Long>();
            Cursor cursor = newDb.query("Folder", new String[] {"_id", "folderName"}, null, null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        newGroupIdByName.put(cursor.getString(1), cursor.getLong(0));
                    }
                } finally {
                    cursor.close();
                }
            }

            Cursor folderCursor = null;
            try {
                folderCursor = oldDb.query("folder", null, null, null, null, null, null);
            } catch (SQLiteException e) {
                folderCursor = null;
            }
            if (folderCursor != null) {
                try {
                    int total = folderCursor.getCount();
                    int progress = 1;
                    while (folderCursor.moveToNext()) {
                        checkStorageSpace();
                        if (cancelled) {
                            break;
                        }
                        long id = folderCursor.getLong(folderCursor.getColumnIndex("_id"));
                        String name = folderCursor.getString(folderCursor.getColumnIndex("folder_name"));
                        int type = folderCursor.getInt(folderCursor.getColumnIndex("folder_index"));
                        if (type != 0) {
                            Long newFolderId = newGroupIdByName.get(getFolderNameOrDefault(name, type));
                            if (newFolderId == null) {
                                ContentValues groupValues = new ContentValues(2);
                                groupValues.put("folderName", getFolderNameOrDefault(name, type));
                                groupValues.put("sortOrder", type);
                                newFolderId = newDb.insert("Folder", "", groupValues);
                            }
                            idMap.put(id, newFolderId);
                            migrateRules(newDb, oldDb, newFolderId, id);
                        }
                        sendProgressBroadcast(context.getString(R.string.user_folder), progress, total);
                        progress++;
                    }
                } finally {
                    folderCursor.close();
                }
            }
        }

        /**
         * Messages in the spam folder -5 get a thread of type 3; all others get a thread that is
         * not of type 3.
         */
        private void assignThreadId(SQLiteDatabase newDb, MessageDbWrapper wrapper) {
            Set<String> addrs = wrapper.getRecipientAddresses(context);
            ArrayList<String> addrList = new ArrayList<String>();
            for (String addr : addrs) {
                addrList.add(addr);
            }
            Cursor cursor = EmailProvider.this.getOrCreateThreadId(newDb, addrList, wrapper.folderId == -5L);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        wrapper.threadId = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        /**
         * Sets mime_type 0 everywhere, then, for addresses containing '@', copies phone_number
         * into refined_number and sets mime_type 1.
         */
        private void updateRecentRecipientTypes(SQLiteDatabase newDb) {
            ContentValues values = new ContentValues(1);
            values.put("mime_type", 0);
            newDb.update("RecentRecipient", values, "mime_type !=  0", null);
            newDb.execSQL("UPDATE RecentRecipient SET refined_number = phone_number, mime_type = 1 where phone_number is not null and phone_number like '%@%'");
        }

        /**
         * Deletes the files in the app's private "parts" directory, then the directory itself.
         */
        private void deleteOldParts() {
            File partsDir = context.getDir("parts", Context.MODE_PRIVATE);
            if (partsDir == null) {
                return;
            }
            File[] listFiles = partsDir.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    file.delete();
                }
            }
            partsDir.delete();
        }

        // Moves the messages of threads that share recipients and type into the first such thread.
        private void mergeDuplicateThreads(SQLiteDatabase newDb, ArrayList<CompositeKey> threads) {
            // The first thread seen for a key keeps its id. Later threads with an equal key are
            // collected under it, and their list positions are queued front-first, so removal runs
            // from the highest index down and the earlier indexes stay valid. For example, threads
            // 2, 5 and 7 with one key: the messages of 5 and 7 move to thread 2, threads 5 and 7
            // are deleted, and thread 2 is refreshed.
            HashMap<CompositeKey, Set<Long>> seen = new HashMap<CompositeKey, Set<Long>>();
            ArrayList<Integer> toDelete = new ArrayList<Integer>();
            for (int i = 0; i < threads.size(); i++) {
                CompositeKey key = threads.get(i);
                if (seen.containsKey(key)) {
                    seen.get(key).add(key.threadId);
                    toDelete.add(0, i);
                } else {
                    seen.put(key, new HashSet<Long>());
                }
            }

            if (toDelete.size() > 0) {
                for (Integer i : toDelete) {
                    threads.remove(i.intValue());
                }
            }

            Iterator<CompositeKey> iterator = seen.keySet().iterator();
            while (iterator.hasNext()) {
                CompositeKey key = iterator.next();
                Set<Long> newThreads = seen.get(key);
                if (newThreads.size() <= 0) {
                    continue;
                }

                ContentValues values = new ContentValues(1);
                values.put("threadId", key.threadId);
                String where1 = "threadId" + buildInClause(newThreads);
                String where2 = "_id" + buildInClause(newThreads);
                newDb.beginTransaction();
                try {
                    newDb.update("Message", values, where1, null);
                    newDb.delete("Threads", where2, null);
                    EmailProvider.this.updateThreadFlags(newDb, key.threadId, ALL_CHANGED);
                    newDb.setTransactionSuccessful();
                    EmailProvider.this.getContext().getContentResolver().notifyChange(MailContract.Message2.allSecurityMessageUri, null);
                } finally {
                    newDb.endTransaction();
                }
            }
        }

        /**
         * Drops the tables of any schema before onCreate rebuilds them; IF EXISTS lets this run on
         * any version.
         */
        private void dropAllTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS Mailbox");
            db.execSQL("DROP TABLE IF EXISTS Attachment");
            db.execSQL("DROP TABLE IF EXISTS Message");
            db.execSQL("DROP TABLE IF EXISTS Body");
            db.execSQL("DROP TABLE IF EXISTS ServerStorag");
            db.execSQL("DROP TABLE IF EXISTS Address");
            db.execSQL("DROP TABLE IF EXISTS RecentRecipient");
            db.execSQL("DROP TABLE IF EXISTS Folder");
            db.execSQL("DROP TABLE IF EXISTS Threads");
            db.execSQL("DROP TABLE IF EXISTS CanonicalAddress");
            db.execSQL("DROP TABLE IF EXISTS recent_pictograms");
            db.execSQL("DROP TABLE IF EXISTS DeliveryReport");
            db.execSQL("DROP TABLE IF EXISTS Rules");
            db.execSQL("DROP TABLE IF EXISTS Template");
            db.execSQL("DROP TABLE IF EXISTS MailGroup");
            db.execSQL("DROP TABLE IF EXISTS GroupAddressMap");
            db.execSQL("DROP TABLE IF EXISTS IndividualRingtone");
            db.execSQL("DROP TABLE IF EXISTS MyEmoji");
            db.execSQL("DROP TABLE IF EXISTS DecorePicture");
        }

        /**
         * For every thread whose recipient ids include oldId, swaps it for newId, rewrites
         * recipient_ids in sorted form, and records the thread in cThreads once.
         */
        private void replaceRecipientInThreads(SQLiteDatabase newDb, long oldId, long newId, ArrayList<CompositeKey> cAll, ArrayList<CompositeKey> cThreads) {
            for (CompositeKey key : cAll) {
                HashSet<Long> recids = parseIdSet(key.address);
                boolean exist = recids.contains(oldId);
                if (exist) {
                    recids.remove(oldId);
                    recids.add(newId);
                    String newRecipients = EmailProvider.this.joinIds(recids);
                    key.address = newRecipients;
                    ContentValues values = new ContentValues(1);
                    values.put("recipient_ids", newRecipients);
                    newDb.update("Threads", values, "_id=" + key.threadId, null);

                    int i = 0;
                    for ( ; i < cThreads.size(); i++) {
                        if ( key.threadId == cThreads.get(i).threadId) {
                            break;
                        }
                    }
                    if ( cThreads.size() == i ) {
                        cThreads.add(key);
                    }
                }
            }
        }

        /**
         * Removes an opening quote only when there is no closing one. For example, "\"a.jpg" gives
         * "a.jpg", while "\"a.jpg\"" is kept as it is.
         */
        private String stripLeadingQuote(String in) {
            if (in.startsWith("\"") && !in.endsWith("\"")) {
                in = in.substring(1);
            }
            return in;
        }

        private void createIndexes(SQLiteDatabase db) {
                // Upgrade step from version 38: drops two indexes and makes sure the others exist.
                db.execSQL(dropIndexSql("Message", "syncServerId"));

                db.execSQL(dropIndexSql("Threads", "_id"));

                db.execSQL(createIndexSql("Address", "msg_id"));

                db.execSQL(createIndexSql("DeliveryReport", "address_id"));

                db.execSQL(createIndexSql("RecentRecipient", "last_used_time"));

                db.execSQL(createIndexSql("recent_pictograms", "last_used_time"));
        }
        boolean stopRequested = false;

        /**
         * Reads the platform SMS and MMS providers newest first and merges them by date into this
         * database, skipping messages already stored. The result is false when some message was
         * imported with an importResult other than 1. A missing READ_SMS permission broadcasts
         * failure and returns true. Afterwards snippets and threads are refreshed, and a success,
         * limit or failure broadcast is sent.
         */
        private boolean importStdMessages(SQLiteDatabase database) {
            Cursor smsCursor = null, mmsCursor = null;

            try {
                if (!PermissionUtil.hasPermission(this.context, "android.permission.READ_SMS")) {
                    if (MessageUtil.isAndroid14OrLater()) {
                        EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_FAILED").setPackage(this.context.getPackageName()));
                    } else {
                        EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_FAILED"));
                    }
                    return true;
                }

                EmailProvider.pendingErrorTypes = null;
                boolean result = true;
                try {
                    smsCursor = context.getContentResolver().query(Uri.parse("content://sms"), null, null, null, "date DESC");
                    // Only MMS of m_type 132 or 128 are read, the same two types that integrateMms
                    // stores.
                    mmsCursor = context.getContentResolver().query(Uri.parse("content://mms"), null, "m_type = 132 OR m_type = 128", null, "date DESC");

                    ArrayList<MessageDbWrapper> models = loadMessagesOfType(database, 2);
                    ArrayList<MessageDbWrapper> mmsModels = loadMessagesOfType(database, 1);
                    // Messages already stored, used for the duplicate checks and for the
                    // auto-delete limit.
                    int standingMessages = models.size() + mmsModels.size();
                    models.addAll(mmsModels);

                    int messages = smsCursor.getCount() + mmsCursor.getCount();
                    int imported = 0, imported_sms = 0;

                    // The limit and the auto-delete preference are read once for the whole import.
                    int messageLimit = MailAutoDelete.getInstance(this.context).getMessageLimit();
                    boolean autoDelete = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("pref_key_auto_delete", false);

                    long smsMsgDate = Long.MIN_VALUE;
                    long mmsMsgDate = Long.MIN_VALUE;
                    boolean reachedLimit = false;

                    if (smsCursor.moveToNext()) {
                        smsMsgDate = smsCursor.getLong(smsCursor.getColumnIndex("date"));
                    }
                    if (mmsCursor.moveToNext()) {
                        // MMS dates are in seconds and SMS dates in milliseconds, hence the
                        // multiplication before comparing.
                        mmsMsgDate = mmsCursor.getLong(mmsCursor.getColumnIndex("date")) * 1000;
                    }

                    // SMS and MMS are merged by date, newest first
                    while (!this.copyDone && !this.stopRequested && imported < messages) {
                        // With auto-delete on, the import stops once stored plus imported messages
                        // reach the limit.
                        if (autoDelete && imported_sms + standingMessages >= messageLimit) {
                            reachedLimit = true;
                            break;
                        }
                        checkStorageSpace();
                        boolean isSms = true;
                        MessageDbWrapper model = null;
                        // Takes whichever pending message is newer. The date just used is reset to
                        // Long.MIN_VALUE and only replaced when its cursor has a next row, so an
                        // exhausted source always loses the comparison. For example, an SMS dated
                        // 5000 and an MMS dated 4 (4000 ms) import the SMS first; on equal dates
                        // the MMS goes first.
                        if (smsMsgDate > mmsMsgDate) {
                            model = integrateSms(database, null, smsCursor, models, true);
                            smsMsgDate = Long.MIN_VALUE;
                        } else {
                            model = integrateMms(database, null, mmsCursor, mmsModels, true);
                            isSms = false;
                            mmsMsgDate = Long.MIN_VALUE;
                        }
                        if (model != null) {
                            if (1 != model.importResult) {
                                result = false;
                            }
                            // imported_sms counts every stored message, SMS or MMS, toward the
                            // limit.
                            imported_sms++;
                        }
                        imported++;
                        sendImportProgressBroadcast(this.context.getString(R.string.import_message), imported, messages);
                        if (isSms) {
                            if (smsCursor.moveToNext()) {
                                smsMsgDate = smsCursor.getLong(smsCursor.getColumnIndex("date"));
                            }
                        } else if (mmsCursor.moveToNext()) {
                            mmsMsgDate = mmsCursor.getLong(mmsCursor.getColumnIndex("date")) * 1000;
                        }
                    }
                    updateSnippets(database);
                    EmailProvider.this.refreshThreadsAfterUpgrade(database);
                    // copyDone comes from the stop broadcast and is reported as a failure, while
                    // the messages imported before it stay stored.
                    if (this.copyDone) {
                    	if (MessageUtil.isAndroid14OrLater()) {
                            EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_FAILED").setPackage(this.context.getPackageName()));
                        } else {
                            EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_FAILED"));
                        }
                    } else if (reachedLimit) {
                    	if (MessageUtil.isAndroid14OrLater()) {
                            EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGE_FROM_STD_MSG_APP_REACH_LIMIT").setPackage(this.context.getPackageName()));
                        } else {
                            EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGE_FROM_STD_MSG_APP_REACH_LIMIT"));
                        }
                    } else {
                    	if (MessageUtil.isAndroid14OrLater()) {
                            EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_SUCCESS").setPackage(this.context.getPackageName()));
                        } else {
                            EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_SUCCESS"));
                        }
                    }
                    return result;
                } catch (ImportException importException) {
                	if (MessageUtil.isAndroid14OrLater()) {
                        EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_LOW_STORAGE").setPackage(this.context.getPackageName()));
                    } else {
                        EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_LOW_STORAGE"));
                    }
                    return result;
                } catch (SQLiteException sqliteException) {
                	if (MessageUtil.isAndroid14OrLater()) {
                        EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_FAILED").setPackage(this.context.getPackageName()));
                    } else {
                        EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_FAILED"));
                    }
                    return result;
                } finally {
                    if (smsCursor != null)
                    	smsCursor.close();
                    if (mmsCursor != null)
                        mmsCursor.close();
                }
            } catch (Throwable th) {
                throw rethrow(th);
            }
        }

        /**
         * Builds a MessageDbWrapper from one MMS row and drops it when a stored message matches.
         * Otherwise it inserts the message, its body, attachments and addresses, and for sent mail
         * its delivery reports. Returns null for skipped rows. Other m_type values return the
         * empty wrapper without storing anything.
         */
        private MessageDbWrapper integrateMms(SQLiteDatabase database, SQLiteDatabase sourceDatabase, Cursor cursor, ArrayList<MessageDbWrapper> models, boolean isMessageHaveAttachFile) {
            MessageDbWrapper model = new MessageDbWrapper();

            // Get message info
            long mmsId = cursor.getLong(cursor.getColumnIndex("_id"));
            int type = cursor.getInt(cursor.getColumnIndex("m_type"));
            String mmsMessageId = cursor.getString(cursor.getColumnIndex("m_id"));

            if (type == 132 || type == 128) { // 132 is a retrieved message, 128 a send request
                model.msgFlags = 1;

                // Get addresses
                loadMmsAddresses(model, sourceDatabase, mmsId);
                // A received message without a From address is skipped.
                if (cursor.getInt(cursor.getColumnIndex("msg_box")) == 1 && model.primaryPart == null) {
                    return null;
                }

                // Get parts as body
                loadPartsFromCursor(model, sourceDatabase, mmsId, cursor.getString(cursor.getColumnIndex("ct_t")), isMessageHaveAttachFile);

                // Decode pictogram string
                model.textContent = PictogramManager.decodeCarrierString(model.textContent);
                model.htmlContent = PictogramManager.decodeCarrierString(model.htmlContent);

                // Message envelope
                model.timeStamp = cursor.getLong(cursor.getColumnIndex("date")) * 1000;
                model.msgType = 1;
                model.flagRead = cursor.getInt(cursor.getColumnIndex("read")) > 0;

                // Subject
                String subject = cursor.getString(cursor.getColumnIndex("sub"));
                if (!TextUtils.isEmpty(subject)) {
                    int subjectCharset = cursor.getInt(cursor.getColumnIndex("sub_cs"));
                    if (subjectCharset != 0) {
                        // With a charset set, the subject is taken as raw bytes and decoded with
                        // that charset.
                        subject = decodeText(toIso88591Bytes(subject), subjectCharset);
                    }
                    subject = PictogramManager.decodeCarrierString(subject);
                    model.subject = subject;
                }
                model.messageId = mmsMessageId;

                // msg_box picks the folder and the status; the thread is assigned once the folder
                // is known.
                switch (cursor.getInt(cursor.getColumnIndex("msg_box"))) {
                    case 1: // Inbox
                        try {
                            long folderId = cursor.getLong(cursor.getColumnIndexOrThrow("folder_id"));
                            Long newFolderId = this.idMap.get(folderId);
                            if (newFolderId == null) {
                                // Unknown folder, fall back to the inbox
                                model.folderId = -1;
                            } else {
                                model.folderId = newFolderId;
                            }
                        } catch (IllegalArgumentException e) {
                            model.folderId = -1;
                        }

                        model.updateThreadId(this.context);
                        model.status = 0;
                        break;
                    case 2: // Sent
                        model.folderId = -2;
                        model.updateThreadId(this.context);
                        model.status = 1;
                        break;
                    case 3: // Outbox
                    case 4: // Failed
                        model.folderId = -3;
                        model.updateThreadId(this.context);

                        boolean notFailed;
                        if (cursor.getColumnIndex("send_status") != -1) {
                            // When the send_status column exists, a value of 5 marks failure.
                            // Otherwise failure is an st of 224 or more, or, during a provider
                            // import, a pending error reported by isSendFailed.
                            notFailed = cursor.getInt(cursor.getColumnIndex("send_status")) != 5;
                        } else {
                            notFailed = cursor.getInt(cursor.getColumnIndex("st")) < 224
                                    && (!isMessageHaveAttachFile || !isSendFailed(mmsId));
                        }
                        if (notFailed) {
                            model.status = 0;
                        } else {
                            model.status = 3;
                        }
                        break;
                    default:
                        Log.e("EmailProvider", "Integrate MMS with unknown box!");
                        model.folderId = -3;
                        model.updateThreadId(this.context);
                        model.status = 0;
                }

                // pri 128 and 130 map to flagPriority 5 and 1; anything else gets the default 3.
                switch (cursor.getInt(cursor.getColumnIndex("pri"))) {
                    case 128:
                        model.flagPriority = 5;
                        break;
                    case 130:
                        model.flagPriority = 1;
                        break;
                    default:
                        model.flagPriority = 3;
                        break;
                }

                if (cursor.getColumnIndex("locked") != -1) {
                    boolean z = true;
                    if (cursor.getInt(cursor.getColumnIndex("locked")) <= 0) {
                        z = false;
                    }
                    model.locked = z;
                }

                if (cursor.getColumnIndex("action_type") != -1) {
                    model.actionType = cursor.getInt(cursor.getColumnIndex("action_type"));
                }
                // Stops here when a stored message matches, before anything is written.
                if (MessageUtil.findMatchingMessageIndexStrict(this.context, models, model) > -1) {
                    return null;
                }
                // mmsId now holds the new Message row id, not the source id.
                mmsId = insertWrappedMessage(database, model);

                // Insert body, attachment, recipients
                insertBody(database, model, mmsId);
                if (model.flagAttachment)
                    insertAttachments(database, model.attachments, mmsId);
                if (model.folderId != -3) { // Not draft
                    insertMessage(database, model.primaryPart, mmsId);
                }
                insertMessages(database, model.inlineParts, mmsId);
                insertMessages(database, model.relatedParts, mmsId);
                insertMessages(database, model.mixedParts, mmsId);

                // Flag the message when its delivery reports were copied
                if (model.folderId == -2 && copyDeliveryReports(database, sourceDatabase, mmsId, mmsMessageId, cursor)) {
                    ContentValues values = new ContentValues(1);
                    values.put("flagDeliveryReport", Boolean.TRUE);
                    DbRecord.updateRow(this.context, MailContract.Message2.allMessageUri, mmsId, values);
                }
            } else if (type == 130 && !isMessageHaveAttachFile) {
                MessageUtil.setHasNewMail(this.context, true);
            }
            return model;
        }

        /**
         * Builds a MessageDbWrapper from one SMS row. Inbox rows need an address; outbox, queued
         * and failed rows take their recipients from the thread. A matching stored message returns
         * null. Otherwise the message, body and addresses are written, plus a delivery report for
         * sent mail with a status.
         */
        private MessageDbWrapper integrateSms(SQLiteDatabase database, SQLiteDatabase sourceDatabase, Cursor cursor, ArrayList<MessageDbWrapper> models, boolean isMessageHaveAttachFile) {
            String[] columns = {"thread_id", "address", "person", "date", "protocol", "read", "status", "type",
                    "reply_path_present", "subject", "body", "service_center", "locked", "sender", "action_type",
                    "date_sent"};
            // Column indexes are looked up once per row. Optional columns such as locked and
            // action_type give -1 and are then skipped.
            int[] columnIndexes = new int[16];
            for (int i = 0; i < 16; i++) {
                columnIndexes[i] = cursor.getColumnIndex(columns[i]);
            }

            // Message envelope
            MessageDbWrapper model = new MessageDbWrapper();
            model.msgType = 2;
            model.timeStamp = cursor.getLong(columnIndexes[3]);
            model.flagRead = cursor.getInt(columnIndexes[5]) > 0;
            String address = cursor.getString(columnIndexes[1]);
            model.inlineParts = new ArrayList<MessageAddress>();

            int type = cursor.getInt(columnIndexes[7]);
            switch (type) {
                case 1: // Inbox
                    {
                        if (address == null) {
                            return null;
                        }
                        try {
                            model.syncServerTimeStamp = cursor.getLong(columnIndexes[15]);
                            long folderId = cursor.getLong(cursor.getColumnIndexOrThrow("folder_id"));
                            Long newFolderId = this.idMap.get(folderId);
                            if (newFolderId == null) {
                                // Unknown folder, fall back to the inbox
                                model.folderId = -1;
                            } else {
                                model.folderId = newFolderId;
                            }
                        } catch (IllegalArgumentException e) {
                            model.folderId = -1;
                        }
                        MessageAddress fromAddress = new MessageAddress();
                        fromAddress.addressType = 0;
                        fromAddress.resolveAddress(address);
                        model.primaryPart = fromAddress;
                        model.updateThreadId(this.context);
                        model.status = 0;
                        break;
                    }
                case 2: // Sent
                    {
                        model.folderId = -2;
                        MessageAddress toAddress = new MessageAddress();
                        toAddress.addressType = 1;
                        toAddress.resolveAddress(address);
                        model.inlineParts.add(toAddress);
                        model.updateThreadId(this.context);
                        model.status = 1;
                        break;
                    }
                // Types 3 to 6 go to folder -3 with the thread's recipients, where
                // columnIndexes[0] is the row's thread_id. Type 5 is stored as failed, with status
                // 3.
                case 3:
                case 4:
                case 5:
                case 6:
                    model.folderId = -3;
                    addRecipientsTo(model, sourceDatabase, cursor.getLong(columnIndexes[0]));
                    model.updateThreadId(this.context);
                    if (type == 5) { // Failed
                        model.status = 3;
                        break;
                    }
                    model.status = 0;
                    break;
                default:
                    {
                        Log.e("EmailProvider", "Integrate SMS with unknown type!");
                        model.folderId = -3;
                        addRecipientsTo(model, sourceDatabase, cursor.getLong(columnIndexes[0]));
                        model.updateThreadId(this.context);
                        model.status = 0;
                        break;
                    }
            }
            model.replyPathPresent = cursor.getInt(columnIndexes[8]) > 0;
            model.subject = PictogramManager.decodeCarrierString(cursor.getString(columnIndexes[9]));
            model.serviceCenter = cursor.getString(columnIndexes[11]);
            if (columnIndexes[12] != -1) {
                model.locked = cursor.getInt(columnIndexes[12]) > 0;
            }
            if (columnIndexes[14] != -1) {
                model.actionType = cursor.getInt(columnIndexes[14]);
            }
            model.textContent = PictogramManager.decodeCarrierString(cursor.getString(columnIndexes[10]));
            if (MessageUtil.findMatchingMessageIndex(this.context, models, model, type) > -1) {
                return null;
            }
            // More than one recipient makes the row a type-1 message.
            if (model.inlineParts.size() > 1) {
                model.msgType = 1;
            }
            long messageId = insertWrappedMessage(database, model);
            insertBody(database, model, messageId);
            insertMessage(database, model.primaryPart, messageId);
            insertMessages(database, model.inlineParts, messageId);
            // Sent messages with a status other than -1 get a delivery report for their address
            // and the delivery-report flag.
            if (type == 2) {
                int status = cursor.getInt(columnIndexes[6]);
                if (status != -1) {
                    insertDeliveryReport(database, messageId, address, status);
                    ContentValues values = new ContentValues(1);
                    values.put("flagDeliveryReport", Boolean.TRUE);
                    DbRecord.updateRow(this.context, MailContract.Message2.allMessageUri, messageId, values);
                }
            }
            return model;
        }

        /**
         * Fills the sender and recipient lists of an MMS, from the provider when database is null
         * or from the old addr table otherwise. Address text with a charset is decoded from raw
         * bytes. The insert-address-token placeholder becomes the local number, or the localized
         * "me". A SQLiteException just ends the read; other throwables close the cursor and
         * propagate.
         */
        private void loadMmsAddresses(MessageDbWrapper model, SQLiteDatabase database, long mmsId) {
            model.inlineParts = new ArrayList<MessageAddress>();
            model.relatedParts = new ArrayList<MessageAddress>();
            model.mixedParts = new ArrayList<MessageAddress>();

            Cursor addrCursor = null;
            try {
                if (database == null) {
                    addrCursor = this.context.getContentResolver().query(Uri.withAppendedPath(Uri.parse("content://mms"), mmsId + "/addr"), null, null, null, null);
                } else {
                    addrCursor = database.query("addr", null, "msg_id=" + mmsId, null, null, null, null);
                }
                if (addrCursor != null) {
                    while (addrCursor.moveToNext()) {
                        String address = addrCursor.getString(addrCursor.getColumnIndex("address"));
                        int charset = addrCursor.getInt(addrCursor.getColumnIndex("charset"));
                        if (charset != 0) {
                            address = decodeText(toIso88591Bytes(address), charset);
                        }
                        if (address.equals("insert-address-token")) {
                            // The sender is the local user
                            MessageAddress outboxAddress = new MessageAddress();
                            outboxAddress.addressType = 0;
                            String localAddress = AddressUtil.getCachedLocalNumber(this.context);
                            if (TextUtils.isEmpty(localAddress)) {
                                localAddress = this.context.getString(R.string.me);
                            }
                            outboxAddress.resolveAddress(localAddress);
                            model.primaryPart = outboxAddress;
                        } else {
                            // Only the first RFC 822 token is used, and its name becomes
                            // realDisplayName.
                            Rfc822Token[] rfc822Tokens = Rfc822Tokenizer.tokenize(address);
                            String name = rfc822Tokens[0].getName();
                            String address2 = rfc822Tokens[0].getAddress();
                            MessageAddress useraddress = null;

                            int addrType = addrCursor.getInt(addrCursor.getColumnIndex("type"));
                            switch (addrType) {
                                case 129: // Bcc
                                    useraddress = new MessageAddress();
                                    useraddress.addressType = 3;
                                    useraddress.resolveAddress(address2);
                                    useraddress.realDisplayName = name;
                                    model.mixedParts.add(useraddress);
                                    break;
                                case 130: // Cc
                                    useraddress = new MessageAddress();
                                    useraddress.addressType = 2;
                                    useraddress.resolveAddress(address2);
                                    useraddress.realDisplayName = name;
                                    model.relatedParts.add(useraddress);
                                    break;
                                case 137: // From
                                    useraddress = new MessageAddress();
                                    useraddress.addressType = 0;
                                    useraddress.resolveAddress(address2);
                                    useraddress.realDisplayName = name;
                                    model.primaryPart = useraddress;
                                    break;
                                case 151: // To
                                    useraddress = new MessageAddress();
                                    useraddress.addressType = 1;
                                    useraddress.resolveAddress(address2);
                                    useraddress.realDisplayName = name;
                                    model.inlineParts.add(useraddress);
                                    break;
                                default:
                                    Log.e("EmailProvider", "Unknown address type!");
                                    break;
                            }
                        }
                    }
                }
                if (addrCursor != null) {
                    addrCursor.close();
                }
            } catch (SQLiteException e1) {
                if (addrCursor != null) {
                    addrCursor.close();
                }
            } catch (Throwable t) {
                if (addrCursor != null) {
                    addrCursor.close();
                }
                throw t;
            }
        }
		boolean updating = false;

		/**
		 * Reads a stored PDU body, from a content URI when paramBoolean is true or from a file
		 * path otherwise, and parses its parts. For multipart/alternative it takes the plain and
		 * HTML text. For multipart/related it also descends into nested alternatives, and saves
		 * other parts as attachments named by file name, name or content location, or
		 * "default_file_name". Read failures end the parse without an error.
		 */
		private void loadPduFile(MessageDbWrapper message, String contentType, String fileName, boolean paramBoolean) {
			InputStream inputStream = null;
			ByteArrayInputStream localByteArrayInputStream = null;
			try {
				if (TextUtils.isEmpty(fileName))
					return;
				if (paramBoolean)
					inputStream = this.context.getContentResolver().openInputStream(Uri.parse(fileName));
				else {
					File file = new File(fileName);
					inputStream = new FileInputStream(file);
				}
				// available() only sizes the buffer; the loop reads to the end of the stream
				// either way.
				int j = inputStream.available();
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(j);
				byte[] readBuffer = new byte[4096];
				int readCount;
				while ((readCount = inputStream.read(readBuffer)) != -1) {
					byteArrayOutputStream.write(readBuffer, 0, readCount);
				}
				byte[] arrayOfByte = byteArrayOutputStream.toByteArray();
				localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
				PduBody localPduBody = PduParser.parse(localByteArrayInputStream);
				int k = localPduBody.getPartCount();
				for (int i = 0; i <= k - 1; i++) {
					PduPart localPduPart = localPduBody.getPart(i);
					if (localPduPart != null) {
						String str = new String(localPduPart.getContentType());
						int i1 = localPduPart.getCharset();
						if ("application/vnd.wap.multipart.alternative".equals(contentType)) {
							if ("text/plain".equals(str))
								message.textContent = decodeText(localPduPart.getData(), i1);
							else if ("text/html".equals(str))
								message.htmlContent = decodeText(localPduPart.getData(), i1);
						} else if ("application/vnd.wap.multipart.related".equals(contentType)) {
							if ("text/plain".equals(str))
								message.textContent = decodeText(localPduPart.getData(), i1);
							else if ("text/html".equals(str)) {
								message.htmlContent = decodeText(localPduPart.getData(), i1);
							} else if ("application/vnd.wap.multipart.alternative".equals(str))
								parseTextParts(message, localPduPart.getData());
							else {
								Attachment attachment = new Attachment();
								attachment.mimeType = str;
								byte[] fileNameBytes = localPduPart.getFilename();
								if (fileNameBytes == null)
									fileNameBytes = localPduPart.getName();
								if (fileNameBytes == null)
									fileNameBytes = localPduPart.getContentLocation();
								if (fileNameBytes == null)
									attachment.displayName = "default_file_name";
								else
									attachment.displayName = new String(fileNameBytes);

								// Parts with no data are not saved.
								if ((localPduPart.getData() == null) || (localPduPart.getData().length == 0))
									continue;
								InputStream s = new ByteArrayInputStream(localPduPart.getData());
								try {
									AttachmentSaver.save(getContext(), s, attachment);
									message.attachments.add(attachment);
									message.flagAttachment = true;
								} catch (AuthException e) {

								} finally {
									s.close();
								}
							}
						}
					}
				}

			} catch (FileNotFoundException exception) {

			} catch (IOException exception) {
			} finally {
				try {
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
				}
				try {
					if (localByteArrayInputStream != null)
						localByteArrayInputStream.close();
				} catch (IOException e) {
				}
			}
		}

		/**
		 * Walks the MMS parts other than SMIL, from the provider or from the old part table. For
		 * alternative messages only the text and HTML bodies are taken. For related and mixed
		 * messages, the first plain-text part becomes the body. Other text parts are parsed as PDU
		 * files. Everything else is saved as an attachment, with a display name from fn, name or
		 * cl, decoded and given an extension from the MIME type when it has none.
		 */
		private void loadPartsFromCursor(MessageDbWrapper msg, SQLiteDatabase db, long messageId, String contentType,
				boolean flag) {
			msg.attachments = new ArrayList<Attachment>();
			Context context = getContext();

			Cursor cursor = null;

			try {
				Attachment attachment = null;
				if (db == null) {
					Uri uri = Uri.parse("content://mms/part");
					String query = "mid=" + messageId + " AND ct!='application/smil'";
					cursor = context.getContentResolver().query(uri, null, query, null, null);
				} else {
					cursor = db.query("part", null, "mid=" + messageId + " AND ct!='application/smil'", null, null, null,
							null);
				}
				if (cursor == null) {
					return;
				}
				String ct, str4, data = null, filePath = "";
				int id, chset;
				while (cursor.moveToNext()) {
					attachment = new Attachment();
					ct = cursor.getString(cursor.getColumnIndex("ct"));
					if ("application/vnd.wap.multipart.alternative".equals(contentType)) {
						if ("text/plain".equals(ct)) {
							data = cursor.getString(cursor.getColumnIndex("text"));
							chset = cursor.getInt(cursor.getColumnIndex("chset"));
							msg.textContent = decodeText(data.getBytes(), chset);
						} else if ("text/html".equals(ct)) {
							data = cursor.getString(cursor.getColumnIndex("text"));
							chset = cursor.getInt(cursor.getColumnIndex("chset"));
							msg.htmlContent = decodeText(data.getBytes(), chset);
						}
						continue;
					}
					if ("application/vnd.wap.multipart.related".equals(contentType)
							&& "text/plain".equals(ct) && msg.textContent == null) {
						data = cursor.getString(cursor.getColumnIndex("text"));
						msg.textContent = data;
						continue;
					}
					if ("application/vnd.wap.multipart.mixed".equals(contentType)
							&& "text/plain".equals(ct) && msg.textContent == null) {
						data = cursor.getString(cursor.getColumnIndex("text"));
						msg.textContent = data;
						continue;
					}

					InputStream stream = null;
					try {
						filePath = cursor.getString(cursor.getColumnIndex("_data"));
						id = cursor.getInt(cursor.getColumnIndex("_id"));
						Uri partUri = Uri.withAppendedPath(Uri.parse("content://mms/part"), String.valueOf(id));
						if (MimeTypeUtils.isTextContent(ct)) {
							// During a provider import the part is read through its content URI
							// instead of its _data path.
							if (flag) {
								filePath = partUri.toString();
							}

							loadPduFile(msg, ct, filePath, flag);
							continue;
						}

						attachment.mimeType = ct;
						str4 = cursor.getString(cursor.getColumnIndex("fn"));

						if (TextUtils.isEmpty(str4)) {
							str4 = cursor.getString(cursor.getColumnIndex("name"));
						}
						if (TextUtils.isEmpty(str4)) {
							str4 = cursor.getString(cursor.getColumnIndex("cl"));
						}
						String str3 = null;
						if (TextUtils.isEmpty(str4)) {
							str3 = MessageUtil.getUnnamedFileName(ct);
						} else {
							str3 = decodeFileName(str4);
							if (TextUtils.isEmpty(MessageUtil.getFileExtension(str3))) {
								str3 = str3 + MessageUtil.getExtensionForMimeType(ct);
							}
						}
						attachment.displayName = MessageUtil.shortenFileName(str3);

						// A text/plain attachment is written from its decoded text column; a null
						// text skips the part.
						if ("text/plain".equals(ct)) {
							data = cursor.getString(cursor.getColumnIndex("text"));
							if (data == null) {
								continue;
							}
							chset = cursor.getInt(cursor.getColumnIndex("chset"));
							str4 = decodeText(data.getBytes(), chset);
							stream = new ByteArrayInputStream(str4.getBytes());
						} else {
							if (flag) {
								stream = this.context.getContentResolver().openInputStream(partUri);
							} else {
								if (TextUtils.isEmpty(filePath)) {
									continue;
								}
								File file = new File(filePath);
								stream = new FileInputStream(file);
							}
						}
						AttachmentSaver.save(context, stream, attachment);
						msg.attachments.add(attachment);
						msg.flagAttachment = true;
					} catch (FileNotFoundException e) {
						Log.e("EmailProvider", "Failed to read the part data");
					} catch (IOException e) {
						Log.e("EmailProvider", "Failed to save the attachment data");
					} catch (AuthException e) {
						Log.e("EmailProvider", "Failed to save the attachment data");
					} finally {
						if (stream != null) {
							try {
								stream.close();
							} catch (IOException e) {
							}
						}
					}
				}
			} catch (SQLiteException e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		/**
		 * Parses a nested multipart/alternative body and takes its plain and HTML parts; a later
		 * part of the same type replaces an earlier one.
		 */
		private void parseTextParts(MessageDbWrapper message, byte[] data) {
			if (data == null || data.length == 0) {
				return;
			}
			ByteArrayInputStream localByteArrayInputStream = null;
			try {
				localByteArrayInputStream = new ByteArrayInputStream(data);
				PduBody localPduBody = PduParser.parse(localByteArrayInputStream);
				PduPart localPduPart;
				String str;
				int charset;
				for (int i = 0; i < localPduBody.getPartCount(); i++) {
					localPduPart = localPduBody.getPart(i);
					str = new String(localPduPart.getContentType());
					charset = localPduPart.getCharset();
					if ("text/plain".equals(str)) {
						message.textContent = decodeText(localPduPart.getData(), charset);
					} else if ("text/html".equals(str)) {
						message.htmlContent = decodeText(localPduPart.getData(), charset);
					}
				}
			} finally {
				try {
					if (localByteArrayInputStream != null) {
						localByteArrayInputStream.close();
					}
				} catch (IOException e) {
				}
			}
		}

		/**
		 * True when some other id in hashSet maps to the same member text as key.
		 */
		private boolean hasDuplicateEntry(HashMap<Long, String> hashMap, HashSet<Long> hashSet, long key) {
			String value = hashMap.get(Long.valueOf(key));
			for (long key1 : hashSet) {
				if (key1 != key) {
					boolean flag = TextUtils.equals(value, hashMap.get(Long.valueOf(key1)));
					if (flag)
						return true;
				}
			}
			return false;
		}

		/**
		 * An error type of 10 or more in the pending table counts as a failed send. The table is
		 * read once per import into pendingErrorTypes.
		 */
		private boolean isSendFailed(long messageId) {
			if (pendingErrorTypes == null) {
				pendingErrorTypes = new HashMap<Long, Integer>();
				Cursor cursor1 = context.getContentResolver().query(Uri.parse("content://mms-sms/pending?protocol=mms"),
						null, null, null, null);
				if (cursor1 != null) {
					try {
						while (cursor1.moveToNext()) {
							long msgId = cursor1.getLong(cursor1.getColumnIndex("msg_id"));
							int errType = cursor1.getInt(cursor1.getColumnIndex("err_type"));
							pendingErrorTypes.put(msgId, errType);
						}
					} catch (Exception e) {
						Log.e("EmailProvider", e.getMessage());
					} finally {
						cursor1.close();
					}
				}
			}
			Integer errType = pendingErrorTypes.get(messageId);
			if (errType != null && errType.intValue() >= 10) {
				return true;
			}
			return false;
		}

		/**
		 * Fills the text and HTML from columns 3 and 2 of the message's Body row, and the sender
		 * from its address of type 0, for use in duplicate matching.
		 */
		private void loadBodyAndSender(SQLiteDatabase db, MessageDbWrapper message) {
			Cursor cursor1 = null;
			Cursor cursor2 = null;
			try {
				cursor1 = db.query("Body", MailContract.Body.columns, "body_messageKey=" + message.recordId, null,
						null, null, null);
				if (cursor1 != null && cursor1.moveToNext()) {
					message.textContent = cursor1.getString(3);
					message.htmlContent = cursor1.getString(2);
				}
				cursor2 = queryCanonicalAddresses(db, MailContract.Address.columns, "msg_id=" + message.recordId
						+ " AND " + "address_type" + "=0", null, null);
				if (cursor2 != null && cursor2.moveToNext()) {
					message.primaryPart = new MessageAddress();
					message.primaryPart.readFromCursor(cursor2);
				}
			} finally {
				if (cursor2 != null) {
					cursor2.close();
				}
				if (cursor1 != null) {
					cursor1.close();
				}
			}
		}

		/**
		 * Marks the regroup as interrupted in preferences before starting, and finishRegroup
		 * clears the mark. A run cut short is therefore seen by the next run, which then forces
		 * the thread and group merge steps once addresses have changed. Duplicate canonical
		 * addresses are merged first, then duplicate threads and groups.
		 */
		private void regroupThreads(SQLiteDatabase db) {
			if (this.aborted)
				return;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			boolean interrupted = pref.getBoolean("is_regroup_interrupt", false);
			pref.edit().putBoolean("is_regroup_interrupt", true).commit();

			ArrayList<CompositeKey> o = queryCompositeKeys(db);
			ArrayList<CompositeKey> removed = new ArrayList<CompositeKey>();
			ArrayList<GroupAddressPair> groupchg = queryGroupAddressPairs(db);
			ArrayList<Long> rechk = new ArrayList<Long>();

			boolean changed = mergeDuplicateAddresses(db, o, removed, groupchg, rechk);

			if (this.aborted)
				return;

			if (changed) {
				if (removed.size() > 0 || interrupted) {
					mergeDuplicateThreads(db, o);
				}
				if (rechk.size() > 0 || interrupted) {
					removeEmptyGroups(db, groupchg, rechk, interrupted);
				}
			}

			ArrayList<CompositeKey> added = queryCompositeKeys(db);
			// The thread list is read again and merged again when it is longer than the list kept
			// in o after the earlier merges.
			if (added.size() > o.size())
			{
				mergeDuplicateThreads(db, added);
			}

			if (this.aborted)
				return;
			finishRegroup(true);
		}

		/**
		 * Writes only the fields the wrapper carries; a sourceMessageKey of 0 counts as absent.
		 */
		private void insertBody2(SQLiteDatabase db, MessageDbWrapper message, long messageId) {
			ContentValues body = new ContentValues();
			String textContent = message.textContent;
			String htmlContent = message.htmlContent;
			String textReply = message.textReply;
			String htmlReply = message.htmlReply;
			long sourceMessageKey = message.sourceMessageKey;
			String introText = message.introText;

			if (textContent != null) {
				body.put("textContent", textContent);
			}
			if (htmlContent != null) {
				body.put("htmlContent", htmlContent);
			}
			if (textReply != null) {
				body.put("textReply", textReply);
			}
			if (htmlReply != null) {
				body.put("htmlReply", htmlReply);
			}
			if (sourceMessageKey != 0) {
				body.put("sourceMessageKey", Long.valueOf(sourceMessageKey));
			}
			if (introText != null) {
				body.put("introText", introText);
			}
			body.put("body_messageKey", Long.valueOf(messageId));
			db.insert("Body", "", body);
		}

        /**
         * Restore callback. Each message not already present gets a thread, a Message row, a body
         * and its addresses, plus attachments for types other than 2. finishRestore refreshes
         * snippets and threads and notifies CONTENT_URI.
         */
        public void importMessagesFromFile(final SQLiteDatabase db, File file, boolean flag) {
            new RestoreHelper(this.context).restoreFromFile(this.context, new RestoreHelper.RestoreCallback() {
                private ArrayList<MessageDbWrapper> importedMessages;

                @Override
                public void updateValues(ContentValues values) {
                    db.insert("DeliveryReport", "", values);
                }

                @Override
                public void setMessages(ArrayList<MessageDbWrapper> messages) {
                    importedMessages = messages;
                }

                @Override
                public Uri insertMessage(MessageDbWrapper wrapper) {
                    // Skip messages that were already imported.
                    if (MessageUtil.findMatchingMessageIndexStrict(DatabaseHelper.this.context, importedMessages, wrapper) != -1) {
                        return null;
                    }
                    DatabaseHelper.this.assignThreadId(db, wrapper);
                    long messageId = DatabaseHelper.this.insertWrappedMessage(db, wrapper);
                    DatabaseHelper.this.insertBody2(db, wrapper, messageId);
                    if (wrapper.msgType == 2) {
                        DatabaseHelper.this.insertMessage(db, wrapper.primaryPart, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.inlineParts, messageId);
                    } else {
                        ArrayList<Attachment> attachments = wrapper.attachments;
                        if (attachments != null) {
                            DatabaseHelper.this.insertAttachments(db, attachments, messageId);
                        }
                        DatabaseHelper.this.insertMessage(db, wrapper.primaryPart, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.inlineParts, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.relatedParts, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.mixedParts, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.otherParts, messageId);
                    }
                    if (importedMessages != null) {
                        importedMessages.add(wrapper);
                    }
                    return ContentUris.withAppendedId(MailContract.Message2.allMessageUri, messageId);
                }

                @Override
                public void finishRestore() {
                    EmailProvider.this.updateAfterImport(db);
                    DatabaseHelper.this.context.getContentResolver().notifyChange(EmailProvider.CONTENT_URI, null);
                }
            }, file, flag);
        }

        /**
         * Table order matters: Folder comes before Rules and the default rule, Message before Body
         * and Address, and MailGroup and CanonicalAddress before GroupAddressMap. A fresh database
         * needs no regrouping, so the finished flag is set.
         */
        @Override
        public void onCreate(SQLiteDatabase database) {
            EmailProvider.createMessageTable(database);
            EmailProvider.createBodyTable(database);
            EmailProvider.createAttachmentTable(database);
            EmailProvider.createServerStorageTable(database);
            EmailProvider.createAddressTable(database);
            EmailProvider.createRecentRecipientTable(database);
            EmailProvider.createRecentPictogramsTable(database);
            EmailProvider.createFolderTable(database);
            EmailProvider.insertDefaultFolders(database);
            EmailProvider.createRulesTable(database);
            EmailProvider.insertDefaultRules(database);
            EmailProvider.createThreadsTable(database);
            EmailProvider.createCanonicalAddressTable(database);
            EmailProvider.createDeliveryReportTable(database);
            EmailProvider.createTemplateTable(database);
            EmailProvider.createMailGroupTable(database);
            EmailProvider.createGroupAddressMapTable(database);
            EmailProvider.createIndividualRingtoneTable(database);
            EmailProvider.createMyEmojiTable(database);
            EmailProvider.createDecorePictureTable(database);
            EmailProvider.createSecretAddressTable(database);
            EmailProvider.createThreadTriggers(database);
            EmailProvider.this.initIfNeeded(0);
            setRegroupThreadFlag(true);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
        }

        /**
         * The cases fall through, so a database at version 38 runs every step from 38 up to 44 in
         * order, each step stopping early when newVersion is not beyond it. Old versions outside
         * 38 to 45 drop every table and recreate the schema. After the steps, folder unread counts
         * are rebuilt only when newVersion is above 45.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            switch (oldVersion) {
                case 38:
                    if (newVersion<=38) {
                        break;
                    }
                    createIndexes(database);
                case 39:
                    if (newVersion<=39) {
                        break;
                    }
                    upgradeToHasDraft(database);
                case 40:
                    if (newVersion<=40) {
                        break;
                    }
                    clearFolderIds(database);
                case 41:
                    if (newVersion<=41) {
                        break;
                    }
                    updateSnippets(database);
                case 42:
                    if (newVersion<=42) {
                        break;
                    }
                    upgradeMessageNewArrived(database);
                case 43:
                    if (newVersion<=43) {
                        break;
                    }
                    // Threads are fully refreshed right away only when the upgrade starts at
                    // version 43.
                    applyUpgrade(database, oldVersion == 43);
                case 44:
                    if (newVersion<=44) {
                        break;
                    }
                    migrateLegacyData(database);
                    break;
                case 45:
                    break;
                default:
                    Log.e("EmailProvider", "Destroying all old data.");
                    dropAllTables(database);
                    onCreate(database);
                    return;
            }
            if (newVersion<=45) {
                return;
            }
            EmailProvider.this.refreshFolderUnread(database, ALL_CHANGED);
        }

        /**
         * Unregisters first, so a repeat call does not register twice; when
         * MessageUtil.isAndroid14OrLater holds, an extra flags argument is passed.
         */
        void registerImportReceiver() {
            unregisterImportReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_STOP");
            intentFilter.addAction("jp.norvemex.mb.mail.proficer.PREINSTALL_IMPORT_MESSAGE_FROM_STD_MSG_APP_CANCEL");
            if (MessageUtil.isAndroid14OrLater()) {
                this.context.registerReceiver(importReceiver, intentFilter, null, null, 4);
            } else {
                this.context.registerReceiver(importReceiver, intentFilter, null, null);
            }
        }

        void unregisterImportReceiver() {
            if (importReceiver != null) {
                try {
                    this.context.unregisterReceiver(importReceiver);
                } catch (IllegalArgumentException illegalArgumentException) {
                }
            }
        }

        void registerCopyReceiver() {
            unregisterCopyReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("jp.norvemex.mb.mail.provider.PREINSTALL_COPY_OLD_DATA_STOP");
            if (MessageUtil.isAndroid14OrLater()) {
                this.context.registerReceiver(copyStopReceiver, intentFilter, null, null, 4);
            } else {
                this.context.registerReceiver(copyStopReceiver, intentFilter, null, null);
            }
        }

        void unregisterCopyReceiver() {
            if (copyStopReceiver != null) {
                try {
                    this.context.unregisterReceiver(copyStopReceiver);
                } catch (IllegalArgumentException illegalArgumentException) {
                }
            }
        }

        /**
         * SMS snippets (msg_type 2) are the first 200 characters of the body text; MMS snippets
         * (msg_type 1) are the first 200 characters of the subject. Messages of other types, and
         * SMS without a body, get null.
         */
        void updateSnippets(SQLiteDatabase database) {
            database.execSQL("update Message set snippet= (select snippet from  " + (" (select substr(textContent, 1, 200) as snippet from Body join Message as A " + "      on body_messageKey=A._id where A.msg_type=2 and Message._id=A._id" + "    union select substr(subject, 1, 200) as snippet from Message as B " + "      where B.msg_type=1 and Message._id=B._id)" + ")"));
        }

        /**
         * Same callback as importMessagesFromFile, but the backup is read through a content Uri.
         */
        public void importMessagesFromUri(final SQLiteDatabase db, Uri uri, boolean flag) {
            new RestoreHelper(this.context).restoreFromUri(this.context, new RestoreHelper.RestoreCallback() {
                private ArrayList<MessageDbWrapper> importedMessages;

                @Override
                public void updateValues(ContentValues values) {
                    db.insert("DeliveryReport", "", values);
                }

                @Override
                public void setMessages(ArrayList<MessageDbWrapper> messages) {
                    importedMessages = messages;
                }

                @Override
                public Uri insertMessage(MessageDbWrapper wrapper) {
                    // Skip messages that were already imported.
                    if (MessageUtil.findMatchingMessageIndexStrict(DatabaseHelper.this.context, importedMessages, wrapper) != -1) {
                        return null;
                    }
                    DatabaseHelper.this.assignThreadId(db, wrapper);
                    long messageId = DatabaseHelper.this.insertWrappedMessage(db, wrapper);
                    DatabaseHelper.this.insertBody2(db, wrapper, messageId);
                    if (wrapper.msgType == 2) {
                        DatabaseHelper.this.insertMessage(db, wrapper.primaryPart, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.inlineParts, messageId);
                    } else {
                        ArrayList<Attachment> attachments = wrapper.attachments;
                        if (attachments != null) {
                            DatabaseHelper.this.insertAttachments(db, attachments, messageId);
                        }
                        DatabaseHelper.this.insertMessage(db, wrapper.primaryPart, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.inlineParts, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.relatedParts, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.mixedParts, messageId);
                        DatabaseHelper.this.insertMessages(db, wrapper.otherParts, messageId);
                    }
                    if (importedMessages != null) {
                        importedMessages.add(wrapper);
                    }
                    return ContentUris.withAppendedId(MailContract.Message2.allMessageUri, messageId);
                }

                @Override
                public void finishRestore() {
                    EmailProvider.this.updateAfterImport(db);
                    DatabaseHelper.this.context.getContentResolver().notifyChange(EmailProvider.CONTENT_URI, null);
                }
            }, uri, flag);
        }

        // The schema steps of onUpgrade, one per old version; each brings the tables one version on.
        private void upgradeToHasDraft(SQLiteDatabase db) {
            db.execSQL(EmailProvider.buildAddColumnSql("Threads", "has_draft", "INTEGER DEFAULT 0"));
        }

        // Messages of folders that no longer exist go back to the inbox.
        private void clearFolderIds(SQLiteDatabase db) {
            ContentValues values = new ContentValues(1);
            values.put("folderId", -1);
            db.update("Message", values, "folderId NOT IN (SELECT _id FROM Folder)", null);
        }

        private void upgradeMessageNewArrived(SQLiteDatabase db) {
            db.execSQL(EmailProvider.buildAddColumnSql("Message", "flagNewArrived", "INTEGER DEFAULT 0"));
            db.execSQL(EmailProvider.createIndexSql("Message", "flagNewArrived"));
        }

        // Adds the secret, address and status columns; refreshThreads recomputes every thread.
        private void applyUpgrade(SQLiteDatabase db, boolean refreshThreads) {
            addFlagColumns(db);
            addRealDisplayName(db);
            addRealAddress(db);
            addRealAddressToGroupMap(db);
            EmailProvider.createSecretAddressTable(db);
            upgradeThreadsStatus(db);
            if (refreshThreads) {
                EmailProvider.this.refreshThreadsAfterUpgrade(db);
            }
        }

        // Gives the rows written by older versions the types the current code reads.
        private void migrateLegacyData(SQLiteDatabase db) {
            updateFolderTypes(db);
            updateCanonicalAddressTypes(db);
            updateRecentRecipientTypes(db);
        }

        private void finishRegroup(boolean finished) {
            // Clears the interrupt mark and stores the finished state.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_regroup_interrupt", false).commit();
            setRegroupThreadFlag(finished);
        }

        /**
         * The messages of one msg_type already stored, with body and sender, for the duplicate
         * checks of an import.
         */
        private ArrayList<MessageDbWrapper> loadMessagesOfType(SQLiteDatabase db, int msgType) {
            ArrayList<MessageDbWrapper> list = new ArrayList<MessageDbWrapper>();
            Cursor cursor = db.query("Message", MailContract.Message2.messageColumns, "msg_type=?",
                    new String[] {String.valueOf(msgType)}, null, null, null);
            if (cursor == null) {
                return list;
            }
            try {
                while (cursor.moveToNext()) {
                    MessageDbWrapper message = new MessageDbWrapper().readFromCursor(cursor);
                    loadBodyAndSender(db, message);
                    list.add(message);
                }
            } finally {
                cursor.close();
            }
            return list;
        }

        /**
         * The From address (type 137) of an MMS, from the platform provider when database is
         * null, otherwise from the addr table of the old database.
         */
        private String getSenderAddress(SQLiteDatabase database, long pduId) {
            String[] args = {String.valueOf(pduId)};
            Cursor cursor = database == null
                    ? this.context.getContentResolver().query(Uri.parse("content://mms/" + pduId + "/addr"), new String[] {"address"}, "type=137", null, null)
                    : database.query("addr", new String[] {"address"}, "msg_id=? AND type=137", args, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }

        // The Address row of message messageId that holds recipient, or -1.
        private long queryAddressId(SQLiteDatabase db, long messageId, String recipient) {
            // Tries an exact text match first, then, for phone numbers, AddressUtil.isSameNumber;
            // the first matching row wins.
            Cursor cursor = db.query("Address", new String[] {"_id", "real_address"}, "msg_id=?",
                    new String[] {String.valueOf(messageId)}, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    String address = cursor.getString(1);
                    if (TextUtils.equals(address, recipient) || (AddressUtil.isPhoneNumber(recipient)
                            && AddressUtil.isPhoneNumber(address) && AddressUtil.isSameNumber(address, recipient))) {
                        return cursor.getLong(0);
                    }
                }
            } finally {
                cursor.close();
            }
            return -1;
        }

        private ArrayList<AddressKey> loadCanonicalAddresses(SQLiteDatabase db) {
            ArrayList<AddressKey> keys = new ArrayList<AddressKey>();
            // Sorted by _id, so the earlier, lower id survives a merge in mergeDuplicateAddresses.
            Cursor cursor = db.query("CanonicalAddress", new String[] {"_id", "address"}, null, null, null, null, "_id");
            try {
                while (cursor.moveToNext()) {
                    AddressKey key = new AddressKey();
                    key.addressId = cursor.getLong(0);
                    key.address = cursor.getString(1);
                    keys.add(key);
                }
            } finally {
                cursor.close();
            }
            return keys;
        }

        // One key per thread: its recipient ids and its type.
        private ArrayList<CompositeKey> queryCompositeKeys(SQLiteDatabase db) {
            ArrayList<CompositeKey> keys = new ArrayList<CompositeKey>();
            // Sorted by _id, so mergeDuplicateThreads keeps the lowest thread id among duplicates.
            Cursor cursor = db.query("Threads", new String[] {"_id", "recipient_ids", "thread_type"}, null, null, null, null, "_id");
            try {
                while (cursor.moveToNext()) {
                    CompositeKey key = new CompositeKey();
                    key.threadId = cursor.getLong(0);
                    key.address = cursor.getString(1);
                    key.groupType = cursor.getInt(2);
                    keys.add(key);
                }
            } finally {
                cursor.close();
            }
            return keys;
        }

        private ArrayList<GroupAddressPair> queryGroupAddressPairs(SQLiteDatabase db) {
            ArrayList<GroupAddressPair> pairs = new ArrayList<GroupAddressPair>();
            // A snapshot of memberships, updated in memory by updateGroupAddressMap as merges
            // happen.
            Cursor cursor = db.query("GroupAddressMap", new String[] {"group_id", "address_id"}, null, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    GroupAddressPair pair = new GroupAddressPair();
                    pair.first = cursor.getLong(0);
                    pair.addressId = cursor.getLong(1);
                    pairs.add(pair);
                }
            } finally {
                cursor.close();
            }
            return pairs;
        }

        private HashSet<Long> collectGroupIds(ArrayList<GroupAddressPair> gap) {
            HashSet<Long> ids = new HashSet<Long>();
            for (GroupAddressPair pair : gap) {
                ids.add(pair.first);
            }
            return ids;
        }

        // Each group's member address ids as one sorted string, so groups with equal members match.
        private HashMap<Long, String> mapAddressesByThread(HashSet<Long> groupIds, ArrayList<GroupAddressPair> gap) {
            HashMap<Long, String> map = new HashMap<Long, String>();
            for (Long groupId : groupIds) {
                HashSet<Long> members = new HashSet<Long>();
                for (GroupAddressPair pair : gap) {
                    if (pair.first == groupId) {
                        members.add(pair.addressId);
                    }
                }
                map.put(groupId, EmailProvider.this.joinIds(members));
            }
            return map;
        }

        // The recipient_ids text of a thread ("7 15 42") as a set of ids.
        private HashSet<Long> parseIdSet(String ids) {
            HashSet<Long> set = new HashSet<Long>();
            if (!TextUtils.isEmpty(ids)) {
                // Splits on runs of spaces after trimming; a non-numeric part throws
                // NumberFormatException.
                for (String id : ids.trim().split(" +")) {
                    set.add(Long.parseLong(id));
                }
            }
            return set;
        }

        private String buildInClause(Set<Long> ids) {
            // For example, {15, 7} gives " IN (7,15)".
            return " IN (" + EmailProvider.this.joinIds(ids).replace(' ', ',') + ")";
        }

        private String getFolderNameOrDefault(String name, int index) {
            // A nameless folder gets the default name formatted with its index.
            return TextUtils.isEmpty(name) ? this.context.getString(R.string.default_folder_name, index) : name;
        }

        /**
         * The recipients of an outgoing SMS are those of its thread: from the platform provider
         * when database is null, otherwise from the threads and canonical_addresses tables.
         */
        private void addRecipientsTo(MessageDbWrapper model, SQLiteDatabase database, long threadId) {
            String[] args = {String.valueOf(threadId)};
            Cursor cursor = database == null
                    ? this.context.getContentResolver().query(Uri.parse("content://mms-sms/conversations?simple=true"), new String[] {"recipient_ids"}, "_id=?", args, null)
                    : database.query("threads", new String[] {"recipient_ids"}, "_id=?", args, null, null, null);
            if (cursor == null) {
                return;
            }
            HashSet<Long> ids;
            try {
                // A missing thread row gives no recipients; empty canonical addresses are skipped
                // below.
                ids = cursor.moveToFirst() ? parseIdSet(cursor.getString(0)) : new HashSet<Long>();
            } finally {
                cursor.close();
            }
            for (Long id : ids) {
                Cursor address = database == null
                        ? this.context.getContentResolver().query(Uri.parse("content://mms-sms/canonical-address/" + id), new String[] {"address"}, null, null, null)
                        : database.query("canonical_addresses", new String[] {"address"}, "_id=?", new String[] {String.valueOf(id)}, null, null, null);
                if (address == null) {
                    continue;
                }
                try {
                    if (address.moveToFirst() && !TextUtils.isEmpty(address.getString(0))) {
                        MessageAddress to = new MessageAddress();
                        to.addressType = 1;
                        to.resolveAddress(address.getString(0));
                        model.inlineParts.add(to);
                    }
                } finally {
                    address.close();
                }
            }
        }

        // MMS text stored as a Java string of raw bytes (one char per byte) back to those bytes.
        private byte[] toIso88591Bytes(String text) {
            // null becomes an empty array.
            return text == null ? new byte[0] : text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        }

        // Decodes MMS text by its charset number (IANA MIBenum); 0 and unknown numbers as UTF-8.
        private String decodeText(byte[] data, int charset) {
            if (data == null) {
                return null;
            }
            String name;
            switch (charset) {
                case 3: name = "US-ASCII"; break;
                case 4: name = "ISO-8859-1"; break;
                case 17: name = "Shift_JIS"; break;
                case 18: name = "EUC-JP"; break;
                case 39: name = "ISO-2022-JP"; break;
                case 1000: name = "UTF-16BE"; break;
                case 1015: name = "UTF-16"; break;
                default: name = "UTF-8"; break;
            }
            try {
                return new String(data, name);
            } catch (java.io.UnsupportedEncodingException e) {
                // An encoding the runtime does not support falls back to the platform default
                // charset.
                return new String(data);
            }
        }

        // Part names may be MIME encoded-words (=?charset?B?...?=) and may keep a stray quote.
        private String decodeFileName(String name) {
            try {
                // MimeUtility.decodeText returns text without encoded-words unchanged.
                name = javax.mail.internet.MimeUtility.decodeText(name);
            } catch (java.io.UnsupportedEncodingException e) {
                Log.e("EmailProvider", "Cannot decode the file name");
            }
            return stripLeadingQuote(name);
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
