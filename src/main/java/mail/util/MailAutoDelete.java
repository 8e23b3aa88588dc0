/*
 * Trims stored messages to a user-chosen count while the auto-delete preference is on.
 * queryMessagesToDelete starts an asynchronous oldest-first query; onQueryComplete picks the
 * oldest unlocked rows above the limit and hands their ids to deleteMessages, whose delete returns
 * in onDeleteComplete with the id list as cookie. Once nothing is left, dirty is cleared and each
 * registered DeleteCallback is notified once and then dropped. Both callbacks run on a dedicated
 * handler thread and reach listeners and dirty only through synchronized code.
 */
package mail.util;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import app.database.ContentHelper;
import limits.AttachmentSizeLimit;
import jp.norvemex.mb.mail.provider.MailContract;

public class MailAutoDelete {
    private static MailAutoDelete instance;

    private static Context appContext;

    private static AutoDeleteHandler queryHandler;

    /**
     * Raised by setMessageLimit and lowered when a trimming pass finishes or is skipped because
     * auto-delete is off.
     */
    private boolean dirty = false;

    /**
     * Cleared after every completed pass, so a listener must register again for the next one.
     */
    ArrayList<DeleteCallback> listeners = new ArrayList<>();

    private MailAutoDelete(Context context) {
        appContext = context;

        // An AsyncQueryHandler delivers its completion callbacks on the looper of the thread that
        // creates it, so building it in onLooperPrepared runs onQueryComplete and onDeleteComplete
        // on this thread.
        new HandlerThread("RecyclerThread") {
            @Override
            protected void onLooperPrepared() {
                synchronized (MailAutoDelete.this) {
                    queryHandler = new AutoDeleteHandler(appContext.getContentResolver());
                    MailAutoDelete.this.notifyAll();
                }
            }
        }.start();

        // Block until the handler thread has created the query handler.
        synchronized (this) {
            // wait releases the monitor so onLooperPrepared can enter it; an interrupt is ignored
            // and the loop checks again.
            while (queryHandler == null) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    private Uri buildDeleteUri(ArrayList<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            // With ids present the skip_refresh_all query parameter is added to the message URI;
            // with none the plain URI is returned.
            return MailContract.Message2.allMessageUri;
        } else {
            Uri.Builder builder = MailContract.Message2.allMessageUri.buildUpon();
            builder.appendQueryParameter("skip_refresh_all", "true");
            return builder.build();
        }
    }

    public static MailAutoDelete getInstance(Context context) {
        if (instance == null) {
            instance = new MailAutoDelete(context);
        }
        return instance;
    }

    private long readMessageId(Cursor cursor) {
        int index = 0;
        // Column 0 is _id in the projection queryMessagesToDelete requests.
        return cursor.getLong(index);
    }

    synchronized void deleteMessages(ArrayList<Long> ids, boolean bulk) {
        // An empty list ends the pass: dirty is cleared and every listener hears onComplete once.
        if (ids == null || ids.isEmpty()) {
            dirty = false;
            for (DeleteCallback listener : listeners) {
                listener.onComplete();
            }
            listeners.clear();
            return;
        }

        Uri uri;
        String selection = null;
        AsyncQueryHandler handler;
        // A lone id outside a bulk pass is removed from the list and deleted by row URI, so the
        // cookie reaches onDeleteComplete empty and ends the pass; otherwise the ids go into an IN
        // selection and the list travels unchanged as cookie.
        if (ids.size() == 1 && !bulk) {
            handler = queryHandler;
            uri = ContentUris.withAppendedId(MailContract.Message2.allMessageUri, ids.remove(0));
        } else {
            selection = MessageUtil.buildIdInClause(ids);
            handler = queryHandler;
            uri = buildDeleteUri(ids);
        }

        handler.startDelete(0, ids, uri, selection, null);
    }

    public synchronized void queryMessagesToDelete() {
        // With auto-delete off the pass stops at once, clearing dirty without notifying listeners.
        if (!PreferenceManager.getDefaultSharedPreferences(appContext)
                .getBoolean("pref_key_auto_delete", false)) {
            dirty = false;
            return;
        }

        queryHandler.startQuery(0, null,
                MailContract.Message2.allMessageListUri,
                new String[]{"_id", "locked"},
                null, null,
                "Message.timeStamp asc");
    }

    public synchronized int getMessageCount() {
        // Runs synchronously on the caller's thread; no cursor counts as 0.
        Cursor cursor = ContentHelper.query(appContext, appContext.getContentResolver(),
                MailContract.Message2.allMessageListUri, MailContract.Message2.idColumns,
                null, null, "Message.timeStamp asc");
        if (cursor != null) {
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        return 0;
    }

    public synchronized int getMessageLimit() {
        return PreferenceManager.getDefaultSharedPreferences(appContext)
                .getInt("message_limit",
                        AttachmentSizeLimit.getDefaultLimit());
    }

    public int getDefaultLimit() {
        return AttachmentSizeLimit.getFallbackLimit();
    }

    public int getMaxLimit() {
        return AttachmentSizeLimit.getMaxLimit();
    }

    public boolean isDirty() {
        return dirty;
    }

    public synchronized void addListener(DeleteCallback listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void setMessageLimit(int limit) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putInt("message_limit", limit);
        editor.commit();
        dirty = true;

        queryMessagesToDelete();
    }

    public synchronized void removeListener(DeleteCallback listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    private final class AutoDeleteHandler extends AsyncQueryHandler {
        public AutoDeleteHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);

            ArrayList<Long> ids = (ArrayList<Long>) cookie;
            // The cookie is the list given to startDelete; it is empty after a single-row delete.
            if (ids.isEmpty()) {
                synchronized (MailAutoDelete.this) {
                    dirty = false;
                    for (DeleteCallback listener : listeners) {
                        listener.onComplete();
                    }
                    listeners.clear();
                }
            } else {
                deleteMessages(ids, true);
            }
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            super.onQueryComplete(token, cookie, c);

            if (c != null) {
                try {
                    ArrayList<Long> ids;
                    int count = c.getCount();
                    int limit = getMessageLimit();
                    // When the limit covers every message nothing is deleted, but the pass still
                    // finishes through deleteMessages.
                    if (limit >= count) {
                        deleteMessages(new ArrayList<Long>(), false);
                        return;
                    }

                    // Collect the oldest unlocked messages that exceed the limit.
                    ids = new ArrayList<>();
                    int i = 0;
                    while (i < count) {
                        c.moveToPosition(i);
                        int locked = c.getInt(c.getColumnIndex("locked"));
                        if (locked == 0) {
                            ids.add(readMessageId(c));
                        }
                        // Collection stops at count - limit ids; locked rows are skipped, so fewer
                        // may be found. With 10 messages, a limit of 7 and row 1 locked, the ids
                        // come from rows 0, 2 and 3.
                        if (ids.size() == count - limit) {
                            break;
                        }
                        i++;
                    }
                    deleteMessages(ids, false);
                } finally {
                    c.close();
                }
            }
        }
    }

    public interface DeleteCallback {
        void onComplete();
    }
}
