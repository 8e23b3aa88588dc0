// Stand-in for the ad SDK's holder of the loaded reward video (not served). No ad is ever loaded, so
// there is no player view and GNSRewardVideoActivity finishes at once.
package provider;

import jp.co.privonia.gnadsdk.rewardvideo.GNSRewardVideoPlayerView;

public final class PlayerViewProvider {
    private PlayerViewProvider() {
    }

    public static GNSRewardVideoPlayerView getPlayerView() {
        return null;
    }
}
