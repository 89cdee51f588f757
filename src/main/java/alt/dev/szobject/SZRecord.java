/*
 * Loads a record by id, giving it an empty value map marked new when storage has nothing. It
 * tracks changes made through takeValueForKey and writes the whole map back on saveChanges.
 * Persistent values are written as id holders and turned back into store objects while decoding,
 * and the store's instance is reused when it already has one.
 */
package alt.dev.szobject;

import alt.dev.szfoundation.SZObjectInputStream;
import alt.dev.szfoundation.SZObjectOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * One object's stored attributes, loaded from and saved to the store's SZStorage.
 * Persistent values are written as their ids and read back as objects of the store.
 */
final class SZRecord {

    private SZID _id = null;
    private SZStore _store = null;
    /**
     * Never null after recordWithIDInStore returns; a missing key and a removed key read the same,
     * as null.
     */
    private Map _values = null;
    private boolean _isNew = false;
    /**
     * Set by any value change and cleared only by a successful saveChanges.
     */
    private boolean _didChange = false;
    /**
     * Set when a changed key is among the entity description's keys.
     */
    private boolean _needsIndexing = false;

    private SZRecord(SZID id, SZStore store) {
        super();
        _id = id;
        _store = store;
    }

    static SZRecord recordWithIDInStore(SZID id, SZStore store) {
        if ((id != null) && (store != null)) {
            SZRecord record = new SZRecord(id, store);
            try {
                // Bytes that fail to read or decode throw a RuntimeException; no bytes give an
                // empty record.
                byte[] bytes = SZStorage.read(store, id);
                if (bytes != null) {
                    record._values = (Map)record.decode(bytes);
                }
            } catch (Exception exception) {
                throw new RuntimeException("SZRecord.recordWithIDInStore: " + exception);
            }
            if (record._values == null) {
                record._values = new HashMap();
                record._isNew = true;
            }
            return record;
        } else {
            throw new IllegalArgumentException("SZRecord.recordWithIDInStore: null value.");
        }
    }

    Object valueForKey(String key) {
        return _values.get(key);
    }

    void takeValueForKey(Object value, String key) {
        Object stored = _values.get(key);
        // a collection or map changed in place is the stored instance itself
        boolean changed = (value == stored) ? ((value instanceof Collection) || (value instanceof Map)) : ((value == null) || (value.equals(stored) == false));
        if (changed) {
            if (value == null) {
                _values.remove(key);
            } else {
                _values.put(key, value);
            }
            _didChange = true;
            Collection keys = SZDescription.descriptionForClass(_id.entity()).allKeys();
            if ((keys != null) && keys.contains(key)) {
                _needsIndexing = true;
            }
        }
    }

    boolean didChange() {
        return _didChange;
    }

    boolean needsIndexing() {
        // A new record needs indexing until its first successful save, even when no keyed value
        // was set.
        return _isNew || _needsIndexing;
    }

    void saveChanges() {
        try {
            SZStorage.write(_store, _id, encode(_values));
            // The flags are cleared only after the write succeeds; an IOException leaves them set
            // and throws.
            _didChange = false;
            _needsIndexing = false;
            _isNew = false;
        } catch (IOException exception) {
            throw new RuntimeException("SZRecord.saveChanges: " + exception);
        }
    }

    void delete() {
        try {
            SZStorage.remove(_store, _id);
        } catch (IOException exception) {
            throw new RuntimeException("SZRecord.delete: " + exception);
        }
    }

    private byte[] encode(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SZObjectOutputStream out = new SZObjectOutputStream(bytes) {
            protected Object replaceObject(Object object) {
                // Every persistent object in the map, however deeply nested, is written as an id
                // holder, so a record holds references to other objects and not copies of them.
                return (object instanceof SZPersistent) ? new SZID.Holder(((SZPersistent)object).id()) : object;
            }
        };
        out.writeObject(value);
        out.close();
        return bytes.toByteArray();
    }

    private Object decode(byte[] bytes) throws Exception {
        SZObjectInputStream in = new SZObjectInputStream(new ByteArrayInputStream(bytes)) {
            protected Object resolveObject(Object object) {
                if (object instanceof SZID.Holder) {
                    SZID id = ((SZID.Holder)object).id();
                    SZPersistent persistent = _store.objectWithID(id);
                    // A holder resolves to the store's current instance for that id, or to a new
                    // instance created in the store with that id.
                    return (persistent != null) ? persistent : SZDescription.descriptionForClass(id.entity()).createInstanceInStore(_store, id);
                }
                return object;
            }
        };
        return in.readObject();
    }
}
