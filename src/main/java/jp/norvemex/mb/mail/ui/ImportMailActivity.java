/*
 * An entry activity that sends the user either to the launcher intent or to the inbox with a
 * restore flag, then finishes at once. The launcher intent is used while the app is preparing or
 * while a backup, export, Wi-Fi setup, import or migration is under way; only the inbox route gets
 * the "launch_to_restore" extra. The overridden finish skips the transition animation except in
 * multi-window mode on Nougat or later.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.prefs.ProfileSettingManager;
import mail.util.MessageUtil;

public class ImportMailActivity extends Activity {
    @Override
    public void finish() {
        super.finish();
        
        if (!MessageUtil.isNougatOrLater() || !isInMultiWindowMode()) {
            overridePendingTransition(0, 0);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent entryIntent;
        ProfileSettingManager psm = new ProfileSettingManager(this);
        
        // On this path NEW_TASK is not added, unlike the other two routes.
        if (psm.isPreparingApp()) {
            entryIntent = MessageUtil.createLauncherIntent(this);
        } else {
            if (psm.isBackupOrExportOngoing()
                    || psm.isWifiUserSetUpOngoing()
                    || psm.isImportFromStdMsgAppOngoing()
                    || psm.isMigrationOngoing()) {
                entryIntent = MessageUtil.createLauncherIntent(this);
            } else {
                entryIntent = MessageUtil.getInboxEntryIntent(this);
                entryIntent.putExtra("jp.norvemex.mb.mail.launch_to_restore", true);
            }
            entryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        
        startActivity(entryIntent);
        finish();
    }
}
