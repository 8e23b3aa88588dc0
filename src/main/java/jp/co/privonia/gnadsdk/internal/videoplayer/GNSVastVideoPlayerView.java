/*
 * Plays a video ad inside a FrameLayout that stacks the video, backgrounds, bars, buttons and time
 * label, and drives playback from visibility and lifecycle calls. resume() starts an InViewChecker
 * whose listener attaches detached views and restarts the VideoView when the status is PLAYING or
 * SUSPENDED; leaving view pauses it. pause2() stops that check, saves the position and moves
 * PLAYING to SUSPENDED. resume() then shows the loading bar and posts preparedVideoPlayer on the
 * main-looper handler, retrying on IllegalStateException. release() stops checking, frees the
 * MediaPlayer and removes every child view.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import vast.CompletionListener;
import vast.FeatureFlags;
import app.images.ImageAssets;
import vast.MessageNotifier;
import vast.TrackingListener;
import vast.VastListener;

import common.AddressUtil;
import common.AdvertisingIdHelper;
import common.DebugLogger;

import ad.view.InViewChecker;
import ad.view.InViewListener;

import startup.SdkInitializer;

/**
 * Video player to display Vast Video Ads.
 */
public class GNSVastVideoPlayerView extends FrameLayout {

    /** Status of Player (before playback, during playback, temporarily stopped, finished) */
    public enum PlayStatus {
        BEFOREPLAY, PLAYING, SUSPENDED, FINISHED
    }
    /**
     * PlayMode is only referenced as a local in the constructor.
     */
    private enum PlayMode {
        PLAY,
        PAUSE;
    }
    /**
     * Whether playback is wanted, as opposed to where the ad is in its lifecycle (PlayStatus). The
     * in-view listener sets PLAY on entering view and PAUSE on leaving, and startVideoPlayback
     * refuses to run unless it is PLAY.
     */
    private enum PlaybackState {
        PLAY,
        PAUSE;
    }

    /** debug log */
    private final DebugLogger logger;

    private Activity activity;
    /** Background web view */
    private WebView backgroundWebView;
    /** Background image view */
    private ImageView backgroundImage;
    /** Progressbar */
    private ProgressBar progressBar;
    /** Loading spinner */
    private ProgressBar loadingBar;
    /** Video Playback Time */
    private LinearLayout playtimeLabel;
    private TextView playtimeText;
    /** Mute control button */
    private ImageButton muteButton;
    /** Play button */
    private Button playButton;
    /** Pause button */
    private Button pauseButton;
    /** Replay button */
    private ImageButton replayButton;
    /** Closing button */
    private ImageButton closeButton;
    /** Main element for video playback */
    private VideoView videoView = null;
    /**
     * Read by preparedVideoPlayer for the duration and by applyVolume for the volume. release()
     * releases it and sets it to null, so both of those methods then skip their work.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Bound to the main looper, so prepareRetryRunnable runs on the UI thread, where the views it
     * touches may be changed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private VastListener listener;

    private InViewListener inViewListener;
    private InViewChecker inViewChecker;
    private TrackingListener trackingListener;
    private CompletionListener completionListener;
    private MessageNotifier videoEventListener;

    private FeatureFlags playbackListener;

    /** Status of playback */
    private PlayStatus playStatus = PlayStatus.BEFOREPLAY;
    /**
     * Starts as PAUSE, so nothing plays until the in-view listener reports the view as visible.
     */
    private PlaybackState playbackState = PlaybackState.PAUSE;

    /** Mute setting */
    private boolean muted = true;
    /** playback position */
    private int playbackPosition = 0;
    /** video duration(millisecond) */
    private int durationMs = 0;
    /** video duration as read from the player */
    private double durationSeconds;
    /** Is the video ready for playback? */
    private boolean videoReady = false;
    private boolean hasStarted = false;
    private boolean hasError = false;
    private boolean flagV = false;
    private boolean flagW = false;
    private boolean flagX = false;
    private boolean flagY = false;
    /**
     * Both this and videoReady must be true for startVideoPlayback to reach its final log line.
     */
    private boolean audioReady = false;
    /** Whether preparedVideoPlayer has run or not */
    private boolean prepared = false;
    private boolean isSeeking = false;
    private boolean adLoaded = false;

    /** video Playback Thread */
    private Thread trackThread;

    private boolean autoLoop = false;
    private boolean muteButtonVisible = true;
    private boolean progressBarVisible = true;
    private boolean timeLabelVisible = false;
    private boolean replayButtonVisible = true;
    private boolean closeButtonVisible = false;

    private int mediaFileHeight = 0;
    private int mediaFileWidth = 0;
    /**
     * Passed to InViewChecker as its threshold when startInViewCheck creates the checker.
     */
    private int inViewThreshold = 50;
    private static final Boolean trueValue = Boolean.TRUE;

    /**
     * Counts consecutive failed attempts of prepareRetryRunnable and is reset to 0 after a
     * successful run.
     */
    private int prepareRetryCount = 0;
    /**
     * Runs preparedVideoPlayer and, on IllegalStateException, reposts itself after 100 ms. The
     * count goes 1, 2, … and a repost happens while it is at most 30, so there is one first try
     * plus 30 retries (about 3 s). The 31st failure logs an error and stops. Other exception types
     * are not caught here.
     */
    private final Runnable prepareRetryRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                preparedVideoPlayer();
                prepareRetryCount = 0;
            } catch (IllegalStateException e) {
                prepareRetryCount++;
                logger.debug(TAG, "runPreparedVideoPlayerErrorCount = " + prepareRetryCount + "/" + 30);
                if (prepareRetryCount <= 30) {
                    handler.postDelayed(prepareRetryRunnable, 100);
                } else {
                    logger.error(TAG, "run PreparedVideoPlayer error");
                    logger.error(TAG, e.getMessage());
                }
            }
        }
    };

    /**
     * Builds the callback handed to InViewChecker. The constructor stores it once, and
     * startInViewCheck reuses it for each new checker.
     */
    private InViewListener inViewListener() {
        return new InViewListener() {
            @Override
            public Boolean onInViewChanged(Boolean isInView) {
                logger.debug(TAG, "onChangeInView isInView=" + isInView);
                if (isInView) {
                    // Going into view first attaches any views that are not yet in the layout, so
                    // a view created before the first visibility change still gets placed.
                    addUiViews();
                    if (videoView != null) {
                        logger.debug(TAG, "statusPlayInView=" + playbackState);
                        if (playbackState == PlaybackState.PAUSE) {
                            playbackState = PlaybackState.PLAY;
                        }
                        // BEFOREPLAY waits for preparedVideoPlayer and FINISHED must not restart,
                        // so only PLAYING or SUSPENDED resumes the video here.
                        if (playStatus != PlayStatus.BEFOREPLAY && playStatus != PlayStatus.FINISHED) {
                            startVideoPlayback();
                        }
                    } else {
                        logger.warning(TAG, "onChangeInView videoView null isInView=true");
                    }
                } else {
                    if (videoView != null) {
                        // Pauses without saving playbackPosition, unlike pauseVideoPlayer. A later
                        // start continues from wherever the VideoView itself stopped.
                        videoView.pause();
                        playbackState = PlaybackState.PAUSE;
                    } else {
                        logger.warning(TAG, "onChangeInView videoView null isInView=false");
                    }
                }
                // The listener returns true on every path.
                return true;
            }
        };
    }

    private final static String TAG = "GNSVastVideoPlayerView";

    private MessageNotifier videoEventListener() {
        return new MessageNotifier() {
            @Override
            public void onLoadingStart() {
            }

            @Override
            public void onLoadingFinish() {
            }

            @Override
            public void onPlayStart() {
            }
        };
    }

    private FeatureFlags playbackListener() {
        return new FeatureFlags() {
            @Override
            public void onVideoPreParedVideo() {
            }

            @Override
            public void onVideoPlay() {
            }

            @Override
            public void pauseVideo() {
            }

            @Override
            public void resumeVideo() {
            }

            @Override
            public void finishVideo() {
            }

            @Override
            public void replayVideo() {
            }

            @Override
            public void onClickMute() {
            }

            @Override
            public void onClickReplay() {
            }
        };
    }

    private TrackingListener trackingListener() {
        return new TrackingListener() {

            @Override
            public void trackingEvents() {
            }

            @Override
            public void vastEventType() {
            }

            @Override
            public void estimatedSecondsProgressBar() {
            }

            @Override
            public void sendTrackingProgressUrl(double currentTime) {
            }
        };
    }

    private CompletionListener completionListener() {
        return new CompletionListener() {
            /**
             * Complete listener
             */
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        };
    }

    /**
     * Assigns and logs only on a real change. Setting the current status again does nothing.
     */
    private void changePlayStatus(PlayStatus status) {
        if (status != playStatus) {
            logger.debug(TAG, "change StatusPlay:" + playStatus + " => " + status);
            playStatus = status;
        }
    }

    /**
     * Logs every error. Code 20021 stops there without calling the listener; any other code
     * reaches listener.onError if a listener is set.
     */
    private void onVideoFailed(AddressUtil error) {
        logger.error(TAG, "onVideoFailWithError Err:" + error.getErrorCode() + " " + error.getMessage());
        if (error.getErrorCode() == 20021) {
            return;
        }
        logger.error(TAG, "onVideoFailWithError tracking-event vastXml is null");

        if (listener != null) {
            listener.onError(error);
        }
    }

    /**
     * Each addUi* helper adds its view either directly or inside a full-size RelativeLayout that
     * anchors it. If the view already has a parent, the resulting IllegalStateException is logged
     * instead of thrown.
     */
    private void addUiBgWebView() {
        try {
            RelativeLayout relativeLayout = new RelativeLayout(context);
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            // The web view fills the wrapper and is centred both ways.
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
            relativeLayout.addView(backgroundWebView, relativeParams);
            addView(relativeLayout);
        } catch (IllegalStateException e) {
            logger.error(TAG, "IllegalStateException addUiBgWeb " + e.getMessage());
        }
    }

    private void addUiCloseButton() {
        try {
            RelativeLayout relativeLayout = new RelativeLayout(context);
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            // The close button keeps its natural size and sits in the top-right corner.
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relativeLayout.addView(closeButton, relativeParams);
            addView(relativeLayout);
        } catch (IllegalStateException e) {
            logger.error(TAG, "IllegalStateException addUiCloseButton " + e.getMessage());
        }
    }

    /**
     * Synchronized so that overlapping calls cannot both pass the isPlaying check and start the
     * video twice.
     */
    private synchronized void startVideoPlayback() {
        // check if we are supposed to play the video
        if (playbackState != PlaybackState.PLAY) return;
        // Returns early when playback is not wanted, when there is no VideoView, or when it is
        // already playing.
        if (videoView == null || videoView.isPlaying()) return;
        // resume from the saved position if needed
        if (playbackPosition != 0) videoView.seekTo(playbackPosition);
        videoView.start();
        if (!videoReady) {
            throw null;
        }

        if (!audioReady) {
            throw null;
        }
        logger.debug(TAG, "videoView startVideo");
    }

    private void addUiLoadingBar() {
        try {
            logger.debug(TAG,"addUiLoadingBar");
            LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The loading spinner is added straight to the FrameLayout and centred over the video.
            layoutParams.gravity = Gravity.CENTER;
            addView(loadingBar, layoutParams);
        } catch (IllegalStateException e) {
            logger.error(TAG,"IllegalStateException addUiLoadingBar " + e.getMessage());
        }
    }

    private void addUiMuteButton() {
        try {
            RelativeLayout relativeLayout = new RelativeLayout(context);
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            // dpToPx turns 50 dp into pixels for the current display, making the mute button a 50
            // dp square in the bottom-right corner.
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    AdvertisingIdHelper.dpToPx(50, getContext()), AdvertisingIdHelper.dpToPx(50, getContext()));
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relativeLayout.addView(muteButton, relativeParams);
            addView(relativeLayout);
        } catch (IllegalStateException e) {
            logger.error(TAG, "IllegalStateException addUiMuteButton " + e.getMessage());
        }
    }

    private void addUiPauseButton() {
        try {
            RelativeLayout relativeLayout = new RelativeLayout(context);
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Play, pause, replay and mute buttons are all anchored bottom-right, so they share
            // one corner and their visibility decides which one shows.
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relativeLayout.addView(pauseButton, relativeParams);
            addView(relativeLayout);
        } catch (IllegalStateException e) {
            logger.error(TAG, "IllegalStateException addUiPauseButton " + e.getMessage());
        }
    }

    private void addUiPlayButton() {
        try {
            RelativeLayout relativeLayout = new RelativeLayout(context);
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relativeLayout.addView(playButton, relativeParams);
            addView(relativeLayout);
        } catch (IllegalStateException e) {
            logger.error(TAG, "IllegalStateException addUiPlayButton " + e.getMessage());
        }
    }

    private void addUiPlaytimeLabel() {
        try {
            RelativeLayout relativeLayout = new RelativeLayout(context);
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Keeps a 5 px gap between the time label and the bottom edge, where the 5 px progress
            // bar sits.
            relativeParams.setMargins(0, 0, 0, 5);
            relativeLayout.addView(playtimeLabel, relativeParams);
            addView(relativeLayout);
        } catch (IllegalStateException e) {
            logger.error(TAG, "IllegalStateException addUiPlaytimeLabel " + e.getMessage());
        }
    }

    private void addUiProgressBar() {
        try {
            // The height of 5 is in pixels: the progress bar is a full-width strip along the
            // bottom.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, 5);
            layoutParams.gravity = Gravity.BOTTOM;
            addView(progressBar, layoutParams);
        } catch (IllegalStateException e) {
            logger.error(TAG, "IllegalStateException addUiProgressbar " + e.getMessage());
        }
    }

    /**
     * Muted sets both channels to volume 0, otherwise to full volume 1. With no MediaPlayer
     * nothing changes, and preparedVideoPlayer applies the setting later.
     */
    private void applyVolume() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setVolume(muted ? 0  : 1, muted ? 0  : 1);
            } catch (IllegalStateException e) {
                logger.error(TAG, "setVolume Err: " + e.getMessage());
            }
        }
    }

    private void addUiReplayButton() {
        try {
            RelativeLayout relativeLayout = new RelativeLayout(context);
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relativeLayout.addView(replayButton, relativeParams);
            addView(relativeLayout);
        } catch (IllegalStateException e) {
            logger.error(TAG, "IllegalStateException addUiReplayButton " + e.getMessage());
        }
    }

    private void addUiVideoView() {
        try {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            addView(videoView, layoutParams);
        } catch (IllegalStateException e) {
            logger.error(TAG,"IllegalStateException addUiVideoView " + e.getMessage());
        }
    }

    /**
     * Safe to repeat because each view is added only while it has no parent. Call order sets the
     * stacking order, since FrameLayout draws later children on top: the video lies at the bottom
     * and the close button and time label are added last.
     */
    private void addUiViews() {
        if (videoView != null && videoView.getParent() == null) {
            addUiVideoView();
        }

        // Register each UI element if it has not been added yet.
        if (backgroundImage != null && backgroundImage.getParent() == null) {
            addUiBgImage();
        }
        if (backgroundWebView != null && backgroundWebView.getParent() == null) {
            addUiBgWebView();
        }
        if (progressBar != null && progressBar.getParent() == null) {
            addUiProgressBar();
        }
        if (loadingBar != null && loadingBar.getParent() == null) {
            addUiLoadingBar();
        }
        if (playButton != null && playButton.getParent() == null) {
            addUiPlayButton();
        }
        if (pauseButton != null && pauseButton.getParent() == null) {
            addUiPauseButton();
        }
        if (muteButton != null && muteButton.getParent() == null) {
            addUiMuteButton();
        }
        if (replayButton != null && replayButton.getParent() == null) {
            addUiReplayButton();
        }
        if (closeButton != null && closeButton.getParent() == null) {
            addUiCloseButton();
        }
        if (playtimeLabel != null && playtimeLabel.getParent() == null) {
            addUiPlaytimeLabel();
        }
    }

    /**
     * Acts only while the status is PLAYING and no tracking thread is alive.
     */
    private void createTrackThread() {

        logger.debug(TAG, "createTrackThread call");
        if (playStatus == PlayStatus.PLAYING) {
            if (trackThread == null || !trackThread.isAlive()) {
                logger.debug(TAG, "create video thread");
                throw null;
            }
        }
    }

    private void onInViewStarted() {

    }

    /**
     * Saves the position only if the video is actually playing; otherwise the previous
     * playbackPosition is kept.
     */
    private void pauseVideoPlayer() {
        logger.debug(TAG, "pauseVideoPlayer()");

        if (videoView != null && videoView.isPlaying()) {

            try {
                playbackPosition = videoView.getCurrentPosition();
                logger.debug(TAG, "onPause call");
            } catch(IllegalStateException e) {
                logger.error(TAG, "onPause IllegalStateException Error");
            }
        }

        // Only PLAYING becomes SUSPENDED. BEFOREPLAY and FINISHED stay as they are, and
        // resumeVideoPlayer acts only on SUSPENDED.
        if (playStatus == PlayStatus.PLAYING) {
            changePlayStatus(PlayStatus.SUSPENDED);
        }
        logger.debug(TAG, "pause() statusPlay=" + playStatus);
        if (videoView != null) {
            videoView.pause();
            logger.debug(TAG, "videoView getCurrentPosition: " + playbackPosition);
        }
        // Waits at most 100 ms for a running tracking thread, so pausing never blocks the UI
        // thread for longer.
        if (trackThread != null && trackThread.isAlive()) {
            try {
                trackThread.join(100);
            } catch (InterruptedException e) {
                logger.error(TAG, "onStop InterruptedException Error");
            }
        }
    }

    /**
     * Called from prepareRetryRunnable. With no MediaPlayer it only logs and returns, without
     * setting prepared; the runnable counts that as success and resets its retry count.
     */
    private void preparedVideoPlayer() {
        logger.debug(TAG, "preparedVideoPlayer call");
        if (mediaPlayer == null) {
            logger.error(TAG, "preparedVideoPlayer mediaPlayer not found");
            return;
        }

        // Duration is in milliseconds and also becomes the progress bar's maximum, so the bar's
        // progress is measured in milliseconds too.
        durationMs =  mediaPlayer.getDuration();
        durationSeconds = durationMs;
        if (progressBarVisible && progressBar != null) {
            progressBar.setMax(durationMs);
        }
        // The loading bar shown by resumeVideoPlayer is hidden once preparation succeeds.
        loadingBar.setVisibility(View.GONE);

        applyVolume();

        prepared = true;

        // playtimeLabel
        playtimeText.setText(formatTime(durationMs / 1000));
        updateMuteButton();
        updateReplayButton();
        updateCloseButton();

        // A finished ad is not restarted. Any other status becomes PLAYING before playback starts,
        // because startVideoPlayback itself does not check the status.
        if (playStatus != PlayStatus.FINISHED) {
            changePlayStatus(PlayStatus.PLAYING);
            createTrackThread();
            startVideoPlayback();
        }
    }

    /**
     * The update* helpers turn a visibility flag into VISIBLE or INVISIBLE. They do nothing while
     * the view is null.
     */
    private void updateCloseButton() {
        if (closeButtonVisible) {
            if (closeButton == null) {
                return;
            }
            closeButton.setVisibility(View.VISIBLE);
        } else {
            if (closeButton == null) {
                return;
            }
            closeButton.setVisibility(View.INVISIBLE);
        }
    }

    private void updateTimeLabel() {
        if (timeLabelVisible) {
            if (playtimeLabel == null) {
                return;
            }
            playtimeLabel.setVisibility(View.VISIBLE);
        } else {
            if (playtimeLabel == null) {
                return;
            }
            playtimeLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The mute button is hidden once playback has FINISHED, even if it is set to be visible. Its
     * image follows the muted flag.
     */
    private void updateMuteButton() {
        if (muteButtonVisible && playStatus != PlayStatus.FINISHED) {
            if (muteButton != null) {
                muteButton.setVisibility(View.VISIBLE);
                muteButton.setImageBitmap(
                        muted ? ImageAssets.secondBitmap() : ImageAssets.firstBitmap());
            }
        } else {
            if (muteButton != null) {
                muteButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateProgressBar() {
        if (progressBarVisible) {
            if (progressBar == null) {
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
        } else {
            if (progressBar == null) {
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The replay button only appears once playback has FINISHED and the replay flag is set.
     */
    private void updateReplayButton() {

        if (replayButtonVisible && playStatus == PlayStatus.FINISHED) {
            if (replayButton == null) {
                return;
            }
            replayButton.setVisibility(View.VISIBLE);
        } else {
            if (replayButton == null) {
                return;
            }
            replayButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only a SUSPENDED player with a VideoView resumes. The loading bar stays up until
     * preparedVideoPlayer hides it, which the retry runnable runs 100 ms later.
     */
    private void resumeVideoPlayer() {
        logger.debug(TAG, "resumeVideoPlayer() statusPlay=" + playStatus);
        if (playStatus != PlayStatus.SUSPENDED || videoView == null) {
            return;
        }
        logger.debug(TAG, "resumeVideoPlayer setVisibility(View.VISIBLE");
        loadingBar.setVisibility(View.VISIBLE);
        handler.postDelayed(prepareRetryRunnable, 100);
    }

    // Formats a number of seconds as m:ss.
    private String formatTime(int seconds) {
        int minutes = seconds / 60;
        seconds = seconds - (minutes * 60);
        return String.format("%d:%02d", minutes, seconds);
    }

    private void addUiBgImage() {
        try {
            RelativeLayout relativeLayout = new RelativeLayout(context);
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
            relativeLayout.addView(backgroundImage, relativeParams);
            addView(relativeLayout);
        } catch (IllegalStateException e) {
            logger.error(TAG, "IllegalStateException addUiBgImage " + e.getMessage());
        }
    }

    /**
     * Depth first: each child is cast to ViewGroup and emptied. Plain views fail the cast, and the
     * exception is caught and skipped. Children are emptied but not detached during the loop, so
     * the indexes stay valid until the final removeAllViews.
     */
    private void removeAllViewsRecursively(ViewGroup parent) {
        logger.info(TAG,"removeAllView:" + parent.toString());
        for (int i = 0; i < parent.getChildCount(); i++) {
            try {
                removeAllViewsRecursively((ViewGroup) parent.getChildAt(i));
            } catch (Exception e) {
            }
        }
        try {
            parent.removeAllViews();
        } catch (IllegalStateException e) {
            logger.warning(TAG,"removeAllView " + e.getMessage());
        }
    }

    // Public methods
    /**
     * Show ad view.
     *
     * @return {@code false} if the ad could not be displayed.
     */
    public boolean show() {
        try {
            if (!AdvertisingIdHelper.isNetworkAvailable(context)) {
                throw new AddressUtil(1001);
            }
            logger.debug(TAG, "show statusPlay=" + playStatus);
            if (playStatus != PlayStatus.PLAYING && playStatus != PlayStatus.SUSPENDED) {
                logger.debug(TAG, "show adLoaded=" + adLoaded);
                logger.warning(TAG, "Ad not Ready!");
                throw new AddressUtil(10511);
            }
            throw new AddressUtil(10521);
        } catch(AddressUtil error) {
            logger.error(TAG, "show exception occurred. Err:" + error.getErrorCode() + " "
                    + error.getMessage());
            onVideoFailed(error);
            return false;
        }
    }

    /**
     * Explicitly start the inViewChecker instance. See
     * {@link InViewChecker#startTimer()} for details.
     */
    public void startInViewCheck() {
        if (inViewChecker != null) {
            return;
        }
        logger.debug(TAG, "Start GNSInView check");
        inViewChecker = new InViewChecker(context, this, logger, inViewThreshold, 1.0f, trueValue);
        if (inViewChecker.getListener() == null) {
            inViewChecker.setListener(inViewListener);
        }
        inViewChecker.startTimer();
        onInViewStarted();

    }

    /**
     * Explicitly stop the inViewChecker instance. See
     * {@link InViewChecker#stopTimer()} for details.
     */
    public void stopInViewCheck() {
        if (inViewChecker != null) {
            logger.debug(TAG, "Stop GNSInView check");
            inViewChecker.stopTimer();
            if (inViewChecker.getListener() != null) {
                inViewChecker.clearListener();
            }
            inViewChecker = null;
        }
    }

    /**
     * Reports whether playback is wanted (playbackState), not whether the video is actually
     * playing.
     */
    public boolean isPlaybackRequested() {
        return playbackState == PlaybackState.PLAY;
    }

    public boolean canReplay() {
        return false;
    }

    /**
     * The in-view check stops first, so a visibility callback cannot restart the video after it
     * has been paused.
     */
    public void pause2() {
        logger.debug(TAG, "pause call");
        stopInViewCheck();
        pauseVideoPlayer();
        logger.debug(TAG, "Suspending video activity.");
    }


    public boolean getAutoLoop() {
        return autoLoop;
    }

    /**
     * Converts the saved millisecond position to seconds, for example 2500 gives 2.5. The value
     * only changes when pauseVideoPlayer saves it.
     */
    public float getCurrentPosition() {
        return (float) playbackPosition / 1000.0f;
    }

    /**
     * Converts the duration read in preparedVideoPlayer to seconds. It stays 0 until that method
     * has run.
     */
    public float getDuration() {
        return (float) durationMs / 1000.0f;
    }

    public int getMediaFileHeight() {
        return mediaFileHeight;
    }

    public int getMediaFileWidth() {
        return mediaFileWidth;
    }

    public boolean getMuted() {
        return muted;
    }

    public PlayStatus getPlayStatus() {
        return playStatus;
    }

    public boolean getVisibilityCloseButton() {
        return closeButtonVisible;
    }

    public boolean getVisibilityCurrentTimeLabel() {
        return timeLabelVisible;
    }

    public boolean getVisibilityMuteButton() {
        return muteButtonVisible;
    }

    public boolean getVisibilityProgressbar() {
        return progressBarVisible;
    }

    public boolean getVisibilityReplayButton() {
        return replayButtonVisible;
    }

    public void verifyPrepared() {
        if (prepared) {
            throw null;
        }
    }

    /**
     * Stops the in-view check first, so no callback touches views while they are torn down. The
     * status becomes SUSPENDED, the VideoView reference is dropped and the MediaPlayer is freed.
     * Afterwards resumeVideoPlayer returns early because videoView is null.
     */
    public void release() {
        stopInViewCheck();

        logger.debug(TAG, "remove call");
        changePlayStatus(PlayStatus.SUSPENDED);

        trackThread = null;

        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            videoView = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        removeAllViewsRecursively(this);
    }

    /**
     * Specify the Activity instance from the outside.
     * @param activity activity
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setAutoLoop(boolean autoLoop) {
        this.autoLoop = autoLoop;
    }

    public void setListener(VastListener listener) {
        this.listener = listener;
    }

    /**
     * Updates the button image right away. The volume changes only if a MediaPlayer exists;
     * otherwise preparedVideoPlayer applies it.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;

        updateMuteButton();
        applyVolume();
    }

    public void setVisibilityCloseButton(boolean visibilityCloseButton) {
        this.closeButtonVisible = visibilityCloseButton;

        updateCloseButton();
    }

    public void setVisibilityCurrentTimeLabel(boolean visibilityCurrentTimeLabel) {
        this.timeLabelVisible = visibilityCurrentTimeLabel;

        updateTimeLabel();
    }

    public void setVisibilityMuteButton(boolean visibilityMuteButton) {
        this.muteButtonVisible = visibilityMuteButton;

        updateMuteButton();
    }

    public void setVisibilityProgressbar(boolean visibilityProgressbar) {

        this.progressBarVisible = visibilityProgressbar;

        updateProgressBar();

    }

    public void setVisibilityReplayButton(boolean visibilityReplayButton) {

        this.replayButtonVisible = visibilityReplayButton;

        updateReplayButton();

    }

    /**
     * Starts the in-view check before resuming, so the visibility callbacks are live while the
     * player prepares again.
     */
    public void resume() {
        logger.debug(TAG, "resume call");

        startInViewCheck();

        resumeVideoPlayer();
    }

    /**
     * Constructor for GNSVastVideoPlayerView.
     *
     * @param context   {@link Context}
     */
    public GNSVastVideoPlayerView(Context context) {
        super(context);
        PlayMode playMode = PlayMode.PLAY;
        this.context = context;
        this.logger = DebugLogger.getInstance();
        inViewListener = inViewListener();
        trackingListener = trackingListener();
        completionListener = completionListener();
        videoEventListener = videoEventListener();
        playbackListener = playbackListener();

        SdkInitializer.initialize(context);
    }

}
