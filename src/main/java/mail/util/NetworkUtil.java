/*
 * Reports whether the active network carries a VPN transport; with no active network, or no
 * capabilities for it, the result is false.
 */
package mail.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkUtil {
    public static boolean isVpnConnected(Context context) {
        LogUtil.traceOut("==NetworkUtil==", "isConnectingVPN");
        boolean isConnecting = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
            Context.CONNECTIVITY_SERVICE);
        Network nw = cm.getActiveNetwork();
        if (nw != null) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(nw);
            // Only the VPN flag is tested, so other transports on the same network do not affect
            // the result.
            isConnecting = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }
        LogUtil.traceIn("==NetworkUtil==", "isConnectingVPN isConnecting = "
                + isConnecting);

        return isConnecting;
    }
}
