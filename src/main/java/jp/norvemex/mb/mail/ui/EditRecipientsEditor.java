/*
 * A recipient entry field that keeps one blank character at index 0 in front of whatever is typed,
 * so a backspace on an otherwise empty field can still be seen and reported as a request to delete
 * a recipient. Every edit is forwarded to the OnCommitListener as it happens. A recipient is
 * committed either by picking a RecipientsAdapter suggestion, which is reduced to the address
 * inside "<...>", or by the Done action, which strips the blank and validates the text. The input
 * filter, the selection clamp and the action-mode callback work together to keep the caret and any
 * selection off the blank. setMessageType sets both the adapter mode and the validation rule that
 * commitText uses.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import mail.util.AddressUtil;
import mail.util.MessageUtil;

public class EditRecipientsEditor extends RecipientsEditor {
    /**
     * onTextChanged receives the full current text, leading blank included, on every edit;
     * onCommit receives an extracted or validated recipient, or null when nothing usable was
     * committed.
     */
    interface OnCommitListener {
        void onTextChanged(CharSequence text);
        void onCommit(CharSequence recipients);
    }
    
    /**
     * This single space is the guard character at index 0; the filter, the selection clamp,
     * commitText and the select-all check all compare against it.
     */
    private static String BLANK = " ";
    
    private DeleteRecipientCallback mDeleteRecipientCallback;
    private OnCommitListener mOnCommitListener;
    /**
     * A value of 2 makes commitText pass false to AddressUtil.isAcceptableNumber; every other
     * value passes true.
     */
    private int mMessageType;
    
    public interface DeleteRecipientCallback {
        public void onRecipientDeleted();
    }
    
    public EditRecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // set blank character as initial value
        setText(BLANK);
        // Puts the caret after the blank so typed text lands at index 1 and the blank stays first.
        setSelection(1, 1);
        
        mOnCommitListener = null;
        mMessageType = 0;
        
        setAdapter(new RecipientsAdapter(context));
        // IME_ACTION_DONE is delivered to onEditorAction, which commits the typed text.
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_DONE);
        
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecipientsAdapter adapter = (RecipientsAdapter) getAdapter();
                // convertToString turns the chosen cursor row into display text, and notifyCommit
                // then reduces that text to its address part.
                CharSequence recipient = adapter.convertToString((Cursor) adapter.getItem(position));
                // Commit before resetting the text. The reset fires onTextChanged again, this
                // time with only the blank.
                notifyCommit(recipient);
                
                // reset input text
                setText(BLANK);
            }
        });
        
        addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing to do
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
                if (mOnCommitListener != null) {
                    // This also fires for the setText(BLANK) resets, so the listener sees a text
                    // that is just the blank.
                    mOnCommitListener.onTextChanged(s);
                }
                
            }

            public void afterTextChanged(Editable s) {
                // nothing to do
            }
        });
        
        // setFilters replaces the whole filter array, so this filter is the only one the field
        // runs.
        InputFilter recipientInputFilter = new RecipientInputFilter();
        setFilters(new InputFilter[] {recipientInputFilter});
        
        // The same instance serves both selection and insertion action modes, so the select-all
        // removal applies to both.
        final SelectionActionModeCallback callback = new SelectionActionModeCallback(this);
        setCustomSelectionActionModeCallback(callback);
        setCustomInsertionActionModeCallback(callback);
    }
    
    /**
     * extractAddress can return null, and in that case the listener is told to commit null.
     */
    private void notifyCommit(CharSequence recipient) {
        recipient = extractAddress(recipient);
        if (mOnCommitListener != null) {
            mOnCommitListener.onCommit(recipient);
        }
    }
    
    private CharSequence extractAddress(CharSequence recipient) {
        if (TextUtils.isEmpty(recipient)) {
            return null;
        }
        
        if (hasUnderlineSpan(recipient)) {
            return null;
        }
        
        String recipientStr = recipient.toString().trim();
        // lastIndexOf makes the last bracket pair win, e.g. "x<p> y<q>" gives "q"; the start < end
        // check rejects "a>b<", which is returned whole.
        int start = recipientStr.lastIndexOf('<');
        int end = recipientStr.lastIndexOf('>');
        if (start != -1 && end != -1 && start < end) {
            recipientStr = recipientStr.substring(start + 1, end);
        }
        return recipientStr;
    }
    
    private boolean hasUnderlineSpan(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        
        // Only a SpannableStringBuilder is inspected; any other CharSequence counts as having no
        // underline.
        if (text instanceof SpannableStringBuilder) {
            SpannableStringBuilder sBuilder = (SpannableStringBuilder)text;
            Object[] uSpans = sBuilder.getSpans(0, sBuilder.length(), UnderlineSpan.class);
            if (uSpans.length > 0) {
                return true;
            }
        }
        
        return false;
    }
    
    public DeleteRecipientCallback getDeleteRecipientCallBack() {
        return mDeleteRecipientCallback;
    }
    
    /**
     * Drops the guard blank, validates what remains and always calls onCommit, passing either the
     * text or null. The field's text is left as it is, unlike the suggestion path, which resets
     * it.
     */
    public void commitText() {
        CharSequence text = getText();
        
        // remove first blank character
        if (text != null && text.toString().startsWith(BLANK)) {
            // For example " abc" becomes "abc".
            text = text.subSequence(1, text.length());
        }
        
        // validate recipient address
        if (!AddressUtil.isAcceptableNumber(text, mMessageType != 2)) {
            // The toast appears only for non-empty rejected text, so a Done press on a field
            // holding only the blank fails quietly.
            if (!TextUtils.isEmpty(text)) {
                MessageUtil.showInvalidRecipientsToast(getContext());
            }
            text = null;
        }
        
        if (mOnCommitListener != null) {
            mOnCommitListener.onCommit(text);
        }
    }
    
    @Override
    public void onEditorAction(int actionCode) {
        // Only Done commits; every other action code is ignored and the superclass implementation
        // is not called.
        switch (actionCode) {
            case EditorInfo.IME_ACTION_DONE:
                commitText();
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        
        // set initial text
        if (TextUtils.isEmpty(getText())) {
            setText(BLANK);
            setSelection(1, 1);
        }
    }
    
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        
        // fix selection range
        if (selStart == 0) {
            if (selEnd >= 1) {
                setSelection(1, selEnd);
            } else if (!TextUtils.isEmpty(getText())) {
                setSelection(1, 1);
            }
        }
    }
    
    public void setDeleteRecipientCallBack(DeleteRecipientCallback callback) {
        mDeleteRecipientCallback = callback;
    }
    
    public void setMessageType(int messageType) {
        // update message type
        RecipientsAdapter adapter = (RecipientsAdapter)getAdapter();
        // The adapter mode is switched before the field is stored, so suggestions and commitText
        // validation follow the same type.
        adapter.setMode(messageType);
        mMessageType = messageType;
    }
    
    public void setOnCommitListener(OnCommitListener listener) {
        mOnCommitListener = listener;
    }
    
    /**
     * Always allows the action mode, and hides Select All while the field holds only the guard
     * blank.
     */
    class SelectionActionModeCallback implements ActionMode.Callback {
        
        TextView mTextView;
        
        public SelectionActionModeCallback(TextView txtView) {
            mTextView = txtView;
        }
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
            // nothing to do
        }

        /**
         * Returns true only when the menu was changed by removing Select All, and false otherwise.
         */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuItem selectAll = menu.findItem(android.R.id.selectAll);
            if (selectAll != null) {
                if (mTextView.getText() != null) {
                    String str = mTextView.getText().toString();
                    if (BLANK.equals(str)) {
                        menu.removeItem(android.R.id.selectAll);
                        return true;
                    }
                }
            }
            return false;
        }
        
    }
    
    /**
     * Applies three rules in order: the guard blank is protected from deletion, a lone blank into
     * empty content is allowed, and a trailing space typed or pasted is dropped.
     */
    private class RecipientInputFilter implements InputFilter {

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            // This matches deleting exactly the range 0..1 with no replacement, which is a
            // backspace over the blank. Returning BLANK puts the blank back, and when the field
            // held nothing else the delete callback fires. A wider deletion such as (0,3) does not
            // match.
            if (dstart == 0 && dend == 1 && source.length() == 0) {
                // callback delete recipient
                if (mDeleteRecipientCallback != null) {
                    if (dest != null && BLANK.equals(dest.toString())) {
                        mDeleteRecipientCallback.onRecipientDeleted();
                    }
                }
                // keep the leading blank
                return BLANK;
            }
            
            // This is the shape setText(BLANK) produces. Without this rule the next one would
            // strip the space and leave the field empty.
            if (BLANK.equals(source) &&
                start == 0 && end == 1 &&
                dest.length() == 0) {
                
                // allow blank char.
                return null;
            }
            
            // Only the last character is checked, e.g. "a b " becomes "a b", and a single typed
            // space becomes "" so it never reaches the field.
            if (source.length() != 0) {
                int position = end - 1;
                char ch = source.charAt(position);
                if (ch == ' ') {
                    // separator only
                    return source.subSequence(start, position);
                }
            }
            
            return null;
        }
        
    }
    
}
