/*
 * Keeps a Lucene full-text index in a directory on disk. New documents first go into an in-memory
 * RAM index, and flush() later merges that buffer into the disk index. Each indexed document is
 * built from a value map and carries an id field. Deletions are queued as ids in a shared set and
 * applied at flush time to both the disk and the RAM index. The disk writer, reader and searcher,
 * and the RAM writer and reader, are opened lazily and cached in fields; the invalidate methods
 * close and null them before any step that needs the index in another state, and they are reopened
 * on next use. Most operations lock the instance, the delete queue has its own lock, and search
 * and indexing retry up to three times, running garbage collection and a flush between tries.
 */
package alt.dev.szobject;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZFile;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZSystem;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.DateField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

/**
 * Instances come only from indexWithNameInDirectory. Equality and hash go by path, so two
 * instances for the same path compare equal even though each keeps its own cached handles.
 */
final class SZIndex {
    /**
     * Set once by the factory and always ends with a separator, e.g. "/data/Book.index/".
     */
    private String _path = null;
    /**
     * Built from _path on the first directory() call, which also creates the folder on disk when
     * it is missing.
     */
    private transient File _directory = null;
    /**
     * The disk writer, reader and searcher below are each cached singly and set back to null by
     * their invalidate method after closing.
     */
    private transient IndexWriter _writer = null;
    private transient IndexReader _reader = null;
    private transient Searcher _searcher = null;
    /**
     * The RAM directory and _ramWriter are created together by ramWriter() and dropped together by
     * invalidateRamWriter(), so a non-null writer always writes into this directory.
     */
    private transient Directory _ramDirectory = null;
    private transient IndexWriter _ramWriter = null;
    /**
     * Opened only by ramReader(), so _deleteIDs can remove matching documents that are still
     * buffered and not yet flushed.
     */
    private transient IndexReader _ramReader = null;
    /**
     * Ids waiting for deletion. The set has its own lock, so deleteIndexWithID never waits on the
     * instance lock; duplicates collapse to one entry.
     */
    private final transient Collection _ids = new HashSet();
    
    /**
     * Accepts names that end in Extension, which lets callers pick out index folders inside a
     * parent directory.
     */
    private static final FilenameFilter Filter;
    private static final String Extension = ".index";
    
    /**
     * Read once from configuration in the static block. DocumentCacheSize (default 50) and
     * MinimumMemorySize (default 20, compared with SZSystem.freeMemory() in that method's unit)
     * together decide when indexing forces a flush.
     */
    private final static int DocumentCacheSize;
    private final static int MinimumMemorySize;
    private final static boolean DisableLock;
    
    /**
     * Private so that every instance gets its path through indexWithNameInDirectory.
     */
    private SZIndex() {}
    
    /**
     * Logs the terms of each document number from 0 up to numDocs(). termsForDocumentWithReader
     * scans every term in the index for each document, so this is a diagnostic that is quadratic
     * in index size.
     */
    void _clean() throws IOException {
        IndexReader reader = reader();
        int count = reader.numDocs();
        for (int i = 0; i < count; i++) {
            Collection terms = termsForDocumentWithReader(i, reader);
            SZLog.debug(terms);
        }
    }
    
    /**
     * Applies the queued deletes to the disk index and to the RAM buffer, if any.
     */
    private void _deleteIDs() throws IOException {
        synchronized (this) {
            // With no index on disk there is nothing to delete, and the queue is kept for a later
            // call.
            if (shouldCreate()) {
                return;
            }
            Collection idsToBeDeleted = null;
            synchronized (_ids) {
                idsToBeDeleted = (Collection) ((HashSet) _ids).clone();
            }
            if (idsToBeDeleted.isEmpty()) {
                return;
            }
            else {
                // The searcher and writer are closed before the reader deletes, so the reader's
                // deletions do not compete with an open writer on the same directory.
                invalidateSearcher();
                invalidateWriter();
                
                IndexReader reader = reader();
                // Null when nothing is buffered, because ramReader() opens a reader only when a
                // RAM directory exists.
                IndexReader ramIndexReader = ramReader();
                for (SZID id : (Collection<SZID>) idsToBeDeleted) {
                    Term term = new Term(SZDescription.IDKey, SZIndex.stringForValue(id));
                    reader.delete(term);
                    if (ramIndexReader != null) {
                        ramIndexReader.delete(term);
                    }
                }
                synchronized (_ids) {
                    _ids.removeAll(idsToBeDeleted);
                }
                // Closing both readers commits their deletions, and the next reader(), searcher()
                // or ramReader() call reopens them and sees the change.
                invalidateReader();
                invalidateRamReader();
            }
        }
    }
    
    /**
     * Builds one Lucene document from the value map and adds it to the RAM buffer. It may flush
     * when the buffer is large and memory is low.
     */
    private void _indexValuesWithID(Map values, SZID id) throws IOException {
        if (values == null) {
            throw new IllegalArgumentException("SZIndex.indexValuesWithID: null values.");
        }
        else if (id == null) {
            throw new IllegalArgumentException("SZIndex.indexValuesWithID: null id.");
        }
        else {
            // The description of the id's entity decides which keys count as unique or timeline
            // keys and are indexed whole.
            SZDescription description = SZDescription.descriptionForClass(id.entity());
            Collection uniqueKeys = description.uniqueKeys();
            Collection timelineKeys = description.timelineKeys();
            // A Keyword field is stored, indexed and untokenized, so exact-term deletes and ids()
            // can both find the id.
            Field idField = Field.Keyword(SZDescription.IDKey, SZIndex.stringForValue(id));
            Document document = new Document();
            document.add(idField);
            for (Iterator iterator = values.keySet().iterator(); iterator.hasNext(); ) {
                Object object = iterator.next();
                Object value = values.get(object);
                String key = object.toString();
                // stringForValue throws on a null value, so a single null in the map fails the
                // whole call, and indexValuesWithID then retries it.
                String stringValue = stringForValue(value);
                Field field = null;
                // Persistent references, unique keys and timeline keys become indexed, unstored,
                // untokenized fields, so they match only as one whole term, e.g. a full DateField
                // string. All other values go through the analyzer as tokenized text.
                if ((value instanceof SZPersistent) || (uniqueKeys != null && uniqueKeys.contains(key)) || (timelineKeys != null && timelineKeys.contains(key))) {
                    field = new Field(key, stringValue, false, true, false);
                }
                else {
                    field = Field.UnStored(key, stringValue);
                }
                document.add(field);
            }
            synchronized (this) {
                // indexed again: the flush drops its older documents, a pending delete would drop this one too
                synchronized (_ids) {
                    _ids.remove(id);
                }
                IndexWriter ramWriter = ramWriter();
                ramWriter.addDocument(document);
                // Both conditions must hold. With the defaults, 51 buffered documents and free
                // memory below 20 trigger a flush, while 51 documents with plenty of memory keep
                // buffering.
                if (ramWriter.docCount() > DocumentCacheSize && SZSystem.freeMemory() < MinimumMemorySize) {
                    this.flush();
                }
            }
        }
    }
    
    /**
     * Searches only the disk index, so buffered documents stay invisible until a flush. It returns
     * null both when no index exists and when nothing matches, never an empty Hits.
     */
    private Hits _search(Query query) throws IOException {
        if (query == null) {
            throw new IllegalArgumentException("SZIndex.search: null query.");
        }
        else if (shouldCreate()) {
            return null;
        }
        else {
            Hits hits = null;
            
            Searcher searcher = searcher();
            hits = searcher.search(query);
            if (hits.length() > 0) {
                return hits;
            }
            else {
                return null;
            }
        }
    }
    
    /**
     * Loads every live document below numDocs() to prove it can be read, then logs the count; the
     * result of toString is discarded.
     */
    void check() throws IOException {
        synchronized (this) {
            if (shouldCreate()) {
                return;
            }
            IndexReader reader = reader();
            int count = reader.numDocs();
            SZLog.debug(this);
            for (int i =0; i < count; i++) {
                if (reader.isDeleted(i)) {
                    continue;
                }
                Document document = reader.document(i);
                document.toString();
            }
            SZLog.debug(String.valueOf(count));
        }
    }
    
    /**
     * Rebuilds the index by merging it into an empty sibling folder and then swapping that folder
     * into place.
     */
    void clean() throws IOException {
        synchronized (this) {
            if (shouldCreate()) {
                return;
            }
            Directory inputDirectory = FSDirectory.getDirectory(this.directory(), false);
            // File normalizes away the trailing separator of _path, so "/data/Book.index/" gives
            // the temp folder "/data/Book.index~".
            String temDirectoryString = this.directory().getPath() + '~';
            File tempDirectory = new File(temDirectoryString);
            tempDirectory.mkdirs();
            
            IndexWriter writer = null;
            StandardAnalyzer analyzer = new StandardAnalyzer();
            // Passing true creates a fresh, empty index in the temp folder.
            writer = new IndexWriter(temDirectoryString, analyzer, true);
            writer.setUseCompoundFile(true);
            SZLog.debug(this);
            // addIndexes copies the live documents from the old index into the new one, leaving
            // out deleted entries.
            writer.addIndexes(new Directory[] {
                inputDirectory
            });
            writer.close();
            inputDirectory.close();
            // delete() closes the cached handles and removes the old files before the rename moves
            // the rebuilt folder into place.
            this.delete();
            tempDirectory.renameTo(this.directory());
        }
    }
    
    /**
     * Builds a new document with one field per term, taking the term's text and copying the
     * stored, indexed and tokenized flags and the boost from the field of the same name in the
     * given document. Every term's field must be present in that document.
     */
    private Document cloneDocumentWithTerms(Document document, Collection terms) {
        String nameString = null;
        String valueString = null;
        Field field = null;
        Field field0 = null;
        
        if (document == null) {
            throw new IllegalArgumentException("SZIndex.cloneDocumentWithTerms: null document.");
        }
        else if (terms == null) {
            throw new IllegalArgumentException("SZIndex.cloneDocumentWithTerms: null terms.");
        }
        else {
            Document document0 = new Document();
            document0.setBoost(document.getBoost());
            SZLog.debug(new StringBuffer().append("aDocument: ").append(document).toString());
            for (Iterator iterator = terms.iterator(); iterator.hasNext(); ) {
                Term term = (Term) iterator.next();
                nameString = term.field();
                valueString = term.text();
                field = document.getField(nameString);
                boolean isStored = field.isStored();
                boolean isIndexed = field.isIndexed();
                boolean isTokenized = field.isTokenized();
                field0 = new Field(nameString, valueString, isStored, isIndexed, isTokenized);
                field0.setBoost(field.getBoost());
                document0.add(field0);
            }
            return document0;
        }
    }
    
    /**
     * Flushes, then releases the disk handles. A failed flush is only logged, so the handles are
     * still closed. The RAM writer is left alone here.
     */
    void close() {
        synchronized (this) {
            try {
                this.flush();
            }
            catch (Exception warning) {
                SZLog.warning(warning);
            }
            invalidateSearcher();
            invalidateReader();
            invalidateWriter();
        }
    }
    
    /**
     * Closes every handle and drops the RAM buffer without flushing it, so buffered documents are
     * discarded. It then removes the files the iterator yields, and finally the folder, which
     * File.delete removes only if it is empty.
     */
    void delete() throws IOException {
        synchronized (this) {
            SZLog.debug(this);
            this.invalidateSearcher();
            this.invalidateReader();
            this.invalidateWriter();
            this.invalidateRamWriter();
            File directory = directory();
            Iterator iterator = new SZFile.Iterator(directory, null, false);
            while (iterator.hasNext()) {
                File file = (File) iterator.next();
                file.delete();
            }
            directory.delete();
        }
    }
    
    /**
     * Only queues the id. The delete happens at the next flush, and indexing the same id again
     * before then takes it off the queue.
     */
    void deleteIndexWithID(SZID id) throws IOException {
        if (id == null) {
            throw new IllegalArgumentException("SZIndex.deleteIndexWithID: null id.");
        }
        synchronized (_ids) {
            _ids.add(id);
        }
    }
    
    /**
     * Has the side effect of creating the folder, so callers that only look at the index still
     * leave a directory behind.
     */
    private File directory() {
        synchronized (this) {
            if (_directory == null) {
                String path = this.path();
                if (path == null) {
                    throw new IllegalStateException("SZIndex.directory: null path.");
                }
                this._directory = new File(path);
                if (!this._directory.exists()) {
                    this._directory.mkdirs();
                }
            }
            return this._directory;
        }
    }
    
    /**
     * Compares paths. path() is non-null for any instance built by the factory.
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        else if (object instanceof SZIndex) {
            return this.path().equals(((SZIndex) object).path());
        }
        else {
            return false;
        }
    }
    
    /**
     * Because directory() creates the folder when it is missing, this returns false only if that
     * creation failed.
     */
    private boolean exists() {
        synchronized (this) {
            File directory = directory();
            if (directory == null) {
                return false;
            }
            else {
                return directory.exists();
            }
        }
    }
    
    static FilenameFilter filter() {
        return Filter;
    }
    
    /**
     * Closing on collection flushes the remaining buffered documents and queued deletes.
     */
    protected void finalize() throws Throwable {
        SZLog.debug(this);
        this.close();
        super.finalize();
    }
    
    /**
     * Moves the RAM buffer into the disk index, then applies the queued deletes.
     */
    private void flush() throws IOException {
        synchronized (this) {
            IndexWriter ramWriter = _ramWriter;
            Directory directory = _ramDirectory;
            
            // An empty or absent buffer skips the merge and goes straight to the deletes at the
            // end.
            if (ramWriter != null && ramWriter.docCount() > 0) {
                SZLog.debug(this);
                SZLog.debug(new StringBuffer().append("freeMemory: ").append(SZSystem.freeMemory()).toString());
                SZLog.debug(new StringBuffer().append("docCount: ").append(ramWriter.docCount()).toString());
                // The RAM writer must be closed before a reader can open its directory. The disk
                // writer is closed so the disk reader can delete without a competing writer.
                ramWriter.optimize();
                ramWriter.close();
                invalidateWriter();
                // the disk index drops the documents of the ids that the RAM index holds, which keeps the last one of each
                IndexReader ramIndexReader = IndexReader.open(directory);
                // When no disk index exists yet, there are no older copies to remove.
                IndexReader reader = shouldCreate() ? null : reader();
                Collection ids = new HashSet();
                // The walk runs from the highest document number down, so the first time an id is
                // seen it is its newest copy. For example, if id X sits at documents 2 and 7,
                // document 7 is kept and document 2 is deleted.
                for (int i = ramIndexReader.maxDoc() - 1; i >= 0; i--) {
                    String id = ramIndexReader.document(i).get(SZDescription.IDKey);
                    if (ids.add(id) == false) {
                        ramIndexReader.delete(i);
                    } else if (reader != null) {
                        // Removes every older copy of this id already on disk.
                        reader.delete(new Term(SZDescription.IDKey, id));
                    }
                }
                // Closing the readers commits their deletions before writer() opens a fresh disk
                // writer.
                ramIndexReader.close();
                invalidateReader();
                IndexWriter writer = this.writer();
                // Copies the surviving RAM documents into the disk index.
                writer.addIndexes(new Directory[] { directory });
                
                // Drops the buffer; the next ramWriter() call starts a new empty RAM directory.
                invalidateRamWriter();
                // Closing the writer commits the merged segments, and clearing the searcher makes
                // the next search reopen it and see them.
                invalidateWriter();
                
                this.invalidateSearcher();
            }
            // Runs after the merge, so queued deletes also reach documents that were just moved
            // from RAM to disk.
            _deleteIDs();
        }
    }
    
    /**
     * Uses the path, consistent with equals.
     */
    public int hashCode() {
        return this.path().hashCode();
    }
    
    /**
     * Flushes first, so buffered documents and queued deletes are reflected. Returns the id
     * strings (uuid text, not SZID objects); any failure is logged and yields null, as do a
     * missing index and an empty result.
     */
    Collection ids() {
        synchronized (this) {
            try {
                if (shouldCreate()) {
                    return null;
                }
                this.flush();
                IndexReader reader = reader();
                Collection outIDs = new HashSet();
                
                // deleted documents keep their slots, so walk every slot up to maxDoc
                int max = reader.maxDoc();
                for (int i = 0; i < max; i++) {
                    if (reader.isDeleted(i)) {
                        continue;
                    }
                    else {
                        Document document = reader.document(i);
                        Object object = document.get(SZDescription.IDKey);
                        outIDs.add(object);
                    }
                }
                // An empty result becomes null, matching the null returned for a missing index.
                if (outIDs.isEmpty()) {
                    outIDs = null;
                }
                return outIDs;
            }
            catch (Exception warning) {
                SZLog.warning(warning);
                return null;
            }

        }
    }
    
    /**
     * Makes up to three attempts. After each failure it collects garbage and flushes to free the
     * RAM buffer. An IOException from that flush escapes at once, and an argument error is retried
     * like any other before the final IOException is thrown.
     */
    void indexValuesWithID(Map values, SZID object) throws IOException {
        for(int i = 0; i < 3; i++) {
            try {
                this._indexValuesWithID(values, object);
                return;
            } catch (Exception releavantException) {
                SZSystem.gc();
                this.flush();
                SZLog.warning(releavantException);
            }
        }
        
        SZLog.error("Failed");
        throw new IOException("SZIndex.indexValuesWithID: failed to index " + object + ".");
    }
    
    /**
     * Only builds the path and does no disk access. For example, name "Book" in "/data" gives
     * "/data/Book.index/".
     */
    static SZIndex indexWithNameInDirectory(String s, File file) {
        SZIndex index = null;
        String string = null;
        
        if (s == null) {
            throw new IllegalArgumentException("SZIndex.indexWithNameInDirectory: null name.");
        }
        else if (file == null) {
            throw new IllegalArgumentException("SZIndex.indexWithNameInDirectory: null directory.");
        }
        else {
            string = new StringBuffer().append(file.getPath()).append(File.separator).append(s).append(Extension).append(File.separator).toString();
            index = new SZIndex();
            index.setPath(string);
            return index;
        }
    }
    
    /**
     * Closes and clears the RAM reader. A close error is logged, not thrown, so the field is
     * always cleared.
     */
    private void invalidateRamReader() {
        IndexReader reader = null;
        
        synchronized (this) {
            reader = this._ramReader;
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception warning) {
                    SZLog.warning(warning);
                }
                this._ramReader = null;
            }
        }
    }
    
    /**
     * Only drops references. Callers that need the buffer written close the writer first, as flush
     * does.
     */
    private void invalidateRamWriter() {
        synchronized (this) {
            this._ramDirectory = null;
            this._ramWriter = null;
        }
    }
    
    /**
     * Like the other invalidate methods, it never throws, so a close failure cannot stop the
     * release of the remaining handles.
     */
    private void invalidateReader() {
        synchronized (this) {
            if (this._reader != null) {
                try {
                    this._reader.close();
                }
                catch (Exception warning) {
                    SZLog.warning(warning);
                }
                this._reader = null;
            }
        }
    }
    
    /**
     * The searcher holds its own reader, so closing it is needed before it can see deletes or
     * merges made through other handles.
     */
    private void invalidateSearcher() {
        synchronized (this) {
            if (this._searcher != null) {
                try {
                    this._searcher.close();
                }
                catch (Exception warning) {
                    SZLog.warning(warning);
                }
                this._searcher = null;
            }
        }
    }
    
    /**
     * Closing the writer commits its added segments.
     */
    private void invalidateWriter() {
        synchronized (this) {
            if (this._writer != null) {
                try {
                    this._writer.close();
                }
                catch (Exception warning) {
                    SZLog.warning(warning);
                }
                this._writer = null;
            }
        }
    }
    
    /**
     * Uses the folder's modification time, which changes when files are added or removed in it.
     */
    private SZDate lastModifiedDate() {
        synchronized (this) {
            File directory = null;
            
            if (!this.exists()) {
                return null;
            }
            else {
                directory = directory();
                return SZDate.dateWithDate(new Date(directory.lastModified()));
            }
        }
    }
    
    /**
     * Only flushes, which optimizes the RAM buffer before merging it and applies the queued
     * deletes.
     */
    void optimize() throws IOException {
        synchronized (this) {
            SZLog.debug(this);
            this.flush();
        }
    }
    
    private String path() {
        return this._path;
    }
    
    /**
     * Returns null when no RAM directory exists, and never opens one itself.
     */
    private IndexReader ramReader() throws IOException {
        synchronized (this) {
            if (_ramReader == null && _ramDirectory != null) {
                IndexReader reader = null;
                
                reader = IndexReader.open(_ramDirectory);
                _ramReader = reader;
            }
            return _ramReader;
        }
    }
    
    /**
     * Each time the cache is empty, this makes a new RAMDirectory and a writer that creates an
     * empty index in it.
     */
    private IndexWriter ramWriter() throws IOException {
        synchronized (this) {
            IndexWriter writer = null;
            
            if (this._ramWriter == null) {
                StandardAnalyzer analyzer = null;
                analyzer = new StandardAnalyzer();
                this._ramDirectory = new RAMDirectory();
                writer = new IndexWriter(this._ramDirectory, analyzer, true);
                this._ramWriter = writer;
            }
            return this._ramWriter;
        }
    }
    /**
     * Tries to open the disk reader three times, collecting garbage after each IOException, and
     * rethrows the last one if every try failed.
     */
    private IndexReader reader() throws IOException {
        synchronized (this) {
            if (this._reader == null) {
                Exception warning = null;
                
                for (int i = 0; i < 3; i++) {
                    try {
                        IndexReader reader = null;
                        
                        reader = IndexReader.open(this.directory().getPath());
                        this._reader = reader;
                        break;
                    }
                    catch (IOException releavantException) {
                        warning = releavantException;
                        SZSystem.gc();
                    }
                }
                // The reader is still null only when all three opens failed, and warning then
                // holds the last error.
                if (this._reader == null && warning != null) {
                    throw (IOException) warning;
                }
            }
            return this._reader;
        }
    }
    
    /**
     * Makes up to three attempts. It swallows non-IO failures, including the null-query argument
     * error, and returns null after logging. An IOException from the flush between tries escapes.
     */
    Hits search(Query query) throws IOException {
        for (int i = 0; i < 3; i++) {
            try {
                return this._search(query);
            } catch (Exception releavantException) {
                SZSystem.gc();
                this.flush();
                SZLog.warning(releavantException);
            }
        }
        SZLog.error("Failed");
        return null;
    }
    
    /**
     * The searcher opens the path on its own and does not share _reader, so it shows changes only
     * after it has been invalidated and reopened.
     */
    private Searcher searcher() throws IOException {
        synchronized (this) {
            if (this._searcher == null) {
                Exception warning = null;
                
                for (int i = 0; i < 3; i++) {
                    try {
                        Searcher searcher = null;
                        
                        searcher = new IndexSearcher(this.directory().getPath());
                        this._searcher = searcher;
                        break;
                    } catch (IOException releavantException) {
                        warning = releavantException;
                        SZSystem.gc();
                    }
                }
                if (this._searcher == null && warning != null) {
                    throw (IOException) warning;
                }
            }
            return this._searcher;
        }
    }
    
    /**
     * Rejects null so that path(), equals and hashCode can rely on a value.
     */
    private void setPath(String path) {
        if (path == null) {
            throw new IllegalArgumentException("SZIndex.setPath: null value.");
        }
        else {
            this._path = path;
        }
    }
    
    /**
     * True when the path holds no Lucene index yet, for example a new folder or one emptied by
     * delete().
     */
    private boolean shouldCreate() throws IOException {
        synchronized (this) {
            String path = this.path();
            boolean exists = IndexReader.indexExists(path);
            return !exists;
        }
    }
    
    /**
     * Counts live documents on disk only; buffered RAM documents are not included, and errors give
     * 0.
     */
    int size() {
        synchronized (this) {
            try {
                if (this.shouldCreate()) {
                    return 0;
                } else {
                    IndexReader reader = reader();
                    return reader.numDocs();
                }
            } catch (Exception warning) {
                SZLog.warning(warning);
                return 0;
            }
        }
    }
    
    /**
     * Cuts at the last ".index". An index of 0 is excluded, so "Book.index" gives "Book" while
     * ".index" is returned unchanged.
     */
    static String stringByDeletingPathExtension(String value) {
        if (value == null) {
            throw new IllegalArgumentException("SZIndex.stringByDeletingPathExtension: null path.");
        }
        else {
            String string = value;
            int index = string.lastIndexOf(Extension);
            if (index > 0) {
                string = string.substring(0, index);
            }
            return string;
        }
    }
    
    /**
     * Maps a value to the exact term text used for indexing and deletes. A persistent object
     * becomes its id, an id becomes its uuid string, an SZDate becomes a DateField string (which
     * sorts in time order), and anything else becomes its toString.
     */
    static String stringForValue(Object value) {
        Object object = null;
        String string = null;
        
        if (value == null) {
            throw new IllegalArgumentException("SZIndex.stringForValue: null value.");
        }
        else {
            object = value;
            if (object instanceof SZDate) {
                object = ((SZDate) object).internalDate();
            } else if (object instanceof SZPersistent) {
                object = ((SZPersistent) object).id();
            }
            if (object instanceof Date) {
                string = DateField.dateToString((Date) object);
            } else if (object instanceof SZID) {
                string = ((SZID) object).uuidString();
            } else {
                string = object.toString();
            }
            return string;
        }
    }
    
    /**
     * Scans every term in the index and positions each term's postings at document i. Returns the
     * terms found there, or null when there are none.
     */
    private Collection termsForDocumentWithReader(int i, IndexReader reader) throws IOException {
        Term term = null;
        TermDocs termDocs = null;
        Collection results = new ArrayList();
        
        if (reader == null) {
            throw new IllegalArgumentException("SZIndex.termsForDocumentWithReader: null reader.");
        }
        else {
            TermEnum termEnum = reader.terms();
            while (termEnum.next()) {
                term = termEnum.term();
                termDocs = reader.termDocs(term);
                // skipTo lands on the first document number at or above i, so only an exact match
                // is collected. A term lists each document once, so it is added at most once
                // before the loop moves past i.
                if (termDocs.skipTo(i)) {
                    int doc = termDocs.doc();
                    while (doc == i) {
                        results.add(term);
                        if (termDocs.next() == false) {
                            break;
                        }
                        doc = termDocs.doc();
                    }
                }
            }
            if (results.isEmpty()) {
                results = null;
            }
            return results;
        }
    }
    
    /**
     * Calls directory(), so printing an instance creates its folder when it is missing.
     */
    public String toString() {
        StringBuffer string = new StringBuffer();
        string.append('<');
        string.append(this.getClass().getName());
        string.append(": ");
        string.append(this.directory().getName());
        string.append('>');
        return string.toString();
    }
    
    /**
     * Like reader() and searcher(), this makes three attempts and rethrows the last IOException.
     */
    private IndexWriter writer() throws IOException {
        synchronized (this) {
            if (this._writer == null) {
                Exception warning = null;
                
                for (int i = 0; i < 3; i++) {
                    try {
                        IndexWriter writer = null;
                        
                        // Checked on every attempt, so the writer creates a new index only while
                        // none exists and appends otherwise.
                        boolean shouldCreate = this.shouldCreate();
                        StandardAnalyzer analyzer = null;
                        
                        analyzer = new StandardAnalyzer();
                        writer = new IndexWriter(this.directory().getPath(), analyzer, shouldCreate);
                        
                        writer.setUseCompoundFile(true);
                        
                        this._writer = writer;
                        break;
                    }
                    catch (IOException releavantException) {
                        warning = releavantException;
                        SZSystem.gc();
                    }
                }
                if (this._writer == null && warning != null) {
                    throw (IOException) warning;
                }
            }
            return this._writer;
        }
    }
    
    static {
        // Recognizes index folders by the same suffix that indexWithNameInDirectory appends.
        Filter = new SZFile.SuffixFilter(Extension);
        
        DocumentCacheSize = SZConfiguration.get(SZIndex.class).get("document.cache.size", 50);
        SZLog.info(new StringBuffer().append("document.cache.size: ").append(DocumentCacheSize).toString());
        MinimumMemorySize = SZConfiguration.get(SZIndex.class).get("minimum.memory.size", 20);
        SZLog.info(new StringBuffer().append("minimum.memory.size: ").append(MinimumMemorySize).toString());
        DisableLock = SZConfiguration.get(SZIndex.class).get("disable.lock", true);
        // Lucene's FSDirectory consults this system property to decide whether to skip lock files;
        // the configured default here is true.
        System.setProperty("disableLuceneLocks", Boolean.valueOf(DisableLock).toString());
    }
}
