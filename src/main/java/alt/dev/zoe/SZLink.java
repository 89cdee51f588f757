/*
 * Renders one object as an HTML fragment: its short text in a SpanString, wrapped in an anchor
 * when an href or path can be found. Each piece (value, description, alternate description, href,
 * path) comes first from the component's bindings and otherwise from SZInspector's reflective
 * lookups, and is computed once and cached in a field; a null result is recomputed on each call.
 * An href wins over a path, and a mailto: href gets no target attribute. toString() returns an
 * empty string when the value binding is null.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZDate;

import java.util.Map;

public final class SZLink extends SZComponent {
    // ----------------------------------------------------------------------------- CONSTANTS --
    
    private static final String ValueKey = "value";
    private static final String HrefKey = "href";
    private static final String PathKey = "path";
    private static final String DescriptionKey = "description";
    private static final String AltDescriptionKey = "altDescription";
    
    // -------------------------------------------------------------------------- PERFORMANCES --
    
    private static final int DescriptionLength = 35;

    // -------------------------------------------------------------------- INSTANCE VARIABLES --
    
    private Object _value;
    private String _href;
    private String _path;
    private String _description;
    private String _altDescription;
    
    // --------------------------------------------------------------------------- CONSTRUCTORS --
    
    public SZLink(SZContext context, SZComponent parent, Map bindings) {
        super(context, parent, bindings);
        _value = null;
        _href = null;
        _path = null;
        _description = null;
        _altDescription = null;
    }
    
    // ---------------------------------------------------------------------- PRIVATE ACCESSORS --
    
    private String altDescription() {
        if (_altDescription == null) {
            // Only reached from toString() after hasData(), so value() is non-null here, as
            // SZInspector.altDescriptionForObject requires.
            _altDescription = (String)valueForBinding(AltDescriptionKey);
            if (_altDescription == null) _altDescription = SZInspector.altDescriptionForObject(this.value());
        }
        return _altDescription;
    }
    
    // -------------------------------------------------------------------- INSTANCE PERFORMANCE --
    
    private String description() {
        if (_description == null) {
            // Sources in order: the description binding, then the value's inspector via
            // SZInspector.descriptionForObject (which itself falls back to toString()), and the
            // result is then limited to DescriptionLength (35) characters.
            _description = (String)valueForBinding(DescriptionKey);
            if (_description == null) _description = SZInspector.descriptionForObject(this.value());
            if (_description == null) _description = this.value().toString();
            if (_description != null) _description = alt.dev.sztext.SZText.trimTextToLength(_description, DescriptionLength);
        }
        return _description;
    }
    
    // ----------------------------------------------------------------------- INSTANCE ACCESSORS --
    
    private boolean hasData() { return this.value() != null; }
    
    // --------------------------------------------------------------------------- PRIVATE TESTERS --
    
    private boolean hasHref() { return this.href() != null; }
    
    // -------------------------------------------------------------------------- INSTANCE TESTERS --
    
    private boolean hasLink() { return this.hasHref() || this.hasPath(); }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    private boolean hasPath() { return this.href() == null && this.path() != null; }
    
    // ---------------------------------------------------------------------- PRIVATE ACCESSORS --
    
    private String href() {
        if (_href == null) {
            _href = (String)valueForBinding(HrefKey);
            // Without an href binding, asks the value's inspector; null when there is none or the
            // call fails.
            if (_href == null) _href = SZInspector.hrefForObject(this.value(), context());
        }
        return _href;
    }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    private String path() {
        if (_path == null) {
            // An altValue mail list together with a date value selects a special case, as set up
            // by SZListInspector.month(): the list's path on that date.
            Object altValue = valueForBinding("altValue");
            Object checkValue = this.value();
            
            _path = (String)valueForBinding(PathKey);
            if (_path == null && altValue instanceof alt.dev.szmail.SZList && checkValue instanceof SZDate) {
                // Temporarily swaps the session date to the bound date so the list's path is built
                // for that day, then puts the previous date back.
                SZDate date = context().session().date();
                context().session().setDate((SZDate)checkValue);
                _path = SZInspector.pathForObject(altValue, context());
                context().session().setDate(date);
            }
            // Falls back to the path of the value itself, also when the list case gave null.
            if (_path == null) _path = SZInspector.pathForObject(checkValue, context());
        }
        return _path;
    }
    
    // ---------------------------------------------------------------------- PRIVATE ACCESSORS --
    
    private String target() {
        String target = this.href();
        // mailto: links get no target; any other href uses this component's name() as target, and
        // a null name adds no attribute.
        if (target != null && target.startsWith("mailto:")) target = null;
        else target = this.name();
        return target;
    }
    
    // --------------------------------------------------------------------------- INSTANCE VALUES --
    
    public String toString() {
        // hasData() runs first and caches _value; value() is therefore fixed before the value
        // entry of bindings() is replaced with the description below.
        if (this.hasData()) {
            StringBuffer buffer = new StringBuffer();
            boolean hasLink = this.hasLink();
            Map bindings = this.bindings();
            // The SpanString shows the description with escapeHTML set, using this component's own
            // bindings map with those two entries written into it.
            bindings.put("value", this.description());
            bindings.put("escapeHTML", Boolean.TRUE);
            SpanString spanString = new SpanString(context(), this, bindings);
            if (hasLink) {
                String altDescription = this.altDescription();
                boolean hasHref = this.hasHref();
                buffer.append("<a href=\"");
                if (hasHref) buffer.append(this.href());
                else if (hasPath()) buffer.append(this.path());
                buffer.append("\"");
                if (hasHref) {
                    String name = this.target();
                    if (name != null) {
                        buffer.append(" target=\"");
                        buffer.append(name);
                        buffer.append("\"");
                    }
                }
                // The title attribute carries the alternate description, by default from the
                // inspector's altDescriptionForObject, and is left out when that is null.
                if (altDescription != null) {
                    buffer.append(" title=\"");
                    buffer.append(HTMLString.Encoder.encode(altDescription));
                    buffer.append("\"");
                }
                buffer.append(">");
            }
            buffer.append(spanString);
            if (hasLink) buffer.append("</a>");
            return buffer.toString();
        } else return "";
    }
    
    // ---------------------------------------------------------------------- PRIVATE ACCESSORS --
    
    private Object value() {
        if (_value == null) _value = valueForBinding(ValueKey);
        return _value;
    }
}
