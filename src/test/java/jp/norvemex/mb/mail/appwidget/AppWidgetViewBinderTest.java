/*
 * Checks that the two home-screen widgets, easy mode and detail mode, are filled from the inbox.
 * Their binder is called directly in one test. In the other, placing a widget triggers its
 * provider's update, and the test waits for the worker to fill it. Messages are inserted straight
 * through the mail provider as one message row and one sender address row, and the widget views
 * are read back through ShadowAppWidgetManager.
 */
package jp.norvemex.mb.mail.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;

/** A widget update, as AppWidgetUpdateService runs it, fills both widgets from the inbox. */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetViewBinderTest {

    /**
     * Inserts a message of type 2 in folder -1 with the given time and read flag, then an address
     * row of type 0 tied to it by msg_id that holds the sender. It returns the new message id.
     */
    private static long insertMessage(Context context, String sender, String subject, long time, int read) {
        ContentValues values = new ContentValues();
        values.put("folderId", -1L);
        values.put("subject", subject);
        values.put("timeStamp", time);
        values.put("flagRead", read);
        values.put("msg_type", 2);
        // The id comes from the URI the provider returns for the inserted row.
        long id = ContentUris.parseId(context.getContentResolver().insert(MailContract.Message2.allMessageUri, values));
        ContentValues address = new ContentValues();
        address.put("msg_id", id);
        address.put("address_type", 0);
        address.put("real_address", sender);
        // The detail widget's sender text is read from this address row, not from the message row.
        context.getContentResolver().insert(MailContract.Address.allAddressUri, address);
        return id;
    }

    /**
     * Fails with ClassCastException if the view under that id is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void updatesShowUnreadCountAndNewestUnreadMessage() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int easy = widgets.createWidget(AppWidgetEasyModeProvider.class, R.layout.appwidget_easy_mode);
        int detail = widgets.createWidget(AppWidgetDetailModeProvider.class, R.layout.appwidget_detail_mode);
        // Two unread messages and one newer read one. The unread count is 2, and the newest unread
        // message is "newest" at 1700000600000, even though "already read" is later. So read
        // messages are left out of both.
        insertMessage(context, "old@example.com", "older", 1700000000000L, 0);
        insertMessage(context, "new@example.com", "newest", 1700000600000L, 0);
        insertMessage(context, "read@example.com", "already read", 1700000900000L, 1);

        AppWidgetViewBinder.updateAppWidgetEasyMode(context);
        // The contact callback does nothing; only the bound views are checked.
        AppWidgetViewBinder.updateAppWidgetDetailMode(context, true, contact -> { });

        assertEquals("2", text(widgets.getViewFor(easy), R.id.widget_unread_count));
        View detailView = widgets.getViewFor(detail);
        assertEquals("2", text(detailView, R.id.widget_unread_count));
        assertEquals("newest", text(detailView, R.id.widget_subject));
        assertEquals("new@example.com", text(detailView, R.id.widget_sender));
    }

    @Test
    public void placedWidgetIsFilledThroughItsUpdateWorker() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // The update in this test is carried out by a worker, so a new WorkManager is started for
        // this application first.
        jp.norvemex.mb.mail.TestWork.fresh(context);
        insertMessage(context, "new@example.com", "newest", 1700000600000L, 0);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

        // Placing the widget sends its provider the update, which the update worker carries out.
        int easy = widgets.createWidget(AppWidgetEasyModeProvider.class, R.layout.appwidget_easy_mode);
        // Waits at most 250 × 20 ms (about 5 s) for the count to read 1, running the main looper
        // each round so the update can be delivered.
        for (int i = 0; i < 250 && !"1".equals(text(widgets.getViewFor(easy), R.id.widget_unread_count)); i++) {
            Thread.sleep(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        assertEquals("1", text(widgets.getViewFor(easy), R.id.widget_unread_count));
    }
}
