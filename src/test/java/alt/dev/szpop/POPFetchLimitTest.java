/*
 * Checks that a POP session configured with fetch.limit=1 offers only the newer of two archived
 * messages. The fixture sets the SZPOP port and the SZPOPSession limit and archives both messages.
 * The test then logs in through POPTest.login and reads the headers of the only message.
 */
package alt.dev.szpop;

import static org.junit.Assert.*;

import alt.dev.LineClient;
import alt.dev.szmail.MailFixture;
import org.junit.Test;

public class POPFetchLimitTest {

    @Test
    public void onlyTheNewestMessages() throws Exception {
        int port = LineClient.freePort();
        MailFixture fixture = new MailFixture("demo", "demo@example.org", "alt.dev.szpop.SZPOP", "port=" + port, "alt.dev.szpop.SZPOPSession", "fetch.limit=1");
        fixture.archive("From: ann@example.net\nTo: demo@example.org\nSubject: Older\nDate: Mon, 15 Mar 2004 10:00:00 +0000\nMessage-ID: <older@example.net>\n\nOld.\n",
            "From: bob@example.net\nTo: demo@example.org\nSubject: Newer\nDate: Tue, 16 Mar 2004 10:00:00 +0000\nMessage-ID: <newer@example.net>\n\nNew.\n");
        SZPOP.server().start(null);
        try (LineClient client = POPTest.login(port)) {
            // Only one message is listed, although two were archived.
            assertEquals("+OK 1 4000", client.call("STAT"));
            client.call("TOP 1 0");
            // TOP with zero lines returns the headers, which show it is the newer message.
            assertTrue(client.block().contains("Subject: Newer"));
        }
    }
}
