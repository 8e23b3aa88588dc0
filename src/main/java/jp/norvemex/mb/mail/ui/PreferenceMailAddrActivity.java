/*
 * Shows the local mail address and phone number, lets the user copy either one to the clipboard,
 * and opens a URL from resources for changing the address. The phone number comes from
 * AddressUtil's cached local number when there is one; that number is saved to profile settings
 * and is only offered for copying. Otherwise the stored preference is shown and can be edited in
 * an input dialog. The activity registers as an AddressUtil listener in onCreate and unregisters
 * in onDestroy, and each change notice reloads the number and its summary.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;

import mail.util.AddressUtil;
import mail.util.MessageUtil;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.preference.CustomPreference;

/**
 * This activity shows the local mail address and phone number preferences.
 */
public class PreferenceMailAddrActivity extends PreferenceBaseActivity implements AddressUtil.LocalNumberListener {
    /**
     * Editor of the phone number dialog; it is kept as a field so onPrepareDialog can refill it,
     * and it is set only once that dialog has been built.
     */
    private EditText addressEditText;
    /**
     * The number currently shown; null when neither the cache nor the preference holds one.
     */
    private String phoneNumber;
    private Preference phonePreference;
    /**
     * Null when no address is stored, in which case tapping the entry opens nothing.
     */
    private String mailAddress;
    /**
     * True when the number came from AddressUtil's cache; it decides between the edit dialog and
     * the copy-only dialog.
     */
    private boolean hasDevicePhoneNumber;

    private static final int DIALOG_EDIT_PHONENUMBER = 0;
    private static final int DIALOG_CHECK_PHONENUMBER = 1;
    private static final int DIALOG_CHECK_MAIL_ADDRESS = 2;

    private static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(text);
    }

    private AlertDialog createCopyMailAddressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        MessageUtil.setDialogTitle(this, builder, R.string.pref_title_mail_address, ResourceManager.getDrawableId("ic_dialog_menu_generic", isSimpleMode()));
        // Every item copies the address, because which is ignored.
        builder.setItems(R.array.pref_copy_as_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                copyToClipboard(getApplicationContext(), mailAddress);
            }
        });
        return builder.create();
    }

    private AlertDialog createCopyPhoneNumberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        MessageUtil.setDialogTitle(this, builder, R.string.pref_mail_address_phone_number, ResourceManager.getDrawableId("ic_dialog_menu_generic", isSimpleMode()));
        builder.setItems(R.array.pref_copy_as_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The number is read at click time, so a value edited or reloaded since the dialog
                // was built is what gets copied.
                copyToClipboard(getApplicationContext(), phoneNumber);
            }
        });
        return builder.create();
    }

    private AlertDialog createEditPhoneNumberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        MessageUtil.setDialogTitle(this, builder, R.string.pref_mail_address_phone_number_dialog_title, ResourceManager.getDrawableId("ic_dialog_edit", simpleMode));
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.input_dialog_layout, null);
        addressEditText = (EditText) layout.findViewById(R.id.input_dialog_editor);
        MessageUtil.setImeActionForShortScreen(addressEditText);
        addressEditText.setBackgroundDrawable(ResourceManager.getDrawable("editbox_background_dialog"));
        addressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true, consuming the action, unless the field's IME option is DONE; with
                // DONE the default handling runs.
                return EditorInfo.IME_ACTION_DONE != addressEditText.getImeOptions();
            }
        });
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimmed input is saved as it is, including an empty string; for example " 123 "
                // is saved and shown as "123".
                String inputNumber = addressEditText.getText().toString().trim();
                ProfileSettingManager.getInstance(PreferenceMailAddrActivity.this)
                        .setLocalPhoneNumber(inputNumber);
                phonePreference.setSummary(inputNumber);
                phoneNumber = inputNumber;
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        return builder.create();
    }

    private void loadPhoneNumber() {
        phoneNumber = AddressUtil.getCachedLocalNumber(this);
        // A null or empty cached number falls back to the stored preference and leaves the number
        // editable.
        if (TextUtils.isEmpty(phoneNumber)) {
            hasDevicePhoneNumber = false;
            phoneNumber = PreferenceManager.getDefaultSharedPreferences(this).getString(
                    "pref_key_local_phone_number", null);
        } else {
            hasDevicePhoneNumber = true;
            // A device number overwrites whatever was stored, so profile settings follow the
            // device.
            ProfileSettingManager.getInstance(this).setLocalPhoneNumber(phoneNumber);
        }
        // Show the default text when no number is known
        if (phoneNumber != null) {
            phonePreference.setSummary(phoneNumber);
        } else {
            phonePreference.setSummary(getResources().getString(R.string.pref_mail_address_phone_number_default_value));
        }
        // The built edit dialog is dropped once a device number exists, so it is not reused.
        if (hasDevicePhoneNumber) {
            removeDialog(DIALOG_EDIT_PHONENUMBER);
        }
    }

    /**
     * Hides the test server setting preferences.
     */
    private void removeTestServerPreferences() {
        Preference pref1 = findPreference("pref_key_test_server_setting");
        Preference pref2 = findPreference("pref_key_test_wifi_auth_server_setting");
        PreferenceGroup pg = getPreferenceScreen();
        // Either entry may be missing from the screen, so each is removed only if it was found.
        if (pref1 != null) {
            pg.removePreference(pref1);
        }
        if (pref2 != null) {
            pg.removePreference(pref2);
        }
    }

    @Override
    protected void loadPreferenceValues() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mailAddress = sp.getString("pref_key_local_mail_address", null);
        Preference pref = findPreference("pref_key_local_mail_address");
        // Falls back to a help message when no address is stored.
        pref.setSummary(mailAddress == null ? ResourceManager.getString("pref_mail_address_help_message") : mailAddress);
        loadPhoneNumber();
    }

    @Override
    protected void setupPreferences() {
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.preference_mail_addr);
        MessageUtil.applyToPreferences(getPreferenceScreen(), simpleMode);
        CustomPreference cp = (CustomPreference) findPreference("pref_key_change_mail_address");
        cp.setTitle(ResourceManager.getString("change_mail_address_and_spam_filter"));
        cp.setSummary(ResourceManager.getString("pref_summary_change_mail_address"));
        phonePreference = findPreference("pref_key_local_phone_number");
        removeTestServerPreferences();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Simple mode is taken from the launching intent and defaults to false.
        simpleMode = intent.getBooleanExtra("extra_key_is_simple_mode", false);
        // Paired with removeListener in onDestroy; each notice calls onLocalNumberChanged.
        AddressUtil.addListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_EDIT_PHONENUMBER:
                return createEditPhoneNumberDialog();
            case DIALOG_CHECK_PHONENUMBER:
                return createCopyPhoneNumberDialog();
            case DIALOG_CHECK_MAIL_ADDRESS:
                return createCopyMailAddressDialog();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        AddressUtil.removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        if ("pref_key_local_phone_number".equals(key)) {
            // Without a device number the user edits the number; with one, it can only be copied.
            if (!hasDevicePhoneNumber) {
                showDialogSafely(DIALOG_EDIT_PHONENUMBER);
            } else {
                showDialogSafely(DIALOG_CHECK_PHONENUMBER);
            }
            // Returning true marks these clicks as handled, so the base class does not see them.
            return true;
        } else if ("pref_key_local_mail_address".equals(key)) {
            // No dialog opens when no address is stored, but the click is still consumed.
            if (mailAddress != null) {
                showDialogSafely(DIALOG_CHECK_MAIL_ADDRESS);
            }
            return true;
        } else if ("pref_key_change_mail_address".equals(key)) {
            // The address-change page URL is read from resources and opened with ACTION_VIEW.
            Uri uri = Uri.parse(ResourceManager.getString("pref_mail_address_url"));
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri), true);
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_EDIT_PHONENUMBER:
                MessageUtil.adjustDialogForMultiWindow(this, dialog);
                // Refreshed on every showing from the current number, which can be unset.
                addressEditText.setText(phoneNumber);
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onLocalNumberChanged() {
        // Reloads the number, its summary and whether editing is allowed.
        loadPhoneNumber();
    }

    @Override
    protected void setActionBarTitle() {
        actionBar.setTitle(getString(R.string.pref_number_address));
    }
}
