package errors;

import jp.norvemex.mb.mail.R;

/** Another backup or restore is running. */
public class BusyError extends ErrorInfo {
    public BusyError() {
        super(1001, R.string.backup_error_busy);
    }
}
