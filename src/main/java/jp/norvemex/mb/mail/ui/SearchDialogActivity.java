/*
 * Collects a search query in a dialog and returns it to the caller as an activity result. onCreate
 * reads the search mode and SearchableInfo from the launching intent, and createDialog builds the
 * dialog. onDialogShown binds the edit text on every show, applying IME options, input type, a
 * watcher that cuts at line breaks, and length and pictogram filters. submitQuery, called from the
 * OK button and the editor action, returns the launching extras plus "query" with RESULT_OK when
 * the text is not blank.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchableInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.TextView;

import jp.norvemex.mb.mail.R;
import app.resources2.ResourceManager;
import mail.util.MessageUtil;

public class SearchDialogActivity extends CustomDialogActivity {
    /**
     * Set in onDialogShown and cleared in onDialogDismissed; handlers check for null because they
     * can fire after dismissal.
     */
    private PictogramEditText searchEditText;
    private SearchableInfo searchableInfo;
    private int searchMode;
    /**
     * Set by createDialog and cleared once the watcher is added, so each created dialog's edit
     * text gets one watcher however often it is shown.
     */
    private boolean needsTextWatcher;

    /**
     * Returns true when there is no edit text or the query was sent. For blank text the dialog is
     * reshown, and the result is false only when the IME options are exactly 3.
     */
    private boolean submitQuery() {
        if (this.searchEditText == null) {
            return true;
        }
        String obj = this.searchEditText.getText().toString();
        // Whitespace-only text is rejected; " a " is sent untrimmed.
        if (TextUtils.getTrimmedLength(obj) > 0) {
            Intent intent = new Intent();
            // All extras of the launching intent are copied, so the caller gets back its own data
            // with the query added.
            intent.putExtras(getIntent());
            intent.putExtra("query", obj);
            setResult(RESULT_OK, intent);
            hideKeyboardAndFinish(this.searchEditText);
            return true;
        }
        requestDialogReshow();
        return 3 != this.searchEditText.getImeOptions();
    }

    @Override
    protected Dialog createDialog() {
        this.needsTextWatcher = true;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Mode 0 titles the dialog as a name search; any other mode as a subject and body search.
        MessageUtil.setDialogTitle(this, alertDialogBuilder, this.searchMode == 0 ? R.string.search_by_name : R.string.search_by_subject_body_text, ResourceManager.getDrawableId("ic_dialog_edit", isSimpleMode()));
        alertDialogBuilder.setView(LayoutInflater.from(this).inflate(R.layout.search_dialog_activity_layout, null));
        alertDialogBuilder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitQuery();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.alert_dialog_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboardAndFinish(searchEditText);
            }
        });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hideKeyboardAndFinish(searchEditText);
            }
        });
        return alertDialogBuilder.create();
    }

    @Override
    protected void onDialogDismissed() {
        this.searchEditText = null;
    }

    @Override
    protected void onDialogShown(Dialog dialog) {
        MessageUtil.adjustDialogForMultiWindow(this, dialog);
        this.searchEditText = (PictogramEditText) dialog.findViewById(R.id.search_view);
        this.searchEditText.setBackgroundDrawable(ResourceManager.getDrawable("editbox_background_dialog", isSimpleMode()));
        // The SearchableInfo's IME options are added to the existing ones, not replacing them.
        this.searchEditText.setImeOptions(this.searchEditText.getImeOptions() | this.searchableInfo.getImeOptions());
        this.searchEditText.setInputType(this.searchableInfo.getInputType());
        MessageUtil.setImeOptionsIfShort(this.searchEditText, 3);
        this.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return submitQuery();
            }
        });
        if (this.needsTextWatcher) {
            // Cuts the text at the first line break
            this.searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (searchEditText != null) {
                        String str = s.toString();
                        int indexOf = str.indexOf('\r');
                        int indexOf2 = str.indexOf('\n');
                        int length = str.length();
                        if (indexOf <= -1) {
                            indexOf = length;
                        }
                        if (indexOf2 > -1 && indexOf2 < indexOf) {
                            indexOf = indexOf2;
                        }
                        if (indexOf < str.length()) {
                            searchEditText.setTextNoReplacePictogram(s.subSequence(0, indexOf));
                        }
                    }
                }
            });
            this.needsTextWatcher = false;
        }
        // Filters are replaced on every show; input is limited to 255 characters.
        this.searchEditText.setFilters(new InputFilter[]{PictogramInputFilter.getInstance(this), new InputFilter.LengthFilter(255)});
        if (this.searchMode == 1) {
            // Emoji input is allowed only in search mode 1.
            MessageUtil.allowEmojiInput(this.searchEditText);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the launching intent to carry an app_data bundle with the search mode.
        this.searchMode = getIntent().getBundleExtra("app_data").getInt("key_search_mode");
        this.searchableInfo = (SearchableInfo) getIntent().getParcelableExtra("EXTRA_KEY_SEARCHABLE_INFO");
    }
}
