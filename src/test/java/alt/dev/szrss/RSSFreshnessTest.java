/*
 * Tests how SZRSSChannel uses the state it keeps in a directory. A second fetch within the feed's
 * ttl sends no request, and a missing feed leaves a 404 in its state file. The test also opens an
 * SZRSSStore whose subscription file does not exist.
 */
package alt.dev.szrss;

import static org.junit.Assert.*;

import alt.dev.TestHome;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Properties;
import javax.mail.Session;
import javax.mail.URLName;
import org.junit.Test;

public class RSSFreshnessTest {

    @Test
    public void withinTheTTLNoRequestAndMissingFeeds() throws Exception {
        File home = TestHome.create();
        File directory = new File(home, "feeds");
        directory.mkdirs();
        FeedServer feeds = new FeedServer();
        feeds.feeds.put("/news.xml", RSSTest.News);
        // The first fetch of the news feed yields its two items.
        assertEquals(2, new SZRSSChannel(new URI(feeds.url("/news.xml")), directory).items().size());
        // within the ttl the feed is not asked again, so there is nothing new
        assertEquals(0, new SZRSSChannel(new URI(feeds.url("/news.xml")), directory).items().size());
        // Only the first fetch reached the server.
        assertEquals(1, feeds.requests.size());
        // A feed the server does not know yields no items.
        assertEquals(0, new SZRSSChannel(new URI(feeds.url("/gone.xml")), directory).items().size());
        boolean found = false;
        // Each file in the directory is a properties file of fetch state; one of them must record
        // the 404 response code.
        for (File file : directory.listFiles()) {
            Properties properties = new Properties();
            properties.load(Files.newInputStream(file.toPath()));
            found |= "404".equals(properties.getProperty(SZRSSFetcher.ResponseCodeKey));
        }
        assertTrue(found);
        // The store's URL points at a subscription file that does not exist, and it reports no
        // shared namespaces.
        SZRSSStore store = new SZRSSStore(Session.getInstance(new Properties()), new URLName("rss://local/" + new File(home, "none/Subscriptions.txt")));
        assertEquals(0, store.getSharedNamespaces().length);
    }
}
