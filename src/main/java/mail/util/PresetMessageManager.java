/*
 * Inserts preset messages into the mail store, both from message files packaged as preinstall
 * assets and from fixed string resources. startAsyncUpdate runs runUpdate on a background task.
 * runUpdate uses the request flags, the operator state and the recorded version code to choose
 * which file sets and fixed messages to insert. It then resets the external install state and
 * notifies observers of the message list. Progress through the files is kept in
 * ProfileSettingManager as the index of the last inserted file, so a later run adds only files
 * past it. updateOldSenderName rewrites stored addresses that still hold the old sender string.
 */
package mail.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.provider.MailContract;
import app.database.MessageAddress;
import app.database.MessageBody;
import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import mime.BodyPart;
import cache.CacheCleaner;
import mail.io.StreamUtils;

public class PresetMessageManager {
    private static PresetMessageManager instance;
    private Context context;
    /**
     * True while a background update is pending or running; set and cleared only by the task
     * callbacks in startAsyncUpdate.
     */
    private boolean updating;
    private OperatorManager presetState;
    /**
     * Persists the install state: the index of the last inserted file, the time of file 0 and the
     * preset version code.
     */
    private ProfileSettingManager settings;
    
    private static final String[] PROJECTION = new String[] {
        "_id",
        "real_address",
    };
    
    private PresetMessageManager(Context context) {
        this.context = context.getApplicationContext();
        this.updating = false;
        this.presetState = OperatorManager.getInstance(this.context);
        this.settings = new ProfileSettingManager(this.context);
    }

    /**
     * An installedIdx of -1 makes every file eligible, because numbering starts at 0, and the
     * stored index is not consulted. The index of each inserted file is still written to settings.
     */
    private void applyDefaultPresets() {
        String[] assets;        
        AssetManager assetMgr = PreinstallUtil.getPreinstallAssets(context, false, false);
        
        if (assetMgr != null) {
            assets = listPresetFiles(assetMgr);
            if (assets == null || assets.length == 0) {
                Log.d("PresetMessageManager", "No default preset messages.");
            } else {
                String parentFolder = "preset_messages";
                int installedIdx = -1;
                int startIdx = 0;
                insertMessagesFromFiles(assetMgr, assets, parentFolder, startIdx, installedIdx);
            }
        }
    }
    
    private void applyExternalPresets() {
        String[] assets;       
        AssetManager assetMgr = PreinstallUtil.getPreinstallAssets(context, false, true);
        
        if (assetMgr != null) {
            // The stored index is read before a layout is chosen, so both layouts skip files
            // inserted in an earlier run.
            int installedIdx = settings.getInstalledExternalMsgIndex();
            // When this is true, files come from one flat folder. Otherwise they come from a
            // common folder and then from a folder named after getOperatorSuffix.
            if (PreinstallUtil.hasPreinstallAssets(assetMgr)) {
                assets = listPresetFiles(assetMgr);
                if (assets == null || assets.length == 0) {
                    Log.d("PresetMessageManager", "No external preset messages.");
                } else {
                    String parentFolder = "preset_messages";
                    int startIdx = 0;
                    insertMessagesFromFiles(assetMgr, assets, parentFolder, startIdx, installedIdx);
                }
            } else {
                try {
                    String[] commonAssets = assetMgr.list("common/preset_messages");
                    String[] localAssets = assetMgr.list(
                            presetState.getOperatorSuffix() + "/preset_messages");
                    
                    if (commonAssets != null && commonAssets.length > 0) {
                        insertMessagesFromFiles(assetMgr, commonAssets, "common/preset_messages",
                                                0, installedIdx);
                    }
                    
                    if (localAssets != null && localAssets.length > 0) {
                        // Numbering continues after the common files, so both folders share one
                        // index range: three common files take 0 to 2, and the first local file is
                        // 3.
                        int startIdx = (commonAssets != null) ? commonAssets.length : 0;
                        // Read again because the common pass has just stored new indexes. With a
                        // stored 1 and three common files, the common pass inserts file 2 and
                        // stores 2, and the local pass then inserts from index 3 on.
                        installedIdx = settings.getInstalledExternalMsgIndex();
                        insertMessagesFromFiles(assetMgr, localAssets,
                                                presetState.getOperatorSuffix() + "/preset_messages",
                                                startIdx,
                                                installedIdx);
                    }
                    
                } catch (IOException e) {
                    // Both folders are listed before any insert, so if either list call fails,
                    // neither folder is processed.
                    Log.e("PresetMessageManager", "List preset messages exception.", e);
                }
            }
        }
    }

    private void insertMessagesFromFiles(AssetManager assetMgr, String[] assets,
            String parentFolder, int startIdx, int installedIdx) {
        
        // Every file is numbered from startIdx on; only those past installedIdx are inserted.
        int i = startIdx;
        for (String messageName : assets) {
            if (i > installedIdx) {
                InputStream source = null;
                try {
                    // Get the message
                    source = assetMgr.open(parentFolder + "/" + messageName);
                    
                    CacheCleaner.clean(context.getCacheDir());
                    BodyPart root = LinkMessageUtil.parseMessage(context, source);
                    MessageDbWrapper message = LinkMessageUtil.loadMessage(context, root);
                    
                    // Each file gets the current time, or the floor from defaultMessageTime. The
                    // server timestamp is set 43200000 ms, twelve hours, earlier.
                    long currentTime = defaultMessageTime();
                    message.timeStamp = currentTime;
                    message.flagRead = false;
                    message.locked = false;
                    message.flagLoaded = 1;
                    message.flagPriority = 3;
                    message.syncServerId = "12";
                    message.syncServerTimeStamp = currentTime
                                                    - 43200000L;
                    message.folderId = -1L;
                    message.msgType = 1;
                    
                    // A message with no parsed primary address gets the preset sender from
                    // resources, so the thread lookup below always has an address.
                    if (message.primaryPart == null) {
                    	MessageAddress pa = new MessageAddress();
                        pa.realAddress = ResourceManager.getString("preset_message_sender");
                        pa.addressType = 0;
                        message.primaryPart = pa;
                    }
                    // The part lists are emptied, so insert2 stores the message without its
                    // inline, related or mixed parts.
                    if (message.inlineParts != null) message.inlineParts.clear();
                    if (message.relatedParts != null) message.relatedParts.clear();
                    if (message.mixedParts != null) message.mixedParts.clear();
                    message.threadId = EmailProvider.getThreadIdForRecipient(
                            context, message.primaryPart.realAddress);
                    
                    message.insert2(context);
                    
                    // The index is stored after each successful insert, so a run stopped midway
                    // resumes after the last file written. Only index 0 records the time that the
                    // fixed messages sort against.
                    settings.setInstalledExternalMsgIndex(i);
                    if (i == 0)
                        settings.setInstalledExternalMsgTime(message.timeStamp);
                    
                } catch (IOException e) {
                    // An unreadable file is logged and its index is not stored. The loop
                    // continues, and a later success stores its own higher index.
                    Log.e("PresetMessageManager", "IOException caught", e);
                } finally {
                    StreamUtils.closeQuietly(source);
                }
            }
            i++;
        }
    }

    /**
     * External files are applied when USB settings are read or the operator state asks for a
     * reinstall. Default files are applied only when forceExternal is set and presetVersionNewer
     * is false. Both can run in one call, external first.
     */
    private void applyPresets(boolean forceExternal, boolean readUsbSettings,
            boolean presetVersionNewer) {
        
        if (readUsbSettings || presetState.needsReinstallMessages()) {
            applyExternalPresets();
        }
        
        if (forceExternal && !presetVersionNewer) {
            applyDefaultPresets();
        }
    }
    
    private void insertSafPresetMessage() {
        MessageBody mc = new MessageBody();
        mc.textContent = ResourceManager.getString("preset_saf_message_body");
        MessageAddress pa = new MessageAddress();
        pa.realAddress = ResourceManager.getString("preset_message_sender");
        pa.addressType = 0;
        MessageDbWrapper m = new MessageDbWrapper();
        long installedTimeStamp = settings.getInstalledExternalMsgTime();
        // Takes one millisecond before the stored time of file 0, placing this message just ahead
        // of it. A stored -1 means no such time exists, and the default time is used.
        m.timeStamp = (installedTimeStamp == -1) ? defaultMessageTime() : (installedTimeStamp - 1);
        m.snippet = m.subject = ResourceManager.getString("preset_saf_message_title");
        m.flagRead = false;
        m.locked = false;
        m.flagLoaded = 1;
        m.flagPriority = 3;
        m.flagAttachment = false;
        m.syncServerId = "12";
        m.syncServerTimeStamp = m.timeStamp - 43200000L;
        m.folderId = -1L;
        m.msgType = 1;
        m.primaryPart = pa;
        m.textContent = mc.textContent;
        m.threadId = EmailProvider.getThreadIdForRecipient(context, pa.realAddress);
        m.insert2(context);
    }
    
    /**
     * Sets the same fields as insertSafPresetMessage but with the general title and body. When a
     * time is stored, both messages get the same timestamp.
     */
    private void insertPresetMessage() {
        MessageBody mc = new MessageBody();
        mc.textContent = ResourceManager.getString("preset_message_body");
        MessageAddress pa = new MessageAddress();
        pa.realAddress = ResourceManager.getString("preset_message_sender");
        pa.addressType = 0;
        MessageDbWrapper m = new MessageDbWrapper();
        long installedTimeStamp = settings.getInstalledExternalMsgTime();
        m.timeStamp = (installedTimeStamp == -1) ? defaultMessageTime() : (installedTimeStamp - 1);
        m.snippet = m.subject = ResourceManager.getString("preset_message_title");
        m.flagRead = false;
        m.locked = false;
        m.flagLoaded = 1;
        m.flagPriority = 3;
        m.flagAttachment = false;
        m.syncServerId = "12";
        m.syncServerTimeStamp = m.timeStamp - 43200000L;
        m.folderId = -1L;
        m.msgType = 1;
        m.primaryPart = pa;
        m.textContent = mc.textContent;
        m.threadId = EmailProvider.getThreadIdForRecipient(context, pa.realAddress);
        m.insert2(context);
    }
    
    /**
     * Returns the current time, unless the clock reads earlier than a fixed calendar date; then
     * the start of that date is returned, so preset messages are never dated before it.
     */
    private long defaultMessageTime() {
        Calendar c = new GregorianCalendar();
        Calendar presetVerDate = new GregorianCalendar(2014, 0, 1);
        if (c.compareTo(presetVerDate) > 0)
            return c.getTimeInMillis();
        
        return presetVerDate.getTimeInMillis();
    }
    
    /**
     * Keeps the first context given; contexts passed on later calls are ignored.
     */
    public static PresetMessageManager getInstance(Context context) {
        if (instance == null)
            instance = new PresetMessageManager(context);
        
        return instance;
    }

    private String[] listPresetFiles(AssetManager assetMgr) {
        try {
            return assetMgr.list("preset_messages");
        } catch (IOException e) {
            Log.e("PresetMessageManager", "List preset messages exception.", e);
            return null;
        }
    }

    /**
     * True when MessageUtil.isVersionNewer rejects the stored preset version code. runUpdate
     * passes this value to applyPresets as presetVersionNewer.
     */
    private boolean needsUpgrade(Context context) {
        return !MessageUtil.isVersionNewer(context,
                settings.getInstalledPresetMessageVersionCode());
    }

    private void recordVersionCode(Context context) {
        PackageInfo info;
        
        try {
            // Looks up the app's own package. If the lookup fails, the stored code is left
            // unchanged.
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            settings.setInstalledPresetMessageVersionCode(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
    
    private void runUpdate(boolean forceExternal, boolean readUsbSettings) {
        Context appContext = context.getApplicationContext();
        // Computed once before any insert, so applyPresets and the fixed-message check below see
        // the same value.
        boolean needsUpgrade = needsUpgrade(appContext);
        
        applyPresets(forceExternal, readUsbSettings, needsUpgrade);
        
        // Example: forceExternal true with needsUpgrade false inserts the default files and both
        // fixed messages. With needsUpgrade true neither runs, unless the operator state asks for
        // a reinstall.
        if ((forceExternal && !needsUpgrade) || presetState.needsReinstallMessages()) {
            insertPresetMessage();
            insertSafPresetMessage();
            recordVersionCode(appContext);
        }
        
        // Runs on every update, after all inserts, with the readUsbSettings flag passed through.
        settings.resetExternalMsgInstallState(readUsbSettings);
           
        // A single notification for the whole message list, sent after all inserts.
        context.getContentResolver().notifyChange(MailContract.Message2.allMessageUri, null);
    }

    public synchronized void startAsyncUpdate(final boolean forceExternal,
            final boolean readUsbSettings) {
        // Calls that arrive while a task is pending are dropped, not queued. onPreExecute sets the
        // flag during execute() on the calling thread, and completion or cancellation clears it.
        if (!updating) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    runUpdate(forceExternal, readUsbSettings);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    updating = false;
                }

                @Override
                protected void onCancelled() {
                    updating = false;
                }

                @Override
                protected void onPreExecute() {
                    updating = true;
                }
                
            }.execute();
        }
    }
    
    public void updateOldSenderName() {
        String oldSender = context.getString(R.string.old_preset_message_sender);
        ContentResolver contentResolver = context.getContentResolver();
        // Reads every address row; column 0 is the row id and column 1 the stored address.
        Cursor cursor = contentResolver.query(MailContract.Address.allAddressUri, PROJECTION,
                null, null, null);
                
        try {
        while (cursor.moveToNext()) {
            // Only exact, case-sensitive matches with the old sender string are rewritten, each
            // one updated by its own id.
            if (cursor.getString(1).equals(oldSender)) {
                String id = cursor.getString(0);
                ContentValues values = new ContentValues();
                values.put(PROJECTION[1], context.getString(R.string.preset_message_sender));
                contentResolver.update(MailContract.Address.allAddressUri, values,
                        PROJECTION[0] + "=" + id, null);
            }
        }
        } finally {
            cursor.close();
        }
    }
}
