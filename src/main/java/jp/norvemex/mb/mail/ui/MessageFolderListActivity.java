package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;

/**
 * The home list in folder mode: the inbox, sent box, drafts and spam, then the user folders,
 * each with its message count. A row opens that folder's message list.
 */
public class MessageFolderListActivity extends BaseModeActivity
        implements AdapterView.OnItemClickListener, FolderManager.FolderListener {

    private FolderAdapter adapter;

    private static class FolderAdapter extends ArrayAdapter<FolderManager.FolderInfo> {
        FolderAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1,
                    new ArrayList<FolderManager.FolderInfo>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            FolderManager.FolderInfo folder = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1))
                    .setText(EmojiTextFilter.getInstance(getContext()).filter(folder.name));
            // FolderManager fills a received (type 1) folder's count with its unread figure and
            // unreadCount with its total (_count): that row reads "unread / total". Other folders'
            // count is already their total.
            ((TextView) view.findViewById(android.R.id.text2)).setText(1 == folder.type && folder.unreadCount > 0
                    ? folder.count + " / " + folder.unreadCount : String.valueOf(folder.count));
            return view;
        }
    }

    @Override
    protected View createContentView() {
        return getLayoutInflater().inflate(R.layout.mode_list_layout, null);
    }

    @Override
    protected void applyDividerColor() {
        //Nothing
    }

    @Override
    protected void initLayout() {
        if (adapter != null) {
            return;
        }
        adapter = new FolderAdapter(this);
        ListView listView = getListView();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        FolderManager.getInstance(this).addListener(this);
        setupActionBarNavigation();
    }

    @Override
    protected void loadMailList(Intent intent) {
        refreshContent();
    }

    @Override
    protected String[] getNavigationItems() {
        return new String[] {getString(R.string.list_folder), getString(R.string.list_thread)};
    }

    /**
     * The inbox keeps the first row, so the list is ordered as seen from the inbox.
     */
    @Override
    protected void refreshContent() {
        if (adapter != null) {
            adapter.clear();
            adapter.addAll(FolderManager.getInstance(this).getOrderedFolders(FolderManager.INBOX_FOLDER_ID));
        }
    }

    @Override
    public void onFoldersChanged() {
        refreshContent();
    }

    @Override
    protected void onNavigationChanged() {
        DecoreMailApp.switchMessageMode(this, true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        navigateToFolder(adapter.getItem(position));
    }

    @Override
    protected void onDestroy() {
        FolderManager.getInstance(this).removeListener(this);
        super.onDestroy();
    }
}
