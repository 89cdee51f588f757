package alt.dev.zoe;

import alt.dev.szmail.SZURI;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

// The list of SZURI items, which the URL page groups by site.
public class SZURIList extends SZList {

    public SZURIList(SZContext context, SZComponent parent, Map bindings) {
        super(context, parent, bindings);
    }

    static String baseUriDescription(URI uri) {
        return SZURI.stringForUri(uri);
    }

    /** The URIs of the SZURI items that have a host, by their base URI (scheme://host/), sorted. */
    static Map uriMap(List list) {
        // The list must not be null; items that are not SZURI, or whose URI has no host, are left
        // out.
        Map map = new HashMap();
        for (Iterator i = list.iterator(); i.hasNext();) {
            Object item = i.next();
            URI uri = (item instanceof SZURI) ? ((SZURI) item).uri() : null;
            if (uri != null && uri.getHost() != null) {
                URI base = SZURI.normalizeURI(URI.create(uri.getScheme() + "://" + uri.getHost() + "/"));
                Collection uris = (Collection) map.get(base);
                if (uris == null) {
                    // A TreeSet, so a URI listed twice appears once.
                    uris = new TreeSet();
                    map.put(base, uris);
                }
                uris.add(uri);
            }
        }
        return map;
    }
}
