/*
 * Exercises user folders end to end under Robolectric: each dialog screen is built from an
 * explicit intent by open, filled in and confirmed by typeAndConfirm, and its effect is checked
 * through the content provider with folderName or direct queries. The first test threads one
 * folder's URI and id through creation, renaming, a message move and deletion, so each step
 * depends on the one before. The second shows that a duplicate name and a main-folder name with
 * surrounding spaces are refused with the same message and add no folder.
 */
package jp.norvemex.mb.mail.ui;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;

/** A user folder created, renamed and deleted through its dialog screens; a message moved into it. */
@RunWith(RobolectricTestRunner.class)
public class UserFolderTest {

    private static <T extends android.app.Activity> T open(Class<T> screen, Intent extras) {
        // Extras are copied onto an explicit intent for the screen, so callers pass only a bag of
        // extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void typeAndConfirm(String name) {
        // Acts on the most recent dialog, so it must be called right after the screen that opened
        // it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.folder_name_editor)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work the confirm click posted, before the caller checks the
        // provider.
        ShadowLooper.idleMainLooper();
    }

    private static String folderName(ContentResolver resolver, Uri folder) {
        try (Cursor c = resolver.query(folder, new String[] {"folderName"}, null, null, null)) {
            // Returns null when the query finds no row, which the deletion check relies on.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void folderIsCreatedRenamedFilledAndDeleted() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        CreateFolderDialogAcitvity create = open(CreateFolderDialogAcitvity.class, new Intent().putExtra("subfolder_type", 1));
        typeAndConfirm("Work");
        // The create screen returns the new folder's URI as its result data, and its last segment
        // is the folder id.
        Uri folder = org.robolectric.Shadows.shadowOf(create).getResultIntent().getData();
        assertEquals("Work", folderName(resolver, folder));
        long folderId = Long.parseLong(folder.getLastPathSegment());

        open(EditFolderDialogActivity.class, new Intent().putExtra("folder_id", folderId));
        typeAndConfirm("Office");
        assertEquals("Office", folderName(resolver, folder));

        ContentValues values = new ContentValues();
        values.put("folderId", -1L);
        values.put("msg_type", 1);
        values.put("subject", "Report");
        values.put("timeStamp", 1700000000000L);
        long messageId = Long.parseLong(resolver.insert(MailContract.Message2.allMessageUri, values).getLastPathSegment());
        // The move screen gets the message ids as an array, here one id, and the source folder -1
        // where the message was inserted.
        ListUserFolderDialogActivity move = open(ListUserFolderDialogActivity.class, new Intent().putExtra("folder_id", -1L)
                .putExtra("message_id_array", new long[] {messageId}));
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.list);
        int row = 0;
        while (list.getItemIdAtPosition(row) != folderId) row++;
        list.performItemClick(null, row, folderId);
        // The move runs on an AsyncTask; the screen closes when it is done.
        for (int i = 0; i < 100 && !move.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        try (Cursor c = resolver.query(MailContract.Message2.allMessageUri, new String[] {"folderId"}, "Message._id=" + messageId, null, null)) {
            c.moveToFirst();
            assertEquals(folderId, c.getLong(0));
        }

        // Deleting through the folder URI reports one row, and the lookup after it finds nothing.
        assertEquals(1, resolver.delete(folder, null, null));
        assertEquals(null, folderName(resolver, folder));
    }

    @Test
    public void nameInUseOrOfTheMainFolderIsRefused() {
        open(CreateFolderDialogAcitvity.class, new Intent().putExtra("subfolder_type", 1));
        typeAndConfirm("Work");
        // Both an exact duplicate and " inbox " with surrounding spaces must bring up the
        // existing-folder-name alert.
        for (String taken : new String[] {"Work", " inbox "}) {
            CreateFolderDialogAcitvity again = open(CreateFolderDialogAcitvity.class, new Intent().putExtra("subfolder_type", 1));
            typeAndConfirm(taken);
            assertEquals(again.getString(R.string.alter_dialog_message_exist_folder_name),
                    org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        // Only rows with positive ids are counted; the single one left is the first "Work", so
        // neither refusal inserted a row.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MailContract.Folder.contentUri,
                null, "_id > 0", null, null)) {
            assertEquals(1, c.getCount());
        }
    }
}
