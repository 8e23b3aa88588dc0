/*
 * Turns an HTML string into a SpannableStringBuilder for a TextView through the TagSoup SAX
 * parser, whose handler sends start and end elements to openTag and closeTag and text runs to a
 * whitespace-collapsing appender. Most opening tags leave a zero-length marker at the end of the
 * output; the matching close handler removes the latest marker of that class and sets a style span
 * over the text gathered since, while div alignment waits until endDocument. Images are loaded
 * once per src and become GIF or bitmap spans listening to their attachments. attach or
 * attachAndAnimate then binds the finished spans to a view.
 */
package jp.norvemex.mb.mail.html;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.widget.TextView;

import gif.GifDecoder;
import mail.io.StreamUtils;
import app.database.ContentIdTarget;
import app.resources2.ResourceManager;
import span.BlinkSpan;
import span.CustomCharacterStyle;
import span.SpanTarget;
import mail.util.MessageUtil;
import mail.util.TemplateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.html.style.GifSpan;
import jp.norvemex.mb.mail.html.style.InlineImageSpan;
import jp.norvemex.mb.mail.html.style.InlineImageWidthInfo;
import jp.norvemex.mb.mail.html.style.LineSeparatorSpan;
import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.provider.MailContract;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Converts simple HTML into a Spannable for showing in a TextView. The
 * supported tags are handled in {@link #openTag(String, Attributes)} and
 * {@link #closeTag(String)}. Inline images are loaded from the message's
 * attachments.
 */
public class StyledTextConverter {
    /**
     * Holds the regex source text, not a compiled Pattern, because it is passed to
     * String.replaceAll in convertCancellable; the inline (?i) flag is what makes that match
     * case-insensitive.
     */
    private static final String emptyDivPattern = Pattern.compile(
            "(?i)<div>&nbsp;</div>", Pattern.CASE_INSENSITIVE).toString();

    /**
     * Shared TagSoup schema: installed on each parser and also asked for the nbsp entity's
     * character when text runs are collapsed.
     */
    private static final HTMLSchema entityTable = new HTMLSchema();

    /**
     * Keyed by the img src value; an entry is stored even when loading failed, so a repeated src
     * in this converter reuses the first result, or the placeholder, without loading again.
     * Nothing clears it.
     */
    private Map<String, ImageInfo> imageCache = new HashMap<String, ImageInfo>();
    /**
     * Only the first body tag this instance ever sees clears the output; convertCancellable does
     * not reset this flag.
     */
    private boolean firstBody = true;

    /**
     * Thrown from openTag or closeTag once the task is cancelled; being unchecked, it is not among
     * the exceptions convertCancellable catches and wraps.
     */
    private static class CancelledException extends RuntimeException {
    }

    /**
     * Replaced with a new builder at the start of each conversion and returned itself, so attach
     * works on the same object the caller received.
     */
    private SpannableStringBuilder output;
    /**
     * Grows as images reference attachments and is never cleared; the attachment fallbacks in
     * appendImage search only what earlier img tags added here.
     */
    private ArrayList<Attachment> attachments;
    /**
     * When true, closeSpan and closeMarquee drop their style spans; links, fonts, alignment, rules
     * and images are still applied.
     */
    private boolean suppressSpans;
    /**
     * Target width for bitmap decoding; zero or less means the smallest screen dimension is used
     * instead.
     */
    private int imageSize;
    /**
     * Alignment recorded when each div closes, held until endDocument applies it.
     */
    private HashSet<AlignmentRange> alignSpans;
    private int backgroundColor;
    /**
     * Polled for cancellation in openTag and closeTag; null means the conversion cannot be
     * cancelled.
     */
    private AsyncTask<?, ?, ?> task;

    private Context context;
    private TextView textView;
    private long messageKey;
    private TemplateUtil.TemplateImageGetter imageLoader;

    private boolean isMessageBody;
    private boolean isQuoted;
    private String messageId;

    /**
     * Builds a converter with no view, image width 0 and spans kept; spans created during
     * conversion then get a null textView, and a view is supplied later through attach.
     */
    public StyledTextConverter(Context context, long messageKey,
            TemplateUtil.TemplateImageGetter imageLoader,
            boolean isMessageBody, boolean isQuoted, String messageId) {
        this(context, null, messageKey, imageLoader, 0, false, isMessageBody,
                isQuoted, messageId);
    }

    /**
     * Main constructor that every other one delegates to; the background starts transparent, which
     * getBackgroundColor reports until a body bgcolor parses.
     */
    public StyledTextConverter(Context context, TextView textView,
            long messageKey, TemplateUtil.TemplateImageGetter imageLoader,
            int imageSize, boolean suppressSpans, boolean isMessageBody,
            boolean isQuoted, String messageId) {
        this.isMessageBody = isMessageBody;
        this.isQuoted = isQuoted;
        this.messageId = messageId;

        this.textView = textView;
        this.context = context;
        this.messageKey = messageKey;
        this.imageLoader = imageLoader;
        this.attachments = new ArrayList<Attachment>();
        this.imageSize = imageSize;
        this.suppressSpans = suppressSpans;
        this.backgroundColor = android.graphics.Color.TRANSPARENT;
        this.alignSpans = new HashSet<AlignmentRange>();
    }

    /**
     * @param imageSize Width of inline images
     */
    public StyledTextConverter(TextView textView, long messageKey,
            TemplateUtil.TemplateImageGetter imageLoader, int imageSize,
            boolean suppressSpans) {
        this(textView.getContext(), textView, messageKey, imageLoader,
                imageSize, suppressSpans, false, false, null);
    }

    /**
     * @param imageSize Width of inline images
     */
    public StyledTextConverter(TextView textView, long messageKey,
            TemplateUtil.TemplateImageGetter imageLoader, int imageSize,
            boolean suppressSpans, boolean isMessageBody) {
        this(textView.getContext(), textView, messageKey, imageLoader,
                imageSize, suppressSpans, isMessageBody, false, null);
    }

    /**
     * Uses image width 0, so decoded bitmaps are sized to the smallest screen dimension, and keeps
     * style spans.
     */
    public StyledTextConverter(TextView textView, long messageKey,
            TemplateUtil.TemplateImageGetter imageLoader,
            boolean isMessageBody) {
        this(textView.getContext(), textView, messageKey, imageLoader, 0,
                false, isMessageBody, false, null);
    }

    /**
     * Tag handlers are below. Marker spans are set on the output when a tag
     * opens and replaced by the actual style span when it closes.
     */

    private static class AlignmentRange {
        /**
         * Character range of one closed div with its alignment span; the class keeps identity
         * equality, so each closed div adds its own entry to the set.
         */
        public int start;
        public int end;
        public AlignmentSpan.Standard alignSpan;
    }

    /**
     * Marker left where an a tag opens; closeLink turns it into a URLSpan.
     */
    private static final class LinkSpan {
        public String href;

        public LinkSpan(String href) {
            this.href = href;
        }
    }

    private static final class AlignSpan {
        public String align;

        public AlignSpan(String align) {
            this.align = align;
        }
    }

    private static final class BlinkMarker {
    }

    /**
     * Raw color and size attribute strings; closeFont parses them only when the tag closes.
     */
    private static class FontSpec {
        public String color;
        public String size;

        public FontSpec(String color, String size) {
            this.color = color;
            this.size = size;
        }
    }

    /**
     * Raw marquee behavior attribute; closeMarquee maps it to a number.
     */
    private static class BehaviorSpan {
        public String behavior;

        public BehaviorSpan(String behavior) {
            this.behavior = behavior;
        }
    }

    private void appendRule(SpannableStringBuilder output, Attributes atts) {
        // parseColor returns -1 for a missing or unparsable value; that case falls back to black,
        // and the OR below forces full opacity on any parsed color.
        int color = HtmlStyles.parseColor(atts.getValue("", "color"));
        // default should be black
        if (color == -1) {
            color = 0xFF000000;
        }
        int offset = output.length();
        if (offset > 0 && output.charAt(offset - 1) != '\n') {
            output.append("\n");
            offset++;
        }
        output.append("\u0081");
        output.setSpan(new LineSeparatorSpan(textView, 0xFF000000 | color),
                offset, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        output.append("\n");
    }

    /**
     * Decodes the first attachment whose content id equals cid and which has a file path, scaled
     * to imageSize or the smallest screen dimension. An attachment with the id but no path is
     * passed over, and any throwable while decoding one is logged and the loop moves on; null
     * means none could be decoded.
     */
    private Bitmap loadBitmapFromAttachment(String cid) {
        if (attachments == null) {
            return null;
        }
        for (final Attachment a : attachments) {
            try {
                if (cid.equals(a.contentId)) {
                    if (a.filePath != null) {
                        return MessageUtil.createBitmapSafely(textView,
                                imageSize > 0 ? imageSize : MessageUtil
                                        .getMinScreenDimension(context), 0,
                                EmailProvider.getFileForPath(context,
                                        a.filePath).getPath(), a.mimeType);
                    }
                }
            } catch (final Throwable e) {
                // a failure on one attachment is logged and the search goes on
                Log.e("StyledTextConverter", " ", e);
            }
        }
        return null;
    }

    /**
     * Tries each attachment whose content id equals cid as a GIF, opening filePath directly rather
     * than through EmailProvider.getFileForPath. It returns whatever decodeSingle gives for the
     * first match that doesn't throw, null or single-frame results included; a throwing match is
     * logged and the next is tried, and the stream is closed in finally after decoding.
     */
    private GifDecoder loadGifFromAttachment(String cid) {
        if (attachments == null) {
            return null;
        }
        for (Attachment a : attachments) {
            FileInputStream stream = null;
            try {
                if (cid.equals(a.contentId)) {
                    stream = new FileInputStream(a.filePath);
                    GifDecoder gif = GifDecoder.decodeSingle(stream);
                    return gif;
                }
            } catch (Throwable e) {
                Log.e("StyledTextConverter", " ", e);
            } finally {
                StreamUtils.closeQuietly(stream);
            }
        }
        return null;
    }

    /**
     * Appends an inline image span for the given img tag, loading the image
     * from the image loader or from the message's attachments.
     */
    private void appendImage(SpannableStringBuilder output, Attributes atts) {
        ContentResolver cr = context.getContentResolver();
        String source = atts.getValue("", "src");
        String width = atts.getValue("", "width");
        // A cached entry skips all loading below; with a null src the lookup yields null and no
        // entry is built, so the placeholder drawable is used.
        ImageInfo imageInfo = imageCache.get(source);
        Drawable defaultDrawable = null;
        if (source != null && imageInfo == null) {
            imageInfo = new ImageInfo();

            if (imageLoader != null) {
                // With load-all on, a multi-frame GIF becomes the image; a single-frame one only
                // marks the entry skipped and leaves image empty for the bitmap loads below.
                if (imageLoader.isLoadAll()) {
                    GifDecoder gif = imageLoader.loadCidImage(source);
                    if (gif != null) {
                        if (gif.isSingleFrame()) {
                            imageInfo.isSkipped = true;
                        } else {
                            imageInfo.image = gif;
                        }
                    }
                }

                // Keep-loaded replaces whatever was found above with the loader's bitmap, and
                // isGif then stays false. Otherwise a GIF found above sets isGif, and with nothing
                // found the cid bitmap is tried.
                if (imageLoader.isKeepLoaded())
                    imageInfo.image = imageLoader.getBitmap(source);

                if (imageInfo.image == null)
                    imageInfo.image = imageLoader.getCidBitmap(source);
                else if (imageLoader.isKeepLoaded())
                    imageInfo.isGif = false;
                else {
                    imageInfo.isGif = true;
                }

                // Links the entry to the loader's attachment whose content id equals src minus its
                // first four characters, the length of a cid: prefix.
                if (imageLoader.getAttachments() != null) {
                    for (Attachment a : imageLoader.getAttachments()) {
                        if (source.substring(4).equals(a.contentId)) {
                            imageInfo.attachment = a;
                            break;
                        }
                    }
                }
            } else if (source.indexOf("cid:", 0) == 0) {
                // This appears to be embedded content. Query the EmailProvider
                // for the attachment with this content id and decode its file.
                Cursor c = cr
                        .query(MailContract.Attachment.attachmentAllUri,
                                MailContract.Attachment.columns,
                                "contentId=? and attchment_messageKey=?", new String[] {
                                    source.substring(4),
                                    String.valueOf(messageKey)
                                }, null);
                // A null cursor leaves the entry without an image, so the placeholder is shown.
                if (c != null) {
                    try {
                        // Only the first matching row is read.
                        if (c.moveToNext()) {
                            // if a valid cursor was found, then attempt to pull up
                            // the file path.
                            // if the file path exists, then attempt to retrieve it
                            // and decode it.
                            imageInfo.attachment = new Attachment();
                            imageInfo.attachment.readFromCursor(c);
                            if (imageInfo.attachment.filePath != null) {
                                File file = EmailProvider.getFileForPath(context,
                                        imageInfo.attachment.filePath);
                                if (file.exists()) {
                                    InputStream is = null;
                                    // The file is first decoded as a GIF; I/O errors and
                                    // OutOfMemoryError are swallowed so the bitmap decode below
                                    // still runs.
                                    try {
                                        is = cr.openInputStream(Uri.fromFile(file));
                                        GifDecoder gif = GifDecoder
                                                .decodeSingle(is);
                                        if (gif != null) {
                                            if (gif.isSingleFrame()) {
                                                imageInfo.isSkipped = true;
                                            } else {
                                                imageInfo.image = gif;
                                            }
                                        }
                                    } catch (FileNotFoundException fnfe) {
                                        Log.v("StyledTextConverter",
                                                "File not found from "
                                                        + Uri.fromFile(file));
                                    } catch (IOException ioe) {
                                    } catch (OutOfMemoryError oome) {
                                    } finally {
                                        StreamUtils.closeQuietly(is);
                                    }
                                    // A single-frame or failed GIF falls back to a bitmap decode
                                    // at imageSize, or at the smallest screen dimension when
                                    // imageSize is 0.
                                    if (imageInfo.image == null) {
                                        imageInfo.image = MessageUtil
                                                .createBitmapSafely(
                                                        textView,
                                                        imageSize > 0 ? imageSize
                                                                : MessageUtil
                                                                        .getMinScreenDimension(context),
                                                        0, file.getPath(),
                                                        imageInfo.attachment.mimeType);
                                    } else {
                                        imageInfo.isGif = true;
                                    }

                                } else {
                                    Log.e("StyledTextConverter",
                                            "Image file not found at uri " + imageInfo.attachment.filePath);
                                }
                            }

                        } else {
                            // No provider row: reuse an attachment already collected by an earlier
                            // img tag with the same content id, if there is one.
                            imageInfo.attachment = findAttachment(source.substring(4));
                        }
                    } finally {
                        c.close();
                        // Runs after the cursor closes on each path through the query, including a
                        // row without a file path or a missing file: the attachments collected so
                        // far are tried as a GIF and then as a bitmap.
                        if (imageInfo.image == null) {
                            GifDecoder gif = loadGifFromAttachment(source.substring(4));
                            if (gif != null) {
                                if (gif.isSingleFrame()) {
                                    imageInfo.isSkipped = true;
                                } else {
                                    imageInfo.image = gif;
                                }
                            }
                            if (imageInfo.image == null) {
                                imageInfo.image = loadBitmapFromAttachment(source
                                        .substring(4));
                            } else {
                                imageInfo.isGif = true;
                            }
                        }
                    }
                }
            } else if (imageInfo.image == null) {
                // A src without the cid: prefix is matched unchanged against the content ids of
                // attachments already collected.
                GifDecoder gif = loadGifFromAttachment(source);
                if (gif != null) {
                    if (gif.isSingleFrame()) {
                        imageInfo.isSkipped = true;
                    } else {
                        imageInfo.image = gif;
                    }
                }
                if (imageInfo.image == null)
                    imageInfo.image = loadBitmapFromAttachment(source);
            }

            // Stored whether or not an image was found.
            imageCache.put(source, imageInfo);
        }

        // Only reached with a null src, which never gets a cache entry.
        if(imageInfo == null){
            imageInfo = new ImageInfo();
        }
        
        InlineImageWidthInfo inlineWidthInfo = null;
        // A width attribute whose InlineImageWidthInfo type is -1 is discarded, leaving the span
        // without width info.
        if (!TextUtils.isEmpty(width)) {
            inlineWidthInfo = new InlineImageWidthInfo(width);
            if (-1 == inlineWidthInfo.getType()) {
                inlineWidthInfo = null;

            }
        }
        // load the icon default if the image cannot be loaded
        if (imageInfo.image == null) {
            defaultDrawable = ResourceManager.getDrawable("default_inline_image");
            Log.v("StyledTextConverter", "startImg R.drawable.icon d="
                    + defaultDrawable);
        }
        
        int offset = output.length();
        output.append("\u007f");
        ContentIdTarget cidTarget = null;
        // A loaded image is a GifDecoder when isGif is set and a Bitmap otherwise; without one,
        // the placeholder span gets the default drawable and true for its fourth argument.
        if (imageInfo.image != null) {
            if (imageInfo.isGif) {
                cidTarget = new GifSpan((GifDecoder) imageInfo.image, textView, source,
                        imageSize, imageInfo.attachment, isMessageBody, isQuoted, messageId, inlineWidthInfo);
            } else {
            	cidTarget = new InlineImageSpan(
            			textView,
                        new BitmapDrawable(null, (Bitmap)imageInfo.image),
                        source,
                        false,
                        imageSize, 
                        imageInfo.attachment, 
                        isMessageBody, 
                        imageInfo.isSkipped, isQuoted, messageId,inlineWidthInfo, false, false);
            }
        } else {
        	cidTarget = new InlineImageSpan(
        			textView,
                    defaultDrawable,
                    source,
                    true,
                    imageSize, 
                    imageInfo.attachment, 
                    isMessageBody, 
                    false, isQuoted, messageId,inlineWidthInfo, false, false);
        }
        
        // The span listens to its attachment, and the attachment is recorded once, both for
        // getAttachments and for later lookups by content id.
        if(null != imageInfo.attachment){
            imageInfo.attachment.addListener(cidTarget);
            if(!attachments.contains(imageInfo.attachment)){
                attachments.add(imageInfo.attachment);
            }
        }
        output.setSpan(cidTarget, offset, output.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    /**
     * Marker for a marquee; closeMarquee reads its behavior.
     */
    private void appendMarquee(SpannableStringBuilder output, Attributes atts) {
        String behavior = atts.getValue("", "behavior");
        int offset = output.length();
        output.setSpan(new BehaviorSpan(behavior), offset, offset,
                Spanned.SPAN_MARK_MARK);
    }

    /**
     * Takes the last element getSpans returns for the class, which the close handlers use as the
     * innermost still-open marker of that tag; null when none is present.
     */
    private static Object findLastSpan(Spanned output, Class kind) {
        Object[] spans = output.getSpans(0, output.length(), kind);

        if (spans == null || spans.length == 0) {
            return null;
        }
        return spans[spans.length - 1];
    }

    /**
     * Shared closer for marker tags, used here for blink: the marker is always removed, and
     * resultSpan covers the text since it only when that text is non-empty and spans are not
     * suppressed.
     */
    private void closeSpan(SpannableStringBuilder output, Class clazz,
            Object resultSpan) {
        int end = output.length();
        final Object span = findLastSpan(output, clazz);
        int start = output.getSpanStart(span);
        output.removeSpan(span);

        // This test captures an empty span, which indicates that we
        // shouldn't attach an actual style span.
        if (start != end && !suppressSpans) {
            output.setSpan(resultSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Replaces the latest link marker with a URLSpan over the enclosed text; an a tag without
     * href, or with no text inside, yields no link, and suppressSpans does not apply here.
     */
    private void closeLink(SpannableStringBuilder output) {
        int end = output.length();
        final Object span = findLastSpan(output, LinkSpan.class);
        int start = output.getSpanStart(span);
        output.removeSpan(span);

        // This test captures an empty span, which indicates that we
        // shouldn't attach an actual style span.
        if (start != end) {
            LinkSpan linkspan = (LinkSpan) span;
            if (linkspan.href != null) {
                output.setSpan(new URLSpan(linkspan.href), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Maps align center to ALIGN_CENTER, right to ALIGN_OPPOSITE and any other value to
     * ALIGN_NORMAL; a div without align records nothing. The range is queued for endDocument, and
     * the div is then ended with a newline unless output is empty or already ends in one.
     */
    private void closeAlignment(SpannableStringBuilder output) {
        int end = output.length();
        Object span = findLastSpan(output, AlignSpan.class);
        int start = output.getSpanStart(span);
        output.removeSpan(span);

        // This test captures an empty span, which indicates that we
        // shouldn't attach an actual style span.
        if (start != end) {
            AlignSpan align = (AlignSpan) span;
            String alignment = align.align;
            if (alignment != null) {
                Layout.Alignment a = Layout.Alignment.ALIGN_NORMAL;
                if (alignment.equalsIgnoreCase("center"))
                    a = Layout.Alignment.ALIGN_CENTER;
                else if (alignment.equalsIgnoreCase("right"))
                    a = Layout.Alignment.ALIGN_OPPOSITE;

                AlignmentRange ar = new AlignmentRange();
                ar.start = start;
                ar.end = end;
                ar.alignSpan = new AlignmentSpan.Standard(a);
                alignSpans.add(ar);
            }
        }
        // Example: closing a div over "left" gives "left\n", while "left\n" stays unchanged.
        if (end >= 1 && output.charAt(end - 1) == '\n')
            return;
        if (end != 0)
            output.append("\n");
    }

    /**
     * Builds one TextAppearanceSpan from the font marker: an unparsable color leaves the color
     * null and a size without digits leaves size 0, so a non-empty font tag with neither still
     * gets a span.
     */
    private void closeFont(SpannableStringBuilder output) {
        int end = output.length();
        Object span = findLastSpan(output, FontSpec.class);
        int start = output.getSpanStart(span);
        output.removeSpan(span);

        // This test captures an empty span, which indicates that we
        // shouldn't attach an actual style span.
        if (start != end) {
            FontSpec font = (FontSpec) span;
            ColorStateList color = null;
            int size = 0;
            if (!TextUtils.isEmpty(font.color)) {
                int c = HtmlStyles.parseColor(font.color);
                if (c != -1)
                    color = ColorStateList.valueOf(0xff000000 | c);
                else
                    color = null;
            }
            // Only digits are kept, so size "+2" and "-2" both become 2 before HtmlStyles maps it
            // to pixels; a digit run beyond int range makes Integer.parseInt throw
            // NumberFormatException, which this method does not catch.
            if (!TextUtils.isEmpty(font.size)) {
                font.size = extractDigits(font.size);
                if (!TextUtils.isEmpty(font.size)) {
                    int s = Integer.parseInt(font.size);
                    size = HtmlStyles.getFontSizePx(context, s);
                }
            }
            output.setSpan(new TextAppearanceSpan(null, 0, size, color, null),
                    start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Marquee text is set on its own line: behavior is 2 for alternate and 1 otherwise, a newline
     * is inserted before the text unless it is at the start or already follows one, and another
     * newline follows it.
     */
    private void closeMarquee(SpannableStringBuilder output) {
        int end = output.length();
        Object span = findLastSpan(output, BehaviorSpan.class);
        int start = output.getSpanStart(span);
        output.removeSpan(span);

        // This test captures an empty span, which indicates that we
        // shouldn't attach an actual style span.
        if (start != end && !suppressSpans) {
            BehaviorSpan marqueeSpan = (BehaviorSpan) span;
            int behavior = 1;
            if ("alternate".equalsIgnoreCase(marqueeSpan.behavior))
                behavior = 2;
            // Example: "ab" then marquee text "xy" gives start 2 and end 4; inserting at 2 makes
            // "ab\nxy" and shifts the range to 3..5, then "\n" is appended.
            if (start > 0) {
                if (output.charAt(start - 1) != '\n') {
                    output.insert(start, "\n");
                    ++start;
                    ++end;
                }
            }
            output.setSpan(new CustomCharacterStyle(textView, behavior), start,
                    end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            output.append("\n");
        }
    }

    /**
     * Only closing p adds a line break; an opening p adds nothing.
     */
    private void closeParagraph(SpannableStringBuilder output) {
        output.append('\n');
    }

    /**
     * Checks cancellation before each start tag, then dispatches by case-insensitive name;
     * unlisted tags are ignored, but their text still reaches characters().
     */
    void openTag(String tag, Attributes attributes) {
        AsyncTask<?, ?, ?> t = task;
        if (t != null && t.isCancelled()) {
            throw new CancelledException();
        }

        if (tag.equalsIgnoreCase("a")) {
            appendLink(output, attributes);
        } else if (tag.equalsIgnoreCase("blink")) {
            appendSpan(output, new BlinkMarker());
        } else if (tag.equalsIgnoreCase("body")) {
            applyBodyStyle(output, attributes);
        } else if (tag.equalsIgnoreCase("div")) {
            appendDivision(output, attributes);
        } else if (tag.equalsIgnoreCase("font")) {
            appendFont(output, attributes);
        } else if (tag.equalsIgnoreCase("hr")) {
            appendRule(output, attributes);
        } else if (tag.equalsIgnoreCase("img")) {
            appendImage(output, attributes);
        } else if (tag.equalsIgnoreCase("marquee")) {
            appendMarquee(output, attributes);
        } else if (tag.equalsIgnoreCase("br")) {
            appendLineBreak(output, attributes);
        }
    }

    /**
     * Closing counterpart of openTag with the same cancellation check; body, hr, img and br have
     * no close handling, and p has no open handling.
     */
    void closeTag(String tag) {
        AsyncTask<?, ?, ?> t = task;
        if (t != null && t.isCancelled()) {
            throw new CancelledException();
        }

        if (tag.equalsIgnoreCase("a")) {
            closeLink(output);
        } else if (tag.equalsIgnoreCase("blink")) {
            closeSpan(output, BlinkMarker.class, new BlinkSpan(textView));
        } else if (tag.equalsIgnoreCase("div")) {
            closeAlignment(output);
        } else if (tag.equalsIgnoreCase("font")) {
            closeFont(output);
        } else if (tag.equalsIgnoreCase("marquee")) {
            closeMarquee(output);
        } else if (tag.equalsIgnoreCase("p")) {
            closeParagraph(output);
        }
    }

    /**
     * href may be null; closeLink then drops the link.
     */
    private void appendLink(SpannableStringBuilder output, Attributes atts) {
        String href = atts.getValue("", "href");
        int offset = output.length();
        output.setSpan(new LinkSpan(href), offset, offset,
                Spanned.SPAN_MARK_MARK);
    }

    /**
     * The first body tag discards text collected before it. A missing bgcolor keeps the current
     * background and only adjusts text color; an unparsable one also keeps it but still sets the
     * view background to that current value.
     */
    private void applyBodyStyle(SpannableStringBuilder output, Attributes atts) {
        if (firstBody) {
            output.delete(0, output.length());
            firstBody = false;
        }
        String bgcolor = atts.getValue("", "bgcolor");
        if (bgcolor == null) {
            if (textView != null)
                MessageUtil.setTextColorForBackground(textView, backgroundColor);
            return;
        }

        int color = HtmlStyles.parseColor(bgcolor);
        if (color != -1)
            backgroundColor = 0xff000000 | color;

        if (textView != null) {
            textView.setBackgroundColor(backgroundColor);
            MessageUtil.setTextColorForBackground(textView, backgroundColor);
        }
    }

    private void appendLineBreak(SpannableStringBuilder output, Attributes atts) {
        output.append("\n");
    }

    /**
     * The marker is placed at the offset taken before the separating newline, so the alignment
     * range includes that newline. The newline is only added when output holds more than one
     * character, so a single preceding character is not split off.
     */
    private void appendDivision(SpannableStringBuilder output, Attributes atts) {
        String a = atts.getValue("", "align");
        int offset = output.length();
        if (offset > 1) {
            if (output.charAt(offset - 1) != '\n')
                output.append('\n');
        }
        output.setSpan(new AlignSpan(a), offset, offset, Spanned.SPAN_MARK_MARK);
    }

    private void appendFont(SpannableStringBuilder output, Attributes atts) {
        String color = atts.getValue("", "color");
        String size = atts.getValue("", "size");
        int offset = output.length();
        output.setSpan(new FontSpec(color, size), offset, offset,
                Spanned.SPAN_MARK_MARK);

    }

    /**
     * Same as convertCancellable without a task, so it cannot be interrupted.
     */
    public Spanned convert(final String source) {
        return convertCancellable(source, null);
    }

    /**
     * Converts the given source text into a spanned object to be used with a
     * TextView, and returns it.
     * 
     * @param source HTML text
     * @param t Optional task for cancellation. Cancellation is only polled
     *            from the parser callbacks, which then throw
     *            CancelledException, failing to parse.
     */
    public Spanned convertCancellable(String source, AsyncTask<?, ?, ?> t) {
        // A div holding only "&nbsp;" is rewritten to a div holding a line break, so it yields a
        // line break rather than a single space.
        String cleaned = source.replaceAll(emptyDivPattern, "<div><br></div>");
        // Each call starts a fresh builder, while imageCache, attachments and firstBody keep their
        // state across calls on one instance.
        output = new SpannableStringBuilder();
        task = t;

        // parser settings
        Parser parser = new Parser();
        // The schema property is set before the handler and the parse; each checked parser or
        // reader exception comes back wrapped in RuntimeException.
        try {
            parser.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/schema", entityTable);
            parser.setContentHandler(contentHandler);
            parser.parse(new InputSource(new StringReader(cleaned)));
        } catch (SAXNotRecognizedException ex) {
            throw new RuntimeException(ex);
        } catch (SAXNotSupportedException ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } catch (SAXException ex) {
            throw new RuntimeException(ex);
        }

        return output;
    }

    /**
     * Return Attachments we encountered along the way.
     */
    public ArrayList<Attachment> getAttachments() {
        // The live list rather than a copy; it keeps growing over later conversions.
        return attachments;
    }

    /**
     * TRANSPARENT unless a body bgcolor was parsed.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Searches only attachments collected so far; null when none has the id.
     */
    private Attachment findAttachment(String contentId) {
        for (Attachment a : attachments) {
            if (contentId.equals(a.contentId)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Example: "12px" gives "12", "+3" gives "3" and "large" gives an empty string, which
     * closeFont treats as no size.
     */
    private String extractDigits(String digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); ++i) {
            char ch = digits.charAt(i);
            if ('0' <= ch && ch <= '9') {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Zero-length marker at the current end, later closed by closeSpan with the same class.
     */
    private void appendSpan(SpannableStringBuilder output, Object span) {
        int offset = output.length();
        output.setSpan(span, offset, offset, Spanned.SPAN_MARK_MARK);
    }

    /**
     * SAX callbacks bridging TagSoup to this converter; only element, text and end-of-document
     * events do any work.
     */
    private ContentHandler contentHandler = new ContentHandler() {
        public void setDocumentLocator(Locator locator) {
        }

        public void startDocument() {
        }

        public void endDocument() {

            // Alignment is applied only here, over ranges fixed when each div closed, and the set
            // is emptied afterwards.
            if (!alignSpans.isEmpty()) {
                for (AlignmentRange ar : alignSpans) {
                    output.setSpan(ar.alignSpan, ar.start, ar.end,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
                alignSpans.clear();
            }
        }

        public void startPrefixMapping(String prefix, String uri) { }
        public void endPrefixMapping(String prefix) { }

        public void startElement(String uri, String localName, String qName,
                Attributes atts) {
            // Dispatch uses localName, not qName.
            openTag(localName, atts);
        }

        public void endElement(String uri, String localName, String qName) {
            closeTag(localName);
        }

        public void skippedEntity(String string) {
        }

        public void ignorableWhitespace(char[] ch, int start, int length) {
        }

        public void processingInstruction(String target, String data) {
        }

        // Collapses whitespace: a space or newline is written as one space only when the previous
        // character, looked up in this run or else in output, is not a space, newline or image
        // placeholder, and empty output counts as a newline so leading whitespace is dropped. A
        // non-breaking space always becomes a plain space. Example: output "a" and run "  b\n c"
        // append " b c". Tabs and carriage returns are kept as they are.
        public void characters(char[] ch, int start, int length) {
            SpannableStringBuilder obj = output;
            StringBuilder sb = new StringBuilder();

            /*
             * Ignore whitespace that immediately follows other whitespace;
             * newlines count as spaces.
             */

            for (int i = 0; i < length; i++) {
                char c = ch[i + start];

                if (c == ' ' || c == '\n') {
                    char pred;
                    int len = sb.length();

                    if (len == 0) {
                        len = obj.length();

                        if (len == 0) {
                            pred = '\n';
                        } else {
                            pred = obj.charAt(len - 1);
                        }
                    } else {
                        pred = sb.charAt(len - 1);
                    }

                    if (pred != ' ' && pred != '\n' && pred != '\u007f') {
                        sb.append(' ');
                    }
                } else if (c == entityTable.getEntity("nbsp")) {
                    sb.append(' ');
                } else {
                    sb.append(c);
                }
            }

            obj.append(sb);
        }
    };

    /**
     * Result of one image lookup: image holds a GifDecoder when isGif is set, a Bitmap otherwise,
     * or null; isSkipped marks a single-frame GIF found while loading.
     */
    public static class ImageInfo {
        public Object image;
        public boolean isGif = false;
        public boolean isSkipped = false;
        public Attachment attachment;
    }

    public void attach(TextView tv) {
        attachAndAnimate(tv, false);
    }

    /**
     * Binds the converted spans to tv and starts them, so it needs a finished conversion because
     * it reads output. A non-transparent background is applied to tv and the text color adjusted;
     * each SpanTarget gets the view, and with animate set an InlineImageSpan is selected and a
     * GifSpan marked for refresh before start.
     */
    public void attachAndAnimate(TextView tv, boolean animate){
        textView = tv;
        if (tv != null) {
            int backgroundColor = getBackgroundColor();
            if (backgroundColor != android.graphics.Color.TRANSPARENT)
                tv.setBackgroundColor(backgroundColor);

            MessageUtil.setTextColorForBackground(textView, backgroundColor);
        }

        SpannableStringBuilder spanned = output;
        int length = spanned.length();
        CharacterStyle[] spans = spanned.getSpans(0, length,
                CharacterStyle.class);

        for (CharacterStyle span : spans) {
            if(span instanceof SpanTarget){
                SpanTarget target = (SpanTarget)span;
                target.attachView(tv);
                
                if(animate){
                    if(target instanceof InlineImageSpan){
                        InlineImageSpan imgSpan = (InlineImageSpan)target;
                        imgSpan.setSelected(animate);
                    } else if(target instanceof GifSpan){
                        GifSpan gifSpan = (GifSpan)target;
                        gifSpan.setNeedsRefresh(animate);
                    }
                }
                target.start();
            } 
        }

    }

    
    
    
}
