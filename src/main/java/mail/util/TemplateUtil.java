/*
 * Renders HTML mail templates and manages the files and bitmaps around them. renderInternal
 * converts a template's HTML into styled text for a TextView, with TemplateImageGetter resolving
 * "cid:" image references against the template's own MIME parts. render, renderPreview and
 * generateThumbnail call it; generateThumbnail also draws the result into a small PNG in the app's
 * files directory. collectTemplateFiles finds ".hmt" files in a directory tree, and
 * buildInlineAttachments turns inline parts into Attachment objects via a cache file. Two
 * process-wide singletons hold shared state: BitmapCache maps URLs to drawables, and BitmapRing
 * recycles animated GIF decoders.
 */
package mail.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mail.io.StreamUtils;
import auth.AuthException;
import mail.MessagePart;
import app.mail.compose.ContactCache;
import app.mail.template.Template;
import gif.GifDecoder;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.html.StyledTextConverter;
import jp.norvemex.mb.mail.ui.EmojiTextFilter;
import jp.norvemex.mb.mail.ui.ImageAttachmentLoader;
import jp.norvemex.mb.mail.ui.TemplateGalleryAdapter;

public class TemplateUtil {

    private static String logTag = TemplateUtil.class.getSimpleName();
	
    /**
     * Rendering a template to a textview, using "cid:" to locate an inline image.
     */
    public static class TemplateImageGetter implements Html.ImageGetter {

        /**
         * The template's MIME parts, searched for a matching Content-ID; when null, every lookup
         * returns null.
         */
        private ArrayList<MessagePart> parts;
        private boolean loadAll;
        /**
         * Set by renderInternal from hasNotRecycled; when true, cid images load even if loadAll is
         * false, and animated decoders are kept out of BitmapRing.
         */
        private boolean keepLoaded;
        
        private List<Attachment> attachments;
        
        public TemplateImageGetter(ArrayList<MessagePart> parts,
                            List<Attachment> attachments,
                            boolean loadAll) {
            this.parts = parts;
            this.attachments = attachments;
            this.loadAll = loadAll;
        }
        
        public boolean isLoadAll() {
            return loadAll;
        }
        
        public List<Attachment> getAttachments() {
            return attachments;
        }
        
        /**
         * Returns a static bitmap for a "cid:" URL; for example "cid:logo1" is matched against a
         * part whose content id is "logo1". The first match ends the search, and the finally block
         * closes each stream, including when the break leaves the loop. A part that throws
         * AuthException is skipped, and the result is null when nothing matches or the URL lacks
         * the prefix.
         */
        public Bitmap getCidBitmap(String url) {
            InputStream inputStream = null;
            Bitmap bmp = null;
            
            if (parts != null && url != null && url.indexOf("cid:", 0) == 0) {
                // Drops the four characters of "cid:".
                String contentId = url.substring(4, url.length());
                for (MessagePart part : parts) {
                    try {
                        if (part.getContentId().equals(contentId)) {
                            inputStream = part.getBody().getInputStream();
                            bmp = MessageUtil.decodeBitmap(inputStream);
                            break;
                        }
                    } catch (AuthException e) {
                        Log.e("TemplateUtil.ImageGetter", "MessagingException");
                    } finally {
                        StreamUtils.closeQuietly(inputStream);
                        inputStream = null;
                    }
                }
            }
            
            return bmp;
        }
        
        public Bitmap getBitmap(String url) {
            // Returns only the decoder's current frame, or null when loading is disabled or
            // nothing matched.
            GifDecoder decoder = loadCidImage(url);
            if (decoder != null) {
                return decoder.getCurrentBitmap();
            }
            return null;
        }
        
        public GifDecoder loadCidImage(String url) {
            // With both flags off no image is loaded at all, so this method and getBitmap return
            // null.
            if (!loadAll && !keepLoaded) {
                return null;
            }
            
            InputStream inputStream = null;
            GifDecoder gif = null;
            if (parts != null && url != null && url.indexOf("cid:", 0) == 0) {
                String contentId = url.substring(4, url.length());
                for (MessagePart part : parts) {
                    try {
                        // Parts are tried in order; a part that throws while being read or
                        // decoded, including an OutOfMemoryError, is skipped, and a later part
                        // with the same id gets a chance.
                        if (!part.getContentId().equals(contentId)) {
                            continue;
                        }
                        inputStream = part.getBody().getInputStream();
                        gif = GifDecoder.decodeSingle(inputStream);
                    } catch (AuthException e) {
                        Log.e("TemplateUtil.ImageGetter", "MessagingException", e);
                        continue;
                    } catch (IOException e) {
                        // try the next part
                        continue;
                    } catch (OutOfMemoryError err) {
                        continue;
                    }
                    // An animated result has its stream closed here once decoding is done; a
                    // single-frame result leaves the stream as it is.
                    if (gif != null && !gif.isSingleFrame()) {
                        StreamUtils.closeQuietly(inputStream);
                    }
                    break;
                }
            }
            
            // Animated decoders go into the shared ring, which recycles each one after 500 later
            // additions; with keepLoaded set they are never registered there.
            if (gif != null && !gif.isSingleFrame() && !keepLoaded) {
                BitmapRing.getInstance().add(gif);
            }
            
            return gif;
        }

        public boolean isKeepLoaded() {
            return keepLoaded;
        }

        public void setKeepLoaded(boolean keepLoaded) {
            this.keepLoaded = keepLoaded;
        }

		@Override
        public Drawable getDrawable(String source) {
            // Html.ImageGetter entry point; it uses getCidBitmap, which ignores loadAll and
            // keepLoaded, so an inline image resolves here whenever a part matches.
            Bitmap bmp = getCidBitmap(source);
            
            if (bmp != null) {
                return new BitmapDrawable(null, bmp);
            }
            return null;
        }
    }
	
    private static final String externalStoragePrefix = 
            Environment.getExternalStorageDirectory().getPath() + "/";

    /**
     * Full rendering: hasNotRecycled is false, so animated images are handed to BitmapRing, and
     * stripUrl is passed through.
     */
    public static TemplateGalleryAdapter.CachedPreview render(Context context,
            TextView contentView, Template template, 
            List<Attachment> attachments,
            boolean loadAll,
            int maxBitmapWidth,
            boolean stripUrl) {

        return renderInternal(context, contentView, template, 
                attachments, loadAll, maxBitmapWidth, false, stripUrl);
    }
    
    private static TemplateGalleryAdapter.CachedPreview renderInternal(Context context,
            TextView contentView, Template template, 
            List<Attachment> attachments,
            boolean loadAll,
            int maxBitmapWidth,
            boolean hasNotRecycled,
            boolean stripUrl) {
        
        // A null or empty HTML body returns null and leaves the TextView untouched, background
        // included.
        String html = template.getHtml();
        
        if (!TextUtils.isEmpty(html)) {
            contentView.setBackgroundColor(Color.WHITE);
            
            ArrayList<MessagePart> parts = template.getParts();
            TemplateImageGetter imageGetter = 
                    new TemplateImageGetter(parts, attachments, loadAll);
            // hasNotRecycled maps onto keepLoaded: true loads cid images regardless of loadAll and
            // keeps animated decoders out of BitmapRing.
            imageGetter.setKeepLoaded(hasNotRecycled);

            StyledTextConverter htmlConverter = 
                    new StyledTextConverter(contentView, 0, imageGetter, maxBitmapWidth, true);
            
            Spanned spannedDraftText = htmlConverter.convert(html);
            if (stripUrl) {
                // URL spans are removed from the converted text in place, before emoji filtering,
                // so the shown and cached text carry no link spans.
                MessageUtil.removeUrlSpans(spannedDraftText);
            }
            CharSequence emojiText = EmojiTextFilter.getInstance(context).filter(spannedDraftText);
            contentView.setText(emojiText);
            
            TemplateGalleryAdapter.CachedPreview preview =
                    new TemplateGalleryAdapter.CachedPreview();
            preview.text = emojiText;
            preview.color = htmlConverter.getBackgroundColor();
            // A colour of 0, fully transparent as an ARGB int, is replaced by white.
            if (preview.color == 0) {
                preview.color = Color.WHITE;
            }
            return preview;
        }
       
        return null;
    }
    
    /**
     * Preview rendering: keepLoaded is true, so images load even when loadAll is false and the
     * ring never recycles the animated decoders; URLs are never stripped.
     */
    public static TemplateGalleryAdapter.CachedPreview renderPreview(Context context,
            TextView contentView, Template template, 
            List<Attachment> attachments,
            boolean loadAll,
            int maxBitmapWidth) {
        
        return renderInternal(context, contentView, template, 
                attachments, loadAll, maxBitmapWidth, true, false);
    }

    /**
     * Returns null when the file is missing or cannot be parsed; the cause is only logged.
     */
    public static Template loadTemplate(Context ctx, String fname) {
        Template tmpl = null;
        try {
            File file = new File(fname);
            tmpl = new Template(ctx, file);
        } catch (FileNotFoundException e) {
            Log.e(logTag, "template file is not found.");
        } catch (IOException e) {
            Log.e(logTag, "IOException.");
        } catch (AuthException e) {
            Log.e(logTag, "MessagingException.");
        }
        
        return tmpl;
    }
    
    /**
     * Takes the text after the first double quote and drops the last character as the closing
     * quote; for example attachment; filename="a.png" gives a.png. Returns null when there is no
     * quote or the only quote is the last character.
     */
    private static String extractQuotedValue(String value) {
        String value2 = null;
        int p = value.indexOf("\"");
        if (p >= 0 && p != value.length() - 1) {
            value2 = value.substring(p + 1, value.length() - 1);
        }
        return value2;
    }
    
	private static boolean isTemplateFile(File f) {
        // A template file is a regular, non-hidden file whose name ends in ".hmt" in any letter
        // case; null is rejected.
        boolean b = (f != null) && 
                        f.getName().charAt(0) != '.' && 
                        f.isFile() && 
                        f.getName().toLowerCase().endsWith(".hmt");
        return b;
    }

	/**
	 * Appends each template file under path to templates, with level as the remaining depth. A
	 * directory is listed only while level is at least 0, and a subdirectory is entered only if
	 * the decremented level still is. So level 0 reads just the path's own files, and level 1 adds
	 * one layer of subdirectories. A path that is itself a template file is added directly. Hidden
	 * directories are still walked, since only files are checked for a leading dot.
	 */
	public static void collectTemplateFiles(File path, int level, List<File> templates) {
	    if (isTemplateFile(path)) {
	        templates.add(path);
	    } else if (path.isDirectory() && level >= 0) {
            File[] flist = path.listFiles();
            level--;
            // listFiles gives null when the directory cannot be read, so such a directory
            // contributes nothing.
            if (flist != null) {
                for (int i = 0; i < flist.length; i++) {
                    if (isTemplateFile(flist[i])) {
                        templates.add(flist[i]);
                    } else if (flist[i].isDirectory() && level >= 0) {
                        TemplateUtil.collectTemplateFiles(flist[i], level, templates);
                    }
                }
            }
        }
    }
	
    /**
     * Uses the quoted file name from the part's Content-Disposition; when that is missing, empty
     * or unreadable, the current time in milliseconds serves as the name.
     */
    private static String contentFileName(MessagePart part) {
        String fileName = null;
        try {
            fileName = extractQuotedValue(part.getDisposition());
        } catch (AuthException e) {
        }
        if (TextUtils.isEmpty(fileName)) {
            return String.valueOf(System.currentTimeMillis());
        }
        return fileName;
    }

    /**
     * Process-wide map from URL to decoded drawable, plus the current ContactCache. Every instance
     * method is synchronized on the single instance, which getInstance creates on first use.
     */
    public static class BitmapCache {
        private HashMap<String,BitmapDrawable> bitmaps;
        private static BitmapCache instance;
        private ContactCache currentMessage;
        
        private BitmapCache() {
            bitmaps = new HashMap<String,BitmapDrawable>(500);
        }
        
        public static BitmapCache getInstance() {
            if (instance == null) {
                instance = new BitmapCache();
            }
            return instance;
        }
        
        public synchronized void put(String url, BitmapDrawable bmp) {
            // Holds at most 500 entries: once full, new URLs are dropped and even replacing an
            // existing key is refused; only clearCache frees space.
            if (bitmaps.size() < 500) {
                bitmaps.put(url, bmp);
            }
        }
        
        public synchronized boolean contains(String url) {
            return bitmaps.containsKey(url);
        }
        
        public synchronized BitmapDrawable get(String url) {
            return bitmaps.get(url);
        }

        public synchronized void clearCache() {
            bitmaps.clear();
        }

        /** The message the detail-mode widget shows, whose sender updates it. */
        public synchronized ContactCache getCurrentMessage() {
            return currentMessage;
        }

        public synchronized void setCurrentMessage(ContactCache message) {
            currentMessage = message;
        }
    }
    
	public static String generateThumbnail(Context context,
            Template template, boolean loadImage) throws IOException {
	    
        // The thumbnail box is 72 by 108 pixels, a 2:3 width-to-height ratio.
        final int THUMB_WIDTH = 72;
        final int THUMB_HEIGHT = 108;
        
        TextView contentView = new TextView(context);
        
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter screen side serves as both the view's maximum width and the image width
        // limit, so the render is the same in either orientation.
        int maxBitmapWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        contentView.setMaxWidth(maxBitmapWidth);

        // Renders with no attachments and loadAll false; loadImage becomes keepLoaded, so cid
        // images load only when it is true.
        renderInternal(context, contentView, template, null, false, 
                maxBitmapWidth, loadImage, false);
        
        contentView.measure(-1, -1);
        
        int measuredWidth = contentView.getMeasuredWidth();
        // The height is forced to 1.5 times the width to match the 2:3 thumbnail box, whatever the
        // text's own height.
        int measuredHeight = measuredWidth * 3 / 2;

        contentView.layout(0, 0, 
                        measuredWidth, measuredHeight);
        contentView.setDrawingCacheEnabled(true);

        Bitmap bitmap = contentView.getDrawingCache();
        
        String filepath = null;
        
        if (bitmap != null) {
            
            int width = THUMB_WIDTH;
            int height = THUMB_HEIGHT;
            float hScale = (float) width / measuredWidth;
            float vScale = (float) height / measuredHeight;
            // The smaller scale is used so both sides fit. For a 480-pixel-wide view the height is
            // 720, both scales are 0.15, and the result is exactly 72 by 108; with the fixed ratio
            // the two scales differ only by integer rounding.
            float targetScale = hScale > vScale ? vScale : hScale;
            width = (int) (measuredWidth * targetScale);
            height = (int) (measuredHeight * targetScale);

            // Keeps both sizes at least 1, since extractThumbnail needs positive dimensions even
            // when the measured width is tiny.
            if (width <= 0) {
                width = 1;
            }
            if (height <= 0) {
                height = 1;
            }
            
            // OPTIONS_RECYCLE_INPUT recycles the drawing-cache bitmap once the thumbnail has been
            // cut from it.
            Bitmap miniBitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            
            String prefix = context.getFilesDir() + "/";
            // The sanitized template name plus a millisecond timestamp, passed to
            // createUniqueFile, gives a new file in the app's private files directory on each
            // call.
            String basename = MessageUtil.replaceInvalidChars(template.getName()) + "_" + 
                                        System.currentTimeMillis();
            File file = MessageUtil.createUniqueFile(prefix + basename, "PNG");
            // An IOException while opening or closing the file propagates to the caller, as the
            // signature declares.
            OutputStream cache = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 75 has no effect.
            miniBitmap.compress(CompressFormat.PNG, 75, cache);
            miniBitmap.recycle();
            cache.close();
            filepath = file.getAbsolutePath();
        } else {
            Log.w(logTag, "Faile to generate thumbnail for template " + 
                    template.getName()
                    + " measuredWidth,measuredHeight=" + measuredWidth + "," + measuredHeight);
        }
        
        return filepath;
	}
	
    /**
     * Each inline part is copied into a cache file, loaded through ImageAttachmentLoader, given
     * the part's Content-ID and collected. The cache file is then deleted and the attachment's uri
     * cleared, so the returned attachments no longer point at a file. A part that fails to copy is
     * skipped.
     */
    public static List<Attachment> buildInlineAttachments(Context context, 
            ArrayList<MessagePart> inlineParts, int maxBitmapWidth) {
        List<Attachment> attachments = new ArrayList<Attachment>();
        FileOutputStream out;
        for (MessagePart part : inlineParts) {
            // The name comes from the header or a timestamp; only its last path element names the
            // cache file, so "../x.png" becomes "x.png".
            String fileName = contentFileName(part);
            // keep the file inside the cache directory
            File cacheFile = new File(context.getCacheDir(), new File(fileName).getName());
            out = null;
            InputStream in = null;
            try {
                try {
                    out = new FileOutputStream(cacheFile);
                    in = part.getBody().getInputStream();
                    StreamUtils.copy(in, out);
                } catch (FileNotFoundException e) {
                    Log.d(logTag, 
                            "FileNotFoundException when creating temp inline image file.", e);
                    // Continuing from the inner try still runs the outer finally, so both streams
                    // are closed before the next part.
                    continue;
                } catch (IOException e) {
                    Log.d(logTag,
                            "IOException when creating temp inline image file.", e);
                    continue;
                } catch (AuthException e) {
                    Log.d(logTag,
                            "MessagingException when creating temp inline image file.", e);
                    continue;
                }
            } finally {
                StreamUtils.closeQuietly(in);
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            Uri uri = Uri.fromFile(cacheFile);
            ImageAttachmentLoader loader = 
                    new ImageAttachmentLoader(context, uri, maxBitmapWidth);
            Attachment attachment = loader.attach(true, true);
            if (attachment != null) {
                try {
                    // The content id is read before the attachment is added, so a part whose id
                    // throws yields no attachment.
                    attachment.contentId = part.getContentId();
                    attachments.add(attachment);
                    cacheFile.delete();
                    attachment.uri = null;
                } catch (AuthException e) {
                    Log.d(logTag, "MessagingException when getting content id.", e);
                }
            }
        }
        return attachments;
    }
    
    /**
     * Fixed ring of 500 animated GIF decoders, created on first use and shared process-wide.
     * Adding one recycles whatever decoder held that slot, so each decoder stays usable until 500
     * more have been added after it.
     */
    private static class BitmapRing {
        private static final int RING_SIZE = 500;
        
        private GifDecoder[] ring;
        private static BitmapRing instance;
        private int index;
        
        private BitmapRing() {
            ring = new GifDecoder[RING_SIZE];
            index = 0;
        }
        
        public static BitmapRing getInstance() {
            if (instance == null) {
                instance = new BitmapRing();
            }
            return instance;
        }
        
        /**
         * Wraps from 499 back to 0.
         */
        private void advance() {
            index++;
            if (index >= RING_SIZE) {
                index = 0;
            }
        }
        
        public void add(GifDecoder gif) {
            GifDecoder old = ring[index];
            if (old != null) {
                old.recycle();
            }
            ring[index] = gif;
            advance();
        }
    }

}
