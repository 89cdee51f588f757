package alt.dev.szrpcservice;

import static org.junit.Assert.*;

import alt.dev.LineClient;
import alt.dev.szfoundation.SZConnection;
import alt.dev.szfoundation.SZDate;
import alt.dev.szmail.MailFixture;
import alt.dev.szrpc.SZRPCProxy;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the RPC service and the web server on free ports over an archive of three messages and
 * calls them over HTTP. The calls cover introspection, Basic authentication, store and timeline
 * queries, and the blogger and timeline interfaces through SZRPCProxy. Setup must archive and wait
 * for the processor before starting the services, so that searches and counts see the messages.
 * bloggerThroughTheProxy deletes a post, so it is the only test that changes the archive.
 */
public class RPCTest {

    /**
     * Read by SZRPCProxy: each method becomes a remote call under the prefix given in the proxy
     * URI's fragment, with arguments passed in declared order.
     */
    public interface Blogger {
        Collection getUsersBlogs(String key, String user, String password) throws SZConnection.InvocationException;
        String newPost(String key, String blog, String user, String password, String content, Boolean publish) throws SZConnection.InvocationException;
        Collection getRecentPosts(String key, String blog, String user, String password, Integer count) throws SZConnection.InvocationException;
        Boolean deletePost(String key, String post, String user, String password, Boolean publish) throws SZConnection.InvocationException;
    }

    public interface Timeline {
        Integer objectCountOfClassWithDay(String entity, SZDate day) throws SZConnection.InvocationException;
    }

    static int port;
    static MailFixture fixture;
    /**
     * The blog ids used below are days in this yyyyMMdd form.
     */
    static final String Today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());

    @BeforeClass
    public static void start() throws Exception {
        port = LineClient.freePort();
        fixture = new MailFixture("me@example.org", "me@example.org", "alt.dev.szrpcservice.SZRPCService", "port=" + port, "alt.dev.zoe.MainService", "port=" + LineClient.freePort());
        RPCExample.archive(fixture.account);
        // Waits so the archived messages are processed before any search or count runs.
        fixture.waitForProcessor();
        SZRPCService.start();
        // the web server registers the permalinks
        alt.dev.zoe.Application.startWeb();
    }

    /**
     * Posts a call whose values are inserted as raw XML, adding Basic credentials when given.
     * Every response must carry the "SZRPC 1.0" Server header. Faults come back as body text,
     * since getInputStream would throw for an error status.
     */
    static String call(String credentials, String method, String... values) throws Exception {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>" + method + "</methodName><params>");
        for (String value : values) body.append("<param><value>").append(value).append("</value></param>");
        HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/RPC2").openConnection();
        connection.setDoOutput(true);
        if (credentials != null) connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        connection.getOutputStream().write(body.append("</params></methodCall>").toString().getBytes());
        assertEquals("SZRPC 1.0", connection.getHeaderField("Server"));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes());
        }
    }

    static String s(String value) {
        return "<string>" + value + "</string>";
    }

    @Test
    public void introspection() throws Exception {
        String methods = call(null, "system.listMethods");
        // blogger.getTemplate appears exactly once in the method list.
        assertEquals(methods.indexOf("blogger.getTemplate"), methods.lastIndexOf("blogger.getTemplate"));
        assertTrue(methods.contains("blogger.setTemplate") && methods.contains("mail.search"));
        assertTrue(call(null, "system.methodHelp", s("mail.search")).contains("Returns an array of string ids of objects matching the given value."));
        // The signature must be exactly six string entries.
        assertTrue(call(null, "system.methodSignature", s("blogger.getTemplate")).matches(".*<data>(<value><string>string</string></value>){6}</data>.*"));
        // An unknown prefix gives a fault whose text escapes the apostrophes as &apos;.
        assertTrue(call(null, "no.x").contains("RuntimeException: Unknown service &apos;no&apos;."));
    }

    @Test
    public void basicAuthentication() throws Exception {
        // The mail service is reachable only with valid credentials; with none, or with a wrong
        // password, its prefix is reported as unknown.
        assertTrue(call("me@example.org:secret", "mail.search", s("Lunch")).contains("object://"));
        assertTrue(call(null, "mail.search", s("Lunch")).contains("Unknown service &apos;mail&apos;."));
        assertTrue(call("me@example.org:wrong", "mail.search", s("Lunch")).contains("Unknown service &apos;mail&apos;."));
        // Years are encoded as dateTime values for the first day of the year.
        assertTrue(call("me@example.org:secret", "timeline.yearsForClass", s("alt.dev.szmail.SZEnvelope")).contains("20240101T00:00:00"));
        assertTrue(call("me@example.org:secret", "timeline.yearsForClass", s("alt.dev.NoSuch")).contains("invalid class name."));
        // A Specification struct with a KeyValue qualifier; the lower-case "lunch" still matches
        // exactly the one Lunch message.
        String spec = "<struct><member><name>class</name><value>Specification</value></member><member><name>entity</name><value>alt.dev.szmail.SZEnvelope</value></member>"
            + "<member><name>qualifier</name><value><struct><member><name>class</name><value>KeyValue</value></member><member><name>key</name><value>subject</value></member>"
            + "<member><name>operator</name><value>equal</value></member><member><name>value</name><value>lunch</value></member></struct></value></member></struct>";
        assertEquals(1, call("me@example.org:secret", "store.objectsWithSpecification", spec).split("object://").length - 1);
    }

    @Test
    public void accountOutsideTheObjectStoreHasAPermalink() throws Exception {
        // The account is fetched by its object URL, and the result must include a permalink member
        // and no fault.
        String account = call("me@example.org:secret", "store.objectWithID", s("object://" + fixture.account.id()));
        assertTrue(account, account.contains("<name>permalink</name>") && !account.contains("fault"));
    }

    @Test
    public void bloggerThroughTheProxy() throws Exception {
        // The fragment "blogger" selects the method prefix, and protocol() gives a Blogger
        // implementation that sends RPC calls.
        Blogger blogger = (Blogger)SZRPCProxy.proxy(new URI("http://localhost:" + port + "/RPC2#blogger"), Blogger.class).protocol();
        Map blog = (Map)blogger.getUsersBlogs("k", "me@example.org", "secret").iterator().next();
        assertEquals(Today, blog.get("blogid"));
        // a null argument keeps its place
        assertEquals(blog, blogger.getUsersBlogs(null, "me@example.org", "secret").iterator().next());
        // the proxy travels as its address and interface
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Serializing the proxy and reading it back gives the same instance that proxy() returns
        // for that URI and interface.
        alt.dev.szfoundation.SZSerialization.writeObject(SZRPCProxy.proxy(new URI("http://localhost:" + port + "/RPC2#blogger"), Blogger.class), bytes);
        assertSame(SZRPCProxy.proxy(new URI("http://localhost:" + port + "/RPC2#blogger"), Blogger.class),
            alt.dev.szfoundation.SZSerialization.readObject(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        // Two messages fall on today's blog.
        assertEquals(2, blogger.getRecentPosts("k", Today, "me@example.org", "secret", 10).size());
        // A blog id other than Today returns the older message, with its body as content.
        Map old = (Map)blogger.getRecentPosts("k", "20240105", "me@example.org", "secret", 10).iterator().next();
        assertTrue(((String)old.get("content")).contains("Old news body."));
        try {
            // Posting is refused, and the server's IllegalStateException text is passed through in
            // the fault.
            blogger.newPost("k", Today, "me@example.org", "secret", "x", Boolean.TRUE);
            fail();
        } catch (SZConnection.InvocationException e) {
            assertTrue(e.getMessage().contains("IllegalStateException: I honestly think you ought to calm down"));
        }
        try {
            blogger.getUsersBlogs("k", "me@example.org", "wrong");
            fail();
        } catch (SZConnection.InvocationException e) {
            assertTrue(e.getMessage().endsWith("IllegalArgumentException: Who?"));
        }
        // Here the credentials travel in the URI's user info instead of as arguments, and the
        // fragment selects the timeline prefix.
        Timeline timeline = (Timeline)SZRPCProxy.proxy(new URI("http", "me@example.org:secret", "localhost", port, "/RPC2", null, "timeline"), Timeline.class).protocol();
        assertEquals(Integer.valueOf(2), timeline.objectCountOfClassWithDay("alt.dev.szmail.SZEnvelope", SZDate.today()));
        Map lunch = (Map)blogger.getRecentPosts("k", Today, "me@example.org", "secret", 10).iterator().next();
        // Deletes the first recent post by its postid, leaving one post for today.
        assertEquals(Boolean.TRUE, blogger.deletePost("k", (String)lunch.get("postid"), "me@example.org", "secret", Boolean.TRUE));
        assertEquals(1, blogger.getRecentPosts("k", Today, "me@example.org", "secret", 10).size());
    }
}
