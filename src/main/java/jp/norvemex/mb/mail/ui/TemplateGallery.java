package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery that reports flings to a listener, letting the activity mark loading before selection
 * settles.
 */
public class TemplateGallery extends Gallery {

	/*!
	 *	@brief Fling event listener interface
	 *	@li	Public method
	 */
	public interface FlingListener
	{
		public void onGalleryFling();
	}
	
	/*!
	 *	@var flingListener
	 *	@li	Fling event listener
	 */
	private FlingListener flingListener;

	/*!
	 *	@brief Constructor
	 *	@param context Context
	 * 	@param attrs Attrs
	 *  @return none
	 *	@li Public method
	 */
	public TemplateGallery(Context context, AttributeSet attrs)
	{		
		super(context, attrs);
	}

	/*!
	 *	@brief Method called back when the gallery is flinged
	 *	@param e1 Motion event (start position)
	 * 	@param e2 Motion event (end position)
	 * 	@param velocityX Velocity of X direction
	 * 	@param velocityY Velocity of Y direction
	 *  @return gallery event (true:done, false:not done)
	 *	@li Public method
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Notified before the gallery starts scrolling; a missing listener is skipped, and the
		// result is the gallery's own.
		if (flingListener != null)
		{
			flingListener.onGalleryFling();
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	/*!
	 *	@brief Set fling event listener
	 *	@param listener Fling event listener
	 *	@return none
	 *	@li Public method
	 */
	public void setOnFlingListener(FlingListener listener)
	{
		// Replaces any earlier listener; null turns notification off.
		flingListener = listener;
	}

}
