/*
 * Robolectric tests, with native graphics so that PNG bytes really decode, of three image caches
 * and their static fetch helpers, using pin images fetched over HTTP from Screens.server(). A
 * cache's getImage returns null on a miss and fetches in the background, then tells the adapter;
 * the test counts those notices through a data-set observer, and afterwards the same URL returns
 * the image. The limited cache also holds a fixed number of entries.
 */
package net.midario.khtoolbox.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ArrayAdapter;

import com.braleria.android.Screens;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The caches fetch map pins from the stand-in server, tell the adapter, and hand them back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

	private Activity activity;
	private ArrayAdapter<String> adapter;
	/**
	 * The number of adapter notices, one per finished fetch, as the waits below assume.
	 */
	private final AtomicInteger told = new AtomicInteger();

	@Before
	public void setUp() {
		Screens.server();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				told.incrementAndGet();
			}
		});
	}

	private static String pin(String name) {
		return Screens.server().baseUrl().replace("/rest", "/pins/" + name + ".png");
	}

	@Test
	public void cachesFetchTellTheAdapterAndHandTheImageBack() {
		KHBitmapCache bitmaps = new KHBitmapCache(activity, adapter);
		// The first request misses and starts the fetch.
		assertNull(bitmaps.getImage(pin("lakeshore")));
		Screens.waitUntil(() -> told.get() == 1);
		Bitmap halved = bitmaps.getImage(pin("lakeshore"));
		// The bitmap cache keeps the image at half the served size: the full pin is 60 high, as
		// the static retrieve shows, and the cached one is 30.
		assertEquals(20, halved.getWidth());
		assertEquals(30, halved.getHeight());

		KHImageCache drawables = new KHImageCache(activity, adapter);
		assertNull(drawables.getImage(pin("creamcity")));
		Screens.waitUntil(() -> told.get() == 2);
		// The drawable cache keeps the full height.
		assertEquals(60, drawables.getImage(pin("creamcity")).getIntrinsicHeight());
	}

	@Test
	public void aFailedFetchIsNotCachedSoItIsAskedForAgain() {
		KHImageCache drawables = new KHImageCache(activity, adapter);
		assertNull(drawables.getImage(pin("nosuchpin")));
		// The creamcity wait below also gives the failed fetch time to finish.
		assertNull(drawables.getImage(pin("creamcity")));
		Screens.waitUntil(() -> drawables.getImage(pin("creamcity")) != null);
		// A URL whose fetch failed still gives null, because nothing was stored for it.
		assertNull(drawables.getImage(pin("nosuchpin")));
	}

	@Test
	public void staticRetrievesGiveFullSizeOrNothing() {
		// The static retrieves block and return full size, and give null for a missing pin instead
		// of throwing.
		assertEquals(60, KHBitmapCache.retrieveBitmapForUrl(pin("lakeshore")).getHeight());
		assertNull(KHBitmapCache.retrieveBitmapForUrl(pin("nosuchpin")));
		Drawable full = KHImageCache.retrieveDrawableForUrl(pin("creamcity"));
		assertEquals(40, ((BitmapDrawable) full).getBitmap().getWidth());
		assertNull(KHImageCache.retrieveDrawableForUrl(pin("nosuchpin")));
		assertEquals(60, KHImageCache.DownloadImage(pin("lakeshore")).getIntrinsicHeight());
		assertNull(KHImageCache.DownloadImage(pin("nosuchpin")));
	}

	@Test
	public void limitedCacheKeepsItsLimitDroppingTheLeastRecentlyRequested() {
		KHLimitedBitmapCache lru = new KHLimitedBitmapCache(activity, adapter, 2);
		lru.getImage(pin("lakeshore"));
		lru.getImage(pin("creamcity"));
		Screens.waitUntil(() -> told.get() == 2);
		// Asking for lakeshore again makes it the most recently requested entry.
		assertNotNull(lru.getImage(pin("lakeshore")));
		// A third URL, even one that never loads, goes over the limit of 2 and pushes out
		// creamcity, the least recently requested entry.
		lru.getImage(pin("nosuchpin"));
		assertNotNull(lru.getImage(pin("lakeshore")));
		assertNull(lru.getImage(pin("creamcity")));
	}
}
