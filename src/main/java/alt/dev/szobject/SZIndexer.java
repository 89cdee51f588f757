/*
 * Keeps one indexer per store, and each indexer owns a directory of on-disk indexes and key-value
 * databases for persistent objects. indexObject finds the store's indexer and writes each
 * unique-key value to a database for that class and key, mapping the value bytes to the object's
 * uuid bytes. It then hands all key values, plus timeline values, to the class's index. Indexes
 * and databases are opened lazily and held in size-bounded caches, each guarded by synchronizing
 * on the cache itself. Maintenance calls run over cached indexes plus index files found in the
 * directory, logging a warning when one index fails and moving on.
 */
package alt.dev.szobject;

import alt.dev.szdb.SZDB;
import alt.dev.szdb.SZKey;
import alt.dev.szfoundation.SZCache;
import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZFile;
import alt.dev.szfoundation.SZHash;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class SZIndexer {

	/**
	 * Read once from configuration at class load; both capacities default to 20.
	 */
	private static final int IndexesCacheSize;
	private static final int DbsCacheSize;
	
	/**
	 * Registry of indexers keyed by store; indexerWithStore synchronizes on this map while reading
	 * and filling it.
	 */
	private static final Map _indexers;
	
	/**
	 * Set once by setName right after construction; equals, hashCode and directory() all depend on
	 * it being non-null.
	 */
	private String             _name;
	private transient File     _directory;
	/**
	 * Maps a Class to its SZIndex.
	 */
	private final transient Map _indexes;
	/**
	 * Maps a "classname.key" file name to its SZDB.
	 */
	private final transient Map _dbs;
	
	static {
		IndexesCacheSize = SZConfiguration.get(SZIndexer.class).get("indexes.cache.size" , 20);
		DbsCacheSize     = SZConfiguration.get(SZIndexer.class).get("dbs.cache.size"     , 20);
		_indexers = new HashMap();
		SZLog.info("indexes.cache.size: " + IndexesCacheSize);
		SZLog.info("dbs.cache.size: " + DbsCacheSize);
	}
	
	/**
	 * Private, so instances come only from indexerWithStore, which sets the name before the
	 * indexer is published.
	 */
	private SZIndexer() {
		super();
		_name       = null;
		_directory  = null;
		// Both caches share the single stateless delegate, which closes what the cache releases.
		_indexes    = new SZCache(IndexesCacheSize , CacheDelegate.delegate());
		_dbs        = new SZCache(DbsCacheSize     , CacheDelegate.delegate());
	}
	
	/**
	 * Copies the cached indexes while holding the cache lock, so callers can iterate the result
	 * without the lock.
	 */
	private Collection cachedIndexes() {
		final Collection indexes = new ArrayList();
		synchronized(_indexes) {
			final Collection entries = _indexes.entrySet();
			if(entries != null) {
				for(final Iterator e = entries.iterator(); e.hasNext();) {
					final Map.Entry entry = (Map.Entry)e.next();
					// the cache keeps each index wrapped in an entry of its own
					final Map.Entry cached = (Map.Entry)entry.getValue();
					if(cached != null) {
						final SZIndex index = (SZIndex)cached.getValue();
						if(index != null) {
							indexes.add(index);
						}
					}
				}
			}
		}
		// Empty becomes null, the same convention as indexes(), so callers test for null rather
		// than isEmpty.
		final Collection collection = (indexes.isEmpty() ? null : indexes);
		return collection;
	}
	
	/**
	 * Each index is checked independently; an exception is logged as a warning and the loop goes
	 * on to the next index.
	 */
	void check() {
		final Collection indexes = indexes();
		if(indexes != null) {
			for(final Iterator i = indexes.iterator(); i.hasNext();) {
				final SZIndex index = (SZIndex)i.next();
				try {
					index.check();
				}
				catch(final Exception e) {
					SZLog.warning(e);
				}
			}
		}
	}
	
	void clean() {
		final Collection indexes = indexes();
		if(indexes != null) {
			for(final Iterator i = indexes.iterator(); i.hasNext();) {
				final SZIndex index = (SZIndex)i.next();
				try {
					index.clean();
				}
				catch(final Exception e) {
					SZLog.warning(e);
				}
			}
		}
	}
	
	/**
	 * Each cache is locked and cleared on its own; the two locks are never held together.
	 */
	void clear() {
		synchronized(_indexes) {
			_indexes.clear();
		}
		synchronized(_dbs) {
			_dbs.clear();
		}
	}
	
	/**
	 * Returns the database for one class and key, opening it on first use. For example, class
	 * com.x.Person with key "email" uses the file name "com.x.Person.email" in directory().
	 * Opening under the lock means concurrent callers get the same SZDB for as long as it stays
	 * cached.
	 */
	SZDB dbForClassWithKey(final Class clazz , final String key) throws Exception {
		if(clazz == null) {
			throw new IllegalArgumentException("SZIndexer.dbForClassWithKey: null class.");
		}
		if(key == null) {
			throw new IllegalArgumentException("SZIndexer.dbForClassWithKey: null key.");
		}
		final String filename = clazz.getName() + "." + key;
		final SZDB db;
		synchronized(_dbs) {
			SZDB cached = (SZDB)_dbs.get(filename);
			if(cached == null) {
				cached = SZDB.dbWithNameInDirectory(filename , directory());
				_dbs.put(filename , cached);
			}
			db = cached;
		}
		return db;
	}
	
	void delete() {
		final Collection indexes = indexes();
		if(indexes != null) {
			for(final Iterator i = indexes.iterator(); i.hasNext();) {
				final SZIndex index = (SZIndex)i.next();
				try {
					index.delete();
				}
				catch(final Exception e) {
					SZLog.warning(e);
				}
			}
		}
	}
	
	/**
	 * Removes the id first from the class index and then from the unique-key databases. Each step
	 * has its own try block, so a failure in the first still lets the second run.
	 */
	void deleteID(final SZID id) {
		if(id == null) {
			throw new IllegalArgumentException("SZIndexer.deleteID: null id.");
		}
		try {
			final SZIndex index = indexForClass(id.entity());
			index.deleteIndexWithID(id);
		}
		catch(final Exception e) {
			SZLog.warning(e);
		}
		try {
			final SZDescription description = SZDescription.descriptionForClass(id.entity());
			final Collection uniqueKeys = description.uniqueKeys();
			if(uniqueKeys != null) {
				deleteIDWithUniqueKeys(id , uniqueKeys);
			}
		}
		catch(final Exception e) {
			SZLog.warning(e);
		}
	}
	
	/**
	 * For each unique key, reads the value the store currently holds for the id and deletes the
	 * database record keyed by that value. A key whose stored value is null is skipped.
	 */
	private void deleteIDWithUniqueKeys(final SZID id , final Collection keys) {
		
		if(id == null) {
			throw new IllegalArgumentException("SZIndexer.deleteIDWithUniqueKeys: null id.");
		}
		
		if(keys == null) {
			throw new IllegalArgumentException("SZIndexer.deleteIDWithUniqueKeys: null keys.");
		}
		
		final Class clazz = id.entity();
		final SZStore store = SZStore.storeWithName(name());
		
		final Iterator iterator = keys.iterator();
		while(iterator.hasNext()) {
			try {
				final String key = iterator.next().toString();
				final Object value = store.valueForKeyWithID(key , id);
				if(value != null) {
					final SZDB db = dbForClassWithKey(clazz , key);
					// The value goes through stringForValue and then bytesForValue, the same steps
					// indexObjectWithUniqueValues uses when writing, so the delete targets the
					// written key.
					db.delete(SZKey.bytesForValue(SZIndex.stringForValue(value)));
				}
			}
			catch(final Exception e) {
				// A failure on one key is logged and the remaining keys are still processed.
				SZLog.error(e);
			}
		}
	}
	
	/**
	 * Lazily builds <system directory>/Indexes/<SZHexCoder encoding of the name's bytes>/ and
	 * creates it if it is missing. getBytes uses the platform default charset. The name must
	 * already be set.
	 */
	File directory() {
		if(_directory == null) {
			final File systemDirectory = SZSystem.systemDirectory();
			final String name = name();
			final String hexcoded = SZHexCoder.encode(name.getBytes());
			final String path = "Indexes" + File.separator + hexcoded + File.separator;
			_directory = new File(systemDirectory , path);
			if(!_directory.exists()) {
				_directory.mkdirs();
			}
		}
		return _directory;
	}
	
	/**
	 * Only computes a path and creates nothing on disk: <directory>/<class name>/<key>/<hex of the
	 * 64-bit hash of the value string>. Long.toHexString drops leading zeros, so a hash of 255
	 * gives "ff", while a negative hash gives 16 digits.
	 */
	File directoryForClassWithKeyAndValue(final Class clazz , final Object key , final Object value) {
		if(clazz == null) {
			throw new IllegalArgumentException("SZIndexer.directoryForClassWithKeyAndValue: null class.");
		}
		else if(key == null) {
			throw new IllegalArgumentException("SZIndexer.directoryForClassWithKeyAndValue: null key.");
		}
		else if(value == null) {
			throw new IllegalArgumentException("SZIndexer.directoryForClassWithKeyAndValue: null value.");
		}
		final File systemdir = directory();
		final String classname = clazz.getName();
		final String keyname = key.toString();
		final String valuename = SZIndex.stringForValue(value);
		final long valuehash = SZHash.hash(valuename);
		final String valuehashname = Long.toHexString(valuehash);
		final String path = classname + File.separator + keyname + File.separator + valuehashname;
		return new File(systemdir , path);
	}
	
	/**
	 * Equality depends only on the name, so indexers for two store objects that share a name
	 * compare equal.
	 */
	public boolean equals(final Object object) {
		if(this == object) {
			return true;
		}
		else if(object instanceof SZIndexer) {
			return name().equals(((SZIndexer)object).name());
		}
		return false;
	}

	public int hashCode() {
		return name().hashCode();
	}

	/**
	 * One SZIndex per class, named by the class's full name and opened in directory() the first
	 * time it is asked for.
	 */
	SZIndex indexForClass(final Class clazz) {
		if(clazz == null) {
			throw new IllegalArgumentException("SZIndexer.indexForClass: null class.");
		}
		final SZIndex index;
		synchronized(_indexes) {
			SZIndex cached = (SZIndex)_indexes.get(clazz);
			if(cached == null) {
				final File directory = directory();
				cached = SZIndex.indexWithNameInDirectory(clazz.getName() , directory);
				_indexes.put(clazz , cached);
			}
			index = cached;
		}
		return index;
	}
	
	/**
	 * Static entry point. Unique-key values are written first, then all key values go to the class
	 * index. Either phase is skipped when the description has no such keys or no values come back
	 * for them.
	 */
	static void indexObject(final SZPersistent object) {
		if(object == null) {
			throw new IllegalArgumentException("SZIndexer.indexObject: null object.");
		}
		final SZStore store = object.store();
		if(store == null) {
			throw new IllegalStateException("SZIndexer.indexObject: null store.");
		}
		final SZDescription description = SZDescription.descriptionForClass(object.getClass());
		final SZIndexer indexer = indexerWithStore(store);
		Collection uniqueKeys = null;
		Collection allKeys = null;
		Map values = null;
		Map uniqueValues = null;
		uniqueKeys = description.uniqueKeys();
		if(uniqueKeys != null) {
			uniqueValues = SZKeyValue.valuesForKeys(object , uniqueKeys);
			if(uniqueValues != null) {
				indexer.indexObjectWithUniqueValues(object , uniqueValues);
			}
		}
		allKeys = description.allKeys();
		if(allKeys != null) {
			values = SZKeyValue.valuesForKeys(object , allKeys);
			if(values != null) {
				final Map timelineValues = SZTimeline.valuesWithObject(object);
				if(timelineValues != null) {
					// putAll writes into the map returned for allKeys, so a timeline value
					// replaces any key value with the same key.
					values.putAll(timelineValues);
				}
				indexer.indexObjectWithValues(object , values);
			}
		}
	}
	
	/**
	 * Writes one database record per unique key, keyed by the value bytes with the object's uuid
	 * bytes as data. Failures are logged per key.
	 */
	private void indexObjectWithUniqueValues(final SZPersistent object , final Map values) {
		
		if(object == null) {
			throw new IllegalArgumentException("SZIndexer.indexObjectWithUniqueValues: null object.");
		}
		if(values == null) {
			throw new IllegalArgumentException("SZIndexer.indexObjectWithUniqueValues: null values.");
		}
		
		final Class clazz = object.getClass();
		final SZID id = object.id();
		final byte[] idData = id.uuid();
		final Iterator iterator = values.keySet().iterator();
		
		while(iterator.hasNext()) {
			
			try {
				final String key = iterator.next().toString();
				final Object valueObj = values.get(key);
				final String valueStr = SZIndex.stringForValue(valueObj);
				final byte[] bytes = SZKey.bytesForValue(valueStr);
				final SZDB db = dbForClassWithKey(clazz , key);
				db.write(bytes , idData);
			}
			catch(final Exception e) {
				SZLog.error(e);
			}
		}
	}
	
	private void indexObjectWithValues(final SZPersistent object , final Map values) {
		if(object == null) {
			throw new IllegalArgumentException("SZIndexer.indexObjectWithValues: null object.");
		}
		if(values == null) {
			throw new IllegalArgumentException("SZIndexer.indexObjectWithValues: null values.");
		}
		// indexForClass is called outside the try, so a failure to open the index propagates,
		// while a failure while indexing is only logged.
		final SZIndex index = indexForClass(object.getClass());
		final SZID id = object.id();
		try {
			index.indexValuesWithID(values , id);
		}
		catch(final Exception e) {
			SZLog.warning(e);
		}
	}

	/**
	 * Returns the indexer for a store, creating and registering it under the map's lock so
	 * concurrent callers share one instance. The lookup relies on the store's equals and hashCode.
	 */
	static SZIndexer indexerWithStore(final SZStore store) {
		if(store == null) {
			throw new IllegalArgumentException("SZIndexer.indexerWithStore: null store.");
		}
		final SZIndexer result;
		final Map indexers = indexers();
		synchronized(indexers) {
			SZIndexer indexer = (SZIndexer)indexers.get(store);
			if(indexer == null) {
				indexer = new SZIndexer();
				indexer.setName(store.name());
				indexers.put(store , indexer);
			}
			result = indexer;
		}
		return result;
	}
	
	/**
	 * Returns the shared map itself, not a copy; anyone using it must synchronize on it as
	 * indexerWithStore does.
	 */
	static Map indexers() {
		return _indexers;
	}
	
	/**
	 * Builds the union of cached indexes and index files found in the directory. Each file name
	 * has its extension stripped and is opened by that name. contains, which relies on SZIndex
	 * equality, keeps an index from being added twice. Indexes opened here are not put into the
	 * cache, and an empty result becomes null.
	 */
	private Collection indexes() {
		Collection indexes = new ArrayList();
		final Collection cached = cachedIndexes();
		final File directory = directory();
		if(cached != null) {
			indexes.addAll(cached);
		}
		final Iterator iterator = new SZFile.Iterator(directory , SZIndex.filter() , false);
		while(iterator.hasNext()) {
			final File file = (File)iterator.next();
			final String name = file.getName();
			final String pathless = SZIndex.stringByDeletingPathExtension(name);
			final SZIndex index = SZIndex.indexWithNameInDirectory(pathless , directory);
			if(!indexes.contains(index)) {
				indexes.add(index);
			}
		}
		if(indexes.isEmpty()) {
			indexes = null;
		}
		return indexes;
	}
	
	String name() {
		return _name;
	}
	
	void optimize() {
		final Collection indexes = indexes();
		if(indexes != null) {
			for(final Iterator i = indexes.iterator(); i.hasNext();) {
				final SZIndex index = (SZIndex)i.next();
				try {
					index.optimize();
				}
				catch(final Exception e) {
					SZLog.warning(e);
				}
			}
		}
	}
	
	private void setName(final String name) {
		if(name == null) {
			throw new IllegalArgumentException("SZIndexer.setName: null value.");
		}
		_name = name;
	}
	
	/**
	 * Produces "<class name: store name>".
	 */
	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		final String classname = getClass().getName();
		buffer.append("<");
		buffer.append(classname);
		buffer.append(": ");
		buffer.append(name());
		buffer.append(">");
		return buffer.toString();
	}
	
	/**
	 * Stateless, so one shared instance serves every cache of every indexer.
	 */
	private static final class CacheDelegate implements SZCache.Delegate {
		
		private static final CacheDelegate _delegate = new CacheDelegate();
		
		private CacheDelegate() {
			super();
		}
		
		// closes a released index or db and drops it from the cache
		public void cacheDidReleaseObjectWithKey(final SZCache cache , final Object object , final Object key) {
			// The object is closed and removed only while the cache holds fewer entries than 1.5
			// times its capacity. With a capacity of 20 the threshold is 30: at a size of 29 the
			// object is closed and removed, but at 30 or more it is left untouched.
			final double threshold = cache.cacheSize() * 1.5d;
			if(threshold > cache.size()) {
				SZLog.debug("Closing " + object);
				if(object instanceof SZIndex) {
					((SZIndex)object).close();
				}
				else if(object instanceof SZDB) {
					((SZDB)object).close();
				}
				cache.remove(key);
			}
		}
		
		private static SZCache.Delegate delegate() {
			return _delegate;
		}
	}
}
