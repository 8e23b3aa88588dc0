package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * Address entry field: comma-separated addresses, completed from the adapter after one character.
 */
public class RecipientsEditor extends MultiAutoCompleteTextView {

    public RecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.autoCompleteTextViewStyle);
        setTokenizer(new CommaTokenizer());
        setThreshold(1);
    }
}
