/*
 * Checks SZQualifier operators and And/Or/Not compounds by filtering three Items, and checks
 * SZKeyValue reading and writing through accessor methods and Map keys. Filtering keeps the source
 * order, so each expected list follows the order Apple, Beta, Gamma.
 */
package alt.dev.szfoundation;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class QualifierTest {

    /**
     * A bean read through name() and size() and written through setName; the public no-argument
     * constructor allows a blank item for the key-value write test.
     */
    public static class Item {
        private String _name;
        private Integer _size;
        public Item() {}
        Item(String name, int size) { _name = name; _size = Integer.valueOf(size); }
        public String name() { return _name; }
        public void setName(String name) { _name = name; }
        public Integer size() { return _size; }
        public String toString() { return _name; }
    }

    /**
     * Sizes 3, 5 and 8 put Beta exactly on the bound 5, which separates the strict comparisons
     * from the inclusive ones.
     */
    static final Item Apple = new Item("Apple pie", 3), Beta = new Item("beta", 5), Gamma = new Item("gamma ray", 8);
    static final List Items = Arrays.asList(Apple, Beta, Gamma);

    static Collection filter(SZQualifier qualifier) {
        return SZQualifier.filteredCollectionWithQualifier(Items, qualifier);
    }

    static SZQualifier kv(String key, String operator, Object value) {
        return new SZQualifier.KeyValue(key, operator, value);
    }

    @Test
    public void operatorsAndCompounds() {
        assertEquals(Arrays.asList(Beta), filter(kv("name", SZQualifier.Equal, "beta")));
        assertEquals(Arrays.asList(Apple, Gamma), filter(kv("name", SZQualifier.NotEqual, "beta")));
        // Like treats * as a wildcard, and "gam**ray" below shows that a doubled star still
        // matches "gamma ray".
        assertEquals(Arrays.asList(Gamma), filter(kv("name", SZQualifier.Like, "gam*")));
        assertEquals(Arrays.asList(Gamma), filter(kv("name", SZQualifier.Like, "gam**ray")));
        // CaseInsensitiveLike lets "APPLE*" match "Apple pie".
        assertEquals(Arrays.asList(Apple), filter(kv("name", SZQualifier.CaseInsensitiveLike, "APPLE*")));
        assertEquals(Arrays.asList(Gamma), filter(kv("name", SZQualifier.Contains, "ray")));
        assertEquals(Arrays.asList(Gamma), filter(kv("size", SZQualifier.GreaterThan, Integer.valueOf(5))));
        assertEquals(Arrays.asList(Beta, Gamma), filter(kv("size", SZQualifier.GreaterThanOrEqualTo, Integer.valueOf(5))));
        assertEquals(Arrays.asList(Apple), filter(kv("size", SZQualifier.LessThan, Integer.valueOf(5))));
        assertEquals(Arrays.asList(Apple, Beta), filter(kv("size", SZQualifier.LessThanOrEqualTo, Integer.valueOf(5))));
        // size < 6 selects Apple and Beta, and contains "pie" selects only Apple, so And gives
        // Apple, Or gives Apple and Beta, and Not(small) gives Gamma.
        SZQualifier small = kv("size", SZQualifier.LessThan, Integer.valueOf(6));
        SZQualifier pie = kv("name", SZQualifier.Contains, "pie");
        assertEquals(Arrays.asList(Apple), filter(new SZQualifier.And(new SZQualifier[] { small, pie })));
        assertEquals(Arrays.asList(Apple, Beta), filter(new SZQualifier.Or(new SZQualifier[] { small, pie })));
        assertEquals(Arrays.asList(Gamma), filter(new SZQualifier.Not(small)));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void unknownOperator() {
        // An operator name the comparator does not know throws instead of evaluating to false.
        SZQualifier.Comparator.compareValues("a", "b", "sameAs");
    }

    @Test
    public void keyValueCodingOnBeansAndMaps() {
        Item item = new Item();
        // Argument order is object, value, key.
        SZKeyValue.takeValueForKey(item, "changed", "name");
        assertEquals("changed", item.name());
        assertEquals("changed", SZKeyValue.valueForKey(item, "name"));
        Map map = new HashMap();
        SZKeyValue.takeValueForKey(map, "v", "k");
        assertEquals("v", SZKeyValue.valueForKey(map, "k"));
    }
}
