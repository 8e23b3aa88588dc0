/*
 * Caches contact details (name, label, photo, presence and status) looked up from the platform
 * contacts provider by email address or phone number. A single instance is created by init and
 * read through getInstance. lookup routes an address to lookupEmail or lookupPhone. Those consult
 * a shared map, guarded by synchronizing on it, and on a miss run queryEmailInfo or queryPhoneInfo
 * and store the result. Each query and photo read first checks READ_CONTACTS and leaves the
 * ContactInfo empty without it. markAllStale flags existing entries so the next lookup that is
 * allowed to query refreshes them.
 */
package mail.util;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.StatusUpdates;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import app.database.ContentHelper;

public class ContactInfoCache {
    /**
     * The phone query reads its columns by position, 0 to 5, in this order: number, label, display
     * name, contact id, presence, status.
     */
    private static final Uri dataUri = Data.CONTENT_URI;
    private static final String[] dataProjection = {
        Data.DATA1, Data.DATA3, Data.DISPLAY_NAME, Data.CONTACT_ID,
        Data.CONTACT_PRESENCE, Data.CONTACT_STATUS
    };

    private static ContactInfoCache instance;

    private static final Uri emailUri = dataUri;
    /**
     * queryEmailInfo reads these columns by position: column 0 is tried as the name first and
     * column 3 (display name) is the fallback, column 1 is presence and column 2 the contact id.
     */
    private static final String[] emailProjection = {
        "data4", Data.CONTACT_PRESENCE, Data.CONTACT_ID, Data.DISPLAY_NAME
    };

    /**
     * Group 1 takes either a double-quoted name or a run of characters without angle brackets or
     * quotes, and group 2 takes the text inside the angle brackets; for `"Name" <x>` group 1 is
     * `"Name"` with its quotes kept and group 2 is `x`.
     */
    public static final Pattern NAME_ADDRESS_PATTERN = Pattern.compile(
            "\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");

    /**
     * Group 1 is the text between the quotes, with the whitespace around the quotes dropped, so `
     * "A B"  ` yields `A B`.
     */
    public static final Pattern QUOTED_NAME_PATTERN = Pattern.compile(
            "\\s*\"([^\"]*)\"\\s*");

    /**
     * Keys are the email string exactly as passed in, or the phone number after separator
     * stripping. Results of failed lookups are stored too, so a miss with no name is cached like a
     * hit.
     */
    private final HashMap<String, ContactInfo> cache = new HashMap<String, ContactInfo>();

    private final Context context;
    
    /**
     * Mutable lookup result. photoId holds the contact id read by the query and is used to open
     * the contact photo. stale is set only by markAllStale, so new entries start as false.
     */
    public class ContactInfo {
        public String name;
        public String phone;
        public String label;
        public long photoId;
        public int presence;
        public BitmapDrawable photo;
        public String status;
        private boolean stale;

        public boolean isStale() {
            return stale;
        }

        @Override
        public String toString() {
            // Leaves out label, status and the photo.
            return new StringBuilder("name=").append(name).append(", phone=").append(phone)
                .append(", pid=").append(photoId).append(", presence=").append(presence)
                .append(", stale=").append(stale).toString();
        }
    }

    private ContactInfoCache(Context context) {
        this.context = context;
    }
    
    /**
     * The email test runs first, so an address that passes both tests goes to lookupEmail.
     * Anything that passes neither yields null without touching the cache.
     */
    private ContactInfo lookupByAddress(String address, boolean staleOk) {
        if (AddressUtil.isEmailAddress(address))
            return lookupEmail(address, staleOk);
        if (AddressUtil.isPhoneNumber(address))
            return lookupPhone(address, staleOk);
        return null;
    }

    /**
     * Returns null until init has run.
     */
    public static ContactInfoCache getInstance() {
        return instance;
    }

    /**
     * Get the appropriate presence icon for a contact's presence.
     */
    private int getPresenceIcon(int presence) {
        // Zero yields resource id 0, which stands for no icon; any other value is mapped by the
        // platform.
        if (presence != 0) {
            return StatusUpdates.getPresenceIconResourceId(presence);
        }
        return 0;
    }

    /**
     * Each call replaces the instance and so discards every cached entry.
     */
    public static void init(Context context) {
        instance = new ContactInfoCache(context);
    }

    private void loadPhoto(ContactInfo info, Cursor cursor) {
        long photoId = info.photoId;
        // Does its work only while the id is nonzero and no photo is set yet. Without
        // READ_CONTACTS, or when the contact has no photo, the stream stays null and photo remains
        // null.
        if (photoId != 0 && info.photo == null) {
            Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, photoId);
            InputStream input = null;
            if ((PermissionUtil.hasPermission(context, Manifest.permission.READ_CONTACTS))) {
                input = ContactsContract.Contacts.openContactPhotoInputStream(
                        context.getContentResolver(), person);
            }
            if (input != null) {
                try {
                    Bitmap bitmap = MessageUtil.decodeBitmap(input);
                    if (bitmap != null) {
                        info.photo = new BitmapDrawable(context.getResources(), bitmap);
                    }
                } finally {
                    // The close runs even when decoding throws. A failed close drops the decoded
                    // photo, so photo is set only when both decode and close succeed.
                    try {
                        input.close();
                    } catch (IOException e) {
                        info.photo = null;
                    }
                }
            }
        }
    }

    private ContactInfo queryPhoneInfo(String phone) {
        ContactInfo info = new ContactInfo();
        info.phone = phone;
        
        Cursor cursor = null;
        String selection;
        String[] selectionArgs = new String[1];
        boolean fuzzy = false;
        // When lastTenDigits gives a value, the number is matched as a suffix with LIKE and rows
        // are filtered afterwards in fuzzy mode. Otherwise the normalized number in phone_lookup
        // must equal the given string exactly.
        String subphone = AddressUtil.lastTenDigits(phone);
        if (subphone != null) {
            selection = "mimetype='vnd.android.cursor.item/phone_v2' AND " + 
            		"raw_contact_id IN (SELECT raw_contact_id FROM phone_lookup " +
            		"WHERE normalized_number LIKE ?)";
            selectionArgs[0] = "%" + subphone;
			fuzzy = true;
        }
        else {
        	selection = "mimetype='vnd.android.cursor.item/phone_v2' AND " +
        			"raw_contact_id IN (SELECT raw_contact_id FROM phone_lookup " + 
        			"WHERE normalized_number = ?)";
        	selectionArgs[0] = phone;
        }
        
        if ((PermissionUtil.hasPermission(context, Manifest.permission.READ_CONTACTS))) {
            cursor = context.getContentResolver().query(dataUri, dataProjection, selection,
                    selectionArgs, null);
        }
        // Covers both a missing permission and a provider failure. The returned info carries only
        // the phone number, and lookupPhone caches it as is.
        if (cursor == null) {
            Log.w("Contactcache", "queryContactInfoByNumber(" + info.phone + ") returned NULL cursor!"
                    + " contact uri used " + dataUri);
            return info;
        }
        
        boolean found = false;
        // Position of the first fuzzy row whose normalized digits pass isFullNumber; -1 means none
        // seen.
        int full = -1;
        try {
        	while (cursor.moveToNext()) {            
        		String pn = cursor.getString(0);
        		// In exact mode the first row is taken. In fuzzy mode a row is taken only if
        		// isSameDialedNumber confirms it; otherwise the scan goes on.
        		if (fuzzy == false || (fuzzy && AddressUtil.isSameDialedNumber(phone, pn))) {
        			found = true;
        			break;
        		}
        		if (fuzzy && full < 0 && pn != null && AddressUtil.isFullNumber(AddressUtil.normalizeDigits(pn))) {
        			full = cursor.getPosition();
        		}
        	}
        	
        	// With no confirmed match, the remembered full-number row is used. Example: row A (not
        	// the same dialed number, full) then row B (not the same, not full) end the loop with
        	// full at A's position, so A's details fill info.
        	if (!found && full >= 0)
        		if (cursor.moveToPosition(full)) {
        			found = true;
        		}
        		
	        if (found) {
	            info.label = cursor.getString(1);
	            info.name = cursor.getString(2);
	            info.photoId = cursor.getLong(3);
	            info.presence = getPresenceIcon(cursor.getInt(4));
	            info.status = cursor.getString(5);
	            loadPhoto(info, cursor);
	        }
        }
        finally {
        	cursor.close();
        }
        return info;
    }

    private ContactInfo queryEmailInfo(String email) {
        ContactInfo info = new ContactInfo();
        String[] selectionArgs = {email};
        Cursor cursor = null;
        if ((PermissionUtil.hasPermission(context, Manifest.permission.READ_CONTACTS))) {
            cursor = ContentHelper.query(context, context.getContentResolver(), emailUri, emailProjection,
                    Email.DATA + "=? COLLATE NOCASE" + " AND "
                            + Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'",
                    selectionArgs, null);
        }
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Presence and contact id are overwritten on every row, including rows skipped
                    // for having no name. When no row has a name, info keeps the last row's
                    // presence and id with name null, and no photo is loaded.
                    info.presence = getPresenceIcon(cursor.getInt(1));
                    info.photoId = cursor.getLong(2);
                    // The first row with a nonempty name ends the scan.
                    String name = cursor.getString(0);
                    if (TextUtils.isEmpty(name)) {
                        name = cursor.getString(3);
                    }
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }
                    info.name = name;
                    loadPhoto(info, cursor);
                    break;
                }
            } finally {
                cursor.close();
            }
        }
        return info;
    }
    
    /**
     * Passing true lets a miss or a stale entry trigger a query.
     */
    public ContactInfo lookup(String address) {
        return lookupByAddress(address, true);
    }
    
    /**
     * With staleOk false only the cache is read: any cached entry, stale or not, is returned, and
     * a miss returns null. With staleOk true a fresh entry is returned, and a stale or missing one
     * is queried and replaced.
     */
    public ContactInfo lookupEmail(String email, boolean staleOk) {
    	synchronized (cache) {
	        if (cache.containsKey(email)) {
	            ContactInfo info = cache.get(email);
	            if (!staleOk || !info.isStale()) {
	                return info;
	            }
	        }
	        else if (!staleOk) {
	            return null;
	        }
    	}
        // The query runs outside the lock, so concurrent lookups of one key may each query; the
        // later put replaces the earlier entry. The new entry is never stale.
        ContactInfo info = queryEmailInfo(email);
        synchronized (cache) {
        	cache.put(email, info);
	        return info;
        }
    }
    
    public ContactInfo lookupPhone(String phone, boolean staleOk) {
    	// Separators are stripped only from values isPhoneNumber accepts, so "555-1234" and "555
    	// 1234" share one key. Other values are used as given.
    	if (AddressUtil.isPhoneNumber(phone))
    		phone = PhoneNumberUtils.stripSeparators(phone);
    	
    	synchronized (cache) {
	        if (cache.containsKey(phone)) {
	            ContactInfo info = cache.get(phone);
	            if (!staleOk || !info.isStale()) {
	                return info;
	            }
	        }
	        else if (!staleOk) {
	            return null;
	        }
    	}
        ContactInfo info = queryPhoneInfo(phone);
        synchronized (cache) {
        	cache.put(phone, info);
	        return info;
        }
    }

    /**
     * Marks all cache entries as stale.
     */
    public void markAllStale() {
    	// Entries are flagged, not removed, so lookups with staleOk false still return them.
    	synchronized (cache) {
	        for (Map.Entry<String, ContactInfo> entry : cache.entrySet()) {
	            entry.getValue().stale = true;
	        }
    	}
    }
}
