/*
 * Writes log lines at six levels, each switched on by its own bit in DebugFlags.flags: the trace
 * methods by 1, the flow methods by 2, info by 4, debug by 0x10 and both error methods by 0x20.
 * Each method checks its bit first and passes the message to splitMessage, which cuts it into
 * pieces under 4000 UTF-8 bytes. Each piece is logged with a fixed prefix that shows the level or
 * direction, so one long message becomes several log lines.
 */
package mail.util;

import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.debug.DebugFlags;

/**
 * ロギングに関するユーティリティを記述する。
 * 出力の可否はDebugFlags.flagsのビットで制御する。
 */

public class LogUtil {

    /**
     * デバッグログ出力
     *  @param tag
     *          呼び出し元特定タグ
     *  @param msg
     *          出力するログの内容
     */
    public static final void debug(String tag, String msg){
        // Returns before splitting, so a disabled level costs only the bit test.
        if ((DebugFlags.flags & 0x10) == 0x0){
            return;
        }

        // A null or empty msg comes back as one piece, and string concatenation prints a null
        // piece as null.
        List<String> byteLimits = splitMessage(4000, msg);
        for (final String message : byteLimits) {
            String formatMsg = "[DEBUG] " + message;
            Log.d(tag, formatMsg);
        }
    }

    public static final void error(String tag, String msg){
        if ((DebugFlags.flags & 0x20) == 0x0){
            return;
        }
        List<String> byteLimits = splitMessage(4000, msg);
        for (final String message : byteLimits) {
            String formatMsg = "[ERROR] " + message;
            Log.e(tag, formatMsg);
        }

    }

    public static final void errorWithThrowable(String tag, String msg, Throwable t){
        if ((DebugFlags.flags & 0x20) == 0x0){
            return;
        }
        List<String> byteLimits = splitMessage(4000, msg);
        for (final String message : byteLimits) {
            String formatMsg = "[ERROR] " + message;
            // The throwable goes with every piece, so a split message logs its stack trace once
            // per piece.
            Log.e(tag, formatMsg, t);
        }

    }

    /**
     * Counts the bytes the text takes in UTF-8, so a multi-byte character counts for more than
     * one.
     */
    private static int utf8Length(String text) {
        if (text == null) {
            return -1;
        }
        return text.getBytes(Charset.forName("UTF-8")).length;
    }

    /**
     * infoログ出力
     *  @param tag
     *          呼び出し元特定タグ
     *  @param msg
     *          出力するログの内容
     */
    public static final void info(String tag, String msg){
        if ((DebugFlags.flags & 4) == 0x0){
            return;
        }
        List<String> byteLimits = splitMessage(4000, msg);
        for (final String message : byteLimits) {
            Log.i(tag, "[INFO ] " + message);
        }
    }

    public static final void flowOut(String tag, String msg){
        if ((DebugFlags.flags & 2) == 0x0){
            return;
        }

        List<String> byteLimits = splitMessage(4000, msg);
        for (final String message : byteLimits) {
            String formatMsg = "[---->] " + message;
            Log.i(tag, formatMsg);
        }

    }

    public static final void traceOut(String tag, String msg){
        if ((DebugFlags.flags & 1) == 0x0){
            return;
        }
        List<String> byteLimits = splitMessage(4000, msg);
        for (final String message : byteLimits) {
            String formatMsg = "[====>] " + message;
            Log.i(tag, formatMsg);
        }
    }

    // メッセージをUTF-8でcharLimitsバイト未満の単位に、改行を区切りとして分割する
    private static List<String> splitMessage(final int charLimits, final String message) {

        List<String> out = new ArrayList<>();

        // allMessage holds the line being read; outMessage holds whole lines already accepted into
        // the current piece.
        StringBuilder allMessage = new StringBuilder();
        StringBuilder outMessage = new StringBuilder();

        char[] textArr = new char[0];
        if (message == null || message.equals("")) {
            out.add(message);
        } else {
            textArr = message.toCharArray();
        }

        for (int i = 0; i < textArr.length; i++) {
            int charLengthCurrent = utf8Length(String.valueOf(textArr[i]));
            int charLengthTemp = utf8Length(allMessage.toString());
            int charLengthOut = utf8Length(outMessage.toString());

            // A negative length makes the whole message one piece and ends the loop.
            if (charLengthCurrent < 0 || charLengthTemp < 0 || charLengthOut < 0) {
                out.add(message);
                break;
            }
            // Bytes of the piece, the pending line and this char together. Below the limit, the
            // char joins the line, and a newline or the last char moves the line into the piece.
            int length = charLengthCurrent + charLengthTemp + charLengthOut;
            if (length < charLimits) {
                allMessage.append(textArr[i]);
                if (textArr[i] == '\n' || i == textArr.length - 1) {
                    outMessage.append(allMessage.toString());
                    allMessage.delete(0, allMessage.length());
                }
            } else {
                // If the piece is still empty, the pending line goes into it, so a line longer
                // than the limit is cut inside the line.
                if (charLengthOut <= 0) {
                    outMessage.append(allMessage.toString());
                    allMessage.delete(0, allMessage.length());
                }
                allMessage.append(textArr[i]);
                // For example, with 3990 bytes in the piece, 8 pending and a 3-byte char, 4001 is
                // not below 4000, so the piece is emitted and the 8 bytes plus the char carry over
                // to the next piece.
                out.add(outMessage.toString());
                outMessage.delete(0, outMessage.length());

                // A newline that met the limit is emitted as a piece on its own rather than
                // opening the next piece.
                if (allMessage.toString().equals("\n")) {
                    out.add(allMessage.toString());
                    allMessage.delete(0, allMessage.length());
                }

            }

            // At the last char, whatever is left in either buffer is emitted, the piece first.
            if (i == textArr.length - 1) {
                if (outMessage.length() > 0) {
                    out.add(outMessage.toString());
                    outMessage.delete(0, outMessage.length());
                }
                if (allMessage.length() > 0) {
                    out.add(allMessage.toString());
                    allMessage.delete(0, allMessage.length());
                }
            }
        }
        return out;
    }

    public static final void flowIn(String tag, String msg){
        if ((DebugFlags.flags & 2) == 0x0){
            return;
        }

        List<String> byteLimits = splitMessage(4000, msg);
        for (final String message : byteLimits) {
            String formatMsg = "[<----] " + message;
            Log.i(tag, formatMsg);
        }

    }

    public static final void traceIn(String tag, String msg){
        if ((DebugFlags.flags & 1) == 0x0){
            return;
        }

        List<String> byteLimits = splitMessage(4000, msg);
        for (final String message : byteLimits) {
            String formatMsg = "[<====] " + message;
            Log.i(tag, formatMsg);
        }

    }
}
