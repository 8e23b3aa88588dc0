package errors;

import jp.norvemex.mb.mail.R;

/** The settings header is of another type or from a newer version. */
public class SettingsTypeError extends ErrorInfo {
    public SettingsTypeError() {
        super(4004, R.string.backup_error_settings_type);
    }
}
