package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import gif.GifDecoder;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.html.style.GifSpan;
import jp.norvemex.mb.mail.html.style.InlineImageSpan;
import mail.util.MailLog;
import mail.util.MessageUtil;

/**
 * Adapter for galleries used to select pictograms.
 */
class PictogramsGalleryAdapter extends BaseAdapter implements
        PictogramManager.PictogramLoadListener, PictogramManager.DecoLoadListener {
    private Context context;
    private int itemPaddingHorizontal;
    private int itemPaddingVertical;
    private List<Map<String, ?>> items;

    private int galleryType;
    private int categoryIndex;
    private boolean suspended;
    private boolean simpleLayout;
    /**
     * pictogramListTask holds the normal load for my pictograms (type 2). myPictogramListTask
     * holds only the silent refresh that switchCategory starts. The two deco fields below follow
     * the same split.
     */
    private AsyncTask<Void, Void, Void> pictogramListTask;
    private AsyncTask<Void, Void, Void> myPictogramListTask;
    private AsyncTask<Void, Void, Void> decoPictureListTask;
    private AsyncTask<Void, Void, Void> decoPictureRefreshTask;

    private GalleryChangeListener listener;

    /**
     * This is static, so every adapter instance shares it, and each loadDimensions call overwrites
     * it for all of them.
     */
    private static int itemHeight = 40;
    private static final String LOG_TAG = "PictogramsGalleryAdapter";

    /** Interface implemented by owner of a Gallery */
    public interface GalleryChangeListener {
        public void onChanged();
    }

    /**
     * Constructor
     *  - galleryType: 2 for my pictograms, 3 for deco pictures, otherwise static pictograms
     */
    PictogramsGalleryAdapter(Context context, int galleryType,
            int categoryIndex, boolean simpleLayout) {
        this.context = context;
        this.galleryType = galleryType;
        this.categoryIndex = categoryIndex;
        this.simpleLayout = simpleLayout;

        // Set padding dimensions and load static dimensions from resource
        loadDimensions();

        // Types 2 and 3 start with an empty list that the load callbacks fill later. Other types
        // get their items synchronously.
        if (2 == galleryType) {
            this.items = new ArrayList<Map<String, ?>>();
            pictogramListTask = PictogramManager.startMyPictogramLoad(
                            context, categoryIndex, this);
        } else if (3 == galleryType) {
            this.items = new ArrayList<Map<String, ?>>();
            decoPictureListTask = PictogramManager.startDecoLoad(
                            context, categoryIndex, this);
        } else {
            // Use static definitions for pictograms and emojis
            this.items =
                    PictogramManager.getPictogramItems(
                            context, galleryType, categoryIndex);
        }
    }

    private void loadDimensions() {
        Configuration cfg = context.getResources().getConfiguration();
        boolean isPortrait = (Configuration.ORIENTATION_PORTRAIT == cfg.orientation);
        int height = context.getResources().getDimensionPixelSize(R.dimen.pictograms_panel_height);
        // Portrait fits three rows in the panel and landscape two. A 300 px panel gives 100 px
        // items in portrait and 150 px in landscape.
        itemHeight =  isPortrait ? (height / 3) : (height / 2);

        if (3 == galleryType) {
            itemPaddingHorizontal = context.getResources()
                    .getDimensionPixelSize(R.dimen.deco_pictures_left_right_padding);
            itemPaddingVertical = context.getResources()
                    .getDimensionPixelSize(R.dimen.deco_pictures_top_bottom_padding);
        } else {
            itemPaddingHorizontal = 0;
            if (2 == galleryType) {
                itemPaddingVertical = 0;
            } else {
                itemPaddingVertical = context.getResources()
                        .getDimensionPixelSize(R.dimen.pictograms_top_bottom_padding);

                if (isPortrait) {
                    // Static pictograms keep a quarter of the resource padding in portrait (20 px
                    // becomes 5 px) and none in landscape.
                    itemPaddingVertical = itemPaddingVertical / 4;
                } else {
                    itemPaddingVertical = 0;
                }
            }
        }
    }

    /**
     * A result is dropped if the adapter has moved to another type or category, or if the
     * delivering task is null or cancelled. This stops a late load from overwriting the list now
     * shown.
     */
    @Override
    public void onPictogramListLoaded(List<Map<String, ?>> result,
            int libraryIndex, AsyncTask<Void, Void, Void> sourceTask) {
        // Make sure the task that delivered this result is still current
        if ((2 == galleryType)
                && (libraryIndex == this.categoryIndex)
                && (sourceTask != null) && !sourceTask.isCancelled()) {
            // Display the result
            this.items = result;
            notifyDataSetChanged();
        }
    }

    /**
     * Only the category is checked here, not the task. Setting suspended keeps getView from
     * detaching GifSpan handlers, and the listener is called so the owner can react.
     */
    @Override
    public void onPictogramLoadFailed(int requestedCategory) {
        // Make sure the task that delivered this result is still current
        if ((2 == galleryType)
                && (requestedCategory == this.categoryIndex)) {
            this.suspended = true;

            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    /**
     * These are the same staleness checks as in onPictogramListLoaded, applied to deco pictures
     * (type 3).
     */
    @Override
    public void onDecoListLoaded(List<Map<String, ?>> result,
            int libraryIndex, AsyncTask<Void, Void, Void> sourceTask) {
        // Make sure the task that delivered this result is still current
        if ((3 == galleryType)
                && (libraryIndex == this.categoryIndex)
                && (sourceTask != null) && !sourceTask.isCancelled()) {
            // Display the list
            this.items = result;
            notifyDataSetChanged();
        }
    }

    /**
     * This is the same as onPictogramLoadFailed, applied to deco pictures.
     */
    @Override
    public void onDecoLoadFailed(int requestedCategory) {
        // Make sure the task that delivered this result is still current
        if ((3 == galleryType)
                && (requestedCategory == this.categoryIndex)) {
            this.suspended = true;

            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    /**
     * Ask the PictogramManager to update the recent items shown in the gallery.
     */
    public void persistItems() {
        // Only the recents category (0) of my pictograms is persisted. Any other call does
        // nothing.
        if ((2 == galleryType)
                && (0 == categoryIndex)) {
            // Ask the manager to persist the selection for the recents category
            PictogramManager.setRecentMyPictograms(items);
        }
    }

    /**
     * Cancel any non-completed task for requesting deco pictures.
     */
    public void cancelDecoTasks() {
        // Cancel all unfinished tasks.
        if ((decoPictureListTask != null)
                && (AsyncTask.Status.FINISHED != decoPictureListTask.getStatus())) {
            decoPictureListTask.cancel(true);
        }

        if ((decoPictureRefreshTask != null)
                && (AsyncTask.Status.FINISHED != decoPictureRefreshTask.getStatus())) {
            decoPictureRefreshTask.cancel(true);
        }
        // This is cleared even if no task was running.
        suspended = false;
    }

    /** @see android.widget.Adapter#getCount() */
    @Override
    public int getCount() {
        return items.size();
    }

    /** @see android.widget.Adapter#getItem(int) */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /** @see android.widget.Adapter#getItemId(int) */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * There is one view type per gallery type: 0 static, 1 my pictograms, 2 deco pictures. The
     * same value goes into the item's LayoutParams.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        if (2 == galleryType) {
            viewType = 1;
        } else if (3 == galleryType) {
            viewType = 2;
        }
        return viewType;
    }

    /** @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup) */
    @Override
    public View getView(int position, View item, ViewGroup parent) {

        int viewType = getItemViewType(position);

        // Inflate the view if necessary
        View result;
        // Padding and height are applied to recycled views as well, since loadDimensions may
        // have changed them.
        if (item != null) {
            result = item;
        } else {
            result = LayoutInflater.from(context).inflate(
                    simpleLayout ? R.layout.pictogram_item_simple : R.layout.pictogram_item,
                            null);
        }
        // Set size and padding for image elements
        result.setPadding(itemPaddingHorizontal, itemPaddingVertical,
                itemPaddingHorizontal, itemPaddingVertical);
        result.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, itemHeight, viewType));

        // Set the icon for this item
        Map<String, ?> data = items.get(position);
        Object icon = data.get("icon"); //$NON-NLS-1$
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // For my pictograms and deco pictures, an icon that is null, 3 or 4 means the image is
        // loaded from the URL in "text". Any other icon falls through to the resource path below.
        if (1 == viewType || 2 == viewType) {
            // Deco Picture or My Pictogram.
            boolean isGifImage = (null == icon) || (3 == (Integer) icon) || (4 == (Integer) icon);
            if (isGifImage) {
                // Put a dummy character, and put a GifSpan as a Span for the dummy.
                builder.append("\u007F"); //$NON-NLS-1$

                String url = (String) items.get(position).get("text");
                GifDecoder decoder = MessageUtil.loadCachedImage(url);
                final int screenWidth = MessageUtil.getScreenWidth(context);
                final int orientation = context.getResources()
                        .getConfiguration().orientation;
                // This is the number of columns across the screen. Deco pictures use 3 in portrait
                // and 5 in landscape. My pictograms use 6 (phone) or 7 (tablet) in portrait, and
                // 10 or 12 in landscape.
                int divideCount = 0;
                if (2 == viewType) {
                    divideCount = (Configuration.ORIENTATION_PORTRAIT == orientation) ? 3 : 5;
                } else {
                    boolean isTablet = MessageUtil.isTablet(context);
                    if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                        divideCount = isTablet ? 7 : 6;
                    } else {
                        divideCount = isTablet ? 12 : 10;
                    }
                }
                // Padding is subtracted for both sides. A 720 px screen, 3 columns and 10 px
                // padding give 720/3 - 20 = 220 px.
                int width = screenWidth / divideCount - (itemPaddingHorizontal << 1);
                // A cached decoder gives an animated GifSpan. Without one, a still bitmap is
                // decoded at item height.
                if (decoder != null) {
                    // Set Drawable
                    int height = itemHeight - (itemPaddingVertical << 1);

                    GifSpan span = new GifSpan(decoder, (TextView) result, url, width, height);
                    // Finally, set GifSpan to the spannable.
                    if (!this.suspended) {
                        span.detachHandler();
                    }
                    builder.setSpan(span, 0, builder.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView) result).setText(builder);

                    return result;
                } else {
                    Bitmap bitmap = null;
                    try {
                        bitmap = MessageUtil.loadScaledBitmap(
                                result, 0, itemHeight, url, "image/gif", false);
                    } catch (OutOfMemoryError e) {
                        Log.w(LOG_TAG, "", e);
                        // On out of memory the view is returned without new text, so a recycled
                        // view still shows its previous item.
                        return result;
                    }
                    Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    InlineImageSpan span = new InlineImageSpan(null,
                            drawable, null, simpleLayout, false, false, true);
                    // Finally, set the image span to the spannable.
                    builder.setSpan(span, 0, builder.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView) result).setText(builder);

                    return result;
                }

            }
        }

        // Not a Deco Picture or My Pictogram.
        // Append the text for this index
        String label = (String) items.get(position).get("text"); //$NON-NLS-1$
        // This path handles static pictograms and type 1 or 2 items with other icons. Here "text"
        // is the label and the icon is cast to a drawable resource id.
        builder.append(label);

        // Set the icon (pictogram) image for this item.
        Drawable iconImage = context.getResources().getDrawable((Integer) icon);

        // Set the ImageSpan for special devices
        if (MessageUtil.isSpecialLayoutDevice()) {
            // Create the span, and set it to the beginning of the message
            InlineImageSpan span = new InlineImageSpan(null, iconImage, null,
                    simpleLayout, false, true);
            // Only special layout devices draw the icon over the label. Elsewhere the label text
            // is shown alone.
            builder.setSpan(span, 0, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ((TextView) result).setText(builder);

        return result;
    }

    /** Cancel any non-completed task for requesting pictograms or recent items. */
    public void cancelPictogramTasks() {
        // Cancel all unfinished tasks.
        if ((pictogramListTask != null)
                && (AsyncTask.Status.FINISHED != pictogramListTask.getStatus())) {
            pictogramListTask.cancel(true);
        }

        if ((myPictogramListTask != null)
                && (AsyncTask.Status.FINISHED != myPictogramListTask.getStatus())) {
            myPictogramListTask.cancel(true);
        }
        suspended = false;
    }

    /** Empty the items in the gallery */
    public void clearItems() {
        this.items = new ArrayList<Map<String, ?>>();
        notifyDataSetChanged();
    }

    public void setSuspended(boolean suspend) {
        suspended = suspend;
    }

    public void setListener(GalleryChangeListener listener) {
        this.listener = listener;
    }

    /** Set the Gallery to display the specified content.
     *
     * @param galleryType: 2 for my pictograms, 3 for deco pictures, otherwise static pictograms
     * @param categoryPosition: the category of elements to display for this type
     * @param startRefreshTaskIfNeed specifies whether use updating task or not.
     * @param forceRefresh specifies refreshing even if a requested category is the same with the shown one.
     * @param forceClean specifies cleaning the displayed data when the requested category differs from the shown one.
     */
    public void switchCategory(final int galleryType,
                        final int categoryPosition,
                        final boolean startRefreshTaskIfNeed, final boolean forceRefresh,
                        final boolean forceClean) {

        // There is nothing to do when type and category are unchanged. The exceptions are
        // forceRefresh and a refresh request for recents (category 0).
        if (!forceRefresh && galleryType == this.galleryType
                && categoryPosition == this.categoryIndex
                && !(startRefreshTaskIfNeed && categoryPosition == 0)) {
            return;
        }

        // forceClean only empties the list when the target differs. For the same category, the
        // current items stay until new ones arrive.
        if (forceClean) {
            if (galleryType != this.galleryType
                    || categoryPosition != this.categoryIndex) {
                clearItems();
            }
        }

        // These fields are set before loadDimensions, which reads galleryType, and before the
        // loads below, which read categoryIndex.
        this.galleryType = galleryType;
        this.categoryIndex = categoryPosition;

        // Set padding dimensions and load static dimensions from resource
        loadDimensions();

        // Cancel the tasks of my pictogram
        if ((pictogramListTask != null)
                && (AsyncTask.Status.FINISHED != pictogramListTask.getStatus())) {
            // Cancelling makes any late result fail the isCancelled check in the load callbacks.
            pictogramListTask.cancel(true);
        }

        // Cancel the tasks of deco pictures
        if ((decoPictureListTask != null)
                && (AsyncTask.Status.FINISHED != decoPictureListTask.getStatus())) {
            decoPictureListTask.cancel(true);
        }

        if (2 == galleryType) {
            if (forceRefresh) {
                // A running silent task not yet flagged is flagged to refresh again, instead of starting a
                // second one. Otherwise a new silent load replaces the reference. Both paths
                // return early and leave items and suspended untouched, so the current list stays
                // visible.
                synchronized (this) {
                    if (myPictogramListTask != null
                            && !((PictogramManager.SilentMyPictogramLoadTask) myPictogramListTask).finished
                            && !((PictogramManager.SilentMyPictogramLoadTask) myPictogramListTask).refreshRequested) {
                        String message = "Restart mRefreshMyPictogramEntryListTask ";
                        ((PictogramManager.SilentMyPictogramLoadTask) myPictogramListTask).setRefreshRequested(true);
                        MailLog.logDebug("DecoreImageManager", message);
                        return;
                    }

                    myPictogramListTask = PictogramManager.startSilentMyPictogramLoad(
                            context, categoryIndex, this);
                    String message = "Start mRefreshMyPictogramEntryListTask ";
                    MailLog.logDebug("DecoreImageManager", message);
                    return;
                }
            } else {
                // cancel the old refresh task if any.
                if (myPictogramListTask != null
                        && !((PictogramManager.SilentMyPictogramLoadTask) myPictogramListTask).refreshRequested){
                    // Only a silent task not flagged for refresh is cancelled. A flagged one keeps
                    // running.
                    myPictogramListTask.cancel(true);
                    MailLog.logDebug("DecoreImageManager",
                            "Cancel mRefreshMyPictogramEntryListTask ");
                }

                clearItems();

                // Set the new category specified, and request its data
                pictogramListTask = PictogramManager.startMyPictogramLoad(
                        context, categoryIndex, this);
            }
        } else if (3 == galleryType) {
            // This is the same silent-refresh handling as for my pictograms, using
            // decoPictureRefreshTask.
            if (forceRefresh) {
                synchronized (this) {
                    // Start the task
                    if (decoPictureRefreshTask != null &&
                            !((PictogramManager.SilentDecoLoadTask) decoPictureRefreshTask).finished &&
                            !((PictogramManager.SilentDecoLoadTask) decoPictureRefreshTask).refreshRequested) {
                        String message = "Restart mRefreshDecoPictureEntryListTask ";
                        ((PictogramManager.SilentDecoLoadTask) decoPictureRefreshTask).setRefreshRequested(true);
                        MailLog.logDebug("DecoreImageManager", message);
                        return;
                    }

                    decoPictureRefreshTask = PictogramManager.startSilentDecoLoad(
                            context, categoryIndex, this);
                    String message = "Start mRefreshDecoPictureEntryListTask ";
                    MailLog.logDebug("DecoreImageManager", message);
                    return;
                }
            } else {
                // Cancel the old refresh task if any.
                if (decoPictureRefreshTask != null &&
                        !((PictogramManager.SilentDecoLoadTask) decoPictureRefreshTask).refreshRequested) {
                    decoPictureRefreshTask.cancel(true);
                    MailLog.logDebug("DecoreImageManager",
                            "Cancel mRefreshDecoPictureEntryListTask ");
                }

                clearItems();

                // Set the new category specified, and request its data
                decoPictureListTask = PictogramManager.startDecoLoad(
                        context, categoryIndex, this);
            }
        } else {
            // Static items load synchronously. The early return leaves suspended as it was.
            this.items = PictogramManager.getPictogramItems(
                    context, galleryType, categoryIndex);
            notifyDataSetChanged();
            return;
        }

        // This is reached only after a normal, non-refresh load of type 2 or 3 has started.
        suspended = false;
    }
}
