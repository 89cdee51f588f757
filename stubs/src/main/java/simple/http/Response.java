// Stand-in for the Simple HTTP server's simple.http.Response (not in any registry).
package simple.http;

import java.io.IOException;
import java.io.OutputStream;

public interface Response {

    void setCode(int code);

    /** Sets a header. */
    void set(String name, String value);

    OutputStream getOutputStream() throws IOException;
}
