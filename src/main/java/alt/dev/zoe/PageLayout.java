/*
 * Fills the page template from its bindings and the session. The crumbs are joined, the identity's
 * name and the session messages are encoded, the toolbar and content are inserted, and the footer
 * and license text come from AboutPage.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZString;

import java.util.List;
import java.util.Map;

import org.javaby.jbyte.Template;

/**
 * The frame of every page: title, stylesheet, crumbs with the identity's name, toolbar,
 * messages, content and footer.
 */
public class PageLayout extends SZComponent {

	public PageLayout(SZContext context, SZComponent parent, Map bindings) {
		super(context, parent, bindings);
	}

	private String messages(int type) {
		// Messages of one type are joined with spaces and encoded; when there are none, the slot
		// gets an empty string.
		List messages = context().session().takeMessagesOfType(type);
		return (messages == null) ? "" : HTMLString.Encoder.encode(SZString.componentsJoinedByString(messages, " "));
	}

	public String toString() {
		Template template = template();
		List crumbs = (List) valueForBinding("pathComponents");
		template.set("title", valueForBinding("title"));
		template.set("stylesheet", StylesheetService.Prefix);
		// Crumbs are joined with " / " through their toString, so each crumb component renders at
		// this point.
		template.set("pathComponents", (crumbs == null) ? "" : SZString.componentsJoinedByString(crumbs, " / "));
		// Assumes an identity, which MainService checks before any component is built.
		template.set("identity", HTMLString.Encoder.encode(context().session().identity().name()));
		template.set("toolbar", valueForBinding("toolbar"));
		// Type 2 fills the errors slot and type 1 the informations slot.
		template.set("errors", messages(2));
		template.set("informations", messages(1));
		// The content is rendered to text here, so a content template filled before this call
		// appears complete.
		template.set("content", String.valueOf(valueForBinding("content")));
		template.set("footer", HTMLString.Encoder.encode(AboutPage.ApplicationName + " " + AboutPage.Version + " \u00a9 " + AboutPage.CopyrightYear + " " + AboutPage.CopyrightHolder + ". " + AboutPage.Notice));
		template.set("licenseNotice", AboutPage.LicenseNotice);
		template.set("licenseURL", AboutPage.LicenseURL);
		template.set("license", AboutPage.License + " (" + AboutPage.LicenseType + ")");
		return template.toString();
	}
}
