package errors;

import jp.norvemex.mb.mail.R;

/** The request names no backup file. */
public class MissingFileError extends ErrorInfo {
    public MissingFileError() {
        super(4005, R.string.backup_error_missing_file);
    }
}
