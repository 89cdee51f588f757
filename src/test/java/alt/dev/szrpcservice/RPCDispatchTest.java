/*
 * Sends raw HTTP to the RPC service over a socket to check how it handles malformed bodies, a
 * missing Content-Length, several requests on one kept-alive connection, and a call with too many
 * arguments. The class setup starts the service once on a free port, and each exchange opens a new
 * socket.
 */
package alt.dev.szrpcservice;

import static org.junit.Assert.*;

import alt.dev.LineClient;
import alt.dev.szmail.MailFixture;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import org.junit.BeforeClass;
import org.junit.Test;

public class RPCDispatchTest {

    static int port;

    @BeforeClass
    public static void start() throws Exception {
        port = LineClient.freePort();
        new MailFixture("me@example.org", "me@example.org", "alt.dev.szrpcservice.SZRPCService", "port=" + port);
        SZRPCService.start();
    }

    /**
     * Writes all requests on one socket and then shuts down output, so the server sees end of
     * input. It then reads until the server closes. ISO-8859-1 maps each char to one byte in both
     * directions.
     */
    static String exchange(String... requests) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            for (String request : requests) out.write(request.getBytes("ISO-8859-1"));
            out.flush();
            socket.shutdownOutput();
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    /**
     * Content-Length is body.length(), which equals the byte count only because the bodies here
     * are ASCII.
     */
    static String post(String body, boolean keepAlive) {
        return "POST /RPC2 HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/xml\r\n" + (keepAlive ? "Connection: keep-alive\r\n" : "")
            + "Content-Length: " + body.length() + "\r\n\r\n" + body;
    }

    static String call(String method, String... strings) {
        StringBuilder body = new StringBuilder("<methodCall><methodName>" + method + "</methodName><params>");
        for (String s : strings) body.append("<param><value><string>").append(s).append("</string></value></param>");
        return body.append("</params></methodCall>").toString();
    }

    @Test
    public void mistakesAndKeepAlive() throws Exception {
        // A body that is not a method call gets no response at all; the connection just closes.
        assertEquals("", exchange(post("<hello/>", false)));
        // A POST without Content-Length is also closed without a response.
        assertEquals("", exchange("POST /RPC2 HTTP/1.1\r\nHost: localhost\r\n\r\n" + call("system.listMethods")));
        // The first request keeps the connection open, so both requests are answered; splitting on
        // the status line gives one more piece than the number of responses.
        String both = exchange(post(call("system.methodHelp", "mail.search"), true), post(call("system.listMethods"), false));
        assertEquals(2, both.split("HTTP/1.1 200").length - 1);
        // Three arguments match no methodHelp signature, and the fault names
        // NoSuchMethodException.
        assertTrue(exchange(post(call("system.methodHelp", "a", "b", "c"), false)).contains("NoSuchMethodException"));
        try {
            // identify with a null password throws before any lookup.
            new SZBlog.Blogger().identify("me@example.org", null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Password please!", e.getMessage());
        }
    }
}
