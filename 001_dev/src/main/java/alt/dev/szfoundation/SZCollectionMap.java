package alt.dev.szfoundation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class SZCollectionMap extends HashMap {
	private static final Class DefaultCollectionType = (SZCollectionMap.arrayListClass != null ? SZCollectionMap.arrayListClass : (SZCollectionMap.arrayListClass = classForName("java.util.ArrayList")));

	private Class _collectionType = DefaultCollectionType;
	static Class arrayListClass;
	static Class collectionClass;

static Class classForName(String name) {
	try {
		return Class.forName(name);
	} catch (final ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	}
}
public SZCollectionMap() {
	super();
}


public SZCollectionMap(Map map) {
	super(map);
}

// Support
protected Collection collection() {
	try {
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
	if (collectionType != null) {
		if ((collectionClass != null ? collectionClass : (collectionClass = classForName("java.util.Collection"))).isAssignableFrom(collectionType))
			_collectionType = collectionType;
		else
			throw new IllegalArgumentException(new StringBuffer(
				"SZCollectionMap.setCollectionType: incompatible class. Value needs to be assignable from '")
			.append((collectionClass != null ? collectionClass : (collectionClass = classForName("java.util.Collection"))).getName())
			.append("'.")
			.toString()
			);
	} else throw new IllegalArgumentException("SZCollectionMap.setCollectionType: null value.");
}
}
