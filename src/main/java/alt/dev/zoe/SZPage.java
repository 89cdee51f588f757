/*
 * Base of full pages. The title is derived from the class name, and pathComponents builds the
 * crumb list lazily through the overridable initPathComponents. Its helpers add either a link to
 * an object or a plain labelled span.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A whole page: its title and the path components (crumbs) that lead to it.
 */
public abstract class SZPage extends SZComponent {

	private List _pathComponents = null;

	public SZPage(SZContext context, SZComponent parent, Map bindings) {
		super(context, parent, bindings);
	}

	/** The class name without "SZ" and "Page" or "Inspector", in upper case: "ABOUT". */
	public String title() {
		// If name() is the short class name, SZDateInspector becomes DATE; Page is removed before
		// Inspector.
		String title = SZString.removePrefix(name(), "SZ");
		title = SZString.removeSuffix(SZString.removeSuffix(title, "Page"), "Inspector");
		return title.toUpperCase();
	}

	public List pathComponents() {
		// The list is assigned before initPathComponents runs because the add helpers call
		// pathComponents() again, which would otherwise start over and recurse.
		if (_pathComponents == null) {
			_pathComponents = new ArrayList();
			initPathComponents();
		}
		return _pathComponents;
	}

	protected void initPathComponents() {
		// By default the single crumb is the page title as a plain label.
		addObjectToPathComponents(title(), null, title());
	}

	protected void addObjectToPathComponents(Object value) {
		Map bindings = new HashMap();
		bindings.put("value", value);
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		pathComponents().add(new SZLink(context(), this, bindings));
	}

	/**
	 * label is the text shown, and name becomes the span's "title" binding.
	 */
	protected void addObjectToPathComponents(Object value, String name, String label) {
		Map bindings = new HashMap();
		bindings.put("value", label);
		bindings.put("title", name);
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		pathComponents().add(new SpanString(context(), this, bindings));
	}
}
