package app.debug;

/**
 * Bits that switch LogUtil's output on: 0x01 trace, 0x02 flow, 0x04 info, 0x10 debug, 0x20 error.
 * A release build logs errors only.
 */
public class DebugFlags {
    public static int flags = 0x20;
}
