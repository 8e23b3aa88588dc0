/*
 * Shows one attachment of a message being composed as a row with an icon, a name, an optional size
 * and an optional remove button. onFinishInflate finds the child views and sets a default file
 * icon; bind then stores the attachment, sets the icon by MIME type, fills the texts and installs
 * a click handler that opens the file by type. The remove button hands this row to the
 * AttachmentEditor given through setParent, which must be set before it is clicked.
 */
package jp.norvemex.mb.mail.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import v4.MimeTypeUtils;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;

import app.resources2.ResourceManager;

import theme.ThemeDrawables;

import mail.util.MessageUtil;

public class AttachmentComposerItemView extends LinearLayout {
    private Context                    context;
    private ImageView                  iconView;
    private TextView                   nameView;
    private TextView                   sizeView;
    private ImageButton                removeButton;
    private Attachment                 attachment;
    private Bitmap                     imageBitmap;
    private AttachmentEditor           editor;
    /**
     * Lets the anonymous remove listener pass the row itself, since this inside that listener is
     * the listener.
     */
    private AttachmentComposerItemView itemView;

    public AttachmentComposerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        itemView = this;
    }

    /**
     * Tries a real video frame first; when none is available it falls back to a placeholder
     * drawable, the thread variant in joint mode.
     */
    private Bitmap loadThumbnail(Attachment attachment, boolean isJointMode) {
        Bitmap bitmap = MessageUtil.getVideoThumbnail(context, attachment);
        if(bitmap == null) {
            String drawableName;
            if(isJointMode) {
                drawableName = "ic_missing_thumbnail_video_thread";
            } else {
                drawableName = "ic_missing_thumbnail_video";
            }
            BitmapDrawable defaultThumbnail = (BitmapDrawable) (ResourceManager.getDrawable(drawableName));
            bitmap = defaultThumbnail.getBitmap();
            if (bitmap != null) {
                // Use a copy of the shared placeholder bitmap
                Bitmap config = bitmap;
                // The copy keeps the placeholder's bitmap config and mutability.
                bitmap = bitmap.copy(config.getConfig(), config.isMutable());
            }
        }
        return bitmap;
    }

    private void openAttachment() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        MessageUtil.launchIntent(context, intent, attachment);
    }

    /**
     * Images open in a specific viewer activity when its package is installed and the activity
     * resolves; otherwise openExternally is used. A null shareable URI launches nothing and has no
     * fallback.
     */
    private void openInPhotoViewer() {
        if (MessageUtil.isKantanpkInstalled(getContext())) {
            ComponentName componentName = new ComponentName(
                    "jp.norvemex.mb.kantanpk", "jp.norvemex.mb.kantanpk.activity.camera.PhotoBrowseMoreActivity");
            if (MessageUtil.isActivityAvailable(context, componentName)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri shareableUri = MessageUtil.toShareableUri(context, this.attachment.getContentUri());
                if(shareableUri != null) {
                    intent.setDataAndType(shareableUri, attachment.getMimeType());
                    intent.setComponent(componentName);
                    context.startActivity(intent);
                }
                return;
            }
        }
        openExternally();
    }

    private void openExternally() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        MessageUtil.launchIntent(context, intent, attachment);
    }

    /**
     * Only images, audio and video change the icon; other types, and an image or video with no
     * bitmap, keep the icon set earlier. Images are scaled to the icon's layout width and height,
     * so those must be set in the layout.
     */
    private void bindIcon(Attachment attachment, boolean isJointMode) {
        if(MimeTypeUtils.isImage(attachment.mimeType, attachment.displayName)) {
            imageBitmap = MessageUtil.loadScaledBitmap(iconView, iconView.getLayoutParams().width, iconView.getLayoutParams().height,
                    attachment.filePath, attachment.mimeType, true);
            if(imageBitmap == null) return;
            iconView.setImageBitmap(imageBitmap);
        } else if(MimeTypeUtils.isAudio(attachment.mimeType, attachment.displayName)) {
            String drawableName ;
            if(isJointMode) {
                drawableName = "ic_mms_music_thread";
            } else {
                drawableName = "ic_mms_music";
            }
            iconView.setImageDrawable(ResourceManager.getDrawable(drawableName));
        } else if(MimeTypeUtils.isVideo(attachment.mimeType, attachment.displayName)) {
            imageBitmap = loadThumbnail(attachment, isJointMode);
            if(imageBitmap == null) return;
            iconView.setImageBitmap(imageBitmap);
        }
    }

    private void bindViews(Attachment attachment, boolean isJointMode) {
        bindIcon(attachment, isJointMode);
        // The name passes through the emoji filter; the size is shown only when the layout has a
        // size view.
        nameView.setText(EmojiTextFilter.getInstance(context).filter(attachment.displayName));
        if(sizeView != null) {
            sizeView.setText(MessageUtil.formatFileSize(attachment.size));
        }
    }

    /**
     * Overloads View.setOnClickListener by parameter type; the call inside resolves to the View
     * method, not to itself. Images use openInPhotoViewer, audio and video openExternally,
     * anything else openAttachment.
     */
    private void setOnClickListener(final Attachment attachment) {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MimeTypeUtils.isImage(attachment.mimeType, attachment.displayName)) {
                    openInPhotoViewer();
                } else if(MimeTypeUtils.isAudio(attachment.mimeType, attachment.displayName)
                        || MimeTypeUtils.isVideo(attachment.mimeType, attachment.displayName)) {
                    openExternally();
                } else {
                    openAttachment();
                }
            }
        });
    }

    /**
     * Divides the current pixel size by 1.25 in large-font mode, so 20px becomes 16px; each call
     * shrinks again, so call it once per view.
     */
    public void shrinkTextIfNeeded() {
        if(ThemeDrawables.isLargeFont(context)) {
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameView.getTextSize() / 1.25f);
            if(sizeView != null) {
                sizeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeView.getTextSize() / 1.25f);
            }
        }
    }

    /**
     * Needs the child views from onFinishInflate; binding again replaces both click listeners.
     */
    public void bind(Attachment attachment, boolean isJointMode) {
        this.attachment = attachment;
        bindViews(attachment, isJointMode);
        setOnClickListener(attachment);
        if(removeButton != null) {
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.removeAttachment(itemView);
                }
            });
        }
    }

    public Attachment getAttachment() {
        return attachment;
    }
    public Bitmap getImageBitmap() {
        return imageBitmap;
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // sizeView and removeButton may be absent from the layout, so later code null-checks them;
        // iconView and nameView are used unchecked.
        iconView = (ImageView) this.findViewById(R.id.attachment_icon);
        iconView.setImageDrawable(ResourceManager.getDrawable("ic_file_download"));
        nameView = (TextView) this.findViewById(R.id.attachment_name);
        sizeView = (TextView) this.findViewById(R.id.attachment_size);
        removeButton = (ImageButton) this.findViewById(R.id.remove_attachment);
        if(removeButton != null) {
            // User can remove attachments from message
            removeButton.setImageDrawable(ResourceManager.getDrawable("btn_sendmail_delete"));
        }
    }

    public void setAttachmentNameMaxWidth(int maxWidth) {
        nameView.setMaxWidth(maxWidth);
    }

    public void setJointModeAttachmentIcon() {
        iconView.setImageDrawable(ResourceManager.getDrawable("ic_file_download_thread"));
    }

    public void setParent(AttachmentEditor editor) {
        this.editor = editor;
    }

    public void setTextColor() {
        // Nothing changes when the "black" color state list is not found.
        ColorStateList colorStateList = ResourceManager.getColorStateList("black");
        if((nameView != null) && (colorStateList != null)) {
            nameView.setTextColor(colorStateList);
        }

        if((sizeView != null) && (colorStateList != null)) {
            sizeView.setTextColor(colorStateList);
        }
    }
}
