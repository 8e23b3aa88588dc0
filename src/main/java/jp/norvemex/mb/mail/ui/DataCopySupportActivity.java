/*
 * Forwards a backup or restore request to a service without showing any UI. The action name comes
 * from a package-prefixed extra. The backup action maps to BackupService and both restore actions
 * map to RestoreService, with all extras copied onto the service intent. Missing extras, a missing
 * action or an unknown action are only logged before the activity finishes.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.norvemex.mb.mail.backup.BackupService;
import jp.norvemex.mb.mail.backup.RestoreService;

import mail.util.LogUtil;
import mail.util.MessageUtil;

public class DataCopySupportActivity extends AppCompatActivity {
    static final String TAG = "DataCopySupportActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.traceOut(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();

        if (extras == null) {
            LogUtil.traceIn(TAG, "onCreate() Intent extras are null.");
            finish();
            return;
        }

        // The key is built from the package name; for example, package a.b gives
        // a.b.intent.extra.EXTRA_BACKUP_SERVICE_ACTION.
        final String actionNameKey = getPackageName() +
                ".intent.extra.EXTRA_BACKUP_SERVICE_ACTION";
        final String actionNameValue = intent.getStringExtra(actionNameKey);

        if (actionNameValue == null) {
            LogUtil.traceIn(TAG, "onCreate() Intent action is null.");
            finish();
            return;
        }

        // The action string also serves as the service intent's action; setClass below makes the
        // intent explicit.
        final Intent serviceIntent = new Intent(actionNameValue);
        Class<?> serviceClass;
        Context applicationContext;

        // Deside service class
        switch (actionNameValue) {
            case "jp.norvemex.mb.mail.action.REQUEST_BACKUP":
                serviceClass = BackupService.class;
                applicationContext = getApplicationContext();

                break;
            case "jp.norvemex.mb.mail.action.REQUEST_RESTORE":
            case "jp.norvemex.mb.mail.action.REQUEST_RESTORE_VMSG":
                serviceClass = RestoreService.class;
                applicationContext = getApplicationContext();

                break;
            default:
                LogUtil.traceIn(TAG, "onCreate() Unknown action type.");
                finish();
                return;
        }

        // Generate and start intent
        serviceIntent.setClass(applicationContext, serviceClass);
        serviceIntent.putExtras(extras);

        // From Oreo on, the service is started with startForegroundService, which expects it to
        // enter the foreground shortly after; older versions use startService.
        if (MessageUtil.isOreoOrLater()) {
            getApplicationContext().startForegroundService(serviceIntent);
        } else {
            getApplicationContext().startService(serviceIntent);
        }

        LogUtil.traceIn(TAG, "onCreate()");
        // Every path ends in finish, so the activity never stays on screen.
        finish();
    }
}
