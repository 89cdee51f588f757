package alt.dev.szmail;

import static org.junit.Assert.*;

import alt.dev.GreenMail;
import alt.dev.szobject.SZTimeline;
import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import org.junit.BeforeClass;
import org.junit.Test;

public class FetchTest {

    static MailFixture fixture;

    @BeforeClass
    public static void setUp() throws Exception {
        GreenMail.start();
        fixture = new MailFixture("jane", "jane@example.org");
    }

    static void send(String... ids) throws Exception {
        SZTransport transport = SZTransport.transportOfTypeWithURLInStore(SZTransport.smtp(), "smtp://test:secret@127.0.0.1:3025", fixture.identity.store());
        for (String id : ids) {
            transport.sendMessage(MailFixture.message("From: sam@example.net\nTo: test@localhost\nSubject: Fetch " + id + "\nMessage-ID: <" + id + "@example.net>\n\nBody " + id + "\n"),
                new Address[] { new InternetAddress("test@localhost") });
        }
    }

    static boolean archived(String id) {
        return SZEnvelope.envelopeWithMessageIDInStore("<" + id + "@example.net>", fixture.identity.objectStore()) != null;
    }

    @Test
    public void popDeletesImapLeavesWrongPasswordFailsDisabledIsUntouched() throws Exception {
        send("p1", "p2");
        SZAccount pop = MailFixture.accountWithAddress(fixture.identity, "pop@example.org", "pop3://test:secret@127.0.0.1:3110/INBOX");
        pop.service().setShouldDeleteMessages(true);
        pop.setIsEnabled(true);
        SZAccount wrong = MailFixture.accountWithAddress(fixture.identity, "wrong@example.org", "pop3://test:bad@127.0.0.1:3110/INBOX");
        wrong.setIsEnabled(true);
        SZAccount disabled = MailFixture.accountWithAddress(fixture.identity, "off@example.org", "pop3://test:secret@127.0.0.1:3110/INBOX");
        disabled.setIsEnabled(false);
        SZMailFetcher.fetchAll();
        fixture.waitForProcessor();
        assertEquals("fetched 2 messages", pop.status());
        assertEquals("authentication failed exception", wrong.status());
        assertEquals("disabled", disabled.status());
        assertTrue(archived("p1") && archived("p2"));
        assertEquals(0, SZMailFetcher.fetchAccount(pop));

        send("i1", "i2");
        SZAccount imap = MailFixture.accountWithAddress(fixture.identity, "imap@example.org", "imap://test:secret@127.0.0.1:3143/INBOX");
        assertEquals(2, SZMailFetcher.fetchAccount(imap));
        fixture.waitForProcessor();
        assertTrue(archived("i1") && archived("i2"));
        long files = java.nio.file.Files.walk(fixture.identity.mailStore().directory().toPath()).count();
        assertEquals(2, SZMailFetcher.fetchAccount(imap));
        fixture.waitForProcessor();
        assertEquals(files, java.nio.file.Files.walk(fixture.identity.mailStore().directory().toPath()).count());
        assertEquals(4, SZTimeline.objectCountOfClassInStore(SZEnvelope.class, fixture.identity.objectStore()));
    }
}
