/*
 * Matches mail in which any recipient equals a configured address, either by a case-insensitive
 * text compare or as the same phone number. The address is held as a ContactCache entry so the
 * rule list can show a contact name. It persists under the shared recipient-address column with
 * type code 3.
 */
package jp.norvemex.mb.mail.rule;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mail.util.AddressUtil;

import java.util.ArrayList;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;

import app.database.MessageAddress;

import app.mail.compose.ContactCache;

import app.rule.RuleItem;

import theme.ThemeDrawables;

public class RecipientRule extends AbstractRule {

    public static final Parcelable.Creator<RecipientRule> CREATOR = new Parcelable.Creator<RecipientRule>() {

        @Override
        public RecipientRule createFromParcel(Parcel source) {
            return new RecipientRule(source);
        }

        @Override
        public RecipientRule[] newArray(int size) {
            return new RecipientRule[size];
        }
    };
    /**
     * Every read of the address in this class goes through getAddress() on this cache entry.
     */
    private ContactCache address;

    /**
     * matchMode is accepted but not stored.
     */
    public RecipientRule(long id, int matchMode, long folderId, String address) {
        this.folderId = folderId;
        this.id = id;
        this.address = ContactCache.get(address, true);
    }

    /**
     * The address is read before position, matching writeToParcel's order. The cache lookup
     * happens only after all reads are done.
     */
    private RecipientRule(Parcel source) {
        this.id = source.readLong();
        this.folderId = source.readLong();
        String address = source.readString();
        this.position = source.readInt();
        this.address = ContactCache.get(address, true);
    }

    @Override
    public void bindView(View view) {
        ImageView img = (ImageView) view.findViewById(R.id.rule_type_image);
        TextView content = (TextView) view.findViewById(R.id.rule_content);
        img.setImageDrawable(ThemeDrawables.getDrawable(ThemeDrawables.isDarkTheme(view.getContext()), "ic_rule_sender_avatar"));
        // Each bind fetches the entry again by address and replaces the field, so a contact name
        // added since construction is shown.
        ContactCache fromContact = ContactCache.get(this.address.getAddress(), true);
        this.address = fromContact;
        // Falls back to the raw address when the contact has no name.
        content.setText(TextUtils.isEmpty(fromContact.getName()) ? this.address.getAddress() : this.address.getDisplayName());
    }

    @Override
    public int matchMessage(MessageDbWrapper message) {
        // The three part lists are joined in order. An empty result, or an empty rule address,
        // gives -1 before any comparison.
        ArrayList<MessageAddress> recipients = new ArrayList<>();
        recipients.addAll(message.inlineParts);
        recipients.addAll(message.relatedParts);
        recipients.addAll(message.mixedParts);
        if (recipients.isEmpty() || TextUtils.isEmpty(this.address.getAddress())) {
            return -1;
        }
        for (MessageAddress to : recipients) {
            // An equal address, ignoring case, matches at once. Otherwise both addresses must pass
            // isPhoneNumber before isSameNumber is asked.
            if (this.address.getAddress().equalsIgnoreCase(to.realAddress)) {
                return -2;
            }
            if (AddressUtil.isPhoneNumber(to.realAddress) && AddressUtil.isPhoneNumber(this.address.getAddress())
                    && AddressUtil.isSameNumber(this.address.getAddress(), to.realAddress)) {
                return -2;
            }
        }
        return -1;
    }

    @Override
    public boolean isEquivalent(RuleItem item) {
        if (!((item instanceof RecipientRule) && item.getFolderId() == this.folderId)) {
            return false;
        }
        String toAddress = (String) item.toContentValues().get("rule_recipients_address");
        // Returns false only when the addresses differ ignoring case and they are also not both
        // phone numbers that isSameNumber accepts. The same rule is used in matchMessage.
        if (!this.address.getAddress().equalsIgnoreCase(toAddress) &&
                (!AddressUtil.isPhoneNumber(toAddress) ||
                !AddressUtil.isPhoneNumber(this.address.getAddress()) ||
                !AddressUtil.isSameNumber(this.address.getAddress(), toAddress))) {
            return false;
        }
        return true;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("ruler_folderId", Long.valueOf(this.folderId));
        // ruler_type 3 tells this row apart from a sender rule, which stores its address under the
        // same column.
        values.put("ruler_type", Integer.valueOf(3));
        values.put("rule_recipients_address", this.address.getAddress());
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.folderId);
        dest.writeString(this.address.getAddress());
        dest.writeInt(this.position);
    }
}
