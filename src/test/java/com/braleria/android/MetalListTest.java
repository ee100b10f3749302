/*
 * Drives the metal screens under Robolectric. One test runs the splash's start-up sync, goes from
 * the main screen to the metal list, filters the list with the Electronic menu item and opens the
 * first row's detail. The other test builds the detail directly from extras and checks the case
 * where the picture does not load. Both tests depend on the server that the @Before method starts,
 * because the sync and the list load fetch from it.
 */
package com.braleria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Main -> Metal List -> a metal's detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MetalListTest {

	@Before
	public void server() {
		Screens.server();
	}

	@Test
	public void mainMetalListShowsMetalNameDescriptionAndPicture() throws Exception {
		// The start-up sync stores the default metals.
		Screens.nextIntent(Robolectric.buildActivity(SplashActivity.class).setup().get());
		// The main screen is reached by its action string through the manifest, so the sync's
		// stored data is what the list later reads.
		MainActivity main = Screens.open(new Intent(MainActivity.class.getName()));
		main.findViewById(R.id.metal_list_button).performClick();
		MetalListActivity list = Screens.next(main);
		ListView metals = list.getListView();
		// The list is filled by a load that finishes later than the click, so the counts are read
		// only once the first row view exists.
		Screens.waitUntil(() -> metals.getChildCount() > 0);
		// Six metals show before filtering. The Electronic menu item narrows the same adapter to
		// three and retitles the screen.
		assertEquals(6, metals.getAdapter().getCount());
		shadowOf(list).clickMenuItem(R.id.menu_electronic);
		assertEquals("Metal List (Electronic)", ((TextView) list.findViewById(R.id.metal_list_title)).getText().toString());
		assertEquals(3, metals.getAdapter().getCount());

		// Row 0 of the filtered adapter is the metal that the name and description assertions
		// expect.
		shadowOf(metals).performItemClick(0);
		MetalDetailActivity detail = Screens.next(list);
		Screens.shot(detail, "metal-detail");
		assertEquals("Cell Phones", ((TextView) detail.findViewById(R.id.mdetail_name)).getText().toString());
		assertEquals("Whole cell phones; batteries are taken out and recycled separately.",
				((TextView) detail.findViewById(R.id.mdetail_description)).getText().toString());
		// A non-null drawable shows that this metal's image path loaded.
		assertNotNull(((ImageView) detail.findViewById(R.id.mdetail_image)).getDrawable());
	}

	@Test
	public void missingPictureLeavesTheImageEmpty() throws Exception {
		// No list or sync is needed, because the activity takes its name, description and image
		// path from the extras. With this image path the ImageView is left without a drawable.
		MetalDetailActivity detail = Screens.open(new Intent(RuntimeEnvironment.getApplication(), MetalDetailActivity.class)
				.putExtra(MetalDetailActivity.METAL_NAME, "Zinc")
				.putExtra(MetalDetailActivity.METAL_DESCRIPTION, "die-cast parts")
				.putExtra(MetalDetailActivity.METAL_IMAGE, "metals/zinc.png"));
		assertNull(((ImageView) detail.findViewById(R.id.mdetail_image)).getDrawable());
	}
}
