// Stand-in for the ad SDK's video listener (not served), handed to GNSVastVideoPlayerView.setListener.
package player;

import vast.VastListener;

public interface VideoListener extends VastListener {
}
