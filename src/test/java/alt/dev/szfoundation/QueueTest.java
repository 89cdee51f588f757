/*
 * Checks that an SZQueue keeps mixed items across JVMs. main() fills queue "test" in a child JVM
 * that shares the test home, then this JVM reopens the queue and drains it with next() and
 * remove().
 */
package alt.dev.szfoundation;

import static org.junit.Assert.*;

import alt.dev.TestHome;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class QueueTest {

    static List items() throws Exception {
        List items = new ArrayList();
        Map map = new HashMap();
        map.put("key", "value");
        map.put("number", Integer.valueOf(3));
        items.add(map);
        items.add("a string");
        items.add(new URI("http://localhost/x"));
        items.add(SZDate.dateWithTime(1079344800000L));
        items.add(new SZQualifier.And(new SZQualifier[] { new SZQualifier.KeyValue("title", SZQualifier.Equal, "Beta") }));
        // A queue is itself queued, so after reading back it must equal a fresh
        // queueWithName("other") made by items() in this JVM.
        items.add(SZQueue.queueWithName("other"));
        for (int i = 0; i < 12; i++) items.add("item " + i);
        return items;
    }

    public static void main(String[] arguments) throws Exception {
        SZQueue queue = SZQueue.queueWithName("test");
        for (Object item : items()) {
            queue.add(item);
        }
    }

    @Test
    public void itemsSurviveReopeningInANewJVM() throws Exception {
        File home = TestHome.create();
        // Exit code 0 means the child's main finished without throwing.
        assertEquals(0, TestHome.run(home, QueueTest.class));
        SZQueue queue = SZQueue.queueWithName("test");
        List found = new ArrayList();
        while (queue.hasNext()) {
            found.add(queue.next());
            // remove() after next() takes the item off, so the loop ends once the queue is empty.
            queue.remove();
        }
        // in the order they were added
        assertEquals(items(), found);
        assertFalse(queue.hasNext());
    }
}
