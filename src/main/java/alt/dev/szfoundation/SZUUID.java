/*
 * Makes 16-byte ids that start with a big-endian creation time in milliseconds, reads that time
 * back, and orders ids by time and then by their remaining bytes.
 */
package alt.dev.szfoundation;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Comparator;

// A 16-byte unique id: 8 bytes of creation time in ms, then a counter and random bytes,
// so two uuids made in the same millisecond still differ.
public final class SZUUID {

    private static final SecureRandom _random = new SecureRandom();
    /**
     * Shared sequence number, started at a random value and advanced under the class lock in
     * uuidWithTime; it wraps around on int overflow.
     */
    private static int _counter = _random.nextInt();

    private SZUUID() {
        super();
    }

    public static byte[] uuid() {
        return uuidWithTime(System.currentTimeMillis());
    }

    public static synchronized byte[] uuidWithTime(long time) {
        byte[] result = new byte[16];
        int count = _counter++;

        // The whole array is filled with random bytes, then bytes 0–7 and 8–11 are overwritten, so
        // only bytes 12–15 stay random.
        _random.nextBytes(result);

        for (int i = 0; i < 8; i++) {
            // Most significant byte first: for time 0x0102030405060708, result[0] is 0x01 and
            // result[7] is 0x08.
            result[i] = (byte)(time >>> (56 - 8 * i));
        }

        for (int i = 0; i < 4; i++) {
            result[8 + i] = (byte)(count >>> (24 - 8 * i));
        }

        return result;
    }

    public static long timeWithUUID(byte[] uuid) {
        if (uuid != null) {
            long result = 0;

            for (int i = 0; i < 8; i++) {
                // Rebuilds the big-endian time from bytes 0–7; the mask stops negative bytes from
                // sign-extending. The array must hold at least 8 bytes.
                result = (result << 8) | (uuid[i] & 0xff);
            }

            return result;
        } else {
            throw new IllegalArgumentException("SZUUID.timeWithUUID: null value.");
        }
    }

    public static boolean equals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static int hashCode(byte[] uuid) {
        return Arrays.hashCode(uuid);
    }

    public static final class TimeComparator implements Comparator {

        private static final TimeComparator _comparator = new TimeComparator();

        public static Comparator comparator() {
            return _comparator;
        }

        public int compare(Object a, Object b) {
            byte[] x = (byte[])a;
            byte[] y = (byte[])b;
            // Ids are ordered by time, and ties are broken by comparing bytes 8–15 as unsigned
            // values, counter bytes first.
            int result = Long.compare(timeWithUUID(x), timeWithUUID(y));

            for (int i = 8; (result == 0) && (i < 16); i++) {
                result = (x[i] & 0xff) - (y[i] & 0xff);
            }

            return result;
        }
    }
}
