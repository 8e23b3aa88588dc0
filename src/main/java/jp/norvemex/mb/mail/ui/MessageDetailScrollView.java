/*
 * Holds a message's detail layout. Once inflated, it looks up the header rows, body, attachment
 * and ad views into package-visible fields for other code in the package to fill. Each header row
 * is a LinearLayout whose children share the ids label and info, so the same lookup repeats for
 * every row with a different row id and label text. Drawing is set to a software layer when the
 * view is constructed.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.norvemex.mb.mail.R;

public class MessageDetailScrollView extends RetainScrollYScrollView {

    public MessageDetailScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A software layer makes this view and its children draw without hardware acceleration.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Fields come in groups per row: the row container, its label and its value view. All stay
     * null until bindViews runs from onFinishInflate.
     */
    LinearLayout fromRow;
    TextView fromLabel;
    PictogramsEllipsizeEndTextView fromInfo;

    LinearLayout toRow;
    TextView toLabel;
    PictogramsEllipsizeEndTextView toInfo;

    LinearLayout ccRow;
    TextView ccLabel;
    PictogramsEllipsizeEndTextView ccInfo;

    LinearLayout bccRow;
    TextView bccLabel;
    PictogramsEllipsizeEndTextView bccInfo;

    LinearLayout subjectRow;
    TextView subjectLabel;
    PictogramsEllipsizeEndTextView subjectInfo;

    LinearLayout dateRow;
    TextView dateLabel;
    TextView dateInfo;
    /**
     * The date and attachment rows also carry an image button from the row's img_btn child.
     */
    ImageView dateButton;

    LinearLayout attachmentRow;
    TextView attachmentLabel;
    TextView attachmentInfo;
    ImageView attachmentButton;

    View twillBackground;
    FrameLayout bodyBackground;
    TextView bodyView;
    AttachmentsViewerLayout attachmentViewer;
    UnloadMessageView unloadView;

    LinearLayout contentView;
    LinearLayout adLayout;
    TextView prSign;
    LinearLayout adContainer;

    /**
     * Must run after inflation, because every lookup searches this view's children. A missing row
     * id would make the child lookups that follow throw NullPointerException.
     */
    public void bindViews() {
        twillBackground = findViewById(R.id.twill_background_panel);

        fromRow = (LinearLayout) findViewById(R.id.from);
        // label and info are searched inside the row rather than the whole view, since every row
        // reuses those ids.
        fromLabel = (TextView) fromRow.findViewById(R.id.label);
        fromLabel.setText(R.string.from_hint_with_colon);
        fromInfo = (PictogramsEllipsizeEndTextView) fromRow.findViewById(R.id.info);
        fromInfo.setEllipsizeEnabled(true);

        toRow = (LinearLayout) findViewById(R.id.to);
        toLabel = (TextView) toRow.findViewById(R.id.label);
        toLabel.setText(R.string.to_hint_with_colon);
        toInfo = (PictogramsEllipsizeEndTextView) toRow.findViewById(R.id.info);
        toInfo.setEllipsizeEnabled(true);

        ccRow = (LinearLayout) findViewById(R.id.cc);
        ccLabel = (TextView) ccRow.findViewById(R.id.label);
        ccLabel.setText(R.string.cc_hint_with_colon);
        ccInfo = (PictogramsEllipsizeEndTextView) ccRow.findViewById(R.id.info);
        ccInfo.setEllipsizeEnabled(true);

        bccRow = (LinearLayout) findViewById(R.id.bcc);
        bccLabel = (TextView) bccRow.findViewById(R.id.label);
        bccLabel.setText(R.string.bcc_hint_with_colon);
        bccInfo = (PictogramsEllipsizeEndTextView) bccRow.findViewById(R.id.info);
        bccInfo.setEllipsizeEnabled(true);

        subjectRow = (LinearLayout) findViewById(R.id.subject);
        subjectLabel = (TextView) subjectRow.findViewById(R.id.label);
        subjectLabel.setText(R.string.subject_hint_with_colon);
        subjectInfo = (PictogramsEllipsizeEndTextView) subjectRow.findViewById(R.id.info);
        // Subject has single-line mode explicitly turned off before ellipsizing is enabled.
        subjectInfo.setSingleLine(false);
        subjectInfo.setEllipsizeEnabled(true);

        bodyBackground = (FrameLayout) findViewById(R.id.view_body_background);
        bodyView = (TextView) findViewById(R.id.view_body);
        // The body view's id is set to -1 after it is stored, so later
        // findViewById(R.id.view_body) calls on this hierarchy no longer return it.
        bodyView.setId(-1);
        attachmentViewer = (AttachmentsViewerLayout) findViewById(R.id.attachment_viewer_layout);
        unloadView = (UnloadMessageView) findViewById(R.id.unload_message_view);

        dateRow = (LinearLayout) findViewById(R.id.date);
        dateLabel = (TextView) dateRow.findViewById(R.id.label);
        dateLabel.setText(R.string.date_hint_with_colon);
        dateInfo = (TextView) dateRow.findViewById(R.id.info);
        dateButton = (ImageView) dateRow.findViewById(R.id.img_btn);

        attachmentRow = (LinearLayout) findViewById(R.id.attachment);
        attachmentLabel = (TextView) attachmentRow.findViewById(R.id.label);
        attachmentLabel.setText(R.string.attached_hint_with_colon);
        attachmentInfo = (TextView) attachmentRow.findViewById(R.id.info);
        attachmentButton = (ImageView) attachmentRow.findViewById(R.id.img_btn);

        contentView = (LinearLayout) findViewById(R.id.content_view);
        adLayout = (LinearLayout) findViewById(R.id.advertisement_layout);
        prSign = (TextView) findViewById(R.id.pr_sign);
        adContainer = (LinearLayout) findViewById(R.id.ad_container);
    }

    @Override
    protected void onFinishInflate() {
        // super runs first so the inflated children exist before bindViews looks them up.
        super.onFinishInflate();
        bindViews();
    }
}
