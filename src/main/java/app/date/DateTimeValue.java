/*
 * Builds a UTC Date from separate date-time fields, where the year arrives as a string that may
 * have one to three digits and the zone offset is an optional hhmm-style number. The constructor
 * keeps both the normalized fields and the computed instant. The static parse method hands text to
 * QueryParser and rethrows its TokenError as ParseException.
 */
package app.date;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import app.search.parser.ParseException;
import app.search.parser.QueryParser;
import app.search.parser.TokenError;

public class DateTimeValue {
    
    private final Date date;
    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;
    private final int zoneOffset;
    
    public DateTimeValue(String year, int month, int day, int hour, int minute, int second, int zoneOffset) {
        // The year is normalized first because buildDate needs the full year, not the raw string.
        this.year = parseYear(year);
        this.date = buildDate(this.year, month, day, hour, minute, second, zoneOffset);
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.zoneOffset = zoneOffset;
    }
    
    public static Date buildDate(int year, int month, int day, int hour, int minute, int second, int zoneOffset) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
        // Calendar months are zero-based, so the one-based month is shifted down; the GMT calendar
        // makes the fields read as UTC before the offset is applied.
        c.set(year, month - 1, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, 0);
        // Integer.MIN_VALUE means no zone offset was given
        if (zoneOffset != Integer.MIN_VALUE) {
            // The offset is turned into minutes and subtracted: 530 gives 5*60+30 = 330 minutes
            // back, and -530 gives -330, so the time moves forward.
            c.add(Calendar.MINUTE, -1 * (60 * (zoneOffset / 100) + (zoneOffset % 100)));
        }
        return c.getTime();
    }
    
    private int parseYear(String yearString) {
        int year = Integer.parseInt(yearString);
        // Two-digit years split at 50: "49" becomes 2049 and "50" becomes 1950. Three digits add
        // 1900, so "103" becomes 2003; other lengths are kept as parsed.
        switch (yearString.length()) {
        case 3:
            year += 1900;
            break;
        case 1:
        case 2:
            if (0 <= year && year < 50) {
                year += 2000;
            } else {
                year += 1900;
            }
        }
        return year;
    }
    
    public static DateTimeValue parse(String string)
        throws ParseException {
        try {
            return new QueryParser(new StringReader(string)).parseRoot();
        } catch (TokenError ex) {
            throw new ParseException(ex.getMessage());
        }
    }
    
    public Date getDate() {
        return date;
    }
}
