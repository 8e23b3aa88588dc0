/*
 * Drives the composer's recipient picker under Robolectric, with a contacts provider registered in
 * setUp that holds one email row. Each test builds a real activity, waits for the picker's list to
 * show that row, clicks it, and checks what the picker returns or starts. openPicker and handBack
 * carry the start-for-result exchange: the first reads the intent the composer queued and builds
 * the picker from it, and the second pops that intent and delivers the picker's result back to the
 * composer. pickOne skips the composer and starts the picker with a single extra.
 */
package jp.norvemex.mb.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.norvemex.mb.mail.R;

/** The composer's recipient picker: a contact or a mail group picked there joins the composer's To list. */
@RunWith(RobolectricTestRunner.class)
public class RecipientPickerTest {

    /** Contacts provider stand-in: contact 7, Ann, with one email row (columns by name; data4 empty, as on a device). */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() {
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, and MatrixCursor's row builder drops named
            // values whose column was not requested.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only a URI whose last segment is "emails" gets the row; any other query returns an
            // empty cursor with the requested columns.
            if ("emails".equals(uri.getLastPathSegment())) {
                cursor.newRow().add("_id", 1).add("contact_id", 7).add("data2", 1).add("data1", "ann@example.com")
                        .add("display_name", "Ann").add("mimetype", "vnd.android.cursor.item/email_v2").add("display_name_source", 40);
            }
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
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

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
        // Registered under the contacts authority, so the picker's contacts queries reach this
        // class; this and the permission must be in place before any picker is built.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    }

    private SelectRecipientTabsActivity openPicker(ComposeActivity composer) {
        composer.findViewById(R.id.select_recipient_button).performClick();
        // Peeked rather than taken, so the intent stays queued until handBack pops it to match the
        // result to this request.
        Intent intent = shadowOf(composer).peekNextStartedActivityForResult().intent;
        assertEquals(SelectRecipientTabsActivity.class.getName(), intent.getComponent().getClassName());
        SelectRecipientTabsActivity picker = Robolectric.buildActivity(SelectRecipientTabsActivity.class, intent).setup().get();
        // Runs work the picker posted during setup before the test touches its views.
        ShadowLooper.idleMainLooper();
        return picker;
    }

    private void handBack(ComposeActivity composer, SelectRecipientTabsActivity picker) {
        // Pops the queued request, so each handBack must follow exactly one openPicker.
        shadowOf(composer).receiveResult(shadowOf(composer).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void contactAndGroupPickedJoinTheComposersRecipients() throws Exception {
        ComposeActivity composer = Robolectric.buildActivity(ComposeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class).putExtra("message_type", 1)).setup().get();
        SelectRecipientTabsActivity picker = openPicker(composer);
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        // The list fills asynchronously; this waits until the provider's single contact appears.
        DecorationTest.waitFor(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        picker.findViewById(R.id.done_button).performClick();
        handBack(composer, picker);
        assertEquals(Arrays.asList("ann@example.com"), composer.workingMessage.getRecipients());

        // The group tab hands the picked group's members on, the address already held once.
        picker = openPicker(composer);
        picker.findViewById(R.id.tag_group_tab).performClick();
        Intent groups = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(SelectMailGroupListActivity.class.getName(), groups.getComponent().getClassName());
        shadowOf(picker).receiveResult(groups, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                "extra_mail_group_members", new ArrayList<>(Arrays.asList("bob@example.com", "ann@example.com"))));
        handBack(composer, picker);
        // The composer held [ann] and the group gave [bob, ann], so only bob is appended and ann
        // stays listed once.
        assertEquals(Arrays.asList("ann@example.com", "bob@example.com"), composer.workingMessage.getRecipients());
    }

    private SelectRecipientTabsActivity pickOne(String extra, Object value) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectRecipientTabsActivity.class);
        // An Integer value becomes an int extra; any other value adds the extra as boolean true,
        // so the ringtone test's value only selects this branch.
        intent = value instanceof Integer ? intent.putExtra(extra, (Integer) value) : intent.putExtra(extra, true);
        SelectRecipientTabsActivity picker = Robolectric.buildActivity(SelectRecipientTabsActivity.class, intent).setup().get();
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        DecorationTest.waitFor(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        return picker;
    }

    @Test
    public void callerHoldingTwentyRecipientsGetsNoMore() throws Exception {
        // With 20 recipients already held, one more pick makes the done button return
        // RESULT_CANCELED.
        SelectRecipientTabsActivity picker = pickOne("selected_recipients_num", 20);
        picker.findViewById(R.id.done_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void contactPickedFromSoundSettingsOpensItsRingtoneScreen() throws Exception {
        SelectRecipientTabsActivity picker = pickOne("set_individual_ringtone", true);
        Intent ringtone = shadowOf(picker).getNextStartedActivity();
        assertEquals(PreferenceIndividualRingtoneSetting.class.getName(), ringtone.getComponent().getClassName());
        // 7 is the contact_id of the provider's row; the default of -1 would mean the extra never
        // arrived.
        assertEquals(7L, ringtone.getLongExtra("contact_id", -1));
    }
}
