/*
 * Builds MMS PDUs byte by byte and checks PduParser on two header-only messages and on a multipart
 * body read from a stream. It also checks that parse returns null for cut-off or misordered data.
 */
package pdu;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class PduParserTest {
    /**
     * Strings go out as UTF-8 followed by a zero byte and byte arrays as they are. Each Integer is
     * written as a single byte, so only values from 0 to 255 keep their value.
     */
    private static byte[] bytes(Object... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object item : items) {
            if (item instanceof String) {
                byte[] text = ((String) item).getBytes(StandardCharsets.UTF_8);
                out.write(text, 0, text.length);
                out.write(0);
            } else if (item instanceof byte[]) {
                out.write((byte[]) item, 0, ((byte[]) item).length);
            } else {
                out.write((Integer) item);
            }
        }
        return out.toByteArray();
    }

    /** An M-Notification.ind as the push channel delivers it for new mail on the server. */
    @Test public void readsNewMailNotification() {
        byte[] subject = bytes(0xEA, "新着メール");
        // 0x82 is 130, the type asserted below. From's length is 20: the 0x80 byte, 18 characters
        // and a zero. Subject's length is 17: the charset byte, 15 UTF-8 bytes and a zero. The
        // size bytes 0x10 0x00 give 16 times 256, which is 4096.
        byte[] pdu = bytes(
                0x8C, 0x82,                                   // message type: notification
                0x98, "tx-0042",                              // transaction id
                0x8D, 0x92,                                   // version 1.2
                0x89, 20, 0x80, "sender@example.com",         // from (address present)
                0x96, subject.length, subject,                // subject, UTF-8
                0x8A, 0x80,                                   // class personal
                0x8E, 2, 0x10, 0x00,                          // size 4096
                0x88, 5, 0x81, 3, 0x01, 0x51, 0x80,           // expiry, relative
                0x83, "http://127.0.0.1/mail/42");           // content location
        GenericPdu parsed = new PduParser(pdu).parse();
        assertEquals(130, parsed.getMessageType());
        NotificationInd ind = (NotificationInd) parsed;
        assertEquals("tx-0042", new String(ind.getTransactionId()));
        assertEquals("sender@example.com", ind.getFrom().getString());
        assertEquals("新着メール", ind.getSubject().getString());
        assertEquals("新着メール", ind.getSubject().toString());
    }

    @Test public void readsDeliveryReportAndRejectsTruncatedData() {
        // Message type 0x86 is 134. The date has length 4, and its bytes read big-endian as
        // 0x66000000.
        byte[] pdu = bytes(0x8C, 0x86, 0x8D, 0x92, 0x8B, "msg-7@example.com",
                0x97, "090-1234-5678/TYPE=PLMN", 0x85, 4, 0x66, 0x00, 0x00, 0x00, 0x95, 0x81);
        DeliveryInd ind = (DeliveryInd) new PduParser(pdu).parse();
        assertEquals(134, ind.getMessageType());
        assertEquals("msg-7@example.com", new String(ind.getMessageId()));
        assertEquals("090-1234-5678/TYPE=PLMN", ind.getTo()[0].getString());
        assertEquals(0x81, ind.getStatus());
        assertEquals(0x66000000L, ind.getDate());

        // Null is expected when the transaction id runs off the end without its zero byte. It is
        // also expected when the data starts with the transaction id instead of the 0x8C message
        // type.
        assertNull(new PduParser(bytes(0x8C, 0x82, 0x98, 0x74, 0x78)).parse());
        assertNull(new PduParser(bytes(0x98, "tx")).parse());
    }

    @Test public void readsMultipartBody() {
        byte[] text = "本文".getBytes(StandardCharsets.UTF_8);
        byte[] textHeaders = bytes(3, 0x83, 0x81, 0xEA);                  // text/plain; charset=utf-8
        byte[] gif = {'G', 'I', 'F'};
        byte[] gifHeaders = bytes(0x9D, 0x8E, "pic.gif");                 // image/gif, Content-Location
        // Part count 2 comes first. Each part then gives its header length and data length before
        // the headers and data: 4 and 6 for the text, 10 and 3 for the GIF.
        byte[] body = bytes(2, textHeaders.length, text.length, textHeaders, text,
                gifHeaders.length, gif.length, gifHeaders, gif);
        PduBody parsed = PduParser.parse(new ByteArrayInputStream(body));
        assertEquals(2, parsed.getPartCount());
        assertEquals("text/plain", new String(parsed.getPart(0).getContentType()));
        // 0xEA with its top bit cleared is 0x6A, or 106, the charset value read back.
        assertEquals(106, parsed.getPart(0).getCharset());
        assertArrayEquals(text, parsed.getPart(0).getData());
        assertEquals("image/gif", new String(parsed.getPart(1).getContentType()));
        assertEquals("pic.gif", new String(parsed.getPart(1).getContentLocation()));
        // The Content-Location does not become the filename.
        assertNull(parsed.getPart(1).getFilename());
        assertArrayEquals(gif, parsed.getPart(1).getData());
    }
}
