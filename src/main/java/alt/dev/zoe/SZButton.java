package alt.dev.zoe;

import java.util.Map;

public class SZButton extends SZComponent {

// Public:

	public SZButton(
							SZContext context,
							SZComponent parent,
							Map bindings
						  ) {
		super(context, parent, bindings);
	}

// Protected:

	/**
	 * Returns whether to escape the HTML at the title and value of the
	 * button (false by default).
	 */
	protected boolean escapeHTML() {
		// A binding of any type other than Boolean throws ClassCastException here. A missing
		// binding means false.
		Boolean value = (Boolean) valueForBinding("escapeHTML");
		if (value == null)
			value = Boolean.FALSE;
		return value;
	}

	/**
	 * Returns the name for the input field.  This looks like
	 * "action.BLAH".
	 */
	protected String inputName() {
		String inputName = (String) valueForBinding("name");
		if (inputName != null)
			inputName = new StringBuffer(Prefix).append(inputName).toString();
		return inputName;
	}

	/**
	 * Returns the title for the element, HTML-encoded if .escapeHTML
	 * (null by default).
	 */
	protected String title() {
		String title = (String) valueForBinding("title");
		if (title != null && escapeHTML()) {
			title = HTMLString.Encoder.encode(title);
		}
		return title;
	}

	/**
	 * Returns the input field HTML.
	 */
	public String toString() {
		StringBuffer string = new StringBuffer();

		String inputName = this.inputName();
		String title = this.title();
		String value = this.value();

		// <input type="submit" name="action.NAME" title="TITLE" value="VALUE">
		string.append("<input type=\"");
		// Subclasses override type() to change the type attribute. Each attribute is written only
		// when its value is non-null.
		string.append(this.type());
		string.append("\"");
		if (inputName != null) {
			string.append(" name=\"");
			string.append(inputName);
			string.append("\"");
		}
		if (title != null) {
			string.append(" title=\"");
			string.append(title);
			string.append("\"");
		}
		if (value != null) {
			string.append(" value=\"");
			string.append(value);
			string.append("\"");
		}
		string.append(">");

		return string.toString();
	}

	/**
	 * Returns the type of button.
	 *
	 * @see	alt.dev.zoe.SZButton#Type
	 *
	 * @return	.type ("submit" by default)
	 */
	protected String type() {
		return Type;
	}

	/**
	 * Returns the value for the button, HTML-encoded if .escapeHTML
	 * (null by default).
	 */
	protected String value() {
		String value = (String) valueForBinding("value");
		if (value != null && escapeHTML()) {
			value = HTMLString.Encoder.encode(value);
		}
		return value;
	}

// Constants:

	private static final String Type = "submit";
	private static final String Prefix = "action.";

}
