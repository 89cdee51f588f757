// Stand-in for the Simple HTTP server's simple.http.GenericHeader (not in any registry): the request's headers.
package simple.http;

public interface GenericHeader {

    /** The first value of the named header, or null. */
    String getValue(String name);
}
