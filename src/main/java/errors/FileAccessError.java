package errors;

import jp.norvemex.mb.mail.R;

/** The file could not be read. */
public class FileAccessError extends ErrorInfo {
    public FileAccessError() {
        super(4000, R.string.backup_error_file_access);
    }
}
