/*
 * Shows a video attachment as a thumbnail with a play overlay, and opens it through the base
 * class's openAttachment when tapped. setAttachment handles an attachment whose file may already
 * be present. onAttachmentReady repeats the thumbnail setup when the file becomes ready. When no
 * thumbnail can be made, a fallback image is shown, the play overlay is hidden and the image
 * itself becomes the tap target.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.provider.EmailProvider;
import mail.util.MessageUtil;

public class VideoAttachmentView extends AttachmentView {
    private ImageButton playButton;

    public VideoAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initViews() {
        iconView = (ImageView) findViewById(R.id.type_image);
        titleView = (TextView) findViewById(R.id.video_description);
        progressBar = (ProgressBar) findViewById(R.id.download_progress);
        playButton = (ImageButton) findViewById(R.id.play_button);

        // Placeholder icon until a thumbnail replaces it.
        iconView.setImageDrawable(ResourceManager.getDrawable("ic_video_not_download"));
        playButton.setImageDrawable(ResourceManager.getDrawable("ic_gallery_video_overlay"));

    }

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            openAttachment();
        }
    };

    @Override
    protected void onAttachmentReady() {
    	// With no file path, it returns before touching any view, so the title colour and play
    	// button stay as they were.
    	if(TextUtils.isEmpty(attachment.filePath)){
			//return silently
			return;
		}
        File file = EmailProvider.getFileForPath(context, attachment.filePath);
        // Set only when the fallback image is used; it decides whether the play button is hidden.
        boolean genThumbFailed = false;
    	if (file.exists()) {
    		Bitmap thumb = MessageUtil.getVideoThumbnail(context, attachment);
            if (thumb == null) {
                // video thumbnail not exist, so just show default one. 
                Drawable defaultThumb = ResourceManager.getDrawable("ic_missing_thumbnail_video");
                // Relies on the resource being a BitmapDrawable; any other drawable type would
                // throw ClassCastException here.
                thumb = ((BitmapDrawable)defaultThumb).getBitmap();
                genThumbFailed = true;
                // The play button is hidden in this case, so the image takes the tap.
                iconView.setOnClickListener(playClickListener);
            }
            if(thumb != null){
                iconView.setImageBitmap(thumb);
            }
        }
    	titleView.setTextColor(ResourceManager.getColor("attachment_view_file_name_color"));
    	// If the file does not exist, genThumbFailed stays false and the play button is still
    	// shown and wired.
    	playButton.setVisibility(genThumbFailed ? View.GONE : View.VISIBLE);
        playButton.setOnClickListener(playClickListener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }
    
    @Override
    public void setAttachment(Attachment att) {
    	// Mirrors onAttachmentReady, but uses a different fallback drawable and wires the play
    	// button only when a real thumbnail was made. When the file is missing, the icon and
    	// button are left untouched.
    	attachment = att;
    	// Set the attachment data
    	if (attachment.filePath != null) {
    		progressBar.setVisibility(View.GONE);
    		File file = EmailProvider.getFileForPath(context,
    				attachment.filePath);
    		if (file.exists()) {
                Bitmap thumb = MessageUtil.getVideoThumbnail(context, attachment);
                if (thumb == null) {
                    // video thumbnail not exist, so just show default one. 
                    Drawable defaultThumb = ResourceManager.getDrawable("ic_missing_thumbnail_video_in_view");
                    thumb = ((BitmapDrawable)defaultThumb).getBitmap();
                    playButton.setVisibility(View.GONE);
                    iconView.setImageBitmap(thumb);
                    iconView.setOnClickListener(playClickListener);
                } else {
                    iconView.setImageBitmap(thumb);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setOnClickListener(playClickListener);
                }
    		}
    	} else {
    		updateViews();
    	}

        // Unlike UnsupportedAttachmentView, the title holds only the formatted name, with no size.
        titleView.setText(TextFormatter.getInstance(context).format(attachment.displayName));
    	titleView.setTextColor(ResourceManager.getColor(attachment.filePath != null ? "attachment_view_file_name_color" : "attachment_view_unload_file_name_color"));
    }
}
