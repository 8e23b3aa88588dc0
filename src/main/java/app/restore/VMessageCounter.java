/*
 * Counts message records in a file or content URI by scanning the raw bytes for BEGIN:VMSG and
 * END:VMSG lines in turn, without parsing anything else. Matching state lives in static fields
 * shared by every call, and each count starts by resetting them. Calling setCancelled(true) from
 * another thread stops a running scan, which then returns 0.
 */
package app.restore;

import android.content.Context;
import android.net.Uri;

import mail.io.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VMessageCounter {

    private static final String[] beginTokens = new String[]{"BEGIN", ":", "VMSG", "\r\n"};

    private static final String[] endTokens = new String[]{"END", ":", "VMSG", "\r\n"};

    /**
     * Position in matchTokens: matchIndex is the token and charIndex the character within it.
     */
    private static int charIndex;

    private static int matchIndex;

    private static int messageCount;

    private static boolean insideMarker;

    private static String[] matchTokens;

    private static volatile boolean cancelled;

    private static char nextMatchChar() {
        char c = matchTokens[matchIndex].charAt(charIndex++);
        if (matchTokens[matchIndex].length() == charIndex) {
            matchIndex++;
            charIndex = 0;
        }
        return c;
    }

    /**
     * Spaces or tabs are skipped only at a token start, so "BEGIN : VMSG" matches but "BE GIN"
     * does not.
     */
    private static boolean isSkippableWhitespace(int c) {
        return (c == ' ' || c == '\t') && charIndex == 0;
    }

    private static boolean matchesMatchChar(int c) {
        char mc = nextMatchChar();
        // Accepts each token character or its lower-case form, so VMSG, vmsg and VmSg all match.
        return c == mc || c == Character.toLowerCase(mc);
    }

    private static void resetState() {
        messageCount = 0;
        insideMarker = false;
        matchTokens = beginTokens;
        // A cancel set before a count starts is cleared here and has no effect.
        cancelled = false;
        resetPosition();
    }

    private static void resetPosition() {
        charIndex = matchIndex = 0;
    }

    private static void toggleMarker() {
        // After BEGIN:VMSG the scan looks for END:VMSG, and only a completed END adds one. A final
        // record with no END is not counted, and a BEGIN inside an open record is ignored.
        if (insideMarker = !insideMarker) {
            matchTokens = endTokens;
        } else {
            messageCount++;
            matchTokens = beginTokens;
        }
        resetPosition();
    }

    public static int countMessagesInFile(File file) {
        int count = 0;
        if (file != null && file.isFile()) {
            resetState();
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                int c;
                while (((c = in.read()) != -1) && !cancelled) {
                    if (isSkippableWhitespace(c)) {
                        // whitespace before a token is ignored
                    } else if (matchesMatchChar(c)) {
                        if (matchIndex == matchTokens.length) {
                            toggleMarker();
                        }
                    } else {
                        // The byte that broke the match is not tried again as the start of a new
                        // one: in BBEGIN:VMSG the second B fails against E, and that line is not
                        // counted.
                        resetPosition();
                    }
                }
            } catch (IOException e) {
                // a read error ends the count
            } finally {
                StreamUtils.closeQuietly(in);
            }
            // After a read error the records counted so far are returned.
            count = cancelled ? 0 : messageCount;
        }
        return count;
    }

    public static int countMessagesInUri(Context context, Uri uri) {
        int count = 0;
        if (uri != null && context != null) {
            resetState();
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(context.getContentResolver().openInputStream(uri));
                int c;
                while (((c = in.read()) != -1) && !cancelled) {
                    if (isSkippableWhitespace(c)) {
                        // whitespace before a token is ignored
                    } else if (matchesMatchChar(c)) {
                        if (matchIndex == matchTokens.length) {
                            toggleMarker();
                        }
                    } else {
                        resetPosition();
                    }
                }
            } catch (IOException e) {
                // a read error ends the count
            } finally {
                StreamUtils.closeQuietly(in);
            }
            count = cancelled ? 0 : messageCount;
        }
        return count;
    }

    /**
     * The field is volatile, so a running scan sees the change at its next byte.
     */
    public static void setCancelled(boolean bool) {
        cancelled = bool;
    }

}
