/*
 * Tests the POP server over real sockets with LineClient. One server and one archive of two
 * messages are started for the whole class. The server's accept callback reads the shared refuse
 * flag, so a test can make new connections fail. The sessions cover greeting, capabilities, login,
 * listing, retrieval, dot-stuffing, errors and QUIT.
 */
package alt.dev.szpop;

import static org.junit.Assert.*;

import alt.dev.LineClient;
import alt.dev.szmail.MailFixture;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

public class POPTest {

    static int port;
    static MailFixture fixture;
    /**
     * Volatile because the server's accept callback reads it on another thread;
     * refusedClientIsClosed sets it and resets it in a finally block, so later connections are
     * accepted again.
     */
    static volatile boolean refuse = false;

    @BeforeClass
    public static void start() throws Exception {
        port = LineClient.freePort();
        fixture = new MailFixture("demo", "demo@example.org", "alt.dev.szpop.SZPOP", "port=" + port);
        fixture.archive("From: ann@example.net\nTo: demo@example.org\nSubject: Hello\nDate: Mon, 15 Mar 2004 10:00:00 +0000\nMessage-ID: <hello@example.net>\n\nHello.\n.hidden\n",
            "From: bob@example.net\nTo: demo@example.org\nSubject: Lunch\nDate: Tue, 16 Mar 2004 10:00:00 +0000\nMessage-ID: <lunch@example.net>\n\nLunch?\n");
        // The callback returns false while refuse is set, and the server then turns the connection
        // away.
        SZPOP.server().start((server, address) -> !refuse);
    }

    /**
     * Reads the greeting and logs in as demo with the right password; POPFetchLimitTest uses it
     * too.
     */
    static LineClient login(int port) throws Exception {
        LineClient client = new LineClient(port);
        assertEquals("+OK Hi", client.line());
        assertEquals("+OK ", client.call("USER demo"));
        assertEquals("+OK Welcome", client.call("PASS secret"));
        return client;
    }

    @Test
    public void session() throws Exception {
        try (LineClient client = new LineClient(port)) {
            assertEquals("+OK Hi", client.line());
            assertEquals("+OK Capability list follows", client.call("CAPA"));
            List verbs = client.block();
            assertTrue(verbs.contains("RETR") && verbs.contains("UIDL") && !verbs.contains("UNKNOWN"));
            // STAT is rejected before a successful login.
            assertEquals("-ERR ", client.call("STAT"));
            assertEquals("+OK ", client.call("USER demo"));
            assertEquals("-ERR Authentication failed.", client.call("PASS wrong"));
        }
        try (LineClient client = login(port)) {
            // STAT and LIST agree on two messages.
            assertEquals("+OK 2 8000", client.call("STAT"));
            assertEquals("+OK 2 8000", client.call("LIST"));
            assertEquals(2, client.block().size());
            assertTrue(client.call("LIST 1").startsWith("+OK 1 "));
            assertEquals("+OK unique-id listing follows", client.call("UIDL"));
            List ids = client.block();
            assertEquals("+OK " + ids.get(1), client.call("UIDL 2"));
            assertEquals("+OK Message follows", client.call("RETR 1"));
            List message = client.block();
            // Message numbers do not follow archive order, so the number of the Hello message is
            // found by checking whether message 1 has its subject.
            int hello = message.contains("Subject: Hello") ? 1 : 2;
            assertEquals("+OK Message follows", client.call("RETR " + hello));
            message = client.block();
            // The body line ".hidden" arrives dot-stuffed as "..hidden", and block() returns it
            // unchanged.
            assertTrue(message.contains("..hidden"));
            assertEquals("", message.get(message.size() - 1));
            assertEquals("+OK Message follows", client.call("TOP " + hello + " 0"));
            List headers = client.block();
            // TOP with zero lines sends headers only, so the body line "Hello." is absent.
            assertTrue(headers.contains("Subject: Hello") && !headers.contains("Hello."));
            assertEquals("+OK ", client.call("NOOP"));
            assertEquals("-ERR Message (9) does not exist.", client.call("RETR 9"));
            assertEquals("+OK Bye", client.call("QUIT"));
            // After QUIT the server closes the connection, so the next read gives null.
            assertNull(client.line());
        }
    }

    @Test
    public void refusedClientIsClosed() throws Exception {
        refuse = true;
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            // With refuse set, the server closes the socket before any greeting, so the first read
            // is end of stream.
            assertEquals(-1, socket.getInputStream().read());
        } finally {
            refuse = false;
        }
    }

    @Test
    public void mistakes() throws Exception {
        try (LineClient client = new LineClient(port)) {
            client.line();
            assertEquals("-ERR ?", client.call("FOO"));
            assertEquals("+OK ", client.call("USER nobody"));
            // The right password for an unknown user also fails.
            assertEquals("-ERR Authentication failed.", client.call("PASS secret"));
        }
        try (LineClient client = login(port)) {
            // Numbers out of range and numbers that do not parse must both give -ERR.
            for (String command : new String[] { "LIST 9", "LIST x", "TOP 9 0", "TOP x 0", "UIDL 9", "UIDL x" }) {
                assertTrue(command, client.call(command).startsWith("-ERR"));
            }
        }
    }
}
