/*
 * Represents a display name as a stored object whose only persistent key is its text, and derives
 * everything else from the address objects that point at it. addresses() is the root query, and
 * envelopes() follows from it. The preferred address, organization, location, time zone, first and
 * last dates and related names are each computed from those addresses and envelopes, mostly from
 * the 10 most recent envelopes. Address, organization and time zone are kept in transient caches
 * once found.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZCountedSet;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class SZName 
  extends SZObject
  implements Comparable
  {

  private static final String       ValueKey = "value";
  private static final String[]     UniqueKeys = { ValueKey },
                                    Keys = { ValueKey };

  /**
   * Caches are filled on the first successful lookup; a null result is not cached, so the lookup
   * repeats on the next call.
   */
  private transient SZAddress      _address = null;
  private transient SZTimeZone     _timeZone = null;
  private transient SZOrganization _organization = null;

  /**
   * With one distinct address it returns that address. With several, it counts the senders of the
   * 10 most recent envelopes across them in an SZCountedSet and takes the first element that
   * collection's iterator yields. When there are no envelopes, the plain address list is used
   * instead.
   */
  public SZAddress address()
    {
    if (_address == null)
      {  
      Collection aCollection = addresses();
      
      if (aCollection != null)
        {
        SZLog.debug(new StringBuffer("someAddresses: ").append(aCollection).toString());

        // HashSet drops repeated references, so three results that are the same address count as
        // one and skip the envelope step.
        if (new HashSet(aCollection).size() > 1)
          {
          Collection envelopes = envelopes();
          
          if (envelopes != null)
            {         
            List aList = (List)SZStore.recentObjects(envelopes, 10);
            
            aCollection = (Collection)SZKeyValue.valueForKey(aList, "sender");
            aCollection = new SZCountedSet(aCollection);
            } // if

          SZLog.debug(aCollection);
          } // if
        // An empty result leaves _address null, so the whole query runs again next time.
        if (aCollection.isEmpty() == false)
          _address = (SZAddress)aCollection.iterator().next();
        } // if
      } // if
    
    return _address;
    } // address()

  /**
   * Queries the store for every address whose name is this object.
   */
  public Collection addresses()
    {
    SZQualifier.KeyValue aKeyValue = new SZQualifier.KeyValue("name", "equal", this);
    SZSpecification aSpecification = new SZSpecification(SZAddress.class, aKeyValue);
    
    return store().objectsWithSpecification(aSpecification);
    } // addresses()
  
  /**
   * Orders by value ignoring case, so "abc" and "ABC" compare equal; a null argument or one that
   * is not an SZName throws IllegalArgumentException.
   */
  public int compareTo(Object object)
    {
    if (object != null)
      {
      if (object instanceof SZName)
        return value().compareToIgnoreCase(((SZName)object).value());
      else
        throw new IllegalArgumentException("SZName.compareTo: '" + object.getClass().getName() + "' not instance of '" + getClass().getName() + "'.");
      } // if
    else
      throw new IllegalArgumentException("SZName.compareTo: null object.");
    } // compareTo()

  /**
   * Gathers the envelopes of all of this name's addresses through the key path; it is null when
   * the address query yields null.
   */
  public Collection envelopes()
    {
    Collection aCollection = addresses();
    
    if (aCollection != null)
      aCollection = (Collection)SZKeyValue.valueForKeyPath(aCollection, "envelopes");

    return aCollection;
    } // envelopes()

  /**
   * Falls back to the organization's face when none is registered for the name itself.
   */
  public SZFace face()
    {
    SZFace aFace = SZFace.face(this);

    if (aFace == null)
      {
      SZOrganization anOrganization = organization();
      
      if (anOrganization != null)    
        aFace = anOrganization.face();
      } // if
    
    return aFace;
    } // face()

  /**
   * Collects the locations of the 10 most recent envelopes plus the domain's default location. It
   * picks the altDescription that comes first from an SZCountedSet of their descriptions and
   * returns the first location carrying that description. Without envelopes, locations or
   * descriptions, it returns the domain location, or null when there is no domain.
   */
  public SZLocation location()
    {
    Collection aCollection = envelopes();
    
    // location of my most recent envelopes: [10]
    
    if (aCollection != null)
      {
      List aList = (List)SZStore.recentObjects(aCollection, 10);
      
      aCollection = (Collection)SZKeyValue.valueForKeyPath(aList, "location");
      if (aCollection != null)
        {
        // domain default location
        
        if ((organization() != null) && (organization().domain() != null))
          aCollection.add(organization().domain().location());
        
        // most used locations
        
        Collection someDescriptions = (Collection)SZKeyValue.valueForKey(aCollection, "altDescription");
        
        if (someDescriptions != null)
          {
          // The domain location was added to the same collection, so it takes part in the count
          // and can itself be the location returned.
          someDescriptions = (Collection)new SZCountedSet(someDescriptions);
          
          String aString = (String)someDescriptions.iterator().next();
          
          for (SZLocation aLocation : (Collection<SZLocation>)aCollection)
            if (aString.equals(aLocation.altDescription()) == true)
              return aLocation;
          } // if
        } // if
      } // if
    
   // try again with domain default location
   
   if ((organization() != null) && (organization().domain() != null))
     return organization().domain().location();
     
     return null;
    } // location()

  /**
   * Finds or creates a name keyed on the address description. An existing name with that value is
   * reused; otherwise a new one dated like the address is created, given the value and saved at
   * once, so later lookups in the same store find it.
   */
  static SZName nameWithAddress(SZAddress address)
    {
    SZName aName = null;
    
    if (address != null)
      {
      String aValue = address.description();
      SZStore aStore = address.store();
      SZQualifier.KeyValue aKeyValue = new SZQualifier.KeyValue(ValueKey, "equal", aValue);
      SZSpecification aSpecification = new SZSpecification(SZName.class, aKeyValue);
      
      aName = (SZName)aStore.objectWithSpecification(aSpecification);
      if (aName == null)
        {
        SZDate aDate = address.creationDate();
        
        aName = (SZName)createInstanceOfClassInStore(SZName.class, aStore, aDate);
        aName.setValue(aValue);
        aName.saveChanges();
        } // if
      } // if
    else
      throw new IllegalArgumentException("SZName.nameWithAddress: null address.");
      
    return aName;
    } // nameWithAddress()

  /**
   * Follows address, then domain, then organization, and caches what it finds. When any step is
   * missing it returns the store's unknown organization on every call without caching it, so a
   * later call can still find the real one.
   */
  public SZOrganization organization()
    {
    if (_organization == null)
      {
      SZAddress anAddress = address();

      SZLog.debug(new StringBuffer("anAddress: ").append(anAddress).toString());

      if (anAddress != null)
        _organization = (SZOrganization)SZKeyValue.valueForKeyPath(anAddress, "domain.organization");
        
      SZLog.debug(new StringBuffer("_organization: ").append(_organization).toString());
      } // if
    
    if (_organization == null)
      return SZOrganization.unknownOrganizationInStore(store());
    else
      return _organization;
    } // organization()

  /**
   * Counts the related addresses of all this name's addresses, drops the name's own addresses, and
   * sorts the rest with the counted set as comparator. It keeps at most five (8 left gives the
   * first 5, 3 left gives all 3), then maps them to their names through another SZCountedSet.
   */
  public Collection relatedNames()
    {
    Collection aCollection = addresses();
            
    if (aCollection != null)
      {
      aCollection = (Collection)SZKeyValue.valueForKeyPath(aCollection, "relatedAddresses");
      if (aCollection != null)
        {      
        aCollection = new SZCountedSet(aCollection);
        
        List aList = new ArrayList(aCollection);

        // removeAll runs a fresh store query for the name's own addresses.
        aList.removeAll(addresses());
        Collections.sort(aList, (SZCountedSet)aCollection);
        aList = aList.subList(0, ((aList.size() > 5) ? 5 : aList.size()));

        aCollection = (Collection)SZKeyValue.valueForKeyPath(aList, "name");
        aCollection = new SZCountedSet(aCollection);
        aCollection = new ArrayList(aCollection);
        } // if
      } // if
            
    return aCollection;
    } // relatedNames()

  private void setValue(String value)
    {
    takeValueForKey(value, ValueKey);
    } // setValue()
    
  /**
   * Sorts the envelope list in place by creationDate with the comparator flag false and returns
   * the first envelope's date; with no envelopes, the name's own creation date is returned.
   */
  public SZDate since()
    {
    List aList = (List)envelopes();
    
    if (aList != null)
      {
      SZKeyValue.Comparator aComparator = new SZKeyValue.Comparator("creationDate", false);
      
      Collections.sort(aList, aComparator);
        
      return ((SZEnvelope)aList.get(0)).creationDate();
      } // if
    else
      return creationDate();
    } // since()

  /**
   * Takes the time zones of the 10 most recent envelopes, sorts them with an SZCountedSet built
   * from them as comparator, and caches the first; a null envelope or zone list leaves the cache
   * empty.
   */
  public SZTimeZone timeZone()
    {
    if (_timeZone == null)
      {
      List aList = (List)envelopes();
        
      if (aList != null)
        {
        aList = (List)SZStore.recentObjects(aList, 10);
        aList = (List)SZKeyValue.valueForKeyPath(aList, "timeZone");
        if (aList != null)
          {
          Collections.sort(aList, new SZCountedSet(aList));
          
          _timeZone = (SZTimeZone)aList.get(0);
          } // if
        } // if
      } // if
    
    return _timeZone;
    } // timeZone()

  /**
   * Returns the stored value, so the name shows as its text in log lines such as those in
   * address().
   */
  public String toString()
    {
    return value();
    } // toString()

  /**
   * Same as since() except the comparator gets true, so it reads the other end of the creationDate
   * ordering.
   */
  public SZDate until()
    { 
    List aList = (List)envelopes();
    
    if (aList != null)
      {
      SZKeyValue.Comparator aComparator = new SZKeyValue.Comparator("creationDate", true);
      
      Collections.sort(aList, aComparator);
        
      return ((SZEnvelope)aList.get(0)).creationDate();
      } // if
    else
      return creationDate();
    } // until()

//== Accessors

  public String value()
    {
    return (String)valueForKey(ValueKey);
    } // value()

  } // SZName
