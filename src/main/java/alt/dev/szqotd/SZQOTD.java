/*
 * Serves quote-of-the-day text over TCP. Calling start opens a server socket on the configured
 * port and runs this singleton on a daemon, minimum-priority thread, which then registers with
 * SZRegistry. The run loop takes each connection, writes one quote from SZQuote.value or a
 * fallback text, and closes the connection. Calling stop closes and clears the shared socket, and
 * a later start can open it again. The registry methods describe the service as a public, enabled
 * "qotd" entry.
 */
package alt.dev.szqotd;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRegistry;
import alt.dev.szfoundation.SZSystem;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

public final class SZQOTD implements Runnable {
private static final    int     Port;
private static final    SZQOTD  _server = new SZQOTD();

static {
    // Read once at class load from this class's configuration under "port", with 10017 passed
    // along; a result of zero makes start log that the service is disabled and open nothing.
    Port = SZConfiguration.get(SZQOTD.class).get("port", 10017);
}

private static interface SZQOTDError {
   static final String core = "SZQOTD.";
      
   static final String run = core + "run: ";
}

public static SZQOTD server() {
    return _server;
}

/**
 * Set by start and cleared by stop; while it is non-null, start returns without doing anything.
 */
private transient ServerSocket    _socket = null;

private    SZQOTD() {
    super();
}

protected void finalize() throws Throwable {
    stop();
    super.finalize();
}

public int registryAccess() {
    return SZRegistry.PublicAccess;
}

public String registryID() {
    return "qotd";
}

public int registryStatus() {
    return SZRegistry.EnabledStatus;
}

public URI registryURI() {
    try {
        InetAddress localhost = InetAddress.getLocalHost();
        String hostname = localhost.getHostAddress();
        return new URI("qotd",  null, hostname, Port, null, null, null);
    } catch (Exception e) {
        SZLog.warning(e);
    }
    return null;
}

private ServerSocket socket() {
    return _socket;
}

public void run() {
    try {
        ServerSocket    server = socket();

        // A stop from another thread closes the listening socket, so a blocked accept throws; the
        // outer catch then ends the loop and rethrows.
        while (!SZSystem.shouldExit()) {
            Socket      socket = server.accept();

            // Each client gets one quote, then the connection is closed.
            try {
                Writer  writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                String  quote = SZQuote.value();

                // SZQuote.value gives null when no quote files were loaded or the chosen file
                // yielded no quotes.
                if (quote == null) {
                    quote = "no quote available";
                }
                writer.write(quote);
                writer.flush();
                writer.close();
                socket.close();
            } catch (Exception e) {
                SZLog.warning(e);
                // A failure with one client is logged and the loop goes on serving others.
                try { socket.close(); } catch (IOException closeException) { SZLog.debug(closeException); }
            }
        }
    } catch (Throwable t) {
        stop();
        SZLog.warning(t);
        throw new RuntimeException(SZQOTDError.run + t);
    }
    stop();
}

public synchronized void start() throws IOException {
    if (socket() == null) {
        // Zero is treated as "off" rather than as a request for any free port.
        if (Port != 0) {
            String          name = getClass().getName() + ":" + Port;
            Thread          thread = new Thread(SZSystem.group(), this, name);

            // Assigned before the thread starts because run reads the field once on entry; a bind
            // failure throws IOException here, before any thread starts or the service registers.
            _socket = new ServerSocket(Port);
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            SZRegistry.register(this);
            SZLog.info(name);
        } else {
            SZLog.info("QOTD disabled.");
        }
    }
}

public synchronized void stop() {
    if (socket() != null) {
        try {
            socket().close();
        } catch (Exception e) {
            SZLog.warning(e);
        }
        _socket = null;
    }
}
}
