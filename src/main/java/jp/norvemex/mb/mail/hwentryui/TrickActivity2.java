/*
 * An activity that finishes as soon as it is created. Its finish turns off the transition
 * animation except in multi-window mode, so it leaves no visible trace.
 */
package jp.norvemex.mb.mail.hwentryui;

import android.app.Activity;
import android.os.Bundle;

import mail.util.MessageUtil;

public class TrickActivity2 extends Activity {

    @Override
    public void finish() {
        super.finish();
        if (!MessageUtil.isNougatOrLater() || !isInMultiWindowMode())
            overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
