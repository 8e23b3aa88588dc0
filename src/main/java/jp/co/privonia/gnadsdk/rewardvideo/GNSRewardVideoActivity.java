/*
 * Hosts a reward video player view that it takes from PlayerViewProvider rather than builds, locks
 * the screen to portrait and passes lifecycle events on to the player. The static currentActivity
 * points at the most recently created instance. During playback, Back opens the player's confirm
 * dialog instead of leaving.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import provider.PlayerViewProvider;

import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerView;

public class GNSRewardVideoActivity extends Activity {

    private static Activity currentActivity;
    private GNSRewardVideoPlayerView playerView;

    @Override
    public void onBackPressed() {
        if(playerView != null) {
            // While playing, Back only opens the confirm dialog and the screen stays. Otherwise
            // super handles Back and the player is told to close.
            if (playerView.isPlaying()) {
                playerView.showAlertDialog();
            } else {
                super.onBackPressed();
                playerView.closeVideo();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        currentActivity = this;
        playerView = PlayerViewProvider.getPlayerView();

        if(playerView != null) {
            playerView.setActivity(this);
            // The replay button is hidden and a video already active is started before the player
            // becomes the content view.
            playerView.setReplayButtonVisible(false);
            if(playerView != null && playerView.isVideoActive()) {
                playerView.start();
            }
            setContentView(playerView);
        } else {
            // With no player to show, the activity closes straight away.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only while it still points at this instance, so a newer activity created before
        // this one is destroyed keeps its reference.
        if(currentActivity == this) {
            currentActivity = null;
        }
        if(playerView != null) {
            playerView.remove();
            playerView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playerView != null) {
            playerView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(playerView != null) {
            // A finished video is not resumed, so returning to the screen after the end leaves it
            // stopped.
            if (playerView.getPlayStatus() != GNSVastVideoPlayerView.PlayStatus.FINISHED) {
                playerView.resume();
            }
        }
    }
}
