// Stand-in for the Simple HTTP server's simple.http.Request (not in any registry).
package simple.http;

import java.io.IOException;
import java.net.InetAddress;

import simple.util.net.Parameters;

public interface Request extends RequestLine, GenericHeader {

    /** The query and the urlencoded body's parameters, UTF-8. */
    Parameters getParameters() throws IOException;

    /** The client's address. */
    InetAddress getInetAddress();
}
