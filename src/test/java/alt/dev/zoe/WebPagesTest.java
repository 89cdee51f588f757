package alt.dev.zoe;

import static org.junit.Assert.*;

import alt.dev.szmail.SZAccount;
import alt.dev.szmail.SZIdentity;
import alt.dev.szmail.SZProvider;
import java.net.http.HttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

// The authentication page of the default identity (logged in from loopback), the account editor, and the day, list and URL pages.
public class WebPagesTest {

    static String me;

    @BeforeClass
    public static void start() throws Exception {
        Web.start();
        SZIdentity identity = SZIdentity.defaultIdentity();
        me = identity.name();
        alt.dev.szmail.SZAccount account = alt.dev.szmail.MailFixture.accountWithAddress(identity, "me@example.org", null);
        WebExample.archive(account);
        // a day with list mail only
        alt.dev.szmail.SZMail.saveMessage(alt.dev.szmail.MailFixture.message(WebExample.Messages[2].replace("Fri, 15", "Sat, 16").replace("news2", "news3")), account);
        Web.fixture.waitForProcessor();
        alt.dev.szmail.SZMailProcessor processor = alt.dev.szmail.SZMailProcessor.processorWithIdentityInGroup(identity, alt.dev.szfoundation.SZSystem.group());
        identity.queue().setDelegate(processor);
        processor.queueDidChange(identity.queue());
        for (int i = 0; i < 100 && (alt.dev.szmail.SZEnvelope.envelopeWithMessageIDInStore("<news2@example.org>", identity.objectStore()) == null
            || alt.dev.szmail.SZEnvelope.envelopeWithMessageIDInStore("<news3@example.org>", identity.objectStore()) == null); i++) Thread.sleep(100);
    }

    static String body(HttpResponse response) {
        return (String)response.body();
    }

    static String auth(String form) throws Exception {
        HttpResponse response = Web.post("/preferences/services/authentication/-/save", me + ":secret123", form);
        return (response.statusCode() == 302) ? body(Web.get("/about/", me + ":secret123")) : body(response);
    }

    @Test
    public void authentication() throws Exception {
        String page = body(Web.get("/preferences/services/authentication/", null));
        assertTrue(page.contains("AUTHENTICATION") && page.contains("name=\"text.currentPassword\" size=\"20\" disabled"));
        assertTrue(body(Web.post("/preferences/services/authentication/-/save", null, "text.newPassword=secret123&text.confirmation=secret124&boolean.hasAutoLogin=true&action.save=x"))
            .contains("new password doesn't match confirmation."));
        assertFalse(SZIdentity.defaultIdentity().hasSignature());
        HttpResponse saved = Web.post("/preferences/services/authentication/-/save", null, "text.newPassword=secret123&text.confirmation=secret123&boolean.hasAutoLogin=true&action.save=x");
        assertEquals("/about/", saved.headers().firstValue("Location").get());
        assertTrue(body(Web.get("/about/", null)).contains("Authentication changes saved."));
        assertTrue(SZIdentity.defaultIdentity().hasValidSignature("secret123"));
        for (String bad : new String[] { "text.newPassword=short&text.confirmation=short", "text.newPassword=" + me + "&text.confirmation=" + me,
                "text.newPassword=secret123&text.confirmation=secret123", "text.currentPassword=wrong1&text.newPassword=other123&text.confirmation=other123" }) {
            auth(bad + "&boolean.hasAutoLogin=true&action.save=x");
            assertTrue(bad, SZIdentity.defaultIdentity().hasValidSignature("secret123"));
        }
        assertEquals(302, Web.post("/preferences/services/authentication/-/save", null, "text.currentPassword=secret123&action.save=x").statusCode());
        assertEquals(Boolean.FALSE, SZIdentity.defaultIdentity().hasAutoLogin());
        assertEquals(401, Web.get("/about/", null).statusCode());
        assertEquals(200, Web.get("/about/", me + ":secret123").statusCode());
        assertEquals("/about/", Web.post("/preferences/services/authentication/-/cancel", me + ":secret123", "action.cancel=x").headers().firstValue("Location").get());
        auth("text.currentPassword=secret123&boolean.hasAutoLogin=true&action.save=x");
    }

    static String account(String path, String form) throws Exception {
        HttpResponse response = Web.post("/inspector/account/" + path + "-/", Web.fixture.identity.name() + ":secret", form);
        return (response.statusCode() == 302) ? body(Web.get("/about/", "demo:secret")) : body(response);
    }

    @Test
    public void accounts() throws Exception {
        assertTrue(body(Web.get("/inspector/account/", "demo:secret")).contains("new account"));
        assertTrue(account("", "text.hostPassword=pw1&action.save=x").contains("Empty address. Empty host name. Empty smtp host."));
        assertTrue(account("", "index.type=1&text.address=team.lead@example.org&text.hostPassword=pw1&action.save=x").contains("team.lead@example.org&#8217; saved."));
        SZAccount team = Web.fixture.identity.accountWithAddress("team.lead@example.org");
        assertEquals("pop3://team.lead:pw1@pop3.example.org:110", ((SZProvider)team.service()).url());
        String page = body(Web.get("/inspector/account/team.lead@example.org/", "demo:secret"));
        assertTrue(page.contains("value=\"Team Lead\"") && page.contains("value=\"smtp.example.org\""));
        account("team.lead@example.org/", "index.type=7&text.address=team.lead@example.org&text.hostName=mail.example.org&text.hostUserName=team.lead&text.hostPassword=pw1"
            + "&boolean.isHostSecure=true&text.smtpHostName=smtp.example.org&text.smtpUserName=team.lead&text.smtpPassword=pw1&action.save=x");
        assertTrue(((SZProvider)team.service()).url().contains("mail.example.org:995"));
        assertEquals("pop3", team.service().type().name());
        assertTrue(account("team.lead@example.org/", "action.importMail=x").contains("importing mail boxes..."));
        assertTrue(account("", "action.importMail=x").contains("save your account first"));
        assertTrue(account("team.lead@example.org/", "action.discard=x").contains("discarded."));
        assertEquals(404, Web.get("/inspector/account/team.lead@example.org/", "demo:secret").statusCode());
        // a folder after the host is no part of the default SMTP host
        account("", "index.type=0&text.address=box@example.org&text.hostName=imap.example.org/Archive&text.hostPassword=pw1&action.save=x");
        assertEquals("smtp://box:pw1@smtp.example.org:25/", Web.fixture.identity.accountWithAddress("box@example.org").transport().url());
    }

    @Test
    public void dayListAndURLPages() throws Exception {
        String day = body(Web.get("/inspector/date/2024-03-15/", null));
        assertTrue(day.contains("Friday, March 15, 2024") && day.contains("March 2024") && day.contains("1 ITEM") && day.contains("Personal note"));
        assertTrue(day.contains("/inspector/list/announce.example.org/2024-03-15/") && day.contains("Announce"));
        assertEquals(404, Web.get("/inspector/date/2024-13-45/", null).statusCode());
        String listDay = body(Web.get("/inspector/date/2024-03-16/", null));
        assertTrue(listDay, listDay.contains("/inspector/list/announce.example.org/2024-03-16/") && !listDay.contains("ITEM"));
        assertEquals(200, Web.get("/inspector/date/2024-03-01/", null).statusCode());
        String list = body(Web.get("/inspector/list/announce.example.org/2024-03-15/", null));
        assertTrue(list.contains("Example News") && list.contains("Issue one") && list.contains("Issue two") && !list.contains("Personal note"));
        assertEquals(404, Web.get("/inspector/list/none.example.org/2024-03-15/", null).statusCode());
        String uris = body(Web.get("/inspector/uris/", null));
        assertTrue(uris.contains("<b>F</b>") && uris.contains(">/pub</a>") && uris.contains(">/docs</a>") && uris.contains(">/news/1</a>"));
        assertTrue(SZDateInspector.descriptionForObject(alt.dev.szfoundation.SZDate.today()).equals("today"));
    }

    @Test
    public void pictures() throws Exception {
        HttpResponse mac = Web.get("/Mac.png", null);
        assertEquals("200 image/png", mac.statusCode() + " " + mac.headers().firstValue("Content-Type").get());
        assertEquals(404, Web.get("/nothing.png", null).statusCode());
        assertEquals(404, Web.get("/alt/dev/", null).statusCode());
        java.nio.file.Files.write(new java.io.File(alt.dev.szfoundation.SZSystem.homeDirectory(), "Home.png").toPath(), "home".getBytes());
        assertEquals(404, Web.get("/Home.png", null).statusCode());
    }
}
