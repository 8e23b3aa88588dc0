/*
 * Edits one contact's individual notification settings (ringtone, vibration pattern and lamp
 * color) and keeps them in rows of the IndividualRingtone provider keyed by contact_id. A single
 * AsyncQueryHandler loads the contact's display name for the title and the stored row for the
 * preferences, and its result callback fills the fields that updateSummaries shows. Each change
 * from a list listener or the ringtone picker is written at once through saveRingtoneValues, and
 * the cancel item deletes the row after confirmation. Content observers on the secret-notification
 * settings and on the contacts table either finish the screen or reload the name; while the
 * activity is not started they only set flags that onStart consumes.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.preference.LampColorListPreference;
import jp.norvemex.mb.mail.preference.VibrateListPreference;
import jp.norvemex.mb.mail.provider.MailContract.IndividualRingtone;
import jp.norvemex.mb.mail.provider.SecretNotificationProvider;
import jp.norvemex.mb.mail.transaction.MessagingNotification;
import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import app.device.SecretManager;
import mail.util.LogUtil;
import mail.util.MessageUtil;
import mail.util.PermissionUtil;

public class PreferenceIndividualRingtoneSetting extends PreferenceBaseActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * 着信音変更後に戻ってきたときの不必要な処理を抑制
     */
    private boolean resumeRefresh = true;

    /**
     * Display name from the QUERY_CONTACT_NAME result; it becomes the action bar title only when
     * non-empty.
     */
    private String contactName;

    /**
     * Used both as a value and as an index into lampColorPreference's entries in updateSummaries,
     * so it must stay inside that array's range.
     */
    private int lampColor;

    /**
     * Same dual role as lampColor, indexing vibratePatternPreference's entries.
     */
    private int vibratePattern;

    /**
     * Ringtone as a URI string; it is set to an empty string when the picker returns no URI.
     */
    private String ringtoneUri;

    private ContentResolver contentResolver;

    /**
     * Runs both asynchronous queries; onCreate creates it before super.onCreate, and
     * queryContactName and queryIndividualRingtone need it to exist.
     */
    private AsyncQueryHandler queryHandler;

    private RingtonePreference ringtonePreference;

    private ListPreference vibratePatternPreference;

    private ListPreference lampColorPreference;

    /**
     * Enabled whenever a row for this contact is known to exist (after a load that found one or a
     * successful save) and disabled otherwise.
     */
    private Preference cancelPreference;

    /**
     * Supplies the fallback ringtone in loadSettings when the contact has no row.
     */
    private ProfileSettingManager defaultSettings;

    /**
     * デフォルトのSharedPreferences
     */
    private SharedPreferences preferences;

    /**
     * シークレット設定の変化監視
     */
    private ContentObserver settingsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Acts only while the base class's started flag is set; otherwise the check is
            // deferred to onStart through pendingContactCheck.
            if (PreferenceIndividualRingtoneSetting.this.started) {
                /**
                 * シークレット設定を確認
                 */
                if (SecretManager.isSecretBlocked() &&
                        SecretManager.isSecretContactId(PreferenceIndividualRingtoneSetting.this.contactId)) {
                    finish();
                }
            } else {
                PreferenceIndividualRingtoneSetting.this.pendingContactCheck = true;
            }
        }
    };

    /**
     * 連絡先データの変化監視
     */
    private ContentObserver contactObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // While started, any contacts change re-reads the name, which can also finish the
            // screen if the contact is gone or now secret; otherwise onStart handles it.
            if (PreferenceIndividualRingtoneSetting.this.started) {
                PreferenceIndividualRingtoneSetting.this.queryContactName();
            } else {
                PreferenceIndividualRingtoneSetting.this.pendingContactReload = true;
            }
        }
    };

    /**
     * Taken from the "contact_id" extra, -1 when absent; every query, update, insert and delete
     * filters on it.
     */
    private long contactId;

    private boolean pendingContactCheck;

    /**
     * Set by contactObserver while not started; onStart re-queries the name when it is true.
     */
    private boolean pendingContactReload;

    /**
     * The title is not set here; the contact-name query is started and onQueryComplete sets the
     * title when the cursor returns.
     */
    @Override
    protected void setActionBarTitle() {
        // タイトルは連絡先名の取得完了後に設定する
        queryContactName();
    }

    @Override
    protected void setupPreferences() {
        // Clearing the screen first keeps a repeated call from adding a second copy of the
        // preferences from the XML.
        this.setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.preference_individual_ringtone);

        // The casts below and in the listeners require the XML to declare these keys with
        // VibrateListPreference and LampColorListPreference; any other type throws
        // ClassCastException.
        this.vibratePatternPreference = (ListPreference) this
                .findPreference("pref_individual_vibrate_patterns");
        this.ringtonePreference = (RingtonePreference) this
                .findPreference("pref_individual_ringtone");
        this.lampColorPreference = (ListPreference) this
                .findPreference("pref_individual_lamp_color");
        this.cancelPreference = this.findPreference("pref_cancel_individual_ringtone");

        /**
         *  Vibration patterns change listener
         */
        ((VibrateListPreference) this.vibratePatternPreference)
                .setListener(new ValueChangeListener() {

                    @Override
                    public void onValueChanged(int newPattern) {
                        // The field is updated before saving so that the insert path in
                        // saveRingtoneValues, which rewrites vibration from this field, stores the
                        // new pattern.
                        PreferenceIndividualRingtoneSetting.this.vibratePattern = newPattern;
                        ContentValues values = new ContentValues(1);
                        values.put("vibration",
                                PreferenceIndividualRingtoneSetting.this.vibratePattern);
                        PreferenceIndividualRingtoneSetting.this.saveRingtoneValues(values);
                    }
                });

        /**
         * Lamp color change listener
         */
        ((LampColorListPreference) this.lampColorPreference)
                .setColorListener(new ValueChangeListener() {

                    @Override
                    public void onValueChanged(int newColor) {
                        // Same ordering as the vibration listener: the field must hold the new
                        // color before saveRingtoneValues may copy it into an insert.
                        PreferenceIndividualRingtoneSetting.this.lampColor = newColor;
                        ContentValues values = new ContentValues(1);
                        values.put("lamp",
                                PreferenceIndividualRingtoneSetting.this.lampColor);
                        PreferenceIndividualRingtoneSetting.this.saveRingtoneValues(values);
                    }
                });
    }

    /**
     * Values arrive asynchronously from queryIndividualRingtone, so nothing is loaded
     * synchronously.
     */
    @Override
    protected void loadPreferenceValues() {
        // Do nothing.
    }

    /**
     * Save settings to the DataBase
     */
    /*package*/ void saveRingtoneValues(ContentValues values) {

        // Branches on MessageUtil.isContactPresent for this contact: true updates only the given
        // columns of rows matching contact_id and counts success as at least one changed row;
        // false inserts a full row.
        boolean doSuccess;

        // If the current contact is already in DB, update. Otherwise insert.
        if (MessageUtil.isContactPresent(this, this.contactId)) {
            // Save ringtone settings to DataBase
            doSuccess = this.contentResolver.update(
                    IndividualRingtone.contentUri, values,
                    "contact_id = ?",
                    new String[] {
                            String.valueOf(this.contactId)
                    }) > 0;
        } else {
            // The insert needs every column, so the current fields fill in the rest; for example a
            // lamp change to 3 with no row inserts contact_id, ringtoneUri, vibratePattern and
            // lamp 3.
            values.put("contact_id", this.contactId);
            values.put("ringtone", this.ringtoneUri);
            values.put("vibration", this.vibratePattern);
            values.put("lamp", this.lampColor);

            Uri saved = this.contentResolver.insert(IndividualRingtone.contentUri, values);
            doSuccess = (saved != null);
        }

        // The activity result always reflects the last save: OK with the cancel item enabled, or
        // CANCELED with it disabled.
        if (doSuccess) {
            // After Saving, enable cancel button and send result ok to the target Activity
            this.cancelPreference.setEnabled(true);
            this.setResult(RESULT_OK);
        } else {
            this.cancelPreference.setEnabled(false);
            this.setResult(RESULT_CANCELED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs before the result code is checked, so it happens for every returning request,
        // cancelled ones included.
        resetPendingState();
        if (resultCode != RESULT_OK) {
            return;
        }

        // Request codes of 100 and above are handled as ringtone picker results; lower codes go to
        // the base class.
        if (requestCode >= 100) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            this.ringtoneUri = (uri != null ? uri.toString() : "");

            // Save the ringtone to ringtone preference
            SharedPreferences.Editor editor = this.ringtonePreference
                    .getSharedPreferences().edit();
            // commit writes synchronously, so the preference holds the new URI before the database
            // save and the following resume.
            editor.putString(this.ringtonePreference.getKey(), this.ringtoneUri);
            editor.commit();

            ContentValues values = new ContentValues(1);
            values.put("ringtone", this.ringtoneUri);
            this.saveRingtoneValues(values);

            // onActivityResult runs before onResume, so this makes the next onResume skip
            // refreshAllRingtoneChannels once and then reset the flag.
            this.resumeRefresh = false;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        // finish does not return from onCreate; the remaining setup still runs, so the observers
        // registered below also exist for onDestroy to unregister.
        if (!MessageUtil.isAndroid13OrLater() &&
                !PermissionUtil.hasPermission(
                        getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            MessageUtil.makeToast(
                    getApplicationContext(), R.string.toast_no_storage_permission, Toast.LENGTH_LONG)
                    .show();
            finish();
        }

        this.contentResolver = getContentResolver();
        this.defaultSettings = new ProfileSettingManager(this);
        this.preferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        Intent intent = this.getIntent();
        this.contactId = intent.getLongExtra("contact_id", -1L);

        // Registration goes through PermissionUtil with READ_CONTACTS, and the contact observer is
        // registered before the query handler exists.
        registerContactObserver();
        this.queryHandler = new ContactQueryHandler(this.contentResolver);

        registerObservers();

        // Called last, so overridden hooks that run during the base creation find the resolver,
        // settings, contact id and query handler already set.
        super.onCreate(saveInstanceState);
    }

    /**
     * Create a pop-up dialog to ask if user wants to cancel this setting
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 0 is the cancel confirmation opened from onPreferenceTreeClick; the yes button
        // deletes the row and no only dismisses.
        switch (id) {
            case 0:
                return new AlertDialog.Builder(this)
                        .setIcon(ResourceManager.getDrawableId("alert_dialog_icon", isSimpleMode()))
                        .setTitle(R.string.confirm)
                        .setMessage(R.string.confirm_to_cancel_individual_ringtone)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteIndividualRingtone();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregisterContentObserver removes settingsObserver from both URIs it was registered on,
        // so one call covers both.
        unregisterContactObserver();
        unregisterObservers();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Restart the activity when a different contact is requested.
        long newContactId = intent.getLongExtra("contact_id", -1L);
        // A different contact id finishes this instance and starts a fresh one with the new
        // extras; the same id keeps the current screen unchanged.
        if (newContactId != this.contactId) {
            this.finish();
            Intent newIntent = new Intent(this.getApplicationContext(), this.getClass())
                    .putExtras(intent.getExtras());
            this.startActivity(newIntent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration at the end of onResume, so summary updates are only received
        // while resumed.
        this.getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceTreeClick(
            PreferenceScreen preferenceScreen, Preference preference) {

        // The cancel item only opens dialog 0; the click is still passed to the base class
        // afterwards.
        if ("pref_cancel_individual_ringtone".equals(preference.getKey())) {
            this.showDialog(0);
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * 着信音変更後に戻ってきたときの不必要な処理を抑制
     */
    @Override
    public void onResume() {
        // 現在の着信音で復帰する場合はリフレッシュ
        if (this.resumeRefresh) {
            MessagingNotification.refreshAllRingtoneChannels(getApplicationContext());
        } else {
            // ResumeRefreshフラグを初期化
            this.resumeRefresh = true;
        }

        // The refresh decision above is made before super.onResume, so it uses the flag as left by
        // onActivityResult.
        super.onResume();

        // Same storage permission check as onCreate; the row query below is still started even
        // when finish was called.
        if (!MessageUtil.isAndroid13OrLater() &&
                !PermissionUtil.hasPermission(
                        getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            MessageUtil.makeToast(
                    getApplicationContext(), R.string.toast_no_storage_permission, Toast.LENGTH_LONG)
                    .show();
            finish();
        }
        // Query database for data of this contact.
        queryIndividualRingtone();

        this.getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Listener for shared prefs change, sets the new summary.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the vibration and lamp keys update a summary, from the entry of the list's current
        // value; the ringtone summary is set only in updateSummaries.
        LogUtil.traceOut("==PreferenceIndividualRingtoneSetting==", "onSharedPreferenceChanged");
        ListPreference pref = null;
        if (TextUtils.isEmpty(key)) {
            LogUtil.debug("==PreferenceIndividualRingtoneSetting==", "key is empty.");
        } else if (key.equals("pref_individual_vibrate_patterns")) {
            pref = this.vibratePatternPreference;
            pref.setSummary(pref.getEntry());
        } else if ("pref_individual_lamp_color".equals(key)) {
            pref = this.lampColorPreference;
            pref.setSummary(pref.getEntry());
        }
        LogUtil.traceIn("==PreferenceIndividualRingtoneSetting==", "onSharedPreferenceChanged");
    }

    @Override
    protected void onStart() {
        // Without READ_CONTACTS the screen closes before either pending flag is looked at.
        super.onStart();

        // シークレット設定で復帰させない連絡先のチェックを行う
        if (!PermissionUtil.hasPermission(this, "android.permission.READ_CONTACTS")) {
            this.finish();
            return;
        }
        // The flag is cleared before checking, so a secret change seen while stopped is checked
        // once on the next start.
        if (this.pendingContactCheck) {
            this.pendingContactCheck = false;

            if (SecretManager.isSecretBlocked() &&
                    SecretManager.isSecretContactId(this.contactId)) {
                this.finish();
                return;
            }
        }
        if (this.pendingContactReload) {
            this.queryContactName();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Register content observer on Contact Table for any contact source changed.
     */
    private void registerContactObserver() {
        // false for descendants means only changes notified on the contacts URI itself trigger the
        // observer.
        PermissionUtil.registerContactsObserver(
                this,
                "android.permission.READ_CONTACTS",
                ContactsContract.Contacts.CONTENT_URI,
                false,
                this.contactObserver);
    }

    /**
     * Register Observers for changes of all settings.
     */
    private void registerObservers() {
        // Both secret URIs share settingsObserver, so a change on either one runs the same
        // secret-contact check.
        this.getContentResolver().registerContentObserver(
                SecretNotificationProvider.secretUri,
                false,
                this.settingsObserver);
        this.getContentResolver().registerContentObserver(
                SecretNotificationProvider.secretContactsUri,
                false,
                this.settingsObserver);
    }

    /**
     * Update view summaries when ui needs refreshed.
     */
    private void updateSummaries() {
        // Example: vibratePattern 2 shows entries[2]; an index outside the entries array throws
        // ArrayIndexOutOfBoundsException here.
        this.vibratePatternPreference.setSummary(this.vibratePatternPreference
                .getEntries()[this.vibratePattern]);
        this.ringtonePreference.setSummary(MessageUtil.getRingtoneName(
                this.getApplicationContext(), this.ringtoneUri));
        this.lampColorPreference.setSummary(this.lampColorPreference
                .getEntries()[this.lampColor]);

        // Refresh
        this.lampColorPreference.setValue(String.valueOf(this.lampColor));
        this.vibratePatternPreference.setValue(String.valueOf(this.vibratePattern));
        {
            // Save the ringtone to ringtone preference
            SharedPreferences.Editor editor = this.ringtonePreference
                    .getSharedPreferences().edit();
            // Persisting the URI under the ringtone preference's key lets the picker it opens
            // start from this contact's current ringtone.
            editor.putString(this.ringtonePreference.getKey(), this.ringtoneUri);
            editor.commit();
        }
    }

    /**
     * Delete this contact from individual ringtone table.
     */
    private void deleteIndividualRingtone() {
        // The delete count is not checked; the toast, reset and RESULT_OK follow in any case.
        this.contentResolver.delete(
                IndividualRingtone.contentUri, "contact_id = ?",
                new String[] {
                        String.valueOf(this.contactId)
                });
        MessageUtil.makeToast(
                this, R.string.delete_individual_ringtone_success_toast, Toast.LENGTH_LONG).show();
        // After the delete, the fields fall back to the profile ringtone and the default vibration
        // and lamp settings, which updateSummaries then shows.
        this.loadSettings();

        this.cancelPreference.setEnabled(false);
        this.updateSummaries();

        // Set result ok
        this.setResult(RESULT_OK);
    }

    /**
     * Query the database to get individual ringtone data for this contactID
     */
    private void queryIndividualRingtone() {
        // The URI is passed as the cookie too; onQueryComplete switches only on the token and
        // ignores it.
        this.queryHandler.startQuery(
                ContactQueryHandler.QUERY_INDIVIDUAL_RINGTONE,
                IndividualRingtone.contentUri,
                IndividualRingtone.contentUri,
                IndividualRingtone.columns,
                "contact_id = ?",
                new String[] {
                        String.valueOf(this.contactId)
                },
                null);
    }

    /**
     * 連絡先名を問い合わせる
     */
    private void queryContactName() {
        // Without READ_CONTACTS no query starts, so the title stays unchanged and nothing is
        // checked for this contact.
        if (PermissionUtil.hasPermission(this, "android.permission.READ_CONTACTS")) {
            this.queryHandler.startQuery(
                    ContactQueryHandler.QUERY_CONTACT_NAME,
                    ContactsContract.Contacts.CONTENT_URI,
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[] {
                        ContactsContract.Contacts.DISPLAY_NAME
                    },
                    ContactsContract.Contacts._ID + " = ?",
                    new String[] {
                            String.valueOf(this.contactId)
                    },
                    null);
        }
    }

    /**
     * Unregister Contact content observer.
     */
    private void unregisterContactObserver() {
        this.getContentResolver().unregisterContentObserver(this.contactObserver);
    }

    /**
     * Unregister Observers for settings.
     */
    private void unregisterObservers() {
        this.getContentResolver().unregisterContentObserver(this.settingsObserver);
    }

    /**
     * Falls back to "2" when a key is missing; a stored value that is not numeric makes parseInt
     * throw NumberFormatException.
     */
    private void loadSettings() {
        this.ringtoneUri = this.defaultSettings.getRingtone();
        this.vibratePattern = Integer.parseInt(this.preferences.getString(
                "pref_key_vibrate_patterns",
                "2"));
        this.lampColor = Integer.parseInt(this.preferences.getString(
                "pref_key_lamp_color",
                "2"));
    }

    /**
     * A callback interface to listen the value changed for preference.
     */
    public interface ValueChangeListener {
        /**
         * Called when the given value changed.
         * @param value The new value
         */
        public void onValueChanged(int value);
    }

    /**
     * Handler class for AsyncQuery
     */
    final class ContactQueryHandler extends AsyncQueryHandler {

        /**
         * Tokens tell onQueryComplete which of the two queries produced a cursor.
         */
        private static final int QUERY_INDIVIDUAL_RINGTONE = 1;

        private static final int QUERY_CONTACT_NAME = 0;

        public ContactQueryHandler(ContentResolver resolver) {
            super(resolver);
        }

        /**
         * Runs on the thread that created the handler, the one that ran onCreate, so it can touch
         * the preferences and action bar directly.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            try {
                switch (token) {
                    case QUERY_CONTACT_NAME:
                        // A null or empty result means the contact no longer exists: the screen
                        // closes, with a toast unless the id is a secret contact.
                        if (cursor != null && cursor.getCount() != 0) {
                            // Even when the contact is found, it is checked again against the
                            // secret settings before its name is shown.
                            if (SecretManager.isSecretBlocked() &&
                                    SecretManager.isSecretContactId(PreferenceIndividualRingtoneSetting.this.contactId)) {
                                PreferenceIndividualRingtoneSetting.this.finish();
                            } else if (cursor.moveToFirst()) {
                                // 取得した連絡先名をActionBarのタイトルに反映
                                PreferenceIndividualRingtoneSetting.this.contactName = cursor.getString(0);
                                if (!TextUtils.isEmpty(PreferenceIndividualRingtoneSetting.this.contactName))
                                    PreferenceIndividualRingtoneSetting.this.actionBar.setTitle(PreferenceIndividualRingtoneSetting.this.contactName);
                            }
                        } else {
                            // シークレット連絡先以外は未検出メッセージを表示
                            if (!SecretManager.isSecretContactId(PreferenceIndividualRingtoneSetting.this.contactId)) {
                                MessageUtil.makeToast(
                                        PreferenceIndividualRingtoneSetting.this,
                                        R.string.cantact_no_existed, Toast.LENGTH_LONG).show();
                            }
                            PreferenceIndividualRingtoneSetting.this.finish();
                        }
                        break;

                    // Defaults are loaded first so a contact without a row shows the global
                    // settings and a disabled cancel item.
                    case QUERY_INDIVIDUAL_RINGTONE:
                        // Initialize the values with the database if the data exist.
                        PreferenceIndividualRingtoneSetting.this.loadSettings();
                        // A row's ringtone, vibration and lamp values replace the defaults, and
                        // the cancel item is enabled because there is a row to delete.
                        if (cursor != null && cursor.moveToFirst()) {
                            // Column indexes 2, 3 and 4 rely on the order of
                            // IndividualRingtone.columns: ringtone, vibration, lamp.
                            PreferenceIndividualRingtoneSetting.this.ringtoneUri = cursor.getString(2);
                            PreferenceIndividualRingtoneSetting.this.vibratePattern = cursor.getInt(3);
                            PreferenceIndividualRingtoneSetting.this.lampColor = cursor.getInt(4);

                            PreferenceIndividualRingtoneSetting.this.cancelPreference.setEnabled(true);
                        } else {
                            PreferenceIndividualRingtoneSetting.this.cancelPreference.setEnabled(false);
                        }

                        PreferenceIndividualRingtoneSetting.this.updateSummaries();
                        break;

                    default:
                        break;
                }
            } finally {
                // The cursor is closed in finally on every path, including the ones that finish
                // the activity.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

    }
}
