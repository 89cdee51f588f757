/*
 * Renders a short, titled list of objects: at most maximumSize items, each as an SZLink, plus an
 * "N more..." link when the list is longer. The list binding is copied, run through a
 * type-specific filter found by reflection (a class in this package with the "List" suffix,
 * searched up the element's superclass chain), then cut to count() items and sorted for display.
 * list, count and subList are computed lazily and cached; setList clears count and subList so they
 * follow a new list. toString() drives the item loop through the _index field, which item() reads.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZCountedSet;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRuntime;

import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.javaby.jbyte.Template;

public class SZList extends SZComponent {
    // ---------------------------------------------------------------------------- CONSTANTS --
    
    private static final String Suffix = "List";

    // ------------------------------------------------------------------------- VARIABLES --
    
    private List _list;
    private List _subList;
    /**
     * _count, _minimumSize and _maximumSize use -1 for not yet computed; a null _list or _subList
     * means the same.
     */
    private int _count;
    /**
     * Position of the item being rendered; written by the loop in toString() and read by item().
     */
    private int _index;
    private int _minimumSize;
    private int _maximumSize;
    
    // -------------------------------------------------------------------------- PERFORMANCES --
    
    private static final int MinimumSize = SZConfiguration.get(SZList.class).get("minimum.size", 0);
    private static final int MaximumSize = SZConfiguration.get(SZList.class).get("maximum.size", 5);
    
    // --------------------------------------------------------------------------- CONSTRUCTORS --
    
    public SZList(SZContext context, SZComponent parent, Map bindings) {
        super(context, parent, bindings);
        _list = null;
        _subList = null;
        _count = -1;
        _index = 0;
        _minimumSize = -1;
        _maximumSize = -1;
    }
    
    // ---------------------------------------------------------------- PRIVATE CLASS METHODS --
    
    
    
    
    // ------------------------------------------------------------------------ CLASS ACCESSORS --
    
    private static Class classForObject(Object object) {
        if (object == null) throw new IllegalArgumentException("SZList.classForObject: null object.");
        // For a list the class is chosen from its first element only; an empty list is looked up
        // as the list object itself.
        Object subObject = object;
        if (subObject instanceof List) {
            List list = (List)subObject;
            if (!list.isEmpty()) subObject = list.get(0);
        }
        if (subObject != null) {
            Class objectClass = SZRuntime.classForObjectInPackageWithSuffix(subObject, SZList.class.getPackage().getName(), Suffix);
            // Only a subclass of SZList is accepted, so a class that merely carries the suffix is
            // skipped.
            if (objectClass != null && SZList.class.isAssignableFrom(objectClass)) return objectClass;
            Class superClass = SZRuntime.classForObject(subObject);
            // Otherwise repeat with the superclass, ending in null once the chain has no
            // superclass left.
            if (superClass.getSuperclass() != null) return classForObject(superClass.getSuperclass());
        }
        return null;
    }
    
    // ----------------------------------------------------------------------------- ACCESSORS --
    
    protected int count() {
        if (_count == -1) {
            List list = this.list();
            _count = 0;
            if (list != null) _count = list.size();
            // Caps at maximumSize: with 8 items and the default maximum of 5, count() is 5.
            if (_count > this.maximumSize()) _count = this.maximumSize();
        }
        return _count;
    }
    
    // ---------------------------------------------------------------- PUBLIC CLASS ACCESSORS --
    
    
    // ----------------------------------------------------------------- PUBLIC CLASS METHODS --
    
    public static List filteredList(List list) {
        if (list == null) throw new IllegalArgumentException("SZList.filteredList: null list.");
        Class objectClass = classForObject(list);
        if (objectClass != null) {
            try {
                Method method = objectClass.getDeclaredMethod("filteredList", new Class[]{List.class});
                // The subclass's own static filteredList(List) replaces the list; a missing method
                // or any exception is ignored and the input list is kept.
                if (method != null) list = (List)method.invoke(objectClass, new Object[]{list});
            } catch (Exception e) {}
        }
        // A null filter result becomes the empty list, so callers never get null.
        if (list == null) list = Collections.EMPTY_LIST;
        return list;
    }
    
    // -------------------------------------------------------------------------- INSTANCE TESTERS --
    
    public boolean hasData()  {
        List list = this.list();
        // Strictly more than minimumSize: with the default of 0 one item is enough, with 2 at
        // least 3 are needed.
        return (list != null && list.size() > this.minimumSize());
    }
    
    /**
     * True when count() was capped, e.g. 8 items with maximum 5; list() always falls back to an
     * empty list, so size() is safe to call.
     */
    public boolean hasMore() { return this.count() != this.list().size(); }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    protected int index() { return _index; }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    protected SZComponent item() {
        // Indexes the sorted subList, so the index is a display position, not a position in
        // list().
        Object value = this.subList().get(this.index());
        Map values = new HashMap();
        values.put("value", value);
        values.put("isSmall", Boolean.TRUE);
        values.put("class", "Label");
        return new SZLink(context(), this, values);
    }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    protected List list() {
        if (_list == null) {
            // The bound collection is added into an SZCountedSet and copied to a new ArrayList, so
            // the filter works on a fresh list and not on the bound collection.
            Collection list = (Collection)valueForBinding("list");
            if (list != null) {
                AbstractCollection set = new SZCountedSet();
                set.addAll(list);
                List filteredList = new ArrayList(set);
                this.setList(filteredList(filteredList));
            }
            if (_list == null) this.setList(Collections.EMPTY_LIST);
        }
        return _list;
    }
    
    // ----------------------------------------------------------------------- INSTANCE ACCESSORS --
    
    protected int maximumSize() {
        if (_maximumSize == -1) {
            Number number = (Number)valueForBinding("maximumSize");
            // A bound Number overrides the configured default; a bound -1 looks like not computed,
            // so the binding is then read again on each call.
            if (number != null) _maximumSize = number.intValue();
            else _maximumSize = MaximumSize;
        }
        return _maximumSize;
    }
    
    // ----------------------------------------------------------------------------- ACCESSORS --
    
    protected int minimumSize() {
        if (_minimumSize == -1) {
            Number number = (Number)valueForBinding("minimumSize");
            if (number != null) _minimumSize = number.intValue();
            else _minimumSize = MinimumSize;
        }
        return _minimumSize;
    }
    
    // ---------------------------------------------------------------------- PRIVATE ACCESSORS --
    
    private Object more() {
        Object value;
        if (this.hasMore()) {
            Map values = new HashMap();
            // Formats the hidden count with the default locale's grouping, e.g. 1234 hidden items
            // give "1,234 more..." in an English locale.
            values.put("value", new StringBuffer(String.valueOf(NumberFormat.getInstance().format(this.moreCount()))).append(" more...").toString());
            // Without an actionName binding this entry is null and SZLink looks for a path on its
            // own.
            values.put("path", this.morePath());
            values.put("isSmall", Boolean.TRUE);
            values.put("class", "Label");
            return new SZLink(context(), this, values);
        } else value = "";
        return value;
    }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    protected int moreCount() { return this.list().size() - this.count(); }
    
    // ---------------------------------------------------------------------- PRIVATE ACCESSORS --
    
    private String morePath() {
        String actionName = (String)valueForBinding("actionName");
        String path;
        if (actionName != null) {
            Collection actions = context().actions();
            if (actions == null) {
                actions = new ArrayList();
            }
            // The action name is added to the collection from context().actions(), or to a new
            // list when that is null, and the result is turned into a path by
            // contextPathWithComponents.
            actions.add(actionName);
            path = context().contextPathWithComponents(actions);
        } else path = null;
        return path;
    }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    protected void setIndex(int index) { _index = index; }
    
    // --------------------------------------------------------------------------- INSTANCE VALUES --
    
    protected void setList(List list) {
        _list = list;
        // Clears the cached count and subList so both are rebuilt from the new list.
        _count = -1;
        _subList = null;
    }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    protected List subList() {
        if (_subList == null) {
            List list = this.list();
            if (list != null) {
                // Takes the first count() items in filtered order and only then sorts them, so the
                // shown items are not necessarily the smallest; if the elements can't be compared
                // the exception is logged at debug level and the copy is still used.
                _subList = new ArrayList(list.subList(0, this.count()));
                try {
                    Collections.sort(_subList);
                } catch (Exception e) { SZLog.debug(e); }
            }
        }
        return _subList;
    }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    protected SZComponent title() {
        String title = (String)valueForBinding("title");
        Map values = new HashMap();
        values.put("isSmall", Boolean.TRUE);
        values.put("isBold", Boolean.TRUE);
        values.put("class", "Label");
        SpanString spanString = new SpanString(context(), this, values);
        // Pluralized when more than one item is shown: title "Sender" with count 3 ends up as
        // "SENDERS" after the uppercase step.
        if (this.count() > 1) title = new StringBuffer(String.valueOf(title)).append("s").toString();
        // The value entry is put into the same map object after the SpanString was constructed
        // with it.
        values.put("value", title.toUpperCase());
        return spanString;
    }
    
    // --------------------------------------------------------------------------- INSTANCE VALUES --
    
    public String toString() {
        if (this.hasData()) {
            Template template = this.template();
            int count = this.count();
            
            template.set("title", this.title());
            template.set("space", Space.space());
            template.set("more", this.more());
            // The loop writes the _index field rather than a local because item() reads the
            // current position from it; after rendering _index equals count.
            for (_index = 0; _index < count; _index++) {
                // Each pass takes the items block from the template, fills its item slot and
                // appends it back.
                Template sub = template.get("items");
                sub.set("item", this.item());
                template.append("items", sub);
            }
            return template.toString();
        } else return "";
    }
}
