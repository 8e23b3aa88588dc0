/*
 * Matches carrier-sent mail by sender address and routes it to a fixed folder. Rules of this type
 * persist only their folder and a type code, and are parcelled as id, folder id and position.
 */
package jp.norvemex.mb.mail.rule;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import mail.util.AdFolderUtil;

import app.database.MessageAddress;

import jp.norvemex.mb.mail.db.MessageDbWrapper;

import app.rule.RuleItem;

public class AdvertisementRule extends AbstractRule {

    public static final Parcelable.Creator<AdvertisementRule> CREATOR = new Parcelable.Creator<AdvertisementRule>() {

        @Override
        public AdvertisementRule createFromParcel(Parcel source) {
            return new AdvertisementRule(source);
        }

        @Override
        public AdvertisementRule[] newArray(int size) {
            return new AdvertisementRule[size];
        }
    };

    public AdvertisementRule(long id, long folderId) {
        this.id = id;
        this.folderId = folderId;
    }

    /**
     * The read order (id, folderId, position) must mirror writeToParcel exactly, or the fields are
     * filled with each other's values.
     */
    public AdvertisementRule(Parcel source) {
        this.id = source.readLong();
        this.folderId = source.readLong();
        this.position = source.readInt();
    }

    @Override
    public void bindView(View view) {
    }

    @Override
    public int matchMessage(MessageDbWrapper message) {
        MessageAddress from = message.primaryPart;
        if (from == null) {
            return -1;
        }
        String fromAddress = from.realAddress;
        // Returns -2 only when msgType is 1 and the non-empty sender address passes
        // isCarrierAddress. A missing primaryPart or any other message yields -1.
        if (message.msgType == 1 && !TextUtils.isEmpty(fromAddress) && AdFolderUtil.isCarrierAddress(fromAddress)) {
            return -2;
        }
        return -1;
    }

    @Override
    public boolean isEquivalent(RuleItem item) {
        // Only type and folder are compared, so any two advertisement rules pointing at the same
        // folder count as duplicates.
        return (item instanceof AdvertisementRule) && item.getFolderId() == this.folderId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("ruler_folderId", Long.valueOf(this.folderId));
        // ruler_type 4 marks this kind. The other rules here use 0 for sender, 1 for subject, 2
        // for domain and 3 for recipient.
        values.put("ruler_type", Integer.valueOf(4));
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.folderId);
        dest.writeInt(this.position);
    }
}
