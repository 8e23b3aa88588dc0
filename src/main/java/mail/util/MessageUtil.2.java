package mail.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BlockedNumberContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.regex.Pattern;

import app.database.ContentHelper;
import app.database.MessageAddress;
import app.database.MessageBody;
import app.mail.compose.WorkingMessage;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.html.HtmlConverter;
import jp.norvemex.mb.mail.html.RichTextEditor;
import jp.norvemex.mb.mail.html.StyledTextConverter;
import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.ui.ConfirmResendDialogActivity;
import mail.io.StreamUtils;

public class MessageUtil {
	private static final String TAG = "MessageUtil";

	private static final Pattern PATTERN;
	private static final ArrayList<String> STRING_LIST;

	/**
	 * Sends a type-3 message to a fixed recipient, using the original subject and body. When the
	 * original row has a timestamp, the body is prefixed with a sender header. Update state 2 is
	 * reported as storage full and nothing is sent.
	 */
	private static void reportSpam(Context context, Uri uri, boolean isSimpleMode) {
		if (!shouldShowUpgradeNotice(context)) {
			makeToast(context, R.string.can_not_declare_spam_message, 1).show();
			return;
		}
		if (getUpdateState(context) == 2) {
			makeToast(context, R.string.storage_full_warning, 1).show();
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
		MessageDbWrapper wrapper = MessageDbWrapper.getById(context, messageId);
		if (wrapper != null) {
			message.setSubject(wrapper.subject);
		}
		MessageBody body = MessageBody.restoreWithMessageId(context, messageId);
		CharSequence text = "";
		if (body != null) {
			if (!TextUtils.isEmpty(body.textContent)) {
				text = body.textContent;
			} else if (!TextUtils.isEmpty(body.htmlContent)) {
				// 只有HTML正文时，转换为带样式的文本
				text = StyledTextConverter.convert(new HtmlConverter(editor, messageId, null, 0,
						false, false).fromHtml(body.htmlContent));
			}
		}
		// The cursor is closed in finally even if building the header throws.
		Cursor cursor = ContentHelper.query(context, context.getContentResolver(), uri,
				new String[]{"timeStamp"}, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					long timeStamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
					text = buildSenderHeader(MessageAddress.restoreWithMessageId(context, messageId), timeStamp, text);
				}
			} finally {
				cursor.close();
			}
		}
		message.setText(text);
		message.send(true);
	}

	/**
	 * Finds the network info of the MMS network (isMms) or of Wi-Fi.
	 */
	private static NetworkInfo findNetworkInfo(ConnectivityManager manager, boolean isMms) {
		// An exact type match wins. For MMS, a mobile network with the MMS capability is also
		// accepted. The first match in getAllNetworks order is used.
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
		// Falls back to the legacy per-type lookup when no listed network matched.
		if (info == null) {
			info = manager.getNetworkInfo(type);
		}
		return info;
	}

	public static boolean canBlockNumbers(Context context) {
		// Short-circuit order matters, because BlockedNumberContract exists only from Nougat on.
		return isNougatOrLater() && isDefaultSmsApp(context) && BlockedNumberContract.canCurrentUserBlockNumbers(context);
	}

	public static boolean isSdk32OrLater() {
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2));
	}

	public static File getResizedImageFile(Context context,
										   int width, int height, int sizeLimit, Attachment attachment, int resizeStep) {
		// A null task means the resize cannot be cancelled.
		return resizeImageAttachment(context,
				width, height, sizeLimit, attachment, resizeStep, null /* no cancel allowed */);
	}


	public static void reportSpamFromBundle(Context context, Bundle data) {
		// A missing bundle is ignored.
		if (data == null) {
			return;
		}
		reportSpam(context, (Uri)data.getParcelable("mail_uri"),
				data.getBoolean("is_simple_mode"));
	}

	private static Intent getNoAlarmPermissionTopIntent(Context context, boolean isSimpleMode) {
		LogUtil.flowOut(TAG, "getNoAlarmPermissionTopIntent");
		Intent intent = getMessageListIntent(context, isSimpleMode);
		// May return null when no list intent is available.
		if (intent != null) {
			intent.putExtra("no_alarm_permission", true);
			// SINGLE_TOP lets an existing top instance receive the extra through onNewIntent
			// instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		LogUtil.flowIn(TAG, "getNoAlarmPermissionTopIntent");
		return intent;
	}

	private static final String MODEL_201K = "201K";

	public static boolean isModel201K() {
		// This is a substring match, so any model string containing it qualifies.
		return Build.MODEL.contains(MODEL_201K);
	}

	private static final String MODEL_101F = "101F";

	public static boolean isModel101F() {
		return Build.MODEL.contains(MODEL_101F);
	}

	/**
	 * Only JPEG input is handled. The source is copied into a temp file to read its EXIF rotation,
	 * then sizes are binary-searched until the compressed file lands between 80% and 100% of
	 * sizeLimit. Every failure or cancel deletes the temp file and returns null.
	 */
	public static File resizeImageAttachment(Context context,
											 int width, int height, int sizeLimit, Attachment attachment, int resizeStep, AsyncTask<?, ?, ?> task) {
		FileOutputStream out = null;
		InputStream inputStream = null;
		if (attachment == null) {
			return null;
		}
		if (!("image/jpeg".equalsIgnoreCase(attachment.mimeType)
				|| "image/jpg".equalsIgnoreCase(attachment.mimeType))) {
			return null;
		}
		if (attachment.uri2 == null) {
			return null;
		}
		if (sizeLimit <= 0 || width <= 0 || height <= 0) {
			return null;
		}
		int scaleFactor = computeSampleSize(width, height);
		if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
			Log.v(TAG, "getResizedImageData: sizeLimit=" + sizeLimit
					+ ", mWidth=" + width + ", mHeight=" + height
					+ " scaleFactor=" + scaleFactor);
		}
		String filename = encodeFileName(attachment.displayName);
		// The timestamp prefix keeps repeated resizes of the same display name from reusing one
		// file within the attachment directory.
		File imageFile = EmailProvider.getAttachmentFile(context, System.currentTimeMillis() + filename);
		int rotation;
		try {
			imageFile.createNewFile();
			inputStream = openUriStream(context, attachment.uri2);
			out = new FileOutputStream(imageFile);
			StreamUtils.copy(inputStream, out);
			// EXIF is read from the local copy because ExifInterface is given a file path here,
			// not the Uri.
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
		// Starting size in sampled pixels. For 4000x3000 with scaleFactor 4 this is 1000x750.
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
				while (true) {
					// Midpoints can reach 0 when even the smallest size is too large, and a 0 size
					// cannot be scaled.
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
					// Only the first pass decodes the stream. Later passes scale from that decoded
					// bitmap, so it must stay alive until the loop ends.
					if (bitmap == null) {
						// The earlier stream was closed in the copy step's finally. This one is
						// closed in the outer finally.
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
					int sizeResult = compressBitmapToFile(result, imageFile);
					// The accept window for sizeLimit 300000 is 240000 to 300000 bytes. Above it
					// the upper bound shrinks, below it the lower bound grows.
					if (sizeResult > sizeLimit) {
						//将压缩后的图片大小size大于 百分之百，进行下一次压缩（缩小）
						widthMax = widthIn - 1;
						heightMax = heightIn - 1;
					} else if (sizeResult < (sizeLimit * 0.8)) {
						//将压缩后的图片大小size小于 百分八十，进行下一次压缩（增大）
						widthMin = widthIn + 1;
						heightMin = heightIn + 1;
					} else {
						// Rotation is applied only to the accepted size, and the file is
						// rewritten. The rotated output was never measured, so the final length
						// check still applies.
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
					// The decoded base bitmap is kept, because each later attempt scales from it.
					if (bitmap != result) {
						recycleBitmap(result);
					}
					// Midpoint of the remaining range. With min 0 and max 999, the next width is
					// 499.
					widthIn = (widthMin + widthMax) / 2;
					heightIn = (heightMin + heightMax) / 2;
					// 搜索范围已空 或者尝试次数大于指定次数
					if (widthMin >= widthMax || heightMin >= heightMax || attempts + 1 > resizeStep) {
						break;
					}
					attempts++;
				}
			} catch (OutOfMemoryError e) {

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
			recycleBitmap(result);
			recycleBitmap(bitmap);
			long finalSize = imageFile.length();
			// Set before the limit check, so the size is updated even when null is returned.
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
		// With {12, 14, 16}, 14 gives 12, while 12 or an absent 13 comes back unchanged.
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

	private static int getExifRotation(String imagePath) {
		int degree = 0;
		ExifInterface exifInterface = null;
		try {
			exifInterface = new ExifInterface(imagePath);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
			// Flipped, transposed and undefined orientations all give 0.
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
		// From Android 13, either permission is enough to query TelephonyManager. Without both,
		// roaming is reported as off.
		if (isAndroid13OrLater()) {
			if (!PermissionUtil.hasPermission(context, Manifest.permission.READ_PHONE_STATE)
					&& !PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
				return false;
			}
			return ((TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE))).isDataRoamingEnabled();
		}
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
			// Presence means at least one IndividualRingtone row with this contact_id.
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
		// Only the first activity of each task is checked, and at most one dialog is started.
		for (LinkedList<Activity> linkedList : activities) {
			if (linkedList == null || !(linkedList.size() > 0)) {
				continue;
			}
			Activity firstActivity = linkedList.getFirst();
			// A new dialog is launched only while one is already at the front of a task and not
			// finishing.
			if (firstActivity != null && firstActivity instanceof ConfirmResendDialogActivity
					&& !firstActivity.isFinishing()) {
				context.startActivity(new Intent(context, ConfirmResendDialogActivity.class));
				break;
			}
		}
	}
}
