/*
 * Backs a list screen for managing decoration image categories, using a store supplied by the
 * subclass through createStore. Each row shows the category's display name and icon, plus two
 * buttons whose role depends on the mode. Normally, "move" starts move mode on that row. "Delete"
 * drops a category that did not come from the store from the working list, or passes it to the
 * delete listener if its files are still in use. In move mode only the moving row shows buttons,
 * and they swap it up or down. Edits stay in the working list until saveCategories writes them to
 * the store, while cancelMove and reloadCategories rebuild the list from it.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import mail.util.DecoreImageManager2;
import mail.util.DecoreImageManager2.Category;

public abstract class CategoryListAdapter extends BaseAdapter {

    public interface OnCategoryDeleteListener {
        void onCategoryDelete(Category category);
    }

    public interface MoveModeListener {
        void onMoveModeChanged(boolean inMoveMode);
        void onMovePositionChanged(int position);
    }

    private LayoutInflater inflater;
    private ArrayList<Category> categories;
    private OnCategoryDeleteListener deleteListener;
    private ListView listView;
    private MoveModeListener iconAdapter;
    private boolean moveMode;
    private int movingPosition;
    protected DecoreImageManager2 categoryStore;
    protected Context context;

    public CategoryListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        categories = new ArrayList<Category>();
        moveMode = false;
        movingPosition = -1;
        categoryStore = createStore(context);
    }

    /**
     * Called from the base constructor, so implementations cannot rely on the subclass's own
     * instance fields being set yet.
     */
    protected abstract DecoreImageManager2 createStore(Context context);

    /**
     * Exchanges the name, fromStore and path values instead of the list slots, so each Category
     * object stays at its index.
     */
    private void swapCategories(Category c1, Category c2) {
        String name = c1.name;
        boolean fromStore = c1.fromStore;
        String path = c1.path;

        c1.name = c2.name;
        c1.fromStore = c2.fromStore;
        c1.path = c2.path;

        c2.name = name;
        c2.fromStore = fromStore;
        c2.path = path;
    }

    private void moveDown(int position) {
        // The last row has nothing below it, so calls for it and for out-of-range positions are
        // ignored.
        if (position < 0 || position >= categories.size() - 1) {
            return;
        }

        // Only the row currently in move mode may move.
        if (movingPosition != position) {
            return;
        }

        Category c1 = categories.get(position);
        Category c2 = categories.get(position + 1);
        swapCategories(c1, c2);

        // The moving position follows the category, so moving down from row 2 makes 3 the moving
        // row.
        movingPosition++;
        if (iconAdapter != null) {
            iconAdapter.onMovePositionChanged(movingPosition);
        }
    }

    private void moveUp(int position) {
        // Row 0 has nothing above it, so it cannot move up.
        if (position <= 0 || position >= categories.size()) {
            return;
        }

        if (movingPosition != position) {
            return;
        }

        Category c1 = categories.get(position);
        Category c2 = categories.get(position - 1);
        swapCategories(c1, c2);

        movingPosition--;
        if (iconAdapter != null) {
            iconAdapter.onMovePositionChanged(movingPosition);
        }
    }

    private void loadIcon(ImageView icon, int position) {
        Category c = categories.get(position);
        Drawable d = categoryStore.getCategoryIcon(c, 
                icon.getMeasuredWidth(), icon.getMeasuredHeight(), true);

        // Padding is added only when a drawable came back although the store reports no icon of
        // the category's own. Otherwise it is reset to 0, which clears padding left on recycled
        // rows.
        int padding = (!categoryStore.hasIcon(c) && d != null) ? 
                context.getResources().getDimensionPixelSize(
                        R.dimen.deco_image_setting_icon_padding) : 0;
        icon.setPadding(padding, padding, padding, padding);
        // With no drawable at all, the download image is shown instead.
        if (d == null) {
            d = context.getResources().getDrawable(R.drawable.category_download);
        }
        icon.setImageDrawable(d);
    }

    private void bindLeftButton(Button left, final int position) {
        if (moveMode) {
            // In move mode every row except the moving one hides its left button.
            if (movingPosition != position) {
                left.setVisibility(View.GONE);
            } else {
                left.setVisibility(View.VISIBLE);
                left.setText(R.string.category_setting_up);
                // Row 0 cannot move up, so its button is disabled.
                boolean enabled = position > 0;
                left.setEnabled(enabled);
                left.setBackgroundDrawable(ResourceManager
                        .getDrawable("move_folder_button_background"));
            }
        } else {
            left.setVisibility(View.VISIBLE);
            left.setText(R.string.category_setting_move);
            left.setEnabled(true);
            left.setBackgroundDrawable(
                    ResourceManager.getDrawable("preference_btn_myemoji_change"));
        }

        // Hidden or disabled buttons get no new listener, since they cannot be clicked in that
        // state.
        if (left.getVisibility() == View.VISIBLE && left.isEnabled()) {
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (moveMode) {
                        moveUp(position);
                    } else {
                        if (position >= 0 && position < categories.size()) {
                            // Outside move mode, the button starts move mode on this row.
                            moveMode = true;
                            movingPosition = position;
                            if (iconAdapter != null) {
                                iconAdapter.onMoveModeChanged(true);
                                iconAdapter.onMovePositionChanged(movingPosition);
                            }
                        }
                    }
                    // Rebinds every row, so the other rows hide their buttons and the moving row
                    // shows up/down.
                    notifyDataSetChanged();
                }
            });
        }
    }

    private void bindRightButton(Button right, final int position) {
        if (moveMode) {
            if (movingPosition != position) {
                right.setVisibility(View.GONE);
            } else {
                right.setVisibility(View.VISIBLE);
                right.setText(R.string.category_setting_down);
                // The last row cannot move down, so its button is disabled.
                boolean enabled = position < categories.size() - 1;
                right.setEnabled(enabled);
                right.setBackgroundDrawable(ResourceManager
                        .getDrawable("move_folder_button_background"));
            }
        } else {
            right.setVisibility(View.VISIBLE);
            right.setText(R.string.category_setting_delete);
            // Categories that came from the store cannot be deleted.
            right.setEnabled(!categories.get(position).fromStore);
            right.setBackgroundDrawable(
                    ResourceManager.getDrawable("preference_btn_myemoji_change"));
        }

        if (right.getVisibility() == View.VISIBLE && right.isEnabled()) {
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (moveMode) {
                        moveDown(position);
                    } else {
                        if (position < 0 || position >= categories.size()) {
                            return;
                        }
                        // An unused category is dropped from the working list only, and the store
                        // is untouched until saveCategories. A category whose files are still
                        // valid goes to the delete listener, and the list stays as it is.
                        if (!isCategoryInUse(categories.get(position))) {
                            categories.remove(position);
                        } else {
                            if (deleteListener != null) {
                                deleteListener.onCategoryDelete(categories.get(position));
                            }
                            return;
                        }
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }

    public void reloadCategories() {
        if (moveMode) {
            // A stale moving position ends move mode, and cancelMove reloads the list in normal
            // mode.
            if (movingPosition < 0 || movingPosition >= categories.size()) {
                cancelMove();
                return;
            }
            ArrayList<Category> origCategories = categories;
            Category movingCategory = origCategories.get(movingPosition);
            ArrayList<Category> storedCategories = categoryStore.getCategoriesCopy();
            ArrayList<Category> newCategories = new ArrayList<Category>();
            int pos = -1;
            int p = -1;
            for (Category origCategory : origCategories) {
                // Kept categories stay in their on-screen order. pos counts only the kept entries,
                // so p ends as the moving category's new index.
                if (DecoreImageManager2.removeValidCategory(origCategory, storedCategories)) {
                    newCategories.add(origCategory);
                    pos++;
                    if (origCategory.equals(movingCategory)) {
                        p = pos;
                    }
                }
            }
            if (p == -1) {
                cancelMove();
                return; // moving category removed
            }

            // Entries left in the store's copy are appended after the kept ones.
            newCategories.addAll(storedCategories);
            // For example, with rows A, B and C, C moving (position 2) and B not kept, the new
            // list is A, C and the moving position becomes 1.
            movingPosition = p;
            categories = newCategories;
        } else {
            categories = categoryStore.getCategoriesCopy();
        }
        if (listView != null) {
            // notify again once the list view has handled the change
            listView.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so every bind resets the name, both buttons and the icon.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.decore_image_setting_list_item, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.category_name);
        name.setText(categoryStore.getDisplayName(categories.get(position)));
        bindLeftButton((Button) convertView.findViewById(R.id.left_button), position);
        bindRightButton((Button) convertView.findViewById(R.id.right_button), position);
        // Before the row has been measured, the icon size passed to the store is 0×0.
        loadIcon((ImageView) convertView.findViewById(R.id.category_icon), position);
        return convertView;
    }

    /**
     * Only the context is replaced, and the inflater and store stay those created from the
     * constructor's context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * With fromList true, the first equal entry is removed from the working list. With fromList
     * false, the category is deleted from the store at its index in a fresh copy, and the working
     * list is unchanged until a reload.
     */
    public void removeCategory(Category category, boolean fromList) {
        if (fromList) {
            if (!categories.remove(category)) {
                return; // remove nothing
            }
        } else {
            int pos = categoryStore.getCategoriesCopy().indexOf(category);
            if (pos == -1) {
                return; // remove nothing
            }
            categoryStore.deleteCategory(pos);
        }
        notifyDataSetChanged();
    }

    public int getMovingPosition() {
        return movingPosition;
    }

    public boolean isMoveMode() {
        return moveMode;
    }

    /**
     * Checks the store's file path, then the category path, then, for the special "*?Others?*"
     * category only, its own path if it differs from both. The first valid directory marks it in
     * use, and null paths are skipped.
     */
    public boolean isCategoryInUse(Category category) {
        boolean inUse = false;
        String categoryFilePath = categoryStore.getCategoryFilePath(category);
        if (categoryFilePath != null) {
            inUse |= categoryStore.isValidCategoryDir(new File(categoryFilePath), null);
        }
        String categoryPath = null;
        if (!inUse) {
            categoryPath = categoryStore.getCategoryPath(category);
            if (categoryPath != null) {
                inUse |= categoryStore.isValidCategoryDir(new File(categoryPath), null);
            }
        }
        if (!inUse && category.path != null && TextUtils.equals("*?Others?*", category.name)
                && !TextUtils.equals(category.path, categoryFilePath)
                && !TextUtils.equals(category.path, categoryPath)) {
            inUse |= categoryStore.isValidCategoryDir(new File(category.path), null);
        }
        return inUse;
    }

    /**
     * Discards any unsaved order by leaving move mode before reloading from the store.
     */
    public void cancelMove() {
        moveMode = false;
        movingPosition = -1;
        reloadCategories();
    }

    public void saveCategories() {
        moveMode = false;
        movingPosition = -1;
        // Writes the working list in its current order, including rows swapped or deleted since
        // the last reload.
        categoryStore.setCategories(categories);
        notifyDataSetChanged();
    }

    public void setDeleteListener(OnCategoryDeleteListener listener) {
        deleteListener = listener;
    }

    /**
     * Receives the mode start and each new moving position from the move buttons.
     */
    public void setIconAdapter(MoveModeListener iconAdapter) {
        this.iconAdapter = iconAdapter;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }
}
