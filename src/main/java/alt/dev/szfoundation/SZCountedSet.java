/*
 * Multiset of objects backed by a map from each object to its count as an Integer. add raises a
 * count, and remove lowers it, dropping the object at zero; size counts distinct objects. The set
 * is its own comparator, which iterator() uses to list objects by falling count. Cloning copies
 * the map, and serialization writes the map whole.
 */
package alt.dev.szfoundation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SZCountedSet extends AbstractSet implements Comparator, Cloneable, Externalizable
{
    private static final long   serialVersionUID    = -1774651716434271420L;
    private Map                 _map                = new HashMap();

    public SZCountedSet()
    {
        super();
    }

    public SZCountedSet(Collection objects)
    {
        this();
        if ((objects != null) && (! objects.isEmpty()))
        {
            addAll(objects);
        }
    }

    /**
     * Returns true only for the first add of an object; later adds just raise its count, for
     * example from 1 to 2.
     */
    public boolean add(Object object)
    {
        Map     map     = map();
        Integer integer = (Integer)map.get(object);
        int     i       = (integer == null ? 0 : integer.intValue());
        i++;
        boolean added   = (map.put(object, new Integer(i)) == null);
        return added;
    }

    public void clear()
    {
        map().clear();
    }

    /**
     * The copy gets its own map, so counts changed in one set do not show in the other.
     */
    public Object clone()
    {
        Object object = null;
        try
        {
            SZCountedSet set    = (SZCountedSet)super.clone();
            set.setMap((Map)((HashMap)map()).clone());
            object = set;
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError();
        }
        return object;
    }

    /**
     * Higher counts come first: with a counted 3 times and b once, a sorts before b. Equal counts
     * fall back to object1's natural order, or to 0 when it is not Comparable or compareTo throws.
     */
    public int compare(Object object1, Object object2)
    {
        int i1 = countForObject(object1);
        int i2 = countForObject(object2);
        if (i1 < i2)
        {
            return 1;
        }
        else if (i1 > i2)
        {
            return -1;
        }
        if (object1 instanceof Comparable)
        {
            try
            {
                return ((Comparable)object1).compareTo(object2);
            }
            catch (Exception e)
            {
                ;
            }
        }
        return 0;
    }

    public int countForObject(Object object)
    {
        Integer integer = (Integer)map().get(object);
        return (integer == null ? 0 : integer.intValue());
    }

    /**
     * Sorts a snapshot of the objects, so changes made to the set later do not show in an open
     * iterator.
     */
    public Iterator iterator()
    {
        List list = new ArrayList(map().keySet());
        Collections.sort(list, this);
        final Iterator iterator = list.iterator();
        // remove() takes the object out of the set, not only out of the sorted copy
        return new Iterator()
        {
            private Object _object = null;

            public boolean hasNext() { return iterator.hasNext(); }

            public Object next() { return (_object = iterator.next()); }

            public void remove() { iterator.remove(); removeEntirely(_object); }
        };
    }

    private Map map()
    {
        return _map;
    }

    public void readExternal(ObjectInput inputStream)
        throws IOException, ClassNotFoundException
    {
        setMap((Map)inputStream.readObject());
    }

    /**
     * Returns true when the object is gone afterwards or was never present; with a count of 2, the
     * count drops to 1 and false is returned.
     */
    public boolean remove(Object object)
    {
        Map     map     = map();
        Integer integer = (Integer)map.get(object);
        int     i       = 0;
        if (integer != null)
        {
            i = (integer.intValue() - 1);
            if (i <= 0)
            {
                map.remove(object);
            }
            else
            {
                map.put(object, new Integer(i));
            }
        }
        boolean empty = (i == 0);
        return empty;
    }

    /**
     * Drops the object whatever its count; returns true only if it was present.
     */
    public boolean removeEntirely(Object object)
    {
        boolean removed = (map().remove(object) != null);
        return removed;
    }

    private void setMap(Map map)
    {
        _map = map;
    }

    /**
     * Counts distinct objects, not total adds.
     */
    public int size()
    {
        return map().size();
    }

    public void writeExternal(ObjectOutput o)
        throws IOException
    {
        o.writeObject(map());
    }
}
