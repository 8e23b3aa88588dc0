/*
 * An invisible entry activity with the same no-content setup as InBoxEntryActivity. On creation it
 * routes straight through the shared startTargetAndFinish with the permission flag set to true.
 * That skips the MessageMainActivity result round trip and the initFailed check.
 */
package jp.norvemex.mb.mail.hwentryui;

import android.os.Bundle;
import android.view.View;

import mail.util.BlockTaskOngoingHelper;

import jp.norvemex.mb.mail.ui.CustomTitleActivity;

public class InBoxEntryActivity2 extends CustomTitleActivity {

    @Override
    protected View createContentView() {
        return null;
    }

    @Override
    protected void setupViews() {
    }

    @Override
    protected void setupListeners() {
    }

    @Override
    public boolean isNavigationEnabled() {
        return false;
    }

    @Override
    protected BlockTaskOngoingHelper createLockHelper() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchInBox();
    }

    private void launchInBox() {
        // The permission request flag is fixed at true here, because no result can supply another
        // value.
        InBoxEntryActivity.startTargetAndFinish(this, isSimpleMode(), true);
    }
}
