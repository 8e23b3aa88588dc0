/*
 * Watches a set of directories and their subdirectories by keeping one FileObserver per directory,
 * since a FileObserver reports only events for the path it watches. startWatching creates a
 * WatchObserver for each given path. Each WatchObserver builds a full path and passes it to
 * handleEvent. handleEvent adds observers for new or moved-in directories, removes the observer of
 * a directory that reports DELETE_SELF, and forwards five content event types to the listener. The
 * watchers set is shared by these calls and guarded by lock; null means not watching. Events are
 * ignored until setListener has been called.
 */
package mail.util;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Monitors files(and directories) and subdirectories, see {@link FileObserver}.
 */
public class ImageFileObserver
{
    /**
     * Guards watchers, which handleEvent changes from FileObserver's event thread while
     * startWatching and stopWatching run on their caller's thread.
     */
    Object lock = new Object();
    HashSet<String> paths;
    HashSet<WatchObserver> watchers;
    int eventMask;

    private DecoreImageManager3 listener;

    /*
     * Constructs a ImageFileObserver for the specified directories or files.
     *
     * @param paths The absolute paths of the files or directories.
     */
    public ImageFileObserver(HashSet<String> paths)
    {
        // The default mask covers every event handleEvent acts on or forwards; DELETE_SELF is used
        // only for observer cleanup and is not forwarded.
        this(paths, FileObserver.MOVED_TO
                | FileObserver.MOVED_FROM
                | FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF
                | FileObserver.CLOSE_WRITE
        );
    }

    /*
     * Constructs a ImageFileObserver for the specified directories or files.
     *
     * @param paths The absolute paths of the files or directories.
     * 
     * @param mask The bit mask of events to monitor.
     * See {@link FileObserver#onEvent(int, String)}.
     */
    public ImageFileObserver(HashSet<String> paths, int mask)
    {
        this.paths = paths;
        this.eventMask = mask;
    }

    @SuppressWarnings("deprecation")
    public void handleEvent(int event, String path) {
        if (path == null) {
            return;
        }

        if (listener != null) {
            switch (event & FileObserver.ALL_EVENTS) {
                case FileObserver.CREATE:
                case FileObserver.MOVED_TO:
                    File createdFile = new File(path);
                    MailLog.logDebug("DecoreImageFileObserver", "CREATE/MOVED_TO: " + path);
                    // A new directory is followed only when the listener counts it as watched. The
                    // directory and up to three levels of its subdirectories each get an observer.
                    if (createdFile.isDirectory() && createdFile.exists() && listener.isWatchedPath(path)) {
                        // New sub directories, add a new FileObserver
                        List<String> paths = new ArrayList<String>(3);
                        DecoreImageManager3.collectDirectories(path, 3, paths);
                        synchronized (lock) {
                            if (watchers != null) {
                                for (String p : paths) {
                                    FileObserver observer = new WatchObserver(p, this.eventMask);
                                    // Membership uses WatchObserver equality, so a directory that
                                    // already has an observer (ignoring case) is skipped, and its
                                    // duplicate is never started.
                                    if (!watchers.add((WatchObserver) observer)) {
                                        continue;
                                    }
                                    observer.startWatching();
                                    MailLog.logDebug("DecoreImageFileObserver", "Add fileObserver: " + p);
                                }
                            }
                        }
                    }
                    break;

                case FileObserver.DELETE_SELF:
                    File file = new File(path);
                    MailLog.logDebug("DecoreImageFileObserver", "DELETE_SELF: file.getParentFile()="
                            + file.getParentFile());
                    synchronized (lock) {
                        if (watchers != null) {
                            for (Iterator<WatchObserver> i = watchers.iterator(); i.hasNext();) {
                                WatchObserver observer = i.next();
                                // The full path from onEvent is the watched directory plus a child
                                // name, so its parent is the directory that reported the event.
                                // The observer with that path is removed and stopped.
                                String parentPath = file.getParent();
                                if (parentPath != null
                                        && observer.path.toLowerCase().equals(parentPath.toLowerCase())) {
                                    i.remove();
                                    observer.stopWatching();

                                    MailLog.logDebug("DecoreImageFileObserver",
                                            "Remove observer:" + file.getParentFile().getPath());
                                }
                            }
                        }
                    }
                    break;
            }

            // Forwarding happens after the observer bookkeeping, so a new directory is already
            // watched when the listener sees its CREATE.
            if ((event & FileObserver.ALL_EVENTS) == FileObserver.CLOSE_WRITE
                    || (event & FileObserver.ALL_EVENTS) == FileObserver.DELETE
                    || (event & FileObserver.ALL_EVENTS) == FileObserver.CREATE
                    || (event & FileObserver.ALL_EVENTS) == FileObserver.MOVED_TO
                    || (event & FileObserver.ALL_EVENTS) == FileObserver.MOVED_FROM) {
                listener.sendFileEvent(event, path);
            }
        }
    }

    public void setListener(DecoreImageManager3 listener) {
        this.listener = listener;
    }

    public void startWatching()
    {
        synchronized (lock) {
            // Calling again while watching does nothing; stopWatching must run first for a
            // restart.
            if (watchers != null) {
                return;
            }

            watchers = new HashSet<WatchObserver>();
            Collection<String> allPath = paths;

            if (Log.isLoggable("DecoreImageFileObserver", Log.DEBUG)) {
                // The sorted copy only orders the debug output; the observers still go into a
                // HashSet.
                allPath = new ArrayList<String>(paths);
                Collections.sort((List<String>) allPath);
                Log.d("DecoreImageFileObserver", "total fileObserver size: " + allPath.size());
            }

            for (String path : allPath) {
                watchers.add(new WatchObserver(path, eventMask));
                MailLog.logDebug("DecoreImageFileObserver", "Add fileObserver: " + path);
            }

            for (WatchObserver oberver : watchers) {
                oberver.startWatching();
            }
        }
    }

    public void stopWatching()
    {
        synchronized (lock) {
            if (watchers == null) {
                return;
            }

            for (WatchObserver observer : watchers) {
                observer.stopWatching();
            }

            // Setting watchers to null marks this object as stopped, so handleEvent adds or
            // removes no more observers.
            watchers.clear();
            watchers = null;
        }
    }

    class WatchObserver extends FileObserver
    {
        private String path;

        public WatchObserver(String path, int mask)
        {
            super(path, mask);

            this.path = path;
        }

        private ImageFileObserver getOwner() {
            return ImageFileObserver.this;
        }

        /**
         * Two observers are equal when they belong to the same ImageFileObserver instance and
         * watch the same path ignoring case.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null) {
                return false;
            }

            if (getClass() != o.getClass()) {
                return false;
            }

            WatchObserver ow = (WatchObserver) o;
            if (!getOwner().equals(ow.getOwner())) {
                return false;
            }

            if (path == null) {
                if (ow.path != null) {
                    return false;
                }
            }
            else if (!path.equalsIgnoreCase(ow.path)) {
                return false;
            }

            return true;
        }

        /**
         * Combines the owner's hash with a case-folded path hash, so observers that are equal
         * under equalsIgnoreCase also hash alike in the watchers set.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOwner().hashCode();
            int pathHash = 0;
            if (path != null) {
                // Folds case per character the same way equalsIgnoreCase compares characters.
                for (int k = 0; k < path.length(); k++) {
                    pathHash = prime * pathHash
                            + Character.toLowerCase(Character.toUpperCase(path.charAt(k)));
                }
            }
            result = prime * result + pathHash;
            return result;
        }

        @Override
        public void onEvent(int event, String path)
        {
            // The event path is relative to the watched directory, so it is joined with a slash
            // before going to handleEvent and on to the listener.
            String fullPath = this.path + "/" + path;
            handleEvent(event, fullPath);
        }
    }
}
