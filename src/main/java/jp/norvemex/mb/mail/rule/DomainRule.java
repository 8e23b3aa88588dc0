/*
 * Matches mail whose sender or recipient address ends with a configured domain, depending on a
 * match mode. It persists the domain under the shared recipient-address column and shows it with a
 * domain icon. The match mode is parcelled but not written to content values.
 */
package jp.norvemex.mb.mail.rule;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;

import app.database.MessageAddress;

import app.resources2.ResourceManager;

import app.rule.RuleItem;

public class DomainRule extends AbstractRule {

    public static final Parcelable.Creator<DomainRule> CREATOR = new Parcelable.Creator<DomainRule>() {

        @Override
        public DomainRule createFromParcel(Parcel source) {
            return new DomainRule(source);
        }

        @Override
        public DomainRule[] newArray(int size) {
            return new DomainRule[size];
        }
    };
    private String domain;
    /**
     * A value of 1 checks the sender and 2 checks the recipients. Any other value makes
     * matchMessage return -1.
     */
    private int matchMode;

    public DomainRule(long id, long folderId, String domain, int matchMode) {
        this.id = id;
        this.folderId = folderId;
        this.domain = domain;
        this.matchMode = matchMode;
    }

    /**
     * Fields are read in the order writeToParcel writes them: id, folderId, domain, matchMode,
     * position.
     */
    private DomainRule(Parcel source) {
        this.id = source.readLong();
        this.folderId = source.readLong();
        this.domain = source.readString();
        this.matchMode = source.readInt();
        this.position = source.readInt();
    }

    @Override
    public void bindView(View view) {
    	ImageView rule_type_img = (ImageView)view.findViewById(R.id.rule_type_image);
        rule_type_img.setImageDrawable(ResourceManager.getDrawable("ic_domain_rule"));
        ((TextView) view.findViewById(R.id.rule_content)).setText(this.domain);
    }

    @Override
    public int matchMessage(MessageDbWrapper message) {
        int i = 0;
        if (this.matchMode == 1) {
        	MessageAddress from = message.primaryPart;
        	if (from == null) {
        		return -1;
        	}
        	String fromAddress = from.realAddress;
        	if (TextUtils.isEmpty(fromAddress) || TextUtils.isEmpty(this.domain)) {
        		return -1;
        	}
        	if (fromAddress.toLowerCase().endsWith(this.domain.toLowerCase())) {
            	return -2;
            } else {
                return -1;
            }
        } else if (this.matchMode == 2) {
        	// Recipients are gathered from inlineParts, relatedParts and mixedParts in that order.
        	// The first address ending with the domain returns -2, and addresses that are empty
        	// are skipped.
        	ArrayList<MessageAddress> recipients = new ArrayList<>();
            recipients.addAll(message.inlineParts);
            recipients.addAll(message.relatedParts);
            recipients.addAll(message.mixedParts);
            if (recipients.isEmpty() || TextUtils.isEmpty(this.domain)) {
                return -1;
            }
            int length = recipients.size();
            while (i < length) {
                MessageAddress to = recipients.get(i);
                if (!TextUtils.isEmpty(to.realAddress) && to.realAddress.toLowerCase().endsWith(this.domain.toLowerCase())) {
                    return -2;
                }
                i++;
            }
        }
        return -1;
    }

    @Override
    public boolean isEquivalent(RuleItem item) {
        // Compares the other rule's stored rule_recipients_address value with this domain,
        // ignoring case. matchMode does not take part, so sender-mode and recipient-mode rules for
        // the same domain and folder are equivalent.
        return (item instanceof DomainRule) && item.getFolderId() == this.folderId && ((String) item.toContentValues().get("rule_recipients_address")).equalsIgnoreCase(this.domain);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("ruler_folderId", Long.valueOf(this.folderId));
        values.put("ruler_type", Integer.valueOf(2));
        // Only folder, type and domain are stored, so matchMode is not part of these content
        // values.
        values.put("rule_recipients_address", this.domain);
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.folderId);
        dest.writeString(this.domain);
        dest.writeInt(this.matchMode);
        dest.writeInt(this.position);
    }
}
