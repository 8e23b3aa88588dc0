/*
 * Shows an image attachment as a preview scaled to half the smaller screen dimension, with a
 * placeholder icon until the file exists. bindViews runs after inflation, and setAttachment then
 * either shows the image at once when a file path is known or leaves the progress state to
 * updateViews, with onAttachmentReady loading the image later. A tap opens the image in a specific
 * external photo browser when that package and activity are available, and otherwise uses the base
 * behaviour. release recycles the cached bitmap if it is still reachable.
 */
package jp.norvemex.mb.mail.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.provider.EmailProvider;
import mail.util.MessageUtil;

public class ImageAttachmentView extends AttachmentView {
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            openAttachment();
        }
    };
    /**
     * A weak reference, so this view does not keep the bitmap alive; release can recycle it only
     * if it has not been collected.
     */
    private WeakReference<Bitmap> cachedBitmap;

    public ImageAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void bindViews() {
        iconView = (ImageView)findViewById(R.id.image);
        titleView = (TextView)findViewById(R.id.image_describe);
        progressBar = (ProgressBar)findViewById(R.id.download_progress);
        iconView.setImageDrawable(ResourceManager
                .getDrawable("ic_image_not_download"));
    }

    /**
     * Does nothing when the file is missing, so the placeholder icon stays.
     */
    private void setImage(Attachment attachment) {
        File file = EmailProvider.getFileForPath(context, attachment.filePath);
        if (file.exists()) {
            // scale the image to half of the smaller screen dimension
            int minSize = MessageUtil.getMinScreenDimension(context) >> 1;
            // For example, a smaller screen dimension of 1080 gives 540 as the first size
            // argument.
            Bitmap bitmap = MessageUtil.createBitmapSafely(iconView, minSize, 0,
                    file.getPath(), attachment.mimeType);
            iconView.setAdjustViewBounds(true);
            if (bitmap != null) {
                iconView.setImageBitmap(bitmap);
                cachedBitmap = new WeakReference<Bitmap>(bitmap);
            }
        }
    }

    @Override
    protected void openAttachment() {
        // The external viewer is used only when its package is installed and its activity can be
        // resolved; otherwise the base openAttachment runs.
        if (MessageUtil.isKantanpkInstalled(getContext())) {
            ComponentName kantanpkActivityComponent = new ComponentName(
                    "jp.norvemex.mb.kantanpk",
                    "jp.norvemex.mb.kantanpk.activity.camera.PhotoBrowseMoreActivity");
            if (MessageUtil.isActivityAvailable(context, kantanpkActivityComponent)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri providerUri = MessageUtil.toShareableUri(context,
                        attachment.getContentUri());
                // When no shareable URI can be made, nothing opens and the method still returns,
                // without falling back to the base implementation.
                if (providerUri != null) {
                    intent.setDataAndType(providerUri, attachment.getMimeType());
                    intent.setComponent(kantanpkActivityComponent);
                    context.startActivity(intent);
                }

                return;
            }
        }
        super.openAttachment();
    }

    @Override
    public void release() {
        super.release();
        // Recycles only when a bitmap was cached, has not been collected and is not already
        // recycled.
        if (cachedBitmap != null && cachedBitmap.get() != null && !cachedBitmap.get().isRecycled()) {
            cachedBitmap.get().recycle();
        }
    }

    @Override
    protected void onAttachmentReady() {
        // With no file path the view stays in its unloaded state and does not become clickable.
        if (TextUtils.isEmpty(attachment.filePath)) {
            return;
        }
        setImage(attachment);
        setOnClickListener(clickListener);
        titleView.setTextColor(ResourceManager.getColor("attachment_view_file_name_color"));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The child views must be bound here, because setAttachment uses progressBar, iconView and
        // titleView.
        bindViews();
    }

    @Override
    public void setAttachment(Attachment _attachment) {
        attachment = _attachment;
        // A known file path means the file is already downloaded, so the progress bar is hidden
        // and the image is shown right away.
        if (_attachment.filePath != null) {
            progressBar.setVisibility(GONE);
            setImage(_attachment);
            setOnClickListener(clickListener);
        } else {
            updateViews();
        }
        titleView.setText(TextFormatter.getInstance(context).format(_attachment.displayName));
        // The title colour marks whether the file has been downloaded yet.
        titleView.setTextColor(ResourceManager
                .getColor(_attachment.filePath != null ? "attachment_view_file_name_color"
                        : "attachment_view_unload_file_name_color"));
    }
}
