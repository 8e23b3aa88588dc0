/*
 * Lets the user build a run of pictograms in a small rich-text field and hand it back to the
 * calling screen. Two tabs pick a group: the common tab sets groupId 1 and the sbm tab sets
 * groupId 0. A strip of category icons picks a category, and both choices feed one gallery adapter
 * that the two grids share, through refreshGrid. Tapping a grid cell inserts that item's text at
 * the cursor and stores it as a recent pictogram through the content provider. The delete button
 * removes the emoji before the cursor, the insert button returns the whole body text as the
 * activity result, and group and category survive recreation through the saved instance state.
 */
package jp.norvemex.mb.mail.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.HashMap;

import app.database.ContentHelper;
import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.html.RichTextEditor;
import jp.norvemex.mb.mail.provider.MailContract;
import mail.util.MessageUtil;

public class InsertPictogramsActivity extends CustomTitleActivity {
    /**
     * Selected group: 0 for the sbm tab and 1 for the common tab. Starts at 0 unless onCreate
     * restores it from saved state.
     */
    private int groupId = 0;
    /**
     * Index of the shown category. The same number indexes categoryNames and is the position and
     * item id in the category strip.
     */
    private int categoryId = 0;
    /**
     * Set once in setupGrids and applied to both grids.
     */
    private int columnCount;
    private TabHost tabHost;
    private PictogramsGalleryAdapter pictogramAdapter;
    private RichTextEditor messageBody;
    /**
     * Holds the single PictogramInputFilter applied to the body, which grid taps switch off around
     * each insert.
     */
    private InputFilter[] filters;
    private TextView categoryNameView;
    private GridView commonGrid;
    private GridView sbmGrid;
    /**
     * Loaded in onCreate. It needs an entry for every category id the strip or PictogramManager
     * can produce, because setCategory indexes it directly.
     */
    private String[] categoryNames;
    private CategoryAdapter categoryAdapter;

    /**
     * Fires only on later tab switches. It is attached after setupTabs makes its initial
     * setCurrentTab call, so it cannot reach categoryAdapter before setupCategoryTabs creates it.
     */
    private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        public void onTabChanged(String tabId) {
            if ("sbm_pictograms".equals(tabId)) {
                groupId = 0;
            } else if ("common_pictograms".equals(tabId)) {
                groupId = 1;
            }

            // Passes the group id, not the category id. The adapter redraws only when this value
            // changes.
            categoryAdapter.setSelectedCategory(groupId);

            // This local shadows the field, and setCategory writes the field. A current category
            // of 0 is replaced by PictogramManager's count for the new group. Any other category
            // is kept, so switching tabs while on category 3 stays on category 3.
            int categoryId = InsertPictogramsActivity.this.categoryId == 0 ?
                    PictogramManager.countGroupRecords(getApplicationContext(), groupId, 0) :
                    InsertPictogramsActivity.this.categoryId;
            setCategory(categoryId);
            refreshGrid();
        }
    };

    /**
     * If the resource manager has no selector drawable, the grid's default selector is kept.
     */
    private void setupCategoryTabs() {
        GridView categoryTabs = (GridView) findViewById(R.id.category_tabs);

        Drawable background = ResourceManager.getDrawable("pictogram_selector_background");
        if (background != null) categoryTabs.setSelector(background);

        categoryAdapter = new CategoryAdapter(this, isSimpleMode(), groupId);
        categoryTabs.setAdapter(categoryAdapter);

        categoryTabs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the category already shown does nothing. The item id equals the strip
                // position (see CategoryAdapter.getItemId), so it is used directly as the category
                // index.
                if (id != categoryId) {
                    scrollToTop();
                    setCategory((int)id);
                    refreshGrid();
                }
            }
        });
    }

    private void setupGrids() {

        if (!isSimpleMode()) {
            boolean landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            // The column count is fixed by device and orientation: a phone shows 6 columns in
            // portrait and 10 in landscape, a tablet 7 and 12.
            columnCount = MessageUtil.isTablet(this) ? (landscape ? 12 : 7) : (landscape ? 10 : 6);

        } else {
            // Simple mode fits as many 60dp cells as the screen width allows, rounding down. A
            // 1080 px screen at density 3.0 gives 180 px cells and 6 columns.
            int cellWidth = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            columnCount = MessageUtil.getScreenWidth(this) / cellWidth;
        }

        pictogramAdapter = new PictogramsGalleryAdapter(this, groupId, categoryId,
                isSimpleMode());

        // Both grids get the same adapter, so one switchCategory call reloads whichever tab is
        // showing.
        final int gridIDs[] = { R.id.common_pictogram_grid, R.id.sbm_pictogram_grid };

        for (int gridID : gridIDs) {
            GridView grid = (GridView) findViewById(gridID);
            grid.setNumColumns(columnCount);
            grid.setAdapter(pictogramAdapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                @SuppressWarnings("unchecked")
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // With no editable text the tap is ignored and no recent entry is written.
                    Editable editable = messageBody.getEditableText();
                    if (editable == null) {
                        return;
                    }
                    messageBody.requestFocus();

                    // Adapter items are maps that hold the inserted "text". recordRecentPictogram
                    // also reads an optional "icon" from the same map.
                    HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
                    String text = (String) item.get("text");

                    // The text goes in at the selection start, so a selected range is kept and the
                    // pictogram lands before it.
                    int start = messageBody.getSelectionStart();

                    // The filter is switched off while the picked pictogram is inserted.
                    PictogramInputFilter.getInstance(InsertPictogramsActivity.this).setEnabled(false);
                    editable.insert(start, text);
                    // Switched back on straight away, so typed input passes through the filter
                    // again.
                    PictogramInputFilter.getInstance(InsertPictogramsActivity.this).setEnabled(true);

                    // Runs only after the insert, so only taps that changed the body reach the
                    // recents table.
                    recordRecentPictogram(item);
                }
            });
        }
    }

    /**
     * Tab 0 holds the common grid and tab 1 the sbm grid, which is the reverse of their group ids.
     */
    private void setupTabs() {
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();

        LayoutInflater inflater = LayoutInflater.from(this);

        // The grid layout is inflated straight into the tab content container, and its two grids
        // become the tab contents by id.
        View view = inflater.inflate(R.layout.pictograms_grid,
                tabHost.getTabContentView(), true);

        commonGrid = ((GridView) view.findViewById(R.id.common_pictogram_grid));

        Drawable background = ResourceManager.getDrawable("pictogram_selector_background");
        if (background != null) commonGrid.setSelector(background);

        sbmGrid = ((GridView) view.findViewById(R.id.sbm_pictogram_grid));

        Drawable background1 = ResourceManager.getDrawable("pictogram_selector_background");
        if (background1 != null) sbmGrid.setSelector(background1);

        // setup tabs
        View indicator = inflater.inflate(R.layout.common_pictogram_tab_indicator, null);
        ((TextView) indicator.findViewById(R.id.common_indicator))
                .setTextColor(ResourceManager.getColorStateList("pictogram_tab_indicator_text", isSimpleMode()));
        indicator.setBackgroundDrawable(ResourceManager.getDrawable("tab_indicator", isSimpleMode()));

        tabHost.addTab(tabHost.newTabSpec("common_pictograms")
                .setIndicator(indicator)
                .setContent(R.id.common_pictogram_grid));

        indicator = inflater.inflate(R.layout.sbm_pictogram_tab_indicator, null);
        ((TextView) indicator.findViewById(R.id.common_indicator))
                .setTextColor(ResourceManager.getColorStateList("pictogram_tab_indicator_text", isSimpleMode()));
        indicator.setBackgroundDrawable(ResourceManager.getDrawable("tab_indicator", isSimpleMode()));

        tabHost.addTab(tabHost.newTabSpec("sbm_pictograms")
                .setIndicator(indicator)
                .setContent(R.id.sbm_pictogram_grid));

        view.findViewById(R.id.deco_image_frame).setVisibility(View.GONE);

        // groupId 1 selects the common tab at index 0 and groupId 0 selects the sbm tab at index
        // 1. Any other value leaves whichever tab the host selected when the tabs were added.
        if (groupId == 1) {
            tabHost.setCurrentTab(0);
        } else if (groupId == 0) {
            tabHost.setCurrentTab(1);
        }
        tabHost.setOnTabChangedListener(tabChangeListener);
    }

    /**
     * Called on tab switch, on category click and on every resume.
     */
    private void refreshGrid() {
        pictogramAdapter.switchCategory(groupId, categoryId, false, false, false);
    }

    /**
     * Only the visible grid scrolls, and the common grid is checked first. If neither grid is
     * visible, nothing happens.
     */
    private void scrollToTop() {
        GridView grid = null;
        if (commonGrid.getVisibility() == View.VISIBLE) {
            grid = commonGrid;
        } else {
            if (sbmGrid.getVisibility() == View.VISIBLE) {
                grid = sbmGrid;
            } else {
                return;
            }
        }
        grid.smoothScrollToPosition(0);
    }

    /**
     * Keeps the field and the name label in step. categoryId must be a valid index into
     * categoryNames, or the lookup throws.
     */
    private void setCategory(int categoryId) {
        this.categoryId = categoryId;
        categoryNameView.setText(categoryNames[categoryId]);
    }

    /**
     * Gives the message body and the insert/delete buttons the taller
     * of the measured heights of an edit text and a button.
     */
    private void adjustButtonHeights() {
        // A detached EditText given the body's pixel text size stands in for the body's natural
        // height.
        EditText text = new EditText(this);
        text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageBody.getTextSize());
        text.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button button = new Button(this);
        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int height = text.getMeasuredHeight();
        if (button.getMeasuredHeight() > height) {
            height = button.getMeasuredHeight();
        }
        // Min and max are set to the same value, so the body stays at this height and does not
        // grow as pictograms are added.
        messageBody.setMinimumHeight(height);
        messageBody.setMaxHeight(height);

        findViewById(R.id.btn_insert).setMinimumHeight(height);
        findViewById(R.id.btn_delete).setMinimumHeight(height);
    }

    private void recordRecentPictogram(HashMap<String, Object> itemInfo) {
        String text = (String)itemInfo.get("text");
        Object iconObj = itemInfo.get("icon");
        // When present, "icon" must be an Integer, or the cast throws ClassCastException.
        int iconId = (iconObj != null) ? ((Integer)iconObj).intValue() : 3; // fallback when the item has no icon

        long now = System.currentTimeMillis();

        // The row pairs the text with the current groupId and the tap time in milliseconds. It
        // goes through ContentHelper.insertOrUpdate with no selection.
        ContentValues values = new ContentValues(4);
        values.put("icon_id", iconId);
        values.put("icon_text", text);
        values.put("group_id", groupId);
        values.put("last_used_time", now);

        ContentHelper.insertOrUpdate(this, getContentResolver(), MailContract.RecentPictograms.contentUri,
                values, null, null);
    }

    @Override
    protected CharSequence getAppTitle() {
        return getString(R.string.insert_pictograms_activity);
    }

    @Override
    protected View createContentView() {
        // Each layout must provide every id that setupViews, onCreate and the setup methods look
        // up.
        int resourceId = isSimpleMode() ? R.layout.insert_pictograms_layout_simple
                : R.layout.insert_pictograms_layout;

        return LayoutInflater.from(this).inflate(resourceId, null);
    }

    @Override
    protected void setupViews() {
        findViewById(R.id.insert_pictogram).setBackgroundDrawable(ResourceManager.getDrawable("list_background"));

        // Model 201K devices use the thread text field background and other devices the edit box
        // one, each looked up for the current mode.
        String bodyBackgroundKey = (MessageUtil.isModel201K()) ? "thread_textfield_background" :
            "editbox_without_vertical_line_background";

        Drawable bodyBackground = ResourceManager.getDrawable(bodyBackgroundKey, isSimpleMode());
        if (bodyBackground != null) findViewById(R.id.message_body).setBackgroundDrawable(bodyBackground);

        if (isSimpleMode()) {
            Drawable categoryTabBackground = ResourceManager.getDrawable("category_background", true);
            findViewById(R.id.category_tabs).setBackgroundDrawable(categoryTabBackground);
        } else {
            Drawable categoryTabBackground = ResourceManager.getDrawable("toolbar_background");
            findViewById(R.id.category_tabs).setBackgroundDrawable(categoryTabBackground);
        }

        // When a panel colour is defined, it replaces the list_background drawable set on the same
        // view above.
        Integer color = ResourceManager.getColor("pictogram_panel_background");
        if (color != null) {
            findViewById(R.id.insert_pictogram).setBackgroundColor(color);
        }

        color = ResourceManager.getColor("pictogram_panel_category_text");
        if (color != null) {
            ((TextView)findViewById(R.id.pictogram_category_name)).setTextColor(color);
        }

        // The three separators are recoloured together, and only when the colour exists.
        color = ResourceManager.getColor("insert_pictograms_separator_background_color");
        if (color != null) {
            findViewById(R.id.tab_grid_separator).setBackgroundColor(color);
            findViewById(R.id.tabhost_grid_separator).setBackgroundColor(color);
            findViewById(R.id.category_grid_separator).setBackgroundColor(color);
        }

        Drawable buttonBackground = ResourceManager.getDrawable("insert_pictogram_button_background");
        if (buttonBackground != null) {
            findViewById(R.id.btn_insert).setBackgroundDrawable(buttonBackground);
        }

        buttonBackground = ResourceManager.getDrawable("insert_pictogram_button_background");
        if (buttonBackground != null) {
            findViewById(R.id.btn_delete).setBackgroundDrawable(buttonBackground);
        }
    }

    @Override
    protected void setupListeners() {
        ((Button) findViewById(R.id.btn_insert))
        .setTextColor(ResourceManager.getColorStateList("insert_pictogram_button_text_color", isSimpleMode()));

        ((Button) findViewById(R.id.btn_delete))
        .setTextColor(ResourceManager.getColorStateList("insert_pictogram_button_text_color", isSimpleMode()));
    }


    /**
     * Removes the emoji that ends at the cursor through MessageUtil. A missing editable or an
     * empty body is left untouched. Keep the public method taking a View if a layout binds this by
     * name.
     */
    public void deletePictogram(View v) {
        Editable editable = messageBody.getEditableText();
        if (editable == null) {
            return;
        }
        messageBody.requestFocus();
        if (editable.length() > 0) {
            int start = messageBody.getSelectionStart();
            MessageUtil.deleteEmojiBeforeCursor(editable, start);
        }
    }

    /**
     * Returns the whole body as plain text under "pictogram_text" with RESULT_OK and closes the
     * screen. toString drops any spans the editor holds.
     */
    public void insertPictograms(View v) {
        Intent intent = new Intent();
        intent.putExtra("pictogram_text", messageBody.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field. The grid tap handler toggles the same filter through getInstance.
        filters = new InputFilter[] { PictogramInputFilter.getInstance(this) };

        messageBody = (RichTextEditor) findViewById(R.id.message_body);
        messageBody.setFilters(filters);

        Integer colorValue = ResourceManager.getColor("insert_pictogram_body_text_color");
        if (colorValue != null) {
            messageBody.setTextColor(colorValue);
        }

        // Must follow the messageBody lookup, since it reads the body's text size.
        adjustButtonHeights();

        categoryNames = getResources().getStringArray(R.array.pictogram_category_names);
        categoryNameView = (TextView) findViewById(R.id.pictogram_category_name);

        // Saved state restores both ids. On first launch the group stays 0 and the category comes
        // from PictogramManager's count for that group.
        int categoryId;
        if (savedInstanceState != null) {
            groupId = savedInstanceState.getInt("current_group_id");
            categoryId = savedInstanceState.getInt("current_category_id");
            this.categoryId = categoryId;
        } else {
            categoryId = PictogramManager.countGroupRecords(getApplicationContext(), groupId, 0);
        }
        setCategory(categoryId);

        // Order matters. setupTabs reads groupId, setupGrids builds the adapter from groupId and
        // categoryId, and setupCategoryTabs creates the adapter the tab listener later uses.
        setupTabs();
        setupGrids();
        setupCategoryTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the grid on every resume, including the first one after onCreate.
        refreshGrid();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones onCreate reads back. The simple-mode flag is saved as well.
        outState.putInt("current_category_id", categoryId);
        outState.putInt("current_group_id", groupId);
        outState.putBoolean("pref_key_simple_mode", isSimpleMode());
    }

    /**
     * Serves a fixed list of ten category icons. Position, item id and category index are the same
     * number, so the icon order must match categoryNames. Index 0 is the recent category.
     */
    static class CategoryAdapter extends BaseAdapter {
        final private Drawable[] categoryIcons;
        private Context context;
        private int selectedCategory;

        public CategoryAdapter(Context context, boolean isSimpleMode, int selectedCategory) {
            this.context = context;
            this.selectedCategory = selectedCategory;
            categoryIcons = new Drawable[] {
                    ResourceManager.getDrawable("category_recently", isSimpleMode),
                    ResourceManager.getDrawable("category_facial_expression", isSimpleMode),
                    ResourceManager.getDrawable("category_emotion", isSimpleMode),
                    ResourceManager.getDrawable("category_season_event", isSimpleMode),
                    ResourceManager.getDrawable("category_character", isSimpleMode),
                    ResourceManager.getDrawable("category_food", isSimpleMode),
                    ResourceManager.getDrawable("category_daily_life", isSimpleMode),
                    ResourceManager.getDrawable("category_tools", isSimpleMode),
                    ResourceManager.getDrawable("category_hobbies", isSimpleMode),
                    ResourceManager.getDrawable("category_symbols", isSimpleMode),
            };
        }

        void setSelectedCategory(int category) {
            // notifyDataSetChanged runs only when the value actually changes.
            if (category == selectedCategory) return;

            selectedCategory = category;
            notifyDataSetChanged();
        }

        public int getCount() {
            return categoryIcons.length;
        }

        public Object getItem(int position) {
            return categoryIcons[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView icon;
            // Reuses convertView when one is given. A null icon from the resource manager leaves
            // the image empty.
            if (convertView == null) {
                icon = (ImageView) LayoutInflater.from(context).inflate(R.layout.pictogram_category_item, parent, false);
            } else {
                icon = (ImageView) convertView;
            }

            icon.setImageDrawable(categoryIcons[position]);

            return icon;
        }

    }
}
