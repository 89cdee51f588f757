package alt.dev.zoe;

import java.util.Map;

// A text field whose input is hidden.
public class SZPasswordField extends SZTextField {

    public SZPasswordField(SZContext context, SZComponent parent, Map info) {
        super(context, parent, info);
    }

    /**
     * The input's type attribute; "password" makes the browser hide the typed characters.
     */
    protected String type() {
        return "password";
    }
}
