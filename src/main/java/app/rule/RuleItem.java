/*
 * Contract for one stored rule: it matches a message, draws itself into a list row, converts to
 * ContentValues for saving, and carries its row id, position and target folder.
 */
package app.rule;

import android.content.ContentValues;
import android.os.Parcelable;
import android.view.View;

import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.rule.RuleAction;

public interface RuleItem extends Parcelable {
	public int matchMessage(MessageDbWrapper msg);
	public void bindView(View rowview);
	public ContentValues toContentValues();
	public RuleAction getRule();
	public void setId(long id);
	public long getId();
	public int getPosition();
	public void setPosition(int position);
	public long getFolderId();
	public boolean isEquivalent(RuleItem item);
}
