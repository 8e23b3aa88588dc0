/*
 * Matches mail whose subject contains a configured text, ignoring case. The result is -2 when the
 * whole subject is that text, and the text's length for a partial hit. The rule persists the text
 * under ruler_subject with type code 1 and shows it with a star icon.
 */
package jp.norvemex.mb.mail.rule;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;

import app.resources2.ResourceManager;

import app.rule.RuleItem;

public class SubjectRule extends AbstractRule {

    public static final Parcelable.Creator<SubjectRule> CREATOR = new Parcelable.Creator<SubjectRule>() {

        @Override
        public SubjectRule createFromParcel(Parcel source) {
            return new SubjectRule(source);
        }

        @Override
        public SubjectRule[] newArray(int size) {
            return new SubjectRule[size];
        }
    };
    private String subject = null;

    public SubjectRule(long id, int matchMode, long folderId, String subject) {
        this.folderId = folderId;
        this.subject = subject;
        this.id = id;
    }

    private SubjectRule(Parcel source) {
        this.id = source.readLong();
        this.folderId = source.readLong();
        this.subject = source.readString();
        this.position = source.readInt();
    }

    @Override
    public RuleAction getRule() {
        if (this.action == null) {
            this.action = new RuleAction.SetFolderAction(getFolderId());
        }
        return this.action;
    }

    @Override
    public void bindView(View view) {
        ImageView img = (ImageView) view.findViewById(R.id.rule_type_image);
        TextView content = (TextView) view.findViewById(R.id.rule_content);
        img.setImageDrawable(ResourceManager.getDrawable("ic_menu_star"));
        content.setText(this.subject);
    }

    // -2 for an exact match, -1 for no match, else the length of the matched text
    @Override
    public int matchMessage(MessageDbWrapper message) {
        String toSubject = message.subject;
        // Mail with no subject never matches.
        if (toSubject == null) {
            return -1;
        }
        // Both strings are upper-cased, so the contains test ignores case.
        String toUpper = toSubject.toUpperCase();
        String fromUpper = this.subject.toUpperCase();
        int pos = toUpper.indexOf(fromUpper);
        if (pos >= 0) {
            // For example, rule "SALE" and subject "Big sale today" give pos 4. The lengths 4 and
            // 14 differ, so 4 is returned. The subject "sale" has equal length and returns -2.
            return fromUpper.length() == toUpper.length() ? -2 : fromUpper.length();
        } else {
            return -1;
        }
    }

    @Override
    public boolean isEquivalent(RuleItem item) {
        // Equivalent rules share type and folder and have subject texts that are equal ignoring
        // case.
        return (item instanceof SubjectRule) && item.getFolderId() == this.folderId && ((String) item.toContentValues().get("ruler_subject")).equalsIgnoreCase(this.subject);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("ruler_folderId", Long.valueOf(this.folderId));
        values.put("ruler_type", Integer.valueOf(1));
        values.put("ruler_subject", this.subject);
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.folderId);
        // The write order id, folderId, subject, position must stay in step with the Parcel
        // constructor.
        dest.writeString(this.subject);
        dest.writeInt(this.position);
    }
}
