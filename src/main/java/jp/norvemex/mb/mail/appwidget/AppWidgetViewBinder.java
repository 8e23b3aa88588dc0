package jp.norvemex.mb.mail.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import app.database.ContentHelper;
import app.mail.compose.ContactCache;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.hwentry.HWIntentReceiver;
import jp.norvemex.mb.mail.provider.MailContract;
import mail.util.FlagUtil;
import mail.util.LogUtil;
import mail.util.MessageUtil;
import mail.util.OperatorManager;
import mail.util.TemplateUtil.BitmapCache;

/**
 * Fills the views of both widget kinds: the unread count (easy and detail mode) and the newest
 * unread message's sender, subject and date (detail mode). A tap opens the inbox.
 */
public class AppWidgetViewBinder {
    private static final String TAG = AppWidgetViewBinder.class.getSimpleName();

    public static void updateAppWidgetEasyMode(Context context) {
        LogUtil.flowOut(TAG, "updateAppWidgetEasyMode()");
        RemoteViews views = createViews(context, "appwidget_easy_mode",
                "jp.norvemex.mb.mail.hwentry_launch_from_widget");
        bindUnreadCount(views, countUnread(context));
        push(context, AppWidgetEasyModeProvider.class, views);
        LogUtil.flowIn(TAG, "updateAppWidgetEasyMode()");
    }

    /**
     * forceRefresh is handed to the sender lookup as its canBlock. The sender becomes BitmapCache's
     * current message and gets listener, so a later contact change refreshes the widget; the
     * previous sender's listener is dropped.
     */
    public static void updateAppWidgetDetailMode(Context context, boolean forceRefresh,
            ContactCache.MessageCallback listener) {
        LogUtil.flowOut(TAG, "updateAppWidgetDetailMode() - force: " + forceRefresh);
        RemoteViews views = createViews(context, "appwidget_detail_mode",
                "jp.norvemex.mb.mail.hwentry_view_from_widget");
        bindUnreadCount(views, countUnread(context));

        BitmapCache bitmapCache = BitmapCache.getInstance();
        ContactCache previous = bitmapCache.getCurrentMessage();
        if (previous != null) {
            previous.unregisterCallback(listener);
        }
        ContactCache sender = null;
        Cursor c = ContentHelper.query(context, context.getContentResolver(),
                MailContract.Message2.allSecurityMessageUri,
                new String[] { "real_address", "real_display_name", "subject", "timeStamp" },
                "(flagRead = 0 and (folderId IN (select _id from Folder where folderType = 1 )))",
                null, "timeStamp desc, Message._id desc");
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    sender = ContactCache.get(c.getString(0), c.getString(1), forceRefresh);
                    views.setTextViewText(R.id.widget_sender, sender.getDisplayName());
                    views.setTextViewText(R.id.widget_subject, c.getString(2));
                    views.setTextViewText(R.id.widget_date, DateUtils.formatDateTime(context,
                            c.getLong(3), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                    Drawable avatar = sender.getAvatar(null);
                    if (avatar instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) avatar).getBitmap();
                        views.setImageViewBitmap(R.id.widget_sender_photo, bitmap);
                    }
                }
            } finally {
                c.close();
            }
        }
        if (sender != null) {
            sender.registerCallback(listener);
        }
        bitmapCache.setCurrentMessage(sender);
        push(context, AppWidgetDetailModeProvider.class, views);
        LogUtil.flowIn(TAG, "updateAppWidgetDetailMode()");
    }

    /** A tap goes through HWIntentReceiver, which clears the new-arrival flags for widget extras. */
    private static RemoteViews createViews(Context context, String type, String widgetExtra) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                OperatorManager.getInstance(context).getIconResId(type));
        Intent intent = new Intent(context, HWIntentReceiver.class);
        intent.putExtra(widgetExtra, true);
        PendingIntent pending = PendingIntent.getActivity(context, type.hashCode(), intent,
                FlagUtil.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.widget_root, pending);
        return views;
    }

    /** Sends views to every placed widget of the provider. */
    private static void push(Context context, Class<?> provider, RemoteViews views) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, provider)), views);
    }

    private static void bindUnreadCount(RemoteViews views, int count) {
        views.setTextViewText(R.id.widget_unread_count, String.valueOf(count));
        views.setViewVisibility(R.id.widget_unread_count, count > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private static int countUnread(Context context) {
        Cursor c = MessageUtil.queryUnreadMessages(context);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
