package alt.dev.zoe;

import alt.dev.szfoundation.SZRegistry;

import simple.http.serve.Context;

public class StylesheetService extends MainService {
  public static final String Name = StylesheetService.class.getName();
  public static final String Prefix = "/stylesheet/";
  public static final String Pattern = "/stylesheet/*";

  public StylesheetService(Context ctx) {
    super(ctx);
  }

  protected SZComponent componentWithContext(SZContext c)
  {
    // No parent and no bindings: the stylesheet renders on its own.
    return new Stylesheet(c, null, null);
  }

  protected String contentType()
  {
    return "text/css; charset=UTF-8";
  }

  protected void init()
  {
    // Registers under its class and in SZRegistry under "stylesheet"; a second instance with the
    // same ID throws IllegalArgumentException.
    MainService.registerServiceForClass(this, getClass());
    SZRegistry.register(this);
  }

  public String prefix()
  {
    return Prefix;
  }

  public String registryID()
  {
    return "stylesheet";
  }
}
