package backend;

import android.content.Context;

/**
 * The backend of the test setting use_gmail_server_config: an ordinary internet mail account,
 * the Wi-Fi server settings and test account over TLS on every network.
 */
public class ProviderFactoryBase extends DefaultMailBackend {
    public ProviderFactoryBase(Context context) {
        super(context);
    }

    @Override
    public String getImapUri() {
        return getWifiImapUri();
    }

    @Override
    public String getSmtpUri() {
        return getWifiSmtpUri();
    }
}
