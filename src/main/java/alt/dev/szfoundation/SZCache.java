/*
 * Holds a map whose values sit inside SoftReference entries registered with one ReferenceQueue, so
 * the collector may reclaim values that nothing else holds. processQueue removes mappings whose
 * value was cleared and runs at the start of most operations. get also keeps a strong
 * access-ordered list of up to cacheSize values; strong holding prevents those soft references
 * from being cleared. When get pushes the list past its limit, the oldest value is dropped from
 * the list only and the delegate is told its key. put does not add to the list.
 */
package alt.dev.szfoundation;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *	A fixed size cache for Objects.
 */
public class SZCache extends AbstractMap implements Cloneable
{
	// Class Variables
	
		private static final int DefaultCacheSize = 50;
	
	// Instance Variables
	
		private transient int				_cacheSize;
		/**
		 * Optional listener, may be null; called only from get when a value leaves the list.
		 */
		private transient Delegate			_delegate;
		/**
		 * Strong references, oldest at index 0 and most recently got at the end.
		 */
		private transient List				_list;
		/**
		 * Maps each key to an Entry, never to the raw value.
		 */
		private transient Map				_map;
		private final transient ReferenceQueue _queue;
		/**
		 * True while the delegate callback runs, so a get made from inside the callback does not
		 * evict again.
		 */
		private transient boolean			_releasing;
		
	/* SZCache() */
	public SZCache()
	{
		_cacheSize	= DefaultCacheSize;
		_delegate	= null;
		_map		= new HashMap(53);
		_list		= new ArrayList(DefaultCacheSize);
		_queue		= new ReferenceQueue();
	}
	
	/* SZCache(int) */
	public SZCache(int cacheSize)
	{
		this();
		setCacheSize(cacheSize);
	}
	
	/* SZCache(int, SZCache.Delegate) */
	public SZCache(int cacheSize, Delegate delegate)
	{
		this(cacheSize);
		setDelegate(delegate);
	}
	
	/* SZCache.cacheSize() */
	public int cacheSize()
	{
		return _cacheSize;
	}
	
	/* SZCache.clear() */
	public void clear()
	{
		// Draining the queue between the two clears empties it, so it does not carry old
		// references into later calls.
		list().clear();
		processQueue();
		map().clear();
	}
	
	/* SZCache.clone() */
	public Object clone()
	{
		try {
			// super.clone copies fields shallowly, so the clone shares the queue and delegate; the
			// new map and list hold the same Entry objects and values.
			SZCache cache = (SZCache) super.clone();
			cache._map = new HashMap(53);
			cache._list = new ArrayList(cacheSize());
			cache.map().putAll(map());
			cache.list().addAll(list());
			cache.setCacheSize(cacheSize());
			return cache;
		} catch (Exception exception) {
			SZLog.warning(exception);
			return null;
		}
	}
	
	/* SZCache.containsKey(java.lang.Object) */
	public boolean containsKey(Object key)
	{
		processQueue();
		return map().containsKey(key);
	}
	
	/* SZCache.delegate() */
	public Delegate delegate()
	{
		return _delegate;
	}
	
	/* SZCache.entryForKeyWithValueInQueue(java.lang.Object, java.lang.Object, java.lang.ref.ReferenceQueue) */
	protected Map.Entry entryForKeyWithValueInQueue(Object key, Object value, ReferenceQueue queue)
	{
		return new Entry(key, value, queue);
	}
	
	/* SZCache.entrySet() */
	public Set entrySet()
	{
		Set entrySet = map().entrySet();
		if (entrySet != null) {
			entrySet = new HashSet(entrySet);
		}
		return entrySet;
	}
	
	/* SZCache.freeCapacity() */
	public int freeCapacity()
	{
		int size = size();
		// Gives the listed count as a percentage of mapped keys: 10 listed against 40 mapped gives
		// 25, and an empty map gives 100.
		return (size > 0) ? (list().size() * 100) / size : 100;
	}
	
	/* SZCache.get(java.lang.Object) */
	public Object get(Object key)
	{
		try {
			Object result = null;
			Map map = map();
			Entry entry = (Entry) map.get(key);
			if (entry != null) {
				result = entry.getValue();
				// A null value means the collector cleared it, so the stale key is removed and
				// null returned.
				if (result == null) {
					map.remove(key);
				} else {
					List list = list();
					// indexOf uses equals; the value is moved to the end as most recent.
					int r = list.indexOf(result);
					if (r >= 0) {
						list.remove(r);
					}
					list.add(result);
					if (list.size() > cacheSize() && _releasing == false) {
						Delegate delegate = delegate();
						Object remove = list.remove(0);
						Object removeKey = null;
						// Finds the key whose Entry refers to the very same evicted object;
						// removeKey stays null if none matches. The mapping itself is kept and is
						// only softly held from now on.
						for (java.util.Iterator i = map.values().iterator(); removeKey == null && i.hasNext();) {
							Entry e = (Entry) i.next();
							if (e.get() == remove) removeKey = e.getKey();
						}
						if (delegate != null) {
							_releasing = true;
							try {
								delegate.cacheDidReleaseObjectWithKey(this, remove, removeKey);
							} finally {
								_releasing = false;
							}
						}
					}
				}
			}
			return result;
		} catch (Throwable throwable) {
			SZLog.debug(throwable);
			return null;
		}
	}
	
	/* SZCache.list() */
	private List list()
	{
		return _list;
	}
	
	/* SZCache.map() */
	private Map map()
	{
		return _map;
	}
	
	/* SZCache.processQueue() */
	private void processQueue()
	{
		ReferenceQueue queue = queue();
		Map map = map();
		Entry entry = null;
		while ((entry = (Entry) queue.poll()) != null)
			if (map.get(entry.getKey()) == entry)
				map.remove(entry.getKey());
	}
	
	/* SZCache.put(java.lang.Object, java.lang.Object) */
	public Object put(Object key, Object value)
	{
		Map map				= map();
		// Uses the overridable factory, so subclasses can supply their own Entry type.
		Map.Entry entry		= entryForKeyWithValueInQueue(key, value, queue());
		processQueue();
		// The return is the previous Entry stored for the key, or null, not the previous value.
		return map.put(key, entry);
	}
	
	/* SZCache.queue() */
	private ReferenceQueue queue()
	{
		return _queue;
	}
	
	/* SZCache.remove(java.lang.Object) */
	public Object remove(Object key)
	{
		processQueue();
		return map().remove(key);
	}
	
	/* SZCache.setCacheSize(int) */
	public void setCacheSize(int cacheSize)
	{
		// Only positive sizes are accepted; shrinking drops the oldest values from the front
		// without telling the delegate, e.g. size 5 with 8 listed removes the first 3.
		if (cacheSize > 0) {
			_cacheSize = cacheSize;
			List list = list();
			while (list.size() > _cacheSize)
				list.remove(0);
			processQueue();
			((ArrayList) list()).ensureCapacity(_cacheSize);
		} else {
			throw new IllegalArgumentException((new StringBuffer()).append("SZCache.setCacheSize: invalid cache size (").append(cacheSize).append(").").toString());
		}
	}
	
	/* SZCache.setDelegate(SZCache.Delegate) */
	public void setDelegate(Delegate delegate)
	{
		_delegate = delegate;
	}
	
	/* SZCache.size() */
	public int size()
	{
		// Draining first keeps cleared values out of the count.
		processQueue();
		return map().size();
	}
	
	// Interfaces
	
		/* SZCache.Delegate */
		public interface Delegate
		{
			/**
			 * Called from get after object has left the list; key is null when no mapping still
			 * refers to object.
			 */
			void cacheDidReleaseObjectWithKey(SZCache cache, Object object, Object key);
		}
	
	// Nested Classes
		
		/* SZCache.Entry */
		protected static class Entry extends SoftReference implements Map.Entry
		{
			/**
			 * The key is held strongly; the value is held softly through the superclass.
			 */
			private Object _key;
			
			/* SZCache.Entry.Entry(java.lang.Object, java.lang.Object, java.lang.ref.ReferenceQueue) */
			protected Entry(Object key, Object value, ReferenceQueue queue)
			{
				super(value, queue);
				_key = null;
				setKey(key);
			}
			
			/* SZCache.Entry.getKey() */
			public Object getKey()
			{
				return _key;
			}
			
			/* SZCache.Entry.getValue() */
			public Object getValue()
			{
				return get();
			}
			
			/* SZCache.Entry.setKey(java.lang.Object) */
			private void setKey(Object key)
			{
				_key = key;
			}
			
			/* SZCache.Entry.setValue(java.lang.Object) */
			public Object setValue(Object value)
			{
				// Values are fixed at construction; replace them with put instead.
				throw new UnsupportedOperationException();
			}
		}
}
