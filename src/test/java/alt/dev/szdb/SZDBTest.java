/*
 * Checks SZDB write, read, delete and clean against a fresh temporary home. It also checks that
 * reads still work after close() and that the same name and directory yield the same instance.
 */
package alt.dev.szdb;

import static org.junit.Assert.*;

import alt.dev.TestHome;
import alt.dev.szfoundation.SZSystem;
import java.io.File;
import org.junit.Test;

public class SZDBTest {

    @Test
    public void writeReadCloseDelete() throws Exception {
        TestHome.create();
        File directory = new File(SZSystem.systemDirectory(), "DemoDB");
        SZDB db = SZDB.dbWithNameInDirectory("demo", directory);
        byte[] key = SZKey.bytesForValue("alice@example.org");
        db.write(key, "value-1".getBytes());
        assertEquals("value-1", new String(db.read(key)));
        db.close();
        // A read after close() still returns the value, so the store keeps serving reads once
        // closed.
        assertEquals("value-1", new String(db.read(key)));
        // The data of a database named "demo" lives in "demo.szdb/Data.db" inside the given
        // directory.
        assertTrue(new File(directory, "demo.szdb/Data.db").exists());
        db.delete(key);
        assertNull(db.read(key));
        try {
            // A null key is rejected with this exact message.
            db.write(null, "x".getBytes());
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("SZDB.write: null key.", e.getMessage());
        }
    }

    @Test
    public void cleanKeepsTheEntriesAndTheInstance() throws Exception {
        TestHome.create();
        File directory = new File(SZSystem.systemDirectory(), "CleanDB");
        SZDB db = SZDB.dbWithNameInDirectory("clean", directory);
        db.write(SZKey.bytesForValue("a"), "1".getBytes());
        db.write(SZKey.bytesForValue("b"), "2".getBytes());
        db.clean();
        // Cleaning twice in a row must keep both entries and leave no "~clean.szdb" directory
        // behind.
        db.clean();
        // The factory hands back the very same instance after clean().
        assertSame(db, SZDB.dbWithNameInDirectory("clean", directory));
        assertEquals("1", new String(db.read(SZKey.bytesForValue("a"))));
        assertEquals("2", new String(SZDB.dbWithNameInDirectory("clean", directory).read(SZKey.bytesForValue("b"))));
        assertFalse(new File(directory, "~clean.szdb").exists());
    }
}
