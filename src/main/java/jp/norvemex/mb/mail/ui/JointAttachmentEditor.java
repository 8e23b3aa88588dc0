/*
 * Shows a message's attachments one at a time, keeping the current attachment view at child index
 * 1. currentIndex points into the inherited attachmentViews list: the arrows step it,
 * addViewToLayout moves it to the last entry, and removal moves it back one before the view is
 * swapped. updateArrows shows the arrows only when there are two or more attachments and disables
 * the arrow at either end. Every visibility change is mirrored onto an optional linked view.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.mail.compose.WorkingMessage;
import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import mail.util.MessageUtil;

public class JointAttachmentEditor extends AttachmentEditor {
    private View linkedView;
    private Button removeButton;
    private ImageView leftArrow;
    private ImageView rightArrow;
    /**
     * -1 means no attachment is shown. Otherwise it is an index into attachmentViews.
     */
    private int currentIndex = -1;

    /**
     * Called from onFinishInflate, once the child views can be found.
     */
    private void setupButtons() {
        removeButton = (Button) findViewById(R.id.remove);
        removeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Removes whichever attachment is currently shown.
                removeAttachment(attachmentViews.get(currentIndex));
            }
        });

        Drawable removeBackground = ResourceManager.getDrawable("btn_default_delete_holo");
        if (removeBackground != null) {
            removeButton.setBackgroundDrawable(removeBackground);
        }

        leftArrow = (ImageView) findViewById(R.id.left_arrow);
        leftArrow.setImageDrawable(ResourceManager.getDrawable("btn_next_arrow_left"));
        leftArrow.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Disabled views get no clicks and updateArrows disables the arrow at each end, so
                // stepping keeps the index inside the list.
                --currentIndex;
                setView(attachmentViews.get(currentIndex));
                updateArrows();
            }
        });

        rightArrow = (ImageView) findViewById(R.id.right_arrow);
        rightArrow.setImageDrawable(ResourceManager.getDrawable("btn_next_arrow_right"));
        rightArrow.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ++currentIndex;
                setView(attachmentViews.get(currentIndex));
                updateArrows();
            }
        });

        Drawable background = ResourceManager.getDrawable("joint_attachment_button_background");
        if (background != null) {
            leftArrow.setBackgroundDrawable(background);
            rightArrow.setBackgroundDrawable(ResourceManager.getDrawable("joint_attachment_button_background"));
        }

        updateArrows();
    }

    /**
     * With fewer than two attachments the arrows become invisible rather than gone, so they keep
     * their space in the layout.
     */
    private void updateArrows() {
        int count = attachmentViews.size();
        if (count > 1) {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);

            // An index of -1 is treated as the first item too.
            if (currentIndex <= 0) {
                // Current item is the first one.
                leftArrow.setEnabled(false);
                rightArrow.setEnabled(count > 1);
            } else if (currentIndex == (count - 1)) {
                // Current item is the last one.
                leftArrow.setEnabled(count > 1);
                rightArrow.setEnabled(false);
            } else {
                // Current item is between the endpoints.
                leftArrow.setEnabled(true);
                rightArrow.setEnabled(true);
            }
        } else {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces the shown attachment at child index 1. The name gets whatever width the screen
     * leaves after both arrows and the remove button, for example 720 - 60 - 60 - 100 = 500 px.
     */
    private void setView(AttachmentComposerItemView view) {
        if (getChildAt(1) instanceof AttachmentComposerItemView) {
            removeViewAt(1);
        }

        int screenWidth = MessageUtil.getScreenWidth(getContext());
        removeButton.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftArrow.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightArrow.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int maxNameWidth = screenWidth - leftArrow.getMeasuredWidth() -
            rightArrow.getMeasuredWidth() - removeButton.getMeasuredWidth();
        view.setAttachmentNameMaxWidth(maxNameWidth);
        // Weight 0 keeps the item at its wrapped size.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
        view.setLayoutParams(layoutParams);
        addView(view, 1);
    }

    public JointAttachmentEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLinkedView(View view) {
        linkedView = view;
        // Copies the current visibility at once, so the linked view starts in step.
        if (null != linkedView) { linkedView.setVisibility(getVisibility()); }
    }

    /**
     * Hides the editor and forgets every attachment view before a new message is shown.
     */
    public void resetForMessage(WorkingMessage msg) {
        setWorkingMessage(msg);
        setVisibility(GONE);
        currentIndex = -1;
        attachmentViews.clear();
        if (getChildAt(1) instanceof AttachmentComposerItemView) {
            removeViewAt(1);
        }
    }

    @Override
    protected void addViewToLayout(AttachmentComposerItemView view) {
        setView(view);
        view.shrinkTextIfNeeded();
        currentIndex = attachmentViews.size() - 1;
        setVisibility(View.VISIBLE);
        updateArrows();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setupButtons();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (null != linkedView) { linkedView.setVisibility(visibility); }
    }

    @Override
    public void removeAttachment(AttachmentComposerItemView attachView) {
        // Steps back one before the base removal, so removeViewFromLayout then shows the previous
        // item. Example: with 3 items and index 2 shown, removing it leaves index 1 of the 2 that
        // remain.
        --currentIndex;
        super.removeAttachment(attachView);
    }

    @Override
    public void removeViewFromLayout(AttachmentComposerItemView attachView) {
        // An empty list hides the editor, and through setVisibility the linked view too.
        if (0 == attachmentViews.size()) {
            setVisibility(GONE);
        } else {
            removeViewAt(1);
            // Removing the first item drives the index to -1. It is clamped to 0, which shows the
            // item that moved into first place.
            if (-1 == currentIndex) { currentIndex = 0; }
            addView(attachmentViews.get(currentIndex), 1);
        }

        updateArrows();
    }
}
