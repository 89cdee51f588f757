package alt.dev.szobject;

import static org.junit.Assert.*;

import alt.dev.TestHome;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;

public class DeleteTest {

    @Test
    public void deletedObjectLeavesTheCachedQueryAndItsUniqueKey() throws Exception {
        File home = TestHome.create();
        NotesExample.write(NotesExample.store());
        NotesExample.store().saveChanges();
        assertEquals(Arrays.asList("Alpha", "Gamma"), NotesExample.titles(StoreQueryTest.Hello));
        NotesExample.note("Alpha").delete();
        NotesExample.store().saveChanges();
        assertEquals(Arrays.asList("Gamma"), NotesExample.titles(StoreQueryTest.Hello));
        assertNull(NotesExample.note("Alpha"));
        assertEquals(0, TestHome.run(home, DeleteTest.class));
    }

    // the reopened store: exits 1 where the deleted note is still found by its title
    public static void main(String[] arguments) {
        System.exit(NotesExample.note("Alpha") == null ? 0 : 1);
    }
}
