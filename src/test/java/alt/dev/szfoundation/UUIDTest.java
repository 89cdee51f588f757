/*
 * Checks that SZUUID values are 16 bytes, carry their millisecond time and differ even when made
 * for the same time. Equality and hash go by content, and TimeComparator orders by the embedded
 * time.
 */
package alt.dev.szfoundation;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class UUIDTest {

    @Test
    public void timeRoundTripUniquenessAndOrder() {
        long time = 1079344800123L;
        byte[] a = SZUUID.uuidWithTime(time), b = SZUUID.uuidWithTime(time);
        assertEquals(16, a.length);
        assertEquals(time, SZUUID.timeWithUUID(a));
        // Same time but different bytes, so something besides the time makes each UUID unique.
        assertFalse(SZUUID.equals(a, b));
        assertTrue(SZUUID.equals(a, a.clone()));
        assertEquals(SZUUID.hashCode(a), SZUUID.hashCode(a.clone()));
        byte[] older = SZUUID.uuidWithTime(time - 1000), newer = SZUUID.uuid();
        List list = new ArrayList();
        list.add(newer);
        list.add(a);
        list.add(older);
        // Sorted oldest first: time - 1000, then time, then now.
        Collections.sort(list, SZUUID.TimeComparator.comparator());
        assertSame(older, list.get(0));
        assertSame(a, list.get(1));
        assertSame(newer, list.get(2));
    }
}
