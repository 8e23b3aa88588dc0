package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Formats text for display: carrier pictogram characters become the Unicode emoji the app
 * shows. formatCancellable stops early once the given task is cancelled.
 */
public class TextFormatter {
    private static TextFormatter instance;

    private TextFormatter() {
    }

    public static synchronized TextFormatter getInstance(Context context) {
        if (instance == null) {
            instance = new TextFormatter();
        }
        return instance;
    }

    public CharSequence format(CharSequence text) {
        return formatCancellable(text, null);
    }

    public CharSequence formatCancellable(CharSequence text, AsyncTask<?, ?, ?> task) {
        return PictogramManager.decodeCarrierText(text, task);
    }
}
