// Stand-in for the ad SDK's playback listener (not served).
package vast;

public interface FeatureFlags {
    void onVideoPreParedVideo();

    void onVideoPlay();

    void pauseVideo();

    void resumeVideo();

    void finishVideo();

    void replayVideo();

    void onClickMute();

    void onClickReplay();
}
