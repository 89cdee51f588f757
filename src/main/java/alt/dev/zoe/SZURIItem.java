/*
 * Renders one site row: the base URI as a link labelled by SZURIList.baseUriDescription, then one
 * link for each URI in the "subUris" binding, labelled by its raw path and query. Every href and
 * label is HTML-encoded, and the links open in the "SZLink" window.
 */
package alt.dev.zoe;

import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.javaby.jbyte.Template;

// A site ("baseUri") linked by its name, then a link per other URI of it ("subUris"), shown by path and query.
public class SZURIItem extends SZComponent {

    public SZURIItem(SZContext context, SZComponent parent, Map bindings) {
        super(context, parent, bindings);
    }

    private static String link(URI uri, String text) {
        return "<a href=\"" + HTMLString.Encoder.encode(uri.toString()) + "\" target=\"SZLink\">" + HTMLString.Encoder.encode(text) + "</a>";
    }

    public String toString() {
        URI base = (URI) valueForBinding("baseUri");
        Collection subUris = (Collection) valueForBinding("subUris");
        Template template = template();
        template.set("base", link(base, SZURIList.baseUriDescription(base)));
        // A null subUris binding gives a null iterator, so the loop runs zero times.
        for (Iterator i = (subUris == null) ? null : subUris.iterator(); i != null && i.hasNext();) {
            URI uri = (URI) i.next();
            String path = uri.getRawPath() + ((uri.getRawQuery() != null) ? "?" + uri.getRawQuery() : "");
            if (!uri.equals(base) && path.length() > 1) {
                Template sub = template.get("subUris");
                sub.set("subUri", link(uri, path));
                template.append("subUris", sub);
            }
        }
        return template.toString();
    }
}
