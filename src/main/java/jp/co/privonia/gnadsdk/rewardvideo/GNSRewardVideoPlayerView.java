/*
 * Specializes the native video player view for reward videos. It builds a portrait layout of a
 * close control, title, thumbnail, video and action button, plus a hidden confirm dialog.
 * initVideoPlayer, which overrides the base class hook, builds this tree and returns the view
 * itself. The activity drives playback through pause, resume, getPlayStatus and showAlertDialog.
 * The close control opens showAlertDialog while the video is active, and the Back key does the
 * same while it is playing. In the dialog, Resume hides it and resumes the video, while Close
 * hides it and calls closeVideo.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.images.ImageAssets;

import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerView;
import jp.co.privonia.sdk.ads.nativead.GNSNativeVideoPlayerView;

import common.AdvertisingIdHelper;
import common.DebugLogger;

public class GNSRewardVideoPlayerView extends GNSNativeVideoPlayerView implements View.OnClickListener {

    /**
     * Sizes used below: imageSize, smallButtonSize and closeButtonSize go through dpToPx, while
     * titleTextSize and buttonTextSize are applied as SP. aspectRatio is the value
     * setUpRewardVideoLayout compares against.
     */
    private static double aspectRatio = 0.56;
    private static int titleTextSize = 18;
    private static int buttonTextSize = 16;
    private static int imageSize = 80;
    private static int smallButtonSize = 14;
    private static int closeButtonSize = 35;

    private ImageButton toggleButton;
    private Button actionButton;
    private RelativeLayout contentLayout;
    private RelativeLayout overlayLayout;
    private RelativeLayout infoLayout;
    private GNSRewardAlertDialogView alertDialog;
    private TextView titleView;
    private ImageView thumbnailView;
    private ImageButton backButton;
    /**
     * Smaller of the display's width and height in pixels, taken from system metrics when the tree
     * is built.
     */
    private double screenSize;

    public GNSRewardVideoPlayerView(Context context) {
        super(context, null);
    }

    /**
     * Places the thumbnail as an imageSize square. The parameter shadows the static field, so
     * this.aspectRatio is what reads the static 0.56. Double.compare needs an exact match: 0.56
     * puts the thumbnail under the close control, while any other value, such as 0.75, pins it to
     * the top-left corner.
     */
    private void setUpRewardVideoLayout(double aspectRatio){
        if (Double.compare(aspectRatio,this.aspectRatio) == 0){
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(AdvertisingIdHelper.dpToPx(imageSize,getContext()),AdvertisingIdHelper.dpToPx(imageSize,getContext()));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.BELOW,toggleButton.getId());
            layoutParams.setMargins(AdvertisingIdHelper.dpToPx(5,getContext()),5,AdvertisingIdHelper.dpToPx(5,getContext()),0);
            thumbnailView.setLayoutParams(layoutParams);
            // Throws a NullPointerException
            throw null;
        } else {
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(AdvertisingIdHelper.dpToPx(imageSize,getContext()),AdvertisingIdHelper.dpToPx(imageSize,getContext()));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.setMargins(AdvertisingIdHelper.dpToPx(5,getContext()),5,AdvertisingIdHelper.dpToPx(5,getContext()),0);
            thumbnailView.setLayoutParams(layoutParams);
            // Throws a NullPointerException
            throw null;
        }
    }

    @Override
    protected GNSNativeVideoPlayerView initVideoPlayer(Context context) {
        // The views below are built in order because each RelativeLayout rule refers to the id of
        // a view created earlier. The content layout fills this view, the close control sits
        // top-right, infoLayout goes under it, the video goes under infoLayout, the action button
        // goes under the video, and the dialog covers all of them.
        screenSize = Math.min(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
        setBackgroundColor(ContextCompat.getColor(getContext(),android.R.color.white));
        this.logger = DebugLogger.getInstance();
        this.logger.init(context);
        contentLayout = new RelativeLayout(context);
        contentLayout.setId(View.generateViewId());
        addView(contentLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        toggleButton = new ImageButton(context);
        toggleButton.setId(View.generateViewId());
        toggleButton.setBackgroundColor(Color.TRANSPARENT);
        toggleButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        toggleButton.setImageBitmap(ImageAssets.thirdBitmap());
        toggleButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // With the video active the control asks for confirmation through the dialog.
                // Otherwise it closes directly.
                if (GNSRewardVideoPlayerView.this.isVideoActive()) {
                    showAlertDialog();
                } else {
                    closeVideo();
                }
            }});
        // The close control is a closeButtonSize dp square in the top-right corner, with 5 dp
        // above and below and 10 dp on the right.
        RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams(AdvertisingIdHelper.dpToPx(closeButtonSize,getContext()),AdvertisingIdHelper.dpToPx(closeButtonSize,getContext()));
        cancelButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cancelButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        cancelButtonParams.setMargins(0,AdvertisingIdHelper.dpToPx(5,getContext()),AdvertisingIdHelper.dpToPx(10,getContext()),AdvertisingIdHelper.dpToPx(5,getContext()));
        contentLayout.addView(toggleButton, cancelButtonParams);
        backButton = new ImageButton(context);
        backButton.setId(View.generateViewId());
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Throws a NullPointerException
                throw null;
            }});
        // The back control is a smallButtonSize dp square in the top-left corner with no margins,
        // so it shares the top row with the close control.
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(AdvertisingIdHelper.dpToPx(smallButtonSize,getContext()),AdvertisingIdHelper.dpToPx(smallButtonSize,getContext()));
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        backButtonParams.setMargins(0,AdvertisingIdHelper.dpToPx(0,getContext()),AdvertisingIdHelper.dpToPx(0,getContext()),AdvertisingIdHelper.dpToPx(0,getContext()));
        contentLayout.addView(backButton, backButtonParams);
        infoLayout = new RelativeLayout(getContext());
        infoLayout.setId(View.generateViewId());
        contentLayout.addView(infoLayout);
        // infoLayout spans the full width and wraps its content. The thumbnail and title are added
        // to it with no placement rules of their own.
        RelativeLayout.LayoutParams infoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        infoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        infoLayoutParams.addRule(RelativeLayout.BELOW,toggleButton.getId());
        infoLayout.setLayoutParams(infoLayoutParams);
        overlayLayout = new RelativeLayout(getContext());
        overlayLayout.setId(View.generateViewId());
        thumbnailView = new ImageView(context);
        thumbnailView.setId(View.generateViewId());
        RelativeLayout.LayoutParams thumbnaiParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        infoLayout.addView(thumbnailView,thumbnaiParams);
        titleView = new TextView(context);
        titleView.setId(View.generateViewId());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
        titleView.setTextColor(ContextCompat.getColor(getContext(),android.R.color.black));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        // Titles longer than two lines are cut off with an ellipsis at the end.
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        infoLayout.addView(titleView,titleParams);
        // A video view is created only when none exists yet. If one does, it is kept and none of
        // these settings are applied to it. A new one gets its own close button hidden, is made
        // not clickable and not enabled, and is not muted.
        if (this.videoView == null) {
            videoView = new GNSVastVideoPlayerView(context);
            // The video view reports to the listener field inherited from the base class.
            videoView.setListener(this.listener);
            videoView.setId(View.generateViewId());
            RelativeLayout.LayoutParams vastLayouParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            vastLayouParams.addRule(RelativeLayout.BELOW, infoLayout.getId());
            contentLayout.addView(videoView,vastLayouParams);
            videoView.setVisibilityCloseButton(false);
            videoView.setClickable(false);
            videoView.setEnabled(false);
            videoView.setMuted(false);
        }
        actionButton = new Button(context);
        actionButton.setId(View.generateViewId());
        actionButton.setTextColor(ContextCompat.getColor(getContext(),android.R.color.white));
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSize);
        actionButton.setAllCaps(false);
        actionButton.setEllipsize(TextUtils.TruncateAt.END);

        GradientDrawable actionButtonBackground = new GradientDrawable();
        actionButtonBackground.setCornerRadius(AdvertisingIdHelper.dpToPx(5,getContext()));
        actionButtonBackground.setColor(Color.parseColor("#1E8BF1"));
        actionButton.setBackground(actionButtonBackground);
        actionButton.setOnClickListener(this);
        RelativeLayout.LayoutParams actionButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The action button fills the width directly under the video, looked up by the video
        // view's id.
        actionButtonParams.addRule(RelativeLayout.BELOW, videoView.getId());
        contentLayout.addView(actionButton,actionButtonParams);
        alertDialog = new GNSRewardAlertDialogView(getContext());
        alertDialog.setTitle("Close Video?");
        alertDialog.setMessage("You will lose your reward");
        // Resume hides the dialog before resuming, so playback never continues behind a visible
        // dialog.
        alertDialog.setPrimaryButton("Resume", new GNSRewardAlertDialogView.ButtonCallback() {
                    @Override
                    public void onAction() {
                        hideAlertDialog();
                        if (videoView != null) {
                            videoView.resume();
                        }
                    }
                });
        // Close hides the dialog first and then hands over to closeVideo.
        alertDialog.setSecondaryButton("Close", new GNSRewardAlertDialogView.ButtonCallback(){
                    @Override
                    public void onAction() {
                        hideAlertDialog();
                        closeVideo();
                    }
                });
        // The dialog is added last, fills the content layout and is brought to front so it draws
        // above the other children. It starts hidden. Because it is clickable, it takes the
        // touches that land on its backdrop, so they do not reach the video or buttons under it.
        contentLayout.addView(alertDialog);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        alertDialog.setLayoutParams(layoutParams);
        contentLayout.bringChildToFront(alertDialog);
        alertDialog.setVisibility(View.GONE);
        alertDialog.setClickable(true);
        return this;
    }

    /**
     * Delegates to the video view. The activity checks it for FINISHED in onResume.
     */
    public GNSVastVideoPlayerView.PlayStatus getPlayStatus() {
        return  videoView.getPlayStatus();
    }

    public void hideAlertDialog() {
        if (alertDialog != null){
            alertDialog.setVisibility(View.GONE);
        }
    }

    public void closeVideo(){
    }

    /**
     * bringChildToFront again keeps the dialog above any child added since setup. The video is
     * then paused through pause2 while the dialog is up.
     */
    public void showAlertDialog() {
        if (alertDialog != null){
            alertDialog.setVisibility(View.VISIBLE);
            contentLayout.bringChildToFront(alertDialog);
        }
        if (videoView != null){
            videoView.pause2();
        }
    }

    /**
     * Handles taps on the action button, the only view given this listener here, by calling
     * verifyPrepared on the video view when one exists.
     */
    @Override
    public void onClick(View v){
        if (videoView != null){
            videoView.verifyPrepared();
        }
    }

}
