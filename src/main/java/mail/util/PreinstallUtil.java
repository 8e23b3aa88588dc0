/*
 * Installs preinstalled pictograms, decoration pictures and templates by copying APK assets into
 * folders under decoreDir on external storage, and records progress flags through
 * ProfileSettingManager. Assets can come from this application, a settings package or the current
 * skin, and each source runs three loaders in turn: pictograms, pictures, then templates. Each
 * loader resolves a source folder and a target folder; copyAssetFiles then filters entries by the
 * numeric asset type and streams them, and changeInstallSource decides whether folders that
 * already exist are written again. runPreinstall either loads the sources in the order external,
 * app, skin, or hands over to resetPreinstall, which deletes the folders and reloads everything.
 * Both pause the image manager while they work.
 */
package mail.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import app.resources2.SkinPackageInfo.Skin;
import mail.io.StreamUtils;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.ui.PictogramManager;

public class PreinstallUtil {
    
    /**
     * Each path is fixed from the external storage root when the class loads; the template,
     * picture and my-picture folders sit under decoreDir and end with a slash.
     */
    public static final String decoreDir = 
        Environment.getExternalStorageDirectory().getPath() + "/private/decoremail/";
    public static final String templateDir = 
        Environment.getExternalStorageDirectory().getPath() + "/private/decoremail/template/";
    public static final String pictureDir = 
        Environment.getExternalStorageDirectory().getPath() + "/private/decoremail/picture/";
    private static final String myPictureDir = 
        Environment.getExternalStorageDirectory().getPath() + "/private/decoremail/mypict/";
    public static final String downloadDir = 
        Environment.getExternalStorageDirectory().getPath() + "/download/";
    /**
     * The marker file sits in decoreDir itself, so it still exists after resetPreinstall deletes
     * the sub folders.
     */
    public static final String nomediaFile = 
        decoreDir + ".nomedia";
    public static final String disneyTemplateDir = 
        Environment.getExternalStorageDirectory().getPath() + "/download/DisneyMarket/Template/";

    private static final String TAG = "==PreinstallUtil==";

    /**
     * this hook point is called when preinstall pictures and templates are copied to external storage.
     */
    private static final void onLoadCompleteHook(Context context) {
    }

    /**
     * this hook point is called in preinstall thread.
     */
    private static final void onPreinstallHook(Context context) {
        // DO NOTHING
    }

    /**
     * Records that content from the settings package is installed; it is called right after the
     * external assets are copied.
     */
    private static final void setPreinstallFlag(Context context) {
        ProfileSettingManager ppm = new ProfileSettingManager(context);
        ppm.setFinishExternalContentPreinstall(true);
    }

    /**
     * copy asset files
     * 
     * @param am {@link AssetManager}
     * @param files the list of files under sourceDirectory 
     * @param sourceDirectory asset directory to copy from
     * @param targetDirectory Target directory to place files
     * @param assetType 0 pictograms 1 pictures 2 templates
     * @param overwrite whether to copy into an already existing target directory
     */
    private static final void copyAssetFiles(AssetManager am, String[] files,
            String sourceDirectory, String targetDirectory, int assetType,
            boolean overwrite) {
        // create target directory if not exists
        if (!ensureDirectory(targetDirectory, overwrite)) {
            // Stops before any file is touched when the target folder already existed and
            // overwrite is false. A missing folder is created and always filled, so a second run
            // with overwrite false leaves an existing folder exactly as it is.
            return;
        }

        // add "/" to the last char of the paths
        if (!sourceDirectory.endsWith("/")) {
            // The trailing slash keeps the concatenation below a real path: "template" plus "a"
            // would otherwise give "templatea".
            sourceDirectory += "/";
        }
        if (!targetDirectory.endsWith("/")) {
            targetDirectory += "/";
        }

        // copy assets
        for (String filename : files) {
            // Names that isValidAsset rejects for this asset type are skipped without opening
            // them.
            if (!isValidAsset(am, sourceDirectory + filename, assetType)) {
                continue;
            }
            InputStream in = null;
            FileOutputStream out = null;
            // A failure on one file is logged and the loop moves on to the next file.
            // FileOutputStream replaces an existing file of the same name.
            try {
                in = am.open(sourceDirectory + filename);
                out = new FileOutputStream(targetDirectory + filename);
                StreamUtils.copy(in, out);
            } catch (IOException e) {
                Log.e(TAG, "IOException caught", e);
            } finally {
                // Both streams are closed in finally, whichever step threw, even when open failed
                // before out was created.
                StreamUtils.closeQuietly(in);
                StreamUtils.closeQuietly(out);
            }
        }
    }

    /**
     * Copies the picture categories under sourceDirectory, the ones listed in sdcardOrder first.
     * Categories with files go to their mapped sub directory, the rest to the picture directory.
     */
    private static void copyPictureCategories(Context context, AssetManager am, String sourceDirectory, 
            final boolean isCustom, final boolean changeInstallSource, String sourceDirectoryName, 
            HashMap<String, String> map, final String[] nodes,
            final String[] sdcardOrder) throws IOException {
            // Builds the copy order: first the names from sdcardOrder that also occur in nodes, in
            // sdcardOrder order, then every other node in listing order. The LinkedHashSet keeps
            // insertion order and drops repeats, so nodes [b, x, a] with sdcardOrder [a, b, c]
            // give [a, b, x].
            HashSet<String> nodeSet = new HashSet<String>();
            for (String node : nodes) {
                nodeSet.add(node);
            }
            AbstractCollection<String> orderedNodes = new LinkedHashSet<String>();
            for (String orderedNode : sdcardOrder) {
                if (nodeSet.contains(orderedNode)) {
                    orderedNodes.add(orderedNode);
                }
            }
            for (String node : nodes) {
                if (!orderedNodes.contains(node)) {
                    orderedNodes.add(node);
                }
            }
            ArrayList<String> rest = new ArrayList<String>();
            // Taken before the loop because copying a category into a sub folder creates the
            // picture folder too. Without it, the later copy of loose files would find an existing
            // folder and, with changeInstallSource false, be skipped.
            final boolean pictureDirExisted = new File(resolveTargetPath(isCustom, pictureDir, 1)).exists();
            for (String node : orderedNodes) {
                // AssetManager.list gives an empty array for a plain file. Nodes with children are
                // therefore copied as category folders into the picture folder under their mapped
                // name, and the rest are collected as loose files.
                final String[] nodeList = am.list(sourceDirectory + "/" + node);
                if (nodeList != null && nodeList.length > 0) {
                    copyAssetFiles(am, nodeList, sourceDirectory + "/" + node, resolveTargetPath(isCustom, pictureDir, 1)
                            + mapCategoryName(map, node), 1, changeInstallSource);
                } else {
                    rest.add(node);
                }
            }
            if (rest.size() > 0) {
                // Loose files are copied straight from the source root in one call. This is
                // allowed when the caller asked for it, or when the picture folder did not exist
                // at the start.
                copyAssetFiles(am, rest.toArray(new String[rest.size()]), sourceDirectory, resolveTargetPath(
                        isCustom, pictureDir, 1), 1, changeInstallSource || !pictureDirExisted);
            }
    }

    /**
     * create the decore directory and its .nomedia file
     */
    public static void createPictureDirs(Context appContext) {
        
        // check and create preinstall directories
        File file = new File(decoreDir);
        // Creates decoreDir with any missing parents; an existing folder is left as it is.
        if (!file.exists()) {
            file.mkdirs();
        }
        
        file = new File(nomediaFile);
        // Made only once. Android's media scanner skips folders holding a .nomedia file, and
        // scanFile reports the new file at once. A failed create is logged and tried again on the
        // next call.
        if (!file.exists()) {
            try {
                file.createNewFile();
                // scan the created .nomedia file
                MediaScannerConnection.scanFile(
                        appContext,
                        new String[] { nomediaFile }, null, null);
            }
            catch (IOException e) {
                Log.e(TAG, "create \".nomedia\" file failed.", e);
            }
        }
    }

    /**
     * Creates the directory if it is missing.
     * @return true if the directory was created, otherwise changeInstallSource
     */
    private static boolean ensureDirectory(String targetDirectory, boolean changeInstallSource) {
        // Decides whether copyAssetFiles may write. A missing folder is created and returns true;
        // an existing one returns the caller's flag. With changeInstallSource false, only freshly
        // created folders are filled.
        File file = new File(targetDirectory);
        if (!file.exists()) {
            file.mkdirs();
            return true;
        }
        return changeInstallSource;
    }
    
    /**
     * clear the decore directories.
     */
    private static void clearDecoreDirs() {
        
        // my pictures directory
        deleteRecursive(myPictureDir);
        
        // picture directory
        deleteRecursive(pictureDir);
        
        // template directory
        deleteRecursive(templateDir);
    }

    /**
     * delete a directory recursively.
     * @param directory
     */
    private static void deleteRecursive(String directory) {
        File f = new File(directory);
        // process if the directory exists
        if (!f.exists() || !f.isDirectory()) {
            // Returns at once for a missing path or a plain file, so a file path is never deleted
            // here.
            return;
        }
        File[] files = f.listFiles();
        // listFiles returns null when the folder cannot be read; then only the final delete of the
        // folder itself is tried.
        if (files != null) {
            // delete files
            for(int i = 0; i < files.length; i ++) {
                // Files are deleted directly and sub folders recursively, so each folder is empty
                // before its own delete runs; File.delete removes only empty directories.
                if (files[i].isFile()) {
                    files[i].delete();
                    continue;
                }
                deleteRecursive(files[i].getAbsolutePath());
            }
        }
        f.delete();
    }
    
    public static AssetManager getPreinstallAssets(Context context, boolean isCustom, boolean isExternal) {
        // Chooses where the assets come from: none for a skin, the settings package named by
        // ProfileSettingManager when isExternal is set, and this application's own assets
        // otherwise. A null return means nothing to copy for every caller.
        if (isCustom) {
            // I do nothing here
            return null;
        }

        Context assetContext;
        if (isExternal) {
            // get the asset manager from the context of the settings package
            try {
                // The package context is used only to reach the other package's AssetManager;
                // CONTEXT_IGNORE_SECURITY relaxes the security checks on creating it.
                assetContext = context.createPackageContext(
                        ProfileSettingManager.getSettingsPackage(context), 
                        Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        } else {
            assetContext = context;
        }
        return assetContext.getAssets();
    }
    
    /**
     * Turns an asset category name into its folder name on external storage, using the map built
     * from two parallel string arrays. A name with no entry is used unchanged, so an unmapped
     * category x lands in a folder named x.
     */
    private static final String mapCategoryName(HashMap<String, String> map, String categoryName) {
        String result = map.get(categoryName);
        if (result != null) {
            return result;
        }
        return categoryName;
    }
    
    private static final String resolveTargetPath(boolean isCustom, String targetPath, int assetType) {
        // Only a skin install with a current skin changes the target. Pictograms go through the
        // skin's buildUri with the given path, while pictures and templates are replaced outright
        // by the skin's own URIs. Every other case returns the path as given, for example
        // pictureDir for type 1.
        if (isCustom) {
            Skin currentSkin = ResourceManager.getCurrentSkin();
            if (currentSkin != null) {
                switch (assetType) {
                case 0: {
                    targetPath = currentSkin.buildUri(targetPath);
                    break;
                }
                case 1: {
                    targetPath = currentSkin.getDecorePictureUri();
                    break;
                }
                case 2: {
                    targetPath = currentSkin.getTemplateUri();
                    break;
                }
                }
            }
        }
        return targetPath;
    }
    
    private static final String resolveSourcePath(boolean isCustom, String sourcePath, int assetType) {
        // Maps a category to its folder in the assets. In app and external assets, pictograms live
        // under mypict/, so name n becomes mypict/n, while pictures and templates keep the given
        // name. A skin supplies its own folder names, and with no current skin the name is
        // returned unchanged.
        if (isCustom) {
            Skin currentSkin = ResourceManager.getCurrentSkin();
            if (currentSkin != null) {
                switch (assetType) {
                case 0: {
                    sourcePath = currentSkin.getMyPictureName() + "/" + sourcePath;
                    break;
                }
                case 1: {
                    sourcePath = currentSkin.getDecorePictureName();
                    break;
                }
                case 2: {
                    sourcePath = currentSkin.getTemplateName();
                    break;
                }
                }
            }
        } else {
            if (assetType == 0) {
                sourcePath = "mypict/" + sourcePath;
            }
        }
        return sourcePath;
    }
    
    public static void preinstallOnStart(Context context) {
        // Refreshes only the skin assets, always allowing existing folders to be written; nothing
        // is copied when StorageUtil reports that storage is not mounted.
        if (!StorageUtil.isStorageMounted()) {
            // Storage is not mount, error.
            Log.d(TAG, "External storage is not writeable.");
            return;
        }

        // refresh entry of decore pictures.
        loadCustomApkAssets(context, true);
        onLoadCompleteHook(context);
        onPreinstallHook(context);
    }
    
    /**
     * copy asset files from the custom apk to external storage location.
     * @param context
     */
    private static void loadCustomApkAssets(Context context, boolean changeInstallSource) {
        // loadCustomPictures
        AssetManager am = getPreinstallAssets(context, true, false);
        // Returns when getPreinstallAssets yields no asset manager. Otherwise pictograms, pictures
        // and templates are copied in that order.
        if (am == null) {
            return;
        }
        loadPictograms(context, am, changeInstallSource);
        loadPictures(context, am, changeInstallSource);
        loadTemplates(context, am, changeInstallSource);
    }
    
    private static void loadAppAssets(Context context, boolean changeInstallSource) {
        // Same sequence for this application's own assets.
        AssetManager am = getPreinstallAssets(context, false, false);
        if (am == null) {
            return;
        }
        loadAppPictograms(context, am, changeInstallSource);
        loadAppPictures(context, am, changeInstallSource);
        loadAppTemplates(context, am, changeInstallSource);
    }
    
    private static void loadExternalApkAssets(Context context, boolean changeInstallSource) {
        // loadExternalPictures
        AssetManager am = getPreinstallAssets(context, false, true);
        // Same sequence for the settings package; if that package is missing, nothing is copied.
        if (am == null) {
            return;
        }
        loadExternalPictograms(context, am, changeInstallSource);
        loadExternalPictures(context, am, changeInstallSource);
        loadExternalTemplates(context, am, changeInstallSource);
    }
    
    /**
     * copy custom picture assets to external storage location.
     * @param context
     */
    public static void loadPictures(Context context, AssetManager am, boolean changeInstallSource) {
        // The public skin loaders each run the shared copier with isCustom true and isExternal
        // false.
        listAndCopyPictures(context, am, true, false, changeInstallSource);
    }
    
    /**
     * install custom pictograms from the asset folder.
     * @param context
     */
    public static void loadPictograms(Context context, AssetManager am, boolean changeInstallSource) {
        copyPictograms(context, am, true, false, changeInstallSource);
    }
    
    /**
     * install custom templates from the asset folder.
     * @param context
     */
    public static void loadTemplates(Context context, AssetManager am, boolean changeInstallSource) {
        copyTemplates(context, am, true, false, changeInstallSource);
    }
    
    /**
     * @param context
     * @param am
     */
    private static void listAndCopyPictures(final Context context, AssetManager am, 
            final boolean isCustom, final boolean isExternal, final boolean changeInstallSource) {
        // The source is decore_picture in app and external assets, or the skin's picture folder
        // name for a skin.
        final String sourceDirectory = resolveSourcePath(isCustom, "decore_picture", 1);
        try {        
            // External assets without the layout that hasPreinstallAssets checks for are read from
            // two folders instead: one named by the operator suffix and one called common. The two
            // category arrays are paired by index, so the sdcard array must be at least as long as
            // the names array.
            if (isExternal && !isCustom && !hasPreinstallAssets(am)) {
                String[] categoryNames = context.getResources().getStringArray(R.array.preinstall_deco_pic_category_names);
                String[] sdcardCategoryNames = context.getResources().getStringArray(R.array.preinstall_deco_pic_category_names_in_sdcard);
                HashMap<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < categoryNames.length; i++) {
                    map.put(categoryNames[i], sdcardCategoryNames[i]);
                }
                final String[] commonPictureList = am.list("common/" + sourceDirectory);
                final String[] pictures = am.list(OperatorManager.getInstance(context).getOperatorSuffix() + "/"
                        + sourceDirectory);
                // Operator pictures are copied before the common ones. Common ones are copied only
                // when the OperatorManager check on the same line returns false.
                if (pictures != null && pictures.length > 0) {
                    copyPictureCategories(context, am, OperatorManager.getInstance(context).getOperatorSuffix() + "/"
                            + sourceDirectory, isCustom, changeInstallSource, sourceDirectory, map,
                            pictures, categoryNames);
                }
                if (commonPictureList != null && commonPictureList.length > 0 && !OperatorManager.getInstance(context).isDisney()) {
                    copyPictureCategories(context, am,
                            "common/" + sourceDirectory, isCustom, changeInstallSource,
                            sourceDirectory, map, commonPictureList, categoryNames);
                }
                // Returns here so the flat-layout branch below does not also run on the same
                // assets.
                return;
            }
            
            // get picture file list
            String[] list = am.list(sourceDirectory);
            // A null listing is logged with its asset origin and nothing is copied. Otherwise the
            // valid images in the folder are copied flat into the picture folder, or into the
            // skin's target.
            if (list == null) {
                // nothing to be copied
                Log.d(TAG, isCustom ? "No preinstall decore pictures in custom apk." : isExternal
                        ? "No preinstall decore pictures in external apk."
                        :"No preinstall decore pictures.");
                return;
            }
            // copy pictures
            copyAssetFiles(am, list, sourceDirectory, resolveTargetPath(isCustom,
                    pictureDir, 1), 1, changeInstallSource);
        } catch (IOException e) {
            // A listing failure ends only the picture step; the loader that called it still goes
            // on to templates.
            Log.e(TAG, "List pictures exception.", e);
            return;
        }
    }
    
    private static void loadAppPictures(Context context, AssetManager am, boolean changeInstallSource) {
        listAndCopyPictures(context, am, false, false, changeInstallSource);
    }
    
    private static void loadAppPictograms(Context context, AssetManager am, boolean changeInstallSource) {
        copyPictograms(context, am, false, false, changeInstallSource);
    }
    
    private static void loadAppTemplates(Context context, AssetManager am, boolean changeInstallSource) {
        copyTemplates(context, am, false, false, changeInstallSource);
    }
    
    private static void loadExternalPictures(Context context, AssetManager am, boolean changeInstallSource) {
        listAndCopyPictures(context, am, false, true, changeInstallSource);
    }
    
    private static void loadExternalPictograms(Context context, AssetManager am, boolean changeInstallSource) {
        copyPictograms(context, am, false, true, changeInstallSource);
    }
    
    private static void loadExternalTemplates(Context context, AssetManager am, boolean changeInstallSource) {
        copyTemplates(context, am, false, true, changeInstallSource);
    }
    
    /**
     * copy pictograms to external storage location.
     * @param context
     * @param am
     * @param isCustom 复制自定义皮肤
     */
    private static void copyPictograms(Context context, AssetManager am, boolean isCustom, boolean isExternal, boolean changeInstallSource) {
        // The two arrays are parallel: entry i names a pictogram category in the assets and its
        // folder under myPictureDir, so category i is copied to myPictureDir plus sdcardNames[i].
        // Each category has its own try, so a failed listing skips just that category.
        String[] pictograms = context.getResources().getStringArray(R.array.my_preinstall_pictogram_category_names);
        String[] sdcardNames = context.getResources().getStringArray(R.array.my_preinstall_pictogram_category_names_in_sdcard);
        
        for (int i = 0; i < pictograms.length; i++) {
            final String name = pictograms[i];
            String sourceDirectory = resolveSourcePath(isCustom, name, 0);
            try {
                // Uses the same split into operator and common folders as for pictures. continue
                // moves on to the next category instead of falling into the flat branch.
                if (isExternal && !isCustom && !hasPreinstallAssets(am)) {
                    final String[] commonPictogramList = am.list("common/" + sourceDirectory);
                    final String[] pictogramList = am.list(OperatorManager.getInstance(context).getOperatorSuffix()
                            + "/" + sourceDirectory);
                    if (pictogramList != null && pictogramList.length > 0) {
                        copyAssetFiles(am, pictogramList, OperatorManager.getInstance(context).getOperatorSuffix()
                                + "/" + sourceDirectory, resolveTargetPath(isCustom, myPictureDir+ sdcardNames[i],
                                        0), 0, changeInstallSource);
                    }
                    if (commonPictogramList != null && commonPictogramList.length > 0 && !OperatorManager.getInstance(context).isDisney()) {
                        copyAssetFiles(am, commonPictogramList, "common/" + sourceDirectory, resolveTargetPath(isCustom, myPictureDir+ sdcardNames[i], 0), 0,
                                changeInstallSource);
                    }
                    continue;
                }
                // Flat layout: the folder mypict/<name>, or the skin's folder, is listed, and the
                // entries that pass PictogramManager's check are copied.
                final String[] pictogramList = am.list(sourceDirectory);
                    if (pictogramList == null) {
                        // nothing to be copied
                        Log.d(TAG, isCustom ? "No preinstall " + name + " pictograms in custom apk." : 
                                isExternal ? "No preinstall "+ name+ " pictograms in external apk." : "No preinstall "+name+" pictograms.");
                        continue;
                    }
                    copyAssetFiles(am, pictogramList, sourceDirectory, resolveTargetPath(isCustom, myPictureDir+ sdcardNames[i], 0), 0,
                        changeInstallSource);
            } catch (IOException e) {
                Log.e(TAG, "List pictograms exception.", e);
                continue;
            }
        }
    }
    
    /**
     * copy template to external storage location.
     * @param context
     * @param am
     * @param isCustom 复制自定义皮肤
     */
    private static void copyTemplates(Context context, AssetManager am, boolean isCustom, boolean isExternal, boolean changeInstallSource) {
        // Follows the same two layouts as listAndCopyPictures for the template folder, except that
        // files are copied flat without categories and are checked as templates by MessageUtil.
        final String sourceDirectory = resolveSourcePath(isCustom, "template", 2);
        try {
            if (isExternal && !isCustom && !hasPreinstallAssets(am)) {
                String[] templateList = am.list("common/" + sourceDirectory);
                final String[] otherTemplates = am.list(OperatorManager.getInstance(context).getOperatorSuffix() + "/"
                        + sourceDirectory);
                if (otherTemplates != null && otherTemplates.length > 0) {
                    copyAssetFiles(am, otherTemplates, OperatorManager.getInstance(context).getOperatorSuffix() + "/"
                            + sourceDirectory, resolveTargetPath(isCustom, templateDir, 2), 2, changeInstallSource);
                }
                if (templateList != null && templateList.length > 0 && !OperatorManager.getInstance(context).isDisney()) {
                    copyAssetFiles(am, templateList, "common/" + sourceDirectory, resolveTargetPath(isCustom,
                            templateDir, 2), 2, changeInstallSource);
                }
                return;
            }
            // get template file list
            String[] list = am.list(sourceDirectory);
            if (list == null) {
                // nothing to be copied
                Log.d(TAG, isCustom ? "No preinstall templates in custom apk." : 
                    isExternal ? "No preinstall templates in external apk." : "No preinstall templates.");
                return;
            }
            // copy templates
            copyAssetFiles(am, list, sourceDirectory, resolveTargetPath(isCustom,
                    templateDir, 2), 2, changeInstallSource);
        } catch (IOException e) {
            Log.e(TAG, "List templates exception.", e);
            return;
        }
    }

    
    public static boolean hasPreinstallAssets(AssetManager am) {
        // Decides between the two asset layouts: true only when the asset root lists both a
        // template and a decore_picture folder. A null manager, an empty root or an IOException
        // while listing all give false, which sends external assets to the operator and common
        // folders.
        if (am == null) {
            return false;
        }
        boolean hasPreinstall = false;
        try {
            String[] topAssets = am.list("");
            if(null == topAssets || topAssets.length <= 0) {
                return false;
            }
            final HashSet<String> topAssetSet = new HashSet<String>();
            for (String asset : topAssets) {
                topAssetSet.add(asset);
            }
            
            // whether the asset root holds both the template and the picture folder.
            if (topAssetSet.contains("template") && topAssetSet.contains("decore_picture")) {
                hasPreinstall = true;
            }
        } catch (IOException e) {
            // handles nothing
        }
        return hasPreinstall;
    }
    
    private static boolean isValidAsset(AssetManager am, String filename, int assetType) {
        // Maps the numeric asset type used throughout this class (0 pictograms, 1 pictures, 2
        // templates) to its file check; any other type copies nothing.
        switch (assetType) {
        case 0:
            return PictogramManager.isGifAssetWithinLimit(am, filename);
        case 1: 
            return MessageUtil.isImageFileName(filename);
        case 2:
            return MessageUtil.isHmtTemplate(filename);
        default:
            return false;
        }
    }

    public static void runPreinstall(Context appContext, boolean changeInstallSource) {
        // Storage must be mounted, and decoreDir with its .nomedia file is ensured before anything
        // else runs.
        if (!StorageUtil.isStorageMounted()) {
            // Storage is not mount, error.
            Log.d(TAG, "External storage is not writeable.");
            return;
        }
        
        OperatorManager operatorManager = OperatorManager.getInstance(appContext);
            
        // check and create preinstall directories
        createPictureDirs(appContext);

        // When OperatorManager asks for reinstalled resources, the full reset replaces the
        // incremental load and changeInstallSource is not used.
        if (operatorManager.needsReinstallResources()) {
            resetPreinstall(appContext);
        } else {
            MailLog.logDebug("DecoreImageManager",
                    "Pause decore image observer when presinstall.");
            // The image manager is paused and the application-wide resettingPreinstall flag is set
            // while files are written; both are restored and a refresh is requested after the last
            // copy. Sources go external, app, then skin, and each finish flag is set right after
            // its own copy step.
            DecoreImageManager3.getInstance(appContext).setEnabled(false);
            DecoreMailApp.resettingPreinstall = true;
            loadExternalApkAssets(appContext, changeInstallSource);
            setPreinstallFlag(appContext);
            loadAppAssets(appContext, changeInstallSource);
            ProfileSettingManager ppm = new ProfileSettingManager(appContext);
            ppm.setFinishPreinstall(true);
            loadCustomApkAssets(appContext, changeInstallSource);
            onLoadCompleteHook(appContext);
            DecoreMailApp.resettingPreinstall = false;
            DecoreImageManager3.getInstance(appContext).setEnabled(true);
            DecoreImageManager3.getInstance(appContext).requestRefresh();
            MailLog.logDebug("DecoreImageManager",
                    "Resume decore image observer and start a refresh after presinstall.");
        }
    }
    
    public static void resetPreinstall(Context context) {
        // Full reinstall. The my-picture, picture and template folders are deleted while decoreDir
        // and .nomedia stay; the finish flags are cleared; then external, app and skin assets are
        // copied again with writing forced, in that order.
        MailLog.logDebug("DecoreImageManager",
                "Pause decore image observer when resetPreinstall.");
        DecoreImageManager3.getInstance(context).setEnabled(false);
        DecoreMailApp.resettingPreinstall = true;
        // reset status
        clearDecoreDirs();
        ProfileSettingManager mppm = new ProfileSettingManager(context);
        // These flags are cleared before any copy and are set again by reloadExternalAssets and
        // reloadAppAssets once those finish.
        mppm.setFinishResetPreinstall(false);
        mppm.setFinishResetExternalContentPreinstall(false);
        clearFinishFlags(context);
        //reset external assets first
        reloadExternalAssets(context);
        //reset internal assets then
        reloadAppAssets(context);
        //reset custom assets last
        reloadCustomAssets(context);
        // mark install completed.
        OperatorManager opManager = OperatorManager.getInstance(context);
        // The reinstall request is cleared only after all three reloads have run.
        opManager.setNeedsReinstallResources(false);
        DecoreMailApp.resettingPreinstall = false;
        DecoreImageManager3.getInstance(context).setEnabled(true);
        DecoreImageManager3.getInstance(context).requestRefresh();
        MailLog.logDebug("DecoreImageManager",
                "Resume decore image observer and start a refresh after resetPreinstall.");
    }

    /**
     * reset every "finish_reset_preinstall" flag in the default preferences.
     * @param context
     */
    private static void clearFinishFlags(Context context) {
        // Every value whose key starts with finish_reset_preinstall is overwritten with false.
        // commit writes synchronously, so the values are stored before the reloads start.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        for (String key : sp.getAll().keySet()) {
            if (key.startsWith("finish_reset_preinstall")) {
                ed.putBoolean(key, false);
            }
        }
        ed.commit();
    }

    public static void reloadExternalAssets(Context context) {
        //重装preinstall内容
        //从外部Apk中读取asset，更新preinstall信息
        //load external preinstallpicture in reinstall
        AssetManager am = getPreinstallAssets(context, false, true);
        // When the settings package is missing, the stored external package version is set to 0;
        // in both cases the external finish flags are set afterwards.
        ProfileSettingManager ppm = new ProfileSettingManager(context);
        if (am != null) {
            loadExternalPictograms(context, am, true);
            loadExternalPictures(context, am, true);
            loadExternalTemplates(context, am, true);
        } else {
            ppm.setExternalApkVersion(0);
        }
        ppm.setFinishResetExternalContentPreinstall(true);
        setPreinstallFlag(context);
    }
    
    public static void reloadAppAssets(Context context) {
        // Copies this application's assets with writing forced, then marks both the reset and the
        // normal preinstall as finished.
        AssetManager am = getPreinstallAssets(context, false, false);
        if (am != null) {
            loadAppPictograms(context, am, true);
            loadAppPictures(context, am, true);
            loadAppTemplates(context, am, true);
        }
        ProfileSettingManager ppm = new ProfileSettingManager(context);
        ppm.setFinishResetPreinstall(true);
        ppm.setFinishPreinstall(true);
    }
    
    public static void reloadCustomAssets(Context context) {
        // Copies skin assets with writing forced; unlike the other two reloads, it sets no finish
        // flag.
        AssetManager am = getPreinstallAssets(context, true, false);
        if (am != null) {
            loadPictograms(context, am, true);
            loadPictures(context, am, true);
            loadTemplates(context, am, true);
        }
        
        onPreinstallHook(context);
        
        onLoadCompleteHook(context);
    }

}
