/*
 * Serves a local imitation of an IPTV portal from the rows of portal.tsv, each keyed by its first
 * column as user, category, stream or programme. Every request's username and password are matched
 * against the user rows; only users whose status column reads Active get category lists, stream
 * lists and stream data, while any matching user gets the guide.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the IPTV portal (an Xtream-style player_api.php, xmltv.php and stream URLs), run on
 * 127.0.0.1 on a free port. Its users, categories, streams and guide come from portal.tsv beside it;
 * every answer is computed from the request.
 */
public class PortalServer {
    private final HttpServer server;
    private final List<String[]> rows = new ArrayList<>();

    public PortalServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/server/portal.tsv"), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
        String[] user = user(query.get("username"), query.get("password"));
        if (path.equals("/player_api.php")) {
            String action = query.get("action");
            String body = action == null ? login(user).toString() : list(user, action, query.get("category_id"));
            send(exchange, 200, "application/json", body);
        } else if (path.equals("/xmltv.php")) {
            send(exchange, user == null ? 401 : 200, "text/xml", user == null ? "" : guide());
        } else {
            stream(exchange, path.split("/"));
        }
    }

    private String[] user(String username, String password) {
        for (String[] r : rows) {
            if (r[0].equals("user") && r[1].equals(username) && r[2].equals(password)) {
                return r;
            }
        }
        return null;
    }

    private JSONObject login(String[] user) {
        JSONObject info = new JSONObject();
        JSONObject answer = new JSONObject();
        try {
            if (user == null) {
                return answer.put("user_info", info.put("auth", 0));
            }
            // The values for created_at, max_connections, is_trial and active_cons are fixed here
            // rather than taken from the account.
            info.put("auth", 1).put("username", user[1]).put("password", user[2]).put("status", user[3])
                    .put("exp_date", user[4]).put("is_trial", "0").put("active_cons", "0")
                    .put("created_at", "1500000000").put("max_connections", "1")
                    .put("allowed_output_formats", new JSONArray(user[5].split(",")));
            return answer.put("user_info", info)
                    .put("server_info", new JSONObject().put("url", "127.0.0.1").put("port", String.valueOf(port())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** get_live_categories, get_vod_categories, get_live_streams, get_vod_streams. */
    private String list(String[] user, String action, String categoryId) throws IOException {
        JSONArray out = new JSONArray();
        if (user == null || !user[3].equals("Active")) {
            return out.toString();
        }
        String type = action.contains("live") ? "live" : "movie";
        try {
            for (String[] r : rows) {
                if (action.endsWith("_categories") && r[0].equals("category") && r[1].equals(type)) {
                    out.put(new JSONObject().put("category_id", r[2]).put("category_name", r[3]));
                } else if (action.endsWith("_streams") && r[0].equals("stream") && r[1].equals(type)
                        && (categoryId == null || categoryId.equals(r[5]))) {
                    out.put(new JSONObject().put("num", Integer.parseInt(r[2])).put("name", r[3])
                            .put("stream_type", type).put("stream_id", Integer.parseInt(r[4]))
                            .put("stream_icon", "").put("epg_channel_id", r[6]).put("category_id", r[5])
                            .put("container_extension", r[7]));
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        return out.toString();
    }

    /** XMLTV with programme times counted from the start of the current hour. */
    private String guide() {
        SimpleDateFormat xmltv = new SimpleDateFormat("yyyyMMddHHmmss Z");
        long hour = System.currentTimeMillis() / 3600000L * 3600000L;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (String[] r : rows) {
            if (r[0].equals("programme")) {
                long start = hour + Long.parseLong(r[2]) * 60000L;
                long stop = start + Long.parseLong(r[3]) * 60000L;
                xml.append("<programme start=\"").append(xmltv.format(start)).append("\" stop=\"")
                        .append(xmltv.format(stop)).append("\" channel=\"").append(r[1]).append("\">")
                        .append("<title>").append(r[4]).append("</title></programme>\n");
            }
        }
        return xml.append("</tv>\n").toString();
    }

    /** /live|movie|series/user/pass/id.ext and /timeshift/user/pass/minutes/start/id.ext. */
    private void stream(HttpExchange exchange, String[] parts) throws IOException {
        if (parts.length < 5 || !parts[1].matches("live|movie|series|timeshift")) {
            send(exchange, 404, "text/plain", "");
            return;
        }
        String[] user = user(parts[2], parts[3]);
        if (user == null) {
            send(exchange, 401, "text/plain", "");
        } else if (!user[3].equals("Active")) {
            send(exchange, 403, "text/plain", "");
        } else {
            // The body is four short text lines naming the stream type and the last path segment,
            // not MPEG-TS data, even though it is labelled video/mp2t.
            StringBuilder data = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                data.append(parts[1]).append(' ').append(parts[parts.length - 1]).append(" packet ").append(i).append('\n');
            }
            send(exchange, 200, "video/mp2t", data.toString());
        }
    }

    private void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
