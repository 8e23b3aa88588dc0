/*
 * Parses a nested multipart message from ASCII bytes and checks how AttachmentSplitter sorts its
 * leaf parts into text and file lists. It also checks how MimeOutputStream rewrites line ends.
 */
package mime;

import static org.junit.Assert.*;

import app.mail.mime.MimeOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import mail.MessagePart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AttachmentSplitterTest {
    /**
     * Leaf parts in order: plain and html from the inner alternative, memo.txt marked bodytext,
     * a.txt marked attachment, and a GIF with only a Content-ID.
     */
    private static final String RAW = "Subject: s\r\nMIME-Version: 1.0\r\n"
            + "Content-Type: multipart/related; boundary=\"o\"\r\n\r\n"
            + "--o\r\nContent-Type: multipart/alternative; boundary=\"i\"\r\n\r\n"
            + "--i\r\nContent-Type: text/plain; charset=us-ascii\r\n\r\nplain\r\n"
            + "--i\r\nContent-Type: text/html; charset=us-ascii\r\n\r\n<b>html</b>\r\n--i--\r\n"
            + "--o\r\nContent-Type: text/plain; name=\"memo.txt\"\r\nContent-Disposition: bodytext; filename=\"memo.txt\"\r\n\r\nmemo\r\n"
            + "--o\r\nContent-Type: text/plain; name=\"a.txt\"\r\nContent-Disposition: attachment; filename=\"a.txt\"\r\n\r\nfile\r\n"
            + "--o\r\nContent-Type: image/gif\r\nContent-ID: <pic@x>\r\nContent-Transfer-Encoding: base64\r\n\r\nR0lG\r\n--o--\r\n";

    @Test public void splitsNestedPartsIntoTextAndFiles() throws Exception {
        BodyPart body = new BodyPart(new ByteArrayInputStream(RAW.getBytes("US-ASCII")));
        ArrayList<MessagePart> texts = new ArrayList<>();
        ArrayList<MessagePart> files = new ArrayList<>();
        AttachmentSplitter.split(body, texts, files, false);
        // The bodytext part counts as text despite its filename, which gives three texts. a.txt
        // and the GIF are the two files.
        assertEquals(3, texts.size());
        assertEquals("text/html", texts.get(1).getMimeType());
        assertEquals("memo", texts.get(2).getText().trim());
        assertEquals(2, files.size());
        assertEquals("a.txt", files.get(0).getFileName());
        assertEquals("pic@x", files.get(1).getContentId());
        // A locally parsed part has no store header. R0lG is four Base64 characters, so it decodes
        // to the three bytes asserted.
        assertNull(files.get(1).getHeader(MessagePart.STORE_DATA_HEADER));
        assertArrayEquals("GIF".getBytes("US-ASCII"), files.get(1).getBytes());
    }

    @Test public void mimeOutputWritesCrlfLineEnds() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MimeOutputStream out = new MimeOutputStream(bytes);
        // Bare LF, CRLF and bare CR each become one CRLF, existing pairs are not doubled, and the
        // final d gets no line end.
        out.write("a\nb\r\nc\rd".getBytes("US-ASCII"));
        out.close();
        assertEquals("a\r\nb\r\nc\r\nd", bytes.toString("US-ASCII"));
    }
}
