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
import v4.ThreadUris;
import java.util.HashMap;

/**
 * Content provider for the "decoremail" authority. URI codes are grouped by table in blocks of
 * 4096, so 4096 starts the attachment codes, 8192 the body codes and 16384 (4 × 4096) the address
 * codes. Message codes stay below 4096. Every code must be unique because all paths share one
 * UriMatcher.
 */
public class EmailProvider extends ContentProvider {
    /**
     * Every flag is true, so applyChangeFlags runs every recompute statement. This one static
     * instance is shared and its fields are not final, so it must never be modified.
     */
    private static final ChangeFlags ALL_CHANGED = new ChangeFlags( true, null );
    private SQLiteDatabase database;
    /**
     * Set to true when a restore starts. It is cleared again only when the restore finishes, right
     * before initIfNeeded(0) is called.
     */
    private boolean initialized = false;

    /**
     * Receives the restore start and finish broadcasts.
     */
    private final BroadcastReceiver restoreReceiver = new BroadcastReceiver() {
        // The anonymous receiver writes the outer class's private field, which needs a synthetic
        // accessor. This annotation silences the warning about it.
        @SuppressWarnings("synthetic-access")
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action can be null. Calling equals on the constant handles that, and any other
            // action is ignored.
            final String action = intent.getAction();
            // The start and finish broadcasts must arrive in pairs. A start with no finish leaves
            // initialized set to true.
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
    private static final int MESSAGE_ALL_SECURITY = 1;
    private static final int MESSAGE_ALL_ID = 2;
    private static final int MESSAGE_ALL_FOLDER = 3;
    private static final int MESSAGE_ALL_SECURITY_FOLDER = 4;
    private static final int MESSAGE_ALL_LIST = 5;
    private static final int MESSAGE_ALL_SECURITY_LIST = 6;
    private static final int MESSAGE_ALL_THREAD_LOADMSG = 7;
    private static final int MESSAGE_ALL_LIST_FOR_RULE = 8;
    /**
     * This is 24 rather than the next free number because 16–23 are taken by the EXTAPP codes
     * declared below.
     */
    private static final int MESSAGE_ID = 24;
    private static final int MESSAGE_ALL_THREAD = 9;
    private static final int MESSAGE_ALL_SECURITY_THREAD = 10;
    private static final int UPDATE_LOADING_END_THREAD_SECURITY = 11;
    private static final int REGROUP_THREAD = 12;
    private static final int RESTORE_MESSAGES = 13;
    private static final int MIGRATE_DATABASE = 14;
    private static final int IMPORT_MESSAGES = 15;

    private static final int ATTACHMENT_ALL = 4096;
    /**
     * This value is declared out of order. 4097–4101 are already in use, so 4102 is the next free
     * value in the attachment block.
     */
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
     * The SMS block starts at 77824 (19 × 4096). The ICC codes below continue this same block at
     * 77827–77829.
     */
    private static final int SMS_PATH_ALL = 77824;
    private static final int SMS_PATH_QUEUED = 77825;
    private static final int SMS_PATH_FIRST_QUEUED = 77826;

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
     * This authority must match the one passed to every addURI call.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://decoremail");

    private static final int EXTAPP_MESSAGE_ALL = 16;
    private static final int EXTAPP_MESSAGE_ALL_SECU = 17;
    private static final int EXTAPP_MESSAGE_ID_ALL = 18;
    private static final int EXTAPP_MESSAGE_ID_ALL_SECU = 19;
    private static final int EXTAPP_ADDRESS_ID_ALL = 20;
    private static final int EXTAPP_ADDRESS_ID_ALL_SECU = 21;
    private static final int EXTAPP_ATTACHMENT_ALL_ID_ALL = 22;
    private static final int EXTAPP_ATTACHMENT_ALL_ID_ALL_SECU = 23;

    private static HashMap<Long, Integer> pendingErrorTypes = null;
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
     * Paths that were never registered match as NO_MATCH (-1). "#" matches a single segment of
     * digits only and "*" matches any single segment. So a literal such as "message-all/folder"
     * can never be caught by "message-all/#".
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
        // The thread id is the final numeric segment.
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
        // This is separate from "message-all/#". The two paths resolve to different codes.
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
        // A numeric thread id must be followed by exactly one more segment of any text.
        URI_MATCHER.addURI("decoremail", "address/thread/#/*", ADDRESS_BY_THREAD);

        /** *RECENT-RECIPIENTS* */
        URI_MATCHER.addURI("decoremail", "recent-recipients", RECENT_RECIPIENTS);
        URI_MATCHER.addURI("decoremail", "recent-recipients-security", RECENT_RECIPIENTS_SECURITY);
        URI_MATCHER.addURI("decoremail", "refresh-recent-recipients", REFRESH_RECIPIENTS);

        /** *FOLDER* */
        URI_MATCHER.addURI("decoremail", "folder", FOLDER_PATH_ALL);
        // "*" accepts any single segment, including non-numeric ids. "folder" without a trailing
        // segment matches only the code above.
        URI_MATCHER.addURI("decoremail", "folder/*", FOLDER_PATH_ALL_ID);

        /** *THREAD* */
        URI_MATCHER.addURI("decoremail", "thread", THREAD_PATH_ALL);
        URI_MATCHER.addURI("decoremail", "thread-security", THREAD_PATH_ALL_SECURITY);
        URI_MATCHER.addURI("decoremail", "thread/#", THREAD_PATH_ALL_ID);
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

    private static final String[] ADDRESS_COLUMNS = new String[] {
            "_id",
            "address"
    };

    public static final Uri ICC_URI = Uri.parse("content://decoremail/icc");
    public static final Uri ICC_ADDRESS_URI = Uri.parse("content://decoremail/icc/address");

    /**
     * These maps translate the column names a client asks for into SQL expressions for
     * SQLiteQueryBuilder. A requested column that is not a key in the map is rejected with
     * IllegalArgumentException, unless it carries its own " AS " alias. With a null projection,
     * every mapped expression except "_count" is selected.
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
        // "_id", "flagSecret" and "msg_type" are qualified with the table name. Other joined
        // tables carry columns with the same names, and an unqualified name would be ambiguous.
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
        // Returned text is capped at 512000 characters so that a single row stays bounded in size.
        // Longer content is silently truncated.
        messageProjectionMap.put("textContent", "substr(textContent, 1, 512000) as textContent");
        messageProjectionMap.put("htmlContent", "substr(htmlContent, 1, 512000) as htmlContent");
        messageProjectionMap.put("syncServerId", "syncServerId");
        // Requesting "_count" adds count(*), which collapses the result into one aggregate row
        // unless the query is grouped.
        messageProjectionMap.put("_count", "count(*) as _count");
        messageProjectionMap.put("Address.address_type", "Address.address_type");
        messageProjectionMap.put("Address._id", "Address._id");
        // "address_type" and "Address.address_type" both resolve to the same qualified column.
        messageProjectionMap.put("address_type", "Address.address_type");
        messageProjectionMap.put("address_id", "address_id");
        messageProjectionMap.put("msg_id", "msg_id");
        messageProjectionMap.put("real_address", "real_address");
        messageProjectionMap.put("address", "address");
        messageProjectionMap.put("real_display_name", "real_display_name");

        threadProjectionMap = new HashMap<>();
        threadProjectionMap.put("_id", "Message._id");
        threadProjectionMap.put("threadId", "Message.threadId");
        threadProjectionMap.put("folderId", "Message.folderId");
        threadProjectionMap.put("timeStamp", "Message.timeStamp");
        threadProjectionMap.put("date", "date");
        threadProjectionMap.put("recipient_ids", "recipient_ids");

        bodyProjectionMap = new HashMap<>();
        bodyProjectionMap.put("_id", "_id");
        bodyProjectionMap.put("body_messageKey", "body_messageKey");
        bodyProjectionMap.put("textContent", "substr(textContent, 1, 512000) as textContent");
        bodyProjectionMap.put("htmlContent", "substr(htmlContent, 1, 512000) as htmlContent");
        bodyProjectionMap.put("textReply", "substr(textReply, 1, 512000) as textReply");
        bodyProjectionMap.put("htmlReply", "substr(htmlReply, 1, 512000) as htmlReply");
        bodyProjectionMap.put("sourceMessageKey", "sourceMessageKey");
        bodyProjectionMap.put("introText", "introText");

        extAppMessageProjectionMap = new HashMap<>();
        // External callers see only "ref_"-prefixed names. Asking for a raw column name such as
        // "subject" fails because it is not a key here.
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

        addressProjectionMap = new HashMap<>();
        addressProjectionMap.put("ref_id", "Address._id AS ref_id");
        addressProjectionMap.put("ref_displayName", "real_display_name AS ref_displayName");
        addressProjectionMap.put("ref_contactId", "contact_id AS ref_contactId");
        addressProjectionMap.put("ref_addressType", "address_type AS ref_addressType");
        addressProjectionMap.put("ref_address", "real_address AS ref_address");
        addressProjectionMap.put("ref_flagSecret", "flagSecret AS ref_flagSecret");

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

        folderProjectionMap = new HashMap<>();
        folderProjectionMap.put("_id", "_id");
        folderProjectionMap.put("_count", "_count");
        // These values are derived at query time. With _count 10 and _secretCount 3,
        // _nonSecretCount is 7. With _readCount 4, unreadCount is 6.
        folderProjectionMap.put("_nonSecretCount", "(_count - _secretCount) as _nonSecretCount");
        folderProjectionMap.put("unreadCount", "(_count - _readCount) as unreadCount");
        folderProjectionMap.put("_unreadNonSecretCount", "_unreadNonSecretCount");
        folderProjectionMap.put("folderName", "folderName");
        folderProjectionMap.put("folderType", "folderType");
        folderProjectionMap.put("folderId", "folderId");

        recipientProjectionMap = new HashMap<>();
        // "_count" is an aggregate here too. Selecting it together with per-row columns yields a
        // single row.
        recipientProjectionMap.put("_count", "count(*) as _count");
        recipientProjectionMap.put("_id", "_id");
        recipientProjectionMap.put("unreadCount", "unreadCount");
        recipientProjectionMap.put("sortOrder", "sortOrder");
        recipientProjectionMap.put("folderName", "folderName");
        recipientProjectionMap.put("folderType", "folderType");

        addressProjectionMap2 = new HashMap<>();
        addressProjectionMap2.put("_id", "Address._id");
        addressProjectionMap2.put("contact_id", "contact_id");
        addressProjectionMap2.put("real_display_name", "real_display_name");
        addressProjectionMap2.put("msg_id", "msg_id");
        addressProjectionMap2.put("address_type", "address_type");
        addressProjectionMap2.put("real_address", "real_address");
        addressProjectionMap2.put("address", "address");
        addressProjectionMap2.put("flagSecret", "flagSecret");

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

        canonicalProjectionMap = new HashMap<>();
        canonicalProjectionMap.put("_id", "GroupAddressMap._id");
        canonicalProjectionMap.put("group_id", "group_id");
        canonicalProjectionMap.put("address_id", "address_id");
        canonicalProjectionMap.put("real_address", "real_address");
        canonicalProjectionMap.put("address", "address");
        canonicalProjectionMap.put("flagSecret", "flagSecret");

        groupProjectionMap = new HashMap<>();
        groupProjectionMap.put("flagSecret", "flagSecret");
        groupProjectionMap.put("name", "name");
        groupProjectionMap.put("_id", "_id");
    }

    /**
     * Records which derived data (folder unread counts, thread read, attachment, status and
     * message counts) must be recomputed after a write.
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
         * When isAll is true, every flag is set regardless of values. Otherwise a flag is set when
         * its key is present in values, even if the value is null or unchanged. With values null
         * and isAll false, every flag stays false and applyChangeFlags does nothing. Example:
         * values holding only "flagRead" sets readChanged alone, so only the folder unread count
         * and the thread read flag are recomputed.
         */
        ChangeFlags(boolean isAll, final ContentValues values) {
            this.readChanged = isAll;
            this.folderChanged = isAll;
            this.threadChanged = isAll;
            this.snippetChanged = isAll;
            this.timeStampChanged = isAll;
            this.attachmentChanged = isAll;
            this.statusChanged = isAll;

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

    /**
     * The cascade removes a report when its Address row is deleted, but only while SQLite foreign
     * key enforcement is on for the connection. A report whose status has not been set starts at
     * -1.
     */
    static void createDeliveryReportTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE  DeliveryReport (_id"
                + " INTEGER PRIMARY KEY,address_id INTEGER references Address"
                + " ( _id )" + " on delete cascade " + ",deliveryReportStatus"
                + " INTEGER default -1" + ",deliveryTime INTEGER" + ");");
        database.execSQL(
            createIndexSql("DeliveryReport", "address_id"));
    }

    /**
     * Both merges run in one transaction, so either both are applied or neither is. The automatic
     * delete runs after the commit, outside that transaction.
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
        // allSecurityMessageUri is skipped only when the change is secret-only and SecretManager
        // reports secrets as blocked. The two URIs at the end are notified on every call.
        if (!security || !SecretManager.isSecretBlocked() ) {
            getContext().getContentResolver().notifyChange(MailContract.Messages.allSecurityMessageUri, null);
        }
        if (!security) {
            getContext().getContentResolver().notifyChange(MailContract.Messages.allMessageUri, null);
            getContext().getContentResolver().notifyChange(ThreadUris.threadUri, null);
        }
        getContext().getContentResolver().notifyChange(MailContract.Messages.securityMessageUri, null);
        getContext().getContentResolver().notifyChange(ThreadUris.securityThreadUri, null);
    }

    /**
     * Deleting a MailGroup or CanonicalAddress row cascades to its mappings, given foreign key
     * enforcement. Only group_id is indexed, so lookups by address_id scan the table.
     */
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
     * This is an inner join, so Address rows without a matching CanonicalAddress are left out.
     * "_id" in the result is Address._id.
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

    private Cursor queryDeliveryReports(SQLiteDatabase database, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Left joins keep reports whose Address or CanonicalAddress row is missing. The joined
        // columns then come back null.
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
     * Only the table part of the index name is lowercased. ("Message", "timeStamp") gives "create
     * index if not exists message_timeStamp on Message (timeStamp);". Running it again has no
     * effect.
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

    private Cursor queryGroupAddressMap(SQLiteDatabase database, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // This is an inner join, so mappings whose CanonicalAddress row is gone are not returned.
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
            // Recomputes every folder, not just the affected ones. Only rows with flagRead = 0
            // count as unread. Rows whose flagRead is NULL are not counted, and flagRead has no
            // default in the Message table.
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
     * flagRead, flagLoaded and flagAttachment have no default, so inserts that omit them store
     * NULL. Those NULLs then count as neither read nor unread in the refresh queries.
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
        // Each entry produces an index named message_<column>.
        for (String index : indexes) {
            database.execSQL(
                createIndexSql("Message", index));
        }
    }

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

    private void refreshThreadsAfterUpgrade(SQLiteDatabase database) {
        applyChangeFlags(database, ALL_CHANGED);
    }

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
     * Runs its statements without opening a transaction of its own. Every statement rewrites all
     * rows of Folder or Threads.
     */
    private void applyChangeFlags(SQLiteDatabase database, ChangeFlags flags) {
        refreshFolderUnread(database, flags);
        refreshThreadFlags(database, flags);
    }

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

    private void applyChangeFlagsOnUpdate(SQLiteDatabase database, ChangeFlags flags) {
        applyChangeFlags(database, flags);
    }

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

    private void refreshThreadFlags(SQLiteDatabase database, ChangeFlags changeFlags) {
        // update thread's unread
        if(changeFlags.readChanged || changeFlags.threadChanged){
            // read becomes 1 when the thread has no message with flagRead = 0. That includes
            // threads with no messages at all.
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
            // max() yields NULL for a thread with no messages.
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
            StringBuilder sb = new StringBuilder();

            // The status comes from the newest message in folder -3 by timeStamp. Statuses 0, 2,
            // 5, 6 and 8 become 1, while 3, 4 and 7 are kept. Any other status, or no message in
            // that folder, gives 0, because a NULL subquery matches no WHEN branch.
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
            // Counts must be refreshed before the delete below, because the delete relies on
            // message_count = 0. A thread that loses messages without threadChanged set keeps a
            // stale count and is not removed.
            sb.append("update Threads");
            sb.append(" set message_count =");
            sb.append("(select count(*) from Message");
            sb.append(" where Message.threadId=");
            sb.append("Threads._id");
            sb.append(")");
            database.execSQL(sb.toString());
            // Reuses the builder for the delete statement.
            sb.setLength(0);
            sb.append("delete from Threads");
            sb.append(" where message_count=0");
            database.execSQL(sb.toString());
            // Runs only on the path that may have deleted threads.
            ListCache.clearCache(false);
        }
    }

}
