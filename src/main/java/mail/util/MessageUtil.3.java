package mail.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.database.ContentHelper;
import app.database.MessageAddress;
import app.device.SecretManager;
import limits.AttachmentSizeLimit;
import app.mail.compose.ContactCache;
import app.message.MessageUris;
import app.prefs.ProfileSettingManager;
import app.reservation.StorageStatusMonitor;
import app.resources2.ResourceManager;
import app.rule.RuleItem;
import app.rule.RuleManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.preference.ToggleListener;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.rule.RecipientRule;
import jp.norvemex.mb.mail.rule.SenderRule;
import jp.norvemex.mb.mail.transaction.MailService;
import jp.norvemex.mb.mail.ui.DeliveryReportActivity;
import jp.norvemex.mb.mail.ui.EmojiTextFilter;

public class MessageUtil {
    public static final String[] carrierMccCodes = { "311940", "311490", "311870", "310120", "310000" };
    private static final Pattern pattern;
    private static final Pattern addressPattern;
    private static final BackupFiles.ConstantHolder httpSchemeAdder;
    private static final char[] invalidFileNameChars;
    private static BitmapDrawable defaultDrawable;
    private static final ArrayList<String> excludedSenders;
    private static String cachedLabel;
    private static String allMessagesSelection;
    private static String[] allowedPackages;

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

    public static void applyToPreferences(PreferenceGroup parent, boolean enable) {
        // Walks nested groups depth-first so every ToggleListener at any level gets the same flag.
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
     * Only the type of the second folder is checked. For types 2 and 3 any two addresses match.
     * Otherwise a null address equals a null or empty one. Non-empty addresses match ignoring
     * case, or when both are phone numbers that dial the same number.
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
     * Duplicate URLs are dropped, and the first occurrences keep their order.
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

    public static int measureTextWidth(Context context, CharSequence text) {
        Button btn = new Button(context);
        // -2 is LayoutParams.WRAP_CONTENT, so the width follows the text.
        btn.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        btn.setText(text);
        btn.measure(-2, -2);
        return btn.getMeasuredWidth();
    }

    public static boolean isListEmpty(List<?> list) {
        if (list == null || list.size() <= 0) {
            return true;
        }
        return false;
    }

    public static boolean isMessageInSpecialFolder(Context context, long messageId) {
        Uri uri = ContentUris.withAppendedId(MailContract.Message2.allMessageUri, messageId);
        Cursor cursor = ContentHelper.query(context, context.getContentResolver(), uri, new String[]{"folderId"}, null, null, null);
        if (cursor != null) {
            try {
                // A null cursor or a missing row counts as not in the special folder.
                if (cursor.moveToFirst()) {
                    // -5 is the same folder id that isSpecialFolderId checks.
                    return -5L == cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    public static void applyStatusBarStyle(Window window) {
        int color = getStatusBarColor(window.getContext());
        // Integer.MIN_VALUE is FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and 67108864 is
        // FLAG_TRANSLUCENT_STATUS. The first must be set and the second cleared, or
        // setStatusBarColor has no visible effect.
        window.addFlags(Integer.MIN_VALUE);
        window.clearFlags(67108864);
        window.setStatusBarColor(color);
    }

    public static void allowEmojiInput(EditText editText) {
        if (isEmojiExtrasSupported()) {
            BaseBundle inputBundle = editText.getInputExtras(true);
            inputBundle.putBoolean("allowEmoji", true);
            inputBundle.putBoolean("allowDecoEmoji", false);
        }
    }

    /**
     * A depth of 0 lists only the files directly inside the directory, and each level of
     * subdirectory costs 1. If the path is a file, it is added as given rather than made absolute.
     * An unreadable directory (listFiles returning null) adds nothing.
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

    public static String formatFileSize(long size) {
        // Sizes below 102.4 bytes, including zero and negatives, show as the smallest unit
        // "0.1KB".
        if (((double) size) < 102.4d) {
            return "0.1KB";
        }
        // Rounds up to tenths of a KB. For example, 500 gives (500 + 101.4) / 102.4 = 5.87,
        // truncated to 5, so "0.5KB". 921 gives 9, so "0.9KB".
        if (((double) size) < 921.6d) {
            return "0." + ((int) (((((double) size) + 102.4d) - 1.0d) / 102.4d)) + "KB";
        }
        // Rounds up to whole KB. For example, 922 gives (922 + 1023) >> 10 = 1, so "1KB", and 1025
        // gives 2, so "2KB".
        return (((size + 1024) - 1) >> 10) + "KB";
    }

    private static boolean isSupported(Context context) {
        return true;
    }

    public static boolean isSoftbankOperator(Context context) {
        // A null or empty operator code is never a match. A code must equal one entry of
        // carrierMccCodes exactly.
        String mccmnc = getNetworkOperator2(context);
        if (TextUtils.isEmpty(mccmnc)) {
            return false;
        }
        for (String equals : carrierMccCodes) {
            if (mccmnc.toLowerCase().equals(equals)) {
                return true;
            }
        }
        return false;
    }

    public static void setTextColorForBackground(TextView message, int color) {
        int colorWhite = message.getContext().getResources().getColor(R.color.deco_color_deep_azure);
        int colorDarkGray = message.getContext().getResources().getColor(R.color.deco_color_dark_gray);
        // -16777216 is opaque black and -1 is opaque white. Text is white on black and on the two
        // listed theme colors, and black on any other non-zero background.
        if (-16777216 == color || colorWhite == color || colorDarkGray == color) {
            message.setTextColor(-1);
        } else if (color != 0) {
            message.setTextColor(-16777216);
        }
    }

    public static void updateMessageFromUri(Context context, Uri uri) {
        // Path segment 1 must be the message id. A URI with fewer than two segments throws
        // IndexOutOfBoundsException.
        String idstr = uri.getPathSegments().get(1);
        ContentResolver resolver = context.getContentResolver();
        // The cursor is closed on both the normal path and the exception path.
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
                        // Subdirectory paths are lowercased before the lookup, so entries in
                        // exclusions must be lowercase absolute paths to match.
                        if (exclusions != null && !exclusions.contains(realPath.toLowerCase())) {
                            collectFilesExcluding(realPath, exclusions, depth2, fileList);
                        }
                    }
                }
            }
        }
    }

    private static int getStatusBarColor(Context context) {
        ProfileSettingManager profileSettingManager = new ProfileSettingManager(context);
        String style = profileSettingManager.getColorStyleName();
        String operatorType = OperatorManager.getInstance(context).getSavedOperator();
        int themeResId = R.style.Black_Theme_Material_Light;
        // A match on the saved operator takes precedence over the user's color style. Anything
        // else falls back to the black theme.
        if ("Disney".equals(operatorType)) {
            themeResId = R.style.Disney_Theme_Material_Light;
        } else if ("white".equals(style)) {
            themeResId = R.style.White_Theme_Material_Light;
        }
        TypedArray a = context.getTheme().obtainStyledAttributes(themeResId, new int[]{android.R.attr.colorPrimaryDark});
        int color = a.getColor(0, R.color.status_bar_color);
        return color;
    }

    public static boolean isPlusMessageEligible(Context context) {
        LogUtil.traceOut("MessageUtil", "isEncourgePlusMessage");
        // False only for the one saved operator named here.
        boolean isEncourage = !OperatorManager.getInstance(context).getSavedOperator().equals("Ymobile");
        LogUtil.traceIn("MessageUtil", "isEncourgePlusMessage isEncourage = " + isEncourage);
        return isEncourage;
    }

    public static boolean isCarrierSender(String sender) {
        // A null or empty sender also counts as a carrier sender.
        return TextUtils.equals("SoftBank", sender) || TextUtils.equals("Ymobile", sender) || TextUtils.isEmpty(sender);
    }

    public static synchronized void setTwillBackground(View view) {
        setTwillBackgroundTile(view, false);
    }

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
            int newColor = cache.getDefaultColor();
            // Opaque black (0xFF000000) is stepped up rather than down. Stepping down would borrow
            // from the alpha byte and give 0xFEFFFFFF, which is almost opaque white. Any other
            // default color moves by one unit of blue, which is not visible but still counts as a
            // change.
            if (-16777216 == newColor) {
                newColor++;
            } else {
                newColor--;
            }
            textView.setTextColor(newColor);
            // Restoring the original ColorStateList, not the int, keeps the pressed and disabled
            // states that the int call dropped.
            textView.setTextColor(cache);
        }
    }

    public static int getUpdateState(Context context) {
        // 0 means storage is not low. 1 means it is low but the free space still holds one
        // attachment of the maximum size. 2 means it cannot.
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

    public static boolean isFirstTimeInstall(Context context) {
        LogUtil.traceOut("MessageUtil", "isFirstTimeInstall");
        boolean isFirstTime = true;
        try {
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            long lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            // Equal install and update times mean the package has never been updated. If the
            // package lookup fails, the result stays true.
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

    public static synchronized void setTwillBackgroundTile(View view, boolean isTablet) {
        // One drawable is loaded on the first call and shared by every view after that. isTablet
        // only matters on that first load. The synchronized keyword keeps the lazy load from
        // running twice.
        if (defaultDrawable == null) {
            defaultDrawable = (BitmapDrawable) ResourceManager.getDrawable("twill_tile", isTablet);
            defaultDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        view.setBackgroundDrawable(defaultDrawable);
    }

    // Doubles the sample size until the decoded bitmap fits in 20 MB.
    private static final int computeSampleSize(int width, int height)
    {
        // 20971520 is 20 * 1024 * 1024. For example, a 4000x3000 image needs 48,000,000 bytes at
        // sample size 1 and 12,000,000 at 2, so it returns 2. The result is always a power of two.
        int targetSize = 20971520;
        int sampleSize = 1;
        while (true) {
            if (estimateBitmapBytes(width, height, sampleSize) <= targetSize) {
                return sampleSize;
            }
            sampleSize <<= 1;
        }
    }

    public static String replaceInvalidChars(String str) {
        // The result always has the same length, with each invalid char replaced by '_'.
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (containsInvalidChar(chars[i])) {
                chars[i] = '_';
            }
        }
        return new String(chars);
    }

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
        makeToast(context, context.getString(R.string.toast_for_invalid_recipients), 0).show();
    }

    // Bytes of an ARGB_8888 bitmap decoded with the given sample size.
    private static final int estimateBitmapBytes(int width, int height, int sampleSize)
    {
        return width * height * 4 / (sampleSize * sampleSize);
    }

    public static String getExtensionForMimeType(String mimeType) {
        String ret = "";
        // Matching ignores case. A null or unknown type gives "". Audio and video 3gpp both map to
        // ".3gp", and jpeg and jpg keep distinct extensions.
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

    public static boolean isHmtTemplate(String filename) {
        if (filename != null) {
            // The extension check ignores case. Null gives false.
            return filename.toLowerCase().endsWith(".hmt");
        }
        return false;
    }

    public static void showMoveToast(Activity activity, long folderId, int count) {
        String name = FolderCache.getFolderName(activity, folderId);
        String toast = activity.getString(R.string.toast_for_msg_move, Integer.valueOf(count), name);
        makeToast(activity, EmojiTextFilter.getInstance(activity).filter(toast), 1).show();
    }

    public static void dialNumber(Context context, ContactCache contact) {
        if (contact != null && contact.getPhoneNumber() != null) {
            if (isKantanpkInstalled(context)) {
                // This dialer activity is used only when it is installed. Otherwise the code falls
                // through to the standard DIAL intent.
                ComponentName cn = new ComponentName("jp.norvemex.mb.kantanpk", "jp.norvemex.mb.kantanpk.activity.phone.DialActivity");
                if (isActivityAvailable(context, cn)) {
                    Intent kantanpkIntent = new Intent("android.intent.action.DIAL");
                    kantanpkIntent.setComponent(cn);
                    kantanpkIntent.putExtra("dial_number", contact.getPhoneNumber());
                    // 268435456 is FLAG_ACTIVITY_NEW_TASK. It is needed because the context may
                    // not be an Activity.
                    kantanpkIntent.addFlags(268435456);
                    context.startActivity(kantanpkIntent);
                    return;
                }
            }
            Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + contact.getPhoneNumber()));
            IntentUtil.startActivitySafely(context, intent);
        }
    }

    public static String getUnnamedFileName(String mimeType) {
        // An unknown MIME type gives just "unnamed" with no extension.
        return "unnamed" + getExtensionForMimeType(mimeType);
    }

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
     * Statuses 2 through 6 count as sending. getPendingMessageIds and getPendingMessageType select
     * the opposite set.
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

    public static void openDeliveryReport(Context context, long messageId, int type) {
        Intent intent = new Intent(context, DeliveryReportActivity.class);
        intent.putExtra("message_id", messageId);
        intent.putExtra("message_type", type);
        context.startActivity(intent);
    }

    public static boolean isNotInList(ArrayList<String> list, String address) {
        // A null list gives false, the same answer as for an address that is present.
        if (list == null) {
            return false;
        }
        if (indexOfAddress(list, address) == -1) {
            return true;
        }
        return false;
    }

    /**
     * For a type 1 folder the sender addresses (kind 0) are tested against sender rules. For type
     * 2 the recipient kinds 1 to 3 are tested against recipient rules. Other folder types give an
     * empty list. Addresses an existing rule in the folder already covers are dropped, and the
     * rest are kept once each in first-seen order.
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

    private static List<Long> getPendingMessageIds(Context context) {
        List<Long> messageList = new ArrayList<>();
        // This filter is the exact complement of isSendingStatus (2 to 6). Keep the two in step.
        Cursor cursor = ContentHelper.query(context, context.getContentResolver(), MessageUris.allUri, new String[]{"content_id"}, "(status != 3 AND status != 2 AND status != 4 AND status != 6 AND status != 5)", null, null);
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

    public static void showMoveFromMainFolderToast(Activity activity, int count, long folderId) {
        String folderType = getFolderName(activity, FolderCache.getFolderType(activity, folderId));
        String name = FolderCache.getFolderName(activity, folderId);
        String toast = activity.getString(R.string.toast_for_msg_move_from_main_folder, Integer.valueOf(count), folderType, name);
        makeToast(activity, EmojiTextFilter.getInstance(activity).filter(toast), 1).show();
    }

    public static boolean isActivityAvailable(Context context, ComponentName componentName) {
        Intent intent = new Intent();
        intent.setComponent(componentName);
        // 65536 is PackageManager.MATCH_DEFAULT_ONLY.
        return context.getPackageManager().queryIntentActivities(intent, 65536).size() > 0;
    }

    private static ArrayList<String> getRuleAddresses(Activity act, long messageId, int recipientKind) {
        MessageAddress[] addresses = MessageAddress.queryByMessageAndType(act, messageId, recipientKind);
        ArrayList<String> ruleAddresses = new ArrayList<>();
        for (MessageAddress messageAddress : addresses) {
            ruleAddresses.add(messageAddress.realAddress);
        }
        return ruleAddresses;
    }

    public static int getPendingMessageType(Context context) {
        // Rows are read in _id order and the first recognised type decides. Type 3 gives 2, and
        // types 1, 2, 4 or 6 give 1. Other types are skipped. If nothing matches, or the cursor is
        // null, the result is 0.
        Cursor cursor = ContentHelper.query(context, context.getContentResolver(), MessageUris.allUri, new String[]{"type"}, "(status != 3 AND status != 2 AND status != 4 AND status != 6 AND status != 5)", null, "_id asc");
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
        return !TextUtils.isEmpty(address) && !ContactCache.get(address, name, false).isRegistered() && !SecretManager.isSecretAddress(address) && address.length() >= 7 && !"Information".equalsIgnoreCase(address) && !"MAILER-DAEMON@mailer.example".equalsIgnoreCase(address) && !"auto-reply@filter.example".equalsIgnoreCase(address) && !excludedSenders.contains(address) && !address.endsWith("@notice.example") && !"09000000000".equals(address) && !"Welcome".equals(address) && !AddressUtil.isLocalAddress(context, address, true) && !AdFolderUtil.isSoftBankAddress(address) && !"yahoocard-master@mail.yahoo.co.jp".equals(address);
    }

    public static void showMoveToSpamBoxToast(Activity activity, int count, long folderId) {
        String folderName = activity.getString(R.string.spam_box_folder);
        String toFolderName = FolderCache.getFolderName(activity, folderId);
        String toast = activity.getString(R.string.toast_for_msg_move_from_main_folder, Integer.valueOf(count), folderName, toFolderName);
        makeToast(activity, EmojiTextFilter.getInstance(activity).filter(toast), 1).show();
    }

    public static boolean shouldShowUpgradeNotice(Context context) {
        // Because && binds tighter than ||, a usable network alone is enough, whatever the
        // authentication state.
        return (isNetworkConnected(context) && !SubscriberHelper.needsAuthentication(context)) || isNetworkAvailable(context);
    }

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
     * A null list gives an empty list rather than null.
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

    public static boolean isVersionNewer(Context context, int currentVersion) {
        try {
            int packageVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return packageVersion > currentVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    public static void deleteServerMails(Context context, ArrayList<String> uid) {
        Intent intent = new Intent(context, MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.DELETE_SERVER_MAILS");
        intent.putStringArrayListExtra("mail_uid", uid);
        ServiceStarter.startService2(context, intent);
    }
}
