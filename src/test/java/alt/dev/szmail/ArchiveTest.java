package alt.dev.szmail;

import static org.junit.Assert.*;

import alt.dev.szobject.SZStore;
import alt.dev.szobject.SZTimeline;
import java.io.File;
import java.util.Collection;
import javax.mail.internet.InternetAddress;
import org.junit.BeforeClass;
import org.junit.Test;

public class ArchiveTest {

    static final String A = "From: Jane Doe <jane@mail.example.com>\nOrganization: Example Corp.\nTo: bob@lists.acme.co.uk, tom@example.org\nCc: ann@example.org\n"
        + "Subject: Budget\nDate: Mon, 15 Mar 2004 10:00:00 +0100\nMessage-ID: <a@mail.example.com>\n\nThe budget is at www.example.com/plan today.\n";
    static final String B = "From: Bob <bob@lists.acme.co.uk>\nTo: jane@mail.example.com\nSubject: Re: Budget\nDate: Tue, 16 Mar 2004 10:00:00 +0000\n"
        + "Message-ID: <b@lists.acme.co.uk>\nIn-Reply-To: <a@mail.example.com>\nMIME-Version: 1.0\nContent-Type: multipart/alternative; boundary=\"XX\"\n\n"
        + "--XX\nContent-Type: text/plain\n\nFine with me.\n--XX\nContent-Type: text/html\n\n<p>Fine with me.</p>\n--XX--\n";
    static final String C = "From: Jane Doe <jane@mail.example.com>\nTo: foo@foo.lists.example.org\nSubject: Re: Budget\nDate: Wed, 17 Mar 2004 10:00:00 +0100\n"
        + "Message-ID: <c@mail.example.com>\nReferences: <a@mail.example.com> <b@lists.acme.co.uk>\nList-Id: Foo List <foo.lists.example.org>\nMIME-Version: 1.0\n"
        + "Content-Type: multipart/mixed; boundary=\"YY\"\n\n--YY\nContent-Type: text/plain\n\nThe plan, attached.\n--YY\nContent-Type: application/pdf; name=\"plan.pdf\"\n"
        + "Content-Disposition: attachment; filename=\"plan.pdf\"\nContent-Transfer-Encoding: base64\n\nJVBERi0xLjQKJcfsj6IKJSVFT0YK\n--YY--\n";
    static final String D = "From: bob@lists.acme.co.uk\nTo: jane@mail.example.com\nSubject: Lunch\nDate: Thu, 18 Mar 2004 12:00:00 +0000\nMessage-ID: <d@lists.acme.co.uk>\n\nLunch at noon?\n";
    static final String E = "From: spam@spam.example\nTo: jane@mail.example.com\nSubject: Win\nX-Spam-Flag: YES\nDate: Thu, 18 Mar 2004 12:00:00 +0000\nMessage-ID: <e@spam.example>\n\nWin!\n";
    static final String F = "To: jane@mail.example.com\nSubject: Nobody\nDate: Thu, 18 Mar 2004 12:00:00 +0000\nMessage-ID: <f@nowhere.example>\n\nNo sender.\n";

    static MailFixture fixture;

    @BeforeClass
    public static void archive() throws Exception {
        fixture = new MailFixture("jane", "jane@example.org");
        // the queue keeps no order: A, then B, so that names and threads are made as mail arrives
        fixture.archive(A);
        fixture.archive(B);
        fixture.archive(C, D, E, F);
        fixture.archive(A);
    }

    static SZEnvelope envelope(String messageID) {
        return SZEnvelope.envelopeWithMessageIDInStore(messageID, fixture.identity.objectStore());
    }

    @Test
    public void messagesBecomeEnvelopes() throws Exception {
        SZStore store = fixture.identity.objectStore();
        assertEquals(4, SZTimeline.objectCountOfClassInStore(SZEnvelope.class, store));
        assertNull(envelope("<e@spam.example>"));
        assertNull(envelope("<f@nowhere.example>"));
        File day = new File(fixture.identity.mailStore().directory(), "2004/3/15");
        assertEquals(1, day.list().length);
        SZEnvelope c = envelope("<c@mail.example.com>");
        assertEquals(3, c.reply().thread().allEnvelopes().size());
        assertEquals("Foo List", c.list().toString());
        assertNotNull(c.documents());
        SZEnvelope a = envelope("<a@mail.example.com>");
        assertNotNull(a.uris());
        assertNotNull(SZTimeline.objectsOfClassInStore(SZLink.class, store));
    }

    @Test
    public void search() {
        SZStore store = fixture.identity.objectStore();
        SZEnvelope a = envelope("<a@mail.example.com>");
        SZEnvelope.ResultSet result = (SZEnvelope.ResultSet)SZEnvelope.envelopesWithValueInStore("budget", null, store);
        assertTrue(result.contains(a));
        assertTrue(result.hitCount() >= 1);
        assertNull(SZEnvelope.envelopesWithValueInStore("zzzz", null, store));
        try {
            SZEnvelope.envelopesWithValueInStore(null, null, store);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void addressBook() throws Exception {
        SZStore store = fixture.identity.objectStore();
        SZAddress jane = SZAddress.existingAddressWithAddressInStore(new InternetAddress("jane@mail.example.com"), store);
        assertEquals("Jane Doe", jane.name().value());
        assertEquals("mail.example.com", jane.domain().name());
        assertEquals("com", jane.domain().tld().code());
        assertEquals("Example Corp", jane.domain().organization().name());
        assertTrue(jane.envelopes().contains(envelope("<a@mail.example.com>")));
        SZAddress bob = SZAddress.existingAddressWithAddressInStore(new InternetAddress("bob@lists.acme.co.uk"), store);
        assertEquals("uk", bob.domain().tld().code());
        assertEquals("Acme", bob.domain().organization().name());
        assertTrue(SZTLD.existingTLDWithValueInStore("uk", store).domains().contains(bob.domain()));
        // the account's example.org, mail.example.com, lists.acme.co.uk, foo.lists.example.org
        assertEquals(4, SZTimeline.objectCountOfClassInStore(SZDomain.class, store));
        assertNull(SZAddress.existingAddressWithAddressInStore(new InternetAddress("nobody@example.net"), store));
    }
}
