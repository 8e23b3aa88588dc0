package sms;

import android.telephony.SmsManager;

import java.util.List;
import java.util.Locale;

/**
 * Where a text splits into SMS segments, as SmsManager divides it for sending.
 */
public class SmsCounter {
    private String text;

    /** SmsManager picks the alphabet and national tables itself, so the locale is not needed. */
    public static SmsCounter getInstance(Locale locale) {
        return new SmsCounter();
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The character index where the first segment ends (the text length when it fits in one),
     * or -1 for an empty text.
     */
    public int getSplitIndex() {
        if (text == null || text.isEmpty()) {
            return -1;
        }
        List<String> parts = SmsManager.getSmsManagerForSubscriptionId(
                SmsManager.getDefaultSmsSubscriptionId()).divideMessage(text);
        return parts.isEmpty() ? -1 : parts.get(0).length();
    }
}
