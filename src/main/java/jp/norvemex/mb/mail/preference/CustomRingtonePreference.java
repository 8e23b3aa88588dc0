/*
 * Ringtone preference that styles its row through CustomPreference.applyTheme and restyles it on
 * night-mode toggles. Every constructor also runs initDefaultRingtone. On models where
 * MessageUtil.isDm015kModel is true, that method fills an empty stored ringtone in
 * ProfileSettingManager with a bundled audio file, found in MediaStore by its display name.
 */
package jp.norvemex.mb.mail.preference;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.prefs.ProfileSettingManager;

import mail.util.MessageUtil;

public class CustomRingtonePreference extends RingtonePreference implements ToggleListener {

    private boolean nightMode = false;
    private View rootView = null;

    public CustomRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaultRingtone();
    }

    public CustomRingtonePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaultRingtone();
    }

    public CustomRingtonePreference(Context context) {
        super(context);
        initDefaultRingtone();
    }

    /**
     * Queries the internal audio table for a row whose display name matches exactly, then appends
     * the row's _ID to the table URI. For example, id 42 gives INTERNAL_CONTENT_URI plus "/42". It
     * returns null when the cursor is null, the result is empty, or SQLiteException is thrown, and
     * the finally block closes the cursor on every path.
     */
    private Uri findDefaultRingtoneUri() {
        Cursor cursor = null;
        Uri uri = null;
        try {
            cursor = getContext().getContentResolver().query(
                    MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null,
                    MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[] {
                        "nt_DM015K_mail_melody2.mp3"
                    }, null);

            // moveToFirst is false for an empty result; if several rows match, only the first is
            // used.
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                uri = Uri.parse(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString() + "/" + id);
            } else {
                Log.d("CustomRingtonePreference", "can't found disney default ringtone");
            }
        } catch (SQLiteException e) {
            Log.d("CustomRingtonePreference", "can't found disney default ringtone");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri;
    }

    /**
     * Writes only when getRingtone returns null, so a ringtone already stored is left as is. If
     * the lookup fails, null is passed to setRingtone.
     */
    private void initDefaultRingtone() {
        if (MessageUtil.isDm015kModel()) {
            ProfileSettingManager settings = new ProfileSettingManager(getContext());
            if (settings.getRingtone() == null) {
                settings.setRingtone(findDefaultRingtoneUri());
            }
        }
    }

    @Override
    public void onToggled(boolean nightMode) {
        // Restyles only on a real change; before onCreateView runs, rootView is null and
        // applyTheme returns at once.
        if (this.nightMode != nightMode) {
            this.nightMode = nightMode;
            CustomPreference.applyTheme(rootView, nightMode);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        rootView = super.onCreateView(parent);
        CustomPreference.applyTheme(rootView, nightMode);
        return rootView;
    }

}
