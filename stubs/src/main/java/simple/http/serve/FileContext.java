// Stand-in for the Simple HTTP server's simple.http.serve.FileContext (not in any registry).
package simple.http.serve;

import java.io.File;
import java.net.URI;

public class FileContext implements Context {

    /** The base directory is not served: a GET that no page takes gets a class-path resource. */
    public FileContext(File base) {
    }

    public String getRequestPath(String uri) {
        String path = uri;
        try {
            path = URI.create(uri.replace(" ", "%20")).getRawPath();
        } catch (Exception e) {
            int index = path.indexOf('?');
            if (index >= 0) path = path.substring(0, index);
        }
        if (path == null || path.length() == 0) return "/";
        StringBuilder result = new StringBuilder();
        String[] segments = path.split("/", -1);
        java.util.LinkedList stack = new java.util.LinkedList();
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            int semicolon = segment.indexOf(';');
            if (semicolon >= 0) segment = segment.substring(0, semicolon);
            segment = java.net.URLDecoder.decode(segment.replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8);
            if (segment.equals("..")) {
                if (!stack.isEmpty()) stack.removeLast();
            } else if (!segment.equals(".") && (segment.length() > 0 || i == segments.length - 1)) {
                stack.add(segment);
            }
        }
        for (java.util.Iterator i = stack.iterator(); i.hasNext();) {
            result.append('/').append(i.next());
        }
        return (result.length() == 0) ? "/" : result.toString();
    }
}
