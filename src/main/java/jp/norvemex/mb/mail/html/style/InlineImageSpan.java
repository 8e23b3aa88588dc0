/*
 * A span that draws an image in place of text in a TextView, sized and placed against the line's
 * font metrics. The constructor sets the drawable's bounds, marks the image as emoji when it is
 * cacheable and matches the pictogram size, and picks hasIcon from a profile setting or from
 * MessageUtil. getSize may shrink the drawable to glyph size and reports the line metrics, and
 * draw then positions the drawable and records where it drew so isHit can test taps against it.
 * loadImage swaps in a bitmap decoded from an attachment, sharing bitmaps through a map keyed by
 * file Uri. refresh and start recompute the bounds with the selection state and repaint.
 */
package jp.norvemex.mb.mail.html.style;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.style.DynamicDrawableSpan;
import android.widget.TextView;

import mail.util.MessageUtil;

import java.io.File;
import java.util.Map;

import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import app.database.ContentIdTarget;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.html.StyledTextConverter.ImageInfo;
import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.ui.PictogramManager;

import span.SpanTarget;

public class InlineImageSpan extends DynamicDrawableSpan implements ContentIdTarget, SpanTarget, Parcelable {

    private String source;

    private TextView view;

    private Drawable drawable;

    private boolean inline;

    private String altText;

    private boolean rtl;

    private InlineImageWidthInfo widthInfo;

    private boolean scaled;

    private int maxSize;

    private Attachment attachment;

    private boolean selected;

    private boolean emoji;

    private boolean cacheable;

    private boolean centered;

    private boolean hasIcon;

    /**
     * drawX, drawTop and drawHeight record the rectangle of the last draw call; isHit reads them,
     * and they are written to the parcel.
     */
    private float drawX = 0.0f;

    private float drawTop = 0.0f;

    private float drawHeight = 0.0f;

    private boolean fixedPosition = false;

    public boolean isCacheable() {
        return this.cacheable;
    }

    public InlineImageSpan(TextView view, Drawable drawable, String source,
            Attachment attachment, boolean inline, boolean cacheable,
            boolean rtl, String altText, InlineImageWidthInfo widthInfo) {
        // Delegates with scaled false, maxSize 0, and neither centered nor fixed placement.
        this(view, drawable, source, false, 0, attachment, inline, cacheable, rtl, altText, widthInfo, false, false);
    }

    public InlineImageSpan(TextView view, Drawable drawable, String source, boolean inline,
            boolean cacheable, boolean centered) {
        this(view, drawable, source, false, 0, null, inline, cacheable, false, null, null, centered, false);
    }

    public InlineImageSpan(TextView view, Drawable drawable, String source, boolean inline,
            boolean cacheable, boolean centered, boolean fixedPosition) {
        this(view, drawable, source, false, 0, null, inline, cacheable, false, null, null, centered, fixedPosition);
    }

    public InlineImageSpan(TextView view, Drawable drawable, String source,
            boolean scaled, int maxSize, Attachment attachment, boolean inline, boolean cacheable,
            boolean rtl, String altText, InlineImageWidthInfo widthInfo, boolean centered, boolean fixedPosition) {
        this.drawable = drawable;
        this.inline = inline;
        this.rtl = rtl;
        this.altText = altText;
        this.source = source;
        this.widthInfo = widthInfo;
        this.scaled = scaled;
        this.maxSize = maxSize;
        this.view = view;
        this.cacheable = cacheable;
        this.fixedPosition = fixedPosition;

        // The bounds are set before the intrinsic sizes below are read, so the emoji test sees the
        // drawable as it is after sizing.
        MessageUtil.setDrawableBounds(drawable, view, this.maxSize, inline, cacheable, false, rtl, altText,
                widthInfo);

        this.attachment = attachment;

        this.selected = false;

        int intrinsicWidth = this.drawable.getIntrinsicWidth();

        int intrinsicHeight = this.drawable.getIntrinsicHeight();

        if (this.drawable instanceof BitmapDrawable) {
            // Use the bitmap's own pixel size for bitmap drawables.
            intrinsicWidth = ((BitmapDrawable) this.drawable).getBitmap()
                    .getWidth();

            intrinsicHeight = ((BitmapDrawable) this.drawable).getBitmap()
                    .getHeight();
        }

        // Only cacheable spans can be emoji, and only when both sides equal
        // PictogramManager.gifDimension exactly. With a pictogram size of 20, a 20x20 image
        // qualifies and a 20x21 image does not.
        boolean isSameSize = false;

        if (cacheable) {
            isSameSize = (PictogramManager.gifDimension == intrinsicWidth)
                    && (PictogramManager.gifDimension == intrinsicHeight);
        }

        this.emoji = isSameSize;

        if (centered) {
            ProfileSettingManager settingManager = new ProfileSettingManager(
                    DecoreMailApp.appContext);
            // For centered spans, hasIcon follows the enlarge-image profile setting; otherwise
            // MessageUtil decides it from the inline, rtl and alt-text values.
            this.hasIcon = settingManager.isDoubleEnlargeImage();
        } else {
            this.hasIcon = MessageUtil.canSendMessage(
                    DecoreMailApp.appContext, inline, rtl, altText);
        }

        this.centered = centered;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The view, drawable and
     * attachment are not part of the parcel.
     */
    protected InlineImageSpan(Parcel in) {
        source = in.readString();
        widthInfo = in.readParcelable(InlineImageWidthInfo.class.getClassLoader());
        scaled = in.readByte() != 0;
        maxSize = in.readInt();
        inline = in.readByte() != 0;
        cacheable = in.readByte() != 0;
        emoji = in.readByte() != 0;
        selected = in.readByte() != 0;
        rtl = in.readByte() != 0;
        altText = in.readString();
        hasIcon = in.readByte() != 0;
        centered = in.readByte() != 0;
        fixedPosition = in.readByte() != 0;
        drawX = in.readFloat();
        drawTop = in.readFloat();
        drawHeight = in.readFloat();
    }

    @Override
    public void onContentIdChanged(String cid) {
        // Stores the source as a content-ID reference, so a cid of "abc" gives the source
        // "cid:abc".
        this.source = "cid:" + cid;
    }

    @Override
    public void attachView(TextView view) {
        this.view = view;
    }

    /**
     * Strict bounds, so points on the edges miss. With drawX 10 and a width of 40, only x between
     * 10 and 50, exclusive, hits. The height check uses the whole line height recorded by draw,
     * not the image height. While drawHeight is still 0, as before any draw, no point hits.
     */
    public boolean isHit(float x, float y) {
        if (x > drawX && y > drawTop && (drawX + drawable.getBounds().width() > x) && (drawTop + drawHeight > y)) {
            return true;
        }
        return false;
    }

    public Attachment getAttachment() {
        return this.attachment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        final int height = this.drawable.getBounds().height();
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        final int transY;
        // Centered or fixed images sit in the middle of the line: top 0, bottom 30 and height 20
        // give transY 5.
        if (centered || fixedPosition) {
            transY = top + (bottom - top - height) / 2;
        } else {
            if (MessageUtil.isSpecialLayoutDevice() && emoji) {
                transY = y - height;
            } else {
                if (!emoji) {
                    // Puts the image bottom on the font's descent but never below the line bottom.
                    // With y 24, descent 6, bottom 32 and height 20, transY is min(12, 10), which
                    // is 10.
                    transY = Math.min(bottom - height, y + fontMetricsInt.descent - height);
                } else {
                    // Align emoji images with the bottom of a reference glyph.
                    Rect rect = new Rect();
                    paint.getTextBounds("\u263A", 0, 1, rect);
                    int translate = y + rect.bottom;
                    transY = translate - height;
                }
            }
        }
        canvas.save();
        // Records the placement before drawing so isHit matches what is on screen.
        this.drawX = x;
        this.drawTop = top;
        this.drawHeight = bottom - top;
        canvas.translate(x, transY);
        this.drawable.draw(canvas);
        canvas.restore();
    }

    public String getSource() {
        return this.source;
    }

    public InlineImageWidthInfo getWidthInfo() {
        return this.widthInfo;
    }

    public boolean isScaled() {
        return scaled;
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect rect = drawable.getBounds();
        // Emoji on large screens with hasIcon, and all centered spans, are resized to the size of
        // one reference glyph. On special-layout devices the size is a square of the text size
        // instead, minus the descent unless centered: text size 40 and descent 9 give 31x31.
        if ((emoji && hasIcon && DecoreMailApp.largeScreen) || centered) {
            Rect textRect = new Rect();
            if (!MessageUtil.isSpecialLayoutDevice()) {
                paint.getTextBounds("\u263A", 0, 1, textRect);
            } else {
                int size = (int) paint.getTextSize();
                if (!centered) {
                    Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
                    size -= fontMetricsInt.descent;
                }
                textRect.set(0, 0, size, size);
            }
            drawable.setBounds(0, 0, textRect.width(), textRect.height());
        }

        if (fm != null) {
            Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
            rect = drawable.getBounds();
            if (centered || fixedPosition) {
                // Centered and fixed spans make the line as tall as the image above the baseline,
                // with nothing below it.
                fm.ascent = -rect.height();
                fm.descent = 0;
                fm.top = fm.ascent;
                fm.bottom = 0;
            } else {
                if (MessageUtil.isSpecialLayoutDevice() && emoji) {
                    // On special-layout devices, an emoji that fits above the baseline keeps the
                    // font's ascent. A taller one raises the ascent to its height and keeps the
                    // font's gap between top and ascent.
                    if (rect.height() <= -fontMetricsInt.ascent) {
                        fm.ascent = fontMetricsInt.ascent;
                        fm.top = fontMetricsInt.top;
                    } else {
                        int topAndAscentDistance = Math.abs(fontMetricsInt.ascent - fontMetricsInt.top);
                        fm.ascent = -rect.height();
                        fm.top = fm.ascent - topAndAscentDistance;
                    }
                } else {
                    // An image that fits within ascent to descent keeps the font metrics. A taller
                    // one grows the ascent: ascent -30, top -34, descent 8 and height 50 give
                    // ascent -42 and top -46.
                    if (rect.height() <= fontMetricsInt.descent - fontMetricsInt.ascent) {
                        fm.ascent = fontMetricsInt.ascent;
                        fm.top = fontMetricsInt.top;
                    } else {
                        int topAndAscentDistance = Math.abs(fontMetricsInt.ascent - fontMetricsInt.top);
                        fm.ascent = -(rect.height() - fontMetricsInt.descent);
                        fm.top = fm.ascent - topAndAscentDistance;
                    }
                }
                fm.descent = fontMetricsInt.descent;
                fm.bottom = fontMetricsInt.bottom;
            }
        }
        // The advance equals the drawable's current width, which may have just been reset above.
        return rect.width();
    }

    /**
     * Replaces the drawable with the attachment's image, or with the default inline image when
     * there is no attachment or decoding returns null. The bounds are then recomputed without the
     * selection state.
     */
    public void loadImage(TextView textView, Attachment attachment,
            Map<Uri, ImageInfo> imageMap) {

        this.view = textView;

        Bitmap image = null;

        if (attachment != null) {

            this.attachment = attachment;

            // Registers this span as a listener on the attachment.
            this.attachment.addListener(this);

            Uri uri = Uri.fromFile(new File(this.attachment.filePath));

            // The map lets spans that share a file reuse one decoded bitmap.
            if (imageMap.containsKey(uri)) {
                image = (Bitmap) imageMap.get(uri).image;
            } else {

                int max = maxSize;

                // A maxSize of zero or less means no limit was given, so the smaller screen
                // dimension caps the decode.
                if (max <= 0) {
                    max = MessageUtil.getMinScreenDimension(this.view.getContext());
                }

                image = MessageUtil.createBitmapSafely(
                        view, max, 0,

                        EmailProvider.getFileForPath(view.getContext(),
                                this.attachment.filePath).getPath(),
                        this.attachment.mimeType);

                if (image != null) {

                    ImageInfo imageInfo = new ImageInfo();

                    imageInfo.attachment = this.attachment;

                    imageInfo.image = image;

                    imageInfo.isGif = false;

                    // Only successful decodes are cached, so a failed file is tried again on the
                    // next call.
                    imageInfo.isSkipped = cacheable;

                    imageMap.put(uri, imageInfo);
                }
            }
        }

        if (image != null) {
            drawable = new BitmapDrawable(null, image);
        } else {
            drawable = ResourceManager.getDrawable("default_inline_image");
        }

        MessageUtil.setDrawableBounds(drawable, this.view, maxSize, inline, cacheable, false, rtl, altText,
                widthInfo);
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Unlike the constructor and loadImage, this passes the current selected flag to
     * setDrawableBounds, then repaints the view.
     */
    public void refresh() {
        MessageUtil.setDrawableBounds(drawable, view, maxSize, inline, cacheable, selected, rtl, altText,
                widthInfo);
        view.invalidate();
    }

    @Override
    public void start() {
        refresh();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is a contract with the Parcel constructor; any field added must be added
        // in the same place in both.
        dest.writeString(source);
        dest.writeParcelable(widthInfo, flags);
        dest.writeByte((byte) (scaled ? 1 : 0));
        dest.writeInt(maxSize);
        dest.writeByte((byte) (inline ? 1 : 0));
        dest.writeByte((byte) (cacheable ? 1 : 0));
        dest.writeByte((byte) (emoji ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (rtl ? 1 : 0));
        dest.writeString(altText);
        dest.writeByte((byte) (hasIcon ? 1 : 0));
        dest.writeByte((byte) (centered ? 1 : 0));
        dest.writeByte((byte) (fixedPosition ? 1 : 0));
        dest.writeFloat(drawX);
        dest.writeFloat(drawTop);
        dest.writeFloat(drawHeight);
    }

    public static final Creator<InlineImageSpan> CREATOR = new Creator<InlineImageSpan>() {
        @Override
        public InlineImageSpan createFromParcel(Parcel in) {
            return new InlineImageSpan(in);
        }

        @Override
        public InlineImageSpan[] newArray(int size) {
            return new InlineImageSpan[size];
        }
    };

}
