package mail.util;

import android.util.Log;

import app.debug.DebugFlags;

/**
 * Debug output, on when DebugFlags bit 0x10 is set, as LogUtil.debug.
 */
public class DebugLog {
    public static void logDebug(String tag, String msg) {
        LogUtil.debug(tag, msg);
    }

    public static void logDebugWithThrowable(String tag, String msg, Throwable t) {
        if ((DebugFlags.flags & 0x10) != 0) {
            Log.d(tag, "[DEBUG] " + msg, t);
        }
    }
}
