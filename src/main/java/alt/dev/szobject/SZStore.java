package alt.dev.szobject;

import alt.dev.szfoundation.SZCache;
import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZFile;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRuntime;
import alt.dev.szfoundation.SZSystem;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A named store with one instance per name in the process. It holds a records cache, whose
 * evictions are saved, and per-class object caches. All active stores are saved when the runtime
 * exits.
 */
public final class SZStore implements SZCache.Delegate, Externalizable {
    
    private static final class Shutdown implements Runnable {
        
        public void run() {
            final Collection stores = activeStores();
            SZLog.info(null);
            if (stores != null) {
                for (final Iterator iterator = stores.iterator(); iterator.hasNext(); ) {
                    final SZStore store = (SZStore)iterator.next();
                    if (store != null) {
                        store.saveChanges();
                    }
                }
            }
        }
        
    }
    
    private static final String DefaultStoreName =
        SZRuntime.unqualifiedClassNameForObject(SZStore.class);
    /** The number of records per cache (per store). */
    private static final int    RecordsCacheSize =
        SZConfiguration.get(SZStore.class)
            .get("records.cache.size", 5000);
    /** The number of objects per cache (per class, per store). */
    private static final int    ObjectsCacheSize =
        SZConfiguration.get(SZStore.class)
            .get("objects.cache.size", 1000);
    /** @serial */
    private static final long   serialVersionUID = -2698818741277148758L;
    /** @see #stores() */
    private static final Map    _stores          = new HashMap();
    /** @serial */
    private              String _name            = null;
    /** @see #directory() */
    private transient    File   _directory       = null;
    /** @see #objects() */
    private final transient Map _objects         = new HashMap();
    /** @see #records() */
    private final transient Map _records         = new SZCache(RecordsCacheSize, this);
    
    static {
        // save the changes when the runtime is terminated
        final Runnable runnable = new Shutdown();
        final Thread thread =
            new Thread(SZSystem.group(), runnable, runnable.getClass().getName());
        // The hook runs on runtime exit and saves every store created through storeWithName.
        Runtime.getRuntime().addShutdownHook(thread);
        SZLog.info("records.cache.size: " + RecordsCacheSize);
        SZLog.info("objects.cache.size: " + ObjectsCacheSize);
    }
    
    /** @see #_stores */
    private static Map _stores() {
        return _stores;
    }
    
    private static Collection activeStores() {
        synchronized (_stores()) {
            // Copied under the lock so the shutdown save does not hold the registry lock while
            // writing.
            return new ArrayList(_stores().values());
        }
    }
    
    /**
     * Called when the records cache releases a record: its pending changes
     * are saved to the underlying storage.
     */
    public void cacheDidReleaseObjectWithKey(final SZCache cache, final Object record, final Object id) {
        // An evicted record is written out here; otherwise its unsaved changes would be lost.
        saveChangesWithID((SZID)id, (SZRecord)record);
    }
    
    public void check() {
        SZIndexer.indexerWithStore(this).check();
        SZStorage.check(this);
    }
    
    public void clean() {
        SZIndexer.indexerWithStore(this).clean();
        SZStorage.clean(this);
    }
    
    /**
     * Frees this object from resources. Note that this does not save the changes
     * to the underlying storage. You might want to call {@link #saveChanges()}
     * before calling this method.
     */
    public void clear() {
        SZSystem.gc();
        // Only the object caches are dropped; the records cache, with any unsaved changes, is
        // kept.
        synchronized (objects()) {
            objects().clear();
        }
        SZSystem.gc();
    }
    
    /**
     * Calls {@link #storeWithName(java.lang.String) storeWithName}
     * passing the default name.
     */
    public static SZStore defaultStore() {
        return storeWithName(DefaultStoreName);
    }
    
    public void delete() {
        SZIndexer.indexerWithStore(this).delete();
        SZStorage.delete(this);
    }
    
    /**
     * Deletes the <code>SZRecord</code> object with the given <code>id</code>
     * from this object. If the <b>id</b> parameter is <code>null</code>, an
     * exception is thrown.
     */
    public void deleteID(final SZID id) {
        if (id != null) {
            // The record is loaded, and cached if absent, only so it can be deleted. Storage,
            // index and finder cache are updated before the in-memory caches are dropped.
            final SZRecord record = recordWithID(id);
            if (record != null) {
                record.delete();
            }
            SZIndexer.indexerWithStore(this).deleteID(id);
            SZFinder.finderWithStore(this).clear();
            invalidateID(id);
        }
        else {
            throw new IllegalArgumentException("SZStore.deleteID: null id.");
        }
    }
    
    File directory() {
        if (_directory == null) {
            final File systemDirectory = SZSystem.systemDirectory();
            if (systemDirectory != null) {
                final String name = name();
                // Created under Objects/<hex name>/ on first call; stays null when there is no
                // system directory.
                final String entry = "Objects" + File.separator + SZHexCoder.encode(name.getBytes()) + File.separator;
                _directory = new File(systemDirectory, entry);
                if (!_directory.exists()) {
                    _directory.mkdirs();
                }
            }
        }
        return _directory;
    }
    
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        else if (object instanceof SZStore) {
            // Stores are equal by name, matching the one-per-name registry.
            return name().equals(((SZStore)object).name());
        }
        else {
            return false;
        }
    }
    
    public int hashCode() {
        return name().hashCode();
    }
    
    /**
     * Removes the object and record with the given <code>id</code> from the 
     * caches. If the <b>id</b> parameter is <code>null</code>, an exception
     * is thrown.
     */
    public void invalidateID(final SZID id) {
        if (id != null) {
            final Map objects = objectsOfClass(id.entity());
            synchronized (objects) {
                objects.remove(id);
            }
            final Map records = records();
            synchronized (records) {
                records.remove(id);
            }
        }
        else {
            throw new IllegalArgumentException("SZStore.invalidateID: null id.");
        }
    }
    
    public String name() {
        return _name;
    }
    
    public SZPersistent objectWithID(final SZID id) {
        if (id != null) {
            final Map objects = objectsOfClass(id.entity());
            synchronized (objects) {
                return (SZPersistent)objects.get(id);
            }
        }
        else {
            throw new IllegalArgumentException("SZStore.objectWithID: null id.");
        }
    }
    
    public SZPersistent objectWithSpecification(final SZSpecification specification) {
        if (specification != null) {
            return SZFinder.objectWithSpecificationInStore(specification, this);
        }
        else {
            throw new IllegalArgumentException(
                "SZStore.objectWithSpecification: null specification.");
        }
    }
    
    /**
     * @see #_objects
     * @return The <code>Map</code> object whose keys are classes and whose
     *         values are the caches of the objects of these classes.
     */
    private Map objects() {
        return _objects;
    }
    
    /**
     * @return The <code>Map</code> object related to the given <code>entity</code>,
     *         whose keys are IDs and values are objects. If the <b>entity</b>
     *         parameter is <code>null</code>, an exception is thrown.
     */
    private Map objectsOfClass(final Class entity) {
        if (entity != null) {
            final Map classes = objects();
            synchronized (classes) {
                Map objects = (Map)classes.get(entity);
                if (objects == null) {
                    objects = new SZCache(ObjectsCacheSize);
                    classes.put(entity, objects);
                }
                return objects;
            }
        }
        else {
            throw new IllegalArgumentException("SZStore.objectsOfClass: null class.");
        }
    }
    
    public Collection objectsWithSpecification(final SZSpecification specification) {
        if (specification != null) {
            return SZFinder.objectsWithSpecificationInStore(specification, this);
        }
        else {
            throw new IllegalArgumentException(
                "SZStore.objectsWithSpecification: null specification.");
        }
    }
    
    /**
     * Optimizes this object. Note that this does not save the changes to the
     * underlying storage. You might want to call {@link #saveChanges} before
     * calling this method.
     */
    public void optimize() {
        SZIndexer.indexerWithStore(this).optimize();
        SZStorage.optimize(this);
    }
    
    /**
     * @see Externalizable
     */
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        setName((String)in.readObject());
    }
    
    private Object readResolve() throws ObjectStreamException {
        // Deserialization yields the registered instance for the name rather than a second store.
        return storeWithName(name());
    }
    
    public static Collection recentObjects(final Collection objects, final int length) {
        if (objects != null) {
            if (length > 0) {
                // When the collection has no more than length elements it is returned as is.
                // Otherwise a sorted copy is cut to length, e.g. 5 objects with length 3 give 3.
                if (objects.size() > length) {
                    final List list = new ArrayList(objects);
                    Collections.sort(list, new SZKeyValue.Comparator(SZDescription.CreationDateKey, true));
                    return new ArrayList(list.subList(0, length));
                }
                else {
                    return objects;
                }
            }
            else {
                throw new IllegalArgumentException(
                    "SZStore.recentObjects: invalid length (" + length + ").");
            }
        }
        else {
            throw new IllegalArgumentException("SZStore.recentObjects: null collection.");
        }
    }
    
    /**
     * @return The cached <code>SZRecord</code> object for the given
     *         <code>id</code>; it is loaded and cached if not cached yet.
     *         If the <b>id</b> parameter is <code>null</code>, an exception
     *         is thrown.
     */
    private SZRecord recordWithID(final SZID id) {
        if (id != null) {
            final Map records = records();
            synchronized (records) {
                // Lookup and load happen under one lock so two threads never load and cache the
                // same record twice.
                SZRecord record = (SZRecord)records.get(id);
                if (record == null) {
                    record = SZRecord.recordWithIDInStore(id, this);
                    records.put(id, record);
                }
                return record;
            }
        }
        else {
            throw new IllegalArgumentException("SZStore.recordWithID: null id.");
        }
    }
    
    /**
     * @return The <code>Map</code> object where keys are IDs and values are 
     *         <code>SZRecord</code> objects.
     * @see #_records
     */
    private Map records() {
        return _records;
    }
    
    /**
     * Caches the given <code>object</code>. If an object with the same ID was
     * already cached, it is replaced and a warning is logged. If the
     * <b>object</b> parameter is <code>null</code>, an exception is thrown.
     */
    void registerObject(final SZPersistent object) {
        if (object != null) {
            final SZID id = object.id();
            final Map objects = objectsOfClass(id.entity());
            synchronized (objects) {
                object.setStore(this);
                // put replaces the cached object; the replaced one is only logged.
                if (objects.put(id, object) != null) {
                    SZLog.warning("Already registered: " + object);
                }
            }
        }
        else {
            throw new IllegalArgumentException("SZStore.registerObject: null object.");
        }
    }
    
    /**
     * Calls the method {@link #saveChangesWithID} for each <code>SZRecord</code>
     * object which was changed, then optimizes the index.
     */
    public void saveChanges() {
        final Map records;
        synchronized (records()) {
            // Saving works on a snapshot so the records lock is not held during writes.
            records = (Map)((SZCache)records()).clone();
        }
        final Collection entrySet = records.entrySet();
        SZLog.debug("Start.");
        SZLog.debug("someRecords: " + records.size());
        SZLog.debug("someEntries: " + entrySet.size());
        if (entrySet != null) {
            int count = 0;
            int changeCount = 0;
            for (final Iterator iterator = entrySet.iterator(); iterator.hasNext(); ) {
                // the values of the cloned cache are entries holding the IDs and records
                final Map.Entry entry = (Map.Entry)((Map.Entry)iterator.next()).getValue();
                if (entry != null) {
                    final SZRecord record = (SZRecord)entry.getValue();
                    if (record != null && record.didChange()) {
                        final SZID id = (SZID)entry.getKey();
                        if (id != null) {
                            saveChangesWithID(id, record);
                            changeCount++;
                        }
                    }
                    count++;
                }
            }
            SZLog.debug("count: " + count);
            SZLog.debug("changeCount: " + changeCount);
        }
        // The index is optimized even when no record changed.
        SZIndexer.indexerWithStore(this).optimize();
        SZLog.debug("Done.");
    }
    
    public void saveChangesWithID(final SZID id) {
        saveChangesWithID(id, null);
    }
    
    void saveChangesWithID(final SZID id, SZRecord record) {
        if (id != null) {
            // ensure we've got a valid SZRecord object
            if (record == null) {
                // An id with nothing stored gets a new empty record here, which is unchanged, so
                // nothing is written.
                record = recordWithID(id);
            }
            // optimizes this method a bit
            if (record.didChange()) {
                // we index only if necessary
                if (record.needsIndexing()) {
                    SZPersistent object = objectWithID(id);
                    if (object == null) {
                        // the object is not cached: create an instance to index
                        object =
                            SZDescription.descriptionForClass(id.entity())
                                .createInstanceInStore(this, id);
                    }
                    SZIndexer.indexObject(object);
                }
                record.saveChanges();
            }
        }
        else {
            throw new IllegalArgumentException("SZStore.saveChangesWithID: null id.");
        }
    }
    
    private void setName(final String value) {
        if (value != null) {
            _name = value;
        }
        else {
            throw new IllegalArgumentException("SZStore.setName: null value.");
        }
    }
    
    public static SZStore storeWithName(final String name) {
        if (name != null) {
            final Map stores = _stores();
            synchronized (stores) {
                SZStore store = (SZStore)stores.get(name);
                if (store == null) {
                    // The registry keeps a single instance per name; readResolve relies on it.
                    store = new SZStore();
                    store.setName(name);
                    stores.put(name, store);
                }
                return store;
            }
        }
        else {
            throw new IllegalArgumentException("SZStore.storeWithName: null name.");
        }
    }
    
    public static Collection stores() {
        final File systemDirectory = SZSystem.systemDirectory();
        final File storesDirectory = new File(systemDirectory, "Storages");
        Collection stores = new ArrayList();
        // Store names are recovered by hex-decoding the directory names under Storages, the
        // reverse of the storage naming.
        for (final Iterator i = new SZFile.Iterator(storesDirectory, null, false); i.hasNext(); ) {
            final File file = (File)i.next();
            final String name = new String(SZHexCoder.decode(file.getName()));
            stores.add(storeWithName(name));
        }
        // No stores gives null, not an empty collection.
        if (stores.isEmpty()) {
            stores = null;
        }
        return stores;
    }
    
    /**
     * Modifies the given <code>value</code> for the given <code>key</code>
     * and <code>id</code> in the cached record (in memory). If the cached 
     * record does not exist it is created and cached automatically. 
     * If the <b>key</b> parameter is <code>null</code> or the <b>id</b> parameter 
     * is <code>null</code>, an exception is thrown.
     * <br>
     * Note that the modifications are not saved immediately; they are cached
     * temporarily. You might want to call {@link #saveChanges()} to save
     * the changes to the underlying storage. Since the caches have a maximum
     * size, old and unused objects will be removed automatically and, at that
     * moment (when an object is dereferenced) the changes will be saved to
     * the underlying storage.
     */
    public void takeValueForKeyWithID(final Object value, final String key, final SZID id) {
        if (key != null) {
            if (id != null) {
                final SZRecord record = recordWithID(id);
                // A null value removes the key from the record.
                record.takeValueForKey(value, key);
            }
            else {
                throw new IllegalArgumentException("SZStore.takeValueForKeyWithID: null id.");
            }
        }
        else {
            throw new IllegalArgumentException("SZStore.takeValueForKeyWithID: null key.");
        }
    }
    
    public String toString() {
        return "<" + getClass().getName() + ": " + name() + ">";
    }
    
    /**
     * @return The value for the given <code>key</code> and <code>id</code>
     *         cached in memory. If the cached record does not exist it is 
     *         loaded into and cached in memory. If the <b>key</b> parameter
     *         is <code>null</code> or the <b>id</b> parameter is <code>null</code>,
     *         an exception is thrown.
     */
    public Object valueForKeyWithID(final String key, final SZID id) {
        if (key != null) {
            if (id != null) {
                return recordWithID(id).valueForKey(key);
            }
            else {
                throw new IllegalArgumentException("SZStore.valueForKeyWithID: null id.");
            }
        }
        else {
            throw new IllegalArgumentException("SZStore.valueForKeyWithID: null key.");
        }
    }
    
    /**
     * @serialData The name of this object.
     */
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Only the name is serialized; readResolve maps it back to the registered store.
        out.writeObject(name());
    }
    
}
