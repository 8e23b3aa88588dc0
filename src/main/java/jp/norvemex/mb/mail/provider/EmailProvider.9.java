package jp.norvemex.mb.mail.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import attachment.AttachmentSaver;
import auth.AuthException;
import app.database.MessageAddress;
import util.TextFormatter;
import v4.MimeTypeUtils;
import pdu.PduBody;
import pdu.PduParser;
import pdu.PduPart;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.db.MessageDbWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class EmailProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://decoremail");
	public static final Uri ICC_URI = Uri.parse("content://decoremail/icc");
	
	public static final Uri ICC_ADDRESS_URI = Uri.parse("content://decoremail/icc/address");

	private SQLiteDatabase database;
	private boolean initialized = false;
	private static HashMap<String, String> messageProjectionMap;
	private static HashMap<String, String> threadProjectionMap;
	private static HashMap<String, String> folderProjectionMap;
	private static HashMap<String, String> canonicalProjectionMap;
	private static final ChangeFlags ALL_CHANGED = new ChangeFlags(true, null);
	private static HashMap<Long, Integer> pendingErrorTypes = null;

	// Which message columns are affected by a change
	private static class ChangeFlags {
		boolean readChanged;
		boolean folderChanged;
		boolean threadChanged;
		boolean snippetChanged;
		boolean timeStampChanged;
		boolean attachmentChanged;
		boolean statusChanged;

		/**
		 * When changed is true, every flag is true. Otherwise a flag is set only if its key is
		 * present in values, and a null values leaves all flags false.
		 */
		ChangeFlags(boolean changed, ContentValues values) {
			readChanged = changed;
			folderChanged = changed;
			threadChanged = changed;
			snippetChanged = changed;
			timeStampChanged = changed;
			attachmentChanged = changed;
			statusChanged = changed;

			if (values != null) {
				readChanged |= values.containsKey("flagRead");
				folderChanged |= values.containsKey("folderId");
				threadChanged |= values.containsKey("threadId");
				snippetChanged |= values.containsKey("snippet");
				timeStampChanged |= values.containsKey("timeStamp");
				attachmentChanged |= values.containsKey("flagAttachment");
				statusChanged |= values.containsKey("status");
			}
		}
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		private HashMap<Long, Long> idMap = new HashMap<Long, Long>();
		private Context context;
		boolean aborted = false;
		boolean cancelled = false;
		boolean copyDone = false;
		boolean updating = false;

		private class GroupAddressPair {
			public long first;
			public long addressId;

			@Override
			public boolean equals(Object o) {
				return (o instanceof GroupAddressPair && first == ((GroupAddressPair) o).first && addressId == ((GroupAddressPair) o).addressId);
			}
		}

		/**
		 * Equality uses only address and groupType, so keys from different threads with the same
		 * address and type are equal. hashCode also leaves out threadId, so equal keys from one
		 * helper hash alike.
		 */
		private class CompositeKey {
			public long threadId;
			public String address;
			public int groupType;

			private DatabaseHelper getOuterType() {
				return DatabaseHelper.this;
			}

			@Override
			public boolean equals(Object o) {
				if (o != null && o instanceof CompositeKey) {
					CompositeKey k = (CompositeKey) o;
					return (TextUtils.equals(address, k.address) && groupType == k.groupType);
				}
				return false;
			}

			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + getOuterType().hashCode();
				result = prime * result + ((address == null) ? 0 : address.hashCode());
				result = prime * result + groupType;
				return result;
			}
		}

		/**
		 * fileName is a content URI when paramBoolean is true, otherwise a file path; an empty
		 * name returns without reading. Open and read errors are swallowed, so message may be left
		 * partly filled.
		 */
		private void loadPduFile(MessageDbWrapper message, String contentType, String fileName, boolean paramBoolean) {
			InputStream inputStream = null;
			ByteArrayInputStream localByteArrayInputStream = null;
			try {
				if (TextUtils.isEmpty(fileName))
					return;
				if (paramBoolean)
					inputStream = this.context.getContentResolver().openInputStream(Uri.parse(fileName));
				else {
					File file = new File(fileName);
					inputStream = new FileInputStream(file);
				}
				int j = inputStream.available();
				byte[] arrayOfByte = new byte[j];
				while (inputStream.read(arrayOfByte) != -1) {
				}
				localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
				PduBody localPduBody = PduParser.parse(localByteArrayInputStream);
				int k = localPduBody.getPartCount();
				for (int i = 0; i <= k - 1; i++) {
					PduPart localPduPart = localPduBody.getPart(i);
					if (localPduPart != null) {
						String str = new String(localPduPart.getContentType());
						int i1 = localPduPart.getCharset();
						if ("application/vnd.wap.multipart.alternative".equals(contentType)) {
							if ("text/plain".equals(str))
								message.textContent = decodeText(localPduPart.getData(), i1);
							else if ("text/html".equals(str))
								message.htmlContent = decodeText(localPduPart.getData(), i1);
						} else if ("application/vnd.wap.multipart.related".equals(contentType)) {
							if ("text/plain".equals(str))
								message.textContent = decodeText(localPduPart.getData(), i1);
							else if ("text/html".equals(str)) {
								message.htmlContent = decodeText(localPduPart.getData(), i1);
							} else if ("application/vnd.wap.multipart.alternative".equals(str))
								parseTextParts(message, localPduPart.getData());
							else {
								Attachment attachment = new Attachment();
								attachment.mimeType = str;
								byte[] fileNameBytes = localPduPart.getFilename();
								if (fileNameBytes == null)
									fileNameBytes = localPduPart.getName();
								if (fileNameBytes == null)
									fileNameBytes = localPduPart.getContentLocation();
								// Name fallback order is filename, then name, then
								// content-location, then a fixed default.
								if (fileNameBytes == null)
									attachment.displayName = "default_file_name";
								else
									attachment.displayName = new String(fileNameBytes);

								// A part with no data is dropped after its name is set and is
								// never added to the list.
								if ((localPduPart.getData() == null) || (localPduPart.getData().length == 0))
									continue;
								InputStream s = new ByteArrayInputStream(localPduPart.getData());
								try {
									AttachmentSaver.save(getContext(), s, attachment);
									message.attachments.add(attachment);
									message.flagAttachment = true;
								} catch (AuthException e) {

								} finally {
									s.close();
								}
							}
						}
					}
				}

			} catch (FileNotFoundException exception) {

			} catch (IOException exception) {
			} finally {
				try {
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
				}
				try {
					if (localByteArrayInputStream != null)
						localByteArrayInputStream.close();
				} catch (IOException e) {
				}
			}
		}

		/**
		 * With db null, parts come from the system MMS part provider; otherwise they come from the
		 * local "part" table. SMIL parts are always excluded. attachments is replaced on every
		 * call. When flag is true, part data is read through its content URI instead of the _data
		 * path.
		 */
		private void loadPartsFromCursor(MessageDbWrapper msg, SQLiteDatabase db, long messageId, String contentType,
				boolean flag) {
			msg.attachments = new ArrayList<Attachment>();
			Context context = getContext();

			Cursor cursor = null;

			try {
				Attachment attachment = null;
				if (db == null) {
					Uri uri = Uri.parse("content://mms/part");
					String query = "mid=" + messageId + " AND ct!='application/smil'";
					cursor = context.getContentResolver().query(uri, null, query, null, null);
				} else {
					cursor = db.query("part", null, "mid=" + messageId + " AND ct!='application/smil'", null, null, null,
							null);
				}
				if (cursor == null) {
					return;
				}
				String ct, str4, data = null, filePath = "";
				int id, chset;
				while (cursor.moveToNext()) {
					attachment = new Attachment();
					ct = cursor.getString(cursor.getColumnIndex("ct"));
					// For an alternative message only the plain and HTML bodies are read, and no
					// part becomes an attachment.
					if ("application/vnd.wap.multipart.alternative".equals(contentType)) {
						if ("text/plain".equals(ct)) {
							data = cursor.getString(cursor.getColumnIndex("text"));
							chset = cursor.getInt(cursor.getColumnIndex("chset"));
							msg.textContent = decodeText(data.getBytes(), chset);
						} else if ("text/html".equals(ct)) {
							data = cursor.getString(cursor.getColumnIndex("text"));
							chset = cursor.getInt(cursor.getColumnIndex("chset"));
							msg.htmlContent = decodeText(data.getBytes(), chset);
						}
						continue;
					}
					// Only the first text/plain part of a related or mixed message becomes the
					// body; later ones fall through and are saved as attachments.
					if ("application/vnd.wap.multipart.related".equals(contentType)
							&& "text/plain".equals(ct) && msg.textContent == null) {
						data = cursor.getString(cursor.getColumnIndex("text"));
						msg.textContent = data;
						continue;
					}
					if ("application/vnd.wap.multipart.mixed".equals(contentType)
							&& "text/plain".equals(ct) && msg.textContent == null) {
						data = cursor.getString(cursor.getColumnIndex("text"));
						msg.textContent = data;
						continue;
					}

					InputStream stream = null;
					try {
						filePath = cursor.getString(cursor.getColumnIndex("_data"));
						id = cursor.getInt(cursor.getColumnIndex("_id"));
						Uri partUri = Uri.withAppendedPath(Uri.parse("content://mms/part"), String.valueOf(id));
						// Parts that MimeTypeUtils treats as text are parsed as PDU bodies with
						// their own type instead of being saved directly.
						if (MimeTypeUtils.isTextContent(ct)) {
							if (flag) {
								filePath = partUri.toString();
							}

							loadPduFile(msg, ct, filePath, flag);
							continue;
						}

						attachment.mimeType = ct;
						str4 = cursor.getString(cursor.getColumnIndex("fn"));

						// The display name falls back from fn to name to cl, and is generated from
						// the type when all are empty. A name with no extension gets the one for
						// its MIME type appended.
						if (TextUtils.isEmpty(str4)) {
							str4 = cursor.getString(cursor.getColumnIndex("name"));
						}
						if (TextUtils.isEmpty(str4)) {
							str4 = cursor.getString(cursor.getColumnIndex("cl"));
						}
						String str3 = null;
						if (TextUtils.isEmpty(str4)) {
							str3 = TextFormatter.getUnnamedFileName(ct);
						} else {
							str3 = decodeFileName(str4);
							if (TextUtils.isEmpty(TextFormatter.getFileExtension(str3))) {
								str3 = str3 + TextFormatter.getExtensionForMimeType(ct);
							}
						}
						attachment.displayName = TextFormatter.shortenFileName(str3);

						// A text/plain part with no text is skipped. Otherwise it is decoded with
						// its charset, then re-encoded with the platform default charset for
						// saving.
						if ("text/plain".equals(ct)) {
							data = cursor.getString(cursor.getColumnIndex("text"));
							if (data == null) {
								continue;
							}
							chset = cursor.getInt(cursor.getColumnIndex("chset"));
							str4 = decodeText(data.getBytes(), chset);
							stream = new ByteArrayInputStream(str4.getBytes());
						} else {
							if (flag) {
								stream = this.context.getContentResolver().openInputStream(partUri);
							} else {
								// Without flag, a part with no _data path cannot be read and is
								// skipped.
								if (TextUtils.isEmpty(filePath)) {
									continue;
								}
								File file = new File(filePath);
								stream = new FileInputStream(file);
							}
						}
						AttachmentSaver.save(context, stream, attachment);
						msg.attachments.add(attachment);
						msg.flagAttachment = true;
					} catch (FileNotFoundException e) {
						Log.e("EmailProvider", "Failed to read the part data");
					} catch (IOException e) {
						Log.e("EmailProvider", "Failed to save the attachment data");
					} catch (AuthException e) {
						Log.e("EmailProvider", "Failed to save the attachment data");
					} finally {
						if (stream != null) {
							try {
								stream.close();
							} catch (IOException e) {
							}
						}
					}
				}
			} catch (SQLiteException e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		/**
		 * When several parts share a type, the last one wins.
		 */
		private void parseTextParts(MessageDbWrapper message, byte[] data) {
			if (data == null || data.length == 0) {
				return;
			}
			ByteArrayInputStream localByteArrayInputStream = null;
			try {
				localByteArrayInputStream = new ByteArrayInputStream(data);
				PduBody localPduBody = PduParser.parse(localByteArrayInputStream);
				PduPart localPduPart;
				String str;
				int charset;
				for (int i = 0; i < localPduBody.getPartCount(); i++) {
					localPduPart = localPduBody.getPart(i);
					str = new String(localPduPart.getContentType());
					charset = localPduPart.getCharset();
					if ("text/plain".equals(str)) {
						message.textContent = decodeText(localPduPart.getData(), charset);
					} else if ("text/html".equals(str)) {
						message.htmlContent = decodeText(localPduPart.getData(), charset);
					}
				}
			} finally {
				try {
					if (localByteArrayInputStream != null) {
						localByteArrayInputStream.close();
					}
				} catch (IOException e) {
				}
			}
		}

		/**
		 * Returns true if any other key in the set maps to an equal value. A key missing from the
		 * map counts as null, and two nulls match. Example: map {1:"a", 2:"a"}, set {1, 2}, key 1
		 * gives true.
		 */
		private boolean hasDuplicateEntry(HashMap<Long, String> hashMap, HashSet<Long> hashSet, long key) {
			String value = hashMap.get(Long.valueOf(key));
			for (long key1 : hashSet) {
				if (key1 != key) {
					boolean flag = TextUtils.equals(value, hashMap.get(Long.valueOf(key1)));
					if (flag)
						return true;
				}
			}
			return false;
		}

		/**
		 * The pending-error map is built on the first call and reused by every later call. An
		 * err_type of 10 or more counts as a failed send; an id with no pending row returns false.
		 * If reading the cursor throws, the map keeps only the rows read so far.
		 */
		private boolean isSendFailed(long messageId) {
			if (pendingErrorTypes == null) {
				pendingErrorTypes = new HashMap<Long, Integer>();
				Cursor cursor1 = context.getContentResolver().query(Uri.parse("content://mms-sms/pending?protocol=mms"),
						null, null, null, null);
				if (cursor1 != null) {
					try {
						while (cursor1.moveToNext()) {
							long msgId = cursor1.getLong(cursor1.getColumnIndex("msg_id"));
							int errType = cursor1.getInt(cursor1.getColumnIndex("err_type"));
							pendingErrorTypes.put(msgId, errType);
						}
					} catch (Exception e) {
						Log.e("EmailProvider", e.getMessage());
					} finally {
						cursor1.close();
					}
				}
			}
			Integer errType = pendingErrorTypes.get(messageId);
			if (errType != null && errType.intValue() >= 10) {
				return true;
			}
			return false;
		}

		private void loadBodyAndSender(SQLiteDatabase db, MessageDbWrapper message) {
			Cursor cursor1 = null;
			Cursor cursor2 = null;
			try {
				// Only the first Body row is used. Column 3 holds the text content and column 2
				// the HTML content.
				cursor1 = db.query("Body", MailContract.Body.columns, "body_messageKey=" + message.messageId, null,
						null, null, null);
				if (cursor1 != null && cursor1.moveToNext()) {
					message.textContent = cursor1.getString(3);
					message.htmlContent = cursor1.getString(2);
				}
				// The first address of type 0 becomes primaryPart. If there is none, primaryPart
				// is left unchanged.
				cursor2 = queryCanonicalAddresses(db, MailContract.Address.columns, "msg_id=" + message.messageId
						+ " AND " + "address_type" + "=0", null, null);
				if (cursor2 != null && cursor2.moveToNext()) {
					message.primaryPart = new MessageAddress();
					message.primaryPart.readFromCursor(cursor2);
				}
			} finally {
				if (cursor2 != null) {
					cursor2.close();
				}
				if (cursor1 != null) {
					cursor1.close();
				}
			}
		}

		/**
		 * The interrupt flag is committed as true before any regrouping starts, so a run that
		 * stops partway leaves it set. When it was already set on entry, both updates below run
		 * even if no removals or rechecks were found.
		 */
		private void regroupThreads(SQLiteDatabase db) {
			if (this.aborted)
				return;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			boolean interrupted = pref.getBoolean("is_regroup_interrupt", false);
			pref.edit().putBoolean("is_regroup_interrupt", true).commit();

			ArrayList<CompositeKey> o = queryCompositeKeys(db);
			ArrayList<CompositeKey> removed = new ArrayList<CompositeKey>();
			ArrayList<GroupAddressPair> groupchg = queryGroupAddressPairs(db);
			ArrayList<Long> rechk = new ArrayList<Long>();

			boolean changed = checkRegroupChanges(db, o, removed, groupchg, rechk);

			// Returning here skips finishRegroup, so the interrupt flag stays true for the next
			// run.
			if (this.aborted)
				return;

			if (changed) {
				if (removed.size() > 0 || interrupted) {
					updateThreadGroups(db, o);
				}
				if (rechk.size() > 0 || interrupted) {
					updateGroupAddresses(db, groupchg, rechk, interrupted);
				}
			}

			// Keys are queried again after the updates. Only a growth in their count triggers
			// another pass, using the fresh list.
			ArrayList<CompositeKey> added = queryCompositeKeys(db);
			if (added.size() > o.size())
			{
				updateThreadGroups(db, added);
			}

			if (this.aborted)
				return;
			finishRegroup(true);
		}

		/**
		 * Null fields and a sourceMessageKey of 0 are left out so that the columns keep their
		 * defaults. body_messageKey is always set. A failed insert returns -1, which is not
		 * checked.
		 */
		private void insertBody2(SQLiteDatabase db, MessageDbWrapper message, long messageId) {
			ContentValues body = new ContentValues();
			String textContent = message.textContent;
			String htmlContent = message.htmlContent;
			String textReply = message.textReply;
			String htmlReply = message.htmlReply;
			long sourceMessageKey = message.sourceMessageKey;
			String introText = message.introText;

			if (textContent != null) {
				body.put("textContent", textContent);
			}
			if (htmlContent != null) {
				body.put("htmlContent", htmlContent);
			}
			if (textReply != null) {
				body.put("textReply", textReply);
			}
			if (htmlReply != null) {
				body.put("htmlReply", htmlReply);
			}
			if (sourceMessageKey != 0) {
				body.put("sourceMessageKey", Long.valueOf(sourceMessageKey));
			}
			if (introText != null) {
				body.put("introText", introText);
			}
			body.put("body_messageKey", Long.valueOf(messageId));
			db.insert("Body", "", body);
		}
	}

}
