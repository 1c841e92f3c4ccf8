/*
 * Stand-in for the servers the app talks to and that cannot be reached here: the wikis of its
 * catalog (article pages, api.php, the search page, images), a Thumbor image service, the app's
 * own services (popular.php and images on assets.example, debug.gz on service.example) and the
 * UDP statistics receiver on service.example:8042. Started in-process by the tests and the start
 * example; every http:// request reaches it through the JVM's proxy settings, which start() sets,
 * and every https:// one through a CONNECT tunnel to its TLS side, whose key the build makes and
 * the test JVM trusts (target/standin.p12).
 * Its data are the pages stored under stubs/wiki/<host>/; answers are computed from them.
 */
package net.galdevan.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandIn {

    private static StandIn instance;

    final File root;
    final HttpServer server;
    final HttpsServer tls;
    final ServerSocket tunnel;
    /** article requests served, by wiki id, then title */
    final Map<String, Map<String, Integer>> served = new HashMap<>();
    /** the statistics events received over UDP */
    final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());

    /** starts the stand-in once for this JVM and points the proxy settings at it */
    public static synchronized StandIn start() throws IOException {
        if (instance == null) {
            instance = new StandIn(new File(System.getProperty("standin.root", "stubs/wiki")));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + instance.server.getAddress().getPort());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + instance.tunnel.getLocalPort());
        return instance;
    }

    /** stops sending requests to the stand-in: http:// and https:// addresses are then unreachable */
    public static void unreachable() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        System.setProperty("https.proxyPort", "9");
    }

    public List<JSONObject> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    StandIn(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        tls.createContext("/", this::handle);
        tls.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = tunnel.accept();
                daemon(() -> connect(client));
            }
        });
        final DatagramSocket udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8042));
        daemon(() -> {
            byte[] buffer = new byte[65536];
            while (true) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    events.add(new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    // not JSON: not an event
                }
            }
        });
    }

    interface Job {
        void run() throws Exception;
    }

    static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // the connection ended
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** the key and certificate for service.example that the build stores and the test JVM trusts */
    static SSLContext tlsContext() throws IOException {
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
            managers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** answers a proxy's CONNECT request, then passes the bytes between the client and the TLS side */
    void connect(Socket client) throws Exception {
        InputStream in = client.getInputStream();
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                client.close();
                return;
            }
            head.append((char) b);
        }
        Socket side = new Socket(InetAddress.getLoopbackAddress(), tls.getAddress().getPort());
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        daemon(() -> pipe(side.getInputStream(), client));
        pipe(in, side);
    }

    static void pipe(InputStream from, Socket to) throws IOException {
        try (Socket closing = to) {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.read(buffer)) > 0; ) {
                to.getOutputStream().write(buffer, 0, n);
            }
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            String path = uri.getRawPath();
            Map<String, String> query = params(uri.getRawQuery());
            File wiki = new File(root, host);
            if (host.equals("thumbor.example")) {
                // Thumbor itself fetches the source image and resizes, crops or filters it as the
                // options ask; here the options are only skipped to find the source, which is
                // never fetched, and the answer is image()'s plain PNG for that address.
                send(exchange, 200, "image/png", image(thumborSource(path)));
            } else if (host.equals("assets.example") && path.equals("/popular.php")) {
                send(exchange, 200, "application/json", popular(query.get("id")).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("service.example") && path.equals("/debug.gz")) {
                send(exchange, 200, "application/gzip", debugCatalog());
            } else if (wiki.isDirectory() && path.startsWith("/wiki/")) {
                // The title must match a stored file name exactly, apart from underscores for
                // spaces; MediaWiki would also upper-case a first letter on wikis with capital
                // links, which this does not.
                article(exchange, host, URLDecoder.decode(path.substring(6), "UTF-8"));
            } else if (wiki.isDirectory() && path.equals("/w/api.php")) {
                send(exchange, 200, "application/json", api(host, query).getBytes(StandardCharsets.UTF_8));
            } else if (wiki.isDirectory() && path.equals("/w/index.php") && query.containsKey("search")) {
                send(exchange, 200, "text/html", searchPage(host, query.get("search")).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("(?i).*\\.(png|jpe?g|gif|svg|webp)$") || path.startsWith("/media/math/")) {
                send(exchange, 200, "image/png", image(uri.toString()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> params(String rawQuery) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    // ---- articles

    static String wikiId(String host) {
        String[] parts = host.split("\\.");
        return parts[0] + parts[1];
    }

    File articleFile(String host, String title) {
        return new File(new File(root, host), title.replace(' ', '_') + ".html");
    }

    String articleText(String host, String title) throws IOException {
        File file = articleFile(host, title);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    List<String> titles(String host) {
        List<String> titles = new ArrayList<>();
        File[] files = new File(root, host).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".html")) {
                    titles.add(f.getName().substring(0, f.getName().length() - 5).replace('_', ' '));
                }
            }
        }
        Collections.sort(titles);
        return titles;
    }

    void article(HttpExchange exchange, String host, String title) throws IOException {
        String html = articleText(host, title);
        if (html == null) {
            String missing = "<html><head><title>" + title + "</title></head><body class=\"mediawiki ns-0\">"
                    + "<div id=\"mw-content-text\"><div class=\"noarticletext\"><p>This wiki does not have an article with this exact name: "
                    + title.replace("<", "&lt;") + ".</p></div></div></body></html>";
            send(exchange, 404, "text/html", missing.getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (served) {
            Map<String, Integer> counts = served.computeIfAbsent(wikiId(host), k -> new HashMap<>());
            counts.merge(title.replace('_', ' '), 1, Integer::sum);
        }
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static String plainText(String html) {
        int start = html.indexOf("id=\"mw-content-text\"");
        String body = start < 0 ? html : html.substring(start);
        body = body.replaceAll("(?s)<script.*?</script>|<!--.*?-->|<div class=\"navbox\">.*?</div>", " ");
        return body.replaceAll("<[^>]*>", " ").replaceAll("^[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    static JSONObject scriptConfig(String html) throws Exception {
        Matcher m = Pattern.compile("mw\\.config\\.set\\((\\{.*?\\})\\);").matcher(html);
        return m.find() ? new JSONObject(m.group(1)) : new JSONObject();
    }

    // ---- api.php

    String api(String host, Map<String, String> q) throws Exception {
        String action = q.getOrDefault("action", "");
        JSONObject result = new JSONObject();
        if (action.equals("opensearch")) {
            String term = q.getOrDefault("search", "");
            JSONArray found = new JSONArray();
            for (String t : titles(host)) {
                if (t.toLowerCase().startsWith(term.toLowerCase())) {
                    found.put(t);
                }
            }
            // MediaWiki's opensearch answers four elements (term, titles, descriptions, URLs) and
            // caps the titles at its limit parameter, 10 by default; this gives only the first
            // two, with every title that starts with the term, sorted.
            return new JSONArray().put(term).put(found).toString();
        }
        JSONObject query = new JSONObject();
        result.put("query", query);
        if ("search".equals(q.get("list"))) {
            // Each hit has only title and snippet, where MediaWiki's search also gives ns, pageid,
            // size, wordcount and timestamp; matching is one case-insensitive substring of the
            // page's plain text, and the snippet keeps 40 characters on either side.
            query.put("search", search(host, q.getOrDefault("srsearch", ""), Integer.parseInt(q.getOrDefault("srlimit", "10"))));
        } else if ("random".equals(q.get("generator"))) {
            List<String> all = titles(host);
            Collections.shuffle(all);
            JSONArray pages = new JSONArray();
            for (String t : all.subList(0, Math.min(all.size(), Integer.parseInt(q.getOrDefault("grnlimit", "1"))))) {
                String text = plainText(articleText(host, t));
                // Extracts come whatever prop asks for, where MediaWiki gives them only through
                // prop=extracts; each one is the first 100 characters of the plain text, wrapped
                // in one paragraph.
                pages.put(new JSONObject().put("title", t).put("extract", "<p>" + text.substring(0, Math.min(100, text.length())) + "</p>"));
            }
            query.put("pages", pages);
        } else if (q.containsKey("titles")) {
            // The whole titles value is one title here, so "A|B" looks up a file named A|B, where
            // MediaWiki takes several titles split by |.
            String title = q.get("titles");
            String html = articleText(host, title);
            JSONObject page = new JSONObject().put("title", title).put("ns", 0);
            if (html == null) {
                page.put("missing", "");
            } else if ("revisions".equals(q.get("prop"))) {
                page.put("revisions", revisions(html));
            } else if ("langlinks".equals(q.get("prop"))) {
                page.put("langlinks", langlinks(html));
            } else if ("categories".equals(q.get("prop"))) {
                JSONArray categories = new JSONArray();
                JSONArray names = scriptConfig(html).optJSONArray("wgCategories");
                for (int i = 0; names != null && i < names.length(); i++) {
                    categories.put(new JSONObject().put("ns", 14).put("title", "Category:" + names.getString(i)));
                }
                page.put("categories", categories);
            }
            // Keys are made from the title's hash code rather than a stored page id; a missing
            // page gets "-1", as MediaWiki numbers missing titles with negative keys.
            query.put("pages", new JSONObject().put(html == null ? "-1" : "" + Math.abs(title.hashCode()), page));
        }
        return result.toString();
    }

    JSONArray search(String host, String term, int limit) throws Exception {
        JSONArray hits = new JSONArray();
        for (String t : titles(host)) {
            String text = plainText(articleText(host, t));
            int at = text.toLowerCase().indexOf(term.toLowerCase());
            if (term.length() > 0 && at >= 0 && hits.length() < limit) {
                int from = Math.max(0, at - 40), to = Math.min(text.length(), at + term.length() + 40);
                String snippet = text.substring(from, at) + "<span class=\"searchmatch\">" + text.substring(at, at + term.length())
                        + "</span>" + text.substring(at + term.length(), to);
                hits.put(new JSONObject().put("title", t).put("snippet", snippet));
            }
        }
        return hits;
    }

    /** the revisions listed in the page's "<!-- history: time|user|comment; ... -->" note, newest first; a hidden comment is left out */
    static JSONArray revisions(String html) throws Exception {
        JSONArray revisions = new JSONArray();
        Matcher m = Pattern.compile("<!-- history: (.*?) -->").matcher(html);
        if (m.find()) {
            String[] entries = m.group(1).split(";");
            for (int i = 0; i < entries.length; i++) {
                String[] f = entries[i].trim().split("\\|");
                // Revision ids are made up from the entry position, not stored ones: three entries
                // give 1003, 1002 and 1001. With no third field, put with null leaves comment out
                // of the object.
                revisions.put(new JSONObject().put("revid", 1000 + entries.length - i).put("timestamp", f[0]).put("user", f[1]).put("comment", f.length > 2 ? f[2] : null));
            }
        }
        return revisions;
    }

    static JSONArray langlinks(String html) throws Exception {
        JSONArray links = new JSONArray();
        Matcher m = Pattern.compile("<li class=\"interlanguage-link[^\"]*\"><a href=\"([^\"]*)\" title=\"([^\"]*) – [^\"]*\" lang=\"([^\"]*)\"[^>]*>([^<]*)</a>").matcher(html);
        while (m.find()) {
            // url and langname are always given here, where MediaWiki adds them only when llprop
            // asks for them.
            links.put(new JSONObject().put("lang", m.group(3)).put("url", m.group(1)).put("langname", m.group(4)).put("*", m.group(2)));
        }
        return links;
    }

    String searchPage(String host, String term) throws Exception {
        StringBuilder page = new StringBuilder("<html><body><div id=\"mw-content-text\"><ul class=\"mw-search-results\">");
        JSONArray hits = search(host, term, 20);
        for (int i = 0; i < hits.length(); i++) {
            JSONObject hit = hits.getJSONObject(i);
            String title = hit.getString("title");
            page.append("<li class=\"mw-search-result\"><div class=\"mw-search-result-heading\"><a href=\"/wiki/")
                    .append(URLEncoder.encode(title.replace(' ', '_'), "UTF-8")).append("\">").append(title).append("</a></div>")
                    .append("<div class=\"searchresult\">").append(hit.getString("snippet")).append("</div>")
                    .append("<div class=\"mw-search-result-data\">").append(plainText(articleText(host, title)).split(" ").length)
                    .append(" words</div></li>");
        }
        return page.append("</ul></div></body></html>").toString();
    }

    // ---- images and the app's own services

    /** the image address inside a Thumbor address: what follows its options */
    static String thumborSource(String path) {
        String[] parts = path.split("/");
        int i = 0;
        while (i < parts.length && (parts[i].isEmpty() || parts[i].equals("unsafe") || parts[i].matches("-?\\d*x-?\\d*")
                || parts[i].equals("smart") || parts[i].equals("fit-in") || parts[i].startsWith("filters:"))) {
            i++;
        }
        String source = String.join("/", java.util.Arrays.copyOfRange(parts, i, parts.length));
        return source.startsWith("http:") ? source.replaceFirst("^http:/+", "http://") : "http://" + source;
    }

    /** a plain PNG, one colour taken from the address */
    static byte[] image(String address) throws IOException {
        // Every image answer, whatever size or format the address names (.jpg, .svg, math), is
        // this 64 by 64 one-colour PNG, with its hue taken from the address's hash code.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(Color.HSBtoRGB((address.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** the wiki's articles served so far, most requested first */
    String popular(String wikiId) throws Exception {
        List<Map.Entry<String, Integer>> counts;
        synchronized (served) {
            counts = new ArrayList<>(served.getOrDefault(wikiId, new HashMap<String, Integer>()).entrySet());
        }
        counts.sort((a, b) -> b.getValue() - a.getValue());
        JSONArray articles = new JSONArray();
        for (Map.Entry<String, Integer> e : counts) {
            articles.put(new JSONObject().put("wikiid", wikiId).put("title", e.getKey()));
        }
        return new JSONObject().put("articles", articles).toString();
    }

    /**
     * A catalog for WikiDatabase.importFile, gzipped: the rows of the app's bundled catalog and one
     * row for each stored wiki that describes itself in a wiki.json.
     */
    byte[] debugCatalog() throws Exception {
        StringBuilder sql = new StringBuilder();
        for (String line : Files.readAllLines(new File(root, "../../src/main/catalog.sql").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("INSERT INTO wikis") || line.startsWith("INSERT INTO wikilinks")) {
                sql.append(line).append('\n');
            }
        }
        File[] hosts = root.listFiles();
        for (File host : hosts == null ? new File[0] : hosts) {
            File description = new File(host, "wiki.json");
            if (description.isFile()) {
                JSONObject d = new JSONObject(new String(Files.readAllBytes(description.toPath()), StandardCharsets.UTF_8));
                String config = new JSONObject().put("start_tag", "mw-content-text").put("remove_tags", new JSONArray()).toString();
                sql.append("INSERT INTO wikis VALUES(").append(String.join(",", q(d.getString("id")), q(d.getString("name")),
                        q(d.getString("language")), q(d.getString("category")), q(d.getString("description")),
                        q(d.getString("keywords")), q(d.toString()), q(config))).append(");\n");
                sql.append("INSERT INTO wikilinks VALUES(").append(q(d.getString("article_base"))).append(",").append(q(d.getString("id"))).append(");\n");
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(sql.toString().getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    static String q(String s) {
        return "'" + s.replace("'", "''") + "'";
    }
}
