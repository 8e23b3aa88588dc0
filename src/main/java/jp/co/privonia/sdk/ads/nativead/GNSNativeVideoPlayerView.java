/*
 * Embeds a GNSVastVideoPlayerView in a FrameLayout for native ads and lets the host drive and
 * query playback. Each constructor calls initVideoPlayer after FrameLayout setup, which creates
 * the inner player once, attaches a listener that discards events and adds it as a full-width
 * child. start, pause, resume and remove forward to the inner player's show, pause2, resume and
 * release. Getters other than getListener forward state and fall back to false or zero. The fields
 * and initVideoPlayer are protected, so subclasses can reach them.
 */
package jp.co.privonia.sdk.ads.nativead;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import player.VideoListener;

import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerView;

import nativeplayer.NativeListener;

import common.DebugLogger;
import core.PlayerEvent;

public class GNSNativeVideoPlayerView extends FrameLayout {
    protected GNSVastVideoPlayerView videoView;
    protected DebugLogger logger;

    protected VideoListener listener = new VideoListener() {
        @Override
        public void onVideoEvent(PlayerEvent event) {
            // Player events are not passed on.
        }
    };

    public GNSNativeVideoPlayerView(Context context) {
        super(context, null);
        initVideoPlayer(context);
    }

    public GNSNativeVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoPlayer(context);
    }

    public GNSNativeVideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVideoPlayer(context);
    }

    /**
     * The constructors call this method, so an override in a subclass runs before that subclass's
     * own field initialisers and constructor body.
     */
    protected GNSNativeVideoPlayerView initVideoPlayer(Context context) {
        if (videoView == null) {
            logger = DebugLogger.getInstance();
            logger.init(context);
            logger.e("GNSNativeVideoPlayerView", "initVideoPlayer videoView == null");
            videoView = new GNSVastVideoPlayerView(context);
            videoView.setListener(listener);
            this.addView(videoView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        return this;
    }

    /**
     * The answer comes from the inner player's isPlaybackRequested rather than from a playing
     * state kept here.
     */
    public boolean isPlaying() {
        if (videoView != null) {
            return videoView.isPlaybackRequested();
        }
        logger.d("GNSNativeVideoPlayerView", "isPlaying videoView is null");
        return false;
    }

    /**
     * Active is taken from canReplay on the inner player.
     */
    public boolean isVideoActive() {
        if (videoView != null) {
            return videoView.canReplay();
        }
        return false;
    }


    /**
     * pause, remove and resume use logger without a null check. They rely on initVideoPlayer,
     * which every constructor runs, having set it.
     */
    public void pause() {
        logger.e("GNSNativeVideoPlayerView", "pause call");
        if (videoView != null) {
            videoView.pause2();
        }
    }

    /**
     * Releases the inner player but neither removes it as a child nor clears videoView.
     */
    public void remove() {
        logger.e("GNSNativeVideoPlayerView", "remove call");
        if (videoView != null) {
            videoView.release();
        }
    }

    public void resume() {
        logger.e("GNSNativeVideoPlayerView", "resume call");
        if (videoView != null) {
            videoView.resume();
        }
    }

    /**
     * Has no null check on videoView; it relies on the constructor having created the inner
     * player. Returns this so calls can be chained.
     */
    public GNSNativeVideoPlayerView setActivity(Activity activity) {
        videoView.setActivity(activity);
        return this;
    }


    public float getCurrentPosition() {
        if (videoView != null) {
            return videoView.getCurrentPosition();
        }
        logger.d("GNSNativeVideoPlayerView", "getCurrentPosition videoView is null");
        return 0;
    }

    public float getDuration() {
        if (videoView != null) {
            return videoView.getDuration();
        }
        logger.d("GNSNativeVideoPlayerView", "getDuration videoView is null");
        return 0;
    }

    public NativeListener getListener() {
        return null;
    }

    public float getMediaFileAspect() {
        if (videoView != null) {
            // For example, 1280 by 720 gives about 1.78. A height of 0 gives Infinity or NaN
            // instead of an exception.
            return (float) videoView.getMediaFileWidth() / (float) videoView.getMediaFileHeight();
        }
        logger.d("GNSNativeVideoPlayerView", "getMediaFileAspect videoView is null");
        return 0;
    }

    public int getMediaFileHeight() {
        if (videoView != null) {
            return videoView.getMediaFileHeight();
        }
        logger.d("GNSNativeVideoPlayerView", "getMediaFileHeight videoView is null");
        return 0;
    }

    public int getMediaFileWidth() {
        if (videoView != null) {
            return videoView.getMediaFileWidth();
        }
        logger.d("GNSNativeVideoPlayerView", "getMediaFileWidth videoView is null");
        return 0;
    }

    public boolean getMuted() {
        if (videoView != null) {
            return videoView.getMuted();
        }
        return false;
    }

    public boolean getVisibilityMuteButton() {
        if (videoView != null) {
            return videoView.getVisibilityMuteButton();
        }
        return false;
    }

    public boolean getVisibilityProgressbar() {
        if (videoView != null) {
            return videoView.getVisibilityProgressbar();
        }
        return false;
    }

    public boolean getVisibilityReplayButton() {
        if (videoView != null) {
            return videoView.getVisibilityReplayButton();
        }
        return false;
    }

    public GNSNativeVideoPlayerView setReplayButtonVisible(boolean bEnable) {
        if (videoView != null) {
            videoView.setVisibilityReplayButton(bEnable);
        }
        return this;
    }

    /**
     * Synchronized on this view, so concurrent start calls run show one at a time. The other
     * methods are not synchronized.
     */
    public synchronized GNSNativeVideoPlayerView start() {
        if (videoView != null) {
            videoView.show();
        }
        return this;
    }

}
