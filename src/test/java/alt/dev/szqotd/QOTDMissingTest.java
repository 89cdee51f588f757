/*
 * Starts the quote server in a home with no quote file and expects the fallback text on connect.
 */
package alt.dev.szqotd;

import static org.junit.Assert.*;

import alt.dev.LineClient;
import alt.dev.TestHome;
import org.junit.Test;

public class QOTDMissingTest {

    @Test
    public void noQuoteFile() throws Exception {
        int port = LineClient.freePort();
        TestHome.create("alt.dev.szqotd.SZQOTD", "port=" + port);
        SZQOTD.server().start();
        assertEquals("no quote available", QOTDTest.quote(port));
    }
}
