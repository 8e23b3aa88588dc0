/*
 * Hosts a one-field dialog for renaming a single folder. onCreate reads the folder id from the
 * intent and loads its current name, createDialog builds the dialog, and onDialogShown binds the
 * editor and OK button each time the dialog appears; onDialogDismissed drops them again. OK runs
 * saveFolderName: an unchanged name just finishes, a name already used for this folder type shows
 * error dialog 1 and keeps the activity open, and any other name is written to the folder's row.
 * The editor holds at most 10 characters and OK is disabled while it is empty.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;
import app.resources2.ResourceManager;
import mail.util.FolderCache;
import mail.util.MessageUtil;
import theme.ThemeDrawables;

public class EditFolderDialogActivity extends CustomDialogActivity {

    /**
     * Static, so every instance shares it; set in onCreate and compared with the edited text in
     * saveFolderName.
     */
    private static String originalFolderName;

    /**
     * Set by createDialog so onDialogShown fills in the name and adds the text watcher only once
     * per built dialog, not on every showing.
     */
    private boolean firstShow;

    private PictogramEditText folderNameEditor;
    private Button positiveButton;

    private long folderId;

    /**
     * Replaces the selection (min/max handles a backward selection) or inserts at the cursor, with
     * the pictogram filter disabled around the edit and re-enabled after. Empty text or a
     * dismissed editor is ignored.
     */
    private void insertPictogram(String text) {
        if (folderNameEditor != null && !TextUtils.isEmpty(text)) {
            Editable mbody = folderNameEditor.getText();
            int start = folderNameEditor.getSelectionStart();
            int end = folderNameEditor.getSelectionEnd();
            PictogramInputFilter.getInstance(this).setEnabled(false);
            if (start != end) {
                mbody.replace(Math.min(start, end), Math.max(start, end), text);
            } else {
                mbody.insert(end, text);
            }
            PictogramInputFilter.getInstance(this).setEnabled(true);
        }
    }

    private void saveFolderName() {
        // The editor is null after onDialogDismissed, so a late click does nothing.
        if (folderNameEditor == null) return;
        CharSequence folderName = folderNameEditor.getText();

        if (originalFolderName.equals(folderName.toString())) {
            hideKeyboardAndFinish(folderNameEditor);
            return;
        }

        // Duplicate names are checked only within the type of the folder being renamed; on a clash
        // the keyboard hides and error dialog 1 shows so the user can retry.
        if (FolderCache.isFolderNameUsed(this, folderName, FolderCache.getFolderType(this, folderId))) {
            hideKeyboard(folderNameEditor);
            showDialog(1);
            return;
        }

        updateFolderName(folderName);
        hideKeyboardAndFinish(folderNameEditor);
    }

    private void updateFolderName(CharSequence folderName) {
        ContentValues values = new ContentValues(1);
        values.put("folderName", folderName.toString());

        // Updates only this folder's row, by appending folderId to the folder content Uri.
        Uri uri = ContentUris.withAppendedId(MailContract.Folder.contentUri, folderId);
        getContentResolver().update(uri, values, null, null);
    }

    @Override
    protected Dialog createDialog() {

        firstShow = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        MessageUtil.setDialogTitle(this, builder, R.string.edit_dialog_title,
                ResourceManager.getThemedDrawableId("ic_dialog_edit", ThemeDrawables.isDarkTheme(this)));
        View contentView = LayoutInflater.from(this).inflate(R.layout.create_or_edit_folder_dialog_activity, null);
        builder.setView(contentView);

        builder.setPositiveButton(R.string.alert_dialog_create, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveFolderName();
            }
        });

        builder.setNegativeButton(R.string.alert_dialog_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboardAndFinish(folderNameEditor);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                hideKeyboardAndFinish(folderNameEditor);
            }
        });
        return builder.create();
    }

    @Override
    protected void onDialogDismissed() {
        positiveButton = null;
        folderNameEditor = null;
    }

    @Override
    protected void onDialogShown(Dialog dialog) {

        MessageUtil.adjustDialogForMultiWindow(this, dialog);

        // Looked up again on each showing because onDialogDismissed nulls both references.
        positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON1);

        folderNameEditor = (PictogramEditText) dialog.findViewById(R.id.folder_name_editor);
        MessageUtil.setImeActionForShortScreen(folderNameEditor);
        folderNameEditor.setBackgroundDrawable(
                ResourceManager.getThemedDrawable("editbox_background_dialog", ThemeDrawables.isDarkTheme(this)));
        // The pictogram filter runs first, then a 10-character length cap.
        folderNameEditor.setFilters(new InputFilter[] {
                PictogramInputFilter.getInstance(this),
                new InputFilter.LengthFilter(10)
        });
        folderNameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes the editor action unless the editor's IME options equal
                // IME_ACTION_DONE; actionId itself is not checked.
                return EditorInfo.IME_ACTION_DONE != folderNameEditor.getImeOptions();
            }
        });
        MessageUtil.allowEmojiInput(folderNameEditor);

        if (firstShow) {
            folderNameEditor.setTextNoReplacePictogram(originalFolderName);
            folderNameEditor.setSelection(folderNameEditor.getText().length());
            folderNameEditor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Disables OK whenever the name is empty, so a blank name cannot be saved.
                    positiveButton.setEnabled(!TextUtils.isEmpty(s.toString()));
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            firstShow = false;
        }

        ((ImageButton) dialog.findViewById(R.id.insert_pictogram_button)).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK with request code 1 is used; its "pictogram_text" extra is inserted at
        // the cursor.
        clearLastStartState();

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {

        case 1:
            insertPictogram(data.getStringExtra("pictogram_text"));
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Defaults to -1 when the intent carries no folder id.
        folderId = getIntent().getLongExtra("folder_id", -1L);
        originalFolderName = FolderCache.getFolderName(this, folderId);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
        case 1:
            return FolderCache.createErrorDialog(this, getString(R.string.alter_dialog_message_exist_folder_name));

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        // The launched activity is finished only when this activity is really finishing, not when
        // it is recreated.
        if (isFinishing()) {
            finishLaunchedActivity();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent while request code 1 is outstanding restarts the last launched intent.
        if (getRequestCode() == 1) {
            relaunchLastIntent();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        switch (id) {
        case 1:
            // Error dialog 1 is set to reshow on dismiss, handing control back to the rename
            // dialog.
            reshowOnDismiss(dialog);
            break;
        }

        super.onPrepareDialog(id, dialog);
    }

}
