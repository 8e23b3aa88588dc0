package app.mail.template;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TemplateTest {
    private static final String HMT = "MIME-Version: 1.0\r\n"
            + "Content-Type: multipart/related; boundary=\"b\"\r\n\r\n"
            + "--b\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n"
            + "<html><body><img src=\"cid:pic1\">Hello</body></html>\r\n"
            + "--b\r\nContent-Type: image/gif\r\nContent-ID: <pic1>\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\nR0lGODlhAQABAAAAACw=\r\n"
            + "--b--\r\n";

    @Test public void readsHtmlAndImagePartsOfTemplateFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Birthday.hmt");
        FileOutputStream out = new FileOutputStream(file);
        out.write(HMT.getBytes("US-ASCII"));
        out.close();
        Template template = new Template(RuntimeEnvironment.getApplication(), file);
        assertEquals("Birthday", template.getName());
        assertTrue(template.getHtml().contains("cid:pic1"));
        assertEquals(1, template.getParts().size());
        assertEquals("pic1", template.getParts().get(0).getContentId());
    }
}
