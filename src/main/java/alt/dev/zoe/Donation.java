/*
 * Fills its template with the raw mail address from AboutPage.MailTo and the HTML-encoded
 * application name, so characters such as & or < in the name appear as entities.
 */
package alt.dev.zoe;

import java.util.Map;

import org.javaby.jbyte.Template;

// A line inviting support, linked to AboutPage.MailTo.
public class Donation extends SZComponent {

	public Donation(SZContext context, SZComponent parent, Map bindings) {
		super(context, parent, bindings);
	}

	public String toString() {
		Template template = template();
		template.set("mailTo", AboutPage.MailTo);
		template.set("name", HTMLString.Encoder.encode(AboutPage.ApplicationName));
		return template.toString();
	}
}
