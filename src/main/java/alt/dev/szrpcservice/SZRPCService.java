package alt.dev.szrpcservice;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZInvocation;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZMapCoder;
import alt.dev.szfoundation.SZRegistry;
import alt.dev.szfoundation.SZString;
import alt.dev.szmail.SZEnvelope;
import alt.dev.szmail.SZFace;
import alt.dev.szmail.SZIdentity;
import alt.dev.szmail.SZMail;
import alt.dev.szobject.SZDescription;
import alt.dev.szobject.SZID;
import alt.dev.szobject.SZPersistent;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;
import alt.dev.szobject.SZTimeline;
import alt.dev.szrpc.SZRPC;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class SZRPCService
{
    /**
     * Read from this class's configuration under "port", falling back to 10123; a value of 0 makes
     * start() skip the server entirely.
     */
    private static final int Port = SZConfiguration.get(SZRPCService.class).get("port", 10123);
    /**
     * Each entry must have an accessible no-argument constructor and implement SZRPC.Delegate,
     * since the static initializer instantiates and casts it; the array order is the order
     * delegates are registered with the server.
     */
    private static final Class[] Classes = { Mail.class, Store.class, Timeline.class, SZBlog.Blogger.class, SZBlog.MetaWeblog.class };
    /**
     * Filled by the static initializer with one slot per entry in Classes, in the same order; a
     * slot whose construction failed stays null.
     */
    private static SZRPC.Delegate[] _services = null;

    /**
     * Set once by start() and never cleared, so it doubles as the "already started" flag.
     */
    private static SZRPC _server = null;

    /**
     * The single instance handed to SZRegistry; the constructor is private so the registry entry
     * is always this object.
     */
    private static final SZRPCService _service = new SZRPCService();

    static {
        // Static initializers run in textual order, so this block runs after the field
        // initializers above and the earlier null assignment of _services cannot overwrite the
        // array built here.
        Class[] classes = Classes;
        int length = classes.length;
        _services = new SZRPC.Delegate[length];
        for (int i = 0; i < length; ++i) {
            Class serviceClass = classes[i];
            try {
                // Class.newInstance propagates constructor exceptions and access errors; both are
                // caught below, logged as warnings, and leave _services[i] null without stopping
                // the remaining classes.
                SZRPC.Delegate delegate = (SZRPC.Delegate) serviceClass.newInstance();
                _services[i] = delegate;
            } catch (Exception e) {
                SZLog.warning(e);
            }
        }
    }

    private SZRPCService()
    {
    }

    // Registry info

    public int registryAccess()
    {
        // Reports public access to SZRegistry, which start() registers this object with.
        return SZRegistry.PublicAccess;
    }

    /**
     * Fixed identifier for this service's registry entry.
     */
    public String registryID()
    {
        return "xml-rpc";
    }

    /**
     * Always reports the entry as enabled, whether or not the port is 0.
     */
    public int registryStatus()
    {
        return SZRegistry.EnabledStatus;
    }

    public URI registryURI()
    {
        URI result = null;
        try {
            String host = InetAddress.getLocalHost().getHostAddress();
            result = new URI("http", null, host, Port, null, null, null);
        } catch (Exception e) {
            SZLog.warning(e);
        }
        return result;
    }

    // API

    public static synchronized void start()
        throws Exception
    {
        // Synchronized together with this null check, so concurrent or repeated calls create at
        // most one server; when Port is 0, _server stays null and every later call logs the
        // message again.
        if (null == _server) {
            if (Port != 0) {
                // Registry registration comes before the server is created, so if the SZRPC
                // constructor throws (for example a port already in use), the registry entry still
                // exists while _server stays null.
                SZRegistry.register(_service);
                _server = new SZRPC(Port, null);
                SZRPC.Delegate[] services = _services;
                for (int i = 0; i < services.length; ++i) {
                    SZRPC.Delegate service = services[i];
                    // Each delegate is passed both as the target object whose methods are invoked
                    // and as the delegate that vets the call, which is why Provider.accept
                    // compares target with this.
                    _server.register(service, service);
                }
            } else {
                SZLog.info("RPC disabled.");
            }
        }
    }

    // Private

    final static class Coder
        implements SZMapCoder.Delegate
    {
        /**
         * Prefix that marks a string as a persistent object reference; Store.objectWithIDInStore
         * strips it again, so ids produced here can be fed straight back in.
         */
        final static String ObjectPrefix = "object://";

        private Coder()
        {
        }

        private static Coder defaultCoder()
        {
            return _defaultCoder;
        }

        // SZMapCoder.Delegate

        @Override
        public Object replaceValueForKeyInObject(Object object, String key, Object value)
        {
            if (null != object) {
                Package p = object.getClass().getPackage();
                if (null != p) {
                    String name = p.getName();
                    if ((null != name) && (name.startsWith("java.io") ||  name.startsWith("java.net") || name.startsWith("javax."))) {
                        return null;
                    }
                }
            }
            if (object instanceof Class) {
                return ((Class) object).getName();
            } else if (object instanceof SZID) {
                return object.toString();
            } else if (object instanceof SZPersistent) {
                return new StringBuffer(ObjectPrefix).append(((SZPersistent) object).id().toString()).toString();
            } else if (object instanceof SZStore) {
                return null;
            } else if (object instanceof SZFace) {
                return ((SZFace) object).uri();
            } else if (object instanceof SZMail) {
                return null;
            }
            return object;
        }

        /**
         * Skips the keys hashCode, self and toString so these never appear in encoded maps; every
         * other key is encoded.
         */
        public boolean shouldEncodeKeyInObject(String key, Object object)
        {
            if ("hashCode".equals(key)) {
                return false;
            } else if ("self".equals(key)) {
                return false;
            } else if ("toString".equals(key)) {
                return false;
            }
            return true;
        }

        // Static

        private final static Coder _defaultCoder = new Coder();

    } // Coder

    /**
     * Remote store access: look up objects by id, several ids, or a decoded specification,
     * returning them as encoded maps.
     */
    static final class Store extends Provider
    {
        protected Store()
        {
        }

        /**
         * store() is called before the id check so the caller's identity is consumed even when the
         * argument is rejected; otherwise a leftover identity would make the next setIdentity on
         * this thread throw.
         */
        public Map objectWithID(String id)
        {
            SZStore store = store();
            if (null == id) {
                throw new IllegalArgumentException("SZRPCService.Store.objectWithID: null id.");
            }
            return objectWithIDInStore(id, store);
        }

        private String objectWithIDDescription()
        {
            return "Returns a structure representing an object with the given id.";
        }

        /**
         * Shared by objectWithID and objectsWithIDs so both go through the same prefix stripping,
         * creation fallback and permalink step.
         */
        private Map objectWithIDInStore(String id, SZStore store)
        {
            if (null == id) {
                throw new IllegalArgumentException("SZRPCService.Store.objectWithIDInStore: null id.");
            } else if (null == store) {
                throw new IllegalArgumentException("SZRPCService.Store.objectWithIDInStore: null store.");
            }
            id = SZString.removePrefix(id, Coder.ObjectPrefix);
            SZID oid = SZID.idWithString(id);
            SZPersistent object = store.objectWithID(oid);
            // When the store has no object for the id, an instance is created through the
            // description of the id's entity class rather than returning null; an entity with no
            // description throws instead.
            if (null == object) {
                SZDescription description = SZDescription.descriptionForClass(oid.entity());
                if (null == description) {
                    throw new IllegalArgumentException("SZRPCService.Store.objectWithIDInStore: invalid class.");
                }
                object = description.createInstanceInStore(store, oid);
            }
            // The encoded result is cast to Map, so this relies on SZMapCoder encoding a
            // persistent object as a map.
            Map result = (Map) SZMapCoder.encode(object, Coder.defaultCoder());
            if (null != result) {
                // The permalink is added only when an "http" registry entry exists and yields a
                // URI for the object; otherwise the map has no "permalink" key.
                String uri = uriForObject(object);
                if (null != uri) {
                    result.put(PermalinkKey, uri);
                }
            }
            return result;
        }

        /**
         * Returns one encoded map per id in the order the collection iterates; every element must
         * be a String, and the first null or unknown-class id throws and discards the partial
         * list.
         */
        public Collection objectsWithIDs(Collection ids)
        {

            SZStore store = store();
            if (null == ids) {
                throw new IllegalArgumentException("SZRPCService.Store.objectsWithIDs: null ids.");
            }
            Collection result = new ArrayList();
            for (Iterator i = ids.iterator(); i.hasNext(); ) {
                String id = (String) i.next();
                Map object = objectWithIDInStore(id, store);
                result.add(object);
            }
            return result;
        }

        private String objectsWithIDsDescription()
        {
            return "Returns an array of structures representing the objects with the given ids.";
        }

        public Collection objectsWithSpecification(Map specificationStruct)
        {
            SZStore store = store();
            if (null == specificationStruct) {
                throw new IllegalArgumentException("SZRPCService.Store.objectsWithSpecification: null map.");
            }
            // The incoming struct is decoded against the caller's store and must decode to an
            // SZSpecification; a result of another type fails the cast with ClassCastException
            // rather than the check below.
            SZSpecification specification = (SZSpecification) SZDecoder.decode(specificationStruct, store);
            if (null == specification) {
                throw new IllegalArgumentException("SZRPCService.Store.objectsWithSpecification: invalid specification.");
            }
            Collection coll = store.objectsWithSpecification(specification);
            // A null collection from the store is returned as null rather than an empty list;
            // otherwise each object is encoded with Coder.
            return (null != coll ? (Collection) SZMapCoder.encode(coll, Coder.defaultCoder()) : null);
        }

        private String objectsWithSpecificationDescription()
        {
            return "Returns an array of string ids matching the given specification structure.";
        }

        // Static

        private final static String PermalinkKey = "permalink";

        /**
         * Returns null when the object is null, no "http" registry entry exists, or that entry
         * gives no URI; the URI is returned in ASCII form.
         */
        static String uriForObject(Object object)
        {
            if (null != object) {
                SZRegistry.Info info = SZRegistry.infoWithKey("http");
                if (null != info) {
                    URI uri = info.registryURIForObject(object);
                    if (null != uri) {
                        return uri.toASCIIString();
                    }
                }
            }
            return null;
        }

    } // Store

    /**
     * Date-bucketed queries over the caller's store, each taking a class name that is resolved by
     * classWithName.
     */
    private static final class Timeline extends Provider
    {
        protected Timeline()
        {
        }

        /**
         * Loads through this class's loader with initialize set to false, so resolving a name
         * never runs the named class's static initializers.
         */
        private static Class classWithName(String className)
            throws ClassNotFoundException
        {
            return Class.forName(className, false, Timeline.class.getClassLoader());
        }

        public Collection daysWithMonthForClass(SZDate month, String className)
        {
            // Called before argument checks so the identity is always consumed, even when a check
            // below throws.
            SZStore store = store();
            if (null == month) {
                throw new IllegalArgumentException("SZRPCService.Timeline.daysWithMonthForClass: null date.");
            } else if (null == className) {
                throw new IllegalArgumentException("SZRPCService.Timeline.daysWithMonthForClass: null class name.");
            }
            // Any lookup failure, such as ClassNotFoundException, is logged only at debug level
            // and reported to the caller as the IllegalArgumentException below.
            Class clazz = null;
            try {
                clazz = classWithName(className);
            } catch (Exception e) {
                SZLog.debug(e);
            }
            if (null == clazz) {
                throw new IllegalArgumentException("SZRPCService.Timeline.daysWithMonthForClass: invalid class name.");
            }
            // The dates come back unencoded, unlike the object-returning methods, which pass
            // results through Coder.
            return SZTimeline.daysWithMonthForClassInStore(month, clazz, store);
        }

        private String daysWithMonthForClassDescription()
        {
            return "Returns an array of day dates for a given month of a given class.";
        }

        /**
         * Same steps as daysWithMonthForClass, with a year date instead of a month; the throws
         * clause adds nothing, since every failure here is unchecked.
         */
        public Collection monthsWithYearForClass(SZDate year, String className)
            throws Exception
        {
            SZStore store = store();
            if (null == year) {
                throw new IllegalArgumentException("SZRPCService.Timeline.monthsWithYearForClass: null date.");
            } else if (null == className) {
                throw new IllegalArgumentException("SZRPCService.Timeline.monthsWithYearForClass: null class name.");
            }
            Class clazz = null;
            try {
                clazz = classWithName(className);
            } catch (Exception e) {
                SZLog.debug(e);
            }
            if (null == clazz) {
                throw new IllegalArgumentException("SZRPCService.Timeline.monthsWithYearForClass: invalid class name.");
            }
            return SZTimeline.monthsWithYearForClassInStore(year, clazz, store);
        }

        private String monthsWithYearForClassDescription()
        {
            return "Returns an array of month dates for a given year of a given class.";
        }

        /**
         * Same resolve-then-query pattern, returning a count boxed as an Integer.
         */
        public Integer objectCountOfClassWithDay(String className, SZDate day)
        {
            SZStore store = store();
            if (null == className) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectCountOfClassWithDay: null class name.");
            } else if (null == day) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectCountOfClassWithDay: null date.");
            }
            Class clazz = null;
            try {
                clazz = classWithName(className);
            } catch (Exception e) {
                SZLog.debug(e);
            }
            if (null == clazz) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectCountOfClassWithDay: invalid class name.");
            }
            int result = SZTimeline.objectCountOfClassInStoreWithDay(clazz, store, day);
            // new Integer always allocates a fresh object; Integer.valueOf would reuse cached
            // values and gives the same numeric result.
            return new Integer(result);
        }

        private String objectCountOfClassWithDayDescription()
        {
            return "Returns an int count of instances of a class with a given day date.";
        }

        public Integer objectCountOfClassWithMonth(String className, SZDate month)
        {
            SZStore store = store();
            if (null == className) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectCountOfClassWithMonth: null class name.");
            } else if (null == month) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectCountOfClassWithMonth: null date.");
            }
            Class clazz = null;
            try {
                clazz = classWithName(className);
            } catch (Exception e) {
                SZLog.debug(e);
            }
            if (null == clazz) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectCountOfClassWithMonth: invalid class name.");
            }
            int result = SZTimeline.objectCountOfClassInStoreWithMonth(clazz, store, month);
            return new Integer(result);
        }

        private String objectCountOfClassWithMonthDescription()
        {
            return "Returns an int count of instances of a class with a given month date.";
        }

        public Integer objectCountOfClassWithYear(String className, SZDate year)
        {
            SZStore store = store();
            if (null == className) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectCountOfClassWithYear: null class name.");
            } else if (null == year) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectCountOfClassWithYear: null date.");
            }
            Class clazz = null;
            try {
                clazz = classWithName(className);
            } catch (Exception e) {
                SZLog.debug(e);
            }
            if (null == clazz) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectCountOfClassWithYear: invalid class name.");
            }
            int result = SZTimeline.objectCountOfClassInStoreWithYear(clazz, store, year);
            return new Integer(result);
        }

        private String objectCountOfClassWithYearDescription()
        {
            return "Returns an int count of instances of a class with a given year date.";
        }

        public Collection objectsOfClass(String className)
        {
            SZStore store = store();
            if (null == className) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectsOfClass: null class name.");
            }
            Class clazz = null;
            try {
                clazz = classWithName(className);
            } catch (Exception e) {
                SZLog.debug(e);
            }
            if (null == clazz) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectsOfClass: invalid class name.");
            }
            Collection coll = SZTimeline.objectsOfClassInStore(clazz, store);
            // null from the timeline passes through as null; only a non-null collection is
            // encoded.
            return (null != coll ? (Collection) SZMapCoder.encode(coll, Coder.defaultCoder()) : null);
        }

        private String objectsOfClassDescription()
        {
            return "Returns an array of string ids for a class.";
        }

        /**
         * Same as objectsOfClass, narrowed to a single day date.
         */
        public Collection objectsOfClassWithDay(String className, SZDate day)
        {
            SZStore store = store();
            if (null == className) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectsOfClassWithDay: null class name.");
            } else if (null == day) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectsOfClassWithDay: null date.");
            }
            Class clazz = null;
            try {
                clazz = classWithName(className);
            } catch (Exception e) {
                SZLog.debug(e);
            }
            if (null == clazz) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectsOfClassWithDay: invalid class name.");
            }
            Collection coll = SZTimeline.objectsOfClassInStoreWithDay(clazz, store, day);
            return (null != coll ? (Collection) SZMapCoder.encode(coll, Coder.defaultCoder()) : null);
        }

        private String objectsOfClassWithDayDescription()
        {
            return "Returns an array of string ids for a class with a given day date.";
        }

        /**
         * Same as objectsOfClass, narrowed to a month date.
         */
        public Collection objectsOfClassWithMonth(String className, SZDate month)
        {
            SZStore store = store();
            if (null == className) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectsOfClassWithMonth: null class name.");
            } else if (null == month) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectsOfClassWithMonth: null date.");
            }
            Class clazz = null;
            try {
                clazz = classWithName(className);
            } catch (Exception e) {
                SZLog.debug(e);
            }
            if (null == clazz) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectsOfClassWithMonth: invalid class name.");
            }
            Collection coll = SZTimeline.objectsOfClassInStoreWithMonth(clazz, store, month);
            return (null != coll ? (Collection) SZMapCoder.encode(coll, Coder.defaultCoder()) : null);
        }

        private String objectsOfClassWithMonthDescription()
        {
            return "Returns an array of string ids for a class with a given month date.";
        }

        /**
         * Same as objectsOfClass, narrowed to a year date.
         */
        public Collection objectsOfClassWithYear(String className, SZDate year)
        {
            SZStore store = store();
            if (null == className) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectsOfClassWithYear: null class name.");
            } else if (null == year) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectsOfClassWithYear: null date.");
            }
            Class clazz = null;
            try {
                clazz = classWithName(className);
            } catch (Exception e) {
                SZLog.debug(e);
            }
            if (null == clazz) {
                throw new IllegalArgumentException("SZRPCService.Timeline.objectsOfClassWithYear: invalid class name.");
            }
            Collection coll = SZTimeline.objectsOfClassInStoreWithYear(clazz, store, year);
            return (null != coll ? (Collection) SZMapCoder.encode(coll, Coder.defaultCoder()) : null);
        }

        private String objectsOfClassWithYearDescription()
        {
            return "Returns an array of string ids for a class with a given year date.";
        }

        /**
         * Returns the year dates holding objects of the class, unencoded like the other date
         * lists.
         */
        public Collection yearsForClass(String className)
        {
            SZStore store = store();
            if (null == className) {
                throw new IllegalArgumentException("SZRPCService.Timeline.yearsForClass: null class name.");
            }
            Class clazz = null;
            try {
                clazz = classWithName(className);
            } catch (Exception e) {
                SZLog.debug(e);
            }
            if (null == clazz) {
                throw new IllegalArgumentException("SZRPCService.Timeline.yearsForClass: invalid class name.");
            }
            return SZTimeline.yearsForClassInStore(clazz, store);
        }

        private String yearsForClassDescription()
        {
            return "Returns an array of year dates for a given class.";
        }

    } // Timeline

    /**
     * Envelope search over the caller's store.
     */
    private static final class Mail extends Provider
    {
        protected Mail()
        {
        }

        /**
         * The value is passed unchanged as the search argument, and matching envelopes are encoded
         * with Coder before return.
         */
        public Collection search(String value)
        {
            SZStore store = store();
            if (null == value) {
                throw new IllegalArgumentException("SZRPCService.Mail.search: null value.");
            }
            Collection coll = SZEnvelope.envelopesWithValueInStore(value, null, store);
            return (null != coll ? (Collection) SZMapCoder.encode(coll, Coder.defaultCoder()) : null);
        }

        private String searchDescription()
        {
            return "Returns an array of string ids of objects matching the given value.";
        }

    } // Mail

    /**
     * Base for every exposed delegate: it authenticates calls and hands each call its store
     * through a per-thread identity slot.
     */
    private abstract static class Provider
        implements SZRPC.Delegate
    {
        // SZRPC.Delegate

        public boolean accept(InetAddress address, Object target, SZInvocation invocation)
        {
            // Calls accepted through this overload set no identity, so a provider method that then
            // calls store() throws IllegalStateException from identity().
            return true;
        }

        /**
         * Accepts only when the call targets this very provider and both credentials are present
         * and resolve to an identity; that identity is stored for the current thread before
         * returning true, and every other case returns false.
         */
        public boolean accept(InetAddress address, Object target, SZInvocation invocation, String mail, String password)
        {
            if ((this == target) && (null != mail) && (null != password)) {
                SZIdentity e = SZIdentity.identityWithNameAndSignature(mail, password);
                if (null != e) {
                    setIdentity(e);
                    return true;
                }
            }
            return false;
        }

        // Protected

        // Returns the identity set for the current call and clears it.
        protected SZIdentity identity()
        {
            // A second call in the same invocation finds the slot empty and throws, so each remote
            // method must call store() or identity() exactly once.
            SZIdentity result = (SZIdentity) _local.get();
            if (null != result) {
                _local.set(null);
            } else {
                throw new IllegalStateException("SZRPCService.Provider.identity: null identity.");
            }
            return result;
        }

        /**
         * Rejects null and refuses to overwrite, so an identity left unconsumed by an earlier call
         * on the same thread makes the next authenticated accept throw IllegalStateException.
         */
        protected void setIdentity(SZIdentity value)
        {
            if (null != value) {
                if (null == _local.get()) {
                    _local.set(value);
                } else {
                    throw new IllegalStateException("SZRPCService.Provider.setIdentity: already set.");
                }
            } else {
                throw new IllegalArgumentException("SZRPCService.Provider.setIdentity: null value.");
            }
        }

        /**
         * Consumes the identity as a side effect, so this can be called only once per invocation.
         */
        protected SZStore store()
        {
            return identity().objectStore();
        }

        /**
         * One ThreadLocal per provider instance, so identities set on one delegate are invisible
         * to the others even on the same thread.
         */
        private final ThreadLocal _local;

        /**
         * Each subclass instance gets its own empty slot; nothing is set until an authenticated
         * accept runs on a thread.
         */
        protected Provider()
        {
            _local = new ThreadLocal();
        }

    } // Provider

}
