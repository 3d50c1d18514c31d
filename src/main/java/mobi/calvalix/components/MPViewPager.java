/*
 * A ViewPager that behaves like the stock one, except that touch interception can no longer crash
 * it.
 */
package mobi.calvalix.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MPViewPager extends ViewPager {

	public MPViewPager(Context context) {
		super(context);
	}

	public MPViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	* Подавляет IllegalArgumentException, возникающее при перехвате касаний.
	*/
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Stays false when the superclass throws, so the pager does not take over that gesture and
		// its children keep receiving it.
		boolean returnValue = false;
		try {
			returnValue = super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException ex) {}
		return returnValue;
	}
}
