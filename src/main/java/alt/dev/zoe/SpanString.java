/*
 * Wraps the inherited HTMLString output in a span element whose class, style and title attributes
 * come from the bindings of the same names. If all three bindings are null, the inherited output
 * is returned unchanged with no tag around it.
 */
package alt.dev.zoe;

import java.util.Map;

// <span class="..." style="..." title="...">[TEXT|SZComponent]</span>

public final class SpanString extends HTMLString {

	// Bindings

	private static final String ClassValueKey = "class";
	private static final String StyleValueKey = "style";
	private static final String TitleValueKey = "title";

	// Values

	private final String classValue() {
		// Each binding value is cast to String, so a bound value of any other type makes the cast
		// throw ClassCastException.
		final String classValue = (String)valueForBinding(ClassValueKey);
		return classValue;
	}
	private final String styleValue() {
		final String styleValue = (String)valueForBinding(StyleValueKey);
		return styleValue;
	}
	private final String titleValue() {
		final String titleValue = (String)valueForBinding(TitleValueKey);
		return titleValue;
	}

	public SpanString(final SZContext context, final SZComponent parent, final Map bindings) {
		super(context, parent, bindings);
	}

	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		// Records whether an opening tag was written, so that the closing tag is added only in
		// that case and the markup stays balanced.
		boolean encoding = false;

		// class

		final String classValue = classValue();
		final String styleValue = styleValue();
		final String titleValue = titleValue();

		if (classValue != null || styleValue != null || titleValue != null) {
			buffer.append("<span ");
			encoding = true;
		}
		if (classValue != null) {
			buffer.append(" class = \"");
			buffer.append(classValue);
			buffer.append("\"");
		}
		if (styleValue != null) {
			buffer.append(" style = \"");
			buffer.append(styleValue);
			buffer.append("\"");
		}
		if (titleValue != null) {
			buffer.append(" title = \"");
			// Only the title goes through HTMLString.Encoder.encode; the class and style values
			// are appended exactly as bound.
			buffer.append(HTMLString.Encoder.encode(titleValue));
			buffer.append("\"");
		}

		// Execute super

		if (encoding == true) {
			buffer.append(">");
		}
		buffer.append(super.toString());
		if (encoding == true) {
			buffer.append("</span>");
		}

		return buffer.toString();
	}

}
