package alt.dev.szrss;

import static org.junit.Assert.*;

import alt.dev.szmail.MailFixture;
import alt.dev.szmail.SZAccount;
import alt.dev.szmail.SZEnvelope;
import alt.dev.szmail.SZMailFetcher;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Iterator;
import org.junit.BeforeClass;
import org.junit.Test;

public class RSSTest {

    static final String News = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>Example News</title>"
        + "<link>http://www.example.org/</link><description>News</description><managingEditor>editor@example.org (Ed)</managingEditor>"
        + "<image><url>http://www.example.org/logo.png</url><title>Logo</title><link>http://www.example.org/</link></image>"
        + "<item><title>First post</title><link>http://www.example.org/1</link><guid>http://www.example.org/1</guid><author>writer@example.org</author>"
        + "<pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><description>The first &amp; best.</description></item>"
        + "<item><title>Second post</title><link>http://www.example.org/2</link><dc:date>2024-01-03T10:00:00Z</dc:date><description>More.</description></item>"
        + "<item><enclosure url=\"http://www.example.org/a.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
        + "</channel></rss>";
    static final String Rdf = "<?xml version=\"1.0\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
        + "<channel><title>Example RDF</title><link>http://rdf.example.org/</link><description>RDF</description></channel>"
        + "<item><title>Third post</title><link>http://rdf.example.org/3</link><dc:creator>Ray &lt;ray@example.org&gt;</dc:creator><dc:date>2024-01-04T10:00:00Z</dc:date><description>RDF item.</description></item>"
        + "</rdf:RDF>";
    static final String Latin = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><rss version=\"2.0\"><channel><title>Café</title><link>http://latin.example.org/</link>"
        + "<description>Latin</description><managingEditor>chef@example.org</managingEditor><item><title>Crème brûlée</title><link>http://latin.example.org/1</link>"
        + "<pubDate>Fri, 05 Jan 2024 10:00:00 GMT</pubDate><description>Dessert.</description></item></channel></rss>";

    // a title past ASCII, no managingEditor, an item with no author: the sender is built from the title
    static final String Accents = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Café Nouvelles</title><link>http://cafe.example.fr/</link>"
        + "<description>Les nouvelles du café</description><item><title>Crème brûlée du jour</title><link>http://cafe.example.fr/creme</link>"
        + "<pubDate>Mon, 06 Mar 2023 08:15:00 GMT</pubDate><description>Une crème brûlée parfaite.</description></item></channel></rss>";

    static MailFixture fixture;
    static FeedServer feeds;

    @BeforeClass
    public static void setUp() throws Exception {
        fixture = new MailFixture("me@example.org", "me@example.org", "alt.dev.szrss.SZRSSChannel", "ttl=0");
        feeds = new FeedServer();
        feeds.feeds.put("/news.xml", News);
        feeds.feeds.put("/rdf.xml", Rdf);
        feeds.feeds.put("/latin.xml", Latin);
        feeds.feeds.put("/cafe.xml", Accents);
    }

    static int subscribe(String name, String text) {
        return SZRSSSubscription.importNamedStreamWithIdentity(name, new ByteArrayInputStream(text.getBytes()), fixture.identity);
    }

    static SZEnvelope envelope(String subject) {
        Collection found = SZEnvelope.envelopesWithValueInStore(subject, null, fixture.identity.objectStore());
        if (found != null) for (Iterator i = found.iterator(); i.hasNext();) {
            SZEnvelope envelope = (SZEnvelope)i.next();
            if (subject.equals(envelope.subject())) return envelope;
        }
        return null;
    }

    @Test
    public void subscribeFetchArchive() throws Exception {
        String opml = "<?xml version=\"1.0\"?><opml><body><outline text=\"News\" xmlUrl=\"" + feeds.url("/news.xml") + "\"/>"
            + "<outline text=\"RDF\" xmlURL=\"" + feeds.url("/rdf.xml").replace("http:", "rss:") + "\"/><outline xmlUrl=\"" + feeds.url("/news.xml") + "\"/>"
            + "<outline text=\"Latin\" xmlUrl=\"" + feeds.url("/latin.xml") + "\"/><outline xmlUrl=\"" + feeds.url("/cafe.xml") + "\"/></body></opml>";
        assertEquals(4, subscribe("subs.opml", opml));
        File file = SZRSSSubscription.fileForIdentity(fixture.identity);
        assertEquals(4, Files.readAllLines(file.toPath()).size());
        SZAccount account = SZRSSSubscription.accountForIdentity(fixture.identity);
        assertEquals("rss@local.net", account.address().address());
        assertFalse(account.isEnabled());
        assertTrue(account.service().messageStore() instanceof SZRSSStore);
        assertEquals(4, SZRSSSubscription.subscriptionsForIdentity(fixture.identity).size());
        account.setIsEnabled(true);
        assertEquals(5, SZMailFetcher.fetchAccount(account));
        assertEquals("fetched 5 messages", account.status());
        fixture.waitForProcessor();
        SZEnvelope first = envelope("First post");
        assertNotNull(first);
        assertEquals("writer@example.org", first.mail().sender().toString());
        assertTrue(first.mail().message().getContent().toString().contains("http://www.example.org/1"));
        assertEquals("editor@example.org", envelope("Second post").mail().sender().toString());
        assertTrue(envelope("Third post").mail().sender().toString().contains("ray@example.org"));
        // the feed's declared encoding
        assertNotNull(envelope("Crème brûlée"));
        assertEquals("caf.nouvelles@127.0.0.1", envelope("Crème brûlée du jour").mail().sender().toString());
        Collection names = new java.util.ArrayList();
        for (Object subscription : SZRSSSubscription.subscriptionsForIdentity(fixture.identity)) names.add(((SZRSSSubscription)subscription).name());
        assertTrue(names.toString(), names.contains("Café Nouvelles"));
        SZRSSChannel news = new SZRSSChannel(new java.net.URI(feeds.url("/news.xml")), file.getParentFile());
        assertEquals("http://www.example.org/logo.png", news.imageURI().toString());
        // the next pass asks If-Modified-Since and gets 304: nothing new
        feeds.requests.clear();
        assertEquals(0, SZMailFetcher.fetchAccount(account));
        assertTrue(feeds.requests.toString(), feeds.requests.contains("/news.xml Mon, 01 Jan 2024 00:00:00 GMT"));
    }

    @Test
    public void importMistakes() throws Exception {
        File file = SZRSSSubscription.fileForIdentity(fixture.identity);
        assertEquals(-1, subscribe("feeds.txt", "not a uri\nnor this one\n"));
        String plain = feeds.url("/news.xml") + "\n" + feeds.url("/news.xml") + "\nrss://127.0.0.1:1/none.xml\n";
        assertEquals(2, subscribe("feeds.txt", plain));
        assertEquals(2, Files.readAllLines(file.toPath()).size());
    }
}
