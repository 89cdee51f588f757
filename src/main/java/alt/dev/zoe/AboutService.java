/*
 * Serves the about page under /about/ and, at init, registers itself as the service for its own
 * class and for SZIdentity and adds itself to the registry. A request for "/" gets /about/ as its
 * location; any other path gets null.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZRegistry;
import alt.dev.szmail.SZIdentity;

import simple.http.serve.Context;

public class AboutService extends MainService {
  public static final String Name = AboutService.class.getName();
  public static final String Prefix = "/about/";
  public static final String Pattern = "/about/*";

  public AboutService(Context ctx) {
    super(ctx);
  }

  protected SZComponent componentWithContext(SZContext c)
  {
    return new AboutPage(c, null, null);
  }

  protected void init()
  {
    MainService.registerServiceForClass(this, getClass());
    MainService.registerServiceForClass(this, SZIdentity.class);
    SZRegistry.register(this);
  }

  protected String locationWithContext(SZContext c)
  {
    if ("/".equals(c.requestPath()))
      return Prefix;
    return null;
  }

  public String prefix()
  {
    return Prefix;
  }

  public String registryID()
  {
    return "about";
  }
}
