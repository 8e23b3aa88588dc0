package jp.norvemex.mb.mail;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started with CLEAR_TASK after an operator change to dismantle the app's task: it removes the
 * task as soon as it is created.
 */
public class CleanTaskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}
