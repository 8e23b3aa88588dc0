/*
 * Static helpers shared across the mail and SMS screens and services: intents that open message
 * lists, threads, single messages and compose screens; network, SIM, roaming and storage checks;
 * image and video decoding, scaling and JPEG resizing against a byte limit; linkifying text; body
 * and attachment size checks; dialogs, toasts and provider queries and batched updates over
 * MailContract. Most methods stand alone and take everything they need from their arguments, the
 * Context and the provider. The shared state is a GIF LruCache, one cached tiled background
 * drawable and a few selection strings and lists fixed in the static initializer. Id lists go
 * through buildChunkedInClause, which removes the ids it used from the list it is given, so
 * callers loop until the list is empty. Most intent builders first check whether a simple-mode
 * activity is the base of a running task, then the message_thread_mode preference, to choose
 * between simple-mode, thread and folder screens.
 */
package mail.util;

import android.app.AlertDialog;

import android.app.Dialog;

import android.content.ContentUris;

import android.content.Context;

import android.content.DialogInterface;

import android.content.Intent;

import android.content.SharedPreferences;

import android.database.Cursor;

import android.graphics.Bitmap;
import android.graphics.Color;

import android.graphics.drawable.BitmapDrawable;

import android.media.MediaMetadataRetriever;

import android.net.ConnectivityManager;

import android.net.NetworkInfo;

import android.net.Uri;

import android.os.Build;

import android.preference.PreferenceManager;

import android.text.TextUtils;

import android.text.format.DateFormat;

import android.util.Log;

import android.util.LruCache;
import android.util.Patterns;

import android.widget.EditText;

import android.widget.TextView;

import java.io.ByteArrayInputStream;

import java.io.ByteArrayOutputStream;

import java.io.File;

import java.io.FileInputStream;

import java.io.FileNotFoundException;

import java.io.IOException;

import java.io.Writer;

import java.util.ArrayList;

import java.util.Arrays;

import java.util.Date;

import java.util.List;

import java.util.regex.Matcher;

import java.util.regex.Pattern;

import app.mail.compose.ContactCache;

import app.database.ContentHelper;

import app.database.MessageAddress;

import app.mail.mime.MimeOutputStream;

import app.prefs.ProfileSettingManager;

import app.resources2.ResourceManager;

import app.restore.VMessageWriter;

import auth.AuthException;

import gif.GifDecoder;

import jp.norvemex.mb.mail.R;

import jp.norvemex.mb.mail.db.Attachment;

import jp.norvemex.mb.mail.db.MessageDbWrapper;

import jp.norvemex.mb.mail.hwentryui.InBoxEntryActivity;

import jp.norvemex.mb.mail.hwentryui.InBoxEntryActivity2;

import jp.norvemex.mb.mail.provider.EmailProvider;

import jp.norvemex.mb.mail.provider.MailContract;

import jp.norvemex.mb.mail.simpleui.SimpleDraftMessageListActivity;

import jp.norvemex.mb.mail.simpleui.SimpleInboxAllMessageListActivity;

import jp.norvemex.mb.mail.simpleui.SimpleSMSComposeActivity;

import jp.norvemex.mb.mail.simpleui.SimpleSMailComposeActivity;

import jp.norvemex.mb.mail.simpleui.SimpleSentMessageListActivity;

import jp.norvemex.mb.mail.simpleui.SimpleSettingTabsActivity;

import jp.norvemex.mb.mail.ui.ComposeActivity;

import jp.norvemex.mb.mail.ui.DataSaverOnWarningDialogActivity;

import jp.norvemex.mb.mail.ui.MessageMainActivity;

import jp.norvemex.mb.mail.ui.NewMessageDialogActivity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BlockedNumberContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import app.database.MessageBody;
import app.mail.compose.WorkingMessage;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.html.HtmlConverter;
import jp.norvemex.mb.mail.html.RichTextEditor;
import jp.norvemex.mb.mail.html.StyledTextConverter;
import jp.norvemex.mb.mail.ui.ConfirmResendDialogActivity;
import mail.io.StreamUtils;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.os.BaseBundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import app.device.SecretManager;
import app.reservation.StorageStatusMonitor;
import app.rule.RuleItem;
import app.rule.RuleManager;
import java.util.Set;
import jp.norvemex.mb.mail.preference.ToggleListener;
import jp.norvemex.mb.mail.rule.RecipientRule;
import jp.norvemex.mb.mail.rule.SenderRule;
import jp.norvemex.mb.mail.transaction.MailService;
import jp.norvemex.mb.mail.ui.DeliveryReportActivity;
import jp.norvemex.mb.mail.ui.EmojiTextFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import app.reservation.RetryScheduler;
import sms.SmsCounter;
import java.util.Locale;
import jp.norvemex.mb.mail.transaction.MessagingNotification;
import jp.norvemex.mb.mail.ui.ChooseOperatorActivity;
import jp.norvemex.mb.mail.ui.DraftMessageListActivity;
import jp.norvemex.mb.mail.ui.ThreadListActivity;
import jp.norvemex.mb.mail.ui.ThreadMessageListActivity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.SmsMessage;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import limits.AttachmentSizeLimit;
import app.mail.compose.FileInfo;
import app.text.SentenceBreakIterator;
import java.io.Serializable;
import jp.norvemex.mb.mail.appwidget.AppWidgetDetailModeProvider;
import jp.norvemex.mb.mail.appwidget.AppWidgetUpdateService;
import jp.norvemex.mb.mail.ui.LinkOptionsAdapter;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.UserManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ListView;
import app.folder.FolderIcons;
import v4.MessageUris;
import v4.MimeTypeUtils;
import jp.norvemex.mb.mail.transaction.SmsReceiverService;
import jp.norvemex.mb.mail.ui.RuleListActivity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import jp.norvemex.mb.mail.appwidget.AppWidgetEasyModeProvider;
import jp.norvemex.mb.mail.infosign.InfoSignService;
import jp.norvemex.mb.mail.simpleui.SimpleViewMessageActivity;
import jp.norvemex.mb.mail.ui.MessageFolderListActivity;
import jp.norvemex.mb.mail.ui.NormalActionBarThreadMessageListActivity;
import jp.norvemex.mb.mail.ui.SentMessageListActivity;
import jp.norvemex.mb.mail.ui.ViewMessageActivity;
import android.database.sqlite.SQLiteException;
import android.provider.Telephony;
import android.text.Editable;
import android.text.SpannableString;
import android.view.inputmethod.EditorInfo;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Vector;
import jp.norvemex.mb.mail.html.style.InlineImageWidthInfo;
import jp.norvemex.mb.mail.ui.MemberListAdapter;
import jp.norvemex.mb.mail.ui.PictogramManager;


public class MessageUtil {
    /**
     * Address endings tested by endsWithCarrierDomain after the address is lower-cased, so every
     * entry must stay lower case to match. canSendMessage and the address check that also tests a
     * fixed prefix near the end of the class both read this array.
     */
    public static final String[] CARRIER_DOMAINS = {"@disney.jp", "@portal.disneymobile.jp", "@magic.disney.jp", "@disneycardclub.jp",
            "@i.disney.co.jp", "@disney.co.jp", "@dlife.jp", "@fantamiliar.com", "@dsp.disney.co.jp"};
    /**
     * Six-digit operator codes compared by exact string equality with the code from
     * getNetworkOperator2 in the operator-code check further down.
     */
    public static final String[] OPERATOR_NUMERICS = {"311940", "311490", "311870", "310120", "310000"};
    /**
     * Decoded GIFs keyed by file path. loadCachedImage reads and fills it, clearThumbnailCache
     * empties it, and LruCache synchronizes its own get and put.
     */
    private static LruCache<String, GifDecoder> thumbnailCache;
    /**
     * Used only by the first, URL pass of linkifyWithTask.
     */
    private static final Pattern URL_PATTERN;
    /**
     * Used only by the last, phone pass of linkifyWithTask.
     */
    private static final Pattern PHONE_PATTERN;
    /**
     * Given to LinkUtil for the URL pass only; the email and phone passes get null and rely on the
     * scheme prefix strings instead.
     */
    private static final LinkUtil.MatchTransformer URL_TRANSFORMER;
    private static final char[] INVALID_FILENAME_CHARS;
    /**
     * One tiled background shared by every view passed to setTwillBackgroundTile.
     * clearDefaultDrawable sets it back to null so the next call loads it again.
     */
    private static BitmapDrawable cachedDrawable;
    /**
     * Class names of the simple-mode activities. isActivityRunningInTask returns false at once for
     * any name not in this list.
     */
    private static final List<String> SIMPLE_ACTIVITY_NAMES;
    /**
     * Exact strings rejected by isValidSender through List.contains, so the comparison is
     * case-sensitive.
     */
    private static final ArrayList<String> SPECIAL_NUMBERS;
    /**
     * Selection for the ALL list type in createMessageListIntent and the base of
     * statusFolderSelection.
     */
    private static String folderSelection;
    /**
     * The status placeholder is bound to 8 or 3 by createMessageListIntent.
     */
    private static String statusFolderSelection;
    /**
     * Read by index in createMessageListIntent: 0 is the message id used for the data uri, 1 the
     * thread id, 2 the recipient ids string.
     */
    private static String[] threadProjection;

    static {
        // Capacity is one eighth of the maximum heap, counted in units of 1024 bytes; a 256 MiB
        // heap gives 268435456 / 1024 / 8 = 32768.
        int maxSize = ((int) (Runtime.getRuntime().maxMemory() / 1024)) / 8;
        thumbnailCache = new LruCache<String, GifDecoder>(maxSize) {
            @Override
            protected int sizeOf(String key, GifDecoder value) {
                // An entry weighs the sum of getAllocationByteCount over all of its frames, so
                // every frame of an animated GIF is counted.
                int size = 0;
                for (Bitmap bitmap : value.getFrames()) {
                    size += bitmap.getAllocationByteCount();
                }
                return size;
            }
        };
        URL_PATTERN = Pattern.compile("(http|https):\\/\\/[a-zA-Z0-9\\$\\-\\_\\.\\+\\!\\*\\'\\(\\)\\,\\;\\?\\&\\=\\%\\:\\@\\/\\~\\#]+",
                2);
        // Four groups: an optional tel: or TEL: prefix, an optional country part of digits with a
        // leading plus, an optional bracketed area code, then a body that starts and ends with a
        // digit and has digits, hyphens or dots between. The phone filter in linkifyWithTask then
        // requires 10 to 24 digits.
        PHONE_PATTERN = Pattern.compile("(tel:|TEL:)?(\\+?[0-9]+[\\-\\.]*)?(\\([0-9]+\\)[\\-\\.]*)?([0-9][0-9\\-\\.]+[0-9])");
        // Adds an http scheme to links that have none
        URL_TRANSFORMER = new LinkUtil.MatchTransformer() {
            @Override
            public String transform(Matcher matcher, String url) {
                if (!url.contains("://")) {
                    return "http://" + url;
                }
                return url;
            }
        };
        // Characters that replaceInvalidChars turns into underscores, one for one.
        INVALID_FILENAME_CHARS = new char[]{'<', '>', ':', '"', '/', '\\', '|', '?', '*'};
        cachedDrawable = null;
        // Only membership and equal index are compared, so the order of the adds does not change
        // any result.
        SIMPLE_ACTIVITY_NAMES = new ArrayList<>();
        SIMPLE_ACTIVITY_NAMES.add(NewMessageDialogActivity.class.getName());
        SIMPLE_ACTIVITY_NAMES.add(SimpleInboxAllMessageListActivity.class.getName());
        SIMPLE_ACTIVITY_NAMES.add(SimpleDraftMessageListActivity.class.getName());
        SIMPLE_ACTIVITY_NAMES.add(SimpleSentMessageListActivity.class.getName());
        SIMPLE_ACTIVITY_NAMES.add(SimpleSettingTabsActivity.class.getName());
        SIMPLE_ACTIVITY_NAMES.add(SimpleSMailComposeActivity.class.getName());
        SIMPLE_ACTIVITY_NAMES.add(SimpleSMSComposeActivity.class.getName());
        // A mutable copy of the fixed list; nothing in this class adds to it after this point.
        SPECIAL_NUMBERS = new ArrayList<>(Arrays.asList(new String[]{"0032069000", "0032069062"}));
        folderSelection = "Message.folderId=-3";
        statusFolderSelection = "Message.status=? AND " + folderSelection;
        threadProjection = new String[]{"_id", "threadId", "recipient_ids"};
    }

    /**
     * Orders attachments for display. Any without a content id come before any with one; two with
     * content ids follow recordId; otherwise the type rank from getAttachmentType decides (image 0
     * up to other 4), and equal ranks fall back to recordId. A null on either side makes the pair
     * compare as equal.
     */
    public static int compareMessages(Attachment messageOne, Attachment messageTwo) {
        if (messageOne == null || messageTwo == null) {
            return 0;
        }
        int mailStatusOne = getAttachmentType(messageOne);
        int mailStatusTwo = getAttachmentType(messageTwo);
        boolean isCmm1 = messageOne.hasContentId();
        boolean isCmm2 = messageTwo.hasContentId();
        // Exactly one of the two has a content id: that one sorts after the other.
        if (isCmm1 != isCmm2) {
            if (isCmm1) {
                return 1;
            }
            return -1;
        } else if (isCmm1 && isCmm2) {
            if (messageOne.recordId > messageTwo.recordId) {
                return 1;
            }
            return -1;
        } else if (mailStatusOne != mailStatusTwo) {
            // Example: an image (rank 0) against a video (rank 2) gives -2, so the image sorts
            // first.
            return mailStatusOne - mailStatusTwo;
        } else {
            if (mailStatusOne == mailStatusTwo) {
                // Two unsaved attachments, both with recordId -1, return 1.
                if (messageOne.recordId > messageTwo.recordId || (messageOne.recordId == -1 && messageTwo.recordId == -1)) {
                    return 1;
                }
                return -1;
            }
            return 0;
        }
    }

    /**
     * Builds a throwaway EditText only to read its default text size, in pixels, under this
     * context's theme.
     */
    public static float getEditTextSize(Context context) {
        return new EditText(context).getTextSize();
    }

    /**
     * Width available for an inline image. With hasAttach it is the screen width minus 82dp
     * rounded up, e.g. 1080 - ceil(82 * 3.0) = 834 at density 3. Otherwise it is the view's width
     * minus its horizontal padding, or, before the view has been laid out, the screen width minus
     * that padding.
     */
    private static int computeTextWidth(Context context, TextView tv, boolean hasAttach) {
        if (hasAttach) {
            return (int) (((double) getScreenWidth(context)) - Math.ceil((double) (82.0f * context.getResources().getDisplayMetrics().density)));
        } else if (tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight() > 0) {
            return (tv.getWidth() - tv.getPaddingLeft()) - tv.getPaddingRight();
        } else {
            return (getScreenWidth(context) - tv.getPaddingLeft()) - tv.getPaddingRight();
        }
    }

    /**
     * True for a row with flagLoaded 0 or 2, status 0, msg_type 1 and a folder whose FolderCache
     * type is neither 2 nor 3. writeMessage applies the same test before recording attachment part
     * ids. The cursor must carry all four columns, or getColumnIndexOrThrow throws.
     */
    public static boolean isPendingMessage(Context context, Cursor cursor) {
        int flagLoaded = cursor.getInt(cursor.getColumnIndexOrThrow("flagLoaded"));
        int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        int folderType = FolderCache.getFolderType(context, cursor.getLong(cursor.getColumnIndexOrThrow("folderId")));
        int msgType = cursor.getInt(cursor.getColumnIndexOrThrow("msg_type"));
        return (flagLoaded == 2 || flagLoaded == 0) && status == 0 && folderType != 3 && folderType != 2 && msgType == 1;
    }

    /**
     * Passes true, which routes the ids through moveSpamMessagesToFolder on a clone, and returns
     * the number of ids assigned to threads there; the caller's list is left as it was. Null or
     * empty input returns 0.
     */
    public static int countMessagesById(Context context, long folderId, ArrayList<Long> ids) {
        return moveMessagesToFolderBatch(context, folderId, ids, true);
    }

    /**
     * Does nothing for a null entry or one without a uri. IntentUtil.startActivitySafely does the
     * launch.
     */
    public static void openUri(Context context, ContactCache entry) {
        if (entry != null && entry.getUri() != null) {
            Uri url = entry.getUri();
            Intent intent = new Intent("android.intent.action.VIEW", url);
            intent.setFlags(268959744);
            IntentUtil.startActivitySafely(context, intent);
        }
    }

    /**
     * Takes realAddress of the first address with addressType 0 and puts it and the timestamp,
     * formatted yyyyMMdd,kkmm, in front of the text, each followed by a comma, then CRLF. With no
     * such address, or an empty one, the result is the empty string and the text is not included.
     */
    private static CharSequence buildSenderHeader(MessageAddress[] mas, long date, CharSequence text) {
        String from = null;
        int length = mas.length;
        int i = 0;
        while (true) {
            if (i < length) {
                MessageAddress ma = mas[i];
                if (ma.addressType == 0) {
                    from = ma.realAddress;
                    break;
                }
                i++;
            } else {
                break;
            }
        }
        if (TextUtils.isEmpty(from)) {
            return "";
        }
        CharSequence dateString = DateFormat.format("yyyyMMdd,kkmm", date);
        StringBuilder builder = new StringBuilder();
        builder.append(from);
        builder.append(",");
        builder.append(dateString);
        builder.append(",\r\n");
        builder.append(text);
        return builder;
    }

    /**
     * InBoxEntryActivity2 when isAppInForeground finds a task of this app holding an enabled flag,
     * otherwise InBoxEntryActivity.
     */
    public static Intent getInboxEntryIntent(Context context) {
        if (isAppInForeground(context)) {
            return new Intent(context, InBoxEntryActivity2.class);
        }
        return new Intent(context, InBoxEntryActivity.class);
    }

    /**
     * Removes the used values from the list the way buildChunkedInClause does; on return it holds
     * only those that did not fit.
     */
    public static String buildInClause(String column, ArrayList<Long> values) {
        return buildChunkedInClause(column, values, false);
    }

    /**
     * Authority of the media provider's document uris, checked by getDocumentMediaInfo.
     */
    private static boolean isMediaDocumentUri(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * When the spam mail folder setting is on, a message in folder -1 from a sender that passes
     * isValidSender, and that is not a delivery report, gets folderId -5 and then has its thread
     * id recomputed. Only the wrapper's fields change here. folderId is set before updateThreadId
     * is called.
     */
    public static void fixMessageState(Context context, MessageDbWrapper w) {
        if (new ProfileSettingManager(context).isSpamMailFolder()) {
            MessageAddress primary = w.primaryPart;
            String senderName = primary.realDisplayName;
            String senderAddress = primary.realAddress;
            if (-1 == w.folderId && isValidSender(context, senderAddress, senderName) && !w.flagDeliveryReport) {
                w.folderId = -5;
                w.updateThreadId(context);
            }
        }
    }

    public static String normalizeText(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return text.replace('\\', '\u00a5').replace('\u301c', '\uff5e').replace("\r\n", "\n");
    }

    /**
     * Outside SMS, it queries unread inbox messages and lets getViewIntentFromCursor choose
     * between one message view and a list; that method closes the cursor. For SMS it returns a
     * compose intent with message_type 1, on the simple-mode screen when isSimple is set.
     */
    public static Intent getComposeIntent(Context context, boolean isSimple, boolean isSMS){
        if (!isSMS) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            Cursor cursor = queryUnreadMessages(context);
            return getViewIntentFromCursor(context, cursor, isSimple, sharedPreferences.getBoolean("message_thread_mode", false));
        } else {
            Intent composeIntent = new Intent(context, isSimple ? SimpleSMailComposeActivity.class : ComposeActivity.class);
            composeIntent.putExtra("message_type", 1);
            return composeIntent;
        }
    }
        
    /**
     * Removes the used ids from the list through buildInClause; see buildChunkedInClause.
     */
    public static String buildIdInClause(ArrayList<Long> ids) {
        return buildInClause("_id", ids);
    }

    /**
     * Substring test on Build.MODEL, as are the other model checks here, so any model name that
     * contains the text matches.
     */
    public static boolean isModel302KC() {
        return Build.MODEL.contains("302KC");
    }

    /**
     * Reads display settings. For SMS it returns the simple-mode double-enlarge flag. Otherwise it
     * returns false when the operator test, the third flag and a carrier-domain recipient all
     * hold, and the double-enlarge flag in every other case. setDrawableBounds uses the result to
     * decide whether pictograms are doubled.
     */
    public static boolean canSendMessage(Context context, boolean isSMS, boolean checkDisney, String recipient) {
        ProfileSettingManager mgr = new ProfileSettingManager(context);
        if (isSMS) {
            return mgr.isSimpleDoubleEnlargeImage();
        }
        if (OperatorManager.getInstance(context).isDisney() && checkDisney && endsWithCarrierDomain(recipient)) {
            return false;
        }
        return mgr.isDoubleEnlargeImage();
    }

    /**
     * Boxes each value in order; an empty array gives an empty list.
     */
    public static ArrayList<Long> toLongList(long[] array) {
        ArrayList<Long> list = new ArrayList<>(array.length);
        for (long i : array) {
            list.add(Long.valueOf(i));
        }
        return list;
    }

    /**
     * Maps extra_target_intent_type on a notification intent to the screen to open. An absent or
     * unknown type gives null, and so does type 5 while getUpdateState reports 2, after a short
     * toast.
     */
    public static Intent getExpectedIntentForNotification(Context context, Intent original, boolean isSimple) {
        LogUtil.traceOut("MessageUtil", "getExpectedIntentForNotification");
        Intent result = null;
        int targetType = original.getIntExtra("extra_target_intent_type", -1);
        LogUtil.debug("MessageUtil", "targetIntentType = " + targetType);
        switch (targetType) {
            case 0:
                result = getMessageListIntent(context, isSimple);
                break;
            case 1:
                result = getViewMessageListIntent(context, isSimple, true);
                break;
            case 2:
                // isSimple is passed as the isBG argument, so createMessageListIntent returns null
                // when it is set, unless the simple draft list is running.
                result = createMessageListIntentByCode(context, original.getIntExtra("extra_notification_id", -1), isSimple);
                break;
            case 3:
                // -1 is the message id used when the extra is absent; getSentMessageListIntent
                // then falls back to folder -2.
                result = getSentMessageListIntent(context, original.getLongExtra("extra_target_message_id", -1), isSimple);
                break;
            case 4:
                result = getViewMessageIntent(context, original.getData(), isSimple, true);
                break;
            case 5:
                // With storage full the download screen is not opened.
                if (getUpdateState(context) == 2) {
                    makeToast(context, R.string.storage_full_warning, Toast.LENGTH_SHORT).show();
                    return null;
                }
                result = getMmsDownloadIntent(context, original, isSimple);
                break;
            case 6:
                result = new Intent(context, DataSaverOnWarningDialogActivity.class);
                // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing warning screen forward
                // instead of stacking another.
                result.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case 7:
                result = getMainActivityIntent(context);
                break;
            case 8:
                result = getNoAlarmPermissionTopIntent(context, isSimple);
                break;
        }
        LogUtil.traceIn("MessageUtil", "getExpectedIntentForNotification");
        return result;
    }

    /**
     * Builds "field in (a,b,c)" from the head of ids and removes the used entries from ids in
     * place, so a caller repeats until the list is empty. The length check comes before each
     * append, so the clause can pass 900000 chars by one entry. With isString each value is
     * wrapped in single quotes, e.g. "recipient_ids in ('1 2','3')". An empty list gives "field in
     * ()".
     */
    public static <T> String buildChunkedInClause(String field, ArrayList<T> ids, boolean isString) {
        StringBuilder where = new StringBuilder(field);
        where.append(" in (");
        int i = 0;
        while (where.length() < 900000 && i < ids.size()) {
            if (isString) {
                where.append("'").append(ids.get(i)).append("'");
            } else {
                where.append(ids.get(i));
            }
            where.append(",");
            i++;
        }
        // Every id fit, so the list is emptied and the caller's loop ends.
        if (i == ids.size()) {
            ids.clear();
        } else {
            // Only the unused tail is kept; 5 ids with 3 used leaves ids 4 and 5 in the list.
            ArrayList<T> leftids = new ArrayList<>(ids.size() - i);
            leftids.addAll(0, ids.subList(i, ids.size()));
            ids.clear();
            ids.addAll(leftids);
        }
        // Drops the trailing comma that the loop leaves after the last value.
        if (where.charAt(where.length() - 1) == ',') {
            where.deleteCharAt(where.length() - 1);
        }
        where.append(")");
        return where.toString();
    }

    /**
     * API 24 gates multi-window checks, FileProvider conversion and blocked-number calls elsewhere
     * in this class.
     */
    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= 24;
    }

    /**
     * Shows a long toast and returns true only when getUpdateState is 2; in every other state it
     * returns false without a toast.
     */
    public static boolean warnIfStorageFull(Context context) {
        if (getUpdateState(context) != 2) {
            return false;
        }
        makeToast(context, R.string.storage_full_warning, Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * A single neutral button bound to the given listener; isSimple picks the simple-mode icon
     * resource.
     */
    public static Dialog createNoQuoteDialog(Context context, DialogInterface.OnClickListener cancelOnClickListener, boolean isSimple) {
        return new AlertDialog.Builder(context).setIcon(ResourceManager.getDrawableId("alert_dialog_icon", isSimple)).setTitle(R.string.alert_dialog_no_quote_title).setMessage(R.string.alter_dialog_message_no_quote).setNeutralButton(R.string.alert_dialog_ok, cancelOnClickListener).create();
    }

    /**
     * Text after the last dot: "photo.JPG" gives "JPG". No dot, a trailing dot, null or empty all
     * give "". 46 is the char code of '.'.
     */
    public static String getFileExtension(String name) {
        if (name != null && name.length() > 0) {
            int index = name.lastIndexOf(46);
            if (-1 < index) {
                index++;
                if (index < name.length()) {
                    return name.substring(index);
                }
            }
        }
        return "";
    }

    /**
     * Looks up the Wi-Fi network's info through findNetworkInfo; isNetworkConnected relies on
     * this.
     */
    public static NetworkInfo getActiveNetworkInfo(ConnectivityManager connManager) {
        return findNetworkInfo(connManager, false);
    }

    /**
     * False in airplane mode. While roaming, true only when data roaming is also enabled;
     * otherwise the result of isSupported, which is always true.
     */
    private static boolean isNetworkUsable(Context context) {
        boolean isAirplaneMode = isAirplaneModeOn(context);
        boolean usableNetwork = false;
        boolean isSupported = !isAirplaneMode && isSupported(context);
        if (isNetworkRoaming2(context)) {
            if (isSupported && isDataRoamingEnabled2(context)) {
                usableNetwork = true;
            }
            return usableNetwork;
        }
        return isSupported;
    }

    /**
     * Serializes one message through VMessageWriter: flags and folder data first, then
     * per-recipient delivery details, then either an SMS body (msgType 2) or a MIME rendering of
     * the mail, and finally attachment part ids for messages that isPendingMessage would count as
     * pending. Nothing reaches writer before the last call.
     */
    public static void writeMessage(Context context, MessageDbWrapper message, Writer writer) throws IOException {
        VMessageWriter mMsg = new VMessageWriter();
        mMsg.setReadStatus(message.flagRead);
        mMsg.setMessageStatus(message.status);
        mMsg.setMessageType(message.msgType == 2);
        int folderType = FolderCache.getFolderType(context, message.folderId);
        mMsg.setFolder(folderType);
        mMsg.setFolderNo(message.folderId);
        mMsg.setMessageId(message.recordId);
        mMsg.setFlagLoaded(message.flagLoaded);
        mMsg.setSyncServerId(message.syncServerId);
        mMsg.setFlagLocked(message.locked);
        mMsg.setFlagDelivery(message.flagDeliveryReport);
        mMsg.setFlags(message.msgFlags);
        // Each report row is matched to an inline address by its address_id; rows whose address is
        // no longer on the message add nothing.
        if (message.flagDeliveryReport) {
            Uri statusUri = ContentUris.withAppendedId(MailContract.DeliveryReport.messageUri, message.recordId);
            Cursor cursor = ContentHelper.query(context, context.getContentResolver(), statusUri, new String[]{"deliveryReportStatus", "deliveryTime", "address_id"}, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        for (MessageAddress address : message.inlineParts) {
                            if (address.recordId == cursor.getLong(2)) {
                                mMsg.addDeliveryDetail(address.realAddress, cursor.getInt(0), cursor.getLong(1));
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // SMS: the sender is primaryPart, the recipient is the first inline address, and the body
        // is the UTF-8 text stamped with timeStamp.
        if (message.msgType == 2) {
            if (message.primaryPart != null) {
                mMsg.setSenderTel(message.primaryPart.realAddress);
            }
            if (message.inlineParts != null && message.inlineParts.size() > 0) {
                MessageAddress mainRecipient = (MessageAddress) message.inlineParts.get(0);
                if (mainRecipient != null) {
                    mMsg.setRecipientTel(mainRecipient.realAddress);
                }
            }
            VMessageWriter vMessageWriter = mMsg;
            vMessageWriter.setBodyInfo("UTF-8", message.textContent, new Date(message.timeStamp));
        } else {
            // The mail body is rendered to memory first so VMessageWriter can read it back as a
            // stream. On AuthException the body stream is not set and writing continues with the
            // other fields.
            ByteArrayOutputStream mimeBodyOutput = new ByteArrayOutputStream();
            try {
                MimeMessageWriter.writeMessage(context, message, new MimeOutputStream(mimeBodyOutput), false);
                mMsg.setBodyStream(new ByteArrayInputStream(mimeBodyOutput.toByteArray()));
            } catch (AuthException e) {
                Log.e("MessageUtil", "MessagingException occurs when prepare email body");
            } finally {
                try {
                    mimeBodyOutput.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        // The same test as isPendingMessage, applied to the wrapper's fields instead of a cursor.
        if (message.msgType == 1 && folderType != 2 && folderType != 3 && (message.flagLoaded == 0 || message.flagLoaded == 2)) {
                mMsg.setAttachmentPartIds(message.attachments);
        }
        mMsg.writeMessage(writer);
    }

    /**
     * Passes false for isDefaultRes.
     */
    public static Dialog createDialog(Context context) {
		return createAutoReceivingDialog(context, false);
    }


    /**
     * Returns the first frame found by MediaMetadataRetriever, reading the attachment's file
     * through its descriptor. Only an exception of a type not caught before the generic clause
     * leads to a second try through uri2. Any failure gives null. The retriever and the stream are
     * released on every path.
     */
    public static Bitmap getVideoThumbnail(Context context, Attachment attachment) {
        LogUtil.traceOut("MessageUtil", "getFirstFramePicture");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        FileInputStream inputStream = null;
        try {
            File file = EmailProvider.getFileForPath(context, attachment.filePath);
            inputStream = new FileInputStream(file);
            retriever.setDataSource(inputStream.getFD());
            bitmap = retriever.getFrameAtTime();
        } catch (FileNotFoundException e) {
            LogUtil.errorWithThrowable("MessageUtil", "FileNotFoundException:", e);
        } catch (IllegalArgumentException ex) {
            LogUtil.errorWithThrowable("MessageUtil", "IllegalArgumentException:", ex);
        } catch (IOException ee) {
            LogUtil.errorWithThrowable("MessageUtil", "IOException:", ee);
        } catch (OutOfMemoryError err) {
            LogUtil.errorWithThrowable("MessageUtil", "OutOfMemoryError:", err);
        } catch (Exception ign) {
            // Fall back to reading the frame through the attachment's content uri
            try {
                Uri uri = attachment.uri2;
                if (uri != null) {
                    retriever.setDataSource(context, uri);
                    bitmap = retriever.getFrameAtTime();
                }
            } catch (Exception ignored) {
                // no frame is returned when the uri cannot be read either
            }
        } finally {
            try {
                retriever.release();
            } catch (IOException e2) {
                LogUtil.errorWithThrowable("MessageUtil", "release() IOException:", e2);
            }
            StreamUtils.closeQuietly(inputStream);
        }
        LogUtil.traceIn("MessageUtil", "getFirstFramePicture");
        return bitmap;
    }

    /**
     * Every intent built here carries wifi_account_not_acquire set to true.
     */
    public static Intent getMainActivityIntent(Context context) {
        // FLAG_ACTIVITY_NEW_TASK, since this intent is also built for notifications outside any
        // activity.
        return new Intent(context, MessageMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("wifi_account_not_acquire", true);
    }

    public static boolean isModel101N() {
        return Build.MODEL.contains("101N");
    }
	private static final String TAG = "MessageUtil";


	/**
	 * Sends a report of the message at uri as a new message of type 3. It checks the network and
	 * storage first, copies the subject, uses the text body or the HTML body converted to styled
	 * text, puts the sender header built from the message's addresses and timestamp in front, and
	 * sends with send(true). A single fixed recipient is added through addUniqueAddress.
	 */
	private static void reportSpam(Context context, Uri uri, boolean isSimpleMode) {
		// shouldShowUpgradeNotice serves as the network test here; without a usable network a long
		// toast explains and nothing is sent.
		if (!shouldShowUpgradeNotice(context)) {
			makeToast(context, R.string.can_not_declare_spam_message, Toast.LENGTH_LONG).show();
			return;
		}
		// Storage state 2 also stops the report before any message is built.
		if (getUpdateState(context) == 2) {
			makeToast(context, R.string.storage_full_warning, Toast.LENGTH_LONG).show();
			return;
		}
		long messageId = ContentUris.parseId(uri);
		RichTextEditor editor = new RichTextEditor(context, null);
		WorkingMessage message = new WorkingMessage(context, null, editor, isSimpleMode);
		message.setMessageType(3);
		message.prepare();
		ArrayList<String> recipients = new ArrayList<>(1);
		addUniqueAddress(recipients, "a@b.c");
		message.setRecipients(recipients);
		// A missing message leaves the subject unset but the report still goes out.
		MessageDbWrapper wrapper = MessageDbWrapper.loadById(context, messageId);
		if (wrapper != null) {
			message.setSubject(wrapper.subject);
		}
		MessageBody body = MessageBody.queryByMessageKey(context, messageId);
		CharSequence text = "";
		if (body != null) {
			if (!TextUtils.isEmpty(body.textContent)) {
				text = body.textContent;
			} else if (!TextUtils.isEmpty(body.htmlContent)) {
				// 只有HTML正文时，转换为带样式的文本
				text = new StyledTextConverter(editor, messageId, null, 0,
						false, false).convert(body.htmlContent);
			}
		}
		// Only the timestamp is read here; when the row is missing the header step is skipped and
		// the text is kept.
		Cursor cursor = ContentHelper.query(context, context.getContentResolver(), uri,
				new String[]{"timeStamp"}, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					long timeStamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
					// buildSenderHeader returns "" when no sender address is found, so the body
					// becomes empty in that case.
					text = buildSenderHeader(MessageAddress.queryByMessage(context, messageId), timeStamp, text);
				}
			} finally {
				cursor.close();
			}
		}
		message.setBody(text);
		message.send(true);
	}

	/**
	 * Finds the network info of the MMS network (isMms) or of Wi-Fi.
	 */
	private static NetworkInfo findNetworkInfo(ConnectivityManager manager, boolean isMms) {
		// Every network is scanned for the requested type first; for MMS a mobile network that
		// reports NET_CAPABILITY_MMS also counts. Only when none matches does it fall back to the
		// per-type lookup, which may also return null.
		int type = isMms ? ConnectivityManager.TYPE_MOBILE_MMS : ConnectivityManager.TYPE_WIFI;
		NetworkInfo info = null;
		Network[] allNetworks = manager.getAllNetworks();
		if (allNetworks != null) {
			for (Network network : allNetworks) {
				NetworkInfo networkInfo = manager.getNetworkInfo(network);
				if (networkInfo == null) {
					continue;
				}
				if (networkInfo.getType() == type) {
					info = networkInfo;
					break;
				}
				if (isMms && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
					if (capabilities != null
							&& capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_MMS)) {
						info = networkInfo;
						break;
					}
				}
			}
		}
		if (info == null) {
			info = manager.getNetworkInfo(type);
		}
		return info;
	}

	/**
	 * All three must hold: API 24 or later, this app is the default SMS app, and the current user
	 * may block numbers. The short-circuit keeps BlockedNumberContract, added in API 24, from
	 * being reached on older releases.
	 */
	public static boolean canBlockNumbers(Context context) {
		return isNougatOrLater() && isDefaultSmsApp(context) && BlockedNumberContract.canCurrentUserBlockNumbers(context);
	}

	/**
	 * S_V2 is API 32.
	 */
	public static boolean isSdk32OrLater() {
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2));
	}

	/**
	 * Same as resizeImageAttachment with no task, so the resize cannot be cancelled.
	 */
	public static File getResizedImageFile(Context context,
										   int width, int height, int sizeLimit, Attachment attachment, int resizeStep) {
		return resizeImageAttachment(context,
				width, height, sizeLimit, attachment, resizeStep, null /* no cancel allowed */);
	}


	/**
	 * Reads mail_uri and is_simple_mode from the bundle; a null bundle does nothing.
	 */
	public static void reportSpamFromBundle(Context context, Bundle data) {
		if (data == null) {
			return;
		}
		reportSpam(context, (Uri)data.getParcelable("mail_uri"),
				data.getBoolean("is_simple_mode"));
	}

	/**
	 * The message list intent marked with no_alarm_permission and SINGLE_TOP; null when
	 * getMessageListIntent returns null for a simple-mode task.
	 */
	private static Intent getNoAlarmPermissionTopIntent(Context context, boolean isSimpleMode) {
		LogUtil.flowOut(TAG, "getNoAlarmPermissionTopIntent");
		Intent intent = getMessageListIntent(context, isSimpleMode);
		if (intent != null) {
			intent.putExtra("no_alarm_permission", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		LogUtil.flowIn(TAG, "getNoAlarmPermissionTopIntent");
		return intent;
	}

	private static final String MODEL_201K = "201K";

	public static boolean isModel201K() {
		return Build.MODEL.contains(MODEL_201K);
	}

	private static final String MODEL_101F = "101F";

	public static boolean isModel101F() {
		return Build.MODEL.contains(MODEL_101F);
	}

	/**
	 * Resizes a JPEG attachment into a new file so that the JPEG output is at most sizeLimit
	 * bytes. The source is first copied into the file so its EXIF rotation can be read, then
	 * decoded at the sample size from computeSampleSize and searched by halving: each pass scales
	 * the first decoded bitmap to a candidate size and compresses it over the same file. Returns
	 * the file, or null on any failure, cancellation or final size over the limit; the file is
	 * deleted in those cases. width and height are treated as the source's pixel size.
	 */
	public static File resizeImageAttachment(Context context,
											 int width, int height, int sizeLimit, Attachment attachment, int resizeStep, AsyncTask<?, ?, ?> task) {
		FileOutputStream out = null;
		InputStream inputStream = null;
		if (attachment == null) {
			return null;
		}
		// Only image/jpeg or image/jpg; any other type returns null without touching storage.
		if (!("image/jpeg".equalsIgnoreCase(attachment.mimeType)
				|| "image/jpg".equalsIgnoreCase(attachment.mimeType))) {
			return null;
		}
		if (attachment.uri2 == null) {
			return null;
		}
		// A limit or size of 0 or less returns null, which also keeps computeSampleSize from
		// running on zero dimensions.
		if (sizeLimit <= 0 || width <= 0 || height <= 0) {
			return null;
		}
		int scaleFactor = computeSampleSize(width, height);
		if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
			Log.v(TAG, "getResizedImageData: sizeLimit=" + sizeLimit
					+ ", mWidth=" + width + ", mHeight=" + height
					+ " scaleFactor=" + scaleFactor);
		}
		// The file name is the current time in ms followed by the encoded display name.
		String filename = encodeFileName(attachment.displayName);
		File imageFile = EmailProvider.getAttachmentFile(context, System.currentTimeMillis() + filename);
		int rotation;
		try {
			imageFile.createNewFile();
			// The copy lets getExifRotation read the original EXIF data from a file path;
			// compressBitmapToFile later overwrites the same file.
			inputStream = openUriStream(context, attachment.uri2);
			out = new FileOutputStream(imageFile);
			StreamUtils.copy(inputStream, out);
			rotation = getExifRotation(imageFile.getAbsolutePath());
		} catch (Exception e) {
			Log.e(TAG, "Exception caught", e);
			if (imageFile != null && imageFile.exists()) {
				imageFile.delete();
			}
			return null;
		} finally {
			StreamUtils.closeQuietly(inputStream);
			StreamUtils.closeQuietly(out);
		}
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inSampleSize = scaleFactor;
		// The search starts at the sampled size with a lower bound of 0; 4000x3000 with scale 2
		// starts at 2000x1500.
		int heightIn = height / scaleFactor;
		int widthIn = width / scaleFactor;
		int heightMax = heightIn;
		int widthMax = widthIn;
		int heightMin = 0;
		int widthMin = 0;
		int attempts = 1;
		Bitmap bitmap = null;
		Bitmap result = null;
		try {
			try {
				// Each pass: stop on an empty size or cancellation, produce a candidate bitmap,
				// compress it into imageFile, then narrow the bounds.
				while (true) {
					if (widthIn <= 0 || heightIn <= 0) {
						recycleBitmap(bitmap);
						if (imageFile.exists()) {
							imageFile.delete();
						}
						return null;
					}
					if (task != null && task.isCancelled()) {
						MailLog.logVerbose(TAG, "resizeImageData is cancelled.");
						recycleBitmap(bitmap);
						if (imageFile.exists()) {
							imageFile.delete();
						}
						return null;
					}
					// The first pass decodes the source at the sample size; later passes scale
					// that same bitmap, which is kept until the method ends.
					if (bitmap == null) {
						inputStream = openUriStream(context, attachment.uri2);
						bitmap = BitmapFactory.decodeStream(inputStream, null, option);
						if (bitmap == null) {
							recycleBitmap(bitmap);
							if (imageFile.exists()) {
								imageFile.delete();
							}
							return null;
						}
						result = bitmap;
					} else {
						result = Bitmap.createScaledBitmap(bitmap, widthIn, heightIn, true);
						if (result == null) {
							recycleBitmap(bitmap);
							if (imageFile.exists()) {
								imageFile.delete();
							}
							return null;
						}
					}
					// Writes a quality-100 JPEG over the file and returns its byte length; a
					// failed write returns 0, which the branches below read as too small.
					int sizeResult = compressBitmapToFile(result, imageFile);
					if (sizeResult > sizeLimit) {
						//将压缩后的图片大小size大于 百分之百，进行下一次压缩（缩小）
						widthMax = widthIn - 1;
						heightMax = heightIn - 1;
					} else if (sizeResult < (sizeLimit * 0.8)) {
						//将压缩后的图片大小size小于 百分八十，进行下一次压缩（增大）
						widthMin = widthIn + 1;
						heightMin = heightIn + 1;
					} else {
						// Accepted when the size lies between 80% and 100% of sizeLimit, e.g.
						// 240000 to 300000 bytes for a 300000 limit. Rotation is applied only now,
						// re-compressing the rotated copy over the file.
						if (rotation > 0) {
							Matrix m = new Matrix();
							m.setRotate(rotation, (float) result.getWidth() * 0.5f, (float) result.getHeight() * 0.5f);
							Bitmap adjustedBitmap = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), m, true);
							if (adjustedBitmap != null) {
								compressBitmapToFile(adjustedBitmap, imageFile);
								adjustedBitmap.recycle();
							}
						}
						// 压缩后大小size在合理范围，停止压缩
						break;
					}
					if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
						Log.v(TAG, "attempt=" + attempts + " size=" + sizeResult
								+ " width=" + widthIn + " height=" + heightIn);
					}
					// The decoded source is kept for the next scale, so only a scaled candidate is
					// recycled.
					if (bitmap != result) {
						recycleBitmap(result);
					}
					// Example: a first pass at 2000x1500 that is too large sets the maximum to
					// 1999x1499, so the next candidate is 999x749; if that is too small the
					// minimum becomes 1000x750 and the next candidate is 1499x1124.
					widthIn = (widthMin + widthMax) / 2;
					heightIn = (heightMin + heightMax) / 2;
					// 搜索范围已空 或者尝试次数大于指定次数
					if (widthMin >= widthMax || heightMin >= heightMax || attempts + 1 > resizeStep) {
						break;
					}
					attempts++;
				}
			} catch (OutOfMemoryError e) {

				// All paths out of the loop through an exception delete the partly written file
				// and return null.
				Log.e(TAG, e.getMessage(), e);
				// This is fatal, but not but not much we
				// can do about it. Maybe garbage collection
				// will help
				System.gc();
				recycleBitmap(bitmap);
				if (imageFile.exists()) {
					imageFile.delete();
				}
				return null;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				recycleBitmap(bitmap);
				if (imageFile.exists()) {
					imageFile.delete();
				}
				return null;
			}
			// After the loop the file holds the last candidate written. resizeStep caps the number
			// of passes; a run that stops outside the 80 to 100% window keeps that last output,
			// which is checked against the limit next.
			recycleBitmap(result);
			recycleBitmap(bitmap);
			long finalSize = imageFile.length();
			// The size is stored on the attachment even when the result is rejected just below.
			attachment.size = finalSize;
			if (finalSize > sizeLimit) {
				imageFile.delete();
				if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
					Log.v(TAG, "resize failed: byteLimit=" + sizeLimit + " but final resized size =" + finalSize);
				}
				return null;
			}
			if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
				Log.v(TAG, "resize success: byteLimit=" + sizeLimit + " final resized size =" + finalSize);
			}
		} finally {
			StreamUtils.closeQuietly(inputStream);
		}
		return imageFile;
	}

	/**
	 * get previous font size array
	 * @param context context object
	 * @param fontSize font size object
	 * @return fontSize int object
	 */
	public static int getPreviousFontSize(Context context, int fontSize) {
		// Example with font_size [12, 14, 16]: 14 gives 12; 12, being first, and 13, which is not
		// in the array, both come back unchanged.
		int[] fontSizeArray = context.getResources().getIntArray(R.array.font_size);
		int index = 0;
		while (index < fontSizeArray.length) {
			if (fontSizeArray[index] == fontSize) {
				break;
			}
			index++;
		}
		// index 为0时 或者 数组长度不大于index时，直接返回原fontSize
		if (index == 0 || fontSizeArray.length <= index) {
			return fontSize;
		}
		// 获取更小一个的字号
		return fontSizeArray[index - 1];
	}

	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270 degrees; any other value, including the
	 * mirrored orientations, or an unreadable file gives 0.
	 */
	private static int getExifRotation(String imagePath) {
		int degree = 0;
		ExifInterface exifInterface = null;
		try {
			exifInterface = new ExifInterface(imagePath);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		MailLog.logVerbose(TAG, "image:" + imagePath + " orientation:" + degree);
		return degree;
	}

	/**
	 * 返回当前网络漫游是否已激活.
	 * @param context context对象
	 * @return boolean
	 */
	public static boolean isDataRoamingEnabled2(Context context) {
		// On API 33 and later TelephonyManager answers. Either permission alone is enough to ask;
		// lacking both returns false.
		if (isAndroid13OrLater()) {
			if (!PermissionUtil.hasPermission(context, Manifest.permission.READ_PHONE_STATE)
					&& !PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
				return false;
			}
			return ((TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE))).isDataRoamingEnabled();
		}
		// Older releases read the data_roaming secure setting, where any value above 0 counts as
		// enabled and a missing setting counts as disabled.
		boolean result = false;
		try {
			if (Settings.Secure.getInt(context.getContentResolver(), "data_roaming") > 0) {
				result = true;
			}
		} catch (Settings.SettingNotFoundException e) {
			// 设置项不存在说明不支持漫游
		}
		return result;
	}

	/**
	 * Check whether target contact is existing or not
	 * By querying DB for it
	 * @param context context
	 * @param contactId contact id
	 * @return True if target contact record is present in DB
	 */
	public static boolean isContactPresent(Context context, long contactId) {
		Cursor c = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			// Counts rows in the individual ringtone table for the contact id; the contacts
			// provider is not consulted. The cursor is closed on every path.
			c = ContentHelper.query(context, resolver,
					MailContract.IndividualRingtone.contentUri,
					new String[]{"count(*)"}, "contact_id = ?",
					new String[]{String.valueOf(contactId)}, null);
			if (c != null && c.moveToFirst()) {
				int column = c.getInt(0);
				return (column > 0);
			}
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * show confirm resend dialog if need.
	 * @param context Context object
	 */
	public static void showPendingResendDialog(Context context) {
		LinkedHashMap<Integer, LinkedList<Activity>> taskActivities =
				((DecoreMailApp) context.getApplicationContext()).getTaskActivities();
		if (taskActivities == null || taskActivities.size() <= 0) {
			return;
		}
		Collection<LinkedList<Activity>> activities = taskActivities.values();
		// Looks at the first activity of each tracked task and starts the confirm dialog again on
		// the first one found still open, so at most one start happens. An empty or missing map
		// returns at once.
		for (LinkedList<Activity> linkedList : activities) {
			if (linkedList == null || !(linkedList.size() > 0)) {
				continue;
			}
			Activity firstActivity = linkedList.getFirst();
			if (firstActivity != null && firstActivity instanceof ConfirmResendDialogActivity
					&& !firstActivity.isFinishing()) {
				context.startActivity(new Intent(context, ConfirmResendDialogActivity.class));
				break;
			}
		}
	}

    public static boolean isModel202K()
    {
        return Build.MODEL.contains("202K");
    }

    public static boolean isSpecialFolderId(long folderId)
    {
        if (folderId == -5) {
            return true;
        }
        return false;
    }

    /**
     * Walks the preference tree depth first, notifying every ToggleListener, including a group
     * that implements it, before descending into that group.
     */
    public static void applyToPreferences(PreferenceGroup parent, boolean enable) {
        for (int i = 0; i < parent.getPreferenceCount(); i++) {
            Preference pref = parent.getPreference(i);
            if (pref instanceof ToggleListener) {
                ((ToggleListener) pref).onToggled(enable);
            }
            if (pref instanceof PreferenceGroup) {
                applyToPreferences((PreferenceGroup) pref, enable);
            }
        }
    }

    /**
     * Returns true without comparing when folderId2's folder type is 2 or 3. Otherwise a null
     * address equals another null or an empty one, and two addresses match when equal ignoring
     * case or when both are phone numbers that AddressUtil.isSameDialedNumber accepts.
     */
    private static boolean isSameRecipient(Context context, MessageAddress a1, long folderId1, MessageAddress a2, long folderId2) {
        int folderType = FolderCache.getFolderType(context, folderId2);
        if (folderType != 2 && folderType != 3) {
            if (a1 == null) {
                return (a2 == null || TextUtils.isEmpty(a2.realAddress)) ? true : false;
            }
            if (a2 == null) {
                return TextUtils.isEmpty(a1.realAddress);
            }
            return equalsIgnoreCaseOrEmpty(a1.realAddress, a2.realAddress) || (AddressUtil.isPhoneNumber(a1.realAddress) && AddressUtil.isPhoneNumber(a2.realAddress) && AddressUtil.isSameDialedNumber(a1.realAddress, a2.realAddress));
        }
        return true;
    }

    /**
     * Keeps first occurrences in span order; duplicates are found with String equality through
     * List.contains.
     */
    public static ArrayList<String> getUrls(URLSpan[] spans) {
        int size = spans.length;
        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            String url = spans[i].getURL();
            if (!urls.contains(url)) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * Lays out a throwaway button to learn the pixel width the text needs, including the button's
     * own padding and font.
     */
    public static int measureTextWidth(Context context, CharSequence text) {
        Button btn = new Button(context);
        // WRAP_CONTENT, so the width follows the text.
        btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        btn.setText(text);
        btn.measure(-2, -2);
        return btn.getMeasuredWidth();
    }

    /**
     * True for null as well as for an empty list.
     */
    public static boolean isListEmpty(List<?> list) {
        if (list == null || list.size() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads the message's folderId; a missing message returns false.
     */
    public static boolean isMessageInSpecialFolder(Context context, long messageId) {
        Uri uri = ContentUris.withAppendedId(MailContract.Message2.allMessageUri, messageId);
        Cursor cursor = ContentHelper.query(context, context.getContentResolver(), uri, new String[]{"folderId"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return -5L == cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * The color comes from getStatusBarColor, which picks a theme by operator and color style.
     */
    public static void applyStatusBarStyle(Window window) {
        int color = getStatusBarColor(window.getContext());
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and FLAG_TRANSLUCENT_STATUS cleared, or
        // setStatusBarColor has no visible effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(color);
    }

    /**
     * Applies only on models whose name contains SH, per isEmojiExtrasSupported;
     * getInputExtras(true) creates the bundle when the field has none.
     */
    public static void allowEmojiInput(EditText editText) {
        if (isEmojiExtrasSupported()) {
            BaseBundle inputBundle = editText.getInputExtras(true);
            inputBundle.putBoolean("allowEmoji", true);
            inputBundle.putBoolean("allowDecoEmoji", false);
        }
    }

    /**
     * Adds pathname itself when it is a file; for a directory it lists files up to depth levels
     * down. Depth 0 collects only files directly inside; depth 1 also those one folder below. A
     * negative depth on a directory adds nothing. Unreadable directories, where listFiles returns
     * null, add nothing.
     */
    public static void collectFiles(String pathname, int depth, List<String> fileList) {
        File root = new File(pathname);
        if (root.isFile()) {
            fileList.add(pathname);
        } else if (root.isDirectory() && depth >= 0) {
            File[] fileArray = root.listFiles();
            int depth2 = depth - 1;
            if (fileArray != null) {
                for (int i = 0; i < fileArray.length; i++) {
                    if (fileArray[i].isFile()) {
                        fileList.add(fileArray[i].getAbsolutePath());
                    } else if (fileArray[i].isDirectory() && depth2 >= 0) {
                        collectFiles(fileArray[i].getAbsolutePath(), depth2, fileList);
                    }
                }
            }
        }
    }

    /**
     * Sizes in KB: under 102.4 bytes the result is 0.1KB; under 921.6 bytes it is tenths of a KB
     * rounded up, e.g. 500 gives (500 + 101.4) / 102.4 = 5.87, so 0.5KB; from there on it is whole
     * KB rounded up, e.g. 2000 gives (2000 + 1023) >> 10 = 2KB.
     */
    public static String formatFileSize(long size) {
        if (((double) size) < 102.4d) {
            return "0.1KB";
        }
        if (((double) size) < 921.6d) {
            return "0." + ((int) (((((double) size) + 102.4d) - 1.0d) / 102.4d)) + "KB";
        }
        return (((size + 1024) - 1) >> 10) + "KB";
    }

    private static boolean isSupported(Context context) {
        return true;
    }

    public static boolean isSoftbankOperator(Context context) {
        // A null or empty operator code is never a match. A code must equal one entry of
        // OPERATOR_NUMERICS exactly.
        String mccmnc = getNetworkOperator2(context);
        if (TextUtils.isEmpty(mccmnc)) {
            return false;
        }
        for (String equals : OPERATOR_NUMERICS) {
            if (mccmnc.toLowerCase().equals(equals)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The two theme colors are loaded each call and compared with color by value.
     */
    public static void setTextColorForBackground(TextView message, int color) {
        int colorWhite = message.getContext().getResources().getColor(R.color.deco_color_deep_azure);
        int colorDarkGray = message.getContext().getResources().getColor(R.color.deco_color_dark_gray);
        // -1 is opaque white. Text is white on black and on the two listed theme colors, and black
        // on any other non-zero background.
        if (Color.BLACK == color || colorWhite == color || colorDarkGray == color) {
            message.setTextColor(-1);
        } else if (color != 0) {
            message.setTextColor(Color.BLACK);
        }
    }

    public static void updateMessageFromUri(Context context, Uri uri) {
        String idstr = uri.getPathSegments().get(1);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MailContract.Message2.allMessageListForRuleUri, MailContract.Message2.messageSummaryColumns, "Message._id = ?", new String[]{idstr}, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    RuleManager.getInstance(context).applyAll(cursor);
                }
            } catch (Throwable th) {
                cursor.close();
                throw th;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Like collectFiles, but a subdirectory is entered only when exclusions is non-null and does
     * not contain its lower-cased absolute path; files themselves are never excluded. Entries in
     * exclusions must be lower case to match.
     */
    public static void collectFilesExcluding(String pathname, Set<String> exclusions, int depth, List<String> fileList) {
        File root = new File(pathname);
        if (root.isFile()) {
            fileList.add(pathname);
        } else if (root.isDirectory() && depth >= 0) {
            File[] fileArray = root.listFiles();
            int depth2 = depth - 1;
            if (fileArray != null) {
                for (int i = 0; i < fileArray.length; i++) {
                    if (fileArray[i].isFile()) {
                        fileList.add(fileArray[i].getAbsolutePath());
                    } else if (fileArray[i].isDirectory() && depth2 >= 0) {
                        String realPath = fileArray[i].getAbsolutePath();
                        if (exclusions != null && !exclusions.contains(realPath.toLowerCase())) {
                            collectFilesExcluding(realPath, exclusions, depth2, fileList);
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks a theme by saved operator first, then by the white color style, defaulting to the
     * black theme, and reads that theme's colorPrimaryDark.
     */
    private static int getStatusBarColor(Context context) {
        ProfileSettingManager profileSettingManager = new ProfileSettingManager(context);
        String style = profileSettingManager.getColorStyleName();
        String operatorType = OperatorManager.getInstance(context).getSavedOperator();
        int themeResId = R.style.Black_Theme_Material_Light;
        if ("Disney".equals(operatorType)) {
            themeResId = R.style.Disney_Theme_Material_Light;
        } else if ("white".equals(style)) {
            themeResId = R.style.White_Theme_Material_Light;
        }
        // Attributes are read from the chosen theme resource, not from the context's own theme.
        TypedArray a = context.getTheme().obtainStyledAttributes(themeResId, new int[]{android.R.attr.colorPrimaryDark});
        int color = a.getColor(0, R.color.status_bar_color);
        a.recycle();
        return color;
    }

    /**
     * False only when the saved operator string equals one fixed value; a null saved operator
     * would throw here.
     */
    public static boolean isPlusMessageEligible(Context context) {
        LogUtil.traceOut("MessageUtil", "isEncourgePlusMessage");
        boolean isEncourage = !OperatorManager.getInstance(context).getSavedOperator().equals("Ymobile");
        LogUtil.traceIn("MessageUtil", "isEncourgePlusMessage isEncourage = " + isEncourage);
        return isEncourage;
    }

    /**
     * True for either of two fixed names and for a null or empty sender.
     */
    public static boolean isCarrierSender(String sender) {
        return TextUtils.equals("SoftBank", sender) || TextUtils.equals("Ymobile", sender) || TextUtils.isEmpty(sender);
    }

    /**
     * Loads the non-tablet drawable unless the cache already holds one, possibly loaded with the
     * tablet flag.
     */
    public static synchronized void setTwillBackground(View view) {
        setTwillBackgroundTile(view, false);
    }

    /**
     * Binds every socket this process opens to the network; passing null clears the binding.
     */
    public static boolean bindToNetwork(ConnectivityManager cm, Network network) {
        return cm.bindProcessToNetwork(network);
    }

    // Forces the text view to redraw its spans by briefly changing the text color.
    public static <T> void resetSpanColor(TextView textView, Class<T> classType) {
        CharSequence text = textView.getText();
        if (text != null && (text instanceof Spanned)) {
            Object[] spans = ((Spanned) text).getSpans(0, text.length(), classType);
            if (spans.length <= 0) {
                return;
            }
            ColorStateList cache = textView.getTextColors();
            // Example: a default of 0xFF000000 becomes 0xFF000001, and any other color drops by
            // one. Setting that and then restoring the original list makes the view redraw its
            // spans.
            int newColor = cache.getDefaultColor();
            if (Color.BLACK == newColor) {
                newColor++;
            } else {
                newColor--;
            }
            textView.setTextColor(newColor);
            textView.setTextColor(cache);
        }
    }

    /**
     * 0 when storage is not low; 1 when low but free bytes still reach the attachment limit; 2
     * otherwise. Callers in this class treat 2 as full and show storage_full_warning.
     */
    public static int getUpdateState(Context context) {
        long update = getAvailableStorageSize();
        long attach = AttachmentSizeLimit.getLimit();
        if (!StorageStatusMonitor.isStorageLow(context)) {
            return 0;
        }
        if (update >= attach) {
            return 1;
        }
        return 2;
    }

    /**
     * True when the first install time and the last update time match, which holds until the app
     * is updated; a missing package also yields true.
     */
    public static boolean isFirstTimeInstall(Context context) {
        LogUtil.traceOut("MessageUtil", "isFirstTimeInstall");
        boolean isFirstTime = true;
        try {
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            long lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            if (firstInstallTime != lastUpdateTime) {
                isFirstTime = false;
            }
            LogUtil.debug("MessageUtil", "firstInstallTime:" + firstInstallTime + ",lastUpdateTime:" + lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
        }
        LogUtil.traceIn("MessageUtil", "isFirstTimeInstall isFirstTime = " + isFirstTime);
        return isFirstTime;
    }

    public static boolean isSurrogatePair(char high, char low) {
        return Character.isSurrogatePair(high, low);
    }

    /**
     * The drawable is loaded once and handed to every view, so all views share one instance;
     * synchronized guards the lazy load. clearDefaultDrawable drops it.
     */
    public static synchronized void setTwillBackgroundTile(View view, boolean isTablet) {
        if (cachedDrawable == null) {
            cachedDrawable = (BitmapDrawable) ResourceManager.getDrawable("twill_tile", isTablet);
            cachedDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        view.setBackgroundDrawable(cachedDrawable);
    }

    // Doubles the sample size until the decoded bitmap fits in 20 MB.
    private static final int computeSampleSize(int width, int height)
    {
        // Example: 4000x3000 needs 48000000 bytes at sample 1 and 12000000 at sample 2, so 2 is
        // returned.
        int targetSize = 20971520;
        int sampleSize = 1;
        while (true) {
            if (estimateBitmapBytes(width, height, sampleSize) <= targetSize) {
                return sampleSize;
            }
            sampleSize <<= 1;
        }
    }

    /**
     * Example: "a:b?.txt" becomes "a_b_.txt". The length never changes.
     */
    public static String replaceInvalidChars(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (containsInvalidChar(chars[i])) {
                chars[i] = '_';
            }
        }
        return new String(chars);
    }

    /**
     * Reads font_scale straight from system settings, defaulting to 1.0.
     */
    public static float getFontScale(Context context) {
        return Settings.System.getFloat(context.getContentResolver(), "font_scale", 1.0f);
    }

    public static boolean isModelSMT231Or403SC()
    {
        String model = Build.MODEL;
        return model.contains("SM-T231") || model.contains("403SC");
    }

    public static boolean isAndroid13OrLater() {
        return Build.VERSION.SDK_INT >= 33;
    }

    public static void showInvalidRecipientsToast(Context context) {
        makeToast(context, context.getString(R.string.toast_for_invalid_recipients), Toast.LENGTH_SHORT).show();
    }

    // Bytes of an ARGB_8888 bitmap decoded with the given sample size.
    private static final int estimateBitmapBytes(int width, int height, int sampleSize)
    {
        // Four bytes per pixel divided by the square of the sample size; 4000 * 3000 * 4 / 4 =
        // 12000000 at sample 2.
        return width * height * 4 / (sampleSize * sampleSize);
    }

    /**
     * Case-insensitive lookup in a fixed table; unknown or null types give "", and audio/3gpp and
     * video/3gpp both map to .3gp.
     */
    public static String getExtensionForMimeType(String mimeType) {
        String ret = "";
        if ("message/rfc822".equalsIgnoreCase(mimeType)) {
            String ret2 = ".eml";
            return ret2;
        } else if ("text/plain".equalsIgnoreCase(mimeType)) {
            String ret3 = ".txt";
            return ret3;
        } else if ("text/html".equalsIgnoreCase(mimeType)) {
            String ret4 = ".html";
            return ret4;
        } else if ("text/x-vcalendar".equalsIgnoreCase(mimeType)) {
            String ret5 = ".vcs";
            return ret5;
        } else if ("text/x-vmessage".equalsIgnoreCase(mimeType)) {
            String ret6 = ".vmg";
            return ret6;
        } else if ("image/jpeg".equalsIgnoreCase(mimeType)) {
            String ret7 = ".jpeg";
            return ret7;
        } else if ("image/jpg".equalsIgnoreCase(mimeType)) {
            String ret8 = ".jpg";
            return ret8;
        } else if ("image/png".equalsIgnoreCase(mimeType)) {
            String ret9 = ".png";
            return ret9;
        } else if ("image/gif".equalsIgnoreCase(mimeType)) {
            String ret10 = ".gif";
            return ret10;
        } else if ("audio/3gpp".equalsIgnoreCase(mimeType)) {
            String ret11 = ".3gp";
            return ret11;
        } else if ("audio/mid".equalsIgnoreCase(mimeType)) {
            String ret12 = ".mid";
            return ret12;
        } else if ("audio/midi".equalsIgnoreCase(mimeType)) {
            String ret13 = ".midi";
            return ret13;
        } else if ("audio/amr".equalsIgnoreCase(mimeType)) {
            String ret14 = ".amr";
            return ret14;
        } else if ("video/mp4".equalsIgnoreCase(mimeType)) {
            String ret15 = ".mp4";
            return ret15;
        } else if ("video/3gpp".equalsIgnoreCase(mimeType)) {
            String ret16 = ".3gp";
            return ret16;
        } else if ("application/x-shockwave-flash".equalsIgnoreCase(mimeType)) {
            String ret17 = ".swf";
            return ret17;
        } else if ("application/pdf".equalsIgnoreCase(mimeType)) {
            String ret18 = ".pdf";
            return ret18;
        } else if ("application/msword".equalsIgnoreCase(mimeType)) {
            String ret19 = ".doc";
            return ret19;
        } else if ("application/vnd.ms-excel".equalsIgnoreCase(mimeType)) {
            String ret20 = ".xls";
            return ret20;
        } else if ("application/vnd.ms-powerpoint".equalsIgnoreCase(mimeType)) {
            String ret21 = ".ppt";
            return ret21;
        } else if ("application/x-s-pictogram-multipart".equalsIgnoreCase(mimeType)) {
            String ret22 = ".gpk";
            return ret22;
        } else if ("application/x-htmlmail-template".equalsIgnoreCase(mimeType)) {
            String ret23 = ".hmt";
            return ret23;
        } else if (!"text/x-vcard".equalsIgnoreCase(mimeType)) {
            return ret;
        } else {
            String ret24 = ".vcf";
            return ret24;
        }
    }

    public static float getTextSize2(Context context) {
        return new TextView(context).getTextSize();
    }

    public static boolean isModel403HW()
    {
        return Build.MODEL.contains("403HW");
    }

    /**
     * Case-insensitive suffix test; null is false.
     */
    public static boolean isHmtTemplate(String filename) {
        if (filename != null) {
            return filename.toLowerCase().endsWith(".hmt");
        }
        return false;
    }

    /**
     * Formats toast_for_msg_move with the count and destination folder name, then passes it
     * through EmojiTextFilter before showing it.
     */
    public static void showMoveToast(Activity activity, long folderId, int count) {
        String name = FolderCache.getFolderName(activity, folderId);
        String toast = activity.getString(R.string.toast_for_msg_move, count, name);
        makeToast(activity, EmojiTextFilter.getInstance(activity).filter(toast), Toast.LENGTH_LONG).show();
    }

    /**
     * Prefers the dial screen of the fixed home package when that package is the default home app
     * and its activity resolves, passing the number as dial_number. Otherwise the standard dialer
     * opens with a tel: uri. Nothing happens without a phone number.
     */
    public static void dialNumber(Context context, ContactCache contact) {
        if (contact != null && contact.getPhoneNumber() != null) {
            if (isKantanpkInstalled(context)) {
                ComponentName cn = new ComponentName("jp.norvemex.mb.kantanpk", "jp.norvemex.mb.kantanpk.activity.phone.DialActivity");
                if (isActivityAvailable(context, cn)) {
                    Intent kantanpkIntent = new Intent("android.intent.action.DIAL");
                    kantanpkIntent.setComponent(cn);
                    kantanpkIntent.putExtra("dial_number", contact.getPhoneNumber());
                    // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an
                    // Activity.
                    kantanpkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(kantanpkIntent);
                    return;
                }
            }
            Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + contact.getPhoneNumber()));
            IntentUtil.startActivitySafely(context, intent);
        }
    }

    /**
     * Example: text/plain gives unnamed.txt, and an unknown type gives unnamed.
     */
    public static String getUnnamedFileName(String mimeType) {
        return "unnamed" + getExtensionForMimeType(mimeType);
    }

    /**
     * Type 2 selects the SMS text key; every other type selects the mail one.
     */
    public static String getUnableToSendInfo(int type) {
        String message;
        if (type == 2) {
            message = "dlg_hint_unable_to_send_sms_info";
        } else {
            message = "dlg_hint_unable_to_send_mail_info";
        }
        return ResourceManager.getString(message);
    }

    public static boolean isModelX06HTOr001HT()
    {
        String model = Build.MODEL;
        return model.contains("X06HT") || model.contains("001HT");
    }

    /**
     * Statuses 2 to 6 count as sending; the pending queries in getPendingMessageIds and
     * getPendingMessageType exclude exactly these.
     */
    public static boolean isSendingStatus(int status) {
        switch (status) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }

    /**
     * No NEW_TASK flag is added, so the context should be an Activity.
     */
    public static void openDeliveryReport(Context context, long messageId, int type) {
        Intent intent = new Intent(context, DeliveryReportActivity.class);
        intent.putExtra("message_id", messageId);
        intent.putExtra("message_type", type);
        context.startActivity(intent);
    }

    /**
     * A null list returns false, so addUniqueAddress adds nothing to it; matching follows
     * indexOfAddress.
     */
    public static boolean isNotInList(ArrayList<String> list, String address) {
        if (list == null) {
            return false;
        }
        if (indexOfAddress(list, address) == -1) {
            return true;
        }
        return false;
    }

    /**
     * Collects addresses from the given messages that no rule of folderId already covers: senders
     * (kind 0) tested as SenderRule for folder type 1, or recipients of kinds 1 to 3 tested as
     * RecipientRule for type 2. Other folder types and a null array give an empty list. Each
     * address appears once, in first-seen order.
     */
    public static ArrayList<String> getFilteredAddresses(Activity act, long[] messageIds, long folderId) {
        ArrayList<String> filteredAddresses = new ArrayList<>();
        if (messageIds != null) {
            ArrayList<RuleItem> rules = RuleManager.getInstance(act).getRulesByFolder(folderId);
            int type = FolderCache.getFolderType(act, folderId);
            for (long messageId : messageIds) {
                if (type == 1) {
                    ArrayList<String> ruleAddresses = getRuleAddresses(act, messageId, 0);
                    for (int i = 0; i < ruleAddresses.size(); i++) {
                        SenderRule rule = new SenderRule(-1, 0, folderId, ruleAddresses.get(i));
                        if (!containsMatch(rule, rules) && filteredAddresses.indexOf(ruleAddresses.get(i)) < 0) {
                            filteredAddresses.add(ruleAddresses.get(i));
                        }
                    }
                } else if (type == 2) {
                    int[] recipientKindArray = {1, 2, 3};
                    for (int recipientKind : recipientKindArray) {
                        ArrayList<String> ruleAddresses2 = getRuleAddresses(act, messageId, recipientKind);
                        for (int j = 0; j < ruleAddresses2.size(); j++) {
                            RecipientRule rule2 = new RecipientRule(-1, 3, folderId, ruleAddresses2.get(j));
                            if (!containsMatch(rule2, rules) && filteredAddresses.indexOf(ruleAddresses2.get(j)) < 0) {
                                filteredAddresses.add(ruleAddresses2.get(j));
                            }
                        }
                    }
                }
            }
        }
        return filteredAddresses;
    }

    /**
     * Content ids from the MessageUris provider whose status is outside 2 to 6; resendMessages
     * skips these.
     */
    private static List<Long> getPendingMessageIds(Context context) {
        List<Long> messageList = new ArrayList<>();
        Cursor cursor = ContentHelper.query(context, context.getContentResolver(), MessageUris.CONTENT_URI, new String[]{"content_id"}, "(status != 3 AND status != 2 AND status != 4 AND status != 6 AND status != 5)", null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    messageList.add(Long.valueOf(cursor.getLong(0)));
                }
            } finally {
                cursor.close();
            }
        }
        return messageList;
    }

    public static boolean isModel402HW()
    {
        return Build.MODEL.contains("402HW");
    }

    public static boolean isAndroid14OrLater() {
        return Build.VERSION.SDK_INT >= 34;
    }

    /**
     * getFolderName names the source folder by type: inbox for type 1, sent for any other.
     */
    public static void showMoveFromMainFolderToast(Activity activity, int count, long folderId) {
        String folderType = getFolderName(activity, FolderCache.getFolderType(activity, folderId));
        String name = FolderCache.getFolderName(activity, folderId);
        String toast = activity.getString(R.string.toast_for_msg_move_from_main_folder, count, folderType, name);
        makeToast(activity, EmojiTextFilter.getInstance(activity).filter(toast), Toast.LENGTH_LONG).show();
    }

    /**
     * True when at least one activity resolves for the component with MATCH_DEFAULT_ONLY.
     */
    public static boolean isActivityAvailable(Context context, ComponentName componentName) {
        Intent intent = new Intent();
        intent.setComponent(componentName);
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * realAddress of every address of the given kind on the message, in query order.
     */
    private static ArrayList<String> getRuleAddresses(Activity act, long messageId, int recipientKind) {
        MessageAddress[] addresses = MessageAddress.queryByMessageAndType(act, messageId, recipientKind);
        ArrayList<String> ruleAddresses = new ArrayList<>();
        for (MessageAddress messageAddress : addresses) {
            ruleAddresses.add(messageAddress.realAddress);
        }
        return ruleAddresses;
    }

    /**
     * Scans pending rows oldest id first and stops at the first with a known type: 3 gives 2; 6,
     * 4, 1 or 2 gives 1. No such row, or no cursor, gives 0.
     */
    public static int getPendingMessageType(Context context) {
        Cursor cursor = ContentHelper.query(context, context.getContentResolver(), MessageUris.CONTENT_URI, new String[]{"type"}, "(status != 3 AND status != 2 AND status != 4 AND status != 6 AND status != 5)", null, "_id asc");
        if (cursor == null) {
            return 0;
        }
        int ret = 0;
        try {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(0);
                if (3 == type) {
                    ret = 2;
                    break;
                }
                if (6 == type || 4 == type || 1 == type || 2 == type) {
                    ret = 1;
                    break;
                }
            }
            return ret;
        } finally {
            cursor.close();
        }
    }

    public static boolean isModel301F()
    {
        return Build.MODEL.contains("301F");
    }

    public static boolean isValidSender(Context context, String address, String name) {
        // The sender must pass every check: non-empty, not in the contacts, at least 7
        // characters, and not a reserved or local address. The literal comparisons differ in case
        // sensitivity.
        return !TextUtils.isEmpty(address) && !ContactCache.get(address, name, false).isRegistered() && !SecretManager.isSecretAddress(address) && address.length() >= 7 && !"Information".equalsIgnoreCase(address) && !"MAILER-DAEMON@mailer.example".equalsIgnoreCase(address) && !"auto-reply@filter.example".equalsIgnoreCase(address) && !SPECIAL_NUMBERS.contains(address) && !address.endsWith("@notice.example") && !"09000000000".equals(address) && !"Welcome".equals(address) && !AddressUtil.isLocalAddress(context, address, true) && !AdFolderUtil.isCarrierAddress(address) && !"yahoocard-master@mail.yahoo.co.jp".equals(address);
    }

    /**
     * Same message format as showMoveFromMainFolderToast, but the source name is the fixed spam
     * box string.
     */
    public static void showMoveToSpamBoxToast(Activity activity, int count, long folderId) {
        String folderName = activity.getString(R.string.spam_box_folder);
        String toFolderName = FolderCache.getFolderName(activity, folderId);
        String toast = activity.getString(R.string.toast_for_msg_move_from_main_folder, count, folderName, toFolderName);
        makeToast(activity, EmojiTextFilter.getInstance(activity).filter(toast), Toast.LENGTH_LONG).show();
    }

    /**
     * True with a connected Wi-Fi network and no pending authentication, or with an MMS network
     * that isNetworkAvailable accepts.
     */
    public static boolean shouldShowUpgradeNotice(Context context) {
        return (isNetworkConnected(context) && !SubscriberHelper.needsAuthentication(context)) || isNetworkAvailable(context);
    }

    /**
     * Passes orientation and textureWidth as loadScaledBitmap's maximum width and height and id as
     * its MIME type, always allowing rotation; an OutOfMemoryError returns null after a gc
     * request.
     */
    public static Bitmap createBitmapSafely(View view, int orientation, int textureWidth, String pathName, String id) {
        try {
            return loadScaledBitmap(view, orientation, textureWidth, pathName, id, true);
        } catch (OutOfMemoryError e) {
            Log.e("MessageUtil", e.getMessage(), e);
            System.gc();
            return null;
        }
    }

    /**
     * Trims and de-duplicates through addUniqueAddress, so empty entries are dropped and phone
     * numbers match as in indexOfAddress; null gives an empty list.
     */
    public static ArrayList<String> deduplicateList(ArrayList<String> list) {
        ArrayList<String> dedupedList = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                addUniqueAddress(dedupedList, list.get(i));
            }
        }
        return dedupedList;
    }

    public static boolean isModel402LG()
    {
        return Build.MODEL.contains("402LG");
    }

    /**
     * True when the installed versionCode is above currentVersion; a missing package counts as
     * newer.
     */
    public static boolean isVersionNewer(Context context, int currentVersion) {
        try {
            int packageVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return packageVersion > currentVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /**
     * Hands the uids to MailService with the DELETE_SERVER_MAILS action through ServiceStarter.
     */
    public static void deleteServerMails(Context context, ArrayList<String> uid) {
        Intent intent = new Intent(context, MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.DELETE_SERVER_MAILS");
        intent.putStringArrayListExtra("mail_uid", uid);
        ServiceStarter.startService2(context, intent);
    }

    /**
     * List kinds createMessageListIntent opens in thread mode; each maps to a selection or screen
     * there.
     */
    public enum MessageListType {
        ALL,
        ONGOING,
        UNABLE_TO_SEND,
        FAILED,
        RESERVED_LIST
    }


    /**
     * Requires isNetworkUsable, a SIM that is not absent, and an available MMS network as found by
     * getActiveNetworkInfo2.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (!isNetworkUsable(context)) {
            return false;
        }
        if (isSimAbsent(context)) {
            return false;
        }
        ConnectivityManager mgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = getActiveNetworkInfo2(mgr);
        return networkInfo != null && networkInfo.isAvailable();
    }


    /**
     * Null input gives null; an OutOfMemoryError is logged, gc requested and null returned. The
     * stream is not closed here.
     */
    public static Bitmap decodeBitmap(InputStream in) {
        if (in == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (OutOfMemoryError e) {
            Log.e("MessageUtil", e.getMessage(), e);
            System.gc();
        }
        return bitmap;
    }


    /**
     * Returns the first free name: base.ext, then base_2.ext, base_3.ext and so on; with no
     * extension base, base_2 and so on. The file is not created.
     */
    public static File createUniqueFile(String baseName, String extension) {
        File file;
        if (TextUtils.isEmpty(extension)) {
            file = new File(baseName);
        } else {
            file = new File(baseName + "." + extension);
        }
        int index = 2;
        while (file.exists()) {
            if (TextUtils.isEmpty(extension)) {
                file = new File(baseName + "_" + index);
            } else {
                file = new File(baseName + "_" + index + "." + extension);
            }
            index++;
        }
        return file;
    }

    private static boolean containsInvalidChar(char c) {
        for (char invalidChar : INVALID_FILENAME_CHARS) {
            if (c == invalidChar) {
                return true;
            }
        }
        return false;
    }

    /**
     * False for one named current operator. Otherwise true only when the settings package is
     * installed with a versionCode above targetVersionCode; a missing package also marks the
     * external content preinstall as finished.
     */
    public static boolean isContentAppUpdateNeeded(Context context, int targetVersionCode) {
        if ("Chameleon".equals(OperatorManager.getInstance(context).getCurrentOperator())) {
            return false;
        }
        String contentAppPackage = ProfileSettingManager.getSettingsPackage(context);
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(contentAppPackage, 0);
            if (pi.versionCode > targetVersionCode) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("MessageUtil", "No external content app:" + contentAppPackage);
            new ProfileSettingManager(context).setFinishExternalContentPreinstall(true);
            return false;
        }
        return false;
    }

    /**
     * Null and empty count as equal; otherwise a case-insensitive comparison tried in both
     * directions, so either side may be null.
     */
    private static boolean equalsIgnoreCaseOrEmpty(String s1, String s2) {
        return (TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2))
                || (s1 != null && s1.equalsIgnoreCase(s2))
                || (s2 != null && s2.equalsIgnoreCase(s1));
    }

    /**
     * Calls getUpdateState and discards the result.
     */
    public static void init(Context context) {
        getUpdateState(context);
    }

    /**
     * Decodes an image file to fit a container. The limits are first narrowed to the view's
     * measured or laid-out size minus padding, swapped for 90 or 270 degree EXIF rotation, then
     * used to pick a sample size, scale the decoded bitmap to fit while keeping its ratio, and
     * rotate it. A limit of 0 or less means no limit on that side; with both at 0 the file is
     * decoded at full size. Rotation applies only to JPEG types when rotateIfNeeded is set.
     */
    public static Bitmap loadScaledBitmap(View v, int maxContainerWidth, int maxContainerHeight,
                                          String imageFilePath, String mimeType, boolean rotateIfNeeded) {
        if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
            Log.v("MessageUtil", "getBitmapOrThrow" +
                    ": maxContainerWidth = " + maxContainerWidth +
                    ", maxContainerHeight = " + maxContainerHeight +
                    ", imageFilePath = " + imageFilePath +
                    ", mimeType = " + mimeType +
                    ", rotateIfNeed = " + rotateIfNeeded);
        }

        if (imageFilePath == null) {
            return null;
        }

        File imageFile = new File(imageFilePath);
        if (!imageFile.exists()) {
            return null;
        }

        boolean shouldRotate = false;
        if (rotateIfNeeded
                && ("image/jpeg".equalsIgnoreCase(mimeType) || "image/jpg".equalsIgnoreCase(mimeType))) {
            shouldRotate = true;
        }

        int rotation = 0;
        if (shouldRotate) {
            int exifRotation = getExifRotation(imageFilePath);
            if (exifRotation > 0) {
                if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
                    Log.v("MessageUtil", "Need rotate jpeg/jpg" +
                            ": rotate orientation = " + exifRotation);
                }
                rotation = exifRotation;
            }
        }

        // Negative limits are clamped to 0, which means no limit on that side from here on.
        int containerWidth = maxContainerWidth;
        if (containerWidth < 0) {
            containerWidth = 0;
        }
        int containerHeight = maxContainerHeight;
        if (containerHeight < 0) {
            containerHeight = 0;
        }
        BitmapFactory.Options decodeOptions = null;

        if (containerWidth > 0 || containerHeight > 0) {
            if (v != null) {
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

                if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
                    Log.v("MessageUtil", "containerView's layout parameters" +
                            ":\n    getMeasuredWidth() = " + v.getMeasuredWidth() +
                            ", getMeasuredHeight() = " + v.getMeasuredHeight() +
                            "\n    getLayoutParams().width = " + (layoutParams == null ? "null" : layoutParams.width) +
                            ", getLayoutParams().height = " + (layoutParams == null ? "null" : layoutParams.height) +
                            "\n    getPaddingLeft() = " + v.getPaddingLeft() +
                            ", getPaddingRight() = " + v.getPaddingRight() +
                            ", getPaddingTop() = " + v.getPaddingTop() +
                            ", getPaddingBottom() = " + v.getPaddingBottom());
                }

                // The measured width, else the layout width, capped at the limit, then minus
                // horizontal padding; a non-positive result keeps the original limit.
                if (containerWidth > 0) {
                    int width = v.getMeasuredWidth();
                    if (width <= 0 && layoutParams != null) {
                        width = layoutParams.width;
                    }
                    if (width <= 0 || width > containerWidth) {
                        width = containerWidth;
                    }
                    width -= v.getPaddingLeft() + v.getPaddingRight();
                    if (width > 0) {
                        containerWidth = width;
                    }
                }

                // Same narrowing for height, using vertical padding.
                if (containerHeight > 0) {
                    int height = v.getMeasuredHeight();
                    if (height <= 0 && layoutParams != null) {
                        height = layoutParams.height;
                    }
                    if (height <= 0 || height > containerHeight) {
                        height = containerHeight;
                    }
                    height -= v.getPaddingTop() + v.getPaddingBottom();
                    if (height > 0) {
                        containerHeight = height;
                    }
                }

                if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
                    Log.v("MessageUtil", "Final max container width height" +
                            ": maxContainerWidth = " + containerWidth +
                            ", maxContainerHeight = " + containerHeight);
                }
            }

            // The image is rotated after decoding, so bounds are swapped for 90/270 degrees
            if (shouldRotate && (rotation == 90 || rotation == 270)) {
                int swap = containerHeight;
                containerHeight = containerWidth;
                containerWidth = swap;
            }

            // Get the image's bounds
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getPath(), boundsOptions);
            if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
                Log.v("MessageUtil", "Original image bounds" +
                        ": width = " + boundsOptions.outWidth +
                        ", height = " + boundsOptions.outHeight);
            }
            int originalWidth = boundsOptions.outWidth;
            int originalHeight = boundsOptions.outHeight;

            // Scale proportionally to max width / height if it is greater.
            if ((containerHeight > 0 && originalHeight > containerHeight)
                    || (containerWidth > 0 && originalWidth > containerWidth)) {
                // Searches for the first sample size that fits, then backs off by one so the
                // decoded bitmap stays at least as large as the container and can be scaled down
                // exactly afterwards. Example: 3000 wide into 1000 stops at 3 and decodes with 2,
                // giving 1500 px, later scaled to 1000. BitmapFactory rounds the sample size down
                // to a power of two.
                int sampleSize = 2;
                while ((containerHeight > 0 && originalHeight / sampleSize > containerHeight)
                        || (containerWidth > 0 && originalWidth / sampleSize > containerWidth)) {
                    sampleSize++;
                }

                decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = sampleSize - 1;
                if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
                    Log.v("MessageUtil", "Need subsample" +
                            ": option.inSampleSize = " + decodeOptions.inSampleSize);
                }
            }
        }

        // decodeOptions stays null, meaning full size, when no limit applies or the image already
        // fits.
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath(), decodeOptions);

        if (bitmap == null) {
            if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
                Log.e("MessageUtil", "Image decoded as Null!");
            }
            return null;
        } else {
            if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
                Log.v("MessageUtil", "Image decoded with options" +
                        ": width = " + bitmap.getWidth() +
                        ", height = " + bitmap.getHeight());
            }
        }

        if ((containerHeight > 0 && bitmap.getHeight() > containerHeight)
                || (containerWidth > 0 && bitmap.getWidth() > containerWidth)) {
            int dstWidth = 1;
            int dstHeight = 1;

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Fit by width when width is over its limit and is the tighter side: 1500x1200 into
            // 1000x1000 compares 1000 * 1500 with 1000 * 1200 and scales to 1000x800. Otherwise
            // fit by height. A computed side of 0 becomes 1.
            if (containerWidth > 0 && bitmap.getWidth() > containerWidth
                    && (containerHeight == 0 || containerHeight * width > containerWidth * height)) {
                dstWidth = containerWidth;
                dstHeight = (height * dstWidth) / width;
                if (dstHeight == 0) {
                    dstHeight = 1;
                }
            } else {
                dstHeight = containerHeight;
                dstWidth = (width * dstHeight) / height;
                if (dstWidth == 0) {
                    dstWidth = 1;
                }
            }

            if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
                Log.v("MessageUtil", "Image resize " + ": dstWidth = " + dstWidth + ", dstHeight = " + dstHeight);
            }

            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
            if (scaled != null) {
                if (bitmap != scaled) {
                    bitmap.recycle();
                }
                bitmap = scaled;
                if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
                    Log.v("MessageUtil", "Image scaled" +
                            ": width = " + bitmap.getWidth() +
                            ", height = " + bitmap.getHeight());
                }
            }
        }

        // Rotation runs last, on the already scaled bitmap; the previous bitmap is recycled when a
        // new one is returned.
        if (shouldRotate && rotation > 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation, bitmap.getWidth() * 0.5f, bitmap.getHeight() * 0.5f);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != null) {
                if (bitmap != rotated) {
                    bitmap.recycle();
                }
                bitmap = rotated;
                if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
                    Log.v("MessageUtil", "Image rotated" +
                            ": width = " + bitmap.getWidth() +
                            ", height = " + bitmap.getHeight());
                }
            }
        }

        return bitmap;
    }



    /**
     * Unread rows in folders of type 1, newest first by time then id; the caller must close the
     * cursor.
     */
    public static Cursor queryUnreadMessages(Context context) {
        Cursor msgCursor = ContentHelper.query(context,
                context.getContentResolver(),
                MailContract.Message2.allSecurityMessageListUri,
                MailContract.Message2.idColumns,
                "(flagRead = 0 and (folderId IN (select _id from Folder where folderType = 1 )))",
                null, "timeStamp desc, Message._id desc");
        return msgCursor;
    }

    /**
     * Case-insensitive extension test; null is false.
     */
    public static boolean isImageFileName(String fileName) {
        if (fileName != null) {
            String lowName = fileName.toLowerCase();
            if (lowName.endsWith(".gif") || lowName.endsWith(".jpe") || lowName.endsWith(".jpg") || lowName.endsWith(".jpeg") || lowName.endsWith(".png")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only .3gp and .mp4 count; null is false.
     */
    public static boolean isVideoFileName(String fileName) {
        if (fileName != null) {
            String lowName = fileName.toLowerCase();
            if (lowName.endsWith(".3gp") || lowName.endsWith(".mp4")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares whole seconds by truncation: 1500 and 1999 ms match, 999 and 1000 do not.
     */
    private static boolean isSameSecond(long t1, long t2) {
        long theT1 = t1 / 1000L;
        long theT2 = t2 / 1000L;
        return theT1 == theT2;
    }

    /**
     * Uses the Wi-Fi info from getActiveNetworkInfo, which must be both available and connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager mgr =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = getActiveNetworkInfo(mgr);
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }


    /**
     * Overwrites the file with a quality-100 JPEG and returns the channel size before closing;
     * FileOutputStream is unbuffered, so this equals the bytes written. Failures return 0.
     */
    private static int compressBitmapToFile(Bitmap bmp, File file) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            return (int) outputStream.getChannel().size();
        } catch (FileNotFoundException e) {
            Log.e("MessageUtil", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("MessageUtil", e.getMessage(), e);
        } finally {
            StreamUtils.closeQuietly(outputStream);
        }
        return 0;
    }

    /**
     * On API 24 and later a file: uri is turned into a content uri through FileProvider with this
     * app's authority; a path outside the provider's configured roots throws and gives null. Other
     * schemes and older releases pass through unchanged.
     */
    public static Uri toShareableUri(Context context, Uri contentUri) {
        if (contentUri == null) {
            return null;
        }
        if (isNougatOrLater()) {
            if ("file".equals(contentUri.getScheme())) {
                try {
                    File file = new File(contentUri.getPath());
                    contentUri = FileProvider.getUriForFile(context, "jp.norvemex.mb.decoremail.fileprovider", file);
                } catch (Exception e) {
                    Log.d("MessageUtil", "", e);
                    return null;
                }
            }
        }
        return contentUri;
    }

    /**
     * True when ServiceStateManager reports state 0.
     */
    public static boolean isNoAccountSet() {
        return ServiceStateManager.getInstance().getServiceState() == 0;
    }

    public static boolean isVoiceCapable2(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.isVoiceCapable();
    }

    /**
     * Limits the name to AttachmentSizeLimit.getMaxSize() chars while keeping the extension.
     */
    public static String shortenFileName(String fileName) {
        return truncateFileName(fileName, AttachmentSizeLimit.getMaxSize());
    }

    /**
     * The null check guards the cache field, which the static initializer always sets.
     */
    public static void clearThumbnailCache() {
        if (thumbnailCache != null) {
            thumbnailCache.evictAll();
        }
    }

    /**
     * Returns the display name only when the query gives exactly one row; otherwise, or on any
     * exception, the uri string itself.
     */
    public static String getFileNameFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            cursor = ContentHelper.query(context, context.getContentResolver(),
                    contentUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                int nameIndex = 0;
                return cursor.getString(nameIndex);
            }
            return contentUri.toString();
        } catch (Exception e) {
            return contentUri.toString();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Byte count of the first SMS segment as SmsCounter splits it, encoded with the platform
     * default charset; -1 from getSplitIndex gives 0.
     */
    public static int getSmsByteCount(String contents) {
        // byte length count
        final Locale loc = Locale.getDefault();
        final SmsCounter counter = SmsCounter.getInstance(loc);
        counter.setText(contents);
        int nFirstPageChars = counter.getSplitIndex();
        if (nFirstPageChars == -1) {
            return 0;
        } else {
            return contents.substring(0, nFirstPageChars).getBytes().length;
        }
    }

    public static boolean isDevice402ZT() {
        return Build.MODEL.contains("402ZT");
    }

    public static boolean isDevice102P() {
        return Build.MODEL.contains("102P");
    }

    /**
     * Null or empty gives "default name". Names within the limit come back unchanged; longer ones
     * keep the extension: "abcdefgh.txt" with maxLength 8 becomes "abcd" + ".txt". maxLength must
     * exceed the extension length plus one for the substring bounds.
     */
    private static String truncateFileName(String fileName, int maxLength) {
        if (TextUtils.isEmpty(fileName)) {
            return "default name";
        }
        if (fileName.length() <= maxLength) {
            return fileName;
        }
        String ext = getFileExtension(fileName);

        if (TextUtils.isEmpty(ext)) {
            return fileName.substring(0, maxLength);
        }
        String baseName = fileName.substring(0, maxLength - ext.length() - 1);
        return baseName + "." + ext;
    }

    /**
     * Cancels notification 203 and broadcasts the dialog-finish action with dialog_type 2.
     */
    public static void notifyMessageChange(Context context) {
        MessagingNotification.cancelNotification(context, 203);
        MessageUtil.sendDialogFinishWithTypeTwo(context);
    }

    /**
     * A non-empty mock operator from ChooseOperatorActivity wins while mocking is on; otherwise
     * the MCC+MNC string from TelephonyManager, which may be empty.
     */
    public static String getNetworkOperator2(Context context) {
        String networkOperator = null;
        if (ChooseOperatorActivity.useMockNetworkOperator) {
            networkOperator = ChooseOperatorActivity.mockNetworkOperator;
        }
        if (TextUtils.isEmpty(networkOperator)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            networkOperator = telephonyManager.getNetworkOperator();
            MailLog.logDebug("MessageUtil", "Current network operator is:" + networkOperator);
        }
        return networkOperator;
    }


    /**
     * A running simple draft list wins; otherwise isBG returns null. Without thread mode the draft
     * folder list (-3) opens. In thread mode RESERVED_LIST opens the thread list directly; other
     * types count matching threads and open the single one directly, or the thread list when there
     * are none or several.
     */
    public static Intent createMessageListIntent(
            Context context, MessageUtil.MessageListType messageType, boolean isBG) {
        if (isSimpleDraftListActivity(context)) {
            return new Intent(context, SimpleDraftMessageListActivity.class);
        } else if (isBG) {
            return null;
        }
        Intent intent;
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "message_thread_mode", false)) {
            intent = new Intent(context, DraftMessageListActivity.class);
            intent.putExtra("folderId", -3L);
        } else {
            if (messageType == MessageUtil.MessageListType.RESERVED_LIST) {
                intent = new Intent(context, ThreadListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                return intent;
            }
            String selectionSQL;
            String[] args;
            switch (messageType) {
                case ALL:
                    selectionSQL = folderSelection;
                    args = null;
                    break;
                case ONGOING:
                    // ONGOING ignores the folder and takes statuses 2, 4 and 6.
                    selectionSQL = "Message.status IN (2,4,6)";
                    args = null;
                    break;
                case UNABLE_TO_SEND:
                    selectionSQL = statusFolderSelection;
                    // UNABLE_TO_SEND and FAILED bind 8 and 3 to the status placeholder inside
                    // folder -3.
                    args = new String[]{String.valueOf(8)};
                    break;
                case FAILED:
                    selectionSQL = statusFolderSelection;
                    args = new String[]{String.valueOf(3)};
                    break;
                default:
                    selectionSQL = null;
                    args = null;
                    break;
            }

            Cursor cursor = null;

            try {
                cursor = ContentHelper.query(context,
                        context.getContentResolver(),
                        MailContract.Message2.allSecurityMessageThreadUri,
                        threadProjection, selectionSQL,
                        args, "timeStamp desc, Message._id desc");

                // With exactly one row, that row supplies the message uri, the thread id and its
                // recipient ids in threadProjection order.
                int cnt = cursor == null ? 0 : cursor.getCount();
                if (cnt == 1) {
                    cursor.moveToFirst();
                    intent = new Intent(context, ThreadMessageListActivity.class);
                    intent.setData(ContentUris.withAppendedId(MailContract.Message2.allMessageUri,
                            cursor.getLong(0)));
                    intent.putExtra("_id", cursor.getLong(1));
                    intent.putExtra("recipient_ids", cursor.getString(2));
                    intent.putExtra("is_spam_thread", false);
                } else {
                    intent = new Intent(context, ThreadListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return intent;
    }

    /**
     * Tablet when the screen size class is large or bigger, or the shorter pixel side is at least
     * 1080, unless the configuration is landscape and narrower than 360dp.
     */
    public static boolean isTablet(Context context) {
        // screen size class "large" or "xlarge"
        boolean isLargeScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        int screenWidth = getScreenWidth(context);
        int screenHeight = getScreenHeight(context);
        if (Math.min(screenWidth, screenHeight) >= 1080) {
            isLargeScreen = true;
        }
        if (isLargeScreen) {
            int screenWidthDp = context.getResources().getConfiguration().screenWidthDp;
            // narrow landscape configurations are not treated as tablets
            if (screenWidthDp != 0 && screenWidthDp < 360
                    && context.getResources().getConfiguration().orientation == 2) {
                isLargeScreen = false;
            }
        }
        return isLargeScreen;
    }

    public static boolean isSpecialDevice() {
    	return isModel302KC() || isModel402LG() || isModel403HW();
    }

    /**
     * Returns the longest prefix of text that isOverSizeWithImages accepts, found by binary
     * search; text already within limits comes back whole. With 100 chars it tries 50, then 24 or
     * 75, narrowing until min meets max, then steps back one if the final prefix is still over.
     * recipients is passed as the attachment list.
     */
    public static CharSequence ellipsizeToFit(final Context context,
                                              final CharSequence text,
                                              final ArrayList<Attachment> recipients,
                                              final int start,
                                              final int end,
                                              final String type) {
        int len = text.length();
        if (isOverSizeWithImages(context, text, recipients, start, end, type)) {
            int max = len;
            int min = 0;

            int mid = (max + min) / 2;
            do {
                CharSequence subText = text.subSequence(0, mid);
                if (isOverSizeWithImages(context, subText, recipients, start, end, type)) {
                    max = mid - 1;
                } else {
                    min = mid + 1;
                }
                mid = (max + min) / 2;
            } while (min < max);

            CharSequence resultText =
                    text.subSequence(0,
                            isOverSizeWithImages(context, text.subSequence(0, mid), recipients, start, end, type)
                            ? mid - 1
                            : mid
                    );
            return resultText;
        }
        return text;
    }

    public static void clearDefaultDrawable() {
        cachedDrawable = null;
    }

    /**
     * On API 24 and later, for a non-Activity context or an Activity in multi-window mode,
     * converts screenHeightDp to pixels with rounding, e.g. 640dp at density 2.625 gives 1680;
     * otherwise the display's full heightPixels.
     */
    public static int getScreenHeight(Context context) {
        if (isNougatOrLater()) {
            boolean isSplitWindow = true;
            if (context instanceof Activity) {
                isSplitWindow = ((Activity) context).isInMultiWindowMode();
            }
            if (isSplitWindow) {
                Resources resources = context.getResources();
                int screenHeightDp = resources.getConfiguration().screenHeightDp;
                if (screenHeightDp != 0) {
                    int pixelHeight = (int) (screenHeightDp * resources.getDisplayMetrics().density + 0.5f);
                    return pixelHeight;
                }
            }
        }
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Codes 220, 223 and 222 select ONGOING, UNABLE_TO_SEND and FAILED; every other code shows
     * ALL.
     */
    private static Intent createMessageListIntentByCode(Context context, int messageCode, boolean isBG) {
        MessageUtil.MessageListType list = MessageUtil.MessageListType.ALL;
        switch (messageCode) {
            case 220:
                list = MessageUtil.MessageListType.ONGOING;
                break;
            case 223:
                list = MessageUtil.MessageListType.UNABLE_TO_SEND;
                break;
            case 222:
                list = MessageUtil.MessageListType.FAILED;
                break;
            default:
                break;
        }
        return createMessageListIntent(context, list, isBG);
    }


    /**
     * True only when a task of this app has SimpleDraftMessageListActivity as its base; see
     * isActivityRunningInTask.
     */
    public static boolean isSimpleDraftListActivity(Context context) {
        return isActivityRunningInTask(context, SimpleDraftMessageListActivity.class.getName());
    }

    public static Toast makeToast(final Context context, final int resId, final int duration) {
		return Toast.makeText(context, resId, duration);
    }

    /**
     * Sets status 0 first, then cancels any retry scheduled for the message, keyed by its
     * msg_type. A null context or uri does nothing.
     */
    public static void updateMessageStatus(final Context context, final Uri messageUri) {
        if (context == null || messageUri == null) {
            return;
        }
        MessageDbWrapper.setStatus(context, messageUri, 0);
        Cursor cursor = ContentHelper.query(context,
                context.getContentResolver(), messageUri,
                new String[]{"msg_type"}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                RetryScheduler.getInstance(context).cancelRetry(messageUri, cursor.getInt(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * changeCursor closes the old cursor; any exception it throws is ignored.
     */
    public static void clearAdapterCursor(final CursorAdapter adapter) {
        if (adapter != null) {
            try {
                adapter.changeCursor(null);
            } catch (Exception ex) {

            }
        }
    }


    /**
     * Opens the attachment's content uri, converted by toShareableUri, with its getMimeType()
     * type. If nothing handles that and the mimeType field differs, it retries with the field
     * through startActivityOrWarn; when the two are equal nothing is started.
     */
    public static void launchIntent(Context context, Intent intent, Attachment attachment) {
        if (null == context || null == intent || null == attachment) {
            return;
        }

        Uri uri = attachment.getContentUri();
        if (null == uri) {
            return;
        }
        uri = MessageUtil.toShareableUri(context, uri);
        if (null == uri) {
            return;
        }

        final String mimeType = attachment.getMimeType();
        intent.setDataAndType(uri, mimeType);

        if (IntentUtil.canResolveIntent(context, intent)) {
            context.startActivity(intent);
        } else if (!TextUtils.equals(mimeType, attachment.mimeType)) {
            intent.setDataAndType(uri, attachment.mimeType);
            IntentUtil.startActivityOrWarn(context, intent, false);
        }
    }

    /**
     * Only an OK button with no listener; isDefaultRes picks the icon set.
     */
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
        int idx = qs.next();
        return (idx == -1) ? null : str.substring(0, idx);
    }

    /**
     * Reads the first delivery-report row only; a status other than -1 counts, and no row counts
     * as none.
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

    /**
     * Ignores null and already recycled bitmaps, so it can be called more than once on the same
     * bitmap.
     */
    private static void recycleBitmap(Bitmap bitmap) {
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The negative button only closes; the positive one runs onConfirm when it is not null.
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

    /**
     * The value is matched against folderType, not _id. It returns _count over folders with a
     * positive id, plus id -6 in ad builds, or -1 without a row.
     */
    public static int getFolderMessageCount(Context context, int folderId) {
        String[] projection = new String[] {
            "_count"
        };

        String selection = AdFolderUtil.isAdBuild() ? "(_id > ?" + " or _id = -6"
                : "(_id > ?";
        selection += ") and folderType = ?";

        String[] selectionArgs = new String[] {
                "0", String.valueOf(folderId)
        };

        Cursor cursor = context.getContentResolver().query(MailContract.Folder.contentUri,
                projection, selection, selectionArgs, null);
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

    /**
     * Status 4 is the same status resendMessages picks up.
     */
    public static boolean hasFailedMessages(Context context) {
        return hasMessages(context, "status = 4");
    }

    /**
     * String.valueOf of an int gives its decimal digits, so this searches for the five-character
     * text 13431.
     */
    public static boolean containsMarkedChar(String subject) {
        return subject != null && subject.indexOf(String.valueOf(13431)) != -1;
    }

    /**
     * Does nothing unless the detail-mode widget is enabled; the flag picks one of two actions of
     * AppWidgetUpdateService.
     */
    public static void updateWidgetMode(Context context, boolean isUpdateWidget) {
        if (!AppWidgetDetailModeProvider.isAppWidgetDetailModeEnabled(context.getApplicationContext())) {
            return;
        }
        Intent intent = new Intent(context, AppWidgetUpdateService.class);
        intent.setAction(isUpdateWidget
                ? AppWidgetUpdateService.k
                : AppWidgetUpdateService.l);
        ServiceStarter.startService2(context, intent);
    }

    /**
     * A null format uses the legacy single-argument parser.
     */
    public static SmsMessage createSmsFromPdu(byte[] pdu, String format) {
        return format != null ? SmsMessage.createFromPdu(pdu, format)
                : SmsMessage.createFromPdu(pdu);
    }

    /**
     * Free bytes for the app on the data partition, as block size times available blocks.
     */
    public static long getAvailableStorageSize() {
        StatFs sdCardFileStatus = new StatFs(Environment.getDataDirectory().getPath());
        long singleDataBlockSize;
        long availableDataBlocks;

        singleDataBlockSize = sdCardFileStatus.getBlockSize();
        availableDataBlocks = sdCardFileStatus.getAvailableBlocks();
        return singleDataBlockSize * availableDataBlocks;
    }

    /**
     * True when the where clause matches at least one message; the string is used unchanged.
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
     * Removes every URLSpan in place; input that is not Spannable is left alone.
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
     * With no usable options the dialog only reports an invalid link. Otherwise the adapter lists
     * the options, a caution header is added for link types 1 and 2, and choosing an option
     * dismisses the dialog.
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
                // The header is not selectable, as addHeaderView is given false.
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
     * Returns the cached decoder for iconPath or decodes the file. After an OutOfMemoryError it
     * requests gc and finalization and tries again up to twice, reopening the file each time. Any
     * decoded or cached result is put back into the cache, which also marks it recently used. A
     * null path returns null.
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

    /**
     * Wraps where in parentheses and ANDs it with flagRead = 0; params bind placeholders in where.
     * "limit 1" rides on the sort order string.
     */
    public static boolean hasUnreadMessage(Context context, String where, String[] params) {
        String filterString = new StringBuilder().append("flagRead = 0 AND ( ")
                .append(where)
                .append(" )").toString();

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

    /**
     * Flag 2: only the total, including content-id attachments, is checked.
     */
    public static boolean isOverSizeWithAttachments(Context context, CharSequence originalSource,
            ArrayList<Attachment> attachments, int selStart, int selEnd,
            String basePath) {
        return isOverSizeLimit(
                context, originalSource, attachments, selStart, selEnd, basePath, 2);
    }

    /**
     * Returns a copy without underline spans, leaving source untouched, or source itself when it
     * has none or is not Spannable.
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
     * Not cancelable, so the dialog only closes through OK.
     */
    public static Dialog createSdcardNotFoundDialog(Context context, boolean isDefaultRes) {
        return new AlertDialog.Builder(context).setTitle(R.string.failed)
                .setIcon(ResourceManager.getDrawableId("ic_dialog_info", isDefaultRes))
                .setMessage(R.string.sdcard_not_found_for_template)
                .setNeutralButton(R.string.alert_dialog_ok, null).setCancelable(false).create();
    }

    /**
     * Only below API 29 and with READ_PHONE_STATE; otherwise null.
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
     * Example with font_size [12, 14, 16]: 14 gives 16; 16, the last, and values not in the array
     * return unchanged.
     */
    public static int getNextFontSize(Context context, int fontSize) {
        int[] fontSizes = context.getResources().getIntArray(R.array.font_size);
        int index = 0;
        for (; index < fontSizes.length; ++index) {
            if (fontSizes[index] == fontSize) {
                break;
            }
        }

        if (fontSizes.length - 1 <= index) {
            return fontSize;
        } else {
            return fontSizes[index + 1];
        }
    }

    /**
     * Flag 1: only the body size is checked.
     */
    public static boolean isOverSizeText(Context context, CharSequence text, int selStart,
            int selEnd, String basePath) {
        return isOverSizeLimit(context, text, null, selStart, selEnd, basePath, 1);
    }

    /**
     * Reads and removes the EXTRA_need_reorder_and_finish class from the activity's intent so it
     * is handled once, then brings that activity class forward with the same extra set to true.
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
    /**
     * Resolves the title resource and passes no dismiss callback.
     */
    public static Dialog createSendingDialog(Activity activity, boolean sending,
            boolean isDefaultRes, int title, Drawable animation, final Runnable onCancel) {

        return createProgressDialog(activity, sending, isDefaultRes,
                activity.getString(title), animation, onCancel, null);
    }

    /**
     * If opening through the resolver throws SecurityException, it falls back to the file path the
     * media or downloads provider reports; the result is null when no path is found.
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
     * First index whose entry equals address ignoring case or, when both are phone numbers, one
     * AddressUtil.isSameNumber accepts; -1 for a null list or no match. Entries must be non-null.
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

    /**
     * Flag 0: the body limit first, then the total including content-id attachments.
     */
    public static boolean isOverSizeWithImages(Context context, CharSequence source,
            ArrayList<Attachment> attachments, int selstart, int selend,
            String basePath) {
        return isOverSizeLimit(context, source, attachments, selstart, selend, basePath, 0);
    }

    /**
     * Plain text is checked by length against the body limit, whatever limitFlag is. Otherwise the
     * text is converted to HTML and its char length compared: flag 1 with the body limit; flag 0
     * with the body limit and then the total; flag 2 with the total, adding each attachment whose
     * cid: reference appears in the HTML. Flags 0 and 2 lock and iterate attachments, so it must
     * not be null.
     */
    private static boolean isOverSizeLimit(Context context, CharSequence originalSource,
            ArrayList<Attachment> attachments, int selStart, int selEnd,
            String basePath, int limitFlag) {
        if (TextUtils.isEmpty(originalSource)) {
            return false;
        }

        if (HtmlConverter.isPlainText(originalSource, selStart)) {
            if (originalSource != null && originalSource.length() > AttachmentSizeLimit.getMaxBodySize()) {
                return true;
            }

            return false;
        }

        String contents = HtmlConverter.toHtml(originalSource,
                selStart, selEnd, true, basePath);
        int msgSize = contents.length();

        switch (limitFlag) {
        case 1: {
            if (msgSize > AttachmentSizeLimit.getMaxBodySize()) {
                return true;
            }
            return false;
        }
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
            return msgSize > AttachmentSizeLimit.getMaxTotalSize();
            }
        default:
            return false;
        }
    }

    /**
     * Always sets the limit notice flag.
     */
    public static void startCompose(Context context, Uri uri, ArrayList<String> to,
                                    ArrayList<String> cc, int type, boolean showQuote) {
        startComposeActivity(context, uri,
                to, cc, type, showQuote, true);
    }

    /**
     * Builds a full-screen sending or receiving progress dialog. An AnimationDrawable replaces the
     * spinner, sized to its first frame; any other drawable is shown as a still image with a
     * separate progress bar. The dialog is not cancelable, the cancel button appears only with
     * onCancel, and except on two models the orientation is locked while shown and released on
     * dismiss.
     */
    public static Dialog createProgressDialog(Activity activity, boolean sending,
            boolean isDefaultRes, String tip, Drawable animation,
            final Runnable onCancel, final Runnable onDismiss) {

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar);
        applyStatusBarStyle(dialog.getWindow());
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.sending_or_receiving_message, null);
        ProgressBar status_bar = (ProgressBar) layout.findViewById(R.id.sending_or_receiving_animation);
        if (animation instanceof AnimationDrawable) {
            // The first frame must be a BitmapDrawable; its intrinsic size sets the bar size.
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
        // Colors come from ResourceManager by mode; a null background color leaves the layout's
        // own.
        Integer bgColor = ResourceManager.getColor(sending ?
                "sending_message_background_color" : "receiving_message_background_color",
                isDefaultRes);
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

        // The two models excluded here keep their orientation free and only get the dismiss
        // callback.
        if (!MessageUtil.isModelX06HTOr001HT() && !MessageUtil.isModel101K()) {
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
                    // Locks to the sensor variant of the current orientation, so the screen may
                    // turn 180 degrees but not sideways while shown.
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
        int idx = qs.previous();
        return (idx == -1) ? null : str.substring(idx, str.length());
    }

    /**
     * Ends action mode only when it is active; null is ignored.
     */
    public static void closeIfOpen(ListMultiSelector listMultiSelector) {
        if (null != listMultiSelector && listMultiSelector.isActionModeActive()) {
            listMultiSelector.finishActionMode();
        }
    }

    /**
     * Trims the recipient lists through AddressUtil.trimLists and shows a long toast naming the
     * limit of 20 when anything was cut, then opens ComposeActivity with action_type 1.
     */
    public static void startComposeActivity(Context context, Uri uri, ArrayList<String> recipients,
            ArrayList<String> ccRecipients, int type, boolean isShowQuote,
            boolean isAddLimitNotice) {

        if (AddressUtil.trimLists(recipients, ccRecipients)) {
            makeToast(context,
                    context.getString(R.string.recipient_cut_tip, 20),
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

    public static boolean isModelEM01F() {
        return Build.MODEL.contains("EM01F");
    }

    public static boolean isModel101DL() {
        return Build.MODEL.contains("101DL");
    }

    public static boolean isModel101K() {
        return Build.MODEL.contains("101K");
    }

    /**
     * Reads the system setting; absent means off.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Returns column 0 of MailContract.Message2.idColumns for the newest unread row in type-1
     * folders, or -1 when there is none.
     */
    public static long getLatestUnreadTime(Context context) {
        long j = -1;
        Cursor query = ContentHelper.query(context, context.getContentResolver(), MailContract.Message2.allSecurityMessageListUri, MailContract.Message2.idColumns, "(flagRead = 0 and (folderId IN (select _id from Folder where folderType = 1 )))", (String[]) null, "timeStamp desc limit 1");
        if (query != null) {
            try {
                if (query.moveToFirst()) {
                    j = query.getLong(0);
                }
            } finally {
                query.close();
            }
        }
        return j;
    }

    public static boolean isAndroidPOrLater() {
        return Build.VERSION.SDK_INT >= 28;
    }

    public static boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public static boolean isAndroidROrLater() {
        return Build.VERSION.SDK_INT >= 30;
    }

    public static boolean isAndroidSOrLater() {
        return Build.VERSION.SDK_INT >= 31;
    }

    /**
     * Looks up the MMS network info, where getActiveNetworkInfo looks up Wi-Fi.
     */
    public static NetworkInfo getActiveNetworkInfo2(ConnectivityManager connectivityManager) {
        return findNetworkInfo(connectivityManager, true);
    }

    public static boolean isNetworkRoaming2(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isNetworkRoaming();
    }

    /**
     * Type 1 gives the inbox name; every other value gives the sent box name.
     */
    public static String getFolderName(Activity activity, int i) {
        return activity.getString(1 == i ? R.string.inbox_folder : R.string.sent_box_folder);
    }

    /**
     * Recreates the launcher's MAIN/LAUNCHER intent with RESET_TASK_IF_NEEDED.
     */
    public static Intent createLauncherIntent(Context context) {
        Intent intent = new Intent(context, MessageMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setAction("android.intent.action.MAIN");
        return intent;
    }

    public static Drawable getIconDrawable(int i) {
        String[] names = FolderIcons.ICON_NAMES;
        int length = names.length;
        String name;
        // Out-of-range indexes fall back to the last icon.
        if (i >= 0 && i < length - 1) {
            name = names[i];
        } else {
            name = names[length - 1];
        }
        return ResourceManager.getDrawable(name);
    }

    public static void openBackgroundDataSettings(Activity activity, boolean forResult, int requestCode) {
        Uri uri = Uri.parse("package:" + activity.getApplicationContext().getPackageName());
        Intent intent = new Intent("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS", uri);
        // forResult selects a for-result launch with requestCode.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (IntentUtil.canResolveIntent(activity, intent)) {
            if (forResult) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        } else {
            makeToast(activity, activity.getResources().getString(R.string.enable_other_permission_step), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancel removes the dialog, shows the move toast for movedCount and finishes the activity.
     */
    public static Dialog createDispatchFolderDialog(final Activity activity, final int dialogId, final int requestCode, final long folderId, final ArrayList<String> addresses, final int movedCount, boolean isSimple) {
        return new AlertDialog.Builder(activity).setIcon(ResourceManager.getDrawableId("ic_dialog_question", isSimple)).setTitle(R.string.alert_dialog_title).setMessage(R.string.dispatch_folder).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // OK opens the rule list for folderId with the addresses, using requestCode,
                // and then removes dialog dialogId.
                Intent intent = new Intent(activity, RuleListActivity.class);
                intent.putExtra("folder_id", folderId);
                intent.putStringArrayListExtra("extra_key_add_rule_address_list", addresses);
                activity.startActivityForResult(intent, requestCode);
                activity.removeDialog(dialogId);
            }
        }).setNegativeButton(R.string.alert_dialog_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                activity.removeDialog(dialogId);
                MessageUtil.showMoveToast(activity, folderId, movedCount);
                activity.finish();
            }
        }).create();
    }

    /**
     * i is the dialog id, i2 the request code, j the count shown in the message, j2 the target
     * folder, i3 1 for a recipient rule and any other value for a sender rule, z the icon set. Yes
     * opens RuleListActivity with the addresses; No only removes the dialog.
     */
    public static Dialog createAddRuleDialog(final Activity activity, final int i, final int i2, long j, final long j2, int i3, final ArrayList<String> arrayList, boolean z) {
        String str;
        AlertDialog.Builder icon = new AlertDialog.Builder(activity).setIcon(ResourceManager.getDrawableId("ic_dialog_question", z)).setTitle(R.string.confirm_add_rule_title);
        if (i3 == 1) {
            str = activity.getString(R.string.confirm_add_recipient_rule_message, j, FolderCache.getFolderName(activity, j2));
        } else {
            str = activity.getString(R.string.confirm_add_sender_rule_message, j, FolderCache.getFolderName(activity, j2));
        }
        return icon.setMessage(str).setPositiveButton(R.string.confirm_add_rule_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent intent = new Intent(activity, RuleListActivity.class);
                intent.putExtra("folder_id", j2);
                intent.putStringArrayListExtra("extra_key_add_rule_address_list", arrayList);
                activity.startActivityForResult(intent, i2);
                activity.removeDialog(i);
            }
        }).setNegativeButton(R.string.confirm_add_rule_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                activity.removeDialog(i);
            }
        }).create();
    }

    public static ProgressDialog createSortProgressDialog(Activity activity, boolean z) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setIcon(ResourceManager.getDrawableId("ic_dialog_processing", z));
        progressDialog.setTitle(R.string.sort_folder_progress_dialog_title);
        progressDialog.setMessage(activity.getString(R.string.sort_folder_wait));
        // The dialog cannot be dismissed by back while sorting runs.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Case-insensitive suffix test for .mid, .midi or .amr; null is false.
     */
    public static boolean isMidiOrAmrFile(String str) {
        return str != null && (str.toLowerCase().endsWith(".mid") || str.toLowerCase().endsWith(".midi") || str.toLowerCase().endsWith(".amr"));
    }

    /**
     * Passes false for the icon resource flag.
     */
    public static Dialog createSpamConfirmDialog(Context context, Runnable runnable, Runnable runnable2, DialogInterface.OnCancelListener onCancelListener) {
        return buildSpamConfirmDialog(context, runnable, runnable2, onCancelListener, false);
    }

    /**
     * Either button turns the confirmation off for later when the checkbox is ticked; Yes then
     * runs runnable2 and No runs runnable.
     */
    public static Dialog buildSpamConfirmDialog(final Context context, final Runnable runnable, final Runnable runnable2, DialogInterface.OnCancelListener onCancelListener, boolean z) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.spam_box_confirm_dialog_layout, null);
        builder.setIcon(ResourceManager.getDrawableId("ic_dialog_question", z));
        builder.setTitle(R.string.confirm);
        builder.setView(view);
        builder.setOnCancelListener(onCancelListener);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.enable_spam_folder);
        checkBox.setButtonDrawable(ResourceManager.getDrawable("checkbox_background"));
        builder.setPositiveButton(R.string.save_message_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (checkBox.isChecked()) {
                    new ProfileSettingManager(context).setSpamConfirmDialog(false);
                }
                if (runnable2 != null) {
                    runnable2.run();
                }
            }
        });
        builder.setNegativeButton(R.string.save_message_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (checkBox.isChecked()) {
                    new ProfileSettingManager(context).setSpamConfirmDialog(false);
                }
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
        return builder.create();
    }

    /**
     * Queries running tasks; true when one has this package as base and DecoreMailApp holds an
     * enabled flag for its task id.
     */
    public static boolean isAppInForeground(Context context) {
        for (ActivityManager.RunningTaskInfo next : ((ActivityManager) context.getSystemService("activity")).getRunningTasks(Integer.MAX_VALUE)) {
            if (next.baseActivity.getPackageName().equals(context.getPackageName()) && DecoreMailApp.getEnabledFlag(next.id) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restyles an AlertDialog: divider, panel backgrounds chosen by how many panels are visible,
     * visible button backgrounds, and the list selector. Identifiers the platform does not define
     * resolve to 0 and are skipped.
     */
    public static void styleDialogPanels(Context context, Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            Resources resources = context.getResources();
            int identifier = resources.getIdentifier("android:id/titleDivider", (String) null, (String) null);
            if (identifier != 0) {
                View findViewById = dialog.findViewById(identifier);
                if (findViewById != null) {
                    findViewById.setBackgroundDrawable(ResourceManager.getDrawable("dialog_divider_background"));
                }
            }
            String[] strArr = {"topPanel", "contentPanel", "customPanel", "buttonPanel"};
            ArrayList arrayList = new ArrayList();
            for (int i = 0; i < 4; i++) {
                int identifier2 = resources.getIdentifier("android:id/" + strArr[i], (String) null, (String) null);
                if (identifier2 != 0) {
                    View findViewById2 = dialog.findViewById(identifier2);
                    // Hidden panels are left out so that they don't take the top or bottom
                    // background.
                    if (findViewById2 != null && findViewById2.getVisibility() == View.VISIBLE) {
                        arrayList.add(findViewById2);
                    }
                }
            }
            Drawable drawable = ResourceManager.getDrawable("popup_top");
            Drawable drawable2 = ResourceManager.getDrawable("popup_full");
            Drawable drawable3 = ResourceManager.getDrawable("popup_center");
            Drawable drawable4 = ResourceManager.getDrawable("popup_bottom");
            // One visible panel gets the full background; two get top and bottom; more get top,
            // center for each middle one, and bottom.
            int size = arrayList.size();
            if (size == 1) {
                ((View) arrayList.get(0)).setBackgroundDrawable(drawable2);
            } else if (size == 2) {
                ((View) arrayList.get(0)).setBackgroundDrawable(drawable);
                ((View) arrayList.get(1)).setBackgroundDrawable(drawable4);
            } else if (size > 2) {
                ((View) arrayList.get(0)).setBackgroundDrawable(drawable);
                for (int i2 = 1; i2 < size - 1; i2++) {
                    ((View) arrayList.get(i2)).setBackgroundDrawable(drawable3);
                }
                ((View) arrayList.get(size - 1)).setBackgroundDrawable(drawable4);
            }
            // -2, -3 and -1 are DialogInterface BUTTON_NEGATIVE, BUTTON_NEUTRAL and
            // BUTTON_POSITIVE; 0 is View.VISIBLE.
            int[] iArr = {-2, -3, -1};
            new LinearLayout.LayoutParams(-2, -2, 1.0f).setMargins(2, 2, 0, 0);
            for (int i3 = 0; i3 < 3; i3++) {
                View button = ((AlertDialog) dialog).getButton(iArr[i3]);
                if (button != null && button.getVisibility() == 0) {
                    button.setBackgroundDrawable(ResourceManager.getDrawable("dialog_button_background"));
                }
            }
            int identifier3 = resources.getIdentifier("android:id/select_dialog_listview", (String) null, (String) null);
            if (identifier3 != 0) {
                ListView listView = (ListView) dialog.findViewById(identifier3);
                if (listView != null) {
                    listView.setSelector(ResourceManager.getDrawable("dialog_select_list_selector"));
                }
            }
        }
    }

    public static boolean isSupported() {
        return true;
    }

    // The IME extras for pictogram input are read by the Sharp input method.
    private static boolean isEmojiExtrasSupported() {
        return isShModel();
    }

    // Feature switches of this build, like isSupported() and isEnabled().
    public static boolean isRetrieveOptionDisabled(Context context) {
        return false;
    }

    public static boolean isStartActivitySupported() {
        return true;
    }

    public static boolean isRestoreBeforePasscodeEnabled() {
        return true;
    }

    public static boolean shouldStopByStartId() {
        return false;
    }

    public static boolean isTransparentSelectorRequired() {
        return isSpecialLayoutDevice();
    }

    /**
     * These three differ only in the where clause handed to resendMessages: failed mail, failed
     * SMS, or every failed message.
     */
    public static void resendFailedMail(Context context) {
        resendMessages(context, "status = 4 AND msg_type = 1");
    }

    public static void resendFailedSms(Context context) {
        resendMessages(context, "status = 4 AND msg_type = 2");
    }

    public static void resendAllFailed(Context context) {
        resendMessages(context, "status = 4");
    }

    /**
     * Does nothing while backup or restore runs. For each matching message not already pending, an
     * SMS on API 34 and later is handed to RetryScheduler; other messages start SmsReceiverService
     * or MailService directly, after which any retry alarm for that message is cancelled.
     */
    private static void resendMessages(Context context, String str) {
        if (new ProfileSettingManager(context).isBackupRestoreOngoing()) {
            Log.v(TAG, "Backup or Restore is ongoing, do not resend currently.");
            return;
        }
        Cursor query = ContentHelper.query(context, context.getContentResolver(), MailContract.Message2.allMessageUri, new String[]{"_id", "msg_type"}, str, (String[]) null, (String) null);
        if (query != null) {
            try {
                // The pending list is fetched only when there are rows; with zero rows the loop
                // never reads it.
                List<Long> list = query.getCount() > 0 ? getPendingMessageIds(context) : null;
                while (query.moveToNext()) {
                    long j = query.getLong(0);
                    // Messages already queued are not sent again.
                    if (list.contains(Long.valueOf(j))) {
                        continue;
                    }
                    int i2 = query.getInt(1);
                    Uri withAppendedId = ContentUris.withAppendedId(MailContract.Message2.allMessageUri, j);
                    if (i2 == 2 && isAndroid14OrLater()) {
                        RetryScheduler.getInstance(context).scheduleInBackground(withAppendedId, i2);
                        continue;
                    }
                    Intent intent;
                    if (i2 == 2) {
                        intent = new Intent("jp.norvemex.mb.decoremail.transaction.SEND_SMS", withAppendedId, context, SmsReceiverService.class);
                    } else {
                        intent = new Intent("jp.norvemex.mb.decoremail.SEND_MAIL", withAppendedId, context, MailService.class);
                        intent.putExtra("mail_id", ContentUris.parseId(withAppendedId));
                    }
                    ServiceStarter.startService2(context, intent);
                    if (Log.isLoggable("Mail.transaction", 2)) {
                        Log.v(TAG, "Resending message: " + withAppendedId);
                    }
                    RetryScheduler.getInstance(context).cancelRetryAlarm(withAppendedId, i2, false);
                }
            } finally {
                query.close();
            }
        }
    }

    /**
     * True when a row of type 6 has a status outside -1 and 2 to 6.
     */
    public static boolean hasUnsentMessages(Context context) {
        Cursor query = context.getContentResolver().query(MessageUris.CONTENT_URI, (String[]) null, "type=6 AND status!=3 AND status!=2 AND status!=4 AND status!=5 AND status!=6 AND status!=-1", (String[]) null, (String) null);
        if (query == null) {
            return false;
        }
        try {
            return query.getCount() > 0;
        } finally {
            query.close();
        }
    }

    /**
     * Total rows in the system SMS provider plus MMS rows whose m_type is 132 or 128; 0 without
     * READ_SMS or on any error.
     */
    public static int getSmsAndMmsCount(Context context) {
        if (!PermissionUtil.hasPermission(context, "android.permission.READ_SMS")) {
            return 0;
        }
        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            cursor2 = context.getContentResolver().query(Uri.parse("content://sms"), (String[]) null, (String) null, (String[]) null, (String) null);
            cursor = context.getContentResolver().query(Uri.parse("content://mms"), (String[]) null, "m_type = 132 OR m_type = 128", (String[]) null, (String) null);
            int i = 0;
            if (cursor2 != null) {
                i = 0 + cursor2.getCount();
            }
            if (cursor != null) {
                i += cursor.getCount();
            }
            return i;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return 0;
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * For a downloads document the id is parsed as a number and looked up under public_downloads;
     * for a media document the id "type:number" selects the images, video or audio table. Other
     * uris and any exception give null.
     */
    public static FileInfo getDocumentMediaInfo(Context context, Uri uri) {
        FileInfo fileInfo = null;
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                if (isDownloadsDocument(uri)) {
                    String documentId = DocumentsContract.getDocumentId(uri);
                    fileInfo = queryMediaInfo(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId).longValue()));
                } else if (isMediaDocumentUri(uri)) {
                    String[] split = DocumentsContract.getDocumentId(uri).split(":");
                    String str = split[0];
                    Uri uri2 = null;
                    if ("image".equals(str)) {
                        uri2 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(str)) {
                        uri2 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(str)) {
                        uri2 = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    fileInfo = queryMediaInfo(context, Uri.withAppendedPath(uri2, split[1]));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while get MediaInfo", e);
        }
        return fileInfo;
    }

    /**
     * Passes null, so every flag is cleared and notification 230 cancelled.
     */
    public static void clearAllNewArrivedFlags(Context context) {
        clearNewArrivedFlags(context, (String) null);
    }

    /**
     * Clears flagNewArrived on matching rows. With no filter the notification is cancelled
     * outright; with a filter only when no flagged row remains. The dialog-finish broadcast with
     * type 1 is sent in both cases.
     */
    public static void clearNewArrivedFlags(Context context, String str) {
        String str2;
        if (TextUtils.isEmpty(str)) {
            str2 = "flagNewArrived = 1";
        } else {
            str2 = "flagNewArrived = 1 AND " + str;
        }
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("flagNewArrived", 0);
        ContentHelper.update(context, context.getContentResolver(), MailContract.Message2.allMessageUri, contentValues, str2, (String[]) null);
        if (TextUtils.isEmpty(str)) {
            MessagingNotification.cancelNotification(context, 230);
        } else {
            Cursor query = context.getContentResolver().query(MailContract.Message2.allSecurityMessageListUri, new String[]{"_id"}, "flagNewArrived = 1", (String[]) null, (String) null);
            if (query != null) {
                try {
                    if (query.getCount() == 0) {
                        MessagingNotification.cancelNotification(context, 230);
                    }
                } finally {
                    query.close();
                }
            }
        }
        sendDialogFinishWithTypeOne(context);
    }

    /**
     * True when the user serial is 0 or UserManager is unavailable; any other serial gives false.
     */
    public static boolean isPrimaryUser(Context context) {
        LogUtil.traceOut(TAG, "isOwner");
        UserManager userManager = (UserManager) context.getSystemService("user");
        boolean z = true;
        if (userManager != null) {
            long serialNumberForUser = userManager.getSerialNumberForUser(android.os.Process.myUserHandle());
            if (0 != serialNumberForUser) {
                z = false;
            }
            LogUtil.debug(TAG, "userSerialNumber:" + serialNumberForUser);
        }
        LogUtil.traceIn(TAG, "isOwner: isOwner = " + z);
        return z;
    }

    public static boolean hasDeviceQuirk() {
        return isShModel() || isLegacyModel() || isModel101K() || isModel101F() || isModel202K() || isModel301F();
    }

    public static boolean isLegacyModel() {
        String str = Build.MODEL;
        return str.contains("003P") || str.contains("101P");
    }

    /**
     * Rank read by compareMessages: image 0, audio 1, video 2, text 3, anything else 4, tested in
     * that order.
     */
    private static int getAttachmentType(Attachment attachment) {
        return MimeTypeUtils.isImage(attachment.mimeType, attachment.displayName) ? 0
                : MimeTypeUtils.isAudio(attachment.mimeType, attachment.displayName) ? 1
                : MimeTypeUtils.isVideo(attachment.mimeType, attachment.displayName) ? 2
                : MimeTypeUtils.isText(attachment.mimeType, attachment.displayName) ? 3 : 4;
    }

    /**
     * Only in multi-window mode on API 24 and later: the four platform panels lose their minimum
     * height and take match-parent width with wrap-content height.
     */
    public static void adjustDialogForMultiWindow(Activity activity, Dialog dialog) {
        if ((dialog instanceof AlertDialog) && isNougatOrLater() && activity.isInMultiWindowMode()) {
            String[] strArr = {"topPanel", "contentPanel", "customPanel", "buttonPanel"};
            for (int i = 0; i < 4; i++) {
                int identifier = activity.getResources().getIdentifier("android:id/" + strArr[i], (String) null, (String) null);
                if (identifier != 0) {
                    View findViewById = dialog.findViewById(identifier);
                    if (findViewById != null) {
                        findViewById.setMinimumHeight(0);
                        findViewById.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                    }
                }
            }
        }
    }

    /**
     * Outside multi-window the builder's own icon and title are used; inside it a custom title
     * layout holds them.
     */
    public static void setDialogTitle(Activity activity, AlertDialog.Builder builder, int i, int i2) {
        if (!isNougatOrLater() || !activity.isInMultiWindowMode()) {
            builder.setIcon(i2);
            builder.setTitle(i);
            return;
        }
        View inflate = LayoutInflater.from(activity).inflate(R.layout.custom_dialog_title_layout, null);
        ((TextView) inflate.findViewById(R.id.dialog_title)).setText(i);
        ((ImageView) inflate.findViewById(R.id.icon)).setImageResource(i2);
        builder.setCustomTitle(inflate);
    }

    /**
     * Finishes the activity when z differs from the state flag stored for its task, and starts it
     * again with the same intent if it was the task root. getStateFlag's result is unboxed, so it
     * must hold a value for this task id.
     */
    public static void finishIfTaskModeChanged(Activity activity, boolean z) {
        if (z != DecoreMailApp.getStateFlag(Integer.valueOf(activity.getTaskId())).booleanValue()) {
            activity.finish();
            if (activity.isTaskRoot()) {
                activity.startActivity(activity.getIntent());
            }
        }
    }


    /**
     * Width counterpart of getScreenHeight, converting screenWidthDp with the same rounding.
     */
    public static int getScreenWidth(Context context) {
        if (isNougatOrLater()) {
            if (context instanceof Activity ? ((Activity) context).isInMultiWindowMode() : true) {
                Resources resources = context.getResources();
                int dpWidth = resources.getConfiguration().screenWidthDp;
                if (dpWidth != 0) {
                    return (int) ((dpWidth * resources.getDisplayMetrics().density) + 0.5f);
                }
            }
        }
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * A count of 1 opens that message; 0, or more than one outside simple mode, opens the message
     * list; several in simple mode open the simple inbox list. The cursor is closed here on every
     * path.
     */
    private static Intent getViewIntentFromCursor(Context context, Cursor cursor, boolean forSimpleModeTask, boolean isStartupByNotification) {
        try {
            int count = cursor == null ? 0 : cursor.getCount();
            if (count == 1) {
                cursor.moveToFirst();
                long messageId2 = cursor.getLong(0);
                if (forSimpleModeTask) {
                    Intent intent = new Intent(context, SimpleViewMessageActivity.class);
                    intent.setData(ContentUris.withAppendedId(MailContract.Message2.allMessageUri, messageId2));
                    return intent;
                }
                Intent intent2 = getViewMessageIntent(context, ContentUris.withAppendedId(MailContract.Message2.allMessageUri, messageId2), false, false);
                return intent2;
            } else if (!forSimpleModeTask || count <= 1) {
                Intent listIntent = getViewMessageListIntent(context, false, false);
                return listIntent;
            } else {
                Intent intent3 = new Intent(context, SimpleInboxAllMessageListActivity.class);
                return intent3;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static boolean isSimpleInboxAllRunning(Context context) {
        return isActivityRunningInTask(context, SimpleInboxAllMessageListActivity.class.getName());
    }

    public static Toast makeToast(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    /**
     * Starts the widget update service when either widget mode is enabled, and the info sign
     * service when it exists.
     */
    public static void startWidgetAndInfoSignServices(Context context) {
        boolean needAppWidgetUpdate = false;
        if (AppWidgetEasyModeProvider.isAppWidgetEasyModeEnabled(context.getApplicationContext()) || AppWidgetDetailModeProvider.isAppWidgetDetailModeEnabled(context.getApplicationContext())) {
            needAppWidgetUpdate = true;
        }
        if (needAppWidgetUpdate) {
            Intent appWidgetIntent = new Intent(context, AppWidgetUpdateService.class);
            appWidgetIntent.setAction(AppWidgetUpdateService.j);
            ServiceStarter.startService2(context, appWidgetIntent);
        }
        if (InfoSignService.isInfoSignExists(context)) {
            Intent infoSignIntent = new Intent(context, InfoSignService.class);
            infoSignIntent.setAction(InfoSignService.updateInfoSignAction);
            ServiceStarter.startService2(context, infoSignIntent);
        }
    }

    public static void sendDialogFinishWithTypeTwo(Context context) {
        sendDialogFinishBroadcast(context, 2);
    }

    /**
     * Walks preferred activities and keeps the package of the last one whose filter has action
     * MAIN with both HOME and DEFAULT categories; null when none is set. The two lists are filled
     * in parallel, so index i of one matches index i of the other.
     */
    public static String getDefaultHomePackage(Context context) {
        List<ComponentName> preferredActivities = new ArrayList<>();
        List<IntentFilter> filters = new ArrayList<>();
        context.getPackageManager().getPreferredActivities(filters, preferredActivities, null);
        String defaultHomePackage = null;
        for (int i = 0; i < preferredActivities.size(); i++) {
            ComponentName activity = preferredActivities.get(i);
            IntentFilter filter = filters.get(i);
            for (int j = 0; j < filter.countActions(); j++) {
                if (filter.getAction(j).equals("android.intent.action.MAIN")) {
                    boolean isHomeAction = false;
                    boolean hasDefaultCategory = false;
                    for (int k = 0; k < filter.countCategories(); k++) {
                        if (filter.getCategory(k).equals("android.intent.category.HOME")) {
                            isHomeAction = true;
                        }
                        if (filter.getCategory(k).equals("android.intent.category.DEFAULT")) {
                            hasDefaultCategory = true;
                        }
                    }
                    if (isHomeAction && hasDefaultCategory) {
                        defaultHomePackage = activity.getPackageName();
                    }
                }
            }
        }
        return defaultHomePackage;
    }

    /**
     * Reads the thread, folder and recipient ids for the message; a deleted message falls back to
     * the list intent. A running simple inbox opens SimpleViewMessageActivity; a simple-mode task
     * otherwise gets null; thread mode opens the thread screen with thread extras, and folder mode
     * opens ViewMessageActivity.
     */
    private static Intent getViewMessageIntent(Context context, Uri messageUri, boolean forSimpleModeTask, boolean isStartupByNotification) {
        String str;
        LogUtil.flowOut("MessageUtil", "getViewMessageIntent: forSimpleModeTask = " + forSimpleModeTask);
        if (messageUri == null) {
            str = "getViewMessageIntent: messageUri is null.";
            LogUtil.flowIn("MessageUtil", str);
            return null;
        }
        Cursor cursor2 = ContentHelper.query(context, context.getContentResolver(), MailContract.Message2.allSecurityMessageThreadUri, new String[]{"threadId", "folderId", "recipient_ids"}, "Message._id = " + ContentUris.parseId(messageUri), null, null);
        long threadId;
        long folderId;
        String sigMessageRecipientIds;
        try {
            if (cursor2 == null || cursor2.getCount() == 0) {
                LogUtil.flowIn("MessageUtil", "getViewMessageIntent: if the message has been deleted, try to show message list");
                Intent listIntent = getViewMessageListIntent(context, forSimpleModeTask, isStartupByNotification);
                return listIntent;
            }
            cursor2.moveToFirst();
            threadId = cursor2.getLong(0);
            folderId = cursor2.getLong(1);
            sigMessageRecipientIds = cursor2.getString(2);
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }
        }
        Intent intent;
        if (isSimpleInboxAllRunning(context)) {
            intent = new Intent(context, SimpleViewMessageActivity.class);
        } else {
            if (forSimpleModeTask) {
                str = "getViewMessageIntent: forSimpleModeTask is true.";
                LogUtil.flowIn("MessageUtil", str);
                return null;
            }
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("message_thread_mode", false)) {
                if (isSpecialFolderId(folderId)) {
                    intent = new Intent(context, NormalActionBarThreadMessageListActivity.class);
                } else {
                    intent = new Intent(context, ThreadMessageListActivity.class);
                }
                intent.putExtra("_id", threadId);
                intent.putExtra("is_spam_thread", isSpecialFolderId(folderId));
                intent.putExtra("recipient_ids", sigMessageRecipientIds);
                intent.setData(messageUri);
            } else {
                intent = new Intent(context, ViewMessageActivity.class);
            }
        }
        intent.setData(messageUri);
        // setFlags replaces any flags set earlier. An activity already on top receives the
        // intent instead of a new copy being started.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (isAndroidSOrLater() && isStartupByNotification) {
            // 230 is the same notification id that clearNewArrivedFlags cancels.
            intent.putExtra("extra_notification_id", 230);
        }
        LogUtil.flowIn("MessageUtil", "getViewMessageIntent");
        return intent;
    }

    public static boolean isSimpleSentListRunning(Context context) {
        return isActivityRunningInTask(context, SimpleSentMessageListActivity.class.getName());
    }

    /**
     * A null first argument matches anything.
     */
    private static boolean isSameStringIgnoreCase(String sendByMachineString, String messageId2) {
        if (sendByMachineString == null) {
            return true;
        }
        return sendByMachineString.equalsIgnoreCase(messageId2);
    }

    /**
     * Hidden when there are no rows; 8 and 0 are View.GONE and View.VISIBLE. The cursor is read
     * from its current position; the first row with a failing status shows the NG icon, otherwise
     * the OK icon. For msgBox 2 a status of 64 or more fails, otherwise only 135.
     */
    public static void setDeliveryReportIcon(ImageView iconImageView, Cursor cursorDeliveryReport, boolean htmlEmoji, int msgBox) {
        if (cursorDeliveryReport != null) {
            iconImageView.setVisibility(cursorDeliveryReport.getCount() <= 0 ? 8 : 0);
            boolean isNotifyReport = true;
            while (cursorDeliveryReport.moveToNext()) {
                int deliveryReportStatusIndex = cursorDeliveryReport.getColumnIndexOrThrow("deliveryReportStatus");
                int deliveryReportStatus = cursorDeliveryReport.getInt(deliveryReportStatusIndex);
                if (2 == msgBox) {
                    isNotifyReport = true;
                } else {
                    isNotifyReport = false;
                }
                if ((isNotifyReport && deliveryReportStatus >= 64) || (!isNotifyReport && deliveryReportStatus == 135)) {
                    iconImageView.setImageDrawable(ResourceManager.getDrawable("ic_header_info_delivery_report_ng", htmlEmoji));
                    return;
                }
            }
            iconImageView.setImageDrawable(ResourceManager.getDrawable("ic_header_info_delivery_report_ok", htmlEmoji));
        }
    }

    /**
     * -1 is not positive, so the broadcast carries no dialog_type extra.
     */
    public static void sendDialogFinishWithTypeMinusOne(Context context) {
        sendDialogFinishBroadcast(context, -1);
    }

    /**
     * The message list intent with invoke_download and the transaction id copied; on API 31 and
     * later it also carries notification id 203.
     */
    private static Intent getMmsDownloadIntent(Context context, Intent intent, boolean forSimpleModeTask) {
        Intent mmsDownloadIntent = getMessageListIntent(context, forSimpleModeTask);
        if (mmsDownloadIntent != null) {
            mmsDownloadIntent.putExtra("invoke_download", true);
            mmsDownloadIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mmsDownloadIntent.putExtra("mms_transaction_id", intent.getStringExtra("mms_transaction_id"));
        }
        if (isAndroidSOrLater() && mmsDownloadIntent != null) {
            mmsDownloadIntent.putExtra("extra_notification_id", 203);
        }
        return mmsDownloadIntent;
    }

    /**
     * A running simple inbox wins; a simple-mode task otherwise gets null; else the folder or
     * thread list brought to front.
     */
    private static Intent getViewMessageListIntent(Context context, boolean forSimpleModeTask, boolean isStartupByNotification) {
        Intent intent;
        LogUtil.flowOut("MessageUtil", "getViewMessageListIntent: forSimpleModeTask = " + forSimpleModeTask);
        if (isSimpleInboxAllRunning(context)) {
            LogUtil.traceIn("MessageUtil", "getViewMessageListIntent: isLatestTaskSimpleInboxTask is true.");
            return new Intent(context, SimpleInboxAllMessageListActivity.class);
        } else if (!forSimpleModeTask) {
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("message_thread_mode", false)) {
                intent = new Intent(context, MessageFolderListActivity.class);
            } else {
                intent = new Intent(context, ThreadListActivity.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (isAndroidSOrLater() && isStartupByNotification) {
                intent.putExtra("extra_notification_id", 230);
            }
            LogUtil.traceIn("MessageUtil", "getViewMessageListIntent");
            return intent;
        } else {
            LogUtil.traceIn("MessageUtil", "getViewMessageListIntent: forSimpleModeTask is true.");
            return null;
        }
    }

    private static boolean isActivityRunningInTask(Context context, String className) {
        // Names not in SIMPLE_ACTIVITY_NAMES return false without querying tasks.
        int classIndex = SIMPLE_ACTIVITY_NAMES.indexOf(className);
        if (classIndex < 0) {
            return false;
        }
        boolean result = false;
        List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) context.getSystemService("activity")).getRunningTasks(Integer.MAX_VALUE);
        int i = 0;
        while (true) {
            if (i >= runningTasks.size()) {
                break;
            }
            ActivityManager.RunningTaskInfo runningTask = runningTasks.get(i);
            // Tasks of other packages are skipped. A task of this app whose base activity is not
            // in SIMPLE_ACTIVITY_NAMES ends the search with false.
            if (!runningTask.baseActivity.getPackageName().equals(context.getPackageName())) {
                i++;
            } else {
                String runningClassName = runningTask.baseActivity.getClassName();
                int runningClassIndex = SIMPLE_ACTIVITY_NAMES.indexOf(runningClassName);
                // Example: a task of this app based on NewMessageDialogActivity, while asking
                // about SimpleDraftMessageListActivity, is stepped past because both names are in
                // the list.
                if (runningClassIndex == classIndex) {
                    result = true;
                    break;
                } else if (runningClassIndex < 0) {
                    break;
                }
                i++;
            }
        }
        return result;
    }

    /**
     * The caller's list is emptied by the chunked update; the return value is its original size.
     */
    public static int moveMessagesToFolder(Context context, long destFolderId, ArrayList<Long> messageIdArray) {
        return moveMessagesToFolderBatch(context, destFolderId, messageIdArray, false);
    }

    /**
     * Stores the settings package's versionCode; a missing package stores nothing.
     */
    public static void saveAppVersionCode(Context context) {
        String settingsPackage = ProfileSettingManager.getSettingsPackage(context);
        try {
            int versionCode = context.getPackageManager().getPackageInfo(settingsPackage, 0).versionCode;
            new ProfileSettingManager(context).setExternalApkVersion(versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * On API 34 and later the broadcast is limited to this package.
     */
    private static void sendDialogFinishBroadcast(Context context, int dialogType) {
        Intent intent = new Intent();
        intent.setAction("jp.norvemex.mb.mail.ui.NEW_MESSAGE_DIALOG_FINISH");
        if (dialogType > 0) {
            intent.putExtra("dialog_type", dialogType);
        }
        if (isAndroid14OrLater()) {
            intent.setPackage(context.getPackageName());
        }
        context.sendBroadcast(intent);
    }

    /**
     * Finds the first entry that looks like target: same message id (a null id in the list matches
     * any), same second of timeStamp or, with sentFolderType 1, of target's syncServerTimeStamp,
     * same recipient per isSameRecipient, and equal subject and text ignoring case. Entries of
     * another msgType are only considered when target has more than one inline address.
     */
    public static int findMatchingMessageIndex(Context context, ArrayList<MessageDbWrapper> messageList, MessageDbWrapper target, int sentFolderType) {
        if (messageList == null || target == null) {
            return -1;
        }
        for (int pos = 0; pos < messageList.size(); pos++) {
            MessageDbWrapper m = messageList.get(pos);
            if (isSameStringIgnoreCase(m.messageId, target.messageId)) {
                if (m.msgType != target.msgType) {
                    ArrayList<MessageAddress> addressList = target.inlineParts;
                    if (addressList == null || addressList.size() <= 1) {
                        continue;
                    }
                }
                if ((isSameSecond(m.timeStamp, target.timeStamp) || (sentFolderType == 1 && isSameSecond(m.timeStamp, target.syncServerTimeStamp))) && isSameRecipient(context, m.primaryPart, m.folderId, target.primaryPart, target.folderId) && equalsIgnoreCaseOrEmpty(m.subject, target.subject) && equalsIgnoreCaseOrEmpty(m.textContent, target.textContent)) {
                    return pos;
                }
            }
        }
        return -1;
    }

    /**
     * Folder mode reads the message's folder and falls back to -2 when the message is missing.
     */
    private static Intent getSentMessageListIntent(Context context, long messageId2, boolean forSimpleModeTask) {
        if (isSimpleSentListRunning(context)) {
            return new Intent(context, SimpleSentMessageListActivity.class);
        }
        if (!forSimpleModeTask) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("message_thread_mode", false)) {
                Intent intent = new Intent(context, ThreadListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                return intent;
            }
            Intent intent2 = new Intent(context, SentMessageListActivity.class);
            Cursor cursor = null;
            long folderId = -1;
            try {
                cursor = ContentHelper.query(context, context.getContentResolver(), MailContract.Message2.allMessageListUri, new String[]{"folderId"}, "Message._id = " + messageId2, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    folderId = cursor.getLong(0);
                }
                if (folderId == -1) {
                    folderId = -2;
                }
                intent2.putExtra("folderId", folderId);
                return intent2;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            return null;
        }
    }

    /**
     * True when the first sentence of address has at least 8 chars.
     */
    public static boolean hasValidPhoneNumber(String address) {
        String actualAddress = getFirstSentence(address);
        return actualAddress != null && actualAddress.length() >= 8;
    }

    /**
     * Null or empty lists return 0 at once. The normal path updates folderId in chunks, emptying
     * messageIds as it goes, and returns its original size rather than the row count the provider
     * reports.
     */
    private static int moveMessagesToFolderBatch(Context context, long destFolderId, ArrayList<Long> messageIds, boolean isSpamFolderMessage) {
        if (messageIds == null || messageIds.size() <= 0) {
            return 0;
        }
        if (isSpamFolderMessage) {
            return moveSpamMessagesToFolder(context, destFolderId, (ArrayList) messageIds.clone());
        }
        int affectedRows = messageIds.size();
        while (!isListEmpty(messageIds)) {
            String where = buildIdInClause(messageIds);
            ContentValues values = new ContentValues(2);
            values.put("folderId", Long.valueOf(destFolderId));
            context.getContentResolver().update(MailContract.Message2.allMessageUri, values, where, null);
        }
        return affectedRows;
    }

    /**
     * Falls back to the current time when timeStamp is 0. Numbers matching the local phone are
     * skipped; others are written with type 1, and the phone number itself is passed as the
     * update's selection.
     */
    public static void saveRecentContact(Context context, MessageDbWrapper message) {
        long sentDate = message.timeStamp;
        if (sentDate == 0) {
            sentDate = System.currentTimeMillis();
        }
        String phoneNumber = message.primaryPart.realAddress;
        if (!AddressUtil.matchesLocalPhone(context, phoneNumber)) {
            ContentValues values = new ContentValues(3);
            values.put("phone_number", phoneNumber);
            values.put("last_used_time", Long.valueOf(sentDate));
            values.put("type", 1);
            ContentHelper.update(context, context.getContentResolver(), MailContract.RecentRecipients.contentUri, values, phoneNumber, null);
        }
    }

    public static void sendDialogFinishWithTypeOne(Context context) {
        sendDialogFinishBroadcast(context, 1);
    }

    /**
     * Stricter than findMatchingMessageIndex: msgType must match and only timeStamp is compared.
     */
    public static int findMatchingMessageIndexStrict(Context context, ArrayList<MessageDbWrapper> messageList, MessageDbWrapper target) {
        if (messageList == null || target == null) {
            return -1;
        }
        for (int pos = 0; pos < messageList.size(); pos++) {
            MessageDbWrapper m = messageList.get(pos);
            if (isSameStringIgnoreCase(m.messageId, target.messageId) && m.msgType == target.msgType && isSameSecond(m.timeStamp, target.timeStamp) && isSameRecipient(context, m.primaryPart, m.folderId, target.primaryPart, target.folderId) && equalsIgnoreCaseOrEmpty(m.subject, target.subject) && equalsIgnoreCaseOrEmpty(m.textContent, target.textContent)) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * A running simple inbox wins; a simple-mode task otherwise gets null; else the folder or
     * thread list, brought to front.
     */
    public static Intent getMessageListIntent(Context context, boolean forSimpleModeTask) {
        Intent intent;
        if (isSimpleInboxAllRunning(context)) {
            return new Intent(context, SimpleInboxAllMessageListActivity.class);
        }
        if (forSimpleModeTask) {
            return null;
        }
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("message_thread_mode", false)) {
            intent = new Intent(context, MessageFolderListActivity.class);
        } else {
            intent = new Intent(context, ThreadListActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    public static boolean isEnabled() {
        return true;
    }

    // Moves spam messages into normal threads, creating the threads that do not exist yet.
    private static int moveSpamMessagesToFolder(Context context, long destFolderId, ArrayList<Long> messageIdsOrg) {
        int affectedRows;
        // Works on its own clone, which buildInClause below empties; the sort further down
        // reorders messageIdsOrg, itself a copy made by moveMessagesToFolderBatch.
        ArrayList<Long> messageIds = (ArrayList) messageIdsOrg.clone();
        String where = buildInClause("Message._id", messageIds);
        // When every id fit in one clause the list is now empty and the query is limited to those
        // ids; otherwise it reads all of folder -5 and the merge below picks the requested ones.
        boolean append = isListEmpty(messageIds);
        Cursor messageCursor = context.getContentResolver().query(MailContract.Message2.allMessageThreadUri, new String[]{"_id", "date", "recipient_ids"}, append ? "folderId=-5 AND " + where : "folderId=-5", null, "Message._id asc");
        HashMap<String, ArrayList<Long>> recipientThreadMap = new HashMap<>();
        HashMap<String, Long> recipientThreadDateMap = new HashMap<>();
        if (messageCursor != null) {
            // Both the cursor (by _id asc) and messageIdsOrg are ascending, so one forward pointer
            // matches them and rows between requested ids are skipped. For each recipient_ids
            // string the date of its last matched row is kept.
            Collections.sort(messageIdsOrg);
            int pos = 0;
            try {
                while (messageCursor.moveToNext()) {
                    long messageId = messageCursor.getLong(0);
                    if (pos < messageIdsOrg.size() && messageIdsOrg.get(pos).longValue() == messageId) {
                        pos++;
                        long date = messageCursor.getLong(1);
                        String recipientId = messageCursor.getString(2);
                        recipientThreadDateMap.put(recipientId, date);
                        ArrayList<Long> threadMessageIdList = recipientThreadMap.get(recipientId);
                        if (threadMessageIdList == null) {
                            threadMessageIdList = new ArrayList<>();
                            recipientThreadMap.put(recipientId, threadMessageIdList);
                        }
                        threadMessageIdList.add(Long.valueOf(messageId));
                    }
                }
                messageCursor.close();
            } catch (Throwable th) {
                messageCursor.close();
                throw th;
            }
        }
        ArrayList<String> recipients = new ArrayList<>(recipientThreadMap.size());
        recipients.addAll(recipientThreadMap.keySet());
        // Same rule: when all recipient strings fit, the thread query is limited to them;
        // otherwise it reads every thread whose thread_type is not 3.
        String selection = buildChunkedInClause("recipient_ids", recipients, true);
        String selection2 = isListEmpty(recipients) ? "thread_type!=3 AND " + selection : "thread_type!=3";

        Cursor threadCursor = context.getContentResolver().query(MailContract.Thread.threadUri, new String[]{"_id", "recipient_ids"}, selection2, null, null);
        HashMap<Long, ArrayList<Long>> threadMessageMap = new HashMap<>();
        if (threadCursor != null) {
            try {
                while (threadCursor.moveToNext()) {
                    // remove() leaves in recipientThreadMap only the recipients with no existing
                    // thread.
                    ArrayList<Long> threadMessageIdList = recipientThreadMap.remove(threadCursor.getString(1));
                    if (threadMessageIdList != null) {
                        threadMessageMap.put(threadCursor.getLong(0), threadMessageIdList);
                    }
                }
            } finally {
                threadCursor.close();
            }
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Creates one thread per remaining recipient string: type 2 when empty, 1 when it contains
        // a space, else 0. applyBatch results come back in operation order, so result index res
        // matches recipients.get(res). Any failure returns 0 before any message is moved.
        if (recipientThreadMap.size() > 0) {
            recipients.clear();
            recipients.addAll(recipientThreadMap.keySet());
            Uri threadsUri = MailContract.Thread.threadUri;
            for (String recipient : recipients) {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(threadsUri);
                builder.withValue("date", recipientThreadDateMap.get(recipient));
                builder.withValue("recipient_ids", recipient);
                builder.withValue("thread_type", Integer.valueOf(TextUtils.isEmpty(recipient) ? 2 : recipient.contains(" ") ? 1 : 0));
                ops.add(builder.build());
            }
            try {
                int res = 0;
                for (ContentProviderResult result : context.getContentResolver().applyBatch("decoremail", ops)) {
                    threadMessageMap.put(Long.valueOf(ContentUris.parseId(result.uri)), recipientThreadMap.get(recipients.get(res)));
                    res++;
                }
                ops.clear();
            } catch (RemoteException e) {
                Log.e("MessageUtil", "Exception happens when moving spam message. Fail to create normal thread.", e);
                return 0;
            } catch (OperationApplicationException e2) {
                Log.e("MessageUtil", "Exception happens when moving spam message. Fail to create normal thread.", e2);
                return 0;
            }
        }
        if (threadMessageMap.size() > 0) {
            affectedRows = 0;
            int regularUriFinishedCount = 0;
            // Every thread's updates but the last use skip_refresh_all=true; HashMap order decides
            // which thread is last.
            Uri batchUri = MailContract.Message2.allMessageUri.buildUpon().appendQueryParameter("skip_refresh_all", "true").build();
            for (Long longValue : threadMessageMap.keySet()) {
                long threadId = longValue.longValue();
                regularUriFinishedCount++;
                // Only the last thread's updates go through the uri that refreshes everything.
                if (regularUriFinishedCount == threadMessageMap.size()) {
                    batchUri = MailContract.Message2.allMessageUri;
                }
                ArrayList<Long> threadMessageIdList2 = threadMessageMap.get(Long.valueOf(threadId));
                // The count is taken before the chunk loop empties the list.
                affectedRows += threadMessageIdList2.size();
                while (!isListEmpty(threadMessageIdList2)) {
                    String where2 = buildIdInClause(threadMessageIdList2);
                    ContentProviderOperation.Builder builder2 = ContentProviderOperation.newUpdate(batchUri);
                    builder2.withValue("threadId", Long.valueOf(threadId));
                    builder2.withValue("folderId", Long.valueOf(destFolderId));
                    builder2.withSelection(where2, null);
                    ops.add(builder2.build());
                }
            }
        } else {
            affectedRows = 0;
        }
        if (ops.size() <= 0) {
            return affectedRows;
        }
        try {
            context.getContentResolver().applyBatch("decoremail", ops);
            return affectedRows;
        } catch (RemoteException e3) {
            Log.e("MessageUtil", "Exception happens when moving spam message.", e3);
            return 0;
        } catch (OperationApplicationException e4) {
            Log.e("MessageUtil", "Exception happens when moving spam message.", e4);
            return 0;
        }
    }

    public static boolean isSpecialLayoutDevice() {
        return isModel402HW() || isModelSMT231Or403SC();
    }


    /**
     * Deletes only a file: uri under the camera scrap folder whose name ends in .temp.mp4 or
     * .temp.jpg, compared in lower case.
     */
    public static void deleteCameraTempFile(Attachment attachment) {
        LogUtil.traceIn("MessageUtil", "deleteCameraTempFileIfNeeded");
        if (attachment != null && attachment.uri2 != null && !TextUtils.isEmpty(attachment.uri2.getPath()) && "file".equalsIgnoreCase(attachment.uri2.getScheme())) {
            String fileName = attachment.uri2.getPath().toLowerCase();
            String cameraScrapFolderPath = DecoreMailApp.getCameraScrapFolderPath().toLowerCase();
            if (fileName.startsWith(cameraScrapFolderPath)) {
                if (fileName.endsWith(".temp.mp4") || fileName.endsWith(".temp.jpg")) {
                    File temp = new File(attachment.uri2.getPath());
                    temp.delete();
                }
            }
        }
        LogUtil.traceOut("MessageUtil", "deleteCameraTempFileIfNeeded");
    }

    /**
     * 0 for a null context or missing package. On API 28 and later, or the P preview codename, the
     * long version code is narrowed to int, keeping its low 32 bits.
     */
    public static int getAppVersionCode(Context context) {
        if (context == null) {
            return 0;
        }

        int versionCode = 0;
        try {
            String packId = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packId, 0);
            if (isAndroidPOrLater() || "P".equals(android.os.Build.VERSION.CODENAME)) {
                versionCode = (int) (info.getLongVersionCode() & 0xFFFFFFFF);
            } else {
                versionCode = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static boolean isDm015kModel() {
        return android.os.Build.MODEL.contains("DM015K");
    }

    public static boolean isShModel() {
        return android.os.Build.MODEL.contains("SH");
    }

    /**
     * SMS contacts get message_type 1, others 2; action_type 4 with the address as toRecipient.
     */
    public static void openComposeWithMessage(Context context, ContactCache cache) {
        if (cache == null) {
            return;
        }
        if (cache.getAddress() == null) {
            return;
        }

        Intent intent = new Intent(context, ComposeActivity.class);
        intent.putExtra("message_type", cache.isSms() ? 1 : 2);
        intent.putExtra("action_type", 4);
        intent.putExtra("toRecipient", cache.getAddress());
        context.startActivity(intent);
    }

    public static void openAddContact(Context context, ContactCache cache) {
        startInsertContact(context, cache, false, 0);
    }

    /**
     * Applies IME_ACTION_DONE only on screens 400dp high or less.
     */
    public static void setImeActionForShortScreen(EditText editText) {
        setImeOptionsIfShort(editText, EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Deletes the character unit before the cursor: a 4-char or 2-char pictogram key first, then a
     * surrogate pair, else one char. A cursor at 0 or past the end does nothing. Example: in
     * "abXY" with XY a 2-char key and the cursor at 4, "abXY" is not a key but "XY" is, so chars 2
     * to 4 go.
     */
    public static void deleteEmojiBeforeCursor(Editable editable, int cursorPosition) {
        if (cursorPosition <= 0 || cursorPosition > editable.length()) {
            return;
        }
        if (cursorPosition >= 4) {
            String text = editable.toString();
            String target = text.substring(cursorPosition - 4, cursorPosition);
            String phoneEmoji = target;
            if (PictogramManager.emojiIconIds.containsKey(phoneEmoji)) {
                editable.delete(cursorPosition - 4, cursorPosition);
                return;
            }
        }

        if (cursorPosition >= 2) {
            String text = editable.toString();
            String target = text.substring(cursorPosition - 2, cursorPosition);
            if (PictogramManager.emojiIconIds.containsKey(target)) {
                editable.delete(cursorPosition - 2, cursorPosition);
                return;
            }
            if (isSurrogatePair(editable.toString().charAt(cursorPosition - 2), editable.toString().charAt(cursorPosition - 1))) {
                editable.delete(cursorPosition - 2, cursorPosition);
                return;
            }
        }
        editable.delete(cursorPosition - 1, cursorPosition);
    }

    /**
     * Returns 0 on API 24 and later when the configured width is known and under 320dp; otherwise
     * dp unchanged.
     */
    public static int zeroIfSmallScreen(Context context, int dp) {
        int screenWidth = context.getResources().getConfiguration().screenWidthDp;
        if (MessageUtil.isNougatOrLater() && screenWidth != Configuration.SCREEN_WIDTH_DP_UNDEFINED && screenWidth < 320) {
            return 0;
        } else {
            return dp;
        }
    }

    /**
     * Lower-cases the address before comparing, so mixed-case domains still match.
     */
    private static boolean endsWithCarrierDomain(String userAddress) {
        if (TextUtils.isEmpty(userAddress)) {
            return false;
        }
        userAddress = userAddress.toLowerCase();
        for (String domain : CARRIER_DOMAINS) {
            if (userAddress.endsWith(domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only SIM_STATE_ABSENT counts; unknown, locked or not-ready states return false.
     */
    public static boolean isSimAbsent(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tm.getSimState();
        if (simState == TelephonyManager.SIM_STATE_ABSENT) {
            return true;
        }
        return false;
    }

    /**
     * Applies the given image size plus the view's padding to the ImageView and sets the drawable.
     *
     * @param imageView ImageView to apply the size to
     * @param drawable  drawable to show
     * @param dstHeight height of the image
     * @param dstWidth  width of the image
     */
    public static void applyImageSize(ImageView imageView, Drawable drawable, int dstHeight, int dstWidth) {
        // A size of -1 or less, or a null view or drawable, does nothing; 0 is accepted.
        if (imageView == null || drawable == null || dstHeight <= -1 || dstWidth <= -1) {
            return;
        }

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = dstHeight + imageView.getPaddingBottom() + imageView.getPaddingTop();
        params.width = dstWidth + imageView.getPaddingLeft() + imageView.getPaddingRight();

        imageView.setLayoutParams(params);
        imageView.setImageDrawable(drawable);
    }

    /**
     * Reads path, display name, size and MIME type from the first row when those columns exist,
     * using a mimetype column when MIME_TYPE is missing; null when there is no row or on error.
     */
    private static FileInfo queryMediaInfo(Context context, Uri uri) {
        FileInfo fileInfo = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    fileInfo = new FileInfo();

                    int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (idx >= 0) {
                        fileInfo.setFilePath(cursor.getString(idx));
                    }

                    idx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    if (idx >= 0) {
                        fileInfo.setDisplayName(cursor.getString(idx));
                    }

                    idx = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                    if (idx >= 0) {
                        fileInfo.setSize(cursor.getLong(idx));
                    }

                    idx = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                    if (idx < 0) {
                        idx = cursor.getColumnIndex("mimetype");
                    }
                    if (idx >= 0) {
                        fileInfo.setMimeType(cursor.getString(idx));
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("MessageUtil", "Exception caught while get real MediaInfo", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fileInfo;
    }

    /**
     * True for an address beginning with a fixed text prefix, or ending in a CARRIER_DOMAINS
     * entry.
     */
    public static boolean isDisneyAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }

        if (address.startsWith("ディズニー・モバイル")) {
            return true;
        }
        return MessageUtil.endsWithCarrierDomain(address);
    }

    /**
     * Compares getDefaultHomePackage with a fixed package name; no default home gives false.
     */
    public static boolean isKantanpkInstalled(final Context context) {
        return "jp.norvemex.mb.kantanpk".equals(getDefaultHomePackage(context));
    }

    /**
     * Sets drawable bounds for a pictogram or image shown in a text view. Without a view the
     * bitmap's own size is used. With inline width info setInlineImageBounds decides. Otherwise
     * images no wider than half the shorter screen side are doubled when canSendMessage allows, or
     * quadrupled for bordered GIF-sized pictograms on large screens, then shrunk to the text
     * width, less 2 for a border, keeping the ratio.
     */
    public static void setDrawableBounds(Drawable drawable, TextView view, int borderWidth, boolean inline_mode, boolean hasBorder, boolean clipboardMode, boolean isSender, String address, InlineImageWidthInfo imageInfo) {
        if (view == null) {
            int dw = drawable.getIntrinsicWidth();
            int dh = drawable.getIntrinsicHeight();
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) drawable;
                dw = bd.getBitmap().getWidth();
                dh = bd.getBitmap().getHeight();
            }
            drawable.setBounds(0, 0, dw, dh);
            return;
        }

        if (imageInfo != null && -1 != imageInfo.getType()) {
            setInlineImageBounds(view.getContext(), drawable, view, imageInfo, clipboardMode);
            return;
        }

        int screenWidth = Math.min(view.getContext().getResources().getDisplayMetrics().widthPixels,
                view.getContext().getResources().getDisplayMetrics().heightPixels);

        // threshold under which the image is enlarged
        int contentWidth = screenWidth / 2;

        // 画像の大きさが画面のリサイズが必要か判定するための横幅
        int desc_width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();

        // 横幅が取得できない場合は再計算する
        if (clipboardMode || desc_width <= 0) {
            desc_width = borderWidth > 0 ? borderWidth : screenWidth - view.getPaddingLeft() - view.getPaddingRight();
        }

        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            dw = bd.getBitmap().getWidth();
            dh = bd.getBitmap().getHeight();
        }

        // 絵文字が画面コンテンツ幅の半分以下の横幅の場合は、2倍に調整する
        if (MessageUtil.canSendMessage(view.getContext(), inline_mode, isSender, address) && dw <= contentWidth) {
            if (hasBorder && DecoreMailApp.largeScreen) {
                if (dw == PictogramManager.gifDimension && dh == PictogramManager.gifDimension) {
                    dw *= 4;
                    dh *= 4;
                } else {
                    dw *= 2;
                    dh *= 2;
                }
            } else {
                dw *= 2;
                dh *= 2;
            }
        }

        // 表示サイズが描画可能エリア内に収まらない場合はレイアウト幅幅に合わせてリサイズする
        int width = desc_width;
        if (hasBorder) { // ボーダー分の描画余裕を持たせる
            width -= 2;
        }
        // Example: width 998 with a 1200x600 image gives 998 by 600 * 998 / 1200 = 499. An image
        // exactly as wide as the space also goes through this scaling branch.
        if (dw < width) {
            drawable.setBounds(0, 0, dw, dh);
        } else {
            int proportion = dh * width / dw;
            drawable.setBounds(0, 0, width, proportion > 0 ? proportion : 1);
        }
    }

    /**
     * Adds email or phone extras by address type, targets the fixed home package's add screen when
     * that package is default home and its activity resolves, and starts it either for a result
     * from an Activity or in a new task.
     */
    private static void startInsertContact(Context context, ContactCache cache, boolean forResult, int requestCode) {
        if (cache == null || cache.getAddress() == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType("vnd.android.cursor.item/contact");
        String address = cache.getAddress();
        if (isKantanpkInstalled(context)) {
            ComponentName name = new ComponentName("jp.norvemex.mb.kantanpk",
                    "jp.norvemex.mb.kantanpk.activity.phone.PhoneBookAddActivity");
            if (isActivityAvailable(context, name)) {
                intent.setComponent(name);
            }
        }
        if (AddressUtil.isEmailAddress(address)) {
            intent.putExtra("email", address);
        } else {
            intent.putExtra("phone", address);
            intent.putExtra("phone_type", 2);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        if (forResult) {
            IntentUtil.startActivityForResultSafely((Activity) context, intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            IntentUtil.startActivitySafely(context, intent);
        }
    }

    /**
     * True in simple mode or when the fixed home package is default home.
     */
    public static boolean isPhoneAppAvailable(final Context context) {
        boolean simpleMode_flag = new ProfileSettingManager(context).isSimpleMode();
        boolean kantanpk_flag = MessageUtil.isKantanpkInstalled(context);
        return simpleMode_flag || kantanpk_flag;
    }

    /**
     * Changes imeOptions only when the configured height is known and at most 400dp.
     */
    public static void setImeOptionsIfShort(EditText editText, int imeOptions) {
        int screenHeight = editText.getResources().getConfiguration().screenHeightDp;
        if (screenHeight != Configuration.SCREEN_HEIGHT_DP_UNDEFINED && screenHeight <= 400) {
            editText.setImeOptions(imeOptions);
        }
    }

    /** Returns the MIME type of the uri, or the given default when it cannot be resolved. */
    public static String getMimeType(Context context, Uri uri, String defaultType) {
        String mimeType = defaultType;
        try {
            String type = context.getContentResolver().getType(uri);
            if (type != null) {
                mimeType = type;
            } else {
                // With no direct type, the first stream type the provider offers for any type is
                // used.
                String[] streamTypes = context.getContentResolver().getStreamTypes(uri, "*/*");
                if (streamTypes != null && streamTypes.length > 0 && streamTypes[0] != null) {
                    mimeType = streamTypes[0];
                }
            }
        } catch (Exception e) {
            // keep the default type
        }
        return mimeType;
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Scales the drawable to a share of the content width, keeping its height ratio: type 0 takes
     * a percentage, at least 1 px and at most the width; type 1 takes pixels capped at the width;
     * other types keep the natural width. Example: content 600 and 50% on a 400x200 bitmap gives
     * 300x150. clipboard_mode is passed as computeTextWidth's hasAttach.
     */
    public static void setInlineImageBounds(Context context, Drawable drawable, TextView view, InlineImageWidthInfo imageInfo, boolean clipboard_mode) {
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            dw = bd.getBitmap().getWidth();
            dh = bd.getBitmap().getHeight();
        }

        float dh_dw_ratio = (float) dh / (float) dw;
        int contentWidth = computeTextWidth(context, view, clipboard_mode);

        // type 0: percentage of the content width, type 1: pixels
        if (0 == imageInfo.getType()) {
            dw = (int) (contentWidth * imageInfo.getPercent() / (float) 100);
            if (0 == dw) {
                dw = 1;
            }
            if (dw > contentWidth) {
                dw = contentWidth;
            }
        } else if (1 == imageInfo.getType()) {
            dw = Math.min(contentWidth, imageInfo.getPixels());
        }

        int dh2 = (int) (dw * dh_dw_ratio);
        drawable.setBounds(0, 0, dw, dh2 == 0 ? 1 : dh2);
    }

    /**
     * Linkifies with no task.
     */
    public static void linkify(Object view) {
        linkifyWithTask(view, null);
    }

    /**
     * action_type 3 for an invitation, else 0; the contact uri becomes the intent data.
     */
    public static void openComposeWithUri(final Context context, final Uri contact_uri, final int messageType, boolean isInvite) {
        Intent intent = new Intent(context, ComposeActivity.class);
        intent.putExtra("message_type", messageType);
        intent.putExtra("action_type", isInvite ? 3 : 0);
        intent.setData(contact_uri);
        context.startActivity(intent);
    }

    public static String getRingtoneName(Context context, String ringtoneUri) {
        /* テキストメッセージのリングトーン名称を取得する */
        String ringtoneName = "";
        Cursor cursor = null;

        if (TextUtils.isEmpty(ringtoneUri)) {
            ringtoneName = context.getString(R.string.ringtone_none);
        } else {
            final String defaultUri = new ProfileSettingManager(context).getNotificationSoundUri();

            if (ringtoneUri.equals(defaultUri)) {
                ringtoneName = context.getString(R.string.ringtone_default);
            } else {
                try {
                    cursor = context.getContentResolver()
                            .query(Uri.parse(ringtoneUri), new String[] {"title"}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        ringtoneName = cursor.getString(cursor.getColumnIndex("title"));
                    } else {
                        ringtoneName = ringtoneUri;
                        Log.d("MessageUtil", "can't found ringtone display name");
                    }
                } catch (SQLiteException e) {
                    ringtoneName = ringtoneUri;
                    Log.d("MessageUtil", "can't found ringtone display name");
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return ringtoneName;

    }

    /**
     * True when any rule isEquivalent to rule; ruleList must not be null.
     */
    public static boolean containsMatch(RuleItem rule, ArrayList<RuleItem> ruleList) {
        for (RuleItem _rule : ruleList) {
            if (rule.isEquivalent(_rule)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the package name with Telephony.Sms.getDefaultSmsPackage, which may return null.
     */
    public static boolean isDefaultSmsApp(final Context context) {
        String _defaultApp = Telephony.Sms.getDefaultSmsPackage(context);
        if (context.getPackageName().equals(_defaultApp) == false) {
            return false;
        }
        return true;
    }

    /** Marks the message as newly arrived when its folder type is 1. */
    public static void updateReadFlag(Context context, MessageDbWrapper refToMessage) {
        long folder_id = refToMessage.folderId;
        if (FolderCache.getFolderType(context, folder_id) == 1) {
            refToMessage.flagNewArrived = true;
        }
    }

    /**
     * Links URLs, then email addresses, then phone numbers in one TextView or SpannableString, in
     * that order, so each pass can skip text an earlier pass already linked. ranges collects the
     * URL and email matches; the email and phone filters reject a match whose start or end falls
     * inside any of them, both ends inclusive.
     */
    public static void linkifyWithTask(Object view, AsyncTask<?, ?, ?> task) {
        final Vector<int[]> ranges = new Vector<int[]>();
        TextView textView = null;
        SpannableString spannable = null;
        if (view instanceof TextView) {
            textView = (TextView) view;
        } else if (view instanceof SpannableString) {
            spannable = (SpannableString) view;
        } else {
            Log.e("MessageUtil",
                "The parameter of andLinks() must be TextView or SpannableString!");
        }

        // Http urls
        LinkUtil.MatchFilter matchFilter = new LinkUtil.MatchFilter() {
            @Override
            public final boolean matches(CharSequence s, int start, int end) {
                // A URL directly after '@' is rejected, leaving that text for the email pass.
                if (start == 0) {
                    ranges.add(new int[] {
                        start, end
                    });
                    return true;
                } else {
                    if (s.charAt(start - 1) == '@') {
                        return false;
                    } else {
                        ranges.add(new int[] {
                            start, end
                        });
                        return true;
                    }
                }
            }
        };
        if (textView != null) {
            LinkUtil.linkifyView(textView, URL_PATTERN, "", matchFilter, URL_TRANSFORMER, task);
        } else {
            LinkUtil.linkify(spannable, URL_PATTERN, "", matchFilter, URL_TRANSFORMER, task);
        }

        //mail addresses
        matchFilter = new LinkUtil.MatchFilter() {
            @Override
            public final boolean matches(CharSequence s, int start, int end) {
                for (int[] range : ranges) {
                    // Either end of the candidate touching a recorded range is enough to reject
                    // it.
                    if ((range[0] <= start) && (start <= range[1])) {
                        return false;
                    }
                    if ((range[0] <= end) && (end <= range[1])) {
                        return false;
                    }
                }
                ranges.add(new int[] {
                    start, end
                });
                return true;
            }
        };
        if (textView != null) {
            LinkUtil.linkifyView(textView, Patterns.EMAIL_ADDRESS, "mailto:", matchFilter, null, task);
        } else {
            LinkUtil.linkify(spannable, Patterns.EMAIL_ADDRESS, "mailto:", matchFilter, null, task);
        }

        //tel phone numbers
        matchFilter = new LinkUtil.MatchFilter() {
            @Override
            public final boolean matches(CharSequence s, int start, int end) {
                for (int[] range : ranges) {
                    if ((range[0] <= start) && (start <= range[1])) {
                        return false;
                    }
                    if ((range[0] <= end) && (end <= range[1])) {
                        return false;
                    }
                }
                // A match already starting with tel: is accepted. Otherwise it needs 10 to 24
                // digits: 03-1234-5678 has 10 and is linked, 123-4567 has 7 and is not. Phone
                // matches are not added to ranges.
                String matched = s.subSequence(start, end).toString();
                if (matched.startsWith("tel:")) {
                    return true;
                }

                int numberCount = 0;
                for (; start < end; start++) {
                    if ('0' <= s.charAt(start) && s.charAt(start) <= '9') {
                        numberCount++;
                    }
                }
                return 10 <= numberCount && numberCount <= 24;
            }
        };
        if (textView != null) {
            LinkUtil.linkifyView(textView, PHONE_PATTERN, "tel:", matchFilter, null, task);
        } else {
            LinkUtil.linkify(spannable, PHONE_PATTERN, "tel:", matchFilter, null, task);
        }
    }

    /**
     * URL-encodes with the default charset, writes spaces as %20 and keeps ~ literal, then
     * truncates to 200 chars keeping the extension; "my file~.jpg" becomes "my%20file~.jpg". Empty
     * input or an encoding failure gives "".
     */
    public static String encodeFileName(String fileName) {
        try {
            if (!TextUtils.isEmpty(fileName)) {
                String encodeName = URLEncoder.encode(fileName, Charset.defaultCharset().name());
                encodeName = encodeName.replace("+", "%20");
                encodeName = encodeName.replace("%7E", "~");
                return truncateFileName(encodeName, 200);
            }
        } catch (UnsupportedEncodingException e) {
            MailLog.logErrorWithThrowable("MessageUtil", "Got UnsupportedEncodingException when encode file name with URL Encoding", e);
        }
        return "";
    }

    /** @return Return the portrait mode display width. */
    public static int getMinScreenDimension(Context context) {
        // Smaller of getScreenWidth and getScreenHeight, so it is the same in either orientation.
        int screenWidth = getScreenWidth(context);
        int screenHeight = getScreenHeight(context);
        return Math.min(screenWidth, screenHeight);
    }

    /**
     * Non-phone addresses match case-insensitively and exactly, answered by the row count. A phone
     * number is matched with LIKE on % plus its last ten digits, and then a row only counts when
     * AddressUtil.isFullNumber accepts its column 2 address.
     */
    public static boolean isInGroup(Context context, String address, long groupId) {
        String where = "group_id=" + groupId + " and address = ? collate nocase";
        String[] whereArgs = new String[] {
                address,
        };

        String lastTenDigits = null;
        if (AddressUtil.isPhoneNumber(address)) {
            // 最終10桁を比較するクエリにする
            lastTenDigits = AddressUtil.lastTenDigits(address);
            if (lastTenDigits != null) {
                where = "group_id=" + groupId + " and address LIKE ?";
                whereArgs = new String[] {
                        "%" + lastTenDigits,
                };
            }
        }

        Cursor cursor = context.getContentResolver().query(
                MailContract.GroupAddressMap.contentUri, MemberListAdapter.projection,
                where, whereArgs, null);
        if (cursor != null) {
            try {
                if (lastTenDigits != null) {
                    while (cursor.moveToNext()) {
                        String addr = cursor.getString(2);
                        if (AddressUtil.isFullNumber(addr)) {
                            return true;
                        }
                    }
                } else {
                    return cursor.getCount() > 0;
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    public static boolean hasPendingNotification(final Context context) {
        OperatorManager op = OperatorManager.getInstance(context);
        // True when OperatorManager reports either of its two operator checks.
        if (op.isDefaultOperator() || op.isDisney()) {
            return true;
        }
        return false;
    }

    public static void setHasNewMail(Context context, boolean hasNewMail) {
        // Preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("has_new_mail", hasNewMail);
        // commit() writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Trims the address and adds it only when non-empty and not already present per
     * indexOfAddress; returns whether it was added. A null list adds nothing.
     */
    public static boolean addUniqueAddress(ArrayList<String> duplicatedList, String targetAddress) {
        if (targetAddress != null) {
            targetAddress = targetAddress.trim();
        }

        if (!TextUtils.isEmpty(targetAddress) && isNotInList(duplicatedList, targetAddress)) {
            duplicatedList.add(targetAddress);
            return true;
        }
        return false;
    }

    /**
     * Requests the mail service to start the thread to delete the mails on the server.
     * @param context A context.
     */
    public static void requestDeleteServerMails(final Context context) {
        // Same ServiceStarter path as deleteServerMails, with the END_DELETE_SERVER_MAILS action
        // and no uids.
        final Intent intent = new Intent(context, MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.END_DELETE_SERVER_MAILS");
        ServiceStarter.startService2(context, intent);
    }

    /** 送受信中のアニメーションを読み込みます（OOM時はnullが返ります） */
    public static Drawable loadProgressDrawable(Context context, boolean isSending, boolean forceReload) {
        // Load drawable of animation.
        Drawable animated = null;
        // The animation is tried first; on OutOfMemoryError or a null result the still image is
        // tried, and null comes back if both fail. forceReload is passed through to
        // ResourceManager.
        try {
            String key = isSending ? "sending_animation" : "receiving_animation";
            animated = ResourceManager.getDrawable(key, forceReload);
        } catch (OutOfMemoryError error) {
            Log.e("MessageUtil", "OOM happens.", error);
            // GCを誘発する
            System.gc();
        }
        // Load drawable of image.
        if (animated == null) {
            try {
                String key = isSending ? "sending_image" : "receiving_image";
                animated = ResourceManager.getDrawable(key, forceReload);
            } catch (OutOfMemoryError error) {
                Log.e("MessageUtil", "OOM happens.", error);
                System.gc();
            }
        }
        return animated;
    }
}
