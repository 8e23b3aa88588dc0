package app.device;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import mail.util.AddressUtil;
import mail.util.GroupAddressCache;
import mail.util.MailLog;
import mail.util.MessageUtil;
import mail.util.PermissionUtil;
import mail.util.ServiceStarter;

import java.util.ArrayList;
import java.util.HashSet;

import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.provider.SecretNotificationProvider;
import jp.norvemex.mb.mail.secret.SecretService;

/**
 * All state is static and every method reads appContext and prefs, so init must run before any
 * other call.
 */
public class SecretManager {

    // Current state of the message filter, from the secret setting.
    private static int secretState = -1;

    // TRUE if we have READ_CONTACTS permission.
    private static boolean contactsPermitted = false;

    // Collection of previously-queried information about contact_ids with secret entries
    private static HashSet<Long> secretContactIds = new HashSet<Long>(32);

    // TRUE if the last read of the secret contact ids failed part way.
    private static boolean contactIdsReadFailed = false;

    public static boolean isContactIdsReadFailed() {
        return contactIdsReadFailed;
    }

    // Secret addresses cache
    private static HashSet<String> secretAddresses = new HashSet<String>(32);
    // Lock used for concurrent access to the secret data set.
    private static Object lock = new Object();

	// -1: undetermined, 0: standard policy provider, 1: lite policy provider, 2: no secret handling
	public static int secretType;

	private static final Uri policyUri = Uri.parse("content://jp.norvemex.mb.policy.settings");
	private static final Uri policySecurityUri  = Uri.withAppendedPath(policyUri, "security");

	private static final Uri litePolicyUri = Uri.parse("content://com.fujitsu.mobile_phone.policy.settings");
	private static final Uri liteSecurityUri = Uri.withAppendedPath(litePolicyUri, "security");

	private static Context appContext;
	private static final String[] secretSettingProjection = {"secret_setting"};
	private static SharedPreferences prefs;

    private static final Uri contactsPolicyUri = Uri.parse("content://jp.norvemex.mb.policy.contacts");
    private static final Uri contactsSecretUri = Uri.withAppendedPath(contactsPolicyUri, "secret_contacts_settings");

    private static final Uri liteContactsPolicyUri = Uri.parse("content://com.fujitsu.mobile_phone.policy.contacts");
    private static final Uri liteContactsSecretUri = Uri.withAppendedPath(liteContactsPolicyUri, "secret_contacts_settings");

    private static Uri secretDataUri = ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_not_affected_secret", "true").build();

    /** _id projection */
    private static final String[] idProjection = new String[] {
        ContactsContract.Data._ID
    };

    /** data1 projection */
    private static final String[] data1Projection = new String[] {
        ContactsContract.Data.DATA1
    };

    // Singleton
	private static SecretManager instance = null;

    // Private constructor
    private SecretManager(Context context) {

		// These must be set before applySecretType, which reads prefs.
		appContext = context;
	    prefs = PreferenceManager.getDefaultSharedPreferences(context);

	    // Start by getting our current setting from saved preferences
	    secretType = prefs.getInt("secret_type",-1);
	    // Passing false means no provider notifications during construction. A stored type of -1
	    // triggers provider detection here.
	    applySecretType(secretType,false);

	    // Build up the Secret Addresses from the DB
	    refreshAddresses();

	    // Start the service up to fetch secret contacts.
		startSecretService(secretType);

	    // Store whether the contacts permission is granted
	    contactsPermitted = PermissionUtil.hasPermission(context, "android.permission.READ_CONTACTS");
    }

	/**
	 * Initialize the SecretManager.
	 */
	public static void init(Context context) {
	    // Only the first call builds the instance; the context of later calls is ignored.
	    if (instance == null) {
	    	instance = new SecretManager(context);
	    }
	}

    /**
     * Get all known Secret Addresses from the secret provider.
     */
    private static HashSet<String> queryProviderAddresses() {
    	HashSet<String> secretAddressList = new HashSet<String>();

		ContentResolver resolver = appContext.getContentResolver();
		// Secret Addressを取得
		Cursor cursor = resolver.query(MailContract.SecretAddress.contentUri, MailContract.SecretAddress.columns,null,null,null);
		try {
			while (cursor.moveToNext()) {
	            String address = cursor.getString(0);
	            secretAddressList.add(address);
	        }
		} finally {
            cursor.close();
        }

		return secretAddressList;
    }

	private static boolean readSecretType(Uri uri) {
		// read secret_setting from the given uri into secretState
		Cursor cursor = null;
		try {
			cursor = appContext.getContentResolver().query(uri, secretSettingProjection, null, null, null );
		} catch ( Exception e ) {
			MailLog.logWarn( "SecretManager", e.getLocalizedMessage() );
			// Any failure leaves secretState at 1, which isSecretBlocked treats as not blocked.
			// The method returns true only when the provider returned a cursor, even an empty one.
			secretState = 1;
			return false;
		}
		if ( cursor != null ) {
			try {
				if (cursor.moveToFirst()) {
					secretState = cursor.getInt(0);
				} else {
					secretState = 1;
				}
				return true;
			} finally {
				cursor.close();
			}
		}
		secretState = 1;
		return false;
	}

    /**
     * Convert a phone number to a form we can use as an address key.
     * Operates by stripping separators and keeping at most the last 10 characters.
     * @param input The address.
     * @return The normalized address.
     */
    private static String normalizeAddress(String input) {
    	// Collect only the digits / dialable chars from the address
    	String phone = PhoneNumberUtils.stripSeparators(input);

    	// Keeping the last 10 chars lets numbers with and without a country prefix match. For
    	// example, "+1 555 123 4567" becomes "+15551234567" and then "5551234567".
    	if (phone.length() > 10) {
    		phone = phone.substring(phone.length() - 10);
    	}
    	return phone;
    }

    /**
     * Queries secret contacts for email/phone addresses.
     * 最初は、モック実行データ作成。
     * Email/電話番号リーストを生成。
     */
    private static HashSet<String> queryContactAddresses(Context context) {

        // モック実行の場合のアドレスを取得する。
        if (isMockSecretSetting(prefs)) {
            // The mock setting bypasses the contacts query entirely.
            return loadMockAddresses(context, prefs);
        }

    	HashSet<String> secretAddressList = new HashSet<String>();

    	Cursor cursor = null;

        // Besides building the filter, this refreshes secretContactIds and may notify observers.
        final String byContactId = buildSecretContactIdsFilter();

        // null if there are no secret contacts to query
        if (byContactId == null) {
            return contactIdsReadFailed ? null : secretAddressList;
        }

    	// 全てのSecret Contactを取得
        try {
    	    cursor = appContext.getContentResolver().query(
    	                secretDataUri,
    	                data1Projection,
    	                "(mimetype='vnd.android.cursor.item/email_v2' or mimetype='vnd.android.cursor.item/phone_v2') and contact_id IN " + byContactId, null, null);
        } catch (Exception e) {
            MailLog.logWarn("SecretManager", e.getLocalizedMessage());
            // Fall back to the plain contacts data uri
            if (PermissionUtil.hasPermission(appContext, "android.permission.READ_CONTACTS")) {
            	cursor = appContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, data1Projection,
            				"(mimetype='vnd.android.cursor.item/email_v2' or mimetype='vnd.android.cursor.item/phone_v2') and contact_id IN " + byContactId, null, null);
            }
        }

        if (cursor != null) {
        	MailLog.logDebug("SecretManager", "Secret address count:" + cursor.getCount());
            try {
            	while (cursor.moveToNext()) {
        			String address = cursor.getString(0);

        			if (!TextUtils.isEmpty(address)) {
        				// 電話番号の場合、末尾10桁で比較するため正規化する。それ以外は小文字化する。
        				if (AddressUtil.isPhoneNumber(address)) {
        					address = normalizeAddress(address);
        				} else {
        					address = address.toLowerCase();
        				}
        				// Add the normalized address
        				secretAddressList.add(address);
        			}
        		}
            }
            finally {
                cursor.close();
            }
        }
        return secretAddressList;
    }

    /**
     * Queries contacts for Ids with secret entries.
     * @returns string of comma-separated ids in parentheses, or null if there are none
     */
    public static String buildSecretContactIdsFilter() {
        contactIdsReadFailed = false;
        // Make sure that we should actually be querying contacts
        if (0 != secretType && 1 != secretType) {
            return null;
        }

        // Start by querying all currently-secret contacts.
    	Cursor cursor = null;
        try {
            Uri secretUri = (1 == secretType) ? liteContactsSecretUri : contactsSecretUri;
        	cursor = appContext.getContentResolver().query(secretUri, idProjection, null, null, null);
        } catch (Exception e) {
            MailLog.logWarn("SecretManager", e.getLocalizedMessage());
            return null;
        }

        if (cursor == null) {
        	return null;
        }

        // Pull the IDs into a HashSet for containment checks
        HashSet<Long> newList = new HashSet<Long>(32);
        StringBuilder where = new StringBuilder("(");
        boolean empty = true;
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // Ids that are 0 or below are skipped.
                if (id > 0) {
                    newList.add(id);
                    where.append(id);
                    where.append(",");
                    empty = false;
                }
            }
        } catch (Exception e) {
            // If reading fails, null is returned and the cached ids are left unchanged.
            contactIdsReadFailed = true;
            return null;
        } finally {
            cursor.close();
        }
        
        // Compare with the existing set; if different, notify after we update
        if (newList.size() != secretContactIds.size() || !secretContactIds.containsAll(newList)) {
            synchronized (lock) {
                secretContactIds.clear();
                secretContactIds.addAll(newList);
            }

            // Notify observers of the secret contacts change
            appContext.getContentResolver().notifyChange(SecretNotificationProvider.secretContactsUri, null);
        }

        // An empty result still updates the cache above, but returns null so the caller skips the
        // query.
        if (empty)
            return null;
        where.deleteCharAt(where.length() - 1);
        where.append(")");
        return where.toString();
    }

    /**
     * Read secret mock addresses from preferences
     */
    private static HashSet<String> loadMockAddresses(Context context, SharedPreferences prefs) {
    	HashSet<String> secretAddressList = new HashSet<String>();
		if (PermissionUtil.hasPermission(context, "android.permission.READ_CONTACTS")) {
        	// A comma-separated list; empty entries are skipped. Even mock addresses require
        	// READ_CONTACTS.
        	for (String addr: prefs.getString("key_current_secret_address","").split(",")) {
        		if (!TextUtils.isEmpty(addr)) {
        			if (AddressUtil.isPhoneNumber(addr)) {
        				addr = normalizeAddress(addr);
        			} else {
        				addr = addr.toLowerCase();
        			}
        			secretAddressList.add(addr);
        		}
        	}
		}
		return secretAddressList;
    }

    /**
     * get mock secret status from preferences
     */
    private static int getSecretStatus(SharedPreferences prefs) {
    	// The default of 1 means not blocked.
    	return prefs.getInt("key_secret_status", 1);
	}

    /**
     * Return an ArrayList[String] of secret addresses.
     */
    public static ArrayList<String> getSecretAddresses() {
    	synchronized(lock) {
            // Returns a copy so callers can iterate without holding the lock.
            return new ArrayList<String>(secretAddresses);
    	}
    }

    /**
     * Load the Secret addresses from the DB.
     */
    private static void refreshAddresses() {
    	synchronized(lock) {
    		// Type 2 leaves the current set unchanged.
    		if ( 2 == secretType )
    			return;

    		secretAddresses = queryProviderAddresses();
    	}
    }

    /**
     * Update the secret type and notify the providers if the secret state changed.
     */
    public static void setSecretType(int SecretType) {

    	applySecretType(SecretType,true);

    }

    /**
     * 設定を更新する
     */
    private static void applySecretType(int SecretType,boolean isProviderNotify) {

    	// Saving first updates secretType, so the branches below see the new value.
    	saveSecretType(SecretType);
    	
    	int previousState = secretState;
	    // The mock setting forces type 0 in memory only; prefs keep the saved type.
	    if (isMockSecretSetting(prefs)) {
	    	// モック実行の場合、ステータス取得と事前設定された銘柄となる。
	    	secretState = getSecretStatus(prefs);
	    	// 指定の場合、スタック銘柄として扱う。
	    	secretType = 0;
	    } else if ( 2 == secretType ) {
	    	// secret_type読み不要
	    } else if ( -1 == secretType ) {
			// アプリ初期更新
			if ( readSecretType(policySecurityUri) ) {
				saveSecretType(0);
			} else if ( readSecretType(liteSecurityUri) ) {
				saveSecretType(1);
			} else {
				saveSecretType(2);
			}
		} else if ( secretType == 0 ) {
			// スタンダード
			readSecretType(policySecurityUri);
		} else if ( 1 == secretType ) {
			// ライト
			readSecretType(liteSecurityUri);
		}
			
		// 状態変更の場合のみ、通知する。
		if ( (isProviderNotify) && previousState != secretState ) {
		 	// notifyChangeを通知する。
		 	notifyProvidersChanged(true);
		}
    }

    /**
     * Query secret entries for the specified address.
     * @return true if a message from the address is secret or blocked.
     */
    public static boolean isSecretAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }

        String key = null;
        // The key is built with the same rules used when the set was filled.
        if (AddressUtil.isPhoneNumber(address)) {
            key = normalizeAddress(address);
        } else {
            key = address.toLowerCase();
        }
        synchronized(lock) {
            return secretAddresses.contains(key);
        }
    }

    public static boolean isSecretContactId(Long id) {
        if (null == id) {
            return false;
        }
        synchronized(lock) {
            return secretContactIds.contains(id);
        }
    }

    /**
     * Determine if blocking on the secret is active, after querying.
     * @return true if a message from the address is suppressed by a Secret Block.
     */
    public static boolean isSecretBlocked() {
    	// Only 0 blocks; -1 (never read) and 1 do not.
    	return (secretState == 0);
    }

	/**
     * secret状態の変更により変更通知を送信する
     * @param bInitialize false の場合、Group cacheもリロードする
     */
	public static void notifyProvidersChanged(boolean bInitialize) {

		Context context = appContext;
		ContentResolver r = context.getContentResolver();

		// A value of true skips the group cache reload, and applySecretType always passes true.
		if (!bInitialize) {
			// Group cacheのリロードを行う。
			GroupAddressCache.getInstance(context).reload();
		}

		r.notifyChange(MailContract.Message2.allSecurityMessageUri, null);
		MessageUtil.startWidgetAndInfoSignServices(context);
		r.notifyChange(MailContract.RecentRecipients.securityContentUri, null);
		r.notifyChange(MailContract.Group.securityContentUri, null);
		
		r.notifyChange(SecretNotificationProvider.secretUri, null);
		
		r.notifyChange(EmailProvider.ICC_URI, null);
	}

	/**
	 * 銘柄設定の最新データを反映する。
	 */
	public static void reapplySecretType() {
		applySecretType(secretType,true);
	}

	/**
	 * 銘柄の選択状態を保存する。
	 * @param newSecretType
	 */
	private static void saveSecretType(int newSecretType) {
		// This compares against the field and writes prefs only when the stored value differs.
		// commit writes synchronously.
		if (secretType != newSecretType) {
			secretType = newSecretType;
			if ( prefs.getInt("secret_type", -1) != newSecretType ) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("secret_type", newSecretType);
				editor.commit();
			}
		}
	}

    /**
     * Start the secret service, so it can run in the background performing queries and updates.
     */
    public static void startSecretService(int newSecretType) {
		// This checks the current type before saving the new one, so once the type is 2, a new
		// type passed here is not saved.
		if ( 2 == secretType )
			return;

		saveSecretType(newSecretType);

		Intent intent = new Intent(appContext, SecretService.class);
		intent.setAction("jp.norvemex.mb.policy.intent.action.SECRET_CONTACTS_CHANGED");
		ServiceStarter.startService2(appContext, intent);
    }

    /**
     * Start the background sync in SecretService once the contacts permission is first seen as granted.
     */
    public static void startContactsSync() {

		if ( 2 == secretType )
			return;

        // Don't try to sync if we don't have permission
		if ( ! contactsPermitted ) {
			if ( PermissionUtil.hasPermission(appContext, "android.permission.READ_CONTACTS") ) {
	        	contactsPermitted = true;
	    		Intent intent = new Intent(appContext, SecretService.class);
	    		intent.setAction("jp.norvemex.mb.policy.intent.action.SECRET_CONTACTS_CHANGED");
	    		ServiceStarter.startService2(appContext, intent);
	        }
		}
    }

    /**
     * パーミッション初回取得時のみ、連絡先更新処理を行う。
     */
	public static void initContactsSync() {
		if ( 2 == secretType )
			return;

		if ( ! contactsPermitted ) {
			if ( PermissionUtil.hasPermission(appContext, "android.permission.READ_CONTACTS") ) {
        		contactsPermitted = true;
        		// On the first grant, the query runs on the calling thread.
        		updateSecretAddressesIfNeed();
			}
		}
	}

	/**
	 * Secretの連絡先リストを更新。
	 * 前回の一覧と変更が存在しない場合は、以降の処理は行わない。
	 */
	public static void updateSecretAddressesIfNeed() {
		long startMili = System.currentTimeMillis();

		// 対象のセキュリティアドレスをDBから取得。
		HashSet<String> addresses = queryContactAddresses(appContext);
		if (addresses == null) {
			return;
		}

		// 変更が判定する場合のみ、更新する。
		boolean updated = false;
		synchronized(lock) {
			// Compare with the existing set; if different, replace it
			if (secretAddresses.size() != addresses.size() || !secretAddresses.containsAll(addresses)) {
				updated = true;
				secretAddresses.clear();
				// swap in the newly queried set
				secretAddresses = addresses;

				MailLog.logVerbose("SecretManager", "secret address changed! secret address count: "+secretAddresses.size());
			}
		}

		// 変更が存在する場合のみ、処理を行う。
		if ( updated ) {
			ContentResolver resolver = appContext.getContentResolver();
			// Notify the provider of the secret address change
			resolver.update(MailContract.SecretAddress.contentUri, null, null, null);
			MailLog.logVerbose("Mail.secret","updateSecretAddressesIfNeed spend time:"+(System.currentTimeMillis() - startMili) );
		}
	}

	/**
	 * モック指定が存在するかをprefsより取得する。
	 */
	private static boolean isMockSecretSetting(SharedPreferences prefs2) {
		return prefs2.getBoolean("key_use_mock_secret_setting",false);
	}

}
