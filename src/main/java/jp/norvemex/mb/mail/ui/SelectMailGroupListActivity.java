/*
 * Reuses the mail group list as a read-only picker: the add button is hidden, groups cannot be
 * edited, and tapping a group returns that group's member address strings in the
 * "extra_mail_group_members" extra with RESULT_OK.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import jp.norvemex.mb.mail.R;
import mail.util.GroupAddressCache;

public class SelectMailGroupListActivity extends MailGroupListActivity {
	@Override
	protected void setupListView() {
		((Button) findViewById(R.id.add_mail_group_btn)).setVisibility(View.GONE);
		groupAdapter.setEditable(false);

		getListView().setEmptyView(findViewById(R.id.empty));
	}

	@Override
	protected CharSequence getTitleText() {
		return getString(R.string.mail_group);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The group id comes from the adapter's position, and its members are read through the
		// shared GroupAddressCache.
		long groupId = groupAdapter.getGroupId(position);
		ArrayList<String> members = GroupAddressCache.getInstance(this).getAddressStrings(groupId);
		Intent intent = new Intent();
		intent.putStringArrayListExtra("extra_mail_group_members", members);
		setResult(RESULT_OK, intent);
		finish();
	}
}
