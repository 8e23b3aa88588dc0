package jp.norvemex.mb.mail.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.mail.compose.ContactCache;
import app.mail.compose.WorkingMessage;
import app.mail.template.Template;
import app.reservation.SendingReservationScheduler;
import gif.GifDecoder;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.html.RichTextEditor;

import mail.util.AddressUtil;
import mail.util.MessageUtil;
import mail.util.TemplateUtil;

/**
 * S!Mail / SMS composer: To, Cc and Bcc panels, a subject, a rich-text body and attachments,
 * sent or saved as a draft through WorkingMessage.
 * Extras: message_type (1 mail, 2 SMS), action_type (0 open data, 1 reply/forward, 3 edit,
 * 4 new to toRecipient, 6 from templatePath), toRecipient, ccRecipient; ACTION_VIEW smsto: with
 * Intent.EXTRA_TEXT.
 */
public class ComposeActivity extends CustomTitleActivity implements WorkingMessage.StateListener,
        WorkingMessage.AttachmentListener {

    /** Checks the message size against the limit; checkSizeExceeded runs on a worker thread. */
    public interface MessageSizeMonitor {
        boolean checkSizeExceeded();

        void onSizeExceeded();
    }

    /** What outlives a recreation of the composer: the running attachment tasks. */
    public static class ComposeMessageState {
        public final ArrayList<AsyncTask<?, ?, ?>> tasks = new ArrayList<AsyncTask<?, ?, ?>>();
    }

    public static final int REQUEST_CODE_SELECT_TEMPLATE = 1;
    public static final int REQUEST_CODE_SELECT_FILE = 2;
    public static final int REQUEST_CODE_SELECT_RECIPIENT = 3;

    protected WorkingMessage workingMessage;
    protected RichTextEditor bodyEditor;
    protected EditText subjectEditor;
    protected AttachmentEditor attachmentEditor;
    protected final RecipientEditPanel[] recipientPanels = new RecipientEditPanel[3];
    protected final EditRecipientsEditor[] recipientEditors = new EditRecipientsEditor[3];
    protected RecipientPopupController recipientsManager;
    protected DecorationMenu decorationMenu;
    protected PictogramsPanel pictogramsPanel;
    private ProgressDialog progressDialog;
    private ComposeMessageState composeMessageState;
    private int messageType;

    /** 1 = S!Mail, 2 = SMS. */
    protected int getComposeType() {
        return getIntent().getIntExtra("message_type", 1) == 2 ? 2 : 1;
    }

    protected int getContentLayout() {
        return R.layout.compose_message_activity;
    }

    public CharSequence getScreenTitle() {
        return getString(messageType == 2 ? R.string.menu_compose_new_sms : R.string.menu_compose_new_mail);
    }

    /** A SEND_ADD intent may be taken while the message can still be edited. */
    public boolean canAcceptAddIntent() {
        return workingMessage != null && workingMessage.isEditable() && !isFinishing();
    }

    @Override
    protected View createContentView() {
        return getLayoutInflater().inflate(getContentLayout(), null);
    }

    @Override
    protected void setupViews() {
        messageType = getComposeType();
        Object retained = getLastNonConfigurationInstance();
        composeMessageState = retained instanceof ComposeMessageState
                ? (ComposeMessageState) retained : new ComposeMessageState();
        recipientsManager = new RecipientPopupController(this);
        int[] panelIds = {R.id.recipients_to, R.id.recipients_cc, R.id.recipients_bcc};
        int[] editorIds = {R.id.recipients_to_editor, R.id.recipients_cc_editor, R.id.recipients_bcc_editor};
        for (int type = 0; type < 3; type++) {
            final int recipientsType = type;
            RecipientEditPanel panel = (RecipientEditPanel) findViewById(panelIds[type]);
            EditRecipientsEditor editor = (EditRecipientsEditor) findViewById(editorIds[type]);
            panel.setRecipientEditor(editor);
            panel.setRecipientsManager(recipientsManager);
            panel.setRecipientsType(type);
            panel.setMessageType(messageType);
            editor.setOnFocusChangeListener(panel);
            final EditRecipientsEditor typedEditor = editor;
            // Text left in a recipient field is committed when the field loses focus.
            panel.setOnRecipientsFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus && typedEditor.getText().toString().trim().length() > 0) {
                        typedEditor.commitText();
                    }
                }
            });
            editor.setMessageType(messageType);
            editor.setOnCommitListener(new EditRecipientsEditor.OnCommitListener() {
                public void onTextChanged(CharSequence text) {
                }

                public void onCommit(CharSequence recipient) {
                    if (!TextUtils.isEmpty(recipient)) {
                        addRecipient(recipientsType, recipient.toString());
                    }
                }
            });
            recipientPanels[type] = panel;
            recipientEditors[type] = editor;
            // SMS has one recipient panel.
            if (type > 0 && messageType == 2) {
                panel.setVisibility(View.GONE);
            }
        }
        subjectEditor = (EditText) findViewById(R.id.subject);
        if (messageType == 2) {
            subjectEditor.setVisibility(View.GONE);
        }
        bodyEditor = (RichTextEditor) findViewById(R.id.body);
        bodyEditor.setSimpleMode(isSimpleMode());
        workingMessage = new WorkingMessage(this, this, bodyEditor, isSimpleMode());
        workingMessage.setMessageType(messageType);
        workingMessage.prepare();
        workingMessage.setAttachmentListener(this);
        decorationMenu = (DecorationMenu) findViewById(R.id.decoration_menu);
        decorationMenu.setEditor(bodyEditor);
        decorationMenu.setComposerActivity(this);
        decorationMenu.setDecorationActionListener(new Decorator());
        decorationMenu.setDecoBtnTextAccordingOrientation(getResources().getConfiguration().orientation);
        // SMS bodies are plain text.
        findViewById(R.id.decoration_button).setVisibility(messageType == 2 ? View.GONE : View.VISIBLE);
        pictogramsPanel = (PictogramsPanel) findViewById(R.id.pictograms_panel);
        pictogramsPanel.setRichTextEditor(bodyEditor, true, 0);
        pictogramsPanel.setOnEditListener(new PictogramsPanel.EditListener() {
            public void onClose() {
                pictogramsPanel.setVisibility(View.GONE);
            }

            public void onFileSelected(String path) {
                insertPicture(path);
            }

            public void insertPictogram(RichTextEditor editor, String content, boolean isAnim) {
                if (isAnim) {
                    insertPicture(content);
                    return;
                }
                PictogramInputFilter.getInstance(ComposeActivity.this).setEnabled(false);
                editor.getEditableText().insert(editor.getSelectionStart(), content);
                PictogramInputFilter.getInstance(ComposeActivity.this).setEnabled(true);
            }
        });
        findViewById(R.id.pictogram_button).setVisibility(messageType == 2 ? View.GONE : View.VISIBLE);
        attachmentEditor = (AttachmentEditor) findViewById(R.id.attachment_editor);
        attachmentEditor.setComposeActivity(this);
        attachmentEditor.setComposeMessageState(composeMessageState);
        attachmentEditor.setWorkingMessage(workingMessage);
        handleIntent(getIntent());
    }

    @Override
    protected void setupListeners() {
        findViewById(R.id.decoration_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                decorationMenu.setVisibility(decorationMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        // The picker's contacts (or group) join the To list through recipient_info.
        findViewById(R.id.select_recipient_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(ComposeActivity.this, SelectRecipientTabsActivity.class)
                        .putExtra("message_type", messageType)
                        .putExtra("selected_recipients_num", workingMessage.getRecipients().size()),
                        REQUEST_CODE_SELECT_RECIPIENT);
            }
        });
        findViewById(R.id.pictogram_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pictogramsPanel.setVisibility(pictogramsPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                bodyEditor.requestFocus();
            }
        });
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                send();
            }
        });
        findViewById(R.id.reserve_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reserve();
            }
        });
    }

    /** The decoration toolbar's actions, applied to the body. */
    private class Decorator implements DecorationMenu.DecorationListener {
        /** The menu gives a scale of the edit text size; the editor takes pixels as HtmlStyles.getFontSizePx gives them. */
        public void setFontSize(float size) {
            bodyEditor.setFontSize((int) (new app.prefs.ProfileSettingManager(ComposeActivity.this).getFontScaleSetting()
                    * MessageUtil.getEditTextSize(ComposeActivity.this) * size));
        }

        public void setFontColor(int color) {
            bodyEditor.setFontColor(color);
        }

        public void setBackgroundColor(int color) {
            bodyEditor.setBackgroundColor(color);
        }

        public void setAlignment(Layout.Alignment align) {
            bodyEditor.setAlign(align);
        }

        public void insertImage() {
            startActivityForResult(new Intent(ComposeActivity.this, SelectFileActivity.class), REQUEST_CODE_SELECT_FILE);
        }

        public void close() {
            decorationMenu.setVisibility(View.GONE);
        }

        public void showPreview() {
            decorationMenu.setVisibility(View.GONE);
            hideKeyboard(bodyEditor);
        }

        public void setBlinkStyle(boolean isBlink) {
            bodyEditor.setBlinkEffect(isBlink);
        }

        public void setMarqueeStyle(boolean isMarquee, int direction) {
            bodyEditor.setMarqueeEffect(isMarquee, direction);
        }

        /** The colour picked in the horizontal-rule dialog (25). */
        public void setHighlightColor(int color) {
            bodyEditor.insertSeparator(color);
        }

        public void setButtonStateListener(DecorationMenu.ButtonStateListener listener) {
            bodyEditor.setOnActionEnabledListener(listener);
        }

        public void undo() {
            bodyEditor.getEditorActionManager().undo();
        }

        public void redo() {
            bodyEditor.getEditorActionManager().redo();
        }

        public void cancel() {
            decorationMenu.setVisibility(View.GONE);
        }
    }

    /** Dialogs 21-25 of the decoration toolbar: size, colour, background, alignment, rule. */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 21:
                return decorationMenu.createDialog(1);
            case 22:
                return decorationMenu.createDialog(2);
            case 23:
                return decorationMenu.createDialog(3);
            case 24:
                return decorationMenu.createDialog(4);
            case 25:
                return decorationMenu.createDialog(7);
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return composeMessageState;
    }

    /** Fills the composer from the intent's extras (see the class comment). */
    protected void handleIntent(Intent intent) {
        Uri data = intent.getData();
        int actionType = intent.getIntExtra("action_type", -1);
        if (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SENDTO.equals(intent.getAction())) {
            if (data != null && ("smsto".equals(data.getScheme()) || "sms".equals(data.getScheme()))) {
                for (String address : data.getSchemeSpecificPart().split(",")) {
                    addRecipient(0, address.trim());
                }
            }
        } else if ((actionType == 0 || actionType == 3) && data != null) {
            if (workingMessage.loadMessageInternal(data, actionType == 0, true, true, false)) {
                showWorkingMessage();
            }
        } else if (actionType == 1) {
            // quote_type: the original's body (and attachments) come along.
            if (data != null && intent.getBooleanExtra("quote_type", false)
                    && workingMessage.loadMessage(data, false, false, true)) {
                showWorkingMessage();
            }
            addRecipients(0, intent.getStringArrayListExtra("toRecipient"));
            addRecipients(1, intent.getStringArrayListExtra("ccRecipient"));
        } else if (actionType == 4) {
            addRecipient(0, intent.getStringExtra("toRecipient"));
        } else if (actionType == 6) {
            applyTemplate(intent.getStringExtra("templatePath"));
        }
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(text)) {
            bodyEditor.append(text);
        }
    }

    /** Puts a template file's decorated text, background and inline images into the body. */
    private void applyTemplate(String path) {
        Template template = path == null ? null : TemplateUtil.loadTemplate(this, path);
        if (template == null) {
            return;
        }
        List<Attachment> images = new ArrayList<Attachment>();
        TemplateGalleryAdapter.CachedPreview preview = TemplateUtil.render(this, bodyEditor, template, images,
                true, MessageUtil.getScreenWidth(this), false);
        if (preview != null) {
            bodyEditor.setBackgroundColor(preview.color);
        }
        for (Attachment image : images) {
            workingMessage.addAttachment(image);
        }
    }

    /** Puts a picture file (a decoration picture or an animated pictogram) inline at the cursor. */
    private void insertPicture(String path) {
        Attachment part = new ImageAttachmentLoader(this, Uri.fromFile(new File(path)),
                workingMessage.getRemainingSizeFor(null)).attach(true, true);
        if (part == null) {
            return;
        }
        try (InputStream in = new FileInputStream(path)) {
            bodyEditor.insertGif(GifDecoder.decode(in), part);
        } catch (IOException e) {
            return;
        }
        workingMessage.addAttachment(part);
    }

    private void showWorkingMessage() {
        ArrayList<String>[] lists = recipientLists();
        for (int type = 0; type < 3; type++) {
            ArrayList<String> addresses = new ArrayList<String>(lists[type]);
            lists[type].clear();
            addRecipients(type, addresses);
        }
        if (workingMessage.getSubject() != null) {
            subjectEditor.setText(workingMessage.getSubject());
        }
        if (workingMessage.getBody() != null) {
            bodyEditor.setText(workingMessage.getBody());
        }
    }

    @SuppressWarnings("unchecked")
    private ArrayList<String>[] recipientLists() {
        return new ArrayList[] {workingMessage.getRecipients(), workingMessage.getCcRecipients(),
                workingMessage.getBccRecipients()};
    }

    private void addRecipients(int type, ArrayList<String> addresses) {
        if (addresses != null) {
            for (String address : addresses) {
                addRecipient(type, address);
            }
        }
    }

    /** Adds an address to the To (0), Cc (1) or Bcc (2) list and its chip, once. */
    public void addRecipient(int type, String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }
        ArrayList<String> list = recipientLists()[type];
        if (!list.contains(address)) {
            list.add(address);
            recipientPanels[type].addRecipient(ContactCache.get(address, false), -1);
        }
        recipientPanels[type].resetEditorText();
    }

    void removeRecipient(ContactCache recipient) {
        ArrayList<String>[] lists = recipientLists();
        for (int type = 0; type < 3; type++) {
            if (lists[type].remove(recipient.getAddress())) {
                recipientPanels[type].removeRecipient(recipient);
            }
        }
        invalidateOptionsMenu();
    }

    void moveRecipient(int from, int to, String address) {
        ContactCache recipient = ContactCache.get(address, false);
        if (recipientLists()[from].remove(address)) {
            recipientPanels[from].removeRecipient(recipient);
        }
        addRecipient(to, address);
    }

    /** Text still typed in a recipient field counts as a recipient when it is a valid address. */
    private void commitTypedRecipients() {
        for (EditRecipientsEditor editor : recipientEditors) {
            if (editor.getVisibility() == View.VISIBLE && editor.getText().toString().trim().length() > 0) {
                editor.commitText();
            }
        }
    }

    private void updateWorkingMessage() {
        commitTypedRecipients();
        workingMessage.setSubject(subjectEditor.getText());
        workingMessage.setBody(bodyEditor.getText());
    }

    /** Refuses a message without recipients or with one it cannot be sent to. */
    private boolean checkRecipients() {
        updateWorkingMessage();
        if (workingMessage.getAllRecipients().isEmpty()) {
            MessageUtil.showInvalidRecipientsToast(this);
            return false;
        }
        for (String address : workingMessage.getAllRecipients()) {
            if (!AddressUtil.isAcceptableNumber(address, messageType != 2 || workingMessage.requiresMms())) {
                MessageUtil.showInvalidRecipientsToast(this);
                return false;
            }
        }
        return true;
    }

    /** Sends the message as S!Mail or SMS. */
    protected void send() {
        if (checkRecipients()) {
            workingMessage.send(true);
        }
    }

    /**
     * Scheduled sending: at the next time of day the user picks, the message is sent by
     * SendingReservationScheduler's alarm; until then it is a draft in the reserved state.
     */
    protected void reserve() {
        if (!checkRecipients()) {
            return;
        }
        final Calendar sendAt = Calendar.getInstance();
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                sendAt.set(Calendar.HOUR_OF_DAY, hourOfDay);
                sendAt.set(Calendar.MINUTE, minute);
                sendAt.set(Calendar.SECOND, 0);
                sendAt.set(Calendar.MILLISECOND, 0);
                if (sendAt.getTimeInMillis() <= System.currentTimeMillis()) {
                    sendAt.add(Calendar.DATE, 1);
                }
                updateWorkingMessage();
                workingMessage.saveDraft(false);
                SendingReservationScheduler.getInstance(ComposeActivity.this)
                        .reserve(workingMessage.getDraftUri(), sendAt.getTimeInMillis());
                finish();
            }
        }, sendAt.get(Calendar.HOUR_OF_DAY), sendAt.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
    }

    public void saveDraft() {
        updateWorkingMessage();
        workingMessage.saveDraft(true);
    }

    /**
     * Leaving a composer that still holds something unsent keeps it as a draft
     * (pref_key_auto_save_draft, on by default).
     */
    @Override
    public void finish() {
        if (workingMessage != null && workingMessage.isEditable()
                && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_auto_save_draft", true)) {
            updateWorkingMessage();
            if (workingMessage.hasContent()) {
                workingMessage.saveDraft(false);
                MessageUtil.makeToast(this, R.string.message_saved_as_draft, Toast.LENGTH_SHORT).show();
            }
        }
        super.finish();
    }

    public void selectTemplate(View v) {
        startActivityForResult(new Intent(this, TemplateActivity.class).putExtra("action_type", 2),
                REQUEST_CODE_SELECT_TEMPLATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SELECT_TEMPLATE && resultCode == RESULT_OK && data != null) {
            applyTemplate(data.getStringExtra("templatePath"));
        } else if (requestCode == REQUEST_CODE_SELECT_FILE && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            attachmentEditor.attachByMimeType(data.getData(), data.getStringExtra("mime_type"));
        } else if (resultCode == RESULT_OK && data != null && data.hasExtra("recipient_info")) {
            addRecipients(0, data.getStringArrayListExtra("recipient_info"));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!canAcceptAddIntent()) {
            return;
        }
        if (intent.getAction() != null && intent.getAction().endsWith("SEND_MULTIPLE_ADD")) {
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) {
                attachmentEditor.attachFiles(uris, intent.getType(), null, true);
            }
        } else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            attachmentEditor.attachByMimeType((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM), intent.getType());
        } else {
            handleIntent(intent);
        }
    }

    /** Shows the progress dialog unless one is showing; may be called off the UI thread. */
    public boolean startProgress(final int resId) {
        if (progressDialog != null) {
            return false;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                showProgress(resId);
            }
        });
        return true;
    }

    public boolean showProgress(int resId) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(getString(resId));
        progressDialog.show();
        return true;
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onAttachmentsChanged() {
        invalidateOptionsMenu();
    }

    @Override
    public void onAttachmentRemoved(Attachment attachment) {
        invalidateOptionsMenu();
    }

    @Override
    public void onDraftSaved() {
        MessageUtil.makeToast(this, R.string.message_saved_as_draft, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onSendFinished(final boolean succeeded, boolean sendRequested, final boolean viaSms) {
        // An SMS send reports from its worker thread.
        runOnUiThread(new Runnable() {
            public void run() {
                onSendResult(succeeded, viaSms);
            }
        });
    }

    protected void onSendResult(boolean succeeded, boolean viaSms) {
        if (succeeded) {
            finish();
        } else {
            workingMessage.setEditable(true);
            MessageUtil.makeToast(this, R.string.send_mail_failed_toast_message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSizeLimitChanged(boolean exceeded) {
        invalidateOptionsMenu();
    }
}
