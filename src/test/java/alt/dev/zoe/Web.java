package alt.dev.zoe;

import alt.dev.LineClient;
import alt.dev.szmail.MailFixture;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

// The web server of the tests, started once per JVM as Application does, and an HTTP client that follows no redirect.
public final class Web {

    public static int port;
    public static MailFixture fixture;
    private static final HttpClient Client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    public static synchronized MailFixture start() throws Exception {
        if (fixture == null) {
            port = LineClient.freePort();
            fixture = new MailFixture("demo", "demo@example.org", "alt.dev.zoe.MainService", "port=" + port);
            Application.startWeb();
        }
        return fixture;
    }

    public static HttpResponse get(String path, String credentials) throws Exception {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)), credentials);
    }

    public static HttpResponse post(String path, String credentials, String form) throws Exception {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)), credentials);
    }

    private static HttpResponse send(HttpRequest.Builder builder, String credentials) throws Exception {
        if (credentials != null) builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        return Client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }
}
