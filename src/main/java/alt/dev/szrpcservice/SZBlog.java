/*
 * Serves a user's stored mail envelopes as weblog posts over RPC, through two delegates: one takes
 * Blogger-style calls and one takes MetaWeblog-style calls. Each data call identifies the caller
 * by user name and password, takes that identity's object store, and reads envelopes either by id
 * or by day. A blog id is a day written as eight digits, yyyyMMdd; recent-posts calls parse it
 * back into a date and search backwards one day at a time until a day yields posts. The shared
 * Provider base holds the identity, date and lookup helpers, and each subclass supplies
 * mapForEnvelope to shape an envelope into the map sent back. newPost, editPost and the template
 * calls throw IllegalStateException, and delete only marks an envelope as discarded.
 */
package alt.dev.szrpcservice;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZFormatter;
import alt.dev.szfoundation.SZInvocation;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZNumber;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szmail.SZEnvelope;
import alt.dev.szmail.SZIdentity;
import alt.dev.szmail.SZList;
import alt.dev.szobject.SZDescription;
import alt.dev.szobject.SZID;
import alt.dev.szobject.SZPersistent;
import alt.dev.szobject.SZStore;
import alt.dev.szobject.SZTimeline;
import alt.dev.szrpc.SZRPC;
import alt.dev.sztext.SZText;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Only holds the two delegates; the private constructor means it is never instantiated.
 */
final class SZBlog {
  private SZBlog() {
    super();
  }

  /**
   * Shared helpers for both delegates; subclasses need only supply mapForEnvelope.
   */
  static abstract class Provider implements SZRPC.Delegate {
    /**
     * Both accept overloads admit every invocation whatever the address or credentials; each data
     * method instead checks credentials itself by calling identify.
     */
    public boolean accept(
      InetAddress theAddress,
      Object theDelegate,
      SZInvocation theInvocation
    ) {
      return true;
    }
    public boolean accept(
      InetAddress theAddress,
      Object theDelegate,
      SZInvocation theInvocation,
      String theUserName,
      String thePassword
    ) {
      return true;
    }
    /**
     * Reads characters 0-3 as the year, 4-5 as the month and 6-7 as the day. Null input, a length
     * other than 8, non-numeric text, or a value that dateWithYearMonthAndDay rejects by throwing
     * all fall back to today, so a bad blog id quietly means the current day.
     */
    protected SZDate dateWithString(String theDate) {
      if (
        (theDate != null) &&
        (theDate.length() == 8) &&
        SZNumber.isNumeric(theDate)
      ) {
        try {
          return SZDate.dateWithYearMonthAndDay(
            Integer.parseInt(theDate.substring(0,4)),
            Integer.parseInt(theDate.substring(4,6)),
            Integer.parseInt(theDate.substring(6,8))
          );
        } catch (Exception e) {
          SZLog.debug(e);
        }
      }
      return SZDate.today();
    }
    /**
     * Null name or password is rejected before the lookup, and a failed lookup also throws, so
     * callers always get a non-null identity or an IllegalArgumentException.
     */
    protected SZIdentity identify(
      String theUserName,
      String thePassword
    ) {
      if (theUserName == null) {
        throw new IllegalArgumentException("User name please!");
      }
      if (thePassword == null) {
        throw new IllegalArgumentException("Password please!");
      }
      SZIdentity anIdentity = SZIdentity.identityWithNameAndSignature(
        theUserName,
        thePassword
      );
      if (anIdentity == null) {
        throw new IllegalArgumentException("Who?");
      }
      return anIdentity;
    }
    /**
     * Returning null makes messagesWithDateInStore skip that envelope.
     */
    protected abstract Map mapForEnvelope(SZEnvelope theObject);
    /**
     * Returns the posts of the nearest day, at or before theDate, that yields at least one mapped
     * envelope; it does not combine several days. Callers pass level 0, and levels 0 through 365
     * are searched, so at most 366 days are tried before null comes back.
     */
    protected Collection messagesWithDateInStore(
      SZDate theDate,
      SZStore theStore,
      Integer theCount,
      int theLevel
    ) {
      // give up after looking back one year
      if (theLevel > 365) {
        return null;
      }
      // Incremented before the recursive call, so each earlier day is tried one level deeper.
      theLevel += 1;
      Collection aCollection = null;
      // These checks come after the level check, so a call past the year limit returns null even
      // with null arguments.
      if (theDate == null) {
        throw new IllegalArgumentException(
          "SZBlog.Provider.messagesWithDateInStore: null date."
        );
      }
      if (theStore == null) {
        throw new IllegalArgumentException(
          "SZBlog.Provider.messagesWithDateInStore: null store."
        );
      }
      aCollection = SZTimeline.objectsOfClassInStoreWithDay(
        SZEnvelope.class,
        theStore,
        theDate
      );
      if (aCollection != null) {
        // Keeps envelopes whose discarded value equals null, which drops the ones deletePost has
        // stamped.
        aCollection = SZQualifier.filteredCollectionWithQualifier(
          aCollection,
          new SZQualifier.KeyValue(
            "discarded",
            "equal",
            null
          )
        );
        if (aCollection != null) {
          ArrayList aMails = new ArrayList();
          // Only a positive count is passed to SZStore.recentObjects; a null or zero count leaves
          // the day's envelopes unrestricted.
          if ((theCount != null) && (theCount.intValue() > 0)) {
            aCollection = SZStore.recentObjects(
              aCollection,
              theCount
            );
          }
          for (
            Iterator e = aCollection.iterator();
            e.hasNext();
          ) {
            Map aMail = mapForEnvelope((SZEnvelope)e.next());
            if (aMail != null) {
              aMails.add(aMail);
            }
          }
          // An empty result becomes null so the day counts as empty and the search moves on to the
          // previous day.
          if (!aMails.isEmpty()) {
            aCollection = aMails;
          } else {
            aCollection = null;
          }
        }
      }
      // Steps back one calendar day, using addYearMonthAndDay(0, 0, -1).
      if (aCollection == null) {
        aCollection = messagesWithDateInStore(
          theDate.addYearMonthAndDay(0,0,-1),
          theStore,
          theCount,
          theLevel
        );
      }
      return aCollection;
    }
    /**
     * Looks the id up in the store and, on a miss, creates an instance of the id's entity class in
     * that store. Callers test the result with instanceof SZEnvelope, so an id of another kind
     * gives false or an empty map.
     */
    protected SZPersistent objectWithIDInStore(SZID theID, SZStore theStore) {
      SZPersistent anObject = null;
      if (theID == null) {
        throw new IllegalArgumentException("SZBlog.Provider.objectWithIDInStore: null id.");
      }
      if (theStore != null) {
        anObject = theStore.objectWithID(theID);
        if (anObject == null) {
          anObject = (
            SZDescription.descriptionForClass(
              theID.entity()
            ).createInstanceInStore(
              theStore,
              theID
            )
          );
        }
      } else {
        throw new IllegalArgumentException("SZBlog.Provider.objectWithIDInStore: null store.");
      }
      return anObject;
    }
    /**
     * Inverse of dateWithString: month and day are zero-padded to two digits, so month 3 and day 7
     * append "03" and "07" after the year. The year is not padded, so only four-digit years pass
     * the length check in dateWithString.
     */
    protected String stringWithDate(SZDate theDate) {
      if (theDate != null) {
        StringBuffer aStringBuffer = new StringBuffer();
        int aYear = theDate.year();
        int aMonth = theDate.month();
        int aDay = theDate.day();
        aStringBuffer.append(aYear);
        if (aMonth < 10) {
          aStringBuffer.append(0);
        }
        aStringBuffer.append(aMonth);
        if (aDay < 10) {
          aStringBuffer.append(0);
        }
        aStringBuffer.append(aDay);
        return aStringBuffer.toString();
      } else {
        throw new IllegalArgumentException("SZBlog.Provider.stringWithDate: null date.");
      }
    }
  }

  /**
   * Blogger call shapes, each taking an extra leading key argument.
   */
  final static class Blogger extends Provider {
    public Boolean deletePost(
      String theKey,
      String thePostID,
      String theUserName,
      String thePassword,
      Boolean isPublished
    ) {
      SZLog.debug("aKey: " + theKey);
      SZLog.debug("aPostID: " + thePostID);
      SZLog.debug("aUserName: " + theUserName);
      // The password is masked in the log, unlike the other arguments.
      SZLog.debug("aPassword: ********");
      SZStore aStore = (identify(theUserName, thePassword).objectStore());
      SZPersistent anObject = objectWithIDInStore(
        SZID.idWithString(thePostID),
        aStore
      );
      Boolean anAnswer = Boolean.FALSE;
      // Deletion is soft: the envelope is stamped discarded with today's date and saved, which
      // hides it from messagesWithDateInStore. Any other object type leaves the answer false.
      if (anObject instanceof SZEnvelope) {
        SZEnvelope aMail = (SZEnvelope)anObject;
        aMail.setDiscarded(SZDate.today());
        aMail.saveChanges();
        anAnswer = Boolean.TRUE;
      }
      return anAnswer;
    }
    public Boolean editPost(
      String theKey,
      String thePostID,
      String theUserName,
      String thePassword,
      String theContent,
      Boolean isPublished
    ) {
      throw new IllegalStateException(
        "I'm sorry " + theUserName + ", I'm afraid I can't do that."
      );
    }
    public Map getPost(
      String theKey,
      String thePostID,
      String theUserName,
      String thePassword
    ) {
      SZStore aStore = (identify(theUserName, thePassword).objectStore());
      SZPersistent anObject = objectWithIDInStore(
        SZID.idWithString(thePostID),
        aStore
      );
      // Stays empty when the id resolves to something other than an envelope.
      Map aMap = Collections.EMPTY_MAP;
      if (anObject instanceof SZEnvelope) {
        aMap = mapForEnvelope((SZEnvelope)anObject);
      }
      return aMap;
    }
    public Collection getRecentPosts(
      String theKey,
      String theBlogID,
      String theUserName,
      String thePassword,
      Integer theCount
    ) {
      SZStore aStore = (identify(theUserName, thePassword).objectStore());
      // The blog id is a day string such as getUsersBlogs produces; an unreadable one falls back
      // to today.
      SZDate aDate = dateWithString(theBlogID);
      Collection someObjects = messagesWithDateInStore(
        aDate,
        aStore,
        theCount,
        0
      );
      SZLog.debug("aCount: " + theCount);
      if (someObjects != null) {
        SZLog.debug("someObjects: " + someObjects.size());
      } else {
        // A search that finds nothing returns an empty list rather than null.
        someObjects = Collections.EMPTY_LIST;
      }
      return someObjects;
    }
    public String getTemplate(
      String theKey,
      String theBlogID,
      String theUserName,
      String thePassword,
      String theTemplateType
    ) {
      throw new IllegalStateException(
        "I'm sorry " + theUserName + ", I'm afraid I can't do that."
      );
    }
    public Boolean setTemplate(
      String theKey,
      String theBlogID,
      String theUserName,
      String thePassword,
      String theTemplate,
      String theTemplateType
    ) {
      throw new IllegalStateException(
        "I'm sorry " + theUserName + ", I'm afraid I can't do that."
      );
    }
    /**
     * Only two keys are returned: the identity's uuid string as userid and its name as lastname.
     */
    public Map getUserInfo(
      String theKey,
      String theUserName,
      String thePassword
    ) {
      SZIdentity anIdentity = identify(theUserName, thePassword);
      HashMap anInfo = new HashMap();
      anInfo.put("userid", anIdentity.id().uuidString());
      anInfo.put("lastname", anIdentity.name());
      return anInfo;
    }
    public Collection getUsersBlogs(
      String theKey,
      String theUserName,
      String thePassword
    ) {
      SZStore aStore = identify(theUserName, thePassword).objectStore();
      SZDate aDate = SZDate.today();
      // Each date from SZTimeline.daysWithMonthForClassInStore for today and SZEnvelope becomes
      // one blog. Its blogid is the yyyyMMdd string that getRecentPosts parses back, and its
      // blogName is the date run through the RelativeShort formatter.
      Collection someObjects = SZTimeline.daysWithMonthForClassInStore(
        aDate,
        SZEnvelope.class,
        aStore
      );
      if (someObjects != null) {
        ArrayList aBlogs = new ArrayList();
        for (
          Iterator e = someObjects.iterator();
          e.hasNext();
        ) {
          aDate = (SZDate)e.next();
          HashMap aBlog = new HashMap();
          aBlog.put("blogid", stringWithDate(aDate));
          aBlog.put("blogName", SZFormatter.formatterWithName("RelativeShort").formatObject(aDate));
          aBlogs.add(aBlog);
        }
        // No dates, or a null collection, both give an empty list.
        if (!aBlogs.isEmpty()) {
          someObjects = aBlogs;
        } else {
          someObjects = Collections.EMPTY_LIST;
        }
      } else {
        someObjects = Collections.EMPTY_LIST;
      }
      return someObjects;
    }
    /**
     * Builds one content string: the capitalized subject, a blank line (CRLF twice), the text if
     * present, another blank line, then "-- " and the sender name as a signature. userid is null
     * when the envelope has no sender.
     */
    protected Map mapForEnvelope(SZEnvelope theObject) {
      if (theObject != null) {
        Map aMap = new HashMap();
        String aDelimiter = "\r\n\r\n";
        StringBuffer aContent = new StringBuffer(
          SZText.capitalizeText(theObject.subject())
        );
        String aText = theObject.textContent();
        aContent.append(aDelimiter);
        if (aText != null) {
          aContent.append(aText);
        }
        aContent.append(aDelimiter);
        aContent.append("-- ");
        aContent.append(theObject.senderName());
        aMap.put("content", aContent.toString());
        aMap.put("userid", (theObject.sender() != null) ? theObject.sender().address() : null);
        aMap.put("postid", theObject.id().toString());
        aMap.put("dateCreated", theObject.creationDate());
        return aMap;
      } else {
        throw new IllegalArgumentException(
          "SZBlog.Blogger.mapForEnvelope: null envelope."
        );
      }
    }
    public String newPost(
      String theKey,
      String theBlogID,
      String theUserName,
      String thePassword,
      String theContent,
      Boolean isPublished
    ) {
      throw new IllegalStateException(
        "I honestly think you ought to calm down; take a stress pill and think things over."
      );
    }
  }

  /**
   * MetaWeblog call shapes, with no key argument; post maps use RSS 2.0 item keys.
   */
  final static class MetaWeblog extends Provider {
    public Boolean editPost(
      String thePostID,
      String theUserName,
      String thePassword,
      Map theContent,
      Boolean isPublished
    ) {
      // The submitted content map is logged before the call is refused.
      SZLog.debug(theContent);
      throw new IllegalStateException(
        "I'm sorry " + theUserName + ", I'm afraid I can't do that."
      );
    }
    /**
     * Each SZList in the store becomes a category whose description is the list's toString, the
     * same string mapForEnvelope puts under categories, so post categories match these entries.
     */
    public Collection getCategories(
      String theBlogID,
      String theUserName,
      String thePassword
    ) {
      SZLog.debug("aBlogID: " + theBlogID);
      SZLog.debug("aUserName: " + theBlogID);
      SZLog.debug("aPassword: " + theBlogID);
      SZStore aStore = (identify(theUserName, thePassword).objectStore());
      Collection someObjects = SZTimeline.objectsOfClassInStore(
        SZList.class,
        aStore
      );
      // A null collection from the timeline gives an empty list.
      if (someObjects != null) {
        ArrayList aCollection = new ArrayList();
        for (
          Iterator e = someObjects.iterator();
          e.hasNext();
        ) {
          SZList aList = (SZList)e.next();
          HashMap aMap = new HashMap();
          aMap.put("description", aList.toString());
          aCollection.add(aMap);
        }
        someObjects = aCollection;
        SZLog.debug("aCollection: " + someObjects);
      } else {
        someObjects = Collections.EMPTY_LIST;
      }
      return someObjects;
    }
    public Map getPost(
      String thePostID,
      String theUserName,
      String thePassword
    ) {
      SZStore aStore = (identify(theUserName, thePassword).objectStore());
      SZPersistent anObject = objectWithIDInStore(
        SZID.idWithString(thePostID),
        aStore
      );
      Map aMap = Collections.EMPTY_MAP;
      if (anObject instanceof SZEnvelope) {
        aMap = mapForEnvelope((SZEnvelope)anObject);
      }
      return aMap;
    }
    /**
     * Same day-based search as the Blogger version, without its size logging.
     */
    public Collection getRecentPosts(
      String theBlogID,
      String theUserName,
      String thePassword,
      Integer theCount
    ) {
      SZStore aStore = (identify(theUserName, thePassword).objectStore());
      SZDate aDate = dateWithString(theBlogID);

      Collection someObjects = messagesWithDateInStore(
        aDate,
        aStore,
        theCount,
        0
      );
      SZLog.debug("aCount: " + theCount);
      if (someObjects == null) {
        someObjects = Collections.EMPTY_LIST;
      }
      return someObjects;
    }
    /**
     * postid and guid both carry the id string, and dateCreated and pubDate both carry the
     * creation date. title, description, author and categories are added only when their source is
     * non-null, so those keys are left out rather than set to null, but userid can be null. link
     * comes from SZRPCService.Store.uriForObject.
     */
    protected Map mapForEnvelope(SZEnvelope theObject) {
      if (theObject != null) {
        Map aMap = new HashMap();
        aMap.put("userid", (theObject.sender() != null) ? theObject.sender().address() : null);
        aMap.put("postid", theObject.id().toString());
        aMap.put("dateCreated", theObject.creationDate());
        // RSS 2.0
        aMap.put("guid", theObject.id().toString());
        aMap.put("pubDate", theObject.creationDate());
        if (theObject.subject() != null) {
          aMap.put("title", theObject.subject());
        }
        aMap.put("link", SZRPCService.Store.uriForObject(theObject));
        if (theObject.textContent() != null) {
          aMap.put("description", theObject.textContent());
        }
        if (theObject.sender() != null) {
          aMap.put("author", theObject.sender().address());
        }
        if (theObject.list() != null) {
          Collection someValues = new ArrayList();
          someValues.add(theObject.list().toString());
          aMap.put("categories", someValues);
        }
        return aMap;
      } else {
        throw new IllegalArgumentException(
          "SZBlog.MetaWeblog.mapForEnvelope: null envelope."
        );
      }
    }
    public String newPost(
      String theBlogID,
      String theUserName,
      String thePassword,
      Map theContent,
      Boolean isPublished
    ) {
      // The submitted content map is logged before the call is refused.
      SZLog.debug(theContent);
      throw new IllegalStateException(
        "I honestly think you ought to calm down; take a stress pill and think things over."
      );
    }
  }

}
