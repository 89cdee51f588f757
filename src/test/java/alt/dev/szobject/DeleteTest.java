package alt.dev.szobject;

import static org.junit.Assert.*;

import alt.dev.TestHome;
import java.util.Arrays;
import org.junit.Test;

public class DeleteTest {

    @Test
    public void deletedObjectLeavesTheCachedQuery() throws Exception {
        TestHome.create();
        NotesExample.write(NotesExample.store());
        NotesExample.store().saveChanges();
        assertEquals(Arrays.asList("Alpha", "Gamma"), NotesExample.titles(StoreQueryTest.Hello));
        NotesExample.note("Alpha").delete();
        NotesExample.store().saveChanges();
        assertEquals(Arrays.asList("Gamma"), NotesExample.titles(StoreQueryTest.Hello));
    }
}
