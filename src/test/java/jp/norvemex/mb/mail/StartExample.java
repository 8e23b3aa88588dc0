package jp.norvemex.mb.mail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.role.RoleManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import mail.util.SubscriberHelper;
import jp.norvemex.mb.mail.ui.MessageFolderListActivity;
import jp.norvemex.mb.mail.ui.MessageMainActivity;
import jp.norvemex.mb.mail.ui.ThreadListActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start of the program under Robolectric, its host here: the app from the manifest, the launcher
 * with its first run (default-SMS role, permissions, terms of service, notices), then the list it
 * opens for each message_thread_mode. The README's start command runs it; it writes
 * target/start-*.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    /** A fresh first run; spinner selections reach their listener as on Android (after a change), not at once. */
    @Before public void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The Wi-Fi account settings the helper caches from an earlier test's application.
        ReflectionHelpers.setStaticField(SubscriberHelper.class, "prefs", null);
    }

    @After public void plainSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test public void firstRunOpensFolderList() throws Exception {
        assertTrue(start(false) instanceof MessageFolderListActivity);
    }

    @Test public void firstRunOpensThreadListInThreadMode() throws Exception {
        assertTrue(start(true) instanceof ThreadListActivity);
    }

    /** Refusing the terms closes the app: no list, nothing agreed. */
    @Test public void refusingTheTermsOpensNoList() throws Exception {
        refuseTerms = true;
        assertNull(firstRun(true));
        assertTrue(main.isFinishing());
        assertFalse(main.isTermsAgreed());
    }

    private boolean refuseTerms;
    private MessageMainActivity main;

    private Activity start(boolean threadMode) throws Exception {
        Intent next = firstRun(threadMode);
        assertNotNull("the launcher opened no list", next);
        assertTrue(main.isFinishing());
        Activity list = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(list, threadMode ? "thread" : "folder");
        return list;
    }

    /** The launcher from the launch intent, and the user's answers until it opens a list (its intent). */
    private Intent firstRun(boolean threadMode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DecoreMailApp);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("message_thread_mode", threadMode).commit();
        // A device where the SMS role can be given.
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MessageMainActivity> launcher =
                Robolectric.buildActivity(MessageMainActivity.class, launch).setup();
        main = launcher.get();
        ShadowActivity screen = shadowOf(main);
        Intent next = null;
        // The user's part: answer what the launcher asks, one step at a time, until it opens a list.
        for (int step = 0; step < 12 && next == null; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult asked = screen.getNextStartedActivityForResult();
            String action = asked == null ? null : asked.intent.getAction();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (RoleManager.ACTION_REQUEST_ROLE.equals(action)) {
                // The user makes this app the default SMS app.
                ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
                screen.receiveResult(asked.intent, Activity.RESULT_OK, null);
            } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action)) {
                String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] granted = new int[names.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                screen.grantPermissions(names);
                screen.receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted));
            } else if (asked != null && asked.intent.getComponent() == null) {
                // A settings screen (exact alarms): the user allows it and comes back.
                ShadowAlarmManager.setCanScheduleExactAlarms(true);
                launcher.pause().resume();
            } else if (asked != null) {
                next = asked.intent;
            } else if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_agree) != null) {
                agreeTerms(dialog, refuseTerms);
            } else if (dialog instanceof AlertDialog && dialog.isShowing()) {
                // Notices: OK; the Wi-Fi account setup: later.
                AlertDialog notice = (AlertDialog) dialog;
                boolean wifi = app.getString(R.string.wifi_setup_set_later)
                        .contentEquals(notice.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
                int ok = notice.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE
                        ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL;
                notice.getButton(wifi ? AlertDialog.BUTTON_NEGATIVE : ok).performClick();
            }
        }
        return next;
    }

    /** The page of the terms loads and is read to its end; then the box is ticked and agreed (or refused). */
    private static void agreeTerms(Dialog terms, boolean refuse) throws Exception {
        TermsConfirmWebView page = find(terms.getWindow().getDecorView(), TermsConfirmWebView.class);
        android.webkit.WebView loaded = new android.webkit.WebView(page.getContext()) {
            @Override public int getProgress() {
                return 100;
            }
        };
        shadowOf(page).getWebViewClient().onPageFinished(loaded, page.getUrl());
        Method overScrolled = TermsConfirmWebView.class.getDeclaredMethod(
                "onOverScrolled", int.class, int.class, boolean.class, boolean.class);
        overScrolled.setAccessible(true);
        overScrolled.invoke(page, 0, 500, false, true);
        View read = terms.findViewById(R.id.checkbox_read_content);
        assertTrue("the box is enabled once the page is read", read.isEnabled());
        read.performClick();
        terms.findViewById(refuse ? R.id.btn_disagree : R.id.btn_agree).performClick();
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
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
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
