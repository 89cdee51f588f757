/*
 * Lists base URIs alphabetically, grouping the bound list with SZURIList.uriMap. Each entry is
 * drawn as an SZURIItem that carries the base URI together with the URIs grouped under it. Entry
 * descriptions come from SZURIList.baseUriDescription.
 */
package alt.dev.zoe;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SZURIAlphabeticList extends SZAlphabeticList {

    // Instance variables

    private List _uris = null;
    private Map _uriMap = null;

    public SZURIAlphabeticList(SZContext context, SZComponent parent, Map info) {
        super(context, parent, info);
    }

    /**
     * Entries must be URI instances; a null entry throws IllegalArgumentException.
     */
    protected String descriptionForObject(Object object) {
        if (object != null)
            return SZURIList.baseUriDescription((URI) object);
        else
            throw new IllegalArgumentException("SZURIAlphabeticList.descriptionForObject: null object.");
    }

    protected SZComponent link() {
        Map info = new HashMap();

        info.put("baseUri", item());
        info.put("subUris", subUris());

        return new SZURIItem(context(), this, info);
    }

    /**
     * Caches the sorted map keys, and an empty map gives an empty list. When the binding is absent
     * the result is null and the lookup repeats on the next call.
     */
    protected List list() {
        if (_uris == null) {
            List list = (List) valueForBinding("list");
            if (list != null) {
                _uriMap = SZURIList.uriMap(list);
                if (_uriMap != null) {
                    Collection c = _uriMap.keySet();
                    if ((c != null) && (!c.isEmpty())) {
                        _uris = new ArrayList(c);
                        Collections.sort(_uris);
                    }
                    if (_uris == null)
                        _uris = Collections.EMPTY_LIST;

                }
            }
            if (_uriMap == null)
                _uriMap = Collections.EMPTY_MAP;
        }
        return _uris;
    }

    /**
     * Looks up the current entry in the map built by list(), so list() must have run first.
     */
    private Collection subUris() {
        return (Collection) uriMap().get(item());
    }

    private Map uriMap() {
        return _uriMap;
    }
}
