// Stand-in for the Simple HTTP server's simple.util.net.Parameters (not in any registry):
// the parameters of a query or urlencoded form, in request order.
package simple.util.net;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class Parameters {

    private final Map _values = new LinkedHashMap();

    /** Adds the pairs of a urlencoded string (a=1&b=2); the first value of a name counts. */
    public void addEncoded(String encoded) {
        if (encoded != null) {
            String[] pairs = encoded.split("&");
            for (int i = 0; i < pairs.length; i++) {
                if (pairs[i].length() > 0) {
                    int index = pairs[i].indexOf('=');
                    String name = URLDecoder.decode((index < 0) ? pairs[i] : pairs[i].substring(0, index), java.nio.charset.StandardCharsets.UTF_8);
                    String value = (index < 0) ? "" : URLDecoder.decode(pairs[i].substring(index + 1), java.nio.charset.StandardCharsets.UTF_8);
                    if (!_values.containsKey(name)) {
                        _values.put(name, value);
                    }
                }
            }
        }
    }

    public Enumeration getParameterNames() {
        return Collections.enumeration(_values.keySet());
    }

    public String getParameter(String name) {
        return (String)_values.get(name);
    }
}
