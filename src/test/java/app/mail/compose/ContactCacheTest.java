/*
 * Checks that ContactCache hands back one shared entry per address until refresh drops all its
 * entries and tells each registered listener, and that a listener stops being told once
 * unregistered; entries for a phone number count as SMS, those for a mail address do not.
 */
package app.mail.compose;

import static org.junit.Assert.*;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContactCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void refreshDropsEntriesAndTellsListeners() {
        ContactCache.init(context);
        int[] told = {0};
        ContactCache.CacheInvalidatedListener listener = () -> told[0]++;
        ContactCache.registerListener(listener);
        // The three-argument get stores "Taro" as the display name, and the two-argument lookup
        // after it must return that very object.
        ContactCache first = ContactCache.get("09012345678", "Taro", false);
        assertSame(first, ContactCache.get("09012345678", false));
        assertEquals("Taro", first.getDisplayName());
        assertTrue(first.isSms());
        assertFalse(ContactCache.get("a@example.com", false).isSms());
        ContactCache.refresh(context);
        assertEquals(1, told[0]);
        // After refresh the lookup builds a fresh entry, and with no name given its display name
        // is the number itself.
        assertNotSame(first, ContactCache.get("09012345678", false));
        assertEquals("09012345678", ContactCache.get("09012345678", false).getDisplayName());
        ContactCache.unregisterListener(listener);
        // The listener is gone, so this refresh leaves the count at 1.
        ContactCache.refresh(context);
        assertEquals(1, told[0]);
    }
}
