package app.mail.compose;

import java.util.ArrayList;

/**
 * The recipients of one message, each a ContactCache, in the order they were added.
 */
public class RecipientSet extends ArrayList<ContactCache> {

    /** Display names joined by the separator. */
    public String join(String separator) {
        StringBuilder builder = new StringBuilder();
        for (ContactCache contact : this) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(contact.getDisplayName());
        }
        return builder.toString();
    }

    public String[] toAddressArray() {
        String[] addresses = new String[size()];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = get(i).getAddress();
        }
        return addresses;
    }
}
