/*
 * Decodes a compact binary format into Java objects and takes over ObjectInputStream's object
 * reading. Construction reads a header: a version byte, a table of package names keyed by one-byte
 * ids, and a table of classes keyed by one-byte ids. Each class is resolved against the package
 * table, checked by isAllowedClass and kept in _classMap, and the fixed ids -128, -127 and -126
 * mark null, arrays and strings. Each readObject call reaches readObjectOverride, which reads one
 * id byte and hands the payload to a Reader chosen by exact class or by an ordered scan;
 * collection, map and object-array readers recurse back into it. Multi-byte primitives are read
 * big-endian straight from the wrapped stream.
 */
package alt.dev.szfoundation;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SZObjectInputStream extends ObjectInputStream {
  /**
   * Parallel to PrimitiveClasses: the name at index i belongs to the class at the same index, and
   * the two are matched by position in setInputStream.
   */
  private static final String[] PrimitiveNames = {
    boolean.class.getName(), char.class.getName(), byte.class.getName(),
    short.class.getName(), int.class.getName(), long.class.getName(),
    float.class.getName(), double.class.getName(), void.class.getName()
  };
  private static final Class[] PrimitiveClasses = {
    boolean.class, char.class, byte.class,
    short.class, int.class, long.class,
    float.class, double.class, void.class
  };

  /**
   * Stays null until setInputStream runs; every read goes straight to this stream with no
   * buffering of its own.
   */
  private InputStream _inputStream = null;
  /**
   * Holds the header's first byte.
   */
  private byte _version = 0;
  /**
   * Maps each Byte id to its Class, filled once while the header is read. The built-in ids are put
   * after the stream's entries, so they replace any stream entry that uses the same id.
   */
  private final Map _classMap = new HashMap();

/**
 * Creates a stream and reads the version, package and class tables from serializedStream.
 */
public SZObjectInputStream(InputStream serializedStream) throws IOException, StreamCorruptedException {
  // The protected no-argument ObjectInputStream constructor reads no standard stream header and
  // sends readObject calls to readObjectOverride.
  super();
  
  // Consumes the whole header now, so construction blocks until both tables have arrived; a null
  // stream raises IllegalArgumentException.
  setInputStream(serializedStream);
}
/**
 * Returns an alternative object to use for a given object.  This is, by default, the object itself,
 * will be called during deserialization - right after the object has been deserialized, but
 * before anything else happens (such as resolveObject being called)
 */
private static final Class[] _methodTypes = new Class[0];
private static final Object[] _methodArguments = new Object[0];
/**
 * Shared by all instances, hence synchronized. It holds the class's readResolve Method, or
 * Boolean.FALSE when the class declares none, so the reflective lookup runs only once per class.
 */
private static final Map _methodMap = Collections.synchronizedMap(new HashMap());

/**
 * getDeclaredMethod looks only at the exact runtime class, so a readResolve inherited from a
 * superclass is not found. If the invocation throws, the exception is logged and the value read
 * from the stream is returned unchanged.
 */
private static Object altValue(Object value) {
  if (value != null) {
    Class type = value.getClass();
    Object method = _methodMap.get(type);
    if (method == null) {
      try {
        method = type.getDeclaredMethod("readResolve", _methodTypes);
        ((Method) method).setAccessible(true);
      } catch (NoSuchMethodException e) {
        method = Boolean.FALSE;
      }
      _methodMap.put(type, method);
    }
    if (method instanceof Method) {
      try {
        value = ((Method) method).invoke(value, _methodArguments);
      } catch (Exception e) {
        SZLog.warning(e);
      }
    }
  }
  return value;
}
/**
 * Returns the number of bytes available from the current input stream
 */
public final int available() throws IOException {
  return _inputStream.available();
}
/**
 * Returns type for the given id.
 */
private Class classForType(byte type) {
  // Boxes the id to match the map's keys. An id missing from the table gives null, which
  // Reader.read treats like the null marker.
  return (Class) _classMap.get(new Byte(type));
}
/**
 * Closes the current input stream
 */
public final void close() throws IOException {
  _inputStream.close();
}
/**
 * Does nothing.
 */
public final void defaultReadObject() throws IOException, ClassNotFoundException, NotActiveException {
}
/**
 * Returns the current input stream
 */
private InputStream inputStream() {
  return _inputStream;
}
/**
 * Reads a byte of data from the current input stream as an int
 */
public final int read() throws IOException {
  return _inputStream.read();
}
/**
 * Reads up to length bytes from the current input stream into the array of bytes 'buffer', starting at offset
 */
public final int read(byte[] buffer, int offset, int length) throws IOException {
  return _inputStream.read(buffer, offset, length);
}
/**
 * Reads a Boolean value from the current input stream
 */
public final boolean readBoolean() throws IOException {
  // Any nonzero byte reads as true.
  return (_inputStream.read() != 0);
}
/**
 * Reads and returns a byte from the current input stream
 */
public final byte readByte() throws IOException {
  return (byte) _inputStream.read();
}
/**
 * Reads a character from the current input stream
 */
public final char readChar() throws IOException {
  // High byte first: the bytes 0x00 0x41 give 'A'.
  return (char) ((( _inputStream.read() << 8)) + 
                   (_inputStream.read()));
}
/**
 * Reads a double from the current input stream
 */
public final double readDouble() throws IOException {
  return Double.longBitsToDouble(readLong());
}
/**
 * Reads a float from the current input stream.
 */
public final float readFloat() throws IOException {
  return Float.intBitsToFloat(readInt());
}
/**
 * Reads and stores bytes from the current input stream to the array of bytes 'buffer', 
 * starting at offset 0
 */
public final void readFully(byte[] buffer) throws IOException {
  readFully(buffer, 0, buffer.length);
}
/**
 * Reads and stores bytes from the current input stream to the array of bytes 'buffer', 
 * starting at offset "offset"
 */
public final void readFully(byte[] buffer, int offset, int length) throws IOException {
  // A zero length returns at once without reading; a negative length is rejected before any bytes
  // are consumed.
  if (length < 0) throw new IndexOutOfBoundsException();
  int count = 0;
  while (count < length) {
    // A single read may return fewer bytes than asked for, so the loop keeps asking until length
    // bytes have arrived. End of stream raises EOFException.
    int read = _inputStream.read(buffer, offset + count, length - count);
    if (read < 0) throw new EOFException();
    count += read;
  }
}
/**
 * Reads an integer from the current input stream.
 */
public final int readInt() throws IOException {
  // Big-endian: the bytes 00 00 01 02 give 258.
  return (((( _inputStream.read() << 24)) 
                    + (_inputStream.read() << 16)) 
                    + (_inputStream.read() << 8)) 
                    + (_inputStream.read());
}
/**
 * Reads a long from the input stream.
 */
public final long readLong() throws IOException {
  // The low word is masked so its sign bit does not reduce the high word. With high 1 and low -1
  // the result is 4294967296 + 4294967295 = 8589934591; without the mask it would be 4294967295.
  return (((long) readInt()) << 32) + (readInt() & 0xffffffffL);
}
/**
 * This method is used to obtain the object instance contained in the input stream.
 */
protected final Object readObjectOverride() throws OptionalDataException, ClassNotFoundException, IOException {
  // A null result skips both substitution steps. Otherwise readResolve runs first, and then
  // resolveObject, which returns its argument unless a subclass overrides it.
  Object result = Reader.read(this);
  if (result != null) {
    result = altValue(result);
  }
  if (result != null) {
    result = resolveObject(result);
  }
  return result;
}
/**
 * Reads a short from the input stream.
 */
public final short readShort() throws IOException {
  // The cast keeps the sign: the bytes FF FE give 65534, which becomes -2.
  return (short) (((( _inputStream.read() << 8)) + 
                      (_inputStream.read())));
}
/**
 * Reads a String encoded using UTF-8 from the current input stream
 */
public final String readUTF() throws IOException {
  // The length prefix counts bytes, not chars. Each char takes at least one byte, so a char array
  // of the same size is always large enough, and charIndex tracks how much of it is used.
  int utfLength = readUnsignedShort();
  char str[] = new char[utfLength];
  byte src[] = new byte[utfLength];
  
  int c, char2, char3;
  int utfIndex = 0;
  int charIndex = 0;
  
  readFully(src, 0, utfLength);
  
  while(utfIndex < utfLength) {
    c = (int)src[utfIndex] & (int)0xFF;
    
    // The high nibble of the lead byte gives the sequence length: 0 to 7 means one byte, 12 or 13
    // means two, and 14 means three.
    switch(c >> 4) {
    case 0: // 1 byte format
    case 1: // 1 byte format
    case 2: // 1 byte format
    case 3: // 1 byte format
    case 4: // 1 byte format
    case 5: // 1 byte format
    case 6: // 1 byte format
    case 7: // 1 byte format
      utfIndex++;
      str[charIndex++] = (char)c;
      break;
    case 12: // 2 byte format
    case 13: // 2 byte format
      utfIndex += 2;
      // Casting a negative byte to int sign-extends it, but the & 0x3F that follows keeps only the
      // six payload bits.
      char2 = (int)src[utfIndex - 1];
      // Example: C3 A9 gives ((0x03 << 6) | 0x29) = 0xE9, which is 'é'.
      str[charIndex++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
      break;
    case 14: // 3 byte format
      utfIndex += 3;
      char2 = (int)src[utfIndex - 2];
      char3 = (int)src[utfIndex - 1];
      // Example: E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
      str[charIndex++] = (char) (((c & 0x0F) << 12) |
                                         ((char2 & 0x3F) << 6) |
                                         ((char3 & 0x3F) << 0));
      break;
    }
  }
  // Copies only the chars actually decoded, because multi-byte sequences leave the tail of str
  // unused.
  return new String(str, 0, charIndex);    
}
/**
 * Reads an unsigned byte from the input stream.
 */
public final int readUnsignedByte() throws IOException {
  // Returns 0 to 255, or -1 at end of stream, as InputStream.read does.
  return _inputStream.read();
}
/**
 * Reads an unsigned short from the input stream.
 */
public final int readUnsignedShort() throws IOException {
  // Example: the bytes 01 00 give 256.
  return ((( _inputStream.read() << 8)) + 
                 (_inputStream.read()));
}
/**
 * Returns whether a stream may name type: the project's classes and their subclasses (a caller's SZObject
 * subclass is named by the SZIDs of the store's files), java.lang, the java.util collections, maps and
 * dates, java.math and java.net.URI; the values that SZObjectOutputStream writes.
 */
private static boolean isAllowedClass(Class type) {
  String name = type.getPackageName();
  // Walks the whole superclass chain, so a class whose own package lies elsewhere still passes if
  // any ancestor is in alt.dev. For interfaces and Object the superclass is null and the loop does
  // not run.
  for (Class superclass = type.getSuperclass(); superclass != null; superclass = superclass.getSuperclass()) {
    if (superclass.getPackageName().startsWith("alt.dev.")) return true;
  }
  // Example: java.util.ArrayList passes as a Collection, and java.util.List passes too, while
  // java.util.Random fails.
  return name.startsWith("alt.dev.") || name.equals("java.lang") || name.equals("java.math") || (type == java.net.URI.class)
    || (name.equals("java.util") && (Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type)));
}
/**
 * Sets the input stream to serializedStream
 */
private void setInputStream(InputStream serializedStream) throws IOException {
  // Reads in a fixed order: version, then the package table (count, then id, length and name bytes
  // per entry), then the class table. A name's bytes are decoded with the platform default
  // charset.
  if (serializedStream != null) {
    Map packageMap = new HashMap();
    
    // Set the stream.
    _inputStream = serializedStream;
    
    // Get the version.
    _version = readByte();
    
    // Read package cache.
    byte totalNumberPackages = readByte();
    // The count is a signed byte, so at most 127 entries are read.
    for (byte packageIndex = 0; packageIndex < totalNumberPackages; packageIndex ++) {
      Byte index = new Byte(readByte());
      // Read as an unsigned byte, so a name holds 0 to 255 bytes.
      int length = read();
      byte[] packageName = new byte[length];
      String name = null;
      
      // Read data.
      readFully(packageName);
      
      // Store packageName.
      name = new String(packageName);
      
      // Store.
      packageMap.put(index, name);
    }
    
    // Package cache for java.lang.
    packageMap.put(new Byte((byte) -127), "java.lang");
    
    // Read class cache.
    byte totalNumberClasses = readByte();
    for (byte classIndex = 0; classIndex < totalNumberClasses; classIndex ++) {
      // A class entry is a package id, a class id, a length and the name bytes. A package id
      // missing from the table gives null, which is how primitive names are marked.
      String pkgname = (String) packageMap.get(new Byte(readByte()));
      Byte index = new Byte(readByte());
      int length = read();
      byte[] classname = new byte[length];
      String name = null;
      Class type = null;
      
      // Read data.
      readFully(classname);
      
      // Store classname.
      name = new String(classname);
      
      // Primitive?
      if (pkgname == null) {
        // Matched only when there is no package. For example "int" gives int.class, and primitives
        // skip the allowed-class check.
        for (int i = 0; i < PrimitiveNames.length; i ++) {
          if (PrimitiveNames[i].equals(name)) {
            type = PrimitiveClasses[i];
            break;
          }
        }
      }
      
      // Classname
      if (type == null) {
        // Example: package "java.util" with name "HashMap" gives "java.util.HashMap". With no
        // package and no primitive match, the bare name goes to Class.forName.
        if (pkgname != null) name = pkgname + "." + name;
        try {
          // initialize is false, so static initializers do not run while the class is only being
          // looked up and checked.
          type = Class.forName(name, false, SZObjectInputStream.class.getClassLoader());
        } catch (ClassNotFoundException e) {
          // Wrapped unchecked, so it escapes the constructor as a RuntimeException rather than an
          // IOException.
          throw new RuntimeException(e);
        }
        // The check runs after loading but before anything of the type is ever instantiated.
        if (!isAllowedClass(type)) throw new InvalidClassException(name, "not a class that SZObjectOutputStream writes.");
      }
      
      // Store.
      if (type != null) _classMap.put(index, type);
    }
    
    // Built-in type ids.
    _classMap.put(new Byte((byte) -128), Void.class);
    // Array.class marks array payloads for ArrayReader. Id -127 also names java.lang in
    // packageMap, but that is a separate table, so the two do not clash.
    _classMap.put(new Byte((byte) -127), Array.class);
    _classMap.put(new Byte((byte) -126), String.class);
  } else {
    throw new IllegalArgumentException("SZObjectInputStream.setInputStream: null value.");
  }
}
/**
 * Attempts to skip over n bytes from the current input stream and
 * returns the actual number of bytes skipped.
 */
public final int skipBytes(int n) throws IOException {
  // Stops as soon as skip returns zero or less, so the result can be below n; an n of zero or less
  // returns 0.
  int total = 0;
  int cur = 0;

  while (total < n && (cur = (int) _inputStream.skip(n-total)) > 0) {
    total += cur;
  }

  return total;
}

/**
 * Maps each decoded type id to the code that reads its payload. Lookups go first to an exact-class
 * cache, then to an ordered scan of reader instances.
 */
public static abstract class Reader {
  /**
   * The order matters for the fallback scan: Externalizable is tried before Collection and Map,
   * and DefaultReader, which accepts every type, comes last. Index 0 is used for ids that have no
   * class.
   */
  private static final Class[] Classes = {
    NullReader.class,
    StringReader.class,
    ClassReader.class,
    ExternalizableReader.class,
    CollectionReader.class,
    MapReader.class,
    BooleanReader.class,
    CharacterReader.class,
    ByteReader.class,
    ShortReader.class,
    IntegerReader.class,
    LongReader.class,
    FloatReader.class,
    DoubleReader.class,
    DateReader.class,
    ArrayReader.class,
    DefaultReader.class,
  };
  /**
   * Exact class to reader: seeded from each reader's type() and extended with the results of
   * fallback scans.
   */
  private static final Map _readerMap = Collections.synchronizedMap(new HashMap());
  private static Reader[] _readers = null;
  
  static {
    int length = Classes.length;
    _readers = new Reader[length];
    // A reader that fails to construct is logged and its slot is left null. DefaultReader has a
    // null type, so it appears only in the array.
    for (int i = 0; i < length; i ++) {
      Class reader = Classes[i];
      Reader instance = null;
      try {
        instance = (Reader) reader.newInstance();
        _readers[i] = instance;
        if (instance.type() != null) _readerMap.put(instance.type(), instance);
      } catch (Exception e) {
        SZLog.warning(e);
      }
    }
  }
  
  protected Reader() {
    super ();
  }
  /**
   * Subtypes match, so ArrayList is accepted by CollectionReader.
   */
  protected boolean canHandleClass(Class type) {
    return type().isAssignableFrom(type);
  }
  /**
   * Example: id -126 maps to String.class, which has an exact hit on StringReader, and the payload
   * is then read with readUTF.
   */
  private static Object read(SZObjectInputStream stream) throws IOException, ClassNotFoundException {
    Class type = stream.classForType(stream.readByte());
    Reader reader = (Reader) _readerMap.get(type);
    // An unknown id takes _readers[0], which is NullReader until register places a reader at the
    // front.
    if (type == null) reader = _readers[0];
    if (reader == null) {
      int length = _readers.length;
      for (int i = 0; i < length; i ++) {
        Reader instance = _readers[i];
        if (instance.canHandleClass(type)) {
          reader = instance;
          // Caches the scan result, so later values of the same class go straight to the map.
          _readerMap.put(type, reader);
          break;
        }
      }
    }
    if (reader != null) {
      return reader.readValue(stream, type);
    }
    // Reached only when no listed reader accepts the type.
    throw new RuntimeException("Don't know how to handle: " + type);
  }
  /**
   * Called with the stream positioned just after the id byte; it must consume exactly its own
   * payload so the next value lines up.
   */
  protected abstract Object readValue(SZObjectInputStream stream, Class type) throws IOException, ClassNotFoundException, ClassNotFoundException;
  /**
   * Rebuilds the array with the new reader at the front so it wins the fallback scan, and any
   * exact-type mapping for its type() is replaced.
   */
  public static void register(Reader reader) {
    if (reader != null) {
      List list = new ArrayList(Arrays.asList(_readers));
      list.add(0, reader);
      _readers = (Reader[]) list.toArray(new Reader[list.size()]);
      if (reader.type() != null) _readerMap.put(reader.type(), reader);
    } else {
      throw new IllegalArgumentException("SZObjectInputStream.register: null reader.");
    }
  }
  /**
   * The exact class this reader is cached under, or null so that it is found only by the scan.
   */
  protected abstract Class type();
}
private static final class NullReader extends Reader {
  /**
   * Void marks a null value, which has no payload.
   */
  private static final Class Type = Void.class;

  protected NullReader() {
    super();
  }
  protected final Object readValue(SZObjectInputStream stream, Class type) throws IOException, ClassNotFoundException {
    return null;
  }
  protected final Class type() {
    return Type;
  }
}
private static final class StringReader extends Reader {
  private static final Class Type = String.class;

  protected StringReader() {
    super();
  }
  protected final Object readValue(SZObjectInputStream stream, Class type) throws IOException, ClassNotFoundException {
    // The payload is a two-byte byte count followed by modified UTF-8.
    return stream.readUTF();
  }
  protected final Class type() {
    return Type;
  }
}
private static final class ClassReader extends Reader {
  private static final Class Type = Class.class;

  protected ClassReader() {
    super ();
  }
  protected final Object readValue(SZObjectInputStream stream, Class type) throws IOException, ClassNotFoundException {
    // The payload is one more id byte, and the value is the table's Class; an unknown id gives
    // null.
    return stream.classForType(stream.readByte());
  }
  protected final Class type() {
    return Type;
  }
}
private static final class ExternalizableReader extends Reader {
  private static final Class Type = Externalizable.class;

  ExternalizableReader() {
    super ();
  }
  protected final Object readValue(SZObjectInputStream stream, Class type) throws IOException, ClassNotFoundException, ClassNotFoundException {
    Object instance = null;
    try {
      // Needs a no-argument constructor. readExternal reads from this same stream, so nested
      // objects come back through readObjectOverride.
      instance = type.newInstance();
      ((Externalizable) instance).readExternal(stream);
    } catch (Exception e) {
      // Only the message is kept; the original exception is not attached as a cause.
      throw new RuntimeException(e.toString());
    }
    return instance;
  }
  protected final Class type() {
    return Type;
  }
}
private static final class CollectionReader extends Reader {
  private static final Class Type = Collection.class;

  protected CollectionReader() {
    super();
  }
  protected final Object readValue(SZObjectInputStream stream, Class type) throws IOException, ClassNotFoundException {
    try {
      Collection value = null;
      // The payload is an int count followed by that many tagged objects.
      int length = stream.readInt();
      try {
        value = (Collection) type.newInstance();
      } catch (Exception e) {
        SZLog.warning(e.toString());
      }
      // Used when the named type cannot be instantiated. For example, a stream naming
      // java.util.List gives a presized ArrayList.
      if (value == null) value = new ArrayList(length);
      for (int i = 0; i < length; i ++) {
        value.add(stream.readObjectOverride());
      }
      return value;
    } catch (Exception e) {
      // Any failure, IOException included, is rethrown unchecked with the type appended.
      throw new RuntimeException(e.toString() + ": " + type);
    }
  }
  protected final Class type() {
    return Type;
  }
}
private static final class MapReader extends Reader {
  private static final Class Type = Map.class;

  protected MapReader() {
    super();
  }
  protected final Object readValue(SZObjectInputStream stream, Class type) throws IOException, ClassNotFoundException {
    try {
      Map value = null;
      // The payload is an int pair count, then a key and a value for each pair, each one a full
      // tagged object.
      int length = stream.readInt();
      try {
        value = (Map) type.newInstance();
      } catch (Exception e) {
        SZLog.warning(e.toString());
      }
      if (value == null) value = new HashMap(length);
      for (int i = 0; i < length; i ++) {
        // Java evaluates arguments left to right, so the key is read before its value, matching
        // the stream order.
        value.put(stream.readObjectOverride(), stream.readObjectOverride());
      }
      return value;
    } catch (Exception e) {
      throw new RuntimeException(e.toString() + ": " + type);
    }
  }
  protected final Class type() {
    return Type;
  }
}
private static final class BooleanReader extends Reader {
  private static final Class Type = Boolean.class;

  protected BooleanReader() {
    super();
  }
  protected final Object readValue(SZObjectInputStream stream, Class type) throws IOException, ClassNotFoundException {
    // Returns the shared Boolean constants rather than new instances.
    return stream.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
  }
  protected final Class type() {
    return Type;
  }
}
private static final class CharacterReader extends Reader {
  private static final Class Type = Character.class;

  protected CharacterReader() {
    super();
  }
  protected final Object readValue(SZObjectInputStream stream, Class type) throws IOException, ClassNotFoundException {
    // Two bytes, big-endian.
    return new Character(stream.readChar());
  }
  protected final Class type() {
    return Type;
  }
}
private static final class ByteReader extends Reader {
  private static final Class Type = Byte.class;

  protected ByteReader() {
    super();
  }
  protected final Object readValue(SZObjectInputStream stream, Class type) throws IOException, ClassNotFoundException {
    return new Byte(stream.readByte());
  }
  protected final Class type() {
    return Type;
  }
}
private static final class ShortReader extends Reader {
  private static final Class Type = Short.class;

  protected ShortReader() {
    super();
  }
  protected final Object readValue(SZObjectInputStream stream, Class type) throws IOException, ClassNotFoundException {
    return new Short(stream.readShort());
  }
  protected final Class type() {
    return Type;
  }
}
private static final class IntegerReader extends Reader {
  private static final Class Type = Integer.class;

  protected IntegerReader() {
    super();
  }
  protected final Object readValue(SZObjectInputStream stream, Class type) throws IOException, ClassNotFoundException {
    return new Integer(stream.readInt());
  }
  protected final Class type() {
    return Type;
  }
}
private static final class LongReader extends Reader {
  private static final Class Type = Long.class;

  protected LongReader() {
    super();
  }
  protected final Object readValue(SZObjectInputStream stream, Class type) throws IOException, ClassNotFoundException {
    return new Long(stream.readLong());
  }
  protected final Class type() {
    return Type;
  }
}
private static final class FloatReader extends Reader {
  private static final Class Type = Float.class;

  protected FloatReader() {
    super();
  }
  protected final Object readValue(SZObjectInputStream stream, Class type) throws IOException, ClassNotFoundException {
    // Four bytes of IEEE 754 bits.
    return new Float(stream.readFloat());
  }
  protected final Class type() {
    return Type;
  }
}
private static final class DoubleReader extends Reader {
  private static final Class Type = Double.class;

  protected DoubleReader() {
    super();
  }
  protected final Object readValue(SZObjectInputStream stream, Class type) throws IOException, ClassNotFoundException {
    return new Double(stream.readDouble());
  }
  protected final Class type() {
    return Type;
  }
}
private static final class DateReader extends Reader {
  private static final Class Type = Date.class;

  protected DateReader() {
    super();
  }
  protected final Object readValue(SZObjectInputStream stream, Class type) throws IOException, ClassNotFoundException {
    // The payload is a long millisecond count, as Date(long) expects.
    return new Date(stream.readLong());
  }
  protected final Class type() {
    return Type;
  }
}
private static final class ArrayReader extends Reader {
  private static final Class Type = Array.class;
  
  protected ArrayReader() {
    super();
  }
  protected final Object readValue(SZObjectInputStream stream, Class type) throws IOException, ClassNotFoundException {
    // The payload is a component-type id, an int length, and then the elements.
    Class clazz = stream.classForType(stream.readByte());
    Object result = null;
    int length = stream.readInt();
    
    // Primitive elements are stored raw with no per-element id byte.
    if (clazz.isPrimitive()) {
      if (clazz == boolean.class) {
        boolean[] value = (boolean[]) Array.newInstance(clazz, length);
        result = value;
        for (int i = 0; i < length; i ++) {
          value[i] = stream.readBoolean();
        }
      } else if (clazz == byte.class) {
        byte[] value = (byte[]) Array.newInstance(clazz, length);
        result = value;
        for (int i = 0; i < length; i ++) {
          value[i] = stream.readByte();
        }
      } else if (clazz == short.class) {
        short[] value = (short[]) Array.newInstance(clazz, length);
        result = value;
        for (int i = 0; i < length; i ++) {
          value[i] = stream.readShort();
        }
      } else if (clazz == int.class) {
        int[] value = (int[]) Array.newInstance(clazz, length);
        result = value;
        for (int i = 0; i < length; i ++) {
          value[i] = stream.readInt();
        }
      } else if (clazz == long.class) {
        long[] value = (long[]) Array.newInstance(clazz, length);
        result = value;
        for (int i = 0; i < length; i ++) {
          value[i] = stream.readLong();
        }
      } else if (clazz == float.class) {
        float[] value = (float[]) Array.newInstance(clazz, length);
        result = value;
        for (int i = 0; i < length; i ++) {
          value[i] = stream.readFloat();
        }
      } else if (clazz == double.class) {
        double[] value = (double[]) Array.newInstance(clazz, length);
        result = value;
        for (int i = 0; i < length; i ++) {
          value[i] = stream.readDouble();
        }
      } else if (clazz == char.class) {
        char[] value = (char[]) Array.newInstance(clazz, length);
        result = value;
        for (int i = 0; i < length; i ++) {
          value[i] = stream.readChar();
        }
      } else {
        // void.class is primitive but matches none of the branches, so it ends up here.
        throw new RuntimeException("Unknown component type: " + clazz);
      }
    } else {
      // Array.newInstance builds an array of the real component type, for example String[] for
      // String.class. An element read back of another type raises ArrayStoreException.
      Object[] value = (Object[]) Array.newInstance(clazz, length);
      result = value;
      for (int i = 0; i < length; i ++) {
        value[i] = stream.readObjectOverride();
      }
    }
    return result;
  }
  protected final Class type() {
    return Type;
  }
}
private static final class DefaultReader extends Reader {
  /**
   * A single String parameter is the only constructor shape this reader uses.
   */
  private static final Class[] _constructorTypes = { String.class };
  private static final Map _constructorMap = Collections.synchronizedMap(new HashMap());
  
  protected DefaultReader() {
    super();
  }
  /**
   * Accepts every type, which is why it must stay last in Classes.
   */
  protected final boolean canHandleClass(Class type) {
    return true;
  }
  private static Constructor constructorForClass(Class type) {
    Constructor constructor = null;
    if (type != null) {
      constructor = (Constructor) _constructorMap.get(type);
      if (constructor == null) {
        try {
          // getConstructor finds only public constructors. A failed lookup is not cached, so it is
          // retried for each value of that class.
          constructor = type.getConstructor(_constructorTypes);
          constructor.setAccessible(true);
          _constructorMap.put(type, constructor);
        } catch (NoSuchMethodException e) {
          // Ignore.
        }
      }
    }
    if (constructor != null) {
      return constructor; 
    }
    throw new IllegalArgumentException("No constructor for " + type);
  }
  protected final Object readValue(SZObjectInputStream stream, Class type) throws IOException, ClassNotFoundException {
    Object result = null;
    try {
      // The payload is one UTF string passed to the constructor; for example java.net.URI is
      // rebuilt with URI(String).
      result = constructorForClass(type).newInstance(stream.readUTF());
    } catch (Exception e) {
      throw new RuntimeException(e.toString() + ": " + type);
    }
    return result;
  }
  protected final Class type() {
    // A null type keeps this reader out of _readerMap's seeding, so it is reached only through the
    // fallback scan.
    return null;
  }
}
}
