// Stand-in for the Simple HTTP server's simple.http.serve.Context (not in any registry).
package simple.http.serve;

import java.io.File;

public interface Context {

    /** The path of a relative or absolute URI: percent-decoded, without query and ;params, dot segments resolved, "/" if empty. */
    String getRequestPath(String uri);

    /** The file of a request path under the base directory. */
    File getFile(String path);
}
