/*
 * Walks the group screens. CreateOrEditGroupDialogAcitvity names a group and starts
 * MailGroupMemberListActivity. That screen's add dialog opens a picker, and the picker's result
 * adds two members. SelectMailGroupListActivity then returns both addresses for the first group. A
 * second test checks that a name already in use is refused with a toast and adds no group. Because
 * GroupAddressCache is a process-wide singleton, setUp drops it and waits until its load for this
 * application has finished before any screen starts.
 */
package jp.norvemex.mb.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import jp.norvemex.mb.mail.R;
import mail.util.GroupAddressCache;

/** A mail group created with two members through its screens, then picked as recipients. */
@RunWith(RobolectricTestRunner.class)
public class MailGroupTest {

    @Before
    public void setUp() throws Exception {
        // The cache keeps the groups of the first application of the process; it loads as the app
        // starts, on the serial AsyncTask queue, behind any load an earlier test left there.
        ReflectionHelpers.setStaticField(GroupAddressCache.class, "instance", null);
        GroupAddressCache.getInstance(RuntimeEnvironment.getApplication());
        // An empty task placed on the same serial executor can finish only after every task queued
        // before it, including the cache's load. get() blocks until then.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute().get();
        // Idling the main looper delivers what the load posts back before the first screen starts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Starts the create screen, types the name into its dialog and confirms it, then idles the
     * looper so the group is stored. The activity is returned so the caller can check what it
     * started or showed.
     */
    private static CreateOrEditGroupDialogAcitvity create(String name) {
        CreateOrEditGroupDialogAcitvity create = Robolectric.buildActivity(CreateOrEditGroupDialogAcitvity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.group_name_editor)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return create;
    }

    @Test
    public void groupWithTwoMembersIsPickedAsRecipients() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        CreateOrEditGroupDialogAcitvity create = create("Team");
        // Confirming a new name starts the member list for the new group. Its intent is reused to
        // build that screen.
        Intent members = shadowOf(create).getNextStartedActivity();
        assertEquals(MailGroupMemberListActivity.class.getName(), members.getComponent().getClassName());

        MailGroupMemberListActivity memberScreen = Robolectric.buildActivity(MailGroupMemberListActivity.class, members).setup().get();
        memberScreen.addMailGroupMember(null);
        // Item 0 of the add dialog's list starts a picker for a result, which is taken off the
        // record next.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent picker = shadowOf(memberScreen).getNextStartedActivityForResult().intent;
        // Answers the picker with two recipients under recipient_info, as the picker would. The
        // idle that follows lets the member screen store them.
        shadowOf(memberScreen).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                "recipient_info", new ArrayList<>(Arrays.asList("ann@example.com", "09012345678"))));
        ShadowLooper.idleMainLooper();

        SelectMailGroupListActivity select = Robolectric.buildActivity(SelectMailGroupListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Row 0 is the only group, "Team". Picking it sets the result to its members in the order
        // they were added.
        shadowOf(select.getListView()).performItemClick(0);
        assertEquals(Arrays.asList("ann@example.com", "09012345678"),
                shadowOf(select).getResultIntent().getStringArrayListExtra("extra_mail_group_members"));
    }

    @Test
    public void groupNameInUseIsRefused() {
        create("Team");
        CreateOrEditGroupDialogAcitvity again = create("Team");
        // The second create with the same name shows the duplicate-name toast.
        assertEquals(again.getString(R.string.duplicated_group_name_warning), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Only one group id is held, so the second "Team" was not stored.
        assertEquals(1, GroupAddressCache.getInstance(again).getGroupIds().size());
    }
}
