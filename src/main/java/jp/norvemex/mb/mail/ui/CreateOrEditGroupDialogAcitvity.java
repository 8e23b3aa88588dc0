/*
 * Shows a one-field dialog that either creates a new mail group or renames an existing one, and
 * stores the result both through the content resolver and in GroupAddressCache. onCreate reads the
 * mode, group id and original name from the launching intent. onDialogShown sets up the name
 * editor each time the dialog appears. The OK button runs submitName, which rejects empty, blank
 * or duplicate names by reshowing the dialog, and otherwise calls renameGroup or createGroup and
 * finishes. nameEditor is only set between onDialogShown and onDialogDismissed, so the helpers
 * that use it return early when it is null.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.resources2.ResourceManager;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract.Group;

import mail.util.GroupAddressCache;
import mail.util.MessageUtil;

public class CreateOrEditGroupDialogAcitvity extends CustomDialogActivity {

    /**
     * Stays -1 (no existing group) unless the activity was launched in mode 1.
     */
    private long groupId = -1L;
    /**
     * In rename mode this prefills the editor, and it exempts the unchanged name from the
     * duplicate check; it stays null in create mode.
     */
    private CharSequence originalName;
    private PictogramEditText nameEditor;
    /**
     * Set when a fresh dialog is built and cleared after the first prefill, so a reshow after
     * failed validation keeps the user's text instead of resetting it to originalName.
     */
    private boolean dialogCreated;
    /**
     * 1 means rename; any other value, including the default 0, means create.
     */
    private int mode;

    /**
     * With 20 or more cached groups only a warning is shown; for example, 19 groups allow one more
     * and 20 do not. Otherwise a row holding only the name is inserted, the new id is parsed from
     * the returned URI, and the group is added to the cache so the next count sees it. Then the
     * member list opens for that group.
     */
    private void createGroup(CharSequence groupName) {
        if (GroupAddressCache.getInstance(this).getGroupIds().size()
                < 20) {
            ContentValues cv = new ContentValues(1);
            cv.put("name", groupName.toString());
            long groupId = ContentUris.parseId(getContentResolver().insert(
                    Group.securityContentUri, cv));
            GroupAddressCache.getInstance(this).addGroup(groupId, groupName, false);
            Intent intent = new Intent(this, MailGroupMemberListActivity.class);
            intent.putExtra("extra_group_id", groupId);
            intent.putExtra("extra_group_name", groupName);
            // REORDER_TO_FRONT brings an existing member-list instance forward rather than
            // stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        else {
            MessageUtil.makeToast(this, R.string.max_group_count_warning, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Replaces the current selection, or inserts at the caret when nothing is selected.
     */
    private void insertPictogram(String pictoStr) {
        if (nameEditor == null || TextUtils.isEmpty(pictoStr)) {
            return;
        }

        Editable editable = nameEditor.getText();

        int selStart = nameEditor.getSelectionStart();
        int selEnd = nameEditor.getSelectionEnd();

        // The pictogram filter is turned off during the edit so it does not process the inserted
        // string, and turned back on afterwards so that later typing is filtered again.
        PictogramInputFilter pif = PictogramInputFilter.getInstance(this);
        pif.setEnabled(false);

        if (selStart != selEnd) {
            // The selection start can lie after the end when text was selected backwards, so the
            // range is normalised before the replace.
            int minSel = Math.min(selStart, selEnd);
            int maxSel = Math.max(selStart, selEnd);
            editable.replace(minSel, maxSel, pictoStr);
        }
        else {
            editable.insert(selEnd, pictoStr);
        }

        PictogramInputFilter.getInstance(this).setEnabled(true);
    }

    /**
     * Looks up rows whose name equals the input, passed as a bound argument. A match counts only
     * when the input differs from originalName, so resubmitting the unchanged name in rename mode
     * passes. In create mode originalName is null, so any match counts. A null cursor is treated
     * as no duplicate.
     */
    private boolean isNameDuplicate(CharSequence input) {
        String name = input.toString();
        String selection = "name=?";
        String[] selectionArgs = new String[] { name };

        Cursor cursor = getContentResolver().query(Group.contentUri, Group.columns, selection,
                selectionArgs, null);
        if (cursor != null) {
            try {
                return cursor.getCount() > 0L && !TextUtils.equals(input, originalName);
            }
            finally {
                cursor.close();
            }
        }
        else {
            return false;
        }
    }

    /**
     * The checks run in order: empty, whitespace-only, then duplicate. For example, "  " is not
     * empty but trims to length 0, so it gets the blank-name warning. Each failure requests a
     * reshow, so the dismissal caused by the button press brings the dialog back. Success finishes
     * the activity.
     */
    private void submitName() {
        if (null == nameEditor) {
            return;
        }
        Editable editable = nameEditor.getText();
        if (TextUtils.isEmpty(editable)) {
            MessageUtil.makeToast(this, R.string.empty_group_name_warning, Toast.LENGTH_SHORT)
                    .show();
            requestDialogReshow();
            return;
        }

        if (TextUtils.getTrimmedLength(editable) <= 0) {
            MessageUtil.makeToast(this, R.string.only_space_group_name_warning,
                    Toast.LENGTH_SHORT).show();
            requestDialogReshow();
            return;
        }

        if (isNameDuplicate(editable)) {
            MessageUtil.makeToast(this, R.string.duplicated_group_name_warning, Toast.LENGTH_SHORT)
                    .show();
            requestDialogReshow();
            return;
        }

        if (1 == mode) {
            renameGroup(editable);
        }
        else {
            createGroup(editable);
        }

        hideKeyboardAndFinish(nameEditor);
    }

    /**
     * If the cache no longer holds groupId (for example when it is -1), a new group is created
     * with the name instead. Otherwise the row at securityContentUri plus the id is updated, and
     * then the cached name.
     */
    private void renameGroup(CharSequence newName) {
        if (GroupAddressCache.getInstance(this).containsGroup(groupId)) {
            ContentValues cv = new ContentValues(1);
            cv.put("name", newName.toString());
            Uri updateUri = ContentUris.withAppendedId(Group.securityContentUri, groupId);
            getContentResolver().update(updateUri, cv, null, null);
            GroupAddressCache.getInstance(this).setGroupName(groupId, newName);
        }
        else {
            createGroup(newName);
        }
    }

    @Override
    protected Dialog createDialog() {
        // Marks this dialog instance as new so onDialogShown prefills it once.
        dialogCreated = true;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        MessageUtil.setDialogTitle(this, alertDialogBuilder, R.string.create_or_edit_group_name_title,
                ResourceManager.getDrawableId("ic_dialog_edit", isSimpleMode()));
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.create_or_edit_group_dialog_layout, null);
        alertDialogBuilder.setView(dialogLayout);
        alertDialogBuilder.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        submitName();
                    }
                });
        alertDialogBuilder.setNegativeButton(R.string.alert_dialog_Cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeyboardAndFinish(nameEditor);
                    }
                });
        // Back or an outside tap finishes the activity, as Cancel does, so it is not left open
        // without its dialog.
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                hideKeyboardAndFinish(nameEditor);
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        return alertDialog;
    }

    @Override
    protected void onDialogDismissed() {
        // The editor belongs to the dismissed dialog, and dropping it makes insertPictogram and
        // submitName no-ops until the next show.
        nameEditor = null;
    }

    @Override
    protected void onDialogShown(Dialog dialog) {
        MessageUtil.adjustDialogForMultiWindow(this, dialog);

        // Looked up again on every show because onDialogDismissed cleared the field.
        nameEditor = (PictogramEditText)dialog.findViewById(R.id.group_name_editor);
        MessageUtil.setImeActionForShortScreen(nameEditor);
        nameEditor.setBackgroundDrawable(ResourceManager.getDrawable("editbox_background_dialog", isSimpleMode()));

        // Filters run in array order, so the 20-character limit applies to the text after the
        // pictogram filter has processed it.
        InputFilter[] filters = new InputFilter[2];
        filters[0] = PictogramInputFilter.getInstance(this);
        filters[1] = new InputFilter.LengthFilter(20);
        nameEditor.setFilters(filters);
        // The editor action is consumed whenever the editor's IME options are anything other than
        // exactly IME_ACTION_DONE.
        nameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return EditorInfo.IME_ACTION_DONE != nameEditor.getImeOptions();
            }
        });
        MessageUtil.allowEmojiInput(nameEditor);

        // The prefill happens only on the first show of a newly built dialog in rename mode, with
        // the caret placed after the last character.
        if (dialogCreated && (-1L != groupId)) {
            nameEditor.setTextNoReplacePictogram(originalName);
            CharSequence text = nameEditor.getText();
            nameEditor.setSelection(text.length());
            dialogCreated = false;
        }

        // Hide the pictogram picker button
        ImageButton pickButton = (ImageButton) dialog.findViewById(R.id.insert_pictogram_button);
        pickButton.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Clearing the recorded launch first means onNewIntent will no longer relaunch the
        // activity that just returned.
        clearLastStartState();

        if (resultCode != RESULT_OK) {
            return;
        }

        // Request code 1 returns a pictogram string in "pictogram_text", which is inserted into
        // the editor.
        if (requestCode == 1) {
            String pictoStr = intent.getStringExtra("pictogram_text");
            insertPictogram(pictoStr);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Only mode 1 reads the group extras; otherwise groupId stays -1 and originalName stays
        // null.
        mode = intent.getIntExtra("extra_group_name_dialog_mode", 0);
        if (1 == mode) {
            groupId = intent.getLongExtra("extra_group_id", -1L);
            originalName = intent.getCharSequenceExtra("extra_group_name");
        }
    }

    @Override
    protected void onDestroy() {
        // When finishing for good, any activity still open from a startActivityForResult call is
        // finished too.
        if (isFinishing()) {
            finishLaunchedActivity();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // While a request-code-1 activity is outstanding, a new intent relaunches it from the
        // stored intent so that it returns to the front.
        if (getRequestCode() == 1) {
            relaunchLastIntent();
        }
    }

}
