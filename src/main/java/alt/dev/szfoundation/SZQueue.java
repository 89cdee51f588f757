package alt.dev.szfoundation;

import java.io.Externalizable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A named queue storing each enqueued object as a file.
 */
public final class SZQueue implements Iterator, FilenameFilter, Comparable, Externalizable {
	/**
	 * Interface for queue delegates. 
	 */
	public interface Delegate {
		/**
		 * Messages <code>delegate</code> indicating an update to a queue.
		 *
		 * @param queue queue that changed.
		 */
		void queueDidChange(SZQueue queue);
	}
	/**
	 * Item files carry this suffix; accept() lists only these, so other files in the directory are
	 * never dequeued.
	 */
	private static final String Extension = ".szq";
	private static final long serialVersionUID = -6874184843763047861L;
	private static final Map _queues = Collections.synchronizedMap(new HashMap());
	private String _name = null;
	/**
	 * Only the name is serialized; the delegate, directory cache, cursor and sequence all start
	 * fresh after deserialization.
	 */
	private transient Delegate _delegate = null;
	private transient File _directory = null;
	private transient String[] _fileNames = null;
	private transient int _size = 0,
						  _index = 0;
	private transient File _file = null;
	private transient short _sequence = 0;
	/**
	 * Constructs a new SZQueue.
	 *
	 * @see SZQueue#readExternal(ObjectInput)
	 */
	public SZQueue() {
		super();
		// noop
	}
	/**
	 * @see FilenameFilter#accept(File, String)
	 **/
	public boolean accept(File file, String name) {
		return name.endsWith(Extension);
	}
	/**
	 * Adds <code>object</code> to the queue.
	 *
	 * @param object object to add.
	 */
	public void add(Object object) {
		if(object == null) {
			throw new IllegalArgumentException("SZQueue.add: null object.");
		}
		try {
			File directory = directory();
			String itemName = itemName();
			File itemFile = new File(directory, itemName);
			Delegate delegate = delegate();
			// The delegate is told only after the write succeeds. Any failure comes back as a
			// RuntimeException carrying only the message text.
			SZSerialization.writeObjectToFile(object, itemFile);
			if(delegate != null) {
				delegate.queueDidChange(this);
			}
		} catch(Exception ex) {
			throw new RuntimeException(new StringBuffer("SZQueue.add: ").
					append(ex).
					toString());
		}
	}
	/**
	 * @see Comparable#compareTo(Object)
	 **/
	public int compareTo(Object object) {
		if(object == null) {
			throw new IllegalArgumentException("SZQueue.compareTo: null object.");
		}
		if(! (object instanceof SZQueue)) {
			throw new IllegalArgumentException(new StringBuffer("SZQueue.compareTo: '").
					append(object.getClass().getName()).
					append("' not instance of '").
					append(SZQueue.class.getName()).
					append("'.").
					toString());
		}
		// Ordering is by toString(), which includes the directory path, so comparing may create
		// that directory.
		return toString().compareTo(object.toString());
	}
	/**
	 * Returns the value of the <code>_delegate</code> property. 
	 *
	 * @return the value of the <code>_delegate</code> property. 
	 */
	public Delegate delegate() {
		return _delegate;
	}
	/**
	 * Deletes the queue.
	 * All enqueued objects are discarded.
	 */
	public void delete() {
		synchronized(this) {
			File directory = directory();
			File[] files = directory.listFiles();
			if(files != null) {
				for(int i = 0, count = files.length; i < count; i++) {
					files[i].delete();
				  }
			}
			directory.delete();
			_file = null;
			_fileNames = null;
			// Clearing the cache makes the next directory() call create the directory again.
			_directory = null;
			_size = 0;
			_index = 0;
		}
	}
	/**
	 * Returns the directory where items are stored.
	 *
	 * @return the directory where items are stored.
	 */
	private File directory() {
		if(_directory == null) {
			File systemDirectory = SZSystem.systemDirectory();
			// While there is no system directory, _directory stays null and later calls try again.
			if(systemDirectory != null) {
				String name = name();
				StringBuffer directoryName = new StringBuffer("Queues");
				directoryName.append(File.separator);
				// Hex-encoding keeps any queue name to a single path component.
				directoryName.append(SZHexCoder.encode(name.getBytes()));
				directoryName.append(File.separator);
				_directory = new File(systemDirectory, directoryName.toString());
				if(! _directory.exists()) {
					_directory.mkdirs();
				}
			}
		}
		return _directory;
	}
	/**
	 * Compares the equality of the receiver with <code>object</code>.
	 *
	 * @param object object to compare for equality.
	 * @return a boolean indicating the result of the comparison.
	 */
	public boolean equals(Object object) {
		boolean result = false;
		if(object == this) {
			result = true;
		} else if((object instanceof SZQueue) && (name().equals(((SZQueue) object).name()))) {
			result = true;
		}
		return result;
	}
	/**
	 * Sequentially accesses and returns the files in the queue.
	 *
	 * @return The files in the queue.
	 */
	private File file() {
		File file;
		synchronized(this) {
			// _file is the cached head. It stays set until remove() clears it, so hasNext(),
			// next() and size() all see the same item.
			if(_file == null) {
				// Rescan the directory only when no listing is cached or the cached one is used
				// up. Files added meanwhile show up at the next rescan.
				if((_fileNames == null) || (_index >= _fileNames.length)) {
					_fileNames = directory().list(this);
					if(_fileNames != null) {
						Arrays.sort(_fileNames);
					}
					if((_fileNames == null) || (_fileNames.length == 0)) {
						_fileNames = null;
						_size = 0;
					} else {
						_size = _fileNames.length;
					}
					_index = 0;
				}
				if((_fileNames != null) && (_index < _fileNames.length)) {
					String fileName = _fileNames[_index];
					// The taken slot is cleared so the listing keeps no reference to names already
					// handed out.
					_fileNames[_index] = null;
					_index++;
					_file = new File(directory(), fileName);
					// A file may have vanished since the listing was taken. In that case skip to
					// the next name; the recursion ends when the listing runs out.
					if(! _file.exists()) {
						_file = null;
						_file = file();
					}
				}
			}
			file = _file;
		}
		return file;
	}
	/**
	 * @see Iterator#hasNext()
	 **/
	public boolean hasNext() {
		return file() != null;
	}
	/**
	 * Returns the hash code of the name of the queue.
	 *
	 * @return the hash code of the name of the queue.
	 */
	public int hashCode() {
		return name().hashCode();
	}
	/**
	 * Returns the name of an item to be added; names sort in the order of their items.
	 *
	 * @return the name of an item to be added.
	 * @see #add(Object)
	 **/
	private String itemName() {
		StringBuffer buffer = new StringBuffer();
		// A name is the current millis, '-', then the sequence padded to five digits, e.g.
		// "123-00042.szq". Sorting by name puts earlier timestamps first.
		buffer.append(System.currentTimeMillis());
		buffer.append('-');
		synchronized(this) {
			// The sequence runs to 32767, then restarts at -32767, because the pre-increment on
			// the next line follows the reset.
			if(_sequence == Short.MAX_VALUE) {
				_sequence = Short.MIN_VALUE;
			}
			buffer.append(String.format("%05d", ++_sequence));
		}
		buffer.append(Extension);
		return buffer.toString();
	}
	/**
	 * Returns the name of the queue.
	 *
	 * @return the name of the queue.
	 */
	public String name() {
		return _name;
	}
	/**
	 * @see Iterator#next()
	 **/
	public Object next() {
		// next() does not consume: repeated calls read the same file until remove() deletes it.
		File file = file();
		if(file == null) {
			throw new IllegalStateException("SZQueue.next: null file.");
		}
		Object result = null;
		try {
			result = SZSerialization.readObjectFromFile(file);
		} catch(Exception ex) {
			throw new RuntimeException(new StringBuffer("SZQueue.next: ").
					append(ex).
					toString());
		}
		return result;
	}
	/**
	 * Returns the queue named <code>name</code>.
	 *
	 * @param name the name of the queue to retrieve.
	 * @return the queue named <code>name</code>.
	 */
	public static SZQueue queueWithName(String name) {
		if(name == null) {
			throw new IllegalArgumentException("SZQueue.queueWithName: null name.");
		}
		Map map = queues();
		SZQueue queue = (SZQueue) map.get(name);
		if(queue == null) {
			queue = new SZQueue();
			queue.setName(name);
			map.put(name, queue);
		}
		return queue;
	}
	/**
	 * Returns the queues.
	 *
	 * @return the queues.
	 */
	private static Map queues() {
		return _queues;
	}
	/**
	 * @see Externalizable#readExternal(ObjectInput)
	 **/
	public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
		setName((String) objectInput.readObject());
	}
	/**
	 * Returns the shared queue with the receiver's name.
	 *
	 * @return the shared queue with the receiver's name.
	 * @see java.io.Serializable
	 **/
	private Object readResolve() throws ObjectStreamException {
		// Deserialized copies resolve to the shared instance, so all users of a name share one
		// cursor and one sequence.
		return queueWithName(name());
	}
	/**
	 * Makes the next object in queue available to read.
	 * Also deletes this object from the queue.
	 */
	public void remove() {
		synchronized(this) {
			File file = file();
			if(file == null) {
				throw new IllegalStateException("SZQueue.remove: null file.");
			}
			// If deletion fails, _file stays set, so the same item remains at the head.
			if(! file.delete()) {
				throw new RuntimeException(new StringBuffer("SZQueue.remove: faild to delete '").
						append(file).
						append("'.").
						toString());
			}
			_file = null;
		}
	}
	/**
	 * Sets the value of the <code>_delegate</code> property. 
	 *
	 * @param delegate the new value of the <code>_delegate</code> property.
	 */
	public void setDelegate(Delegate delegate) {
		_delegate = delegate;
	}
	/**
	 * Sets the name of the queue.
	 *
	 * @param name the name of the queue.
	 */
	private void setName(String name) {
		_name = name;
	}
	/**
	 * Returns the number of items currently in the queue.
	 *
	 * @return the number of items currently in the queue.
	 */
	public int size() {
		int size = 0;
		// Call file() first: it may rescan and reset _size and _index. The cached head counts as
		// one item, plus the names not yet taken.
		if(file() != null) {
			size++;
		}
		return size + (_size - _index);
	}
	/**
	 * Returns a string representation of the receiver.
	 *
	 * @return a string representation of the receiver.
	 */
	public String toString() {
		return new StringBuffer("<").
				append(getClass().getName()).
				append(": ").
				append(directory().toString()).
				append(">").
				toString();
	}
	/**
	 * @see Externalizable#writeExternal(ObjectOutput)
	 **/
	public void writeExternal(ObjectOutput objectOutput) throws IOException {
		objectOutput.writeObject(name());
	}
}
