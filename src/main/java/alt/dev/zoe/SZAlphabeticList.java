/*
 * Renders a collection as sorted links grouped under letter headings. toString first tries to hand
 * the whole job to a subclass found from the first item's class and the suffix AlphabeticList in
 * this package. Otherwise list() copies the items and sorts them case-insensitively by
 * description. The loop sets the shared _item before each link() call and opens a new letter
 * section whenever the first character changes.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRuntime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.javaby.jbyte.Template;

// The items of "list" under the first letter of their description; SZURI items render as SZURIAlphabeticList.
public class SZAlphabeticList extends SZComponent {

    private static final String Suffix = "AlphabeticList";

    /**
     * Computed once and kept, so later changes to the "list" binding are not seen by this
     * instance.
     */
    private List _list = null;
    /**
     * Cursor of the render loop; link() reads it, so it only has meaning while toString runs.
     */
    private Object _item = null;

    public SZAlphabeticList(SZContext context, SZComponent parent, Map bindings) {
        super(context, parent, bindings);
    }

    protected List list() {
        if (_list == null) {
            Collection values = (Collection) valueForBinding("list");
            if (values != null) {
                _list = new ArrayList(values);
                // Sorting the copy leaves the bound collection in its own order.
                Collections.sort(_list, new Comparator() {
                    public int compare(Object a, Object b) {
                        return descriptionForObject(a).compareToIgnoreCase(descriptionForObject(b));
                    }
                });
            }
        }
        return _list;
    }

    protected Object item() {
        return _item;
    }

    protected SZComponent link() {
        Map values = new HashMap();
        values.put("value", item());
        values.put("class", "Text");
        return new SZLink(context(), this, values);
    }

    protected String descriptionForObject(Object object) {
        return SZInspector.descriptionForObject(object);
    }

    private SZComponent specialized() {
        Collection values = (Collection) valueForBinding("list");
        // Only the base class looks for a subclass, so a subclass built here renders itself and
        // does not search again.
        if (getClass() == SZAlphabeticList.class && values != null && !values.isEmpty()) {
            // The class is chosen from the first item alone; a mixed list uses whatever that item
            // gives.
            Class aClass = SZRuntime.classForObjectInPackageWithSuffix(values.iterator().next(), getClass().getPackage().getName(), Suffix);
            // The class found must be a proper subclass of this one; anything else falls back to
            // the generic rendering.
            if (aClass != null && SZAlphabeticList.class.isAssignableFrom(aClass) && aClass != SZAlphabeticList.class) {
                try {
                    // The subclass receives the same context, parent and bindings, so it sees the
                    // same list; if construction fails, the failure is logged and the generic
                    // rendering is used.
                    return (SZComponent) aClass.getConstructor(new Class[] { SZContext.class, SZComponent.class, Map.class }).newInstance(new Object[] { context(), parent(), bindings() });
                } catch (Exception e) {
                    SZLog.warning(e);
                }
            }
        }
        return null;
    }

    public String toString() {
        SZComponent specialized = specialized();
        if (specialized != null) {
            return specialized.toString();
        }
        List list = list();
        // A null or empty list renders as empty text, with no template.
        if (list == null || list.isEmpty()) {
            return "";
        }
        Template template = template();
        Template letter = null;
        String current = null;
        for (int i = 0; i < list.size(); i++) {
            _item = list.get(i);
            String description = descriptionForObject(_item);
            // A description that does not start with a letter goes under "#": "zoe" under Z, while
            // "42" and the empty string go under #.
            String first = (description.length() > 0 && Character.isLetter(description.charAt(0))) ? description.substring(0, 1).toUpperCase() : "#";
            // A new heading starts only when the character differs from the previous item's, so
            // the grouping relies on the sort order.
            if (!first.equals(current)) {
                current = first;
                // letter keeps pointing at the section just added, so the following items with the
                // same first character are appended into it.
                letter = template.get("letters");
                letter.set("letter", first);
                template.append("letters", letter);
            }
            Template item = letter.get("items");
            item.set("item", link().toString());
            letter.append("items", item);
        }
        return template.toString();
    }
}
