package jp.norvemex.mb.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

import app.device.SecretManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;
import mail.util.AdFolderUtil;
import mail.util.FolderCache;

/**
 * Stores metadata about folders for faster access. It also tracks changes to
 * folder metadata and always keeps the values
 * up-to-date.
 */
public class FolderManager {

    private FolderQueryHandler queryHandler;

    /**
     * Per-folder snapshot. count is the number displayed, and unreadCount always comes from the
     * plain unread column.
     */
    public static class FolderInfo {
        long id;
        String name;
        int type;
        int count; // count shown for the folder
        int unreadCount; // unread messages count

        @Override
        public String toString() {
            return name;
        }
    }

    public interface FolderListener {
        void onFoldersChanged();
    }

    /**
     * new Handler() binds to the constructing thread's Looper, so construction needs a Looper
     * thread. Any change triggers a full requery.
     */
    private final ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(final boolean selfChange) {
            requery();
        }
    };

    public final static long INBOX_FOLDER_ID = -1;
    public final static long SENT_FOLDER_ID = -2;
    public final static long DRAFTS_FOLDER_ID = -3;
    public final static long SPAM_FOLDER_ID = -5;

    /**
     * Order matters: updateSystemFolderNames, updateSystemFolderCounts and getOrderedFolders treat
     * index 0 as inbox, 1 as sent, 2 as drafts and 3 as spam.
     */
    private final static long[] SPECIAL_FOLDER_IDS = new long[] {
            -4L,
            SENT_FOLDER_ID,
            DRAFTS_FOLDER_ID,
            SPAM_FOLDER_ID,
    };
    /**
     * Parallel to SPECIAL_FOLDER_IDS: entry i is the type of system folder i.
     */
    private final static int[] SPECIAL_FOLDER_TYPES = new int[] {
            1,
            2,
            3,
            0
    };

    /** Parallel to SPECIAL_FOLDER_IDS */
    private ArrayList<FolderInfo> systemFolders;
    /** Ordered list of all folders, as queried from the database (updated on each notification) */
    private ArrayList<FolderInfo> allFolders;
    /** Ordered list of folders that should be visible to the user */
    private ArrayList<FolderInfo> visibleFolders;
    /** Maps folder ids to FolderInfo */
    private HashMap<Long, FolderInfo> foldersById;
    private ArrayList<FolderListener> listeners;
    /* Context needed to get the contentResolver */
    private Context context;

    /**
     * Created once by init. Contexts passed to later calls are ignored.
     */
    private static FolderManager instance;

    private FolderManager(Context context) {
        this.context = context;
        allFolders = new ArrayList<>();
        foldersById = new HashMap<>();
        visibleFolders = new ArrayList<>();
        systemFolders = new ArrayList<>();
        listeners = new ArrayList<>();

        createSystemFolders();

        // Request an asynch query to the DB.
        queryHandler = new FolderQueryHandler(context.getContentResolver());
        // Passing true also reports changes to descendant URIs.
        context.getContentResolver().registerContentObserver(MailContract.Folder.contentUri, true, observer);
        context.getContentResolver().registerContentObserver(MailContract.Message2.allSecurityMessageUri, true, observer);

        // Until the first query completes, foldersById is empty, so the getters return null or 0.
        requery();
    }

    /**
     * Starts an asynchronous query for the folder list.
     */
    private void requery() {
        queryHandler.startQuery(0, null, MailContract.Message2.allSecurityMessageFolderUri, MailContract.Folder.countColumns, null, null,
            "sortOrder asc");
    }

    private void updateSystemFolderCounts() {
        systemFolders.get(0).count = getInboxCount();
        systemFolders.get(2).count = getCountById(DRAFTS_FOLDER_ID);
        systemFolders.get(3).count = getSpamCount();
        systemFolders.get(1).count = getSentCount();
    }

    /**
     * Handler for the async folder query.
     */
    private final class FolderQueryHandler extends AsyncQueryHandler {
        public FolderQueryHandler(final ContentResolver cr) {
            super(cr);
        }

        /**
         * Rebuilds the folder lists from the query result and notifies the listeners.
         */
        @Override
        protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {

            // Build folder list
            if (cursor != null) {
                try {
                    // Cleared only for a non-null cursor. A null cursor keeps the previous list,
                    // but counts and visibility are still recomputed and listeners notified.
                    allFolders.clear();
                    foldersById.clear();
                    while (cursor.moveToNext()) {
                        final FolderInfo folder = new FolderInfo();
                        int nUnreadCount = 0;
                        int nCallCount = 0;
                        int nSCCount = 0;
                        int nSCUnreadCount = 0;
                        // Columns follow the countColumns order: 0 id, 1 name, 2 to 5 counts, 6
                        // type.
                        folder.id = cursor.getInt(0);
                        folder.name = cursor.getString(1);
                        folder.type = cursor.getInt(6);
                        
                        // Each count is read separately. A failing column leaves only that count
                        // at 0.
                        try {
                            nUnreadCount = cursor.getInt(2);
                        } catch (Exception e) {}
                        try {
                            nSCUnreadCount = cursor.getInt(3);
                        } catch (Exception e) {}
                        try {
                            nCallCount = cursor.getInt(4);
                        } catch (Exception e) {}
                        try {
                            nSCCount = cursor.getInt(5);
                        } catch (Exception e) {}
                        
                        // Type-1 folders and spam show column 4, or 5 when secret-blocked. Other
                        // folders show column 2, or 3 when secret-blocked.
                        if (1 == folder.type ||
                                SPAM_FOLDER_ID == folder.id) {
                        	folder.count = SecretManager.isSecretBlocked() ? nSCCount : nCallCount;
                        } else {
                        	folder.count = SecretManager.isSecretBlocked() ? nSCUnreadCount : nUnreadCount;
                        }
                        
                        folder.unreadCount = nUnreadCount;

                        // Add the folder to the candidates
                        allFolders.add(folder);
                    }
                }
                finally {
                    cursor.close();
                }
            }

            updateSystemFolderCounts();
            filterVisibleFolders();

            // Overwrite any existing map entries.
            for (FolderInfo folder : systemFolders) {
                foldersById.put(folder.id, folder);
            }
            for (FolderInfo folder : visibleFolders) {
                foldersById.put(folder.id, folder);
            }

            // Notify listeners
            notifyListeners();
        }
    }

    /**
     * Sets the localized names of the system folders.
     */
    private void updateSystemFolderNames() {
        systemFolders.get(0).name = context.getString(R.string.inbox_folder);
        systemFolders.get(1).name = context.getString(R.string.sent_box_folder);
        systemFolders.get(2).name = context.getString(R.string.draft_box_folder);
        systemFolders.get(3).name = context.getString(R.string.spam_box_folder);
    }

    /**
     * Create the FolderInfo records for system folders.
     */
    private void createSystemFolders() {
        // Names are left empty here. getOrderedFolders sets them on every call.
        for (int i = 0; i < SPECIAL_FOLDER_IDS.length; i++) {
            FolderInfo fi = new FolderInfo();
            fi.id = SPECIAL_FOLDER_IDS[i];
            fi.type = SPECIAL_FOLDER_TYPES[i];
            systemFolders.add(fi);
        }
    }

    /**
     * Sets the localized name of the ad folder among the visible folders.
     */
    private void updateAdFolderName() {
        for (FolderInfo folder : visibleFolders) {
            if(folder.id == -6L) {
                folder.name = context.getString(R.string.ad_inbox_folder);
            }
        }
    }

    /**
     * Populates visibleFolders based on allFolders.
     */
    private void filterVisibleFolders() {
        visibleFolders.clear();
        for (FolderInfo folder : allFolders) {
            // Ids below -1 are hidden, except -6 in ad builds. For example, -1 and positive ids
            // stay, while -4 is always dropped.
            if (folder.id < INBOX_FOLDER_ID) {
                if (!AdFolderUtil.isAdBuild() || folder.id != -6L) {
                	continue;
                }
            }
            visibleFolders.add(folder);
        }
    }

    /**
     * Returns an ordered list of folders intended to be shown to the user.
     * Must be called on the UI thread.
     */
    public ArrayList<FolderInfo> getOrderedFolders(long currentFolderId) {
        updateSystemFolderNames();
        updateAdFolderName();
        int currentFolderType = FolderCache.getFolderType(context, currentFolderId);
        ArrayList<FolderInfo> result = new ArrayList<FolderInfo>();
        int firstType;
        int secondType;
        if (currentFolderType == 2) {
            result.add(systemFolders.get(1));
            result.add(systemFolders.get(0));
            result.add(systemFolders.get(2));
            result.add(systemFolders.get(3));
            firstType = 2;
            secondType = 1;
        }
        else {
            result.addAll(systemFolders);
            firstType = 1;
            secondType = 2;
        }

        // Folders of the first type go right after the first system entry, and index++ skips the
        // next system entry. For example, current type 1 with type-1 folders A and B and type-2
        // folder S gives [sys0, A, B, sys1, S, sys2, sys3].
        int index = 1;
        index = addFoldersOfType(result, firstType, index);
        index++;
        index = addFoldersOfType(result, secondType, index);

        // reorder items so the current folder is placed at the begining
        FolderInfo currentFolderInfo = null;
        // Only the first match is moved. An id not in the list leaves the order unchanged.
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i).id == currentFolderId) {
                currentFolderInfo = result.remove(i);
                break;
            }
        }
        if (currentFolderInfo != null) {
            result.add(0, currentFolderInfo);
        }

        return result;
    }

    /**
     * Add all the visible folders in {@link #visibleFolders} of the specified type to the list
     * of folders.  The folders will be added in the order they appear in {@link #visibleFolders}
     * starting at the specified index.
     * @param result the list of folders to add to.
     * @param folderType type of folders to add
     * @param index where to insert the folders.
     * @return the index of the next insertion point.
     */
    private int addFoldersOfType(ArrayList<FolderInfo> result, int folderType, int index) {
        // Returns the index after the last insert, or the same index when nothing matches.
        for (FolderInfo folder : visibleFolders) {
            // Add folders of the specified type, skipping the inbox id
            if (folder.type == folderType && folder.id != INBOX_FOLDER_ID) {
                result.add(index++, folder);
            }
        }
        return index;
    }

    /**
     * Notifies the listeners that the folder information has changed.
     */
    private void notifyListeners() {
        // Listeners run on the observer handler's thread. A listener must not add or remove
        // listeners inside onFoldersChanged, because that changes the list during iteration.
        for (FolderListener listener : listeners) {
            if (listener != null) {
                listener.onFoldersChanged();
            }
        }
    }

    public void removeListener(final FolderListener listener) {
        listeners.remove(listener);
    }

    public void addListener(final FolderListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns null for ids not in the map, including hidden folders.
     */
    public String getFolderName(final long id) {
        final FolderInfo folder = foldersById.get(id);
        if (folder != null) {
            return folder.name;
        }
        return null;
    }

    public int getDisplayCount(final long id) {
    	final FolderInfo folder = foldersById.get(id);
    	if (folder != null) {
    		return folder.count;
    	}
    	return 0;
    }

    public int getUnreadCount(final long id) {
        final FolderInfo folder = foldersById.get(id);
        if (folder != null) {
            return folder.unreadCount;
        }
        return 0;
    }

    /**
     * Reads a count already computed during the query. Returns 0 when no type-1 folder with
     * INBOX_FOLDER_ID exists.
     */
    private int getInboxCount() {
        for (FolderInfo folder : allFolders) {
            if ((folder.type == 1) && (folder.id == INBOX_FOLDER_ID)) {
                return folder.count;
            }
        }
        return 0;
    }
    
    
    private int getSentCount(){
    	 for (FolderInfo folder : allFolders) {
             if ((folder.type == 2) && (folder.id == SENT_FOLDER_ID)) {
                 return folder.count;
             }
         }
         return 0;
    }
    
    private int getCountById(final long id){
    	 for (FolderInfo folder : allFolders) {
             if (folder.id == id) {
                 return folder.count;
             }
         }
         return 0;
    }
    
    private int getSpamCount(){
    	for (FolderInfo folder : allFolders) {
            if (folder.id == SPAM_FOLDER_ID) {
                return folder.count;
            }
        }
        return 0;
    }
    

    /**
     * The first context is kept for the manager's lifetime.
     */
    public static void init(Context appContext) {
        if (instance == null) {
            instance = new FolderManager(appContext);
        }
    }
    
    public static FolderManager getInstance(Context appContext) {
        init(appContext);
        return instance;
    }

    /**
     * @return if a visible folder is of the inbox type, or is the ad folder in an ad build.
     */
    public boolean hasNonInboxFolders() {
        // True at the first visible type-1 folder, or at folder -6 in an ad build.
        for (FolderInfo folder : visibleFolders) {
            if ((folder.type == 1) || (AdFolderUtil.isAdBuild() && folder.id == -6L)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True if any visible folder has type 2.
     */
    public boolean hasSentFolder(){
    	for (FolderInfo folder : visibleFolders) {
    		if (2 == folder.type) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * @return if there are any visible folders.
     */
    public boolean hasVisibleFolders() {
        return !visibleFolders.isEmpty();
    }

}
