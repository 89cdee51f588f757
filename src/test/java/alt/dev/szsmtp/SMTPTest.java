package alt.dev.szsmtp;

import static org.junit.Assert.*;

import alt.dev.GreenMail;
import alt.dev.LineClient;
import alt.dev.szmail.MailFixture;
import alt.dev.szmail.SZEnvelope;
import alt.dev.szmail.SZTransport;
import java.util.Base64;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

public class SMTPTest {

    static int port;
    static MailFixture fixture;

    @BeforeClass
    public static void start() throws Exception {
        GreenMail.start();
        port = LineClient.freePort();
        fixture = new MailFixture("demo", "demo@example.org", "alt.dev.szsmtp.SZSMTP", "port=" + port);
        SZSMTP.server().start(null);
    }

    static void relayTo(String url) {
        fixture.account.setTransport(SZTransport.transportOfTypeWithURLInStore(SZTransport.smtp(), url, fixture.identity.store()));
    }

    static String plain(String name, String password) {
        return Base64.getEncoder().encodeToString(("\0" + name + "\0" + password).getBytes());
    }

    static LineClient login(String name) throws Exception {
        LineClient client = new LineClient(port);
        assertEquals("220 ESMTP Service ready", client.line());
        assertEquals("235 Authentication successful", client.call("AUTH PLAIN " + plain(name, "secret")));
        return client;
    }

    static String send(LineClient client, String id) throws Exception {
        assertEquals("250 OK", client.call("MAIL FROM:<demo@example.org> SIZE=100"));
        assertEquals("250 OK", client.call("RCPT TO:<friend@example.org>"));
        assertTrue(client.call("DATA").startsWith("354 "));
        client.send("From: demo@example.org\r\nTo: friend@example.org\r\nSubject: " + id + "\r\nMessage-ID: <" + id + "@example.org>\r\n\r\nHi.\r\n..dotted\r\n.");
        return client.line();
    }

    static boolean archived(String id) throws Exception {
        fixture.waitForProcessor();
        return SZEnvelope.envelopeWithMessageIDInStore("<" + id + "@example.org>", fixture.identity.objectStore()) != null;
    }

    // The messages that the GreenMail stand-in holds for friend@example.org, read over its POP3.
    static List relayed() throws Exception {
        try (LineClient pop = new LineClient(3110)) {
            pop.line();
            pop.call("USER friend@example.org");
            if (!pop.call("PASS friend@example.org").startsWith("+OK")) return new java.util.ArrayList();
            pop.call("LIST");
            List list = pop.block();
            if (!list.isEmpty()) {
                pop.call("RETR " + list.size());
                list.add(pop.block());
            }
            return list;
        }
    }

    @Test
    public void relaysAndArchives() throws Exception {
        relayTo("smtp://test:secret@127.0.0.1:3025");
        try (LineClient client = new LineClient(port)) {
            assertEquals("220 ESMTP Service ready", client.line());
            assertEquals("250-Hello", client.call("EHLO localhost"));
            assertEquals("250 AUTH PLAIN LOGIN", client.line());
            assertEquals("530 Authentication required", client.call("MAIL FROM:<demo@example.org>"));
            assertEquals("530 Authentication required", client.call("RCPT TO:<friend@example.org>"));
            assertEquals("530 Authentication required", client.call("DATA"));
            assertEquals("535 Authentication failed", client.call("AUTH PLAIN " + plain("demo", "wrong")));
            assertEquals("235 Authentication successful", client.call("AUTH PLAIN " + plain("demo", "secret")));
            assertEquals("503 Already authenticated", client.call("AUTH PLAIN " + plain("demo", "secret")));
            assertEquals("553 Invalid sender address", client.call("MAIL FROM:<stranger@example.org>"));
            assertEquals("503 No sender specified. Use MAIL first.", client.call("RCPT TO:<friend@example.org>"));
            assertEquals("250 OK", client.call("MAIL FROM:<demo@example.org>"));
            assertEquals("503 No recipients specified. Use RCPT first.", client.call("DATA"));
            assertEquals("250 OK", send(client, "relay1"));
            assertEquals("250 OK", client.call("RSET"));
            assertEquals("503 No sender specified. Use MAIL first.", client.call("RCPT TO:<friend@example.org>"));
            assertEquals("500 Command unrecognized", client.call("FOO"));
            assertEquals("221 Bye", client.call("QUIT"));
            assertNull(client.line());
        }
        assertTrue(archived("relay1"));
        List relayed = relayed();
        assertEquals(2, relayed.size());
        List message = (List)relayed.get(1);
        assertTrue(message.contains("Subject: relay1") && message.contains("..dotted"));
    }

    @Test
    public void loginImportFailedRelay() throws Exception {
        relayTo("smtp://test:secret@127.0.0.1:3025");
        try (LineClient client = new LineClient(port)) {
            client.line();
            assertEquals("334 VXNlcm5hbWU6", client.call("AUTH LOGIN"));
            assertEquals("334 UGFzc3dvcmQ6", client.call(Base64.getEncoder().encodeToString("demo".getBytes())));
            assertEquals("235 Authentication successful", client.call(Base64.getEncoder().encodeToString("secret".getBytes())));
        }
        try (LineClient client = new LineClient(port)) {
            client.line();
            assertEquals("504 Unrecognized authentication type", client.call("AUTH CRAM-MD5"));
            assertEquals("334 UGFzc3dvcmQ6", client.call("AUTH LOGIN " + Base64.getEncoder().encodeToString("demo".getBytes())));
            assertEquals("235 Authentication successful", client.call(Base64.getEncoder().encodeToString("secret".getBytes())));
        }
        int before = relayed().size();
        try (LineClient client = login("demo/import")) {
            assertEquals("250 OK", send(client, "import1"));
        }
        assertTrue(archived("import1"));
        assertEquals(before, relayed().size());
        relayTo("smtp://test:secret@127.0.0.1:" + LineClient.freePort());
        try (LineClient client = login("demo")) {
            assertTrue(send(client, "closed1").startsWith("554 Transaction failed: "));
        }
        assertTrue(archived("closed1"));
        // the connection drops before the lone "."
        try (LineClient client = login("demo/import")) {
            assertEquals("250 OK", client.call("MAIL FROM:<demo@example.org>"));
            assertEquals("250 OK", client.call("RCPT TO:<friend@example.org>"));
            assertTrue(client.call("DATA").startsWith("354 "));
            client.send("From: demo@example.org\r\nSubject: dropped1\r\nMessage-ID: <dropped1@example.org>\r\n\r\nHalf a");
        }
        Thread.sleep(1000);
        assertFalse(archived("dropped1"));
    }
}
