/*
 * Manages deco picture categories: a directory counts as a category when it holds at least one
 * small GIF, and the category list is stored in the DecorePicture content provider table. The base
 * DecoreImageManager2 drives the refresh. This subclass supplies the directories, the image test,
 * the preset categories named in resources, and the load, save, sort and removal hooks. Most hooks
 * check the task's restartPending flag and abort with CancelledException. saveCategories writes
 * rows with sortOrder set to the list index, and scanBuiltinCategories reads them back by
 * sortOrder, with categoryType 0 meaning fromStore.
 */
package mail.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.ui.PictogramManager;

public class DecoPictureManager extends DecoreImageManager2
{
    /**
     * Lazily created singleton; the context passed on the first getInstance call is kept for every
     * later call.
     */
    private static DecoPictureManager instance;

    private static final String DECO_ROOT_DIR;
    static {
    	DECO_ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/private/decoremail/picture";
    }

	private static final String DOWNLOAD_DECO_DIR;
	static {
		DOWNLOAD_DECO_DIR = Environment.getExternalStorageDirectory().getPath() + "/download/decostore/picture";
	}

	private DecoPictureManager(Context context) {
		super(context);


        // add built-in categories
        for (String builtin : context.getResources().getStringArray(R.array.preinstall_deco_pic_category_names_in_sdcard)) {
            // Each preset name from resources becomes a fromStore category in storageCategories,
            // which sortCategories later uses to move these categories to the front.
            DecoreImageManager2.Category category = new DecoreImageManager2.Category();
            category.name = builtin;
            category.fromStore = true;
            storageCategories.add(category);
        }
	}

	public static DecoPictureManager getInstance(Context context) {
		if (instance == null) {
			instance = new DecoPictureManager(context);
		}
		return instance;
	}

    @Override
    public String getDisplayName(Category category) {
        // The marker name gets the localized preset label only when the category comes from the
        // store; a same-named category with fromStore false falls through to the base display
        // name.
        if (TextUtils.equals("*?Others?*", category.name) && category.fromStore) {
            return context.getString(R.string.category_name_preset);
        }
        return super.getDisplayName(category);
    }

    @Override
    public String getSecondaryDir() {
        // A second directory is offered only when primary external storage is not removable and
        // StorageUtil reports a path. It is dropped when it resolves to the primary directory
        // ignoring case, so one folder is not returned twice; otherwise the result is null.
        if (!Environment.isExternalStorageRemovable()) {
            String usbDir = StorageUtil.getStoragePath(context);
            if (!TextUtils.isEmpty(usbDir)) {
                String primary = new File(getPrimaryDir()).getAbsolutePath();
                String secondary = new File(usbDir, "/download/decostore/picture").getAbsolutePath();
                if (!TextUtils.equals(primary.toLowerCase(), secondary.toLowerCase())) {
                    return secondary;
                }
            }
        }
        return null;
    }

    @Override
    public String getPrimaryDir() {
        return DOWNLOAD_DECO_DIR;
    }

    @Override
    protected Drawable getBuiltinIcon(Category category) {
        return null;
    }

    @Override
    protected String getRootDir() {
        return DECO_ROOT_DIR;
    }

    @Override
    protected boolean hasPrivateStorage() {
        return false;
    }

    @Override
    public boolean isValidCategoryDir(File dir, RefreshTask task) {
        if (dir == null || !dir.isDirectory()) {
            return false;
        }

        String []entries = dir.list();

        if (entries != null && entries.length > 0) {
            // Returns at the first entry that passes isImageFile, so one small GIF makes the
            // folder a category; a null or empty listing gives false, and cancellation is checked
            // before each entry.
            for (String path : entries) {
                if (task != null && task.restartPending) {
                    throw new CancelledException();
                }

                if (isImageFile(new File(dir.getPath(), path).getAbsolutePath())) {
                    return true;
                }
            }
        }

        return false;
    }

	@Override
	protected boolean isImageFile(String path) {
		return PictogramManager.isSmallGifFile(path);
	}

	@Override
	protected ArrayList<Category> scanBuiltinCategories(RefreshTask task) {
        // Unlike saveCategories and isValidCategoryDir, this hook dereferences task without a null
        // check, so callers must pass a task.
        if (task.restartPending) {
            throw new CancelledException();
        }

		ArrayList<Category> categories = null;
		Cursor cursor = context.getContentResolver().query(MailContract.DecorePicture.contentUri,
				MailContract.DecorePicture.columns, null, null, "sortOrder asc");

		categories = new ArrayList<Category>();
        try {
        	if (cursor != null) {
        		while (cursor.moveToNext()) {
        		    if (task.restartPending) {
                        throw new CancelledException();
                    }
        			Category category = new Category();
        			// Column 1 holds the name and column 3 the category type; type 0 maps to
        			// fromStore, matching the encoding written by saveCategories.
        			category.name = cursor.getString(1);
        			category.fromStore = cursor.getInt(3) == 0;
        			categories.add(category);
        		}
        	}
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }

        return categories;
	}

	@Override
	protected void saveCategories(RefreshTask task) {
	    if (task != null && task.restartPending) {
	        throw new CancelledException();
	    }

	    ContentResolver resolver = context.getContentResolver();

		// All rows are deleted and the whole list is reinserted, so the table mirrors the current
		// list; an empty list leaves the table empty.
		resolver.delete(MailContract.DecorePicture.contentUri, null, null);
		ArrayList<Category> categories = this.categories;

		if (categories.size() > 0) {
			ContentValues[] values = new ContentValues[categories.size()];
			for (int i = 0; i < categories.size(); i++) {
				Category category = categories.get(i);
				values[i] = new ContentValues(3);
				values[i].put("name", category.name);
				values[i].put("sortOrder", i);
				values[i].put("categoryType", category.fromStore ? 0 : 1);
			}
			resolver.bulkInsert(MailContract.DecorePicture.contentUri, values);
		}
	}

    @Override
    protected ArrayList<Category> sortCategories(ArrayList<Category> categories) {
        // Move the preset category ahead
        if (OperatorManager.getInstance(context).isDisney()) {
            return categories;
        }

        // Unless the operator check above returns the list unchanged, presets are pulled out in
        // storageCategories order and the other categories keep their relative order. Example:
        // categories [A, P2, B, P1] with presets [P1, P2] give [P1, P2, A, B]. remove relies on
        // Category equality and mutates the input list.
        ArrayList<Category> presetCategories = new ArrayList<Category>();
        for (Category presetCategory : storageCategories) {
            if (categories.remove(presetCategory)) {
                presetCategories.add(presetCategory);
            }
        }
        presetCategories.addAll(categories);
        return presetCategories;
    }
    @Override
    protected void onBeforeRefresh() {
        MailLog.logDebug("DecoreImageManager", "ClearDecoreEntryCache");
        PictogramManager.clearDecoCache();
    }

    @Override
    protected void onCategoryRemoved(Category oldCategory) {
        if (oldCategory != null) {
            // The type is matched as well as the name, so removing a store category leaves a
            // same-named local row in place, and the reverse.
            String selection = "name=? and categoryType=" + (oldCategory.fromStore ? 0 : 1);
            String[] selectionArgs = { oldCategory.name };
            context.getContentResolver().delete(MailContract.DecorePicture.contentUri, selection, selectionArgs);
        }
    }
}
