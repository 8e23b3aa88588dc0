package errors;

import jp.norvemex.mb.mail.R;

/** The file was not found. */
public class FileNotFoundError extends ErrorInfo {
    public FileNotFoundError() {
        super(4001, R.string.backup_error_file_not_found);
    }
}
