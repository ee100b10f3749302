// Stand-in for the recycler directory REST server (ServerInfo's routes), serving stubs/directory-data.json; used by the README's run and the tests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes under /rest/{apiKey}/..., map pins under /pins/{name}.png, anything else 404. Other
 * classes may add contexts to the same server through {@link #register} and read their own
 * sections of the data file through {@link #data()}.
 */
public class DirectoryServer {
    public static final String SERVER_PROPERTY = "braleria.server";
    public static final String DATA_PROPERTY = "braleria.data";
    public static final String DEFAULT_DATA = "stubs/directory-data.json";
    /** The app's SettingsManager.MAP_PIN_LIMIT. */
    public static final int NEARBY_LIMIT = 100;

    private static final String[] RECYCLER_KEYS = {"BID", "BusinessName", "Address1", "Address2",
        "City", "State", "ZipCode", "Phone", "Fax", "Email", "Latitude", "Longitude", "WebURL",
        "HoursOfOperation", "AboutUs", "Status", "isRemoved", "Country", "Premium"};
    private static final String[][] METAL_FLAGS = {{"metalSteelIron", "steel/iron"},
        {"metalCopperPipe", "copper pipe"}, {"metalInsulatedWire", "insulated wire"},
        {"metalAluminum", "aluminum"}, {"metalOther", "other"}};

    /** A handler that may throw anything; register() turns failures into a 500 answer. */
    public interface Route {
        void handle(HttpExchange ex) throws Exception;
    }

    private static DirectoryServer running;

    private final HttpServer http;
    private final ExecutorService pool;
    private final JSONObject data;
    private final List<JSONObject> containerRequests = new CopyOnWriteArrayList<>();
    private volatile String androidVersion;

    private DirectoryServer(int port, JSONObject data) throws IOException {
        this.data = data;
        this.androidVersion = data.optString("androidVersion", "");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "directory-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        register("/", ex -> notFound(ex));
        register("/rest/", this::handleRest);
        register("/pins/", this::handlePin);
        ToolboxRoutes.addTo(this);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the data file (property braleria.data, else stubs/directory-data.json). */
    public static DirectoryServer start(int port) throws IOException {
        String path = System.getProperty(DATA_PROPERTY, DEFAULT_DATA);
        try {
            return new DirectoryServer(port, new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("bad data file " + path, e);
        }
    }

    /**
     * Starts one server for this class loader (each Robolectric sandbox loads the app and this
     * class anew) and points the app at it through the braleria.server property, which the
     * sandbox's ServerInfo reads when it is first used. Returns the server's base URL.
     */
    public static synchronized String startForApp() {
        if (running == null) {
            try {
                running = start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty(SERVER_PROPERTY, running.baseUrl());
        }
        return running.baseUrl();
    }

    /** The server startForApp started, or null. */
    public static synchronized DirectoryServer running() {
        return running;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/rest";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        synchronized (DirectoryServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    public HttpServer http() {
        return http;
    }

    /** Adds a context on this server (a lambda, or someHttpHandler::handle); a thrown exception answers 500. */
    public void register(String path, Route handler) {
        http.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
    }

    /** The parsed data file (read only, shared). */
    public JSONObject data() {
        return data;
    }

    /** The container requests accepted by postContainersForm, as the app posted them, oldest first. */
    public List<JSONObject> containerRequests() {
        return Collections.unmodifiableList(containerRequests);
    }

    public void setAndroidVersion(String version) {
        androidVersion = version;
    }

    public String androidVersion() {
        return androidVersion;
    }

    public static void main(String[] args) throws IOException {
        DirectoryServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    // ---- REST ----

    private void handleRest(HttpExchange ex) throws Exception {
        String[] s = ex.getRequestURI().getPath().substring("/rest/".length()).split("/");
        String method = ex.getRequestMethod();
        if (!s[0].equals(data.getString("apiKey"))) {
            json(ex, 403, message("Access denied", "Unknown API key."));
        } else if (method.equals("POST") && s.length == 2 && s[1].equals("postContainersForm")) {
            postContainers(ex);
        } else if (!method.equals("GET")) {
            json(ex, 405, message("Not allowed", method + " is not supported here."));
        } else if (s.length == 3 && s[2].equals("GetStartUpData")) {
            Date since = parseDate(s[1], "MM-dd-yyyyHHmm");
            if (since == null) {
                json(ex, 400, message("Bad date", "Expected MM-dd-yyyyHHmm, got " + s[1] + "."));
            } else {
                json(ex, 200, startUpData(since));
            }
        } else if (s.length == 3 && s[2].equals("GetVersion")) {
            json(ex, 200, new JSONObject().put("AndroidVer", androidVersion));
        } else if (s.length == 4 && s[1].equals("GetListByGPS")) {
            double lat, lng;
            try {
                lat = Double.parseDouble(s[2]);
                lng = Double.parseDouble(s[3]);
            } catch (NumberFormatException e) {
                json(ex, 400, message("Bad position", "Latitude and longitude must be numbers."));
                return;
            }
            json(ex, 200, nearby(lat, lng, host(ex)));
        } else if (s.length == 4 && s[2].equals("GetRecyclerDataByBID")) {
            json(ex, 200, recyclerData(recycler(s[3]), host(ex)));
        } else if (s.length == 3 && s[2].equals("GetAllStates")) {
            json(ex, 200, allStates());
        } else {
            notFound(ex);
        }
    }

    /** Groups and texts whose 'changed' time is strictly after since; empty groups are left out. */
    private JSONArray startUpData(Date since) throws JSONException {
        JSONArray out = new JSONArray();
        addGroup(out, "DefaultMetals", data.getJSONArray("defaultMetals"), since);
        addGroup(out, "DefaultContainers", data.getJSONArray("defaultContainers"), since);
        // The app keeps the three texts as one row and replaces it whole, so they go out together.
        JSONObject info = data.getJSONObject("info");
        if (changedAfter(info, since)) {
            for (String key : new String[] {"MarketingSplash", "AboutInfo", "JoinInfo"}) {
                out.put(new JSONObject().put(key, info.getString(key)));
            }
        }
        return out;
    }

    private static void addGroup(JSONArray out, String name, JSONArray items, Date since) throws JSONException {
        JSONArray changed = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (changedAfter(item, since)) {
                changed.put(merge(null, item));
            }
        }
        if (changed.length() > 0) {
            out.put(new JSONObject().put("Name", name).put("myObject", changed.toString()));
        }
    }

    private static boolean changedAfter(JSONObject item, Date since) throws JSONException {
        Date changed = parseDate(item.getString("changed"), "yyyy-MM-dd HH:mm");
        return changed == null || changed.after(since);
    }

    /** Nearest first, at most NEARBY_LIMIT. */
    private JSONArray nearby(double lat, double lng, String host) throws JSONException {
        List<JSONObject> list = recyclers();
        Map<JSONObject, Double> km = new HashMap<>();
        for (JSONObject r : list) {
            km.put(r, distanceKm(lat, lng, r.getDouble("Latitude"), r.getDouble("Longitude")));
        }
        list.sort((a, b) -> Double.compare(km.get(a), km.get(b)));
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.size() && i < NEARBY_LIMIT; i++) {
            out.put(recyclerJson(list.get(i), host));
        }
        return out;
    }

    /** Great-circle distance in km (haversine, mean earth radius). */
    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Unknown recycler: the three lists empty and no "recycler" key. */
    private JSONObject recyclerData(JSONObject r, String host) throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray profile = new JSONArray(), metals = new JSONArray(), containers = new JSONArray();
        if (r != null) {
            out.put("recycler", recyclerJson(r, host));
            JSONArray names = r.getJSONArray("Profile");
            for (int i = 0; i < names.length(); i++) {
                profile.put(new JSONObject().put("ProfileName", names.getString(i)));
            }
            for (JSONObject m : items(r, "Metals")) {
                JSONObject metal = merge(byId("defaultMetals", "MetalID", m.getInt("MetalID")), m);
                metals.put(metal.put("BID", r.getInt("BID")).put("isRemoved", m.optBoolean("isRemoved", false)));
            }
            for (JSONObject c : items(r, "Containers")) {
                JSONObject container = merge(byId("defaultContainers", "ContainerID", c.getInt("ContainerID")), c);
                containers.put(container.put("BID", r.getInt("BID")).put("isRemoved", c.optBoolean("isRemoved", false)));
            }
        }
        return out.put("Profile", profile).put("Metals", metals).put("Containers", containers);
    }

    private JSONArray allStates() throws JSONException {
        JSONObject states = data.getJSONObject("states");
        JSONArray out = new JSONArray();
        for (JSONObject r : recyclers()) {
            out.put(new JSONObject().put("ID", r.getInt("BID")).put("nm", r.getString("BusinessName"))
                .put("st", states.optString(r.getString("State"), r.getString("State")))
                .put("co", r.getString("Country")).put("pm", r.getBoolean("Premium")));
        }
        return out;
    }

    private void postContainers(HttpExchange ex) throws Exception {
        JSONObject req;
        try {
            req = new JSONObject(decode(ex.getRequestBody().readAllBytes()));
        } catch (JSONException e) {
            json(ex, 400, message("Request not sent", "The request could not be read."));
            return;
        }
        JSONObject r = recycler(req.opt("recyclerID") == null ? "" : String.valueOf(req.opt("recyclerID")));
        if (r == null) {
            json(ex, 404, message("Unknown recycler", "No recycler with id " + req.opt("recyclerID") + " is listed in the directory."));
            return;
        }
        String name = r.getString("BusinessName");
        String contact = req.optString("name").trim(), phone = req.optString("phone").trim(), email = req.optString("email").trim();
        if (contact.isEmpty() || phone.isEmpty() || email.isEmpty()) {
            json(ex, 400, message("Missing details", "Please give your name, phone number and email."));
            return;
        }
        JSONArray wanted = req.optJSONArray("containers");
        if (wanted == null || wanted.length() == 0) {
            json(ex, 400, message("No containers", "The request names no containers."));
            return;
        }
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < wanted.length(); i++) {
            JSONObject w = wanted.optJSONObject(i);
            Object id = w == null ? null : w.opt("containerID");
            Object qty = w == null ? null : w.opt("quantity");
            JSONObject offered = null;
            for (JSONObject c : items(r, "Containers")) {
                if (id instanceof Number && c.getInt("ContainerID") == ((Number) id).doubleValue() && !c.optBoolean("isRemoved", false)) {
                    offered = c;
                }
            }
            if (offered == null) {
                json(ex, 400, message("Unknown container", name + " does not offer container " + id + "."));
                return;
            }
            if (!(qty instanceof Number) || ((Number) qty).doubleValue() < 1 || ((Number) qty).doubleValue() % 1 != 0) {
                json(ex, 400, message("Invalid quantity", "The quantity for container " + id + " must be a whole number of at least 1, not " + qty + "."));
                return;
            }
            JSONObject container = merge(byId("defaultContainers", "ContainerID", offered.getInt("ContainerID")), offered);
            parts.add(((Number) qty).longValue() + " x " + container.getString("ContainerName"));
        }
        List<String> metals = new ArrayList<>();
        for (String[] flag : METAL_FLAGS) {
            if (req.optInt(flag[0], 0) == 1) {
                metals.add(flag[1]);
            }
        }
        containerRequests.add(req);
        json(ex, 200, message("Request received", name + " received your request for " + String.join(", ", parts)
            + " (metals: " + (metals.isEmpty() ? "none given" : String.join(", ", metals)) + "). They will contact you at "
            + phone + " or " + email + "."));
    }

    // ---- map pins ----

    private void handlePin(HttpExchange ex) throws Exception {
        String file = ex.getRequestURI().getPath().substring("/pins/".length());
        JSONObject pin = file.endsWith(".png") ? data.getJSONObject("pins").optJSONObject(file.substring(0, file.length() - 4)) : null;
        if (pin == null) {
            notFound(ex);
        } else {
            send(ex, 200, "image/png", png(pin.getInt("width"), pin.getInt("height"),
                Integer.parseInt(pin.getString("color").substring(1), 16)));
        }
    }

    /** A solid-colour RGB PNG. */
    public static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < height; y++) {
                z.write(0);
                for (int x = 0; x < width; x++) {
                    z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(t);
        out.write(body);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- helpers ----

    /** Listed recyclers (isRemoved false), in data order. */
    private List<JSONObject> recyclers() throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : items(data, "recyclers")) {
            if (!r.getBoolean("isRemoved")) {
                out.add(r);
            }
        }
        return out;
    }

    private JSONObject recycler(String bid) throws JSONException {
        for (JSONObject r : items(data, "recyclers")) {
            if (String.valueOf(r.getInt("BID")).equals(bid.trim())) {
                return r;
            }
        }
        return null;
    }

    private JSONObject byId(String list, String key, int id) throws JSONException {
        for (JSONObject o : items(data, list)) {
            if (o.getInt(key) == id) {
                return o;
            }
        }
        return null;
    }

    private static List<JSONObject> items(JSONObject parent, String key) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = parent.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    /** A copy of base overlaid with over, without the data-only "changed" key. */
    private static JSONObject merge(JSONObject base, JSONObject over) throws JSONException {
        JSONObject out = new JSONObject();
        for (JSONObject src : new JSONObject[] {base, over}) {
            if (src != null) {
                for (Iterator<String> it = src.keys(); it.hasNext();) {
                    String k = it.next();
                    if (!k.equals("changed")) {
                        out.put(k, src.get(k));
                    }
                }
            }
        }
        return out;
    }

    private static JSONObject recyclerJson(JSONObject r, String host) throws JSONException {
        JSONObject out = new JSONObject();
        for (String k : RECYCLER_KEYS) {
            out.put(k, r.get(k));
        }
        String pin = r.optString("MapPin", "");
        return out.put("MapPin", pin.isEmpty() ? "" : "http://" + host + "/pins/" + pin + ".png");
    }

    private String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1:" + http.getAddress().getPort();
    }

    /** Strict parse in the default time zone (the app formats its dates in the same JVM's zone); null if bad. */
    private static Date parseDate(String text, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(text, pos);
        return pos.getIndex() == text.length() ? d : null;
    }

    /** The app's StringEntity sends ISO-8859-1 bytes while labelling them UTF-8: take UTF-8 if valid, else Latin-1. */
    static String decode(byte[] body) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
        } catch (CharacterCodingException e) {
            return new String(body, StandardCharsets.ISO_8859_1);
        }
    }

    private static JSONObject message(String title, String text) throws JSONException {
        return new JSONObject().put("MessageTitle", title).put("Message", text);
    }

    static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
