/*
 * Stand-in for every server the app talks to, on 127.0.0.1: the provider's panel
 * (api2.php, roku_connection.php and the QR approval page), the Xtream Codes servers the
 * panel lists (player_api.php, /live /movie /series streams), poster images, the
 * open-meteo weather API and the SubDL subtitle API. Everything it answers comes from
 * stubs/data.json and the state of this run. It is not part of the app.
 *
 * Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *            -Dexec.mainClass=com.melmeno.stubs.StubServer [-Dstub.port=8080]
 */
package com.melmeno.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    /** One request as the stand-in saw it: its path and decoded query parameters. */
    public record Request(String path, Map<String, String> params) {}

    private static StubServer shared;

    private final HttpServer http;
    private final JSONObject data;
    private final byte[] video;
    private final List<JSONObject> accounts = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, QrSession> qrSessions = new ConcurrentHashMap<>();
    private final List<Request> log = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private volatile boolean trialsAllowed = false;

    private static final class QrSession {
        volatile long expiresAt;
        volatile JSONObject approved;
        QrSession(long expiresAt) { this.expiresAt = expiresAt; }
    }

    public StubServer(int port) throws IOException, JSONException {
        File dir = stubsDir();
        data = new JSONObject(Files.readString(new File(dir, "data.json").toPath()));
        video = Files.readAllBytes(new File(dir, "sample.mp4").toPath());
        JSONArray list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) accounts.add(list.getJSONObject(i));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** The stand-in shared by this JVM, started on a free port the first time. */
    public static synchronized StubServer shared() throws IOException, JSONException {
        if (shared == null) shared = new StubServer(0);
        return shared;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(Integer.getInteger("stub.port", 8080));
        server.useAsAppHosts();
        System.out.println("Stand-in running at " + server.baseUrl() + " (panel " + server.baseUrl() + "/api2.php)");
        Thread.currentThread().join();
    }

    private static File stubsDir() {
        File dir = new File("stubs");
        return new File(dir, "data.json").exists() ? dir : new File(System.getProperty("user.dir"));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Points the app's settings (JVM system properties) at this stand-in. */
    public void useAsAppHosts() {
        System.setProperty("melmeno.panel", baseUrl());
        System.setProperty("melmeno.weather", baseUrl() + "/weather");
        System.setProperty("melmeno.subdl.api", baseUrl() + "/subdl");
        System.setProperty("melmeno.subdl.download", baseUrl() + "/subdl-dl");
    }

    /** A free trial stays refused unless a test allows it here. */
    public void allowTrials(boolean allowed) { trialsAllowed = allowed; }

    /** Requests seen so far whose path ends with the given text. */
    public List<Request> requests(String pathSuffix) {
        synchronized (log) {
            List<Request> out = new ArrayList<>();
            for (Request r : log) if (r.path().endsWith(pathSuffix)) out.add(r);
            return out;
        }
    }

    public void clearLog() { log.clear(); }

    /** Ends every open QR session now, as its time running out would. */
    public void expireQrSessions() {
        for (QrSession s : qrSessions.values()) s.expiresAt = now();
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                params.putAll(parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            log.add(new Request(path, params));
            String[] parts = path.substring(1).split("/");
            if (path.equals("/api2.php")) panel(ex, params);
            else if (path.equals("/roku_connection.php")) connection(ex, params);
            else if (path.equals("/qr")) qrPage(ex, params);
            else if (path.startsWith("/img/")) image(ex, parts[1]);
            else if (path.equals("/weather/v1/forecast")) weather(ex, params);
            else if (path.equals("/subdl/api/v1/subtitles")) subtitleSearch(ex, params);
            else if (path.startsWith("/subdl-dl/subtitle/")) subtitleZip(ex, parts[2]);
            else if (parts.length >= 2 && isServer(parts[0]) && parts[1].equals("player_api.php")) playerApi(ex, parts[0], params);
            else if (parts.length == 5 && isServer(parts[0])) stream(ex, parts);
            else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static void json(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject status(String status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private String randomCode(int length) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    // ---------------------------------------------------------------- panel

    private void panel(HttpExchange ex, Map<String, String> p) throws Exception {
        String action = p.getOrDefault("action", "");
        switch (action) {
            case "" -> {
                JSONArray servers = new JSONArray();
                JSONArray names = data.getJSONArray("servers");
                for (int i = 0; i < names.length(); i++) {
                    servers.put(new JSONObject().put("name", names.getString(i)).put("hdPosterUrl", baseUrl() + "/" + names.getString(i)));
                }
                json(ex, new JSONObject().put("status", "success").put("servidores", servers));
            }
            case "autodemo_list" -> json(ex, new JSONObject().put("status", "success").put("services", data.getJSONArray("demo_services")));
            case "autodemo" -> json(ex, trial(p));
            case "redeem_code" -> json(ex, status("error", "El código no es válido o ya fue utilizado."));
            case "qr_create" -> {
                String code = randomCode(6);
                int expiresIn = data.optInt("qr_expires_in", 300);
                qrSessions.put(code, new QrSession(now() + expiresIn));
                json(ex, new JSONObject().put("status", "success").put("code", code)
                    .put("qr_url", baseUrl() + "/qr?code=" + code).put("expires_in", expiresIn));
            }
            case "qr_status" -> {
                QrSession s = qrSessions.get(p.getOrDefault("code", ""));
                if (s == null) json(ex, status("invalid", "Código desconocido."));
                else if (s.approved != null) json(ex, new JSONObject().put("status", "success")
                    .put("username", s.approved.getString("username")).put("password", s.approved.getString("password")));
                else if (now() >= s.expiresAt) json(ex, status("expired", "El código expiró."));
                else json(ex, status("pending", "Esperando aprobación."));
            }
            default -> json(ex, status("error", "Acción desconocida."));
        }
    }

    private JSONObject trial(Map<String, String> p) throws JSONException {
        if (!trialsAllowed) return status("error", "Las pruebas gratuitas no están disponibles por ahora.");
        if (p.getOrDefault("device_id", "").isBlank()) return status("error", "Falta el identificador del dispositivo.");
        JSONArray services = data.getJSONArray("demo_services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            if (!String.valueOf(service.getInt("id")).equals(p.get("demo_id"))) continue;
            JSONObject account = new JSONObject()
                .put("server", service.getString("server"))
                .put("username", "prueba" + randomCode(5).toLowerCase(Locale.ROOT))
                .put("password", randomCode(8))
                .put("status", "Active")
                .put("exp_date", now() + service.getInt("duration_hours") * 3600L)
                .put("max_connections", 1);
            accounts.add(account);
            return new JSONObject().put("status", "success")
                .put("server_url", baseUrl() + "/" + service.getString("server"))
                .put("username", account.getString("username")).put("password", account.getString("password"));
        }
        return status("error", "El servicio de prueba no existe.");
    }

    private void connection(HttpExchange ex, Map<String, String> p) throws Exception {
        if (p.getOrDefault("device_id", "").isBlank()) json(ex, status("error", "Falta device_id."));
        else json(ex, new JSONObject().put("status", "success"));
    }

    private void qrPage(HttpExchange ex, Map<String, String> p) throws Exception {
        String code = p.getOrDefault("code", "");
        QrSession s = qrSessions.get(code);
        String message;
        if (s == null || now() >= s.expiresAt) {
            message = "El código no es válido o expiró.";
        } else if ("POST".equals(ex.getRequestMethod())) {
            JSONObject account = findAccount(null, p.getOrDefault("username", ""), p.getOrDefault("password", ""));
            if (account != null) s.approved = account;
            message = account != null ? "Listo: la TV ya inició sesión." : "Usuario o contraseña incorrectos.";
        } else {
            message = "";
        }
        String form = (s == null || s.approved != null) ? "" :
            "<form method=\"post\" action=\"/qr?code=" + code + "\">"
                + "<input name=\"username\" placeholder=\"Usuario\"><input name=\"password\" type=\"password\" placeholder=\"Contraseña\">"
                + "<button type=\"submit\">Aprobar</button></form>";
        String html = "<!doctype html><html><body><h1>Vincular TV</h1><p>" + message + "</p>" + form + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- Xtream Codes

    private boolean isServer(String name) throws JSONException {
        JSONArray names = data.getJSONArray("servers");
        for (int i = 0; i < names.length(); i++) if (names.getString(i).equals(name)) return true;
        return false;
    }

    /** The account with these credentials (on the given server, if one is named), or null. */
    private JSONObject findAccount(String server, String username, String password) throws JSONException {
        synchronized (accounts) {
            for (JSONObject a : accounts) {
                if (server != null && !a.getString("server").equals(server)) continue;
                if (a.getString("username").equals(username) && a.getString("password").equals(password)) return a;
            }
        }
        return null;
    }

    private boolean active(JSONObject account) throws JSONException {
        long exp = account.optLong("exp_date", 0);
        return exp == 0 || exp > now();
    }

    private void playerApi(HttpExchange ex, String server, Map<String, String> p) throws Exception {
        JSONObject account = findAccount(server, p.getOrDefault("username", ""), p.getOrDefault("password", ""));
        boolean auth = account != null && active(account);
        String action = p.getOrDefault("action", "");
        if (action.isEmpty() || !auth) {
            JSONObject info = new JSONObject().put("auth", auth ? 1 : 0);
            if (account != null) {
                info.put("username", account.getString("username"))
                    .put("status", active(account) ? account.getString("status") : "Expired")
                    .put("exp_date", String.valueOf(account.getLong("exp_date")))
                    .put("active_cons", String.valueOf(account.optInt("active_cons", 0)))
                    .put("max_connections", String.valueOf(account.getInt("max_connections")));
            }
            json(ex, new JSONObject().put("user_info", info));
            return;
        }
        switch (action) {
            case "get_live_categories" -> json(ex, categories("live_categories", "live_streams"));
            case "get_vod_categories" -> json(ex, categories("vod_categories", "vod_streams"));
            case "get_series_categories" -> json(ex, categories("series_categories", "series"));
            case "get_live_streams" -> json(ex, streams("live_streams", "stream_id", "stream_icon"));
            case "get_vod_streams" -> json(ex, streams("vod_streams", "stream_id", "stream_icon"));
            case "get_series" -> json(ex, streams("series", "series_id", "cover"));
            case "get_vod_info" -> {
                JSONObject vod = byId("vod_streams", "stream_id", p.get("vod_id"));
                if (vod == null) { json(ex, new JSONArray()); return; }
                JSONObject info = new JSONObject(vod.getJSONObject("info").toString())
                    .put("movie_image", imageUrl(vod.getString("stream_id")))
                    .put("backdrop_path", new JSONArray().put(imageUrl(vod.getString("stream_id"))));
                json(ex, new JSONObject().put("info", info).put("movie_data", new JSONObject()
                    .put("stream_id", vod.getString("stream_id")).put("name", vod.getString("name"))
                    .put("container_extension", vod.getString("container_extension"))));
            }
            case "get_series_info" -> {
                JSONObject series = byId("series", "series_id", p.get("series_id"));
                if (series == null) { json(ex, new JSONArray()); return; }
                JSONObject episodes = new JSONObject();
                JSONObject source = series.getJSONObject("episodes");
                for (Iterator<String> it = source.keys(); it.hasNext(); ) {
                    String season = it.next();
                    JSONArray list = new JSONArray();
                    JSONArray eps = source.getJSONArray(season);
                    for (int i = 0; i < eps.length(); i++) {
                        JSONObject e = new JSONObject(eps.getJSONObject(i).toString()).put("season", Integer.parseInt(season));
                        e.getJSONObject("info").put("movie_image", imageUrl(e.getString("id")));
                        list.put(e);
                    }
                    episodes.put(season, list);
                }
                JSONObject info = new JSONObject(series.getJSONObject("info").toString())
                    .put("name", series.getString("name")).put("cover", imageUrl(series.getString("series_id")));
                json(ex, new JSONObject().put("seasons", series.getJSONArray("seasons")).put("info", info).put("episodes", episodes));
            }
            default -> json(ex, new JSONArray());
        }
    }

    private JSONArray categories(String key, String streamsKey) throws JSONException {
        JSONArray cats = data.getJSONArray(key);
        JSONArray streams = data.getJSONArray(streamsKey);
        JSONArray out = new JSONArray();
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = new JSONObject(cats.getJSONObject(i).toString());
            int count = 0;
            for (int j = 0; j < streams.length(); j++) {
                if (streams.getJSONObject(j).getString("category_id").equals(c.getString("category_id"))) count++;
            }
            out.put(c.put("parent_id", 0).put("stream_count", count));
        }
        return out;
    }

    private JSONArray streams(String key, String idKey, String imageKey) throws JSONException {
        JSONArray src = data.getJSONArray(key);
        JSONArray out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject s = src.getJSONObject(i);
            JSONObject o = new JSONObject().put("num", i + 1).put(idKey, s.getString(idKey)).put("name", s.getString("name"))
                .put(imageKey, imageUrl(s.getString(idKey))).put("category_id", s.getString("category_id"));
            if (s.has("added")) o.put("added", String.valueOf(s.getLong("added")));
            if (s.has("container_extension")) o.put("container_extension", s.getString("container_extension"));
            out.put(o);
        }
        return out;
    }

    private JSONObject byId(String key, String idKey, String id) throws JSONException {
        JSONArray src = data.getJSONArray(key);
        for (int i = 0; i < src.length(); i++) if (src.getJSONObject(i).getString(idKey).equals(id)) return src.getJSONObject(i);
        return null;
    }

    private boolean streamExists(String kind, String file) throws JSONException {
        String id = file.contains(".") ? file.substring(0, file.indexOf('.')) : file;
        switch (kind) {
            case "live": return byId("live_streams", "stream_id", id) != null;
            case "movie": return byId("vod_streams", "stream_id", id) != null;
            case "series": {
                JSONArray all = data.getJSONArray("series");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject eps = all.getJSONObject(i).getJSONObject("episodes");
                    for (Iterator<String> it = eps.keys(); it.hasNext(); ) {
                        JSONArray list = eps.getJSONArray(it.next());
                        for (int j = 0; j < list.length(); j++) if (list.getJSONObject(j).getString("id").equals(id)) return true;
                    }
                }
                return false;
            }
            default: return false;
        }
    }

    /** /{server}/{live|movie|series}/{user}/{pass}/{id}[.ext]: the sample video, to valid credentials only. */
    private void stream(HttpExchange ex, String[] parts) throws Exception {
        JSONObject account = findAccount(parts[0], parts[2], parts[3]);
        if (account == null || !active(account)) { send(ex, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8)); return; }
        if (!streamExists(parts[1], parts[4])) { send(ex, 404, "text/plain", "no such stream".getBytes(StandardCharsets.UTF_8)); return; }
        // Every stream, live or on demand and whatever extension the path asks for, gets the same
        // sample.mp4 in one response, whereas a real Xtream Codes live channel is an open-ended
        // MPEG-TS or HLS feed; max_connections is never checked here, though real panels refuse
        // connections past it.
        send(ex, 200, "video/mp4", video);
    }

    private String imageUrl(String id) { return baseUrl() + "/img/" + id + ".png"; }

    /** A 160x90 PNG in a colour drawn from the id, so each poster or logo differs. */
    private void image(HttpExchange ex, String file) throws IOException {
        String id = file.replace(".png", "");
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((id.hashCode() & 0xFFFF) / 65535f, 0.6f, 0.8f);
        for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    // ---------------------------------------------------------------- weather and subtitles

    private void weather(HttpExchange ex, Map<String, String> p) throws Exception {
        double lat = Double.parseDouble(p.getOrDefault("latitude", "0"));
        double lon = Double.parseDouble(p.getOrDefault("longitude", "0"));
        JSONArray places = data.getJSONArray("weather");
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject w = places.getJSONObject(i);
            double d = Math.hypot(w.getDouble("latitude") - lat, w.getDouble("longitude") - lon);
            if (d < best) { best = d; nearest = w; }
        }
        JSONObject body = new JSONObject().put("latitude", lat).put("longitude", lon);
        if ("true".equals(p.get("current_weather")) && nearest != null) {
            // open-meteo reports current_weather with wind speed, wind direction and is_day as
            // well, and gives time as an ISO 8601 string unless timeformat=unixtime is asked for;
            // here only temperature and weathercode come back, from the data.json place nearest
            // the coordinates however far away it is, and time is Unix seconds.
            body.put("current_weather", new JSONObject().put("temperature", nearest.getDouble("temperature"))
                .put("weathercode", nearest.getInt("weathercode")).put("time", now()));
        }
        json(ex, body);
    }

    private void subtitleSearch(HttpExchange ex, Map<String, String> p) throws Exception {
        String film = p.getOrDefault("film_name", "").toLowerCase(Locale.ROOT);
        String tmdb = p.get("tmdb_id");
        String type = p.getOrDefault("type", "movie");
        String languages = p.getOrDefault("languages", "").toUpperCase(Locale.ROOT);
        JSONArray subs = data.getJSONArray("subtitles");
        JSONArray found = new JSONArray();
        for (int i = 0; i < subs.length(); i++) {
            JSONObject s = subs.getJSONObject(i);
            boolean titleMatch = !film.isEmpty() && film.contains(s.getString("film").toLowerCase(Locale.ROOT));
            boolean idMatch = tmdb != null && tmdb.equals(s.optString("tmdb_id"));
            if (!(titleMatch || idMatch) || !type.equals(s.getString("type"))) continue;
            if (!languages.isEmpty() && !languages.contains(s.getString("language"))) continue;
            if (p.containsKey("season_number") && s.has("season")
                && !p.get("season_number").equals(String.valueOf(s.getInt("season")))) continue;
            found.put(new JSONObject().put("release_name", s.getString("release_name")).put("name", "SUBDL::" + s.getString("release_name"))
                .put("lang", "spanish").put("author", s.getString("author")).put("url", "/subtitle/" + i + ".zip"));
        }
        // results is always an empty array here, whereas SubDL lists the matched titles in it next
        // to the subtitles.
        json(ex, new JSONObject().put("status", true).put("results", new JSONArray()).put("subtitles", found));
    }

    private void subtitleZip(HttpExchange ex, String file) throws Exception {
        int index = Integer.parseInt(file.replace(".zip", ""));
        JSONArray subs = data.getJSONArray("subtitles");
        if (index < 0 || index >= subs.length()) { send(ex, 404, "text/plain", new byte[0]); return; }
        JSONObject files = subs.getJSONObject(index).getJSONObject("files");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Iterator<String> it = files.keys(); it.hasNext(); ) {
                String name = it.next();
                zip.putNextEntry(new ZipEntry(name));
                zip.write(files.getString(name).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        send(ex, 200, "application/zip", out.toByteArray());
    }
}
