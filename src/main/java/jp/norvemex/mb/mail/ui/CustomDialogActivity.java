/*
 * Base class for activities whose whole UI is one managed dialog with id 8192, shown over a
 * transparent theme with no title bar and no content view. onPostCreate shows the dialog on a
 * fresh start, and onCreateDialog builds it through the subclass's createDialog. Before every
 * show, onPrepareDialog runs setupDialog, which installs a dismiss listener and calls
 * onDialogShown. A subclass that calls requestDialogReshow before a dismissal gets the dialog
 * shown again. The destroyed flag blocks any reshow after onDestroy.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import mail.util.MessageUtil;
import mail.util.OperatorManager;

import jp.norvemex.mb.mail.R;

public abstract class CustomDialogActivity extends CustomTitleActivity {

    /**
     * Reset on every prepare, so one request covers only the next dismissal.
     */
    protected boolean needsReshow = false;

    private boolean destroyed;

    /**
     * Runs before each show of dialog 8192. On dismissal it calls onDialogDismissed, then shows
     * the dialog again if a reshow was requested.
     */
    private void setupDialog(Dialog dialog) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                if (!destroyed) {
                    onDialogDismissed();
                    if (needsReshow) {
                        showDialog(8192);
                    }
                }
            }
        });
        needsReshow = false;
        onDialogShown(dialog);
    }

    protected abstract Dialog createDialog();

    /**
     * When this returns false, onCreate drops the lock helper that CustomTitleActivity just
     * created, and its null checks then skip blocking.
     */
    protected boolean keepsTheme() {
        return true;
    }

    @Override
    protected View createContentView() {
        return null;
    }

    @Override
    protected void requestProgressFeature() {
        // Replaces the indeterminate-progress feature the parent would request with a window that
        // has no title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void setupListeners() {
        // Empty.
    }

    @Override
    protected void setupViews() {
        // Empty.
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is suppressed, except in multi-window mode on Nougat or later.
        if (!MessageUtil.isNougatOrLater() || !isInMultiWindowMode()) {
            overridePendingTransition(0, 0);
        }
    }

    protected void requestDialogReshow() {
        needsReshow = true;
    }

    protected void onDialogDismissed() {
        // Empty.
    }

    protected void onDialogShown(Dialog dialog) {
        // Empty.
    }

    /**
     * removeDialog discards the cached instance, so the next show builds a new one through
     * createDialog.
     */
    protected void dismissDialog2() {
        removeDialog(8192);
    }

    /**
     * Replaces the dismiss listener with one that reshows on every dismissal while the activity is
     * not destroyed, without calling onDialogDismissed.
     */
    protected void reshowOnDismiss(Dialog dialog) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (!destroyed) {
                    showDialog(8192);
                }
            }
        });
    }

    protected void showDialogNow() {
        showDialog(8192);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!keepsTheme()) {
            lockHelper = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 8192) {
            return super.onCreateDialog(id);
        }
        else {
            return createDialog();
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // With saved state present, the framework restores the managed dialog itself, so it is not
        // shown a second time here.
        if (null == savedInstanceState) {
            showDialog(8192);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 8192) {
            setupDialog(dialog);
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected int getThemeResId(String theme) {
        final String operatorId = OperatorManager.getInstance(this).getSavedOperator();
        // The saved operator takes precedence over the color style, and each branch picks a
        // transparent theme variant.
        if("Disney".equals(operatorId)){
            return R.style.Theme_Disney_Holo_Light_Custom_Transparent;
        }
        else if ("white".equals(theme)) {
            return R.style.Theme_Holo_Light_Custom_Transparent;
        }
        else {
            return R.style.Theme_Holo_Custom_Transparent;
        }
    }

}
