/*
 * Thin gate over android.util.Log. Each method writes only when the static enabled switch is on or
 * Log.isLoggable reports that level as enabled for the tag, so setEnabled(true) forces output at
 * every level for every tag.
 */
package mail.util;

import android.util.Log;

public class MailLog {
	/**
	 * One switch for all tags and threads; while false, output depends only on the system's
	 * per-tag log level.
	 */
	private static boolean enabled = false;

	public static void logDebug(final String tag, final String message) {
		if (enabled || Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, message);
		}
	}

	public static void logDebugWithThrowable(final String tag, final String message,
			final Throwable throwable) {
		if (enabled || Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, message, throwable);
		}
	}

	public static void logError(final String tag, final String message) {
		if (enabled || Log.isLoggable(tag, Log.ERROR)) {
			Log.e(tag, message);
		}
	}

	public static void logErrorWithThrowable(final String tag, final String message, final Throwable throwable) {
		if (enabled || Log.isLoggable(tag, Log.ERROR)) {
			Log.e(tag, message, throwable);
		}
	}

	public static void setEnabled(final boolean enabled) {
		MailLog.enabled = enabled;
	}

	public static void logVerbose(final String tag, final String message) {
		if (enabled || Log.isLoggable(tag, Log.VERBOSE)) {
			Log.v(tag, message);
		}
	}

	public static void logWarn(final String tag, final String message) {
		if (enabled || Log.isLoggable(tag, Log.WARN)) {
			Log.w(tag, message);
		}
	}

	public static void logWarnWithThrowable(final String tag, final String message,
			final Throwable throwable) {
		if (enabled || Log.isLoggable(tag, Log.WARN)) {
			Log.w(tag, message, throwable);
		}
	}
}
