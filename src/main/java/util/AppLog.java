package util;

import mail.util.LogUtil;

/**
 * Marks the classes that log through LogUtil; its static methods are LogUtil's under this name.
 */
public interface AppLog {
    static void debug(String tag, String msg) {
        LogUtil.debug(tag, msg);
    }

    static void flowIn(String tag, String msg) {
        LogUtil.flowIn(tag, msg);
    }

    static void flowOut(String tag, String msg) {
        LogUtil.flowOut(tag, msg);
    }

    static void traceIn(String tag, String msg) {
        LogUtil.traceIn(tag, msg);
    }

    static void traceOut(String tag, String msg) {
        LogUtil.traceOut(tag, msg);
    }
}
