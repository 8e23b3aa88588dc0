/*
 * Shows one list at a time, either contacts through a cursor adapter or sent and received
 * addresses as checkable strings, and collects picked addresses in one ordered set shared by every
 * tab. Taps go through toggle, which enforces the recipient limit and, in single-choice mode, ends
 * the screen at once. The group tab instead opens a group picker whose members are added the same
 * way. finishWithSelection returns the set in the order the addresses were picked.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;

import mail.util.AddressUtil;

/**
 * Picks recipients from contacts (tag_people_tab) or from addresses mail was sent to
 * (tag_outgoing_tab) or received from (tag_incoming_tab), or a mail group's members (tag_group_tab). Extras: extra_string_tab_tag,
 * single_choice, email_only, selected_recipients_num (how many the caller already holds), set_individual_ringtone
 * (a contact opens PreferenceIndividualRingtoneSetting instead).
 * Result: recipient_info (ArrayList of addresses), with extra_update_group_member_address echoed.
 */
public class SelectRecipientTabsActivity extends CustomTitleActivity {
    /**
     * Caps the caller's held recipients plus those picked here, not the picks alone.
     */
    private static final int MAX_RECIPIENTS = 20;

    /**
     * Insertion order keeps the result in picking order, and a second pick of the same address is
     * a removal, not a duplicate.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<String>();
    private ListView listView;
    private ContactsCursorAdapter peopleAdapter;
    private boolean singleChoice;
    private boolean emailOnly;

    private class PeopleAdapter extends ContactsCursorAdapter {
        PeopleAdapter(Context context) {
            // The constructor reads emailOnly and singleChoice, so it must run after setupViews
            // has set them.
            super(context, 0, null, new Uri[] {ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI}, emailOnly, false, singleChoice);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.select_recipient_list_item, parent, false);
        }

        @Override
        protected void bindInfo(Cursor cursor, TextView info) {
            // Column 3 holds the address; it is also what isChecked and the click handler look up
            // in selected.
            info.setText(cursor.getString(3));
        }

        @Override
        protected void bindName(Cursor cursor, TextView name) {
            name.setText(cursor.getString(5));
        }

        @Override
        protected boolean isChecked(Cursor cursor) {
            return selected.contains(cursor.getString(3));
        }
    }

    @Override
    protected View createContentView() {
        return getLayoutInflater().inflate(R.layout.select_recipient_tabs, null);
    }

    @Override
    protected void setupViews() {
        singleChoice = getIntent().getBooleanExtra("single_choice", false);
        emailOnly = getIntent().getBooleanExtra("email_only", false);
        listView = (ListView) findViewById(android.R.id.list);
        peopleAdapter = new PeopleAdapter(this);
        String tag = getIntent().getStringExtra("extra_string_tab_tag");
        showTab(tag == null ? "tag_people_tab" : tag);
    }

    @Override
    protected void setupListeners() {
        for (final String tag : new String[] {"tag_people_tab", "tag_outgoing_tab", "tag_incoming_tab"}) {
            // Each tab view's id name equals its tag, so the id is looked up by that string; the
            // group tab has its own listener below.
            findViewById(getResources().getIdentifier(tag, "id", getPackageName()))
                    .setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            showTab(tag);
                        }
                    });
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // From the sound settings a contact opens its own ringtone screen.
                if (item instanceof Cursor && getIntent().getBooleanExtra("set_individual_ringtone", false)) {
                    startActivity(new Intent(SelectRecipientTabsActivity.this, PreferenceIndividualRingtoneSetting.class)
                            .putExtra("contact_id", ((Cursor) item).getLong(1)));
                    return;
                }
                // Contact rows arrive as cursors and address rows as strings, so both reduce to
                // the address string here.
                toggle(item instanceof Cursor ? ((Cursor) item).getString(3) : (String) item);
            }
        });
        findViewById(R.id.tag_group_tab).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(SelectRecipientTabsActivity.this, SelectMailGroupListActivity.class), 0);
            }
        });
        findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithSelection();
            }
        });
    }

    /**
     * The group tab never shows in this list; it only opens the picker, whose answer arrives in
     * onActivityResult.
     */
    private void showTab(String tag) {
        if ("tag_group_tab".equals(tag)) {
            startActivityForResult(new Intent(this, SelectMailGroupListActivity.class), 0);
            return;
        }
        if ("tag_people_tab".equals(tag)) {
            listView.setAdapter(peopleAdapter);
            peopleAdapter.startPhoneticFilter(2, null);
            return;
        }
        // Sent mail lists its recipients (address types 1-3), received mail its sender (type 0).
        String selection = "tag_outgoing_tab".equals(tag) ? "address_type>?" : "address_type=?";
        LinkedHashSet<String> addresses = new LinkedHashSet<String>();
        // Newest rows come first, and the set keeps only an address's first, newest appearance, so
        // duplicates collapse while the order stays recent-first.
        Cursor cursor = getContentResolver().query(MailContract.Address.allAddressUri, new String[] {"address"},
                selection, new String[] {"0"}, "_id DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String address = cursor.getString(0);
                    if (address != null && (!emailOnly || AddressUtil.isEmailAddress(address))) {
                        addresses.add(address);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,
                new ArrayList<String>(addresses)));
        // The list is rebuilt on each tab switch, so check marks are restored from selected rather
        // than kept by the ListView.
        for (int i = 0; i < listView.getCount(); i++) {
            listView.setItemChecked(i, selected.contains(listView.getItemAtPosition(i)));
        }
    }

    /** A group picked on the group tab hands its members on as the selection. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<String> members = data == null ? null : data.getStringArrayListExtra("extra_mail_group_members");
        if (resultCode == RESULT_OK && members != null) {
            for (String member : members) {
                // Already selected members are skipped because toggle would remove them; once
                // single-choice mode has finished the screen, the remaining members are skipped
                // too.
                if (!selected.contains(member) && !isFinishing()) {
                    toggle(member);
                }
            }
            // Members refused by the limit are left out, and a set that ends empty returns
            // RESULT_CANCELED.
            if (!isFinishing()) {
                finishWithSelection();
            }
        }
    }

    private void toggle(String address) {
        if (address == null) {
            return;
        }
        // A successful remove is a deselect; only a new address reaches the limit check.
        if (!selected.remove(address)) {
            int held = getIntent().getIntExtra("selected_recipients_num", 0);
            // With 18 held and 2 picked, 18 + 2 = 20 reaches the cap, and a third pick is refused.
            if (held + selected.size() >= MAX_RECIPIENTS) {
                // The multiple-choice ListView has already checked the tapped row itself, so it is
                // unchecked again; the contacts adapter answers isChecked from selected and needs
                // no undo.
                if (listView.getAdapter() != peopleAdapter) {
                    for (int i = 0; i < listView.getCount(); i++) {
                        if (address.equals(listView.getItemAtPosition(i))) {
                            listView.setItemChecked(i, false);
                        }
                    }
                }
                return;
            }
            selected.add(address);
        }
        // Single choice returns after any toggle, a deselect included.
        if (singleChoice) {
            finishWithSelection();
        } else if (listView.getAdapter() == peopleAdapter) {
            peopleAdapter.notifyDataSetChanged();
        }
    }

    private void finishWithSelection() {
        Intent result = new Intent().putStringArrayListExtra("recipient_info", new ArrayList<String>(selected));
        Bundle update = getIntent().getBundleExtra("extra_update_group_member_address");
        if (update != null) {
            result.putExtra("extra_update_group_member_address", update);
        }
        // The result intent is sent even when canceled, carrying an empty list.
        setResult(selected.isEmpty() ? RESULT_CANCELED : RESULT_OK, result);
        finish();
    }
}
