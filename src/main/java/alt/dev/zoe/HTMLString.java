/*
 * Turns the "value" binding into an HTML fragment. A null value becomes empty text. Escaping is
 * done first, so the style tags added afterwards stay markup. Each style flag bound to
 * Boolean.TRUE then wraps the text in its tag. Encoder is a static helper that other components
 * also use to escape text.
 */
package alt.dev.zoe;

import java.util.Map;

/**
 * The binding "value" as HTML, encoded if "escapeHTML" is TRUE, in small, big, bold, italic,
 * typewriter or non-breaking type as the bindings ask.
 */
public class HTMLString extends SZComponent {

	private static final String[][] Styles = { { "isSmall", "small" }, { "isBig", "big" }, { "isBold", "b" }, { "isItalic", "i" }, { "isTypeWriter", "tt" }, { "isNoBreaking", "nobr" } };

	public HTMLString(SZContext context, SZComponent parent, Map bindings) {
		super(context, parent, bindings);
	}

	public String toString() {
		Object value = valueForBinding("value");
		String text = (value == null) ? "" : value.toString();
		// Only Boolean.TRUE counts: a missing binding or the string "true" leaves the text
		// unescaped.
		if (Boolean.TRUE.equals(valueForBinding("escapeHTML"))) {
			text = Encoder.encode(text);
		}
		StringBuffer buffer = new StringBuffer(text);
		for (int i = 0; i < Styles.length; i++) {
			if (Boolean.TRUE.equals(valueForBinding(Styles[i][0]))) {
				// Each match wraps the whole buffer, so later entries in Styles end up outermost:
				// with isSmall and isBold both true, "hi" becomes <b><small>hi</small></b>.
				buffer.insert(0, "<" + Styles[i][1] + ">").append("</" + Styles[i][1] + ">");
			}
		}
		return buffer.toString();
	}

	public static final class Encoder {

		private Encoder() {
		}

		/** & < > " as entities, characters above 126 as numeric references. */
		public static String encode(String string) {
			// Null is rejected rather than treated as empty, so callers such as toString convert
			// null to "" first.
			if (string == null) {
				throw new IllegalArgumentException("HTMLString.Encoder.encode: null value.");
			}
			StringBuffer buffer = new StringBuffer(string.length());
			for (int i = 0; i < string.length(); i++) {
				char c = string.charAt(i);
				if (c == '&') buffer.append("&amp;");
				else if (c == '<') buffer.append("&lt;");
				else if (c == '>') buffer.append("&gt;");
				else if (c == '"') buffer.append("&quot;");
				else if (c > 126) buffer.append("&#").append((int) c).append(';');
				else buffer.append(c);
			}
			return buffer.toString();
		}
	}
}
