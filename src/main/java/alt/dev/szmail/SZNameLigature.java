/*
 * Builds store queries for envelopes sent from any address of a given name, narrowed by a second
 * condition: a day, a list, or another name among the recipients. qualifier turns the name's
 * addresses into an Or of sender matches. Each specification overload joins that Or with its own
 * condition in an And over SZEnvelope.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZTimeline;

import java.util.ArrayList;
import java.util.Collection;

public final class SZNameLigature
  {

  /**
   * Private so the class is used only through its static methods.
   */
  private SZNameLigature()
    {
    super();
    } // SZNameLigature()

  /**
   * Returns null when the name's address query gives null; a null name throws.
   */
  static SZQualifier qualifier(SZName name)
    {
    SZQualifier aQualifier = null;
    
    if (name != null)
      {
      Collection aCollection = name.addresses();
      
      if (aCollection != null)
        aQualifier = SZNameLigature.qualifierWithAddresses(aCollection);
      } // if
    else
      throw new IllegalArgumentException("SZNameLigature.qualifier: null value.");
    
    return aQualifier;
    } // qualifier()

  /**
   * Makes one sender-equals test per address joined by Or, so two addresses give "sender is A or
   * sender is B"; an empty collection gives null rather than an empty Or.
   */
  static SZQualifier qualifierWithAddresses(Collection addresses)
    {
    SZQualifier aQualifier = null;
    
    if (addresses != null)
      {
      Collection aCollection = new ArrayList();
      
      for (SZAddress anAddress : (Collection<SZAddress>)addresses)
        aCollection.add(new SZQualifier.KeyValue("sender", "equal", anAddress));
      if (aCollection.isEmpty() == false)
        aQualifier = new SZQualifier.Or(aCollection);
      } // if
    else
      throw new IllegalArgumentException("SZNameLigature.qualifierWithAddresses: null addresses.");
      
    return aQualifier;
    } // qualifierWithAddresses()

//== Specifications

  public static SZSpecification specification(SZName name, SZDate date)
    {
    SZSpecification aSpecification = null;
    
    // Both arguments are required: a null name reports "null object" and a null second argument
    // "null value", the same in all three overloads.
    if (name != null)
      {
      if (date != null)
        {
        // The timeline day qualifier restricts the query to envelopes on the same day as the given
        // date.
        SZQualifier aQualifier1 = qualifier(name),
                    aQualifier2 = SZTimeline.qualifierForDateOfType(date, SZTimeline.Day);
        SZQualifier.And aQualifier = new SZQualifier.And(new SZQualifier[] { aQualifier1, aQualifier2 });
      
        aSpecification = new SZSpecification(SZEnvelope.class, aQualifier);
        } // if
      else
        throw new IllegalArgumentException("SZNameLigature.specification: null value.");
      } // if
    else
      throw new IllegalArgumentException("SZNameLigature.specification: null object.");
 
    return aSpecification;
    } // specification()

  public static SZSpecification specification(SZName name, SZList list)
    {
    SZSpecification aSpecification = null;
    
    if (name != null)
      {
      if (list != null)
        {
        // Matches only envelopes filed under the given list.
        SZQualifier aQualifier1 = qualifier(name),
                    aQualifier2 = new SZQualifier.KeyValue("list", "equal", list);
        SZQualifier.And aQualifier = new SZQualifier.And(new SZQualifier[] { aQualifier1, aQualifier2 });
      
        aSpecification = new SZSpecification(SZEnvelope.class, aQualifier);
        } // if
      else
        throw new IllegalArgumentException("SZNameLigature.specification: null value.");
      } // if
    else
      throw new IllegalArgumentException("SZNameLigature.specification: null object.");
    
    return aSpecification;
    } // specification()

  public static SZSpecification specification(SZName name1, SZName name2)
    {
    SZSpecification aSpecification = null;
    
    if (name1 != null)
      {
      if (name2 != null)
        {
        // Uses contains on allRecipientNames, so name2 may be any one of several recipients.
        SZQualifier aQualifier1 = qualifier(name1),
                    aQualifier2 = new SZQualifier.KeyValue("allRecipientNames", "contains", name2);
        SZQualifier.And aQualifier = new SZQualifier.And(new SZQualifier[] { aQualifier1, aQualifier2 });
      
        aSpecification = new SZSpecification(SZEnvelope.class, aQualifier);
        } // if
      else
        throw new IllegalArgumentException("SZNameLigature.specification: null value.");
      } // if
    else
      throw new IllegalArgumentException("SZNameLigature.specification: null object.");
    
    return aSpecification;
    } // specification()

        
  } // SZNameLigature
