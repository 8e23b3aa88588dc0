/*
 * A debug screen that edits secret-mode settings held in the default shared preferences and can
 * export or replace the app's database file. In onCreate, a comma-joined address string from the
 * preferences is split into the addresses list, and that list backs the list view's adapter.
 * Addresses picked in a recipient selector are appended, and entries checked in the multi-choice
 * action mode are deleted. After either change, saveAddresses rewrites the preference and
 * broadcasts to SecretReceiver. Request codes 1 and 2 link each startActivityForResult call to its
 * branch in onActivityResult.
 */
package jp.norvemex.mb.mail.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.secret.SecretReceiver;
import mail.io.StreamUtils;
import mail.util.MessageUtil;

public class SecretMockActivity extends ListActivity {
    private SharedPreferences prefs;
    private ToggleButton secretToggle;
    private CheckBox mockCheckBox;
    private TextView countText;
    private ArrayList<String> addresses;
    private ListView listView;

    /**
     * Copies the picked content into a ".tmp" file next to the database, then renames it over the
     * database. If the copy fails, the database file is left as it was.
     */
    private void replaceDB(Intent data) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            Uri uri = data.getData();
            is = getContentResolver().openInputStream(uri);
            File dbFile = getDatabasePath("DecoreMailProvider.db");
            File tmpFile = new File(dbFile.getPath() + ".tmp");
            fos = new FileOutputStream(tmpFile);
            StreamUtils.copy(is, fos);
            // The stream is closed before the rename so every byte is written first. The
            // closeQuietly call in finally then acts on a stream that is already closed.
            fos.close();
            // renameTo reports failure by returning false rather than throwing, so it is turned
            // into an IOException to reach the same failure toast.
            if (!tmpFile.renameTo(dbFile)) {
                throw new IOException("rename to " + dbFile.getPath() + " failed");
            }
            Toast.makeText(this, "DB has been replaced. Please force stop and restart!", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e("SecretMockActivity", "IOException caught while opening or reading stream", e);
            Toast.makeText(this, "DB could not be replaced.", Toast.LENGTH_LONG).show();
        } finally {
            StreamUtils.closeQuietly(is);
            StreamUtils.closeQuietly(fos);
        }
    }

    /**
     * Joins the addresses with commas and drops the trailing one, e.g. ["a@x", "b@y"] builds
     * "a@x,b@y," and stores "a@x,b@y". An empty list stores "", which onCreate reads back as no
     * addresses.
     */
    private void saveAddresses() {
        StringBuilder sb = new StringBuilder();
        for (String address : addresses) {
            sb.append(address);
            sb.append(",");
        }
        if (sb.length() > 1) {
            sb.deleteCharAt(sb.length() - 1);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("key_current_secret_address", sb.toString());
        editor.commit();

        // Explicit intent aimed at the SecretReceiver class, so only that receiver gets the
        // contacts-changed action.
        Intent intent = new Intent(this, SecretReceiver.class);
        intent.setAction("jp.norvemex.mb.policy.intent.action.SECRET_CONTACTS_CHANGED");
        sendBroadcast(intent);
    }

    private void addRecipients(Intent data) {
        // Only the newly picked list goes through deduplicateList. The result is appended without
        // checking for addresses that are already in the list.
        ArrayList<String> recipients = MessageUtil.deduplicateList(data.getStringArrayListExtra("recipient_info"));
        addresses.addAll(recipients);
        countText.setText(String.valueOf(addresses.size()));
        ((ArrayAdapter<String>) listView.getAdapter()).notifyDataSetChanged();
        saveAddresses();
    }

    public void addSecretAddress(View view) {
        Intent intent = new Intent(this, SelectRecipientTabsActivity.class);
        intent.putExtra("message_type", 1);
        // Request code 1 sends the picker's result to addRecipients.
        startActivityForResult(intent, 1);
    }

    /**
     * Copies the database file to a unique name under the external storage "download" directory.
     * Failures are only logged, with no toast.
     */
    public void exportDB(View view) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            File dbFile = getDatabasePath("DecoreMailProvider.db");
            is = new FileInputStream(dbFile);
            String backupPath = Environment.getExternalStorageDirectory().getPath() + "/download/";
            File file = MessageUtil.createUniqueFile(backupPath + "DecoreMailProvider", "db");
            File parentFile = file.getParentFile();

            // Returning here still runs the finally block, which closes the database input stream
            // opened above.
            if (!parentFile.exists() && !parentFile.mkdirs()) {
                Log.e("SecretMockActivity", "mkdirs for " + parentFile.getPath() + " failed!");
                return;
            }

            fos = new FileOutputStream(file);
            StreamUtils.copy(is, fos);
            Toast.makeText(this, "DB has been exported. Path: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e("SecretMockActivity", "IOException caught while opening or reading stream", e);
        } finally {
            StreamUtils.closeQuietly(is);
            StreamUtils.closeQuietly(fos);
        }
    }

    public void loadDB(View view) {
        Intent intent = new Intent(this, SelectFileActivity.class);
        // Request code 2 sends the chosen file to replaceDB.
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so neither helper runs for them.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1:
                addRecipients(data);
                break;
            case 2:
                replaceDB(data);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.secret_mock);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        secretToggle = (ToggleButton) findViewById(R.id.secret_mode);
        countText = (TextView) findViewById(R.id.secret_count);

        // A stored status of 0 means secret mode is on
        int val = prefs.getInt("key_secret_status", 1);
        secretToggle.setChecked(val == 0);

        mockCheckBox = (CheckBox) findViewById(R.id.use_mock);
        mockCheckBox.setChecked(prefs.getBoolean("key_use_mock_secret_setting", false));

        listView = getListView();
        String secretAddress = prefs.getString("key_current_secret_address", "");
        // Splitting "" gives one empty element, and the isEmpty check below drops it. Empty
        // entries from doubled commas are dropped too.
        String[] addressArray = secretAddress.split(",");
        addresses = new ArrayList<String>();
        for (String address : addressArray) {
            if (!TextUtils.isEmpty(address)) {
                addresses.add(address);
            }
        }
        countText.setText(String.valueOf(addresses.size()));

        // The adapter holds the addresses list itself, not a copy made here. Later add and remove
        // calls on addresses show up after notifyDataSetChanged.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, addresses);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    // Item id 0 is the Delete entry added in onCreateActionMode.
                    case 0:
                        ArrayList<String> deletedItems = new ArrayList<String>();
                        // Checked values are collected first and removed afterwards, so positions
                        // stay valid while the loop reads them. removeAll drops every equal
                        // string, so duplicates of a checked address go as well.
                        for (int i = 0; i < listView.getCount(); i++) {
                            if (listView.getCheckedItemPositions().get(i)) {
                                deletedItems.add(addresses.get(i));
                            }
                        }
                        addresses.removeAll(deletedItems);
                        countText.setText(String.valueOf(addresses.size()));
                        ((ArrayAdapter<String>) listView.getAdapter()).notifyDataSetChanged();
                        saveAddresses();
                        // Ends the action mode once the deletion has been saved.
                        mode.finish();
                        break;
                }
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add(0, 0, 1, "Delete");
                mode.setTitle("Choose address to delete");
                updateSubtitle(mode);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                updateSubtitle(mode);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            // Shows no subtitle for zero checked items, a singular text for one, and a count
            // otherwise, e.g. 3 gives "3 items selected".
            private void updateSubtitle(ActionMode mode) {
                final int checkedCount = listView.getCheckedItemCount();
                switch (checkedCount) {
                    case 0:
                        mode.setSubtitle(null);
                        break;
                    case 1:
                        mode.setSubtitle("One item selected");
                        break;
                    default:
                        mode.setSubtitle("" + checkedCount + " items selected");
                        break;
                }
            }
        });
    }

    public void onSecretModeChange(View view) {
        ToggleButton toggleButton = (ToggleButton) view;
        SharedPreferences.Editor editor = prefs.edit();
        // The reverse of the mapping in onCreate: a checked toggle stores 0 and an unchecked one
        // stores 1.
        editor.putInt("key_secret_status",
                toggleButton.isChecked() ? 0 : 1);
        editor.commit();

        // Implicit broadcast with no target component, unlike the explicit one in saveAddresses.
        Intent intent = new Intent();
        intent.setAction("jp.norvemex.mb.policy.intent.action.SECRET_CHANGED");
        sendBroadcast(intent);
    }

    /**
     * Stores the checkbox state and sends the same changed action as onSecretModeChange, so
     * listeners re-read both flags on one signal.
     */
    public void onUseMockSecretSetting(View view) {
        CheckBox checkBox = (CheckBox) view;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_use_mock_secret_setting", checkBox.isChecked());
        editor.commit();

        Intent intent = new Intent();
        intent.setAction("jp.norvemex.mb.policy.intent.action.SECRET_CHANGED");
        sendBroadcast(intent);
    }
}
