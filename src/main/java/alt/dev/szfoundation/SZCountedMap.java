/*
 * Map whose keys are reference counted: each put adds one count for the key in an SZCountedSet,
 * and remove takes the entry out only once that count drops to zero.
 */
package alt.dev.szfoundation;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SZCountedMap extends AbstractMap
{
    private final transient Map         _map    = new HashMap();
    private final transient SZCountedSet _set    = new SZCountedSet();

    public void clear()
    {
        map().clear();
        set().clear();
    }

    public boolean containsKey(Object key)
    {
        return map().containsKey(key);
    }

    public Set entrySet()
    {
        return map().entrySet();
    }

    public Object get(Object key)
    {
        return map().get(key);
    }

    private Map map()
    {
        return _map;
    }

    public Object put(Object key, Object value)
    {
        set().add(key);
        return map().put(key, value);
    }

    public Object remove(Object key)
    {
        // After two puts of 'a', the first remove returns the value and keeps the entry, and the
        // second removes it; a missing key also goes to map().remove, which returns null.
        return (set().remove(key) ? map().remove(key) : get(key));
    }

    private SZCountedSet set()
    {
        return _set;
    }

    public int size()
    {
        return map().size();
    }
}
