package alt.dev.szobject;

import alt.dev.szfoundation.SZDate;
import java.util.Set;

// A small persistent class for the examples and tests of the object store.
public class Note extends SZObject {

    /**
     * Only "title" is unique, and NotesExample.note looks a note up by an "equal" match on it.
     */
    private static final String[] UniqueKeys = { "title" };
    private static final String[] Keys = { "body", "tag", "parent" };

    /**
     * The SZTimeline counts in the example and tests are taken over this class.
     */
    public static boolean hasTimeline() { return true; }

    public Note() { super(); }

    /**
     * The date given becomes the note's creationDate, which the persistence test reads back as
     * March15.
     */
    public static Note noteInStore(SZStore store, SZDate date, String title, String body, String tag) {
        Note note = (Note)createInstanceOfClassInStore(Note.class, store, date);
        note.setTitle(title);
        note.setBody(body);
        note.setTag(tag);
        return note;
    }

    public String title() { return (String)valueForKey("title"); }
    public void setTitle(String value) { takeValueForKey(value, "title"); }
    public String body() { return (String)valueForKey("body"); }
    public void setBody(String value) { takeValueForKey(value, "body"); }
    public String tag() { return (String)valueForKey("tag"); }
    public void setTag(String value) { takeValueForKey(value, "tag"); }
    public Note parent() { return (Note)valueForKey("parent"); }
    public void setParent(Note value) { takeValueForKey(value, "parent"); }
    /**
     * "related" and "due" are in neither key list, yet the persistence test stores them and reads
     * them back.
     */
    public Set related() { return (Set)valueForKey("related"); }
    public void setRelated(Set value) { takeValueForKey(value, "related"); }
    public SZDate due() { return (SZDate)valueForKey("due"); }
    public void setDue(SZDate value) { takeValueForKey(value, "due"); }
}
