/*
 * Maps each key to a collection of values: put appends the value to the key's collection, creating
 * it on first use, and returns that collection rather than a previous value. New collections are
 * instances of the configured type, ArrayList unless changed.
 */
package alt.dev.szfoundation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class SZCollectionMap extends HashMap {
	private static final Class DefaultCollectionType = ArrayList.class;

	private Class _collectionType = DefaultCollectionType;

public SZCollectionMap() {
	super();
}


public SZCollectionMap(Map map) {
	super(map);
}

// Support
protected Collection collection() {
	try {
		// Instantiated reflectively, so the type needs an accessible no-argument constructor;
		// otherwise a warning is logged and an ArrayList is made instead.
		return (Collection)collectionType().newInstance();
	} catch (final Exception e) {
		SZLog.warning(e);
		SZLog.warning(new StringBuffer("Defaulting to ").append(DefaultCollectionType.getName()).toString());
		try {
			return (Collection)DefaultCollectionType.newInstance();
		} catch (final Exception f) {
			SZLog.error(f);
			return null;
		}
	}
}

public Class collectionType() {
	return _collectionType;
}

public Object put(Object key, Object value) {
	Collection collection = (Collection)get(key);
	if (collection == null) {
		collection = collection();
		super.put(key, collection);
	}
	collection.add(value);
	return collection;
}

// Instances
public void setCollectionType(Class collectionType) {
	// Accepts only Collection types; a null or non-collection class is rejected with
	// IllegalArgumentException and the current type is kept.
	if (collectionType != null) {
		if (Collection.class.isAssignableFrom(collectionType))
			_collectionType = collectionType;
		else
			throw new IllegalArgumentException(new StringBuffer(
				"SZCollectionMap.setCollectionType: incompatible class. Value needs to be assignable from '")
			.append(Collection.class.getName())
			.append("'.")
			.toString()
			);
	} else throw new IllegalArgumentException("SZCollectionMap.setCollectionType: null value.");
}
}
