/*
 * Confirmation alert titled from a string resource. It cannot be cancelled. Like the blocking
 * progress dialog, it consumes search key presses and releases and passes every other key on.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;

import jp.norvemex.mb.mail.R;

public class ConfirmDialog extends AlertDialog {
    protected ConfirmDialog(Context context) {
        super(context);
        // The back key cannot cancel it, so it closes only when it is dismissed explicitly.
        setCancelable(false);
        setTitle(R.string.confirm);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

}
