/*
 * Robolectric tests of the toolbox HTTP layer against the local DirectoryServer. Its /echo/ route
 * replies with the method, path, query and headers it received, plus the JSON body or the body
 * length, and most assertions read that reply back. KHHttpHandler's static verb methods return the
 * reply body as a string. KHJSONContainer fetches a URL on first read and keeps the parse until
 * refetch or setRawData. The KHInternetRequestController singleton runs queued requests on another
 * thread and calls back, so those tests collect results in synchronized lists and poll with
 * Screens.waitUntil.
 */
package net.midario.khtoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.midario.khtoolbox.webservices.KHAnalyticsHandler;
import net.midario.khtoolbox.webservices.KHHttpHandler;
import net.midario.khtoolbox.webservices.KHJSONContainer;
import net.midario.khtoolbox.webservices.requests.KHInternetRequest;
import net.midario.khtoolbox.webservices.requests.KHInternetRequestCallback;
import net.midario.khtoolbox.webservices.requests.KHInternetRequestController;
import net.midario.khtoolbox.webservices.requests.KHInternetUtilities;
import net.midario.khtoolbox.webservices.requests.KHRequestBuilder;
import net.midario.khtoolbox.webservices.requests.KHRequestBuilder.RequestPriority;
import net.midario.khtoolbox.webservices.requests.KHRequestBuilder.RequestProtocol;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.braleria.android.Screens;

import standin.DirectoryServer;

/** KHHttpHandler, KHJSONContainer, the request queue and KHAnalyticsHandler against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KHRequestsTest {

	private DirectoryServer server;
	private String echo;

	@Before
	public void server() {
		server = Screens.server();
		// Echo URLs use the server's actual port and end in a slash, so each test path lands under
		// /echo/.
		echo = "http://127.0.0.1:" + server.http().getAddress().getPort() + "/echo/";
	}

	@Test
	public void httpVerbsCarryJsonAndAnalyticsHeaders() throws Exception {
		HashMap<String, String> headers = KHAnalyticsHandler.createKHAnalyticsHeader(RuntimeEnvironment.getApplication());
		// The query string travels with the GET, and the echo returns it as a "query" object.
		JSONObject got = new JSONObject(KHHttpHandler.getJson(echo + "items?page=2", headers));
		assertEquals("GET /echo/items 2", got.getString("method") + " " + got.getString("path") + " " + got.getJSONObject("query").getString("page"));
		JSONObject sent = got.getJSONObject("headers");
		// Each analytics header must arrive under its own key with the value the map holds.
		for (String key : Arrays.asList("kha-udid", "kha-platform", "kha-osversion", "kha-appversion", "kha-idiom", "kha-language")) {
			assertEquals(key, headers.get(key), sent.getString(key));
		}
		assertEquals("android 35 1.0", headers.get("kha-platform") + " " + headers.get("kha-osversion") + " " + headers.get("kha-appversion"));
		// A second header map built for the same application must carry the same udid.
		assertEquals(headers.get("kha-udid"), KHAnalyticsHandler.createKHAnalyticsHeader(RuntimeEnvironment.getApplication()).get("kha-udid"));

		JSONObject body = new JSONObject().put("name", "Pat").put("kg", 12);
		got = new JSONObject(KHHttpHandler.postJson(echo + "items", body));
		// The echoed "json" must serialize the same as the body that was sent.
		assertEquals("POST " + body, got.getString("method") + " " + got.getJSONObject("json"));
		got = new JSONObject(KHHttpHandler.putJson(echo + "items/7", body, headers));
		assertEquals("PUT " + body + " " + headers.get("kha-udid"), got.getString("method") + " " + got.getJSONObject("json") + " " + got.getJSONObject("headers").getString("kha-udid"));
		assertEquals("DELETE", new JSONObject(KHHttpHandler.delete(echo + "items/7")).getString("method"));
		assertEquals("POST", new JSONObject(KHHttpHandler.sendJsonToUrl(echo + "items", body)).getString("method"));
		// A non-2xx answer still comes back as its body.
		assertEquals("Not found", KHHttpHandler.getJson("http://127.0.0.1:" + server.http().getAddress().getPort() + "/nothing"));
	}

	@Test
	public void jsonBodiesGoOutAsUtf8Json() throws Exception {
		JSONObject body = new JSONObject().put("name", "Zo\u00eb \u6771\u4eac");
		// typeAndJson appends content-encoding directly after the type, so want allows no
		// Content-Encoding value at all.
		String want = "application/json; charset=UTF-8 " + body;
		// The name mixes Latin and CJK characters, so a charset other than UTF-8 on the wire would
		// not echo back equal.
		assertEquals(want, typeAndJson(KHHttpHandler.postJson(echo + "utf8", body)));
		assertEquals(want, typeAndJson(KHHttpHandler.putJson(echo + "utf8", body)));
		assertEquals(want, typeAndJson(KHHttpHandler.sendJsonToUrl(echo + "utf8", body)));
		List<String> got = Collections.synchronizedList(new ArrayList<String>());
		// Queue callbacks run off the test thread, so results go into a synchronized list; a parse
		// failure is recorded as text so the final comparison shows it.
		KHInternetRequestCallback typed = new KHInternetRequestCallback() {
			public void handleResponse(HttpResponse response) {
				try {
					got.add(typeAndJson(KHInternetRequestController.getStringFromHttpEntity(response.getEntity())));
				} catch (Exception e) {
					got.add(e.toString());
				}
			}
			public void handleError(String error) {
				got.add(error);
			}
		};
		KHInternetRequestController queue = KHInternetRequestController.getInstance();
		// The queue is checked with two payload forms, JSON text as a string and a JSONObject, and
		// both must arrive with the same type and body.
		queue.addRequest(new KHRequestBuilder(echo + "utf8/post", typed, RequestProtocol.POST).buildStringRequestWithPayload(body.toString()));
		queue.addRequest(new KHRequestBuilder(echo + "utf8/put", typed, RequestProtocol.PUT).buildJsonRequestWithPayload(body));
		Screens.waitUntil(() -> got.size() == 2);
		assertEquals(Arrays.asList(want, want), got);
	}

	@Test
	public void failuresGiveNullAndBodilessAnswersGiveEmpty() throws Exception {
		// Nothing listens on port 1, so calls there fail; /nobody/ answers only after it is
		// registered below.
		String down = "http://127.0.0.1:1/", nobody = "http://127.0.0.1:" + server.http().getAddress().getPort() + "/nobody/";
		JSONObject body = new JSONObject().put("n", 1);
		// Every connection failure, and a null body even to a live URL, must yield null instead of
		// throwing.
		for (String got : new String[] {KHHttpHandler.postJson(down, body), KHHttpHandler.postJson(echo + "none", null), KHHttpHandler.putJson(down, body),
				KHHttpHandler.getJson(down), KHHttpHandler.delete(down), KHHttpHandler.sendJsonToUrl(down, body)}) {
			assertNull(got);
		}
		// A 204 with length -1 sends no body, and each verb must turn that into an empty string
		// rather than null.
		server.register("/nobody/", ex -> ex.sendResponseHeaders(204, -1));
		assertEquals(Arrays.asList("", "", "", ""), Arrays.asList(KHHttpHandler.postJson(nobody, body), KHHttpHandler.putJson(nobody, body),
				KHHttpHandler.getJson(nobody), KHHttpHandler.delete(nobody)));
	}

	@Test
	public void jsonContainerKeepsSlashNInMultiLineDataAndDropsAnOldParse() throws Exception {
		// The reply spans several lines, and its URL contains "/n" inside "/news".
		server.register("/lines/", ex -> DirectoryServer.send(ex, 200, "application/json", "{\n\"link\": \"http://x.example/news\"\n}".getBytes(StandardCharsets.UTF_8)));
		KHJSONContainer lines = new KHJSONContainer("http://127.0.0.1:" + server.http().getAddress().getPort() + "/lines/");
		// The link must come back whole, so fetched multi-line data is parsed without removing
		// "/n" sequences.
		assertEquals("http://x.example/news", lines.jsonObject().getString("link"));
		// setRawData replaces the object parse held before, so the same container now reads as an
		// array only.
		lines.setRawData("[1]");
		assertTrue(lines.isArray());
		assertFalse(lines.isObject());
	}

	@Test
	public void jsonContainerFetchesOnFirstReadAndRefetches() throws Exception {
		String rest = server.baseUrl() + "/YOUR_API_KEY/01-01-20001200/";
		KHJSONContainer version = new KHJSONContainer(rest + "GetVersion");
		// The first is-query triggers the fetch.
		assertTrue(version.isObject());
		assertFalse(version.isArray());
		// The server's version is changed here and restored in finally, so other tests see the
		// original.
		String was = server.androidVersion();
		try {
			server.setAndroidVersion("9.9");
			// The kept parse still shows the old value until refetch() fetches again.
			assertEquals(was, version.jsonObject().getString("AndroidVer"));
			version.refetch();
			assertEquals("9.9", version.jsonObject().getString("AndroidVer"));
		} finally {
			server.setAndroidVersion(was);
		}
		KHJSONContainer states = new KHJSONContainer(rest + "GetAllStates");
		assertEquals(7, states.jsonArray().length());
		assertFalse(states.isObject());

		// An unknown call gives no raw data, and such a container is neither object nor array.
		KHJSONContainer missing = new KHJSONContainer(rest + "NoSuchCall");
		assertFalse(missing.hasRawData());
		assertFalse(missing.isObject() || missing.isArray());
		KHJSONContainer text = new KHJSONContainer();
		// With data set directly, each literal "/n" is removed before parsing, turning this into
		// {"a":[1,2]}.
		text.setRawData("{\"a\":/n[1,/n2]}");
		assertEquals(2, text.jsonObject().getJSONArray("a").length());
		// The arguments are the target, its replacement and the source string.
		assertEquals("abc", KHJSONContainer.ReplaceStringByStringInString("/n", "", "/na/nb/nc"));
	}

	@Test
	public void queueSendsEveryKindOfRequestAndReportsOutcomes() throws Exception {
		List<String> got = Collections.synchronizedList(new ArrayList<String>());
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("kh-test", "yes");
		KHInternetRequestController queue = KHInternetRequestController.getInstance();
		// Only this request carries the kh-test header, so record() adds "yes" only to its line.
		queue.addRequest(new KHRequestBuilder(echo + "string", record(got), RequestProtocol.POST).setHeaders(headers).buildStringRequestWithPayload("{\"n\":1}"));
		queue.addRequest(new KHRequestBuilder(echo + "json", record(got), RequestProtocol.PUT).buildJsonRequestWithPayload(new JSONObject().put("n", 2)));
		queue.addRequest(new KHRequestBuilder(echo + "bitmap", record(got), RequestProtocol.POST)
				.buildBinaryRequestWithBitmapPayload(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG, 100));
		queue.addRequest(new KHRequestBuilder(echo + "empty", record(got), RequestProtocol.DELETE).buildJsonRequest());
		// The wrong key gets a 403 whose body is not an echo, so its line keeps only status and
		// outcome.
		queue.addRequest(new KHRequestBuilder(server.baseUrl() + "/WRONG_KEY/01-01-20001200/GetVersion", record(got), RequestProtocol.GET).buildJsonRequest());
		// The unreachable host ends in handleError, which is recorded with the "error " prefix.
		queue.addRequest(new KHRequestBuilder("http://127.0.0.1:1/", record(got), RequestProtocol.GET).buildJsonRequest());
		// Outcomes may arrive in any order, so the checks below use contains and anyMatch.
		Screens.waitUntil(() -> got.size() == 6);

		assertTrue(got.contains("200 ok POST /echo/string yes {\"n\":1}"));
		assertTrue(got.contains("200 ok PUT /echo/json {\"n\":2}"));
		// The bitmap body is not JSON, so the echo reports its length, which must be nonzero.
		assertTrue(got.stream().anyMatch(s -> s.startsWith("200 ok POST /echo/bitmap ") && !s.endsWith(" 0")));
		assertTrue(got.contains("200 ok DELETE /echo/empty 0"));
		assertTrue(got.contains("403 failed"));
		assertTrue(got.stream().anyMatch(s -> s.startsWith("error ")));
	}

	@Test
	public void queueRunsByPriorityThenArrivalAndRefusesDuplicates() throws Exception {
		List<String> order = Collections.synchronizedList(new ArrayList<String>());
		CountDownLatch running = new CountDownLatch(1), release = new CountDownLatch(1);
		KHInternetRequestController queue = KHInternetRequestController.getInstance();
		// This gate holds the queue's worker in executeRequest until release, so the four requests
		// added next all wait in the queue together.
		queue.addRequest(new KHInternetRequest() {
			public long getCreationTime() { return 0; }
			public RequestPriority getPriority() { return RequestPriority.HIGH; }
			public boolean canDuplicate() { return false; }
			public void executeRequest() {
				running.countDown();
				try { release.await(); } catch (InterruptedException e) { }
			}
			public void processResults() { }
			public String getDescription() { return "gate"; }
		});
		running.await();
		String[][] requests = {{"low", "LOW"}, {"n1", "NORMAL"}, {"high", "HIGH"}, {"n2", "NORMAL"}};
		for (String[] r : requests) {
			assertTrue(queue.addRequest(builder(r[0], order).setPriority(RequestPriority.valueOf(r[1])).buildJsonRequest()));
			// The short sleep gives each request a distinct, later creation time, which orders
			// requests of equal priority.
			Thread.sleep(5);
		}
		// A second n1 is refused while the first waits, because duplicates are not allowed by
		// default; setCanBeDuplicated(true) lets it in behind the other NORMAL requests.
		assertFalse(queue.addRequest(builder("n1", order).buildJsonRequest()));
		assertTrue(queue.addRequest(builder("n1", order).setCanBeDuplicated(true).buildJsonRequest()));
		release.countDown();
		Screens.waitUntil(() -> order.size() == 5);
		// HIGH runs first, then the NORMAL requests by arrival (n1, n2, duplicate n1), then LOW;
		// this order holds only if the worker takes one request at a time.
		assertEquals(Arrays.asList("/echo/high", "/echo/n1", "/echo/n2", "/echo/n1", "/echo/low"), order);
	}

	/**
	 * Each request built here is a GET whose callback records the echoed path, or the error text,
	 * into order.
	 */
	private KHRequestBuilder builder(String path, List<String> order) throws Exception {
		return new KHRequestBuilder(echo + path, new KHInternetRequestCallback() {
			public void handleResponse(HttpResponse response) {
				try {
					order.add(new JSONObject(KHInternetRequestController.getStringFromHttpEntity(response.getEntity())).getString("path"));
				} catch (Exception e) {
					order.add(e.toString());
				}
			}
			public void handleError(String error) {
				order.add(error);
			}
		}, RequestProtocol.GET);
	}

	/** The echoed Content-Type and Content-Encoding headers, then the echoed JSON body. */
	private static String typeAndJson(String echoed) throws Exception {
		JSONObject got = new JSONObject(echoed), headers = got.getJSONObject("headers");
		// opt gives null when there is no "json" key, and null concatenates as "null".
		return headers.optString("content-type") + headers.optString("content-encoding") + " " + got.opt("json");
	}

	/** Records "status ok|failed METHOD PATH [kh-test] json-or-length", or "error ...". */
	private static KHInternetRequestCallback record(List<String> got) {
		return new KHInternetRequestCallback() {
			public void handleResponse(HttpResponse response) {
				// The status code comes first, followed by ok or failed as
				// isServerResponseSuccessful decides for the whole response.
				String line = response.getStatusLine().getStatusCode() + (KHInternetUtilities.isServerResponseSuccessful(response) ? " ok" : " failed");
				try {
					// A body that is not echo JSON throws here, and the empty catch keeps just the
					// status part of the line.
					JSONObject echo = new JSONObject(KHInternetRequestController.getStringFromHttpEntity(response.getEntity()));
					line += " " + echo.getString("method") + " " + echo.getString("path")
							+ (echo.getJSONObject("headers").has("kh-test") ? " " + echo.getJSONObject("headers").getString("kh-test") : "")
							+ " " + (echo.has("json") ? echo.get("json") : echo.get("length"));
				} catch (Exception notEcho) {
				}
				got.add(line);
			}
			public void handleError(String error) {
				got.add("error " + error);
			}
		};
	}
}
