/*
 * Backs action-bar list navigation in which the chosen entry always sits at position 0. On each
 * selection, moveToTop rebuilds currentItems with that string first and the others in their
 * original order, and the bar is then reset to index 0. skipNextSelection and previousItems let a
 * caller pass over the action bar's first callback and bring back an earlier ordering.
 */
package jp.norvemex.mb.mail.ui;

import android.app.ActionBar;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import jp.norvemex.mb.mail.R;
import app.resources2.ResourceManager;

public class NavigationSpinnerAdapter extends ArrayAdapter<String> {
    public interface NavigationSelectionListener {
        public void onItemSelected(int position, long id);
    }

    private String[] items;
    private String[] currentItems;
    private boolean skipNextSelection = true;
    private NavigationSelectionListener selectionListener;
    private String[] previousItems;

    public NavigationSpinnerAdapter(Context context, String[] items, String theme) {
        this(context, "white".equals(theme) ? R.layout.white_spinner_dropdown_item : R.layout.spinner_dropdown_item, items);
    }

    public NavigationSpinnerAdapter(Context context, int resource, String[] items) {
        super(context, resource, items);
        this.items = items;
        // currentItems is a separate copy, so reordering it never changes the original items
        // array.
        currentItems = new String[items.length];
        System.arraycopy(items, 0, currentItems, 0, items.length);
    }

    /**
     * Returns the chosen entry's index in the original items. For example, with items [A,B,C] and
     * position 2, slot 0 becomes C, A and B fill slots 1 and 2, and 2 is returned. Slot 0 is
     * assigned before the loop refills the remaining slots.
     */
    private int moveToTop(int position) {
        int ret = 0;
        int index = 1;
        currentItems[0] = currentItems[position];
        for (String item : items) {
            if (item.equals(currentItems[0])) {
                ret = index - 1;
            } else {
               currentItems[index++] = item;
            }
        }
        return ret;
    }

    public int getCount() {
        return currentItems.length;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Position 0 repeats the entry already shown in the bar, so the dropdown shows a blank
        // view there. Passing null instead of convertView keeps a recycled blank view from
        // reaching the superclass.
        if (position == 0) {
            return new View(getContext());
        }
        View view = super.getDropDownView(position, null, parent);
        view.setBackgroundDrawable(ResourceManager.getDrawable("dropdown_spinner_background"));
        return view;
    }

    public void attachToActionBar(
            final ActionBar actionBar) {
        if (actionBar == null) {
            return;
        }
        actionBar.setListNavigationCallbacks(this, new ActionBar.OnNavigationListener() {
                public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                    // While skipping, a callback for id 0 with saved previousItems brings back
                    // that ordering if any slot differs; the saved array is cleared in either
                    // case.
                    if (skipNextSelection) {
                        if (0 == itemId && previousItems != null) {
                            for (int i = 0; i < currentItems.length; i++) {
                                if (!currentItems[i].equals(previousItems[i])) {
                                    currentItems = previousItems;
                                    notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                        previousItems = null;
                    }
                    // After the first real selection, id 0 is the entry already on top, so
                    // choosing it again does nothing.
                    if (0 == itemId && !skipNextSelection) {
                        return true;
                    }
                    // The bar is reset to 0, because the chosen item now occupies that slot; the
                    // listener gets its index in the original items.
                    int selectedPosition = moveToTop(itemPosition);
                    skipNextSelection = false;
                    actionBar.setSelectedNavigationItem(0);
                    if (selectionListener != null) {
                        selectionListener.onItemSelected(selectedPosition, itemId);
                    }
                    return true;
                }
            });
    }

    public String getItem(int position) {
        return currentItems[position];
    }

    public String[] getCurrentItems() {
        return currentItems;
    }

    public void setSkipNextSelection(boolean skipNextSelection) {
        this.skipNextSelection = skipNextSelection;
    }

    public void setSelectionListener(NavigationSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setPreviousItems(String[] items) {
        previousItems = items;
    }

}
