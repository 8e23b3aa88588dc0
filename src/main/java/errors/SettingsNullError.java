package errors;

import jp.norvemex.mb.mail.R;

/** The backup file has no settings header. */
public class SettingsNullError extends ErrorInfo {
    public SettingsNullError() {
        super(4003, R.string.backup_error_settings_null);
    }
}
