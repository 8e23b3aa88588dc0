// Stand-in for the ad SDK's logger (not served; imported under app.log, common, core, support and util,
// joined here). Writes to the Android log.
package common;

import android.content.Context;
import android.util.Log;

public class DebugLogger {
    private static final DebugLogger INSTANCE = new DebugLogger();

    public static DebugLogger getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }

    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void warning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
