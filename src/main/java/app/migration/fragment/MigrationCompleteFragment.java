/*
 * Shows the screen reached after a migration completes. onCreateView inflates the layout into
 * rootView, and onViewCreated then clears the migration lock mode, wires the boot and close
 * buttons and applies theme colours. Every view lookup searches rootView, so onCreateView must run
 * first. The boot button opens another app through the base class and then finishes the activity;
 * the close button only finishes it.
 */
package app.migration.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.ui.migration.MigrationBaseFragment;
import mail.util.LogUtil;
import mail.util.MigrationManager;

public class MigrationCompleteFragment extends MigrationBaseFragment {

    private View rootView;
    private Button bootButton;
    private Button closeButton;

    /**
     * Each resource colour is applied only when ResourceManager returns non-null, so a missing
     * theme entry leaves the layout's own colour in place. This method reads closeButton, so it
     * must run after onViewCreated assigns it.
     */
    private void setLayoutColor() {
        LogUtil.flowOut("==MigrationCompleteFragment==", "setLayoutColor");
        Integer color = null;
        color = ResourceManager.getColor("migration_background");
        if (color != null) {
            rootView.setBackgroundColor(color);
        }

        color = ResourceManager.getColor("migration_message_color");
        if (color != null) {
            ((TextView) findView(R.id.tv_complete_message, rootView)).setTextColor(color);
        }

        color = ResourceManager.getColor("migration_percentage_color");
        if (color != null) {
            ((TextView) findView(R.id.tv_parcentage, rootView)).setTextColor(color);
            ((TextView) findView(R.id.tv_percent, rootView)).setTextColor(color);
        }

        ProfileSettingManager profileSettingManager = new ProfileSettingManager(context);
        String colorStyleName = profileSettingManager.getColorStyleName();
        // Only the style name "black" selects migration_btn_color; any other name gets the
        // blue-based button colours.
        if (colorStyleName.equals("black")) {
            closeButton.setTextColor(getColorStateList2(R.color.migration_btn_color));
        } else {
            closeButton.setTextColor(getColorStateList2(R.color.white_migration_btn_color_base_blue));
        }
        LogUtil.flowIn("==MigrationCompleteFragment==", "setLayoutColor");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.traceOut("==MigrationCompleteFragment==", "onViewCreated");

        // The lock mode is reset to NONE as soon as the completion view appears, before either
        // button is pressed.
        MigrationManager.setLockMode(context, MigrationManager.LockMode.NONE);

        bootButton = (Button) findView(R.id.btn_boot_pm, rootView);
        bootButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // PlusMessage起動
                openPlusMessage();
                // The launch is requested first and the activity is closed afterwards.
                finishActivity();
            }
        });

        closeButton = (Button) findView(R.id.btn_close, rootView);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        // This call is last because setLayoutColor needs closeButton to be assigned.
        setLayoutColor();
        LogUtil.traceIn("==MigrationCompleteFragment==", "onViewCreated");
    }

    /**
     * 初期化
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.traceOut("==MigrationCompleteFragment==", "onCreate");
        // logTag is a base-class field, set here before any view callback runs.
        logTag = "==MigrationCompleteFragment==";
        LogUtil.traceIn("==MigrationCompleteFragment==", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtil.traceOut("==MigrationCompleteFragment==", "onCreateView");
        // attachToRoot is false because the fragment framework attaches the returned view itself;
        // the view is kept in rootView for later lookups.
        rootView = inflater.inflate(R.layout.migration_complete_fragment, container, false);
        LogUtil.traceIn("==MigrationCompleteFragment==", "onCreateView");
        return rootView;
    }
}
