/*
 * Robolectric tests of the toolbox network services against the local server. @Before points the
 * relay, reachability and Link4 endpoints at that server through system properties. Each test then
 * drives one service and reads the result back, often through KHHttpHandler. Results that arrive
 * later are awaited with Screens.waitUntil, and global state a test changes, such as proxy
 * properties and the default locale, is restored in finally.
 */
package net.midario.khtoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.midario.khtoolbox.media.KHLink4Handler;
import net.midario.khtoolbox.media.KHLink4Handler.Link4Error;
import net.midario.khtoolbox.media.KHVideo;
import net.midario.khtoolbox.media.KHYouTubeFeed;
import net.midario.khtoolbox.social.KHSocialItem;
import net.midario.khtoolbox.social.KHTwitterFeed;
import net.midario.khtoolbox.social.KHTwitterFeed.KHTwitterFeedItem;
import net.midario.khtoolbox.utility.KHErrorLogger;
import net.midario.khtoolbox.utility.KHReachability;
import net.midario.khtoolbox.webservices.KHHttpHandler;
import net.midario.khtoolbox.webservices.KHJSONContainer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.braleria.android.Screens;

/** The error relay, reachability, Link4 upload and the feeds against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KHServicesTest {

	private String host;

	@Before
	public void server() {
		host = "127.0.0.1:" + Screens.server().http().getAddress().getPort();
		System.setProperty("khtoolbox.relay.url", "http://" + host + "/relay");
		System.setProperty("khtoolbox.reachability.host", host + "/reach/1.txt");
		System.setProperty("khtoolbox.link4.url", "http://" + host + "/link4/create.json");
	}

	@Test
	public void errorLoggerRelaysOneMessagePerRecipient() throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		values.put("screen", "LocatorMapActivity");
		values.put("error", "no location fix");
		// One log call names two recipients, and the relay must keep a separate message for each.
		new KHErrorLogger().log(Arrays.asList("dev@braleria.example", "ops@braleria.example"), "Map error", values);
		HashMap<String, String> key = new HashMap<String, String>();
		key.put("kh-relay-apikey", "YOUR_RELAY_API_KEY");
		for (String to : Arrays.asList("dev", "ops")) {
			// "%40" is the URL-encoded "@" of the recipient address.
			String mailbox = "http://" + host + "/relay?mailto=" + to + "%40braleria.example";
			// Relaying happens later, so each mailbox is polled until its JSON is longer than two
			// characters, which means more than an empty array "[]".
			Screens.waitUntil(() -> KHHttpHandler.getJson(mailbox, key).length() > 2);
			// Reading a mailbox needs the relay API key header, and only its first message is
			// checked.
			JSONObject kept = new JSONArray(KHHttpHandler.getJson(mailbox, key)).getJSONObject(0);
			assertEquals("Map error no location fix", kept.getString("subject") + " " + kept.getJSONObject("values").getString("error"));
		}
	}

	@Test
	public void reachabilityIsAnsweredByTheStandIn() throws Exception {
		// With no argument the check uses khtoolbox.reachability.host, which the server answers.
		assertTrue(KHReachability.isReachable());
		// A path the server does not serve must report unreachable.
		assertEquals(false, KHReachability.isReachable("http://" + host + "/reach/2.txt", 3));
		// The AtomicReference stays null until the nonblocking callback delivers its answer.
		AtomicReference<Boolean> answer = new AtomicReference<Boolean>();
		KHReachability.isReachableNonblock(answer::set);
		Screens.waitUntil(() -> answer.get() != null);
		assertTrue(answer.get());
	}

	@Test
	public void link4StoresTheUploadAndAnswersWithItsLink() throws Exception {
		Bitmap red = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// The returned string is a URL to the stored upload, which is fetched back below.
		String src = KHLink4Handler.postImage(red, Bitmap.CompressFormat.PNG, 100, "YOUR_LINK4_API_KEY");
		assertEquals(Link4Error.NO_ERROR, KHLink4Handler.getError());
		try (InputStream in = new URL(src).openStream()) {
			Bitmap stored = BitmapFactory.decodeStream(in);
			// Decoding the stored file must give the original 6x4 size and a red pixel, which
			// shows the PNG reached the server intact.
			assertEquals("6x4 " + Color.RED, stored.getWidth() + "x" + stored.getHeight() + " " + stored.getPixel(2, 2));
		}
		JSONObject jpeg = KHLink4Handler.postImageGetJson(red, Bitmap.CompressFormat.JPEG, 80, "YOUR_LINK4_API_KEY");
		assertEquals("image/jpeg", jpeg.getString("type"));

		// A rejected key gives null and GENERIC_ERROR.
		assertNull(KHLink4Handler.postImage(red, Bitmap.CompressFormat.PNG, 100, "WRONG_KEY"));
		assertEquals(Link4Error.GENERIC_ERROR, KHLink4Handler.getError());
		// A quality of 101 gives null and COMPRESSION_RATE_ERROR before any upload result.
		assertNull(KHLink4Handler.postImage(red, Bitmap.CompressFormat.PNG, 101, "YOUR_LINK4_API_KEY"));
		assertEquals(Link4Error.COMPRESSION_RATE_ERROR, KHLink4Handler.getError());
		// Reading the error a second time gives NO_ERROR, so getError clears the error once it is
		// read.
		assertEquals(Link4Error.NO_ERROR, KHLink4Handler.getError());
	}

	@Test
	public void videoFeedListsTheChannelNewestFirst() throws Exception {
		List<String> got = new ArrayList<String>();
		for (KHVideo v : new KHYouTubeFeed("http://" + host + "/videos/lakeshoremetal.json").videos()) {
			// Each video is turned into id, title, mm:ss duration, view count and mobile URL so
			// the whole list compares in one assertion.
			got.add(v.idForVideo() + " " + v.title() + " " + v.durationToString() + " " + v.countForViews() + " " + v.urlForVideoMobile());
		}
		assertEquals(Arrays.asList("lk2 A morning at the scale house 01:05 310 http://m.video.example/watch/lk2",
				"lk1 Stripping copper wire 10:30 1520 http://m.video.example/watch/lk1"), got);
		// A channel the server does not serve yields null rather than an empty list.
		assertNull(new KHYouTubeFeed("http://" + host + "/videos/nobody.json").videos());
	}

	@Test
	public void twitterTimelinesByNameIdAndSinceIdThroughTheProxy() throws Exception {
		// The proxy properties send the feed's plain-HTTP requests to the local server; the port
		// is the part of host after the colon.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", host.substring(host.indexOf(':') + 1));
		Locale locale = Locale.getDefault();
		try {
			List<KHTwitterFeedItem> all = new KHTwitterFeed("LakeshoreMetal").items();
			assertEquals("[9007, 9003, 9001]", ids(all));
			KHTwitterFeedItem copper = all.get(1);
			assertEquals("Lakeshore Metal Recovery @LakeshoreMetal via Example Client at 2012-04-27 14:45:51",
					copper.getUserName() + " @" + copper.getUserScreenName() + " via " + copper.getSourceOfPost()
					+ " at " + String.format("%tF %<tT", copper.createdAtInGMT()));
			// The since-id form returns only newer items and leaves out 9001 itself.
			assertEquals("[9007, 9003]", ids(new KHTwitterFeed("LakeshoreMetal", 9001).items()));
			List<KHTwitterFeedItem> byId = new KHTwitterFeed(502).items();
			// A timeline fetched by user id carries no screen name.
			assertEquals("[9005, 9002] null", ids(byId) + " " + byId.get(0).getUserScreenName());
			assertNull(new KHTwitterFeed("nobody").items());

			KHJSONContainer tagged = new KHJSONContainer("http://" + host + "/hashtag/copper.json");
			List<KHTwitterFeedItem> found = new ArrayList<KHTwitterFeedItem>();
			// The default locale switches to France before the hashtag items are parsed, so their
			// dates must parse the same under it; timestamps are compared in whole seconds.
			Locale.setDefault(Locale.FRANCE);
			for (int i = 0; i < tagged.jsonArray().length(); i++) {
				found.add(KHTwitterFeedItem.getHashtagItem(tagged.jsonArray().getJSONObject(i)));
			}
			assertEquals("[9003, 9002] CreamCityMetals", ids(found) + " " + found.get(1).getUserScreenName());
			assertEquals(copper.createdAtInGMT().getTimeInMillis() / 1000, found.get(0).timestamp().getTimeInMillis() / 1000);
			// The hashtag copy of post 9003 must equal the timeline item, while items for
			// different posts must not.
			assertEquals("true false", copper.equals(found.get(0)) + " " + found.get(1).equals(byId.get(1)));
		} finally {
			Locale.setDefault(locale);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/**
	 * Collects each item's id() in list order and returns the list's toString, e.g. "[9007, 9003,
	 * 9001]".
	 */
	private static String ids(List<? extends KHSocialItem> items) {
		List<String> ids = new ArrayList<String>();
		for (KHSocialItem item : items) {
			ids.add(item.id());
		}
		return ids.toString();
	}
}
