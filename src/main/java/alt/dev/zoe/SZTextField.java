/*
 * Renders an HTML input element from bindings and decodes posted fields back into objects. The
 * markup takes its type and a "text."-prefixed name from type() and prefix(), and attributes
 * without a binding are left out. Loading the class registers a handler with SZFormValue. That
 * handler accepts posted keys with the prefix, trims each value, turns a blank into null, and
 * passes it by reflection to a method on the target object.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRuntime;

import java.lang.reflect.Method;
import java.util.Map;

public class SZTextField extends SZComponent {

    private static final String Type = "text";
    private static final String Prefix = "text.";

    static {
        SZFormValue.registerHandler(Handler.handler());
    }

    public SZTextField(SZContext context, SZComponent parent, Map info) {
        super(context, parent, info);
    }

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

    protected Object maxLength() {
        return valueForBinding("maxLength");
    }

    protected String prefix() {
        return Prefix;
    }

    protected Object size() {
        return valueForBinding("size");
    }

    protected Object title() {
        return valueForBinding("title");
    }

    public String toString() {
        StringBuffer text = new StringBuffer();
        String inputName = inputName();
        Object sizeValue = size();
        Object maxLengthValue = maxLength();
        Object inputValue = value();
        Object titleValue = title();
        boolean inputDisabled = disabled();
        text.append("<input type=\"");
        text.append(type());
        text.append("\"");
        if (inputName != null) {
            text.append(" name=\"");
            text.append(inputName);
            text.append("\"");
        }
        if (sizeValue != null) {
            text.append(" size=\"");
            text.append(sizeValue);
            text.append("\"");
        }
        if (maxLengthValue != null) {
            text.append(" maxLength=\"");
            text.append(maxLengthValue);
            text.append("\"");
        }
        // Value and title are HTML-encoded, while size and maxLength are written as given.
        if (inputValue != null) {
            text.append(" value=\"");
            text.append(HTMLString.Encoder.encode(inputValue.toString()));
            text.append("\"");
        }
        if (titleValue != null) {
            text.append(" title=\"");
            text.append(HTMLString.Encoder.encode(titleValue.toString()));
            text.append("\"");
        }
        if (inputDisabled)
            text.append(" disabled");
        text.append(">");
        return text.toString();
    }

    protected String type() {
        return Type;
    }

    protected Object value() {
        return valueForBinding("value");
    }

    /**
     * Stateless handler shared through a single instance.
     */
    private static class Handler implements SZFormValue.Handler {

        private static final SZFormValue.Handler _handler = new Handler();

        /**
         * Accepts any non-null key that starts with "text.".
         */
        public boolean canHandleKey(String key) {
            if ((key != null) && (key.startsWith(prefix())))
                return true;
            else
                return false;
        }

        private static SZFormValue.Handler handler() {
            return _handler;
        }

        /**
         * Example: "  abc " becomes "abc", and "   " becomes null.
         */
        public Object objectForValue(String value) {
            if (value != null) {
                value = value.trim();
                if (value.length() == 0)
                    value = null;
            }
            return value;
        }

        public String prefix() {
            return SZTextField.Prefix;
        }

        /**
         * Null target or key throws IllegalArgumentException. Otherwise the method named by
         * SZFormValue.methodNameWithValue from the key and prefix is looked up as a public method
         * taking one String. It is invoked only when it returns void; a missing method or a failed
         * call is logged at debug level and ignored.
         */
        public void takeValueForKey(Object obj, String value, String key) {
            if (obj != null) {
                if (key != null) {
                    Object object = objectForValue(value);
                    try {
                        String mN = SZFormValue.methodNameWithValue(key, prefix());
                        Method m = SZRuntime.classForObject(obj).
                                getMethod(mN,
                                        String.class);
                        if (m.getReturnType().equals(Void.TYPE))
                            m.invoke(obj, object);
                    } catch (Exception ex) {
                        SZLog.debug(ex.toString());
                    }
                } else
                    throw new IllegalArgumentException("SZTextField.Handler.takeValueForKey: null key.");
            } else
                throw new IllegalArgumentException("SZTextField.Handler.takeValueForKey: null object.");
        }

    }
}
