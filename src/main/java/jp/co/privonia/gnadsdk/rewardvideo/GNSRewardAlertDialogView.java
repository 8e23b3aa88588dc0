/*
 * Builds, entirely in code, a full-size overlay with a centered white rounded card that holds a
 * title, a message and two buttons, and sends each button's click to a callback the caller
 * supplies. The constructor runs initLayout, which creates the child views and fixes their sizes,
 * colors and relative positions. The setters then fill in the text and store the callbacks. Both
 * buttons share this view as their click listener, and onClick picks the stored callback by
 * comparing view ids, so a button's setter has to be called before that button is tapped.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import common.AdvertisingIdHelper;

/**
 * This view is the card's parent and fills whatever space its own parent gives it, so its
 * background color covers the whole area around the card.
 */
public class GNSRewardAlertDialogView extends RelativeLayout implements View.OnClickListener{

    private RelativeLayout container;
    private TextView titleView;
    private TextView messageView;
    private Button primaryButton;
    private Button secondaryButton;
    private ButtonCallback primaryAction;
    private ButtonCallback secondaryAction;
    /**
     * Smaller of the display's width and height in pixels, read from system metrics once in
     * initLayout. The card is sized from it, so its width (80%) and height (50%) stay within the
     * screen in either orientation.
     */
    private double dialogSize;

    public GNSRewardAlertDialogView(Context context) {
        super(context);
        initLayout();
    }

    /**
     * Each child gets a generated id because the RelativeLayout rules in initLayout (BELOW, ABOVE,
     * LEFT_OF) refer to siblings by id, and onClick tells the two buttons apart by id.
     */
    private  void createViews() {
        container = new RelativeLayout(getContext());
        container.setId(View.generateViewId());
        titleView = new TextView(getContext());
        titleView.setId(View.generateViewId());
        primaryButton = new Button(getContext());
        primaryButton.setId(View.generateViewId());
        messageView = new TextView(getContext());
        messageView.setId(View.generateViewId());
        secondaryButton = new Button(getContext());
        secondaryButton.setId(View.generateViewId());
    }

    /**
     * Sets the label at once and keeps the callback for onClick; a later call replaces both, and
     * the last callback stored is the one that runs.
     */
    public void setSecondaryButton(String text, ButtonCallback action) {
        secondaryAction = action;
        if(secondaryButton != null){
            secondaryButton.setText(text);
        }
    }

    /**
     * Example: on a 1080 x 2340 px display dialogSize is 1080, so the card is 864 px wide and 540
     * px tall, centered. createViews has to run before any child is touched here, because the
     * fields stay null until then.
     */
    public void initLayout(){
        dialogSize = Math.min(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
        createViews();
        setBackgroundColor(Color.parseColor("#80000000"));
        container.setPadding(AdvertisingIdHelper.dpToPx(10,getContext()),
                AdvertisingIdHelper.dpToPx(10,getContext()),
                AdvertisingIdHelper.dpToPx(10,getContext()),
                AdvertisingIdHelper.dpToPx(10,getContext()));
        GradientDrawable containerBorder = new GradientDrawable();
        containerBorder.setCornerRadius(AdvertisingIdHelper.dpToPx(5,getContext()));
        containerBorder.setColor(Color.parseColor("#FFFFFF"));
        container.setBackground(containerBorder);
        addView(container);
        
        LayoutParams containerLayouParams =
                new LayoutParams((int)(dialogSize * 0.80), (int)(dialogSize * 0.5));
        containerLayouParams.addRule(CENTER_IN_PARENT);
        container.setLayoutParams(containerLayouParams);

        container.addView(titleView);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        titleView.setTextColor(Color.parseColor("#4A83F2"));
        LayoutParams titleLayouParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleLayouParams.addRule(ALIGN_PARENT_LEFT);
        titleLayouParams.addRule(ALIGN_PARENT_TOP);
        titleView.setLayoutParams(titleLayouParams);

        container.addView(messageView);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        messageView.setTextColor(Color.parseColor("#919191"));
        LayoutParams messageLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The message is stretched between the title above and the primary button below. The ABOVE
        // rule only needs the button's id, which createViews already set, so it resolves even
        // though the button is added to the card further down.
        messageLayoutParams.addRule(RelativeLayout.BELOW,titleView.getId());
        messageLayoutParams.addRule(ALIGN_PARENT_LEFT);
        messageLayoutParams.addRule(ABOVE,primaryButton.getId());
        messageView.setLayoutParams(messageLayoutParams);

        primaryButton.setOnClickListener(this);
        primaryButton.setTextColor(ContextCompat.getColor(getContext(),android.R.color.white));
        primaryButton.setPadding(AdvertisingIdHelper.dpToPx(10,getContext()),0,AdvertisingIdHelper.dpToPx(10,getContext()),0);
        primaryButton.setAllCaps(false);
        GradientDrawable primaryButtonGradient = new GradientDrawable();
        primaryButtonGradient.setCornerRadius(AdvertisingIdHelper.dpToPx(5,getContext()));
        primaryButtonGradient.setColor(Color.parseColor("#4A83F2"));
        primaryButton.setBackground(primaryButtonGradient);
        container.addView(primaryButton);
        LayoutParams primaryButtonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The primary button sits in the bottom-right corner, and the secondary button is anchored
        // to its left on the same bottom edge, so a longer primary label pushes the secondary one
        // further left.
        primaryButtonLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        primaryButtonLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
        primaryButton.setLayoutParams(primaryButtonLayoutParams);

        secondaryButton.setOnClickListener(this);
        secondaryButton.setBackgroundColor(ContextCompat.getColor(getContext(),android.R.color.transparent));
        secondaryButton.setTextColor(Color.parseColor("#4A83F2"));
        secondaryButton.setTypeface(Typeface.DEFAULT_BOLD);
        secondaryButton.setAllCaps(false);
        container.addView(secondaryButton);
        LayoutParams secondaryButtonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        secondaryButtonLayoutParams.addRule(RelativeLayout.LEFT_OF,primaryButton.getId());
        secondaryButtonLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
        secondaryButton.setLayoutParams(secondaryButtonLayoutParams);
    }

    public void setPrimaryButton(String text, ButtonCallback action) {
        primaryAction = action;
        if(primaryButton != null){
            primaryButton.setText(text);
        }
    }

    /**
     * Shared by both buttons: the clicked view's id selects the stored callback, and a click from
     * any other view returns without doing anything.
     */
    @Override
    public void onClick(View v) {
        ButtonCallback buttonCallback  = null;
        if(v.getId() == primaryButton.getId()) {
            buttonCallback = primaryAction;
        } else if(v.getId() == secondaryButton.getId()) {
            buttonCallback = secondaryAction;
        } else {return;}
        buttonCallback.onAction();
    }

    public void setMessage(String message) {
        if(messageView != null){
            messageView.setText(message);
        }
    }


    public void setTitle(String title) {
        if(titleView != null){
            titleView.setText(title);
        }
    }


    public interface ButtonCallback {

        void onAction();

    }

}
