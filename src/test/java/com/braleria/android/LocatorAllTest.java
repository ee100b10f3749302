/*
 * Robolectric tests of the list of all recyclers. They cover rows sorted by state and then by
 * name, with a header on each state's first row, and a tapped row opening its detail. They also
 * cover the menu routes, a list that arrives while the screen is stopped, and ListAllAdapter's
 * section index. Rows are read by inflating them through LocatorRecentTest.row, and native
 * graphics let Screens.shot render the screen.
 */
package com.braleria.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.braleria.adapter.ListAllAdapter;
import com.braleria.model.MiniRecycler;
import com.braleria.model.ServerInfo;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import net.midario.khtoolbox.webservices.KHHttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.DirectoryServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocatorAllTest {

	@Before
	public void server() {
		Screens.server();
	}

	@Test
	public void listsAllByStateThenNameAndOpensTheDetail() throws Exception {
		// Opened the way the map's list-all menu item opens it.
		LocatorAllActivity all = Screens.open(new Intent(RuntimeEnvironment.getApplication(), LocatorAllActivity.class)
				.putExtra(LocatorAllActivity.INTENT_FROM, LocatorAllActivity.FROM_MAP));
		Screens.waitUntil(() -> all.getListAdapter() != null);
		ListView lv = all.getListView();
		ListAdapter a = all.getListAdapter();
		// Illinois recyclers come first, by name, then the Wisconsin ones, by name.
		String[] names = {"Fox Valley Iron & Metal", "Halsted Scrap & Salvage", "Lakeshore Metal Recovery",
				"Prairie State Recycling", "Cream City Metals", "Kenosha Harbor Recycling", "Menomonee Valley Scrap"};
		assertEquals(names.length, a.getCount());
		for (int i = 0; i < names.length; i++) {
			// Rows 0 and 4 open a state and use the header layout, whose name view is
			// recycler_name.
			int nameId = i == 0 || i == 4 ? R.id.recycler_name : R.id.list_all_name;
			assertEquals(names[i], LocatorRecentTest.row(a, lv, i, nameId));
		}
		assertEquals("Illinois", LocatorRecentTest.row(a, lv, 0, R.id.state));
		assertEquals("Wisconsin", LocatorRecentTest.row(a, lv, 4, R.id.state));
		// Only premium recyclers show the premium image: row 2 does and row 1 does not.
		assertEquals(View.VISIBLE, a.getView(2, null, lv).findViewById(R.id.list_all_premium_image).getVisibility());
		assertEquals(View.GONE, a.getView(1, null, lv).findViewById(R.id.list_all_premium_image).getVisibility());
		Screens.shot(all, "all-recyclers");

		// Row 4 is the first Wisconsin recycler; its detail shows that name once loaded.
		lv.performItemClick(null, 4, 4);
		Activity detail = Screens.next(all);
		Screens.waitUntil(() -> detail.findViewById(R.id.recycler_detail_information).isShown());
		assertEquals("Cream City Metals", RecyclerDetailTest.text(detail, R.id.recycler_banner_name));

		shadowOf(all).clickMenuItem(R.id.menu_recent);
		assertEquals(LocatorRecentActivity.class.getName(), Screens.nextIntent(all).getComponent().getClassName());
		shadowOf(all).clickMenuItem(R.id.menu_map);
		assertEquals(LocatorMapActivity.class.getName(), Screens.nextIntent(all).getComponent().getClassName());
	}

	@Test
	public void listThatCameWhileStoppedShowsAtTheNextStart() throws Throwable {
		// The server answers only once the screen has been left.
		String url = ServerInfo.getRecylersByStateUrl(), path = new URL(url).getPath();
		// Fetches the real answer first, so the delayed handler sends the same body that the
		// normal handler would.
		byte[] answer = KHHttpHandler.getJson(url).getBytes(StandardCharsets.UTF_8);
		CountDownLatch left = new CountDownLatch(1);
		Screens.server().register(path, ex -> {
			// Blocks the server's thread until the activity has been stopped.
			left.await();
			DirectoryServer.send(ex, 200, "application/json", answer);
		});
		try {
			ActivityController<LocatorAllActivity> all = Screens.afterItsLoad(() -> {
				// Set up, then paused and stopped before the latch opens, so the answer arrives
				// while the screen is stopped.
				ActivityController<LocatorAllActivity> c = Robolectric.buildActivity(LocatorAllActivity.class).setup().pause().stop();
				left.countDown();
				return c;
			});
			// Starting again must show the list that came in meanwhile: all 7 recyclers.
			all.restart().resume();
			Screens.waitUntil(() -> all.get().getListAdapter() != null);
			assertEquals(7, all.get().getListAdapter().getCount());
		} finally {
			// Removed even on failure, so the blocking handler does not outlive the test.
			Screens.server().http().removeContext(path);
		}
	}

	@Test
	public void sectionIndexFollowsStateNames() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<MiniRecycler> list = new ArrayList<MiniRecycler>(Arrays.asList(
				new MiniRecycler("A", 1, "Illinois", "USA", false), new MiniRecycler("B", 2, "Illinois", "USA", false),
				new MiniRecycler("C", 3, "Iowa", "USA", true), new MiniRecycler("D", 4, "Wisconsin", "USA", false)));
		// The keys are the row positions that start each state: rows 0, 2 and 3.
		HashMap<Integer, String> headers = new HashMap<Integer, String>();
		headers.put(0, "Illinois");
		headers.put(2, "Iowa");
		headers.put(3, "Wisconsin");
		ListAllAdapter a = new ListAllAdapter(activity, list, headers);

		// Ordered by the state names, not by their codes.
		assertArrayEquals(new Object[] {"IL", "IA", "WI"}, a.getSections());
		// Section s begins at firstRow[s], and row p lies in section sectionOfRow[p]; for example,
		// row 1 is still Illinois, section 0.
		int[] firstRow = {0, 2, 3};
		int[] sectionOfRow = {0, 0, 1, 2};
		for (int s = 0; s < firstRow.length; s++) {
			assertEquals(firstRow[s], a.getPositionForSection(s));
		}
		for (int p = 0; p < sectionOfRow.length; p++) {
			assertEquals(sectionOfRow[p], a.getSectionForPosition(p));
		}
	}
}
