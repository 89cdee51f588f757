/*
 * Stores byte-array values under byte-array keys in a jdbm B-tree kept in a record file named Data
 * inside a directory whose name ends in .szdb. Instances come only from dbWithNameInDirectory,
 * which hands out one shared instance per directory from a size-limited cache; when the cache
 * releases an instance, its delegate closes it. The record manager and B-tree open lazily on first
 * use, and close() drops both so the next call reopens them. Reads, writes, deletes and the
 * maintenance passes lock the instance, while cache changes lock the class.
 */
package alt.dev.szdb;

import alt.dev.szfoundation.SZCache;
import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZFile;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZSystem;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Map;

import jdbm.btree.BTree;
import jdbm.helper.ByteArrayComparator;
import jdbm.helper.MRU;
import jdbm.helper.ObjectCache;
import jdbm.helper.Tuple;
import jdbm.helper.TupleBrowser;
import jdbm.recman.RecordManager;

public final class SZDB {
    private static final String	DataName			= "Data";
    private static final String	Extension			= ".szdb";
    
    /**
     * Number of open databases the shared cache holds, read from the "cache.size" configuration
     * entry, with 20 when it is not set.
     */
    private static final int	CacheSize			= SZConfiguration.get( SZDB.class ).get( "cache.size", 20 );
    public static final FilenameFilter Filter			= new SZFile.SuffixFilter( Extension );
    
    /**
     * Maps each database directory (a File) to its one SZDB instance.
     */
    private final static Map	_cache		= new SZCache( CacheSize, Delegate.delegate() );
    
    
    /*
     * Instance Attributes
     */
    private File		_directory	= null;
    /**
     * Set by database() and index() on first use; both are null before that and again after
     * close().
     */
    private transient RecordManager _database			= null;
    private transient BTree		_index		= null;
    
    
    /**
     * Cache callback that closes a database when the cache releases it, so its record file is
     * committed and closed.
     */
    private static final class Delegate implements SZCache.Delegate {
	private static final Delegate _delegate	= new Delegate();
	
	
	/* Implement: SZCache.Delegate */
	public void cacheDidReleaseObjectWithKey(SZCache cache, Object db, Object key) {
	    ((SZDB)db).close();
	}
	
	
	private Delegate() {
	    super();
	}
	
	
	private static Delegate delegate() {
	    return _delegate;
	}
    }
    
    
    private SZDB(File directory) {
	super();
	
	setDirectory( directory );
    }
    
    /**
     * Reads every key and value in key order to confirm the B-tree can be walked, then logs the
     * entry count; any failure is logged, not thrown.
     */
    public void check() {
	synchronized ( this ) {
	    try {
		long counter	= 0;
		BTree index	= index();
		TupleBrowser browser	= index.browse();
		Tuple tuple	= new Tuple();
		
		/* Walk every entry to make sure it can be read */
		while ( browser.getNext( tuple ) ) {
		    tuple.getKey();
		    tuple.getValue();
		    
		    counter	+= 1;
		}
		
		SZLog.debug( "count: " + counter );
	    }
	    catch (Exception ex) {
		SZLog.error( ex );
	    }
	}
    }
    
    /**
     * Rebuilds the store by copying every entry into a sibling database named "~" plus this
     * directory's name, deleting this directory and renaming the copy into its place. Directory
     * names already end in .szdb, so no suffix is added and the copy resolves to tmpDirectory; for
     * example "users.szdb" is copied into "~users.szdb".
     */
    public void clean() {
	synchronized ( this ) {
	    try {
		/* Get directory */
		String path	= "~" + directory().getName();
		File tmpDirectory	= new File( directory().getParentFile(), path );
		
		/* Get db */
		SZDB db		= dbWithNameInDirectory( path, directory().getParentFile() );
		BTree index		= db.index();
		RecordManager database	= db.database();
		
		/* Copy to directory */
		long counter	= 0;
		BTree currIndex	= index();
		TupleBrowser browser	= currIndex.browse();
		Tuple tuple	= new Tuple();
		int commitCounter	= 0;
		
		while ( browser.getNext( tuple ) ) {
		    try {
			index.insert( tuple.getKey(), tuple.getValue(), true );
			commitCounter	+= 1;
			
			// The counter must exceed 1000, so a commit follows every 1001 inserts; the last
			// partial batch is committed when the copy is closed below.
			if ( commitCounter > 1000 ) {
			    database.commit();
			    commitCounter	= 0;
			}
			
			counter	+= 1;
		    }
		    catch (Exception ex) {
			/* A missing entry would be lost with the original: stop before it is deleted */
			SZLog.warning( ex );
			throw ex;
		    }
		}
		
		/* Reset */
		db.close();
		
		// delete() closes this instance and drops it from the cache, so after the rename the next
		// access reopens from the renamed files.
		delete();
		if ( !tmpDirectory.renameTo( directory() ) ) {
		    // By this point the original files are gone; the exception is caught below and only
		    // logged.
		    throw new IOException( "SZDB.clean: the entries stay in '" + tmpDirectory + "'." );
		}
		
		/* This instance goes on with the new files; the copy's instance goes */
		synchronized ( SZDB.class ) {
		    // Drops the copy's cache entry, keyed by the temporary path, and puts back this
		    // instance, which delete() had removed.
		    _cache.remove( tmpDirectory );
		    _cache.put( directory(), this );
		}
		
		SZLog.debug( "count: " + counter );
	    }
	    catch (Exception ex) {
		SZLog.error( ex );
	    }
	}
    }
    
    /**
     * A failed commit or close is followed by SZSystem.gc() and does not stop the other step; both
     * fields are cleared so later calls reopen the files.
     */
    public void close() {
	synchronized ( this ) {
	    if ( _database != null ) {
		try {
		    _database.commit();
		}
		catch (Exception ex) {
		    SZSystem.gc();
		}
		try {
		    _database.close();
		}
		catch (Exception ex) {
		    SZSystem.gc();
		}
		_database = null;
	    }
	    _index	= null;
	}
    }
    
    private RecordManager database() throws IOException {
	synchronized ( this ) {
	    if ( _database == null ) {
		File directory	= directory();
		File file	= new File( directory, DataName );
		_database	= new RecordManager( file.getPath() );
		// The record manager runs with transactions disabled.
		_database.disableTransactions();
	    }
	}
	
	return _database;
    }
    
    /**
     * Appends ".szdb" when missing, so "users" and "users.szdb" share one instance; the class lock
     * keeps two threads from creating two instances for one path.
     */
    public static SZDB dbWithNameInDirectory(String name, File directory) {
	if ( name == null )	throw new IllegalArgumentException( "SZDB.dbWithNameInDirectory: null name." );
	if ( directory == null )	throw new IllegalArgumentException( "SZDB.dbWithNameInDirectory: null directory." );
	
	String pathName	= name;
	SZDB ret	= null;
	
	if ( !pathName.endsWith( Extension ) ) {
	    pathName	+= Extension;
	}
	
	File file	= new File( directory, pathName );
	
	synchronized ( SZDB.class ) {
	    ret	= (SZDB)_cache.get( file );
	    if ( ret == null ) {
		ret	= new SZDB( file );
		_cache.put( file, ret );
	    }
	}
	
	return ret;
    }
    
    /**
     * Takes the file list, closes the database, removes the directory's direct files and then the
     * directory, and drops it from the cache.
     */
    public void delete() {
	synchronized ( this ) {
	    File directory	= directory();
	    File[] files	= directory.listFiles();
	    
	    close();
	    
	    if ( files != null ) {
		for (File file : files) {
		    file.delete();
		}
	    }
	    
	    directory.delete();
	    
	    _cache.remove( directory );
	}
    }
    
    public void delete(byte[] key) throws IOException {
	if ( key == null )	throw new IllegalArgumentException( "SZDB.delete: null key." );
	
	// Removes only when the key has a value, so deleting an absent key does nothing; the read and
	// the removal take the lock separately.
	if ( read( key ) != null ) {
	    synchronized ( this ) {
		BTree index = index();
		index.remove(key);
		database().commit();
	    }
	}
    }
    
    private File directory() {
	return _directory;
    }
    
    protected void finalize() throws Throwable {
	/* Close */
	close();
	
	/* Continue */
	super.finalize();
    }
    
    /**
     * Loads the B-tree whose record id is stored under this class's name, or, when that id is 0,
     * creates one ordered by ByteArrayComparator and stores its id; both use an object cache of
     * the 1000 most recently used records.
     */
    private BTree index() throws IOException {
	synchronized ( this ) {
	    if ( _index == null ) {
		String name		= getClass().getName();
		RecordManager database	= database();
		ObjectCache cache	= new ObjectCache( database, new MRU( 1000 ) );
		long recid		= database.getNamedObject( name );
		
		if ( recid != 0 ) {
		    _index	= BTree.load( database, cache, recid );
		}
		else {
		    _index	= new BTree( database, cache, new ByteArrayComparator() );
		    database.setNamedObject( name, _index.getRecid() );
		}
	    }
	}
	
	return _index;
    }
    
    public void optimize() {
    }
    
    public byte[] read(byte[] key) throws IOException {
	if ( key == null )	throw new IllegalArgumentException( "SZDB.read: null key." );
	
	synchronized ( this ) {
	    return (byte[])index().find( key );
	}
    }
    
    private void setDirectory(File directory) {
	if ( directory == null )	throw new IllegalArgumentException( "SZDB.setDirectory: null value." );
	
	_directory	= directory;
	// The directory and any missing parents are created here so the record file can later be
	// opened inside it.
	if ( !_directory.exists() ) {
	    _directory.mkdirs();
	}
    }
    
    public String toString() {
	return "<" + getClass().getName() + ": " + directory().getName() + ">";
    }
    
    public void write(byte[] key, byte[] bytes) throws IOException {
	if ( key == null )	throw new IllegalArgumentException( "SZDB.write: null key." );
	if ( bytes == null )	throw new IllegalArgumentException( "SZDB.write: null value." );
	
	synchronized ( this ) {
	    // Replaces any existing value for the key, and each write is committed at once.
	    index().insert( key, bytes, true );
	    database().commit();
	}
    }
    
}
