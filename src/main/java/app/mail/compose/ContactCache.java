package app.mail.compose;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A mail address or phone number with what the address book knows of it: name, contact id,
 * photo. Entries are cached by address; a change of the contacts empties the cache and tells
 * the registered listeners.
 */
public class ContactCache {

    /** Told when a contact shown for a message has changed. */
    public interface MessageCallback {
        void onSenderUpdate(ContactCache contact);
    }

    /** Told when the cached contacts have been dropped and must be looked up again. */
    public interface CacheInvalidatedListener {
        void onContactCacheInvalidated();
    }

    private static final HashMap<String, ContactCache> cache = new HashMap<String, ContactCache>();
    private static final ArrayList<CacheInvalidatedListener> listeners =
            new ArrayList<CacheInvalidatedListener>();
    private static Context appContext;
    private static ContentObserver contactsObserver;

    private final String address;
    private String number;
    private String name;
    private long contactId;
    private String lookupKey;
    private Uri photoUri;
    private Drawable avatar;
    private boolean avatarLoaded;
    private final ArrayList<MessageCallback> callbacks = new ArrayList<MessageCallback>();

    private ContactCache(String address, String fallbackName) {
        this.address = address == null ? "" : address;
        this.number = isSms() ? this.address : null;
        this.name = fallbackName;
    }

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (contactsObserver == null) {
            contactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    refresh(appContext);
                }
            };
            appContext.getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
        }
    }

    /** Drops every cached entry, for example once the contacts permission has been granted. */
    public static void reset() {
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * Drops every cached entry and tells the listeners; entries shown for a message are looked up
     * again and their callbacks told.
     */
    public static void refresh(Context context) {
        if (appContext == null) {
            init(context);
        }
        ArrayList<ContactCache> shown = new ArrayList<ContactCache>();
        synchronized (cache) {
            for (ContactCache contact : cache.values()) {
                if (!contact.callbacks.isEmpty()) {
                    shown.add(contact);
                }
            }
        }
        reset();
        for (ContactCache contact : shown) {
            contact.contactId = 0;
            contact.name = null;
            contact.photoUri = null;
            contact.lookupKey = null;
            contact.avatar = null;
            contact.avatarLoaded = false;
            contact.load();
            synchronized (cache) {
                cache.put(contact.address, contact);
            }
            for (MessageCallback callback : new ArrayList<MessageCallback>(contact.callbacks)) {
                callback.onSenderUpdate(contact);
            }
        }
        ArrayList<CacheInvalidatedListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<CacheInvalidatedListener>(listeners);
        }
        for (CacheInvalidatedListener listener : copy) {
            listener.onContactCacheInvalidated();
        }
    }

    public static void registerListener(CacheInvalidatedListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void unregisterListener(CacheInvalidatedListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static ContactCache get(String address, boolean canBlock) {
        return get(address, null, canBlock);
    }

    /**
     * The entry of the address, looked up in the contacts when it is not cached yet. name, as a
     * message gives it, stands for the display name while the contacts know none.
     */
    public static ContactCache get(String address, String name, boolean canBlock) {
        String key = address == null ? "" : address.trim();
        ContactCache contact;
        synchronized (cache) {
            contact = cache.get(key);
        }
        if (contact == null) {
            contact = new ContactCache(key, name);
            contact.load();
            synchronized (cache) {
                cache.put(key, contact);
            }
        } else if (TextUtils.isEmpty(contact.name) && !TextUtils.isEmpty(name)) {
            contact.name = name;
        }
        return contact;
    }

    /** "name <address>", or the address alone when there is no other name. */
    public static String formatDisplayName(String name, String address) {
        if (TextUtils.isEmpty(name) || name.equals(address)) {
            return address;
        }
        return name + " <" + address + ">";
    }

    private void load() {
        Context context = appContext;
        if (context == null || TextUtils.isEmpty(address)
                || context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Uri uri;
        String idColumn;
        if (Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                    Uri.encode(address));
            idColumn = ContactsContract.Data.CONTACT_ID;
        } else {
            uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(address));
            idColumn = ContactsContract.PhoneLookup._ID;
        }
        String[] projection = {idColumn, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.LOOKUP_KEY};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                contactId = cursor.getLong(0);
                if (!TextUtils.isEmpty(cursor.getString(1))) {
                    name = cursor.getString(1);
                }
                String photo = cursor.getString(2);
                photoUri = photo == null ? null : Uri.parse(photo);
                lookupKey = cursor.getString(3);
            }
        } catch (RuntimeException e) {
            // no address book to ask: the entry stays unregistered
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getAddress() {
        return address;
    }

    /** The name the contacts or the message give, or null. */
    public String getName() {
        return name;
    }

    /** The name when there is one, else the address. */
    public String getDisplayName() {
        return TextUtils.isEmpty(name) ? address : name;
    }

    /** The number to dial, or null for a mail address. */
    public String getPhoneNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getContactId() {
        return contactId;
    }

    /** The contact in the address book, or null when the address is not in it. */
    public Uri getUri() {
        if (!isRegistered()) {
            return null;
        }
        return lookupKey != null ? ContactsContract.Contacts.getLookupUri(contactId, lookupKey)
                : ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    /** The contact's photo, or defaultAvatar when it has none. */
    public synchronized Drawable getAvatar(Drawable defaultAvatar) {
        if (!avatarLoaded && isRegistered() && appContext != null) {
            avatarLoaded = true;
            InputStream in = null;
            try {
                in = ContactsContract.Contacts.openContactPhotoInputStream(appContext.getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
                Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    avatar = new BitmapDrawable(appContext.getResources(), bitmap);
                }
            } catch (RuntimeException e) {
                // no photo
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (java.io.IOException e) {
                        // nothing to do
                    }
                }
            }
        }
        return avatar != null ? avatar : defaultAvatar;
    }

    public boolean isRegistered() {
        return contactId > 0;
    }

    /** A phone number is reached by SMS, a mail address by mail. */
    public boolean isSms() {
        return !Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }

    public void registerCallback(MessageCallback callback) {
        synchronized (callbacks) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public void unregisterCallback(MessageCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }
}
