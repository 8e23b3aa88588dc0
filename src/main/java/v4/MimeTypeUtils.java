package v4;

import android.text.TextUtils;

import java.net.URLConnection;
import java.util.Locale;

/**
 * MIME type tests for attachments. The two-argument tests go by the type, or by the file name's
 * extension when the type is missing or only "application/octet-stream".
 */
public final class MimeTypeUtils {
    private static final String[] DOCUMENT_TYPES = {"application/pdf", "application/msword",
            "application/vnd.ms-excel", "application/vnd.ms-powerpoint", "application/x-shockwave-flash"};

    private MimeTypeUtils() {
    }

    public static boolean isImage(String mimeType, String fileName) {
        return isImageType(effectiveType(mimeType, fileName));
    }

    public static boolean isAudio(String mimeType, String fileName) {
        return hasPrefix(effectiveType(mimeType, fileName), "audio/");
    }

    public static boolean isVideo(String mimeType, String fileName) {
        return hasPrefix(effectiveType(mimeType, fileName), "video/");
    }

    public static boolean isText(String mimeType, String fileName) {
        return hasPrefix(effectiveType(mimeType, fileName), "text/");
    }

    public static boolean isSupportedAttachment(String mimeType, String fileName) {
        return isSupportedType(effectiveType(mimeType, fileName));
    }

    public static boolean isImageType(String mimeType) {
        return hasPrefix(mimeType, "image/");
    }

    /** Audio and video, which are attached as streams. */
    public static boolean isStreamType(String mimeType) {
        return hasPrefix(mimeType, "audio/") || hasPrefix(mimeType, "video/");
    }

    /** What a multimedia message carries: images, audio, video and text (vCard, vCalendar, ...). */
    public static boolean isMmsType(String mimeType) {
        return isImageType(mimeType) || isStreamType(mimeType) || hasPrefix(mimeType, "text/");
    }

    public static boolean isSupportedType(String mimeType) {
        if (isMmsType(mimeType)) {
            return true;
        }
        for (String type : DOCUMENT_TYPES) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMessageType(String mimeType) {
        return "message/rfc822".equalsIgnoreCase(mimeType) || "text/x-vmessage".equalsIgnoreCase(mimeType);
    }

    /** Any type, or a generic application type: attached as a plain file. */
    public static boolean isFileType(String mimeType) {
        return "*/*".equals(mimeType) || hasPrefix(mimeType, "application/");
    }

    public static boolean isPicasaType(String mimeType) {
        return mimeType != null && mimeType.toLowerCase(Locale.ROOT).contains("picasa");
    }

    /** A multipart MMS body (alternative, related, mixed) whose text parts are read from the PDU. */
    public static boolean isTextContent(String mimeType) {
        return hasPrefix(mimeType, "application/vnd.wap.multipart.");
    }

    /**
     * The type for a file name's extension: a String, a String[] when several types are in use
     * for it (the first is preferred), or null when it is unknown.
     */
    public static Object lookupMimeTypes(String fileName) {
        String ext = extension(fileName);
        if ("jpg".equals(ext) || "jpeg".equals(ext)) {
            return new String[] {"image/jpeg", "image/jpg"};
        } else if ("mid".equals(ext) || "midi".equals(ext)) {
            return new String[] {"audio/midi", "audio/mid"};
        } else if ("3gp".equals(ext)) {
            return new String[] {"video/3gpp", "audio/3gpp"};
        } else if ("amr".equals(ext)) {
            return "audio/amr";
        } else if ("mp4".equals(ext)) {
            return "video/mp4";
        }
        return fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
    }

    private static String effectiveType(String mimeType, String fileName) {
        if (!TextUtils.isEmpty(mimeType) && !"application/octet-stream".equalsIgnoreCase(mimeType)) {
            return mimeType;
        }
        Object guess = lookupMimeTypes(fileName);
        return guess instanceof String[] ? ((String[]) guess)[0] : (String) guess;
    }

    private static String extension(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean hasPrefix(String mimeType, String prefix) {
        return mimeType != null && mimeType.toLowerCase(Locale.ROOT).startsWith(prefix);
    }
}
