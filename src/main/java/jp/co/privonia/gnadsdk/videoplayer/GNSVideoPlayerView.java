/*
 * Wraps a GNSVastVideoPlayerView in a FrameLayout so it can be created from code or from an XML
 * layout, and exposes read-only playback and display state from it. Each constructor first lets
 * FrameLayout apply any attributes and style, then calls initVideoPlayer. initVideoPlayer builds
 * the inner player once, hands it a listener that drops every event, and adds it as a full-width
 * child. Getters other than getListener forward to the inner player when it exists and otherwise
 * return zero or false. Only the numeric getters log that fallback.
 */
package jp.co.privonia.gnadsdk.videoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import player.VideoListener;

import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerView;

import playerview.PlayerListener;

import common.DebugLogger;
import core.PlayerEvent;

public class GNSVideoPlayerView extends FrameLayout {
    /**
     * Assigned only in initVideoPlayer, in the same block as logger.
     */
    private GNSVastVideoPlayerView videoView;
    private DebugLogger logger;

    /**
     * Created by the field initialiser, which runs after the superclass constructor and before the
     * constructor body, so it already exists when initVideoPlayer passes it to the inner player.
     */
    private VideoListener listener = new VideoListener() {
        @Override
        public void onVideoEvent(PlayerEvent event) {
            // No player listener is attached, so events are not passed on.
        }
    };


    /***
     * <ul>
     * <li> VideoPlayerを生成します。
     * </ul>
     *
     * @param context アクティビティのコンテキストです。
     */
    public GNSVideoPlayerView(Context context) {
        super(context, null);
        initVideoPlayer(context);
    }

    /***
     * <ul>
     * <li> VideoPlayerを生成します。
     * </ul>
     *
     * @param context アクティビティのコンテキストです。
     * @param attrs   XMLレイアウトファイル内のインタフェースの属性です。
     */
    public GNSVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoPlayer(context);
    }

    /***
     * <ul>
     * <li> VideoPlayerを生成します。
     * </ul>
     *
     * @param context  アクティビティのコンテキストです。
     * @param attrs    XMLレイアウトファイル内のインタフェースの属性です。
     * @param defStyle デフォルトのスタイル設定です。
     */
    public GNSVideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVideoPlayer(context);
    }

    /**
     * The null check keeps repeated calls from adding a second player child. The logger is fetched
     * and initialised with the context before its first use. The child gets MATCH_PARENT width and
     * WRAP_CONTENT height, so it spans this layout and takes its height from its own measurement.
     * Returns this for chaining.
     */
    private GNSVideoPlayerView initVideoPlayer(Context context) {
        if (videoView == null) {
            logger = DebugLogger.getInstance();
            logger.init(context);
            logger.e("GNSVideoPlayerView", "initVideoPlayer videoView == null");
            videoView = new GNSVastVideoPlayerView(context);
            videoView.setListener(listener);
            this.addView(videoView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        return this;
    }

    /**
     * The boolean getters fall back to false without logging, unlike the numeric ones.
     */
    public boolean getAutoLoop() {
        if (videoView != null) {
            return videoView.getAutoLoop();
        }
        return false;
    }

    public float getCurrentPosition() {
        if (videoView != null) {
            return videoView.getCurrentPosition();
        }
        logger.d("GNSVideoPlayerView", "getCurrentPosition videoView is null");
        return 0;
    }

    public float getDuration() {
        if (videoView != null) {
            return videoView.getDuration();
        }
        logger.d("GNSVideoPlayerView", "getDuration videoView is null");
        return 0;
    }

    public PlayerListener getListener() {
        return null;
    }

    public float getMediaFileAspect() {
        if (videoView != null) {
            // Divides width by height as floats; for example, 1920 by 1080 gives about 1.78.
            // Because this is float division, a height of 0 gives Infinity, or NaN if the width is
            // also 0, rather than throwing.
            return (float) videoView.getMediaFileWidth() / (float) videoView.getMediaFileHeight();
        }
        logger.d("GNSVideoPlayerView", "getMediaFileAspect videoView is null");
        return 0;
    }

    public int getMediaFileHeight() {
        if (videoView != null) {
            return videoView.getMediaFileHeight();
        }
        logger.d("GNSVideoPlayerView", "getMediaFileHeight videoView is null");
        return 0;
    }

    public int getMediaFileWidth() {
        if (videoView != null) {
            return videoView.getMediaFileWidth();
        }
        logger.d("GNSVideoPlayerView", "getMediaFileWidth videoView is null");
        return 0;
    }

    public boolean getMuted() {
        if (videoView != null) {
            return videoView.getMuted();
        }
        return false;
    }

    public boolean getVisibilityCurrentTimeLabel() {
        if (videoView != null) {
            return videoView.getVisibilityCurrentTimeLabel();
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
}
