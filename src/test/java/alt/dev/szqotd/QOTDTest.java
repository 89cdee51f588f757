/*
 * Tests that the quote server sends one quote on each connection, read from a "%"-separated file
 * in the home's Library/QOTD directory, and that quotes spread over several lines come back
 * joined.
 */
package alt.dev.szqotd;

import static org.junit.Assert.*;

import alt.dev.LineClient;
import alt.dev.TestHome;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.Test;

public class QOTDTest {

    /**
     * The server sends one quote and closes, so reading to end of stream returns exactly that
     * quote.
     */
    static String quote(int port) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port); InputStream in = socket.getInputStream()) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void oneQuoteAConnection() throws Exception {
        int port = LineClient.freePort();
        File home = TestHome.create("alt.dev.szqotd.SZQOTD", "port=" + port);
        new File(home, "Library/QOTD").mkdirs();
        // Two quotes: a one-line quote, a "%" line, then a quote on two lines with no "%" line
        // after it.
        Files.write(new File(home, "Library/QOTD/test.qotd").toPath(), "The first quote.\n%\nThe second quote\non two lines.\n".getBytes());
        SZQOTD.server().start();
        java.util.Set quotes = new java.util.TreeSet();
        // Thirty connections give the set a chance to collect both quotes; the set drops repeats.
        for (int i = 0; i < 30; i++) {
            quotes.add(quote(port));
        }
        // the last quote needs no "%" line after it
        assertEquals(new java.util.TreeSet(java.util.Arrays.asList("The first quote.", "The second quote on two lines.")), quotes);
    }
}
