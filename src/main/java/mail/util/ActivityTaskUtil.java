package mail.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

import jp.norvemex.mb.mail.ui.MessageFolderListActivity;
import jp.norvemex.mb.mail.ui.ThreadListActivity;

public class ActivityTaskUtil {

	public static class PendingState {

		public boolean pending = false;
	}

	// The id of the task containing the main activiy. -1 if the main
	// activity is not yet created.
	private static int sMainActivityTaskId = -1;

	// Whether we have started the main activity and are in the process
	// of activating it. We SHOULD not launch the main activity again at
	// this point.
	private static boolean sMainActivityPending = false;

	/**
	 * Does nothing, not even finishing, unless a main-activity restore is pending. When finish is
	 * true, only the pending flag is cleared and the activity is left running.
	 */
	public static void finishAndRestore(final Activity activity, final boolean finish) {
		if (!sMainActivityPending) {
			return;
		}

		if (finish) {
			// Finish this flow if restoring is not needed.
			sMainActivityPending = false;
			return;
		}

		final boolean isListActivity = isListActivity(activity.getClass());

		// Only the task root ends the restore. Non-root activities just finish, so the stack
		// unwinds until the root is reached.
		if (activity.isTaskRoot()) {
			// This activity is the root of its task.
			sMainActivityPending = false;
			if (isListActivity) {
				// We have restored, finish normally.
			} else {
				final Context context = activity.getApplicationContext();
				startListActivity(context);
			}
		}

		activity.finish();
	}

	private static Class<?> getListActivityClass(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final Class<?> listActivityClass = prefs.getBoolean("message_thread_mode", false) ? ThreadListActivity.class
				: MessageFolderListActivity.class;
		return listActivityClass;
	}

	public static boolean isMainTask(final int taskId) {
		return sMainActivityTaskId == taskId;
	}

	private static boolean isListActivity(final Class<?> clazz) {
		return clazz.equals(MessageFolderListActivity.class) || clazz.equals(ThreadListActivity.class);
	}

	public static void setMainTaskId(final int taskId) {
		ActivityTaskUtil.sMainActivityTaskId = taskId;
	}

	private static void startListActivity(final Context context) {
		final Intent intent = new Intent(context, getListActivityClass(context));
		// CLEAR_TASK with NEW_TASK replaces whatever the task held with a single list activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * Finishes the activity first. A null class or a list class means "go home". Any other class
	 * is brought to the front.
	 */
	public static void navigateToScreen(final Activity activity, final Class<?> clazz) {
		activity.finish();

		if (clazz == null || isListActivity(clazz)) {
			if (isMainTask(activity.getTaskId())) {
				if (activity.isTaskRoot()) {
					startListActivity(activity.getApplicationContext());
				} else {
					// Not the root, so the restore is left pending for finishAndRestore to unwind
					// the activities below.
					sMainActivityPending = true;
				}
			} else {
				// Check whether the main activity has been created.
				boolean created = false;
				final ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
				// On current platforms this lists only the caller's own tasks.
				final List<ActivityManager.RunningTaskInfo> runningTasks = manager
						.getRunningTasks(Integer.MAX_VALUE);
				for (final ActivityManager.RunningTaskInfo task : runningTasks) {
					final String basePackage = task.baseActivity.getPackageName();
					if (isMainTask(task.id) && basePackage.equals(activity.getPackageName())) {
						created = true;
						break;
					}
				}

				if (created) {
					// Launch the main activity.
					sMainActivityPending = true;
					final Intent intent = MessageUtil.createLauncherIntent(activity);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
				} else {
					sMainActivityPending = false;
					startListActivity(activity);
				}
			}

		} else {
			final Intent intent = new Intent(activity.getApplicationContext(), clazz);
			// REORDER_TO_FRONT reuses an existing instance of clazz instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);
		}
	}

	public static void navigateHome(final Activity activity) {
		navigateToScreen(activity, null);
	}
}
