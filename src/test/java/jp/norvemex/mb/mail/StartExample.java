package jp.norvemex.mb.mail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import jp.norvemex.mb.mail.ui.MessageFolderListActivity;
import jp.norvemex.mb.mail.ui.MessageMainActivity;
import jp.norvemex.mb.mail.ui.ThreadListActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

/**
 * The start of the program under Robolectric, its host here: the app from the manifest, the launcher
 * with its first run (default-SMS role, permissions, terms of service), then the list it opens. The
 * README's start command runs it; it writes target/start-*.png and prints the texts on the screen.
 * Draft: after the terms and the ads notice no list is started yet (see the issue note); it is in
 * pom.xml's testExcludes until it passes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test public void firstRunOpensFolderList() throws Exception {
        Activity list = start(false);
        assertTrue(list instanceof MessageFolderListActivity);
    }

    @Test public void firstRunOpensThreadListInThreadMode() throws Exception {
        Activity list = start(true);
        assertTrue(list instanceof ThreadListActivity);
    }

    private Activity start(boolean threadMode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DecoreMailApp);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("message_thread_mode", threadMode).commit();
        // What the user grants on a device: the requested permissions and exact alarms.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MessageMainActivity main = Robolectric.buildActivity(MessageMainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The default-SMS role request: the user accepts it.
        ShadowActivity.IntentForResult roleRequest = shadowOf(main).getNextStartedActivityForResult();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        if (roleRequest != null) {
            shadowOf(main).receiveResult(roleRequest.intent, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The terms of service: read, ticked and agreed.
        Dialog terms = ShadowDialog.getLatestDialog();
        if (terms != null && terms.isShowing() && terms.findViewById(R.id.btn_agree) != null) {
            CheckBox read = terms.findViewById(R.id.checkbox_read_content);
            read.performClick();
            terms.findViewById(R.id.btn_agree).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The notices that follow (ads notice, Wi-Fi setup): the user answers OK.
        Intent next = shadowOf(main).getNextStartedActivity();
        for (int i = 0; next == null && i < 5; i++) {
            Dialog notice = managedDialog(main, shadowOf(main).getLastShownDialogId());
            if (!(notice instanceof AlertDialog) || !notice.isShowing()) {
                break;
            }
            View ok = ((AlertDialog) notice).getButton(AlertDialog.BUTTON_POSITIVE);
            if (ok == null || ok.getVisibility() != View.VISIBLE) {
                ok = ((AlertDialog) notice).getButton(AlertDialog.BUTTON_NEUTRAL);
            }
            ok.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull("the launcher opened no list", next);
        Activity list = (Activity) Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(list, threadMode ? "thread" : "folder");
        return list;
    }

    /** A dialog the activity shows through showDialog(id), as the framework keeps it. */
    private static Dialog managedDialog(Activity activity, int id) throws Exception {
        java.lang.reflect.Field dialogs = Activity.class.getDeclaredField("mManagedDialogs");
        dialogs.setAccessible(true);
        android.util.SparseArray<?> managed = (android.util.SparseArray<?>) dialogs.get(activity);
        Object entry = managed == null ? null : managed.get(id);
        if (entry == null) {
            return null;
        }
        java.lang.reflect.Field dialog = entry.getClass().getDeclaredField("mDialog");
        dialog.setAccessible(true);
        return (Dialog) dialog.get(entry);
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + "):" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}


