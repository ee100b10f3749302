/*
 * Robolectric checks of toolbox UI helpers. KHScaler's static display metrics drive dp-to-pixel
 * conversion and layout sizes based on a drawable. KHGallery's fling is read back from a private
 * Gallery scroller through reflection. The GingerBread and HoneyComb helpers are checked against a
 * ListView and a bitmap. KHScaler's metrics are static, so the test resets them in finally to keep
 * density 2 from leaking into other tests.
 */
package net.midario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Scroller;

import net.midario.apispecific.GingerBread;
import net.midario.apispecific.HoneyComb;
import net.midario.khtoolbox.ui.KHGallery;
import net.midario.khtoolbox.utility.KHScaler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Scaling, the capped gallery fling and the API-level helpers. */
@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {

	@Test
	public void scalerConvertsDpAndScalesLayouts() {
		DisplayMetrics m = new DisplayMetrics();
		m.density = 2;
		ShapeDrawable pin = new ShapeDrawable();
		pin.setIntrinsicWidth(200);
		pin.setIntrinsicHeight(100);
		KHScaler.setDisplayMetrics(m);
		try {
			// At density 2, 10.7 dp gives 21.4 and is expected as 21 pixels.
			assertEquals(21, KHScaler.getPixelsFromDpi(10.7f));
			// A 50 dp height gives 100 pixels, and the 200x100 drawable keeps its 2:1 ratio, so
			// the width becomes 200.
			ViewGroup.LayoutParams equal = KHScaler.getLayoutParamsScaleEqually(pin, 50, KHScaler.HEIGHT);
			assertEquals(200, equal.width);
			assertEquals(100, equal.height);
			// By width, 50 dp is 100 pixels and the height halves to 50.
			assertEquals(50, KHScaler.getFrameLayoutParamsScaleEqually(pin, 50, KHScaler.WIDTH).height);
			// Only the named dimension is scaled: a 25 dp width becomes 50 pixels while the height
			// stays at the intrinsic 100.
			ViewGroup.LayoutParams one = KHScaler.getLayoutParamsScaleOneDimension(pin, 25, KHScaler.WIDTH);
			assertEquals(50, one.width);
			assertEquals(100, one.height);
		} finally {
			KHScaler.setDisplayMetrics(null);
		}
		assertEquals(200, KHScaler.getLayoutParamsScaleEqually(pin, 50, KHScaler.HEIGHT).width);
	}

	/** How far the Gallery's own fling scroller is sent by a KHGallery fling. */
	private static int flingDistance(float velocity) {
		KHGallery g = new KHGallery(RuntimeEnvironment.getApplication(), null);
		g.onFling(null, null, velocity, 0);
		// mFlingRunnable and mScroller are private Gallery fields, so they are fetched through
		// reflection; final X minus start X is how far the fling travels.
		Scroller s = ReflectionHelpers.getField(ReflectionHelpers.getField(g, "mFlingRunnable"), "mScroller");
		return s.getFinalX() - s.getStartX();
	}

	@Test
	public void galleryFlingIsCappedAt650() {
		// Velocities of 4000 and -1200 travel exactly as far as 650 and -650, while 300 travels
		// less. Speeds beyond 650 are clamped in both directions and smaller ones pass through
		// unchanged.
		assertEquals(flingDistance(650), flingDistance(4000));
		assertEquals(flingDistance(-650), flingDistance(-1200));
		assertTrue(Math.abs(flingDistance(300)) < Math.abs(flingDistance(650)));
	}

	@Test
	public void apiLevelHelpersReachThePlatformMembers() {
		ListView lv = new ListView(RuntimeEnvironment.getApplication());
		GingerBread.turnOffScrollFade(lv);
		assertEquals(View.OVER_SCROLL_NEVER, lv.getOverScrollMode());
		lv.setOverscrollFooter(new ColorDrawable());
		GingerBread.turnOffOverScrollFooter(lv);
		assertNull(lv.getOverscrollFooter());
		assertNotNull(GingerBread.getSerialNumber());
		// A 10x10 ARGB_8888 bitmap takes 4 bytes per pixel, 400 in all; null gives -1.
		assertEquals(400, HoneyComb.getBytesForBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertEquals(-1, HoneyComb.getBytesForBitmap(null));
	}
}
