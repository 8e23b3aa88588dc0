package jp.norvemex.mb.mail.html;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import span.BlinkSpan;

/** Text styled in the editor becomes the mail's HTML and comes back with the same styles. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HtmlRoundTripTest {

    @Test
    public void colourSizeAndBlinkSurviveHtml() {
        Context context = RuntimeEnvironment.getApplication();
        int size = HtmlStyles.getFontSizePx(context, 5);
        SpannableStringBuilder text = new SpannableStringBuilder("Hello blink");
        text.setSpan(new TextAppearanceSpan(null, 0, size, ColorStateList.valueOf(0xFFFF0000), null),
                0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new BlinkSpan(null), 6, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String html = HtmlConverter.toHtml(text, Color.WHITE, Color.BLACK, false, "utf-8");
        Spanned back = new StyledTextConverter(context, 0, null, true, false, null).convert(html);

        assertEquals("Hello blink", back.toString().trim());
        int hello = back.toString().indexOf("Hello");
        TextAppearanceSpan[] fonts = back.getSpans(hello, hello + 5, TextAppearanceSpan.class);
        assertEquals(1, fonts.length);
        assertEquals(0xFFFF0000, fonts[0].getTextColor().getDefaultColor());
        assertEquals(size, fonts[0].getTextSize());
        int blink = back.toString().indexOf("blink");
        BlinkSpan[] blinks = back.getSpans(blink, blink + 5, BlinkSpan.class);
        assertEquals(1, blinks.length);
        assertEquals(blink, back.getSpanStart(blinks[0]));
    }
}
