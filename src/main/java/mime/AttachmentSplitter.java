package mime;

import java.util.ArrayList;
import java.util.Iterator;

import mail.MessagePart;
import mail.RemoteMessage;

import org.apache.james.mime4j.util.MimeUtil;

/**
 * Sorts the leaf parts of a message into body text (text/plain or text/html that is not an
 * attachment) and files (all other parts), and folds header lines.
 */
public class AttachmentSplitter {

    /** Folds a header value at 76 columns, the first line already holding usedColumns. */
    public static String foldHeader(String value, int usedColumns) {
        return MimeUtil.fold(value, usedColumns);
    }

    /** The parts of a server message, whose structure has been fetched. */
    public static void splitParts(RemoteMessage message, ArrayList<MessagePart> textParts, ArrayList<MessagePart> fileParts) {
        if (message.isMultipart()) {
            collect(message, textParts, fileParts);
        } else {
            collect(message.getSinglePart(), textParts, fileParts);
        }
    }

    /** The parts of a parsed message; a parsed message holds its content, so lazy changes nothing. */
    public static void split(BodyPart body, ArrayList<MessagePart> textParts, ArrayList<MessagePart> fileParts, boolean lazy) {
        collect(body, textParts, fileParts);
    }

    /** Drops file parts that are known to be empty. */
    public static void normalize(ArrayList<MessagePart> fileParts) {
        for (Iterator<MessagePart> it = fileParts.iterator(); it.hasNext();) {
            if (it.next().getSize() == 0) {
                it.remove();
            }
        }
    }

    public static void prepareInlineParts(ArrayList<MessagePart> fileParts) {
        normalize(fileParts);
    }

    public static boolean isBodyText(MessagePart part) {
        String type = part.getMimeType();
        String disposition = part.getDisposition();
        boolean attached = disposition != null && disposition.trim().toLowerCase().startsWith("attachment");
        return ("text/plain".equals(type) || "text/html".equals(type)) && !attached;
    }

    private static void collect(MessagePart part, ArrayList<MessagePart> textParts, ArrayList<MessagePart> fileParts) {
        if (part.isMultipart()) {
            for (MessagePart child : part.getParts()) {
                collect(child, textParts, fileParts);
            }
        } else if (isBodyText(part)) {
            textParts.add(part);
        } else {
            fileParts.add(part);
        }
    }
}
