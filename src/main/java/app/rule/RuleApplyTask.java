/*
 * Applies the stored mail rules on a background thread while holding a partial wake lock, so the
 * device stays awake while it runs. The constructor creates the lock. doInBackground acquires it,
 * picks which message folders to query from folderId, and passes the cursor to RuleManager:
 * applyAll when folderId is 0, applyToFolder otherwise. It returns the number of messages whose
 * folder changed.
 */
package app.rule;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.PowerManager;

import jp.norvemex.mb.mail.provider.MailContract;
import mail.util.FolderCache;

public class RuleApplyTask extends AsyncTask<Void, Void, Integer> {
    protected Activity activity;
    /**
     * Zero means every rule is applied; any other value limits matching to that folder's rules.
     */
    protected long folderId;

    private PowerManager.WakeLock wakeLock;

    public RuleApplyTask(Activity activity) {
        this(activity, 0);
    }

    public RuleApplyTask(Activity activity, long folderId) {
        this.activity = activity;
        this.folderId = folderId;
        // The lock is built at construction so it already exists when doInBackground acquires it.
        initWakeLock();
    }

    private void acquireWakeLock() {
        wakeLock.acquire();
    }

    private synchronized void initWakeLock() {
        if (wakeLock == null) {
            // Create a new wake lock if we haven't made one yet.
            PowerManager pm = (PowerManager) activity.getSystemService(
                    Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "Mail Resort");

            // Don't reference count our wake lock
            wakeLock.setReferenceCounted(false);
        }
    }

    private void releaseWakeLock() {
        // Release only if the wake lock is currently held.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

	/**
	 * Only later calls use the new activity; the wake lock stays the one obtained from the
	 * constructor's activity.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
        acquireWakeLock();
        RuleManager ruleMan = RuleManager.getInstance(activity.getApplicationContext());
        
        String selection = ""; 
        ContentResolver cr = activity.getContentResolver();
        // Folder id 0 queries folders -1 and -2 together; otherwise a folder of type 1 queries
        // only -1 and any other type only -2.
        if(folderId == 0){
            selection = "folderId = -1 or folderId = -2";
        } else if(FolderCache.getFolderType(activity, folderId) == 1){
            selection = "folderId =  -1";
        } else {
            selection = "folderId =  -2";
        }
        Cursor c = cr.query(MailContract.Message2.allMessageListForRuleUri, MailContract.Message2.messageSummaryColumns, selection, null, null);
        int matchCount = 0;
        // A null cursor leaves the result at 0.
        if(c != null){
            try {
                if(folderId == 0){
                    matchCount = ruleMan.applyAll(c);
                } else {
                    matchCount = ruleMan.applyToFolder(c, folderId);
                }
            } finally {
                c.close();
            }
        }
        releaseWakeLock();
        return matchCount;
	}
}
