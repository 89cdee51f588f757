package alt.dev.zoe;

import static org.junit.Assert.*;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRegistry;
import alt.dev.szmail.SZDomain;
import alt.dev.szmail.SZIdentity;
import alt.dev.szobject.SZTimeline;
import java.net.http.HttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

public class AboutPageTest {

    @BeforeClass
    public static void start() throws Exception {
        Web.start().archive("From: Ann <ann@example.net>\nTo: demo@example.org\nSubject: Hello\nMessage-ID: <w1@example.net>\n\nHello.\n");
    }

    @Test
    public void aboutPageAndStylesheet() throws Exception {
        HttpResponse about = Web.get("/about/", "demo:secret");
        assertEquals(200, about.statusCode());
        String page = (String)about.body();
        assertTrue(page.contains("0.5.6a") && page.contains(">demo<") && page.contains("1 messages"));
        int domains = SZTimeline.objectCountOfClassInStore(SZDomain.class, Web.fixture.identity.objectStore());
        assertTrue(page.contains("title = \"" + domains + " domains\""));
        HttpResponse css = Web.get("/stylesheet/", null);
        assertEquals("text/css; charset=UTF-8", css.headers().firstValue("Content-Type").get());
        assertTrue(((String)css.body()).contains("#666666"));
        assertEquals(404, Web.get("/nothing/", null).statusCode());
        HttpResponse root = Web.get("/", null);
        assertEquals(302, root.statusCode());
        assertEquals("/about/", root.headers().firstValue("Location").get());
    }

    @Test
    public void logins() throws Exception {
        HttpResponse local = Web.get("/about/", null);
        assertEquals(200, local.statusCode());
        assertTrue(((String)local.body()).contains(">" + SZIdentity.defaultIdentityName() + "<"));
        HttpResponse wrong = Web.get("/about/", "demo:wrong");
        assertEquals(401, wrong.statusCode());
        assertEquals("Basic realm=\"ZOE\"", wrong.headers().firstValue("WWW-Authenticate").get());
    }

    @Test
    public void actions() throws Exception {
        int verbosity = SZLog.verbosity();
        assertEquals(200, Web.get("/about/-/debug", null).statusCode());
        assertEquals(verbosity == -1 ? 4 : -1, SZLog.verbosity());
        assertEquals(200, Web.post("/about/-/debug", null, "action.debug=x").statusCode());
        assertEquals(verbosity == -1 ? -1 : 4, SZLog.verbosity());
        assertEquals(200, Web.get("/about/-/update", null).statusCode());
        assertEquals(200, Web.get("/about/-/toString", null).statusCode());
        assertEquals(200, Web.get("/about/-/nosuch", null).statusCode());
        assertTrue(((String)Web.get("/about/a%20b/?q=1", null).body()).contains("/about/a%20b/-/update?q=1"));
    }

    @Test
    public void permalinks() throws Exception {
        SZRegistry.Info http = SZRegistry.infoWithKey("http");
        assertEquals(http.registryURI() + "/about/", http.registryURIForObject(Web.fixture.identity).toString());
        assertNull(http.registryURIForObject("a string"));
    }
}
