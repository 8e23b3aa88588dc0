package util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Pattern;

import app.mail.compose.ContactCache;
import app.mail.compose.FileInfo;
import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import app.rule.RuleItem;
import gif.GifDecoder;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.html.style.InlineImageWidthInfo;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.transaction.MailService;
import jp.norvemex.mb.mail.ui.ComposeActivity;
import jp.norvemex.mb.mail.ui.MemberListAdapter;
import jp.norvemex.mb.mail.ui.PictogramManager;

// Text-handling and attachment helpers: emoji deletion, contact and compose intents, image sizing,
// ringtone and MIME lookups, and linkifying. Members used here and declared in other parts of this class:
//   private static int computeTextWidth(Context context, TextView view, boolean clipboardMode)
//   public static boolean canSendMessage(Context context, boolean inline, boolean sending, String address)
//   public static boolean isNougatOrLater()
//   public static boolean isAndroidPOrLater()
//   public static boolean isSurrogatePair(char high, char low)
//   public static boolean isNotInList(ArrayList<String> list, String address)
//   public static boolean isActivityAvailable(Context context, ComponentName name)
//   private static String truncateFileName(String fileName, int maxLength)
//   public static int getScreenHeight(Context context)
//   public static int getScreenWidth(Context context)
//   public static String getDefaultHomePackage(Context context)
//   public static boolean hasValidPhoneNumber(String address)
public class TextFormatter {

    public static final String[] carrierDomains = {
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

    public static final String[] carrierMccCodes = {
        "311940",
        "311490",
        "311870",
        "310120",
        "310000"
    };

    private static LruCache<String, GifDecoder> decoderCache;
    private static final Pattern webUrlPattern;
    private static final Pattern phonePattern;
    private static final LinkUtil.MatchTransformer httpSchemeAdder;
    private static String[] stringValues;

    public static void deleteCameraTempFile(Attachment attachment) {
        LogUtil.traceIn("MessageUtil", "deleteCameraTempFileIfNeeded");
        // Only file-scheme URIs inside the camera scrap folder whose names end in .temp.mp4 or
        // .temp.jpg are removed. The path comparison ignores case, and the delete result is
        // ignored.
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

    public static int getAppVersionCode(Context context) {
        // Returns 0 for a null context or an unknown package.
        if (context == null) {
            return 0;
        }

        int versionCode = 0;
        try {
            String packId = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packId, 0);
            if (isAndroidPOrLater() || "P".equals(android.os.Build.VERSION.CODENAME)) {
                // The mask does not narrow anything, because 0xFFFFFFFF is the int -1 and widens
                // to the long -1L. Only the int cast narrows: it keeps the low 32 bits, which hold
                // versionCode, and drops versionCodeMajor from the high bits. The codename check
                // also covers the P preview build.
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

    public static void openComposeWithMessage(Context context, ContactCache cache) {
        if (cache == null) {
            return;
        }
        if (cache.getAddress() == null) {
            return;
        }

        Intent intent = new Intent(context, ComposeActivity.class);
        // The message type is 1 for SMS and 2 otherwise; the address goes in as the sole To
        // recipient.
        intent.putExtra("message_type", cache.isSms() ? 1 : 2);
        intent.putExtra("action_type", 4);
        intent.putExtra("toRecipient", cache.getAddress());
        context.startActivity(intent);
    }

    public static void openAddContact(Context context, ContactCache cache) {
        startInsertContact(context, cache, false, 0);
    }

    public static void setImeActionForShortScreen(EditText editText) {
        setImeOptionsIfShort(editText, EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Tries the widest unit first: a 4-char run, then a 2-char pictogram key, then a surrogate
     * pair, and only then a single char. Checking the narrow case first would split a multi-char
     * unit. Nothing happens unless 1 <= cursorPosition <= length.
     */
    public static void deleteEmojiBeforeCursor(Editable editable, int cursorPosition) {
        if (cursorPosition <= 0 || cursorPosition > editable.length()) {
            return;
        }
        if (cursorPosition >= 4) {
            String text = editable.toString();
            String target = text.substring(cursorPosition - 4, cursorPosition);
            String phoneEmoji = target;
            if (hasValidPhoneNumber(phoneEmoji)) {
                editable.delete(cursorPosition - 4, cursorPosition);
                return;
            }
        }

        if (cursorPosition >= 2) {
            String text = editable.toString();
            String target = text.substring(cursorPosition - 2, cursorPosition);
            if (PictogramManager.pictogramMap.containsKey(target)) {
                editable.delete(cursorPosition - 2, cursorPosition);
                return;
            }
            // Deleting only the low half of a surrogate pair would leave an unpaired high
            // surrogate before the cursor. For example, with cursor 5 and a pair at 3..4, this
            // deletes 3..5.
            if (isSurrogatePair(editable.toString().charAt(cursorPosition - 2), editable.toString().charAt(cursorPosition - 1))) {
                editable.delete(cursorPosition - 2, cursorPosition);
                return;
            }
        }
        editable.delete(cursorPosition - 1, cursorPosition);
    }

    public static int zeroIfSmallScreen(Context context, int dp) {
        int screenWidth = context.getResources().getConfiguration().screenWidthDp;
        // Returns 0 only on Nougat or later when the width is known and below 320dp. An undefined
        // width keeps dp.
        if (TextFormatter.isNougatOrLater() && screenWidth != Configuration.SCREEN_WIDTH_DP_UNDEFINED && screenWidth < 320) {
            return 0;
        } else {
            return dp;
        }
    }

    private static boolean endsWithCarrierDomain(String userAddress) {
        if (TextUtils.isEmpty(userAddress)) {
            return false;
        }
        userAddress = userAddress.toLowerCase();
        for (String domain : carrierDomains) {
            if (userAddress.endsWith(domain)) {
                return true;
            }
        }
        return false;
    }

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
        // Zero sizes are accepted; only negative ones return early. The padding is added on top,
        // so a 100x50 image with 8px padding on every side gets a 116px height and a 66px width.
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
     * Returns null when the query yields no row or throws; any exception is logged and swallowed.
     * Columns the provider does not report stay unset. The mime type falls back to a "mimetype"
     * column.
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

    public static boolean isDisneyAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }

        // The display-name prefix is checked before the domain suffixes, which are compared in
        // lower case.
        if (address.startsWith("ディズニー・モバイル")) {
            return true;
        }
        return TextFormatter.endsWithCarrierDomain(address);
    }

    public static boolean isKantanpkInstalled(final Context context) {
        return "jp.norvemex.mb.kantanpk".equals(getDefaultHomePackage(context));
    }

    /**
     * With no view, the drawable gets its natural pixel size. For a BitmapDrawable, the bitmap's
     * own size is used rather than the density-scaled intrinsic size.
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

        // An imageInfo type of -1 means no inline width rule, so the image falls through to the
        // pictogram scaling below.
        if (imageInfo != null && -1 != imageInfo.getType()) {
            setInlineImageBounds(view.getContext(), drawable, view, imageInfo, clipboardMode);
            return;
        }

        // Using the shorter display side keeps the result the same in portrait and landscape.
        int screenWidth = Math.min(view.getContext().getResources().getDisplayMetrics().widthPixels,
                view.getContext().getResources().getDisplayMetrics().heightPixels);

        // threshold under which the image is enlarged
        int contentWidth = screenWidth / 2;

        // 画像の大きさが画面のリサイズが必要か判定するための横幅
        int desc_width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();

        // 横幅が取得できない場合は再計算する
        if (clipboardMode || desc_width <= 0) {
            // In clipboard mode, or before layout gives a width, this uses borderWidth when it is
            // positive, otherwise the screen side minus the horizontal padding.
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
        if (TextFormatter.canSendMessage(view.getContext(), inline_mode, isSender, address) && dw <= contentWidth) {
            // Images no wider than half that side are enlarged. A pictogram-sized image with a
            // border on a large screen grows 4x; every other case grows 2x.
            if (hasBorder && DecoreMailApp.largeScreen) {
                if (dw == PictogramManager.pictogramSize && dh == PictogramManager.pictogramSize) {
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
            // Leaves two pixels of the available width free for the border.
            width -= 2;
        }
        if (dw < width) {
            drawable.setBounds(0, 0, dw, dh);
        } else {
            // Wide images are fitted to the width with the aspect kept. For example, 800x600 into
            // width 398 gives a height of 600*398/800 = 298. Multiplying before dividing keeps
            // precision, and the height is clamped to at least 1.
            int proportion = dh * width / dw;
            drawable.setBounds(0, 0, width, proportion > 0 ? proportion : 1);
        }
    }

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
            // The custom phone-book screen is targeted only when it resolves. Otherwise the
            // generic insert-or-edit intent is sent as it is.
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
        // The forResult path casts context to Activity, so it must be called with one.
        // FLAG_ACTIVITY_NEW_TASK is added only on the plain path. A result request launched into a
        // new task returns a cancel at once, while a start from a non-Activity context needs the
        // flag.
        if (forResult) {
            ActivityStarter.startActivityForResult((Activity) context, intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityStarter.startActivity(context, intent);
        }
    }

    public static boolean isPhoneAppAvailable(final Context context) {
        boolean simpleMode_flag = new ProfileSettingManager(context).isSimpleMode();
        boolean kantanpk_flag = TextFormatter.isKantanpkInstalled(context);
        // True when either simple mode is on or the kantanpk home is the default.
        return simpleMode_flag || kantanpk_flag;
    }

    public static void setImeOptionsIfShort(EditText editText, int imeOptions) {
        int screenHeight = editText.getResources().getConfiguration().screenHeightDp;
        // Applies the options only when the screen height is known and at most 400dp.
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
                // When the provider reports no type, the first stream type is used. Any exception
                // keeps defaultType.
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

    public static void setInlineImageBounds(Context context, Drawable drawable, TextView view, InlineImageWidthInfo imageInfo, boolean clipboard_mode) {
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            dw = bd.getBitmap().getWidth();
            dh = bd.getBitmap().getHeight();
        }

        // The ratio must be taken from the original size, because dw is overwritten below. For
        // example, a 200x100 image at 50% of a 600px content width becomes 300x150.
        float dh_dw_ratio = (float) dh / (float) dw;
        int contentWidth = computeTextWidth(context, view, clipboard_mode);

        // type 0: percentage of the content width, type 1: pixels
        if (0 == imageInfo.getType()) {
            dw = (int) (contentWidth * imageInfo.getPercent() / (float) 100);
            // Percent widths are clamped to the range 1..contentWidth, so 0% still shows one pixel
            // and percentages over 100 do not overflow the text.
            if (0 == dw) {
                dw = 1;
            }
            if (dw > contentWidth) {
                dw = contentWidth;
            }
        } else if (1 == imageInfo.getType()) {
            // Pixel widths are capped at the content width. Any other type keeps the natural
            // width.
            dw = Math.min(contentWidth, imageInfo.getPixels());
        }

        int dh2 = (int) (dw * dh_dw_ratio);
        // The height is at least 1, so a very flat image still gets a non-empty bound.
        drawable.setBounds(0, 0, dw, dh2 == 0 ? 1 : dh2);
    }

    public static void linkify(Object view) {
        linkifyWithTask(view, null);
    }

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

            // An empty URI shows the "none" label, and the profile's notification sound shows the
            // "default" label. Otherwise the provider's title is used, falling back to the raw URI
            // string when there is no row or an SQLiteException occurs.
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

    private static boolean containsMatch(RuleItem rule, ArrayList<RuleItem> ruleList) {
        for (RuleItem _rule : ruleList) {
            if (rule.isEquivalent(_rule)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDefaultSmsApp(final Context context) {
        String _defaultApp = Telephony.Sms.getDefaultSmsPackage(context);
        // Also false when no default SMS package is set.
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

    public static void linkifyWithTask(Object view, AsyncTask<?, ?, ?> task) {
        // The three passes run in order: URLs, then mail addresses, then phone numbers. They share
        // ranges, so a later pattern skips any match whose start or end falls inside an earlier
        // link's range. Both ends are inclusive, so a match that begins exactly where a URL ends
        // is also rejected.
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
                if (start == 0) {
                    ranges.add(new int[] {
                        start, end
                    });
                    return true;
                } else {
                    // A URL preceded by '@' is the domain of a mail address. Rejecting it here
                    // leaves the text for the mail pass, where it is linked as one mailto: link.
                    // The start == 0 branch above keeps this charAt in bounds.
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
            LinkUtil.linkifyView(textView, webUrlPattern, "", matchFilter, httpSchemeAdder, task);
        } else {
            LinkUtil.linkify(spannable, webUrlPattern, "", matchFilter, httpSchemeAdder, task);
        }

        //mail addresses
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
                ranges.add(new int[] {
                    start, end
                });
                return true;
            }
        };
        if (textView != null) {
            LinkUtil.linkifyView(textView, RegexUtil.emailPattern, "mailto:", matchFilter, null, task);
        } else {
            LinkUtil.linkify(spannable, RegexUtil.emailPattern, "mailto:", matchFilter, null, task);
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
                String matched = s.subSequence(start, end).toString();
                // A literal "tel:" match is linked whatever its digit count. Any other match needs
                // 10 to 24 ASCII digits; separators are not counted. For example, "03-1234-5678"
                // has 10 digits and is linked, while "1234-5678" is not.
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
            LinkUtil.linkifyView(textView, phonePattern, "tel:", matchFilter, null, task);
        } else {
            LinkUtil.linkify(spannable, phonePattern, "tel:", matchFilter, null, task);
        }
    }

    /**
     * URLEncoder writes a space as '+' and '~' as %7E. Both are rewritten here, so "a b~.txt"
     * becomes "a%20b~.txt". The encoded name is then cut to 200 characters. A null or empty name
     * gives "".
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
        int screenWidth = getScreenWidth(context);
        int screenHeight = getScreenHeight(context);
        return Math.min(screenWidth, screenHeight);
    }

    public static boolean isInGroup(Context context, String address, long groupId) {
        String where = "group_id=" + groupId + " and address = ? collate nocase";
        String[] whereArgs = new String[] {
                address,
        };

        String lastTenDigits = null;
        // Phone numbers match by their last ten digits with a suffix LIKE, and each hit must then
        // pass isFullNumber. Other addresses need an exact, case-insensitive match.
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
                        // Column 2 is read by position, so this depends on the column order of
                        // MemberListAdapter.projection.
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
        if (op.isSoftBank() || op.isDisney()) {
            return true;
        }
        return false;
    }

    public static void setHasNewMail(Context context, boolean hasNewMail) {
        // Preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("has_new_mail", hasNewMail);
        // commit writes synchronously, so the flag is stored before this returns.
        editor.commit();
    }

    public static boolean addUniqueAddress(ArrayList<String> duplicatedList, String targetAddress) {
        if (targetAddress != null) {
            // The address is trimmed before the empty and duplicate checks, so " a@b " and "a@b"
            // count as the same. The method returns true only when the address is added.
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
        final Intent intent = new Intent(context, MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.END_DELETE_SERVER_MAILS");
        ServiceStarter.startService2(context, intent);
    }

    /** 送受信中のアニメーションを読み込みます（OOM時はnullが返ります） */
    public static Drawable loadProgressDrawable(Context context, boolean isSending, boolean forceReload) {
        // Load drawable of animation.
        Drawable animated = null;
        try {
            String key = isSending ? "sending_animation" : "receiving_animation";
            // The animation is tried first, then the still image if the result is null or memory
            // runs out. Both steps can fail, so callers must handle null.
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
