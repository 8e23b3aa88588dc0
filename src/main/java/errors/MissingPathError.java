package errors;

import jp.norvemex.mb.mail.R;

/** The request names no import file. */
public class MissingPathError extends ErrorInfo {
    public MissingPathError() {
        super(4006, R.string.backup_error_missing_path);
    }
}
