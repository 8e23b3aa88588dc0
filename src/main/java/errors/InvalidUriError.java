package errors;

import jp.norvemex.mb.mail.R;

/** The file URI cannot be opened. */
public class InvalidUriError extends ErrorInfo {
    public InvalidUriError() {
        super(3002, R.string.backup_error_invalid_uri);
    }
}
