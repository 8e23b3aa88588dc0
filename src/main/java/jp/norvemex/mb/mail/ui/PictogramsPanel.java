/*
 * Shows a picker panel with four pictogram groups and inserts the chosen item into an attached
 * rich text editor through an edit listener. Each group has its own grid, and all four grids share
 * one gallery adapter. Picking a group or a category updates the label and the button highlights,
 * then tells the adapter to switch its contents. The two storage-backed groups load their category
 * icons from a store on a background thread, apply them on the main thread, and show their grids
 * only when storage permission and storage are both available. Selections survive view recreation
 * through a parcelled saved state, and release detaches the store listeners and cancels adapter
 * tasks.
 */
package jp.norvemex.mb.mail.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.database.ContentHelper;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.html.RichTextEditor;
import jp.norvemex.mb.mail.html.style.GifSpan;
import jp.norvemex.mb.mail.provider.MailContract;
import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import mail.util.DecoPictureManager;
import mail.util.DecoreImageManager;
import mail.util.DecoreImageManager2;
import mail.util.MailLog;
import mail.util.MessageUtil;
import mail.util.PermissionUtil;
import mail.util.StorageUtil;

/**
 * A group id is also that group's index in groups. Groups 0 and 1 share one category bar and one
 * selection, and groups 2 and 3 are backed by downloadable stores.
 */
public class PictogramsPanel extends LinearLayout implements ScrollMenu.OnScrollChangedListener {

    /**
     * Host callbacks for the panel. Every call site skips the callback when no listener has been
     * set.
     */
    public interface EditListener {

        void onClose();

        /**
         * Receives the path of an existing file for a clicked item whose icon id is 4.
         */
        void onFileSelected(String path);

        /**
         * isAnim is true for items that have no icon id or icon id 3, and only when their text
         * names an existing file.
         */
        void insertPictogram(RichTextEditor richTextEditor, String content, boolean isAnim);
    }

    /**
     * Host hooks used only for groups 2 and 3. The two show methods are called when permission or
     * storage is missing, and canRequestPermission chooses which permission message the panel
     * shows.
     */
    public interface NoSdcardDialogListener {

        void showNoSdcardDialog();

        void showNoPermissionDialog();

        boolean canRequestPermission();
    }

    /**
     * Category bars for group indexes 1, 2 and 3 in that order. Because group 1 forwards
     * setCategoryLayout, the first entry ends up as group 0's bar.
     */
    private static final int[] categoryLayoutIds = new int[] {
        R.id.pictogram_categories_layout, R.id.my_pictogram_categories_layout,
        R.id.deco_picture_categories_layout
    };

    /**
     * One grid per group, in the same order as groups, so grids are assigned by group id.
     */
    private static final int[] gridIds = new int[] {
        R.id.sbm_pictogram_grid, R.id.common_pictogram_grid, R.id.my_pictogram_grid,
        R.id.deco_picture_grid
    };

    /**
     * Drawable names for the buttons of the shared fixed-category bar, by child position. Entry 0
     * is also the icon of the first button in group 2's bar, and that bar must not have more
     * children than this array has entries.
     */
    private static final String[] categoryIconNames = new String[] {
        "category_recently", "category_facial_expression", "category_emotion",
        "category_season_event", "category_character", "category_food",
        "category_daily_life", "category_tools", "category_hobbies", "category_symbols",
    };

    /**
     * These layout metrics are static but every constructor rewrites them from the current
     * orientation and device type, so the most recently constructed panel sets them for all
     * instances.
     */
    private static int decoItemsPerRow;

    private static int decoItemsPerPage;

    /**
     * Matches the column count from getCurrentGridColumnsNumber, so page math agrees with the
     * fixed groups' grids.
     */
    private static int itemsPerRow;

    private static int itemsPerPage;

    private static int rowCount;

    /**
     * Full grid height in pixels. Dividing it by rowCount gives one row's height for the page
     * indicator.
     */
    private static int panelHeight;

    private boolean needShow;

    private EditListener editListener;

    private PictogramsGalleryAdapter gridAdapter;

    private RichTextEditor richTextEditor;

    /**
     * Lazily computed in getCateogryIconWidth; 0 means it has not been computed yet.
     */
    private int categoryIconWidth = 0;

    private Context context;

    /**
     * Current group id, also used as the index into groups, so it must stay within 0 to 3.
     */
    private int currentGroupId = 0;

    /**
     * Rebuilt in onLayout as the category bar's overflow width, never below 0.
     */
    private int scrollOffset;

    private RepeatDeleteHandler deleteHandler = new RepeatDeleteHandler();

    /**
     * Column count applied to every grid except group 3's.
     */
    private int gridColumns;

    /**
     * Set during a fling and cleared when scrolling goes idle or by the reset that scrollByPage
     * posts. While it is set, the page buttons do nothing.
     */
    private boolean scrolling = false;

    private TextView noSdcardView;

    private View decoImageFrame;

    /**
     * Set by release. Category icon results that arrive afterwards are dropped instead of applied.
     */
    private boolean released = false;

    private TextView pageNumberView;

    /**
     * Cleared by onPause. While it is false, a store refresh for the current group waits for
     * onResume instead of reloading.
     */
    private boolean resumed = true;

    /**
     * Set when a refresh was deferred because the panel was paused; onResume consumes it.
     */
    private boolean pendingRefresh = false;

    /**
     * Captured in initGrids; the value 2 selects the landscape column counts.
     */
    private int orientation;

    private NoSdcardDialogListener noSdcardListener;

    private TextView categoryNameView;

    private ScrollMenu categoryScrollView;

    /**
     * Names of the fixed categories. Entry 0 also names the first category of the downloadable
     * groups.
     */
    private String[] categoryNames;

    private CategoryGroup sbmGroup;

    /**
     * Shares group 0's category bar and selected category, so a category change in either group
     * applies to both.
     */
    private CategoryGroup commonGroup;

    private DownloadableGroup myGroup;

    private DownloadableGroup decoGroup;

    /**
     * Ordered by group id. getCurrentGroup and the saved-state arrays both rely on this order.
     */
    private ArrayList<CategoryGroup> groups;

    /**
     * Turns the first visible position into a 1-based page. The row index is rounded up when the
     * top child is scrolled more than half a row out of view. For example, with 3 rows and 6 per
     * row, position 18 gives row 3 and page (3 + 2) / 3 + 1 = 2. Row 0 gives page 1, and row 1
     * already gives page 2. With no children the result is page 1.
     */
    private int calculateCurrentPage(AbsListView absListView, int i) {
        View viewAt = absListView.getChildAt(0);
        int page = 1;
        if (viewAt != null) {
            float f = viewAt.getY();
            int height = PictogramsPanel.panelHeight / PictogramsPanel.rowCount;
            int items = 3 == PictogramsPanel.this.currentGroupId ?
                        PictogramsPanel.decoItemsPerRow : PictogramsPanel.itemsPerRow;
            int y = (i / items);
            if ((float) (-(height / 2)) > f) {
                y++;
            }

            int rows = PictogramsPanel.rowCount;
            page = ((y + (rows - 1)) / rows) + 1;
        }

        return page;
    }

    /**
     * Ceiling division with a floor of 1. For example, 40 items at 18 per page gives 39 / 18 + 1 =
     * 3. Zero items gives -1 / 18 + 1 = 1, because Java integer division truncates toward zero.
     */
    private int calculatePageCount(int i) {
        int items = (3 == PictogramsPanel.this.currentGroupId ?
                    PictogramsPanel.decoItemsPerPage : PictogramsPanel.itemsPerPage);
        return ((i - 1) / items) + 1;
    }

    /**
     * Scrolls the current grid by one panel height over 500 ms, down when isNext is true and up
     * otherwise. Nothing happens while a fling is in progress or when the grid is missing.
     */
    private void scrollByPage(boolean isNext) {
        final GridView gridView = PictogramsPanel.this.getCurrentGroup().getGridView();
        if (!scrolling && gridView != null) {
            int i = context.getResources().getDimensionPixelSize(
                        R.dimen.pictograms_panel_height);

            if (isNext) {
                gridView.smoothScrollBy(i, 500);
            } else {
                gridView.smoothScrollBy(-i, 500);
            }

            // Runs when the smooth scroll should have finished. It resets any leftover view scroll
            // offset and clears scrolling, but only if the offset is not already 0.
            postDelayed(new Runnable() {
                public void run() {
                    if (gridView.getScrollY() != 0) {
                        gridView.setScrollY(0);
                        scrolling = false;
                    }
                }
            }, 500);
        }
    }

    /**
     * Constructor called from XML View inflater.
     * Used to implement Pictogram Panel.
     */
    public PictogramsPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        this.scrollOffset = 0;

        // Category names are loaded first because setCurrentCategory indexes them for every
        // group's label.
        this.categoryNames = context.getResources().getStringArray(
                    R.array.pictogram_category_names);
        this.sbmGroup = new CategoryGroup(
                0, context.getResources().getString(
                    R.string.sbm_pictogram));

        // A shared group: its category bar and selection are group 0's.
        this.commonGroup = new SharedGroup(
                1, context.getResources().getString(
                    R.string.common_pictogram), sbmGroup);

        // Both storage-backed groups register themselves as listeners on their stores in the
        // DownloadableGroup constructor, so release must later unregister them.
        this.myGroup = new DownloadableGroup(
                2, context.getResources().getString(
                    R.string.my_pictogram), DecoreImageManager.getInstance(
                    context));

        this.decoGroup = new DownloadableGroup(
                3, context.getResources().getString(
                    R.string.deco_picture), DecoPictureManager.getInstance(
                    context));

        // Added in id order so that the index equals the id.
        this.groups = new ArrayList<CategoryGroup>();
        this.groups.add(this.sbmGroup);
        this.groups.add(this.commonGroup);
        this.groups.add(this.myGroup);
        this.groups.add(this.decoGroup);

        LayoutInflater.from(context).inflate(R.layout.pictograms_panel, this);
        PictogramsPanel.panelHeight = context.getResources().getDimensionPixelSize(
                    R.dimen.pictograms_panel_height);

        // An orientation of 1 is portrait, which uses 3 rows: 6 or 7 items per row, so 18 or 21
        // per page, and 3 per row for group 3, so 9 per page. Any other orientation uses 2 rows:
        // 10 or 12 per row, so 20 or 24 per page, and 5 per row for group 3, so 10 per page. The
        // larger figures apply when MessageUtil reports a tablet.
        int i = context.getResources().getConfiguration().orientation;
        boolean isOpt = MessageUtil.isTablet(context);
        if (1 == i) {
            PictogramsPanel.rowCount = 3;
            PictogramsPanel.decoItemsPerRow = 3;
            PictogramsPanel.decoItemsPerPage = (PictogramsPanel.rowCount
                        * PictogramsPanel.decoItemsPerRow);

            PictogramsPanel.itemsPerRow = (isOpt ? 7 : 6);
            PictogramsPanel.itemsPerPage = (PictogramsPanel.rowCount
                        * PictogramsPanel.itemsPerRow);

        } else {
            PictogramsPanel.rowCount = 2;
            PictogramsPanel.decoItemsPerRow = 5;
            PictogramsPanel.decoItemsPerPage = (PictogramsPanel.rowCount
                        * PictogramsPanel.decoItemsPerRow);

            PictogramsPanel.itemsPerRow = (isOpt ? 12 : 10);
            PictogramsPanel.itemsPerPage = (PictogramsPanel.rowCount
                        * PictogramsPanel.itemsPerRow);
        }
    }

    /**
     * Looks up the fixed child views, applies themed drawables, colours and scaled text sizes, and
     * wires the page, delete and close buttons. It also hands each group its grid, which initGrids
     * requires to have happened first.
     */
    private void initViews() {
        this.categoryNameView = findViewById(R.id.pictogram_category_name);
        float scaleSet3Level4 = categoryNameView.getTextSize()
                    * ProfileSettingManager.getScaleSet3Level4();

        // This is the layout's pixel size scaled by the profile factor.
        this.categoryNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSet3Level4);

        this.pageNumberView = findViewById(R.id.pictogram_category_page);
        this.pageNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSet3Level4);

        // The text colour is themed only when the resource manager supplies one; otherwise the
        // layout colour stays.
        Integer color = ResourceManager.getColor("pictogram_panel_category_text");
        if (color != null) {
            this.categoryNameView.setTextColor(color.intValue());
            this.pageNumberView.setTextColor(color.intValue());

        }

        // The page, delete and close buttons all get the same scaled text size as the label, via a
        // TextView cast.
        View findViewById = findViewById(R.id.pictogram_page_down);
        findViewById.setBackgroundDrawable(ResourceManager.getDrawable("next_arrow"));

        findViewById.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollByPage(true);
            }
        });

        ((TextView) findViewById).setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSet3Level4);

        findViewById = findViewById(R.id.pictogram_page_up);
        findViewById.setBackgroundDrawable(ResourceManager.getDrawable("back_arrow"));

        findViewById.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollByPage(false);
            }
        });

        ((TextView) findViewById).setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSet3Level4);

        findViewById = findViewById(R.id.pictogram_delete);
        findViewById.setBackgroundDrawable(ResourceManager.getDrawable("btn_emoji_delete"));

        // A tap deletes once, and holding the button starts repeated deletion through the handler.
        findViewById.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelectedText();
            }
        });

        ((TextView) findViewById).setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSet3Level4);

        findViewById.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                startRepeatDelete();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        findViewById.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Lifting the finger, a cancelled touch, or sliding outside the button's bounds,
                // ends repeated deletion. Returning false keeps the normal press and click handling.
                switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopRepeatDelete();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int x = (int) motionEvent.getX();
                    int y = (int) motionEvent.getY();
                    Rect rect = new Rect();
                    view.getDrawingRect(rect);
                    if (!rect.contains(x, y)) {
                        stopRepeatDelete();
                    }
                    break;
                }
                return false;
            }
        });

        findViewById = findViewById(R.id.pictogram_panel_close);
        findViewById.setBackgroundDrawable(
                    ResourceManager.getDrawable("ic_palette_close"));

        findViewById.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editListener != null) {
                    editListener.onClose();
                }
            }
        });

        ((TextView) findViewById).setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSet3Level4);

        findViewById(R.id.pictograms_grid).setBackgroundColor(ResourceManager.getColor(
            "pictogram_panel_grid_view_background_color"));

        this.categoryScrollView = findViewById(R.id.pictograms_category_scroll_view);
        categoryScrollView.setSmoothScrollingEnabled(true);
        categoryScrollView.setOnScrollChangedListener(this);

        View view = findViewById(R.id.tab_grid_top_separator);
        View view2 = findViewById(R.id.tab_grid_bottom_separator);
        // When a divider drawable exists, it is applied after the colour and replaces it as the
        // separators' background.
        Integer separatorColor = ResourceManager
                    .getColor("insert_pictograms_separator_background_color");

        if (separatorColor != null) {
            view.setBackgroundColor(separatorColor);
            view2.setBackgroundColor(separatorColor);
        }

        Drawable divider = ResourceManager.getDrawable("divider_horizontal_bright");
        if (divider != null) {
            view.setBackgroundDrawable(divider);
            view2.setBackgroundDrawable(divider);
        }

        // Grids are assigned by list index, which equals the group id and the gridIds position.
        for (int i = 0; i < groups.size(); i++) {
            CategoryGroup group = groups.get(i);
            group.setupGrid((GridView) findViewById(gridIds[i]));
        }

        this.decoImageFrame = findViewById(R.id.deco_image_frame);
        this.noSdcardView = (TextView) findViewById(R.id.no_sdcard_view);

        LinearLayout linearLayout = findViewById(R.id.pictograms_category_menu);
        linearLayout.setBackgroundDrawable(ResourceManager.getDrawable("toolbar_background"));
    }

    /**
     * Attaches category bars to groups 1 to 3, tags each fixed-category button with its position,
     * and starts the asynchronous icon loads for the two storage-backed groups.
     */
    private void initCategoryButtons() {
        for (int i = 1; i < groups.size(); i++) {
            CategoryGroup group = groups.get(i);
            group.setCategoryLayout((LinearLayout) findViewById(categoryLayoutIds[i - 1]));
        }

        // The tag becomes the category index when the button is clicked, so button order must
        // match categoryNames order.
        ViewGroup viewGroup = commonGroup.getCategoryLayout();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            ImageButton imageButton = (ImageButton) viewGroup.getChildAt(i);
            imageButton.setOnClickListener(this.categoryClickListener);
            imageButton.setTag(Integer.valueOf(i));

            imageButton.setImageDrawable(
                ResourceManager.getDrawable(PictogramsPanel.categoryIconNames[i]));
        }

        // useStoredIndex is true, so a selection restored from saved state is kept, clamped to the
        // loaded category count.
        loadCategories(this.myGroup, true, false, false);
        loadCategories(this.decoGroup, true, false, false);
    }

    /**
     * Builds one adapter, starting on the current group and group 0's selection, and attaches it
     * to all four grids together with a shared click handler.
     */
    private void initGrids() {
        this.orientation = getResources().getConfiguration().orientation;
        this.gridColumns = getCurrentGridColumnsNumber();

        gridAdapter = new PictogramsGalleryAdapter(this.context, currentGroupId,
                    this.commonGroup.getSelectedCategory(), false);

        gridAdapter.setListener(new GridRefreshListener());
        for (CategoryGroup group : groups) {
            GridView gridView = group.getGridView();
            // Group 3 keeps the column count from its layout, which matches decoItemsPerRow.
            if (group.getGroupId() != 3) {
                gridView.setNumColumns(this.gridColumns);
            }

            gridView.setAdapter(gridAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                    // Each adapter item is a map whose "text" is either pictogram content or a
                    // file path, and whose optional "icon" Integer picks how the item is handled.
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> hashMap = (HashMap<String, Object>) adapterView
                        .getItemAtPosition(i);

                    String content = (String) hashMap.get("text");
                    Object obj = hashMap.get("icon");

                    // Routing by icon id: 4 hands the file to onFileSelected; any other non-null
                    // id except 3 inserts the text as a static pictogram; null or 3 inserts an
                    // animated item. Both file cases return early without recording when the file
                    // is missing or no listener is set.
                    if (obj != null
                                && ((Integer) obj).intValue() != 3) {
                        if (((Integer) obj).intValue() == 4) {
                            if (!new File(content).exists() || editListener == null) {
                                return;
                            }
                            editListener.onFileSelected(content);

                        } else {
                            if (editListener == null) {
                                return;
                            }
                            editListener.insertPictogram(richTextEditor, content, false);
                        }
                    } else if (!new File(content).exists() || editListener == null) {
                        return;
                    } else {
                        editListener.insertPictogram(richTextEditor, content, true);
                    }
                    // Reached only after an item has been handed to the listener, so only
                    // delivered items are recorded as recent.
                    PictogramsPanel.this.recordRecentPictogram(hashMap);
                }
            });
        }
    }

    /**
     * z allows the permission or no-storage dialog to be shown if group 2 or 3 cannot load.
     */
    private void reloadCurrentGroup(boolean z, boolean forceReload) {
        loadGroup(z, forceReload, false, false);
    }

    /**
     * For groups 2 and 3, the grid is hidden and the adapter is not switched when permission is
     * missing or storage is unavailable. A dialog appears only when z is true, isSilent is false
     * and a listener exists. Otherwise, or for groups 0 and 1, the adapter switches to the current
     * group and its selected category.
     */
    private void loadGroup(boolean z, boolean forceReload, boolean isSilent, boolean update) {
        if (2 == currentGroupId || 3 == currentGroupId) {
            // Permission is checked before storage availability, so without permission only the
            // permission dialog can appear.
            if (!PermissionUtil.hasPermission(
                            context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                if (isSilent || !z || noSdcardListener == null) {
                    setStorageAvailable(false);

                } else {
                    setStorageAvailable(false);
                    noSdcardListener.showNoPermissionDialog();
                }
                return;
            } else if (!StorageUtil.isStorageAvailable()) {
                setStorageAvailable(false);
                if (isSilent || !z || noSdcardListener == null) {
                    return;
                } else {
                    noSdcardListener.showNoSdcardDialog();
                    return;
                }
            } else {
                setStorageAvailable(true);
            }
        }

        gridAdapter.switchCategory(this.currentGroupId, getCurrentGroup().getSelectedCategory(),
            forceReload, isSilent, update);
    }

    /**
     * Starts the GIF in each visible child whose text carries exactly one GifSpan, and invalidates
     * that child so the animation is drawn.
     */
    private void animateGifs() {
        ViewGroup gridView = getCurrentGroup().getGridView();
        for (int i = 0; i < gridView.getChildCount(); i++) {
            View view = gridView.getChildAt(i);
            if ((view instanceof TextView)) {
                CharSequence text = ((TextView) view).getText();
                if ((text instanceof Spanned)) {
                    GifSpan[] gifSpanArr = (GifSpan[]) ((Spanned) text)
                        .getSpans(0, text.length(), GifSpan.class);
                    if (gifSpanArr != null && 1 == gifSpanArr.length) {
                        gifSpanArr[0].start();
                        view.invalidate();
                    }
                }
            }
        }
    }

    /**
     * arg1 0 tells the handler to begin repeating and arg1 1 tells it to stop. Both go through the
     * handler's message queue, so they are handled in the order they were sent.
     */
    private void startRepeatDelete() {
        Message message = new Message();
        message.arg1 = 0;
        this.deleteHandler.sendMessage(message);
    }

    private void stopRepeatDelete() {
        Message message = new Message();
        message.arg1 = 1;
        this.deleteHandler.sendMessage(message);
    }

    /**
     * Resizes every button in the current group's bar to the shared icon width and highlights the
     * selected one. param is the group whose bar was meant to change, and the bar is scrolled to
     * show the selection only when that group is the current one.
     */
    private void updateCategoryButtons(final int param) {
        ViewGroup linearLayout = getCurrentGroup().getCategoryLayout();
        int i = getCurrentGroup().getSelectedCategory();
        int j;
        for (j = 0; j < linearLayout.getChildCount(); j++) {
            final View imageButton = linearLayout.getChildAt(j);
            // Padding is saved here and restored below because setting a background drawable can
            // replace the view's padding with the drawable's.
            int paddingTop = imageButton.getPaddingTop();
            int paddingBottom = imageButton.getPaddingBottom();
            int paddingLeft = imageButton.getPaddingLeft();
            int paddingRight = imageButton.getPaddingRight();
            imageButton.setLayoutParams(new LinearLayout.LayoutParams(
                    getCateogryIconWidth(), imageButton.getLayoutParams().height));

            imageButton.setBackgroundDrawable(ResourceManager.getDrawable(
                    "toolbar_button_background"));

            if (j == i) {
                imageButton.setBackgroundDrawable(
                    ResourceManager.getDrawable(
                        "toolbar_button_background_selected"));

                if (this.currentGroupId == param) {
                    // The scroll request is posted 100 ms later rather than run inline, so it
                    // happens after the new layout params are requested.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            categoryScrollView.requestChildRectangleOnScreen(imageButton,
                                new Rect(0, 0, imageButton.getWidth(), imageButton.getHeight()),
                                true);
                        }
                    }, 100L);
                }
            }
            imageButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    /**
     * Rebuilds a storage-backed group's category bar from loaded icons: button 0 is the fixed
     * first category and button k is store category k - 1. It then chooses the selected index and
     * either reloads the grid, defers the reload, or only redraws the buttons.
     */
    private void applyCategoryItems(DownloadableGroup downloadable,
                ArrayList<DecoreImageManager2.CategoryDrawable> items,
                boolean useStoredIndex, boolean refreshCurrent, boolean forceReload, boolean update) {

        int i = 0;
        ViewGroup viewGroup = downloadable.getCategoryLayout();
        // Every button except the first is removed, so repeated loads do not pile up duplicate
        // buttons.
        if (viewGroup.getChildCount() > 1) {
            viewGroup.removeViews(1, viewGroup.getChildCount() - 1);
        }

        if (viewGroup.getChildCount() > 0) {
            View imageButton = viewGroup.getChildAt(0);
            imageButton.setOnClickListener(PictogramsPanel.this.categoryClickListener);
            imageButton.setTag(Integer.valueOf(0));

            // Only group 2's first button gets the themed icon here; group 3's first button keeps
            // its layout icon.
            if (2 == downloadable.getGroupId()) {
                ((ImageButton) imageButton).setImageDrawable(
                    ResourceManager.getDrawable(PictogramsPanel.categoryIconNames[0]));
            }
        }

        for (; i < items.size(); i++) {
            DecoreImageManager2.CategoryDrawable categoryDrawable = items.get(i);
            DecoreImageManager2.Category category = categoryDrawable.category;
            Drawable drawable = categoryDrawable.icon;
            // Categories that the store reports as having an icon, or that came with no icon, use
            // the preset layout; others use the download layout.
            if (downloadable.getStore().hasIcon(category) || drawable == null) {
                LayoutInflater.from(PictogramsPanel.this.context).inflate(
                        R.layout.preset_category_item_layout, viewGroup);

            } else {
                LayoutInflater.from(PictogramsPanel.this.context).inflate(
                        R.layout.download_category_item_layout, viewGroup);
            }

            // The inflated button is the bar's last child, since inflate with a parent appends to
            // it.
            ImageButton imageButton = (ImageButton) viewGroup.getChildAt(viewGroup.getChildCount() - 1);
            if (drawable == null) {
                drawable = PictogramsPanel.this.context.getResources().getDrawable(
                        R.drawable.category_download);
            }

            imageButton.setImageDrawable(drawable);
            imageButton.setOnClickListener(PictogramsPanel.this.categoryClickListener);
            // Tags are offset by 1 because tag 0 belongs to the fixed first button.
            imageButton.setTag(Integer.valueOf(i + 1));
        }

        // The category count is the highest valid selection, since tag k maps to store index k -
        // 1. For example, with 5 categories, a restored selection of 8 is clamped to 5.
        i = downloadable.getStore().getCategoryCount();
        // The loaded flag is set only by onRestoreInstanceState and is consumed here once. Later
        // loads then fall through to the other branches.
        if (useStoredIndex && downloadable.isLoaded()) {
            if (downloadable.getSelectedCategory() > i) {
                downloadable.setSelectedCategory(i);
            }
            downloadable.setLoaded(false);

        } else if (update) {
            if (downloadable.getSelectedCategory() > i) {
                downloadable.setSelectedCategory(i);
            }

        } else {
            // With neither a restored nor an updating load, the selection is replaced by the value
            // PictogramManager.countGroupRecords returns for this group and category count.
            i = PictogramManager.countGroupRecords(
                    PictogramsPanel.this.context, downloadable.getGroupId(), i);
            downloadable.setSelectedCategory(i);
        }

        if (downloadable.getGroupId() == PictogramsPanel.this.currentGroupId && refreshCurrent) {
            // An update that arrives while paused only sets pendingRefresh; onResume performs the
            // reload later.
            if (update && !PictogramsPanel.this.resumed) {
                MailLog.logDebug(
                        "DecoreImageManager", "Delay to refresh current category");
                pendingRefresh = true;

            } else {
                setCurrentCategory(downloadable.getSelectedCategory());
                // On this path the load never shows dialogs, and it runs silently when the load
                // came from a store refresh.
                loadGroup(false, forceReload, update, true);
            }
        } else {
            updateCategoryButtons(downloadable.getGroupId());
        }
    }

    private void loadCategories(DownloadableGroup downloadable, boolean useStoredIndex,
                boolean refreshCurrent, boolean forceReload) {
        loadCategoriesAsync(downloadable, useStoredIndex, refreshCurrent, forceReload, false);
    }

    /**
     * Loads the store's category icons on the thread pool, sized to the icon width and the
     * category bar's height, then applies them on the main thread.
     */
    private void loadCategoriesAsync(final DownloadableGroup downloadable,
                final boolean useStoredIndex, final boolean refreshCurrent,
                final boolean forceReload, final boolean update) {
        new AsyncTask<Void, Void, ArrayList<DecoreImageManager2.CategoryDrawable>>() {
            @Override
            protected ArrayList<DecoreImageManager2.CategoryDrawable> doInBackground(Void... voidArr) {
                return downloadable.getStore().loadIconItems(PictogramsPanel.this, 
                        PictogramsPanel.this.getCateogryIconWidth(),
                        PictogramsPanel.this.categoryScrollView.getLayoutParams().height);
            }

            @Override
            protected void onPostExecute(ArrayList<DecoreImageManager2.CategoryDrawable> items) {
                // A panel released while the load was running ignores the result, so views are not
                // changed after release.
                if (!PictogramsPanel.this.released) {
                    PictogramsPanel.this.applyCategoryItems(
                            downloadable, items, useStoredIndex, refreshCurrent, forceReload, update);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Picks the storage message. Without permission, the text depends on whether the listener says
     * the permission can still be requested; with no listener, the never-ask text is used.
     */
    private void updateNoSdcardMessage() {
        TextView imageButton;
        int kid;
        if (PermissionUtil.hasPermission(
                    this.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            imageButton = this.noSdcardView;
            kid = R.string.no_sdcard;

        } else {
            imageButton = this.noSdcardView;
            NoSdcardDialogListener listener = this.noSdcardListener;
            if (listener != null && listener.canRequestPermission()) {
                kid = R.string.no_storage_permission_for_deco;
            } else {
                kid = R.string.no_storage_permission_for_deco_never_ask;
            }
        }
        imageButton.setText(kid);
    }

    /**
     * Stores the item's icon id, text, current group and time through ContentHelper.update on the
     * recent pictograms URI.
     */
    private void recordRecentPictogram(HashMap<String, Object> hashMap) {
        int length;
        String content = (String) hashMap.get("text");
        Object obj = hashMap.get("icon");

        if (obj != null) {
            length = ((Integer) obj).intValue();
        } else {
            // A missing icon id is stored as 3, the same id the click handler treats as an
            // animated file.
            length = 3;
        }
        long currentTimeMillis = System.currentTimeMillis();

        ContentValues contentValues = new ContentValues(4);
        contentValues.put("icon_id", Integer.valueOf(length));
        contentValues.put("icon_text", content);
        contentValues.put("group_id", Integer.valueOf(currentGroupId));
        contentValues.put("last_used_time", Long.valueOf(currentTimeMillis));
        ContentResolver contentResolver = this.context.getContentResolver();
        ContentHelper.update(this.context, contentResolver, MailContract.RecentPictograms.contentUri, contentValues, null, null);
    }

    /**
     * Computed once per panel and reused for all category buttons and icon loads.
     */
    private int getCateogryIconWidth() {
        if (this.categoryIconWidth == 0) {
            // 1 / 6.5 of the shorter screen side
            this.categoryIconWidth = Math.round(
                MessageUtil.getMinScreenDimension(context) * 0.15384616F);
        }

        return this.categoryIconWidth;
    }

    /**
     * Mirrors the itemsPerRow values: tablet 12 in landscape or 7 otherwise, phone 10 in landscape
     * or 6 otherwise.
     */
    private int getCurrentGridColumnsNumber() {
        boolean z;
        if (2 == this.orientation) {
            z = true;
        } else {
            z = false;
        }

        if (MessageUtil.isTablet(this.context)) {
            if (z) {
                return 12;
            } else {
                return 7;
            }
        }

        if (z) {
            return 10;
        } else {
            return 6;
        }
    }

    @Override
    public void onScrollChanged() {
    }

    /**
     * A group whose categories come from a store. loaded marks a selection restored from saved
     * state that the next icon load must honour.
     */
    private class DownloadableGroup extends CategoryGroup {

        private boolean loaded;

        private DecoreImageManager2 store;

        private DecoreImageManager2.CategoryListener storeListener;

        /**
         * The listener is registered as soon as the group is built, so the store can start calling
         * back before the views are initialised.
         */
        public DownloadableGroup(int groupId, String str, DecoreImageManager2 store) {
            super(groupId, str);
            this.store = store;

            this.storeListener = new StoreListenerImpl(this);
            this.store.addListener(storeListener);
        }

        public DecoreImageManager2 getStore() {
            return this.store;
        }

        public boolean isLoaded() {
            return this.loaded;
        }

        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }

        public void unregisterStoreListener() {
            this.store.removeListener(storeListener);
        }
    }

    /**
     * Base group: an id, a display name, a selected category index and the group's category bar
     * and grid. Shared groups override the bar and selection accessors.
     */
    private class CategoryGroup {

        private final int groupId;
        private final String groupName;
        private int selectedCategory = 0;
        private LinearLayout categoryLayout;
        protected GridView gridView;

        public CategoryGroup(int id, String str) {
            this.groupId = id;
            this.groupName = str;
        }

        public LinearLayout getCategoryLayout() {
            return this.categoryLayout;
        }

        public int getSelectedCategory() {
            return this.selectedCategory;
        }

        public GridView getGridView() {
            return this.gridView;
        }

        public int getGroupId() {
            return this.groupId;
        }

        public String getGroupName() {
            return this.groupName;
        }

        public boolean belongsToGroup(int groupId) {
            return this.groupId == groupId;
        }

        public void setCategoryLayout(LinearLayout linearLayout) {
            this.categoryLayout = linearLayout;
        }

        public void setSelectedCategory(int i) {
            this.selectedCategory = i;
        }

        /**
         * Applies the themed selector when one exists and attaches the page indicator scroll
         * listener to the grid.
         */
        public void setupGrid(GridView gridView) {
            this.gridView = gridView;
            Drawable drawable = ResourceManager.getDrawable(
                        "pictogram_selector_background");
            if (drawable != null) {
                gridView.setSelector(drawable);
            }

            gridView.setOnScrollListener(new PageScrollListener());
        }
    }

    /**
     * Category button handler: the button's tag is the category index, and clicking the already
     * selected category does nothing.
     */
    private View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View button) {
            final int intValue = ((Integer) button.getTag()).intValue();

            if (PictogramsPanel.this.getCurrentGroup().getSelectedCategory() != intValue) {
                // The visible fixed grid returns to its first item before the new category loads.
                if (PictogramsPanel.this.commonGroup.getGridView().getVisibility() == View.VISIBLE) {
                    commonGroup.getGridView().setSelection(0);

                } else if (PictogramsPanel.this.sbmGroup.getGridView().getVisibility() == View.VISIBLE) {
                    sbmGroup.getGridView().setSelection(0);
                }

                // The switch is posted, so it runs after the selection reset above has been
                // applied.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The reload passes true, so a permission or no-storage dialog may be
                        // shown.
                        PictogramsPanel.this.setCurrentCategory(intValue);
                        PictogramsPanel.this.reloadCurrentGroup(true, false);
                    }
                });
            }
        }
    };

    /**
     * Restarts visible GIFs whenever the adapter reports a change, but only for groups 2 and 3.
     */
    private class GridRefreshListener implements PictogramsGalleryAdapter.GalleryChangeListener {
        @Override
        public void onChanged() {
            if (2 == currentGroupId || 3 == currentGroupId) {
                animateGifs();
            }
        }
    }

    private class PageScrollListener implements AbsListView.OnScrollListener {

        public PageScrollListener() {
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i2, int totalItemCount) {
            CharSequence text = pageNumberView.getText();
            String currentPage = String.valueOf(calculateCurrentPage(absListView, i))
                        + "/" + String.valueOf(calculatePageCount(totalItemCount));

            if (!currentPage.equals(text)) {
                pageNumberView.setText(currentPage);
                // When the text length changes, the parent is asked to lay out again on a later
                // frame, since the label's width may have changed.
                if (text == null || currentPage.length() != text.length()) {
                    pageNumberView.post(new Runnable() {
                        @Override
                        public void run() {
                            pageNumberView.getParent().requestLayout();
                        }
                    });
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            if (2 == scrollState) {
                if (2 == currentGroupId || 3 == currentGroupId) {
                    gridAdapter.setSuspended(false);
                }
                scrolling = true;

            } else if (scrollState == 0) {
                if (2 == currentGroupId || 3 == currentGroupId) {
                    gridAdapter.setSuspended(true);
                    animateGifs();
                }
                scrolling = false;
            }
        }
    }

    /**
     * Runs repeated deletion on the thread that created the panel. While repeating is true, one
     * deletion happens every 100 ms until the cursor reaches position 0.
     */
    private class RepeatDeleteHandler extends Handler {

        private RepeatDeleteTask repeatTask = new RepeatDeleteTask();

        private boolean repeating = false;

        private class RepeatDeleteTask implements Runnable {

            @Override
            public void run() {
                // The task also stops once the editor has been cleared by release.
                if (repeating && richTextEditor != null) {
                    deleteSelectedText();
                    if (richTextEditor.getSelectionStart() > 0) {
                        RepeatDeleteHandler.this.postDelayed(
                                RepeatDeleteHandler.this.repeatTask, 100L);
                    }
                }
            }
        }

        public RepeatDeleteHandler() {
        }

        @Override
        public void handleMessage(Message message) {
            // arg1 0 starts repeating after a first 100 ms delay; arg1 1 only clears the flag, and
            // any task still pending then does nothing.
            switch (message.arg1) {
            case 0:
                this.repeating = true;
                RepeatDeleteHandler.this.postDelayed(this.repeatTask, 100L);
                break;
            case 1:
                if (this.repeating) {
                    this.repeating = false;
                }
                break;
            }
        }
    }

    /**
     * Deletes the selection when there is one; otherwise it deletes the emoji just before the
     * cursor. At position 0 nothing is deleted.
     */
    private void deleteSelectedText() {
        Editable editableText = this.richTextEditor.getEditableText();
        if (editableText == null) {
            return;
        }

        int selectStart = this.richTextEditor.getSelectionStart();
        int selectEnd = this.richTextEditor.getSelectionEnd();
        if (selectStart != selectEnd) {
            // The selection can run backwards, so the ends are ordered first. For example, start 7
            // and end 3 deletes the range 3 to 7.
            editableText.delete(Math.min(selectStart, selectEnd), Math.max(selectStart, selectEnd));

        } else if (selectStart > 0) {
            MessageUtil.deleteEmojiBeforeCursor(editableText, selectStart);
        }
    }

    public boolean isReleased() {
        return this.released;
    }

    public boolean isNeedShow() {
        return this.needShow;
    }

    /**
     * Detaches both store listeners, cancels the adapter's tasks, stops repeated deletion and
     * drops the editor. When z is true it also clears the pictogram and deco caches. Afterwards,
     * icon loads still in flight are ignored.
     */
    public void release(boolean z) {
        myGroup.unregisterStoreListener();
        decoGroup.unregisterStoreListener();

        gridAdapter.cancelPictogramTasks();
        gridAdapter.cancelDecoTasks();

        if (z) {
            PictogramManager.clearMyPictogramCache();
            PictogramManager.clearDecoCache();
        }
        stopRepeatDelete();
        this.richTextEditor = null;
        this.released = true;
    }

    /**
     * Resuming performs any reload that a store refresh deferred while the panel was paused,
     * silently and without dialogs.
     */
    public void onResume() {
        this.resumed = true;
        if (this.pendingRefresh) {
            MailLog.logDebug(
                    "DecoreImageManager", "Refresh current category when resume");
            this.pendingRefresh = false;
            setCurrentCategory(getCurrentGroup().getSelectedCategory());
            loadGroup(false, false, true, false);
        }
    }

    public void onPause() {
        this.resumed = false;
    }

    /**
     * Resetting group 1 also resets group 0, since they share one selection.
     */
    public void resetGroupSelection() {
        for (CategoryGroup group : groups) {
            group.setSelectedCategory(0);
        }
    }

    /**
     * Shows group 2's or group 3's grid only when it is the current group and flag is true. The
     * no-storage message is shown exactly when flag is false. Groups 0 and 1's grids are left as
     * they are.
     */
    public void setStorageAvailable(boolean flag) {
        boolean z = true;
        int i;

        GridView gridView = this.myGroup.getGridView();
        if (this.currentGroupId != this.myGroup.getGroupId() || !flag) {
            z = false;
        }

        gridView.setVisibility(z ? View.VISIBLE : View.GONE);
        gridView = this.decoGroup.getGridView();
        z = true;
        if (this.currentGroupId != this.decoGroup.getGroupId()
                    || !flag) {
            z = false;
        }
        gridView.setVisibility(z ? View.VISIBLE : View.GONE);

        TextView textView = this.noSdcardView;
        if (flag) {
            // The message shows exactly when storage is unavailable.
            i = View.GONE;
        } else {
            i = View.VISIBLE;
        }

        textView.setVisibility(i);
        if (!flag) {
            updateNoSdcardMessage();
        }
    }

    public void disableStorage() {
        setStorageAvailable(false);
    }

    /**
     * When storage is available, the adapter's items are cleared before the grids are shown again.
     * Otherwise the grids are hidden and the no-storage dialog is requested.
     */
    public void refreshStorageState() {
        if (StorageUtil.isStorageAvailable()) {
            gridAdapter.clearItems();
            setStorageAvailable(true);
        } else {
            setStorageAvailable(false);
            if (this.noSdcardListener != null) {
                this.noSdcardListener.showNoSdcardDialog();
            }
        }
    }

    public int getCurrentGroupId() {
        return this.currentGroupId;
    }

    public RichTextEditor getRichTextEditor() {
        return this.richTextEditor;
    }

    @Override
    protected void onFinishInflate() {
        // Initialisation order matters: initViews assigns the grids and the label,
        // initCategoryButtons needs the bars and starts icon loads, and initGrids attaches the
        // adapter to the assigned grids.
        super.onFinishInflate();
        this.initViews();
        this.initCategoryButtons();
        this.initGrids();
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        // On a layout change, scrollOffset becomes the category bar's content width minus its
        // visible width, floored at 0. For example, 500 px of buttons in a 320 px bar gives 180.
        if (z) {
            this.scrollOffset = 0;
            for (int i5 = 0; i5 < this.categoryScrollView.getChildCount(); i5++) {
                this.scrollOffset += this.categoryScrollView.getChildAt(i5).getWidth();
            }
            this.scrollOffset -= this.categoryScrollView.getWidth();
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
            onScrollChanged();
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        // Restores the group id and each group's selection, then marks the storage-backed groups
        // so their next icon load keeps the restored selection.
        SavedState savedState = (SavedState) parcelable;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.currentGroupId = savedState.groupId;

        // The array is indexed in the same order as groups; slots 0 and 1 both hold group 0's
        // shared selection.
        for (int i = 0; i < groups.size(); i++) {
            CategoryGroup group = groups.get(i);
            group.setSelectedCategory(savedState.categoryIds[i]);

            if (group instanceof DownloadableGroup) {
                ((DownloadableGroup) group).setLoaded(true);
            }
        }

        setCurrentGroup(this.currentGroupId, false);
        updateNoSdcardMessage();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable onSaveInstanceState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(onSaveInstanceState);
        savedState.groupId = this.currentGroupId;
        savedState.categoryIds = new int[groups.size()];

        for (int i = 0; i < groups.size(); i++) {
            CategoryGroup group = groups.get(i);
            savedState.categoryIds[i] = group.getSelectedCategory();
        }
        gridAdapter.persistItems();
        return savedState;
    }

    /**
     * Switches the visible grid, category bar and frame to group i, ignoring ids outside 0 to 3.
     * When z is true, the category bar is scrolled to its start and a storage-backed group with
     * selection 0 picks its category from PictogramManager.countGroupRecords. The category is then
     * applied and the group reloaded.
     */
    public void setCurrentGroup(int i, boolean z) {
        if (1 != i && 0 != i
                    && 2 != i
                    && 3 != i) {
            return;
        } else {
            int oldSelected = this.groups.get(i).getSelectedCategory();
            if (2 == i || 3 == i) {
                this.decoImageFrame.setVisibility(View.VISIBLE);
            } else {
                this.decoImageFrame.setVisibility(View.GONE);
            }

            // Group 0's bar is shared with group 1. Its visibility is set once for each of them,
            // and group 1's later result is the one that sticks, so the bar shows for both ids.
            for (CategoryGroup group : groups) {
                group.getGridView().setVisibility(i == group.getGroupId() ? View.VISIBLE : View.GONE);
                group.getCategoryLayout().setVisibility(group.belongsToGroup(i) ? View.VISIBLE : View.GONE);
            }

            this.currentGroupId = i;
            final CategoryGroup group = this.groups.get(i);
            if (z) {
                this.categoryScrollView.scrollTo(0, this.categoryScrollView.getScrollY());
                if (oldSelected == 0) {
                    if (group instanceof DownloadableGroup) {
                        int count = ((DownloadableGroup) group).getStore().getCategoryCount();
                        int categoryCount = PictogramManager.countGroupRecords(
                                   this.context, this.currentGroupId, count);
                        oldSelected = categoryCount;
                    }
                }
            }
            setCurrentCategory(oldSelected);
            reloadCurrentGroup(z, false);
        }
    }

    public void setNeedShow(boolean needShow) {
        this.needShow = needShow;
    }

    public void setOnEditListener(EditListener editListener) {
        this.editListener = editListener;
    }

    /**
     * With changeGroup, all selections reset to 0 before switching, so storage-backed groups take
     * their category from countGroupRecords inside setCurrentGroup.
     */
    public void setRichTextEditor(RichTextEditor richTextEditor, boolean changeGroup, int lastGroupId) {
        this.richTextEditor = richTextEditor;

        if (changeGroup) {
            this.currentGroupId = lastGroupId;
            resetGroupSelection();

            setCurrentGroup(currentGroupId, changeGroup);
        }
    }

    public void setShowNoSdcardDialogListener(NoSdcardDialogListener listener) {
        this.noSdcardListener = listener;
    }

    /**
     * Relies on the current group id being a valid index into groups.
     */
    private CategoryGroup getCurrentGroup() {
        return this.groups.get(this.currentGroupId);
    }

    /**
     * Selects a category in the current group and refreshes the label and buttons. Storage-backed
     * groups clamp only the upper end to the category count. Fixed groups ignore an out-of-range
     * index and keep their previous selection. The label reads "[ group ]  category".
     */
    private void setCurrentCategory(int index) {
        CategoryGroup group = getCurrentGroup();
        String categoryName;

        if ((group instanceof DownloadableGroup)) {
            DecoreImageManager2 store = ((DownloadableGroup) group).getStore();
            int categoryCount = store.getCategoryCount();
            if (index > categoryCount) {
                index = categoryCount;
            }

            group.setSelectedCategory(index);
            if (0 == index) {
                categoryName = this.categoryNames[0];

            } else {
                // Index k names store category k - 1, since 0 is the fixed first category.
                categoryName = store.getCategoryName(index - 1);
            }

        } else {
            if (index >= 0 && index < this.categoryNames.length) {
                group.setSelectedCategory(index);
            }
            categoryName = this.categoryNames[group.getSelectedCategory()];
        }

        this.categoryNameView.setText("[ " + group.getGroupName() + " ]  " + categoryName);
        // Groups 2 and 3 show "1/1" while their grid cannot load, because no grid scrolling
        // updates the indicator then.
        if (2 == this.currentGroupId || 3 == this.currentGroupId) {
            if (!PermissionUtil.hasPermission(
                        context, "android.permission.WRITE_EXTERNAL_STORAGE")
                        || !StorageUtil.isStorageAvailable()) {
                if (!"1/1".equals(pageNumberView.getText())) {
                    pageNumberView.setText("1/1");
                }
            }
        }
        updateCategoryButtons(currentGroupId);
    }

    /**
     * Forwards the category bar and selection to its parent group, but keeps its own id, name and
     * grid. belongsToGroup matches either id, so the shared bar shows for both groups.
     */
    private class SharedGroup extends CategoryGroup {

        CategoryGroup sharedParent;
        public SharedGroup(int id, String str, CategoryGroup categoryGroup) {
            super(id, str);
            this.sharedParent = categoryGroup;
        }

        @Override
        public LinearLayout getCategoryLayout() {
            return this.sharedParent.getCategoryLayout();
        }

        @Override
        public int getSelectedCategory() {
            return this.sharedParent.getSelectedCategory();
        }

        @Override
        public boolean belongsToGroup(int groupId) {
            boolean belongsToGroup = super.belongsToGroup(groupId);
            if (!belongsToGroup) {
                belongsToGroup = this.sharedParent.belongsToGroup(groupId);
            }
            return belongsToGroup;
        }

        @Override
        public void setCategoryLayout(LinearLayout linearLayout) {
            this.sharedParent.setCategoryLayout(linearLayout);
        }

        @Override
        public void setSelectedCategory(int i) {
            this.sharedParent.setSelectedCategory(i);
        }
    }

    /**
     * Connects store events to one group. A category change reloads the icons and recomputes the
     * selection, with forceReload taken from the event. A finished refresh reloads with the stored
     * selection clamped, and is deferred while paused.
     */
    private class StoreListenerImpl implements DecoreImageManager2.CategoryListener {

        DownloadableGroup owner;

        public StoreListenerImpl(DownloadableGroup downloadableGroup) {
            this.owner = downloadableGroup;
        }

        @Override
        public void onCategoriesChanged(boolean arg) {
            loadCategories(this.owner, false, true, arg);
        }

        @Override
        public void onRefreshFinished() {
            loadCategoriesAsync(this.owner, true, true, false, true);
        }
    }

    /**
     * Parcel layout: the superclass state, then the group id, then the array length, then the
     * array itself. The reading constructor must consume the fields in exactly this order.
     */
    private static class SavedState extends BaseSavedState {

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int count) {
                return new SavedState[count];
            }
        };

        int groupId;

        int[] categoryIds;

        SavedState(Parcelable bundle) {
            super(bundle);
        }

        private SavedState(Parcel parcel) {
            super(parcel);
            this.groupId = parcel.readInt();

            // The length is written separately so that an array of the right size exists before
            // readIntArray fills it.
            int length = parcel.readInt();
            categoryIds = new int[length];
            parcel.readIntArray(this.categoryIds);
        }

        public String toString() {
            return "PictogramsPanel.SavedState{"
                       + Integer.toHexString(System.identityHashCode(this))
                       + " mCurrentGroupId="
                       + this.groupId + " mCurrentCategoryIds=" + this.categoryIds + "}";
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.groupId);
            parcel.writeInt(this.categoryIds.length);
            parcel.writeIntArray(this.categoryIds);
        }
    }
}
