/*
 * Renders the header of a list inspector: the mail list bound as list in a big, bold SpanString
 * with class Title, and the date bound as value as an SZLink, both set into the component's
 * template.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZDate;

import java.util.HashMap;
import java.util.Map;

import org.javaby.jbyte.Template;

public final class SZListInspectorToolbar extends SZComponent {
    // --------------------------------------------------------------------------- CONSTRUCTORS --
    
    public SZListInspectorToolbar(SZContext context, SZComponent parent, Map bindings) { super(context, parent, bindings); }
    
    // ---------------------------------------------------------------------- PRIVATE ACCESSORS --
    
    private SZComponent date() {
        Map values = new HashMap();
        // The date goes through SZLink, so its text and link come from the inspector lookup for
        // the date's class.
        values.put("value", this.value());
        values.put("class", "Label");
        return new SZLink(context(), this, values);
    }
    
    // ---------------------------------------------------------------------- PRIVATE ACCESSORS --
    
    private alt.dev.szmail.SZList list() { return (alt.dev.szmail.SZList)valueForBinding("list"); }
    
    // ---------------------------------------------------------------------- PRIVATE ACCESSORS --
    
    private SZComponent title() {
        Map values = new HashMap();
        // The SpanString gets the list object itself as its value, not a description string.
        values.put("value", this.list());
        values.put("isBig", Boolean.TRUE);
        values.put("isBold", Boolean.TRUE);
        values.put("class", "Title");
        return new SpanString(context(), this, values);
    }
    
    // --------------------------------------------------------------------------- INSTANCE VALUES --
    
    public String toString() {
        Template template = this.template();
        
        template.set("title", this.title());
        template.set("date", this.date());
        
        return template.toString();
    }
    
    // ---------------------------------------------------------------------- PRIVATE ACCESSORS --
    
    private SZDate value() { return (SZDate)valueForBinding("value"); }
}
