package alt.dev.szobject;

import static org.junit.Assert.*;

import alt.dev.TestHome;
import java.util.Arrays;
import org.junit.Test;

public class CacheEvictionTest {

    @Test
    public void evictedRecordsAreSavedAndIndexed() throws Exception {
        TestHome.create("alt.dev.szobject.SZStore", "records.cache.size=2");
        SZStore store = SZStore.storeWithName("Evict");
        String[] titles = { "one", "two", "three", "four", "five" };
        Note[] notes = new Note[titles.length];
        for (int i = 0; i < titles.length; i++) {
            notes[i] = (Note)SZObject.createInstanceOfClassInStore(Note.class, store, null);
            notes[i].setTitle(titles[i]);
        }
        for (int i = 0; i < titles.length; i++) notes[i].setBody("word" + titles[i]);
        store.saveChanges();
        for (int i = 0; i < titles.length; i++) {
            SZSpecification key = new SZSpecification(Note.class, NotesExample.kv("title", "equal", titles[i]));
            Note note = (Note)store.objectWithSpecification(key);
            assertNotNull(titles[i], note);
            assertEquals(titles[i], note.title());
            assertEquals(Arrays.asList(note), store.objectsWithSpecification(new SZSpecification(Note.class, NotesExample.kv("body", "contains", "word" + titles[i]))));
        }
    }
}
