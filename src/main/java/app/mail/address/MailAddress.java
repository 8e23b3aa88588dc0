package app.mail.address;

import org.apache.james.mime4j.codec.EncoderUtil;

/**
 * A mail address with an optional display name.
 */
public class MailAddress {
    private final String address;
    private final String displayName;

    public MailAddress(String address) {
        this(address, null);
    }

    public MailAddress(String address, String displayName) {
        this.address = address;
        this.displayName = displayName;
    }

    public String getAddress() {
        return address;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The addresses as a header value: "name" <address> or the bare address, comma separated. */
    public static String formatAddresses(MailAddress[] addresses) {
        StringBuilder sb = new StringBuilder();
        for (MailAddress address : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            if (address.displayName != null && address.displayName.length() > 0) {
                sb.append(EncoderUtil.encodeAddressDisplayName(address.displayName)).append(" <")
                        .append(address.address).append('>');
            } else {
                sb.append(address.address);
            }
        }
        return sb.toString();
    }
}
