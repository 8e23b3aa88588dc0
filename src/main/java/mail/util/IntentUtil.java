/*
 * Wraps activity launches so that a missing target activity is reported instead of thrown. The
 * plain and for-result starters come in pairs: each "Safely" method forwards to its "OrWarn" twin
 * with showToast true. The "OrWarn" method catches ActivityNotFoundException, logs the intent,
 * optionally shows a short toast and returns false, and returns true on success. canResolveIntent
 * lets a caller check beforehand instead.
 */
package mail.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import java.util.List;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.hwentryui.TrickActivity2;

public abstract class IntentUtil {
	public static boolean canResolveIntent(final Context context, final Intent intent) {
		// MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, which
		// are the ones an implicit startActivity call can reach.
		final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		return !activities.isEmpty();
	}

	public static boolean startActivitySafely(final Context context, final Intent intent) {
		return startActivityOrWarn(context, intent, true);
	}

	public static boolean startActivityOrWarn(final Context context,
		final Intent intent, final boolean showToast) {
		try {
			context.startActivity(intent);
			return true;
		} catch (final ActivityNotFoundException e) {
			MailLog.logError("Mail.app", "No activity found for " + intent);
			if (showToast) {
				final Toast toast = MessageUtil.makeToast(context, R.string.no_activity_for_intent,
						Toast.LENGTH_SHORT);
				toast.show();
			}
			return false;
		}
	}
	
	public static boolean startActivityForResultSafely(final Activity context,
			final Intent intent, final int requestCode) {
		return startActivityForResultOrWarn(context, intent, requestCode, true);
	}

	public static boolean startActivityForResultOrWarn(final Activity context, final Intent intent,
			final int requestCode, final boolean showToast) {
		try {
			context.startActivityForResult(intent, requestCode);
			return true;
		} catch (final ActivityNotFoundException e) {
			MailLog.logError("Mail.app", "No activity found for " + intent);
			if (showToast) {
				final Toast toast = MessageUtil.makeToast(context, R.string.no_activity_for_intent,
						Toast.LENGTH_SHORT);
				toast.show();
			}
			return false;
		}
	}

    /*
     *  Starts TrickActivity.
     */
    public static void startTrickActivity(final Context context) {
        final Intent forwardIntent = new Intent(context, TrickActivity2.class);
        // LAUNCH_ADJACENT is added only when isNougatOrLater() is true and isSdk32OrLater() is
        // false; otherwise the activity just starts with NEW_TASK.
        forwardIntent.addFlags(MessageUtil.isNougatOrLater() && !MessageUtil.isSdk32OrLater() ?
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT :
                Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(forwardIntent);
    }
}
