/*
 * Shows why a migration stopped, using a suspend-reason index and a progress number passed in the
 * fragment's arguments. onViewCreated decodes the reason, maps it to a message string with
 * getErrorMessage and shows the progress value. It then sets up the single button: for reason
 * ERROR with error code 4007, the button opens the system app-details settings screen for a fixed
 * package before finishing, and otherwise it just finishes the activity. Colours are applied last,
 * and then the migration lock mode is cleared. rootView from onCreateView must exist before
 * onViewCreated runs.
 */
package app.migration.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.migration.MigrationFileConfig;
import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.ui.migration.MigrationBaseFragment;
import mail.util.LogUtil;
import mail.util.MigrationManager;

public class MigrationSuspendFragment extends MigrationBaseFragment {

    private View rootView;
    private TextView errorMessageView;
    private TextView percentageView;
    private Button cancelButton;

    /**
     * Left null until onViewCreated fills it from the arguments.
     */
    MigrationFileConfig.SuspendReason suspendReason;

    /**
     * Only the background and the button text are themed here. Any style name other than "black"
     * selects the blue-based button colours.
     */
    private void setLayoutColor() {
        LogUtil.flowOut("==MigrationSuspendFragment==", "setLayoutColor");
        Integer color = null;
        color = ResourceManager.getColor("migration_background");
        if (color != null) {
            rootView.setBackgroundColor(color);
        }

        ProfileSettingManager profileSettingManager = new ProfileSettingManager(context);
        String colorStyleName = profileSettingManager.getColorStyleName();
        if (colorStyleName.equals("black")) {
            cancelButton.setTextColor(getColorStateList2(R.color.migration_btn_color));
        } else {
            cancelButton.setTextColor(getColorStateList2(R.color.white_migration_btn_color_base_blue));
        }
        LogUtil.flowIn("==MigrationSuspendFragment==", "setLayoutColor");
    }

    /**
     * Starts from the generic failure message and refines it by reason. For ERROR, the app-level
     * error code picks a specific string; for example, code 4003 gives dlg_msg_error_code_4003. An
     * unlisted code such as 2000 keeps the generic failure string, and a reason with no case here
     * keeps it too.
     */
    private int getErrorMessage(MigrationFileConfig.SuspendReason suspendReason){
        LogUtil.flowOut("==MigrationSuspendFragment==", "getErrorMessage");
        int errorMsgId = R.string.dlg_msg_migration_failed;
        switch (suspendReason) {
            case ERROR:
                errorMsgId = R.string.dlg_msg_migration_failed;
                
                // The value from getMigrationErrorCode() serves as the error code here and in
                // onViewCreated; the two reads must agree.
                int errorCode = DecoreMailApp.getMigrationErrorCode();
                LogUtil.debug("==MigrationSuspendFragment==", "errorCode = " + errorCode);
                switch (errorCode) {
                    case 1000:
                        errorMsgId = R.string.dlg_msg_error_code_1000;
                        break;
                    case 1003:
                        errorMsgId = R.string.dlg_msg_error_code_1003;
                        break;
                    case 3000:
                        errorMsgId = R.string.dlg_msg_error_code_3000;
                        break;
                    case 4000:
                        errorMsgId = R.string.dlg_msg_error_code_4000;
                        break;
                    case 4001:
                        errorMsgId = R.string.dlg_msg_error_code_4001;
                        break;
                    case 4002:
                        errorMsgId = R.string.dlg_msg_error_code_4002;
                        break;
                    case 4003:
                        errorMsgId = R.string.dlg_msg_error_code_4003;
                        break;
                    case 4004:
                        errorMsgId = R.string.dlg_msg_error_code_4004;
                        break;
                    case 4007:
                        errorMsgId = R.string.dlg_msg_error_code_4007;
                        break;
                }
                break;
            case BUSY:
                errorMsgId = R.string.dlg_msg_retry;
                break;
            case TIMEOUT:
                errorMsgId = R.string.dlg_msg_migration_timeout;
                break;
            case CANCEL_BACKUP:
                errorMsgId = R.string.internal_backup_finish_failed;
                break;
            case CANCEL_MIGRATION:
                errorMsgId = R.string.dlg_msg_error_code_2;
                break;
        }
        // getString is called here only to log the resolved text, which needs the fragment to be
        // attached.
        LogUtil.flowIn("==MigrationSuspendFragment==", "getErrorMessage errorMessage = " + getString(errorMsgId));
        return errorMsgId;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.traceOut("==MigrationSuspendFragment==", "onViewCreated");

        // The argument holds the enum's ordinal, so the sender must use the same constant order. A
        // missing key makes getInt return 0, which selects the first constant, and an index past
        // the last constant throws ArrayIndexOutOfBoundsException.
        suspendReason = MigrationFileConfig.SuspendReason.values()[getArguments().getInt(
                "key_suspend_reason")];

        errorMessageView = (TextView) findView(R.id.tv_error_message, rootView);
        errorMessageView.setText(getErrorMessage(suspendReason));

        percentageView = (TextView) findView(R.id.tv_parcentage, rootView);
        // The progress is shown as a bare integer; if the key is absent, getInt returns 0 and "0"
        // is shown.
        percentageView.setText(String.valueOf(getArguments().getInt(
                "key_progress")));

        cancelButton = (Button) findView(R.id.btn_cancel, rootView);
        // Settings mode needs both conditions to hold. For example, ERROR with code 4001 keeps the
        // normal cancel label and behaviour.
        boolean showSettings = suspendReason.equals(MigrationFileConfig.SuspendReason.ERROR) && DecoreMailApp.getMigrationErrorCode() == 4007;
        if (showSettings) {
            cancelButton.setText(getString(R.string.open_settings_btn));
        }

        // The value is copied into a final local so the anonymous listener can capture it.
        final boolean showSettingsButton = showSettings;
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (showSettingsButton) {
                    LogUtil.debug("==MigrationSuspendFragment==", "show settings for PlusMessageApp ");
                    // The package: URI opens the system application-details screen for that
                    // package.
                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:jp.norvemex.mb.plusmessage"));
                    startActivity(i);
                }
                // The activity is finished in both modes, right after the settings screen is
                // started in settings mode.
                finishActivity();
            }
        });
        
        setLayoutColor();
        // Unlike the completion screen, the lock mode is cleared only after the view is fully
        // configured.
        MigrationManager.setLockMode(context, MigrationManager.LockMode.NONE);
        LogUtil.traceIn("==MigrationSuspendFragment==", "onViewCreated");
    }

    /**
     * 初期化
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.traceOut("==MigrationSuspendFragment==", "onCreate");
        // logTag is the base-class field, set before the view callbacks run.
        logTag = "==MigrationSuspendFragment==";
        LogUtil.traceIn("==MigrationSuspendFragment==", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtil.traceOut("==MigrationSuspendFragment==", "onCreateView");
        // The framework attaches the inflated view, so it is not attached to container here. It is
        // kept in rootView for the findView lookups.
        rootView = inflater.inflate(R.layout.migration_suspend_fragment, container, false);
        LogUtil.traceIn("==MigrationSuspendFragment==", "onCreateView");
        return rootView;
    }

}
