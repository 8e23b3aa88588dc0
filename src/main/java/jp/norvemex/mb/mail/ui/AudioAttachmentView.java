/*
 * Shows one audio attachment row. After inflation it binds the icon, title and progress bar.
 * setAttachment either treats the file as stored locally (hiding progress and wiring the open
 * click) or leaves the row to the base class's updateViews. onAttachmentReady later enables the
 * icon and click once the data is ready.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.provider.EmailProvider;
import app.resources2.ResourceManager;

public class AudioAttachmentView extends AttachmentView {
    private View.OnClickListener clickListener;
    
    public AudioAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created once so setAttachment and onAttachmentReady attach the same instance, and each
        // tap opens the attachment.
        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openAttachment();
            }
        };
    }
    
    private void initViews() {
        iconView = (ImageView)findViewById(R.id.type_image);
        // Starts disabled; it is enabled only by setAttachment finding the cache file or by
        // onAttachmentReady.
        iconView.setEnabled(false);
        iconView.setImageDrawable(ResourceManager.getDrawable("ic_audio"));
        titleView = (TextView)findViewById(R.id.audio_description);
        progressBar = (ProgressBar)findViewById(R.id.download_progress);
    }

    @Override
    protected void onAttachmentReady() {
        iconView.setEnabled(true);
        titleView.setTextColor(ResourceManager.getColor("attachment_view_file_name_color"));
        setOnClickListener(clickListener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }
    
    @Override
    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
        if (attachment.filePath != null) {
            progressBar.setVisibility(View.GONE);
            // A non-null path means a stored copy is expected: the icon reflects whether that file
            // exists, but the click listener is set either way.
            File cacheFile = EmailProvider.getFileForPath(context,attachment.filePath);
            iconView.setEnabled(cacheFile.exists());
            setOnClickListener(clickListener);
        } else {
            updateViews();
        }
        titleView.setText(TextFormatter.getInstance(context).format(attachment.displayName));
        // The colour follows the same null-path test: stored files use the file-name colour,
        // others the unloaded colour.
        titleView.setTextColor(ResourceManager.getColor(
                attachment.filePath != null ? "attachment_view_file_name_color"
                        : "attachment_view_unload_file_name_color"));
    }
    
}
