/*
 * Serves the authentication preferences page under a fixed URL prefix. For each request it builds
 * an AuthenticationPage bound to the session's identity, and it redirects to that identity's path
 * when the action is "cancel". Every object maps to the same prefix, and objectWithPathInContext
 * resolves no path to an object, returning null every time. init registers the instance with
 * MainService and SZRegistry, so the static pathForObject can find it.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZRegistry;
import alt.dev.szmail.SZIdentity;

import java.util.HashMap;
import java.util.Map;

import simple.http.serve.Context;

public class AuthenticationService extends MainService {
  public static final String Name = AuthenticationService.class.getName();
  /**
   * The same literal is returned by prefix(), so the two must be changed together. Pattern is this
   * prefix with a trailing wildcard.
   */
  public static final String Prefix = "/preferences/services/authentication/";
  public static final String Pattern = "/preferences/services/authentication/*";

  //-----------------------------------------------------------------------------------------------------------------
  public AuthenticationService(Context ctx) {
    super(ctx);
  }

  //-----------------------------------------------------------------------------------------------------------------

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent componentWithContext(SZContext c)
  {
    Map b = new HashMap();
    // The page always edits the identity of the current session, never one chosen by path.
    b.put("value", c.session().identity());
    return new AuthenticationPage(c, null, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected void init()
  {
    // Registering with MainService is what lets the static pathForObject below look up this
    // instance.
    MainService.registerServiceForClass(this, getClass());
    SZRegistry.register(this);
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected String locationWithContext(SZContext c)
  {
    // Only the "cancel" action produces a location; every other action yields null.
    if ("cancel".equals(c.actionName()))
      return SZInspector.pathForObject(c.session().identity(), c);
    return null;
  }

  //-----------------------------------------------------------------------------------------------------------------
  public Object objectWithPathInContext(String s, SZContext c)
  {
    return null;
  }

  //-----------------------------------------------------------------------------------------------------------------
  public static String pathForObject(SZIdentity u, SZContext c)
  {
    // Delegates to the registered instance, whose pathForObject ignores its arguments and returns
    // the prefix.
    return MainService.serviceForClass(AuthenticationService.class).pathForObject(u, c);
  }

  //-----------------------------------------------------------------------------------------------------------------
  public String pathForObject(Object obj, SZContext c)
  {
    // The result does not depend on obj or c, so every identity gets the same path.
    return prefix();
  }

  //-----------------------------------------------------------------------------------------------------------------
  public String prefix()
  {
    return "/preferences/services/authentication/";
  }

  //-----------------------------------------------------------------------------------------------------------------
  public String registryID()
  {
    return "authentication";
  }

  //-----------------------------------------------------------------------------------------------------------------
  public int registryStatus()
  {
    return SZRegistry.EnabledStatus;
  }
}
