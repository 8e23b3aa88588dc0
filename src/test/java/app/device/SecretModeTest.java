/*
 * Robolectric tests of secret mode. An in-memory SQLite database answers the device's
 * policy-settings, policy-contacts and contacts provider queries. Messages are inserted through
 * MessageDbWrapper, and shown counts one message through the all-security message uri. setUp
 * builds the device tables, registers the providers and initialises SecretManager; tearDown resets
 * SecretManager's static fields. Each test marks contact 7 secret, through the policy provider and
 * its change broadcasts or through the mock screen, then polls until that contact's messages drop
 * out of the query.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.database.MessageAddress;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.ui.SecretMockActivity;

/** Secret mode: the messages of a contact the device marks secret are hidden while secrets are blocked. */
@RunWith(RobolectricTestRunner.class)
public class SecretModeTest {
    /**
     * Shared by every DeviceProviders instance. setUp replaces it before each test, so the
     * providers read only that test's rows.
     */
    private static SQLiteDatabase device;

    /**
     * Device stand-in for the policy providers (secret setting, secret contacts) and the contacts
     * provider's data table; each uri's last segment names its table.
     */
    public static class DeviceProviders extends ContentProvider {
        /** The next read of the secret contacts fails part way. */
        static volatile boolean failSecretContacts;

        @Override public boolean onCreate() {
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri's last segment is the table name itself. No grouping or having clause is
            // applied.
            Cursor rows = device.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
            // Only reads of the secret contacts table are changed, and only while the flag is set.
            // Every other read returns its rows as they are.
            if (!failSecretContacts || !"secret_contacts_settings".equals(uri.getLastPathSegment())) {
                return rows;
            }
            return new android.database.CursorWrapper(rows) {
                @Override public boolean moveToNext() {
                    // The flag is cleared before throwing, so just one read fails. The test waits
                    // for this clearing to know that the failing read happened.
                    failSecretContacts = false;
                    throw new IllegalStateException("read failed");
                }
            };
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Inserts go into the table named by the uri. delete, update and getType do nothing
            // and return 0 or null.
            device.insert(uri.getLastPathSegment(), null, values);
            return uri;
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
        @Override public String getType(Uri uri) {
            return null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        device = SQLiteDatabase.create(null);
        DeviceProviders.failSecretContacts = false;
        device.execSQL("create table security (secret_setting integer)");
        device.execSQL("insert into security values (0)");
        // No contact is secret at first; the first test inserts contact 7 here.
        device.execSQL("create table secret_contacts_settings (_id integer)");
        device.execSQL("create table data (_id integer primary key, contact_id integer, mimetype text, data1 text)");
        // Contact 7's email has a capital letter, and its phone number has a country code and
        // separators. The first test expects messages from the lowercase address and from the
        // national-form number to be hidden, so both have to match these rows.
        device.execSQL("insert into data (contact_id, mimetype, data1) values (7, 'vnd.android.cursor.item/email_v2', 'Ann@example.com')");
        device.execSQL("insert into data (contact_id, mimetype, data1) values (7, 'vnd.android.cursor.item/phone_v2', '+81 90-1234-5678')");
        // Each authority gets its own provider instance, all over the same database.
        for (String authority : new String[] {"jp.norvemex.mb.policy.settings", "jp.norvemex.mb.policy.contacts", "com.android.contacts"}) {
            Robolectric.setupContentProvider(DeviceProviders.class, authority);
        }
        // The manager reads the device once per process, at the application's start.
        ReflectionHelpers.setStaticField(SecretManager.class, "instance", null);
        // Because instance was cleared just above, init reads the tables built for this test
        // rather than keeping an earlier test's manager.
        SecretManager.init(app);
    }

    /** The secret addresses and the blocking state are process-wide: none are left for later tests. */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(SecretManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SecretManager.class, "secretState", -1);
        ReflectionHelpers.setStaticField(SecretManager.class, "secretAddresses", new java.util.HashSet<String>());
    }

    /**
     * Inserts a received message (type 1, folder -1) from the given address. Its id is taken from
     * the last segment of the uri that insert2 returns.
     */
    private long received(String from) {
        MessageDbWrapper msg = new MessageDbWrapper();
        msg.folderId = -1L;
        msg.msgType = 1;
        msg.timeStamp = 1700000000000L;
        msg.primaryPart = new MessageAddress();
        msg.primaryPart.realAddress = from;
        return Long.parseLong(msg.insert2(app).getLastPathSegment());
    }

    /**
     * The all-security uri leaves hidden messages out, so the count is 1 while the message is
     * shown and 0 once it is hidden.
     */
    private int shown(long id) {
        try (Cursor c = app.getContentResolver().query(MailContract.Message2.allSecurityMessageUri,
                new String[] {"_id"}, "Message._id=" + id, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void contactMarkedSecretHasItsMessagesHidden() throws Exception {
        long fromAnn = received("ann@example.com");
        long fromBob = received("bob@example.com");
        long fromAnnsPhone = received("09012345678");
        // Before any contact is secret, the message is listed.
        assertEquals(1, shown(fromAnn));

        ContentValues secret = new ContentValues();
        secret.put("_id", 7);
        // Marks contact 7 secret in the policy contacts table.
        app.getContentResolver().insert(Uri.parse("content://jp.norvemex.mb.policy.contacts/secret_contacts_settings"), secret);
        // Both change broadcasts are limited to the app's own package, announcing that the secret
        // setting and the secret contacts changed.
        for (String change : new String[] {"SECRET_CHANGED", "SECRET_CONTACTS_CHANGED"}) {
            app.sendBroadcast(new Intent("jp.norvemex.mb.policy.intent.action." + change).setPackage(app.getPackageName()));
        }
        // Hiding happens asynchronously, so the test polls until the message drops out.
        waitHidden(fromAnn);
        assertEquals(0, shown(fromAnn));
        // Both the email and the phone number of contact 7 are hidden, while the other sender's
        // message stays.
        assertEquals(0, shown(fromAnnsPhone));
        assertEquals(1, shown(fromBob));

        // A read of the secret contacts that fails part way keeps their messages hidden.
        DeviceProviders.failSecretContacts = true;
        // This broadcast makes the app read the secret contacts again, and that read hits the
        // failing cursor.
        app.sendBroadcast(new Intent("jp.norvemex.mb.policy.intent.action.SECRET_CONTACTS_CHANGED").setPackage(app.getPackageName()));
        // Waits up to about 4 s (200 × 20 ms) for the failing read, idling the main looper each
        // round so queued work runs.
        for (int i = 0; i < 200 && DeviceProviders.failSecretContacts; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // If the flag were still set, the failing read never happened and the checks below would
        // prove nothing.
        assertFalse(DeviceProviders.failSecretContacts);
        // Gives the failed read time to finish before checking that the secret addresses found
        // earlier are still applied.
        Thread.sleep(200);
        assertEquals(0, shown(fromAnn));
        assertEquals(0, shown(fromAnnsPhone));
    }

    /**
     * Polls up to 200 times, 20 ms apart, while the message is still shown. On timeout it returns
     * without failing and leaves the caller's assertion to report it.
     */
    private void waitHidden(long id) throws InterruptedException {
        for (int i = 0; i < 200 && shown(id) == 1; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void mockScreenHidesTheAddressesItListsWhileSecretModeIsOn() throws Exception {
        org.robolectric.Shadows.shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        long fromAnn = received("ann@example.com");
        long fromBob = received("bob@example.com");
        SecretMockActivity screen = Robolectric.buildActivity(SecretMockActivity.class).setup().get();
        // Clicks use_mock and then secret_mode. addSecretAddress then starts an activity for a
        // result, which is answered below.
        screen.findViewById(R.id.use_mock).performClick();
        screen.findViewById(R.id.secret_mode).performClick();
        screen.addSecretAddress(null);
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(screen);
        // Answers that request as if the capitalised email had been picked. The assertions below
        // expect the message from the lowercase address to be hidden and the other sender's
        // message to stay.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("recipient_info", new java.util.ArrayList<>(java.util.Arrays.asList("Ann@example.com"))));
        waitHidden(fromAnn);
        assertEquals(0, shown(fromAnn));
        assertEquals(1, shown(fromBob));
    }
}
