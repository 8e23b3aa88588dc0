/*
 * Adds select-all and copy handling for a TextView's selection on top of the parent's action mode
 * callback, and reports action mode creation and destruction to an optional listener. Any other
 * menu item goes to the parent.
 */
package jp.norvemex.mb.mail.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class TextSelectionActionCallback extends TextShareActionCallback {
    private Context mContext;

    public interface ActionModeListener {
        public void onActionModeDestroy(ActionMode mode);
        public void onActionModeCreate(ActionMode mode);
    }

    private ActionModeListener callback;

    public TextSelectionActionCallback(Context context, TextView textView, ActionModeListener listener) {
        super(textView);
        mContext = context;
        callback = listener;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        super.onCreateActionMode(mode, menu);
        if(callback != null) callback.onActionModeCreate(mode);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);
        if(callback != null) callback.onActionModeDestroy(mode);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The range defaults to the whole text. When the view has focus it narrows to the
        // selection, ordered and clamped at 0. For example, start 8 and end 3 give 3 to 8, and no
        // selection (both -1) gives 0 to 0, an empty copy.
        int min = 0;
        int max = textView.getText().length();
        if (textView.isFocused()) {
            final int selStart = textView.getSelectionStart();
            final int selEnd = textView.getSelectionEnd();

            min = Math.max(0, Math.min(selStart, selEnd));
            max = Math.max(0, Math.max(selStart, selEnd));
        }

        switch (item.getItemId()){
            case android.R.id.selectAll:
                int length = textView.getText().length();
                // This casts the text to Spannable, and the mode stays open afterwards so the user
                // can act on the new selection.
                Selection.setSelection((Spannable) textView.getText(), 0, length);
                break;
            case android.R.id.copy:
                ClipboardManager clip = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                String str = textView.getText().subSequence(min, max).toString();
                // strip control characters before copying
                str = str.replaceAll("\u0081","");
                str = str.replaceAll("\u007F","");
                // The clip gets no label. Finishing the mode closes the menu once the copy is
                // done.
                clip.setPrimaryClip(ClipData.newPlainText(null, str));
                mode.finish();
                return true;
            default:
                return super.onActionItemClicked(mode, item);
        }
        return true;
    }
}
