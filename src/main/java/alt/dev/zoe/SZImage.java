/*
 * Builds an image tag from the bindings and wraps it in a link only when "href" is bound.
 */
package alt.dev.zoe;

import java.util.Map;

// <a href target title><img src="/name" width height alt="title"></a>, without the link if there is no href
public class SZImage extends SZComponent {

	public SZImage(SZContext context, SZComponent parent, Map bindings) {
		super(context, parent, bindings);
	}

	private String attribute(String name, String binding) {
		Object value = valueForBinding(binding);
		// An absent binding adds nothing, so no empty attribute appears; a present value is
		// encoded, e.g. the title A&B gives title="A&amp;B".
		return (value == null) ? "" : " " + name + "=\"" + HTMLString.Encoder.encode(value.toString()) + "\"";
	}

	public String toString() {
		// The "title" binding serves as both the image's alt text and the link's title.
		String image = "<img src=\"/" + valueForBinding("name") + "\"" + attribute("width", "width") + attribute("height", "height") + attribute("alt", "title") + ">";
		if (valueForBinding("href") == null) {
			return image;
		}
		return "<a" + attribute("href", "href") + attribute("target", "target") + attribute("title", "title") + ">" + image + "</a>";
	}
}
