package mail.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.reservation.RetryScheduler;
import app.database.ContentHelper;
import app.prefs.ProfileSettingManager;
import gif.GifDecoder;
import mail.io.StreamUtils;
import limits.AttachmentSizeLimit;
import sms.SmsCounter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.simpleui.SimpleDraftMessageListActivity;
import jp.norvemex.mb.mail.transaction.MessagingNotification;
import jp.norvemex.mb.mail.ui.ChooseOperatorActivity;
import jp.norvemex.mb.mail.ui.DraftMessageListActivity;
import jp.norvemex.mb.mail.ui.ThreadListActivity;
import jp.norvemex.mb.mail.ui.ThreadMessageListActivity;

public class MessageUtil {
    private static final char[] invalidFileNameChars;

    public enum MessageListType {
        ALL,
        ONGOING,
        UNABLE_TO_SEND,
        FAILED,
        RESERVED_LIST
    }

    private static BitmapDrawable defaultDrawable;
    private static LruCache<String, GifDecoder> thumbnailCache;
    private static String[] allowedPackages;
    private static String allMessagesSelection;
    private static String cachedLabel;


    public static boolean isNetworkAvailable(Context context) {
        // The cheaper usability and SIM checks run first, and either one alone rules out the
        // network.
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


    public static Bitmap decodeBitmap(InputStream in) {
        if (in == null) {
            return null;
        }
        Bitmap bitmap = null;
        // On out of memory this logs, requests a collection and returns null. The stream is left
        // open for the caller to close.
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (OutOfMemoryError e) {
            Log.e("MessageUtil", e.getMessage(), e);
            System.gc();
        }
        return bitmap;
    }


    /**
     * The first candidate has no suffix, then _2, _3 and so on. For example, photo.jpg,
     * photo_2.jpg, photo_3.jpg. Only existence is checked, and the file itself is not created
     * here.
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
        for (char invalidChar : invalidFileNameChars) {
            if (c == invalidChar) {
                return true;
            }
        }
        return false;
    }

    public static boolean isContentAppUpdateNeeded(Context context, int targetVersionCode) {
        // This operator never needs the update, and the package is not looked up.
        if ("Chameleon".equals(OperatorManager.getInstance(context).getCurrentOperator())) {
            return false;
        }
        String contentAppPackage = ProfileSettingManager.getSettingsPackage(context);
        PackageManager pm = context.getPackageManager();
        try {
            // Only an installed version strictly above the target needs an update. A missing
            // package returns false and, as a side effect, marks the external content preinstall
            // as finished.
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

    private static boolean equalsIgnoreCaseOrEmpty(String s1, String s2) {
        // Null and empty count as equal, and otherwise the comparison ignores case.
        return (TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2))
                || (s1 != null && s1.equalsIgnoreCase(s2))
                || (s2 != null && s2.equalsIgnoreCase(s1));
    }

    public static void init(Context context) {
        getUpdateState(context);
    }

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
        // Only JPEG is checked for EXIF orientation, and only when the caller asks for it.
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

        // A negative limit is treated as 0, meaning that side has no bound. When both are 0, the
        // file is decoded at full size with no scaling.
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

                if (containerWidth > 0) {
                    // Measured size is used first, then the layout size. The layout size can be
                    // negative for match/wrap values, and those fall back to the caller's maximum.
                    // Padding is then removed. For example, measured 0, layout -1, max 500 and
                    // padding 16+16 gives 468.
                    int width = v.getMeasuredWidth();
                    if (width <= 0 && layoutParams != null) {
                        width = layoutParams.width;
                    }
                    if (width <= 0 || width > containerWidth) {
                        width = containerWidth;
                    }
                    width -= v.getPaddingLeft() + v.getPaddingRight();
                    // If padding would use the whole width, the caller's maximum is kept instead
                    // of a value of 0 or less.
                    if (width > 0) {
                        containerWidth = width;
                    }
                }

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
                // The loop stops at the first divisor that makes both sides fit, and one less than
                // that is decoded. That keeps at least one side at or above the container, so the
                // exact resize below always shrinks and never enlarges. For example, a 4000 px
                // wide image in a 1000 px container stops at 4 and decodes with 3; BitmapFactory
                // may round this down to a power of two.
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

        // A null options object decodes at full resolution.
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

            // Width is the limiting side when containerHeight/containerWidth exceeds height/width,
            // compared by cross-multiplying to stay in integers. For example, container 800x600
            // and bitmap 1600x900 gives 600*1600 > 800*900, so the result is 800x450.
            if (containerWidth > 0 && bitmap.getWidth() > containerWidth
                    && (containerHeight == 0 || containerHeight * width > containerWidth * height)) {
                dstWidth = containerWidth;
                dstHeight = (height * dstWidth) / width;
                // Integer division can reach 0 for very thin images, and createScaledBitmap
                // rejects sizes of 0 or less, so the size is clamped to 1.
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
                // createScaledBitmap may return the same instance, which must not be recycled
                // because it is the one kept.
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

        if (shouldRotate && rotation > 0) {
            Matrix matrix = new Matrix();
            // Rotating about the centre with createBitmap gives a bitmap whose sides are swapped
            // for 90 and 270 degrees. This is why the container bounds were swapped before sizing.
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



    public static Cursor queryUnreadMessages(Context context) {
        // Unread messages in folders of type 1, newest first, with ties broken by descending id.
        // The caller must close the cursor.
        Cursor msgCursor = ContentHelper.query(context,
                context.getContentResolver(),
                MailContract.Message2.allSecurityMessageListUri,
                MailContract.Message2.idColumns,
                "(flagRead = 0 and (folderId IN (select _id from Folder where folderType = 1 )))",
                null, "timeStamp desc, Message._id desc");
        return msgCursor;
    }

    /**
     * The check uses only the extension, ignores case, and does not look at the content. Null
     * gives false.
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

    public static boolean isVideoFileName(String fileName) {
        if (fileName != null) {
            String lowName = fileName.toLowerCase();
            if (lowName.endsWith(".3gp") || lowName.endsWith(".mp4")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSameSecond(long t1, long t2) {
        // Integer division truncates, so 1000 and 1999 share a second but 999 and 1000 do not.
        // Negative values truncate toward zero, so -1 matches 0.
        long theT1 = t1 / 1000L;
        long theT2 = t2 / 1000L;
        return theT1 == theT2;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager mgr =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = getActiveNetworkInfo(mgr);
        // Unlike isNetworkAvailable, this also requires an established connection.
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }


    private static int compressBitmapToFile(Bitmap bmp, File file) {
        FileOutputStream outputStream = null;
        try {
            // Writes at JPEG quality 100 and returns the written size in bytes, or 0 if the file
            // cannot be opened or written.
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

    public static Uri toShareableUri(Context context, Uri contentUri) {
        if (contentUri == null) {
            return null;
        }
        // From Nougat on, passing a file URI to another app throws, so file URIs are mapped to a
        // content URI. The authority must match the provider declared in the manifest. Other
        // schemes are returned as is, and a mapping failure gives null.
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

    public static boolean isNoAccountSet() {
        return ServiceStateManager.getInstance().getServiceState() == 0;
    }

    public static boolean isVoiceCapable2(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.isVoiceCapable();
    }

    public static String shortenFileName(String fileName) {
        return truncateFileName(fileName, AttachmentSizeLimit.getMaxSize());
    }

    public static void clearThumbnailCache() {
        // The cache may not exist yet, so this is a no-op until it is created.
        if (thumbnailCache != null) {
            thumbnailCache.evictAll();
        }
    }

    public static String getFileNameFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            cursor = ContentHelper.query(context, context.getContentResolver(),
                    contentUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            // The projection has one column, so index 0 is the display name. Zero or several rows,
            // or any query failure, fall back to the URI string.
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

    public static int getSmsByteCount(String contents) {
        // byte length count
        final Locale loc = Locale.getDefault();
        final SmsCounter counter = SmsCounter.getInstance(loc);
        counter.setText(contents);
        int nFirstPageChars = counter.getSplitIndex();
        // A split index of -1 counts as 0 bytes. Otherwise this is the byte length of the first
        // page's characters in the platform default charset.
        if (nFirstPageChars == -1) {
            return 0;
        } else {
            return contents.substring(0, nFirstPageChars).getBytes().length;
        }
    }

    public static boolean isDevice402ZT() {
        // Substring match, so any model name containing the code matches.
        return Build.MODEL.contains("402ZT");
    }

    public static boolean isDevice102P() {
        return Build.MODEL.contains("102P");
    }

    private static String truncateFileName(String fileName, int maxLength) {
        // A null or empty name becomes a fixed placeholder rather than an empty result.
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
        // One extra character is reserved for the dot that is added back. For example, with
        // maxLength 10 and a 3-character extension, the first 6 characters plus "." plus the
        // extension make exactly 10.
        String baseName = fileName.substring(0, maxLength - ext.length() - 1);
        return baseName + "." + ext;
    }

    public static void notifyMessageChange(Context context) {
        MessagingNotification.cancelNotification(context, 203);
        MessageUtil.sendDialogFinishWithTypeTwo(context);
    }

    public static String getNetworkOperator2(Context context) {
        String networkOperator = null;
        // The mock operator applies only while the flag is set and the value is non-empty.
        // Otherwise the value reported by the telephony service is used.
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


    public static Intent createMessageListIntent(
            Context context, MessageUtil.MessageListType messageType, boolean isBG) {
        // A running simple draft list takes priority even for background callers. Otherwise a
        // background call gets null and no activity is started.
        if (isSimpleDraftListActivity(context)) {
            return new Intent(context, SimpleDraftMessageListActivity.class);
        } else if (isBG) {
            return null;
        }
        Intent intent;
        // Outside thread mode every list type opens the draft list with folder -3, and the type is
        // ignored.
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
            // RESERVED_LIST returns before this point, so it never reaches the query.
            switch (messageType) {
                case ALL:
                    selectionSQL = allMessagesSelection;
                    args = null;
                    break;
                case ONGOING:
                    selectionSQL = "Message.status IN (2,4,6)";
                    args = null;
                    break;
                case UNABLE_TO_SEND:
                    selectionSQL = cachedLabel;
                    args = new String[]{String.valueOf(8)};
                    break;
                case FAILED:
                    selectionSQL = cachedLabel;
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
                        allowedPackages, selectionSQL,
                        args, "timeStamp desc, Message._id desc");

                // Exactly one matching thread opens that thread directly. Zero or several matches
                // open the thread list. The projection must supply, in order, the id for the data
                // URI, the thread _id, and the recipient ids.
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

    public static boolean isTablet(Context context) {
        // screen size class "large"
        boolean isLargeScreen = (context.getResources().getConfiguration().screenLayout & 3) == 3;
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

            // Binary search for the longest prefix that is not oversize, with the attachments
            // counted. It only runs when the full text is oversize, otherwise the text is returned
            // unchanged.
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

            // When the bounds meet, mid may still sit one character past the fitting length, so it
            // is checked once more and stepped back by one if needed.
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
        defaultDrawable = null;
    }

    public static int getScreenHeight(Context context) {
        if (isNougatOrLater()) {
            // A context that is not an Activity is assumed to be in split mode, so the
            // configuration height is used. For example, 640 dp at density 2.625 gives 1680.5 +
            // 0.5, truncated to 1680 px.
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
        // Before Nougat, or when the configuration has no dp height, the full display height is
        // used.
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    private static Intent createMessageListIntentByCode(Context context, int messageCode, boolean isBG) {
        MessageUtil.MessageListType list = MessageUtil.MessageListType.ALL;
        // Any code other than these three falls back to ALL.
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


    public static boolean isSimpleDraftListActivity(Context context) {
        return isActivityRunningInTask(context, SimpleDraftMessageListActivity.class.getName());
    }

    public static Toast makeToast(final Context context, final int resId, final int duration) {
		return Toast.makeText(context, resId, duration);
    }

    public static void updateMessageStatus(final Context context, final Uri messageUri) {
        if (context == null || messageUri == null) {
            return;
        }
        // The status is reset before msg_type is read, and a retry is cancelled only when exactly
        // one row matches.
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

    public static void clearAdapterCursor(final CursorAdapter adapter) {
        if (adapter != null) {
            // changeCursor(null) closes the previous cursor. Any exception from the adapter is
            // ignored.
            try {
                adapter.changeCursor(null);
            } catch (Exception ex) {

            }
        }
    }
}
