/*
 * A checkable list row that shows one attachment's name and formatted size, ordered against other
 * rows by MessageUtil.compareMessages. The checked state lives in the child CheckBox, and tapping
 * anywhere on the row toggles it.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import mail.util.MessageUtil;

public class AttachmentFileItem extends LinearLayout implements Checkable, Comparable<AttachmentFileItem>
{
    private Attachment attachment;
    private CheckBox checkBox;
    private Context context;
    private TextView fileNameView;
    private TextView fileSizeView;

    public AttachmentFileItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    private void bindViews()
    {
        checkBox = (CheckBox)findViewById(R.id.checkbox);
        fileNameView = (TextView)findViewById(R.id.attachment_file_name);
        fileSizeView = (TextView)findViewById(R.id.attachment_file_size);
    }

    public int compareTo(AttachmentFileItem attachmentItem)
    {
        return MessageUtil.compareMessages(attachment, attachmentItem.getAttachment());
    }

    public Attachment getAttachment()
    {
        return attachment;
    }

    public boolean isChecked()
    {
        return checkBox.isChecked();
    }

    /**
     * The child views are looked up once inflation finishes, so setAttahcment and the checkable
     * methods can only be used on an inflated row.
     */
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        bindViews();
    }

    public void setAttahcment(Attachment attachment2)
    {
        attachment = attachment2;
        // A null displayName falls back to the HTML body label when the MIME type is text/html in
        // any case, otherwise to the plain body label.
        fileNameView.setText(attachment2.displayName == null ? context.getString("text/html".equalsIgnoreCase(attachment2.mimeType) ? R.string.html_body_text : R.string.body_text) : attachment2.displayName);
        fileSizeView.setText(MessageUtil.formatFileSize(attachment2.size));
        // Tapping the row toggles the CheckBox, which in turn fires any listener set through
        // setOnCheckedChangeListener.
        setOnClickListener(new OnClickListener() {
            public void onClick(View v)
            {
                toggle();
            }
        });
    }

    public void setChecked(boolean checked)
    {
        checkBox.setChecked(checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener)
    {
        checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public void toggle()
    {
        checkBox.toggle();
    }

}
