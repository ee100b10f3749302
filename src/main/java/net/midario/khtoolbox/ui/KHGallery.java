/*
 * Limits how fast a horizontal fling can scroll the gallery by clamping the reported X velocity
 * before the stock Gallery handles the fling.
 */
package net.midario.khtoolbox.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Custom Gallery class with a max fling velocity.
 */
public class KHGallery extends Gallery {
	
	public KHGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The X velocity is clamped to the range -650 to 650. For example, 1200 becomes 650, -900
		// becomes -650 and 300 passes unchanged. Vertical velocity is never altered.
		float kFlingVelocity = velocityX;
		if (velocityX > 0) {
			if (velocityX > 650) {
				kFlingVelocity = 650;
			}
		} else {
			if (velocityX < -650) {
				kFlingVelocity = -650;
			}
		}
		return super.onFling(e1, e2, kFlingVelocity, velocityY);
	}
}
