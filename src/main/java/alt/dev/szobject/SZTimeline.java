/*
 * Derives timeline views of persistent objects from the creation time held in each object's ID
 * UUID. It lists the years, months or days that have objects of a class, counts or fetches the
 * objects for one date, and lists a class's IDs from its index. The public list methods first ask
 * the class's SZDescription for a Handler and use the generic path only when there is none. The
 * generic path builds an SZSpecification from qualifierForDateOfType, which ANDs equality tests on
 * the leading SZDescription.TimelineKeys, and runs it through the store's SZFinder.
 * valuesWithObject computes the values for each timeline key from an object's ID date.
 */
package alt.dev.szobject;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szfoundation.SZUUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.search.Hits;

public final class SZTimeline {
    
    /**
     * Lets an entity's description supply its own year, month and day listings; when
     * handlerForClass returns one, the index search below is skipped.
     */
    public interface Handler {
        
        Collection daysWithMonthInStore(SZDate month, SZStore store);
        
        Collection monthsWithYearInStore(SZDate year, SZStore store);
        
        Collection yearsInStore(SZStore store);
        
    }
    
    /**
     * Caps the number of objects returned by objectsOfClassInStoreWithDateOfType.
     */
    private static final int FetchLimit = 10000;
    /**
     * The type constants are indexes into SZDescription.TimelineKeys: a query of type t compares
     * keys 0 to t, and type + 1 is the next finer level whose values are listed.
     */
    private static final int Era        = 0;
    public  static final int Year       = 1;
    public  static final int Month      = 2;
    public  static final int Day        = 3;
    
    private SZTimeline() {
    }
    
    /**
     * For internal use only.
     */
    private static Collection datesOfTypeForClassInStore(final SZDate date, final int type, final Class entity, final SZStore store) {
        // Era is accepted here because yearsForClassInStore passes it with a null date, which
        // means today.
        if (entity != null) {
            if (store != null) {
                final SZQualifier qualifier = qualifierForDateOfType(date, type);
                final SZSpecification specification = new SZSpecification(entity, qualifier);
                final SZFinder finder = SZFinder.finderWithStore(store);
                try {
                    final Hits hits = finder.hitsWithSpecification(specification);
                    if (hits != null) {
                        final String key = SZDescription.TimelineKeys[type + 1];
                        final String keyName = new StringBuffer(String.valueOf(keyNameForKey(key))).append("Date").toString();
                        // A set, so many objects created in the same period yield a single date
                        // string.
                        final Collection someDates = new HashSet();
                        final int count = hits.length();
                        SZLog.debug("count: " + count);
                        for (int i = 0; i < count; i++) {
                            final org.apache.lucene.document.Document document = hits.doc(i);
                            final String encoded = document.get(SZDescription.IDKey);
                            // Each hit's ID field is hex text; the decoded UUID bytes give the
                            // creation time, which is cut to the finer level type + 1, e.g. Month
                            // (2) gives day strings.
                            final byte[] raw = SZHexCoder.decode(encoded);
                            // the creation time is taken from the UUID of the object
                            someDates.add(SZDate.Lite.time(SZUUID.timeWithUUID(raw), type + 1));
                        }
                        SZLog.debug("someDates: " + someDates.size());
                        // Each distinct string is parsed back into an SZDate of the same level, so
                        // the result order follows the set, not the calendar.
                        if (!someDates.isEmpty()) {
                            final Collection dates = new ArrayList();
                            for (final Iterator i = someDates.iterator(); i.hasNext(); ) {
                                final String dateString = (String)i.next();
                                dates.add(SZDate.Lite.dateWithStringOfType(dateString, type + 1));
                            }
                            return dates;
                        }
                        // Null, not an empty collection, when no hit produced a date.
                        return null;
                    }
                }
                catch (Exception exception) {
                    // A failing search is logged and reported as null, like an empty result.
                    SZLog.warning(exception);
                }
                return null;
            }
            else {
                throw new IllegalArgumentException("SZTimeline.datesOfTypeForClassInStore: null store.");
            }
        }
        else {
            throw new IllegalArgumentException("SZTimeline.datesOfTypeForClassInStore: null class.");
        }
    }
    
    /**
     * Passing Month lists days, since the dates are cut one level finer.
     */
    public static Collection daysWithMonthForClassInStore(final SZDate month, final Class entity, final SZStore store) {
        final Handler handler = handlerForClass(entity);
        if (handler != null) {
            return handler.daysWithMonthInStore(month, store);
        }
        return datesOfTypeForClassInStore(month, Month, entity, store);
    }
    
    /**
     * A null class yields null here instead of an exception, so the null check falls to
     * datesOfTypeForClassInStore.
     */
    private static Handler handlerForClass(final Class entity) {
        if (entity != null) {
            final SZDescription description = SZDescription.descriptionForClass(entity);
            if (description != null) {
                return description.timelineHandler();
            }
        }
        return null;
    }
    
    public static Collection idsOfClassInStore(final Class entity, final SZStore store) {
        if (entity != null) {
            if (store != null) {
                final SZIndexer indexer = SZIndexer.indexerWithStore(store);
                final SZIndex index = indexer.indexForClass(entity);
                // The index keeps IDs as hex strings; each is decoded to UUID bytes and paired
                // with the class to rebuild an SZID.
                final Collection strings = index.ids();
                if (strings != null) {
                    final Collection ids = new ArrayList(strings.size());
                    for (final Iterator i = strings.iterator(); i.hasNext(); ) {
                        final String encoded = (String)i.next();
                        final byte[] raw = SZHexCoder.decode(encoded);
                        ids.add(SZID.idWithUUIDOfClass(raw, entity));
                    }
                    // An index with no IDs is reported as null, the same as a null ID collection.
                    if (ids.isEmpty()) {
                        return null;
                    }
                    return ids;
                }
            }
            else {
                throw new IllegalArgumentException("SZTimeline.idsOfClassInStore: null store.");
            }
        }
        else {
            throw new IllegalArgumentException("SZTimeline.idsOfClassInStore: null class.");
        }
        return null;
    }
    
    private static String keyNameForKey(final Object key) {
        if (key != null) {
            // Drops the "sz" prefix so the key can be read as a key-value property of an SZDate.
            return SZString.removePrefix(key.toString(), "sz");
        }
        else {
            throw new IllegalArgumentException("SZTimeline.keyNameForKey: null key.");
        }
    }
    
    /**
     * Passing Year lists the months of that year.
     */
    public static Collection monthsWithYearForClassInStore(final SZDate year, final Class entity, final SZStore store) {
        final Handler handler = handlerForClass(entity);
        if (handler != null) {
            return handler.monthsWithYearInStore(year, store);
        }
        return datesOfTypeForClassInStore(year, Year, entity, store);
    }
    
    public static int objectCountOfClassInStore(final Class entity, final SZStore store) {
        if (entity != null) {
            if (store != null) {
                final SZIndexer indexer = SZIndexer.indexerWithStore(store);
                // A missing indexer or index counts as zero objects rather than an error.
                if (indexer != null) {
                    final SZIndex index = indexer.indexForClass(entity);
                    if (index != null) {
                        return index.size();
                    }
                }
                return 0;
            }
            else {
                throw new IllegalArgumentException(
                    "SZTimeline.objectCountOfClassInStore: null store.");
            }
        }
        else {
            throw new IllegalArgumentException(
                "SZTimeline.objectCountOfClassInStore: null class.");
        }
    }
    
    private static int objectCountOfClassInStoreWithDateOfType(final Class entity, final SZStore store, final SZDate date, final int type) {
        if (entity != null) {
            if (store != null) {
                final SZQualifier qualifier = qualifierForDateOfType(date, type);
                final SZSpecification specification = new SZSpecification(entity, qualifier);
                final SZFinder finder = SZFinder.finderWithStore(store);
                try {
                    final Hits hits = finder.hitsWithSpecification(specification);
                    if (hits != null) {
                        // The count is the number of search hits, so it works without loading any
                        // object.
                        return hits.length();
                    }
                }
                catch (Exception exception) {
                    SZLog.warning(exception);
                }
                // Reached when the search returns null or throws; both count as zero.
                return 0;
            }
            else {
                throw new IllegalArgumentException(
                    "SZTimeline.objectCountOfClassInStoreWithDateOfType: null store.");
            }
        }
        else {
            throw new IllegalArgumentException(
                "SZTimeline.objectCountOfClassInStoreWithDateOfType: null class.");
        }
    }
    
    /**
     * Counts the objects of the given class in the given store whose creation
     * date has the year, month and day of the given date.
     */
    public static int objectCountOfClassInStoreWithDay(final Class entity, final SZStore store, final SZDate date) {
        return objectCountOfClassInStoreWithDateOfType(entity, store, date, Day);
    }
    
    /**
     * Counts the objects of the given class in the given store whose creation
     * date has the year and month of the given date.
     */
    public static int objectCountOfClassInStoreWithMonth(final Class entity, final SZStore store, final SZDate date) {
        return objectCountOfClassInStoreWithDateOfType(entity, store, date, Month);
    }
    
    /**
     * Counts the objects of the given class in the given store whose creation
     * date has the year of the given date.
     */
    public static int objectCountOfClassInStoreWithYear(final Class entity, final SZStore store, final SZDate date) {
        return objectCountOfClassInStoreWithDateOfType(entity, store, date, Year);
    }
    
    /**
     * Returns all the objects of the given class in the given store, using the
     * cached ones where possible.
     */
    public static Collection objectsOfClassInStore(final Class entity, final SZStore store) {
        if (entity != null) {
            if (store != null) {
                final SZIndexer indexer = SZIndexer.indexerWithStore(store);
                final SZIndex index = indexer.indexForClass(entity);
                final Collection strings = index.ids();
                if (strings != null) {
                    final SZDescription description = SZDescription.descriptionForClass(entity);
                    final Collection objects = new ArrayList(strings.size());
                    for (final Iterator i = strings.iterator(); i.hasNext(); ) {
                        final String encoded = (String)i.next();
                        final byte[] raw = SZHexCoder.decode(encoded);
                        final SZID id = SZID.idWithUUIDOfClass(raw, entity);
                        // Cached instances are reused so callers share the store's live objects;
                        // only uncached IDs get a new instance from the description.
                        SZPersistent object = store.objectWithID(id);
                        if (object == null) {
                            object = description.createInstanceInStore(store, id);
                        }
                        objects.add(object);
                    }
                    if (objects.isEmpty()) {
                        return null;
                    }
                    return objects;
                }
            }
            else {
                throw new IllegalArgumentException("SZTimeline.objectsOfClassInStore: null store.");
            }
        }
        else {
            throw new IllegalArgumentException("SZTimeline.objectsOfClassInStore: null class.");
        }
        return null;
    }
    
    private static Collection objectsOfClassInStoreWithDateOfType(final Class entity, final SZStore store, final SZDate date, final int type) {
        if (entity != null) {
            if (store != null) {
                final SZQualifier qualifier = qualifierForDateOfType(date, type);
                final SZSpecification specification = new SZSpecification(entity, qualifier);
                // Without this limit a broad query, such as a whole year, could load every
                // matching object.
                specification.setFetchLimit(FetchLimit);
                return store.objectsWithSpecification(specification);
            }
            else {
                throw new IllegalArgumentException(
                    "SZTimeline.objectsOfClassInStoreWithDateOfType: null store.");
            }
        }
        else {
            throw new IllegalArgumentException(
                "SZTimeline.objectsOfClassInStoreWithDateOfType: null class.");
        }
    }
    
    /**
     * Returns the objects of the given class in the given store whose creation
     * date has the year, month and day of the given date.
     */
    public static Collection objectsOfClassInStoreWithDay(final Class entity, final SZStore store, final SZDate date) {
        return objectsOfClassInStoreWithDateOfType(entity, store, date, Day);
    }
    
    /**
     * Returns the objects of the given class in the given store whose creation
     * date has the year and month of the given date.
     */
    public static Collection objectsOfClassInStoreWithMonth(final Class entity, final SZStore store, final SZDate date) {
        return objectsOfClassInStoreWithDateOfType(entity, store, date, Month);
    }
    
    /**
     * Returns the objects of the given class in the given store whose creation
     * date has the year of the given date.
     */
    public static Collection objectsOfClassInStoreWithYear(final Class entity, final SZStore store, final SZDate date) {
        return objectsOfClassInStoreWithDateOfType(entity, store, date, Year);
    }
    
    public static SZQualifier qualifierForDateOfType(final SZDate date, final int type) {
        final SZDate date1;
        // A null date means today, so callers can ask for the current period.
        if (date != null) {
            date1 = date;
        }
        else {
            date1 = SZDate.today();
        }
        if (date1 != null) {
            final Collection c = new ArrayList();
            // The loop is inclusive, so Day (3) adds four equality tests on keys 0 to 3 and Era
            // (0) adds one; a negative type adds none and yields null.
            for (int i = 0; i <= type; i++) {
                final String key = SZDescription.TimelineKeys[i];
                // The value read from the date is the one the qualifier must equal, e.g. for Month
                // the date's keys 0, 1 and 2 must all match.
                final Object value = SZKeyValue.valueForKey(date1, keyNameForKey(key));
                final SZQualifier qualifier = new SZQualifier.KeyValue(key, "equal", value);
                c.add(qualifier);
            }
            if (!c.isEmpty()) {
                return new SZQualifier.And(c);
            }
        }
        // Reached only when today() returns null or the type is negative.
        return null;
    }
    
    /**
     * See #idsOfClassInStore.
     */
    public static Collection uuidsOfClassInStore(final Class entity, final SZStore store) {
        if (entity != null) {
            if (store != null) {
                final SZIndexer indexer = SZIndexer.indexerWithStore(store);
                final SZIndex index = indexer.indexForClass(entity);
                final Collection strings = index.ids();
                if (strings != null) {
                    final Collection uuids = new ArrayList(strings.size());
                    for (final Iterator i = strings.iterator(); i.hasNext(); ) {
                        final String encoded = (String)i.next();
                        final byte[] raw = SZHexCoder.decode(encoded);
                        // Unlike idsOfClassInStore, the raw UUID bytes are returned without
                        // wrapping them in an SZID.
                        uuids.add(raw);
                    }
                    if (uuids.isEmpty()) {
                        return null;
                    }
                    return uuids;
                }
            }
            else {
                throw new IllegalArgumentException("SZTimeline.uuidsOfClassInStore: null store.");
            }
        }
        else {
            throw new IllegalArgumentException("SZTimeline.uuidsOfClassInStore: null class.");
        }
        return null;
    }
    
    static Map valuesWithObject(final SZPersistent object) {
        if (object != null) {
            final SZDescription description =
                SZDescription.descriptionForClass(object.getClass());
            if (description != null) {
                final Collection keys = description.timelineKeys();
                if (keys != null) {
                    final Map values = new HashMap();
                    // The date comes from the object's ID, so it is the creation date, not a
                    // stored property.
                    final SZDate date = object.id().date();
                    for (final Iterator i = keys.iterator(); i.hasNext(); ) {
                        final Object key = i.next();
                        final Object value =
                            SZKeyValue.valueForKey(date, keyNameForKey(key));
                        // Keys the date has no value for are left out; a map with no entries is
                        // returned as null.
                        if (value != null) {
                            values.put(key, value);
                        }
                    }
                    if (!values.isEmpty()) {
                        return values;
                    }
                }
            }
            else {
                // An object without a description is a broken state rather than a bad argument,
                // hence IllegalStateException.
                throw new IllegalStateException(
                    "SZTimeline.valuesWithObject: null description.");
            }
        }
        else {
            throw new IllegalArgumentException("SZTimeline.valuesWithObject: null object.");
        }
        return null;
    }
    
    public static Collection yearsForClassInStore(final Class entity, final SZStore store) {
        final Handler handler = handlerForClass(entity);
        if (handler != null) {
            return handler.yearsInStore(store);
        }
        // Era with a null date matches the first timeline key of today, and the results are cut to
        // Year level, listing the years present.
        return datesOfTypeForClassInStore(null, Era, entity, store);
    }
    
}
