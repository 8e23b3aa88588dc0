// Stand-in for the ad SDK's video player listener (not served).
package vast;

import common.AddressUtil;
import core.PlayerEvent;

public interface VastListener {
    void onVideoEvent(PlayerEvent event);

    default void onError(AddressUtil error) {
    }
}
