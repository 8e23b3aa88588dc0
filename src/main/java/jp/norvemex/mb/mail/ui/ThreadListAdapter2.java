/*
 * Binds a cursor of messages into bubble-style rows, where each row holds a received and an
 * outgoing bubble and bindView shows one of them by folder type. Each body is shown at once as
 * formatted plain text. HTML bodies are then converted on AsyncTask threads, and plain bodies are
 * linkified there. While the list scrolls, these tasks are parked on the row's ViewTag and started
 * when scrolling stops. Attachment lists come from AsyncQueryHandler queries plus an RxJava step
 * that converts the HTML to pick the attachments it references. While the ThreadLoadListener
 * reports rendering or attachment loading, results are held in pendingRenders and
 * pendingRunnables, and the runningRenders and pendingQueries counters decide when to flush them.
 */
package jp.norvemex.mb.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.html.StyledTextConverter;
import jp.norvemex.mb.mail.provider.MailContract;
import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import mail.util.AddressUtil;
import mail.util.FolderCache;
import mail.util.MessageUtil;

/**
 * Acts as the list's scroll listener as well as its adapter. The scrolling flag is only changed in
 * onScrollStateChanged, so unless this adapter is registered with AbsListView.setOnScrollListener,
 * every render task starts at bind time instead of waiting for the list to come to rest.
 */
public class ThreadListAdapter2 extends MessageListAdapter implements AbsListView.OnScrollListener {
    /**
     * Query columns that cursors given to this adapter are expected to follow: the message columns
     * first, then the four columns appended in the static block. The four index constants below
     * are only valid for cursors built with exactly this projection.
     */
    public static final String[] projection;

    private static final int subjectColumn;
    private static final int bodyColumn;
    private static final int nameColumn;
    private static final int addressColumn;

    /**
     * Kept for the background tasks, converters and screen-size helpers, which run outside
     * bindView and have no Context argument of their own.
     */
    private Context context3;
    /**
     * Runs the delivery status queries (token 1) and the attachment queries (token 2). Each result
     * comes back through QueryHandler.onQueryComplete together with its cookie object.
     */
    private AsyncQueryHandler queryHandler2;

    // Per message: entries mapped to true are dropped again when the content changes
    private Map<Long, Boolean> expandedStates;

    /**
     * Largest body height seen per message id. It is written after a rendered body has been laid
     * out and read back to pre-size the body before the next render. Stored values only ever
     * increase.
     */
    private HashMap<Long, Integer> heightCache;

    /**
     * True from a touch-scroll or fling state until the next idle state. While it is set,
     * startHtmlRender and startTextRender park their tasks on the row's ViewTag instead of
     * executing them.
     */
    private boolean scrolling;

    /**
     * Dispatches finished queries by token and closes the cursor in a finally block for both known
     * tokens, even when the handler method throws. AsyncQueryHandler calls onQueryComplete on the
     * looper of the thread that built it, so applyDeliveryStatus and onAttachmentsQueried run on
     * the thread that ran the adapter's constructor.
     */
    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch(token) {
            case 1:
                try {
                    applyDeliveryStatus((IconUpdateTag) cookie, cursor);
                } finally {
                    cursor.close();
                }
                return;
            case 2:
                try {
                    onAttachmentsQueried((AttachmentQuery) cookie, cursor);
                } finally {
                    cursor.close();
                }
                return;
            default:
                break;
            }
        }
    }

    /**
     * Supplies the font scale that multiplies the base body text size in bindView.
     */
    private ProfileSettingManager textSizeHelper;

    /**
     * Receives the position found by findLastUnreadIndex when getItemViewType sees the item count
     * grow.
     */
    private PositionListener positionListener;

    /**
     * Attachment viewer updates that applyAttachments holds back while the listener reports
     * rendering without attachment loading. They are run and cleared by runPendingRunnables or by
     * the idle branch in applyAttachments.
     */
    ArrayList<Runnable> pendingRunnables = new ArrayList<Runnable>();

    /**
     * Called without null checks from bindView, the render tasks, the attachment path and
     * onScrollStateChanged, so setLoadListener must be called before the first row is bound.
     */
    private ThreadLoadListener loadListener;

    /**
     * Set when an attachment query or an HTML render starts during a loading phase. Once it is
     * set, the delayed check posted from bindView skips flushDeferred.
     */
    private boolean pendingAttachments = false;

    /**
     * Only ever set to true, so the delayed idle check in bindView is posted at most once per
     * adapter instance.
     */
    private boolean idleCheckScheduled = false;

    /**
     * Item count seen by the previous getItemViewType call. It is -1 until the first call, so the
     * initial fill never triggers the position callback.
     */
    private int lastCount = -1;

    /**
     * When true, the next growth of the item count does not report a position. getItemViewType
     * resets it after any growth, so it suppresses at most one growth.
     */
    boolean scrollSuppressed = false;

    /**
     * Number of HTML render tasks between onPreExecute and onPostExecute. When it drops back to
     * zero, queued results are flushed and the listener is told the load finished.
     */
    private int runningRenders;

    /**
     * Attachment queries started but not yet fully applied. queryAttachments raises it, and each
     * query lowers it once on whichever completion path it takes.
     */
    private int pendingQueries;

    /**
     * Link colours taken from the first outgoing body view created in newView. They are used for
     * outgoing bodies whose converted HTML has a background colour.
     */
    private ColorStateList linkColors;

    // The map of items against which rendering tasks are queued
    private HashMap<Long, RenderedBody> pendingRenders;

    /**
     * Optional: row clicks made outside the selection action mode are forwarded only when it is
     * set.
     */
    private ItemSelectListener itemSelectListener;

    static {
        // The four extra columns go after MailContract.Message2.messageColumns, so their indices
        // follow from its length. With 30 message columns, subjectColumn is 30 ("textContent"),
        // bodyColumn 31 ("htmlContent"), nameColumn 32 ("real_address") and addressColumn 33
        // ("real_display_name"). Adding a column in between shifts every index after it.
        String[] columnNames;
        ArrayList<String> queryColumns = new ArrayList<String>();

        columnNames = MailContract.Message2.messageColumns;
        for (String name : columnNames) {
            queryColumns.add(name);
        }

        queryColumns.add("textContent");
        queryColumns.add("htmlContent");
        queryColumns.add("real_address");
        queryColumns.add("real_display_name");
        projection = queryColumns.toArray(new String[queryColumns.size()]);

        subjectColumn = columnNames.length;
        bodyColumn = columnNames.length + 1;
        nameColumn = columnNames.length + 2;
        addressColumn = columnNames.length + 3;
    }
    /**
     * The maps and counters start empty. The three listeners are supplied afterwards through their
     * setters.
     */
    public ThreadListAdapter2(Context context) {
        super(context);
        this.context3 = context;

        queryHandler2 = new QueryHandler(context.getContentResolver());

        expandedStates = new HashMap<Long, Boolean>();

        this.heightCache = new HashMap<Long, Integer>();

        // Insertion order matters here: with a single entry, flushPendingRenders reads the first
        // key. Values may be null placeholders added by HtmlBodyTask.onPreExecute.
        this.pendingRenders = new LinkedHashMap<Long, RenderedBody>();

        textSizeHelper = new ProfileSettingManager(context3);

        runningRenders = 0;
        pendingQueries = 0;
    }

    /**
     * Receives the adapter position to move to after new items arrive.
     */
    public interface PositionListener {
        void onPositionChanged(int position);
    }

    /**
     * Receives the adapter position of a row clicked while no selection action mode is active.
     */
    public interface ItemSelectListener {
        void onItemSelected(int position);
    }

    /**
     * Formats and linkifies a plain-text body off the main thread. The task keeps the row's
     * ViewTag and the id it was started for, so a row that has since been rebound to another
     * message drops the result.
     */
    private class PlainTextTask extends AsyncTask<Void, Void, CharSequence> {
        private ViewTag tag;
        private long itemId;
        private CharSequence text;
        private ItemViews views;

        PlainTextTask(CharSequence text, ViewTag tag, ItemViews views, long itemId) {
            this.tag = tag;
            this.views = views;
            this.itemId = itemId;
            this.text = text;
        }

        @Override
        protected CharSequence doInBackground(Void... params) {
            // A null body returns null, and onPostExecute then leaves the view unchanged.
            if (text != null) {
                text = TextFormatter.getInstance(context3).formatCancellable(text, this);
                // formatCancellable may return a non-spannable sequence, so the result is wrapped
                // and MessageUtil.linkify always receives a SpannableString.
                if (!(text instanceof SpannableString)) {
                    text = new SpannableString(text);
                }

                MessageUtil.linkify(text);
            }

            return text;
        }

        @Override
        protected void onPostExecute(CharSequence text) {
            // The full bind rewrites tag.itemId when the row is reused for another message, so
            // this comparison discards results for recycled rows. For example, a task for message
            // 42 that finishes after the row shows message 57 leaves the text alone.
            if (!isCancelled() && text != null && tag != null && tag.itemId == itemId) {
                views.bodyView.setText(text);
            }
        }
    }

    /**
     * Converts an HTML body into styled text on a pool thread, with fallbacks for when conversion
     * yields nothing. It coordinates with the load listener through runningRenders and
     * pendingRenders. Results that arrive while the listener reports rendering or attachment
     * loading are queued as RenderedBody entries instead of being applied.
     */
    private class HtmlBodyTask extends AsyncTask<Void, Void, CharSequence> {
        private ViewTag tag;
        private long itemId;
        private CharSequence text;
        private CharSequence fallbackText;
        private int viewType;
        private ItemViews views;
        private StyledTextConverter htmlView;

        HtmlBodyTask(
                CharSequence text,
                CharSequence fallbackText,
                ViewTag tag,
                ItemViews views,
                int viewType,
                long itemId) {
            this.tag = tag;
            this.views = views;
            this.itemId = itemId;
            this.text = text;
            this.fallbackText = fallbackText;
            this.viewType = viewType;
        }

        /**
         * Applies queued results. With more than one entry, it drops the expanded state of every
         * queued id and calls notifyDataSetChanged. Those rows then run the full bind again, where
         * bindView takes each stored result from the map and removes it; the map itself is not
         * cleared on that path. With exactly one entry, it applies that result only if it is
         * non-null and still matches its row, then empties the map.
         */
        private void flushPendingRenders(HashMap<Long, RenderedBody> pendingRenders) {
            if (!pendingRenders.isEmpty()) {
                Set<Long> keys = pendingRenders.keySet();
                if (pendingRenders.size() > 1) {
                    for (Iterator<Long> iterator = keys.iterator(); iterator.hasNext();) {
                        expandedStates.remove(iterator.next());
                    }

                    notifyDataSetChanged();
                } else {
                    Long invalidKey = (Long) keys.toArray()[0];
                    RenderedBody body = pendingRenders.get(invalidKey);
                    if (body != null && invalidKey == body.getTag().itemId) {
                        // A stored body carries only its views, so the view type is rebuilt from
                        // them: 2 for the row's outgoing views, otherwise 1. Drafts therefore come
                        // back as 2, which applyRenderedBody treats the same as 3.
                        applyRenderedBody(body.getHtmlView(), invalidKey,
                                body.getViews() == body.getTag().outViews ? 2 : 1,
                                body.tag, body.getViews(), body.getText());
                    }

                    pendingRenders.clear();
                }
            }
        }

        @Override
        protected CharSequence doInBackground(Void... params) {
            // Looper.prepare throws a RuntimeException when the pool thread already has a looper,
            // as happens for later tasks on a reused thread. That exception is ignored, and the
            // existing looper stays in place.
            try {
                Looper.prepare();
            } catch (RuntimeException e) {
                // A looper may already exist on this thread
            }

            // The converter is sized with getBodyWidth. It is kept in a field because
            // onPostExecute hands it to applyRenderedBody or to a queued RenderedBody.
            htmlView = new StyledTextConverter(context3, null, itemId, null, getBodyWidth(), false,
                    false, false, null);
            CharSequence text1 = this.text;
             // Empty or null HTML skips conversion and is returned unchanged. bindView never
             // starts this task in that case, since startHtmlRender returns early.
             if (!TextUtils.isEmpty(text1)) {
                try {
                    text1 = htmlView.convertCancellable(text1.toString(), this);
                }
                catch (RuntimeException e) {
                    // On a RuntimeException, text1 still holds the unconverted, non-empty HTML.
                    // The fallbacks below are therefore passed over, and the raw HTML is formatted
                    // and returned from this catch block.
                    if (TextUtils.isEmpty(text1)) {
                        if (!TextUtils.isEmpty(fallbackText)) {
                            text1 = fallbackText;
                        }
                        else if (!TextUtils.isEmpty(text) && text.length() > 10240) {
                            text1 = text;
                        }
                    }

                    text1 = TextFormatter.getInstance(context3).format(text1);

                    if (viewType != 3) {
                        if (!(text1 instanceof SpannableString)) {
                            text1 = new SpannableString(text1);
                        }

                        // We need to make sure all the links are linked
                        MessageUtil.linkify(text1);
                    }
                    else if (htmlView.getBackgroundColor() != 0 && !TextUtils.isEmpty(text1)) {
                        // Re-attach the URL spans of the draft text in place
                        if (text1 instanceof SpannableStringBuilder) {
                            SpannableStringBuilder sp = (SpannableStringBuilder) text1;

                            URLSpan urlSpans[] = sp.getSpans(0, text1.length(), URLSpan.class);

                            // Each URLSpan is removed and set again with its own start, end and
                            // flags, walking from the last span to the first, so the text and the
                            // span ranges do not change.
                            for (int i = urlSpans.length - 1; i >= 0; i--) {
                                int start = sp.getSpanStart(urlSpans[i]);
                                int end = sp.getSpanEnd(urlSpans[i]);
                                int flags = sp.getSpanFlags(urlSpans[i]);
                                sp.removeSpan(urlSpans[i]);
                                sp.setSpan(urlSpans[i], start, end, flags);
                            }
                        }
                    }

                    return text1;
                }
                catch (Throwable th) {
                    // Any other throwable runs the same fallback and formatting steps and is then
                    // rethrown, so the task ends with that error instead of a result.
                    if (TextUtils.isEmpty(text1)) {
                        if (!TextUtils.isEmpty(fallbackText)) {
                            text1 = fallbackText;
                        }
                        else if (!TextUtils.isEmpty(text) && text.length() > 10240) {
                            text1 = text;
                        }
                    }

                    text1 = TextFormatter.getInstance(context3).format(text1);
                    if (viewType != 3) {
                        // We need to make sure all the links are linked
                        MessageUtil.linkify(!(text1 instanceof SpannableString) ?
                                new SpannableString(text1) : text1);
                    }
                    else if (htmlView.getBackgroundColor() != 0 && !TextUtils.isEmpty(text1)) {
                        // Re-attach the URL spans of the draft text in place
                        if (text1 instanceof SpannableStringBuilder) {
                            SpannableStringBuilder sp = (SpannableStringBuilder) text1;

                            URLSpan[] urlSpans = sp.getSpans(0, text1.length(), URLSpan.class);

                            for (int i = urlSpans.length - 1; i >= 0; i--) {
                                int start = sp.getSpanStart(urlSpans[i]);
                                int end = sp.getSpanEnd(urlSpans[i]);
                                int flags = sp.getSpanFlags(urlSpans[i]);
                                sp.removeSpan(urlSpans[i]);
                                sp.setSpan(urlSpans[i], start, end, flags);
                            }
                        }
                    }

                    throw th;
                }

                // An empty conversion result falls back first to the plain body from bindView,
                // then to the raw HTML, but only when the HTML is longer than 10240 chars. For
                // example, an empty result with an empty fallback and 12000 chars of HTML shows
                // the HTML as text, while 5000 chars of HTML leaves the body empty.
                if (TextUtils.isEmpty(text1)) {
                    if (!TextUtils.isEmpty(fallbackText)) {
                        text1 = fallbackText;
                    }
                    else if (!TextUtils.isEmpty(text) && text.length() > 10240) {
                        text1 = text;
                    }
                }

                text1 = TextFormatter.getInstance(context3).format(text1);
                // Drafts (type 3) keep the spans produced by the converter and are not linkified.
                // Their URL spans are only set again when the converted HTML has a background
                // colour.
                if (viewType == 3) {
                    // Re-attach the URL spans of the draft text in place
                    if (htmlView.getBackgroundColor() != 0 && !TextUtils.isEmpty(text1)
                            && text1 instanceof SpannableStringBuilder) {
                        SpannableStringBuilder sp = (SpannableStringBuilder) text1;

                        URLSpan[] urlSpans = sp.getSpans(0, text1.length(), URLSpan.class);

                        for (int i = urlSpans.length - 1; i >= 0; i--) {
                            int start = sp.getSpanStart(urlSpans[i]);
                            int end = sp.getSpanEnd(urlSpans[i]);
                            int flags = sp.getSpanFlags(urlSpans[i]);
                            sp.removeSpan(urlSpans[i]);
                            sp.setSpan(urlSpans[i], start, end, flags);
                        }
                    }

                    return text1;
                }

                // All other types get the same SpannableString wrapping and linkify step as
                // PlainTextTask.
                if (!(text1 instanceof SpannableString)) {
                    text1 = new SpannableString(text1);
                }

                // We need to make sure all the links are linked
                MessageUtil.linkify(text1);
            }

            return text1;
        }

        @Override
        protected void onPostExecute(CharSequence text) {
            // Only a non-null result for a row that has a tag is applied or queued.
            if (text != null && tag != null) {
                final long viewItemId = tag.itemId;
                // The listener state is read once, so the same two values decide both the queueing
                // step and the finishing step below.
                boolean loading = loadListener.isRendering();
                boolean attLoading = loadListener.isAttachmentLoading();

                // While loading, results are queued instead of applied
                if (loading || attLoading) {
                    // A result for a row already rebound to another message is dropped, even while
                    // loading.
                    if (viewItemId == itemId) {
                        pendingRenders.put(itemId, new RenderedBody(tag, views, text, htmlView));
                    }
                } else {
                    // If loading has ended but earlier results are still queued, this result joins
                    // the queue and the whole queue is flushed together.
                    if (!pendingRenders.isEmpty()) {
                        if (viewItemId == itemId) {
                            pendingRenders.put(itemId, new RenderedBody(tag, views, text, htmlView));
                        }

                        flushPendingRenders(pendingRenders);
                    } else if (viewItemId == itemId) {
                        applyRenderedBody(htmlView, itemId, viewType, tag, views, text);
                    }
                }

                // Finish loading once the last running render is done
                runningRenders--;
                // When the last running render finishes, anything queued during loading is flushed
                // before onLoadFinished. The deferred attachment runnables and flushDeferred only
                // run if no attachment query is still pending.
                if (runningRenders == 0) {
                    if ((loading || attLoading) && !pendingRenders.isEmpty()) {
                        flushPendingRenders(pendingRenders);
                    }

                    loadListener.onLoadFinished();

                    if ((loading || attLoading) && pendingQueries == 0) {
                        runPendingRunnables();
                        loadListener.flushDeferred();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The first task of a batch, when the counter is zero, reports the start of rendering.
            // onPreExecute runs on the calling thread inside executeOnExecutor, before the counter
            // is raised.
            if (runningRenders == 0) {
                loadListener.onRenderStart();
            }

            // During loading, a null placeholder is queued for this id so that pendingRenders is
            // non-empty and later results queue behind it. A placeholder left alone in a one-entry
            // flush applies nothing.
            if (loadListener.isRendering() || loadListener.isAttachmentLoading()) {
                pendingRenders.put(itemId, null);
            }

            runningRenders++;
        }
    }

    /**
     * Cookie for an attachment query: the row's ViewTag plus the views and message id the query
     * was started for, so onAttachmentsQueried can tell whether the row still shows that message.
     */
    private static class AttachmentQuery {
        ViewTag tag;
        ItemViews views;
        long itemId;

        public AttachmentQuery(ViewTag tag, ItemViews views, long itemId) {
            this.tag = tag;
            this.views = views;
            this.itemId = itemId;
        }
    }

    /**
     * Per-row holder set in newView. Each row owns a received and an outgoing set of views, the
     * render tasks parked while scrolling, and the id of the message last fully bound, which is -1
     * before the first bind.
     */
    static class ViewTag {
        PlainTextTask plainTask;
        HtmlBodyTask htmlTask;
        ItemViews receivedViews;
        ItemViews outViews;
        long itemId;

        public ViewTag() {
            this.receivedViews = new ItemViews();
            this.outViews = new ItemViews();
            this.itemId = -1;
        }

        /**
         * Returns the outgoing views when their container is visible, otherwise the received ones.
         * The full bind in bindView makes exactly one of the two containers visible.
         */
        public ItemViews getActiveViews() {
            return outViews.container.getVisibility() == View.VISIBLE
                    ? outViews : receivedViews;
        }
    }

    /**
     * View references for one bubble. attachments, subjectView and subjectDivider are only looked
     * up for mail rows (view type 1), and statusIcon and draftLabel only for the outgoing set, so
     * these stay null elsewhere.
     */
    static class ItemViews {
        View container;
        ViewGroup contentGroup;
        AttachmentsViewerLayout attachments;
        TextView dateView;
        TextView senderView;
        TextView subjectView;
        TextView subjectDivider;
        BodyTextView bodyView;
        ImageView statusIcon;
        ImageView deliveryIcon;
        ImageView protectionIcon;
        TextView draftLabel;

        public ViewGroup getContentGroup() {
            return this.contentGroup;
        }

        public BodyTextView getBodyView() {
            return this.bodyView;
        }
    }

    /**
     * A finished HTML render held back during loading. It keeps the row tag, views, text and
     * converter that applyRenderedBody needs later.
     */
    private class RenderedBody {
        private ViewTag tag;
        private ItemViews views;
        private CharSequence text;
        private StyledTextConverter htmlView;

        public RenderedBody(ViewTag tag, ItemViews views, CharSequence text, StyledTextConverter htmlView) {
            this.views = views;
            this.text = text;
            this.tag = tag;
            this.htmlView = htmlView;
        }

        private StyledTextConverter getHtmlView() {
            return htmlView;
        }

        private ViewTag getTag() {
            return tag;
        }

        public CharSequence getText() {
            return text;
        }

        public ItemViews getViews() {
            return views;
        }
    }

    /**
     * Shows or hides the subject together with its divider. A null views object or missing fields,
     * as in SMS rows, are ignored.
     */
    private void setRowVisibility(ItemViews views, int visibility) {
        if (views == null) {
            return;
        }

        View subjectView = views.subjectView;
        View subjectDivider = views.subjectDivider;
        if (subjectView != null) {
            subjectView.setVisibility(visibility);
        }

        if (subjectDivider != null) {
            subjectDivider.setVisibility(visibility);
        }
    }

    /**
     * Starts the HTML render or parks it. Empty HTML clears any task parked on the row and starts
     * nothing. While scrolling, the new task replaces any parked one, so only the latest bind's
     * task can run at idle.
     */
    private void startHtmlRender(CharSequence htmlText, CharSequence fallbackText, ViewTag tag,
            ItemViews views, int viewType, long itemId) {
        if (TextUtils.isEmpty(htmlText)) {
            tag.htmlTask = null;
            return;
        }

        HtmlBodyTask task = new HtmlBodyTask(htmlText, fallbackText, tag, views, viewType, itemId);
        if (scrolling) {
            tag.htmlTask = task;
        } else {
            tag.htmlTask = null;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Follows the same parking rule as startHtmlRender, for plain-text bodies. Empty text also
     * clears a parked task.
     */
    private void startTextRender(CharSequence text, ViewTag tag, ItemViews views, int viewType, long itemId) {
        // Folder type -3 gets no plain-text render task
        if (TextUtils.isEmpty(text) || viewType == -3) {
            tag.plainTask = null;
            return;
        }

        PlainTextTask task = new PlainTextTask(text, tag, views, itemId);
        if (scrolling) {
            tag.plainTask = task;
        } else {
            tag.plainTask = null;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Intentionally unimplemented.
    }

    /**
     * Touch-scroll and fling set the scrolling flag. Idle clears it and starts the parked tasks of
     * the rows currently attached to the list.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            scrolling = false;

            // Start the render tasks that were held back while scrolling
            for (int i = view.getChildCount() - 1; i >= 0; i--) {
                ViewTag tag = (ViewTag) view.getChildAt(i).getTag();
                if (tag != null) {
                    // A parked task only runs if the row still shows the message it was created
                    // for. Both slots are cleared either way, because AsyncTask throws when the
                    // same task is executed twice.
                    if (tag.htmlTask != null
                            && tag.itemId == tag.htmlTask.itemId) {
                        tag.htmlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    tag.htmlTask = null;

                    if (tag.plainTask != null
                            && tag.itemId == tag.plainTask.itemId) {
                        tag.plainTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    tag.plainTask = null;
                }
            }

            break;
        // A touch scroll also tells the listener to disable scrolling and that a load is starting,
        // then falls through to set the flag. A fling only sets the flag.
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            loadListener.setScrollable(false);
            loadListener.onLoadStart();
            // falls through
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            scrolling = true;
            break;
        default:
            break;
        }
    }

    public interface ThreadLoadListener {
        void onLoadStart();
        void onRenderStart();
        void onLoadFinished();
        void setScrollable(boolean scrollable);
        void flushDeferred();
        boolean isPositionLoaded(int position);
        boolean isRendering();
        boolean isAttachmentLoading();
    }

    public void setLoadListener(ThreadLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setPositionListener(PositionListener positionListener) {
        this.positionListener = positionListener;
    }

    public void setItemSelectListener(ItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }

    /**
     * Turns an INVISIBLE lock icon into GONE, so the icon takes no space in the bubble.
     */
    @Override
    protected void bindLockIcon(ImageView image) {
        super.bindLockIcon(image);
        if (image.getVisibility() == View.INVISIBLE) {
            image.setVisibility(View.GONE);
        }
    }

    /**
     * Rows for which isSmsType is true skip the priority icon entirely. For other rows, an
     * INVISIBLE icon is turned into GONE; parent must contain a view with id priority_icon.
     */
    @Override
    protected void bindPriorityIcon(View parent, boolean highIsUnknown) {
        if (highIsUnknown) {
            return;
        }

        super.bindPriorityIcon(parent, highIsUnknown);
        ImageView priorityView = (ImageView) parent.findViewById(R.id.priority_icon);
        if (priorityView.getVisibility() == View.INVISIBLE) {
            priorityView.setVisibility(View.GONE);
        }
    }

    /**
     * Binds one row. The light state (selection, sender, delivery icon, click listeners, status
     * icon and bubble background) is set on every call. The heavy part, which starts the async
     * body and attachment work, runs only when the row shows a different message or the message
     * has no stored state.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView deliveryView;
        TextView subjectView;
        View attachmentsView;
        TextView senderView;
        TextView dateView;
        ImageView statusIcon;
        BodyTextView bodyView;
        final View contentGroup;
        View container;

        // Columns here are looked up by name, unlike the fixed indices used further down.
        final int position = cursor.getPosition();
        final long itemId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        int folderId = cursor.getInt(cursor.getColumnIndexOrThrow("folderId"));
        int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        int flags = cursor.getInt(cursor.getColumnIndexOrThrow("flagLoaded"));

        // Bind the row view
        final ViewTag tag = (ViewTag) view.getTag();

        // Folder type 3 (drafts) and 2 (sent) use the outgoing layout
        int viewType = FolderCache.getFolderType(context, folderId);
        // Types 3 and 2 select the outgoing set and every other type the received set. The heavy
        // part makes the matching container visible.
        ItemViews views = (viewType == 3 || viewType == 2) ?
                tag.outViews : tag.receivedViews;

        contentGroup = views.contentGroup;
        bodyView = views.bodyView;

        // Set selection state
        final int adapterPosition = position;
        // Selection is keyed by adapter position and refreshed on every bind, because rows are
        // recycled.
        if (selectionModel.isItemChecked(adapterPosition)) {
            contentGroup.setSelected(true);
        } else {
            contentGroup.setSelected(false);
        }
        // Bind the sender
        senderView = views.senderView;
        // Outgoing messages show the me string resource. Others show the pair built from the
        // nameColumn and addressColumn values.
        if (3 == viewType || 2 == viewType) {
            senderView.setText(R.string.me);
        } else {
            senderView.setText(formatRecipientPair(
                    cursor.getString(nameColumn),
                    cursor.getString(addressColumn)));
        }
        container = views.container;

        // The delivery report icon is only bound for sent items
        deliveryView = views.deliveryIcon;
        // Reset on every bind so a recycled row does not keep the visibility or tag left by an
        // earlier sent message.
        if (deliveryView != null) {
            deliveryView.setVisibility(View.GONE);
            deliveryView.setTag(null);
        }

        // Only type 2 queries the delivery status. The icon is left GONE here, and what it shows
        // is decided when the token 1 query returns to applyDeliveryStatus.
        if (2 == viewType) {
            final int msgType = cursor.getInt(cursor.getColumnIndexOrThrow("msg_type"));
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageUtil.openDeliveryReport(context3, itemId, msgType);
                }
            };

            deliveryView.setOnClickListener(onClickListener);
            // Starts an async query for the delivery report status
            IconUpdateTag itemHolder = new IconUpdateTag(deliveryView, itemId, msgType);
            deliveryView.setTag(itemId);
            queryDeliveryReport(itemHolder, itemId);
        }

        // These listeners capture this bind's position, so they are recreated and reassigned on
        // every bind rather than only in the heavy part.
        View.OnLongClickListener lclisten = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    selectionModel.toggleSelection(adapterPosition);
                    return true;
                }
        };

        // In the selection action mode, a click toggles the row. Otherwise it selects the item,
        // unless the body view reports its own action mode.
        View.OnClickListener clisten = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionModel.isActionModeActive()) {
                    selectionModel.toggleSelection(adapterPosition);
                } else if (itemSelectListener != null && !bodyView.isActionModeActive()) {
                    itemSelectListener.onItemSelected(adapterPosition);
                }
            }
        };

        contentGroup.setOnLongClickListener(lclisten);
        contentGroup.setOnClickListener(clisten);

        // The subject and the attachments share the click handling of the bubble
        subjectView = views.subjectView;
        if (subjectView != null) {
            subjectView.setOnLongClickListener(lclisten);
            subjectView.setOnClickListener(clisten);
        }

        attachmentsView = views.attachments;
        if (attachmentsView != null) {
            attachmentsView.setOnLongClickListener(lclisten);
            attachmentsView.setOnClickListener(clisten);
        }


        // Hidden on every bind and shown again below only for drafts whose status has no dedicated
        // icon.
        View draftLabelView = views.draftLabel;
        if (draftLabelView != null) {
            draftLabelView.setVisibility(View.GONE);
        }

        statusIcon = views.statusIcon;

        // Drafts map status 3, 4, 7 and 8 to their own icons, and any other status to the draft
        // icon plus the draft label. The background is chosen separately: status 2 gets the
        // sending frame and every other status the outgoing frame. So status 2 shows the draft
        // icon, the label and the sending frame.
        if (3 == viewType) {
            statusIcon.setVisibility(View.VISIBLE);
            Drawable statusDrawable = null;
            if (status == 3) {
                statusDrawable = ResourceManager.getDrawable("message_failed");
                statusIcon.setImageDrawable(statusDrawable);
            } else if (status == 4) {
                statusDrawable = ResourceManager.getDrawable("message_to_send");
                statusIcon.setImageDrawable(statusDrawable);
            } else if (status == 7) {
                statusDrawable = ResourceManager.getDrawable("message_reserved");
                statusIcon.setImageDrawable(statusDrawable);
            } else if (status == 8) {
                statusDrawable = ResourceManager.getDrawable("message_reserved_failed");
                statusIcon.setImageDrawable(statusDrawable);
            } else {
                statusDrawable = ResourceManager.getDrawable("ic_draft");
                statusIcon.setImageDrawable(statusDrawable);
                if (draftLabelView != null) {
                    draftLabelView.setVisibility(View.VISIBLE);
                }
            }

            if (status == 2) {
                statusDrawable = ResourceManager.getDrawable("sending_message_frame");
            } else {
                statusDrawable = ResourceManager.getDrawable("out_message_frame");
            }

            contentGroup.setBackgroundDrawable(statusDrawable);
        } else if (2 == viewType) {
            // Sent messages hide the status icon and use the outgoing frame. Received rows keep
            // the frame set in newView.
            statusIcon.setVisibility(View.GONE);
            String bubbleRes = "out_message_frame";
            Drawable res = ResourceManager.getDrawable(bubbleRes);
            contentGroup.setBackgroundDrawable(res);
        }

        bindLockIcon(views.protectionIcon);

        // For example, a row rebinding message 42 after notifyDataSetChanged, with false stored
        // for 42, skips this block and keeps its rendered body. If onContentChanged removed a true
        // entry, or the row is reused for message 57, the body, attachments and sizes are rebuilt.
        // Types 1 and 0 with flags 0 or 2 store true, so content changes rebuild them; all others
        // store false.
        if ((tag.itemId == itemId && expandedStates.get(itemId) != null) == false) {
            // Initialize the message when first shown or when the item itself changed
            expandedStates.put(itemId, (viewType == 1
                    || viewType == 0)
                    && (flags == 0 || flags
                            == 2) ? true : false);

            // Set before any async work starts, because every task and query result compares
            // against tag.itemId to detect recycling.
            tag.itemId = itemId;

            // Configure the visibility of the container based on the message type
            View receivedContainer = tag.receivedViews.container;
            View outContainer = tag.outViews.container;
            // isSmsType decides both the layout inflated in newView and whether the subject,
            // priority, attachments and HTML rendering are handled below.
            boolean highIsUnknown = isSmsType(position);
            final ItemViews views2;

            if (viewType != 3 && viewType != 2) {
                receivedContainer.setVisibility(View.VISIBLE);
                outContainer.setVisibility(View.GONE);

                // Only mail rows have attachment viewers, so the hidden set's viewer is cleared
                // just for them, dropping views left from an earlier message.
                if (!highIsUnknown) {
                    views2 = tag.outViews;
                    views2.attachments.clearViews();
                }
            } else {
                receivedContainer.setVisibility(View.GONE);
                outContainer.setVisibility(View.VISIBLE);

                if (!highIsUnknown) {
                    views2 = tag.receivedViews;
                    views2.attachments.clearViews();
                }
            }

            // Set for display text size setting (unit 0 is px)
            bodyView.setTextSize(
                    0,
                    (MessageUtil.getEditTextSize(context3) * textSizeHelper.getFontScaleSetting()));

            // A long click on the row itself is not consumed; the bubble's own listeners, set
            // above, handle selection.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        return false;
                    }
            });

            bodyView.setIsTextSelectable(false);
            // This listener never consumes events. It copies up and cancel events into the body's
            // coordinates by subtracting the body's left and top, and passes them to the body
            // while its touch selection is in progress.
            contentGroup.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getAction();
                    // Forward up/cancel to the body while a touch selection is in progress
                    if (bodyView.isTouchSelectInProgress()
                            && (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)) {
                        event = MotionEvent.obtain(event);
                        event.offsetLocation(-bodyView.getLeft(), -bodyView.getTop());
                        bodyView.onTouchEvent(event);
                    }
                    return false;
                }
            });

            dateView = views.dateView;
            // Fixed indices 2 and 3 depend on the order of MailContract.Message2.messageColumns.
            dateView.setText(AddressUtil.formatDate(context, cursor.getLong(2), 1));

            bindPriorityIcon(container, highIsUnknown);
            // bindAttachments reads the adapter cursor at its current position, which during
            // bindView is this row's.
            bindAttachments(tag, views, highIsUnknown, itemId);

            // Get the sub text formatter for filling in subject and content
            TextFormatter tf = TextFormatter.getInstance(context);

            // Bind the subject line. If it is empty, this view and the subject/body separator are
            // both hidden.
            if (!highIsUnknown) {
                String subject = cursor.getString(3);
                if (TextUtils.isEmpty(subject) == false) {
                    if (subjectView != null) {
                        subjectView.setText(tf.format(subject));
                    }

                    setRowVisibility(views, View.VISIBLE);
                } else {
                    setRowVisibility(views, View.GONE);
                }
            }

            // Outgoing bodies take their link colour from the outgoing body colour.
            // applyRenderedBody may replace it later for converted HTML with a background colour.
            if (viewType == 3 || viewType == 2) {
                int color = ResourceManager.getColor("thread_out_draft_message_item_body_color").intValue();
                views.bodyView.setLinkTextColor(color);
            }

            //Set the color of text in message list
            tag.receivedViews.bodyView.setTextColor(ResourceManager.getColor("thread_received_message_item_body_color").intValue());
            tag.outViews.bodyView.setTextColor(ResourceManager.getColor("thread_out_draft_message_item_body_color").intValue());

            // Both bodies are read before rendering starts. The formatted snippet is shown at once
            // and also serves as the fallback text for the HTML render.
            String htmlText = getHtmlContent(cursor);
            String textContent = getSnippet(cursor);

            CharSequence formatedBody = TextUtils.isEmpty(textContent) ? "" : tf.format(textContent);

            // Clear the body text of the view for it to be drawn with the correct
            // height for the body text size
            bodyView.setBackgroundDrawable(null);
            bodyView.setText(formatedBody);
            // Sizes the body against the placeholder text now, so the row has a width before any
            // async result arrives.
            adjustBodyWidth(itemId, views);

            // Mail rows with HTML take the HTML path. SMS rows and messages without HTML get the
            // plain-text task, which formats the snippet again and linkifies it.
            if (false == highIsUnknown && htmlText != null && htmlText.length() > 0) {
                // Records that work started during loading, so the delayed idle check below does
                // not call flushDeferred.
                if (loadListener.isRendering() || loadListener.isAttachmentLoading()) {
                    pendingAttachments = true;
                }

                boolean rendered = false;

                // A result queued during loading for this id is applied directly and removed,
                // instead of rendering again.
                RenderedBody renderedBody = pendingRenders.get(itemId);

                if (renderedBody != null && renderedBody.getTag().itemId == itemId) {
                    formatedBody = renderedBody.getText();
                    applyRenderedBody(renderedBody.getHtmlView(), itemId,
                            viewType, tag, views, formatedBody);
                    pendingRenders.remove(itemId);
                    rendered = true;
                }

                if (!rendered) {
                    // Without a stored result, the cached height pre-sizes the body while the new
                    // render runs.
                    Integer height = heightCache.get(itemId);
                    if (height != null) {
                        ViewGroup.LayoutParams params = bodyView.getLayoutParams();
                        params.height = height;
                        bodyView.setLayoutParams(params);
                    }

                    startHtmlRender(htmlText, formatedBody, tag, views, viewType, itemId);
                }
            } else {
                startTextRender(formatedBody, tag, views, viewType, itemId);
            }

            // The no-argument Handler posts to the binding thread's looper, 500 ms after the first
            // bind seen while rendering.
            if (loadListener.isRendering() && !idleCheckScheduled) {
                // Flush the deferred work if no attachment load was started in time
                idleCheckScheduled = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (loadListener.isRendering() && !pendingAttachments) {
                            loadListener.flushDeferred();
                        }
                    }
                }, 500);
            }
        }
    }

    /**
     * Returns 1 for mail rows and 0 for SMS rows, and also tracks growth of the item count, since
     * it is called for each position bound and from newView. Example: with lastCount 10, getCount
     * 11 and scrollSuppressed false, it calls findLastUnreadIndex and, if that returns 10,
     * onPositionChanged(10). Later calls with 11 items do nothing.
     */
    @Override
    public int getItemViewType(int position) {
        int count = getCount();

        if (count > lastCount) {
            if (lastCount > -1 && !scrollSuppressed && positionListener != null) {
                int index = findLastUnreadIndex();
                if (index >= 0) {
                    positionListener.onPositionChanged(index);
                }
            }

            scrollSuppressed = false;
        }

        lastCount = count;

        return !isSmsType(position) ?
                1 : 0;
    }

    /**
     * Must match the two values getItemViewType returns, 0 and 1, which also pick the two layouts
     * in newView.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Render width for StyledTextConverter: the smaller screen dimension minus 82dp, rounded up.
     * Example: 1080 px at density 3 gives 1080 - 246 = 834 px.
     */
    private int getBodyWidth() {
        float pixelWidth = MessageUtil.getMinScreenDimension(context3);
        Resources readResources = context3.getResources();
        DisplayMetrics metrics = readResources.getDisplayMetrics();
        float totalPadding = metrics.density * 82;  // 82dp of horizontal padding

        return (int) (pixelWidth - Math.ceil(totalPadding));
    }

    /**
     * Measuring width for adjustBodyWidth. It works like getBodyWidth but starts from the current
     * screen width, so it is larger in landscape. Example: 1920 px at density 3 gives 1674 px.
     */
    private int getMeasureWidth() {
        float pixelWidth = MessageUtil.getScreenWidth(context3);
        Resources resources = context3.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float totalPadding = metrics.density * 82;  // 82dp of horizontal padding

        return (int) (pixelWidth - Math.ceil(totalPadding));
    }

    /**
     * Starts the token 1 query for the two delivery columns of one message; the IconUpdateTag
     * comes back as the cookie.
     */
    private void queryDeliveryStatus(IconUpdateTag itemheHolder, long itemId) {
        queryHandler2.startQuery(
                1, itemheHolder, ContentUris.withAppendedId(MailContract.DeliveryReport.messageUri, itemId),
                       new String[] {
                        "_id",
                        "deliveryReportStatus",
                }, null, null, null);
    }

    /**
     * Scans from the last position down and returns the first position whose column 26 holds 1.
     * Returns -1 when no row matches or the list is empty.
     */
    private int findLastUnreadIndex() {
        Cursor cursor;

        for (int i = getCount() - 1; i >= 0; i--) {
            cursor = (Cursor) getItem(i);
            if (cursor != null) {
                int flag = cursor.getInt(26);
                if (1 == flag) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * True only while the listener still reports a loading phase and no attachment query or HTML
     * render is outstanding. Outside a loading phase, the flush steps that depend on it never run.
     */
    private boolean isIdle() {
        return pendingQueries == 0 && runningRenders == 0 && (loadListener.isRendering()
                || loadListener.isAttachmentLoading());
    }

    /**
     * Runs the queued attachment updates in the order they were queued, then empties the list.
     */
    private void runPendingRunnables() {
        for (Runnable r : pendingRunnables) {
            r.run();
        }

        pendingRunnables.clear();
    }

    /**
     * Runs on an RxJava io thread. The HTML is converted only to learn which attachments it
     * references, and the resulting filter accepts just those; with no HTML, the filter accepts
     * nothing. One filter is emitted and the stream completes. If conversion throws,
     * Observable.create turns that into an error, which onAttachmentsQueried handles.
     */
    private void loadAttachmentsFor(String htmlText, final ViewTag tag3, ObservableEmitter<AttachmentsViewerLayout.AttachmentFilter> emitter) {
        // Load the attachments and filter objects based on the HTML
        StyledTextConverter htmlConverter = null;
        if (htmlText != null) {
            htmlConverter = new StyledTextConverter(context3, null, tag3.itemId, null,
                    getBodyWidth(), false, false,
                    false, null);
            htmlConverter.convertCancellable(htmlText.toString(), null);
        }

        final StyledTextConverter finalHtmlConverter = htmlConverter;

        AttachmentsViewerLayout.AttachmentFilter filter =
                htmlConverter != null ? new AttachmentsViewerLayout.AttachmentFilter() {
            @Override
            public boolean accept(Attachment att) {
                if (finalHtmlConverter == null) {
                    return false;
                }

                return finalHtmlConverter.getAttachments().contains(att);
            }
        } : new AttachmentsViewerLayout.AttachmentFilter() {
            @Override
            public boolean accept(Attachment arg0) {
                return false;
            }
        };

        emitter.onNext(filter);
        emitter.onComplete();
    }

    /**
     * Main-thread step once the filter is known. While rendering without attachment loading, the
     * viewer update is queued; otherwise it is applied now. Either way the query counts as
     * finished, and if that leaves the adapter idle, the queue runs and deferred work is flushed.
     */
    private void applyAttachments(final AttachmentsViewerLayout viewer,
            final Attachment[] attachments, final AttachmentQuery query,
            final AttachmentsViewerLayout.AttachmentFilter filter) {
        if ((loadListener.isRendering()) && !loadListener.isAttachmentLoading()) {
            pendingRunnables.add(new Runnable() {
                @Override
                public void run() {
                    viewer.clearViews();
                    viewer.setAttachments(attachments, filter);
                    adjustBodyWidth(query.itemId, query.views);
                }
            });
        } else {
            viewer.clearViews();
            viewer.setAttachments(attachments, filter);
            adjustBodyWidth(query.itemId, query.views);
        }

        pendingQueries--;
        if (isIdle()) {
            for (Runnable r : pendingRunnables) {
                r.run();
            }

            pendingRunnables.clear();
            loadListener.flushDeferred();
        }
    }

    /**
     * The counter rises before the query starts, and isIdle waits for it to return to zero.
     * Results are sorted by the location column.
     */
    private void queryAttachments(AttachmentQuery query, long itemId) {
        pendingQueries++;

        // Initialize a query for the attached items
        queryHandler2.startQuery(2, query, ContentUris.withAppendedId(
                MailContract.Attachment.attachmentAllMessageAllUri,
                itemId), MailContract.Attachment.columns, null, null,
                "location");
    }

    /**
     * Only mail rows look up attachments. A message with attachments starts a query keyed by this
     * row's tag and id; otherwise the viewer is hidden and emptied at once.
     */
    private void bindAttachments(ViewTag tag, ItemViews views, boolean highIsUnknown, long itemId) {
        if (highIsUnknown) {
            return;
        }

        // Column 7 tells whether the message has attachments
        if (getCursor().getInt(7) == 1) {
            // Records that attachment work started during loading, so the delayed idle check in
            // bindView skips its flush.
            if (loadListener.isRendering() || loadListener.isAttachmentLoading()) {
                pendingAttachments = true;
            }

            queryAttachments(new AttachmentQuery(tag, views, itemId), itemId);
        } else {
            views.attachments.setVisibility(View.GONE);
            views.attachments.clearViews();
        }
    }

    /**
     * Handles the token 2 result. A stale result, where the row now shows another message, only
     * lowers the query counter. Otherwise the viewer is emptied. If attachments were found, they
     * go through the RxJava filter step to applyAttachments; if none were found, the viewer is
     * hidden and the body resized.
     */
    private void onAttachmentsQueried(AttachmentQuery query, Cursor cursor) {
        // This is called asynchronously by the query handler
        ViewTag tag = query.tag;

        // Make sure the cursor is still mapped to the correct message ID
        if (tag.itemId == query.itemId) {
            AttachmentsViewerLayout viewer = query.views.attachments;

            Attachment[] attachments = readAttachments(cursor);

            viewer.clearViews();
            // The HTML is read again from the adapter, at the position currently holding this id,
            // because the query cursor only carries attachment rows.
            String htmlText = getHtmlContentAt(findPositionForId(tag.itemId));
            if (attachments.length > 0) {
                // Built off the main thread and delivered on it. On error an accept-nothing filter
                // is used, so the attachments still reach the viewer and the counter is still
                // lowered.
                Observable.<AttachmentsViewerLayout.AttachmentFilter>create(t -> loadAttachmentsFor(htmlText, tag, t))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(f -> {
                    applyAttachments(viewer, attachments, query, f);
                }, e -> applyAttachments(viewer, attachments, query,
                        new AttachmentsViewerLayout.AttachmentFilter() {
                            @Override
                            public boolean accept(Attachment att) {
                                return false;
                            }
                        }));
            } else {
                viewer.setVisibility(View.GONE);
                adjustBodyWidth(query.itemId, query.views);
                pendingQueries--;
                if (isIdle()) {
                    runPendingRunnables();
                    loadListener.flushDeferred();
                }
            }
        } else {
            pendingQueries--;
            if (isIdle()) {
                runPendingRunnables();
                loadListener.flushDeferred();
            }
        }
    }

    /**
     * Converts the attachment cursor rows into Attachment objects, starting from the cursor's
     * current position.
     */
    private Attachment[] readAttachments(Cursor attachmentCursor) {
        // Reads at most 40 attachments
        ArrayList<Attachment> attachments = new ArrayList<Attachment>();
        // moveToNext is checked before the count, so with more than 40 rows the cursor moves once
        // more past the last row read.
        for (int index = 0; attachmentCursor.moveToNext() && index < 40; index++) {
            attachments.add(new Attachment().readFromCursor(attachmentCursor));
        }

        return attachments.toArray(new Attachment[attachments.size()]);
    }

    /**
     * Lines up the body's width with the bubble's other content. Subject and attachments are
     * measured only if visible, and if the wider of them exceeds the body's measured width, the
     * body is stretched to it. Example: a 600 px subject and a 400 px body give a 600 px body; a
     * 700 px body stays WRAP_CONTENT.
     */
    private void adjustBodyWidth(long itemId, ItemViews views) {
        BodyTextView bodyView = views.bodyView;
        View subjectView = views.subjectView;
        View attachments = views.attachments;

        int bodyWidthSpec = View.MeasureSpec.makeMeasureSpec(getMeasureWidth(),
                View.MeasureSpec.AT_MOST);

        // Only visible subject and attachment views are measured
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int maxWidth = 0;

        // If the subject is visible, get the max width
        if (subjectView != null && subjectView.getVisibility() == View.VISIBLE) {
            subjectView.measure(bodyWidthSpec, heightSpec);
            maxWidth = Math.max(0, subjectView.getMeasuredWidth());
        }

        if (attachments != null && attachments.getVisibility() == View.VISIBLE) {
            attachments.measure(bodyWidthSpec, heightSpec);
            maxWidth = Math.max(maxWidth, attachments.getMeasuredWidth());
        }

        // Width and height are reset to WRAP_CONTENT first, so values from an earlier message on a
        // recycled row do not carry over into the measurement.
        ViewGroup.LayoutParams bodyParams = bodyView.getLayoutParams();
        bodyParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        bodyParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Measure the body and get the max width
        bodyView.measure(bodyWidthSpec, heightSpec);

        if (maxWidth > bodyView.getMeasuredWidth()) {
            bodyParams.width = maxWidth;
        } else {
            bodyParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // Restore the previous layout height when calculated if available
        Integer cachedHeight = heightCache.get(itemId);
        // A cached height is only used when it is at least the newly measured height. Example:
        // cached 900 and measured 500 keeps 900; cached 300 and measured 500 leaves WRAP_CONTENT.
        if (cachedHeight != null && cachedHeight >= bodyView.getMeasuredHeight()) {
            bodyParams.height = cachedHeight;
        }

        bodyView.setLayoutParams(bodyParams);
    }

    /**
     * Shows a converted HTML body. The text is set before attachAndAnimate, the link colour is
     * adjusted for outgoing bodies, and the width is realigned. After the next layout, the body
     * height is cached for later binds.
     */
    private void applyRenderedBody(final StyledTextConverter htmlView, final Long itemId,
            int viewType, final ViewTag viewTag, final ItemViews views, CharSequence formatedBody) {
        final BodyTextView bodyView = views.bodyView;

        bodyView.setText(formatedBody);
        htmlView.attachAndAnimate(bodyView, true);

        // Outgoing bodies whose converted HTML has a background colour use the link colours
        // captured in newView, or the platform holo blue if none were captured.
        if ((viewType == 3 || viewType == 2)
                && htmlView.getBackgroundColor() != 0) {
            if (linkColors != null) {
                bodyView.setLinkTextColor(linkColors);
            } else {
                bodyView.setLinkTextColor(bodyView.getContext().getResources()
                        .getColor(android.R.color.holo_blue_light));
            }
        }

        adjustBodyWidth(itemId, views);

        // After rendering view set height measurement to cache if it has increased
        bodyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removed first, so the listener acts on a single layout pass only.
                bodyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // The height is cached only when the row still shows this message, its bubble is
                // visible, the listener reports the position as loaded, and the height grew.
                // Example: with 300 cached, a new height of 480 is stored, while 250 keeps 300.
                if (viewTag.itemId == itemId
                        && views.getContentGroup().getVisibility() == View.VISIBLE) {
                    Integer cachedHeight = heightCache.get(itemId);
                    if (loadListener.isPositionLoaded(findPositionForId(itemId))
                            && (cachedHeight == null || (cachedHeight < bodyView.getHeight()))) {
                        heightCache.put(itemId, bodyView.getHeight());
                    }
                }
            }
        });
    }

    /**
     * Inflates one row that holds both bubbles and caches their views in a new ViewTag; bindView
     * later decides which bubble is visible. The view type comes from getItemViewType, so creating
     * a row also runs its item count tracking.
     */
    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        View view;
        BodyTextView bodyView2;
        ViewGroup contentGroup;

        // Determine which view to use for this position
        int viewType = getItemViewType(cursor.getPosition());

        // Initialize the view holder
        final ViewTag tag = new ViewTag();

        // Initialize the view
        view = inflater.inflate(viewType == 0 ? R.layout.thread_sms_message_list_item
                : R.layout.thread_mail_message_list_item, null);
        // The row is inflated without a parent. The tag set here is what bindView and
        // onScrollStateChanged read back.
        view.setTag(tag);

        // Cache references to the container views
        ItemViews receivedViews = tag.receivedViews;
        ItemViews outDraftViews = tag.outViews;
        receivedViews.container = view.findViewById(R.id.received_message);
        outDraftViews.container = view.findViewById(R.id.out_message);

        // Cache references to the other views
        if (1 == viewType) {
            // Subject, divider and attachment viewer exist only in the mail layout. SMS rows leave
            // these fields null, which setRowVisibility and adjustBodyWidth tolerate.
            receivedViews.attachments = (AttachmentsViewerLayout) receivedViews.container
                    .findViewById(R.id.attachment_viewer_layout);
            outDraftViews.attachments = (AttachmentsViewerLayout) outDraftViews.container
                    .findViewById(R.id.attachment_viewer_layout);

            receivedViews.subjectView = (TextView) receivedViews.container
                    .findViewById(R.id.subject);
            outDraftViews.subjectView = (TextView) outDraftViews.container
                    .findViewById(R.id.subject);
            //Set color to subject and divider
            receivedViews.subjectView.setTextColor(ResourceManager.getColor("thread_received_message_item_subject_color").intValue());
            outDraftViews.subjectView.setTextColor(ResourceManager.getColor("thread_out_draft_message_item_subject_color").intValue());
            receivedViews.subjectDivider = (TextView) receivedViews.container.findViewById(R.id.subject_body_divider);
            outDraftViews.subjectDivider = (TextView) outDraftViews.container.findViewById(R.id.subject_body_divider);
            receivedViews.subjectDivider.setBackgroundColor(ResourceManager.getColor("thread_received_message_item_subject_body_divider_color"));
            outDraftViews.subjectDivider.setBackgroundColor(ResourceManager.getColor("thread_out_draft_message_item_subject_body_divider_color"));
        }

        receivedViews.dateView = (TextView) receivedViews.container.findViewById(R.id.date_time);
        outDraftViews.dateView = (TextView) outDraftViews.container.findViewById(R.id.date_time);
        //Set color to time
        receivedViews.dateView.setTextColor(ResourceManager.getColor("thread_message_item_receive_date_text_color").intValue());
        outDraftViews.dateView.setTextColor(ResourceManager.getColor("thread_message_item_send_date_text_color").intValue());

        // The status icon and the draft label are looked up only in the outgoing bubble.
        outDraftViews.statusIcon = (ImageView) outDraftViews.container.findViewById(R.id.status_icon);

        TextView draftView = outDraftViews.draftLabel = (TextView) outDraftViews.container.findViewById(R.id.draft_message_label);
        //Set color to Draft
        draftView.setTextColor(ResourceManager.getColor("thread_message_item_draft_message_label_color").intValue());

        receivedViews.senderView = (TextView) receivedViews.container.findViewById(R.id.sender);
        outDraftViews.senderView = (TextView) outDraftViews.container.findViewById(R.id.sender);
        //Set color to address
        Integer addressColor = ResourceManager.getColor("thread_message_item_address_color");
        receivedViews.senderView.setTextColor(addressColor.intValue());
        outDraftViews.senderView.setTextColor(addressColor.intValue());

        bodyView2 = receivedViews.bodyView = (BodyTextView) receivedViews.container.findViewById(R.id.content_snippet);
        //Set color to body in adapter
        bodyView2.setTextColor(ResourceManager.getColor("thread_received_message_item_body_color").intValue());

        bodyView2 = outDraftViews.bodyView = (BodyTextView) outDraftViews.container.findViewById(R.id.content_snippet);
        //Set color to body in adapter
        bodyView2.setTextColor(ResourceManager.getColor("thread_out_draft_message_item_body_color").intValue());

        // Captured once, from the layout defaults of the first outgoing body created.
        if (linkColors == null) {
            linkColors = bodyView2.getLinkTextColors();
        }

        contentGroup = receivedViews.contentGroup = (ViewGroup) receivedViews.container.findViewById(R.id.received_message_content);
        contentGroup.setBackgroundDrawable(ResourceManager.getDrawable("received_message_frame"));
        contentGroup = outDraftViews.contentGroup = (ViewGroup) outDraftViews.container.findViewById(R.id.out_message_content);
        contentGroup.setBackgroundDrawable(ResourceManager.getDrawable("out_message_frame"));

        // Both bodies can start a touch selection and report to the shared selectionModel.
        receivedViews.bodyView.setTouchSelectEnabled(true);
        outDraftViews.bodyView.setTouchSelectEnabled(true);
        receivedViews.bodyView.setMultiCheckHandler(selectionModel);
        outDraftViews.bodyView.setMultiCheckHandler(selectionModel);

        receivedViews.deliveryIcon = (ImageView) receivedViews.container.findViewById(R.id.delivery_report_icon);
        outDraftViews.deliveryIcon = (ImageView) outDraftViews.container.findViewById(R.id.delivery_report_icon);

        receivedViews.protectionIcon = (ImageView)
                receivedViews.container.findViewById(R.id.protection_icon);
        outDraftViews.protectionIcon = (ImageView)
                outDraftViews.container.findViewById(R.id.protection_icon);

        return view;
    }

    /**
     * Delegates to queryDeliveryStatus.
     */
    private void queryDeliveryReport(IconUpdateTag itemHolder, long mMessageId) {
        queryDeliveryStatus(itemHolder, mMessageId);
    }

    /**
     * Expanded states are pruned before the superclass handles the change, so rows bound
     * afterwards already see the pruned map.
     */
    @Override
    protected void onContentChanged() {
        clearExpandedStates();
        super.onContentChanged();
    }

    /**
     * Drops every message whose stored state is true, so its next bind runs the full bind again.
     * False entries stay and keep their rows as bound. Example: {42=true, 57=false} becomes
     * {57=false}.
     */
    public void clearExpandedStates() {
        // Cleanup the expanded states map
        Set<Long> keyset = expandedStates.keySet();
        // Keys are collected first, because removing map entries while iterating the key set with
        // for-each would throw ConcurrentModificationException.
        ArrayList<Long> invalidKeys = new ArrayList<Long>();
        for (Long key : keyset) {
            if (expandedStates.get(key)) {
                invalidKeys.add(key);
            }
        }

        for (Long key : invalidKeys) {
            expandedStates.remove(key);
        }
    }

    /**
     * Returns the appended textContent column, the first extra column of the projection.
     */
    @Override
    protected String getTextContent(Cursor cursor) {
        return cursor.getString(subjectColumn);
    }

    /**
     * Reads the appended htmlContent column; a null cursor yields null.
     */
    @Override
    protected String getHtmlContent(Cursor cursor) {
            if (cursor != null) {
                return cursor.getString(bodyColumn);
            } else {
                return null;
            }
    }

    @Override
    protected Drawable getHighPriorityIcon() {
        return ResourceManager.getDrawable("ic_high_priority_thread");
    }

    @Override
    protected Drawable getLowPriorityIcon() {
        return ResourceManager.getDrawable("ic_low_priority_thread");
    }

    /**
     * Scans from the last position and returns true as soon as any row has 0 in column 4. An empty
     * adapter gives false.
     */
    public boolean hasUnread() {
        boolean unread = false;
        for (int i = getCount() - 1; i >= 0; i--) {
            Cursor cursor = (Cursor) getItem(i);
            if (cursor != null) {
                int flagRead = cursor.getInt(4);
                if (0 == flagRead) {
                    unread = true;
                    break;
                }
            }
        }
        return unread;
    }
}
