/*
 * Holds the state and accessors shared by the mail rule types: a database id, a target folder id,
 * a list position and a lazily built folder action.
 */
package jp.norvemex.mb.mail.rule;

import android.os.Parcelable;

import app.rule.RuleItem;

public abstract class AbstractRule implements RuleItem, Parcelable {

    protected long id;
    protected RuleAction action;
    protected long folderId;
    protected int position;

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public RuleAction getRule() {
        // The action is built once from folderId as it is at first call. Later changes to folderId
        // do not alter an action that was already created.
        if (this.action == null) {
            this.action = new RuleAction.SetFolderAction(this.folderId);
        }
        return this.action;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public long getFolderId() {
        return this.folderId;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public int getPosition() {
        return this.position;
    }
}
