// Stand-in for the app's backend server (not available here): the HTTP server and its routes.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the app's backend, which can't be had: a small HTTP server on 127.0.0.1:8765 with
 * in-memory state seeded from the data files in stubs/server/data (class path /server-data/).
 * It serves the JSON-RPC endpoint, the app and event configs, Twitter's REST 1.1 search and user
 * timeline, a feed service that turns RSS into JSON, uploads, and plain files (map images,
 * documents, RSS).
 */
public final class StubServer {

    public static final int PORT = 8765;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    static final ObjectMapper JSON = new ObjectMapper();

    /** The JVM-wide stop action of the running server: each Robolectric sandbox loads this class anew. */
    private static final String RUNNING = "stubserver.running";

    private static HttpServer sServer;
    private static volatile State sState;

    private StubServer() {
    }

    /** Starts the server if it isn't running and (re)loads fresh state from the data. */
    public static synchronized void start() {
        sState = State.load();
        if (sServer != null) {
            return;
        }
        // A server that this class started in another class loader still holds the port.
        Object other = System.getProperties().get(RUNNING);
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            sServer = server;
            System.getProperties().put(RUNNING, (Runnable) StubServer::stop);
        } catch (IOException e) {
            throw new IllegalStateException("stub server can't listen on " + BASE, e);
        }
    }

    /** Listens again with the state as it is, as after a dropped network. */
    public static synchronized void resume() {
        State state = sState;
        start();
        sState = state;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
            System.getProperties().remove(RUNNING);
        }
    }

    /** The live state, for tests that check what a call stored. */
    public static State state() {
        return sState;
    }

    public static void main(String[] args) {
        start();
        System.out.println("stub server listening on " + BASE);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            State state = sState;
            if (path.startsWith("/rpc")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                send(ex, 200, "application/json", JSON.writeValueAsBytes(Rpc.call(state, JSON.readTree(body))));
            } else if (path.startsWith("/twitter/1.1/")) {
                send(ex, 200, "application/json", JSON.writeValueAsBytes(twitter(state, path, query)));
            } else if (path.equals("/feed")) {
                send(ex, 200, "application/json", JSON.writeValueAsBytes(feed(query.get("q"), query.get("num"))));
            } else if (path.equals("/upload")) {
                upload(state, ex, null);
            } else if (path.startsWith("/uploads/")) {
                upload(state, ex, path.substring("/uploads/".length()));
            } else if (path.startsWith("/files/")) {
                file(ex, path.substring("/files/".length()));
            } else if (path.startsWith("/config/")) {
                String[] ids = path.substring("/config/".length()).split("/");
                JsonNode config = state.config(ids[0], ids.length > 1 ? ids[1] : null);
                if (config == null) {
                    send(ex, 404, "application/json", error(404, "not_found"));
                } else {
                    send(ex, 200, "application/json", JSON.writeValueAsBytes(config));
                }
            } else {
                send(ex, 404, "text/plain", ("no route " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", error(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static byte[] error(int code, String message) throws IOException {
        ObjectNode error = JSON.createObjectNode();
        error.putObject("error").put("code", code).put("message", message);
        return JSON.writeValueAsBytes(error);
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** Data files as served: text with the "{base}" placeholder replaced by this server's URL. */
    static byte[] resource(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/server-data/" + name)) {
            if (in == null) {
                return null;
            }
            byte[] bytes = in.readAllBytes();
            if (name.endsWith(".json") || name.endsWith(".xml") || name.endsWith(".html")) {
                return new String(bytes, StandardCharsets.UTF_8).replace("{base}", BASE).getBytes(StandardCharsets.UTF_8);
            }
            return bytes;
        }
    }

    private static void file(HttpExchange ex, String name) throws IOException {
        byte[] bytes = name.contains("..") ? null : resource("files/" + name);
        if (bytes == null) {
            send(ex, 404, "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, contentType(name), bytes);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "xml": case "rss": return "application/rss+xml";
            case "pdf": return "application/pdf";
            case "html": return "text/html";
            case "json": return "application/json";
            default: return "application/octet-stream";
        }
    }

    /** POST /upload stores the body under a new name; GET /uploads/<name> serves it back. */
    private static void upload(State state, HttpExchange ex, String name) throws IOException {
        if (name == null) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String url = state.storeUpload(ex.getRequestBody().readAllBytes(), type == null ? "application/octet-stream" : type);
            send(ex, 200, "application/json", JSON.writeValueAsBytes(JSON.createObjectNode().put("url", url)));
            return;
        }
        State.Upload upload = state.uploads.get(name);
        if (upload == null) {
            send(ex, 404, "text/plain", ("no upload " + name).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, upload.type, upload.bytes);
        }
    }

    // --- Twitter REST 1.1, in the form twitter4j 4.0.7 parses ---

    private static final String TWITTER_DATE = "EEE MMM dd HH:mm:ss Z yyyy";

    /**
     * No OAuth credentials are checked here, while Twitter's REST 1.1 rejects unauthenticated
     * calls; any path under /twitter/1.1/ other than the search is answered as a user timeline,
     * where Twitter would answer not found.
     */
    private static JsonNode twitter(State state, String path, Map<String, String> query) {
        // The count defaults to 20 for both endpoints and has no upper bound here; Twitter's
        // search defaults to 15 and caps at 100, and its user timeline caps at 200.
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 20;
        long sinceId = query.containsKey("since_id") ? Long.parseLong(query.get("since_id")) : 0;
        long maxId = query.containsKey("max_id") ? Long.parseLong(query.get("max_id")) : Long.MAX_VALUE;
        boolean search = path.endsWith("/search/tweets.json");
        String q = search ? query.getOrDefault("q", "").toLowerCase(Locale.ROOT) : null;
        // Only screen_name picks the author here; user_id, which Twitter's user timeline also
        // takes, is ignored, so a call with only user_id gets an empty list.
        String screenName = search ? null : query.getOrDefault("screen_name", "");
        ArrayNode statuses = JSON.createArrayNode();
        for (JsonNode tweet : state.tweets()) {
            long id = tweet.path("id").asLong();
            if (statuses.size() >= count || id <= sinceId || id > maxId) {
                continue;
            }
            String user = tweet.path("user").path("screen_name").asText();
            if (search ? matches(tweet, q) : user.equalsIgnoreCase(screenName)) {
                statuses.add(status(tweet));
            }
        }
        if (!search) {
            return statuses;
        }
        ObjectNode result = JSON.createObjectNode();
        result.set("statuses", statuses);
        // completed_in is a fixed value here, where Twitter reports the time the search took, and
        // next_results, which Twitter sends when more pages exist, is never given.
        result.putObject("search_metadata")
                .put("completed_in", 0.01)
                .put("count", count)
                .put("max_id", statuses.size() > 0 ? statuses.get(0).path("id").asLong() : 0)
                .put("since_id", sinceId)
                .put("query", query.getOrDefault("q", ""))
                .put("refresh_url", "?since_id=" + sinceId + "&q=" + query.getOrDefault("q", ""));
        return result;
    }

    /** Every word of the query must appear in the text, or be "from:name" of the author. */
    static boolean matches(JsonNode tweet, String q) {
        String text = tweet.path("text").asText().toLowerCase(Locale.ROOT);
        String user = tweet.path("user").path("screen_name").asText().toLowerCase(Locale.ROOT);
        // Quoted phrases, OR and a leading minus are taken as plain words in this stub, unlike
        // Twitter's search, which treats them as operators.
        for (String word : q.trim().split("\\s+")) {
            if (word.startsWith("from:") ? !user.equals(word.substring(5).replace("@", ""))
                    : !text.contains(word) && !("@" + user).equals(word)) {
                return false;
            }
        }
        return true;
    }

    private static ObjectNode status(JsonNode tweet) {
        ObjectNode status = tweet.deepCopy();
        status.put("id_str", String.valueOf(tweet.path("id").asLong()));
        status.put("created_at", twitterDate(tweet.path("created_at").asText()));
        ObjectNode user = (ObjectNode) status.path("user");
        user.put("id_str", String.valueOf(user.path("id").asLong()));
        if (!user.has("created_at")) {
            user.put("created_at", status.path("created_at").asText());
        }
        return status;
    }

    /** Data dates are ISO-8601 ("2024-05-14T09:30:00Z"); Twitter writes "Tue May 14 09:30:00 +0000 2024". */
    private static String twitterDate(String iso) {
        SimpleDateFormat format = new SimpleDateFormat(TWITTER_DATE, Locale.ENGLISH);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(java.util.Date.from(java.time.Instant.parse(iso)));
    }

    // --- Feed service: an RSS document as the feed JSON the app's RssClient reads ---

    static JsonNode feed(String url, String num) {
        try {
            return parseFeed(url, num == null ? 4 : Integer.parseInt(num));
        } catch (Exception e) {
            System.err.println("feed " + url + ": " + e);
            ObjectNode result = JSON.createObjectNode().put("responseStatus", 400);
            result.putNull("responseData");
            return result;
        }
    }

    private static JsonNode parseFeed(String url, int limit) throws Exception {
        byte[] rss;
        if (url != null && url.startsWith(BASE + "/files/")) {
            rss = resource("files/" + url.substring((BASE + "/files/").length()));
        } else {
            try (InputStream in = URI.create(url).toURL().openStream()) {
                rss = in.readAllBytes();
            }
        }
        if (rss == null) {
            throw new IOException("no feed at " + url);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(rss));
        Element channel = (Element) doc.getElementsByTagName("channel").item(0);
        ObjectNode feed = JSON.createObjectNode()
                .put("feedUrl", url)
                .put("title", child(channel, "title"))
                .put("link", child(channel, "link"))
                .put("description", child(channel, "description"))
                .put("type", "rss20");
        ArrayNode entries = feed.putArray("entries");
        NodeList items = channel.getElementsByTagName("item");
        for (int i = 0; i < items.getLength() && entries.size() < limit; i++) {
            Element item = (Element) items.item(i);
            String encoded = childNs(item, "http://purl.org/rss/1.0/modules/content/", "encoded");
            String content = encoded.isEmpty() ? child(item, "description") : encoded;
            String text = content.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            entries.addObject()
                    .put("title", child(item, "title"))
                    .put("link", child(item, "link"))
                    .put("author", child(item, "author"))
                    .put("publishedDate", isoDate(child(item, "pubDate")))
                    .put("contentSnippet", text.length() > 120 ? text.substring(0, 117) + "..." : text)
                    .put("content", content);
        }
        ObjectNode result = JSON.createObjectNode();
        result.putObject("responseData").set("feed", feed);
        result.put("responseStatus", 200);
        return result;
    }

    /** RSS pubDate (RFC 1123) as ISO-8601, e.g. "2024-05-13T18:00:00.000+00:00". */
    private static String isoDate(String pubDate) {
        return pubDate.isEmpty() ? null : DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx")
                .format(DateTimeFormatter.RFC_1123_DATE_TIME.parse(pubDate));
    }

    private static String child(Element parent, String name) {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName()) && n.getNamespaceURI() == null) {
                return n.getTextContent().trim();
            }
        }
        return "";
    }

    private static String childNs(Element parent, String ns, String name) {
        NodeList list = parent.getElementsByTagNameNS(ns, name);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }
}
