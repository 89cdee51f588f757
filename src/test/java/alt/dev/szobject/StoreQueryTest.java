/*
 * Runs queries against the three notes that NotesExample writes into a fresh test home: full-text
 * and key-value searches, And/Or/Not combinations, a fetch limit, timeline counts and wrong uses.
 * The class setup writes and saves the notes once, and no test changes them, so all tests read the
 * same data.
 */
package alt.dev.szobject;

import static org.junit.Assert.*;

import alt.dev.TestHome;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZQualifier;
import java.util.Arrays;
import java.util.Collection;
import org.junit.BeforeClass;
import org.junit.Test;

public class StoreQueryTest {

    /**
     * Hello is a full-text "contains" on the body; Red and Blue compare the tag. Together the
     * assertions below show Alpha as the only red note, with Alpha and Gamma containing "hello".
     */
    static final SZQualifier Hello = NotesExample.kv("body", "contains", "hello"), Red = NotesExample.kv("tag", "equal", "red"), Blue = NotesExample.kv("tag", "equal", "blue");

    @BeforeClass
    public static void write() throws Exception {
        TestHome.create();
        NotesExample.write(NotesExample.store());
        NotesExample.store().saveChanges();
    }

    /**
     * Builds a two-term And, because the qualifier classes take their terms as an array.
     */
    static SZQualifier and(SZQualifier a, SZQualifier b) { return new SZQualifier.And(new SZQualifier[] { a, b }); }

    @Test
    public void queriesAndTimeline() {
        assertEquals(Arrays.asList("Alpha", "Gamma"), NotesExample.titles(Hello));
        assertEquals("Beta", NotesExample.note("Beta").title());
        assertEquals(3, SZTimeline.objectCountOfClassInStore(Note.class, NotesExample.store()));
    }

    @Test
    public void compoundQualifiers() {
        assertEquals(Arrays.asList("Alpha"), NotesExample.titles(and(Hello, Red)));
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), NotesExample.titles(new SZQualifier.Or(new SZQualifier[] { Red, Blue })));
        assertEquals(Arrays.asList("Gamma"), NotesExample.titles(and(Hello, new SZQualifier.Not(Red))));
        assertEquals(Arrays.asList("Beta", "Gamma"), NotesExample.titles(new SZQualifier.Not(Red)));
        // The value of a qualifier can be a note itself: this finds notes whose parent is Alpha.
        assertEquals(Arrays.asList("Beta"), NotesExample.titles(NotesExample.kv("parent", "equal", NotesExample.note("Alpha"))));
    }

    @Test
    public void fetchLimit() {
        SZSpecification specification = new SZSpecification(Note.class, new SZQualifier.Or(new SZQualifier[] { Red, Blue }));
        specification.setFetchLimit(1);
        // The fetch limit caps the returned list at one.
        assertEquals(1, NotesExample.store().objectsWithSpecification(specification).size());
        // lastFetchCount still reports all three matches, not the one returned.
        assertEquals(3, specification.lastFetchCount());
    }

    @Test
    public void timeline() {
        SZStore store = NotesExample.store();
        // Two notes fall in March15's year; one note falls in July1's month.
        assertEquals(2, SZTimeline.objectCountOfClassInStoreWithYear(Note.class, store, NotesExample.March15));
        assertEquals(1, SZTimeline.objectCountOfClassInStoreWithMonth(Note.class, store, NotesExample.July1));
        assertEquals(Arrays.asList("Alpha", "Beta"), NotesExample.titles(SZTimeline.objectsOfClassInStoreWithDay(Note.class, store, NotesExample.March15)));
        // Years come back as SZDate values that hold only a year, one for each year that has
        // notes.
        Collection years = SZTimeline.yearsForClassInStore(Note.class, store);
        assertEquals(2, years.size());
        assertTrue(years.contains(SZDate.dateWithYear(2004)) && years.contains(SZDate.dateWithYear(2005)));
        // Within March15's year, only one month has notes.
        assertEquals(Arrays.asList(SZDate.dateWithYearAndMonth(2004, 3)), SZTimeline.monthsWithYearForClassInStore(NotesExample.March15, Note.class, store));
    }

    @Test
    public void mistakes() {
        try {
            // For this specification, objectWithSpecification must throw IllegalArgumentException
            // instead of returning a note.
            NotesExample.store().objectWithSpecification(new SZSpecification(Note.class, and(Hello, Red)));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // A key that notes do not have gives null rather than an empty list.
        assertNull(NotesExample.store().objectsWithSpecification(new SZSpecification(Note.class, NotesExample.kv("colour", "equal", "red"))));
        try {
            // The constructor rejects a null entity class.
            new SZSpecification(null, Red);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
