/*
 * Polls once a second on the main thread whether a view is shown on screen with enough of its area
 * visible, and reports changes to an InViewListener. The constructor sets the enter and leave
 * thresholds and then starts polling. Each tick, checkRunnable calls checkInView, which needs the
 * view attached and every ancestor VISIBLE before checkViewSize compares the visible area against
 * the thresholds. A new state is stored only when the listener returns true. stopTimer cancels
 * polling and reports out-of-view if the last accepted state was in view.
 */
package ad.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;

import common.DebugLogger;
import support.DisplayUtil;

public class InViewChecker
{
	private Context context;
	
	private View view;
	private DebugLogger logger;
	
	/**
	 * Used as the log tag for every message this class writes.
	 */
	private String tag = "GNSInViewCheck";

	/**
	 * Percent of the view's area that must be visible to switch to in view; kept in 0..100.
	 */
	private int inViewMinPercent ;
	/**
	 * Percent below which an in-view state switches back to out; the setters keep it no greater
	 * than inViewMinPercent.
	 */
	private int outViewMinPercent;

	/**
	 * Last state the listener accepted by returning true.
	 */
	private Boolean isInView = false;
	/**
	 * Forces a report on the first tick after startTimer, even if the state has not changed.
	 */
	private Boolean firstCheck = true;
	
	//true:大きさOK false:大きさNG
	private Boolean isViewSizeOk = false;

	private float viewableRatio = 0;
	
	private final Boolean debugEnabled = false;
	
	private InViewListener listener=null;
	
	/**
	 * Non-null exactly while polling runs; stopTimer sets it to null, which stops the runnable
	 * from rescheduling itself.
	 */
	private Handler handler;
	
	/**
	 * @param inViewMinSizeProportion 可視判定とする最低可視面積(Ratio)
	 */
	public InViewChecker(Context context,View view,DebugLogger debugLogger, int inViewMinSizeProportion,float inViewDisplayRatio,Boolean isDebug)
	{
		this.context = context;
		
		this.view = view;
		this.logger = debugLogger;
		
		logger.info(tag, "GNSInViewCheck inViewMinSizeProportion(Ratio)="+inViewMinSizeProportion);
		
		// Turns a percent into a ratio, e.g. 50 becomes 0.5f, which the setters turn back into 50.
		// In runs before out because setOutViewRatio clamps against the in value; at this point
		// outViewMinPercent is still 0, so the in setter does not clamp it.
		float disPlayRatio = (float)inViewMinSizeProportion / 100;
		
		setInViewRatio(disPlayRatio);
		
		setOutViewRatio(disPlayRatio);
		
		startTimer();
	}

	/**
	 * Walks up the parent chain and returns false if any View ancestor is not VISIBLE; it stops at
	 * the first parent that is not a View.
	 */
	private Boolean isViewVisible(View view)
	{
		if(View.VISIBLE == view.getVisibility()) {
			
			final ViewParent parent = view.getParent();
			
			if(parent != null && parent instanceof View) {
				
				return isViewVisible((View) parent);
			}
			
		}else{
			return false;
		}
			
		return true;
		
	}
	
    private void logDebug(String msg)
    {
    	if(debugEnabled) {
    		logger.debug(tag, msg);
    	}
    }
    
    //debugLog
    private void logIfChanged(String msg,Boolean isDebug)
    {
    	// Writes when debugging is on, when isDebug equals the last accepted state, or before the
    	// first accepted report.
    	if(debugEnabled || isDebug == isInView || firstCheck) {
    		logger.debug(tag, msg);
    	}
    }
	
    private Boolean checkInView()
    {
		logDebug("===================inViewCheck===================");
		
		Boolean bRet = false;
		
		// A detached view has no parent, so it counts as out of view without measuring it.
		if(view.getParent() != null && view.getRootView() != null){
			
			if(isViewVisible(view)) {//通過
				
				checkViewSize();
				bRet = isViewSizeOk;

			}
		}
		
		logDebug("IsViewableFlg = "+bRet);
		
		return bRet;
		
	}
    
    private void checkViewSize(){
    	
    	final int viewWidth = DisplayUtil.pxToDp(view.getWidth(),context);
		final int viewHeight = DisplayUtil.pxToDp(view.getHeight(),context);

		logDebug("viewWidth: "+viewWidth);
		logDebug("viewHeight: "+viewHeight);

		// A view not yet laid out measures 0 dp and is treated as too small.
		if ( viewWidth > 0 && viewHeight > 0 ) {

			final int areaSize = viewWidth * viewHeight;//単位平尺
			
			final Rect globalVisibleRect = new Rect();
			if(view.getGlobalVisibleRect( globalVisibleRect )){
				
				final int rcTop = DisplayUtil.pxToDp(globalVisibleRect.top,context);
				final int rcBottom = DisplayUtil.pxToDp(globalVisibleRect.bottom,context);
				final int rcLeft = DisplayUtil.pxToDp(globalVisibleRect.left,context);
				final int rcRight = DisplayUtil.pxToDp(globalVisibleRect.right,context);
				
				logDebug("globalVisibleRectTop: "+rcTop);
				logDebug("globalVisibleRectBottom: "+rcBottom);
				logDebug("globalVisibleRectLeft: "+rcLeft);
				logDebug("globalVisibleRectRight: "+rcRight);
				logDebug("viewAbleWidth Check is true");
				
				//一部分可見。
				final int viewAbleSize  = (rcBottom - rcTop) * (rcRight - rcLeft);//単位平尺

				// Example: a 320x50 dp view has 16000 square dp, and at 50 percent it needs 8000
				// visible to enter.
				final int viewAbleMinSize =(int)(areaSize * this.inViewMinPercent * 0.01);//単位平尺
				
				final int viewUnAbleMinSize =(int)(areaSize * this.outViewMinPercent * 0.01);//単位平尺

				logDebug("viewAbleSize: "+viewAbleSize);
				logDebug("viewAbleMinSize: "+viewAbleMinSize);
				logDebug("viewUnAbleMinSize: "+viewUnAbleMinSize);
				
				this.viewableRatio = (float)viewAbleSize / (float)areaSize ;
				
				if(this.viewableRatio > 1){
					this.viewableRatio = 1;
				}
				
				logDebug("viewAbleRatio: "+this.viewableRatio);
				
				// Hysteresis: entering needs at least the in threshold, and leaving needs to fall
				// below the out threshold. Between the two thresholds the previous result is kept.
				if( ! isViewSizeOk //NG->OK
						&& viewAbleSize >= viewAbleMinSize //viewAbleRatio
						)
				{
					logIfChanged("isViewSizeStatus = true", false);
					isViewSizeOk = true;
				}else if(isViewSizeOk //OK->NG
							&& viewAbleSize < viewUnAbleMinSize )
				{
					isViewSizeOk = false;
				}
				
			}else{
							
				logIfChanged("isViewSizeStatus = false: getGlobalVisibleRect is false", true);
				
				isViewSizeOk = false;
				
			}

		}else{

			logIfChanged("isViewSizeStatus = false: AdSize is 0dp", true);

			isViewSizeOk = false;

		}
    	
    }//checkViewSize
	
	private final Runnable checkRunnable = new Runnable() {

		@Override
		public void run() {

			final Boolean temp = checkInView();
			// Reports when the result differs from the accepted state, or on the first tick. If
			// the listener is missing or returns false, the state is left unchanged, so the next
			// tick reports again.
			if (isInView != temp || firstCheck) {
				if (listener != null) {

					if (listener.onInViewChanged(temp)) {
						firstCheck = false;
						isInView = temp;
					}

				} else {
					logger.error(tag,"GNSInViewCheckListener is null");
				}
			}
			
			if(handler!=null)
			{
				// Reschedules itself every 1000 ms while the timer runs.
				handler.postDelayed(this, 1000);
			}

		}
		
	};
    
	public InViewListener getListener() {
		return listener;
	}


	public void setInViewRatio(float inViewDisplayRatio)
	{
		logger.info(tag, "setInViewDisplayRatio inViewDisplayRatio="+inViewDisplayRatio);
		
		// Values above 100 or below 0 fall back to 50. If the new in value is below the current
		// out value, the out value is lowered to match.
		this.inViewMinPercent = (int)(inViewDisplayRatio * 100);
		
		logger.info(tag, "setInViewDisplayRatio before mInViewMinSizeProportion(Ratio)="+this.inViewMinPercent);
		
		//mInViewMinSizeProportion range 0 to 100
		if(this.inViewMinPercent > 100){
			logger.warn(tag, "setInViewDisplayRatio (Out of range) 100 < mInViewMinSizeProportion(Ratio):"+this.inViewMinPercent+" to default:50");
			this.inViewMinPercent = 50;
		}else if(this.inViewMinPercent < 0){
			logger.warn(tag, "setInViewDisplayRatio (Out of range) 0 > mInViewMinSizeProportion(Ratio):"+this.inViewMinPercent+" to default:50");
			this.inViewMinPercent = 50;
		}
	
		logger.info(tag, "setInViewDisplayRatio mInViewMinSizeProportion(Ratio)="+this.inViewMinPercent);
		
		if(outViewMinPercent > this.inViewMinPercent){
			logger.warn(tag, "setInViewDisplayRatio (Conflict resolution) mOutViewMinSizeProportion(Ratio):"+outViewMinPercent
					+" > mInViewMinSizeProportion(Ratio):"+this.inViewMinPercent);
			
			outViewMinPercent = this.inViewMinPercent;
		}
		
	}

	public void setListener(InViewListener listener) {
		this.listener = listener;
	}

	public void setOutViewRatio(float outViewDisplayRatio)
	{
		logger.info(tag, "setOutViewDisplayRatio outViewDisplayRatio="+outViewDisplayRatio);
		
		// Clamped like the in value, then capped at inViewMinPercent so that leaving never needs
		// more visible area than entering.
		int tempOutViewPercent = (int)(outViewDisplayRatio * 100);
		
		logger.info(tag, "setOutViewDisplayRatio before outViewMinSizeProportion(Ratio)="+tempOutViewPercent);
		
		//outViewMinSizeProportion range 0 to 100
		if(tempOutViewPercent > 100){
			logger.warn(tag, "setOutViewDisplayRatio (Out of range) 100 < outViewMinSizeProportion(Ratio):"+tempOutViewPercent+" to default:50");
			tempOutViewPercent = 50;
		}else if(tempOutViewPercent < 0){
			logger.warn(tag, "setOutViewDisplayRatio (Out of range) 0 > outViewMinSizeProportion(Ratio):"+tempOutViewPercent+" to default:50");
			tempOutViewPercent = 50;
		}

		if(tempOutViewPercent > this.inViewMinPercent){
			logger.warn(tag, "setOutViewDisplayRatio (Conflict resolution) outViewMinSizeProportion(Ratio):"+tempOutViewPercent
					+" > InViewMinSizeProportion(Ratio):"+this.inViewMinPercent);
			tempOutViewPercent = this.inViewMinPercent;
		}
		
		this.outViewMinPercent = tempOutViewPercent;
		
		logger.info(tag, "setOutViewDisplayRatio mOutViewMinSizeProportion(Ratio)="+this.outViewMinPercent);
		
	}
	
	public void clearListener(){
		this.listener = null;
	}
	
	public void startTimer(){
		
		// Calling this again while polling is already running does nothing.
		if(handler==null)
		{
			logger.debug(tag,"startInViewCheckTimer");
			
			firstCheck = true;
			
			handler = new Handler(Looper.getMainLooper());
			handler.post(checkRunnable);
		}
		
	}
	
	public void stopTimer(){
		
		if(handler!=null){
		
			// The listener's return value is ignored here; the state is forced to false after
			// reporting.
			handler.removeCallbacks(checkRunnable);
			handler = null;
			
			if(isInView){
				if ( listener != null ) {
					logger.debug(tag, "stopInViewCheckTimer: isInView = false");
					listener.onInViewChanged( false );
				} else {
					logger.error(tag, "stopInViewCheckTimer: GNSInViewCheckListener is null");
				}
				isInView = false;
			}else{
				logger.debug(tag, "stopInViewCheckTimer");
			}
			
		}
		
	}

}
