/*
 * Holds a single process-wide map from a service's simple class name to its pause state. The map
 * is created lazily through the holder class on the first getInstance call and is returned as the
 * same object each time, so callers read and write it directly.
 */
package jp.norvemex.mb.mail.backup;

import java.util.HashMap;

class PauseStatusRegistry {

    private final HashMap<String, BackupRestoreServiceBase.PauseState> statusByClassName = new HashMap<String, BackupRestoreServiceBase.PauseState>();

    private PauseStatusRegistry() {
    }

    HashMap<String, BackupRestoreServiceBase.PauseState> getStatusMap() {
        return statusByClassName;
    }

    static PauseStatusRegistry getInstance() {
        return PauseStatusRegistry.InstanceHolder.INSTANCE;
    }


    private static class InstanceHolder {

        private static final PauseStatusRegistry INSTANCE = new PauseStatusRegistry();

    }

}
