/*
 * Lays out one AttachmentView per shown attachment, choosing the view class from the MIME type and
 * display name. populate fills the list and adds the views sorted by AttachmentView.compareTo. It
 * hides the whole layout when no view is visible. clearViews releases and removes the children,
 * and refreshViews puts them into loading state when the layout is editable.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.TreeSet;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import v4.MimeTypeUtils;

public class AttachmentsViewerLayout extends LinearLayout
{
    private ArrayList<Attachment> attachments;
    private Context context;
    private boolean editable;
    private long messageId;

    public AttachmentsViewerLayout(Context context2, AttributeSet attrs)
    {
        super(context2, attrs);
        attachments = new ArrayList<Attachment>();
        context = context2;
    }

    /**
     * Attachments for which the filter's accept returns true get no view but are still recorded in
     * attachments; null entries are skipped entirely. populate adds children without removing
     * existing ones.
     */
    private void populate(boolean allowEdit, Attachment[] availableAttachments, boolean bLoading, AttachmentFilter filter)
    {
        attachments.clear();
        editable = allowEdit;
        int attachmentCounts = 0;
        // Width -1 and height -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        // A TreeSet sorts by compareTo, so a view that compares equal to one already added is
        // dropped and never shown.
        TreeSet<AttachmentView> attachmentViews = new TreeSet<AttachmentView>();
        Attachment[] toArray = availableAttachments;
        for (Attachment availableAttachment : toArray) {
            if (availableAttachment != null) {
                if (filter == null || !filter.accept(availableAttachment)) {
                    AttachmentView attachmentView = null;
                    // The checks run in order, so an attachment that matches image is never tested
                    // as inline text, audio or video.
                    if (MimeTypeUtils.isImage(availableAttachment.mimeType, availableAttachment.displayName)) {
                        attachmentView = (ImageAttachmentView)inflater.inflate(R.layout.image_attachment_view, null);
                    } else if (availableAttachment.isInlineText()) {
                        attachmentView = (BodyTextAttachmentView)inflater.inflate(R.layout.body_text_attachment_view, null);
                    } else if (MimeTypeUtils.isAudio(availableAttachment.mimeType, availableAttachment.displayName)) {
                        attachmentView = (AudioAttachmentView)inflater.inflate(R.layout.audio_attachment_view, null);
                    } else if (MimeTypeUtils.isVideo(availableAttachment.mimeType, availableAttachment.displayName)) {
                        attachmentView = (VideoAttachmentView)inflater.inflate(R.layout.video_attachment_view, null);
                    } else {
                        attachmentView = (UnsupportedAttachmentView)inflater.inflate(R.layout.unsupport_attachment_view, null);
                    }
                    if (attachmentView != null) {
                        attachmentView.setAttachment(availableAttachment);
                        if (attachmentView.getVisibility() == VISIBLE) {
                            attachmentCounts++;
                            // When not loading, visible views are made unclickable.
                            if (!bLoading) {
                                attachmentView.setOnClickListener(null);
                                attachmentView.setClickable(false);
                            }
                        }
                        attachmentView.setPadding(0, 0, 0, 10);
                        attachmentView.setLayoutParams(layoutParams);
                        attachmentViews.add(attachmentView);
                    }
                }
                attachments.add(availableAttachment);
            }
        }
        AttachmentView[] views = new AttachmentView[attachmentViews.size()];
        views = attachmentViews.toArray(views);
        for (AttachmentView view : views)
            addView(view);
        int i = View.GONE;
        // The layout stays gone unless at least one view was visible when counted.
        if (attachmentCounts > 0)
            i = View.VISIBLE;
        setVisibility(i);
    }

    /**
     * Every child is cast to AttachmentView, so only such views may be added; each is released
     * before removal.
     */
    public void clearViews()
    {
        int attachViewCount = getChildCount();
        for (int i = 0; i < attachViewCount; i++)
            ((AttachmentView)getChildAt(i)).release();
        removeAllViews();
        attachments.clear();
    }

    /**
     * Runs only for an editable layout. Every child is put into loading state. After the first
     * visible view reports shown progress, showProgressIfPending is not called for the later ones.
     */
    public void refreshViews()
    {
        if (editable) {
            if (attachments.size() > 0)
                messageId = attachments.get(0).messageKey;
            int attachmentCounts = getChildCount();
            if (attachmentCounts > 0) {
                boolean found = false;
                for (int i = 0; i < attachmentCounts; i++) {
                    AttachmentView attachmentView = (AttachmentView)getChildAt(i);
                    attachmentView.setLoading(true);
                    if (!found && attachmentView.getVisibility() == VISIBLE && attachmentView.showProgressIfPending())
                        found = true;
                }
            }
        }
    }

    public ArrayList<Attachment> getAllAttachments()
    {
        return attachments;
    }

    /**
     * This form keeps views clickable because it passes bLoading as true; the two-argument form
     * makes the layout non-editable.
     */
    public void setAttachments(boolean allowEdit, Attachment[] availableAttachments, AttachmentFilter filter)
    {
        populate(allowEdit, availableAttachments, true, filter);
    }

    public void setAttachments(Attachment[] availableAttachments, AttachmentFilter filter)
    {
        populate(false, availableAttachments, false, filter);
    }

    public void setMessageId(long msgId)
    {
        messageId = msgId;
    }

    public interface AttachmentFilter {
        boolean accept(Attachment attachment);
    }
}
