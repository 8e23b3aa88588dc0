/*
 * Runs the app's IMAP store classes against a GreenMail server that each test starts and stops, so
 * no mailbox state carries over. The server holds one mailbox with a single Shift_JIS multipart
 * message. Each test opens INBOX through openInbox and then checks one behaviour: part splitting
 * and single-part fetch, flag and expunge counts, the folder result with or without quota, or the
 * exception a wrong password gives.
 */
package mail;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.reservation.TransactionResult;
import auth.AuthException;
import com.icegreen.greenmail.util.GreenMail;
import imap.ImapStoreFactory;
import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Properties;
import javax.mail.Quota;
import javax.mail.Session;
import com.sun.mail.imap.IMAPStore;
import mime.AttachmentSplitter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import store.RetryableException;

/** The IMAP classes against GreenMail on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MailStoreTest {
    static final Charset SJIS = Charset.forName("Shift_JIS");
    /**
     * All non-ASCII text is Base64-encoded, so the message is plain ASCII and setUp can read it as
     * US-ASCII. The attachment body is eight Base64 characters, which is 48 bits and so six bytes.
     */
    static final String RAW = "From: bob@localhost\r\nTo: alice@localhost\r\nSubject: =?Shift_JIS?B?"
            + java.util.Base64.getEncoder().encodeToString("こんにちは".getBytes(SJIS)) + "?=\r\n"
            + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
            + "--b1\r\nContent-Type: text/plain; charset=Shift_JIS\r\nContent-Transfer-Encoding: base64\r\n\r\n"
            + java.util.Base64.getEncoder().encodeToString("本文です".getBytes(SJIS)) + "\r\n"
            + "--b1\r\nContent-Type: image/png; name=\"a.png\"\r\nContent-Transfer-Encoding: base64\r\n"
            + "Content-Disposition: attachment; filename=\"a.png\"\r\n\r\nAAECAwQF\r\n--b1--\r\n";

    private GreenMail greenMail;
    private Context context;

    @Before public void setUp() throws Exception {
        greenMail = TestMailServer.start("imap");
        // The login and the address are both alice@localhost with the password secret. The message
        // is parsed by GreenMail's jakarta classes before delivery.
        greenMail.setUser("alice@localhost", "alice@localhost", "secret")
                .deliver(new jakarta.mail.internet.MimeMessage(null, new ByteArrayInputStream(RAW.getBytes("US-ASCII"))));
        context = RuntimeEnvironment.getApplication();
    }

    @After public void tearDown() {
        greenMail.stop();
    }

    private MailStore openInbox(String password) {
        // The @ in the login is written as %40 so it stays inside the user part of the URI. The
        // port is the free one GreenMail picked.
        String uri = "imap://alice%40localhost:" + password + "@127.0.0.1:" + greenMail.getImap().getPort();
        MailStore inbox = ImapStoreFactory.create(null, uri, context).selectFolder("INBOX");
        inbox.open(MailStore.OpenMode.READ_WRITE, null);
        return inbox;
    }

    @Test public void fetchesStructureAndSinglePart() {
        MailStore inbox = openInbox("secret");
        RemoteMessage listed = inbox.getMessages(1, inbox.getMessageCount(), null)[0];
        // An unknown uid gives null. The listed message's own uid is then used to fetch it again.
        assertNull(inbox.getMessage("999"));
        RemoteMessage msg = inbox.getMessage(listed.getUid());
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.FetchItem.STRUCTURE);
        inbox.fetch(msg, fp);
        ArrayList<MessagePart> texts = new ArrayList<>();
        ArrayList<MessagePart> files = new ArrayList<>();
        AttachmentSplitter.splitParts(msg, texts, files);
        assertEquals(1, texts.size());
        assertEquals("本文です", texts.get(0).getText());
        // The attachment is the second MIME part, and its store header holds 2. A part parsed
        // locally, as in AttachmentSplitterTest, has no such header.
        assertEquals("2", files.get(0).getHeader(MessagePart.STORE_DATA_HEADER)[0]);
        assertEquals("a.png", files.get(0).getFileName());
        fp.clear();
        fp.add(files.get(0));
        inbox.fetch(msg, fp);
        inbox.close();
        // fetched into memory: readable with the connection closed
        byte[] data = new byte[16];
        // The 16-byte buffer is larger than the six decoded bytes, so one read returns 6, and the
        // last of those bytes is 5.
        assertEquals(6, read(files.get(0), data));
        assertEquals(5, data[5]);
    }

    private static int read(MessagePart part, byte[] buf) {
        try {
            return part.getInputStream().read(buf);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test public void deletedMessagesGoOnExpunge() {
        MailStore inbox = openInbox("secret");
        RemoteMessage msg = inbox.getMessages(1, 1, null)[0];
        // Setting DELETED alone leaves the count at 1; only expunge removes the message.
        inbox.setFlags(msg, new MessageState[] { MessageState.DELETED }, true);
        assertEquals(1, inbox.getMessageCount());
        inbox.expunge();
        assertEquals(0, inbox.getMessageCount());
        inbox.disconnect(false);
    }

    @Test public void quotaIsReportedOrCounted() throws Exception {
        greenMail.setQuotaSupported(false);
        MailStore inbox = openInbox("secret");
        // With quota off, storage and mail limits come back as -1, while the one delivered message
        // is still counted.
        TransactionResult none = inbox.getFolderResult("INBOX");
        assertEquals(-1f, none.getTotalStorage(), 0f);
        assertEquals(1, none.getActualMails());
        assertEquals(-1, none.getMaxMails());
        inbox.close();

        greenMail.setQuotaSupported(true);
        // A separate javax.mail connection with the same login sets STORAGE to 2048 on INBOX. A
        // new store is opened afterwards to read the result.
        IMAPStore admin = (IMAPStore) Session.getInstance(new Properties()).getStore("imap");
        admin.connect("127.0.0.1", greenMail.getImap().getPort(), "alice@localhost", "secret");
        Quota quota = new Quota("INBOX");
        quota.setResourceLimit("STORAGE", 2048);
        admin.setQuota(quota);
        admin.close();
        inbox = openInbox("secret");
        TransactionResult result = inbox.getFolderResult("INBOX");
        assertEquals(2048f, result.getTotalStorage(), 0f);
        assertTrue(result.getUsedStorage() >= 0);
        inbox.close();
    }

    @Test public void wrongPasswordIsAnAuthFailure() {
        try {
            openInbox("wrong");
            fail();
        } catch (RetryableException e) {
            // The bad login comes out of openInbox as a RetryableException whose class is
            // AuthException with code 10.
            assertTrue(e instanceof AuthException);
            assertEquals(10, e.getCode());
        }
    }
}
