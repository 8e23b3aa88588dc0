/*
 * Runs YouTubeHelper against a local HTTP server that answers with a 302 redirect, and checks that
 * loadAsync reports the id AbC123 from the Location header and that getHtml wraps it in an iframe
 * embed URL. A second test registers only a browser for the watch-page intent and checks that
 * showYouTube starts that web page.
 */
package app.mail.compose;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The intro video: the short link's redirect gives the id, the embed and the player come from string resources. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class YouTubeHelperTest {

    @Test public void redirectGivesIdAndEmbedWrapsIt() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress when the request
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", "https://www.youtube.com/watch/AbC123");
            // Length -1 sends the 302 with no body, so the Location header alone carries the id.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        AtomicReference<String> id = new AtomicReference<>();
        try {
            new YouTubeHelper().loadAsync(id::set,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/redirect");
            // loadAsync reports later, so this polls up to 100 times at 20 ms (about two seconds),
            // idling the main looper each turn so callbacks posted there run.
            for (int i = 0; i < 100 && id.get() == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            // Stopping in finally, with no delay, shuts the server even when the wait or loadAsync
            // throws.
            server.stop(0);
        }
        assertEquals("AbC123", id.get());

        // getHtml gets a short youtu.be link built from the id, and the embed URL must carry the
        // same id.
        String html = YouTubeHelper.getHtml(RuntimeEnvironment.getApplication(), "https://youtu.be/" + id.get());
        assertTrue(html, html.startsWith("<iframe"));
        assertTrue(html, html.contains("src=\"https://www.youtube.com/embed/AbC123\""));
        assertTrue(html, html.endsWith("></iframe>"));
    }

    @Test public void playerFallsBackToTheWebPageWithoutTheApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With checkActivities on, starting an activity fails unless some resolve info matches the
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=AbC123"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);

        new YouTubeHelper().showYouTube(activity, "AbC123");

        // Only the data URI is compared, so the action or flags the helper sets do not matter.
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
