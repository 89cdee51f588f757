/*
 * Full page listing objects alphabetically: the list binding is normalized and filtered, then
 * handed to an SZAlphabeticList placed in the page template, which sits inside a PageLayout with
 * the bound title, path components and toolbar.
 */
package alt.dev.zoe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.javaby.jbyte.Template;

public class SZListPage extends SZPage {
    // ------------------------------------------------------------------------- VARIABLES --
    
    private List _list;
    
    // --------------------------------------------------------------------------- CONSTRUCTORS --
    
    public SZListPage(SZContext context, SZComponent parent, Map bindings) {
        super(context, parent, bindings);
        _list = null;
    }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    protected SZComponent content() {
        Map values = new HashMap();
        values.put("list", this.list());
        SZComponent alphabeticList = new SZAlphabeticList(context(), this, values);
        return alphabeticList;
    }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    protected List list() {
        if (_list == null) {
            Collection values = (Collection)valueForBinding("list");
            if (values != null) {
                // A non-List collection is copied into an ArrayList because SZList.filteredList
                // needs a List; a bound List is passed on as is.
                if (!(values instanceof List)) _list = new ArrayList(values);
                else _list = (List)values;
                // The filter is picked from the first element's class; an absent binding gives the
                // empty list.
                _list = SZList.filteredList(_list);
            } else  _list = Collections.EMPTY_LIST;
        }
        return _list;
    }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    public List pathComponents() { return (List)valueForBinding("pathComponents"); }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    public String title() { return (String)valueForBinding("title"); }
    
    // --------------------------------------------------------------------------- INSTANCE VALUES --
    
    public String toString() {
        Template pageTemplate = this.template();
        Object content = pageTemplate;
        
        Map values = new HashMap();
        values.put("title", this.title());
        values.put("pathComponents", this.pathComponents());
        values.put("toolbar", this.toolbar());
        // The layout receives the page template object itself as content; the template's content
        // slot is filled afterwards, on that same instance, before the layout is rendered.
        values.put("content", content);
        SZComponent layout = new PageLayout(context(), this, values);
        content = this.content();
        pageTemplate.set("content", content);
        content = layout;
        
        // Renders the layout, not the template, so the page template appears wherever PageLayout
        // places its content.
        return content.toString();        
    }
    
    // ---------------------------------------------------------------------- PRIVATE ACCESSORS --
    
    private SZComponent toolbar() { return (SZComponent)valueForBinding("toolbar"); }
}
