/*
 * Gives the RSS tests an in-process HTTP feed server. Tests put feed text into feeds under a
 * request path and point clients at url(path). They then read requests to see what clients asked
 * for and with which If-Modified-Since value. The handler runs on the server's threads, so
 * requests is appended under its own lock.
 */
package alt.dev.szrss;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Serves feeds on 127.0.0.1, in UTF-8 unless they declare ISO-8859-1, and records the If-Modified-Since header of each request; 304 when it is set and the feed unchanged.
public final class FeedServer {

    /**
     * Maps a request path to feed text; a feed containing "<!--new-->" is served in full even to a
     * conditional request.
     */
    public final Map feeds = new HashMap();
    /**
     * One "path since" entry per request; since reads "null" when the header was absent.
     */
    public final List requests = new ArrayList();
    public final HttpServer server;

    public FeedServer() throws Exception {
        // Port 0 lets the system choose a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            synchronized (requests) { requests.add(path + " " + since); }
            String feed = (String)feeds.get(path);
            // For example, a known feed without the marker gets 304 when If-Modified-Since is
            // present and 200 when it is absent; an unknown path gets 404.
            int code = (feed == null) ? 404 : (since != null && !feed.contains("<!--new-->")) ? 304 : 200;
            // Sent with every response, so clients have a date to return in If-Modified-Since.
            exchange.getResponseHeaders().set("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
            byte[] bytes = (code == 200) ? feed.getBytes(feed.contains("encoding=\"ISO-8859-1\"") ? "ISO-8859-1" : "UTF-8") : new byte[0];
            // A length of -1 tells HttpServer that no body follows, as for 304 and 404.
            exchange.sendResponseHeaders(code, (code == 200) ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
