/*
 * Lets the user pick a font scale from list rows built from two parallel resource arrays, and
 * writes the chosen scale string to "pref_key_font_scale" when OK is pressed. The pending choice
 * is kept as selectedIndex in a retained, view-less fragment so it survives recreation. onCreate
 * seeds it from the stored preference, the first onResume reconciles it, and the radio buttons and
 * row clicks update it. The preview text is sized as the chosen scale times
 * MessageUtil.getEditTextSize.
 */
package jp.norvemex.mb.mail.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import mail.util.MessageUtil;

public class FontSizeSettingActivity extends CustomTitleActivity {
    private ListView listView;

    private FontSizeAdapter adapter;

    /**
     * The two arrays are used by the same index: the row label at i goes with the scale string at
     * i. The row count comes from scaleValues, so sizeLabels must be at least that long.
     */
    private CharSequence sizeLabels[], scaleValues[];

    private TextView previewView;

    /**
     * Holds the pending selectedIndex across configuration changes; it is read by the adapter, the
     * click listener and clickOk.
     */
    RetainedFragment retainedFragment;

    private SharedPreferences preferences;

    /**
     * Becomes true when the fragment was found again or after the first onResume, which stops
     * later onResume calls from overwriting a pending, unsaved choice.
     */
    boolean restoredFromState;

    /**
     * Compares numerically, so a stored "1" matches "1.0". Entries that fail to parse are skipped,
     * and with no match the index is 0. For example, stored "1.2" against {"0.8","1.0","1.2"}
     * gives 2. If the stored value itself does not parse, every comparison throws and the result
     * is 0.
     */
    private int findCurrentScaleIndex() {
        String value = preferences.getString("pref_key_font_scale", "1");
        for (int i = 0; i < scaleValues.length; i++) {
            try {
                if (Float.valueOf(value).floatValue() == Float.valueOf(scaleValues[i].toString()).floatValue()) {
                    return i;
                }
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    @Override
    protected CharSequence getAppTitle() {
        return getString(R.string.dialog_font_size_title);
    }

    @Override
    protected View createContentView() {
        return LayoutInflater.from(this).inflate(R.layout.font_size_setting, null);
    }

    @Override
    protected void setupTitle() {
        super.setupTitle();
        final ActionBar actionBar = getActionBar();
        // NOTE: no tab navigation.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // NOTE: Up icon, Home icon and title
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Override
    protected void onHomePressed() {
        finish();
    }

    /** Setup views in this activity. */
    @Override
    protected void setupViews() {
        findViewById(R.id.btn_cancel).setBackgroundDrawable(
                ResourceManager.getDrawable("btn_tool_bar_background"));
        findViewById(R.id.btn_ok).setBackgroundDrawable(
                ResourceManager.getDrawable("btn_tool_bar_background"));
    }

    /** Setup listeners for this activity. */
    @Override
    protected void setupListeners() {
    }

    public void clickCancel(View view) {
        finish();
    }

    public void clickOk(View view) {
        SharedPreferences.Editor editor = preferences.edit();
        // The value saved is the scale string itself, not the index, which is why
        // findCurrentScaleIndex compares values.
        editor.putString("pref_key_font_scale",
                (String) scaleValues[retainedFragment.selectedIndex]);
        editor.commit();
        finish();
    }

    /** Called when the activity is starting *. */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        sizeLabels = getResources().getStringArray(R.array.select_font_size_items);

        scaleValues = getResources().getStringArray(R.array.select_font_scale_values);

        listView = (ListView) findViewById(android.R.id.list);
        Integer color = ResourceManager.getColor("preference_setting_background");
        if (color != null)
            listView.setBackgroundColor(color);

        previewView = (TextView) findViewById(R.id.preview);

        adapter = new FontSizeAdapter();

        FragmentManager fm = getFragmentManager();
        // Check to see if we have retained the worker fragment.
        retainedFragment = (RetainedFragment) fm.findFragmentByTag("state");

        // If not retained (or first time running), we need to create it.
        if (retainedFragment == null) {
            retainedFragment = new RetainedFragment();
            // commit() is asynchronous, but selectedIndex is set directly on this instance below,
            // so nothing waits for the transaction.
            fm.beginTransaction().add(retainedFragment, "state").commit();
        } else {
            restoredFromState = true;
        }

        // The value is -1 only for a newly created fragment; a retained one keeps the user's
        // unsaved pick.
        if (retainedFragment.selectedIndex == -1)
            retainedFragment.selectedIndex = findCurrentScaleIndex();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new FontSizeItemClickListener());
        // Scrolls the list so the selected row is visible.
        listView.setSelection(retainedFragment.selectedIndex);
    }

    protected void onResume() {
        super.onResume();

        int current = findCurrentScaleIndex();
        // On a fresh start this runs once and normally finds the value just set in onCreate.
        // Because restoredFromState is set true right after, later resumes never replace the
        // pending choice with the stored one.
        if (!restoredFromState && retainedFragment.selectedIndex != current) {
            retainedFragment.selectedIndex = current;
            adapter.notifyDataSetChanged();
        }
        restoredFromState = true;
        // For example, scale 1.2 times a 40 px edit-text size gives 48 px.
        previewView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                Float.parseFloat(scaleValues[retainedFragment.selectedIndex].toString())
                        * MessageUtil.getEditTextSize(this));
    }

    private class FontSizeAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public FontSizeAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return scaleValues.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.font_size_list_item, null);
                // The selector drawable is applied only to newly inflated rows, and only when the
                // resource exists; recycled rows keep the one they already have.
                if (ResourceManager.getDrawable("font_size_list_item_selector", isSimpleMode()) != null)
                    view.setBackgroundDrawable(ResourceManager.getDrawable(
                            "font_size_list_item_selector", isSimpleMode()));
            }
            TextView textView = (TextView) view.findViewById(R.id.font_size_label);
            textView.setTextColor(ResourceManager.getColor("font_size_item_label_text_color",
                    isSimpleMode()));
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.font_size_radio_button);

            textView.setText(sizeLabels[position]);
            // Every label uses scaleValues[2] rather than its own row's scale, so all rows share
            // one size; this needs at least three scale values.
            textView
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, Float
                            .parseFloat(scaleValues[2].toString())
                            * MessageUtil.getTextSize2(FontSizeSettingActivity.this));
            // setChecked() will cause onCheckedChanged() to be called, so we
            // should
            // set null listener first.
            radioButton.setOnCheckedChangeListener(null);
            // Checking the radio while its listener is null avoids writing selectedIndex back from
            // this bind.
            radioButton.setChecked(retainedFragment.selectedIndex == position);
            // A user check stores this position and redraws the list, so every other row's radio
            // is unchecked in the next bind.
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        retainedFragment.selectedIndex = position;
                        FontSizeAdapter.this.notifyDataSetChanged();
                    }
                }
            });

            return view;
        }
    }

    private class FontSizeItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * Checking the row's radio runs its listener, which updates selectedIndex. The preview
         * changes only when the tapped row was not already selected.
         */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.font_size_radio_button);
            if (radioButton.isChecked() == false) {
                radioButton.setChecked(true);
                previewView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        Float.parseFloat(scaleValues[position].toString())
                                * MessageUtil.getEditTextSize(FontSizeSettingActivity.this));
            }
        }

    }

    /**
     * The class is public and static with an empty constructor so the framework can recreate it,
     * and setRetainInstance keeps the same instance across configuration changes.
     */
    public static class RetainedFragment extends Fragment {
        public int selectedIndex = -1;// non selected.

        public RetainedFragment() {
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // retain this fragment
            setRetainInstance(true);
        }
    }
}
