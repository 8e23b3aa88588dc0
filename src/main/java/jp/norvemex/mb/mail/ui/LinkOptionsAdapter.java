/*
 * Turns a list of link strings into rows of actions for a list view. The constructor stores two
 * flags and then calls buildOptions, which reads each link's scheme and adds OptionItem rows, each
 * a label paired with an OptionAction. getView shows a row's label, and a click runs its action
 * and then tells the registered listener. buildOptions also sets the shared title that getTitle
 * returns, so the flags must be stored before init runs.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.mail.compose.ContactCache;
import jp.norvemex.mb.mail.R;
import mail.util.IntentUtil;
import mail.util.MessageUtil;

public class LinkOptionsAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Only buildOptions sets this. When useDialogLabels is false, each link with a colon
     * overwrites it, so the last such link wins; if it ends up empty, the message_options string
     * is used.
     */
    private String title;
    protected ArrayList<OptionItem> options;
    private boolean useDialogLabels;
    private OnOptionSelectedListener listener;
    /**
     * When true, a tel or mailto address already registered with contacts gets no View Contact row
     * at all.
     */
    boolean skipContactActions;

    public interface OnOptionSelectedListener {
        public void onOptionSelected();
    }

    /**
     * The flags are assigned before init because buildOptions reads both of them while building
     * the rows.
     */
    public LinkOptionsAdapter(Context context,
            ArrayList<String> links, boolean skipContactActions, boolean useDialogLabels) {
        this.useDialogLabels = useDialogLabels;
        this.skipContactActions = skipContactActions;
        init(context, links);
    }

    private void init(Context context, ArrayList<String> links) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.options = new ArrayList<OptionItem>();

        buildOptions(links);
    }

    /** Make the scheme field (up to the colon) lowercase. */
    private static String normalizeScheme(String uriStr) {
        int colon = uriStr.indexOf(":");
        if (colon > 0) {
            // divide the uri into scheme and scheme-specific part
            String scheme = uriStr.substring(0, colon);
            // substring(colon) keeps the colon itself, so joining the two parts rebuilds the full
            // uri.
            String ssp = uriStr.substring(colon);

            return scheme.toLowerCase() + ssp;
        } else {
            return uriStr;
        }
    }

    /**
     * actionType 5 opens the parsed uri, and types 1 to 4 pass the stored contact to a MessageUtil
     * call. Any other value does nothing when run.
     */
    private class OptionAction implements Runnable {
        private Uri uri;
        private int actionType;
        private ContactCache contact;
        private Context context;

        public OptionAction(Context context, String uriString) {
            this.context = context;
            this.contact = null;
            // The link constructor always uses type 5, and the contact constructor takes its type
            // from the caller, as buildOptions passes 1 to 4.
            this.actionType = 5;
            this.uri = Uri.parse(normalizeScheme(uriString));
        }

        public OptionAction(Context context, ContactCache c, int actionType) {
            this.context = context;
            this.contact = c;
            this.actionType = actionType;
            this.uri = null;
        }

        @Override
        public void run() {
            switch (actionType) {
                case 5:
                    // Open the link in the browser
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    // FLAG_ACTIVITY_NEW_TASK is needed when the stored context is not an Activity,
                    // since startActivity requires it in that case.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                               Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    // Tagging the intent with this package name lets the browser group links
                    // opened from this app together.
                    i.putExtra(Browser.EXTRA_APPLICATION_ID,
                               context.getPackageName());
                    IntentUtil.startActivitySafely(context, i);
                    break;

                case 1:
                    // Call the contact
                    MessageUtil.dialNumber(context, contact);
                    break;

                case 2:
                    // Send a message
                    MessageUtil.openComposeWithMessage(context, contact);
                    break;

                case 3:
                    // Add to contacts
                    MessageUtil.openAddContact(context, contact);
                    break;

                case 4:
                    // View the contact
                    MessageUtil.openUri(context, contact);
                    break;

            }
        }
    }

    /**
     * getView displays label, and a click on the row calls action.run().
     */
    protected static class OptionItem {
        String label;
        Runnable action;
    }

    /**
     * The return type is narrowed to OptionItem, so getView can read label and action without a
     * cast.
     */
    @Override
    public OptionItem getItem(int position) {
        return this.options.get(position);
    }

    public String getTitle() {
        return this.title;
    }


    protected void buildOptions(ArrayList<String> links) {
        for (int i = 0; i < links.size(); i++) {
            String link = links.get(i);
            // Separate the scheme from the rest (uri is scheme:part)
            String part = null;
            String scheme = null;
            // Here a colon at index 0 counts, unlike in normalizeScheme. "tel:0312345678" splits
            // into scheme "tel" and part "0312345678", while a link with no colon leaves part null
            // and adds no rows.
            int colon = link.indexOf(":");
            if (colon >= 0) {
                scheme = link.substring(0, colon);
                part = link.substring(colon + 1);

                // Use the whole url as the title for web links, otherwise the part after the scheme
                if (!useDialogLabels) {
                    if (("http".equalsIgnoreCase(scheme)) || ("https".equalsIgnoreCase(scheme))) {
                        title = link;
                    } else {
                        title = part;
                    }
                }
            }

            // An empty part, as in "tel:", adds no rows. Schemes other than tel, mailto, http and
            // https also add nothing, though they may still have set the title.
            if (!TextUtils.isEmpty(part)) {
                if ("tel".equalsIgnoreCase(scheme)) {
                    OptionItem optionsItem = null;

                    // Create a contact from the uri and set up its options
                    ContactCache contact = ContactCache.get(part, false);
                    // The number is set explicitly on the contact here; the mailto branch does not
                    // do this.
                    contact.setNumber(part);

                    // Add option for Call Back
                    if (MessageUtil.isVoiceCapable2(context)) {
                        optionsItem = new OptionItem();

                        // With dialog labels, the address is formatted into a menu string;
                        // otherwise a fixed dialog string is used with no address.
                        optionsItem.label = useDialogLabels ?
                                context.getString(R.string.menu_call_back, part) :
                                context.getString(R.string.dialog_call_back);
                        optionsItem.action = new OptionAction(context,
                                contact, 1);
                        options.add(optionsItem);
                    }

                    // Add option for Send Message
                    optionsItem = new OptionItem();

                    optionsItem.label = useDialogLabels ?
                            context.getString(R.string.menu_send_message, part) :
                            context.getString(R.string.dialog_send_message);
                    optionsItem.action = new OptionAction(context,
                            contact, 2);
                    options.add(optionsItem);

                    // Check the numeric address with the contacts
                    if (!contact.isRegistered()) {
                        // Add option for Add to Contacts
                        optionsItem = new OptionItem();

                        optionsItem.label = useDialogLabels ?
                                context.getString(R.string.menu_add_address_to_contacts, part) :
                                context.getString(R.string.dialog_add_address_to_contacts);
                        optionsItem.action = new OptionAction(context,
                                contact, 3);
                        options.add(optionsItem);
                    } else if (!skipContactActions) {
                        // Add option for View Contact
                        optionsItem = new OptionItem();

                        optionsItem.label = useDialogLabels ?
                                context.getString(R.string.menu_view_contact, part) :
                                context.getString(R.string.dialog_view_contact);
                        optionsItem.action = new OptionAction(context,
                                contact, 4);
                        options.add(optionsItem);
                    }
                } else if ("mailto".equalsIgnoreCase(scheme)) {
                    // A mail address has no Call Back row, so this branch gives one or two rows.
                    OptionItem optionsItem = null;

                    // Create a contact from the uri and set up its options
                    ContactCache contact = ContactCache.get(part, false);

                    // Add option for Send Message
                    optionsItem = new OptionItem();

                    optionsItem.label = useDialogLabels ?
                            context.getString(R.string.menu_send_message, part) :
                            context.getString(R.string.dialog_send_message);
                    optionsItem.action = new OptionAction(context,
                            contact, 2);
                    options.add(optionsItem);

                    // Check the email address with the contacts
                    if (!contact.isRegistered()) {
                        // Add option for Add to Contacts
                        optionsItem = new OptionItem();

                        optionsItem.label = useDialogLabels ?
                                context.getString(R.string.menu_add_address_to_contacts, part) :
                                context.getString(R.string.dialog_add_address_to_contacts);
                        optionsItem.action = new OptionAction(context,
                                contact, 3);
                        options.add(optionsItem);
                    } else if (!skipContactActions) {
                        // Add option for View Contact
                        optionsItem = new OptionItem();

                        optionsItem.label = useDialogLabels ?
                                context.getString(R.string.menu_view_contact, part) :
                                context.getString(R.string.dialog_view_contact);
                        optionsItem.action = new OptionAction(context,
                                contact, 4);
                        options.add(optionsItem);
                    }
                } else if ("http".equalsIgnoreCase(scheme)
                        || "https".equalsIgnoreCase(scheme)) {
                    if (part != null && part.startsWith("//")) {
                        part = part.substring(2);
                    }

                    // Add option for Start Browser
                    OptionItem optionsItem = new OptionItem();
                    optionsItem.label = useDialogLabels ?
                            context.getString(R.string.menu_start_browser, part) :
                            context.getString(R.string.dialog_start_browser);
                    // The full link is passed, and OptionAction lowercases its scheme before
                    // parsing it.
                    optionsItem.action = new OptionAction(context, link);
                    options.add(optionsItem);
                }
            }
        }

        // Add a fallback title if all else fails
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.message_options);
        }
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView,
            ViewGroup parent) {
        // A recycled row is reused as it is, and only its text and click handler are replaced
        // below.
        if (convertView == null) {
            //Create a new view
            convertView = inflater.inflate(
                R.layout.link_option_list_item, null);
        }

        TextView description =
                (TextView)convertView.findViewById(R.id.option_desc);

        final OptionItem item = getItem(position);
        description.setText(item.label);
        // A new listener is set on every bind, because a recycled view may have held another
        // position's item.
        description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is started before the listener is notified.
                item.action.run();

                if (listener != null) {
                    listener.onOptionSelected();
                }
            }

        });

        return convertView;
    }

    /**
     * getView reads the listener when a row is clicked, not when it is bound, so setting it later
     * still affects rows already shown.
     */
    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }
}
