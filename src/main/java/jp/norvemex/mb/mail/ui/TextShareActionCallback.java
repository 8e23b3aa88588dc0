/*
 * Action-mode callback for a TextView that shares the selected text as plain text. Characters
 * carrying line-separator, inline-image or GIF spans are dropped from the shared text.
 * onPrepareActionMode recomputes the text on every prepare. It removes the share item when the
 * text is empty and re-adds it, with the saved group, order and title, once text appears again.
 * onActionItemClicked sends the text cached by the last prepare through a chooser.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Intent;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Iterator;
import java.util.TreeSet;

import jp.norvemex.mb.mail.html.style.GifSpan;
import jp.norvemex.mb.mail.html.style.InlineImageSpan;
import jp.norvemex.mb.mail.html.style.LineSeparatorSpan;

public class TextShareActionCallback implements ActionMode.Callback {
    protected TextView textView;

    private String selectedText;

    private boolean shareItemRemoved;

    private int removedItemOrder;

    private int removedItemGroupId;

    private CharSequence removedItemTitle;

    public TextShareActionCallback(TextView textView) {
        this.textView = textView;
    }

    private String getSelectedText() {
        TextView textView = this.textView;
        int start = 0;
        int end = textView.getText().length();
        if (textView.isFocused()) {
            int selectionStart = textView.getSelectionStart();
            int selectionEnd = textView.getSelectionEnd();
            // The bounds are normalized because the selection start can be after the end when the
            // selection is made backwards. When the view is not focused, the whole text is used.
            start = Math.max(0, Math.min(selectionStart, selectionEnd));
            end = Math.max(0, Math.max(selectionStart, selectionEnd));
        }
        return getTextWithoutInlineImages(textView.getText(), start, end);
    }

    /**
     * Drops the first character of each listed span that starts inside the range. For example,
     * "ab?cd" with an image span at index 2 and range 0 to 5 gives "ab" + "cd" = "abcd". It
     * returns null for empty text, and the whole text, regardless of range, when the text has no
     * spans.
     */
    private String getTextWithoutInlineImages(CharSequence text, int start, int end) {
        if (!TextUtils.isEmpty(text)) {
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                String string = text.toString();
                StringBuilder builder = new StringBuilder();
                // The TreeSet sorts the positions and removes duplicates, so the substrings are
                // appended left to right with no overlap.
                TreeSet<Integer> spanPos = new TreeSet<Integer>(); // ordered
                for (Object span : spanned.getSpans(start, end, Object.class)) {
                    if (span instanceof LineSeparatorSpan ||
                            span instanceof InlineImageSpan ||
                            span instanceof GifSpan) {
                        spanPos.add(spanned.getSpanStart(span));
                    }
                }
                int lastPos = start;
                Iterator<Integer> it = spanPos.iterator();
                while (it.hasNext()) {
                    Integer span = it.next();
                    if (span >= start && span < end) {
                        builder.append(string.substring(lastPos, span));
                        lastPos = span + 1;
                    }
                }
                if (lastPos < end) {
                    builder.append(string.substring(lastPos, end));
                }
                return builder.toString();
            } else {
                return text.toString();
            }
        }
        return null;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = false;
        // The click is handled only while a selection exists. The text shared is the one computed
        // in the last onPrepareActionMode, not a fresh read.
        if (textView.hasSelection()) {
            switch (item.getItemId()) {
                case android.R.id.shareText: {
                    if (!TextUtils.isEmpty(selectedText)) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, selectedText);
                        textView.getContext().startActivity(Intent.createChooser(intent, null));
                    }
                    mode.finish();
                    handled = true;
                    break;
                }
            }
        }
        return handled;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The flag is reset so a new action mode starts with no remembered removal.
        shareItemRemoved = false;
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns true only when the menu was changed. The item is re-added only if this callback
        // removed it earlier and it is now absent.
        if (textView.hasSelection()) {
            MenuItem shareItem = menu.findItem(android.R.id.shareText);
            selectedText = getSelectedText();
            if (shareItem != null) {
                if (TextUtils.isEmpty(selectedText)) {
                    menu.removeItem(android.R.id.shareText);
                    removedItemOrder = shareItem.getOrder();
                    removedItemGroupId = shareItem.getGroupId();
                    removedItemTitle = shareItem.getTitle();
                    shareItemRemoved = true;
                    return true;
                }
            } else if (shareItemRemoved && !TextUtils.isEmpty(selectedText)) {
                menu.add(removedItemGroupId, android.R.id.shareText, removedItemOrder, removedItemTitle);
                shareItemRemoved = false;
                return true;
            }
        }
        return false;
    }
}
