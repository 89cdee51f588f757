package alt.dev.szobject;

import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZPrivileged;
import alt.dev.szfoundation.SZRuntime;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Holds the reflective key metadata for one persistent class. descriptionForClass keeps a single
 * canonical instance per class, and serialization carries only the class.
 */
public final class SZDescription implements Comparable, Externalizable {
	/** 'public static final String[] UniqueKeys' */
	private static final String UniqueKeysFieldName = "UniqueKeys";

	/** 'public static final String[] Keys' */
	private static final String KeysFieldName = "Keys";

	/** 'public static final String Key' */
	private static final String IndexKeySuffix = "Key";

	/** package: static lookup key for id. */
	static final String IDKey = "szid";

	/** package: static lookup key for class. */
	static final String ClassKey = "szclass";

	/** Lookup key for creation date. */
	public static final String CreationDateKey = "creationDate";

	/** Timeline key. */
	static final String EraKey = "szera";
	/** Timeline key. */
	static final String YearKey = "szyear";
	/** Timeline key. */
	static final String MonthKey = "szmonth";
	/** Timeline key. */
	static final String DayKey = "szday";
	/** All timeline keys. */
	static final String[] TimelineKeys = new String[] { EraKey, YearKey, MonthKey, DayKey };

	/** This class synthesizes the resulting object upon
	 * reading (deserialization). @serial */
	private static final long serialVersionUID = 8804986060416541102L;

	/**
	 * Maps each Class to its description. Access is guarded by synchronizing on this map in
	 * descriptionForClass.
	 */
	private static final Map _descriptions = new HashMap();
	// statically compute this
	private static final Collection _timelineKeys = Arrays.asList(TimelineKeys);

	/** The class this object describes. @serial */
	private Class _entity = null;

	/** Keys contraining uniqueness for instances of this class. Cached. */
	private transient Collection _uniqueKeys = null;

	/** Other accessible keys, e.g. by a finder. Cached. */
	private transient Collection _keys = null;

	/** All keys, combine uniqueKeys and keys. Cached. */
	private transient Collection _allKeys = null;

	private transient Boolean _hasTimeline = null;
	private transient SZTimeline.Handler _timelineHandler = null;
	/**
	 * This separate flag is needed because a null handler is a valid result, so null cannot mean
	 * that no check was made yet.
	 */
	private transient boolean _didCheckTimelineHandler = false;

	private transient Boolean _shouldCache = null;

	/**
	 * Returns all possible keys including all unique keys and all keys.
	 * Result may be cached.
	 * <p>
	 * @return the keys, or null if the class has no described keys.
	 * @see #allKeys()
	 */
	public Collection allKeys() {
		// Computed once. The set removes keys that appear both as unique keys and as other keys.
		// keys() always holds creationDate, so this set is never empty.
		if (_allKeys == null) {
			Collection uniqueKeys = uniqueKeys();
			Collection keys = keys();
			_allKeys = new HashSet();
			if (uniqueKeys != null) {
				_allKeys.addAll(uniqueKeys);
			}
			if (keys != null) {
				_allKeys.addAll(keys);
			}
		}
		if (!_allKeys.isEmpty()) {
			return _allKeys;
		}
		return null;
	}


	//
	//
	// Comparable interface
	//
	//


	/**
	 * @param ro the object to which this SZDescription is compared.
	 * @return an int indicating comparative value.
	 * @see java.lang.Comparable
	 */
	public final int compareTo(final Object ro) {
		if (ro != null) {
			if (ro instanceof SZDescription) {
				// toString is "<class name: entity name>", so descriptions sort by the name of
				// their entity class.
				return toString().compareTo(ro.toString());
			}
			throw new IllegalArgumentException(
			  new StringBuffer("SZDescription.compareTo: '").
			  append(ro.getClass().getName()).
			  append("' not instance of '").
			  append(getClass().getName()).
			  append("'.").
			  toString());
		}
		throw new IllegalArgumentException("SZDescription.compareTo: null object.");
	}


	//
	//
	// Interface
	//
	//


	/** Create a new instance of this class in a store.
	 * Does not insert into any managed relationships.
	 * <p>
	 * @param store where to instantiate the object.
	 * @param id if provided, the ID to use, or null to create a new ID.
	 * @see SZID#idWithEntity(Class, String)
	 * @see SZPrivileged#newInstanceOfClass(Class)
	 * @throws IllegalArgumentException
	 * @throws RuntimeException instantiate throws an exception.
	 */
	public SZPersistent createInstanceInStore(final SZStore store, final SZID id) {
		if (store != null) {
			final Class entity = entity();
			SZID newID = id;
			if (newID == null) {
				// With no id given, a new one is made for the entity. A given id is used as is.
				newID = SZID.idWithEntity(entity, null);
			}
			try {
				final SZPersistent root = (SZPersistent) SZPrivileged.newInstanceOfClass(entity);
				// The id is set before registering so that the store records the object under that
				// id.
				root.setID(newID);
				store.registerObject(root);
				return root;
			} catch (Exception e) {
				SZLog.error(e);
				// A failure to instantiate is logged and rethrown as an unchecked exception that
				// carries only the message text.
				throw new RuntimeException(new StringBuffer("SZDescription.createInstanceInStore: ").
				  append(e).
				  toString());
			}
		}
		throw new IllegalArgumentException("SZDescription.createInstanceInStore: null store.");
	}

	/**
	 * Returns the description for a class.
	 * <p>
	 * @param entity persistent class.
	 * @return description for entity.
	 * @see SZPersistent
	 */
	public static SZDescription descriptionForClass(final Class entity) {
		if (entity != null) {
			final Map hashtable = descriptions();
			// The lookup and the insert happen under one lock, so two threads cannot create two
			// descriptions for the same class. Classes that are not persistent are rejected and
			// never cached.
			synchronized (hashtable) {
				SZDescription result = (SZDescription) hashtable.get(entity);
				if (result == null) {
					if (SZPersistent.class.isAssignableFrom(entity)) {
						result = new SZDescription();
						result.setEntity(entity);
						hashtable.put(entity, result);
					} else {
						throw new IllegalArgumentException(
						  new StringBuffer("SZDescription.descriptionForClass: ").
						  append(entity.getName()).
						  append(" does not implement ").
						  append(SZPersistent.class.getName()).
						  append(".").
						  toString());
					}
				}
				return result;
			}
		}
		throw new IllegalArgumentException("SZDescription.descriptionForClass: null class.");
	}

	/**
	 * Private descriptions.
	 * <p>
	 * @return all descriptions.
	 * @see #descriptionForClass(Class)
	 */
	private static Map descriptions() {
		return _descriptions;
	}

	/**
	 * Returns the class of which this object is a description.
	 * <p>
	 * @return the entity class.
	 * @see #equals(Object)
	 */
	public Class entity() {
		return _entity;
	}

	/**
	 * @param o another object
	 * @return whether <b>o</b> describes the same entity as this object.
	 * @see #hashCode()
	 */
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof SZDescription) {
			// Equality goes by entity only, which matches hashCode.
			return entity().equals( ( (SZDescription) o ).entity());
		}
		return false;
	}

	/**
	 * Effectively adds the long keys "szera", "szyear", "szmonth", and "szday" to
	 * the mandatory keys of the description.
	 * <p
	 * @return true if timeline keys should be used.
	 * @see #timelineHandler()
	 */
	public boolean hasTimeline() {
		if (_hasTimeline == null) {
			// Starting with FALSE means that any failure of the lookup leaves the timeline off.
			// The lookup is not retried.
			_hasTimeline = Boolean.FALSE;
			try {
				_hasTimeline = ((Boolean) SZKeyValue.valueForKey(entity(), "hasTimeline"));
			} catch (Exception e) {
				// valueForKey did not understand hasTimeline, leave false
			}
		}
		return _hasTimeline.booleanValue();
	}

	/**
	 * @return the hashCode for this object.
	 */
	public int hashCode() {
		return entity().hashCode();
	}

	/**
	 * Returns whether <b>key</b> names one of the keys
	 * (unique or otherwise), or a timeline key if
	 * the described entity supports timeline.
	 * <p>
	 * @param key the key name.
	 * @return whether <b>key</b>names one of the keys.
	 * @see #hasTimeline()
	 * @see #allKeys()
	 * @see #timelineKeys()
	 */
	public boolean isKey(final String key) {
		if (key != null) {
			Collection keys = allKeys();
			if (keys != null) {
				if (keys.contains(key)) {
					return true;
				}
			}

			// Timeline keys count only when the entity reports hasTimeline.
			keys = timelineKeys();
			if (keys != null) {
				if (keys.contains(key)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the index keys usable for finders.
	 * <p>
	 * @return the array of all keys,
	 * or null if the class (entity) has no such keys.
	 * @see SZRuntime#fieldWithNameInClass(String, Class)
	 * @see SZPrivileged#fieldValue(Class, Field)
	 */
	public synchronized Collection keys() {
		// If the entity has a Keys field, its array is used. Otherwise every static final String
		// field of the entity whose name ends in "Key" adds its value; for example TitleKey =
		// "title" adds "title". getDeclaredFields sees only fields declared in the entity itself.
		if (_keys == null) {
			final Class entity = entity();
			final Field keysField = SZRuntime.fieldWithNameInClass(KeysFieldName, entity);
			_keys = new ArrayList();

			// creationDate is ubiquitous
			_keys.add(CreationDateKey);

			if (keysField != null) {
				// simple
				try {
					final String[] keys = (String[]) SZPrivileged.fieldValue(entity, keysField);
					if (keys != null) {
						_keys.addAll(Arrays.asList(keys));
					}
				} catch (Exception e) {
					SZLog.warning(e);
				}
			} else {
				// collect static final String fields whose names end in "Key"
				try {
					final Field[] fields = entity.getDeclaredFields();
					if (fields != null) {
						for (int i = 0; i < fields.length; ++i) {
							final Field field = fields[i];
							final String fieldName = field.getName();
							final Class fieldClass = field.getType();
							final int modifiers = field.getModifiers();
							if (fieldName.endsWith(IndexKeySuffix) &&
							fieldClass.equals(String.class) &&
							Modifier.isStatic(modifiers) &&
							Modifier.isFinal(modifiers)) {
								final String thisKey = (String) SZPrivileged.fieldValue(entity, field);
								if (thisKey != null) {
									_keys.add(thisKey);
								}
							}
						}
					}
				} catch (Exception e) {
					SZLog.warning(e);
				}
			}
		}
		// creationDate is always added first, so this returns a list and never null.
		if (!_keys.isEmpty()) {
			return _keys;
		}
		return null;
	}

	/**
	 * @serial (Optional)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// set the entity field, all else computed.
		setEntity( (Class) in.readObject() );
	}

	/**
	 * After deserialization, gets the canonical
	 * description from the class reference.
	 * <p>
	 * @return the canonical description.
	 * @see SZDescription.descriptionForClass
	 */
	private Object readResolve() throws ObjectStreamException {
		// Swaps the deserialized copy for the registry instance, so there is still one description
		// per class.
		return descriptionForClass( entity() );
	}

	/**
	 * @param entity
	 * @see SZDescription.descriptionForClass
	 */
	private void setEntity(final Class entity) {
		if (entity != null) {
			_entity = entity;
			return;
		}
		throw new IllegalArgumentException("SZDescription.setEntity: null value.");
	}

	/** Whether instances of the entity should be cached. */
	public boolean shouldCache() {
		if (_shouldCache == null) {
			_shouldCache = Boolean.FALSE;
			try {
				_shouldCache = ((Boolean) SZKeyValue.valueForKey(entity(), "shouldCache"));
			} catch (Exception e) {
				// valueForKey did not understand shouldCache, leave false
			}
		}
		return _shouldCache.booleanValue();
	}

	/**
	 * Timeline handler, or null.
	 * <p
	 * @return general timeline handler.
	 * @see #hasTimeline()
	 */
	public SZTimeline.Handler timelineHandler() {
		if (!_didCheckTimelineHandler) {
			// The flag is set before the lookup, so a failing lookup is attempted only once.
			_didCheckTimelineHandler = true;
			try {
				_timelineHandler = (SZTimeline.Handler) SZKeyValue.valueForKey(entity(), "timelineHandler");
			} catch (Exception e) {
				// valueForKey did not understand timelineHandler
			}
		}
		return _timelineHandler;
	}

	/**
	 * Returns the timeline keys,
	 * which are "szera", "szyear", "szmonth", and "szday",
	 * as a Collection.
	 * <p>
	 * @return the array of all timeline keys,
	 * or null if this class (entity) does not have timeline.
	 * @see #timelineHandler()
	 * @see #hasTimeline()
	 */
	public Collection timelineKeys() {
		if (hasTimeline()) {
			return _timelineKeys;
		}
		return null;
	}

	/**
	 * @return self described
	 */
	public String toString() {
		return new StringBuffer("<").
		  append(getClass().getName()).
		  append(": ").
		  append(entity().getName()).
		  append(">").
		  toString();
	}

	/**
	 * The unique key combinations usable for lookup.
	 * <p>
	 * @return the array of all unique keys,
	 * or null if the class (entity) has none.
	 * @see SZRuntime#fieldWithNameInClass(String, Class)
	 * @see SZPrivileged#fieldValue(Class, Field)
	 * @see #keys()
	 * @see #allKeys()
	 */
	public Collection uniqueKeys() {
		if (_uniqueKeys == null) {
			final Class entity = entity();
			// Only an explicit UniqueKeys field is consulted, with no fallback scan, so this may
			// return null.
			final Field keysField = SZRuntime.fieldWithNameInClass(UniqueKeysFieldName, entity);
			_uniqueKeys = new ArrayList();
			if (keysField != null) {
				// simple
				try {
					final String[] keys = (String[]) SZPrivileged.fieldValue(entity, keysField);
					if (keys != null) {
						_uniqueKeys.addAll(Arrays.asList(keys));
					}
				} catch (Exception e) {
					SZLog.warning(e);
				}
			}
		}
		if (!_uniqueKeys.isEmpty()) {
			return _uniqueKeys;
		}
		return null;
	}

	/**
	 * @serial (Optional)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Must write exactly what readExternal reads: the entity class only.
		out.writeObject(entity());
	}
}
