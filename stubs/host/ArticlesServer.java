// Stand-in for the articles web service the app talks to (it cannot be had here). It serves
// GET /api/index.php from a folder of article files N.html, each named by its <title>:
//   q=articlesNames                                  the newest 25 as {"articles":[{"articleId","articleName"}]}
//   q=readArticle&articleId=N                        the article's HTML, empty when there is none
//   q=saveGcmId&deviceId=D&deviceGcmId=G&deviceType=T records G for D, answers [{"code":"1"}] when it
//                                                    is new or changed, [{"code":"0"}] when already recorded
// Run: java stubs/host/ArticlesServer.java FOLDER   (listens on localhost:8080, as strings.xml says)
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticlesServer implements HttpHandler {
    public static final int PORT = 8080;
    private static final int LIST_SIZE = 25;
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private final File folder;
    private final Map<String, String> gcmIdsByDevice = new ConcurrentHashMap<>();
    private HttpServer server;

    public ArticlesServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        new ArticlesServer(new File(args[0])).start();
        System.out.println("Serving " + args[0] + " on http://localhost:" + PORT + "/api/index.php");
    }

    public ArticlesServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/api/index.php", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String gcmIdOf(String deviceId) {
        return gcmIdsByDevice.get(deviceId);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String q = String.valueOf(query.get("q"));
        String body;
        String type = "application/json";
        if (q.equals("articlesNames")) {
            body = articlesNames();
        } else if (q.equals("readArticle")) {
            File article = articleFile(query.get("articleId"));
            body = article == null ? "" : read(article);
            type = "text/html";
        } else if (q.equals("saveGcmId")) {
            String gcmId = String.valueOf(query.get("deviceGcmId"));
            String previous = gcmIdsByDevice.put(String.valueOf(query.get("deviceId")), gcmId);
            body = "[{\"code\":\"" + (gcmId.equals(previous) ? "0" : "1") + "\"}]";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String articlesNames() throws IOException {
        TreeMap<Long, File> newestFirst = new TreeMap<>((a, b) -> Long.compare(b, a));
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String id = file.getName().replaceFirst("\\.html$", "");
            if (!id.equals(file.getName()) && id.matches("\\d+")) {
                newestFirst.put(Long.parseLong(id), file);
            }
        }
        StringBuilder json = new StringBuilder("{\"articles\":[");
        int count = 0;
        for (Map.Entry<Long, File> entry : newestFirst.entrySet()) {
            if (count++ == LIST_SIZE) {
                break;
            }
            Matcher title = TITLE.matcher(read(entry.getValue()));
            String name = title.find() ? title.group(1).trim() : "";
            json.append(count > 1 ? "," : "").append("{\"articleId\":\"").append(entry.getKey())
                    .append("\",\"articleName\":\"").append(jsonEscape(name)).append("\"}");
        }
        return json.append("]}").toString();
    }

    private File articleFile(String articleId) {
        if (articleId == null || !articleId.matches("\\d+")) {
            return null;
        }
        File file = new File(folder, articleId + ".html");
        return file.isFile() ? file : null;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String jsonEscape(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }
}
