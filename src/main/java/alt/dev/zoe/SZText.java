/*
 * Renders an HTML textarea from the "name", "rows", "columns", "disabled" and "value" bindings.
 * The name gets a "text." prefix, which is the prefix SZTextField's form handler matches. Absent
 * attributes are omitted. The value is HTML-encoded as the element's content, while rows and
 * columns are written as given.
 */
package alt.dev.zoe;

import java.util.Map;

public class SZText extends SZComponent {

    private static final String Prefix = "text.";

    public SZText(SZContext context, SZComponent parent, Map info) {
        super(context, parent, info);
    }

    protected Object columns() {
        return valueForBinding("columns");
    }

    /**
     * A missing binding means the field is enabled.
     */
    protected boolean disabled() {
        Boolean bool = (Boolean) valueForBinding("disabled");
        if (bool == null)
            bool = Boolean.FALSE;
        return bool.booleanValue();
    }

    /**
     * Returns null when no name is bound, and then the name attribute is left out.
     */
    protected String inputName() {
        String name = (String) valueForBinding("name");
        if (name != null)
            name = (new StringBuffer(String.valueOf(prefix()))).append(name).toString();
        return name;
    }

    protected String prefix() {
        return Prefix;
    }

    protected Object rows() {
        return valueForBinding("rows");
    }

    public String toString() {
        StringBuffer text = new StringBuffer();
        String inputName = inputName();
        Object rowsValue = rows();
        Object columnsValue = columns();
        Object inputValue = value();
        boolean inputDisabled = disabled();
        text.append("<textarea");
        if (inputName != null) {
            text.append(" name=\"");
            text.append(inputName);
            text.append("\"");
        }
        if (rowsValue != null) {
            text.append(" rows=\"");
            text.append(rowsValue);
            text.append("\"");
        }
        if (columnsValue != null) {
            text.append(" cols=\"");
            text.append(columnsValue);
            text.append("\"");
        }
        if (inputDisabled)
            text.append(" disabled");
        text.append(">");
        if (inputValue != null)
            text.append(HTMLString.Encoder.encode(inputValue.toString()));

        text.append("</textarea>");
        return text.toString();
    }

    protected Object value() {
        return valueForBinding("value");
    }
}
