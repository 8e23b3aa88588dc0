package cache;

import java.io.File;

/**
 * Empties a cache directory before a run writes its temporary files there.
 */
public final class CacheCleaner {

    private CacheCleaner() {
    }

    /** Deletes everything inside dir, subdirectories included; dir itself stays. */
    public static void clean(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clean(file);
            }
            file.delete();
        }
    }
}
