/*
 * Turns a message's From, To and Cc address lists into rows for a contact dialog. populate
 * flattens the three lists into AddressItem entries, each tagged with its group's label and a flag
 * for the group's first row. getView binds each row by looking the address up in ContactCache,
 * which decides between a registered-contact layout and an add-contact layout, and it wires the
 * row, mail and call buttons. removeDuplicates and clearFirstFlags reshape the item list after it
 * is built. The nested ContactMenuAdapter feeds the two-entry dialog built by createContextMenu,
 * which opens or adds a contact, or copies its address.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import app.mail.compose.ContactCache;
import jp.norvemex.mb.mail.R;
import app.resources2.ResourceManager;
import mail.util.AddressUtil;
import mail.util.MessageUtil;

public class ContactAddressAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<AddressItem> items;
    private AddressClickListener listener;
    /**
     * Passed to every ResourceManager colour and drawable lookup in getView and showRegisteredInfo
     * to pick the themed variant.
     */
    boolean useDarkTheme;
    
    /**
     * One list row. labelResId is the string shown as the group header, and firstInGroup decides
     * whether that header is visible on this row.
     */
    private static class AddressItem {
        String address;
        int labelResId;
        boolean firstInGroup;
    }

    public static interface AddressClickListener {
        void onAddressClick(String address);
    }

    /**
     * Fixed two-row menu for a single address. Position 0 views or adds the contact and position 1
     * copies the address; these positions must match the switch in createContextMenu.
     */
    public static class ContactMenuAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private String address;

        public ContactMenuAdapter(Context context, String address) {
            this.context = context;
            this.address = address;
            this.inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
        }

        public ContactCache resolveContact() {
            return ContactCache.get(this.address, false);
        }

        public int getCount() {
            return 2;
        }

        /**
         * Row 0's text depends on whether the cache reports the address as registered. Any
         * position other than 0 yields the copy text.
         */
        public Object getItem(int position) {
            if (position == 0) {
                ContactCache contact = ContactCache.get(this.address, false);
                if (contact.isRegistered()) {
                    return this.context.getString(R.string.menu_view_contact, contact.getDisplayName());
                }
                return this.context.getString(R.string.menu_add_address_to_contacts, contact.getAddress());
            }
            return this.context.getString(R.string.copy_contact_address);
        }

        public long getItemId(int position) {
            return (long) position;
        }

        /**
         * The inflated root is cast straight to TextView, so the contact_option_list_item layout
         * must be a bare TextView.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.contact_option_list_item, null);
            }
            ((TextView) convertView).setText((String) getItem(position));
            return convertView;
        }
    }

    /**
     * populate only touches items, so it can run before listener and useDarkTheme are assigned.
     */
    public ContactAddressAdapter(Context context, ArrayList<String> fromList, ArrayList<String> toList, ArrayList<String> ccList, AddressClickListener listener, boolean useDarkTheme) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
        this.items = new ArrayList<>();
        populate(fromList, toList, ccList);
        this.listener = listener;
        this.useDarkTheme = useDarkTheme;
    }

    /**
     * A null or empty list adds no rows, so that group shows no header at all. For example,
     * ["a","b"] with the To label gives a(first=true) then b(first=false).
     */
    private void appendItems(ArrayList<AddressItem> list, ArrayList<String> addresses, int labelResId) {
        if (addresses != null && !addresses.isEmpty()) {
            boolean firstInGroup = true;
            for (int i = 0; i < addresses.size(); i++) {
                String address = (String) addresses.get(i);
                AddressItem item = new AddressItem();
                item.labelResId = labelResId;
                item.address = address;
                item.firstInGroup = firstInGroup;
                if (firstInGroup) {
                    firstInGroup = false;
                }
                list.add(item);
            }
        }
    }

    /**
     * Registered contacts are opened via their URI; unknown addresses go to the add-contact flow
     * instead.
     */
    private static void openContact(Context context, ContactCache contact) {
        if (contact.isRegistered()) {
            MessageUtil.openUri(context, contact);
        } else {
            MessageUtil.openAddContact(context, contact);
        }
    }

    private static void copyToClipboard(Context context, String text) {
        ((ClipboardManager) context.getSystemService("clipboard")).setText(text);
    }

    /**
     * The dialog is dismissed before acting. The contact is resolved again at click time rather
     * than when the menu was built.
     */
    public static Dialog createContextMenu(final Context context, final ContactMenuAdapter menu) {
        return new AlertDialog.Builder(context).setIcon(ResourceManager.getDrawableId("ic_dialog_menu_generic", false)).setTitle(R.string.message_context_menu_title).setAdapter(menu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        ContactAddressAdapter.openContact(context, menu.resolveContact());
                        return;
                    case 1:
                        ContactAddressAdapter.copyToClipboard(context, menu.resolveContact().getAddress());
                        return;
                    default:
                        return;
                }
            }
        }).create();
    }

    public int getCount() {
        return this.items.size();
    }

    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * Row views are recycled, so every visibility, image and listener is set on each call, in both
     * branches, to keep another row's state from carrying over.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            view = this.inflater.inflate(R.layout.contact_dialog_list_item, null);
        }
        LinearLayout addShowContact = (LinearLayout) view.findViewById(R.id.add_show_contact);
        addShowContact.setBackgroundDrawable(ResourceManager.getDrawable("dialog_select_list_selector"));
        ImageView addContact = (ImageView) view.findViewById(R.id.add_contact);
        ImageView call = (ImageView) view.findViewById(R.id.call);
        ImageView mail = (ImageView) view.findViewById(R.id.send_message);
        ImageView contactIcon = (ImageView) view.findViewById(R.id.contact_icon);
        TextView name = (TextView) view.findViewById(R.id.name);
        name.setTextColor(ResourceManager.getColor("contact_dialog_list_item_name_text_color", this.useDarkTheme).intValue());
        TextView address = (TextView) view.findViewById(R.id.address);
        TextView type = (TextView) view.findViewById(R.id.contact_type_label);
        type.setTextColor(ResourceManager.getColor("contact_dialog_list_item_type_label_text_color", this.useDarkTheme).intValue());
        type.setBackgroundColor(ResourceManager.getColor("contact_dialog_list_item_type_label_background_color", this.useDarkTheme));
        AddressItem item = getItem(position);
        // Only the first row of a group shows the From/To/Cc label, which makes the label act as a
        // section header.
        if (item.firstInGroup) {
            type.setText(item.labelResId);
            type.setVisibility(View.VISIBLE);
        } else {
            type.setVisibility(View.GONE);
        }
        // The call button appears only for addresses that parse as phone numbers, and only on a
        // device that MessageUtil reports as voice capable.
        if (AddressUtil.isPhoneNumber(item.address) && MessageUtil.isVoiceCapable2(this.context)) {
            call.setVisibility(View.VISIBLE);
        } else {
            call.setVisibility(View.GONE);
        }
        // Whitespace-only addresses are kept as they are; others are trimmed
        String rawAddress;
        if (item.address.length() > 0 && item.address.trim().length() == 0) {
            rawAddress = item.address;
        } else {
            rawAddress = item.address.trim();
        }
        // The cache is queried with the adjusted string, not item.address. For example, " a@b " is
        // looked up as "a@b".
        final ContactCache contact = ContactCache.get(rawAddress, false);
        // The generic icon is set first so that a recycled view never keeps the previous row's
        // avatar; it is replaced only when an avatar exists.
        contactIcon.setImageDrawable(ResourceManager.getThemedDrawable("ic_contact_list", this.useDarkTheme));
        Drawable thumbnail = contact.getAvatar(null);
        if (thumbnail != null) {
            contactIcon.setImageDrawable(thumbnail);
        }
        addContact.setImageDrawable(ResourceManager.getThemedDrawable("ic_add_to_addrbook", this.useDarkTheme));
        // Registered rows show the cached display name and address. Unregistered rows show the raw
        // item text as the name and hide the address line.
        if (contact.isRegistered()) {
            addContact.setVisibility(View.GONE);
            contactIcon.setVisibility(View.VISIBLE);
            name.setText(contact.getDisplayName());
            address.setText(contact.getAddress());
            address.setVisibility(View.VISIBLE);
        } else {
            addContact.setVisibility(View.VISIBLE);
            contactIcon.setVisibility(View.GONE);
            name.setText(item.address);
            address.setVisibility(View.GONE);
        }

        // The listener receives the adjusted address, not the raw item text
        final String inrawAddress = rawAddress;
        // A registered contact, when MessageUtil.isKantanpkInstalled returns true, gets the info
        // dialog instead of the listener callback. Otherwise the listener is called only if one
        // was supplied.
        addShowContact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (contact.isRegistered() && MessageUtil.isKantanpkInstalled(ContactAddressAdapter.this.context)) {
                    ContactAddressAdapter.this.showRegisteredInfo(ContactAddressAdapter.this.context);
                    return;
                }
                if (ContactAddressAdapter.this.listener != null) {
                    ContactAddressAdapter.this.listener.onAddressClick(inrawAddress);
                }
            }
        });

        mail.setImageDrawable(ResourceManager.getThemedDrawable("ic_to_mail", this.useDarkTheme));
        mail.setBackgroundDrawable(ResourceManager.getDrawable("dialog_select_list_selector"));
        // Both the mail and call buttons act on the contact captured for this row when it was
        // bound.
        mail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MessageUtil.openComposeWithMessage(ContactAddressAdapter.this.context, contact);
            }
        });
        call.setImageDrawable(ResourceManager.getDrawable("ic_to_call"));
        call.setBackgroundDrawable(ResourceManager.getDrawable("dialog_select_list_selector"));
        call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MessageUtil.dialNumber(ContactAddressAdapter.this.context, contact);
            }
        });
        view.findViewById(R.id.h_divider).setBackgroundDrawable(ResourceManager.getThemedDrawable("divider_horizontal_bright", this.useDarkTheme));
        return view;
    }

    /**
     * Walks from the end and compares each item with all earlier ones, so the earliest copy
     * survives and later copies are removed. Items match on case-insensitive text, or when both
     * are phone numbers that AddressUtil judges to be the same number. Removing index i leaves
     * indices below i untouched, so the downward loop stays valid.
     */
    public void removeDuplicates() {
        for (int i = this.items.size() - 1; i >= 0; i--) {
            AddressItem outer = (AddressItem) this.items.get(i);
            for (int j = i - 1; j >= 0; j--) {
                AddressItem inner = (AddressItem) this.items.get(j);
                if (outer.address.equalsIgnoreCase(inner.address) || (AddressUtil.isPhoneNumber(outer.address) && AddressUtil.isPhoneNumber(inner.address) && AddressUtil.isSameNumber(outer.address, inner.address))) {
                    this.items.remove(i);
                    // Hands the header on when a removed first row is followed by a row of the
                    // same group. For example, from=[a] and to=[A,b]: A is removed, and b becomes
                    // To's first row.
                    if (outer.firstInGroup && i < this.items.size() && this.items.get(i).labelResId == outer.labelResId) {
                        this.items.get(i).firstInGroup = true;
                    }
                    // The outer item is gone, so no further comparisons are made for it.
                    break;
                }
            }
        }
    }

    /**
     * Narrows BaseAdapter's Object return to AddressItem. An out-of-range position throws from
     * ArrayList.get.
     */
    public AddressItem getItem(int position) {
        return (AddressItem) this.items.get(position);
    }

    /**
     * After this call, no row shows a group header on its next bind.
     */
    public void clearFirstFlags() {
        if (this.items != null) {
            Iterator<AddressItem> iterator = this.items.iterator();
            while (iterator.hasNext()) {
                ((AddressItem) iterator.next()).firstInGroup = false;
            }
        }
    }

    /**
     * Clears first, so calling it again replaces the rows rather than adding to them. Append order
     * fixes the display order as From, then To, then Cc.
     */
    public void populate(ArrayList<String> from, ArrayList<String> to, ArrayList<String> cc) {
        this.items.clear();
        appendItems(this.items, from, R.string.from_contact_list_label);
        appendItems(this.items, to, R.string.to_contact_list_label);
        appendItems(this.items, cc, R.string.cc_contact_list_label);
    }

    void showRegisteredInfo(Context context) {
        // The OK button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context).setIcon(ResourceManager.getDrawableId("ic_dialog_info", this.useDarkTheme)).setTitle(android.R.string.dialog_alert_title).setMessage(R.string.registered_address_message).setNeutralButton(R.string.alert_dialog_ok, null).show();
    }
}
