// Stand-in for the Simple HTTP server's simple.http.serve.Resource (not in any registry).
package simple.http.serve;

import simple.http.Request;
import simple.http.Response;

public interface Resource {

    void handle(Request request, Response response);
}
