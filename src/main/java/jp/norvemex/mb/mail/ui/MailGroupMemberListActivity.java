/*
 * Shows and edits the members of one mail group, identified by the extra_group_id extra and capped
 * at 20 addresses. A CursorLoader reads the group's GroupAddressMap rows into MemberListAdapter,
 * and a retained fragment holds that cursor across recreation. Members are added, updated and
 * deleted through dialogs or SelectRecipientTabsActivity. Each change is written to the content
 * provider and then mirrored into GroupAddressCache. Changes are refused when they would duplicate
 * a member or make the address set match a group that the cache finds. Contact-cache,
 * local-number, provider and cache callbacks either refresh the list or finish the activity once
 * the group is gone, or is secret while SecretManager blocks secrets.
 */
package jp.norvemex.mb.mail.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.device.SecretManager;
import app.mail.compose.ContactCache;
import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract.CanonicalAddress;
import jp.norvemex.mb.mail.provider.MailContract.GroupAddressMap;
import jp.norvemex.mb.mail.provider.MailContract.Group;
import mail.util.AddressUtil;
import mail.util.GroupAddressCache;
import mail.util.MessageUtil;
import mail.util.PermissionUtil;

public class MailGroupMemberListActivity extends CustomTitleListActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, ContactCache.CacheInvalidatedListener,
        AddressUtil.LocalNumberListener {

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog flow.
     * PERMISSIONS_REQUEST_READ_CONTACTS shares the value 1 with a dialog id, but it belongs to the
     * separate permission-request code space.
     */
    private final static int DIALOG_DELETE_GROUP_MEMBER = 0;
    private final static int DIALOG_ADD_GROUP_MEMBER_OPTION = 1;
    private final static int DIALOG_DIRECT_INPUT_GROUP_MEMBER_ADDRESS = 2;
    private final static int PERMISSIONS_REQUEST_READ_CONTACTS = 1;

    /**
     * Bundle keys. KEY_DELETE_ADDRESS carries the member to delete into the delete dialog.
     * KEY_UPDATE_ADDRESS marks an edit of an existing member. KEY_UPDATE_MEMBER_INFO wraps the
     * whole options bundle in the picker intent, so onActivityResult can read KEY_UPDATE_ADDRESS
     * back from the result.
     */
    private final static String KEY_DELETE_ADDRESS = "key_delete_member_address";
    private final static String KEY_UPDATE_ADDRESS = "key_update_member_address";
    private final static String KEY_UPDATE_MEMBER_INFO = "extra_update_group_member_address";

    private CharSequence groupName;
    private long groupId;
    private MemberListAdapter adapter;
    /**
     * Set when a contact-cache or local-number change arrives while the activity is stopped.
     * onStart consumes it with a single refreshList call.
     */
    private boolean pendingRefresh = false;
    /**
     * True between onStart and onStop, despite its name. It decides whether change callbacks
     * refresh the list now or defer the refresh.
     */
    private boolean resumed;
    /**
     * Registered on Group.securityContentUri in onStart and unregistered in onStop. Any change
     * under that URI re-checks whether the group may still be shown, but only while started is
     * true. Its Handler is created together with the activity, so onChange is delivered on that
     * thread's looper.
     */
    private ContentObserver addressObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (started) {
                finishIfGroupInvalid();
            }
        }
    };
    /**
     * Runs the same re-check as addressObserver, triggered instead by GroupAddressCache changes.
     * It is added and removed with the same onStart/onStop pairing.
     */
    private GroupAddressCache.ChangeListener dataChangeListener =
            new GroupAddressCache.ChangeListener() {
        @Override
        public void onChanged() {
            if (started) {
                finishIfGroupInvalid();
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection is built from the current groupId field. For that reason onNewIntent must
        // restart loader 0 before a different group is queried. Sorting by _id descending puts the
        // newest mapping rows first.
        CursorLoader cursorLoader = new CursorLoader(
                this,
                GroupAddressMap.contentUri,
                MemberListAdapter.PROJECTION,
                "group_id=" + groupId,
                null,
                "GroupAddressMap._id desc");
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is also stored in the retained fragment, so a recreated activity can show it
        // before the loader delivers again.
        adapter.swapCursor(data);
        retainedFragment.cursor = adapter.getCursor();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clearing both references leaves neither the adapter nor the fragment holding a cursor
        // that the loader is releasing.
        adapter.swapCursor(null);
        retainedFragment.cursor = null;
    }

    @Override
    public void onContactCacheInvalidated() {
        // Displayed names may change, so the list is redrawn now or marked for redraw in onStart.
        if (resumed) {
            refreshList();
        } else {
            pendingRefresh = true;
        }
    }

    @Override
    public void onLocalNumberChanged() {
        if (resumed) {
            refreshList();
        } else {
            pendingRefresh = true;
        }
    }

    /**
     * Only re-binds the visible rows through notifyDataSetChanged; the cursor itself is not
     * queried again.
     */
    private void refreshList() {
        pendingRefresh = false;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds addresses to the group in several steps. Phone numbers are normalized first, and
     * addresses already in the group are removed. The rest is trimmed to the free slots, and the
     * whole batch is refused if the resulting address set matches a group found by
     * GroupAddressCache. Each inserted row reaches the cache only when its canonical address id
     * resolves.
     */
    private void addMembers(ArrayList<String> selectedRecipientNums) {
        if (null == selectedRecipientNums || 0 == selectedRecipientNums.size()) {
            return;
        }
        // Free slots are 20 minus the cached member count, so 17 cached ids leave restNum 3. Only
        // exactly 0 stops here; a full list is also blocked earlier in addMailGroupMember.
        int restNum = 20 - GroupAddressCache.getInstance(this).getAddressIds(groupId).size();
        if (0 == restNum) {
            // グループの最大数量管理を通過しなかった場合
            MessageUtil.makeToast(this, R.string.max_group_count_warning, Toast.LENGTH_SHORT).show();
            return;
        }

        int size = selectedRecipientNums.size();
        // Replaces each phone number in place with its separator-free form. Positions are kept, so
        // the index loop bounded by the original size stays valid.
        for (int i = 0; i < size; i++) {
            String num = selectedRecipientNums.get(i);
            if (AddressUtil.isPhoneNumber(num)) {
                selectedRecipientNums.remove(i);
                selectedRecipientNums.add(i, PhoneNumberUtils.stripSeparators(num));
            }
        }

        // 同じ電話番号のグループ内に存在する場合
        ArrayList<String> duplicatedAddresseList = getDuplicatedMembers(selectedRecipientNums);
        // removeAll drops every equal occurrence, so an address that was picked twice and is
        // already present disappears entirely.
        selectedRecipientNums.removeAll(duplicatedAddresseList);
        boolean isOverHead = false;
        // 最大数量を超えるアドレスを取り除く
        if (selectedRecipientNums.size() > 0) {
            // Drops entries from the end until the list fits. For example, restNum 3 with 5
            // candidates keeps the first 3 and sets isOverHead.
            while (selectedRecipientNums.size() > restNum) {
                selectedRecipientNums.remove(selectedRecipientNums.size() - 1);
                isOverHead = true;
            }
            // グループ間とグループ外のアドレスの重複管理
            if (isDuplicatedGroupAfterAdd(selectedRecipientNums)) {
                // Any match aborts the whole batch, so nothing is inserted.
                MessageUtil.makeToast(this, R.string.duplicated_group_warning, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // At most one toast is shown: the overflow message takes priority over the duplicate
        // message when both apply.
        if (isOverHead) {
            // グループの最大数量を超えている場合
            String msg = getResources().getQuantityString(R.plurals.x_group_member_can_be_added,
                    restNum, restNum);
            MessageUtil.makeToast(this, msg, Toast.LENGTH_SHORT).show();
        } else if (duplicatedAddresseList.size() > 0) {
            // 追加するグループのアドレス数が重複している場合
            int count = duplicatedAddresseList.size();
            StringBuilder addressStrs = new StringBuilder();
            Iterator<String> iterator = duplicatedAddresseList.iterator();
            while (iterator.hasNext()) {
                addressStrs.append(iterator.next() + ",");
            }

            // Several duplicates are joined with commas and the trailing comma is cut off, so [a,
            // b] gives "a,b". A single duplicate is passed as it is.
            String duplicatedMemberMsg = getResources().getQuantityString(
                    R.plurals.x_duplicated_member_warning,
                    count,
                    count > 1 ? addressStrs.subSequence(0, addressStrs.length() - 1)
                            : duplicatedAddresseList.get(0));
            MessageUtil.makeToast(this, duplicatedMemberMsg, Toast.LENGTH_SHORT).show();

        }
        // Insert returns the URI of the new GroupAddressMap row. Its id and the canonical address
        // id together key the cache entry, and a null URI skips the cache for that address.
        for (String recipientNum : selectedRecipientNums) {
            ContentValues values = new ContentValues();
            values.put("group_id", groupId);
            values.put("address", recipientNum);
            Uri uri = getContentResolver().insert(GroupAddressMap.contentUri, values);
            if (null != uri) {
                long groupAmpId = ContentUris.parseId(uri);
                long addrId = getAddressId(recipientNum);
                if (-1L != addrId) {
                    GroupAddressCache.getInstance(this).addAddress(groupId, groupAmpId, addrId, recipientNum,
                            recipientNum, SecretManager.isSecretAddress(recipientNum));
                }
            }
        }
        // Re-checks after the writes, because a newly added secret address can hide the group
        // while SecretManager blocks secrets.
        finishIfGroupInvalid();
    }

    /**
     * The positive button gets no listener here. onPrepareDialog installs one each time the dialog
     * is shown, using the address from the current args.
     */
    private Dialog createDeleteDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_dialog_delete_title);
        builder.setIcon(ResourceManager.getDrawableId("alert_dialog_icon", isSimpleMode()));
        builder.setMessage(R.string.delete_group_member_confirm_msg);
        builder.setPositiveButton(R.string.alert_dialog_delete, null);
        builder.setNegativeButton(R.string.alert_dialog_Cancel, null);
        return builder.create();
    }

    /**
     * The editor view is inflated once per created dialog. onPrepareDialog then fills in its text,
     * title and OK behaviour for add versus update.
     */
    private Dialog createDirectInputDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        MessageUtil.setDialogTitle(this, builder, R.string.add_group_member,
                ResourceManager.getDrawableId("ic_dialog_edit", isSimpleMode()));

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View v = layoutInflater.inflate(R.layout.direct_input_address_dialog_layout, null);
        builder.setView(v);
        builder.setPositiveButton(R.string.alert_dialog_ok, null);
        builder.setNegativeButton(R.string.alert_dialog_Cancel, null);
        return builder.create();

    }

    /**
     * The item listener captures args. The dialog is therefore removed on dismiss, which makes
     * onCreateDialog rebuild it with the next args.
     */
    private Dialog createAddOptionDialog(final Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(ResourceManager.getDrawableId("ic_dialog_menu_generic", isSimpleMode()));
        builder.setTitle(R.string.add_group_member_options_title);
        builder.setItems(R.array.add_group_member_options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Item 3 opens direct input. Items 0 to 2 open the picker on the people, outgoing
                // or incoming tab respectively.
                if (3 == which) {
                    showDialog(DIALOG_DIRECT_INPUT_GROUP_MEMBER_ADDRESS, args);
                } else {
                    Intent intent = new Intent(MailGroupMemberListActivity.this,
                            SelectRecipientTabsActivity.class);
                    switch (which) {
                        case 0:
                            intent.putExtra("extra_string_tab_tag", "tag_people_tab");
                            break;
                        case 1:
                            intent.putExtra("extra_string_tab_tag",
                                    "tag_outgoing_tab");
                            break;
                        case 2:
                            intent.putExtra("extra_string_tab_tag",
                                    "tag_incoming_tab");
                            break;
                    }
                    intent.putExtra(KEY_UPDATE_MEMBER_INFO, args);
                    // In multi-select mode the current member count is also passed. Single choice
                    // is used when one existing member is being replaced.
                    boolean isSingleChoice = args.getBoolean("single_choice");
                    if (!isSingleChoice) {
                        intent.putExtra("selected_recipients_num", adapter.getCount());
                    }
                    intent.putExtra("single_choice", isSingleChoice);
                    intent.putExtra("extra_boolean_from_add_group_member", true);
                    intent.putExtra("extra_added_recipients", adapter.getAddresses());
                    intent.putExtra("extra_boolean_add_group_id", groupId);
                    // Request code 0 routes the picker's result to the matching case in
                    // onActivityResult.
                    startActivityForResult(intent, 0);
                }
            }
        });
        Dialog d = builder.create();
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                removeDialog(DIALOG_ADD_GROUP_MEMBER_OPTION);
            }
        });
        return d;
    }

    /**
     * Does nothing for an address the cache does not list for this group. Otherwise it refuses the
     * delete when the remaining address set matches a group found by GroupAddressCache. It then
     * deletes the GroupAddressMap row by group id and address id and mirrors the removal in the
     * cache.
     */
    private void deleteMember(String recipientNum) {
        if (GroupAddressCache.getInstance(this).containsAddress(groupId, recipientNum)) {
            long addressId = getAddressId(recipientNum);
            boolean isDuplicated = isDuplicatedGroup(addressId, null, null,
                    2);
            if (isDuplicated) {
                MessageUtil.makeToast(this, R.string.duplicated_group_warning, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            String selGroup = "group_id=" + groupId;
            String sel = selGroup + " and address_id=" + addressId;
            getContentResolver().delete(GroupAddressMap.contentUri, sel, null);
            GroupAddressCache.getInstance(this).removeAddress(groupId, addressId, recipientNum);
            MessageUtil.makeToast(this, R.string.delete_group_member_completed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finishes in two cases: the cache has finished loading and no longer knows the group, or
     * secrets are blocked and the group holds a secret address. While the cache is still loading,
     * a missing group is tolerated.
     */
    private void finishIfGroupInvalid() {
        GroupAddressCache groupCache = GroupAddressCache.getInstance(this);
        if ((!groupCache.isLoading() && !groupCache.containsGroup(groupId))
                || (SecretManager.isSecretBlocked() && groupCache.hasSecret(groupId))) {
            finish();
        }
    }

    /**
     * Resolves an address to its CanonicalAddress _id, returning -1 when the query yields no
     * cursor or no row. Phone numbers are stripped and matched by suffix, using LIKE with '%'
     * followed by the value from AddressUtil.lastTenDigits. Forms of one number that differ only
     * before that suffix therefore resolve to the same id. Other addresses must match exactly,
     * ignoring case, and when several rows match the first row's id is used.
     */
    private long getAddressId(String recipient) {
        // convert phone number
        boolean isPhoneNum = AddressUtil.isPhoneNumber(recipient);
        if (isPhoneNum) {
            recipient = PhoneNumberUtils.stripSeparators(recipient);
        }
        String[] args = new String[] {
            recipient
        };

        String shortPhone = isPhoneNum ? AddressUtil.lastTenDigits(recipient) : null;
        String addressWhere = null;
        // A null suffix falls back to the exact case-insensitive match.
        if (null != shortPhone) {
            addressWhere = "address LIKE ?";
            args = new String[] {
                "%" + shortPhone
            };
        } else {
            addressWhere = "address = ? COLLATE NOCASE";
        }

        String where = addressWhere;

        Cursor cursor = getContentResolver().query(
                CanonicalAddress.contentUri, new String[] {
                    "_id"
                }, where, args, null);
        if (cursor == null) {
            return -1L;
        }
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return -1L;
    }

    /**
     * Returns, in input order, the candidates that MessageUtil.isInGroup reports as already in
     * this group.
     */
    private ArrayList<String> getDuplicatedMembers(ArrayList<String> members) {
        ArrayList<String> deduplication = new ArrayList<String>();
        for (String str : members) {
            if (MessageUtil.isInGroup(this, str, groupId)) {
                deduplication.add(str);
            }
        }
        return deduplication;
    }

    /**
     * Builds this group's address ids as they would be after the operation. It returns true when
     * GroupAddressCache.findGroupByAddressIds gives any id other than -1. A new member whose id
     * cannot be resolved counts as not duplicated.
     */
    private boolean isDuplicatedGroup(long addressId, String oldMember, String newMember,
            int operation) {
        GroupAddressCache groupCache = GroupAddressCache.getInstance(this);
        List<Long> defaultAddressList = groupCache.getAddressIds(groupId);
        ArrayList<Long> addressIds = new ArrayList<Long>(defaultAddressList);
        long newMemberId = -1L;
        // 0: add, 1: update, 2: delete
        switch (operation) {
            case 0:
                newMemberId = getAddressId(newMember);
                if (-1L == newMemberId) {
                    // 無効の電話番号で
                    return false;
                }
                addressIds.add(newMemberId);
                break;
            case 1:
                newMemberId = getAddressId(newMember);
                if (-1L == newMemberId) {
                    return false;
                }
                // remove(Long) removes a matching value, not an index. For example, ids [5, 9]
                // with addressId 9 become [5] before the new id is appended.
                addressIds.remove(Long.valueOf(addressId));
                addressIds.add(newMemberId);
                break;
            case 2:
                addressIds.remove(Long.valueOf(addressId));
                break;
        }
        long threadId = groupCache.findGroupByAddressIds(addressIds);
        if (-1 == threadId) {
            return false;
        }
        return true;
    }

    /**
     * Performs the same check as isDuplicatedGroup for a whole batch by appending every new id to
     * the current ids. A single unresolvable address makes the result false.
     */
    private boolean isDuplicatedGroupAfterAdd(ArrayList<String> newAddresses) {
        GroupAddressCache groupCache = GroupAddressCache.getInstance(this);
        List<Long> defaultAddressList = groupCache.getAddressIds(groupId);
        ArrayList<Long> addressIds = new ArrayList<Long>(defaultAddressList);
        long newMemberId = -1L;
        for (String str : newAddresses) {
            newMemberId = getAddressId(str);
            if (-1L == newMemberId) {
                // 無効の電話番号で
                return false;
            }
            addressIds.add(newMemberId);
        }
        long threadId = groupCache.findGroupByAddressIds(addressIds);
        if (-1L != threadId) {
            // is duplicated
            return true;
        }
        return false;
    }

    @Override
    protected void setupTitle() {
        super.setupTitle();
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayOptions(14);
    }

    @Override
    protected void setupListView() {
    }

    /**
     * A non-empty delMember means the chosen option edits that member, so only a single choice is
     * allowed. Otherwise several recipients may be added.
     */
    private void showAddMemberOptions(String delMember) {
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(delMember)) {
            args.putString(KEY_UPDATE_ADDRESS, delMember);
            args.putBoolean("single_choice", true);
        } else {
            args.putBoolean("single_choice", false);
        }
        showDialog(DIALOG_ADD_GROUP_MEMBER_OPTION, args);
    }

    /**
     * Replaces oldMember with newMember. When the cache no longer lists oldMember, the new address
     * is added through addMembers instead.
     */
    private void updateMember(String newMember, String oldMember) {
        if (!GroupAddressCache.getInstance(this).containsAddress(groupId, oldMember)) {
            ArrayList<String> list = new ArrayList<String>();
            list.add(newMember);
            addMembers(list);
            return;
        }

        // The old id is resolved before any write, because the update selects the row by that id.
        long oldAddressId = getAddressId(oldMember);
        if (AddressUtil.isPhoneNumber(newMember)) {
            newMember = PhoneNumberUtils.stripSeparators(newMember);
        }

        // 入力された電話番号又はメールアドレスは既にグループに存在する場合
        if (TextUtils.equals(oldMember.toLowerCase(), newMember.toLowerCase())) {
            // The comparison ignores case, so changing A@x to a@x writes nothing.
            return;
        }
        // 同じ電話番号のグループ内に存在する場合
        if (MessageUtil.isInGroup(this, newMember, groupId)) {
            MessageUtil.makeToast(this, R.string.duplicated_member_warning, Toast.LENGTH_SHORT).show();
            return;
        }

        // グループ間管理
        boolean isDuplicated = isDuplicatedGroup(oldAddressId, oldMember, newMember,
                1);
        if (isDuplicated) {
            MessageUtil.makeToast(this, R.string.duplicated_group_warning, Toast.LENGTH_SHORT).show();
            return;
        }

        // update
        ContentValues values = new ContentValues();
        values.put("group_id", groupId);
        values.put("address", newMember);
        String selGroup = "group_id=" + groupId;
        String sel = selGroup + " and address_id=" + oldAddressId;
        getContentResolver().update(GroupAddressMap.contentUri, values, sel, null);

        // The new id is looked up only after the provider update. If it does not resolve, the
        // cache is left unchanged.
        long newAddressId = getAddressId(newMember);
        if (-1L != newAddressId) {
            GroupAddressCache.getInstance(this).updateAddress(groupId, oldAddressId,
                    oldMember, newAddressId,
                    newMember, SecretManager.isSecretAddress(newMember));
        }
        finishIfGroupInvalid();
    }

    private void checkPermissions() {
        PermissionUtil.onContactsGranted(this);
    }

    private void removeDialogs() {
        removeDialog(DIALOG_DELETE_GROUP_MEMBER);
        removeDialog(DIALOG_ADD_GROUP_MEMBER_OPTION);
        removeDialog(DIALOG_DIRECT_INPUT_GROUP_MEMBER_ADDRESS);
    }

    @Override
    protected CharSequence getTitleText() {

        return TextFormatter.getInstance(this).format(
                getString(R.string.mail_group_member) + " (" + groupName
                        + ")");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Defaults to -1 when the extra is missing. finishIfGroupInvalid then finishes the
        // activity once the cache has loaded and knows no such group.
        groupId = getIntent().getLongExtra("extra_group_id", -1);
        groupName = getIntent().getCharSequenceExtra("extra_group_name");
        super.onCreate(savedInstanceState);
        adapter = new MemberListAdapter(this, null, 0);

        FragmentManager fm = getFragmentManager();
        retainedFragment = (RetainedFragment) fm.findFragmentByTag("state");

        // On first creation a fresh retained fragment is added. After a configuration change, the
        // retained fragment still holds the last loaded cursor, which is reused if it is still
        // open.
        if (retainedFragment == null) {
            retainedFragment = new RetainedFragment();
            fm.beginTransaction().add(retainedFragment, "state")
                    .commit();
        } else {
            final Cursor cursor = retainedFragment.cursor;
            if (cursor != null && !cursor.isClosed()) {
                adapter.changeCursor(retainedFragment.cursor);
            }
        }

        adapter.setOnMemberRemoveListener(new DeleteMemberListener());
        ContactCache.registerListener(this);
        AddressUtil.addListener(this);
        LoaderManager lm = getLoaderManager();
        // After recreation, loader 0 reconnects to the existing loader instead of creating a new
        // one.
        lm.initLoader(0, null, this);
        setListAdapter(adapter);
        // The permission is requested only on a fresh start, not when state is restored, so a
        // recreation does not request it a second time.
        if (!PermissionUtil.hasPermission(this, "android.permission.READ_CONTACTS") &&
                savedInstanceState == null) {
            PermissionUtil.requestPermission(
                    this,
                    "android.permission.READ_CONTACTS",
                    PERMISSIONS_REQUEST_READ_CONTACTS);
        }
    }

    /**
     * Taps on a row's remove control go through the confirmation dialog, with the row's address
     * passed in the dialog args.
     */
    private final class DeleteMemberListener implements MemberListAdapter.OnMemberRemoveListener {

        @Override
        public void onMemberRemove(int position) {
            Bundle args = new Bundle();
            String delMember = adapter.getAddress(position);
            args.putString(KEY_DELETE_ADDRESS, delMember);
            showDialog(DIALOG_DELETE_GROUP_MEMBER, args);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, final Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DELETE_GROUP_MEMBER:
                dialog = createDeleteDialog();
                break;
            case DIALOG_DIRECT_INPUT_GROUP_MEMBER_ADDRESS:
                dialog = createDirectInputDialog();
                break;
            case DIALOG_ADD_GROUP_MEMBER_OPTION:
                dialog = createAddOptionDialog(args);
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog, final Bundle args) {
        // Runs on every showDialog call, so listeners installed here see the current args. Setting
        // the positive button's own OnClickListener replaces the dialog's default click handling,
        // which is why each listener dismisses the dialog explicitly.
        switch (id) {
            case DIALOG_DELETE_GROUP_MEMBER:
                Button btn = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                View.OnClickListener listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String address = args.getString(KEY_DELETE_ADDRESS);
                        deleteMember(address);
                        dialog.dismiss();
                    }
                };
                btn.setOnClickListener(listener);
                break;
            case DIALOG_DIRECT_INPUT_GROUP_MEMBER_ADDRESS:
                MessageUtil.styleDialogPanels(this, dialog);
                // An empty KEY_UPDATE_ADDRESS means add mode. Otherwise the editor starts with the
                // existing address and the cursor at its end.
                final String updateAddress = args.getString(KEY_UPDATE_ADDRESS, "");
                final boolean isNew = TextUtils.isEmpty(updateAddress);
                final RecipientsEditor editText = (RecipientsEditor) dialog
                        .findViewById(R.id.direct_input_address_editor);
                MessageUtil.setImeActionForShortScreen(editText);
                editText.setBackgroundDrawable(
                        ResourceManager.getDrawable("editbox_background_dialog"));
                editText.setText(updateAddress);
                editText.setSelection(updateAddress.length());
                int title = isNew ? R.string.add_group_member : R.string.update_group_member;
                dialog.setTitle(title);
                btn = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String address = editText.getText().toString();
                        // Stripping happens before validation, so the same form of the number is
                        // both checked and stored.
                        if (AddressUtil.isPhoneNumber(address)) {
                            address = PhoneNumberUtils.stripSeparators(address);
                        }
                        if (AddressUtil.isAcceptableNumber(address, true)) {
                            if (isNew) {
                                ArrayList<String> newMembers = new ArrayList<String>();
                                newMembers.add(address);
                                addMembers(newMembers);
                            } else {
                                updateMember(address, updateAddress);
                            }
                        } else {
                            MessageUtil.showInvalidRecipientsToast(MailGroupMemberListActivity.this);
                        }
                        // The dialog is dismissed whether or not the input was accepted.
                        dialog.dismiss();
                    }
                };
                btn.setOnClickListener(listener);
                break;
            default:
                break;
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected View createContentView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.mail_group_member_list_layout, null);
        return view;
    }

    @Override
    protected void applyDividerColor() {
        View root = findViewById(R.id.mail_group_member_list);
        root.setBackgroundDrawable(ResourceManager.getDrawable("list_background"));

        root = findViewById(R.id.add_mail_group_member_btn);
        root.setBackgroundDrawable(
                ResourceManager.getDrawable("btn_tool_bar_background"));

        root = findViewById(R.id.divider);
        root.setBackgroundDrawable(ResourceManager.getDrawable("list_item_divider"));
    }

    @Override
    protected void onHomeSelected() {
        finish();
    }

    /**
     * onClickLogic
     *
     * @param v the widget that handle onClick ACTION
     */
    public void addMailGroupMember(View v) {
        // Blocks at 20 shown rows, the same cap that addMembers computes from the cache.
        if (null != adapter && adapter.getCount() >= 20) {
            MessageUtil.makeToast(this, R.string.max_group_member_count_warning,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        showAddMemberOptions(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        clearLastStartIntent();
        if (data == null || Activity.RESULT_OK != resultCode) {
            return;
        }
        switch (requestCode) {
            case 0:
                ArrayList<String> selectedRecipientNums = data
                        .getStringArrayListExtra("recipient_info");
                if (selectedRecipientNums != null && selectedRecipientNums.size() > 0) {
                    // One returned recipient together with a non-empty KEY_UPDATE_ADDRESS in the
                    // returned bundle is treated as an edit. Any other result is added as a batch.
                    if (selectedRecipientNums.size() == 1) {
                        String newAddress = selectedRecipientNums.get(0);
                        String oldAddress = data.getBundleExtra(KEY_UPDATE_MEMBER_INFO).getString(
                                KEY_UPDATE_ADDRESS, "");
                        if (!TextUtils.isEmpty(oldAddress)) {
                            updateMember(newAddress, oldAddress);
                            return;
                        }
                    }
                    addMembers(selectedRecipientNums);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String address = adapter.getAddress(position);
        showAddMemberOptions(address);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set before refreshList runs and before the change listeners register, so callbacks from
        // this point on refresh immediately.
        resumed = true;
        AddressUtil.refreshLocalNumber(this);
        checkPermissions();
        if (pendingRefresh) {
            refreshList();
        }
        // Checked before the observers are registered, so a group that was removed or hidden while
        // stopped closes at once.
        finishIfGroupInvalid();
        getContentResolver()
                .registerContentObserver(Group.securityContentUri, true, addressObserver);
        GroupAddressCache.getInstance(this).addChangeListener(dataChangeListener);
    }

    @Override
    protected void onStop() {
        // Mirrors the registrations made in onStart. With resumed set to false, later callbacks
        // only mark a pending refresh.
        getContentResolver().unregisterContentObserver(addressObserver);
        GroupAddressCache.getInstance(this).removeChangeListener(dataChangeListener);
        resumed = false;
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        long id = intent.getLongExtra("extra_group_id", -1);
        CharSequence groupName = intent.getCharSequenceExtra("extra_group_name");
        // A different group resets title and dialogs, and finishes the launched activity.
        if (groupId != id) {
            groupId = id;
            this.groupName = groupName;
            setTitleText(getTitleText());
            removeDialogs();
            finishLaunchedActivity();
            getLoaderManager().restartLoader(0, null, this);
        } else if (0 == getRequestCode()) {
            relaunchLastIntent();
        }
    }

    @Override
    protected void onDestroy() {
        // The launched activity is finished only when really finishing, not on recreation, where the retained
        // fragment keeps the cursor.
        if (isFinishing()) {
            finishLaunchedActivity();
        }
        setListAdapter(null);
        // Removes each listener registered in onCreate, pairing AddressUtil.addListener and
        // ContactCache.registerListener.
        AddressUtil.removeListener(this);
        ContactCache.unregisterListener(this);
        adapter.setOnMemberRemoveListener(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // Empty results are received if permission is cancelled.
            // The value in case permission is allowed is PERMISSION_GRANTED
            if (PermissionUtil.isAllGranted(grantResults)) {
                // Permission allowed.
                ContactCache.refresh(this);
                // On a grant, the contact cache is refreshed and contact observers are registered
                // before checkPermissions runs again.
                DecoreMailApp.registerContactObservers();
                checkPermissions();
            } else {
                PermissionUtil.makePermissionToast(
                        this,
                        "android.permission.READ_CONTACTS",
                        PermissionUtil.PermissionKey.READ_CONTACTS).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Set in onCreate from the fragment tagged "state"; the loader callbacks write the current
     * cursor into it.
     */
    RetainedFragment retainedFragment;

    // used for preserves currently displayed data on configuration changed
    public static class RetainedFragment extends Fragment {
        // data object we want to retain
        public Cursor cursor;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // retain this fragment
            setRetainInstance(true);
        }
    }

}
