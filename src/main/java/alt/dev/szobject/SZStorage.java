/*
 * Maps each store to a directory under the system directory's Storages folder, named by
 * hex-encoding the store name's bytes, and each entity class to one SZDB file in it named after
 * the class. The record calls read, write and remove pick one db by the id's entity and address
 * the record by the id's uuid. The maintenance calls check, clean, delete and optimize list the db
 * files in the directory through SZDB.Filter and act on each one.
 */
package alt.dev.szobject;

import alt.dev.szdb.SZDB;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZSystem;

import java.io.File;
import java.io.IOException;

/**
 * The record back end of each store: Library/SZ/Storages/<hex store name>/,
 * one SZDB per class, keyed by the uuid of the id.
 */
final class SZStorage {

    private SZStorage() {
        super();
    }

    private static File directory(SZStore store) {
        // Hex encoding turns any store name into a single plain directory name; getBytes uses the
        // platform default charset.
        return new File(new File(SZSystem.systemDirectory(), "Storages"), SZHexCoder.encode(store.name().getBytes()));
    }

    private static SZDB db(SZStore store, Class entity, boolean create) {
        File directory = directory(store);
        // Only write passes create as true; read and remove get null when the class has no .szdb
        // file yet, so they don't open a db for an entity never written.
        if (create || new File(directory, entity.getName() + ".szdb").exists()) {
            return SZDB.dbWithNameInDirectory(entity.getName(), directory);
        }
        return null;
    }

    private static SZDB[] dbs(SZStore store) {
        File directory = directory(store);
        String[] names = directory.list(SZDB.Filter);
        // File.list returns null when the directory is missing or unreadable, so a store never
        // written gives an empty array and the maintenance calls do nothing.
        SZDB[] dbs = new SZDB[(names != null) ? names.length : 0];
        for (int i = 0; i < dbs.length; i++) {
            dbs[i] = SZDB.dbWithNameInDirectory(names[i], directory);
        }
        return dbs;
    }

    static byte[] read(SZStore store, SZID id) throws IOException {
        SZDB db = db(store, id.entity(), false);
        // With no db file for the entity, the result is null.
        return (db != null) ? db.read(id.uuid()) : null;
    }

    static void write(SZStore store, SZID id, byte[] bytes) throws IOException {
        db(store, id.entity(), true).write(id.uuid(), bytes);
    }

    static void remove(SZStore store, SZID id) throws IOException {
        SZDB db = db(store, id.entity(), false);
        if (db != null) {
            db.delete(id.uuid());
        }
    }

    static void check(SZStore store) {
        SZDB[] dbs = dbs(store);
        for (int i = 0; i < dbs.length; i++) {
            dbs[i].check();
        }
    }

    static void clean(SZStore store) {
        SZDB[] dbs = dbs(store);
        for (int i = 0; i < dbs.length; i++) {
            dbs[i].clean();
        }
    }

    static void delete(SZStore store) {
        SZDB[] dbs = dbs(store);
        for (int i = 0; i < dbs.length; i++) {
            dbs[i].delete();
        }
        // The directory is removed after its dbs; File.delete only removes an empty directory and
        // reports failure by returning false, not by throwing.
        directory(store).delete();
    }

    static void optimize(SZStore store) {
        SZDB[] dbs = dbs(store);
        for (int i = 0; i < dbs.length; i++) {
            dbs[i].optimize();
        }
    }
}
