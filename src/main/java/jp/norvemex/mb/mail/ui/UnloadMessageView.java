/*
 * Shows the attachments of a message that are still to be downloaded as checkable
 * AttachmentFileItem rows, with a header, a divider and a button whose label carries the number of
 * checked rows. setAttachments builds the rows and resets the count. The shared
 * checkedChangeListener then keeps the count in step as rows are toggled, and a button click is
 * passed on to the registered DownloadButtonListener. The remaining public methods translate
 * between the rows' checked state, attachment locations and each attachment's downloadStatus.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.TreeSet;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import mail.util.MessageUtil;

public class UnloadMessageView extends LinearLayout {

    /**
     * Kept for the string lookups and toasts made inside the listeners.
     */
    private Context context;
    private Button continueDownloadButton;
    private TextView attachmentHeader;
    private View divider;
    /**
     * Equals the number of attachment rows right after setAttachments, which counts every row as
     * selected. After that it moves by one on each check change.
     */
    private int selectedAttachmentsCount;
    /**
     * Read only while styling views in initViews and setAttachments, so a change affects only
     * styling done after it.
     */
    private boolean simpleMode;
    private DownloadButtonListener downloadButtonListener;

    /**
     * One instance is shared by every row that setAttachments creates.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                selectedAttachmentsCount++;
            } else {
                selectedAttachmentsCount--;
            }
            // Example: with 3 rows counted, unchecking one drops the count to 2 and the label is
            // formatted with 2.
            continueDownloadButton.setText(context.getString(R.string.continue_receive_button_text, selectedAttachmentsCount));
        }
    };
    
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // When shouldShowUpgradeNotice returns false, a long toast with the retrieve_later
            // text is shown instead. Only a true result reaches onDownloadClick, which needs a
            // listener set through setOnDownloadButtonClickedListener.
            if (!MessageUtil.shouldShowUpgradeNotice(context)) {
                MessageUtil.makeToast(context, ResourceManager.getString("retrieve_later"), Toast.LENGTH_LONG).show();
                return;
            }
            downloadButtonListener.onDownloadClick();
        }
    };

    public interface DownloadButtonListener {

        public void onDownloadClick();
    }

    public UnloadMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    private void initViews() {
        // Runs from onFinishInflate, so these ids must exist among the inflated children.
        continueDownloadButton = (Button) findViewById(R.id.continue_download_button);
        attachmentHeader = (TextView) findViewById(R.id.attachment_header);
        divider = findViewById(R.id.divider);
        setBackgroundDrawable(ResourceManager.getDrawable("roundrect_light_gray_background", simpleMode));
        attachmentHeader.setTextColor(ResourceManager.getColor("unload_message_attachment_header", simpleMode));
        divider.setBackgroundColor(ResourceManager.getColor("unload_body_text_attachment_divider_color", simpleMode));
        continueDownloadButton.setOnClickListener(downloadClickListener);
    }

    /**
     * Removes every AttachmentFileItem and keeps the button, header and divider.
     * selectedAttachmentsCount is left as it was.
     */
    public void removeAttachmentViews() {
        // the index only advances when no view was removed at it
        for (int i = 0; i < getChildCount(); ) {
            View view = getChildAt(i);
            if (view instanceof AttachmentFileItem) {
                removeView(view);
                continue;
            }
            i++;
        }
    }

    public int getSelectedAttachmentsCount() {
        return selectedAttachmentsCount;
    }

    /**
     * A null list changes nothing. Rows are matched by attachment.location, and rows without an
     * attachment are skipped. Matched rows are checked and their attachment gets downloadStatus 4;
     * every other row is unchecked and gets 0.
     */
    public void setCheckedAttachments(ArrayList<String> checkedAttachments) {
        if (checkedAttachments == null)
            return;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            if (childView instanceof AttachmentFileItem) {
                AttachmentFileItem attachmentFileItem = (AttachmentFileItem) childView;
                Attachment attachment = attachmentFileItem.getAttachment();
                if (attachment == null)
                    continue;
                attachmentFileItem.setChecked(checkedAttachments.contains(attachment.location));
                if (attachmentFileItem.isChecked()) {
                    attachment.downloadStatus = 4;
                } else {
                    attachment.downloadStatus = 0;
                }
            }
        }
    }

    /**
     * Collects the locations of the checked rows in child order, skipping rows without an
     * attachment. The result is an empty list when nothing is checked.
     */
    public ArrayList<String> getCheckedAttachments() {
        ArrayList<String> result = new ArrayList<String>();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            if (childView instanceof AttachmentFileItem) {
                AttachmentFileItem attachmentFileItem = (AttachmentFileItem) childView;
                if (attachmentFileItem.isChecked()) {
                    Attachment attachment = attachmentFileItem.getAttachment();
                    if (attachment != null)
                        result.add(attachment.location);
                }
            }
        }
        return result;
    }
    
    /**
     * Applies the same 4-or-0 downloadStatus mapping as setCheckedAttachments, but takes it from
     * each row's current checked state.
     */
    public void syncAttachmentStates() {
    	int size = getChildCount();
    	for(int i = 0; i < size; i++){
    		View child = getChildAt(i);
    		if(child instanceof AttachmentFileItem){
    			AttachmentFileItem item = (AttachmentFileItem) child;
    			boolean checked = item.isChecked();
    			Attachment a = item.getAttachment();
    			if(checked){
    				a.downloadStatus = 4;
    			}else{
    				a.downloadStatus = 0;
    			}
    		}
    	}
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * Attachments that already have a filePath, or whose downloadStatus is 2, get no row.
     * Inline-text rows go in before the header. All other rows go into a TreeSet, so they are
     * appended in the rows' own sort order, and rows the set judges equal collapse to one.
     */
    public void setAttachments(Attachment[] attachments, LayoutInflater inflater) {
        TreeSet<AttachmentFileItem> attachmentsSet = new TreeSet<AttachmentFileItem>();
        for (Attachment attachment : attachments) {
            if (!TextUtils.isEmpty(attachment.filePath) || attachment.downloadStatus == 2) {
                continue;
            }
            AttachmentFileItem attachmentFileItem = (AttachmentFileItem)inflater.inflate(R.layout.attachment_file_item, null);
            TextView attachmentFileNameTextView = (TextView) attachmentFileItem.findViewById(R.id.attachment_file_name);
            attachmentFileNameTextView.setTextColor(ResourceManager.getColor("attachment_file_name_text_color", simpleMode));
            TextView attachmentFileSizeTextView = (TextView) attachmentFileItem.findViewById(R.id.attachment_file_size);
            attachmentFileSizeTextView.setTextColor(ResourceManager.getColor("attachment_file_size_text_color", simpleMode));
            attachmentFileItem.setAttahcment(attachment);
            attachmentFileItem.setOnCheckedChangeListener(checkedChangeListener);
            if (attachment.isInlineText()) {
                // Inserting at the header's index places inline rows above the header and divider.
                addView(attachmentFileItem, indexOfChild(attachmentHeader));
            } else {
                attachmentsSet.add(attachmentFileItem);
            }
        }
        // The header and divider are shown only when at least one non-inline row was added.
        if (attachmentsSet.size() > 0) {
            Object set[] = attachmentsSet.toArray();
            for (int i = 0; i < set.length; i++) {
                addView((View) set[i]);
            }
            attachmentHeader.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            attachmentHeader.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        // every child besides the button, the header and the divider is an attachment item
        selectedAttachmentsCount = getChildCount() - 3;
        // Example: 2 inline rows and 1 other give 6 children and a count of 3. With no rows the
        // whole view is hidden.
        if (selectedAttachmentsCount == 0) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            continueDownloadButton.setText(context.getString(R.string.continue_receive_button_text, selectedAttachmentsCount));
        }
    }

    public void setOnDownloadButtonClickedListener(DownloadButtonListener listener) {
        downloadButtonListener = listener;
    }
    
    public void setSimpleMode(boolean simpleMode){
        this.simpleMode = simpleMode;
    }
}
