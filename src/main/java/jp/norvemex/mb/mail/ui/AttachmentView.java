/*
 * Base view for one attachment, whose progress bar and own visibility follow
 * attachment.downloadStatus. setLoading stores the loading flag and calls updateViews, which picks
 * what to show from the flag and the status. When the status is 2, onAttachmentReady is called.
 * onAttachmentReady and release are empty hooks. compareTo lets views be sorted through
 * MessageUtil.compareMessages.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.norvemex.mb.mail.db.Attachment;
import mail.util.MessageUtil;

public class AttachmentView extends LinearLayout implements Comparable<AttachmentView>
{
    protected Attachment attachment;

    protected boolean loading = false;

    protected Context context;

    protected TextView titleView;

    protected ProgressBar progressBar;

    protected ImageView iconView;

    public AttachmentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
    }

    public int compareTo(AttachmentView attachmentView)
    {
        return MessageUtil.compareMessages(attachment, attachmentView.getAttachment());
    }

    /**
     * Shows the progress bar only for a visible view whose status is 1 or 4, and reports whether
     * it did.
     */
    public boolean showProgressIfPending()
    {
        if (getVisibility() == View.VISIBLE && attachment != null) {
            int downStatus = attachment.downloadStatus;
            if (downStatus == 1 || downStatus == 4) {
                progressBar.setVisibility(View.VISIBLE);
                return true;
            }
        }
        return false;
    }

    /**
     * Once the status is 2, the loading flag is left as it is and the views are not refreshed.
     */
    public final void setLoading(boolean isLoading)
    {
        if (attachment != null) {
            int downStatus = attachment.downloadStatus;
            if (downStatus == 2)
                return;
        }
        loading = isLoading;
        updateViews();
    }

    protected void openAttachment()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        MessageUtil.launchIntent(context, intent, attachment);
    }

    public final Attachment getAttachment()
    {
        return attachment;
    }

    public void release()
    {
    }

    protected void onAttachmentReady()
    {
    }

    /**
     * While loading, status 1 shows both the bar and the view. Status 2 hides the bar and calls
     * onAttachmentReady. Status 0 or 3 hides only the bar. Any other status makes the view visible
     * and leaves the bar alone. When not loading, status 2 still reaches onAttachmentReady, while
     * everything else, including a null attachment, hides both.
     */
    protected void updateViews()
    {
        if (loading && attachment != null) {
            int downStatus = attachment.downloadStatus;
            if (downStatus == 1) {
                progressBar.setVisibility(View.VISIBLE);
                setVisibility(VISIBLE);
                return;
            }
            else if (downStatus == 2) {
                progressBar.setVisibility(View.GONE);
                onAttachmentReady();
                return;
            }
            else if (downStatus == 0 || downStatus == 3) {
                progressBar.setVisibility(View.GONE);
                return;
            }
            else {
                setVisibility(View.VISIBLE);
                return;
            }
        }
        else if (attachment != null) {
            if (attachment.downloadStatus == 2) {
                progressBar.setVisibility(View.GONE);
                onAttachmentReady();
                return;
            }
        }
        progressBar.setVisibility(View.GONE);
        setVisibility(View.GONE);
    }

    public void setAttachment(Attachment attachment2)
    {
        attachment = attachment2;
    }

    private Runnable updateRunnable = new Runnable() {
        public void run()
        {
            updateViews();
        }
    };
}
