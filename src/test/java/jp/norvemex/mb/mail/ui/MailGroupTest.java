package jp.norvemex.mb.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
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
    public void setUp() throws InterruptedException {
        // The cache keeps the groups of the first application of the process; it loads as the app starts.
        ReflectionHelpers.setStaticField(GroupAddressCache.class, "instance", null);
        for (int i = 0; i < 100 && GroupAddressCache.getInstance(RuntimeEnvironment.getApplication()).isLoading(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void groupWithTwoMembersIsPickedAsRecipients() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        CreateOrEditGroupDialogAcitvity create = Robolectric.buildActivity(CreateOrEditGroupDialogAcitvity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.group_name_editor)).setText("Team");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent members = shadowOf(create).getNextStartedActivity();
        assertEquals(MailGroupMemberListActivity.class.getName(), members.getComponent().getClassName());

        MailGroupMemberListActivity memberScreen = Robolectric.buildActivity(MailGroupMemberListActivity.class, members).setup().get();
        memberScreen.addMailGroupMember(null);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent picker = shadowOf(memberScreen).getNextStartedActivityForResult().intent;
        shadowOf(memberScreen).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                "recipient_info", new ArrayList<>(Arrays.asList("ann@example.com", "09012345678"))));
        ShadowLooper.idleMainLooper();

        SelectMailGroupListActivity select = Robolectric.buildActivity(SelectMailGroupListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(select.getListView()).performItemClick(0);
        assertEquals(Arrays.asList("ann@example.com", "09012345678"),
                shadowOf(select).getResultIntent().getStringArrayListExtra("extra_mail_group_members"));
    }
}
