// Stand-in for the toolbox's outside services (echo, reachability file, mail relay, Link4-style upload, video feed, Twitter-style timelines and hashtag search) on the DirectoryServer, from the data file's toolbox sections.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes: /echo/... (any verb, answers what it got), /reach/{file}, /relay (PUT keeps a message,
 * GET ?mailto= lists the kept ones), /link4/create.json (POST upload) and /link4/files/{id}/{name},
 * /videos/{channel}.json, /status/user_timeline/{screen_name}.json and
 * /1/statuses/user_timeline.json?user_id= (Twitter hosts, reached through the JVM's HTTP proxy
 * setting), /hashtag/{tag}.json.
 */
final class ToolboxRoutes {
    /** Twitter dates: timelines as "Fri Apr 27 14:45:51 +0000 2012", hashtag results as "Fri, 27 Apr 2012 14:45:51 +0000". */
    private static final String TIMELINE_DATE = "EEE MMM dd HH:mm:ss Z yyyy", HASHTAG_DATE = "EEE, dd MMM yyyy HH:mm:ss Z";

    private record Upload(String name, String type, byte[] bytes) {
    }

    private final JSONObject data;
    private final List<JSONObject> relayed = new CopyOnWriteArrayList<>();
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();

    private ToolboxRoutes(JSONObject data) {
        this.data = data;
    }

    static void addTo(DirectoryServer server) {
        ToolboxRoutes t = new ToolboxRoutes(server.data());
        server.register("/echo/", t::echo);
        server.register("/reach/", t::reach);
        server.register("/relay", t::relay);
        server.register("/link4/", t::link4);
        server.register("/videos/", t::videos);
        server.register("/status/user_timeline/", ex -> t.timeline(ex, t.user("screen_name", file(ex, "/status/user_timeline/", ".json")), false));
        // Only the exact value "true" trims the user here, while Twitter's timeline also treats
        // "t" and "1" as true.
        server.register("/1/statuses/user_timeline.json", ex -> t.timeline(ex, t.user("id", query(ex).get("user_id")), "true".equals(query(ex).get("trim_user"))));
        server.register("/hashtag/", t::hashtag);
    }

    /** Method, path, query, headers (lower-case names, values joined), body length and, for a JSON body, the body. */
    private void echo(HttpExchange ex) throws Exception {
        JSONObject headers = new JSONObject();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(Locale.ROOT), String.join(", ", h.getValue()));
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = DirectoryServer.decode(body);
        JSONObject out = new JSONObject().put("method", ex.getRequestMethod()).put("path", ex.getRequestURI().getPath())
            .put("query", new JSONObject(query(ex))).put("headers", headers).put("length", body.length);
        if (text.startsWith("{")) {
            out.put("json", new JSONObject(text));
        }
        DirectoryServer.json(ex, 200, out);
    }

    private void reach(HttpExchange ex) throws Exception {
        String text = data.getJSONObject("reachability").optString(file(ex, "/reach/", ""), null);
        if (text == null) {
            DirectoryServer.notFound(ex);
        } else {
            DirectoryServer.send(ex, 200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The relay's API key header must match; a PUT of {mailto, subject, values} is kept and answered with its id. */
    private void relay(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        if (!data.getJSONObject("relay").getString("apiKey").equals(ex.getRequestHeaders().getFirst("kh-relay-apikey"))) {
            DirectoryServer.json(ex, 403, error("Unknown relay API key."));
        } else if (method.equals("GET")) {
            JSONArray out = new JSONArray();
            for (JSONObject m : relayed) {
                if (m.getString("mailto").equals(query(ex).get("mailto"))) {
                    out.put(m);
                }
            }
            DirectoryServer.json(ex, 200, out);
        } else if (method.equals("PUT")) {
            JSONObject m;
            try {
                m = new JSONObject(DirectoryServer.decode(ex.getRequestBody().readAllBytes()));
            } catch (JSONException e) {
                DirectoryServer.json(ex, 400, error("The message could not be read."));
                return;
            }
            if (!m.optString("mailto").contains("@") || m.optString("subject").isEmpty() || m.optJSONObject("values") == null) {
                DirectoryServer.json(ex, 400, error("A message needs mailto, subject and values."));
                return;
            }
            synchronized (relayed) {
                relayed.add(m.put("id", relayed.size() + 1));
            }
            DirectoryServer.json(ex, 200, m);
        } else {
            DirectoryServer.json(ex, 405, error(method + " is not supported here."));
        }
    }

    /** A known API key, a file name and a PNG or JPEG body are stored; anything else answers "undefined". */
    private void link4(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/link4/create.json") && ex.getRequestMethod().equals("POST")) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String key = ex.getRequestHeaders().getFirst("kh-link4-apiKey"), name = ex.getRequestHeaders().getFirst("kh-link4-filename");
            String type = body.length > 3 && body[0] == (byte) 0x89 && body[1] == 'P' ? "image/png"
                : body.length > 3 && body[0] == (byte) 0xFF && body[1] == (byte) 0xD8 ? "image/jpeg" : null;
            JSONArray keys = data.getJSONObject("link4").getJSONArray("apiKeys");
            boolean known = false;
            for (int i = 0; i < keys.length(); i++) {
                known |= keys.getString(i).equals(key);
            }
            if (!known) {
                DirectoryServer.send(ex, 401, "text/plain", "undefined".getBytes(StandardCharsets.UTF_8));
            } else if (name == null || !name.matches("[\\w.-]+") || type == null) {
                DirectoryServer.send(ex, 400, "text/plain", "undefined".getBytes(StandardCharsets.UTF_8));
            } else {
                int id;
                synchronized (uploads) {
                    uploads.add(new Upload(name, type, body));
                    id = uploads.size();
                }
                // The stand-in serves no TLS, so its secure link is the plain one.
                String src = "http://" + ex.getRequestHeaders().getFirst("Host") + "/link4/files/" + id + "/" + name;
                DirectoryServer.json(ex, 200, new JSONObject().put("type", type).put("id", id).put("src", src).put("srcSecure", src));
            }
        } else if (path.matches("/link4/files/\\d+/.+")) {
            String[] s = path.split("/");
            int id = Integer.parseInt(s[3]);
            Upload u = id >= 1 && id <= uploads.size() ? uploads.get(id - 1) : null;
            if (u == null || !u.name().equals(s[4])) {
                DirectoryServer.notFound(ex);
            } else {
                DirectoryServer.send(ex, 200, u.type(), u.bytes());
            }
        } else {
            DirectoryServer.notFound(ex);
        }
    }

    /** The channel's videos, newest upload first, as {"data":{"items":[{"video":{...}}]}}. */
    private void videos(HttpExchange ex) throws Exception {
        JSONObject feed = data.getJSONObject("videoFeed");
        String channel = file(ex, "/videos/", ".json");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject v : items(feed, "videos")) {
            if (v.getString("channel").equals(channel)) {
                list.add(v);
            }
        }
        if (list.isEmpty()) {
            DirectoryServer.json(ex, 404, error("No channel " + channel + "."));
            return;
        }
        list.sort((a, b) -> b.optString("uploaded").compareTo(a.optString("uploaded")));
        JSONArray items = new JSONArray();
        for (JSONObject v : list) {
            String id = v.getString("id");
            JSONObject video = new JSONObject().put("id", id).put("title", v.getString("title"))
                .put("description", v.getString("description")).put("viewCount", v.getInt("viewCount")).put("duration", v.getInt("duration"))
                .put("player", new JSONObject().put("default", link(feed, "player", id)).put("mobile", link(feed, "mobilePlayer", id)))
                .put("thumbnail", new JSONObject().put("hqDefault", link(feed, "thumbnail", id).replace("{size}", "hq"))
                    .put("sqDefault", link(feed, "thumbnail", id).replace("{size}", "sq")));
            items.put(new JSONObject().put("video", video));
        }
        DirectoryServer.json(ex, 200, new JSONObject().put("data", new JSONObject().put("items", items)));
    }

    /** The user's statuses with an id above since_id, newest first; trim_user leaves only the user's id. */
    private void timeline(HttpExchange ex, JSONObject user, boolean trim) throws Exception {
        String since = query(ex).get("since_id");
        if (user == null) {
            DirectoryServer.json(ex, 404, error("No such user."));
        } else if (since != null && !since.matches("\\d+")) {
            DirectoryServer.json(ex, 400, error("since_id must be a number."));
        } else {
            // Every matching status is returned, and count and max_id are ignored, whereas
            // Twitter's timeline pages its results and answers 20 statuses when no count is given.
            JSONArray out = new JSONArray();
            for (JSONObject s : statuses()) {
                if (s.getLong("user_id") == user.getLong("id") && s.getLong("id") > (since == null ? 0 : Long.parseLong(since))) {
                    JSONObject u = trim ? new JSONObject().put("id", user.getLong("id")) : new JSONObject().put("id", user.getLong("id"))
                        .put("name", user.getString("name")).put("screen_name", user.getString("screen_name"))
                        .put("profile_image_url", user.getString("profile_image_url"));
                    out.put(new JSONObject().put("id", s.getLong("id")).put("text", s.getString("text")).put("source", s.getString("source"))
                        .put("created_at", date(s, TIMELINE_DATE)).put("user", u));
                }
            }
            DirectoryServer.json(ex, 200, out);
        }
    }

    /** Statuses whose text holds #tag (any case), newest first, as flat items. */
    private void hashtag(HttpExchange ex) throws Exception {
        String tag = "#" + file(ex, "/hashtag/", ".json");
        JSONArray out = new JSONArray();
        for (JSONObject s : statuses()) {
            if (Pattern.compile(Pattern.quote(tag) + "\\b", Pattern.CASE_INSENSITIVE).matcher(s.getString("text")).find()) {
                JSONObject user = user("id", s.getString("user_id"));
                out.put(new JSONObject().put("id_str", s.getString("id")).put("text", s.getString("text")).put("source", s.getString("source"))
                    .put("created_at", date(s, HASHTAG_DATE)).put("from_user", user.getString("screen_name"))
                    .put("from_user_name", user.getString("name")).put("profile_image_url", user.getString("profile_image_url")));
            }
        }
        DirectoryServer.json(ex, 200, out);
    }

    // ---- helpers ----

    /** All statuses, newest (highest id) first. */
    private List<JSONObject> statuses() throws JSONException {
        List<JSONObject> list = items(data.getJSONObject("twitter"), "statuses");
        list.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        return list;
    }

    private JSONObject user(String key, String value) throws JSONException {
        for (JSONObject u : items(data.getJSONObject("twitter"), "users")) {
            if (u.getString(key).equalsIgnoreCase(String.valueOf(value))) {
                return u;
            }
        }
        return null;
    }

    /** The status's "created" ("yyyy-MM-dd HH:mm:ss", UTC) in the given pattern. */
    private static String date(JSONObject status, String pattern) throws Exception {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US), out = new SimpleDateFormat(pattern, Locale.US);
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        out.setTimeZone(TimeZone.getTimeZone("UTC"));
        return out.format(in.parse(status.getString("created")));
    }

    private static String link(JSONObject feed, String key, String id) throws JSONException {
        return feed.getJSONObject("links").getString(key).replace("{id}", id);
    }

    private static List<JSONObject> items(JSONObject parent, String key) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = parent.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    /** The path after prefix, without suffix (null if it does not end so). */
    private static String file(HttpExchange ex, String prefix, String suffix) {
        String rest = ex.getRequestURI().getPath().substring(prefix.length());
        return rest.endsWith(suffix) ? rest.substring(0, rest.length() - suffix.length()) : null;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static JSONObject error(String text) throws JSONException {
        return new JSONObject().put("error", text);
    }
}
