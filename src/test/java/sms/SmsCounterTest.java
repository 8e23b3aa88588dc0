/*
 * Checks, under Robolectric, where a SmsCounter for the Japanese locale ends the first SMS segment
 * of a text, given the text and read back through getSplitIndex.
 */
package sms;

import static org.junit.Assert.*;

import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmsCounterTest {
    private static int splitIndex(String text) {
        SmsCounter counter = SmsCounter.getInstance(Locale.JAPAN);
        counter.setText(text);
        return counter.getSplitIndex();
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Empty text gives -1. The other values are the well-known SMS segment sizes: 160 seven-bit
     * characters fit one message, and 153 once the text needs a second part. For text such as
     * kana, the sizes are 70 and 67.
     */
    @Test public void splitsWhereTheFirstSegmentEnds() {
        assertEquals(-1, splitIndex(""));
        assertEquals(160, splitIndex(repeat("a", 160)));
        assertEquals(153, splitIndex(repeat("a", 161)));
        assertEquals(70, splitIndex(repeat("あ", 70)));
        assertEquals(67, splitIndex(repeat("あ", 71)));
    }
}
