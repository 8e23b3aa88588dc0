/*
 * Turns a file or content Uri into an Attachment backed by a file in the provider's attachment
 * directory, either by copying the bytes or by handing large JPEGs to a resize step. initIfNeeded
 * runs initFromUri once to fill in the display name, byte size, mime type and pixel dimensions.
 * attachFileWithTask and canAttach both call it before shouldCompress and canCopyDirectly choose a
 * path. Stream probes run on worker threads raced against a five-second timer; if the timer wins,
 * networkPic is set and initialization stops early. errorResId holds the message for the latest
 * failure, so a caller can show it after attach returns null.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.mail.compose.FileInfo;
import app.database.ContentHelper;
import gif.GifDecoder;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.provider.EmailProvider;
import app.prefs.ProfileSettingManager;
import mail.io.StreamUtils;
import mail.util.LogUtil;
import mail.util.MessageUtil;

public class ImageAttachmentLoader {
    private final Uri uri;
    private Attachment attachment;
    private final Context context;
    private int width;
    private int height;
    private boolean animated;
    /**
     * Byte threshold above which JPEGs count as too large; zero or less makes attachFileWithTask
     * fail at once.
     */
    private int sizeLimit;
    private int errorResId = R.string.can_not_attach_file;
    /**
     * Set from a timer thread when a probe of the stream takes longer than five seconds.
     */
    private boolean networkPic;
    /**
     * Byte count from the provider's SIZE column or from document info; it stays 0 when neither is
     * available, which is why callers take the maximum with available().
     */
    private int size;
    /**
     * Monitors the calling thread waits on until either the probe thread or the timeout timer
     * notifies.
     */
    private Object gifLock = new Object();
    private Object sizeLock = new Object();

    public ImageAttachmentLoader(Context context, Uri uri, int sizelimit) {
        if ((context == null) || (uri == null)) {
            throw new IllegalArgumentException();
        }
        this.uri = uri;
        this.context = context;
        this.sizeLimit = sizelimit;
    }

    /**
     * Only a non-inline JPEG above sizeLimit is refused; inline mode, any non-JPEG type, or a JPEG
     * within the limit may be copied. With a limit of 100000, a non-inline image/jpeg of 150000
     * bytes returns false.
     */
    private boolean canCopyDirectly(boolean inline, String mimeType, int size) {
        if ((size <= this.sizeLimit) || inline || 
                (!"image/jpeg".equalsIgnoreCase(mimeType) && !"image/jpg".equalsIgnoreCase(mimeType))) {            
                return true;
        } else {
            return false;
        }
    }

    private void initFromUri(Uri uri, final Attachment attachment) {
        LogUtil.flowOut("uriimage", "initFromUri");
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            String uriStr = uri.getPath();
            String cameraFolder = DecoreMailApp.getCameraScrapFolderPath();
            // Camera scratch files ending in .temp.jpg get a generated name such as
            // Image<millis>.jpg, which keeps the last extension.
            if ((uriStr != null) && uriStr.startsWith(cameraFolder) && uriStr.endsWith(".temp.jpg")) {
                String lastName = uri.getLastPathSegment();
                String suffix = lastName.substring(lastName.lastIndexOf('.'));
                attachment.displayName = "Image" + System.currentTimeMillis() + suffix;
            } else {
                attachment.displayName = uri.getLastPathSegment();
            }
        } else if ("content".equalsIgnoreCase(scheme)) {
            Cursor cursor = null;
            try {
                cursor = ContentHelper.query(context, context.getContentResolver(), uri, null, null, null, null);
                if (cursor == null) {
                    throw new IllegalArgumentException("Query on " + uri + " returns null result.");
                }
                // Exactly one row is required; anything else throws IllegalArgumentException,
                // which the catch below rethrows to the caller instead of using the metadata
                // fallback.
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    List<String> paths = uri.getPathSegments();
                    String name = paths.get(0);
                    if (cursor.getColumnIndex(OpenableColumns.SIZE) >= 0) {
                        size = cursor.getInt(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
                    }
                    // For a first path segment of "Attachment", the DISPLAY_NAME column must exist
                    // (getColumnIndexOrThrow); for other providers a missing column just leaves
                    // displayName unset.
                    if (name.equalsIgnoreCase("Attachment")) {
                        attachment.displayName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    } else {
                        int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (columnIndex >= 0) {
                            attachment.displayName = cursor.getString(columnIndex);
                        }
                    }
                } else {
                    throw new IllegalArgumentException("Query on " + uri + " returns 0 or multiple rows.");
                }
            } catch (IllegalArgumentException ex) {
                throw ex;
            } catch (Exception e) {
                // Other query failures fall back to the document's metadata for the name and size.
                FileInfo fileInfo = MessageUtil.getDocumentMediaInfo(context, this.uri);
                if (fileInfo != null) {
                    attachment.displayName = fileInfo.getName();
                    size = (int)fileInfo.getSize();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        
        InputStream stream = null;
        Timer timer = null;
        try {
            stream = MessageUtil.openUriStream(context, this.uri);
            if (stream != null) {
                // A stream that cannot be read within the timeout is treated as a network picture
                timer = new Timer();
                timer.schedule(new TimerTask() {
                                   @Override
                                   public void run() {
                                       if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
                                           Log.d("Mail.app", " check gif timeout!!! should be a network pic.");
                                       }
                                       ImageAttachmentLoader.this.networkPic = true;
                                       synchronized (gifLock) {
                                          gifLock.notifyAll();
                                       }
                                   }
                               }, 5000L);
                final InputStream gifStream = stream;
                Thread gifThread = new Thread(new Runnable() {
                                                  public void run() {
                                                      if (GifDecoder.isGif(gifStream)) {
                                                          animated = true;
                                                      }
                                                      synchronized (gifLock) {
                                                         gifLock.notifyAll();
                                                      }
                                          }
                                          });
                // The thread starts while this thread holds the lock, so neither the thread's
                // notifyAll nor the timer's can run until wait has released the monitor. An
                // interrupt is only logged, and the method goes on.
                synchronized (gifLock) {
                    gifThread.start();
                    try {
                        gifLock.wait();
                    } catch (InterruptedException e) {
                        Log.e("uriimage", "", e);
                    }
                }
            } else {
                throw new FileNotFoundException();
            }
        } catch (FileNotFoundException e) {
            Log.e("uriimage", "FileNotFoundException caught while opening stream", e);
        } finally {
            // The timer is cancelled and the stream closed whichever side notified first.
            if (timer != null) {
               timer.cancel();
            }
            StreamUtils.closeQuietly(stream);
        }

        // A network picture returns here, leaving mimeType, width and height unset.
        if (networkPic) {
            if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
                Log.d("Mail.app", " is network pic, abort");
            }
            return;
        }

        // The decode pass below overwrites this with BitmapFactory's outMimeType once it finishes.
        if (animated) {
            attachment.mimeType = "image/gif";
        }
        try {
            // The stream is reopened because the GIF check consumed the first one.
            stream = MessageUtil.openUriStream(context, this.uri);
            if (stream != null) {
                final BitmapFactory.Options o = new BitmapFactory.Options();
                // inJustDecodeBounds makes decodeStream read only the header and fill outWidth,
                // outHeight and outMimeType without allocating pixels.
                o.inJustDecodeBounds = true;
                timer = new Timer();
                timer.schedule(new TimerTask() {
                                   @Override
                                   public void run() {
                                       if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
                                           Log.d("Mail.app", " check width/height timeout!!! should be a network pic.");
                                       }
                                       ImageAttachmentLoader.this.networkPic = true;
                                       synchronized (sizeLock) {
                                          sizeLock.notifyAll();
                                       }                                       
                                   }
                               }, 5000L);
                final InputStream stream2 = stream;
                Thread decodeThread = new Thread(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         BitmapFactory.decodeStream(stream2, null, o);
                                                         synchronized (sizeLock) { 
                                                            sizeLock.notifyAll();
                                                         }
                                                     }
                });
                synchronized (sizeLock) { 
                    decodeThread.start();
                    try {
                        sizeLock.wait();
                    } catch (InterruptedException e) {
                        Log.e("uriimage", "", e);
                    }
                }
                
                if (networkPic) {
                    if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
                        Log.d("Mail.app", " is network pic, abort");
                    }
                    return;
                }
                
                attachment.mimeType = o.outMimeType;
                // Without a name, one is built from the mime subtype; for example, image/png gives
                // Image<millis>.png.
                if ((attachment.displayName == null) && (attachment.mimeType != null)) {
                    String[] splits = attachment.mimeType.split("/", 0);
                    if (splits != null) {
                       attachment.displayName =
                             "Image" + System.currentTimeMillis() + "." + splits[splits.length - 1];
                    }
                }
                width = o.outWidth;
                height = o.outHeight;
            } else {
                throw new FileNotFoundException();
            }
        } catch (FileNotFoundException e) {
            Log.e("uriimage", "IOException caught while opening stream", e);
        } finally {
            if (timer != null) {
               timer.cancel();
            }
            StreamUtils.closeQuietly(stream);
        }
        LogUtil.flowIn("uriimage", "initFromUri");
    }

    /**
     * The Uri is read only while no Attachment exists. Because attachFileWithTask sets attachment
     * to null on failure, a later call reads the Uri again.
     */
    private void initIfNeeded() {
        if (attachment == null) {
            attachment = new Attachment();
            initFromUri(uri, attachment);
        }
    }

    /**
     * Inline mode compresses any JPEG above sizeLimit. Otherwise the profile's image limitation
     * must also be no more than sizeLimit. For example, with sizeLimit 200000, a 300000-byte
     * non-inline JPEG is compressed only when getImageLimitation() is 200000 or less. If it is
     * not, canCopyDirectly also refuses, and attaching fails.
     */
    private boolean shouldCompress(boolean inline, String mimeType, int size) {
        if (inline) {
            if (("image/jpeg".equalsIgnoreCase(mimeType) || "image/jpg".equalsIgnoreCase(mimeType)) && (size > this.sizeLimit)) {
                return true;
            } else {
                return false;
            }
        }
        ProfileSettingManager psm = new ProfileSettingManager(context);
        int imagelimit = psm.getImageLimitation();
        if ((("image/jpeg".equalsIgnoreCase(mimeType) || "image/jpg".equalsIgnoreCase(mimeType)) && size > this.sizeLimit)
            && (imagelimit <= this.sizeLimit)) {
            return true;
        } else {
            return false;
        }
    }

    public Attachment attach(boolean inlineMode, boolean showToast) {
        return attachFileWithTask(inlineMode, showToast, null);
    }

    /**
     * Returns the filled Attachment, or null with errorResId set. The task is only passed on to
     * the resize step.
     */
    public Attachment attachFileWithTask(boolean inlineMode, boolean showToast, AsyncTask<?, ?, ?> task) {
        errorResId = inlineMode ? R.string.insert_image_failed : R.string.attach_file_failed;
        if (this.sizeLimit <= 0) {
            if (showToast) {
                MessageUtil.makeToast(context, errorResId, Toast.LENGTH_LONG).show();
            }
            return null;
        }
        InputStream inputStream = null;
        try {
            // The stream is opened first, so an unreadable source fails before the directory is
            // created or the Uri is read for metadata.
            inputStream = MessageUtil.openUriStream(context, uri);
            if (inputStream != null) {
                File attachDir = EmailProvider.getAttachmentDbFile(context);
                if (!attachDir.exists()) {
                    attachDir.mkdirs();
                }
                File file = null;
                initIfNeeded();
                attachment.uri2 = uri;
                attachment.displayName = MessageUtil.shortenFileName(attachment.displayName);
                // The larger of the provider-reported size and available() is used, because
                // available() is only an estimate of readable bytes.
                if (shouldCompress(inlineMode, attachment.mimeType, Math.max(size, inputStream.available()))) {
                    if (showToast) {
                        MessageUtil.makeToast(context, R.string.compressing, Toast.LENGTH_SHORT).show();
                    }
                    // The resize uses the pixel dimensions recorded by initFromUri; if network
                    // detection cut that short, they are still 0.
                    attachment.size = inputStream.available();
                    file = MessageUtil.resizeImageAttachment(context, width, height, sizeLimit, attachment, 
                                                             10, task);
                } else if (canCopyDirectly(inlineMode, attachment.mimeType, Math.max(size, inputStream.available()))) {
                    // A millisecond prefix keeps copies of files with the same name from
                    // colliding.
                    String filename = System.currentTimeMillis() + MessageUtil.encodeFileName(attachment.displayName);
                    File dest = EmailProvider.getAttachmentFile(context, filename);
                    dest.createNewFile();
                    FileOutputStream fos = new FileOutputStream(dest);
                    try {
                        attachment.size = StreamUtils.copy(inputStream, fos);
                    } finally {
                        fos.close();
                    }
                    file = dest;
                }
                if (file != null) {
                    attachment.filePath = file.getAbsolutePath();
                    if (inlineMode) {
                       // An inline image gets a content-id of the form <millis>@decomail, which
                       // the message body can refer to.
                       attachment.contentId = System.currentTimeMillis() + "@decomail";
                    }
                } else {
                    if (showToast) {
                        MessageUtil.makeToast(context, errorResId, Toast.LENGTH_LONG).show();
                    }
                    attachment = null;
                }
                return attachment;
            } else {
                throw new FileNotFoundException();
            }
        } catch (FileNotFoundException e) {
            errorResId = R.string.can_not_attach_file;
            Log.e("uriimage", "IOException caught while opening stream", e);
            return null;
        } catch (IOException ioe) {
            errorResId = R.string.can_not_attach_file;
            Log.e("uriimage", "IOException caught while opening stream", ioe);
            return null;
        } catch (Exception e) {
            errorResId = R.string.can_not_attach_file;
            Log.e("uriimage", "Exception caught", e);
            return null;            
        }finally {
            if (inputStream != null) {
                StreamUtils.closeQuietly(inputStream);
            }
        }
    }

    public int getErrorResId() {
        return errorResId;
    }

    /**
     * Returns true only when shouldCompress holds for the image. The IllegalArgumentException
     * thrown for a network picture or an unopenable Uri is not caught and reaches the caller;
     * IOExceptions are logged and give false.
     */
    public boolean canAttach(boolean inlineMode) {
        InputStream inputStream = null;
        boolean result = false;
        try {
            inputStream = MessageUtil.openUriStream(context, uri);
            if (inputStream != null) {
                int size = inputStream.available();
                initIfNeeded();
                if (networkPic) {
                    throw new IllegalArgumentException("Network pic! abort it");
                }
                result = shouldCompress(inlineMode, attachment.mimeType, Math.max(this.size, size));
            } else {
                throw new IllegalArgumentException("Can not open the uri! abort it");
            }
        } catch (FileNotFoundException e) {
            Log.e("uriimage", "IOException caught while opening stream", e);
        } catch (IOException e) {
            Log.e("uriimage", "IOException caught while opening stream", e);
        } finally {
            StreamUtils.closeQuietly(inputStream);
        }
        return result;
    }
}
