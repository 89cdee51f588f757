/*
 * Models an organization stored in an SZStore, identified by a name and ordered by that name
 * ignoring case; everything else is derived by querying the store. Its domains are the SZDomain
 * objects whose "organization" equals this one. Addresses, names, the preferred domain, TLD, face
 * and the since/until dates are all computed from that query on each call.
 * organizationWithEnvelopeInDomain builds a display name from an envelope's organization header or
 * from the domain description, then finds or creates the organization with that name. When no name
 * results, it uses the shared "Unknown" organization. uris() searches stored SZURI values by the
 * normalized name.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class SZOrganization extends SZObject implements Comparable {

  private static final String NameKey = "name";
  private final static String[] UniqueKeys = { NameKey };
  private final static String[] Keys = { NameKey } ;
  
  /**
   * Asks SZKeyValue for "addresses" on the whole domain collection and copies the result into a
   * HashSet, so duplicates are dropped and order is not kept; null when there are no domains or no
   * addresses value.
   */
  public Collection addresses() {
    Collection domains;
    if((domains = domains()) != null) {
      Collection array;
      if((array = (Collection)SZKeyValue.valueForKey(domains, "addresses")) != null) {
        Collection ret;
        ret = (Collection) new HashSet(array);
        return ret;
      }
    }
    return null;
  }

  /**
   * Compares names ignoring case; a null or non-organization argument raises
   * IllegalArgumentException rather than a ClassCastException.
   */
  public int compareTo(Object object) {
    if(object != null) {
      if(object instanceof SZOrganization) {
        return name().compareToIgnoreCase(((SZOrganization)object).name());
      }
      throw new IllegalArgumentException("SZOrganization.compareTo: '"+
                                         object.getClass().getName()+
                                         "' not instance of '"+
                                         getClass().getName()+"'.");
    }
    throw new IllegalArgumentException("SZOrganization.compareTo: null object.");
  }
   
  /* Prefers a domain whose top-level domain code has three letters, otherwise the first one. */
  public SZDomain domain() { 
    Collection domains;
    if((domains = domains()) != null) {
      Iterator iterator;
      iterator = domains.iterator();
      while(iterator.hasNext()) {
        SZDomain domain;
        domain = (SZDomain)iterator.next();
        // Example: with domains under the codes "uk" then "com", the first is passed over and the
        // second is returned.
        if(domain.tld().code().length() == 3) {
          return domain;
        }
      }
      // No three-letter code was found, so a fresh iterator returns the first domain of the query
      // result.
      iterator = domains.iterator();
      return (SZDomain)iterator.next();
    }
    return null;
  }
  
  public Collection domains() {
    SZQualifier.KeyValue keyValue;
    // Matches every stored SZDomain whose "organization" key equals this object; the store is
    // queried again on each call.
    keyValue = new SZQualifier.KeyValue("organization", "equal", this);
    SZSpecification spec;
    spec = new SZSpecification(SZDomain.class,
                               keyValue);
    return store().objectsWithSpecification(spec);
  }

  public SZFace face() {
    SZFace face;
    // A face registered for this organization wins; otherwise the face of tld() is used, and tld()
    // itself falls back to the store's unknown TLD when there is no domain.
    face = SZFace.face(this);
    if(face == null) {
      SZTLD tld;
      if((tld = tld()) != null) {
        face = tld.face();
      }
    }
    return face;
  }

  public String name() {
    return (String)valueForKey(NameKey);
  }

  private static String nameForEnvelopeWithDomain(SZDomain domain, SZEnvelope envelope) {
    if(domain != null) {
      String val;
      val = null;
      if(envelope != null) {
        
        // The envelope's own organization header takes priority; URIs are stripped from it using
        // the envelope's store and creation date.
        if((val = envelope.mail().organization()) != null) {
          val = SZURI.removeUrisFromText(val,
                                         envelope.store(),
                                         envelope.creationDate());
        }
      }
      if(val == null) {
        val = domain.description();
        if(val != null) {
          List components;
          components = SZString.componentsSeparatedByWhitespace(val);
          // Walking the words in reverse and overwriting val for each word longer than three
          // characters leaves the earliest such word. Example: "The Acme Corp Ltd" reversed is
          // Ltd, Corp, Acme, The; Corp and then Acme are assigned, giving "Acme". With no word
          // over three characters the whole description is kept.
          Collections.reverse(components);
          Iterator iterator;
          iterator = components.iterator();
          while(iterator.hasNext()) {
            String str;
            str = (String)iterator.next();
            if(str.length() > 3) {
              val = str;
            }
          }
        }
      }
      if(val != null) {
        List components;
        StringBuffer buf;
        buf = new StringBuffer();
        // Normalizes either source: splits on every non-letter-or-digit, skips empty pieces,
        // lower-cases each piece before capitalizing it, and joins the pieces with single spaces,
        // so "ACME-widgets, inc." is handled as acme, widgets, inc.
        components = SZString.componentsSeparatedByNonLetterOrDigit(val);
        Iterator iterator;
        iterator = components.iterator();
        while(iterator.hasNext()) {
          String str;
          str = (String)iterator.next();
          if(str.length() > 0) {
            buf.append(SZString.capitalizeString(str.toLowerCase()));
            buf.append(" ");
          }
        }
        // Removes the space appended after the last piece.
        val = SZString.trimWhitespace(buf.toString());
      }
      return val;
    }
    throw new IllegalArgumentException("SZOrganization.nameForEnvelopeWithDomain: null domain.");
  }

  public Collection names() {
    Collection addresses;
    if((addresses = addresses()) != null) {
      Collection array;
      if((array = (Collection)SZKeyValue.valueForKey(addresses, "name")) != null) {
        Collection ret;
        // The HashSet removes duplicate names; the ArrayList then holds them in the set's
        // iteration order, which is unspecified.
        ret = new HashSet(array);
        ret = new ArrayList(ret);
        return ret;
      }
    }
    return null;
  }

  /**
   * Finds or creates an organization by the normalized name. A new one takes the domain's creation
   * date as its own and is saved at once, so later calls with the same name find it instead of
   * creating another.
   */
  static SZOrganization organizationWithEnvelopeInDomain(SZEnvelope envelope, SZDomain domain) {
    if(domain != null) {
      String name;
      if((name = nameForEnvelopeWithDomain(domain, envelope)) != null) {
        SZStore store;
        store = domain.store();
        SZQualifier.KeyValue keyValue;
        keyValue = new SZQualifier.KeyValue(NameKey, "equal", name);
        SZOrganization organization;
        SZSpecification spec;
        spec = new SZSpecification(SZOrganization.class,
                                   keyValue);
        organization = (SZOrganization)store.objectWithSpecification(spec);
        if(organization == null) {
          SZDate date;
          date = domain.creationDate();
          organization = (SZOrganization)createInstanceOfClassInStore(SZOrganization.class,
                                                                      store,
                                                                      date);
          organization.setName(name);
          organization.saveChanges();
          SZLog.info("Creating '"+organization+"'.");
        }
        return organization;
      } else {
        // Used when neither the header nor the description yields a name.
        return unknownOrganizationInStore(domain.store());
      }
    }
    throw new IllegalArgumentException("SZOrganization.organizationWithEnvelopeInDomain: null domain.");
  }

  private void setName(String name) {
    takeValueForKey(name, NameKey);
  }

  public SZDate since() {
    List domains;
    if((domains = (List)domains()) != null) {
      // Sorts the domain list in place by creationDate with the comparator flag false and returns
      // the first domain's date; until() differs only in passing true. Without domains the
      // organization's own creation date is used.
      Collections.sort(domains, new SZKeyValue.Comparator("creationDate", false));
      return ((SZDomain)domains.get(0)).creationDate();
    }
    return creationDate();
  }

  public SZTLD tld() {
    SZDomain domain;
    if((domain = domain()) != null) {
      return domain.tld();
    }
    // With no domain the store's unknown TLD stands in.
    return SZTLD.unknownTLDInStore(store());
  }
   
  public String toString() {
    return name();
  }

  /**
   * The "Unknown" organization is created once per store, with a null creation date, and is reused
   * after that.
   */
  static SZOrganization unknownOrganizationInStore(SZStore store) {
    if(store != null) {
      String name;
      name = "Unknown";
      SZQualifier.KeyValue keyValue;
      keyValue = new SZQualifier.KeyValue(NameKey, "equal", name);
      SZOrganization organization;
      SZSpecification spec;
      spec = new SZSpecification(SZOrganization.class,
                                 keyValue);
      organization = (SZOrganization)store.objectWithSpecification(spec);
      if(organization == null) {
        organization = (SZOrganization)createInstanceOfClassInStore(SZOrganization.class,
                                                                    store,
                                                                    null);
        organization.setName(name);
        organization.saveChanges();
      }
      return organization;
    }
    throw new IllegalArgumentException("SZOrganization.unknownOrganizationInStore: null store.");
  }

  public SZDate until() {
    List domains;
    if((domains = (List)domains()) != null) {
      Collections.sort(domains, new SZKeyValue.Comparator("creationDate", true));
      return ((SZDomain)domains.get(0)).creationDate();
    }
    return creationDate();
  }

  public Collection uris() {
    String name;
    name = name();
    if(name != null) {
      // If, after trimming and lower-casing, the name is shorter than three characters, the method
      // returns null instead of querying.
      name = SZString.trimNonLetterOrDigit(name).toLowerCase();
    }
    if(name != null && name.length() > 2) {
      SZQualifier.KeyValue keyValue;
      // For the name "acme" the pattern is "*acme.*", which selects URI values where the name is
      // followed by a dot, as in a host name.
      keyValue = new SZQualifier.KeyValue("value", "like", "*"+name+".*");
      SZSpecification spec;
      spec = new SZSpecification(SZURI.class,
                                 keyValue);
      return store().objectsWithSpecification(spec);
    }
    return null;
  }
}
