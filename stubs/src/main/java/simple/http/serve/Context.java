// Stand-in for the Simple HTTP server's simple.http.serve.Context (not in any registry).
package simple.http.serve;

public interface Context {

    /** The path of a relative or absolute URI: percent-decoded, without query and ;params, dot segments resolved, "/" if empty. */
    String getRequestPath(String uri);
}
