/*
 * Shows the mail groups in a list, fed by a CursorLoader over the group content URI, and starts
 * other screens from it. Tapping a row opens that group's member list. Long-pressing a row opens
 * the group dialog activity in mode 1. The add button opens the same dialog in mode 0. A row's
 * delete button asks for confirmation first. The id of the group being edited or deleted is kept
 * in editingGroupId, which the listeners, the confirm dialog and the loader callback all share.
 * The last cursor is parked in a retained fragment so a recreated activity can fill the list
 * before its loader delivers.
 */
package jp.norvemex.mb.mail.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;
import app.resources2.ResourceManager;
import mail.util.GroupAddressCache;
import mail.util.MessageUtil;

public class MailGroupListActivity extends CustomTitleListActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    private static final int DIALOG_ID_CONFIRM_DELETE = 0;
    protected GroupCursorAdapter groupAdapter;
    /**
     * Id of the group targeted by the latest long-press or delete request; 0 means no target. It
     * survives recreation through onSaveInstanceState and is reset when a reload no longer
     * contains that group.
     */
    private long editingGroupId = 0;
    
    private static final String EXTRA_KEY_GROUP_NAME = "extra_group_name";
    private static final String EXTRA_GROUP_NAME_DIALOG_MODE = "extra_group_name_dialog_mode";
    private static final String EXTRA_GROUP_ID = "extra_group_id";
    /**
     * Bundle key under which editingGroupId is saved and restored.
     */
    private static final String KEY_EDITING_GROUP_ID = "key_editing_or_delete_group_id";

    @Override
    protected void onCreate(Bundle savedState) {
        // The base's onCreate already calls setupListView(), which uses the adapter.
        groupAdapter = new GroupCursorAdapter(this,null,0);
        super.onCreate(savedState);
        if(savedState != null) {
            editingGroupId = savedState.getLong(KEY_EDITING_GROUP_ID, 0);
        }
        FragmentManager fm = getFragmentManager();
        // A fragment found under the "state" tag is the one retained from a previous instance; if
        // its cursor is still open, the list shows those rows right away instead of staying empty
        // until the loader finishes.
        retainedFragment = (RetainedFragment)fm.findFragmentByTag("state");
        if(retainedFragment == null) {
            retainedFragment = new RetainedFragment();
            // The field is assigned before the asynchronous commit completes, so onLoadFinished
            // and onLoaderReset always have a fragment to write the cursor into.
            fm.beginTransaction().add(retainedFragment, "state").commit();
        } else {
            Cursor c = retainedFragment.cursor;
            if(c != null && !c.isClosed()){
                groupAdapter.changeCursor(retainedFragment.cursor);
            }
        }
        setupListView();
        setListAdapter(groupAdapter);
        // Loader id 0 with this activity as callbacks; onResume later restarts the same id.
        getLoaderManager().initLoader(0, null, this);
    }
    
    protected void setupListView() {
        groupAdapter.setDeleteButtonEnabled(true);
        // Delete buttons in the rows report their position here, and the listener turns that
        // position into a group id.
        groupAdapter.setDeleteRequestListener(new GroupDeleteRequestListener());
        getListView().setOnItemLongClickListener(new GroupLongClickListener());
    }
    
    private final class GroupDeleteRequestListener implements GroupCursorAdapter.DeleteRequestListener{

        @Override
        public void onDeleteRequested(int position) {
            // The id is captured now because the confirm button reads editingGroupId when clicked,
            // and row positions can shift if the list reloads while the dialog is open.
            editingGroupId = groupAdapter.getGroupId(position);
            showDialog(DIALOG_ID_CONFIRM_DELETE);
        }
    }
    
    private final class GroupLongClickListener implements AdapterView.OnItemLongClickListener{
        
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(MailGroupListActivity.this,CreateOrEditGroupDialogAcitvity.class);
            // Mode 1 is sent here with the group id and name; addMailGroup sends mode 0 with
            // neither.
            intent.putExtra(EXTRA_GROUP_NAME_DIALOG_MODE,1);
            editingGroupId = groupAdapter.getGroupId(position);
            CharSequence groupName = groupAdapter.getGroupName(position);
            intent.putExtra(EXTRA_GROUP_ID, editingGroupId);
            intent.putExtra(EXTRA_KEY_GROUP_NAME, groupName);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Started for a result only so that onActivityResult runs clearLastStartIntent; the
            // request and result codes are ignored.
            startActivityForResult(intent, 0);
            return true;
        }
    }
    
    public void addMailGroup(View view) {
        if(groupAdapter != null) {
            // The limit counts groups in GroupAddressCache, not adapter rows: with 20 cached
            // groups a warning toast is shown and nothing is started, while with 19 the dialog
            // opens.
            if(GroupAddressCache.getInstance(this).getGroupIds().size() >= 20) {
                MessageUtil.makeToast(this,R.string.max_group_count_warning, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Intent intent = new Intent(this,CreateOrEditGroupDialogAcitvity.class);
        intent.putExtra(EXTRA_GROUP_NAME_DIALOG_MODE,0);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        clearLastStartIntent();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Theme drawables are re-fetched by name so the list, toolbar button and divider match the
        // new configuration.
        applyDividerColor();
    }
    
    @Override
    protected void applyDividerColor() {
        findViewById(R.id.mail_group_list).setBackgroundDrawable(ResourceManager.getDrawable("list_background"));
        findViewById(R.id.add_mail_group_btn).setBackgroundDrawable(ResourceManager.getDrawable("btn_tool_bar_background"));
        findViewById(R.id.divider).setBackgroundDrawable(ResourceManager.getDrawable("list_item_divider"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The target id is persisted so a confirm dialog restored after recreation still deletes
        // the right group.
        outState.putLong(KEY_EDITING_GROUP_ID, editingGroupId);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        long groupId = groupAdapter.getGroupId(position);
        CharSequence groupName = groupAdapter.getGroupName(position);
        Intent intent = new Intent(this,MailGroupMemberListActivity.class);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_KEY_GROUP_NAME, groupName);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    protected View createContentView() {
        return LayoutInflater.from(this).inflate(R.layout.mail_group_list_layout,null);
    }
    
    @Override
    protected void setupTitle(){
        super.setupTitle();
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.mail_group_setting);
    }

    @Override
    protected void onHomeSelected() {
        finish();
    }

    @Override
    protected void onPrepareContent() {}
    
    private Dialog createDeleteDialog(Bundle bundle) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setIcon(ResourceManager.getDrawableId("alert_dialog_icon"));
        builder.setTitle(R.string.alert_dialog_delete_title);
        builder.setMessage(R.string.delete_group_confirm_msg);
        // The positive listener is left null here; onPrepareDialog attaches the real click handler
        // each time the dialog is shown, so the handler reads the current editingGroupId.
        builder.setPositiveButton(R.string.alert_dialog_delete, null);
        builder.setNegativeButton(R.string.alert_dialog_Cancel, null);
        return builder.create();
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        switch (id) {
            case DIALOG_ID_CONFIRM_DELETE:
                return createDeleteDialog(bundle);
            default:
                break;
        }
        return super.onCreateDialog(id, bundle);
    }
    
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
        switch(id) {
            case DIALOG_ID_CONFIRM_DELETE:
                AlertDialog alertDialog = (AlertDialog)dialog;
                // A View.OnClickListener set directly on the button replaces the dialog's
                // automatic dismissal, which is why the handler dismisses the dialog itself.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteGroup(editingGroupId);
                        dialog.dismiss();
                    }
                });
                break;
        }
        super.onPrepareDialog(id, dialog, args);
    }
    
    private void deleteGroup(long groupId) {
        // 0 is the "no target" value, for example after onLoadFinished reset the id because the
        // group had disappeared.
        if(groupId == 0) {
            return;
        }
        // The delete is done only if the cache knows the group. It removes the provider row first,
        // then the cache entry, and only then shows the completion toast.
        if(GroupAddressCache.getInstance(this).containsGroup(groupId)){
            Uri uri = ContentUris.withAppendedId(MailContract.Group.securityContentUri, groupId);
            getContentResolver().delete(uri, null, null);
            GroupAddressCache.getInstance(this).removeGroup(groupId);
            MessageUtil.makeToast(this, R.string.delete_group_completed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection is used, so every group is loaded; the highest _id comes first.
        return new CursorLoader(this, MailContract.Group.securityContentUri,
                MailContract.Group.columns, null, null, "_id desc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands the old cursor back without closing it, leaving its lifetime to the
        // loader.
        groupAdapter.swapCursor(data);
        // Stored so a recreated activity can reuse these rows in onCreate.
        retainedFragment.cursor = groupAdapter.getCursor();
        if(editingGroupId > 0) {
            boolean found = false;
            // Checks every row for the target id. If none matches, the deleted or edited group is
            // gone from the data.
            for(int i = 0; i < groupAdapter.getCount(); i++) {
                if(groupAdapter.getItemId(i) == editingGroupId) {
                    found = true;
                }
            }
            // The group being edited or deleted no longer exists
            if(!found) {
                editingGroupId = 0;
                // Drops the managed confirm dialog and the launched edit screen so neither can act
                // on a group that no longer exists.
                removeDialog(DIALOG_ID_CONFIRM_DELETE);
                finishLaunchedActivity();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Both references are cleared because the loader is about to release this cursor.
        groupAdapter.swapCursor(null);
        retainedFragment.cursor = null;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Forces a fresh query each time the activity returns to the foreground, on top of the
        // initLoader call in onCreate.
        getLoaderManager().restartLoader(0, null, this);
    }
    /**
     * Headless fragment kept across configuration changes through setRetainInstance; it carries
     * the most recently loaded cursor from one activity instance to the next.
     */
    public static class RetainedFragment extends Fragment {
        public Cursor cursor;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
    RetainedFragment retainedFragment;
}
