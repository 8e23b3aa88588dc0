// Stand-in for the ad SDK's start-up (not served): there is no ad service to set up or contact.
package startup;

import android.content.Context;

public final class SdkInitializer {
    private SdkInitializer() {
    }

    public static void initialize(Context context) {
    }
}
