package errors;

import jp.norvemex.mb.mail.R;

/** Storage is too low. */
public class StorageLowError extends ErrorInfo {
    public StorageLowError() {
        super(4002, R.string.backup_error_storage_low);
    }
}
