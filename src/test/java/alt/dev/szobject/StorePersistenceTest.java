/*
 * Checks that notes written by one JVM can be read in another, and that a later change is saved
 * and seen by a third. The class setup runs NotesExample with "write" as a child process on a
 * fresh home. The tests then read the notes back through NotesExample.store(). The second test
 * changes Gamma, saves, and runs this class's main as another child, which must compute the same
 * Changed string. The first test checks no body text, so the change made by the second test does
 * not affect it.
 */
package alt.dev.szobject;

import static org.junit.Assert.*;

import alt.dev.TestHome;
import java.io.File;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

public class StorePersistenceTest {

    /**
     * Created once in the class setup; every child process started by this class gets this home.
     */
    static File home;

    @BeforeClass
    public static void writeInAnotherJVM() throws Exception {
        home = TestHome.create();
        // the child never calls saveChanges: only the shutdown hook saves
        assertEquals(0, TestHome.run(home, NotesExample.class, "write"));
    }

    @Test
    public void notesComeBackInANewJVM() {
        // The store's directory must exist under the home the child wrote into.
        assertTrue(new File(home, "Library/SZ/Storages/4E6F746573").isDirectory());
        assertTrue(SZStore.stores().contains(NotesExample.store()));
        Note beta = NotesExample.note("Beta");
        assertEquals("nothing to see", beta.body());
        assertEquals("blue", beta.tag());
        assertEquals("Alpha", beta.parent().title());
        assertEquals(NotesExample.March15, beta.creationDate());
        Note gamma = NotesExample.note("Gamma");
        // related() keeps both linked notes, compared as a list of titles.
        assertEquals(Arrays.asList("Alpha", "Beta"), NotesExample.titles(gamma.related()));
        assertEquals(NotesExample.Due, gamma.due());
        // A title that was never written gives null, not an exception.
        assertNull(NotesExample.note("Omega"));
    }

    @Test
    public void changedNoteIsFoundByItsNewWordsOnly() throws Exception {
        Note gamma = NotesExample.note("Gamma");
        gamma.setBody("another yak");
        // indexed twice before the RAM documents are merged: only the last one stays
        NotesExample.store().saveChangesWithID(gamma.id());
        gamma.setBody("another zebra");
        NotesExample.store().saveChanges();
        // Gamma's body no longer holds "hello", so the Hello search finds only Alpha, and only the
        // last body, with "zebra", is searchable.
        assertEquals(Changed, changedSearchesAndCounts());
        // Exit code 0 from the child means a newly opened store on the same home returns the same
        // searches and counts, so the change reached disk.
        assertEquals(0, TestHome.run(home, StorePersistenceTest.class));
    }

    /**
     * The text of a five-item list: the Hello titles, the "zebra" titles, the total note count,
     * and the counts for July1's month and day.
     */
    static final String Changed = "[[Alpha], [Gamma], 3, 1, 1]";

    /**
     * Builds the same string in this JVM and in the child, so the two results can be compared as
     * text.
     */
    static String changedSearchesAndCounts() {
        SZStore store = NotesExample.store();
        return Arrays.asList(NotesExample.titles(StoreQueryTest.Hello), NotesExample.titles(NotesExample.kv("body", "contains", "zebra")),
            SZTimeline.objectCountOfClassInStore(Note.class, store), SZTimeline.objectCountOfClassInStoreWithMonth(Note.class, store, NotesExample.July1),
            SZTimeline.objectCountOfClassInStoreWithDay(Note.class, store, NotesExample.July1)).toString();
    }

    // the reopened store after the change: exits 1 where a search or count differs
    public static void main(String[] arguments) {
        System.exit(changedSearchesAndCounts().equals(Changed) ? 0 : 1);
    }
}
