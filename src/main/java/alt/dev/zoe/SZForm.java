/*
 * Wraps the "content" binding in a POST form whose target is the "action" binding; null content
 * gives an empty form.
 */
package alt.dev.zoe;

import java.util.Map;

// <form method="post" action="..." accept-charset="UTF-8">content</form>
public class SZForm extends SZComponent {

	public SZForm(SZContext context, SZComponent parent, Map bindings) {
		super(context, parent, bindings);
	}

	public String toString() {
		Object content = valueForBinding("content");
		return "<form method=\"post\" action=\"" + valueForBinding("action") + "\" accept-charset=\"UTF-8\">" + ((content == null) ? "" : content.toString()) + "</form>";
	}
}
