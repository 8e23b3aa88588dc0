/*
 * Turns Android styled text into an HTML document string, and into a plain string with certain
 * placeholder characters removed. toHtml first joins neighbouring TextAppearanceSpans that have
 * equal size and color, then withinHtml writes the head and body, optionally linkifies, and cuts
 * the text at each newline into paragraphs. Each paragraph goes to withinParagraphHtml, which gets
 * span records and boundary offsets from collectSpans and removeDuplicateOffsets. At every
 * boundary, in ascending order, it closes the tags of records ending there, opens those starting
 * there, then escapes the text up to the next boundary through withinStyle. Font colors and sizes
 * are formatted through HtmlStyles.
 */
package jp.norvemex.mb.mail.html;

import android.content.res.ColorStateList;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;

import mail.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.norvemex.mb.mail.html.style.GifSpan;
import jp.norvemex.mb.mail.html.style.InlineImageSpan;
import jp.norvemex.mb.mail.html.style.InlineImageWidthInfo;
import jp.norvemex.mb.mail.html.style.LineSeparatorSpan;
import jp.norvemex.mb.mail.ui.DrawableSpan;
import span.BlinkSpan;
import span.ReplacementSpan2;
import span.CustomCharacterStyle;

/**
 * Every member is static and the class has no fields, so its methods share no state and can be
 * called in any order.
 */
public class HtmlConverter {

    /**
     * One kept span with the range it covered in the paragraph; collectSpans creates these and
     * always passes 0 for flags.
     */
    public static class SpanRecord {
        public int start;
        public int end;
        public CharacterStyle span;
        public int flags;

        SpanRecord(int start, int end, CharacterStyle span, int flags) {
            this.start = start;
            this.end = end;
            this.span = span;
            this.flags = flags;
        }
    }

    /**
     * A nonzero spec makes the result false at once. Otherwise the result is false only if some
     * span is one of the listed styling types and is not a DrawableSpan. Non-Spanned text, or text
     * whose spans are all of other types, counts as plain.
     */
    public static boolean isPlainText(CharSequence s, int spec) {
        boolean isPlainText = true;
        if (spec != 0) {
            return false;
        }
        if (s instanceof Spanned) {
            Object[] spans = ((Spanned) s).getSpans(0, s.length(), Object.class);
            for (int i = 0; i < spans.length; i++) {
                // The DrawableSpan test comes first, so a span that is both a DrawableSpan and one
                // of the listed types does not make the text styled.
                if (!(spans[i] instanceof DrawableSpan)
                        && ((spans[i] instanceof AlignmentSpan) || (spans[i] instanceof BlinkSpan)
                                || (spans[i] instanceof GifSpan)
                                || (spans[i] instanceof InlineImageSpan)
                                || (spans[i] instanceof ReplacementSpan2)
                                || (spans[i] instanceof TextAppearanceSpan) || (spans[i] instanceof URLSpan))) {
                    return false;
                }
            }
        }
        return isPlainText;
    }

    /**
     * Sorts the list in place and drops equal neighbours, returning the same list object. Example:
     * [5, 0, 5, 3] sorts to [0, 3, 5, 5] and leaves [0, 3, 5].
     */
    private static ArrayList<Integer> removeDuplicateOffsets(ArrayList<Integer> positions) {
        Collections.sort(positions);
        int pos = 0;
        while (pos < positions.size() - 1) {
            // equals is used instead of == because the elements are boxed Integers.
            if (positions.get(pos).equals(positions.get(pos + 1))) {
                positions.remove(pos + 1);
            } else {
                pos++;
            }
        }
        return positions;
    }

    /**
     * Returns the CharacterStyle spans found in the range, with clashes on identical ranges
     * resolved, sorted for tag output. As a side effect it appends start, end and every span's own
     * start and end to positions, which the caller later deduplicates into the boundary list.
     */
    private static ArrayList<SpanRecord> collectSpans(Spanned text, int start, int end,
            ArrayList<Integer> positions) {
        int j;
        int k;
        ArrayList<SpanRecord> regions;
        CharacterStyle spans[] = text.getSpans(start, end, CharacterStyle.class);
        regions = new ArrayList<SpanRecord>();
        positions.add(start);
        positions.add(end);
        for (int i = 0; i < spans.length; i++) {
            int tempStart = text.getSpanStart(spans[i]);
            int tempEnd = text.getSpanEnd(spans[i]);
            positions.add(tempStart);
            positions.add(tempEnd);
            // Compares the new span only with kept records that have exactly the same start and
            // end, newest first. The loop stops as soon as the new span has been dropped by
            // setting it to null.
            for (j = regions.size() - 1; j >= 0 && spans[i] != null; j--) {
                SpanRecord record = regions.get(j);
                if ((record.start != tempStart) || (record.end != tempEnd))
                    continue;
                // Same class on the same range: a URL or image span with an empty URL or source is
                // dropped, otherwise it replaces the old record. Font spans are merged. Among
                // separators, a black one is dropped and any other replaces the old one. A
                // repeated blink is dropped, and a CustomCharacterStyle replaces the old one.
                if (record.span.getClass().equals(spans[i].getClass())) {
                    if (record.span instanceof URLSpan) {
                        if (TextUtils.isEmpty(((URLSpan) spans[i]).getURL())) {
                            spans[i] = null;
                        } else {
                            regions.remove(record);
                        }
                    }
                    if (record.span instanceof InlineImageSpan) {
                        if (TextUtils.isEmpty(((InlineImageSpan) spans[i]).getSource())) {
                            spans[i] = null;
                        } else {
                            regions.remove(record);
                        }
                    }
                    if (record.span instanceof GifSpan) {
                        if (TextUtils.isEmpty(((GifSpan) spans[i]).getSource())) {
                            spans[i] = null;
                        } else {
                            regions.remove(record);
                        }
                    }
                    // The merged font span takes the new size and color, but inherits the old
                    // value where the new size is 0 or the new color is null. Example: an old span
                    // of size 20 with color red and a new span of size 0 with color blue give size
                    // 20 with blue.
                    if (record.span instanceof TextAppearanceSpan) {
                        ColorStateList oldColor = ((TextAppearanceSpan) record.span)
                                .getTextColor();
                        int oldSize = ((TextAppearanceSpan) record.span).getTextSize();
                        ColorStateList newColor = ((TextAppearanceSpan) spans[i]).getTextColor();
                        int newSize = ((TextAppearanceSpan) spans[i]).getTextSize();
                        regions.remove(record);
                        spans[i] = new TextAppearanceSpan(null, 0, newSize == 0 ? oldSize
                                : newSize, newColor == null ? oldColor : newColor, null);
                    }
                    if (record.span instanceof LineSeparatorSpan) {
                        if (((LineSeparatorSpan) spans[i]).getColor() == 0xFF000000) {
                            spans[i] = null;
                        } else {
                            regions.remove(record);
                        }
                    }
                    if (record.span instanceof BlinkSpan) {
                        spans[i] = null;
                    }
                    if (record.span instanceof CustomCharacterStyle) {
                        regions.remove(record);
                    }
                } else {
                    // Different classes on the same range: separator and image spans win over font
                    // spans in either order, so no font tag wraps an hr or img that has exactly
                    // the same range.
                    if (record.span instanceof TextAppearanceSpan) {
                        if ((spans[i] instanceof LineSeparatorSpan)
                                || (spans[i] instanceof InlineImageSpan)
                                || (spans[i] instanceof GifSpan)) {
                            regions.remove(record);
                        }
                    }
                    if ((record.span instanceof LineSeparatorSpan)
                            || (record.span instanceof InlineImageSpan)
                            || (record.span instanceof GifSpan)) {
                        if (spans[i] instanceof TextAppearanceSpan) {
                            spans[i] = null;
                        }
                    }
                }
            }
            // A span that survives is kept with its original range. Removing the record at index j
            // does not shift the lower indices the loop still visits.
            if (spans[i] != null) {
                regions.add(new SpanRecord(tempStart, tempEnd, spans[i], 0));
            }
        }
        // Orders records by descending start, then ascending end. Example: (0,5), (0,2) and (3,4)
        // sort to (3,4), (0,2), (0,5). The opening loop walks the list backwards, so (0,5) opens
        // before (0,2). The closing loop walks it forwards, so inner tags close first and the tags
        // nest.
        Collections.sort(regions, new Comparator<SpanRecord>() {
            public int compare(SpanRecord arg1, SpanRecord arg2) {
                int start1 = arg1.start;
                int start2 = arg2.start;
                if (start1 == start2) {
                    int end1 = arg1.end;
                    int end2 = arg2.end;
                    return end1 - end2;
                } else {
                    return start2 - start1;
                }
            }
        });
        return regions;
    }
    
    /**
     * Works on a copy of the text. It looks for two font spans where one ends exactly where the
     * other starts, with equal text size and the same ColorStateList reference, and replaces both
     * with one span over the joined range. Example: [0,3) and [3,7) become [0,7). A null input
     * returns null.
     */
    private static CharSequence mergeFontSpans(CharSequence text) {
        if (text == null)
            return null;

        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        TextAppearanceSpan txtSpans[] 
            = sb.getSpans(0, sb.length(), TextAppearanceSpan.class);
        int size;
       
        // Loop to try other spans' possible merge
        while (!((size = txtSpans.length) <= 0)) {
            int newSize = 0;
            for (TextAppearanceSpan txtSpan : txtSpans) {
                // Make a new span with the same data
                TextAppearanceSpan newSpan = new TextAppearanceSpan(null,
                                                                    0,
                                                                    txtSpan
                                                                    .getTextSize(),
                                                                    txtSpan
                                                                    .getTextColor(),
                                                                    null);
                // Get start/end vars
                int start = sb.getSpanStart(txtSpan);
                int end = sb.getSpanEnd(txtSpan);
                // Get all spans
                TextAppearanceSpan spans[] = sb.getSpans(0,
                                                         sb.length(),
                                                         TextAppearanceSpan.class);
                
                // Loop to find the possible merge spans
                for (TextAppearanceSpan span : spans) {
                    if ((span.getTextColor() == txtSpan.getTextColor())
                        && (sb.getSpanEnd(span) == start)
                        && (span.getTextSize() == txtSpan.getTextSize())) {
                        // Get the new start first
                        int sstart = sb.getSpanStart(span);
                        // Remove span we have
                        sb.removeSpan(span);
                        sb.removeSpan(txtSpan);
                        // Set a new span
                        sb.setSpan(newSpan, sstart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        
                        // Reget all spans once the span set operation 
                        // has been done successfully.
                        spans = sb.getSpans(0, sb.length(),
                                            TextAppearanceSpan.class);
                        break;
                    }
                }
                // Once found the new size to compare with old size
                newSize = spans.length;
                
                // Stop this pass once a merge has been done
                if (newSize < size) {
                    // The txtSpans array still holds spans that were just removed, so the pass
                    // stops here and a new list is fetched.
                    break;
                }
            }
            // Try to compare the text appearance spans' number 
            // with old value to judge the next operation
            if (newSize < size) {
                // Start another pass over the spans left after the merge
                txtSpans = sb.getSpans(0, sb.length(), TextAppearanceSpan.class);
                continue;
            }
            
            // No merge was done, just exit out.
            break;
        }
        
        return sb;
    }
    
    /**
     * Returns a whole HTML document. encoding is written verbatim into the meta charset, bgColor 0
     * leaves the body without color attributes, and linkify controls whether MessageUtil.linkify
     * is applied first.
     */
    public static String toHtml(CharSequence text, int bgColor, int textColor, boolean linkify,
            String encoding) {
        StringBuilder out = new StringBuilder();

        // For operating font spans conveniently in HTML ToString process
        text = HtmlConverter.mergeFontSpans(text);

        withinHtml(out, text, bgColor, textColor, linkify, encoding);

        return out.toString();
    }

    /**
     * Non-Spanned input is returned as its string unchanged. For spanned input, each separator
     * span, or GIF or inline image span, deletes its placeholder string only where that exact
     * string sits at the span's start. All other characters stay, and the result carries no spans.
     */
    public static String toPlainString(CharSequence text) {
        CharSequence plainText = text;
        String separator = "\u0081";
        String imgChar = "\u007f";
        
        if (plainText instanceof Spanned) {
            SpannableStringBuilder newText = new SpannableStringBuilder(text);
            int length = newText.length();
            CharacterStyle[] spans = newText.getSpans(0, length, CharacterStyle.class);
            for (CharacterStyle span : spans) {
                // Offsets are read from the builder at each step, so the builder has already
                // shifted them for earlier deletions.
                int start = newText.getSpanStart(span);
                int end = start;
                // A start of -1 means the span is no longer attached to the text.
                if (start == -1) {
                    newText.removeSpan(span);
                } else if (span instanceof LineSeparatorSpan || span instanceof GifSpan
                        || span instanceof InlineImageSpan) {
                    int count = 0;
                    boolean containsImgChar = false;
                    boolean containsSeparator = false;

                    if (span instanceof LineSeparatorSpan) {
                        containsSeparator = true;
                        count = separator.length();
                    }
                    if (span instanceof GifSpan || span instanceof InlineImageSpan) {
                        containsImgChar = true;
                        count = imgChar.length();
                    }
                    end = start + count;

                    String str = newText.subSequence(start, end).toString();

                    boolean matched = false;
                    if (containsSeparator) {
                        if (str.equals(separator)) {
                            matched = true;
                        }
                    } else if (containsImgChar) {
                        if (str.equals(imgChar)) {
                            matched = true;
                        }
                    }

                    if (matched) {
                        newText.delete(start, end);
                    }
                }
            }
            return newText.toString();
        }
        return plainText.toString();
    }

    /**
     * Writes one div for a paragraph. Alignment comes from the last AlignmentSpan returned: center
     * maps to center, opposite maps to right, and anything else adds no attribute.
     */
    private static void withinParagraphHtml(StringBuilder out, Spanned text, int start, int end) {
        AlignmentSpan align[] = text.getSpans(start, end, AlignmentSpan.class);
        String paraTag = "";
        if (align.length > 0) {
            Layout.Alignment a = align[align.length - 1].getAlignment();
            if (a == Layout.Alignment.ALIGN_CENTER) {
                paraTag = " align=\"center\"";
            } else
                if (a == Layout.Alignment.ALIGN_OPPOSITE) {
                paraTag = " align=\"right\"";
            }
        }

        out.append("<div" + paraTag + ">");
        // An empty paragraph gets &nbsp; so that the blank line keeps its height.
        if (start == end) {
            out.append("&nbsp;");
        } else {
            ArrayList<Integer> positions = new ArrayList<Integer>();
            ArrayList<SpanRecord> regions = HtmlConverter.collectSpans(text, start, end, positions);
            ArrayList<Integer> trimmedPositions = HtmlConverter.removeDuplicateOffsets(positions);
            int j;
            for (int i = 0; i < trimmedPositions.size(); i++) {
                int where = trimmedPositions.get(i);
                // Closing tags are written before opening ones at the same offset, so a span that
                // ends where another begins closes before the next one opens.
                for (j = 0; j < regions.size(); j++) {
                    SpanRecord record = regions.get(j);
                    if (record.end == where) {
                        if (record.span instanceof CustomCharacterStyle) {
                            out.append("</marquee>");
                        }
                        if (record.span instanceof BlinkSpan) {
                            out.append("</blink>");
                        }
                        if (record.span instanceof LineSeparatorSpan) {
                            // Drops the last character appended so far, which is the text just
                            // written for the single covered character, so only the hr tag stands
                            // for it.
                            out.delete((out.length() - 1), out.length());
                        }
                        if (record.span instanceof TextAppearanceSpan) {
                            out.append("</font>");
                        }
                        if ((record.span instanceof InlineImageSpan)
                                || (record.span instanceof GifSpan)) {
                            out.delete((out.length() - 1), out.length());
                        }
                        if (record.span instanceof URLSpan) {
                            out.append("</a>");
                        }
                    }
                }
                // The walk runs backwards through the sorted records, so at a shared start the
                // wider range opens first.
                for (j = regions.size() - 1; j >= 0; j--) {
                    SpanRecord record = regions.get(j);
                    if (record.start == where) {

                        if (record.span instanceof URLSpan) {
                            out.append("<a href=\"");
                            // URLs and image sources go through appendEscaped, which also escapes
                            // double quotes, because they sit inside quoted attributes.
                            appendEscaped(out, ((URLSpan) record.span).getURL());
                            out.append("\">");
                        }
                        if (record.span instanceof InlineImageSpan) {
                            out.append("<img src=\"");
                            appendEscaped(out, ((InlineImageSpan) record.span).getSource());
                            InlineImageWidthInfo imageInfo = ((InlineImageSpan) record.span)
                                    .getWidthInfo();
                            // The width attribute is spliced in before the closing quote of src.
                            // Without width info the output is simply <img src="…">.
                            if (imageInfo != null) {
                                out.append("\" width=\"");
                                out.append(imageInfo.toString());
                            }
                            out.append("\">");
                        }
                        if (record.span instanceof GifSpan) {
                            out.append("<img src=\"");
                            appendEscaped(out, ((GifSpan) record.span).getSource());
                            InlineImageWidthInfo imageInfo = ((GifSpan) record.span)
                                    .getWidthInfo();
                            if (imageInfo != null) {
                                out.append("\" width=\"");
                                out.append(imageInfo.toString());
                            }
                            out.append("\">");
                        }
                        // The color comes from the ColorStateList's default color. A size above 0
                        // is mapped to an HTML size from 1 to 7. A span with neither still opens a
                        // bare <font>, so it stays paired with its </font>.
                        if (record.span instanceof TextAppearanceSpan) {
                            String param = "";
                            ColorStateList fg = ((TextAppearanceSpan) record.span).getTextColor();
                            if (fg != null) {
                                param += " color=\"" + HtmlStyles.toHexColor(fg.getDefaultColor()) + "\"";
                            }
                            int size = ((TextAppearanceSpan) record.span).getTextSize();
                            if (size > 0) {
                                int realSize = HtmlStyles.findFontSizeIndex(size);
                                param += " size=\"" + realSize + "\"";
                            }
                            out.append("<font" + param + ">");
                        }
                        if (record.span instanceof LineSeparatorSpan) {
                            int color = ((LineSeparatorSpan) record.span).getColor();
                            // The comparison is with opaque black, 0xFF000000.
                            if (color != 0xFF000000) {
                                // Black is the default so doesn't need a
                                // color attribute
                                out.append("<hr color=\"");
                                out.append(HtmlStyles.toHexColor(color));
                                out.append("\">");
                            } else {
                                out.append("<hr>");
                            }
                        }
                        if (record.span instanceof BlinkSpan) {
                            out.append("<blink>");
                        }
                        if (record.span instanceof CustomCharacterStyle) {
                            out.append("<marquee behavior=\"");
                            int direction = ((CustomCharacterStyle) record.span).getBehavior();
                            // A behavior of 2 gives alternate, and every other value gives scroll.
                            out.append((direction == 2 ? "alternate" : "scroll"));
                            out.append("\">");
                        }
                    }
                }
                // The last boundary is the paragraph end, so no text follows it.
                if (i + 1 < trimmedPositions.size()) {
                    withinStyle(out, text, where, trimmedPositions.get(i + 1));
                }
            }
        }
        out.append("</div>\r\n");

    }

    /**
     * Write content to a plain text line.
     */
    private static void writePlainLine(StringBuilder out, CharSequence text) {
        out.append("<div>");
        // The whole text goes into one div with no splitting at newlines, and null gives an empty
        // div.
        if (text != null) {
            appendEscaped(out, text);
        }
        out.append("</div>\r\n");
    }

    private static void appendEscaped(StringBuilder out, CharSequence value) {
        // String.valueOf turns a null value into the text "null".
        String s = String.valueOf(value);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c == '"') {
                out.append("&quot;");
            } else {
                out.append(c);
            }
        }
    }

    private static void withinHtml(StringBuilder out, CharSequence text, int bgColor, int textColor,
            boolean linkify, String encoding) {
        int start = 0;
        int end = -1;

        out.append("<html><head>");
        out.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=");
        out.append(encoding);
        out.append("\"></head>\r\n");
        out.append("<body");
        // When bgColor is 0, textColor is ignored as well.
        if (bgColor != 0) {
            out.append(" bgcolor=\"" + HtmlStyles.toHexColor(bgColor) + "\"");
            out.append(" text=\"" + HtmlStyles.toHexColor(textColor) + "\"");
        }
        out.append(">");

        SpannableString sspText = null;
        // The copy is a SpannableString, so after linkifying the plain-line branch below is never
        // taken.
        if (linkify) {
            sspText = new SpannableString(text);
            MessageUtil.linkify(sspText);
            text = sspText;
        }

        // If non-spanned text, just write it as one plain line.
        if (!(text instanceof Spanned)) {
            writePlainLine(out, text);
        } else {
            SpannableStringBuilder styledText;
            // Each newline ends a paragraph. Example: "ab\n\ncd" gives "ab", "" and "cd", three
            // divs with the middle one holding &nbsp;. "ab\n" gives only one div, because start
            // then equals the length, and empty text gives none.
            while (start < text.length()) {
                end = TextUtils.indexOf(text, '\n', start, text.length());
                if (end < 0) {
                    end = text.length();
                }
                // The builder copies only this slice, with its spans clipped and shifted to start
                // at 0, which is why the paragraph is written from 0 to its length.
                styledText = new SpannableStringBuilder(text, start, end);

                withinParagraphHtml(out, styledText, 0, styledText.length());

                start = end + 1;
            }

        }
        out.append("</body>\r\n");
        out.append("</html>\r\n");
    }

    /**
     * Quotes need no escaping in element text. In a run of spaces all but the last become &nbsp;,
     * so three spaces are written as "&nbsp;&nbsp; " and are not collapsed.
     */
    private static void withinStyle(StringBuilder out, Spanned text, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);

            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c == ' ') {
                // The run stops at end, so two spaces split across a boundary are each written as
                // a plain space.
                while ((i + 1 < end) && (text.charAt(i + 1) == ' ')) {
                    out.append("&nbsp;");
                    i++;
                }

                out.append(' ');
            } else {
                out.append(c);
            }
        }
    }
}
