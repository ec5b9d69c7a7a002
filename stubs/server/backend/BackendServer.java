/*
 * Stand-in for the app's backend (https://app.example/...), for the two upload targets and for
 * Google's geocoding service (maps.google.com / maps.googleapis.com): a small HTTP (:80) and HTTPS
 * (:443) server on 127.0.0.1 that computes every answer from the request and stubs/server/data.json.
 * The host names reach it through stubs/hosts (-Djdk.net.hosts.file); its certificate is made by
 * keytool during the build. Tests call start(), read what it recorded and set its switches; run on
 * its own: java -cp <classes>:<jackson jars> backend.BackendServer (ports: -Dbackend.http.port,
 * -Dbackend.https.port; files: -Dbackend.data, -Dbackend.keystore, -Dbackend.storepass).
 */
package backend;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendServer {

    /** One request as it arrived: query and form parameters together, files of a multipart body. */
    public static final class Hit {
        public final String method, path;
        public final Map<String, List<String>> params;
        /** Field name to file part; null unless the body was multipart/form-data. */
        public final Map<String, FilePart> files;

        Hit(String method, String path, Map<String, List<String>> params, Map<String, FilePart> files) {
            this.method = method; this.path = path; this.params = params; this.files = files;
        }

        public String get(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        public List<String> all(String name) {
            return params.getOrDefault(name, Collections.emptyList());
        }
    }

    public static final class FilePart {
        public final String filename;
        public final byte[] data;

        FilePart(String filename, byte[] data) { this.filename = filename; this.data = data; }
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final List<Hit> hits = new CopyOnWriteArrayList<>();
    private static final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private static ObjectNode data;
    private static boolean started;

    private BackendServer() {
    }

    public static void main(String[] args) {
        start();
        System.out.println("backend stand-in: http on " + port("backend.http.port", 80) + ", https on " + port("backend.https.port", 443));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the two listeners once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (started) return;
        try {
            data = load();
            InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port("backend.http.port", 80)), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, port("backend.https.port", 443)), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer s : List.of(http, https)) {
                s.createContext("/", BackendServer::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> daemon(r)));
            }
            // started from a daemon thread, the servers' own threads are daemons too: they keep no JVM alive
            Thread starter = daemon(() -> {
                http.start();
                https.start();
            });
            starter.start();
            starter.join();
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "backend-stand-in");
        t.setDaemon(true);
        return t;
    }

    /** Makes every request to the path (e.g. "/startapp.php", "/maps/api/geocode/json") answer this status; 0 clears it. */
    public static void fail(String path, int status) {
        if (status == 0) failures.remove(path);
        else failures.put(path, status);
    }

    /** Changes one value of the data, by JSON pointer: set("/splash/splash_timeout", "3"), set("/config/action_start", "news"). */
    public static synchronized void set(String pointer, Object value) {
        JsonPointer p = JsonPointer.compile(pointer);
        JsonNode parent = data.at(p.head());
        JsonNode v = JSON.valueToTree(value);
        if (parent instanceof ArrayNode) ((ArrayNode) parent).set(p.last().getMatchingIndex(), v);
        else ((ObjectNode) parent).set(p.last().getMatchingProperty(), v);
    }

    public static List<Hit> requests(String path) {
        return hits.stream().filter(h -> h.path.equals(path)).collect(Collectors.toList());
    }

    public static List<String> pushTokens() {
        return requests("/registerpush.php").stream().map(h -> h.get("token")).collect(Collectors.toList());
    }

    public static List<String> notifIds() {
        return requests("/notif.php").stream().map(h -> h.get("notif_id")).collect(Collectors.toList());
    }

    public static List<Hit> referrers() {
        return requests("/ref.php");
    }

    public static List<Hit> uploads() {
        return hits.stream().filter(h -> h.files != null).collect(Collectors.toList());
    }

    /** The loginFB form posts (fb_token, fb_token_exp, fb_token_capab...). */
    public static List<Hit> logins() {
        return requests("/login.php").stream().filter(h -> h.method.equals("POST")).collect(Collectors.toList());
    }

    // ---- plumbing

    private static int port(String key, int def) {
        return Integer.getInteger(key, def);
    }

    private static ObjectNode load() throws IOException {
        return (ObjectNode) JSON.readTree(new File(System.getProperty("backend.data", "stubs/server/data.json")));
    }

    private static synchronized ObjectNode data() {
        return data;
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = System.getProperty("backend.storepass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/stub-tls/server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, List<String>> params = new LinkedHashMap<>();
            form(query, params);
            Map<String, FilePart> files = null;
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher b = Pattern.compile("multipart/form-data;.*boundary=\"?([^\";]+)").matcher(type);
            if (b.find()) files = multipart(body, b.group(1), params);
            else form(new String(body, UTF_8), params);
            Hit h = new Hit(ex.getRequestMethod(), path, params, files);
            hits.add(h);
            Integer status = failures.get(path);
            if (status != null) {
                // Answers plain text even on the geocoding path, where Google reports errors as
                // JSON with a status field such as OVER_QUERY_LIMIT.
                send(ex, status, "text/plain", "stand-in failure".getBytes(UTF_8));
                return;
            }
            ObjectNode d = data();
            switch (path) {
                case "/startapp.php" -> json(ex, startapp(d, h));
                case "/getpois.php" -> json(ex, getpois(d, h));
                case "/news.php", "/events.php", "/offers.php", "/pois.php" -> json(ex, feed(d, path.substring(1, path.length() - 4), h));
                case "/search.php" -> json(ex, search(d, h));
                case "/maps/api/geocode/json" -> json(ex, geocode(d, h));
                case "/registerpush.php", "/notif.php", "/ref.php" -> json(ex, JSON.createObjectNode().put("status", "ok"));
                case "/poidetail.php" -> poiDetail(ex, d, h);
                case "/login.php" -> html(ex, login(h));
                case "/help.php" -> html(ex, page("Aiuto", h, "<p>Valle Lia: luoghi, eventi e notizie per famiglie.</p>",
                        "vallelia://open_link_x?url=" + enc("https://app.example/page.php?id=guide") + "&extbrowser=1", "Guida nel browser",
                        "vallelia://scan_code?scan_return_url=" + enc("https://app.example/scan.php") + "&scan_type=qr", "Leggi un codice QR",
                        "vallelia://open_video?url=" + enc("https://app.example/media/sila.mp4"), "Video",
                        "vallelia://save_image?url=" + enc("https://app.example/icons/logo.png"), "Salva il logo",
                        "vallelia://save_video?url=" + enc("https://app.example/media/sila.mp4"), "Salva il video",
                        "vallelia://news?cat=21", "Notizie dai musei",
                        "mailto:info@vallelia.example?subject=Valle%20Lia", "Scrivici",
                        "vallelia://closewin", "Chiudi"));
                case "/submitpoi.php" -> html(ex, page("Nuovo luogo", h, "<p>Posizione: " + esc(h.get("lat")) + ", " + esc(h.get("lon"))
                        + "</p><p>Indirizzo: " + esc(address(h.get("poi_address2"))) + "</p>", "vallelia://closewin", "Chiudi"));
                case "/splash.php" -> html(ex, page(d.path("region").path("name").asText(), h,
                        "<p><img src=\"https://app.example/icons/logo.png\" alt=\"logo\"></p><p>Luoghi ed eventi per famiglie</p>"));
                default -> {
                    if (path.startsWith("/icons/")) send(ex, 200, "image/png", icon(d, path.substring(7)));
                    else if (files != null) html(ex, upload(h));
                    else if (path.endsWith(".php")) html(ex, page(path.substring(1), h, "", "vallelia://closewin", "Chiudi"));
                    else send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static void json(HttpExchange ex, JsonNode n) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(n));
    }

    private static void html(HttpExchange ex, String s) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", s.getBytes(UTF_8));
    }

    private static void form(String s, Map<String, List<String>> into) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    private static Map<String, FilePart> multipart(byte[] body, String boundary, Map<String, List<String>> fields) {
        Map<String, FilePart> files = new LinkedHashMap<>();
        byte[] delim = ("--" + boundary).getBytes(ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int head = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(body, start, head - start, UTF_8);
            byte[] content = Arrays.copyOfRange(body, head + 4, next - 2);
            String name = attr(headers, "name"), filename = attr(headers, "filename");
            if (filename != null) files.put(name, new FilePart(filename, content));
            else if (name != null) fields.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(content, UTF_8));
            pos = next;
        }
        return files;
    }

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- dates: day offsets of the data, in the device's zone (d_tzone)

    private static ZoneId zone(Hit h) {
        try {
            return ZoneId.of(h.get("d_tzone"));
        } catch (Exception e) {
            return ZoneId.systemDefault();
        }
    }

    private static long at(ZoneId z, int day, double hour) {
        return LocalDate.now(z).plusDays(day).atStartOfDay(z).plusMinutes(Math.round(hour * 60)).toInstant().toEpochMilli();
    }

    /**
     * The app reads dates with SimpleDateFormat("s") in its default zone, i.e. as seconds of local
     * wall-clock time since 1970-01-01 00:00 local; so the instant goes out shifted by the zone offset.
     */
    private static String appDate(long ms, ZoneId z) {
        return "" + (ms / 1000 + z.getRules().getOffset(Instant.ofEpochMilli(ms)).getTotalSeconds());
    }

    private static String day(long ms, ZoneId z) {
        return DateTimeFormatter.ofPattern("dd/MM/yyyy").format(Instant.ofEpochMilli(ms).atZone(z));
    }

    /** [start, end] in ms of an item with from/to day offsets and optional hours [h1, h2]. */
    private static long[] span(JsonNode n, ZoneId z) {
        JsonNode hours = n.path("hours");
        return new long[]{at(z, n.get("from").asInt(), hours.path(0).asDouble(0)), at(z, n.get("to").asInt(), hours.path(1).asDouble(24))};
    }

    // ---- answers

    private static ObjectNode startapp(ObjectNode d, Hit h) {
        ZoneId z = zone(h);
        ObjectNode out = JSON.createObjectNode();
        for (String k : List.of("is_debug", "clean_icons", "categorie", "poi_features", "urls", "splash", "prefetch_urls", "prefetch_icons", "prefetch_icon_urls"))
            out.set(k, d.get(k));
        ObjectNode config = d.get("config").deepCopy();
        // a returning app (firtStrart=0) starts where it was, when that is inside the region
        double lat = num(h, "last_lat"), lon = num(h, "last_lon");
        if ("0".equals(h.get("firtStrart")) && inBounds(lat, lon, region(d))) {
            config.put("lat_start", lat).put("lon_start", lon).put("zoom_start", num(h, "last_zoom"));
        }
        for (JsonNode r : config.path("rangeEventi")) {
            if (r.has("start_day")) ((ObjectNode) r).put("start", appDate(at(z, r.get("start_day").asInt(), 0), z));
            if (r.has("end_day")) ((ObjectNode) r).put("end", appDate(at(z, r.get("end_day").asInt(), 0), z));
        }
        int bit = 0;
        for (JsonNode t : config.path("events_targets")) ((ObjectNode) t).put("mask", 1 << bit++);
        out.set("config", config);
        return out;
    }

    private static ObjectNode getpois(ObjectNode d, Hit h) {
        ZoneId z = zone(h);
        double[] b = bounds(h);
        int zoom = (int) num(h, "zoom"), top = 0;
        ArrayNode pois = JSON.createArrayNode();
        for (JsonNode p : d.get("pois")) {
            top = Math.max(top, p.get("pun_zoom").asInt());
            if (p.get("pun_zoom").asInt() <= zoom && (b == null || inBounds(p.get("pun_lat").asDouble(), p.get("pun_lon").asDouble(), b)))
                pois.add(poi(p, z));
        }
        ObjectNode out = covered(JSON.createObjectNode(), "", b == null ? region(d) : b);
        // logged in: with a Facebook id, or on the backend's own login (the switch set("/loggedin", true))
        out.put("zoom_max", zoom >= top ? 21 : zoom).put("timeout", d.path("poi_timeout").asInt())
                .put("zoom", zoom).put("lat", num(h, "lat")).put("lon", num(h, "lon"))
                .put("zoom_c", d.path("zoom_c").asInt()).put("alerts_number", alerts(d))
                .put("loggedin", h.get("loginfb") != null && !h.get("loginfb").isEmpty() || d.path("loggedin").asBoolean());
        out.set("pois", pois);
        // an ad for the area of the map centre, while the app reports none shown yet
        String shown = h.get("ad_show");
        if (shown == null || shown.equals("0")) {
            for (JsonNode ad : d.path("ads")) {
                double[] area = {ad.get("latmin").asDouble(), ad.get("latmax").asDouble(), ad.get("lonmin").asDouble(), ad.get("lonmax").asDouble()};
                if (inBounds(num(h, "lat"), num(h, "lon"), area)) {
                    out.set("advertising", ad);
                    break;
                }
            }
        }
        return out;
    }

    private static ObjectNode feed(ObjectNode d, String name, Hit h) {
        ZoneId z = zone(h);
        JsonNode feed = d.path("feeds").path(name);
        double[] b = bounds(h);
        long[] range = name.equals("events") ? range(d, h, z) : null;
        ArrayNode items = JSON.createArrayNode();
        for (JsonNode n : feed.path("items")) {
            if (!matches(d, n, h) || b != null && n.has("lat") && !inBounds(n.get("lat").asDouble(), n.get("lon").asDouble(), b)) continue;
            long[] s = n.has("from") ? span(n, z) : null;
            if (s == null || range == null || s[0] < range[1] && s[1] > range[0]) items.add(item(n, z));
        }
        ObjectNode out = covered(JSON.createObjectNode(), "n", b == null ? region(d) : b);
        out.put("nzoom", 21).put("ntimeout", d.path("news_timeout").asInt())
                .put("show_pois", feed.path("show_pois").asBoolean()).put("alerts_number", alerts(d));
        out.set("news", items);
        return out;
    }

    /** A list item as the app reads it: the data's fields, with news_date and news_dates for day offsets. */
    private static ObjectNode item(JsonNode n, ZoneId z) {
        ObjectNode item = n.deepCopy();
        if (n.has("from")) {
            long[] s = span(n, z);
            String first = day(s[0], z), last = day(s[1] - 1, z);
            item.put("news_date", appDate(s[0], z)).put("news_dates", first.equals(last) ? first : first + " - " + last);
        }
        return item;
    }

    /** The filters a vallelia://news?cat=..&tag=.. link passes on: cat (the item's category or its parent), tag. */
    private static boolean matches(ObjectNode d, JsonNode n, Hit h) {
        String cat = h.get("cat"), tag = h.get("tag");
        if (cat != null) {
            int c = n.path("news_cat_id").asInt(-1);
            if (!cat.equals("" + c) && !cat.equals("" + parent(d, c))) return false;
        }
        if (tag != null) {
            boolean found = false;
            for (JsonNode t : n.path("tags")) found |= t.asText().equals(tag);
            return found;
        }
        return true;
    }

    /** The event range the app sends: evp_start/evp_end (epoch seconds) or evp_id of a configured range. */
    private static long[] range(ObjectNode d, Hit h, ZoneId z) {
        if (h.get("evp_start") != null && h.get("evp_end") != null)
            return new long[]{(long) num(h, "evp_start") * 1000, (long) num(h, "evp_end") * 1000};
        for (JsonNode r : d.path("config").path("rangeEventi")) {
            if (!r.path("evp_id").asText().equals(h.get("evp_id"))) continue;
            long now = System.currentTimeMillis();
            return r.path("interval").asInt() > 0 ? new long[]{now, now + r.get("interval").asLong() * 3600_000}
                    : new long[]{at(z, r.path("start_day").asInt(), 0), at(z, r.path("end_day").asInt(), 0)};
        }
        return null;
    }

    /** Names starting with the query come first (pois, news); names holding it elsewhere go below (pois_down, news_down). */
    private static ObjectNode search(ObjectNode d, Hit h) {
        ZoneId z = zone(h);
        String q = String.valueOf(h.get("query")).trim().toLowerCase();
        ObjectNode out = JSON.createObjectNode();
        ArrayNode pois = out.putArray("pois"), poisDown = out.putArray("pois_down"), news = out.putArray("news"), newsDown = out.putArray("news_down");
        if (q.isEmpty()) return out;
        for (JsonNode p : d.get("pois")) {
            String name = p.get("pun_nome").asText().toLowerCase();
            if (name.contains(q)) (name.startsWith(q) ? pois : poisDown).add(poi(p, z));
        }
        for (JsonNode feed : d.path("feeds")) {
            for (JsonNode n : feed.path("items")) {
                String title = n.path("news_title").asText().toLowerCase();
                if (title.contains(q)) (title.startsWith(q) ? news : newsDown).add(item(n, z));
            }
        }
        return out;
    }

    /** Google's shape: by address (a place name in the query or the query in a name or address, within bounds=lat,lng|lat,lng) or latlng to the nearest place within 100 km. */
    private static ObjectNode geocode(ObjectNode d, Hit h) {
        // No key is asked for, while Google's Geocoding API refuses a request without a valid key
        // with REQUEST_DENIED; every answer comes only from the data's places list.
        ArrayNode results = JSON.createArrayNode();
        String address = h.get("address"), latlng = h.get("latlng");
        if (latlng != null) {
            String[] ll = latlng.split(",");
            // At most one result: the nearest place within 100 km, measured flat at 111 km per
            // degree, else ZERO_RESULTS; Google gives several results for most points, from street
            // address up to country.
            double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]), best = 100;
            JsonNode nearest = null;
            for (JsonNode p : d.path("places")) {
                double dy = (p.get("lat").asDouble() - lat) * 111.0, dx = (p.get("lon").asDouble() - lon) * 111.0 * Math.cos(Math.toRadians(lat));
                if (Math.hypot(dx, dy) < best) {
                    best = Math.hypot(dx, dy);
                    nearest = p;
                }
            }
            if (nearest != null) results.add(place(nearest));
        } else if (address != null && !address.trim().isEmpty()) {
            String a = address.trim().toLowerCase();
            double[] b = null;
            // The box filters strictly here, dropping places outside it, while Google only biases
            // results towards bounds.
            if (h.get("bounds") != null) {
                String[] v = h.get("bounds").split("[,|]");
                double la1 = Double.parseDouble(v[0]), lo1 = Double.parseDouble(v[1]), la2 = Double.parseDouble(v[2]), lo2 = Double.parseDouble(v[3]);
                b = new double[]{Math.min(la1, la2), Math.max(la1, la2), Math.min(lo1, lo2), Math.max(lo1, lo2)};
            }
            List<JsonNode> found = new ArrayList<>();
            for (JsonNode p : d.path("places")) {
                String name = p.get("name").asText().toLowerCase();
                // Plain substring matching on names and addresses, not the address parsing Google
                // does.
                if ((a.contains(name) || name.contains(a) || p.get("address").asText().toLowerCase().contains(a))
                        && (b == null || inBounds(p.get("lat").asDouble(), p.get("lon").asDouble(), b)))
                    found.add(p);
            }
            // the most specific place (the longest name) first
            found.sort((p, q) -> q.get("name").asText().length() - p.get("name").asText().length());
            found.forEach(p -> results.add(place(p)));
        }
        // Only latlng or address count; Google also accepts components or place_id in their place,
        // which here get INVALID_REQUEST.
        boolean asked = latlng != null || address != null && !address.trim().isEmpty();
        ObjectNode out = JSON.createObjectNode().put("status", !asked ? "INVALID_REQUEST" : results.size() > 0 ? "OK" : "ZERO_RESULTS");
        out.set("results", results);
        return out;
    }

    private static ObjectNode place(JsonNode p) {
        double lat = p.get("lat").asDouble(), lon = p.get("lon").asDouble();
        ObjectNode r = JSON.createObjectNode().put("formatted_address", p.get("address").asText());
        // A single address component named after the place; Google splits the address into one
        // component per part (route, locality, country and so on) and gives each result a
        // place_id.
        r.putArray("address_components").addObject().put("long_name", p.get("name").asText()).put("short_name", p.get("name").asText()).set("types", p.get("types"));
        ObjectNode g = r.putObject("geometry");
        g.putObject("location").put("lat", lat).put("lng", lon);
        // Always APPROXIMATE, with a viewport of 0.02 degrees each way, whereas Google's
        // location_type and viewport depend on the result.
        g.put("location_type", "APPROXIMATE");
        ObjectNode vp = g.putObject("viewport");
        vp.putObject("northeast").put("lat", lat + 0.02).put("lng", lon + 0.02);
        vp.putObject("southwest").put("lat", lat - 0.02).put("lng", lon - 0.02);
        r.set("types", p.get("types"));
        return r;
    }

    /** A POI as the app reads it: the data's fields, event day offsets turned into dates. */
    private static ObjectNode poi(JsonNode p, ZoneId z) {
        ObjectNode out = p.deepCopy();
        for (JsonNode e : out.path("pun_event")) {
            long[] s = span(e, z);
            ((ObjectNode) e).put("event_date_in", appDate(s[0], z)).put("event_date_out", appDate(s[1], z));
        }
        return out;
    }

    private static void poiDetail(HttpExchange ex, ObjectNode d, Hit h) throws IOException {
        String id = h.get("pos_id");
        JsonNode p = null;
        for (JsonNode n : d.get("pois")) if (n.get("pun_id").asText().equals(id)) p = n;
        if (p == null) {
            send(ex, 404, "text/html; charset=utf-8", page("Luogo sconosciuto", h, "<p>Nessun luogo " + esc(id) + "</p>").getBytes(UTF_8));
            return;
        }
        ZoneId z = zone(h);
        String name = p.get("pun_nome").asText(), self = "https://app.example/poidetail.php?pos_id=" + id;
        String icon = p.has("pun_icona") ? p.get("pun_icona").get("ico_nome").asText() : category(d, p.get("pun_cat_id").asInt()).get("cat_icona").get("ico_nome").asText();
        StringBuilder body = new StringBuilder("<p>" + esc(category(d, p.get("pun_cat_id").asInt()).get("cat_nome").asText()) + "</p><p>" + esc(p.path("pun_desc").asText()) + "</p>");
        for (JsonNode e : p.path("pun_event")) {
            long[] s = span(e, z);
            body.append("<p>").append(esc(e.get("event_name").asText())).append(": ").append(day(s[0], z)).append(" - ").append(day(s[1] - 1, z)).append("</p>");
        }
        html(ex, page(name, h, body.toString(),
                "vallelia://driveto?poi=" + id, "Portami qui",
                "vallelia://add_contact?contact_name=" + enc(name) + "&contact_surname=" + enc("Valle Lia")
                        + (p.has("phone") ? "&contact_work_tel=" + enc(p.get("phone").asText()) : "") + "&contact_url=" + enc(self), "Aggiungi ai contatti",
                "vallelia://fb_share?req_id=" + id + "&name=" + enc(name) + "&caption=" + enc("Valle Lia") + "&description=" + enc(p.path("pun_desc").asText())
                        + "&link=" + enc(self) + "&picture=" + enc("https://app.example/icons/" + icon), "Condividi",
                "vallelia://fb_like?url=" + enc(self), "Mi piace",
                "vallelia://add_pic?return_url=" + enc("https://app.example/upload.php") + "&pos_id=" + id + "&pic_height=800&pic_width=800&pic_compress=80", "Aggiungi una foto",
                "vallelia://add_video?return_url=" + enc("https://app.example/upload.php") + "&pos_id=" + id + "&video_width=640&video_height=360&video_bitrate=1000000", "Aggiungi un video",
                "vallelia://closewin", "Chiudi"));
    }

    private static String login(Hit h) {
        String action = String.valueOf(h.get("action"));
        StringBuilder body = new StringBuilder("<p>Azione: " + esc(action) + "</p>");
        if (action.equals("loginFB"))
            body.append("<p>Token Facebook ricevuto, scade ").append(esc(h.get("fb_token_exp"))).append(", permessi: ").append(esc(String.join(", ", h.all("fb_token_capab")))).append("</p>");
        else if (action.equals("fb_share_result"))
            body.append("<p>Condivisione ").append(esc(h.get("req_id"))).append(h.get("postid") != null ? ": pubblicata " + esc(h.get("postid")) : ": non riuscita").append("</p>");
        else if (h.get("fb_name") != null)
            body.append("<p>Ciao ").append(esc(h.get("fb_name"))).append(" (").append(esc(h.get("fb_id"))).append(")</p>");
        boolean logged = action.equals("loggedFB") || action.equals("loginFB");
        return page("Accesso", h, body.toString(), logged ? "vallelia://logoutfb" : "vallelia://loginfb", logged ? "Esci" : "Entra con Facebook", "vallelia://closewin", "Chiudi");
    }

    private static String upload(Hit h) {
        StringBuilder body = new StringBuilder("<ul>");
        h.files.forEach((k, f) -> body.append("<li>").append(esc(k)).append(": ").append(esc(f.filename)).append(", ").append(f.data.length).append(" bytes</li>"));
        return page("Caricamento ricevuto", h, body + "</ul>", "vallelia://closewin", "Chiudi");
    }

    /** A minimal page: title, body, links (href, label pairs), then every parameter it got. */
    private static String page(String title, Hit h, String body, String... links) {
        StringBuilder s = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body);
        for (int i = 0; i + 1 < links.length; i += 2)
            s.append("<p><a href=\"").append(esc(links[i])).append("\">").append(esc(links[i + 1])).append("</a></p>");
        s.append("<h2>").append(h.method).append(" ").append(esc(h.path)).append("</h2><ul>");
        h.params.forEach((k, v) -> s.append("<li>").append(esc(k)).append(" = ").append(esc(String.join(", ", v))).append("</li>"));
        return s.append("</ul></body></html>").toString();
    }

    /** The formatted address out of the reverse-geocoding JSON that the app posts as poi_address2. */
    private static String address(String raw) {
        try {
            return JSON.readTree(raw).path("results").path(0).path("formatted_address").asText(raw);
        } catch (Exception e) {
            return raw;
        }
    }

    /** A solid circle in the data's colour for the icon name (name.png, name_s.png); grey when unknown. */
    private static byte[] icon(ObjectNode d, String file) throws IOException {
        JsonNode c = d.path("icons").get(file.replaceFirst("\\.\\w+$", "").replaceFirst("_s$", ""));
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.decode(c == null ? "#9e9e9e" : c.asText()));
        g.fillOval(2, 2, 44, 44);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- small helpers

    private static double num(Hit h, String k) {
        try {
            return Double.parseDouble(h.get(k));
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /** {latmin, latmax, lonmin, lonmax} of the request, or null when it names none. */
    private static double[] bounds(Hit h) {
        double[] b = {num(h, "latmin"), num(h, "latmax"), num(h, "lonmin"), num(h, "lonmax")};
        for (double v : b) if (Double.isNaN(v)) return null;
        return b;
    }

    private static double[] region(ObjectNode d) {
        JsonNode r = d.get("region");
        return new double[]{r.get("latmin").asDouble(), r.get("latmax").asDouble(), r.get("lonmin").asDouble(), r.get("lonmax").asDouble()};
    }

    /** Inside the box; lonmin > lonmax is a box across the 180th meridian. */
    private static boolean inBounds(double lat, double lon, double[] b) {
        boolean inLon = b[2] <= b[3] ? lon >= b[2] && lon <= b[3] : lon >= b[2] || lon <= b[3];
        return lat >= b[0] && lat <= b[1] && inLon;
    }

    /** The covered area: the requested box enlarged by a tenth on each side. */
    private static ObjectNode covered(ObjectNode out, String prefix, double[] b) {
        double dlat = (b[1] - b[0]) / 10, dlon = ((b[2] <= b[3] ? 0 : 360) + b[3] - b[2]) / 10;
        return out.put(prefix + "latmin", Math.max(-90, b[0] - dlat)).put(prefix + "latmax", Math.min(90, b[1] + dlat))
                .put(prefix + "lonmin", Math.max(-180, b[2] - dlon)).put(prefix + "lonmax", Math.min(180, b[3] + dlon));
    }

    private static int alerts(ObjectNode d) {
        int n = 0;
        for (JsonNode item : d.path("feeds").path("news").path("items")) if (item.path("alert").asBoolean()) n++;
        return n;
    }

    private static JsonNode category(ObjectNode d, int id) {
        for (JsonNode c : d.get("categorie")) if (c.get("cat_id").asInt() == id) return c;
        return JSON.createObjectNode().put("cat_nome", "").set("cat_icona", JSON.createObjectNode().put("ico_nome", "unknown.png"));
    }

    private static int parent(ObjectNode d, int id) {
        return category(d, id).path("cat_id_parent").asInt(-1);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, UTF_8);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
