/*
 * Keeps the attachment rows shown while composing a message in step with the WorkingMessage. The
 * public attach methods start a background task that fits the source. A MessageAttachmentTask
 * handles message URIs, a UriAttachmentTask handles a single typed or untyped URI, and a
 * LoadAttachmentsTask handles a batch of URIs. Each task is added to the compose state's task list
 * when it starts and removed in its onPostExecute. On the UI thread, onPostExecute runs
 * prepareAttachment and then attachIfValid. workingMessage is used without a null check, so
 * setWorkingMessage must be called before anything is attached.
 */
package jp.norvemex.mb.mail.ui;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import app.mail.compose.WorkingMessage;
import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import mail.util.MessageUtil;
import mail.util.PermissionUtil;
import v4.MimeTypeUtils;

public class AttachmentEditor extends LinearLayout
{
    private LayoutInflater inflater;
    private WorkingMessage workingMessage;
    private ComposeActivity composeActivity;
    private ComposeActivity.ComposeMessageState composeMessageState;

    /**
     * One entry per row in the layout, in the order added; removeAttachment drops entries as their
     * views leave.
     */
    protected ArrayList<AttachmentComposerItemView> attachmentViews = new ArrayList<AttachmentComposerItemView>();

    protected Context context;

    public AttachmentEditor(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public AttachmentEditor(Context context)
    {
        super(context);

        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setComposeActivity(ComposeActivity composeActivity)
    {
        this.composeActivity = composeActivity;
    }

    public void setComposeMessageState(ComposeActivity.ComposeMessageState composeMessageState)
    {
        this.composeMessageState = composeMessageState;
    }

    public void setWorkingMessage(WorkingMessage workingMessage)
    {
        this.workingMessage = workingMessage;
    }

    /**
     * startIndex and failCount seed the task's counters, and the result list collects every
     * attachment the task adds. The string passed as timeStamp becomes the task's default MIME
     * type. The task is registered only when composeMessageState is set.
     */
    public void startLoadTask(ArrayList<Uri> uris, ArrayList<Attachment> result, String timeStamp, ArrayList<String> displayNames, int startIndex, int failCount, boolean forceTypeCheck)
    {
        AsyncTask loadTask = new LoadAttachmentsTask(uris, result, timeStamp, displayNames, startIndex, failCount, forceTypeCheck);
        loadTask.execute(new Void[0]);
        if (composeMessageState != null)
            composeMessageState.tasks.add(loadTask);
    }

    public void startMessageTask(ImageAttachmentLoader imageAttachmentLoader)
    {
        AsyncTask messageTask = new MessageAttachmentTask(imageAttachmentLoader);
        messageTask.execute(new Void[0]);
        if (composeMessageState != null)
            composeMessageState.tasks.add(messageTask);
    }

    public void startUriTask(UriAttachmentLoader uriAttachmentLoader, String mimeType)
    {
        AsyncTask uriTask = new UriAttachmentTask(uriAttachmentLoader, mimeType);
        uriTask.execute(new Void[0]);
        if (composeMessageState != null)
            composeMessageState.tasks.add(uriTask);
    }

    /**
     * Builds a row without registering the attachment in workingMessage; bFromUser is true, so an
     * out-of-memory failure shows a toast.
     */
    private void addAttachment(Attachment attachment)
    {
        addAttachmentView(attachment, true);
    }

    /**
     * Null attachments and those with a content id get no row. The row layout depends on whether
     * this editor is a JointAttachmentEditor. Binding can run out of memory, so a collection is
     * requested first. An OutOfMemoryError removes the attachment from workingMessage and returns
     * false, so no half-bound row is added.
     */
    private boolean addAttachmentView(Attachment attachment, boolean bFromUser)
    {
        if (attachment == null || attachment.hasContentId())
            return false;
        AttachmentComposerItemView attachmentView;
        boolean jointMode;
        jointMode = (this instanceof JointAttachmentEditor);
        if (!jointMode) {
            attachmentView = (AttachmentComposerItemView)inflater.inflate(R.layout.compose_attachment_item, null);
            attachmentView.setTextColor();
            Drawable drawable = ResourceManager.getDrawable("default_button_background");
            if (drawable != null)
                attachmentView.setBackgroundDrawable(drawable);
        } else {
            attachmentView = (AttachmentComposerItemView)inflater.inflate(R.layout.joint_compose_attachment_item, null);
        }
        attachmentView.setParent(this);
        try {
            System.gc();
            if (jointMode)
                attachmentView.setJointModeAttachmentIcon();
            attachmentView.bind(attachment, jointMode);
        } catch(OutOfMemoryError e) {
            workingMessage.removeAttachment(attachment);
            if (bFromUser)
                MessageUtil.makeToast(context, R.string.attach_file_failed, Toast.LENGTH_LONG).show();
            return false;
        }
        attachmentViews.add(attachmentView);
        addViewToLayout(attachmentView);

        return true;
    }

    /**
     * Frees the row's bitmap; a null or already recycled bitmap is left alone.
     */
    private void recycleBitmap(AttachmentComposerItemView attachmentItem)
    {
        Bitmap bitmap = attachmentItem.getImageBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            System.gc();
        }
    }

    protected void addViewToLayout(AttachmentComposerItemView attachmentItem)
    {
        addView(attachmentItem);
    }

    /**
     * URIs under the MediaStore external images URI, or containing "picasa" after the first
     * character, get insert2 and a recordId of -1; others pass through unchanged.
     */
    private void prepareAttachment(Attachment attachment)
    {
        String s = attachment.uri2.toString();
        if (s.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()) || s.indexOf("picasa") > 0) {
            attachment.insert2(context);
            attachment.recordId = -1L;
        }
    }

    /**
     * Passes bFromUser as true, so a failure here still shows a toast.
     */
    private void attachQuietly(Attachment attachment)
    {
        attachIfValid(attachment, true);
    }

    /**
     * An attachment already in workingMessage skips addAttachment and goes straight to building a
     * row; otherwise addAttachment must succeed. On refusal the attachment is removed again and
     * false is returned, with a toast only when bFromUser is true.
     */
    private boolean attachIfValid(Attachment attachment, boolean bFromUser)
    {
        if (attachment == null || attachment.hasContentId())
            return false;
        if (workingMessage.containsAttachment(attachment) || workingMessage.addAttachment(attachment)) {
            return addAttachmentView(attachment, bFromUser);
        } else {
            workingMessage.removeAttachment(attachment);
            if (bFromUser)
                MessageUtil.makeToast(context, R.string.attach_file_failed, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private void attachUriWithoutType(Uri uri)
    {
        UriAttachmentLoader uriAttachmentLoader = new UriAttachmentLoader(context, uri);
        startUriTask(uriAttachmentLoader, null);
    }

    /**
     * Starts a fresh batch at index 0 with zero failures and an empty results list.
     */
    public void attachFiles(ArrayList<Uri> uris, String mimeType, ArrayList<String> displayNames, boolean forceTypeCheck)
    {
        startLoadTask(uris, new ArrayList<Attachment>(), mimeType, displayNames, 0, 0, forceTypeCheck);
    }

    public void attachUriAsFile(Uri uri)
    {
        attachUriWithoutType(uri);
    }

    /**
     * Checks message, file and Picasa types in that order; file and Picasa URIs are both loaded
     * with a null type, anything else with its given type.
     */
    public void attachByMimeType(Uri uri, String mimeType)
    {
        if (MimeTypeUtils.isMessageType(mimeType))
            attachMessageUri(uri);
        else if (MimeTypeUtils.isFileType(mimeType))
            attachUriAsFile(uri);
        else if (MimeTypeUtils.isPicasaType(mimeType))
            attachPicasaUri(uri);
        else
            attachUriWithType(uri, mimeType);
    }

    /**
     * The space left in the message is read here on the calling thread and handed to the loader.
     */
    public void attachMessageUri(Uri uri)
    {
        int remaining = workingMessage.getRemainingSizeFor(null);
        ImageAttachmentLoader imageAttachmentLoader = new ImageAttachmentLoader(context, uri, remaining);
        startMessageTask(imageAttachmentLoader);
    }

    public void attachUriWithType(Uri uri, String mimeType)
    {
        UriAttachmentLoader uriAttachmentLoader = new UriAttachmentLoader(context, uri);
        startUriTask(uriAttachmentLoader, mimeType);
    }

    public void attachPicasaUri(Uri uri)
    {
        attachUriWithoutType(uri);
    }

    public void addAttachments(ArrayList<Attachment> attachments)
    {
        Iterator<Attachment> iterator = attachments.iterator();
        while (iterator.hasNext())
            addAttachment(iterator.next());
    }

    /**
     * Walks backwards because removeAttachment shrinks attachmentViews; counting up would skip the
     * entry that shifts into each removed slot.
     */
    public void removeAllAttachments()
    {
        for (int i = attachmentViews.size() - 1; i >= 0; i--)
            removeAttachment(attachmentViews.get(i));
    }

    /**
     * The bitmap is recycled last, after the view has left the layout.
     */
    public void removeAttachment(AttachmentComposerItemView attachmentItem)
    {
        Attachment attachment = attachmentItem.getAttachment();
        workingMessage.removeAttachment(attachment);
        attachmentViews.remove(attachmentItem);
        removeViewFromLayout(attachmentItem);
        recycleBitmap(attachmentItem);
    }

    protected void removeViewFromLayout(AttachmentComposerItemView attachmentItem)
    {
        removeView(attachmentItem);
    }
    
    /**
     * A non-null result is prepared, attached with toasts enabled, and the options menu is
     * invalidated; the task leaves the compose state's list here even when the result is null.
     */
    private abstract class BaseAttachmentTask extends AsyncTask<Void, Boolean, Attachment>
    {
        protected void onPostExecute(Attachment attachment)
        {
            if (attachment != null) {
                prepareAttachment(attachment);
                attachQuietly(attachment);
                if (composeActivity != null)
                    composeActivity.invalidateOptionsMenu();
            }
            if (composeMessageState != null)
                composeMessageState.tasks.remove(this);
        }        
    }
    
    class MessageAttachmentTask extends BaseAttachmentTask
    {
        ImageAttachmentLoader loader;

        /**
         * True when onPreExecute started the progress display; otherwise doInBackground tries
         * again.
         */
        private boolean progressShown;

        /**
         * Written on the worker thread on failure and read in onPostExecute to choose the toast
         * text.
         */
        private int errorRes;

        public MessageAttachmentTask(ImageAttachmentLoader imageAttachmentLoader)
        {
            super();
            loader = imageAttachmentLoader;
        }

        /**
         * A cancelled task gets this callback instead of onPostExecute, so progress must be
         * dismissed here.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            if (composeActivity != null)
                composeActivity.dismissProgress();            
        }

        /**
         * The base step runs first, so a successful attachment is already attached before progress
         * is dismissed.
         */
        protected void onPostExecute(Attachment attachment)
        {
            super.onPostExecute(attachment);

            if (composeActivity != null && !composeActivity.isFinishing())
                composeActivity.dismissProgress();
            if (attachment == null)
                MessageUtil.makeToast(context, errorRes, Toast.LENGTH_LONG).show();
        }

        /**
         * The result of canAttach(false) is published as progress; when it is true, the dialog
         * switches to the converting text. An IllegalArgumentException from canAttach ends the
         * load with can_not_attach_file. When attachFileWithTask returns null, the error id comes
         * from the loader.
         */
        protected Attachment doInBackground(Void... args)
        {
            if (!progressShown && composeActivity != null)
                composeActivity.startProgress(R.string.processing);
            Attachment attachment = null;
            if (!isCancelled()) {
                try {
                    publishProgress(new Boolean[] {loader.canAttach(false)});
                } catch (IllegalArgumentException e) {
                    if (Log.isLoggable("Mail.app", Log.VERBOSE))
                        Log.e("Mail.app", "Network pic, abort it", e);
                    errorRes = R.string.can_not_attach_file;
                    return attachment;
                }
                attachment = loader.attachFileWithTask(false, false, MessageAttachmentTask.this);
                if (attachment == null)
                    errorRes = loader.getErrorResId();
            }
            return attachment;
        }

        protected void onProgressUpdate(Boolean... args)
        {
            if (!isCancelled() && args[0].booleanValue() && composeActivity != null && !composeActivity.isFinishing())
                composeActivity.showProgress(R.string.converting);
        }

        protected void onPreExecute()
        {
            if (composeActivity != null)
                progressShown = composeActivity.startProgress(R.string.processing);
        }               
    }

    class UriAttachmentTask extends BaseAttachmentTask
    {
        String mimeType;

        UriAttachmentLoader loader;

        private boolean progressShown;

        private int errorRes;

        public UriAttachmentTask(UriAttachmentLoader uriAttachmentLoader, String mimeType)
        {
            super();

            this.mimeType = mimeType;
            loader = uriAttachmentLoader;
        }

        @Override
        protected void onPostExecute(Attachment attachment)
        {
            super.onPostExecute(attachment);

            if (composeActivity != null && !composeActivity.isFinishing())
                composeActivity.dismissProgress();

            // The loader's error text is shown on Android 13 or later, or when
            // WRITE_EXTERNAL_STORAGE is granted; otherwise the no-storage-permission message
            // replaces it.
            if (attachment == null) {
                if (MessageUtil.isAndroid13OrLater()
                    || PermissionUtil.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    MessageUtil.makeToast(context, errorRes, Toast.LENGTH_LONG).show();
                } else {
                    MessageUtil.makeToast(context, R.string.no_storage_permission_attach_failed, Toast.LENGTH_LONG).show();
                }
            }
        }

        protected Attachment doInBackground(Void... args)
        {
            if (!progressShown && composeActivity != null)
                composeActivity.startProgress(R.string.processing);
            Attachment attachment = null;
            if (!isCancelled()) {
                attachment = loader.createAttachment(mimeType);
                if (attachment == null)
                    errorRes = loader.getErrorMessageId();
            }
            return attachment;
        }


        protected void onPreExecute()
        {
            if (composeActivity != null)
                progressShown = composeActivity.startProgress(R.string.processing);
        }   
        
    }
    
    /**
     * Loads a list of URIs in one background pass. Every attachment except the last is handed to
     * onProgressUpdate, and the last becomes the result handled in onPostExecute. Both steps add
     * successes to results and advance index. failCount counts loads the loaders reported as not
     * attachable.
     */
    class LoadAttachmentsTask extends AsyncTask<Void, Attachment, Attachment>
    {
        int index;

        int failCount;

        ArrayList<Uri> uris;

        ArrayList<Attachment> results;

        String mimeType;

        /**
         * Display names indexed like uris; read for content URIs only when the type is an MMS type
         * or convert is set, so it must then be at least as long as uris.
         */
        ArrayList<String> names;

        /**
         * When true, each content URI's type is looked up with MessageUtil.getMimeType, falling
         * back to mimeType.
         */
        boolean convert;

        private boolean progressShown;

        public LoadAttachmentsTask(ArrayList<Uri> tmpUris, ArrayList<Attachment> tmpResults, String timeStamp, ArrayList<String> displayNames, int tmpIndex, int tmpFailCount, boolean forceTypeCheck)
        {
            super();

            uris = tmpUris;
            results = tmpResults;
            mimeType = timeStamp;
            names = displayNames;
            index = tmpIndex;
            failCount = tmpFailCount;
            convert = forceTypeCheck;
        }

        /**
         * Cancellation is checked before the loop and after each URI. Any other exception is
         * logged and leaves attachment null without touching failCount, so the summary in
         * onPostExecute becomes attach_file_failed.
         */
        protected Attachment doInBackground(Void... args)
        {
            if (!progressShown && composeActivity != null)
                composeActivity.showProgress(R.string.processing);
            Attachment attachment = null;
            boolean result = isCancelled();
            if (result)
                return attachment;
            int size = uris.size();
            for (int index1 = index; index1 < size; index1++) {
                attachment = null;
                try {
                    Uri uri = uris.get(index1);
                    String tmpUri = uri.toString().toLowerCase();
                    boolean attachResult = false;
                    boolean attachM4a = false;
                    boolean attachVideo = false;
                    boolean content = "content".equals(uri.getScheme());
                    String mimeType_ = mimeType;
                    if (content && convert)
                        mimeType_ = MessageUtil.getMimeType(context, uri, mimeType_);
                    boolean typeResult = MimeTypeUtils.isMmsType(mimeType_);
                    // Non-content URIs are classified by the file name in their lowercased string
                    // form.
                    if (!content) {
                        attachResult = MessageUtil.isImageFileName(tmpUri);
                        attachM4a = MessageUtil.isMidiOrAmrFile(tmpUri);
                        attachVideo = MessageUtil.isVideoFileName(tmpUri);
                    }
                    if (content && (typeResult || convert)) {
                        String tmpName = names.get(index1);
                        attachResult = MessageUtil.isImageFileName(tmpName);
                        attachM4a = MessageUtil.isMidiOrAmrFile(tmpName);
                        attachVideo = MessageUtil.isVideoFileName(tmpName);
                    }
                    // Images go first and are loaded within the message's remaining size; an
                    // IllegalArgumentException counts as a failure.
                    if (MimeTypeUtils.isImageType(mimeType_) || attachResult) {
                        try {
                            ImageAttachmentLoader imageAttachmentLoader = new ImageAttachmentLoader(context, uri, workingMessage.getRemainingSizeFor(null));
                            imageAttachmentLoader.canAttach(false);
                            attachment = imageAttachmentLoader.attachFileWithTask(false, false, this);
                        } catch(IllegalArgumentException e) {
                            if (Log.isLoggable("Mail.app", Log.VERBOSE))
                                Log.e("Mail.app", "Network pic, abort it", e);
                            attachment = null;
                            failCount++;
                        }
                    } else if (MimeTypeUtils.isStreamType(mimeType_) || attachVideo || MimeTypeUtils.isSupportedType(mimeType_) || attachM4a) {
                        UriAttachmentLoader uriAttachmentLoader = new UriAttachmentLoader(context, uri);
                        attachment = uriAttachmentLoader.createAttachment(null);
                        if (uriAttachmentLoader.getErrorMessageId() == R.string.can_not_attach_file)
                            failCount++;
                    } else {
                        UriAttachmentLoader uriAttachmentLoader = new UriAttachmentLoader(context, uri);
                        attachment = uriAttachmentLoader.createAttachment(mimeType_);
                        if (uriAttachmentLoader.getErrorMessageId() == R.string.can_not_attach_file)
                            failCount++;
                    }
                } catch(Exception e) {
                    Log.e("Mail.app", "", e);
                }
                if (isCancelled())
                    break;
                // The last URI is returned rather than published. A null attachment is still
                // published, so index advances for failed URIs too.
                if (index1 != size - 1)
                    publishProgress(new Attachment[] {attachment});
            }
            return attachment;
        }

        /**
         * A summary toast appears only when fewer attachments were added than URIs given. With 3
         * URIs, 1 added plus 2 failures accounts for all 3 but not every URI failed, giving
         * can_not_attach_files. 0 added with 3 failures gives can_not_attach_all_files. 1 added
         * with 1 failure leaves one URI unaccounted, giving attach_file_failed.
         */
        protected void onPostExecute(Attachment result)
        {
            index++;
            if (result != null) {
                prepareAttachment(result);
                if (attachIfValid(result, false))
                    results.add(result);
            }
            if (composeMessageState != null)
                composeMessageState.tasks.remove(this);
            if (composeActivity != null && !composeActivity.isFinishing()) {
                composeActivity.dismissProgress();
                composeActivity.invalidateOptionsMenu();
            }
            if (results.size() != uris.size()) {
                int tips = 0;
                if (results.size() + failCount != uris.size())
                    tips = R.string.attach_file_failed;
                else if (failCount == uris.size())
                    tips = R.string.can_not_attach_all_files;
                else if (failCount > 0)
                    tips = R.string.can_not_attach_files;
                if (tips != 0)
                    MessageUtil.makeToast(context, tips, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Runs for each URI before the last as soon as it finishes, so rows appear while the batch
         * is still loading.
         */
        protected void onProgressUpdate(Attachment... args)
        {
            if (!isCancelled() && args.length > 0) {
                index++;
                Attachment attachment = args[0];
                if (attachment != null) {
                    prepareAttachment(attachment);
                    if (attachIfValid(attachment, false))
                        results.add(attachment);
                }
            }
        }

        /**
         * Records whether progress was shown, so doInBackground shows it only if this failed.
         */
        protected void onPreExecute()
        {
            if (composeActivity != null)
                progressShown = composeActivity.showProgress(R.string.processing);
        }        
    }
}
