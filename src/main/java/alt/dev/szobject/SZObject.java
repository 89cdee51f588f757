/*
 * Base class for persistent objects that hold only an id and a store. Reading, writing, saving,
 * invalidating and deleting all pass the id to the store, and each of these throws
 * IllegalStateException until both the id and the store are set. The creation date and the day,
 * month, year and era all come from the id's date. Objects are ordered by their toString text.
 */
package alt.dev.szobject;

import alt.dev.szfoundation.SZDate;

public abstract class SZObject implements SZPersistent , Comparable {
	
	private SZID           _id;
	private SZStore        _store;
	
	public SZObject() {
		super();
		_id = null;
		_store = null;
	}
	
	/**
	 * Compares the "<class: id>" strings, so objects sort by class name first and then by the id's
	 * text. Two distinct objects with identical text compare as 0.
	 */
	public int compareTo(final Object object) {
		if(object == null) {
			throw new IllegalArgumentException("SZObject.compareTo: null object.");
		}
		else if(object instanceof SZObject) {
			return toString().compareTo(object.toString());
		}
		else {
			throw new IllegalArgumentException("SZObject.compareTo: '" + object.getClass().getName() + "' not instance of '" + SZObject.class.getName() + "'.");
		}
	}
	
	/**
	 * Creates an id for the class and date, then lets the class's description build the instance
	 * in the store with that id.
	 */
	protected static SZPersistent createInstanceOfClassInStore(final Class clazz , final SZStore store , final SZDate date) {
		if(clazz == null) {
			throw new IllegalArgumentException("SZObject.createInstanceOfClassInStore: null class.");
		}
		if(store == null) {
			throw new IllegalArgumentException("SZObject.createInstanceOfClassInStore: null store.");
		}
		final SZID id = SZID.idWithEntity(clazz , date);
		final SZDescription description = SZDescription.descriptionForClass(clazz);
		final SZPersistent object = description.createInstanceInStore(store, id);
		return object;
	}
	
	/**
	 * The id must be set, or this throws a NullPointerException; the sz* date accessors below
	 * inherit that requirement.
	 */
	public final SZDate creationDate() {
		return id().date();
	}
	
	public void delete() {
		final SZStore store = store();
		if(store == null) {
			throw new IllegalStateException("SZObject.delete: null store.");
		}
		final SZID id = id();
		if(id == null) {
			throw new IllegalStateException("SZObject.delete: null id.");
		}
		store.deleteID(id);
	}
	
	public SZID id() {
		return _id;
	}
	
	public void invalidate() {
		final SZStore store = store();
		if(store == null) {
			throw new IllegalStateException("SZObject.invalidate: null store.");
		}
		final SZID id = id();
		if(id == null) {
			throw new IllegalStateException("SZObject.invalidate: null id.");
		}
		store.invalidateID(id);
	}
	
	public void saveChanges() {
		final SZStore store= store();
		if(store == null) {
			throw new IllegalStateException("SZObject.saveChanges: null store.");
		}
		final SZID id = id();
		if(id == null) {
			throw new IllegalStateException("SZObject.saveChanges: null id.");
		}
		store.saveChangesWithID(id);
	}
	
	public final SZObject self() {
		return this;
	}
	
	/**
	 * No null check; clearing the id or the store makes the store-backed methods throw
	 * IllegalStateException.
	 */
	public final void setID(final SZID id) {
		_id = id;
	}
	
	public final void setStore(final SZStore store) {
		_store = store;
	}
	
	public SZStore store() {
		return _store;
	}
	
	public int szday() {
		return creationDate().day();
	}
	
	public int szera() {
		return creationDate().era();
	}
	
	public int szmonth() {
		return creationDate().month();
	}
	
	public int szyear() {
		return creationDate().year();
	}
	
	/**
	 * Takes the value before the key, which is the reverse of the store call's key-then-id order
	 * that follows the value.
	 */
	protected void takeValueForKey(final Object object , final String key) {
		if(key == null) {
			throw new IllegalArgumentException("SZObject.takeValueForKey: null key.");
		}
		final SZStore store = store();
		if(store == null) {
			throw new IllegalStateException("SZObject.takeValueForKey: null store.");
		}
		final SZID id = id();
		if(id == null) {
			throw new IllegalStateException("SZObject.takeValueForKey: null id." );
		}
		store.takeValueForKeyWithID(object , key , id);
	}
	
	/**
	 * Produces "<class name: id>"; the id prints as "null" before it is set.
	 */
	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		final String classname = getClass().getName();
		buffer.append("<");
		buffer.append(classname);
		buffer.append(": ");
		buffer.append(id());
		buffer.append(">");
		return buffer.toString();
	}
	
	/**
	 * Reads the value through the store each time; nothing is cached on the object.
	 */
	protected Object valueForKey(final String key) {
		if(key == null) {
			throw new IllegalArgumentException("SZObject.valueForKey: null key.");
		}
		final SZStore store = store();
		if(store == null) {
			throw new IllegalStateException("SZObject.valueForKey: null store.");
		}
		final SZID id = id();
		if(id == null) {
			throw new IllegalStateException("SZObject.valueForKey: null id.");
		}
		return store.valueForKeyWithID(key , id);
	}
}
