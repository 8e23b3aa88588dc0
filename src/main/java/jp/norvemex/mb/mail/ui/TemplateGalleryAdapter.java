/*
 * Shows a cursor of stored mail templates as a gallery whose item layout is fixed by the
 * orientation read at construction. Portrait rows show a thumbnail bitmap from column 7, and
 * landscape rows render the template itself into a text preview. Rendered previews are cached by
 * file path (column 2), and renderedPaths records which paths were loaded and rendered;
 * evictPreview and isRendered let callers manage both. newView inflates at most 40 views and then
 * hands them out again in rotation. Callers read a row's title, path, size, date and content Uri
 * by position, and listeners hear of bound positions and cursor content changes.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.provider.MailContract;
import app.mail.template.Template;
import mail.util.MessageUtil;
import mail.util.TemplateUtil;
import mail.util.TemplateUtil.BitmapCache;

public class TemplateGalleryAdapter extends CursorAdapter {

    /**
     * Keyed by template file path, and holds only non-null render results.
     */
    private HashMap<String, CachedPreview> previewCache;
    private int orientation;
    private OnContentChangedListener contentListener;
    private Context context;

    // Pseudo-circular list for recycling views
    private HashMap<Integer, View> viewCache; // <index, View>
    /**
     * Cycles through 0..39 and picks the viewCache slot for the next newView call.
     */
    private int recycleIndex;

    // Bitmap cache for template thumbnail drawables
    private BitmapCache thumbnailCache;

    // the flag indicates whether the template gallery is updating
    private boolean loading;
    private HashSet<String> renderedPaths;

    private OnPositionBoundListener positionListener;

    /**
     * Keeps a render result so a path can be shown again without reloading its template.
     */
    public static class CachedPreview {
        public CharSequence text;
        public int color;
        public boolean ready;
        public List<Attachment> attachments;
    }

    public interface OnPositionBoundListener {
        void onPositionBound(int position);
    }

    public interface OnContentChangedListener {
        void onContentChanged();
    }

    public TemplateGalleryAdapter(Context context, Cursor c) {
        super(context, c);
        this.context = context;

        orientation = context.getResources().getConfiguration().orientation;
        loading = false;

        viewCache = new HashMap<Integer, View>(40);
        previewCache = new HashMap<String, CachedPreview>();
        recycleIndex = 0;

        thumbnailCache = BitmapCache.getInstance();
        renderedPaths = new HashSet<String>();
        positionListener = null;
    }

    private void renderPreview(Cursor cursor, TextView text) {
        // The cursor must already be on the row, and column 2 holds the template file path.
        String path = cursor.getString(2);
        final int position = cursor.getPosition();
        if (!previewCache.containsKey(path)) {
            Template t = TemplateUtil.loadTemplate(context, path);
            text.setBackgroundColor(Color.WHITE); // reset background for recycled view
            if (t != null) {
                // This one file is rendered through renderPreview, while every other template goes
                // through render.
                boolean isGratitude = path.endsWith("078_gratitude_Mickey.hmt");
                // In portrait (orientation 1) max is 0. Otherwise it is 180 dp in pixels, for
                // example 360 at density 2.0.
                final int max = (1 == orientation) ? 0 : (int) (getDensity() * 180);
                CachedPreview cp = null;
                if (!isGratitude) {
                    cp = TemplateUtil.render(context, text, t, null, false, max, false);
                } else {
                    cp = TemplateUtil.renderPreview(context, text, t, null, false, max);
                }
                // The path counts as rendered even when the render returned null. Only non-null
                // results are cached, so a null result is rendered again on the next bind.
                renderedPaths.add(path);
                if (cp != null) {
                    previewCache.put(path, cp);
                }
            } else {
                text.setText(R.string.template_error_msg);
                renderedPaths.remove(path);
            }
        } else {
            // A cached path whose file has disappeared is dropped from both sets and shown as an
            // error.
            if (!new File(path).exists()) {
                previewCache.remove(path);
                text.setText(R.string.template_error_msg);
                renderedPaths.remove(path);
            } else {
                CachedPreview cp = previewCache.get(path);
                text.setBackgroundColor(cp.color);
                // The filtered text is written back into the cache entry.
                text.setText(cp.text = EmojiTextFilter.getInstance(context).filter(cp.text));
                renderedPaths.add(path);
            }
        }

        // Runs for every bind, including error rows, with the listener read once into a local.
        final OnPositionBoundListener l = positionListener;
        if (null != l) {
            l.onPositionBound(position);
        }
    }

    private float getDensity() {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * thumbnailCache is a shared instance. The first request for a path decodes the file and
     * stores the drawable, and later requests reuse it.
     */
    private BitmapDrawable loadBitmap(String path) {
        if (thumbnailCache.contains(path)) {
            return thumbnailCache.get(path);
        } else {
            BitmapDrawable drawable = new BitmapDrawable(null, path);
            thumbnailCache.put(path, drawable);
            return drawable;
        }
    }

    private void advanceRecycleIndex() {
        ++recycleIndex;
        // Wraps after the last slot, so 39 is followed by 0.
        recycleIndex = recycleIndex >= 40 ? 0 : recycleIndex;
    }

    public void renderPreviewAt(int position, TextView preview) {
        Cursor cursor = (Cursor) getItem(position);
        renderPreview(cursor, preview);
    }

    /** {@inheritDoc} */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Orientations other than portrait and landscape bind nothing.
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            LinearLayout layout = (LinearLayout) view;
            ImageView thumbnail = (ImageView) layout.findViewById(R.id.thumbnail);
            BitmapDrawable drawable = loadBitmap(cursor.getString(7));
            thumbnail.setImageDrawable(drawable);
        } else if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            FrameLayout layout = (FrameLayout) view;
            TextView preview = (TextView) layout.findViewById(R.id.template_preview);
            // While loading is set, landscape rows show a placeholder instead of rendering.
            if (loading) {
                preview.setBackgroundColor(Color.BLACK);
                preview.setText(R.string.template_loading);
            } else {
                renderPreview(cursor, preview); // Render view by landscape
            }
        }
    }

    public CharSequence getDateLabel(int position) {
        Cursor cursor = (Cursor) getItem(position);
        long date = -1;
        try {
            // Column 4 holds the date. If reading it fails, -1 is formatted instead.
            date = cursor.getLong(4);
        } catch (Exception ex) {
            // Do nothing
        }
        return (CharSequence) DateFormat.format(context.getString(R.string.template_date_format),
                date);
    }

    public String getSizeLabel(int position) {
        Cursor cursor = (Cursor) getItem(position);
        long size = 0;
        try {
            // Column 3 holds the size, read as an int and widened. It stays 0 if reading fails.
            size = cursor.getInt(3);
        } catch (Exception ex) {
            // Do nothing
        }
        return MessageUtil.formatFileSize(size);
    }

    public String getFilePath(int position) {
        Cursor cursor = (Cursor) getItem(position);
        String filePath = "";
        try {
            // Returns "" when the column cannot be read.
            filePath = cursor.getString(2);
        } catch (Exception ex) {
        }
        return filePath;
    }

    public String getTitle(int position) {
        Cursor cursor = (Cursor) getItem(position);
        String title = "";
        try {
            title = cursor.getString(1);
        } catch (Exception ex) {
            // Do nothing
        }
        return title;
    }

    public Uri getUri(int position) {
        Uri result = null;
        Cursor c = (Cursor) getItem(position);
        if (c != null) {
            int id = -1;
            try {
                // Column 0 holds the row id. If reading it fails, the Uri is built with -1.
                id = c.getInt(0);
            } catch (Exception ex) {
                // Do nothing
            }
            String idStr = "/" + String.valueOf(id);
            result = Uri.withAppendedPath(MailContract.Template.contentUri, idStr);
        }
        return result;
    }

    public boolean isRendered(int position) {
        Cursor c = (Cursor) getItem(position);
        // True only for paths whose template was loaded and rendered and has not since failed.
        return renderedPaths.contains(c.getString(2));
    }

    public void evictPreview(int position) {
        Cursor c = (Cursor) getItem(position);
        // Clears only the cached render, so isRendered stays true until the path fails.
        previewCache.remove(c.getString(2));
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setContentListener(OnContentChangedListener listener) {
        this.contentListener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;
        // The first 40 calls inflate new views. After that, each call returns the view stored at
        // recycleIndex, so call 41 gets the view made by call 1.
        if (viewCache.size() < 40) {
            int layoutId = R.layout.template_gallery_item_layout;
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                layoutId = R.layout.template_gallery_item_layout_land;
            }
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(layoutId, null);
            viewCache.put(recycleIndex, view);
        } else {
            view = viewCache.get(recycleIndex);
        }
        advanceRecycleIndex();
        return view;
    }

    public void setPositionListener(OnPositionBoundListener listener) {
        this.positionListener = listener;
    }

    @Override
    protected void onContentChanged() {
        // Lets CursorAdapter handle the change first, then informs the listener.
        super.onContentChanged();
        if (contentListener != null) {
            contentListener.onContentChanged();
        }
    }
}
