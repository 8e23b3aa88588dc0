/*
 * Manages the categories of user pictograms kept as GIF files on external storage. Categories come
 * from a content provider table and from a resource list of preinstalled names, which are marked
 * as store categories and placed first. Refresh hooks inherited from DecoreImageManager2 scan the
 * provider, check folders for valid GIFs, reorder, and write the list back, throwing
 * CancelledException whenever the running RefreshTask has a restart pending. Preinstalled
 * categories get built-in icons by matching their name to a resource name.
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
import java.util.HashMap;
import java.util.Iterator;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract.MyEmoji;
import jp.norvemex.mb.mail.ui.PictogramManager;

public class DecoreImageManager extends DecoreImageManager2
{
    /**
     * Icon resource names matched by position to the preinstalled category names; there are eight,
     * so the mapping needs exactly eight names.
     */
    private static final String[] iconName = { "category_facial_expression",
            "category_emotion",			"category_season_event",
            "category_character",		"category_food",
            "category_daily_life", "category_hobbies",
            "category_symbols" };


   /**
    * Single shared instance; the context passed on the first getInstance call is the one it keeps.
    */
   private static DecoreImageManager instance;
    private static final String mypictPath = Environment.getExternalStorageDirectory().getPath() +"/private/decoremail/mypict";
    private static final String emojiPath = Environment.getExternalStorageDirectory().getPath() +"/download/decostore/emoji";

    /**
     * Maps preinstalled category name to icon resource name; filled in loadCategories and read by
     * getBuiltinIcon.
     */
    private static HashMap<String,String> categoryNames;

    private DecoreImageManager(Context paramContext)
    {
        super(paramContext);
        loadCategories();
    }

    public static DecoreImageManager getInstance(Context paramContext)
    {
        if (instance == null)
            instance = new DecoreImageManager(paramContext);
        return instance;
    }

    /**
     * Runs once, from the constructor, so the preinstalled list is built only on first creation.
     */
    private void loadCategories()
    {
        String[] preinstall = context.getResources().getStringArray(R.array.my_preinstall_pictogram_category_names_in_sdcard);
        for (String str : preinstall) {
            Category localCategory = new Category();
            localCategory.name = str;
            localCategory.fromStore = true;
            this.storageCategories.add(localCategory);
        }

        categoryNames = new HashMap<String,String>();
        //预装文件夹图标
        if (preinstall.length == iconName.length) {
            for (int i=0; i<preinstall.length; i++) {
                categoryNames.put(preinstall[i], iconName[i]);
            }
        }
    }

    @Override
    public String getSecondaryDir() {
        // A second emoji folder is offered only when external storage is built in and StorageUtil
        // reports a path.
        if (!Environment.isExternalStorageRemovable()) {
            String str = StorageUtil.getStoragePath(this.context);
            if (!TextUtils.isEmpty(str)) {
                String primaryPath = new File(getPrimaryDir()).getAbsolutePath();
                String secondaryPath = new File(str, "/download/decostore/emoji").getAbsolutePath();
                // Compared case-insensitively so the same folder written in different case is not
                // offered twice; in that case null is returned.
                if (!TextUtils.equals(primaryPath.toLowerCase(), secondaryPath.toLowerCase())) {
                    return secondaryPath;
                }
            }
        }
        return null;
    }

    @Override
    public String getPrimaryDir() {
        return emojiPath;
    }

    @Override
    protected Drawable getBuiltinIcon(DecoreImageManager2.Category paramCategory) {
        // Only preinstalled names have an entry; any other category gets null.
        if (categoryNames.containsKey(paramCategory.name)) {
            return ResourceManager.getDrawable(categoryNames.get(paramCategory.name));
        }
        return null;
    }

    @Override
    protected String getRootDir() {
        return mypictPath;
    }

    @Override
    public boolean isValidCategoryDir(File paramFile, DecoreImageManager2.RefreshTask paramRefreshTask)
    {
        // A null, non-directory or empty folder is not a category.
        if ((paramFile != null) && (paramFile.isDirectory())) {
            String[] arrayOfString = paramFile.list();
            if ((arrayOfString != null) && (arrayOfString.length > 0))
            {
                for (String str : arrayOfString)
                {
                    // Checked before each entry so a long folder listing stops promptly when a
                    // refresh restart is requested.
                    if ((paramRefreshTask != null) && (paramRefreshTask.restartPending)) {
                        throw new DecoreImageManager2.CancelledException();
                    }
                    // One valid GIF is enough; the scan returns at the first match.
                    if (isImageFile(new File(paramFile.getPath(), str).getAbsolutePath()))
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean isImageFile(String paramString) {
        return PictogramManager.isGifFileValid(paramString);
    }

    @Override
    protected ArrayList<DecoreImageManager2.Category> scanBuiltinCategories(DecoreImageManager2.RefreshTask paramRefreshTask)
    {
        if (paramRefreshTask.restartPending)
            throw new DecoreImageManager2.CancelledException();
        // Rows come back in sortOrder, the index saveCategories wrote, so the saved order is
        // restored.
        Cursor localCursor = context.getContentResolver().query(MyEmoji.contentUri, MyEmoji.columns, null, null, "sortOrder asc");
        ArrayList<DecoreImageManager2.Category> localArrayList = new ArrayList();
        DecoreImageManager2.Category localCategory;
        if (localCursor != null)
            try {
                while (localCursor.moveToNext()) {
                    if (paramRefreshTask.restartPending)
                        throw new DecoreImageManager2.CancelledException();
                    localCategory = new DecoreImageManager2.Category();
                    // Positions 1 and 3 of MyEmoji.columns are read as name and category type.
                    localCategory.name = localCursor.getString(1);
                    // Type 0 means a store category, matching the value saveCategories writes.
                    localCategory.fromStore = localCursor.getInt(3) == 0;
                    localArrayList.add(localCategory);
                }
            }finally {
                // The cursor is closed here even when CancelledException leaves the loop.
                localCursor.close();
            }
        return localArrayList;
    }

    @Override
    public boolean hasPrivateStorage() {
        return true;
    }

    @Override
    protected void saveCategories(DecoreImageManager2.RefreshTask paramRefreshTask)
    {
        if ((paramRefreshTask != null) && (paramRefreshTask.restartPending))
            throw new DecoreImageManager2.CancelledException();

        ContentResolver localContentResolver = this.context.getContentResolver();
        // All rows are deleted first; with no categories the table is simply left empty.
        localContentResolver.delete(MyEmoji.contentUri, null, null);
        if ((this.categories == null) || (this.categories.size() <= 0))
            return;

        ContentValues[] arrayOfContentValues = new ContentValues[this.categories.size()];
        for(int i=0; i<this.categories.size(); i++)
        {
            DecoreImageManager2.Category localCategory=this.categories.get(i);
            arrayOfContentValues[i] = new ContentValues(3);
            arrayOfContentValues[i].put("name", localCategory.name);
            // sortOrder is the list index, e.g. categories [A, B] are stored with sortOrder 0 and
            // 1.
            arrayOfContentValues[i].put("sortOrder", i);
            arrayOfContentValues[i].put("categoryType", localCategory.fromStore ? 0 : 1);
        }
        localContentResolver.bulkInsert(MyEmoji.contentUri, arrayOfContentValues);
    }

    @Override
    protected ArrayList<DecoreImageManager2.Category> sortCategories(ArrayList<DecoreImageManager2.Category> paramArrayList)
    {
        ArrayList<DecoreImageManager2.Category> localArrayList = new ArrayList();
        Iterator localIterator = this.storageCategories.iterator();
        while (localIterator.hasNext())
        {
            DecoreImageManager2.Category localCategory = (DecoreImageManager2.Category)localIterator.next();
            if (paramArrayList.remove(localCategory))
                localArrayList.add(localCategory);
        }

        // What remains after removal is every category that is not preinstalled.
        localArrayList.addAll(paramArrayList);
        return localArrayList;
    }

    @Override
    protected void onBeforeRefresh()
    {
        MailLog.logDebug("DecoreImageManager", "CleaMypicEntryCache");
        PictogramManager.clearMyPictogramCache();
    }

    @Override
    protected void onCategoryRemoved(DecoreImageManager2.Category paramCategory)
    {
        String str;
        if (paramCategory != null)
        {
            // The type is concatenated into the selection while the name is bound as an argument,
            // so only the row with both the same name and the same type is deleted.
            str = "name=? and categoryType=";
            str=str+(paramCategory.fromStore ? 0 : 1);
            String[] args={paramCategory.name};
            context.getContentResolver().delete(MyEmoji.contentUri, str, args);
        }
    }
}
