/*
 * Draws an animated GIF inline in a TextView as a replacement span, one decoded frame at a time. A
 * GifDecoder's bitmaps become BitmapDrawables that share one set of bounds: inline spans take the
 * first frame's bounds from MessageUtil.setDrawableBounds, while standalone spans fit the frames
 * into a requested box. Each draw paints the current frame, records where it landed for hit tests,
 * and posts a delayed message on the view's main looper; the handler repaints the view, and the
 * next draw advances the frame once its delay has passed. getSize reports the width and stretches
 * the line's font metrics to fit the image. Only scalar state is parcelled, so a restored span has
 * no decoder or frames until loadFromAttachment decodes one.
 */
package jp.norvemex.mb.mail.html.style;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import mail.util.MailLog;
import mail.util.MessageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

import app.database.ContentIdTarget;
import app.prefs.ProfileSettingManager;
import mail.io.StreamUtils;
import gif.GifDecoder;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.html.RichTextEditor;
import jp.norvemex.mb.mail.html.StyledTextConverter;
import jp.norvemex.mb.mail.ui.BodyTextView;
import jp.norvemex.mb.mail.ui.PictogramManager;
import span.SpanTarget;

public class GifSpan extends ReplacementSpan implements ContentIdTarget, SpanTarget,Parcelable {
    private GifDecoder image;
    private Attachment attachment;
    private WeakReference<TextView> viewRef;


    private BitmapDrawable[] frames;
    /**
     * Delay in milliseconds before the next frame; scheduleRedraw raises values under 100 to 1000.
     */
    private int frameDelay = 1000;
    /**
     * Zero means nothing has been drawn since the frames were built.
     */
    private long lastFrameTime = 0;
    private int width;
    private int height;
    private String source;
    private InlineImageWidthInfo widthInfo;
    private Handler redrawHandler;
    /**
     * spanLeft, spanTop and lineHeight hold the position from the last draw and are read only by
     * containsPoint.
     */
    private float spanLeft = 0;
    private float spanTop = 0;
    private float lineHeight = 0;
    private int redrawWhat = 1;
    private boolean needsRefresh;
    /**
     * Passed unchanged to MessageUtil.setDrawableBounds when the bounds are computed.
     */
    private int mode;
    private int frameIndex = 0;
    private boolean allowLoad;
    private boolean linkEnabled;
    private String contentText;
    private boolean largeSize;
    private boolean resizeToText;
    /**
     * Height of the requested box for standalone spans; draw centers within it and getSize makes
     * the line exactly this tall.
     */
    private int maxHeight;

    private boolean standalone;

    /**
     * Runs on the main looper and turns each delayed message into a repaint, which calls draw
     * again and keeps the animation going.
     */
    private class RedrawHandler extends Handler {

        public RedrawHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == redrawWhat) {
                // Several draws can each post a message before one is handled, so pending
                // duplicates are dropped and the view repaints only once.
                removeMessages(redrawWhat);
                TextView textView = viewRef.get();
                if (textView != null) {
                    if (textView instanceof RichTextEditor || textView instanceof BodyTextView) {
                        MessageUtil.resetSpanColor(textView, GifSpan.class);
                    } else {
                        textView.invalidate();
                    }
                }
            }
        }

    }
    private BitmapDrawable currentFrame() {
        return frames[frameIndex];
    }

    /**
     * Uses the bitmap's pixel width rather than the drawable's intrinsic width; when largeSize is
     * set a 20 px frame becomes 80 px on a large screen and 40 px otherwise.
     */
    private int frameWidth(Drawable first) {
        int mWidth = first.getIntrinsicWidth();
        if (first instanceof BitmapDrawable) {
            mWidth = ((BitmapDrawable) first).getBitmap().getWidth();
        }
        if (largeSize) {
            mWidth = mWidth * (DecoreMailApp.largeScreen ? 4 : 2);
        }
        return mWidth;
    }

    /**
     * True only when the decoder's width and height both equal PictogramManager.gifDimension; such
     * images are sized and aligned as pictograms.
     */
    private boolean usesEmojiLayout(){
        return (PictogramManager.gifDimension==image.getWidth()&&
                PictogramManager.gifDimension==image.getHeight());
    }

    private boolean usesScaledLayout(){
        return DecoreMailApp.largeScreen&&usesEmojiLayout();
    }

    /**
     * Wraps around: with three frames the index goes 0, 1, 2, then back to 0.
     */
    private void nextFrame() {
        frameIndex++;
        if (frameIndex > frames.length - 1) {
            frameIndex = 0;
        }
    }

    /**
     * Reads viewRef, mode, allowLoad, linkEnabled, contentText and widthInfo, so callers must set
     * those first; only frame 0 is measured, and the other frames copy its size.
     */
    private void initFromDecoder(GifDecoder decoder) {
        image = decoder;
        lastFrameTime = 0;
        frameDelay = image.getCurrentDuration();
        Bitmap[] bitmaps = image.getFrames();
        frames = new BitmapDrawable[bitmaps.length];
        for (int i = 0; i < bitmaps.length; i++) {
            frames[i] = new BitmapDrawable(null, bitmaps[i]);
            if (i == 0) {
                MessageUtil.setDrawableBounds(frames[i], viewRef.get(), mode, allowLoad, true, false, linkEnabled, contentText,widthInfo);
                height = frames[i].getBounds().height();
                width = frames[i].getBounds().width();
            } else {
                frames[i].setBounds(0, 0, width, height);
            }
        }
    }

    /**
     * Sizes the frames to fit within the requested box while keeping the aspect ratio;
     * pictogram-sized images ignore the box and take frameWidth as a square side.
     */
    private void initFromDecoderSized(GifDecoder decoder, int requestWidth, int requestHeight) {
        maxHeight=requestHeight;
        image = decoder;
        lastFrameTime = 0;
        frameDelay = image.getCurrentDuration();
        Bitmap[] bitmaps = image.getFrames();
        frames = new BitmapDrawable[bitmaps.length];
        for (int i = 0; i < bitmaps.length; i++) {
            frames[i] = new BitmapDrawable(null, bitmaps[i]);
            if (i == 0) {
                if (usesEmojiLayout()) {
                    height =
                            width =
                                    frameWidth(frames[i]);
                } else {
                    // Compares height-to-width ratios; when the box is relatively taller than the
                    // image, width is the limit. For a 100x100 box and a 200x100 image, 1.0 > 0.5,
                    // so the result is 100x50.
                    if (((float) requestHeight) / ((float) requestWidth) > ((float) frames[i]
                            .getIntrinsicHeight()) / frames[i]
                            .getIntrinsicWidth()) {
                        width = requestWidth;
                        height = (int) (width * (frames[i]
                                .getIntrinsicHeight() / (float) frames[i]
                                .getIntrinsicWidth()));
                        // A very flat image could round down to 0 px, so the size is kept at least
                        // 1.
                        if (height == 0) {
                            height = 1;
                        }
                    } else {
                        // Height is the limit here; for a 100x50 box and a 100x200 image the ratio
                        // is 2.0, so height is 50 and width is 50 / 2.0 = 25.
                        height = requestHeight;
                        width = (int) (height / (frames[i].getIntrinsicHeight() / (float) frames[i]
                                .getIntrinsicWidth()));
                        if (width == 0) {
                            width = 1;
                        }
                    }
                }
            }
            frames[i].setBounds(0, 0, width, height);
        }
    }

    public GifSpan(GifDecoder imageDecoder, TextView textView,
                   String src, Attachment attachment, boolean allowLoad, boolean linkEnabled, String contentText, InlineImageWidthInfo widthInfo) {
        this(imageDecoder, textView, src, 0, attachment, allowLoad, linkEnabled, contentText,widthInfo);
    }

    public GifSpan(GifDecoder imageDecoder, TextView textView,
                   String src, int mode, Attachment attachment, boolean allowLoad, boolean linkEnabled, String contentText, InlineImageWidthInfo width) {
        // These fields, the view reference and mode must be assigned before initFromDecoder, which
        // passes them to MessageUtil.setDrawableBounds.
        this.allowLoad = allowLoad;
        this.linkEnabled = linkEnabled;
        this.contentText = contentText;
        viewRef = new WeakReference<TextView>(textView);
        if (textView != null) {
            redrawHandler = new RedrawHandler(textView.getContext().getMainLooper());
        }
        this.mode = mode;
        widthInfo = width;
        initFromDecoder(imageDecoder);
        this.source = src;
        this.attachment = attachment;
        needsRefresh = false;
        // largeSize and resizeToText are set after the frames are built, so they affect getSize
        // but not the initial bounds.
        largeSize = MessageUtil.canSendMessage(DecoreMailApp.appContext, allowLoad, linkEnabled, contentText);
        resizeToText = usesScaledLayout();
        standalone = false;
    }

    public GifSpan(GifDecoder imageDecoder, TextView textView,
                   String src, boolean allowLoad) {
        this(imageDecoder, textView, src, 0, null, allowLoad, false, null, null);
    }

    /**
     * Builds a standalone span fitted to reqWidth x reqHeight; largeSize is read first because
     * initFromDecoderSized may call frameWidth, which depends on it.
     */
    public GifSpan(GifDecoder imageDecoder, TextView textView,
                   String src, int reqWidth, int reqHeight) {
        largeSize = new ProfileSettingManager(DecoreMailApp.appContext).isDoubleEnlargeImage();
        allowLoad = false;
        viewRef = new WeakReference<TextView>(textView);
        if (textView != null) {
            redrawHandler = new RedrawHandler(textView.getContext().getMainLooper());
        }
        mode = 0;
        initFromDecoderSized(imageDecoder, reqWidth, reqHeight);
        resizeToText=usesScaledLayout();
        source = src;
        attachment = null;
        needsRefresh = false;
        standalone = true;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the decoder, frames, attachment
     * and view are not restored.
     */
    protected GifSpan(Parcel in) {
        largeSize=(in.readByte()!=0);
        resizeToText = in.readByte()!=0;
        standalone = in.readByte()!=0;
        source=in.readString();
        widthInfo=in.readParcelable(InlineImageWidthInfo.class.getClassLoader());
        frameDelay = in.readInt();
        lastFrameTime = in.readLong();
        width = in.readInt();
        height = in.readInt();
        maxHeight = in.readInt();
        spanLeft = in.readFloat();
        spanTop = in.readFloat();
        lineHeight = in.readFloat();
        redrawWhat = in.readInt();
        mode = in.readInt();
        frameIndex = in.readInt();
        allowLoad = in.readByte()!=0;
        needsRefresh = in.readByte()!=0;
        linkEnabled= in.readByte()!=0;
        contentText = in.readString();
    }
    /**
     * Creates a new handler bound to the main looper of the new view's context; a null view keeps
     * the previous handler.
     */
    public void setView(TextView textView) {
        viewRef = new WeakReference<TextView>(textView);
        if (textView != null) {
            redrawHandler = new RedrawHandler(textView.getContext().getMainLooper());
        }
    }

    @Override
    public void onContentIdChanged(String contentId) {
        // For example, a content ID "abc" gives the source "cid:abc".
        source = "cid:"
                + contentId;
    }

    @Override
    public void attachView(TextView textView) {
        setView(textView);
        // The bounds depend on the view, so they are recomputed for the newly attached one.
        updateFrameBounds();
    }

    /**
     * Uses strict comparisons on the last drawn rectangle; before any draw lineHeight is 0, so no
     * point matches.
     */
    public boolean containsPoint(float x, float y) {
        return x > spanLeft && y > spanTop && (spanLeft + width) > x && (spanTop + lineHeight) > y;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public GifDecoder getImage() {
        return image;
    }

    public String getSource() {
        return source;
    }

    public InlineImageWidthInfo getWidthInfo(){
        return widthInfo;
    }
    /**
     * Posts nothing when the handler has been detached or the view has been collected, which stops
     * the animation loop.
     */
    void scheduleRedraw() {
        if (null == redrawHandler) {
            return;
        }
        if (frameDelay < 100) {
            // This also changes the delay that draw uses to decide when to advance the frame.
            frameDelay = 1000;
        }
        TextView textView = viewRef.get();
        if (textView != null) {
            redrawHandler.sendEmptyMessageDelayed(redrawWhat, frameDelay);
        }
    }

    /**
     * Decoded images are cached in imageInfoMap, keyed by the attachment file's Uri, so the same
     * file is decoded only once per map.
     */
    public void loadFromAttachment(TextView view, Attachment attachment, Map<Uri, StyledTextConverter.ImageInfo> imageInfoMap) {
        viewRef = new WeakReference<TextView>(view);
        if (view != null) {
            redrawHandler = new RedrawHandler(view.getContext().getMainLooper());
        }
        if (attachment != null) {
            this.attachment = attachment;
            // Registers this span with the attachment as a listener.
            this.attachment.addListener(this);
            Uri uri = Uri.fromFile(new File(this.attachment.filePath));
            if (imageInfoMap.containsKey(uri)) {
                this.image = (GifDecoder) (imageInfoMap.get(uri).image);
            } else {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(this.attachment.filePath);
                    this.image = GifDecoder.decodeSingle(in);
                    if (this.image != null) {
                        StyledTextConverter.ImageInfo imageInfo = new StyledTextConverter.ImageInfo();
                        imageInfo.attachment = this.attachment;
                        imageInfo.image = this.image;
                        imageInfo.isGif = true;
                        // Single-frame GIFs are marked as skipped in the cache entry.
                        imageInfo.isSkipped = this.image.isSingleFrame();
                        imageInfoMap.put(uri, imageInfo);
                    }
                } catch (Throwable tr) {
                    MailLog.logErrorWithThrowable("GifSpan", " ", tr);
                } finally {
                    StreamUtils.closeQuietly(in);
                }
            }
        }
        // Runs also when attachment is null, rebuilding the frames from the current decoder for
        // the new view.
        if (image != null) {
            initFromDecoder(image);
        }
    }

    @Override
    public void start() {
        // Bounds are recomputed only when setNeedsRefresh(true) was called; the flag is also
        // passed to setDrawableBounds.
        if (needsRefresh) {
            updateFrameBounds();
        }
        TextView textView = viewRef.get();
        // Restores a handler removed by detachHandler, so redraws can be scheduled again.
        if (textView != null && redrawHandler == null) {
            redrawHandler = new RedrawHandler(textView.getContext().getMainLooper());
        }
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    public void detachHandler() {
        redrawHandler = null;
    }
    /**
     * Same sizing as initFromDecoder, except that the current needsRefresh value is passed instead
     * of false.
     */
    public void updateFrameBounds() {
        for (int i = 0; i < frames.length; i++) {
            if (i == 0) {
                MessageUtil.setDrawableBounds(frames[i], viewRef.get(), mode, allowLoad, true, needsRefresh, linkEnabled, contentText,widthInfo);
                height = frames[i].getBounds().height();
                width = frames[i].getBounds().width();
            } else {
                frames[i].setBounds(0, 0, width, height);
            }
        }
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        BitmapDrawable b = currentFrame();
        long adjustedTime = SystemClock.uptimeMillis();
        // Backdating the first draw by one delay makes it already count as due, so the frame
        // advances right after it is painted.
        if (lastFrameTime == 0) {
            lastFrameTime = adjustedTime - frameDelay;
        }
        float adjustedX=x;
        float adjustedY;
        int bheight=b.getBounds().height();
        Paint.FontMetricsInt fm=paint.getFontMetricsInt();
        if (standalone) {
            adjustedX=x;
            // Centers the frame vertically in the box with integer division: maxHeight 100 and a
            // 50 px frame give 25.
            adjustedY=(maxHeight-bheight)/2;
        } else {
            // Offset by 1 px to match the 2 px of padding that getSize adds around inline images.
            adjustedX = x + 1;
            if (MessageUtil.isSpecialLayoutDevice() && usesEmojiLayout()) {
                // On special-layout devices a pictogram sits with its bottom on the baseline.
                adjustedY = y - bheight;
            } else {
                if(!usesEmojiLayout()) {
                    // Other images sit on the text's descent line but never below the line's
                    // bottom.
                    adjustedY = Math.min(bottom - bheight, y + fm.descent - bheight);
                } else {
                    Rect rc = new Rect();
                    // Pictograms align their bottom with the bottom of the U+263A glyph at the
                    // current paint size.
                    paint.getTextBounds("\u263A", 0, 1, rc);
                    adjustedY = y + rc.bottom - bheight;
                }
            }
        }
        canvas.save();
        // Records the unshifted x and the line's top and height for containsPoint.
        spanLeft = x;
        spanTop = top;
        lineHeight = bottom - top;
        canvas.translate(adjustedX,adjustedY);
        b.draw(canvas);
        canvas.restore();
        // The redraw is posted on every draw, even when the frame does not change, so the view
        // keeps polling until the delay has passed.
        scheduleRedraw();
        if (adjustedTime >= lastFrameTime + frameDelay) {
            lastFrameTime = adjustedTime;
            nextFrame();
            // The decoder is advanced alongside the local index so that getCurrentDuration returns
            // the delay of the frame now showing.
            image.nextFrame();
            frameDelay = image.getCurrentDuration();
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order must stay identical to the Parcel constructor's reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (largeSize ? 1 : 0));
        dest.writeByte((byte) (resizeToText ? 1 : 0));
        dest.writeByte((byte) (standalone ? 1 : 0));
        dest.writeString(source);
        dest.writeParcelable(widthInfo,flags);
        dest.writeInt(frameDelay);
        dest.writeLong(lastFrameTime);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(maxHeight);
        dest.writeFloat(spanLeft);
        dest.writeFloat(spanTop);
        dest.writeFloat(lineHeight);
        dest.writeInt(redrawWhat);
        dest.writeInt(mode);
        dest.writeInt(frameIndex);
        dest.writeByte((byte) (allowLoad ? 1 : 0));
        dest.writeByte((byte) (needsRefresh ? 1 : 0));
        dest.writeByte((byte) (linkEnabled ? 1 : 0));
        dest.writeString(contentText);
    }

    public static final Parcelable.Creator<GifSpan> CREATOR = new Parcelable.Creator<GifSpan>() {
        @Override
        public GifSpan createFromParcel(Parcel in) {
            return new GifSpan(in);
        }

        @Override
        public GifSpan[] newArray(int size) {
            return new GifSpan[size];
        }
    };

    /**
     * Returns the width with 1 px of padding on each side for inline spans, and the bare width for
     * standalone spans.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Fit enlarged pictograms to the size of the surrounding text
        if (largeSize && resizeToText && !standalone) {
            int nWidth;
            // The side is taken from the U+263A glyph bounds: 30x32 bounds give a 28x32 image and
            // a returned size of 30.
            if (!MessageUtil.isSpecialLayoutDevice()) {
                Rect rc = new Rect();
                paint.getTextBounds("\u263A", 0, 1, rc);
                nWidth = rc.width();
                if (nWidth != width || rc.height() != height) {
                    width = rc.width();
                    height = rc.height();
                }
                // Runs on every call, so the width is always reset to the glyph width minus 2
                // rather than shrinking cumulatively.
                width -= 2;
            } else {
                Paint.FontMetricsInt fmpaint = paint.getFontMetricsInt();
                // A square whose side is the text size minus the descent; text size 40 and descent
                // 9 give 31x31.
                nWidth = (int) paint.getTextSize() - fmpaint.descent;
                if (nWidth != width || nWidth != height) {
                    width = nWidth;
                    height = nWidth;
                }
            }
            for (BitmapDrawable f : frames) {
                // All frames share one size, so every frame is resized together.
                f.setBounds(0, 0, width, height);
            }
        }
        if (fm != null) {
            Paint.FontMetricsInt fmpaint = paint.getFontMetricsInt();
            if (standalone) {
                // Makes the line exactly maxHeight tall, entirely above the baseline.
                fm.ascent = -maxHeight;
                fm.descent = 0;
                fm.top = fm.ascent;
                fm.bottom = 0;
            } else {
                if (MessageUtil.isSpecialLayoutDevice() && usesEmojiLayout()) {
                    // A baseline-aligned pictogram needs only the ascent: with height 40 and
                    // ascent -30 the ascent becomes -40, and top keeps the font's gap above the
                    // ascent.
                    if (height <= -fmpaint.ascent) {
                        fm.ascent = fmpaint.ascent;
                        fm.top = fmpaint.top;
                    } else {
                        fm.ascent = -height;
                        fm.top = fm.ascent - Math.abs(fmpaint.ascent - fmpaint.top);
                    }
                } else {
                    // When the image fits within ascent plus descent, the font's metrics are kept;
                    // otherwise the ascent grows so the image fits above the descent: height 60,
                    // ascent -30 and descent 8 give an ascent of -52.
                    if (height <= (fmpaint.descent - fmpaint.ascent)) {
                        fm.ascent = fmpaint.ascent;
                        fm.top = fmpaint.top;
                    } else {
                        fm.ascent = -(height - fmpaint.descent);
                        fm.top = fm.ascent - Math.abs(fmpaint.ascent - fmpaint.top);
                    }
                }
                // The descent and bottom always keep the font's values, so only the space above
                // the baseline grows.
                fm.descent = fmpaint.descent;
                fm.bottom = fmpaint.bottom;
            }
        }
        return standalone ? width : width + 2;
    }
}
