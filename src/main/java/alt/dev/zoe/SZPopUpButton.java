/*
 * Renders a selection menu and, through a handler registered with SZFormValue when the class
 * loads, turns the submitted choice back into a call on the component. Each option's value is its
 * position, so the component receives the index, not the item. MainService loads this class by
 * name before applying form values, so the handler is registered by then.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRuntime;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

// <select name="index.<name>"> with an option per item of "list", "selection" selected; the chosen index goes to set<Name>(int).
public class SZPopUpButton extends SZComponent {

    private static final String Prefix = "index.";

    static {
        // Runs once per class load, and registerHandler ignores a handler that is already
        // registered.
        SZFormValue.registerHandler(Handler.handler());
    }

    public SZPopUpButton(SZContext context, SZComponent parent, Map bindings) {
        super(context, parent, bindings);
    }

    public String toString() {
        List list = (List) valueForBinding("list");
        Object selection = valueForBinding("selection");
        // The field name gets the "index." prefix, e.g. the name account becomes index.account,
        // which routes the submitted value back to this handler.
        StringBuffer text = new StringBuffer("<select name=\"").append(Prefix).append(valueForBinding("name")).append("\">");
        for (int i = 0; list != null && i < list.size(); i++) {
            Object item = list.get(i);
            text.append("<option value=\"").append(i).append("\"");
            // Selection is matched with equals, so an equal object is enough and any number of
            // equal items are marked selected.
            if (item.equals(selection)) {
                text.append(" selected");
            }
            text.append(">").append(HTMLString.Encoder.encode(item.toString())).append("</option>");
        }
        return text.append("</select>").toString();
    }

    private static class Handler implements SZFormValue.Handler {
        /**
         * A single shared instance, so registering it again finds it already in the list.
         */
        private static final SZFormValue.Handler _handler = new Handler();

        private static SZFormValue.Handler handler() {
            return _handler;
        }

        public boolean canHandleKey(String key) {
            return (key != null) && key.startsWith(Prefix);
        }

        public Object objectForValue(String value) {
            try {
                // Surrounding spaces are trimmed; text that is not an integer, or null, yields
                // null, and takeValueForKey then skips the field.
                return Integer.valueOf(value.trim());
            } catch (Exception e) {
                return null;
            }
        }

        public String prefix() {
            return Prefix;
        }

        public void takeValueForKey(Object object, String value, String key) {
            if (object == null || key == null) {
                throw new IllegalArgumentException("SZPopUpButton.Handler.takeValueForKey: null value.");
            }
            Integer index = (Integer) objectForValue(value);
            if (index != null) {
                try {
                    // The setter must take a primitive int: the key index.account calls
                    // setAccount(int), with reflection unboxing the index; a missing setter or a
                    // failing call is only logged.
                    Method method = SZRuntime.classForObject(object).getMethod(SZFormValue.methodNameWithValue(key, prefix()), new Class[] { Integer.TYPE });
                    method.invoke(object, new Object[] { index });
                } catch (Exception e) {
                    SZLog.debug(e.toString());
                }
            }
        }
    }
}
