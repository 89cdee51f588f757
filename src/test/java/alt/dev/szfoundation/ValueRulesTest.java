/*
 * Checks value helpers: SZDate hour, SZNumber ordinal suffixes, SZHexCoder decoding, SZPath
 * extension removal, SZKeyValue.Comparator with a null key, SZCountedSet retainAll, SZCache clone
 * independence and SZInvocation calls by name.
 */
package alt.dev.szfoundation;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class ValueRulesTest {

    static Map named(String name) {
        Map map = new HashMap();
        map.put("name", name);
        return map;
    }

    @Test
    public void datesNumbersAndHex() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2004, Calendar.MARCH, 15, 0, 30);
        // At 0:30, hour() gives 12, not 0.
        assertEquals(12, SZDate.dateWithDate(calendar.getTime()).hour());
        // 112 takes "th", as 11 to 13 do, while 21 takes "st".
        assertEquals("th", SZNumber.suffixForValue(112));
        assertEquals("st", SZNumber.suffixForValue(21));
        assertArrayEquals(new byte[] { 10, (byte)0xff }, SZHexCoder.decode("0aFf"));
        try {
            SZHexCoder.decode("0g");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The only dot is in a directory name, not in the last segment, so there is no extension
        // to delete.
        SZPath path = new SZPath("/a.b/c");
        path.deleteExtension();
        assertEquals("/a.b/c", path.value());
    }

    @Test
    public void sortsSetsCachesAndCalls() throws Exception {
        Map none = named(null), b = named("b");
        List list = new ArrayList(Arrays.asList(b, none));
        // With false, the null name sorts first; true reverses the order.
        Collections.sort(list, new SZKeyValue.Comparator("name", false));
        assertEquals(Arrays.asList(none, b), list);
        Collections.sort(list, new SZKeyValue.Comparator("name", true));
        assertEquals(Arrays.asList(b, none), list);

        SZCountedSet set = new SZCountedSet(Arrays.asList("x", "x", "y"));
        // retainAll removes x with both its counts and reports the change.
        assertTrue(set.retainAll(Arrays.asList("y")));
        assertEquals(0, set.countForObject("x"));
        assertEquals(1, set.size());

        SZCache cache = new SZCache(10);
        cache.put("a", "1");
        cache.get("a");
        // The clone has its own entries: putting "b" in the copy leaves the original without it,
        // while the copy keeps "a".
        SZCache copy = (SZCache)cache.clone();
        copy.put("b", "2");
        assertFalse(cache.containsKey("b"));
        assertEquals("1", copy.get("a"));

        // Calls "hello".substring(1) by method name through reflection.
        assertEquals("ello", new SZInvocation("substring", new Object[] { Integer.valueOf(1) }).invoke("hello"));
    }
}
