/*
 * Renders the authentication page's toolbar by putting one title component into its template. The
 * title shows the bound identity's name in lower case, styled big and bold with the "Title" class.
 */
package alt.dev.zoe;

import alt.dev.szmail.SZIdentity;

import java.util.HashMap;
import java.util.Map;

import org.javaby.jbyte.Template;

public class AuthenticationPageToolbar extends SZComponent {
  //-----------------------------------------------------------------------------------------------------------------
  public AuthenticationPageToolbar(SZContext c, SZComponent p, Map b) {
    super(c, p, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent title()
  {
    Map b = new HashMap();
    // toLowerCase uses the default locale. A null name makes this throw a NullPointerException.
    b.put("value", value().name().toLowerCase());
    b.put("isBig", Boolean.TRUE);
    b.put("isBold", Boolean.TRUE);
    b.put("class", "Title");
    return new SpanString(context(), this, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  public String toString()
  {
    Template t;
    t = template();
    t.set("title", title());
    return t.toString();
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZIdentity value()
  {
    return (SZIdentity) valueForBinding("value");
  }
}
