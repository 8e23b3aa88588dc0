/*
 * Renders one delivery-report row: the recipient's display name from ContactCache and a status
 * text made by joining the status_label string with the item's own label resource. The two text
 * views are found in onFinishInflate, so bind works only on a view inflated from a layout that
 * contains them.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.mail.compose.ContactCache;
import jp.norvemex.mb.mail.R;

public class DeliveryReportListItem extends LinearLayout {
    private TextView recipientView;
    private TextView statusView;

    public DeliveryReportListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void bind(DeliveryStatus item) {
        recipientView.setText(ContactCache.get(item.address, false).getDisplayName());
        statusView.setText(getResources().getString(R.string.status_label) +
                getResources().getString(item.getStatusLabel()));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        recipientView = (TextView)findViewById(R.id.recipient);
        statusView = (TextView)findViewById(R.id.status);
    }
}
