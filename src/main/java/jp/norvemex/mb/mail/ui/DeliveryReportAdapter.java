/*
 * List adapter for per-recipient delivery results. Each row is a DeliveryReportListItem inflated
 * from one layout, recoloured for the current theme on every bind and then filled by its bind
 * method. hasFailedItems scans the list given to the constructor to report whether any entry
 * failed.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;

public class DeliveryReportAdapter extends ArrayAdapter<DeliveryStatus> {
    private boolean darkTheme;
    /**
     * The list passed to the constructor, kept so hasFailedItems can scan it.
     */
    List<DeliveryStatus> items;

    public DeliveryReportAdapter(Context context, List<DeliveryStatus> objects) {
        super(context, R.layout.delivery_report_list_item, R.id.recipient, objects);
        this.items = objects;
    }

    public boolean hasFailedItems() {

        for (DeliveryStatus status : items) {
            int s = status.getStatus();
            // MMS entries count as failed from status 64 upward, matching the failed range in
            // DeliveryStatus, and SMS entries only at exactly 135. For example, MMS 70 or SMS 135
            // gives true, while SMS 128 does not. An empty list gives false.
            if ((status.isMms() && s >= 64) ||
                    (!status.isMms() && 135 == s)) {
                return true;
            }
        }
        return false;
    }

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeliveryStatus status = getItem(position);
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.delivery_report_list_item, parent, false);
        }

        // The cast assumes the layout root is a DeliveryReportListItem. Colours are set on every
        // bind because convertView may have been coloured before setDarkTheme changed.
        DeliveryReportListItem item = (DeliveryReportListItem) view;
        item.setBackgroundColor(ResourceManager.getColor("delivery_report_item_background_color", darkTheme));
        TextView recipient = (TextView) item.findViewById(R.id.recipient);
        recipient.setTextColor(ResourceManager.getColor("delivery_report_item_recipients_text_color", darkTheme));
        TextView s = (TextView) item.findViewById(R.id.status);
        s.setTextColor(ResourceManager.getColor("delivery_report_item_status_text_color", darkTheme));
        item.bind(status);
        return view;
    }
}
