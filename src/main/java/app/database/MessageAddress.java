/*
 * Maps one address row of a message to and from the mail content provider, with addressType
 * telling the address's role. Rows are read through the per-message address URI, either all of
 * them or only one type, and readFromCursor turns each cursor row into a record. New records come
 * from raw strings through fromAddresses, which resolves each one against ContactInfoCache.
 * toContentValues then gives the insert values, so messageId must be set first.
 */
package app.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import mail.util.AddressUtil;
import mail.util.ContactInfoCache;

import jp.norvemex.mb.mail.db.DbRecord;
import jp.norvemex.mb.mail.provider.MailContract;

import java.util.ArrayList;
import java.util.List;

public class MessageAddress extends DbRecord {

    public long contactId;

    public String realAddress;

    public String realDisplayName;

    public int addressType;

    public long messageId;

    public MessageAddress() {
        this.uri = MailContract.Address.allAddressUri;

    }


    /**
     * Returns one record per row whose address_type equals type, and an empty array when nothing
     * matches. The array is sized from getCount, so each slot takes exactly one moveToNext.
     */
    public static MessageAddress[] queryByMessageAndType(Context context, long messageId, int type) {
        String selection = "address_type=" + type;
        final Uri uri = ContentUris.withAppendedId(MailContract.Address.allAddressMessageUri, messageId);
        Cursor cursor = context.getContentResolver().query(uri,
                MailContract.Address.columns, selection, null, null);
        try {
            MessageAddress[] addresses = new MessageAddress[cursor.getCount()];
            for (int i = 0; i < addresses.length; i++) {
                cursor.moveToNext();
                addresses[i] = new MessageAddress().readFromCursor(cursor);
            }
            return addresses;
        } finally {
            cursor.close();
        }
    }

    /**
     * Unlike queryByMessageAndType, an empty result gives null, so callers must check for it.
     * Otherwise rows are built through DbRecord.createFromCursor in cursor order.
     */
    public static MessageAddress[] queryByMessage(Context context, long messageId) {
        String selection = null;

        final Uri uri = Uri.withAppendedPath(MailContract.Address.allAddressMessageUri, String.valueOf(messageId));
        Cursor cursor = context.getContentResolver().query(uri, MailContract.Address.columns,
                selection, null, null);
        try {
            if (cursor.getCount() < 1) {
                return null;
            }
            ArrayList<MessageAddress> addresses = new ArrayList<>();
            while (cursor.moveToNext()) {
                MessageAddress address = (MessageAddress) DbRecord.createFromCursor(cursor, MessageAddress.class);
                addresses.add(address);
            }
            return addresses.toArray(new MessageAddress[(addresses.size())]);
        } finally {
            cursor.close();
        }
    }

    /**
     * A null list gives an empty list. Each record carries only the type and the resolved address
     * and contact id, and messageId stays 0 until the caller sets it.
     */
    public static ArrayList<MessageAddress> fromAddresses(List<String> addresses, int type) {
        ArrayList<MessageAddress> result = new ArrayList<>();
        if (addresses != null) {
            for (String address : addresses) {
                MessageAddress ma = new MessageAddress();
                ma.addressType = type;
                ma.resolveAddress(address);
                result.add(ma);
            }
        }
        return result;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("msg_id", messageId);
        values.put("contact_id", contactId);
        values.put("real_address", realAddress);
        values.put("real_display_name", realDisplayName);
        values.put("address_type", addressType);
        return values;
    }

    @Override
    public MessageAddress readFromCursor(Cursor cursor) {
        // The first three columns are read by position, so MailContract.Address.columns must list
        // id, message id and contact id first. The rest are looked up by name and throw if absent.
        uri = MailContract.Address.allAddressUri;
        recordId = cursor.getLong(0);
        messageId = cursor.getLong(1);
        contactId = cursor.getLong(2);
        realAddress = cursor.getString(
                cursor.getColumnIndexOrThrow("real_address"));
        realDisplayName = cursor.getString(
                cursor.getColumnIndexOrThrow("real_display_name"));
        addressType = cursor.getInt(
                cursor.getColumnIndexOrThrow("address_type"));
        return this;
    }

    /**
     * A phone number is stored in the form the cache returns in info.phone, while any other string
     * is stored as given. contactId takes info.photoId only when the cache found a name, otherwise
     * 0.
     */
    public void resolveAddress(String address) {
        ContactInfoCache.ContactInfo info;
        if (AddressUtil.isPhoneNumber(address)) {
            info = ContactInfoCache.getInstance().lookupPhone(address, true);
            realAddress = info.phone;
        } else {
            info = ContactInfoCache.getInstance().lookupEmail(address, true);
            realAddress = address;
        }
        contactId = info.name != null ? info.photoId : 0L;
    }
}
