package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.database.ContentHelper;
import app.mail.compose.FileInfo;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.provider.EmailProvider;
import limits.AttachmentSizeLimit;
import mail.io.StreamUtils;
import mail.util.LogUtil;
import mail.util.MessageUtil;

/**
 * Copies the content of a Uri into a local file and creates an attachment
 * record for it.
 */
public class UriAttachmentLoader {

    private final Uri uri;
    private final Context context;

    /**
     * Holds the string resource for the last failure. Callers read it through getErrorMessageId
     * after createAttachment returns null.
     */
    private int errorMessageId = R.string.can_not_attach_file;

    public UriAttachmentLoader(final Context context, final Uri uri) {
        if (context == null || uri == null) {
            throw new IllegalArgumentException();
        }
        this.uri = uri;
        this.context = context;
    }

    /**
     * Guesses the MIME type from the path's extension. When MimeTypeMap extracts none, the text
     * after the last dot is used. The result is null for unknown extensions, and initFromUri then
     * falls back to application/octet-stream.
     */
    private String getMimeTypeFromPath(String filePath) {
        final MimeTypeMap map = MimeTypeMap.getSingleton();
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        if (TextUtils.isEmpty(extension)) {
            final int index = filePath.lastIndexOf('.');
            if (index >= 0) {
                extension = filePath.substring(index + 1);
            }
        }
        return map.getMimeTypeFromExtension(extension);
    }

    /**
     * Fills the attachment's MIME type and display name from a content URI.
     *
     * @param contentUri
     *            The content URI that locates the desired attachment.
     * @param attachment
     *            The attachment in which the data is returned.
     * @param forceMimeType
     *            Ignore data (if any) in the query result, and use this MIME
     *            type instead.
     */
    private void fillFromContentUri(Uri contentUri, Attachment attachment, String forceMimeType) {
        Cursor metadataCursor = null;
        try {
            metadataCursor = ContentHelper.query(this.context, this.context.getContentResolver(), contentUri, null, null, null, null);
            if (metadataCursor == null) {
                throw new IllegalArgumentException("Query on " + contentUri + " returns null result.");
            }
            int metadataCount = metadataCursor.getCount();
            // Exactly one metadata row is required. Zero or several rows raise
            // IllegalArgumentException, which is rethrown below to the caller.
            if ((metadataCursor.getCount() != 1) || (!metadataCursor.moveToFirst())) {
                throw new IllegalArgumentException("Query on " + contentUri + " returns " + metadataCount + " rows.");
            }

            if (forceMimeType == null) {
                // Without a mime_type column the resolver's type is used. A null type leaves
                // mimeType as it was.
                if (metadataCursor.getColumnIndex("mime_type") == -1) {
                    String mime = this.context.getContentResolver().getType(contentUri);
                    if (mime != null) {
                        attachment.mimeType = mime;
                    }
                }
                else {
                    attachment.mimeType = metadataCursor.getString(metadataCursor.getColumnIndex("mime_type"));
                }
            }
            else {
                attachment.mimeType = forceMimeType;
            }

            // If the provider has no display name, build one from the time and
            // the MIME subtype
            final int columnIndex = metadataCursor.getColumnIndex("_display_name");
            if (columnIndex >= 0) {
                attachment.displayName = metadataCursor.getString(columnIndex);
            }
            else {
                // With no display name column and no MIME type, displayName stays unset. For
                // example, "image/png" gives "File<millis>.png".
                if (attachment.mimeType == null) {
                    return;
                }
                String[] list = attachment.mimeType.split("/", 0);
                if (list == null) {
                    return;
                }
                // The last element after splitting on "/" is used, so a type without a slash, such
                // as "text", gives "File<millis>.text".
                attachment.displayName = "File" + System.currentTimeMillis() + "." + list[list.length - 1];
            }
        } catch (IllegalArgumentException iae) {
            // forward this to the caller for handling/inspection
            throw iae;
        } catch (Exception e) {
            // Any other failure falls back to document info for this loader's own uri, not the
            // contentUri argument.
            FileInfo docMediaInfo = MessageUtil.getDocumentMediaInfo(this.context, this.uri);
            if (docMediaInfo != null) {
                attachment.displayName = docMediaInfo.getName();
                attachment.mimeType = docMediaInfo.getMimeType();
            }
        } finally {
            if (metadataCursor != null) {
                metadataCursor.close();
            }
        }
    }

    /**
     * Initialize this object based on incoming Uri data. This is a synchronous
     * operation that should be used off the UI thread.
     * 
     * @param contentUri
     *            A uri pointing to a content provider.
     * @param attachment
     *            The attachment to populate
     * @param forceMimeType
     *            Always use this mime type and ignore any data provided by
     *            the content provider
     */
    private void initFromUri(Uri contentUri, Attachment attachment, String forceMimeType) {

        LogUtil.flowOut("urifile", "initFromUri");

        String scheme = contentUri.getScheme();
        if (scheme.equals("file")) {
            // For file URIs, a forced type that is null or application/octet-stream is replaced by
            // the type guessed from the path.
            attachment.mimeType = forceMimeType == null || "application/octet-stream".equals(forceMimeType) ? getMimeTypeFromPath(contentUri.getPath())
                    : forceMimeType;
            // カメラで撮影した動画の場合の名前をつける
            String cameraScrapPath = DecoreMailApp.getCameraScrapFolderPath();
            // Camera temp videos get a generated name that keeps the text from the last dot, so
            // "x.temp.mp4" becomes "Video<millis>.mp4".
            if (contentUri.getPath().startsWith(cameraScrapPath) && contentUri.getPath().endsWith(".temp.mp4")) {
                String name = contentUri.getLastPathSegment();
                String ext = name.substring(name.lastIndexOf('.'));
                attachment.displayName = "Video" + System.currentTimeMillis() + ext;
            }
            else {
                attachment.displayName = contentUri.getLastPathSegment();
            }
        }
        else {
            fillFromContentUri(contentUri, attachment, forceMimeType);
        }

        // Every branch leaves a non-null mimeType.
        if (attachment.mimeType == null) {
            attachment.mimeType = "application/octet-stream";
        }

        LogUtil.flowIn("urifile", "initFromUri");
    }

    /**
     * Create an attachment from a Uri. This is a synchronous call intended to
     * be executed off the UI thread.
     * 
     * @param mimeType
     *            The mime type of the attachment (defaults to
     *            application/octet-stream)
     * @return The attachment object, or null if no attachment could be created.
     */
    public Attachment createAttachment(String mimeType) {
		// Set first so that the oversize returns report attach_file_failed. Every exception
		// path overwrites it with can_not_attach_file.
		errorMessageId = R.string.attach_file_failed;

        final Attachment attachment = new Attachment();

        File attachmentFile = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        
        try {
            inputStream = MessageUtil.openUriStream(context, uri);
            if (inputStream == null) {
                throw new FileNotFoundException();
            }
            // An available byte count above the limit returns null without reading metadata or
            // creating a file.
            if (inputStream.available() > AttachmentSizeLimit.getMaxSize()) {
                return null;
            }
            File f1 = EmailProvider.getAttachmentDbFile(context);
            if (!f1.exists()) {
                f1.mkdirs();
            }
            // May throw IllegalArgumentException, which is caught below. No local file exists yet
            // at that point.
            initFromUri(uri, attachment, mimeType);
            attachment.uri2 = uri;
            attachment.displayName = MessageUtil.replaceInvalidChars(attachment.displayName);
            // The local file name is current millis plus the extension of the normalized display
            // name, for example "12345" + ".jpg".
            attachmentFile = EmailProvider.getAttachmentFile(context, System.currentTimeMillis() + MessageUtil.getFileExtension(attachment.displayName));
            attachmentFile.createNewFile();
            outputStream = new FileOutputStream(attachmentFile);
            // size is the number of bytes actually copied, not the available() estimate.
            attachment.size = StreamUtils.copy(inputStream, outputStream);
            // A copied size above the limit removes the local file and returns null.
            if (attachment.size > AttachmentSizeLimit.getMaxSize()) {
                outputStream.close();
                outputStream = null;
                attachmentFile.delete();
                return null;
            }
            // filePath is set only after the whole copy succeeds.
            attachment.filePath = attachmentFile.getAbsolutePath();
        }
         catch (FileNotFoundException e) {
            errorMessageId = R.string.can_not_attach_file;
            Log.e("urifile", "IOException caught while opening stream", e);
            return null;
        } catch (IOException e) {
            errorMessageId = R.string.can_not_attach_file;
            Log.e("urifile", "IOException caught while create new file", e);
            // On IOException a partially written file is removed before null is returned.
            if (attachmentFile != null && attachmentFile.exists()) {
                attachmentFile.delete();
            }
            return null;
        } catch (IllegalArgumentException e) {
            errorMessageId = R.string.can_not_attach_file;
            Log.e("urifile", "IllegalArgumentException caught while initFromUri", e);
            return null;
        } catch (Exception e) {
            errorMessageId = R.string.can_not_attach_file;
            Log.e("urifile", "Exception caught while initFromUri", e);
            return null;
        } finally {
	    	// Each stream is closed in its own try, so a failure closing one still closes the
	    	// other. Close errors are only logged and do not change the result.
	    	try {
		    	if (inputStream != null) {
			    	inputStream.close();
		    	}
	    	} catch (IOException e) {
                Log.e("urifile", "IOException caught while closing stream", e);
	    	}
	    	try {
		    	if (outputStream != null) {
		    		outputStream.close();
		    	}
	    	} catch (IOException e) {
                Log.e("urifile", "IOException caught while closing stream", e);
	    	}
        }
        return attachment;
    }

    public int getErrorMessageId() {
        return errorMessageId;
    }
}
