/*
 * Tests DateTimeValue.parse on mail date headers. Parsed instants are compared with instants the
 * utc helper builds through buildDate. Parse errors must report the column and the tokens that
 * were expected there.
 */
package app.date;

import static org.junit.Assert.*;

import app.search.parser.ParseException;
import java.util.Date;
import org.junit.Test;

public class DateTimeValueTest {
    private static long utc(int y, int mo, int d, int h, int mi, int s) {
        return DateTimeValue.buildDate(y, mo, d, h, mi, s, 0).getTime();
    }

    @Test public void parsesDatesWithOffsetsZonesAndComments() throws Exception {
        Date date = DateTimeValue.parse("Tue, 15 Dec 2026 20:28:14 +0900").getDate();
        // 20:28:14 at +0900 is nine hours earlier, 11:28:14 UTC.
        assertEquals(utc(2026, 12, 15, 11, 28, 14), date.getTime());
        // no day name, two-digit year, no seconds, a comment, a named zone (EST is -0500)
        date = DateTimeValue.parse("15 dec 26 20:28 (local time) EST").getDate();
        // 20:28 at -0500 is five hours later, 01:28 UTC on the following day.
        assertEquals(utc(2026, 12, 16, 1, 28, 0), date.getTime());
        date = DateTimeValue.parse("1 Feb 1999 00:00:00 -0130").getDate();
        // A -0130 offset adds ninety minutes, so midnight becomes 01:30 UTC.
        assertEquals(utc(1999, 2, 1, 1, 30, 0), date.getTime());
    }

    @Test public void reportsWhatWasExpected() {
        try {
            // The input has 17 characters and stops after the minutes. The parser therefore meets
            // end of input at column 18, where seconds, an offset direction or a zone name may
            // come.
            DateTimeValue.parse("15 Dec 2026 20:28");
            fail();
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Encountered <EOF> at column 18."));
            assertTrue(e.getMessage(), e.getMessage().contains("\":\", <OFFSETDIR>, \"UT\""));
        }
        try {
            DateTimeValue.parse("15 Dec 2026 20:28 +0900 extra");
            fail();
        } catch (ParseException e) {
            // Column 25 is where the trailing word starts, right after the offset and its space.
            assertTrue(e.getMessage(), e.getMessage().contains("Lexical error at column 25"));
        }
    }
}
