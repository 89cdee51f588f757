package alt.dev.szobject;

import static org.junit.Assert.*;

import alt.dev.TestHome;
import java.io.File;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

public class StorePersistenceTest {

    static File home;

    @BeforeClass
    public static void writeInAnotherJVM() throws Exception {
        home = TestHome.create();
        // the child never calls saveChanges: only the shutdown hook saves
        assertEquals(0, TestHome.run(home, NotesExample.class, "write"));
    }

    @Test
    public void notesComeBackInANewJVM() {
        assertTrue(new File(home, "Library/SZ/Storages/4E6F746573").isDirectory());
        assertTrue(SZStore.stores().contains(NotesExample.store()));
        Note beta = NotesExample.note("Beta");
        assertEquals("nothing to see", beta.body());
        assertEquals("blue", beta.tag());
        assertEquals("Alpha", beta.parent().title());
        assertEquals(NotesExample.March15, beta.creationDate());
        Note gamma = NotesExample.note("Gamma");
        assertEquals(Arrays.asList("Alpha", "Beta"), NotesExample.titles(gamma.related()));
        assertEquals(NotesExample.Due, gamma.due());
        assertNull(NotesExample.note("Omega"));
    }
}
