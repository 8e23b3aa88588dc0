/*
 * Progress dialog that consumes the search key on both press and release, so the default dialog
 * handling never sees it. Every other key goes to the default handling.
 */
package jp.norvemex.mb.mail.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

public class BlockingProgressDialog extends ProgressDialog {
    public BlockingProgressDialog(Context context) {
        super(context);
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
