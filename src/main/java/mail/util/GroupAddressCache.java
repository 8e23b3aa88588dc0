/*
 * Keeps an in-memory copy of address groups and their address entries, read from the mail content
 * provider and shared by every caller through one lazily created instance whose state lives in
 * static fields. reload() runs on a background task and fills the cache in two passes, groups
 * first and then group-to-address rows, because addAddress ignores rows whose group is not yet
 * present. Per group, an ordered list of entry ids and a map from entry id to entry are kept in
 * step, and a hasSecret flag is raised when a secret entry arrives and recomputed when one is
 * removed or cleared. Listeners are called after each load finishes.
 */
package mail.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.device.SecretManager;
import jp.norvemex.mb.mail.provider.MailContract;

public class GroupAddressCache {

	/**
	 * Created once by initInstance; the remaining static fields are assigned in the private
	 * constructor.
	 */
	private static GroupAddressCache instance;
	private static ArrayList<ChangeListener> changeListeners;
	private static Context appContext;
	/**
	 * Group ids in insertion order, which for a reload is ascending _id; findGroupByAddressIds
	 * scans in this order, and containsGroup requires an id to be here and in groupsById.
	 */
	private static ArrayList<Long> groupIds;
	private static HashMap<Long, AddressGroup> groupsById;

	private static boolean loading = false;
	/**
	 * Cursor indexes 0 to 5 read in reload() follow this array's order.
	 */
	private static final String addressProjection[] = 
	{
		"_id",											//0
		"group_id",										//1
		"address_id",									//2
		"real_address",									//3
		"address",										//4
		"flagSecret"									//5
	};

	/**
	 * entries is keyed by the mapping row id, and addressIds lists those same keys in insertion
	 * order; the getters walk the list and look each key up in the map. hasSecret is true while at
	 * least one entry is secret, or when the group row itself was flagged secret.
	 */
	private class AddressGroup {
		public CharSequence name;
		public ArrayList<Long> addressIds;
		public HashMap<Long, AddressEntry> entries;
        public boolean hasSecret;
	}

	private class AddressEntry {
		public long addressId;
		public String realAddress;
		public String address;
		public boolean secret;
	}
	
	public interface ChangeListener {
		public void onChanged();
	}

	private GroupAddressCache(Context context) {
		// The instance field syntax assigns the static field; initInstance passes the application
		// context, so no Activity is held.
		this.appContext = context;
		changeListeners = new ArrayList<GroupAddressCache.ChangeListener>();
		groupIds =  new ArrayList<Long>();
		groupsById = new HashMap<Long, GroupAddressCache.AddressGroup>();
		// Loading starts at once, so a fresh instance is empty and isLoading() is true until the
		// background task finishes.
		reload();
	}

	private void notifyListeners() {
		for(ChangeListener listener : changeListeners) {
			listener.onChanged();
		}
	}
	
	public synchronized static GroupAddressCache getInstance(Context context) {
		initInstance(context);
		return instance;
	}
	
	public synchronized static void initInstance(Context context) {
		if(instance == null) {
			// The application context is taken here so the static cache outlives any Activity
			// passed in.
			instance = new GroupAddressCache(context.getApplicationContext());
		}
	}
	
	public synchronized void setGroupName(long group_id, CharSequence name) {
		if( containsGroup(group_id) )
		{
			groupsById.get(group_id).name = name;
		}
	}

	public void removeChangeListener(ChangeListener listener) {
		changeListeners.remove(listener);
	}
	
	/**
	 * Only the first matching entry in hash-map order is changed: its addressId must equal
	 * address_id and its display or real address must equal real_address. Both address strings are
	 * overwritten with new_real_address.
	 */
	public synchronized void updateAddress(long group_id, long address_id, String real_address, long new_address_id, String new_real_address, boolean isSecret) 
	{
		if( containsGroup(group_id) )
		{
			AddressGroup group = groupsById.get(group_id);

			boolean clearIsSecret = false;
			HashMap<Long, AddressEntry> entries = group.entries;
			Iterator i = entries.values().iterator();
			while(i.hasNext())
			{
				AddressEntry entry = (AddressEntry) i.next();
				if (entry.addressId== address_id && (TextUtils.equals(entry.address,real_address) || TextUtils.equals(entry.realAddress,real_address)))
				{	
					entry.addressId = new_address_id;
					entry.realAddress = new_real_address;
					entry.address = new_real_address;
					
					// Going from secret to not secret may leave no secret entry, so the group flag
					// is recomputed below; going from not secret to secret can only raise it.
					if (entry.secret == true && isSecret == false)
					{
						clearIsSecret = true;
					}
					else if (entry.secret == false && isSecret == true)
					{
						group.hasSecret = true;
					}
					
					entry.secret = isSecret;
					break;
				}
			}
			
			if (clearIsSecret == true)
			{
				boolean findIsSecret = false;
				for(AddressEntry entry : entries.values()) 
				{
					if (entry.secret == true)
					{
						findIsSecret = true;
						break;
					}
				}
				
				group.hasSecret = findIsSecret;
			}
		}
	}
	
	public synchronized void addGroup(long group_id, CharSequence name, boolean isSecret) 
	{
		// A duplicate group id is ignored, keeping the existing name and secret flag.
		if( containsGroup(group_id) == false )
		{
			AddressGroup group = new AddressGroup();
			group.name = name;
			group.addressIds = new ArrayList<Long>();
			group.entries = new HashMap<Long, GroupAddressCache.AddressEntry>();
			group.hasSecret = isSecret;
			groupIds.add(Long.valueOf(group_id));
			groupsById.put(Long.valueOf(group_id), group);
		}
	}

	public synchronized void addAddress(long group_id, long addressEntryId, long address_id, String addressReal, String addressDisplay, boolean isSecret) 
	{
		if( containsGroup(group_id) )
		{
			AddressGroup group = groupsById.get(group_id);

			ArrayList<Long> addressEntryIds = group.addressIds;
			long entryId = addressEntryId;
			// A duplicate entry id leaves the existing entry unchanged, including its secret flag.
			if( addressEntryIds.contains(entryId) == false )
			{
				addressEntryIds.add(Long.valueOf(entryId));
			}

			HashMap<Long, AddressEntry> entries = group.entries;
			if( entries.containsKey(entryId) == false )
			{
				AddressEntry entry = new AddressEntry();
				entry.addressId = address_id;
				entry.address = addressDisplay;
				entry.realAddress = addressReal; 
				entry.secret = isSecret;
				// Adding can only raise hasSecret; clearing it happens in removeAddress and
				// updateAddress.
				if (isSecret)
				{
					if (group.hasSecret == false)
					{
						group.hasSecret = isSecret;
					}
				}
				entries.put(Long.valueOf(entryId), entry);
			}
		}
	}

	public synchronized boolean containsGroup(long id)
	{
		if(groupIds.contains(id) && groupsById.containsKey(id)) 
		{
			return true;
		}
		return false;
	}

	public synchronized boolean containsAddress(long group_id, String address)
	{
		if( containsGroup(group_id) )
		{
			AddressGroup group = groupsById.get(group_id);
			HashMap<Long, AddressEntry> entries = group.entries;
			// Matches case-insensitively against the display or real address; a null address never
			// matches. Two phone numbers are also compared with AddressUtil.isSameNumber, but only
			// when both the given address and the entry's display address look like phone numbers.
			for(AddressEntry entry : entries.values()) {
				if(address != null) {
					if(address.equalsIgnoreCase(entry.address) || address.equalsIgnoreCase(entry.realAddress)) {
						return true;
					} else if(AddressUtil.isPhoneNumber(address)
							&& AddressUtil.isPhoneNumber(entry.address)
							&& AddressUtil.isSameNumber(entry.address, address)) {
						return true;
					}
				}
				
			}
		}
		return false;
	}
	
	public synchronized void removeGroup(long group_id)
	{
		// Long.valueOf makes ArrayList call remove(Object) rather than remove(int index), which
		// would treat the id as a position.
		groupIds.remove(Long.valueOf(group_id));
		groupsById.remove(Long.valueOf(group_id));
	}

	public synchronized void removeAddress(long group_id, long address_id, String address) 
	{
		if( containsGroup(group_id) )
		{
			AddressGroup group = groupsById.get(group_id);
			ArrayList<Long> addresses = group.addressIds;
			HashMap<Long, AddressEntry> entries = group.entries;
			boolean clearHasSecret = false;
            boolean result = false;

            // -1 marks "no entry found"; the loop stops after the first entry whose addressId and
            // display or real address match.
            long entryId = -1;
            
			for(int j=0; j<addresses.size(); j++) 
			{
				if(result) {
					break;
				}
				AddressEntry entry = entries.get(addresses.get(j));
                if (entry.addressId == address_id && (TextUtils.equals(entry.address,address) || TextUtils.equals(entry.realAddress,address)))
				{
	                result = true;
	                entryId = addresses.get(j);
				}
			}

			if (entryId != -1)
			{
                AddressEntry entry = entries.remove(entryId);
                // Boxing again selects remove(Object) so the id is removed, not the element at
                // that index.
                addresses.remove(Long.valueOf(entryId));
                
                if (entry.secret == true)
                {
                	// the group keeps its secret flag only while a secret entry remains
                    clearHasSecret = true;
                    for(AddressEntry _entry : entries.values()) {
                    	if (_entry.secret == true)
                    	{
                    		clearHasSecret = false;
                    		break;
                    	}
                    }       
                	
                	group.hasSecret = !clearHasSecret;
                }
			}
		}
	}

	/**
	 * Lists are compared by size and containsAll, so order does not matter; for example [5, 7]
	 * matches a group holding entries with address ids 7 and 5. The first group in groupIds order
	 * wins, and null, empty or unmatched input gives -1.
	 */
	public synchronized long findGroupByAddressIds(ArrayList<Long> addressIds) 
	{
		if(addressIds == null || addressIds.size() == 0) {
			return -1;
		}
		for(Long groupId : groupIds) 
		{
			long id = groupId;
			ArrayList<Long> ids = getAddressIds(id);
			if(ids != null && ids.size() == addressIds.size() && ids.containsAll(addressIds)) {
				return id;
			}
		}
		return -1;
	}

	/**
	 * Returns address ids rather than entry ids, in entry order, as a new list; an unknown group
	 * gives an empty list.
	 */
	public synchronized ArrayList<Long> getAddressIds(long group_id) 
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		if( containsGroup(group_id) )
		{
			ArrayList<Long> addressIds = groupsById.get(group_id).addressIds;

			HashMap<Long, AddressEntry> entries = groupsById.get(group_id).entries;
			for(int i=0; i<addressIds.size(); i++) 
			{
				AddressEntry entry = entries.get(addressIds.get(i));
				ids.add(Long.valueOf(entry.addressId));
			}
		}
		return ids;
	}

	public synchronized ArrayList<String> getAddressStrings(long group_id) 
	{
		ArrayList<String> ids = new ArrayList<String>();
		if( containsGroup(group_id) )
		{
			ArrayList<Long> addressIds = groupsById.get(group_id).addressIds;
			HashMap<Long, AddressEntry> entries = groupsById.get(group_id).entries;
			for(int i=0; i<addressIds.size(); i++) 
			{
				AddressEntry entry = entries.get(addressIds.get(i));
				ids.add(entry.realAddress);
			}
		}
		return ids;
	}

	public synchronized ArrayList<Long> getGroupIds() 
	{
		// The internal list itself is returned, so a reload or later add or remove changes what
		// the caller holds.
		return groupIds;
	}

	public synchronized String getRealAddress(long group_id, long entry_id) 
	{
		if( containsGroup(group_id) )
		{
			if( groupsById.get(group_id).addressIds.contains(entry_id) )
			{
				return groupsById.get(group_id).entries.get(entry_id).realAddress;
			}
		}
		return null;
	}

	public synchronized ArrayList<Long> getEntryIds(long group_id) 
	{
		if( containsGroup(group_id) )
		{
			// Also the live internal list; null means the group is not cached.
			return groupsById.get(Long.valueOf(group_id)).addressIds;
		}
		return null;
	}

	public synchronized CharSequence getGroupName(long group_id) 
	{
		// The group must be cached: for an unknown id, get returns null and reading name throws
		// NullPointerException.
		return groupsById.get(group_id).name;
	}
	
	public synchronized CharSequence getGroupNameByIds(String addressIds) {
		// Expects ids separated by single spaces, such as "12 7" giving [12, 7]; a double space
		// yields an empty token, for which Long.valueOf throws NumberFormatException.
		String[] splitAddressIds = addressIds.split(" ");
		// add address_id String to ArrayList 
		ArrayList<Long> currentAddressIds = new ArrayList<Long>();
		for (String addressId : splitAddressIds) {
			currentAddressIds.add(Long.valueOf(addressId));
		}
		// find match group 
		long group_id = findGroupByAddressIds(currentAddressIds);
		if (-1 != group_id)
		{
			AddressGroup group = groupsById.get(group_id);
			if (group != null)
			{
				// The name is withheld, returning null, when SecretManager reports secret content
				// blocked and the group has a secret flag.
				if (SecretManager.isSecretBlocked() == false || group.hasSecret == false)
				{
					return getGroupName(group_id);
				}
			}
		}
		return null;
	}
	
	public synchronized boolean isLoading() {
		return loading;
	}

	public synchronized boolean hasSecret(long group_id)
	{
		AddressGroup group = groupsById.get(group_id);
		return (group == null ? false : group.hasSecret);
	}
	
	public void addChangeListener(ChangeListener listener) {
		if(!changeListeners.contains(listener)) {
			changeListeners.add(listener);
		}
	}
	
	public synchronized void reload() 
	{
		// Set under the instance lock before the task starts, so isLoading() is already true when
		// reload() returns.
		loading = true;
		new AsyncTask<Void, Void, Void>() 
		{
			@Override
			protected Void doInBackground(Void... params) 
			{
				// Only the clearing is done under the lock; each addGroup and addAddress call
				// below locks on its own, so readers can see a partly filled cache until loading
				// turns false.
				synchronized (GroupAddressCache.this)
				{
					groupIds.clear();
					groupsById.clear();
				}
				ContentResolver resolver = appContext.getContentResolver();
				Cursor cursor = resolver.query(MailContract.Group.contentUri, MailContract.Group.columns, null, null, "_id asc");
				if(cursor != null) 
				{
					try 
					{
						while(cursor.moveToNext()) 
						{
							long groupId = cursor.getLong(0);
							String name = cursor.getString(1);
							int secret = cursor.getInt(2);
							// Group columns are read as id, name and secret flag by position; only
							// a secret value of 1 counts as secret.
							addGroup(groupId, name, (secret == 1));
						}
					} 
					finally 
					{
						cursor.close();
					}
				}
				cursor = resolver.query(MailContract.GroupAddressMap.contentUri, addressProjection, null, null, "GroupAddressMap._id asc");
				if(cursor != null) 
				{
					try 
					{
						while(cursor.moveToNext()) 
						{
							long id = cursor.getLong(0);
							long groupId = cursor.getLong(1);
							long addressId = cursor.getLong(2);
							String realAddress = cursor.getString(3);
							String address = cursor.getString(4);
							int secret = cursor.getInt(5);
							// The mapping row _id becomes the entry id, keeping the insertion
							// order ascending.
							addAddress(groupId, id, addressId, realAddress, address, (secret == 1));
						}
					}
					finally 
					{
						cursor.close();
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) 
			{
				// onPostExecute runs on the main thread, so listeners are called there once both
				// queries have been processed.
				loading = false;
				notifyListeners();
			}
		}.execute();
	}
}
