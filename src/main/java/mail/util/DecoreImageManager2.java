/*
 * Keeps an ordered list of image categories and serves names, paths and icons for them. The list
 * is built in the background from a subclass's builtin list, a store root folder and primary and
 * secondary storage folders. refreshCategories starts a RefreshTask. Each pass scans the three
 * sources, merges them under a 100-entry cap, swaps the result into categories under listLock,
 * asks the subclass to save it and tells listeners when done. A refresh requested mid-pass sets
 * restartPending, which makes the scans throw CancelledException and the task loop for another
 * pass; refreshLock guards that flag and refreshTask, while staticLock guards the icon file names
 * that isIconFile checks.
 */
package mail.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.ui.PictogramsPanel;

/**
 * Subclasses supply the folders, builtin categories, image detection, sorting and persistence;
 * this class drives scanning, merging, deletion and icon lookup on top of them.
 */
public abstract class DecoreImageManager2 {
    /**
     * Icon names for the current screen density, filled by setDensityIconNames; entry i pairs with
     * iconMimeTypes[i] in loadIcon, so the extension order must stay the same.
     */
    private static final String[] densityIconNames = new String[4];
    /**
     * Fallback icon names tried after the density-specific ones, in the same extension order as
     * iconMimeTypes.
     */
    private static final String[] defaultIconNames = new String[] {
        "tabtitle.png",
        "tabtitle.gif",
        "tabtitle.jpeg",
        "tabtitle.jpg"
    };
    /**
     * Built from the external storage path once, when the class loads.
     */
    protected static final String downloadDir = Environment.getExternalStorageDirectory().getPath() + "/download";
    /**
     * MIME types by index, matching the order of both icon name arrays.
     */
    private static final String[] iconMimeTypes = new String[] {
        "image/png",
        "image/gif",
        "image/jpeg",
        "image/jpg"
    };

    /**
     * Density last applied by updateDensity; it starts at 0, so the first call with a nonzero
     * density always fills densityIconNames.
     */
    private static int lastDensityDpi;
    /**
     * emojiDir and pictureDir lie inside downloadDir and getDefaultDirSet uses them to skip those
     * folders when the download folder is searched for loose images; cmPictureDir is searched only
     * when hasPrivateStorage is true.
     */
    protected static final String emojiDir = Environment.getExternalStorageDirectory().getPath() + "/download/decostore/emoji";
    protected static final String pictureDir = Environment.getExternalStorageDirectory().getPath() + "/download/decostore/picture";
    protected static final String cmPictureDir = Environment.getExternalStorageDirectory().getPath() + "/private/sharp/cm/picture";
    /**
     * Guards iconFileNames, which updateDensity can grow while isIconFile reads it.
     */
    private static Object staticLock = new Object();
    /**
     * Every lower-case file name that isIconFile treats as a category icon; being a set, it keeps
     * the repeated 160 entries of the static block only once.
     */
    private static final HashSet<String> iconFileNames = new HashSet<String>();

    protected Context context;
    /**
     * Set to an empty list by the constructor; a refresh pass builds its own local storage list
     * instead.
     */
    protected ArrayList<Category> storageCategories;
    /**
     * The live category list: refresh passes and setCategories replace it whole, deletions and
     * pruning edit it in place, and after construction every access holds listLock.
     */
    protected ArrayList<Category> categories;
    /**
     * Guards refreshTask and the restart decisions, so starting, restarting and ending a pass do
     * not race.
     */
    private Object refreshLock = new Object();
    /**
     * Held for every read or write of categories.
     */
    private Object listLock = new Object();
    /**
     * Non-null while a RefreshTask pass runs or is about to restart; runRefresh clears it when it
     * ends with no restart pending.
     */
    private AsyncTask<Void, Void, Boolean> refreshTask;
    /**
     * Notified in registration order; refreshCategories does nothing while this list is empty.
     */
    protected ArrayList<CategoryListener> listeners;

    static {
        // Registers the four plain names plus per-density names in all four extensions, so
        // isIconFile recognises icons made for any of these densities, not only the device's.
        iconFileNames.add(defaultIconNames[0]);
        iconFileNames.add(defaultIconNames[1]);
        iconFileNames.add(defaultIconNames[2]);
        iconFileNames.add(defaultIconNames[3]);
        iconFileNames.add(tabtitleName(400, ".png"));
        iconFileNames.add(tabtitleName(160, ".png"));
        iconFileNames.add(tabtitleName(240, ".png"));
        iconFileNames.add(tabtitleName(120, ".png"));
        iconFileNames.add(tabtitleName(160, ".png"));
        iconFileNames.add(tabtitleName(213, ".png"));
        iconFileNames.add(tabtitleName(320, ".png"));
        iconFileNames.add(tabtitleName(480, ".png"));
        iconFileNames.add(tabtitleName(640, ".png"));
        iconFileNames.add(tabtitleName(400, ".gif"));
        iconFileNames.add(tabtitleName(160, ".gif"));
        iconFileNames.add(tabtitleName(240, ".gif"));
        iconFileNames.add(tabtitleName(120, ".gif"));
        iconFileNames.add(tabtitleName(160, ".gif"));
        iconFileNames.add(tabtitleName(213, ".gif"));
        iconFileNames.add(tabtitleName(320, ".gif"));
        iconFileNames.add(tabtitleName(480, ".gif"));
        iconFileNames.add(tabtitleName(640, ".gif"));
        iconFileNames.add(tabtitleName(400, ".jpeg"));
        iconFileNames.add(tabtitleName(160, ".jpeg"));
        iconFileNames.add(tabtitleName(240, ".jpeg"));
        iconFileNames.add(tabtitleName(120, ".jpeg"));
        iconFileNames.add(tabtitleName(160, ".jpeg"));
        iconFileNames.add(tabtitleName(213, ".jpeg"));
        iconFileNames.add(tabtitleName(320, ".jpeg"));
        iconFileNames.add(tabtitleName(480, ".jpeg"));
        iconFileNames.add(tabtitleName(640, ".jpeg"));
        iconFileNames.add(tabtitleName(400, ".jpg"));
        iconFileNames.add(tabtitleName(160, ".jpg"));
        iconFileNames.add(tabtitleName(240, ".jpg"));
        iconFileNames.add(tabtitleName(120, ".jpg"));
        iconFileNames.add(tabtitleName(160, ".jpg"));
        iconFileNames.add(tabtitleName(213, ".jpg"));
        iconFileNames.add(tabtitleName(320, ".jpg"));
        iconFileNames.add(tabtitleName(480, ".jpg"));
        iconFileNames.add(tabtitleName(640, ".jpg"));
    }

    /**
     * A category is identified by name and origin: equals ignores path, so list contains, remove
     * and removeAll match a category whatever folder it was found in.
     */
    public static class Category {
        public String name;
        /**
         * True for categories found under getRootDir and false for those from the primary or
         * secondary folders; getCategoryFilePath picks its root from this flag.
         */
        public boolean fromStore;
        public String path;

        @Override
        public boolean equals(Object obj) {
            boolean equals = false;
            if (obj != null && (obj instanceof Category)) {
                Category category = (Category)obj;
                // Example: {"Animals", true, "/a"} equals {"Animals", true, "/b"} but not
                // {"Animals", false, "/a"}.
                if (TextUtils.equals(category.name, this.name) && category.fromStore == this.fromStore) {
                    equals = true;
                }
            }
            return equals;
        }
    }

    /**
     * One loaded icon paired with the copied category it belongs to, as returned by loadIconItems.
     */
    public static final class CategoryDrawable {
        public Drawable icon;
        public Category category;
    }

    /**
     * onCategoriesChanged gets false after setCategories and true after a category is removed or
     * pruned; onRefreshFinished runs only after a background pass that produced a result.
     */
    public interface CategoryListener {
        public void onCategoriesChanged(boolean refresh);
        public void onRefreshFinished();
    }

    /**
     * Thrown by the scanning and merging steps when restartPending is seen, so the current pass is
     * abandoned and runRefresh starts another.
     */
    public static class CancelledException extends RuntimeException {

    }

    /**
     * One task can run several passes: it stays the current refreshTask while restarts are
     * requested and clears it when it stops.
     */
    public class RefreshTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by refreshCategories or setCategories under refreshLock, polled by the scans, and
         * cleared in runRefresh's finally block before the next pass.
         */
        public boolean restartPending;

        @Override
        protected Boolean doInBackground(Void... params) {
            // The subclass hook and the thumbnail cache clearing run once per task, not once per
            // restarted pass.
            onBeforeRefresh();
            MessageUtil.clearThumbnailCache();
            return runRefresh();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A null or false result means the last pass failed, so listeners are not told the
            // refresh finished.
            if (result != null && result) {
                DebugLog.logDebug("DecoreImageManager", " Referesh finished " + DecoreImageManager2.this + " " + this);
                notifyRefreshFinished();
            }
        }

        public void requestRestart(boolean restartPending) {
            this.restartPending = restartPending;
        }

        /**
         * Returns finished from the last pass it ran, or FALSE at once when a scan throws anything
         * other than CancelledException; restartPending is cleared in either case.
         */
        private Boolean runRefresh() {
            boolean finished;

            do {
                // a pass cancelled while scanning reports no result
                finished = false;
                try {
                    try {
                        // scanPictureCategories, scanStorageCategories and mergeCategories check
                        // restartPending as they go and throw CancelledException, so a restart
                        // request can abandon the pass before the list is swapped.
                        ArrayList<Category> builtinCategories = scanBuiltinCategories(this);
                        ArrayList<Category> pictureCategories = scanPictureCategories(this);
                        ArrayList<Category> storageCategories = scanStorageCategories(this);
                        ArrayList<Category> mergedCategories = new ArrayList<Category>();
                        // Merging removes matched builtin entries from the scan lists and may fill
                        // in an Others path; hasCategories is false when nothing beyond matched
                        // builtins was found, and then nothing is saved.
                        boolean hasCategories = mergeCategories(builtinCategories, pictureCategories, storageCategories, mergedCategories, this);
                        // The new list is swapped in whole, so readers holding listLock see either
                        // the old or the new list, never a half-built one.
                        synchronized(listLock) {
                            DecoreImageManager2.this.categories = mergedCategories;
                        }
                        finished = true;
                        // Saving also requires storage to be available and no preinstall reset in
                        // progress.
                        if (hasCategories) {
                            if (StorageUtil.isStorageAvailable()) {
                                if (!DecoreMailApp.resettingPreinstall) {
                                    DebugLog.logDebug("DecoreImageManager", "SaveCategoryListToDatabase!");
                                    saveCategories(this);
                                }
                            }
                        }
                    } catch (CancelledException exception) {
                        // finished stays false; restartPending is still set, so the finally block
                        // consumes it and the loop runs a fresh pass.
                        DebugLog.logDebug("DecoreImageManager", "Need refresh category again");
                    }
                } catch (Exception exception) {
                    DebugLog.logDebugWithThrowable("DecoreImageManager", "", exception);
                    this.restartPending = false;
                    return Boolean.FALSE;
                } finally {
                    // Deciding under refreshLock pairs with refreshCategories: a request that
                    // arrives before this block makes the loop run again, and one that arrives
                    // after refreshTask is cleared starts a new task.
                    synchronized(refreshLock) {
                        if (this.restartPending) {
                            DebugLog.logDebug("DecoreImageManager", "Refresh category again");
                            this.restartPending = false;
                        } else {
                            refreshTask = null;
                            DebugLog.logDebug("DecoreImageManager", "Background referesh finished " + DecoreImageManager2.this + "  " + this);
                        }
                    }
                }
            } while(refreshTask == this);

            return finished;
        }
    }

    /**
     * Calls updateDensity so the icon names match this context's screen before any icon is loaded.
     */
    public DecoreImageManager2(Context context) {
        this.context = context;
        this.categories = new ArrayList<Category>();
        this.storageCategories = new ArrayList<Category>();
        this.listeners = new ArrayList<CategoryListener>();
        updateDensity(context);
    }

    private static String tabtitleName(int density, String suffix) {
        return "tabtitle_" + density + suffix;
    }

    /**
     * Matches on the lower-cased text after the last slash, so "/x/Y/TabTitle.PNG" and
     * "tabtitle.png" both count; path must be non-null.
     */
    public static boolean isIconFile(String path) {
        boolean isIcon = true;
        String filename = path.toLowerCase();
        final int pos = filename.lastIndexOf("/");
        if (pos == -1) {
            synchronized (staticLock) {
                isIcon = iconFileNames.contains(filename);
            }
            return isIcon;
        } else {
            synchronized (staticLock) {
                isIcon = iconFileNames.contains(filename.substring(pos + 1));
            }
            return isIcon;
        }
    }

    /**
     * Returns true only when category has a name, list is non-empty and an equal category (same
     * name and fromStore) was removed from it.
     */
    public static boolean removeValidCategory(Category category, ArrayList<Category> list) {
        return category != null &&
                !TextUtils.isEmpty(category.name) &&
                list != null &&
                list.size() > 0 &&
                list.remove(category);
    }

    /**
     * Deletes plain files and nested folders bottom-up, then the folder itself; returns false as
     * soon as a plain file at this level cannot be deleted, leaving the remaining entries in
     * place. A missing path or a plain file returns true untouched.
     */
    private boolean deleteRecursively(File file) {
        if (file.exists() && file.isDirectory()) {
            for(File child : file.listFiles()) {
                if (!child.isDirectory()) {
                    if (!child.delete()) {
                        return false;
                    }
                } else {
                    deleteRecursively(child);
                }
            }
            file.delete();
        }
        return true;
    }

    /**
     * Collects user categories from the primary folder and then the secondary one; secondary
     * entries whose name is already present are skipped.
     */
    private ArrayList<Category> scanStorageCategories(RefreshTask canceller) {
        boolean success = false;
        ArrayList<Category> categories = new ArrayList<Category>();
        String primaryDir = getPrimaryDir();
        File file = new File(primaryDir);
        // success means scanDirectory added the folder's own Others entry, which needs
        // isValidCategoryDir to accept the folder itself.
        if (file.exists() && file.isDirectory() && file.canRead() && scanDirectory(file, false, categories, canceller)) {
            success = true;
        }

        String secondaryDir = getSecondaryDir();
        if (!TextUtils.isEmpty(secondaryDir)) {
            file = new File(secondaryDir);
            if (file.exists() && file.isDirectory() && file.canRead() && scanDirectory(file, true, categories, canceller)) {
                success = true;
            }
        }

        // Fall back to a single "Others" category when no category folder was found
        if (!success) {
            // The fallback stops at the first folder holding an image: download (skipping emoji
            // and picture), private picture folder, alternate download, then alternate private
            // picture folder.
            Set<String> defaultDirSet = getDefaultDirSet();
            if (addOthersIfImageFound(getDownloadDir(), defaultDirSet, categories, canceller)) {
            } else if (hasPrivateStorage() && addOthersIfImageFound(getCmPictureDir(), null, categories, canceller)) {
            } else {
                String alternateDir = getAlternateDownloadDir();
                if (!TextUtils.isEmpty(alternateDir) && addOthersIfImageFound(alternateDir, getAlternateDirSet(), categories, canceller)) {
                } else if (hasPrivateStorage()) {
                    alternateDir = getAlternateCmPictureDir();
                    if (!TextUtils.isEmpty(alternateDir)) {
                        addOthersIfImageFound(alternateDir, null, categories, canceller);
                    }
                }
            }
        } 
        return categories;
    }

    /**
     * Subfolders of getRootDir become store categories sorted by the subclass, and the root itself
     * is appended last as Others so sorting never moves it.
     */
    private ArrayList<Category> scanPictureCategories(RefreshTask canceller) {
        ArrayList<Category> categories = new ArrayList<Category>();
        File file = new File(getRootDir());
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File child : files) {
                    // Checked per entry so a restart request abandons a long listing quickly.
                    if (canceller.restartPending) {
                        throw new CancelledException();
                    }

                    if (child.isDirectory()) {
                        addCategory(child, child.getName(), true, false, categories, canceller);
                    }
                }
                categories = sortCategories(categories);
            }
            addCategory(file, "*?Others?*", true, false, categories, canceller);
        }
        return categories;
    }

    private void notifyCategoriesChanged(boolean refresh) {
        for (CategoryListener categoryListener : this.listeners) {
            categoryListener.onCategoriesChanged(refresh);
        }
    }

    private void notifyRefreshFinished() {
        for (CategoryListener categoryListener : this.listeners) {
            categoryListener.onRefreshFinished();
        }
    }

    /**
     * Adds a category only if the subclass accepts dir. With addOthers set for a non-store
     * category, an equal entry already in the list blocks the add. Example: primary holds "Cats"
     * and secondary holds "Cats": only the primary one is kept and the second call returns false.
     */
    private boolean addCategory(File dir, String categoryName, boolean fromStore, boolean addOthers, ArrayList<Category> categories, RefreshTask canceller) {
        boolean added = false;
        if (!isValidCategoryDir(dir, canceller)) {
        } else {
            Category category = new Category();
            category.name = categoryName;
            category.path = dir.getPath();
            category.fromStore = fromStore;
            if (fromStore || !addOthers || !categories.contains(category)) {
                categories.add(category);
                added = true;
            }
        }
        return added;
    }

    /**
     * Each subfolder becomes a storage category and the folder itself becomes Others; the return
     * value reports only whether that Others entry was added.
     */
    private boolean scanDirectory(File dir, boolean addOthers, ArrayList<Category> categories, RefreshTask canceller) {
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (canceller.restartPending) {
                    throw new CancelledException();
                }

                if (file.isDirectory()) {
                    addCategory(file, file.getName(), false, addOthers, categories, canceller);
                }
            }
        }
        return addCategory(dir, "*?Others?*", false, addOthers, categories, canceller);
    }

    /**
     * Adds one Others category pointing at the parent folder of the first collected image file and
     * returns whether one was found; defaultDirSet, when given, names folders left out of the
     * collection.
     */
    private boolean addOthersIfImageFound(String dir, Set<String> defaultDirSet, ArrayList<Category> categories, RefreshTask canceller) {
        List<String> imagePathList = new ArrayList<String>();

        if (canceller.restartPending) {
            throw new CancelledException();
        }

        if (defaultDirSet != null) {
            MessageUtil.collectFilesExcluding(dir, defaultDirSet, 3, imagePathList);
        } else {
            MessageUtil.collectFiles(dir, 3, imagePathList);
        }
        for (String path : imagePathList) {
            if (canceller.restartPending) {
                throw new CancelledException();
            }
            if (isImageFile(path)) {
                Category category = new Category();
                category.name = "*?Others?*";
                category.path = new File(path).getParent();
                category.fromStore = false;
                categories.add(category);
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the four extension variants for a density, so isIconFile also knows names for densities
     * outside the static list.
     */
    private static void registerDensityIcons(int densityDpi) {
        synchronized (staticLock) {
            iconFileNames.add(tabtitleName(densityDpi, ".png"));
            iconFileNames.add(tabtitleName(densityDpi, ".gif"));
            iconFileNames.add(tabtitleName(densityDpi, ".jpeg"));
            iconFileNames.add(tabtitleName(densityDpi, ".jpg"));
        }
    }

    /**
     * Copies each Category into a new object, so callers can change the copies without touching
     * the live list.
     */
    private ArrayList<Category> copyCategories(ArrayList<Category> categories) {
        ArrayList<Category> copy = new ArrayList<Category>();
        for (Category category : categories) {
            Category copied = new Category();
            copied.name = category.name;
            copied.fromStore = category.fromStore;
            copied.path = category.path;
            copy.add(copied);
        }
        return copy;
    }

    protected abstract Drawable getBuiltinIcon(Category category);

    protected abstract String getRootDir();

    protected abstract ArrayList<Category> scanBuiltinCategories(RefreshTask canceller);

    public abstract boolean isValidCategoryDir(File dir, RefreshTask canceller);

    public abstract String getPrimaryDir();

    public abstract String getSecondaryDir();

    protected abstract boolean isImageFile(String path);

    protected abstract boolean hasPrivateStorage();

    protected abstract void saveCategories(RefreshTask canceller);

    protected abstract ArrayList<Category> sortCategories(ArrayList<Category> categories);

    protected abstract void onBeforeRefresh();

    protected abstract void onCategoryRemoved(Category category);

    /**
     * Only a change in density rewrites densityIconNames and extends iconFileNames; names for
     * earlier densities stay in the set.
     */
    public static void updateDensity(Context context) {
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        if (lastDensityDpi != densityDpi) {
            lastDensityDpi = densityDpi;
            setDensityIconNames(densityDpi);
            registerDensityIcons(densityDpi);
        }
    }

    /**
     * Fills densityIconNames in the png, gif, jpeg, jpg order that loadIcon pairs with
     * iconMimeTypes.
     */
    private static void setDensityIconNames(int densityDpi) {
        densityIconNames[0] = new String(tabtitleName(densityDpi, ".png"));
        densityIconNames[1] = new String(tabtitleName(densityDpi, ".gif"));
        densityIconNames[2] = new String(tabtitleName(densityDpi, ".jpeg"));
        densityIconNames[3] = new String(tabtitleName(densityDpi, ".jpg"));
    }

    /**
     * For Others only plain files directly in rootDir are deleted, since its subfolders are other
     * categories; any other category's folder rootDir/name is deleted recursively.
     */
    private boolean deleteCategoryFiles(String rootDir, Category category) {
        if (TextUtils.equals("*?Others?*", category.name)) {
            File rootFile = new File(rootDir);
            if (rootFile.exists() && rootFile.isDirectory()) {
                for(File child : rootFile.listFiles()) {
                    if (child.isFile() && !child.delete()) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return deleteRecursively(new File(rootDir, category.name));
        }
    }

    /**
     * Deletes each collected image file and stops with false at the first that will not delete;
     * non-image files are left.
     */
    private boolean deleteImageFiles(String rootDir, Set<String> defaultDirSet) {
        List<String> imagePathList = new ArrayList<String>();
        if (defaultDirSet != null) {
            MessageUtil.collectFilesExcluding(rootDir, defaultDirSet, 3, imagePathList);
        } else {
            MessageUtil.collectFiles(rootDir, 3, imagePathList);
        }
        for (String path : imagePathList) {
            if (isImageFile(path) && !new File(path).delete()) {
                return false;
            }
        }
        return true;
    }

    // Builtin categories found in the scanned lists come first; the result holds at most 100 entries
    private boolean mergeCategories(ArrayList<Category> builtinCategories, ArrayList<Category> pictureCategories, ArrayList<Category> storageCategories,
            ArrayList<Category> mergedCategories, RefreshTask canceller) {
        ArrayList<Category> result = new ArrayList<Category>();
        boolean success = true;
        // Becomes true when some builtin entry was not matched in the scans, or when any picture
        // or storage entry is appended; the caller saves only then.
        boolean userFinded = false;
        int i = 0;

        if (builtinCategories != null && builtinCategories.size() > 0) {
            Iterator<Category> iterator = builtinCategories.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                if (canceller.restartPending) {
                    throw new CancelledException();
                }
                Category category = iterator.next();
                if (category != null && !TextUtils.isEmpty(category.name)) {
                    // Only a non-store Others builtin with no path borrows one, from the first
                    // non-store Others in the storage scan; every other builtin goes straight to
                    // the removal step.
                    if (storageCategories == null) {
                    } else if (category.fromStore) {
                    } else if (!TextUtils.equals("*?Others?*", category.name)) {
                    } else if (!TextUtils.isEmpty(category.path)) {
                    } else {
                        Iterator<Category> storageIterator = storageCategories.iterator();
                        while (true) {
                            if (storageIterator.hasNext()) {
                                Category storageCategory = storageIterator.next();
                                if (storageCategory != null && !storageCategory.fromStore && TextUtils.equals("*?Others?*", storageCategory.name)) {
                                    category.path = storageCategory.path;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    // A builtin entry is kept only if an equal entry was found in the list for its
                    // origin; removing that entry stops it appearing twice. Unmatched builtins
                    // stay in builtinCategories.
                    success = removeValidCategory(category, category.fromStore ? pictureCategories : storageCategories) ;
                    if (success) {
                        result.add(category);
                        iterator.remove();
                    }
                }
            }
        }

        if (builtinCategories.size() > 0) {
            userFinded = true;
        }

        if (pictureCategories != null && pictureCategories.size() > 0) {
            // Example: 3 builtins matched and 98 pictures gives 101, over 100, so pictures 0 to 96
            // are taken to reach 100 and the early return skips the storage list.
            if (result.size() + pictureCategories.size() > 100) {
                i = 0;
                while (result.size() < 100) {
                    result.add(pictureCategories.get(i));
                    if (!userFinded) {
                        userFinded = true;
                    }
                    i++;
                }
                mergedCategories.addAll(result);
                return userFinded;
            } else {
                result.addAll(pictureCategories);
                userFinded = true;
            }
        }

        // Storage entries fill what remains of the 100 slots the same way.
        if (storageCategories != null && storageCategories.size() > 0) {
            if (result.size() + storageCategories.size() > 100) {
                int i2 = 0;
                while (result.size() < 100) {
                    result.add(storageCategories.get(i2));
                    if (!userFinded) {
                        userFinded = true;
                    }
                    i2++;
                }
            } else {
                result.addAll(storageCategories);
                if (!userFinded) {
                    userFinded = true;
                }
            }
        }
        mergedCategories.addAll(result);
        return userFinded;
    }

    /**
     * Tries names in sorted order and returns the first image file that decodes, passing
     * "image/gif" as its type; null if the folder cannot be listed or nothing decodes.
     */
    private Drawable loadGifIcon(String dir, int width, int height) {
        String[] dirList = new File(dir).list();
        if (dirList == null) {
            return null;
        }
        Arrays.sort(dirList);
        for (String name : dirList) {
            File file = new File(dir, name);
            String path = file.getAbsolutePath();
            if (isImageFile(path)) {
                Bitmap bitmap = MessageUtil.createBitmapSafely(null, width, height, path, "image/gif");
                if (bitmap != null) {
                    return new BitmapDrawable(bitmap);
                }
            }
        }
        return null;
    }

    /**
     * Density-specific names are tried before the plain ones; each candidate is decoded with the
     * MIME type at the same index, and the first bitmap that decodes wins.
     */
    private Drawable loadIcon(String dir, int width, int height) {
        for (int i = 0; i < densityIconNames.length; i++) {
            String iconName = densityIconNames[i];
            String iconMimeType = iconMimeTypes[i];
            File file = new File(dir, iconName);
            if (file.exists()) {
                String path = file.getAbsolutePath();
                Bitmap bitmap = MessageUtil.createBitmapSafely(null, width, height, path, iconMimeType);
                if (bitmap != null) {
                    return new BitmapDrawable(bitmap);
                }
            }
        }
        for (int i2 = 0; i2 < defaultIconNames.length; i2++) {
            String iconName2 = defaultIconNames[i2];
            String iconMimeType2 = iconMimeTypes[i2];
            File file2 = new File(dir, iconName2);
            if (file2.exists()) {
                String path2 = file2.getAbsolutePath();
                Bitmap bitmap2 = MessageUtil.createBitmapSafely(null, width, height, path2, iconMimeType2);
                if (bitmap2 != null) {
                    return new BitmapDrawable(bitmap2);
                }
            }
        }
        return null;
    }

    /**
     * Reads under listLock because a refresh pass may swap the list at any time.
     */
    public int getCategoryCount() {
        synchronized(this.listLock) {
            return this.categories.size();
        }
    }

    /**
     * index is 0-based here, unlike getCategoryAt.
     */
    public String getCategoryName(int index) {
        synchronized(this.listLock) {
            return getDisplayName(this.categories.get(index));
        }
    }

    /**
     * Others shows the localized label; every other name is shown in at most 20 characters.
     */
    public String getDisplayName(Category category) {
        if (TextUtils.equals("*?Others?*", category.name)) {
            return this.context.getString(R.string.category_name_others);
        }
        return truncateName(category.name);
    }

    /**
     * Example: a 26-character name keeps its first 20 characters; null or empty gives "".
     */
    protected String truncateName(String name) {
        if (!TextUtils.isEmpty(name)) {
            return name.length() > 20 ? name.substring(0, 20) : name;
        }
        return "";
    }

    /**
     * Only when primary external storage is built in: returns the emoji folder under StorageUtil's
     * storage path, or null if that path is empty or names the same folder ignoring case.
     */
    public String getAlternateEmojiDir() {
        if (!Environment.isExternalStorageRemovable()) {
            String path = StorageUtil.getStoragePath(this.context);
            if (!TextUtils.isEmpty(path)) {
                String emojiDirPath = new File(getEmojiDir()).getAbsolutePath();
                String alternateEmojiDirPath = new File(path, "/download/decostore/emoji").getAbsolutePath();
                if (!TextUtils.equals(emojiDirPath.toLowerCase(), alternateEmojiDirPath.toLowerCase())) {
                    return alternateEmojiDirPath;
                }
            }
        }
        return null;
    }

    /**
     * Same rule as getAlternateEmojiDir, for the picture folder.
     */
    public String getAlternatePictureDir() {
        if (!Environment.isExternalStorageRemovable()) {
            String path = StorageUtil.getStoragePath(this.context);
            if (!TextUtils.isEmpty(path)) {
                String pictureDirPath = new File(getPictureDir()).getAbsolutePath();
                String alternatePictureDirPath = new File(path, "/download/decostore/picture").getAbsolutePath();
                if (!TextUtils.equals(pictureDirPath.toLowerCase(), alternatePictureDirPath.toLowerCase())) {
                    return alternatePictureDirPath;
                }
            }
        }
        return null;
    }

    /**
     * Also requires the storage state not to be "unknown"; null means there is no separate
     * download folder to search.
     */
    public String getAlternateDownloadDir() {
        if (!Environment.getExternalStorageState().equals("unknown") && !Environment.isExternalStorageRemovable()) {
            String path = StorageUtil.getStoragePath(this.context);
            if (!TextUtils.isEmpty(path)) {
                String downloadDirPath = new File(getDownloadDir()).getAbsolutePath();
                String alternateDownloadDirPath = new File(path, "/download").getAbsolutePath();
                if (!TextUtils.equals(downloadDirPath.toLowerCase(), alternateDownloadDirPath.toLowerCase())) {
                    return alternateDownloadDirPath;
                }
            }
        }
        return null;
    }

    /**
     * Same rule as getAlternateDownloadDir, for the private picture folder.
     */
    public String getAlternateCmPictureDir() {
        if (!Environment.getExternalStorageState().equals("unknown") && !Environment.isExternalStorageRemovable()) {
            String path = StorageUtil.getStoragePath(this.context);
            if (!TextUtils.isEmpty(path)) {
                String cmPictureDirPath = new File(getCmPictureDir()).getAbsolutePath();
                String alternateCmPictureDirPath = new File(path, "/private/sharp/cm/picture").getAbsolutePath();
                if (!TextUtils.equals(cmPictureDirPath.toLowerCase(), alternateCmPictureDirPath.toLowerCase())) {
                    return alternateCmPictureDirPath;
                }
            }
        }
        return null;
    }

    /**
     * Lower-cased to match getDefaultDirSet; null unless both alternate folders exist, in which
     * case callers collect files without exclusions.
     */
    public Set<String> getAlternateDirSet() {
        String emojiDirPath = getAlternateEmojiDir();
        String pictureDirPath = getAlternatePictureDir();
        if (TextUtils.isEmpty(emojiDirPath) || TextUtils.isEmpty(pictureDirPath)) {
            return null;
        }
        Set<String> dirSet = new HashSet<String>();
        dirSet.add(emojiDirPath.toLowerCase());
        dirSet.add(pictureDirPath.toLowerCase());
        return dirSet;
    }

    /**
     * Lower-cased emoji and picture folders, passed as exclusions when collecting loose images
     * from the download folder.
     */
    public Set<String> getDefaultDirSet() {
        Set<String> dirSet = new HashSet<String>();
        dirSet.add(getEmojiDir().toLowerCase());
        dirSet.add(getPictureDir().toLowerCase());
        return dirSet;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    public String getEmojiDir() {
        return emojiDir;
    }

    public String getPictureDir() {
        return pictureDir;
    }

    public String getCmPictureDir() {
        return cmPictureDir;
    }

    /**
     * Mirrors the first two checks of getCategoryIcon: store categories with a builtin icon, and
     * the non-store Others, which always gets a resource icon.
     */
    public boolean hasIcon(Category category) {
        if (category.fromStore && getBuiltinIcon(category) != null) {
            return true;
        }
        if (!category.fromStore && TextUtils.equals("*?Others?*", category.name)) {
            return true;
        }
        return false;
    }

    /**
     * Starts a background pass, or asks the running one to restart so it rescans with the latest
     * files; skipped without listeners or write permission.
     */
    public void refreshCategories() {
        if (this.listeners.isEmpty()) {
            DebugLog.logDebug("DecoreImageManager", "No need refresh category, as no related activity displayed");
        } else if (!PermissionUtil.hasPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            DebugLog.logDebug("DecoreImageManager", "No need refresh category, as no storage permission");
        } else {
            synchronized(this.refreshLock) {
                if (this.refreshTask == null) {
                    this.refreshTask = new RefreshTask();
                    DebugLog.logDebug("DecoreImageManager", "Start a new RefreshCategroyAsyncTask:" + this.refreshTask);
                    // Runs on the thread pool so it does not queue behind other AsyncTasks on the
                    // default serial executor.
                    this.refreshTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } else {
                    DebugLog.logDebug("DecoreImageManager", "Restart RefreshCategroyAsyncTask:" + this.refreshTask);
                    ((RefreshTask) this.refreshTask).requestRestart(true);
                }
            }
        }
    }

    /**
     * Duplicate registrations are ignored.
     */
    public void addListener(CategoryListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(CategoryListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Replaces the live list with a copy of the given one, saves it and notifies listeners with
     * refresh false. A running pass is told to restart, so it rescans and replaces this list when
     * it finishes.
     */
    public void setCategories(ArrayList<Category> categories) {
        synchronized(this.refreshLock) {
            if (this.refreshTask != null) {
                ((RefreshTask) this.refreshTask).requestRestart(true);
            }
            ArrayList<Category> copy = copyCategories(categories);
            synchronized(this.listLock) {
                this.categories = copy;
            }
            // Passes null as the canceller, since no task drives this save.
            saveCategories(null);
            notifyCategoriesChanged(false);
        }
    }

    /**
     * Store categories and null entries return true with nothing changed. Otherwise files go from
     * the primary folder, plus loose images in the download and private picture folders for
     * Others, then the same from the secondary and alternate folders. The entry leaves the list
     * only if every deletion succeeded; otherwise a toast reports failure and false is returned.
     */
    public boolean deleteCategory(int position) {
        Category category;
        synchronized(this.listLock) {
            category = this.categories.get(position);
        }
        if (category != null && !category.fromStore) {
            boolean success = deleteCategoryFiles(getPrimaryDir(), category);
            if (TextUtils.equals("*?Others?*", category.name)) {
                Set<String> defaultDirSet = getDefaultDirSet();
                success &= deleteImageFiles(getDownloadDir(), defaultDirSet);
                if (hasPrivateStorage()) {
                    success &= deleteImageFiles(getCmPictureDir(), null);
                }
            }
            String secondaryDir = getSecondaryDir();
            boolean internalSuccess = true;
            if (!TextUtils.isEmpty(secondaryDir)) {
                File file = new File(secondaryDir);
                // The secondary folder's category files are deleted only when it is writable,
                // while the alternate folders for Others are tried regardless.
                if (file.exists() && file.isDirectory() && file.canWrite()) {
                    internalSuccess &= deleteCategoryFiles(secondaryDir, category);
                }
                if (TextUtils.equals("*?Others?*", category.name)) {
                    String internalDir = getAlternateDownloadDir();
                    if (!TextUtils.isEmpty(internalDir)) {
                        internalSuccess &= deleteImageFiles(internalDir, getAlternateDirSet());
                    }
                    if (hasPrivateStorage()) {
                        internalSuccess &= deleteImageFiles(getAlternateCmPictureDir(), null);
                    }
                }
            }
            // After removal a refresh runs so the list matches what is left on storage.
            if (success && internalSuccess) {
                synchronized(this.listLock) {
                    this.categories.remove(position);
                }
                onCategoryRemoved(category);
                notifyCategoriesChanged(true);
                refreshCategories();
                return true;
            } else {
                MessageUtil.makeToast(this.context, R.string.toast_delete_category_failed, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * The category's folder under the secondary folder, or that folder itself for Others; null
     * when there is no secondary folder.
     */
    public String getCategoryPath(Category category) {
        String rootPath = getSecondaryDir();
        if (TextUtils.isEmpty(rootPath)) {
            return null;
        }
        if (TextUtils.equals("*?Others?*", category.name)) {
            return rootPath;
        }
        return new File(rootPath, category.name).getAbsolutePath();
    }

    /**
     * Lookup order: builtin store icon, resource icon for non-store Others, named icon files in
     * the primary or store folder then the secondary folder, then any decodable image in those two
     * folders. If none is found and removeIfNoIcon is set, the first equal entry leaves the live
     * list and listeners are notified.
     */
    public Drawable getCategoryIcon(Category category, int width, int height, boolean removeIfNoIcon) {
        Drawable icon;
        if (category.fromStore && (icon = getBuiltinIcon(category)) != null) {
            return icon;
        }
        if (!category.fromStore && TextUtils.equals("*?Others?*", category.name)) {
            return ResourceManager.getDrawable("category_download");
        }
        String filePath = getCategoryFilePath(category);
        if (filePath != null && new File(filePath).exists() && (icon = loadIcon(filePath, width, height)) != null) {
            return icon;
        }
        String path = getCategoryPath(category);
        if (path != null && new File(path).exists() && (icon = loadIcon(path, width, height)) != null) {
            return icon;
        }
        if (filePath != null && new File(filePath).exists() && (icon = loadGifIcon(filePath, width, height)) != null) {
            return icon;
        }
        if (path != null && new File(path).exists() && (icon = loadGifIcon(path, width, height)) != null) {
            return icon;
        }
        if (removeIfNoIcon) {
            synchronized(this.listLock) {
                this.categories.remove(category);
            }
            notifyCategoriesChanged(true);
        }
        return null;
    }

    /**
     * Icons load from a copy so listLock is not held during disk work, and loading stops once the
     * panel is released. Categories with no icon, or whose loading throws, are dropped from the
     * copy and then removed from the live list.
     */
    public ArrayList<CategoryDrawable> loadIconItems(PictogramsPanel picturePanelView, int width, int height) {
        boolean needRefresh = false;
        ArrayList<CategoryDrawable> iconItemList = new ArrayList<CategoryDrawable>();
        ArrayList<Category> removed = new ArrayList<Category>();
        ArrayList<Category> copy;
        synchronized(this.listLock) {
            copy = copyCategories(this.categories);
        }
        Iterator<Category> iterator = copy.iterator();
        // Stops once the panel is released, leaving later categories unchecked and kept.
        while (iterator.hasNext() && !picturePanelView.isReleased()) {
            CategoryDrawable item = new CategoryDrawable();
            item.category = iterator.next();
            try {
                item.icon = getCategoryIcon(item.category, width, height, false);
            } catch (Exception e) {
                item.icon = null;
            }
            if (item.icon != null) {
                iconItemList.add(item);
            } else {
                iterator.remove();
                removed.add(item.category);
                needRefresh = true;
            }
        }
        if (needRefresh) {
            synchronized(this.listLock) {
                // removeAll matches by name and fromStore, since the copies are different objects.
                this.categories.removeAll(removed);
            }
            // Listeners hear of the pruning only while the panel is still in use.
            if (!picturePanelView.isReleased()) {
                notifyCategoriesChanged(true);
            }
        }
        return iconItemList;
    }

    /**
     * Store categories live under getRootDir and the rest under the primary folder; Others maps to
     * the root folder itself.
     */
    public String getCategoryFilePath(Category category) {
        String rootPath;
        if (category.fromStore) {
            rootPath = getRootDir();
        } else {
            rootPath = getPrimaryDir();
        }
        if (TextUtils.equals("*?Others?*", category.name)) {
            return rootPath;
        }
        return new File(rootPath, category.name).getAbsolutePath();
    }

    /**
     * Callers get independent Category objects, so their edits reach the live list only through
     * setCategories.
     */
    public ArrayList<Category> getCategoriesCopy() {
        ArrayList<Category> copy;
        synchronized (this.listLock) {
            copy = copyCategories(this.categories);
        }
        return copy;
    }

    /**
     * position is 1-based: with 5 entries, position 3 gives index 2 and position 9 is clamped to
     * the last, index 4; position must be at least 1 and the list non-empty.
     */
    public Category getCategoryAt(int position) {
        Category category;
        synchronized(this.listLock) {
            if (position <= this.categories.size()) {
                category = this.categories.get(position - 1);
            } else {
                category = this.categories.get(this.categories.size() - 1);
            }
        }
        return category;
    }
}
