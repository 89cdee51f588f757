/*
 * Renders the about-page toolbar by filling its template's "title" slot with a big, bold,
 * HTML-escaped span of the application name and version.
 */
package alt.dev.zoe;

import java.util.HashMap;
import java.util.Map;

import org.javaby.jbyte.Template;

public class AboutPageToolbar extends SZComponent {

  public AboutPageToolbar(SZContext c, SZComponent p, Map b) {
    super(c, p, b);
  }

  protected SZComponent title()
  {
    Map b = new HashMap();
    b.put("value", AboutPage.ApplicationName + " " + AboutPage.Version);
    b.put("isBig", Boolean.TRUE);
    b.put("isBold", Boolean.TRUE);
    b.put("escapeHTML", Boolean.TRUE);
    b.put("class", "Title");
    return new SpanString(context(), this, b);
  }

  public String toString()
  {
    Template t;
    // The title component is built anew on each call.
    t = template();
    t.set("title", title());
    return t.toString();
  }
}
