/*
 * Resolves a geographic location (city, state, country) for mail from IP addresses, and stores
 * each location it finds as an object keyed by the address string. Callers start with
 * locationWithEnvelope, which tries the envelope's public addresses, or with locationWithDomain,
 * which resolves the sender's domain names. Both first query the store through locationWithKey and
 * only turn to the background Finder when nothing is stored. Finder lookups are asynchronous: the
 * first request for an address starts a thread and returns null, and a later request for that
 * address collects the parsed result, which is then saved as a new location.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZSystem;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;
import alt.dev.sztext.SZText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

public final class SZLocation extends SZObject {
  /**
   * When false, locationWithDomain returns null at once and locationsWithAddresses finds only
   * locations already in the store, because no lookup thread is ever started.
   */
  private static final boolean IsLookupEnabled = SZConfiguration.get(SZLocation.class).get("lookup.enabled", true);

  private static final String KeyKey = "key";
  private static final String InfoKey = "info";
  private static final String[] UniqueKeys = new String[] {KeyKey};
  private static final String[] Keys = new String[] {KeyKey};

  // Falls back to the "www." host when the bare host does not resolve.
  private static InetAddress addressForHost(String host) {
    if (host != null) {
      InetAddress address = SZIPAddress.addressForHost(host);
      if (address == null)
        address = SZIPAddress.addressForHost("www." + host);
      return address;
    }
    throw new IllegalArgumentException("SZLocation.addressForHost: null host.");
  }

  /**
   * Joins the capitalized city, state and country with ", ", skipping any that are null and adding
   * a separator only when something comes before it. With only a state and a country the result is
   * "State, Country", and with nothing set it is the empty string.
   */
  public String altDescription() {
    StringBuffer buffer = new StringBuffer();
    if (city() != null)
      buffer.append(SZText.capitalizeText(city()));
    if (state() != null) {
      if (buffer.length() > 0)
        buffer.append(", ");
      buffer.append(SZText.capitalizeText(state()));
    }
    if (country() != null) {
      if (buffer.length() > 0)
        buffer.append(", ");
      buffer.append(SZText.capitalizeText(country()));
    }
    return buffer.toString();
  }

  /**
   * Reads from info(), so the location needs an info map. Locations created by locationWithKey get
   * the non-null map passed to it, whose keys Finder.parseResponse lower-cased.
   */
  public String city() { return (String) info().get("city"); }

  /**
   * Turns the stored code into a display name: "fr" is upper-cased to "FR", checked against the
   * ISO country list, and named through a Locale built from the default locale's three-letter
   * language code. The raw code is returned when it is not an ISO code or when the display name
   * only repeats the code.
   */
  public String country() {
    String countryCode = countryCode();
    if (countryCode != null) {
      Collection countries = Arrays.asList(Locale.getISOCountries());
      String code = countryCode.toUpperCase();
      if ((countries != null) && countries.contains(code)) {
        final String language = Locale.getDefault().getISO3Language();
        final String country = new Locale(language, code).getDisplayCountry();
        if ((country != null) && !code.equalsIgnoreCase(country))
          return country;
      }
    }
    return countryCode;
  }

  public String countryCode() { return (String) info().get("country"); }

  /**
   * Picks the single most specific known part (city, else state, else country) and capitalizes it.
   * Returns the empty string when none is set.
   */
  public String description() {
    String description = "";
    if (city() != null)
      description = city();
    else if (state() != null)
      description = state();
    else if (country() != null)
      description = country();
    if (description != null)
      description = SZText.capitalizeText(description);
    return description;
  }

  public Map info() { return (Map) valueForKey(InfoKey); }

  public String key() { return (String) valueForKey(KeyKey); }

  // Tries the domain and each parent domain in turn until a location is known.
  static SZLocation locationWithDomain(SZDomain domain) {
    if (domain != null) {
      String host = domain.name();
      SZStore store = domain.store();
      // Example: "mail.example.com" is tried first, then "example.com". The loop ends when the
      // remaining "com" has no dot, so a bare top-level label is never looked up.
      int index = host.indexOf('.');
      while (IsLookupEnabled && index > 0) {
        InetAddress address = addressForHost(host);
        if (address != null) {
          // The resolved address string is the store key, so domains that resolve to the same
          // address share one location.
          SZLocation location = locationWithKey(address.getHostAddress(), store, null);
          if (location == null) {
            // Finder.find usually returns null on the first call for an address while its thread
            // runs, so the loop moves on to the parent domain. A later call for the same address
            // can create the location.
            Map info = Finder.find(address.getHostAddress());
            if (info != null)
              location = locationWithKey(address.getHostAddress(), store, info);
          }
          if (location != null)
            return location;
        }
        host = host.substring(index + 1);
        index = host.indexOf('.');
      }
      return null;
    }
    throw new IllegalArgumentException("SZLocation.locationWithDomain: null envelope.");
  }

  /**
   * Prefers a location that names a city or a state. A location with only a country is not
   * returned here; the sender's domain is tried instead, and null is returned when there is no
   * sender.
   */
  static SZLocation locationWithEnvelope(SZEnvelope envelope) {
    if (envelope != null) {
      Collection mailAddresses = envelope.addresses();
      if (mailAddresses != null) {
        List addresses = new ArrayList(mailAddresses);
        // Reversing before the addresses are deduplicated makes the last-listed address the first
        // one tried, and the returned collection keeps this order.
        Collections.reverse(addresses);
        SZStore store = envelope.store();
        Collection locations = locationsWithAddresses(addresses, store);
        if (locations != null) {
          Iterator iterator = locations.iterator();
          while (iterator.hasNext()) {
            SZLocation location = (SZLocation) iterator.next();
            if ((location.city() != null) || (location.state() != null))
              return location;
          }
        }
      }
      return ((envelope.sender() != null) ? locationWithDomain(envelope.sender().domain()) : null);
    }
    throw new IllegalArgumentException("SZLocation.locationWithEnvelope: null envelope.");
  }

  // Looks up a stored location; creates one only when info is given.
  private static SZLocation locationWithKey(String key, SZStore store, Map info) {
    if (key != null) {
      if (store != null) {
        SZQualifier.KeyValue qualifier = new SZQualifier.KeyValue(KeyKey, "equal", key);
        SZLocation location = (SZLocation) store.objectWithSpecification(new SZSpecification(SZLocation.class, qualifier));
        if ((location == null) && (info != null)) {
          // The new location is saved at once, so a second call with the same key finds it through
          // the query above instead of creating another.
          location = (SZLocation) createInstanceOfClassInStore(SZLocation.class, store, SZDate.today());
          location.setKey(key);
          location.setInfo(info);
          location.saveChanges();
          SZLog.info("Creating '" + location + "' (" + location.info() + ")");
        }
        return location;
      }
      throw new IllegalArgumentException("SZLocation.locationWithKey: null store.");
    }
    throw new IllegalArgumentException("SZLocation.locationWithKey: null key.");
  }

  /**
   * Returns the locations for the distinct public addresses in input order, or null when none are
   * known. It works in three passes: stored locations are found before any lookup thread starts,
   * and the output order is rebuilt from keys at the end.
   */
  private static Collection locationsWithAddresses(Collection addresses, SZStore store) {
    if (addresses != null) {
      if (store != null) {
        Collection keys = new ArrayList();
        Iterator iterator = addresses.iterator();
        while (iterator.hasNext()) {
          SZIPAddress address = (SZIPAddress) iterator.next();
          // Private addresses are skipped, and duplicates are dropped by SZIPAddress equality, so
          // each address is queried once.
          if (!address.isPrivate() && !keys.contains(address))
            keys.add(address);
        }
        if (!keys.isEmpty()) {
          Map locations = new HashMap();
          Collection results = new ArrayList();
          List keysWithoutLocations = new ArrayList();
          iterator = keys.iterator();
          while (iterator.hasNext()) {
            SZIPAddress address = (SZIPAddress) iterator.next();
            final String value = address.value();
            SZLocation location = locationWithKey(value, store, null);
            if (location == null)
              keysWithoutLocations.add(address);
            else
              locations.put(value, location);
          }
          // An address whose lookup is still running gets no location in this call and is left out
          // of the result.
          if (IsLookupEnabled && !keysWithoutLocations.isEmpty()) {
            Iterator i = keysWithoutLocations.iterator();
            while (i.hasNext()) {
              SZIPAddress address = (SZIPAddress) i.next();
              String value = address.value();
              Map info = Finder.find(value);
              if (info != null) {
                SZLocation location = locationWithKey(value, store, info);
                if (location != null)
                  locations.put(value, location);
              }
            }
          }
          iterator = keys.iterator();
          while (iterator.hasNext()) {
            SZIPAddress address = (SZIPAddress) iterator.next();
            SZLocation location = (SZLocation) locations.get(address.value());
            if (location != null)
              results.add(location);
          }
          // An empty result becomes null, which locationWithEnvelope treats the same as no
          // locations.
          return (results.isEmpty() ? null : results);
        }
        return null;
      }
      throw new IllegalArgumentException("SZLocation.locationsWithAddresses: null store.");
    }
    throw new IllegalArgumentException("SZLocation.locationsWithAddresses: null addresses.");
  }

  /**
   * Used only by locationWithKey, before the new location is saved.
   */
  private void setInfo(Map info) { takeValueForKey(info, InfoKey); }

  private void setKey(String key) { takeValueForKey(key, KeyKey); }

  public String state() { return (String) info().get("state"); }

  public String toString() { return altDescription(); }

  // Looks up location records in the background; results are picked up by a later find().
  private static final class Finder implements Runnable {
    private static final String BaseURL = "http://netgeo.caida.org/perl/netgeo.cgi?method=getRecord&nonblocking=true&target=";
    /**
     * Finished lookups keyed by address, waiting to be collected by find. Each entry is removed
     * when find returns it.
     */
    private static final Map _results = Collections.synchronizedMap(new HashMap());
    /**
     * Addresses that have a running thread, so find never starts a second thread for the same
     * address.
     */
    private static final Collection _finders = Collections.synchronizedSet(new HashSet());
    /**
     * Number of running lookup threads, incremented and decremented under the Finder class lock.
     * find starts no thread once it reaches 5.
     */
    private static int _count = 0;

    private String _key = null;

    private Finder(String key) {
      super();
      setKey(key);
    }

    /**
     * Synchronized on the Finder class, the same lock run uses for _count. A finished result is
     * returned once and then removed, so the caller must persist it. Otherwise a daemon,
     * lowest-priority thread named after the class and the key is started, unless one is already
     * running for the key or 5 are counted, and null is returned.
     */
    static synchronized Map find(String key) {
      if (key != null) {
        Map info = (Map) _results.get(key);
        if ((info == null) && !_finders.contains(key) && (_count < 5)) {
          Runnable runnable = new Finder(key);
          final String name = Finder.class.getName() + ":" + key;
          Thread thread = new Thread(SZSystem.group(), runnable, name);
          // The key is marked as running before the thread starts, so a call that arrives while it
          // runs does not start another.
          _finders.add(key);
          thread.setDaemon(true);
          thread.setPriority(Thread.MIN_PRIORITY);
          thread.start();
        }
        else if (info != null)
          _results.remove(key);
        return info;
      }
      throw new IllegalArgumentException("SZLocation.Finder.find: null key.");
    }

    private String key() { return _key; }

    // Parses "name: value<br>" lines into a map of lower-cased entries.
    private Map parseResponse(String response) {
      if (response != null) {
        Map map = new HashMap();
        StringTokenizer tokenizer = new StringTokenizer(response, "\n");
        while (tokenizer.hasMoreTokens()) {
          final String token = tokenizer.nextToken();
          int index = token.indexOf(':');
          // Example: "City: PARIS<br>" yields "city" mapped to "paris". Lines with no colon after
          // the first character, with no "<br>", or with an empty name or value are skipped.
          if (index > 0) {
            String key = token.substring(0, index);
            key = key.trim();
            if (key.length() > 0) {
              int end = token.indexOf("<br>");
              if (end > 0) {
                String value = token.substring(index + 1, end);
                value = value.trim();
                if (value.length() > 0)
                  map.put(key.toLowerCase(), value.toLowerCase());
              }
            }
          }
        }
        // A response with no usable line gives null, so run stores nothing for the key.
        return (map.isEmpty() ? null : map);
      }
      return null;
    }

    /**
     * The thread first counts itself among the running threads and gives up without a request when
     * that brings the count to 5 or more. Only an HTTP 200 response is parsed; its body is read in
     * 4096-byte chunks and decoded with the platform default charset. An exception is logged and
     * caught, so control still reaches the release steps at the end.
     */
    public void run() {
      final String key = key();
      URL url = url();
      Map info = null;
      synchronized (Finder.class) { _count += 1; }
      SZLog.debug("count: " + _count);
      if ((url != null) && (_count < 5)) {
        SZLog.debug(url);
        try {
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();
          connection.setUseCaches(false);
          connection.setAllowUserInteraction(false);
          connection.connect();
          if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            Object content = connection.getContent();
            String response = null;
            if (content instanceof InputStream) {
              InputStream stream = (InputStream) content;
              ByteArrayOutputStream bytes = new ByteArrayOutputStream();
              byte[] buffer = new byte[4096];
              int size;
              while ((size = stream.read(buffer)) != -1)
                bytes.write(buffer, 0, size);
              response = new String(bytes.toByteArray());
              stream.close();
            }
            else if (content instanceof String)
              response = (String) content;
            info = parseResponse(response);
          }
          connection.disconnect();
          if (info != null) {
            // Publishes the result for a later find call. A failed or empty lookup leaves nothing
            // here, and because the running mark is removed below, the next find for that key
            // starts a new attempt.
            _results.put(key, info);
            SZLog.debug(info);
          }
        }
        catch (Exception exception) { SZLog.warning(exception); }
      }
      _finders.remove(key);
      synchronized (Finder.class) { _count -= 1; }
    }

    private void setKey(String key) {
      if (key != null)
        _key = key;
      else
        throw new IllegalArgumentException("SZLocation.Finder.setKey: null value.");
    }

    /**
     * Appends the key unchanged to the base query. On failure it logs and returns null, and run
     * then skips the request.
     */
    private URL url() {
      try {
        final String key = key();
        return new URL(BaseURL + key);
      }
      catch (Exception exception) { SZLog.warning(exception); }
      return null;
    }
  }
}
