/*
 * Resets messages left in statuses 2, 4 or 6 back to status 0, except those whose IDs still appear
 * as content_id rows at MessageUris.CONTENT_URI. It reads those IDs into an exclusion clause, runs
 * one bulk update on the all-messages URI, then cancels notification 220.
 */
package jp.norvemex.mb.mail.transaction;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import v4.MessageUris;

import app.database.ContentHelper;

import jp.norvemex.mb.mail.provider.MailContract;

import mail.util.LogUtil;

public class OngoingMessageMover {
    private static final String TAG = "j";
    static void moveOngoingToDraft(Context context) {
        LogUtil.traceOut(TAG, "moveOngoingMessagesToDraftBox()");
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = ContentHelper.query(context, contentResolver, MessageUris.CONTENT_URI, new String[]{"content_id"}, null, null, null);
        StringBuilder selection = new StringBuilder();
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    String prefix = "Message._id NOT IN (";
                    while (cursor.moveToNext()) {
                        selection.append(prefix).append(cursor.getLong(0));
                        prefix = ",";
                    }
                    // With IDs 5 and 7 the builder holds "Message._id NOT IN (5,7" at this point;
                    // appending "," and replacing that last character gives "Message._id NOT IN
                    // (5,7)".
                    selection.append(prefix);
                    // Turn the trailing separator into the closing parenthesis
                    selection.replace(selection.length() - 1, selection.length(), ")");
                }
            } finally {
                cursor.close();
            }
        }
        String WHERE = "Message.status IN (2,4,6)";
        // A null or empty cursor leaves the builder empty, so every message in those statuses is
        // reset.
        if (selection.length() > 0) {
            WHERE = WHERE + " AND " + selection.toString();
        }
        // Reset ongoing messages that are not queued back to drafts
        ContentValues values = new ContentValues(1);
        values.put("status", 0);
        ContentHelper.update(context, contentResolver, MailContract.Message2.allMessageUri, values, WHERE, null);
        MessagingNotification.cancelNotification(context, 220);
        LogUtil.traceIn(TAG, "moveOngoingMessagesToDraftBox()");

    }
}
