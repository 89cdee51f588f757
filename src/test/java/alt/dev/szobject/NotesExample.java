package alt.dev.szobject;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZQualifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

// java -Dszsystem.path=demo-home -cp ... alt.dev.szobject.NotesExample write|read|query
public class NotesExample {

    /**
     * Alpha and Beta share March15, so 2004 and that day hold 2 notes. Gamma alone falls in July
     * 2005, and Due is not a creation date.
     */
    static final SZDate March15 = SZDate.dateWithYearMonthAndDay(2004, 3, 15);
    static final SZDate July1 = SZDate.dateWithYearMonthAndDay(2005, 7, 1);
    static final SZDate Due = SZDate.dateWithYearMonthAndDay(2005, 8, 1);

    /**
     * Every caller reaches the store by this name, and the tests expect it listed in
     * SZStore.stores().
     */
    static SZStore store() { return SZStore.storeWithName("Notes"); }

    /**
     * Nothing here saves. StoreQueryTest calls saveChanges itself, while the "write" command
     * relies on the store saving at shutdown.
     */
    static void write(SZStore store) {
        Note alpha = Note.noteInStore(store, March15, "Alpha", "hello world", "red");
        Note beta = Note.noteInStore(store, March15, "Beta", "nothing to see", "blue");
        // The "parent equal Alpha" query finds only Beta.
        beta.setParent(alpha);
        Note gamma = Note.noteInStore(store, July1, "Gamma", "another hello", "blue");
        gamma.setRelated(new HashSet(java.util.Arrays.asList(alpha, beta)));
        gamma.setDue(Due);
    }

    static SZQualifier kv(String key, String operator, Object value) {
        return new SZQualifier.KeyValue(key, operator, value);
    }

    /**
     * Returns null where no note has the title, as for Omega. Callers that dereference it need the
     * notes written first.
     */
    static Note note(String title) {
        return (Note)store().objectWithSpecification(new SZSpecification(Note.class, kv("title", "equal", title)));
    }

    /**
     * The store returns null for a qualifier on an unknown key such as "colour", which gives an
     * empty list here.
     */
    static List titles(SZQualifier qualifier) {
        Collection notes = store().objectsWithSpecification(new SZSpecification(Note.class, qualifier));
        List titles = new ArrayList();
        if (notes != null) for (Iterator i = notes.iterator(); i.hasNext();) titles.add(((Note)i.next()).title());
        // Sorted so the results compare equal whatever order the store returns them in.
        java.util.Collections.sort(titles);
        return titles;
    }

    /**
     * Unlike the overload above, a null collection throws NullPointerException here.
     */
    static List titles(Collection notes) {
        List titles = new ArrayList();
        for (Iterator i = notes.iterator(); i.hasNext();) titles.add(((Note)i.next()).title());
        java.util.Collections.sort(titles);
        return titles;
    }

    public static void main(String[] arguments) {
        // With no argument the command is "read".
        String command = (arguments.length > 0) ? arguments[0] : "read";
        if (command.equals("write")) {
            write(store());
            System.out.println("wrote Alpha, Beta, Gamma");
        } else if (command.equals("read")) {
            System.out.println("stores: " + SZStore.stores());
            Note beta = note("Beta");
            // Needs "write" to have run first: otherwise beta is null and this line throws
            // NullPointerException.
            System.out.println("Beta: " + beta.body() + ", " + beta.tag() + ", parent " + beta.parent().title() + ", created " + beta.creationDate());
            Note gamma = note("Gamma");
            System.out.println("Gamma: related " + titles(gamma.related()) + ", due " + gamma.due());
            System.out.println("Omega: " + note("Omega"));
        } else {
            // Any command other than "write" or "read" runs the queries.
            SZQualifier hello = kv("body", "contains", "hello"), red = kv("tag", "equal", "red"), blue = kv("tag", "equal", "blue");
            System.out.println("hello: " + titles(hello));
            System.out.println("Beta: " + note("Beta").title());
            System.out.println("hello and red: " + titles(new SZQualifier.And(new SZQualifier[] { hello, red })));
            System.out.println("red or blue: " + titles(new SZQualifier.Or(new SZQualifier[] { red, blue })));
            System.out.println("parent Alpha: " + titles(kv("parent", "equal", note("Alpha"))));
            System.out.println("hello and not red: " + titles(new SZQualifier.And(new SZQualifier[] { hello, new SZQualifier.Not(red) })));
            System.out.println("count: " + SZTimeline.objectCountOfClassInStore(Note.class, store()));
            System.out.println("2004: " + SZTimeline.objectCountOfClassInStoreWithYear(Note.class, store(), March15));
            System.out.println("2005-07: " + SZTimeline.objectCountOfClassInStoreWithMonth(Note.class, store(), July1));
            System.out.println("2004-03-15: " + titles(SZTimeline.objectsOfClassInStoreWithDay(Note.class, store(), March15)));
            System.out.println("years: " + SZTimeline.yearsForClassInStore(Note.class, store()));
            System.out.println("months of 2004: " + SZTimeline.monthsWithYearForClassInStore(March15, Note.class, store()));
            System.out.println("colour: " + titles(kv("colour", "equal", "red")));
        }
    }
}
