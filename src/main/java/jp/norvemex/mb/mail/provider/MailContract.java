/*
 * Collects the content URIs and column-name arrays that clients use to address a content provider,
 * all derived from one base URI. Each nested class groups the URIs and projections for one kind of
 * record, and many pair a plain URI with a variant ending in "-security". When an array is passed
 * as a projection, its order fixes the column indexes of the returned cursor. Message2 also holds
 * priority helpers that fold raw priority numbers into three levels and convert between those
 * levels and their names.
 */
package jp.norvemex.mb.mail.provider;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

public class MailContract {
    /**
     * Every URI below is built from this one, so changing it moves the whole set; concatenation
     * uses its string form, so baseUri + "/message" appends a path segment after the authority.
     */
    public static final Uri baseUri = Uri.parse("content://decoremail");

    /**
     * Through BaseColumns, _ID resolves to the platform's "_id" column name used in the arrays
     * below.
     */
    public static final class Message2 extends MailContract implements BaseColumns {
        public static final Uri messageUri = Uri.parse(baseUri + "/message");
        public static final Uri securityMessageUri = Uri.parse(baseUri + "/message-security");
        /**
         * The folder, list, thread and search URIs below reuse these "-all" strings as prefixes
         * but are parsed from baseUri directly rather than built from these fields.
         */
        public static final Uri allMessageUri = Uri.parse(baseUri + "/message-all");
        public static final Uri allSecurityMessageUri = Uri.parse(baseUri + "/message-all-security");

        public static final Uri smsAllUri = Uri.parse(baseUri + "/sms-all");
        /**
         * The queued path is a child of the sms-all path, and the private queued/first path is in
         * turn a child of the queued path.
         */
        public static final Uri smsQueuedUri = Uri.parse(baseUri + "/sms-all/queued");
        private static final Uri smsQueuedFirstUri = Uri.parse(baseUri + "/sms-all/queued/first");
        public static final Uri allMessageFolderUri = Uri.parse(baseUri + "/message-all/folder");
        public static final Uri allSecurityMessageFolderUri = Uri.parse(baseUri + "/message-all-security/folder");
        public static final Uri allMessageListUri = Uri.parse(baseUri + "/message-all_list");
        public static final Uri allSecurityMessageListUri = Uri.parse(baseUri + "/message-all-security_list");
        public static final Uri searchByNameUri = Uri.parse(baseUri + "/message-all-security/search_by_name");
        public static final Uri allMessageListForRuleUri = Uri.parse(baseUri + "/message-all_list_for_rule");
        public static final Uri allMessageThreadUri = Uri.parse(baseUri + "/message-all_thread");
        public static final Uri allSecurityMessageThreadUri = Uri.parse(baseUri + "/message-all-security_thread");
        public static final Uri migrateDatabaseUri = Uri.parse(baseUri + "/migrate_database");
        public static final Uri restoreMessagesUri = Uri.parse(baseUri + "/restore_messages");
        public static final Uri importMessagesUri = Uri.parse(baseUri + "/import_messages");
        
        //constants for message
        public static final String[] messageColumns  =new String[]{ 
            _ID,
            "displayName",
            "timeStamp",
            "subject",
            "flagRead",
            "flagLoaded",
            "flagPriority",
            "flagAttachment",
            "msg_flags",
            "syncServerId",
            "messageId",
            "folderId",
            "syncServerTimeStamp",
            "threadId",
            "locked",
            "protocol",
            "replyPathPresent",
            "serviceCenter",
            "snippet",
            "status",
            "msg_type",
            "mmsTransId",
            "flagDeliveryReport",
            "notifiedNewEmailAddress",
            "retry_count",
            "retry_at",
            "flagNewArrived",
            "flagSecret" };

        // - ID
        public static final String[] idColumns = new String[] {
            _ID
        };

        /**
         * The id is qualified with a table name, which a query over several tables needs when more
         * than one has an _id column; textContent and real_address are not in messageColumns but
         * do appear in Body.columns and Address.columns.
         */
        public static final String[] messageJoinColumns = new String[] {
            "Message._id",
            "serviceCenter",
            "replyPathPresent",
            "protocol",
            "folderId",
            "flagRead",
            "status",
            "timeStamp",
            "threadId",
            "subject",
            "flagDeliveryReport",
            "textContent",
            "real_address",
            "retry_count"
        };
        
        /**
         * A narrower projection that, like messageJoinColumns, includes real_address, which
         * messageColumns lacks.
         */
        public static final String[] messageSummaryColumns = new String[] { 
            _ID, 
            "subject",
            "real_address",
            "folderId",
            "threadId",
            "flagRead",
            "msg_type"
         };
        
        // priority
        public static final String priorityName(int priority) {
            // Maps 1 and 2 to "High", 4 and 5 to "Low", and every other value, including 3, 0 and
            // negatives, to "Normal". The names are exactly the strings priorityValue compares, so
            // priorityValue(priorityName(p)) equals normalizePriority(p) for every p; for p = 2
            // both give 1.
            switch (priority) {
            case 1:
            case 2:
                return "High";
            case 4:
            case 5:
                return "Low";
            default:
                return "Normal";
            }
        }

        /**
         * Normalizes a priority value to high (1), normal (3) or low (5).
         */
        public static final int normalizePriority(int priority) {
            // Uses the same bands as priorityName, so 4 becomes 5 and 7 becomes 3, while 1, 3 and
            // 5 map to themselves.
            switch (priority) {
            case 1:
            case 2:
                return 1;
            case 4:
            case 5:
                return 5;
            default:
                return 3;
            }
        }

        /**
         * Converts a priority name ("High", "Low", anything else is normal) to its value.
         */
        public static final int priorityValue(String priority) {
            // The comparison is case-sensitive and tolerates null: both "high" and null give 3,
            // since equals on a string literal returns false for them.
            return "High".equals(priority) ? 1 : ("Low".equals(priority) ? 5 : 3);
        }
    }
    
    public static final class RecentPictograms implements BaseColumns {
        public static final Uri contentUri = Uri.parse(baseUri + "/recent-pictograms");
        /**
         * Built from contentUri rather than baseUri, so contentUri must stay declared first,
         * because a static field cannot be read by simple name before its declaration in the same
         * class.
         */
        public static final Uri mergeUri = Uri.parse(contentUri + "/merge");
    }

    public static final class Template implements BaseColumns {
        public static final Uri contentUri = Uri.parse(baseUri + "/template");
        public static final String[] columns = new String[] {
            _ID,
            "title",
            "file_path",
            "size",
            "create_time",
            "last_used_time",
            "flag_view",
            "thumbnail_path"
        };
    }
    
    public static final class Group implements BaseColumns {
        public static final Uri contentUri = Uri.parse(baseUri + "/group");
        public static final Uri securityContentUri = Uri.parse(baseUri + "/group-security");
        public static final String[] columns = new String[] {
            _ID,
            "name",
            "flagSecret"
        };
    }
    
    public static final class DecorePicture implements BaseColumns {
        public static final Uri contentUri = Uri.parse(baseUri + "/decorepicture");
        /**
         * DecorePicture and MyEmoji declare identical column lists, so code that reads either
         * cursor by index can use the same offsets.
         */
        public static final String[] columns = new String[] {
            _ID,
            "name",
            "sortOrder",
            "categoryType"
        };
    }
    
    public static final class MyEmoji implements BaseColumns {
        public static final Uri contentUri = Uri.parse(baseUri + "/myemoji");
        public static final String[] columns = new String[] {
            _ID,
            "name",
            "sortOrder",
            "categoryType"
        };
    }
    
    public static final class RecentRecipients implements BaseColumns {
        public static final Uri contentUri = Uri.parse(baseUri + "/recent-recipients");
        public static final Uri securityContentUri = Uri.parse(baseUri + "/recent-recipients-security");
        /**
         * refreshUri is a sibling path directly under the base, not a child of contentUri.
         */
        public static final Uri refreshUri = Uri.parse(baseUri + "/refresh-recent-recipients");
        public static final String[] columns = new String[] {
            _ID,
            "phone_number",
            "last_used_time",
            "type",
            "flagSecret",
            "mime_type",
            "refined_number"
        };
    }

    public static final class Address implements BaseColumns {
        public static final Uri addressUri = Uri.parse(baseUri + "/address");
        public static final Uri securityAddressUri = Uri.parse(baseUri + "/address-security");
        public static final Uri allAddressUri = Uri.parse(baseUri + "/address-all");
        /**
         * Nests the message-all path under address-all.
         */
        public static final Uri allAddressMessageUri = Uri.parse(baseUri + "/address-all/message-all");
        /**
         * BaseColumns._ID is the same "_id" constant the other classes reach through inheritance.
         */
        public static final String[] columns = new String[] {
                BaseColumns._ID,
                "msg_id", 
                "contact_id", 
                "address_type", 
                "real_address", 
                "address",
                "real_display_name"
        };
    }

    /**
     * Implements no column interface, so its id column is written as the literal "_id" rather than
     * _ID.
     */
    public static final class Body extends MailContract {
        public static final Uri bodyUri = Uri.parse(baseUri + "/body");
        public static final Uri bodySecurityUri = Uri.parse(baseUri + "/body-security");
        public static final Uri bodyAllUri = Uri.parse(baseUri + "/body-all");
        public static final String[] columns = new String[] {
            "_id",
            "body_messageKey",
            "htmlContent",
            "textContent",
            "htmlReply",
            "textReply",
            "sourceMessageKey",
            "introText"
        };
    }

    public static final class Attachment extends MailContract
            implements MediaStore.MediaColumns, MediaStore.Images.ImageColumns {
        public static final String[] columns = new String[] {
                "_id", 
                "_display_name",
                "mime_type",
                "_size",
                "contentId",
                "_data",
                "attchment_messageKey",
                "location",
                "encoding",
                "attachment_flags",
                "attachment_continue_download_status"
        };

        public static final Uri attachmentUri = Uri.parse(baseUri + "/attachment");
        public static final Uri attachmentSecurityUri = Uri.parse(baseUri + "/attachment-security");
        public static final Uri attachmentAllUri = Uri.parse(baseUri + "/attachment-all");
        public static final Uri attachmentAllMessageAllUri = Uri.parse(baseUri + "/attachment-all/message-all");
        /**
         * Puts a thirdapp segment in front of the attachment-all path instead of extending
         * attachmentAllUri.
         */
        public static final Uri thirdAppAttachmentAllUri = Uri.parse(baseUri + "/thirdapp/attachment-all");
        public static final Uri deleteOrphanAttachmentUri = Uri.parse(baseUri + "/delete_orphan_att");
    }
    
    public static final class Folder implements BaseColumns{
        public static final Uri contentUri = Uri.parse(baseUri + "/folder");
        /**
         * Unlike countColumns, this projection omits _ID, so rows read through it carry no id.
         */
        public static final String[] columns = new String[] {
                "folderName", 
                "unreadCount",
                "sortOrder",
                "folderType"
        };
        /**
         * Adds _count, _nonSecretCount and _unreadNonSecretCount beside unreadCount, and none of
         * them appears in columns.
         */
        public static final String[] countColumns = new String[] {
            _ID, 
            "folderName", 
            "_count",
            "_nonSecretCount",
            "unreadCount", 
            "_unreadNonSecretCount",
            "folderType"
    };
    }
    
    public static final class Rules implements BaseColumns {
        public static final Uri contentUri = Uri.parse(baseUri + "/rules");
        
    }
    
    public static final class CanonicalAddress implements BaseColumns {
        public static final Uri contentUri = Uri.parse(baseUri + "/CanonicalAddress");
    }
    
    public static final class IndividualRingtone implements BaseColumns {
    	public static final Uri contentUri = Uri.parse(baseUri + "/individualringtone");
    	public static final String[] columns = new String[] {
    		IndividualRingtone._ID,
            "contact_id",
            "ringtone",
            "vibration",
            "lamp"
        };
    }
    
    public static final class ServerStorage implements BaseColumns {
        public static final Uri contentUri = Uri.parse(baseUri + "/server_storage");
        public static final String[] columns = new String[] {
            ServerStorage._ID,
            "used_storage",
            "total_storage",
            "actual_mails",
            "max_mails",
            "time_stamp"
        };
    }

    public static final class DeliveryReport implements BaseColumns {
        public static final Uri contentUri = Uri.parse(baseUri + "/DeliveryReport");
        /**
         * The message and address paths are children of the DeliveryReport path, whose segment
         * keeps its capitalisation as written.
         */
        public static final Uri messageUri = Uri.parse(baseUri + "/DeliveryReport/message");
        public static final Uri addressUri = Uri.parse(baseUri + "/DeliveryReport/address");
    }

    public static final class GroupAddressMap implements BaseColumns {
        public static final Uri contentUri = Uri.parse(baseUri + "/groupaddressmap");
        public static final String[] columns = new String[] {
                GroupAddressMap._ID,
                "group_id",
                "address_id", 
                "real_address"
        };
    }

    public static final class Thread implements BaseColumns {
        /**
         * Uses Uri.withAppendedPath instead of string concatenation; for a plain segment such as
         * "thread" both give the base path followed by "/thread".
         */
        public static final Uri threadUri = Uri.withAppendedPath(baseUri, "thread");
        public static final Uri threadSecurityUri = Uri.withAppendedPath(baseUri, "thread-security");
        /**
         * addressThreadUri is a child of the address path, not of threadUri.
         */
        public static final Uri addressThreadUri = Uri.parse(baseUri + "/address/thread");
        public static final Uri regroupThreadUri = Uri.withAppendedPath(baseUri, "regroup_thread");
        public static final Uri markAsReadUri = Uri.withAppendedPath(baseUri, "/mark_thread_messages_as_read/thread");
        public static final String[] columns = new String[] {
                "address",
                "real_display_name"
        };
    }

    public static final class SecretAddress implements BaseColumns {
        public static final Uri contentUri = Uri.parse(baseUri + "/secret-address");
        public static final String[] columns = new String[] {
                "address"
        };
    }
}
