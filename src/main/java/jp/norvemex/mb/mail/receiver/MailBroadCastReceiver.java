package jp.norvemex.mb.mail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Toast;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.ui.PreferenceMailSaveLoadActivity;

/**
 * The requester's receiver that the backup and restore services answer, for the requests of
 * PreferenceMailSaveLoadActivity: tells the user how the backup or restore ended. Progress is ignored.
 */
public class MailBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean restore = "jp.norvemex.mb.mail.action.FINISH_RESTORE".equals(intent.getAction());
        if (!restore && !"jp.norvemex.mb.mail.action.FINISH_BACKUP".equals(intent.getAction())) {
            return;
        }
        boolean finished = intent.getBooleanExtra("jp.norvemex.mb.mail.extra.RESPONSE_STATUS", false);
        if (restore) {
            PreferenceMailSaveLoadActivity.migrationFinished = finished;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(restore
                ? "temp_pref_for_resume_state_restore_ongoing" : "temp_pref_for_resume_state_backup_ongoing").commit();
        String text = finished
                ? context.getString(restore ? R.string.import_messages_success : R.string.copy_to_sdcard_success)
                : intent.getStringExtra("jp.norvemex.mb.mail.extra.RESPONSE_ERROR_MSG")
                        + " (" + intent.getIntExtra("jp.norvemex.mb.mail.extra.RESPONSE_ERROR_CODE", 0) + ")";
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
