package mail.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.database.ContentHelper;
import limits.AttachmentSizeLimit;
import app.mail.compose.FileInfo;
import app.resources2.ResourceManager;
import app.text.SentenceBreakIterator;
import gif.GifDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.appwidget.AppWidgetDetailModeProvider;
import jp.norvemex.mb.mail.appwidget.AppWidgetUpdateService;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.html.HtmlConverter;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.ui.ComposeActivity;
import jp.norvemex.mb.mail.ui.LinkOptionsAdapter;

public class TextFormatter {
    public static final String[] carrierDomains = new String[] {
            "@disney.jp",
            "@portal.disneymobile.jp",
            "@magic.disney.jp",
            "@disneycardclub.jp",
            "@i.disney.co.jp",
            "@disney.co.jp",
            "@dlife.jp",
            "@fantamiliar.com",
            "@dsp.disney.co.jp"
    };

    private static LruCache<String, GifDecoder> thumbnailCache;


    public static void launchIntent(Context context, Intent intent, Attachment attachment) {
        if (null == context || null == intent || null == attachment) {
            return;
        }

        Uri uri = attachment.getContentUri();
        if (null == uri) {
            return;
        }
        // Stops if the content URI cannot be turned into a shareable one.
        uri = TextFormatter.toShareableUri(context, uri);
        if (null == uri) {
            return;
        }

        final String mimeType = attachment.getMimeType();
        intent.setDataAndType(uri, mimeType);

        // Falls back to the attachment's mimeType field only when it differs from getMimeType().
        // If both match and nothing resolves, no activity starts and nothing is shown.
        if (IntentUtil.canResolveIntent(context, intent)) {
            context.startActivity(intent);
        } else if (!TextUtils.equals(mimeType, attachment.mimeType)) {
            intent.setDataAndType(uri, attachment.mimeType);
            IntentUtil.startActivityOrWarn(context, intent, false);
        }
    }

    public static Dialog createAutoReceivingDialog(Context context, boolean isDefaultRes) {
        return new AlertDialog.Builder(context).setIcon(
                ResourceManager.getDrawableId("alert_dialog_icon", isDefaultRes))
                .setTitle(R.string.alert_auto_receiving_title)
                .setMessage(ResourceManager.getString("alert_auto_receiving_message"))
                .setNeutralButton(R.string.alert_dialog_ok, null).create();
    }

    /**
     * Get the first sentence of the string.
     * 
     * @return The first sentence of the string. If nothing found, return null.
     */
    public static String getFirstSentence(String str) {
        SentenceBreakIterator qs = SentenceBreakIterator.getInstance(Locale.getDefault());
        qs.setText(str);
        qs.first();
        // A -1 from next() means no boundary was found.
        int idx = qs.next();
        return (idx == -1) ? null : str.substring(0, idx);
    }

    /**
     * True only when the first row's status is not -1. No cursor or no row gives false.
     */
    public static boolean hasDeliveryReportStatus(Context context, long messageId) {
        Uri uri = ContentUris.withAppendedId(MailContract.DeliveryReport.messageUri, messageId);

        String[] projection = new String[] {
            "deliveryReportStatus"
        };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(0) != -1) {
                        return true;
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return false;
    }

    public static boolean isNexus6P() {
        return Build.MODEL.contains("Nexus 6P");
    }

    private static void recycleBitmap(Bitmap bitmap) {
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Only the positive button runs onConfirm. A null onConfirm just closes the dialog.
     */
    public static Dialog createConfirmSpamDialog(Context context, boolean isDefaultRes,
            final Runnable onConfirm) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(ResourceManager.getDrawableId("ic_dialog_question", isDefaultRes));
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.declare_spam_message_warning);
        builder.setNegativeButton(R.string.save_message_no, null);
        builder.setPositiveButton(R.string.save_message_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != onConfirm) {
                    onConfirm.run();
                }
            }
        });
        return builder.create();
    }

    public static int getFolderMessageCount(Context context, int folderId) {
        String[] projection = new String[] {
            "_count"
        };

        // The opening parenthesis here is closed on the next line, so both variants give "(...)
        // and folderType = ?".
        String selection = BuildFlags.isAdBuild() ? "(_id > ?" + " or _id = -6"
                : "(_id > ?";
        selection += ") and folderType = ?";

        String[] selectionArgs = new String[] {
                "0", String.valueOf(folderId)
        };

        Cursor cursor = context.getContentResolver().query(MailContract.Folder.contentUri,
                projection, selection, selectionArgs, null);
        // Stays -1 when there is no cursor or no row.
        int result = -1;
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    public static boolean hasFailedMessages(Context context) {
        return hasMessages(context, "status = 4");
    }

    public static boolean containsMarkedChar(String subject) {
        return subject != null && subject.indexOf(String.valueOf(13431)) != -1;
    }

    /**
     * Does nothing unless detail mode is enabled. isUpdateWidget selects the forced refresh
     * action.
     */
    public static void updateWidgetMode(Context context, boolean isUpdateWidget) {
        if (!AppWidgetDetailModeProvider.isAppWidgetDetailModeEnabled2(context.getApplicationContext())) {
            return;
        }
        Intent intent = new Intent(context, AppWidgetUpdateService.class);
        intent.setAction(isUpdateWidget
                ? AppWidgetUpdateService.actionForceRefreshDetailMode
                : AppWidgetUpdateService.actionRefreshDetailMode);
        ServiceStarter.startService2(context, intent);
    }

    /**
     * Without a format, the older single-argument overload is used.
     */
    public static SmsMessage createSmsFromPdu(byte[] pdu, String format) {
        return format != null ? SmsMessage.createFromPdu(pdu, format)
                : SmsMessage.createFromPdu(pdu);
    }

    public static long getAvailableStorageSize() {
        // This measures the data partition, not external storage.
        StatFs sdCardFileStatus = new StatFs(Environment.getDataDirectory().getPath());
        long singleDataBlockSize;
        long availableDataBlocks;

        singleDataBlockSize = sdCardFileStatus.getBlockSize();
        availableDataBlocks = sdCardFileStatus.getAvailableBlocks();
        // Both factors are long, so the product does not overflow int. For example, 4,096-byte
        // blocks times 1,000,000 blocks is 4,096,000,000, which is beyond int range.
        return singleDataBlockSize * availableDataBlocks;
    }

    /**
     * where is raw selection text with no arguments. Returns true when at least one row matches.
     */
    public static boolean hasMessages(Context context, String where) {
        Cursor cursor = ContentHelper.query(context, context.getContentResolver(),
                MailContract.Message2.allMessageUri, new String[] {
                        "_id", "msg_type"
                }, where, null, null);
        if (null != cursor) {
            try {
                if (cursor.getCount() > 0) {
                    return true;
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= 26;
    }

    /**
     * Removes URL spans from the input itself. Non-Spannable input is left as it is.
     */
    public static void removeUrlSpans(CharSequence input) {
        if (input instanceof Spannable) {
            Spanned sp = (Spannable) input;
            URLSpan[] urlSpans = sp.getSpans(0, input.length(), URLSpan.class);
            for (URLSpan urlSpan : urlSpans) {
                ((Spannable) input).removeSpan(urlSpan);
            }
        }
    }

    /**
     * With no options, a plain message dialog with OK replaces the menu. Otherwise, choosing an
     * option dismisses the dialog.
     */
    public static Dialog createLinkDialog(Context context, ArrayList<String> options,
            boolean isDefaultRes, int linkType) {
        LinkOptionsAdapter optionsAdapter = new LinkOptionsAdapter(context, options, isDefaultRes,
                false);

        AlertDialog dialog;
        if (optionsAdapter.getCount() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.invalid_link).setPositiveButton(R.string.alert_dialog_ok,
                    null);
            dialog = builder.create();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setIcon(ResourceManager
                    .getDrawableId("ic_dialog_menu_generic")).setTitle(optionsAdapter.getTitle())
                    .setAdapter(optionsAdapter, null);

            dialog = builder.create();
            final Dialog createdDialog = dialog;

            TextView captionItem = null;
            // linkType 2 and 1 add a caution line, and other values add none.
            switch (linkType) {
            case 2:
                captionItem = new TextView(context);
                captionItem.setText(R.string.link_caution_in_doubt);
                break;

            case 1:
                captionItem = new TextView(context);
                captionItem.setText(R.string.link_caution_img);
                break;

            default:
            }

            if (captionItem != null) {
                // Passing false makes the header unselectable, so it cannot be picked as an
                // option.
                dialog.getListView().addHeaderView(captionItem, null, false);
                dialog.getListView().setHeaderDividersEnabled(true);
            }

            optionsAdapter.setOnOptionSelectedListener(new LinkOptionsAdapter.OnOptionSelectedListener() {

                @Override
                public void onOptionSelected() {
                    createdDialog.dismiss();
                }
            });

        }

        return dialog;
    }

    /**
     * Returns the decoded GIF for the path, from the cache when present. Only a successful decode
     * is cached, so a failed path is read again on the next call. Returns null for a null path or
     * when every attempt fails.
     */
    public static GifDecoder loadCachedImage(String iconPath) {
        FileInputStream bis = null;
        GifDecoder gif = null;
        if (iconPath != null) {
            gif = thumbnailCache.get(iconPath);
            if (gif == null) {
                try {
                    bis = new FileInputStream(iconPath);
                    gif = GifDecoder.decode(bis);
                } catch (OutOfMemoryError e) {
                    Log.w("MessageUtil", "", e);
                    // Retry after freeing memory; a failed close or open moves on to the next attempt.
                    for (int i = 0; (gif == null) && (i < 2); i++) {
                        System.gc();
                        System.runFinalization();

                        try {
                            if (bis != null) {
                                bis.close();
                            }
                            // The stream is reopened for each attempt, so decoding starts again
                            // from the first byte.
                            bis = new FileInputStream(iconPath);
                            try {
                                gif = GifDecoder.decode(bis);
                            } catch (IOException e3) {
                            }
                        } catch (OutOfMemoryError e2) {
                            Log.w("MessageUtil", "", e2);
                        } catch (IOException e3) {
                        }
                    }
                } catch (IOException e) {
                } finally {
                    // Closes whichever stream the last attempt left open.
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }

        if (gif != null) {
            thumbnailCache.put(iconPath, gif);
        }

        return gif;
    }

    public static boolean hasUnreadMessage(Context context, String where, String[] params) {
        // The parentheses around the caller's clause keep an OR in it from bypassing flagRead = 0.
        // params bind to the placeholders in where.
        String filterString = new StringBuilder().append("flagRead = 0 AND ( ")
                .append(where)
                .append(" )").toString();

        // "limit 1" rides on the sort clause, so at most one row comes back. Only whether a row
        // exists matters.
        String orderString = "timeStamp desc, Message._id desc limit 1";
        Cursor cursor = context.getContentResolver().query(MailContract.Message2.allMessageListUri,
                new String[] {
                    "_id"
                },
                filterString, params, orderString);

        if (null != cursor) {
            try {
                if (cursor.getCount() > 0) {
                    return true;
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    public static boolean isOverSizeWithAttachments(Context context, CharSequence originalSource,
            ArrayList<Attachment> attachments, int selStart, int selEnd,
            String basePath) {
        return isOverSizeLimit(
                context, originalSource, attachments, selStart, selEnd, basePath, 2);
    }

    /**
     * Returns a copy without underline spans, and the input is never changed. When there is
     * nothing to remove, the same object comes back.
     */
    public static CharSequence removeUnderlineSpans(CharSequence source) {
        if (source != null && source instanceof Spannable) {
            Spanned sp = (Spannable) source;
            final int sourceLen = source.length();
            UnderlineSpan[] underlineSpans =
                    sp.getSpans(0, sourceLen, UnderlineSpan.class);
            if (underlineSpans != null && underlineSpans.length > 0) {
                Spannable out = new SpannableStringBuilder(source);
                for (UnderlineSpan underlineSpan : underlineSpans) {
                    out.removeSpan(underlineSpan);
                }
                return out;
            }
            else {
                return source;
            }
        }
        else {
            return source;
        }
    }

    /**
     * The dialog is not cancelable, so only OK closes it.
     */
    public static Dialog createSdcardNotFoundDialog(Context context, boolean isDefaultRes) {
        return new AlertDialog.Builder(context).setTitle(R.string.failed)
                .setIcon(ResourceManager.getDrawableId("ic_dialog_info", isDefaultRes))
                .setMessage(R.string.sdcard_not_found_for_template)
                .setNeutralButton(R.string.alert_dialog_ok, null).setCancelable(false).create();
    }

    /**
     * Returns null on Q or later, or without READ_PHONE_STATE.
     */
    @SuppressWarnings("deprecation")
    public static String getSubscriberId2(Context context) {
        String simNumber = null;
        if (!isAndroidQOrLater()
                && PermissionUtil.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE);
            simNumber = telephonyManager.getSubscriberId();
        }
        return simNumber;
    }

    /**
     * Returns the entry after fontSize in the font_size array. The last entry, and a size not in
     * the array, come back unchanged. For example, with {12, 14, 16}, 14 gives 16, 16 gives 16 and
     * 15 gives 15.
     */
    public static int getNextFontSize(Context context, int fontSize) {
        int[] fontSizes = context.getResources().getIntArray(R.array.font_size);
        int index = 0;
        for (; index < fontSizes.length; ++index) {
            if (fontSizes[index] == fontSize) {
                break;
            }
        }

        // A size that is not found leaves index at the array length, which this test also catches.
        if (fontSizes.length - 1 <= index) {
            return fontSize;
        } else {
            return fontSizes[index + 1];
        }
    }

    public static boolean isOverSizeText(Context context, CharSequence text, int selStart,
            int selEnd, String basePath) {
        return isOverSizeLimit(context, text, null, selStart, selEnd, basePath, 1);
    }

    /**
     * Restarts the activity class stored in the extra and brings it to the front. The extra is
     * removed first, so a repeated call on the same intent does nothing. The new intent stores
     * true under the same key. A Boolean is not a Class, so the relaunched activity does not
     * relaunch again.
     */
    public static void relaunchPendingActivity(Activity activity) {
        Serializable needReorderAndFinish = activity.getIntent().getSerializableExtra(
                "EXTRA_need_reorder_and_finish");
        activity.getIntent().removeExtra("EXTRA_need_reorder_and_finish");

        if (null != needReorderAndFinish && needReorderAndFinish instanceof Class) {
            Class<?> cls = (Class<?>) needReorderAndFinish;
            Intent newIntent = new Intent(activity, cls);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            newIntent.putExtra("EXTRA_need_reorder_and_finish", true);
            activity.startActivity(newIntent);
        }
    }
    public static Dialog createSendingDialog(Activity activity, boolean sending,
            boolean isDefaultRes, int title, Drawable animation, final Runnable onCancel) {

        return createProgressDialog(activity, sending, isDefaultRes,
                activity.getString(title), animation, onCancel, null);
    }

    /**
     * Falls back to opening the file path directly only when the resolver throws
     * SecurityException. Returns null if no path is found there. FileNotFoundException from either
     * route is passed on.
     */
    public static InputStream openUriStream(Context context, Uri uri)
            throws FileNotFoundException {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
        } catch (SecurityException e) {
            Log.e("MessageUtil", "Exception caught while getInputStream", e);
            FileInfo fileInfo = getDocumentMediaInfo(context, uri);
            if (null != fileInfo) {
                String path = fileInfo.getPath();
                if (null != path) {
                    in = new FileInputStream(new File(path));
                }
            }
        }
        return in;
    }

    /**
     * Returns the first index whose key equals address ignoring case, or whose number matches when
     * both look like phone numbers. Returns -1 when there is no match or keys is null.
     */
    public static int indexOfAddress(ArrayList<String> keys, String address) {
        if (keys == null) {
            return -1;
        } else {
            for (int i = 0; i < keys.size(); i++) {
                if (keys.get(i).equalsIgnoreCase(address)) {
                    return i;
                } else if (AddressUtil.isPhoneNumber(address)
                        && AddressUtil.isPhoneNumber(keys.get(i))) {
                    if (AddressUtil.isSameNumber(keys.get(i), address)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public static boolean isOverSizeWithImages(Context context, CharSequence source,
            ArrayList<Attachment> attachments, int selstart, int selend,
            String basePath) {
        return isOverSizeLimit(context, source, attachments, selstart, selend, basePath, 0);
    }

    /**
     * Returns whether the text, rendered as HTML, exceeds the limit chosen by limitFlag. Flag 0
     * checks the body limit and then the total with attachments, 1 checks only the body limit, and
     * 2 checks only the total. Sizes are string lengths in chars. Empty text is never over size.
     */
    private static boolean isOverSizeLimit(Context context, CharSequence originalSource,
            ArrayList<Attachment> attachments, int selStart, int selEnd,
            String basePath, int limitFlag) {
        if (TextUtils.isEmpty(originalSource)) {
            return false;
        }

        // Plain text is checked against the body limit only, whatever the flag, so attachments are
        // never counted here.
        if (HtmlConverter.isPlainText(originalSource, selStart)) {
            if (originalSource != null && originalSource.length() > AttachmentSizeLimit.getMaxBodySize()) {
                return true;
            }

            return false;
        }

        String contents = HtmlConverter.toHtml(originalSource,
                selStart, selEnd, true, basePath);
        int msgSize = contents.length();

        // attachments is locked and iterated only for flags 0 and 2, so it must be non-null there.
        // isOverSizeText passes null with flag 1, which never reaches it.
        switch (limitFlag) {
        case 1: {
            if (msgSize > AttachmentSizeLimit.getMaxBodySize()) {
                return true;
            }
            return false;
        }
        // When the body alone fits, this falls through on purpose into the total check.
        case 0:
            if (msgSize > AttachmentSizeLimit.getMaxBodySize()) {
                return true;
            }
            // fall through
        case 2: {
            // add the sizes of attachments referenced by their content id
            synchronized (attachments) {
                for (final Attachment attachment : attachments) {
                    if (attachment.hasContentId()) {
                        String cidTag = "cid:" + attachment.contentId;
                        if (contents.contains(cidTag)) {
                            msgSize += attachment.size;
                        }
                    }
                }
            }
            // Only attachments whose content id appears as "cid:<id>" in the HTML are added. For
            // example, 3,000 chars of HTML plus one referenced 40,000-byte attachment gives
            // 43,000.
            return msgSize > AttachmentSizeLimit.getMaxTotalSize();
            }
        default:
            return false;
        }
    }

    public static void startCompose(Context context, Uri uri, ArrayList<String> to,
                                    ArrayList<String> cc, int type, boolean showQuote) {
        // This always passes true for isAddLimitNotice.
        startComposeActivity(context, uri,
                to, cc, type, showQuote, true);
    }

    /**
     * Builds a full-screen, non-cancelable progress dialog. Back does not close it. Only the
     * cancel button does, and that button is hidden when onCancel is null.
     */
    public static Dialog createProgressDialog(Activity activity, boolean sending,
            boolean isDefaultRes, String tip, Drawable animation,
            final Runnable onCancel, final Runnable onDismiss) {

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar);
        applyStatusBarStyle(dialog.getWindow());
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.sending_or_receiving_message, null);
        ProgressBar status_bar = (ProgressBar) layout.findViewById(R.id.sending_or_receiving_animation);
        // An AnimationDrawable is shown in the ProgressBar, sized to its first frame, which must
        // be a BitmapDrawable. Any other drawable is shown as a static image with the default
        // spinner.
        if (animation instanceof AnimationDrawable) {
            BitmapDrawable frame = (BitmapDrawable) ((AnimationDrawable)animation).getFrame(0);
            ViewGroup.LayoutParams lp = status_bar.getLayoutParams();
            lp.height = frame.getIntrinsicHeight();
            lp.width = frame.getIntrinsicWidth();
            status_bar.setLayoutParams(lp);
            status_bar.setIndeterminateDrawable(animation);
        } else {
            status_bar.setVisibility(View.GONE);
            ImageView image = (ImageView) layout.findViewById(R.id.sending_or_receiving_image);
            image.setVisibility(View.VISIBLE);
            image.setBackgroundDrawable(animation);
            ProgressBar progress = (ProgressBar) layout
                    .findViewById(R.id.sending_or_receiving_progress);
            progress.setVisibility(View.VISIBLE);
        }

        View progressLayout = layout.findViewById(R.id.sending_or_receiving);
        Integer bgColor = ResourceManager.getColor(sending ?
                "sending_message_background_color" : "receiving_message_background_color",
                isDefaultRes);
        // Without a color, the layout keeps its own background.
        if (bgColor != null) {
            progressLayout.setBackgroundColor(bgColor);
        }
        TextView title = (TextView) layout.findViewById(R.id.sending_or_receiving_message);
        Integer textColor = ResourceManager.getColor(sending ? "sending_message_text_color"
                : "receiving_message_text_color", isDefaultRes);
        title.setTextColor(textColor);
        title.setText(tip);

        Button cancel = (Button) layout.findViewById(R.id.cancel_sending_or_receiving);
        cancel.setTextColor(textColor);

        if (onCancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onCancel.run();
                    dialog.dismiss();
                }
            });
        } else {
            cancel.setVisibility(View.GONE);
        }

        dialog.setContentView(layout);
        dialog.setCancelable(false);

        // On the two models checked here, orientation is left alone, but onDismiss still runs.
        if (!TextFormatter.isModelX06HTOr001HT() && !TextFormatter.isModel101K()) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    if (onDismiss != null) {
                        onDismiss.run();
                    }
                }
            });

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Locks to the current orientation while the dialog shows, letting the sensor
                    // flip only within it. Dismissal releases the lock.
                    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                }
            });
        } else if (onDismiss != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onDismiss.run();
                }
            });
        }

        return dialog;
    }

    /**
     * Get the last sentence of the string.
     * 
     * @return The last sentence of the string. If nothing found, return null.
     */
    public static String getLastSentence(String str) {
        SentenceBreakIterator qs = SentenceBreakIterator.getInstance(Locale.getDefault());
        qs.setText(str);
        qs.last();
        // previous() from the end gives the start of the last sentence.
        int idx = qs.previous();
        return (idx == -1) ? null : str.substring(idx, str.length());
    }

    public static void closeIfOpen(ListMultiSelector listMultiSelector) {
        if (null != listMultiSelector && listMultiSelector.isOpen()) {
            listMultiSelector.close();
        }
    }

    public static void startComposeActivity(Context context, Uri uri, ArrayList<String> recipients,
            ArrayList<String> ccRecipients, int type, boolean isShowQuote,
            boolean isAddLimitNotice) {

        // Shows a toast, whose message carries 20, when trimLists reports that recipients were
        // cut.
        if (AddressUtil.trimLists(recipients, ccRecipients)) {
            makeToast(context,
                    context.getString(R.string.recipient_cut_tip, Integer.valueOf(20)),
                    1).show();
        }

        final Intent intent = new Intent(context, ComposeActivity.class);
        intent.putExtra("message_type", type);
        intent.putExtra("action_type", 1);
        intent.putExtra("quote_type",
                isShowQuote);
        intent.putExtra("subject_prefix",
                isAddLimitNotice);
        intent.putStringArrayListExtra("toRecipient", recipients);
        intent.putStringArrayListExtra("ccRecipient",
                ccRecipients);
        intent.setData(uri);
        context.startActivity(intent);
    }

}
