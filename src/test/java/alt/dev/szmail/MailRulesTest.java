package alt.dev.szmail;

import static org.junit.Assert.*;

import alt.dev.TestHome;
import alt.dev.szfoundation.SZSerialization;
import alt.dev.szobject.SZStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.mail.internet.InternetAddress;
import org.junit.BeforeClass;
import org.junit.Test;

public class MailRulesTest {

    static MailFixture fixture;

    @BeforeClass
    public static void setUp() throws Exception {
        fixture = new MailFixture("jane", "jane@example.org");
    }

    static SZDomain domain(String address) throws Exception {
        return SZAddress.addressWithAddressInStore(new InternetAddress(address), fixture.identity.store()).domain();
    }

    @Test
    public void domains() throws Exception {
        assertEquals("Example", domain("a@mail.example.com").description());
        assertEquals("Acme", domain("b@lists.acme.co.uk").description());
        assertEquals("Example", domain("c@example.de").description());
        assertEquals("My Site", domain("d@my-site.org").description());
        assertEquals("Unknown", domain("e@123.45").description());
        SZDomain local = domain("root@localhost");
        assertEquals("Unknown", local.tld().code());
        assertSame(domain("a@mail.example.com"), domain("other@MAIL.example.com"));
        assertEquals("unknown", domain("nobody").name());
    }

    @Test
    public void linksInNames() throws Exception {
        SZAddress bob = SZAddress.addressWithAddressInStore(new InternetAddress("\"Bob http://a.example.com/ http://b.example.com/\" <bob@example.net>"), fixture.identity.store());
        assertEquals("Bob", bob.description());
        assertEquals("http://example.com/a%20b?q=x%20y", SZURI.normalizeURI(java.net.URI.create("HTTP://Example.COM/a%20b?q=x%20y")).toString());
    }

    @Test
    public void facesStayInTheirDirectory() throws Exception {
        java.io.File gif = new java.io.File(fixture.home, "face.gif");
        java.nio.file.Files.write(gif.toPath(), "GIF89a".getBytes());
        SZFace.createFace(gif.toURI(), new InternetAddress("Bob <bob@example.org>"));
        assertTrue(new java.io.File(SZFace.directory(), "org/example/bob/face.gif").exists());
        SZFace.createFace(gif.toURI(), new InternetAddress("../../../../x@example.org"));
        assertFalse(new java.io.File(SZFace.directory(), "../../x/face.gif").exists());
    }

    @Test
    public void timeZones() {
        assertEquals("GMT+01:00", SZTimeZone.timeZoneWithString("Mon, 15 Mar 2004 10:00:00 +0100").toString());
        assertEquals("GMT-05:30", SZTimeZone.timeZoneWithString("Mon, 15 Mar 2004 10:00:00 -0530 (XYZ)").toString());
        assertEquals("GMT-08:00", SZTimeZone.timeZoneWithString("Mon, 15 Mar 2004 10:00:00 PST").toString());
        assertEquals(SZTimeZone.timeZoneWithString("x GMT"), SZTimeZone.timeZoneWithString("x +0000"));
        assertNull(SZTimeZone.timeZoneWithString("Mon, 15 Mar 2004 10:00:00"));
        assertTrue(SZTimeZone.timeZoneWithString("+0100").compareTo(SZTimeZone.timeZoneWithString("EST")) > 0);
    }

    @Test
    public void receivedZoneAndReplySubjects() throws Exception {
        fixture.archive("From: x@example.net\nTo: jane@example.org\nSubject: Re[2]: Re: Plans\nReceived: from a by b; Mon, 15 Mar 2004 10:00:00 -0700\nMessage-ID: <z1@example.net>\n\nx\n");
        SZEnvelope envelope = SZEnvelope.envelopeWithMessageIDInStore("<z1@example.net>", fixture.identity.objectStore());
        assertEquals("GMT-07:00", envelope.timeZone().toString());
        assertEquals("Re: Plans", envelope.replySubject());
    }

    @Test
    public void transports() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SZSerialization.writeObject(SZTransport.smtp(), bytes);
        assertSame(SZTransport.smtp(), SZSerialization.readObject(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(25, SZTransport.smtp().port());
        assertEquals("SMTP", SZTransport.smtp().toString());
        try {
            SZTransport.transportOfTypeWithURLInStore(SZTransport.smtp(), null, fixture.identity.store());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void identitiesHaveTheirOwnStores() throws Exception {
        SZIdentity other = SZIdentity.newIdentityWithName("tom", "secret");
        assertArrayEquals(fixture.identity.id().uuid(), fixture.identity.identifier().getBytes("ISO-8859-1"));
        assertFalse(fixture.identity.objectStore().equals(other.objectStore()));
        assertNotSame(fixture.identity.mailStore().directory(), other.mailStore().directory());
        assertFalse(fixture.identity.mailStore().directory().equals(other.mailStore().directory()));
    }
}
