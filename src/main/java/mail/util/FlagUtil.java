/*
 * Adds the mutability flag that PendingIntent creation needs from Android 12 on when
 * MessageUtil.isAndroidSOrLater() holds, returns the flags unchanged otherwise, and logs the value
 * before and after.
 */
package mail.util;

import android.app.PendingIntent;

public class FlagUtil {
    public static int withImmutableFlag(int flags) {
        LogUtil.traceOut("==FlagUtil==", "getImmutableFlag flag = " + flags);
        if (MessageUtil.isAndroidSOrLater()) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        LogUtil.traceIn("==FlagUtil==", "getImmutableFlag immutableFlag = " + flags);
        return flags;
    }

    public static int withMutableFlag(int flags) {
        LogUtil.traceOut("==FlagUtil==", "getMutableFlag flag = " + flags);
        if (MessageUtil.isAndroidSOrLater()) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        LogUtil.traceIn("==FlagUtil==", "getMutableFlag mutableFlag = " + flags);
        return flags;
    }
}
