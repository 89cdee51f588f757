// Stand-in for the Simple HTTP server's simple.http.RequestLine (not in any registry): the request's first line.
package simple.http;

public interface RequestLine {

    /** The raw URI of the request, with its query. */
    String getURI();
}
