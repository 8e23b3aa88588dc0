/*
 * Dialog activity that creates a user folder of the type given by the "subfolder_type" extra.
 * createDialog builds the dialog and flags that a default name is needed. onDialogShown then looks
 * up the views, limits input to 10 characters through the emoji filter and a length filter, and
 * fills in the first unused default name once. On create, onCreateFolder rejects a name already
 * used for this type by showing error dialog 1. Otherwise it inserts the folder, records its type
 * in FolderCache and returns the new URI and type as the result. Text from request 1 is inserted
 * at the cursor by insertPictogram.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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

import app.resources2.ResourceManager;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;
import mail.util.FolderCache;
import mail.util.MessageUtil;

/**
 * give dialog for user to create a new folder
 */
public class CreateFolderDialogAcitvity extends CustomDialogActivity
{
  private PictogramEditText folderNameEditor;
  private Button positiveButton;
  private int folderType;
  private boolean needsDefaultName;

  private Uri insertFolder(CharSequence folderName)
  {
    // The new folder takes the next sort position for its type, as computed by FolderCache.
    int sortOrder = FolderCache.nextUserFolderOrder(this, folderType);
    
    ContentValues values = new ContentValues(3);
    values.put("folderName", folderName.toString());
    values.put("sortOrder", sortOrder);
    values.put("folderType", folderType);
    
    Uri folderUri = getContentResolver().insert(MailContract.Folder.contentUri, 
        values);
    
    // A null URI means the provider refused the insert, which is reported as an exception instead
    // of returning a missing result.
    if(folderUri == null) {
      throw new IllegalStateException("can not create new folder: "+folderName);
    }
    
    // The new row id is the last path segment of the returned URI, and its type is cached under
    // that id.
    FolderCache.putFolderType(
        this, 
        Long.parseLong(folderUri.getLastPathSegment()), 
        folderType);
    return folderUri;
  }
  
  private void insertPictogram(String pictogramText)
  {
    if (null == this.folderNameEditor || TextUtils.isEmpty(pictogramText)) {
      return;
    }

    Editable content = this.folderNameEditor.getText();
    int selectionStart = this.folderNameEditor.getSelectionStart();
    int selectionEnd = this.folderNameEditor.getSelectionEnd();

    // The emoji filter is switched off only for this programmatic edit and switched back on
    // afterwards.
    EmojiInputFilter.getInstance(this).setEnabled(false);
    if (selectionStart != selectionEnd) {
      // Handles a selection made in either direction: start 5 and end 2 replace characters 2 to 5.
      // An empty selection inserts at the cursor.
      int min = Math.min(selectionStart, selectionEnd);
      int max = Math.max(selectionStart, selectionEnd);
      content.replace(min, max, pictogramText);
    } else {
      content.insert(selectionEnd, pictogramText);
    }
    EmojiInputFilter.getInstance(this).setEnabled(true);
  }

  @Override
  protected Dialog createDialog()
  {
    // Reset on every dialog creation so that onDialogShown fills the default name once per created
    // dialog, not on every show.
    needsDefaultName = true;
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    MessageUtil.setDialogTitle(this, b, R.string.create_dialog_title, 
        ResourceManager.getDrawableId("ic_dialog_edit", 
            this.isSimpleMode()));

    View childView = 
        LayoutInflater.from(this).inflate(
            R.layout.create_or_edit_folder_dialog_activity, null);
    b.setView(childView);

    b.setPositiveButton(R.string.alert_dialog_create,
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface arg0, int arg1)
          {
            onCreateFolder();
          }
        });
    b.setNegativeButton(R.string.alert_dialog_Cancel,
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface arg0, int arg1)
          {
            hideKeyboardAndFinish(folderNameEditor);
          }
        });
    b.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface arg0)
      {
        hideKeyboardAndFinish(folderNameEditor);
      }
    });
    return b.create();
  }

  @Override
  protected void onDialogDismissed()
  {
    // Views belong to the dismissed dialog. Nulling them is what the null checks in
    // insertPictogram, fillDefaultFolderName and onCreateFolder rely on.
    positiveButton = null;
    folderNameEditor = null;
  }

  @Override
  protected void onDialogShown(Dialog dialog)
  {
    MessageUtil.adjustDialogForMultiWindow(this, dialog);
    positiveButton =
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);

    ImageButton insertPictogramButton = 
        (ImageButton) dialog.findViewById(R.id.insert_pictogram_button);

    this.folderNameEditor = 
        (PictogramEditText) dialog.findViewById(R.id.folder_name_editor);

    MessageUtil.setImeActionForShortScreen(this.folderNameEditor);

    this.folderNameEditor.setBackgroundDrawable(ResourceManager.getDrawable(
        "editbox_background_dialog", isSimpleMode()));

    this.folderNameEditor.setFilters(new InputFilter[] {
        EmojiInputFilter.getInstance(this),
        new InputFilter.LengthFilter(10) });
    this.folderNameEditor.setOnEditorActionListener(
        new TextView.OnEditorActionListener()
        {
          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
          {
            // The editor action is consumed (true) unless the editor's IME options equal exactly
            // IME_ACTION_DONE.
            return EditorInfo.IME_ACTION_DONE 
                != folderNameEditor.getImeOptions();
          }
        });

    MessageUtil.allowEmojiInput(this.folderNameEditor);

    if (needsDefaultName)
    {
      fillDefaultFolderName();
      
      folderNameEditor.addTextChangedListener(new TextWatcher(){

        @Override
        public void afterTextChanged(Editable s)
        {
          
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
            int after)
        {
          
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
            int count)
        {
          // Enables the create button only while the name is non-empty.
          boolean valid = !TextUtils.isEmpty(s.toString());
          positiveButton.setEnabled(valid);
        }});
      
      needsDefaultName = false;
    }

    insertPictogramButton.setVisibility(View.GONE);
  }

  private void fillDefaultFolderName()
  {
    if(this.folderNameEditor == null) {
      return;
    }
    
    // Collects the names of existing folders of the same type, so defaults are only checked
    // against that type.
    String type = String.valueOf(folderType);
    String[] selectArgs = new String[]{type};
    String[] FOLDER_STORAGE_PROJECTION = new String[] {
      "folderName"
    };
    
    Cursor query = getContentResolver().query(
        MailContract.Folder.contentUri,  
        FOLDER_STORAGE_PROJECTION,
        "folderType =? ", 
        selectArgs, 
        null);
    
    final List<String> folderNameList = new ArrayList<String>();
    
    if (query != null)
    {
      try
      {
        while (query.moveToNext()) {
          folderNameList.add(query.getString(0));
        }
      }
      finally
      {
        query.close();
      }
    }
  
    // Tries default names numbered 1 to 30 and takes the first unused one. For example, if numbers
    // 1 and 2 exist, number 3 is used with the cursor at its end. If all 30 exist, the editor is
    // left unchanged.
    for (int i=1; i<=30; i++)
    {
      String name = getString(R.string.default_folder_name, i);
      if (!folderNameList.contains(name))
      {
        this.folderNameEditor.setTextNoReplacePictogram(name);
        this.folderNameEditor.setSelection(name.length());
        break;
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Runs before the result check, so the last-start state is cleared even when the result is
    // cancelled.
    clearLastStartState();
    
    switch (resultCode) {
      case Activity.RESULT_OK:
        break;
      default:
        return;
    }

    switch(requestCode)
    {
    case 1:
      // Request 1 returns the chosen text in the "pictogram_text" extra.
      String pictogramText = data.getStringExtra("pictogram_text");
      
      insertPictogram(pictogramText);
      break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    folderType = getIntent().getIntExtra("subfolder_type", 0);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id) {
    case 1:
        // Dialog 1 is the error shown by onCreateFolder when the name is already used.
        String msg = getString(R.string.alter_dialog_message_exist_folder_name);
        return FolderCache.createErrorDialog(this, msg);
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onDestroy()
  {
    // The launched activity is only finished when this activity is really finishing, not when it
    // is destroyed for recreation.
    if(isFinishing()){
      finishLaunchedActivity();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    
    // For request 1, a new intent relaunches the last launched intent.
    if(getRequestCode() == 1){
      relaunchLastIntent();
    }
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    if(id == 1){
      reshowOnDismiss(dialog);
    }
    
    super.onPrepareDialog(id, dialog);
  }

  // Called when the create button is pressed.
  public void onCreateFolder()
  {
    if (this.folderNameEditor == null) {
      return;
    }

    Editable newName = this.folderNameEditor.getText();

    // Duplicate names are checked against folders of the same type. The keyboard is hidden before
    // the error dialog, and this dialog stays open so the name can be edited.
    if (FolderCache.isFolderNameUsed(this, newName, folderType)) {
      hideKeyboard(folderNameEditor);
      showDialog(1);
      return;
    }
    
    Uri folderUri = insertFolder(newName);
    
    Intent data = new Intent();
    data.setData(folderUri);
    data.putExtra("subfolder_type", folderType);
    
    // The caller receives the new folder URI as data, plus the folder type under "subfolder_type".
    setResult(RESULT_OK, data);
    
    hideKeyboardAndFinish(folderNameEditor);
  }
}
