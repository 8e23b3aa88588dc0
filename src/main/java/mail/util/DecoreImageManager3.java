/*
 * Watches the picture storage directories and turns file-system events into category refreshes for
 * the my-picture and deco managers. An ImageFileObserver built from buildWatchPaths reports events
 * to sendFileEvent. sendFileEvent posts them to FileEventHandler on a dedicated background thread,
 * which classifies each path against the sets filled once by initPaths. It then schedules message
 * 0 (my picture), 1 (deco) or 2 (both) on CategoryUpdateHandler, which runs on the main looper and
 * calls refreshCategories. Start and stop requests go through the same background queue as file
 * events, so they are handled in order with them.
 */
package mail.util;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.norvemex.mb.mail.ui.PictogramManager;

public class DecoreImageManager3
{
    private static DecoreImageManager3 instance;
    /**
     * Parent of the private picture roots; buildWatchPaths watches it and its direct
     * subdirectories.
     */
    private static final String privateDir;
    static {
        privateDir = Environment.getExternalStorageDirectory().getPath() + "/private";
    }

    /**
     * These five sets are filled only in initPaths. allPaths decides which events are considered
     * at all. decoPaths and myPicPaths decide which manager a deletion affects. decoDirs and
     * myPicDirs keep newly classified files away from the other manager.
     */
    private HashSet<String> allPaths;
    private HashSet<String> decoPaths;
    private HashSet<String> decoDirs;
    private HashSet<String> myPicPaths;
    private HashSet<String> myPicDirs;
    private Context context;
    private FileEventHandler fileHandler;
    private CategoryUpdateHandler categoryHandler;
    private DecoreImageManager myPicManager;
    private DecoPictureManager decoManager;
    private ImageFileObserver observer;
    private boolean enabled = true;

    private DecoreImageManager3(Context context) {
        this.context = context;
        this.myPicManager = DecoreImageManager.getInstance(context);
        this.decoManager = DecoPictureManager.getInstance(context);
        // initPaths must run before startWatching, because every incoming event is tested against
        // the sets it fills.
        initPaths();

        HandlerThread handlerThread = new HandlerThread("DecoreImageFileObserver");
        handlerThread.start();
        fileHandler = new FileEventHandler(handlerThread.getLooper());
        // Category refreshes run on the main thread, while file checks run on the background
        // thread started just above.
        categoryHandler = new CategoryUpdateHandler(context.getMainLooper());
        startWatching();
    }

    /**
     * Adds path when it is a directory, then recurses into child directories while depth remains.
     * Example: maxSubLevel 1 adds path and its direct subdirectories, which recurse with 0, whose
     * next level is -1, so they stop there. maxSubLevel 3 reaches three levels below path, and 0
     * or less adds only path. A null path or a non-directory adds nothing.
     */
    public static void collectDirectories(String path, int maxSubLevel, List<String> paths) {
        if (path == null) {
            return;
        }

        File file = new File(path);
        if (file.isDirectory()) {
            paths.add(path);
            if (maxSubLevel >= 0) {
                File[] dirs = file.listFiles();
                int nextLevel = maxSubLevel - 1;
                if (dirs != null && nextLevel >= 0) {
                    for (int i = 0; i < dirs.length; i++) {
                        if (!dirs[i].isDirectory()) {
                            continue;
                        }
                        collectDirectories(dirs[i].getAbsolutePath(), nextLevel, paths);
                    }
                }
            }
        }
    }

    public static DecoreImageManager3 getInstance(final Context context) {
        init(context);
        return instance;
    }

    private HashSet<String> buildWatchPaths() {
        HashSet<String> watchedPaths = new HashSet<String>();
        // The storage root and the other storage path are watched on their own, without
        // descendants. The depth-limited trees collected below cover the picture folders.
        watchedPaths.add(Environment.getExternalStorageDirectory().getPath());
        String usbDir = null;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_UNKNOWN)
                && !Environment.isExternalStorageRemovable()) {
            usbDir = StorageUtil.getStoragePath(context);
        }
        if (usbDir != null) {
            watchedPaths.add(usbDir);
        }
        ArrayList<String> list = new ArrayList<String>();
        collectDirectories(privateDir, 1, list);
        collectDirectories(decoManager.getRootDir(), 1, list);
        collectDirectories(myPicManager.getRootDir(), 1, list);
        // The download and CM picture trees are collected three levels deep, while the roots above
        // get only one level.
        collectDirectories(decoManager.getDownloadDir(), 3, list);
        if (decoManager.getAlternateDownloadDir() != null) {
            collectDirectories(decoManager.getAlternateDownloadDir(), 3, list);
        }
        collectDirectories(decoManager.getCmPictureDir(), 3, list);
        if (decoManager.getAlternateCmPictureDir() != null) {
            collectDirectories(decoManager.getAlternateCmPictureDir(), 3, list);
        }
        // Returning a set merges paths collected twice, but only when the strings match exactly.
        watchedPaths.addAll(list);
        return watchedPaths;
    }

    public static void init(final Context context) {
        if (instance == null) {
            instance = new DecoreImageManager3(context);
        }
    }

    private void initPaths() {
        allPaths = new HashSet<String>();
        decoPaths = new HashSet<String>();
        decoDirs = new HashSet<String>();
        myPicPaths = new HashSet<String>();
        myPicDirs = new HashSet<String>();

        String rootDir = decoManager.getRootDir();
        allPaths.add(rootDir);
        decoPaths.add(rootDir);
        rootDir = myPicManager.getRootDir();
        allPaths.add(rootDir);
        myPicPaths.add(rootDir);

        String downloadDir = decoManager.getDownloadDir();
        allPaths.add(downloadDir);
        decoPaths.add(downloadDir);
        // The download directories go into both decoPaths and myPicPaths, so a GIF deleted there
        // refreshes both managers.
        myPicPaths.add(downloadDir);
        downloadDir = decoManager.getAlternateDownloadDir();
        if (downloadDir != null) {
            allPaths.add(downloadDir);
            decoPaths.add(downloadDir);
            myPicPaths.add(downloadDir);
        }

        decoDirs.add(decoManager.getPictureDir());
        downloadDir = decoManager.getAlternatePictureDir();
        if (downloadDir != null) {
            decoDirs.add(downloadDir);
        }

        myPicDirs.add(myPicManager.getEmojiDir());
        String alternateDownloadDir = myPicManager.getAlternateEmojiDir();
        if (alternateDownloadDir != null) {
            myPicDirs.add(alternateDownloadDir);
        }
        downloadDir = myPicManager.getCmPictureDir();
        allPaths.add(downloadDir);
        myPicPaths.add(downloadDir);
        downloadDir = myPicManager.getAlternateCmPictureDir();
        if (downloadDir != null) {
            allPaths.add(downloadDir);
            myPicPaths.add(downloadDir);
        }
    }

    private boolean isDecoDir(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return false;
        }

        // This and the three membership tests below are case-insensitive string prefix checks, so
        // any path that starts with an entry matches, including files inside it.
        dir = dir.toLowerCase();
        for (String decoDir : decoDirs) {
            if (dir.startsWith(decoDir.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    private boolean isMyPicDir(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return false;
        }

        dir = dir.toLowerCase();
        for (String picDir : myPicDirs) {
            if (dir.startsWith(picDir.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    private boolean isInDecoPaths(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        path = path.toLowerCase();
        for (String decoPath : decoPaths) {
            if (path.startsWith(decoPath.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    private boolean isInMyPicPaths(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        path = path.toLowerCase();
        for (String myPicPath : myPicPaths) {
            if (path.startsWith(myPicPath.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    public boolean isWatchedPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        path = path.toLowerCase();
        for (String p : allPaths) {
            if (path.startsWith(p.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Events are dropped while disabled or when the path is null. Otherwise the raw event bits go
     * in msg.what and the path in msg.obj. setEnabled does not stop the observers themselves.
     */
    public void sendFileEvent(int event, String path) {
        if (enabled) {
            MailLog.logDebug("DecoreImageManager", event + " " + path);
            if (path == null) {
                return;
            }
            fileHandler.obtainMessage(event, path).sendToTarget();
        }
    }

    /**
     * Sent at once, without the 20 ms delay that scheduleMessage adds for file events.
     */
    public void requestRefresh() {
        // 2: refresh both my picture and deco categories
        categoryHandler.sendEmptyMessage(2);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The negative what values cannot collide with FileObserver event bits, and handleMessage
     * tests for them before it reads msg.obj as a path.
     */
    public void startWatching() {
        // -100000: start watching message
        fileHandler.obtainMessage(-100000).sendToTarget();
    }

    /**
     * The observer field is kept after stopping; the next start builds a new observer from freshly
     * computed watch paths.
     */
    public void stopWatching() {
        // -200000: stop watching message
        fileHandler.obtainMessage(-200000).sendToTarget();
    }

    private final class FileEventHandler extends Handler
    {
        public FileEventHandler(Looper looper) {
            super(looper);
        }

        /**
         * Tests the grandparent of the icon file, which is the directory holding its category
         * folder. Example: for root/Cat/icon, the tested path is root. A deco root or deco dir
         * schedules message 1; otherwise a my-picture root or dir schedules message 0. Returns
         * true only when a refresh was scheduled.
         */
        private boolean checkCategoryTitleIcon(String path, File file) {
            File parent = file.getParentFile();
            File dir = parent != null ? parent.getParentFile() : null;
            if (dir != null) {
                String parentPath = dir.getPath().toLowerCase();
                if (!parentPath.startsWith(decoManager.getRootDir().toLowerCase())
                        && !isDecoDir(parentPath)) {
                    if (parentPath.startsWith(myPicManager.getRootDir().toLowerCase())
                            || isMyPicDir(parentPath)) {// Maybe a title icon of my picture category
                        MailLog.logDebug("DecoreImageManager", "May be a my pic category title icon: " + path);
                        categoryHandler.scheduleMessage(0);
                        return true;
                    }
                } else {
                    MailLog.logDebug("DecoreImageManager", "May be a deco category title icon: " + path);
                    categoryHandler.scheduleMessage(1);
                    return true;
                }
            }
            return false;
        }

        /**
         * The checks are exclusive and ordered. A file passing isGifFileValid can only be a
         * my-picture file; if it lies under a deco dir, the result is false and the small-GIF test
         * is not tried. Otherwise a small GIF counts for deco unless it lies under a my-picture
         * dir, and only the remaining files are tested as category icons.
         */
        private boolean classifyNewFile(String path, File file) {
            if (PictogramManager.isGifFileValid(path)) { // My picture category
                if (!isDecoDir(path)) {
                    MailLog.logDebug("DecoreImageManager", "New my pic: " + path);
                    categoryHandler.scheduleMessage(0);
                    return true;
                }
            } else if (PictogramManager.isSmallGifFile(path)) { // Deco category
                if (!isMyPicDir(path)) {
                    MailLog.logDebug("DecoreImageManager", "New deco pic: " + path);
                    categoryHandler.scheduleMessage(1);
                    return true;
                }
            } else if (DecoreImageManager2.isIconFile(path)) {
                return checkCategoryTitleIcon(path, file);
            }

            return false;
        }

        @Override
        public void handleMessage(Message msg) {
            int event = msg.what;
            if (-100000 == event) {
                // Watch paths are computed on this thread at each start, so directories created
                // since the previous start are included.
                HashSet<String> paths = buildWatchPaths();
                observer = new ImageFileObserver(paths);
                observer.setListener(DecoreImageManager3.this);
                observer.startWatching();
                return;
            }

            if (-200000 == event) {
                if (observer != null) {
                    observer.stopWatching();
                }
                return;
            }

            // Only the event-type bits are compared, so added flag bits such as the directory flag
            // do not hide the event type.
            String path = msg.obj.toString();
            switch (event & FileObserver.ALL_EVENTS) {
                case FileObserver.CLOSE_WRITE:
                case FileObserver.MOVED_TO:
                    File dir = new File(path);
                    // Files are classified when writing finishes or when they are moved in. Paths
                    // that are no longer files or lie outside allPaths are ignored.
                    if (!dir.isFile() || !isWatchedPath(path)) {
                        break;
                    }
                    classifyNewFile(path, dir);
                    break;
                case FileObserver.CREATE:
                    File newDir = new File(path);
                    // A plain file's CREATE is skipped here, since the file is handled at its
                    // CLOSE_WRITE. For a new directory, its direct files are examined, and the
                    // loop stops at the first file that schedules a refresh.
                    if (!newDir.isDirectory() || !newDir.exists() || !isWatchedPath(path)) {
                        break;
                    }
                    File[] files = newDir.listFiles();
                    if (files == null) {
                        break;
                    }
                    for (File f : files) {
                        if (f.isFile()) {
                            if (classifyNewFile(f.getPath(), f)) {
                                break;
                            }
                        }
                    }
                    break;
                case FileObserver.DELETE:
                case FileObserver.MOVED_FROM:
                    // The file is gone, so it cannot be inspected; the decision rests on its name
                    // and on which path sets contain it.
                    File deletedFile = new File(path);
                    if (DecoreImageManager2.isIconFile(path)) {
                        checkCategoryTitleIcon(path, deletedFile);
                    } else if (path.toLowerCase().endsWith(".gif")) { // a deco category(may also my picture category)
                        MailLog.logDebug("DecoreImageManager", "Deleted file: " + path);
                        // -1 means no manager is affected. Example: a GIF under a download
                        // directory is in both decoPaths and myPicPaths, giving 2. One under the
                        // my-picture root only gives 0, and a path in neither set schedules
                        // nothing.
                        int t = -1;
                        boolean inDeco = isInDecoPaths(path);
                        boolean inMyPic = isInMyPicPaths(path);
                        if (inDeco && inMyPic) {
                            MailLog.logDebug("DecoreImageManager", "mypic or deco pic other category may be affected");
                            t = 2;
                        } else if (!inDeco) {
                            if (inMyPic) {
                                MailLog.logDebug("DecoreImageManager", "A mypic category may be affected");
                                t = 0;
                            }
                        } else {
                            MailLog.logDebug("DecoreImageManager", "A deco category may be affected");
                            t = 1;
                        }
                        if (t != -1) {
                            categoryHandler.scheduleMessage(t);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private final class CategoryUpdateHandler extends Handler
    {
        public CategoryUpdateHandler(Looper looper) {
            super(looper);
        }

        /**
         * Debounces refreshes: a pending message of the same type is replaced and a new one is
         * sent 20 ms later. A burst of events therefore yields one refresh per type, after 20 ms
         * pass without another event of that type.
         */
        public void scheduleMessage(int type) {
            if (hasMessages(type)) {
                removeMessages(type);
            }
            sendEmptyMessageDelayed(type, 20L);
        }

        // 0: my picture categories, 1: deco categories, 2: both
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    myPicManager.refreshCategories();
                    break;
                // Case 2 falls through into case 1, so both managers refresh; case 1 then falls
                // into default and stops.
                case 2:
                    myPicManager.refreshCategories();
                case 1:
                    decoManager.refreshCategories();
                default:
                    break;
            }
        }
    }
}
