// Stand-in for the ad SDK's configuration (not served), read by its crash reporter in app.crashreport.
// Never the SDK's own environment and never its test server, so no crash log is uploaded.
package app.config;

import android.content.Context;

public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }

    public boolean isGnsEnv() {
        return false;
    }

    public boolean isTestServer() {
        return false;
    }
}
