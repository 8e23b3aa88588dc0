package mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.activation.CommandMap;
import jakarta.activation.MailcapCommandMap;

/**
 * GreenMail on 127.0.0.1, free ports. The app's javax.mail jar comes first on the test class path,
 * so GreenMail's jakarta side is told its own content handlers.
 */
public final class TestMailServer {
    private TestMailServer() {
    }

    public static GreenMail start(String... protocols) {
        MailcapCommandMap map = new MailcapCommandMap();
        for (String type : new String[] { "text/plain", "text/html", "text/xml", "multipart/mixed", "message/rfc822" }) {
            map.addMailcap(type.replace("mixed", "*") + ";; x-java-content-handler=org.eclipse.angus.mail.handlers."
                    + type.replace('/', '_'));
        }
        CommandMap.setDefaultCommandMap(map);
        ServerSetup[] setups = new ServerSetup[protocols.length];
        for (int i = 0; i < protocols.length; i++) {
            setups[i] = new ServerSetup(0, "127.0.0.1", protocols[i]).dynamicPort();
        }
        GreenMail greenMail = new GreenMail(setups);
        greenMail.start();
        return greenMail;
    }
}
