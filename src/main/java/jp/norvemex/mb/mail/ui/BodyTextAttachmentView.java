/*
 * Shows a message body that is stored as an attachment. After inflation it binds a title, a
 * download progress bar and a text icon. setAttachment then fills the title with a plain or HTML
 * body label plus the formatted size.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resources2.ResourceManager;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;

import mail.util.MessageUtil;

public class BodyTextAttachmentView extends AttachmentView {
    public BodyTextAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    /**
     * Runs from onFinishInflate, so setAttachment depends on inflation having finished before it
     * uses titleView.
     */
    private void bindViews() {
        this.titleView = (TextView) findViewById(R.id.body_text_describe);
        this.progressBar = (ProgressBar) findViewById(R.id.download_progress);
        ImageView image = (ImageView) findViewById(R.id.text_content_icon);
        image.setImageDrawable(ResourceManager.getDrawable("ic_text_content"));
    }

    /**
     * The view hides itself once the attachment is ready.
     */
    @Override
    protected void onAttachmentReady() {
        setVisibility(View.GONE);
    }

    @Override
    public void setAttachment(Attachment attach) {
        this.attachment = attach;
        updateViews();
        // A MIME type of text/html, in any letter case, gives the HTML label; the title color
        // shows whether filePath is set.
        this.titleView.setText(this.context.getString("text/html".equalsIgnoreCase(attach.mimeType) ? R.string.html_body_text : R.string.body_text) + "   " + MessageUtil.formatFileSize(attach.size));
        this.titleView.setTextColor(ResourceManager.getColor(attach.filePath != null ? "attachment_view_file_name_color" : "attachment_view_unload_file_name_color").intValue());
    }
}
