// Stand-in for the Simple HTTP server's simple.http.serve.Server (not in any registry):
// loads resources by class name, links path patterns to them and serves them with the JDK's
// com.sun.net.httpserver, one request at a time; a GET that no resource takes gets the class-path
// resource of its path.
package simple.http.serve;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import simple.http.Request;
import simple.http.Response;
import simple.util.net.Parameters;

public class Server {

    private final Context _context;
    private final Map _resources = new HashMap();
    private final Map _links = new HashMap();
    private HttpServer _server = null;

    public Server(Context context) {
        _context = context;
    }

    /** Makes one instance of the Resource class through its public (Context) constructor. */
    public void load(String name, String className) throws Exception {
        _resources.put(name, Class.forName(className).getConstructor(new Class[] { Context.class }).newInstance(new Object[] { _context }));
    }

    /** "/x/*" links the paths under /x/ (the longest pattern wins); a pattern without * links its path only. */
    public void link(String pattern, String name) {
        _links.put(pattern, name);
    }

    private Resource resourceForPath(String path) {
        String best = null;
        for (Iterator i = _links.keySet().iterator(); i.hasNext();) {
            String pattern = (String)i.next();
            boolean matches = pattern.endsWith("*") ? path.startsWith(pattern.substring(0, pattern.length() - 1)) : path.equals(pattern);
            if (matches && (best == null || pattern.length() > best.length())) best = pattern;
        }
        return (best == null) ? null : (Resource)_resources.get(_links.get(best));
    }

    public void connect(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress(port), 0);
        _server.createContext("/", exchange -> {
            try {
                serve(exchange);
            } finally {
                exchange.close();
            }
        });
        _server.start();
    }

    public void close() {
        if (_server != null) {
            _server.stop(0);
            _server = null;
        }
    }

    /** The class-path resource of the path; null for none or a directory. */
    private URL urlForPath(String path) {
        try {
            URL url = Server.class.getResource(path);
            return (url == null || (url.getProtocol().equals("file") && new File(url.toURI()).isDirectory())) ? null : url;
        } catch (Exception e) {
            return null;
        }
    }

    private void serve(final HttpExchange exchange) throws IOException {
        final byte[] body = exchange.getRequestBody().readAllBytes();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int[] code = { 200 };
        Request request = new Request() {
            private Parameters _parameters = null;
            public String getURI() { return exchange.getRequestURI().toString(); }
            public String getValue(String name) { return exchange.getRequestHeaders().getFirst(name); }
            public InetAddress getInetAddress() { return exchange.getRemoteAddress().getAddress(); }
            public Parameters getParameters() {
                if (_parameters == null) {
                    _parameters = new Parameters();
                    _parameters.addEncoded(exchange.getRequestURI().getRawQuery());
                    String type = getValue("Content-Type");
                    if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                        _parameters.addEncoded(new String(body, java.nio.charset.StandardCharsets.ISO_8859_1));
                    }
                }
                return _parameters;
            }
        };
        Response response = new Response() {
            public void setCode(int value) { code[0] = value; }
            public void set(String name, String value) { exchange.getResponseHeaders().set(name, value); }
            public OutputStream getOutputStream() { return out; }
        };
        String path = _context.getRequestPath(request.getURI());
        Resource resource = resourceForPath(path);
        URL url = (resource == null && exchange.getRequestMethod().equals("GET")) ? urlForPath(path) : null;
        if (resource != null) {
            resource.handle(request, response);
        } else if (url != null) {
            exchange.getResponseHeaders().set("Content-Type", Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(path), "application/octet-stream"));
            try (InputStream in = url.openStream()) {
                in.transferTo(out);
            }
        } else {
            code[0] = 404;
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            out.write("<html><body>404 Not Found</body></html>".getBytes());
        }
        exchange.sendResponseHeaders(code[0], (out.size() == 0) ? -1 : out.size());
        if (out.size() > 0) {
            exchange.getResponseBody().write(out.toByteArray());
        }
    }
}
