/*
 * Maps inspector paths to objects and objects back to paths for accounts, days and lists, and
 * builds the page component for a request. init registers this service for its own class and for
 * SZAccount, SZDate and SZList so MainService.serviceForClass finds it, then registers it with
 * SZRegistry. componentWithContext strips the prefix, answers "account" and "uris" directly, and
 * otherwise resolves the rest through objectWithPathInContext. A day or list page stores its day
 * in the session, which pathForObject later reads to build list paths.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRegistry;
import alt.dev.szfoundation.SZString;
import alt.dev.szmail.SZAccount;
import alt.dev.szmail.SZURI;
import alt.dev.szobject.SZTimeline;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetAddress;

import simple.http.serve.Context;

// The pages of accounts (account/<address>/), days (date/<yyyy-MM-dd>/), lists on a day (list/<address>/<yyyy-MM-dd>/) and the URLs (uris/).
public class InspectorService extends MainService {
  public static final String Name = InspectorService.class.getName();
  public static final String Prefix = "/inspector/";
  public static final String Pattern = "/inspector/*";

  public InspectorService(Context ctx) {
    super(ctx);
  }

  protected void init()
  {
    MainService.registerServiceForClass(this, getClass());
    MainService.registerServiceForClass(this, SZAccount.class);
    MainService.registerServiceForClass(this, SZDate.class);
    MainService.registerServiceForClass(this, alt.dev.szmail.SZList.class);
    SZRegistry.register(this);
  }

  private static String dayString(SZDate date)
  {
    // Writes the same yyyy-MM-dd form that dateWithString accepts, so a path built here resolves
    // back to the same day.
    return new SimpleDateFormat("yyyy-MM-dd").format(date.internalDate());
  }

  // A real date written yyyy-MM-dd, else null.
  private static SZDate dateWithString(String s)
  {
    // The pattern fixes the shape (four, two and two digits) before any parsing, so a form with a
    // one-digit month or day is rejected here.
    if (s.matches("\\d{4}-\\d{2}-\\d{2}")) {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      // Non-lenient parsing makes impossible values such as month 13 or day 32 throw instead of
      // rolling over, and the method then returns null.
      format.setLenient(false);
      try {
        format.parse(s);
        // The fields are cut at fixed offsets 0-4, 5-7 and 8 onward, which is valid because the
        // pattern guaranteed the layout.
        return SZDate.dateWithYearMonthAndDay(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(5, 7)), Integer.parseInt(s.substring(8)));
      } catch (Exception e) {
        SZLog.debug(e.toString());
      }
    }
    return null;
  }

  public String pathForObject(Object o, SZContext c)
  {
    // An account without an address falls through to the remaining checks and ends at the bare
    // prefix.
    if (o instanceof SZAccount && ((SZAccount) o).address() != null)
      return Prefix + "account/" + URIEncoder.encode(((SZAccount) o).address().address()) + "/";
    if (o instanceof SZDate)
      return Prefix + "date/" + dayString((SZDate) o) + "/";
    if (o instanceof alt.dev.szmail.SZList) {
      // A list path carries the session's current day, or today when there is no context or no
      // session date, so the link keeps the day being browsed.
      SZDate date = (c != null) ? c.session().date() : null;
      return Prefix + "list/" + URIEncoder.encode(((alt.dev.szmail.SZList) o).address()) + "/" + dayString((date != null) ? date : SZDate.today()) + "/";
    }
    return prefix();
  }

  public Object objectWithPathInContext(String s, SZContext c)
  {
    // The trailing slash is trimmed first so "date/<day>/" splits into exactly two parts, which
    // the size checks below rely on.
    List parts = SZString.componentsSeparatedByString(SZString.trimSuffix(s, "/"), "/");
    // Any failure, such as a malformed address handed to InternetAddress, is logged and yields
    // null.
    try {
      String kind = (String) parts.get(0);
      // The account is resolved through the session identity.
      if (kind.equals("account") && parts.size() == 2)
        return c.session().identity().accountWithAddress((String) parts.get(1));
      if (kind.equals("date") && parts.size() == 2)
        return dateWithString((String) parts.get(1));
      // The day part is only validated here; the list is found by its address in the session
      // store, and componentWithContext parses the day again.
      if (kind.equals("list") && parts.size() == 3 && dateWithString((String) parts.get(2)) != null)
        return alt.dev.szmail.SZList.existingListWithAddressInStore(new InternetAddress((String) parts.get(1)), c.session().store());
    } catch (Exception e) {
      SZLog.debug(e.toString());
    }
    return null;
  }

  protected SZComponent componentWithContext(SZContext c)
  {
    // Removing the prefix and the trailing slash turns "/inspector/date/<day>/" into "date/<day>".
    String path = SZString.trimSuffix(SZString.removePrefix(c.servicePath(), Prefix), "/");
    Map b = new HashMap();
    if (path.equals("account"))
      return new SZAccountInspector(c, null, null);
    // "uris" lists every SZURI object in the session store on an SZListPage titled URLS, with a
    // single crumb.
    if (path.equals("uris")) {
      List crumbs = new ArrayList();
      crumbs.add("URLS");
      b.put("list", SZTimeline.objectsOfClassInStore(SZURI.class, c.session().store()));
      b.put("title", "URLS");
      b.put("pathComponents", crumbs);
      return new SZListPage(c, null, b);
    }
    Object o = objectWithPathInContext(path, c);
    // Accounts need no day, so they are inspected directly.
    if (o instanceof SZAccount) {
      b.put("value", o);
      return SZInspector.inspectorForObject(o, c, b);
    }
    // For date and list paths the last segment is the day. A null object, such as an unknown list,
    // skips this step, and the null result becomes a 404 in MainService.
    SZDate date = (o == null) ? null : dateWithString(path.substring(path.lastIndexOf('/') + 1));
    if (date != null) {
      // The session date set here is what pathForObject uses for later list paths.
      c.session().setDate(date);
      b.put("value", date);
      // For a list path, o is the list and "value" is the day, so the inspector chosen for o
      // receives both.
      if (o instanceof alt.dev.szmail.SZList)
        b.put("list", o);
      return SZInspector.inspectorForObject(o, c, b);
    }
    return null;
  }

  protected String locationWithContext(SZContext c)
  {
    // A cancel action redirects to the path SZInspector gives for the session identity instead of
    // rendering a page.
    if ("cancel".equals(c.actionName()))
      return SZInspector.pathForObject(c.session().identity(), c);
    return null;
  }

  public String prefix()
  {
    return Prefix;
  }

  public String registryID()
  {
    return "inspector";
  }
}
