/*
 * Lets the user view and edit the filing rules of one mail folder, whose id arrives as the
 * "folder_id" intent extra. Rules are read asynchronously from the rules provider by
 * RuleQueryHandler into a RuleListAdapter, which holds the edits until sortRule commits them and
 * returns RESULT_OK with the folder id; cancelChanged leaves without committing. New rules come
 * from managed dialogs (sender or recipient, domain, subject) and from contact and mail-group
 * pickers whose results arrive in onActivityResult. Deletion goes through a confirmation dialog
 * that tracks the chosen rule in deletingRule. Configuration changes pass the adapter on through
 * RetainedState, while process restarts use the saved Bundle. Observer and listener callbacks that
 * arrive while the activity is stopped only set pendingReload or pendingNotify, and onStart acts
 * on those flags.
 */
package jp.norvemex.mb.mail.ui;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.device.SecretManager;
import app.mail.compose.ContactCache;
import app.resources2.ResourceManager;
import app.rule.RuleItem;
import app.rule.RuleManager;
import theme.ThemeDrawables;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.provider.SecretNotificationProvider;
import jp.norvemex.mb.mail.rule.AbstractRule;
import jp.norvemex.mb.mail.rule.DomainRule;
import jp.norvemex.mb.mail.rule.RecipientRule;
import jp.norvemex.mb.mail.rule.SenderRule;
import jp.norvemex.mb.mail.rule.SubjectRule;
import mail.util.AddressUtil;
import mail.util.FolderCache;
import mail.util.MessageUtil;
import mail.util.PermissionUtil;

/**
 * This class implements the edit rules activity.
 */
public class RuleListActivity extends CustomTitleListActivity implements ContactCache.CacheInvalidatedListener,
        AddressUtil.LocalNumberListener {
    /**
     * Callback the adapter uses when the user picks a rule to delete; the activity's
     * implementation records the rule and asks for confirmation.
     */
    interface RuleSelectListener {
        void onRuleSelected(RuleItem rule);
    }

    /**
     * Returned from onRetainNonConfigurationInstance and read back in onCreate, where the
     * adapter's content is copied into a new adapter that is then bound to the new activity.
     */
    public static class RetainedState {
        public RuleListAdapter adapter;
        public RuleItem deletingRule;
    }

    /**
     * Any edit in the sender editor clears extractAddress, so text the user typed by hand is used
     * as is rather than cut down to its <...> part.
     */
    private class SenderTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            extractAddress = false;
        }
    }

    /**
     * Limits domain input to letters, digits, '@', '-' and '.'.
     */
    private class AddressCharFilter implements InputFilter {
        /**
         * Matched against one character at a time, so the class holds exactly one character.
         */
        private String allowedPattern = "[A-Za-z0-9\\@\\-\\.]";

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                int dend) {
            // At the first character outside the allowed set, only the inserted text before it is
            // kept. For example, pasting "ab#cd" keeps "ab".
            for (int i = 0; i < source.length(); i++) {
                if (!String.valueOf(source.charAt(i)).matches(allowedPattern)) {
                    return source.subSequence(start, i);
                }
            }
            // Returning null tells the framework to accept the inserted text unchanged.
            return null;
        }
    }
    // The ID of edit rules activity result.
    private static final int RESULT_ID_GET_RECIPIENTS_FROM_CONTACT = 0;
    // The ID of edit rules activity result.
    private static final int RESULT_ID_GET_DOMAIN_FROM_CONTACT = 1;
    // The ID of edit rules activity result.
    private static final int RESULT_ID_GET_RECIPIENTS_FROM_GROUP = 2;
    // The extra key of add rule address list to rule list activity.
    private static final String EXTRA_KEY_ADD_RULE_LIST = "extra_key_add_rule_address_list";
    // The ID of dialog.
    private static final int DIALOG_ADD_RULE_TYPE = 1;
    // The ID of dialog. This used for sender and recipient.
    private static final int DIALOG_ADD_RULE = 2;
    // The ID of dialog. This used for domain
    private static final int DIALOG_ADD_DOMAIN_RULE = 3;
    // The ID of dialog.
    private static final int DIALOG_ADD_SUBJECT_RULE = 4;
    // The ID of dialog.
    private static final int DIALOG_DELETE_ALERT = 5;
    // The ID of dialog.
    private static final int DIALOG_NON_DUPLICATE_ALERT = 6;
    // The actual rule list adapter.
    private RuleListAdapter ruleAdapter;
    // Whether the rules need reloading once the activity is started.
    private boolean pendingReload;
    // Whether a new state was delivered while stopped or not.
    private boolean pendingNotify = false;
    // Whether the activity has been started or not.
    private boolean resumed;
    // The rule that's about to be deleted from the list.
    private RuleItem deletingRule;
    // Deleting rule key.
    private final String deletingRuleKey = "DeletingRule_key";
    // The currently bound folder.
    private long folderId;
    // The type of the currently bound folder.
    private int folderType;
    // The sender or recipient editor.
    private RecipientsEditor senderEditor;
    // The domain editor.
    private RecipientsEditor domainEditor;
    // The subject editor.
    private RecipientsEditor subjectEditor;

    // Whether we should extract only the address from the text or not.
    private boolean extractAddress;
    // The recipient received from intent or saved state.
    private String sender;
    private Button addRuleButton;
    // The number of rules.
    private TextView countView;
    /**
     * Addresses passed by the launching intent; they are added as rules once the first rule query
     * has loaded.
     */
    private ArrayList<String> addressList;
    /**
     * Read by createContentView to pick the themed list background.
     */
    private boolean darkTheme;
    // When the user picks an item on the list it pops up this prompt for confirmation
    private RuleSelectListener selectionListener = new RuleSelectListener() {
        @Override
        public void onRuleSelected(RuleItem rule) {
            deletingRule = rule;
            showDialog(DIALOG_DELETE_ALERT);
        }
    };

    // An observer that reloads the rules.
    private ContentObserver ruleObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Reloading needs a started activity and an adapter; otherwise the change is
            // remembered and replayed in onStart.
            if (resumed) {
                if (ruleAdapter != null) {
                    reloadRules();
                }
            } else {
                pendingReload = true;
            }
        }
    };

    private void addRuleFromAddress(String address, int type) {
        if (extractAddress) {
            address = extractEmail(address);
        }

        AbstractRule newRule = null;
        if (TextUtils.isEmpty(address)) {
            MessageUtil.makeToast(RuleListActivity.this, R.string.add_rule_invalid,
                    Toast.LENGTH_SHORT).show();
        } else {
            if (type == 0) {
                newRule = new SenderRule(-1, 0, folderId, address);
            } else if (type == 3) {
                newRule = new RecipientRule(-1, 3, folderId, address);
            }

            if (!ruleAdapter.hasDuplicate(newRule)) {
                ruleAdapter.addRule(newRule);
            }
            if (null != senderEditor) {
                senderEditor.setText("");
            }
        }
        // Reset whatever the outcome, so the next address typed by hand starts with no extraction
        // and no preset sender.
        extractAddress = false;
        sender = null;
    }

    /**
     * Builds the domain dialog. Its editor starts as "@", the contact button fills in the domain
     * part of one picked e-mail address, and OK adds a DomainRule when isValidDomain accepts the
     * text.
     */
    private AlertDialog createDomainRuleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RuleListActivity.this);
        int res = R.string.add_domain_rule_title;
        MessageUtil.setDialogTitle(this, builder, res, ResourceManager.getThemedDrawableId("ic_dialog_edit",
                ThemeDrawables.isDarkTheme(RuleListActivity.this)));
        LayoutInflater inflater = LayoutInflater.from(RuleListActivity.this);
        View layout = inflater.inflate(R.layout.add_rule_dialog_layout, null);
        builder.setView(layout);
        domainEditor = (RecipientsEditor) layout.findViewById(R.id.sender_editor);
        MessageUtil.setImeActionForShortScreen(domainEditor);
        domainEditor.setBackgroundDrawable(ResourceManager.getDrawable("editbox_background_dialog"));
        domainEditor.setHint(ResourceManager.getText("domain_rule_hint_text"));
        // Caps input at 70 characters and filters out characters outside AddressCharFilter's set.
        domainEditor.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(70), new AddressCharFilter()
        });
        // Seeds the editor with "@" and puts the cursor after it, so the user types only the
        // domain.
        resetDomainEditor();
        ImageButton selectButton = (ImageButton) layout.findViewById(R.id.select_contacts_button);
        selectButton.setBackgroundDrawable(ThemeDrawables.getDrawable(ThemeDrawables.isDarkTheme(RuleListActivity.this),
                "btn_sendmail_address"));
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RuleListActivity.this, SelectRecipientTabsActivity.class);
                intent.putExtra("single_choice", true);
                // A single e-mail-only pick; onActivityResult copies the part from '@' onward into
                // domainEditor.
                intent.putExtra("email_only", true);
                startActivityForResult(intent, RESULT_ID_GET_DOMAIN_FROM_CONTACT);
            }
        });
        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String domain = domainEditor.getText().toString();
                if (isValidDomain(domain)) {
                    DomainRule domainRule = new DomainRule(-1, folderId, domain, folderType);
                    if (!ruleAdapter.hasDuplicate(domainRule)) {
                        ruleAdapter.addRule(domainRule);
                    }
                } else {
                    MessageUtil.makeToast(RuleListActivity.this, R.string.add_rule_invalid,
                            Toast.LENGTH_SHORT).show();
                }
                // Resets the editor on both success and failure, so the next entry starts again
                // from "@".
                resetDomainEditor();
            }
        });
        builder.setNegativeButton(R.string.alert_dialog_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetDomainEditor();
            }

        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetDomainEditor();
            }

        });
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Removing the managed dialog on dismiss makes showDialog build a new one next
                // time, which re-runs createDomainRuleDialog and rebinds domainEditor to the new
                // view.
                removeDialog(DIALOG_ADD_DOMAIN_RULE);
            }
        });

        return dialog;
    }

    private AlertDialog createAddRuleTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RuleListActivity.this);
        int resource = R.array.inbox_add_rule_items;
        // Folders of type 2 use the sentbox item list, while other folders use the inbox list. The
        // item index chosen then selects the follow-up dialog or picker in the switch below.
        if (folderType == 2) {
            resource = R.array.sentbox_add_rule_items;
        }

        builder.setIcon(ResourceManager.getThemedDrawableId("ic_dialog_menu_generic", ThemeDrawables.isDarkTheme(RuleListActivity.this)));
        builder.setTitle(R.string.edit_folder_rules_title);
        builder.setItems(resource, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        showDialog(DIALOG_ADD_RULE);
                        break;

                    case 1:
                        showDialog(DIALOG_ADD_DOMAIN_RULE);
                        break;

                    case 2:
                        showDialog(DIALOG_ADD_SUBJECT_RULE);
                        break;

                    // Opens the mail-group picker; the members come back in onActivityResult under
                    // RESULT_ID_GET_RECIPIENTS_FROM_GROUP.
                    case 3:
                        Intent intent = new Intent(RuleListActivity.this, SelectMailGroupListActivity.class);
                        startActivityForResult(intent, RESULT_ID_GET_RECIPIENTS_FROM_GROUP);
                        break;

                    default:
                        break;
                }
            }
        });
        return builder.create();
    }

    /**
     * Builds the sender or recipient dialog. For type 2 folders it is titled as a recipient rule;
     * otherwise it is titled as a sender rule.
     */
    private AlertDialog createSenderRuleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RuleListActivity.this);

        int res = folderType == 2 ? R.string.add_recipient_rule_title
                : R.string.add_sender_rule_title;
        MessageUtil.setDialogTitle(this, builder, res, ResourceManager.getThemedDrawableId("ic_dialog_edit",
                ThemeDrawables.isDarkTheme(RuleListActivity.this)));
        LayoutInflater inflater = LayoutInflater.from(RuleListActivity.this);
        View layout = inflater.inflate(R.layout.add_rule_dialog_layout, null);
        builder.setView(layout);
        senderEditor = (RecipientsEditor) layout.findViewById(R.id.sender_editor);
        MessageUtil.setImeActionForShortScreen(senderEditor);
        senderEditor.setBackgroundDrawable(ResourceManager.getDrawable("editbox_background_dialog"));
        // Only a 60-character length cap applies, so forms such as "Name <address>" can be typed
        // here, unlike in the domain editor.
        senderEditor.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(60)
        });
        senderEditor.addTextChangedListener(new SenderTextWatcher());
        // Pre-fills with the sender taken from the intent extra or the saved state.
        if (!TextUtils.isEmpty(sender)) {
            senderEditor.setText(sender);
        }

        ImageButton selectButton = (ImageButton) layout.findViewById(R.id.select_contacts_button);
        selectButton.setBackgroundDrawable(ThemeDrawables.getDrawable(ThemeDrawables.isDarkTheme(RuleListActivity.this),
                "btn_sendmail_address"));
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RuleListActivity.this, SelectRecipientTabsActivity.class);
                intent.putExtra("single_choice", false);
                // Passes the adapter's current total rule count to the picker.
                intent.putExtra("selected_recipients_num",
                        ruleAdapter.totalCount());
                startActivityForResult(intent, RESULT_ID_GET_RECIPIENTS_FROM_CONTACT);
            }
        });

        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Folder type 1 gives sender rules (type 0) and type 2 gives recipient rules (type
                // 3); for any other folder type, OK adds nothing.
                if (folderType == 1) {
                    addRuleFromAddress(senderEditor.getText().toString(), 0);
                } else if (folderType == 2) {
                    addRuleFromAddress(senderEditor.getText().toString(),
                            3);
                }
            }
        });

        builder.setNegativeButton(R.string.alert_dialog_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling clears the text and the extraction state, so nothing left over
                // carries into the next opening.
                senderEditor.setText("");
                extractAddress = false;
                sender = null;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                senderEditor.setText("");
                extractAddress = false;
                sender = null;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                removeDialog(DIALOG_ADD_RULE);
            }
        });

        return dialog;
    }

    /**
     * Builds the subject dialog: the text is capped at 20 characters, the contact button is
     * hidden, and a non-empty subject becomes a SubjectRule unless the adapter already holds it.
     */
    private AlertDialog createSubjectRuleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RuleListActivity.this);
        int res = R.string.add_subject_rule_title;
        MessageUtil.setDialogTitle(this, builder, res, ResourceManager.getThemedDrawableId("ic_dialog_edit",
                ThemeDrawables.isDarkTheme(RuleListActivity.this)));
        LayoutInflater inflater = LayoutInflater.from(RuleListActivity.this);
        View layout = inflater.inflate(R.layout.add_rule_dialog_layout, null);
        builder.setView(layout);
        subjectEditor = (RecipientsEditor) layout.findViewById(R.id.sender_editor);
        MessageUtil.setImeActionForShortScreen(subjectEditor);
        subjectEditor.setBackgroundDrawable(ResourceManager.getDrawable("editbox_background_dialog"));
        subjectEditor.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(20)
        });
        View selectButton = layout.findViewById(R.id.select_contacts_button);
        selectButton.setVisibility(View.GONE);
        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String subject = subjectEditor.getText().toString();
                if (TextUtils.isEmpty(subject)) {
                    MessageUtil.makeToast(RuleListActivity.this, R.string.add_rule_invalid,
                            Toast.LENGTH_SHORT).show();
                } else {
                    SubjectRule subjectRule = new SubjectRule(-1, 0, folderId,
                            subject);
                    if (!ruleAdapter.hasDuplicate(subjectRule)) {
                        ruleAdapter.addRule(subjectRule);
                    }
                    // The editor is cleared only after a successful add; the dialog is in any case
                    // removed and rebuilt on dismiss.
                    subjectEditor.setText("");
                }
            }
        });
        builder.setNegativeButton(R.string.alert_dialog_Cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                removeDialog(DIALOG_ADD_SUBJECT_RULE);
            }
        });

        return dialog;
    }

    /**
     * Confirms the deletion of deletingRule. The rule is removed from the adapter only, and it
     * leaves storage only when sortRule commits.
     */
    private AlertDialog createDeleteConfirmDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(RuleListActivity.this);
        alert.setIcon(ResourceManager.getDrawableId("alert_dialog_icon"));
        alert.setTitle(R.string.alert_dialog_delete_title);
        alert.setMessage(R.string.dialog_delete_rules_alert);
        alert.setPositiveButton(R.string.alert_dialog_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                ruleAdapter.removeRule(deletingRule);
            }
        });
        alert.setNegativeButton(R.string.alert_dialog_Cancel, null);
        AlertDialog dialog = alert.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleared on any dismiss, including after deleting, so onSaveInstanceState records
                // -1 when no confirmation is showing.
                deletingRule = null;
                removeDialog(DIALOG_DELETE_ALERT);
            }
        });

        return dialog;
    }

    /**
     * Built with an empty message because onPrepareDialog sets the text each time the dialog is
     * shown.
     */
    private AlertDialog createErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(RuleListActivity.this);
        alert.setIcon(ResourceManager.getThemedDrawableId("alert_dialog_icon", ThemeDrawables.isDarkTheme(RuleListActivity.this)));
        alert.setTitle(R.string.alert_dialog_title);
        alert.setMessage("");
        alert.setPositiveButton(R.string.alert_dialog_ok, null);

        return alert.create();
    }

    /**
     * Lists the addresses from index start onward that are not yet rules of the folder, each one
     * preceded by "\n\b". For example, with [a, b, c], start 1 and b already a rule, the result is
     * "\n\bc". It returns null when every remaining address is a duplicate, so no alert is shown.
     */
    private String buildUnaddedMessage(ArrayList<String> addresses, int start) {
        StringBuilder sbAddress = new StringBuilder();
        boolean hasAddress = false;
        for (int i = start; i < addresses.size(); i++) {
            String address = addresses.get(i);
            AbstractRule newRule;
            // Mirrors the rule that onActivityResult would have built: a sender rule for type 1
            // folders and a recipient rule for every other type.
            if (folderType == 1) {
                newRule = new SenderRule(-1, 0, folderId, address);
            } else {
                newRule = new RecipientRule(-1, 3, folderId, address);
            }

            if (ruleAdapter.hasDuplicate(newRule)) {
                continue;
            }

            sbAddress.append("\n\b");
            sbAddress.append(address);
            hasAddress = true;
        }
        return hasAddress ? sbAddress.toString() : null;
    }

    private String extractEmail(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        String email = data;
        int start = data.indexOf('<');
        int end = data.indexOf('>');
        if (start != -1 && end != -1) {
            email = data.substring(start + 1, end);
        }

        return email;
    }

    private boolean isValidDomain(String domain) {
        if (!TextUtils.isEmpty(domain) && domain.startsWith("@") && domain.length() > 1
                && domain.lastIndexOf("@") == 0) {
            return true;
        } else {
            return false;
        }
    }

    private void refreshAdapter() {
        // Clearing the flag first means a deferred refresh runs once, even when the adapter is
        // missing.
        pendingNotify = false;
        if (ruleAdapter != null) {
            ruleAdapter.notifyDataSetChanged();
        }
    }

    private void requestContactsAccess() {
        PermissionUtil.onContactsGranted(this);
    }

    /**
     * Called whenever the adapter reports a content change, so the add button and the "(n/20)"
     * label track the rule count.
     */
    private void refreshView() {
        updateAddButton();
        updateCountLabel();
    }


    /**
     * Asks the adapter to rebalance its rules, then drops the delete confirmation if the adapter
     * no longer reports the pending rule as being edited. Afterwards, while SecretManager reports
     * blocking, text in the sender editor whose extracted address isSecretAddress accepts is
     * replaced by that bare address.
     */
    private void reloadRules() {
        ruleAdapter.rebalanceRules();
        if ((null != deletingRule) && !ruleAdapter.isEditing(deletingRule)) {
            removeDialog(DIALOG_DELETE_ALERT);
        }

        if (SecretManager.isSecretBlocked()) {
            if (null != senderEditor && !TextUtils.isEmpty(senderEditor.getText())) {
                String sender = extractEmail(senderEditor.getText().toString());
                if (SecretManager.isSecretAddress(sender)) {
                    senderEditor.setText(sender);
                }
            }
        }
    }

    private void resetDomainEditor() {
        domainEditor.setText("@");
        domainEditor.setSelection(1);
    }

    /**
     * Looks up the rule whose getPosition matches the value that onSaveInstanceState stored. A
     * stored -1 means no confirmation was pending; if no rule matches, deletingRule keeps its
     * current value.
     */
    private void restoreDeletingRule(Bundle state) {
        long deletingId = state.getLong(deletingRuleKey, -1);
        if (-1L != deletingId) {
            for (int index = 0; index < ruleAdapter.getCount(); index++) {
                RuleItem rule = (RuleItem) ruleAdapter.getItem(index);
                if (deletingId == rule.getPosition()) {
                    deletingRule = rule;
                    break;
                }
            }
        } else {
            deletingRule = null;
        }
    }

    private void queryRules() {
        // Token 0 is the one onQueryComplete handles, and the selection limits the rows to the
        // bound folder.
        new RuleQueryHandler(getContentResolver()).startQuery(0, null, MailContract.Rules.contentUri,
                RuleManager.RULE_PROJECTION, "ruler_folderId = " + folderId, null, null);
    }

    private void updateAddButton() {
        // The add button stays enabled only while the adapter reports room for another rule.
        boolean isEnabled = ruleAdapter.hasRoom();
        addRuleButton.setEnabled(isEnabled);
    }

    private void updateCountLabel() {
        // Blanks the label while blocking is on and the adapter's total exceeds the rows it lists.
        // For example, a total of 5 with 3 listed shows nothing, whereas 3 of 3 shows "(3/20)".
        if (SecretManager.isSecretBlocked()
                && ruleAdapter.totalCount() > ruleAdapter.getCount()) {
            countView.setText("");
        } else {
            countView.setText("(" + ruleAdapter.totalCount() + "/20)");
        }
    }

    @Override
    protected void onHomeSelected() {
        finish();
    }

    @Override
    protected void applyDividerColor() {
        // Themes the bottom toolbar. The cancel and OK button backgrounds are changed only when
        // the "btn_tool_bar_background" drawable resolves.
        LinearLayout container = (LinearLayout) findViewById(R.id.edit_rule_toolbar);
        container.setBackgroundDrawable(ResourceManager
                .getThemedDrawable("toolbar_background", ThemeDrawables.isDarkTheme(RuleListActivity.this)));

        Drawable drawable = ResourceManager.getDrawable("btn_tool_bar_background");
        if (null != drawable) {
            Button cancel = (Button) container.findViewById(R.id.btn_cancel);
            Button ok = (Button) container.findViewById(R.id.btn_ok);

            cancel.setBackgroundDrawable(drawable);
            ok.setBackgroundDrawable(ResourceManager.getDrawable("btn_tool_bar_background"));
        }
    }

    @Override
    protected void setupListView() {
    }

    /**
     * It pops up a dialog prompt for adding a new rule
     *
     * @param v The "add" button.
     */
    public void addRule(View v) {
        showDialog(DIALOG_ADD_RULE_TYPE);
    }

    /**
     * It finishes the activity without operations.
     *
     * @param v The "cancel" button.
     */
    public void cancelChanged(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.edit_folder_rules_title);
    }

    @Override
    public void onContactCacheInvalidated() {
        // While stopped, the refresh is deferred through pendingNotify and done in onStart.
        if (resumed) {
            refreshAdapter();
        } else {
            pendingNotify = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clears the record of the last started picker before the result is handled.
        clearLastStartIntent();
        // Only successful results that carry data are handled; anything else is ignored here,
        // including the default forwarding to the superclass.
        if (data != null && Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case RESULT_ID_GET_RECIPIENTS_FROM_CONTACT: {
                    ArrayList<String> recipientsList = data
                            .getStringArrayListExtra("recipient_info");
                    if (recipientsList == null || recipientsList.size() <= 0) {
                        break;
                    }
                    // Dismisses and discards the sender dialog, since the picked contacts are
                    // added directly as rules.
                    removeDialog(DIALOG_ADD_RULE);

                    for (String recipient : recipientsList) {
                        // Each picked entry is resolved to an address through ContactCache.
                        // extractAddress is set again on every pass because addRuleFromAddress
                        // clears it after each call.
                        String address = ContactCache.get(recipient, true).getAddress();
                        extractAddress = true;
                        if (folderType == 1) {
                            addRuleFromAddress(address, 0);
                        } else if (folderType == 2) {
                            addRuleFromAddress(address, 3);
                        }
                    }
                }
                    break;

                case RESULT_ID_GET_DOMAIN_FROM_CONTACT: {
                    ArrayList<String> addressList = data
                            .getStringArrayListExtra("recipient_info");
                    if (addressList != null && 1 == addressList.size()) {
                        String address = addressList.get(0);
                        if (AddressUtil.isEmailAddress(address)) {
                            domainEditor.setText("");
                            String domain = address.substring(address.indexOf("@"));
                            domainEditor.setText(domain);
                        } else {
                            MessageUtil.makeToast(this, R.string.add_domain_rule_invalid,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                    break;

                case RESULT_ID_GET_RECIPIENTS_FROM_GROUP: {
                    ArrayList<String> currentList = data
                            .getStringArrayListExtra("extra_mail_group_members");
                    // Group member addresses are taken as they are, without bracket extraction.
                    extractAddress = false;
                    if (currentList != null && currentList.size() > 0) {
                        int i;
                        for (i = 0; i < currentList.size(); i++) {
                            // Stops at 20 rules, the same limit the count label shows. At that
                            // point i holds the index of the first member not added.
                            if (ruleAdapter.totalCount() >= 20) {
                                break;
                            }

                            String address = currentList.get(i);
                            if (folderType == 1) {
                                addRuleFromAddress(address, 0);
                            } else {
                                addRuleFromAddress(address, 3);
                            }
                        }

                        // True only when the loop stopped at the limit; the members left over that
                        // are not duplicates are then reported in the alert.
                        if (i < currentList.size()) {
                            String unaddedMessage = buildUnaddedMessage(currentList, i);
                            if (unaddedMessage != null) {
                                Bundle arg = new Bundle();
                                arg.putString("extra_key_unadded_address_message", unaddedMessage);
                                showDialog(DIALOG_NON_DUPLICATE_ALERT, arg);
                            }
                        }
                    }
                }
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Both the folder id and its type come from the intent. Everything that builds a rule
        // relies on folderType being 1 or 2.
        folderId = intent.getLongExtra("folder_id", -1L);
        folderType = FolderCache.getFolderType(this, folderId);
        // The saved state takes precedence over the intent, so a sender typed before a restart is
        // kept.
        sender = savedInstanceState == null ? intent.getStringExtra("sender") : savedInstanceState
                .getString("sender");
        addressList = intent.getStringArrayListExtra(EXTRA_KEY_ADD_RULE_LIST);

        darkTheme = ThemeDrawables.isDarkTheme(RuleListActivity.this);

        String title = getResources().getString(R.string.edit_folder_rules_title);
        setTitleText(title);
        LinearLayout container = (LinearLayout) findViewById(R.id.add_rule_bar);
        container.setBackgroundDrawable(ResourceManager.getDrawable("toolbar_background"));
        addRuleButton = (Button) findViewById(R.id.add_rule);
        addRuleButton.setBackgroundDrawable(ResourceManager.getDrawable("btn_add_conditions"));
        // Initialize the list, reusing the adapter when necessary...
        Object retained = getLastNonConfigurationInstance();
        ruleAdapter = new RuleListAdapter(this);
        if (null == retained) {
            if (null == savedInstanceState) {
                queryRules();
            } else {
                ruleAdapter.restoreState(savedInstanceState);
                restoreDeletingRule(savedInstanceState);
                refreshView();
                pendingReload = true;
            }
        } else {
            RetainedState prevState = (RetainedState) retained;
            ruleAdapter.copyFrom(prevState.adapter);
            ruleAdapter.setContext(this);
            deletingRule = prevState.deletingRule;
            refreshView();
            pendingReload = true;
        }
        // Update the views...
        ruleAdapter.setContentListener(new RuleContentListener());
        ruleAdapter.setDeleteListener(selectionListener);
        setListAdapter(ruleAdapter);

        // Reload the rules whenever the observed content changes.
        getContentResolver().registerContentObserver(SecretNotificationProvider.secretContactsUri, false,
                ruleObserver);
        AddressUtil.addListener(this);
        ContactCache.registerListener(this);
        // The permission is requested only on the first creation, not after a restart. Request
        // code 1 matches the check in onRequestPermissionsResult.
        if (!PermissionUtil.hasPermission(this, Manifest.permission.READ_CONTACTS)
                && null == savedInstanceState) {
            PermissionUtil.requestPermission(this, Manifest.permission.READ_CONTACTS,
                    1);
        }
    }

    /**
     * Maps each dialog id to its builder; unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle arg) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_ADD_RULE_TYPE:
                dialog = createAddRuleTypeDialog();
                break;

            case DIALOG_ADD_RULE:
                dialog = createSenderRuleDialog();
                break;

            case DIALOG_ADD_DOMAIN_RULE:
                dialog = createDomainRuleDialog();
                break;

            case DIALOG_ADD_SUBJECT_RULE:
                dialog = createSubjectRuleDialog();
                break;

            case DIALOG_DELETE_ALERT:
                dialog = createDeleteConfirmDialog();
                break;

            case DIALOG_NON_DUPLICATE_ALERT:
                dialog = createErrorDialog();
                break;

            default:
                dialog = super.onCreateDialog(id, arg);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Detaches the adapter from this activity, because the adapter can be handed to the next
        // instance through RetainedState, whose onCreate sets a new context.
        setListAdapter(null);
        ruleAdapter.setContentListener(null);
        ruleAdapter.setDeleteListener(null);
        ruleAdapter.setContext(null);
        AddressUtil.removeListener(this);
        ContactCache.unregisterListener(this);
        getContentResolver().unregisterContentObserver(ruleObserver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the last request code is 0, 1 or 2 (the values of the three picker request
        // constants), relaunchLastIntent is called.
        int state = getRequestCode();
        if (state == 0 || state == 1
                || state == 2) {
            relaunchLastIntent();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle arg) {
        // Runs on every showDialog. The three editing dialogs are adjusted for multi-window, and
        // the duplicate alert gets its text here because that dialog is not removed between
        // showings.
        switch (id) {
            case DIALOG_ADD_RULE:
            case DIALOG_ADD_DOMAIN_RULE:
            case DIALOG_ADD_SUBJECT_RULE:
                MessageUtil.adjustDialogForMultiWindow(this, dialog);
                break;
            case DIALOG_NON_DUPLICATE_ALERT:
                String unaddedMessage = arg.getString("extra_key_unadded_address_message");
                // The sender-rule wording is used for type 1 folders and the recipient-rule
                // wording otherwise. The address list from buildUnaddedMessage is appended to it.
                String message = (folderType == 1 ? getString(R.string.unadded_group_addresses_sender_rule_message)
                        : getString(R.string.unadded_group_addresses_recipient_rule_message));
                message = message + unaddedMessage;
                ((AlertDialog) dialog).setMessage(message);
                break;
            default:
                break;
        }
        super.onPrepareDialog(id, dialog, arg);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 1 is the READ_CONTACTS request made in onCreate. A grant refreshes the contact
        // cache and contact observers, while a denial only shows a toast.
        if (requestCode == 1) {
            if (PermissionUtil.isAllGranted(grantResults)) {
                ContactCache.refresh(this);
                DecoreMailApp.registerContactObservers();
                requestContactsAccess();
            } else {
                PermissionUtil.makePermissionToast(this, Manifest.permission.READ_CONTACTS,
                        PermissionUtil.PermissionKey.READ_CONTACTS).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the live adapter and the pending deletion to the next instance, which reads them
        // in onCreate.
        RetainedState state = new RetainedState();
        state.adapter = ruleAdapter;
        state.deletingRule = deletingRule;
        return state;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        ruleAdapter.saveState(outState);
        // Save the index of the rule about to be deleted, if known...
        long pos = -1;
        if (null != deletingRule) {
            pos = deletingRule.getPosition();
        }
        outState.putLong(deletingRuleKey, pos);
        outState.putString("sender", sender);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // Mark the started state...
        super.onStart();
        // The flag is set before the pending work so that the callbacks below see a started
        // activity.
        resumed = true;
        AddressUtil.refreshLocalNumber(this);
        requestContactsAccess();
        // Check whether an update was pending while the activity was stopped...
        if (pendingNotify) {
            refreshAdapter();
        }
        // The flag is cleared before reloading, so a change arriving during the reload is not
        // lost.
        if (pendingReload) {
            pendingReload = false;
            reloadRules();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From now on, observer and listener callbacks only record pending work.
        resumed = false;
    }

    @Override
    public void onLocalNumberChanged() {
        // Same deferral as onContactCacheInvalidated: refresh now if started, otherwise on the next
        // onStart.
        if (resumed) {
            refreshAdapter();
        } else {
            pendingNotify = true;
        }
    }

    @Override
    protected View createContentView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View content = inflater.inflate(R.layout.edit_rule_activity_layout, null);
        // The list background is themed with the darkTheme value captured in onCreate and left
        // unchanged when the drawable does not resolve.
        Drawable listBackground = ResourceManager.getThemedDrawable("list_background", darkTheme);
        if (null != listBackground) {
            content.setBackgroundDrawable(listBackground);
        }
        return content;
    }

    /**
     * It commits the changes and finishes the activity.
     *
     * @param v The "save" button.
     */
    public void sortRule(View v) {
        // Despite its name, this commits the adapter's pending additions and deletions, then
        // returns the folder id with RESULT_OK.
        ruleAdapter.commitChanges();
        Intent intent = new Intent();
        intent.putExtra("folder_id", folderId);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void setupTitle() {
        super.setupTitle();
        ActionBar bar = getActionBar();
        // A right-aligned custom action bar view that updateCountLabel fills with "(n/20)".
        countView = new TextView(this);
        int shadowColor = ResourceManager.getThemedColor("titlebar_text_shadow_color",
                ThemeDrawables.isDarkTheme(RuleListActivity.this));
        countView.setShadowLayer(2.75f, 0, 0, shadowColor);
        countView.setTextColor(ResourceManager.getColor("titlebar_text_color"));
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(width, height);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

        bar.setCustomView(countView, params);
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    /**
     * Adapter content changes refresh the add button and the count label.
     */
    private final class RuleContentListener implements RuleListAdapter.ContentChangeListener {
        @Override
        public void onContentChanged() {
            refreshView();
        }
    }

    private final class RuleQueryHandler extends AsyncQueryHandler {
        public RuleQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (token == 0) {
                try {
                    // Loads the folder's rules, then adds the intent's addresses while the adapter
                    // has room. At the first address that does not fit, one warning toast is shown
                    // and the rest are skipped.
                    ruleAdapter.loadFromCursor(cursor);
                    if (addressList != null) {
                        for (int index = 0; index < addressList.size(); index++) {
                            if (ruleAdapter.hasRoom()) {
                                if (folderType == 1) {
                                    addRuleFromAddress(addressList.get(index), 0);
                                } else if (folderType == 2) {
                                    addRuleFromAddress(addressList.get(index),
                                            3);
                                }
                            } else {
                                MessageUtil.makeToast(RuleListActivity.this,
                                        R.string.add_rule_limit_over_warning, Toast.LENGTH_LONG)
                                        .show();
                                break;
                            }
                        }
                    }
                } finally {
                    // The cursor is closed even if loading or adding throws.
                    if (null != cursor) {
                        cursor.close();
                    }
                }
            }
        }
    }
}
