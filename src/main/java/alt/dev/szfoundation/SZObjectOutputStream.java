/*
 * Serializes object graphs into a compact binary format of its own instead of the standard Java
 * serialization stream. Calls to writeObject reach writeObjectOverride, which applies any
 * writeReplace and replaceObject substitution and then hands the value to a Writer chosen by its
 * class. Each Writer emits a one-byte type id followed by its payload, using this stream's
 * big-endian primitive writers. All payload bytes collect in an in-memory buffer while
 * typeForClass and typeForPackage hand out per-block byte ids for the classes and packages seen.
 * flush sends a version byte, the package table, the class table and then the buffered payload to
 * the wrapped stream, and resets the tables, so each flushed block carries its own id assignments.
 */
package alt.dev.szfoundation;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UTFDataFormatException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SZObjectOutputStream extends ObjectOutputStream { 	
	private static final byte Version1 = (byte) 0x80;
	/**
	 * Written as the first byte of every flushed block; _packageCounter and reset derive the first
	 * package id from it as Version + 2.
	 */
	private static final byte Version = Version1; // format version
		
	private static final int BufferSize = 1024 * 8; // output buffer size

	/**
	 * Type byte used for a null value, a null class and a null package name.
	 */
	final static byte NullType = (byte) 0x80;
	
	/**
	 * Written before every array, followed by the component class id rather than an id for the
	 * array class.
	 */
	final static byte ArrayType = (byte) 0x81;
	
	final static byte StringType = (byte) 0x82;
	/**
	 * String gets the reserved StringType id instead of a counter value and is dropped from the
	 * class table on flush, so no table entry is ever written for it.
	 */
	final static Class StringClass = StringWriter.Type;
	
	/**
	 * Package id for java.lang classes; typeForPackage returns it without storing it in
	 * _packageMap, so java.lang never appears in the flushed package table.
	 */
	final static byte LangType = (byte) 0x81; // type for any "java.lang" package class
	final static String LangPackageName = "java.lang"; // used for java.lang classes
	
	//////////////////////////////////////////////////////////////////////
	
	private final static Class[] _methodTypes = new Class[] {};
	/**
	 * Empty parameter types and arguments, used to look up and invoke a no-argument writeReplace.
	 */
	private final static Object[] _methodArguments = new Object[] {};
  
	/**
	 * Maps a class to its accessible writeReplace Method, or to Boolean.FALSE when the class
	 * declares none; shared by all streams, and the synchronized wrapper allows concurrent use.
	 */
	private final static Map _methodMap = Collections.synchronizedMap(
		new HashMap()
	);
	
	/**
	 * Returns the result of the value's own writeReplace, or the value itself when its class
	 * declares none. Only a method declared directly on the exact runtime class is found, not an
	 * inherited one. The lookup result, including a miss, is cached per class so reflection runs
	 * once per class; an exception from the invocation is logged and the original value is
	 * returned.
	 */
	private static Object altValue(Object value) {
		Class c = value.getClass();
		Object o = _methodMap.get(c);
		if (o == null) {
			try {
				o = c.getDeclaredMethod("writeReplace", _methodTypes);
				((Method) o).setAccessible(true);
			}
			catch (NoSuchMethodException e) {
				// Marks a miss so later calls skip the reflective lookup; only a cached Method
				// leads to an invocation below.
				o = Boolean.FALSE;
			}
			_methodMap.put(c, o);
		}
		if (o instanceof Method) {
			try {
				return ((Method) o).invoke(value, _methodArguments);
			}
			catch (Exception e) {
				SZLog.warning(e);
			}
		}
		return value;
	}
	
	
	//////////////////////////////////////////////////////////////////////
	
	private OutputStream _outputStream = null;

	/**
	 * Collects every payload byte until flush; nothing reaches _outputStream before then.
	 */
	private final ByteArrayOutputStream _buffer = new ByteArrayOutputStream(BufferSize);
		
	/**
	 * Next class id. It starts just past the reserved null, array and string bytes, at 0x83 (-125
	 * as a signed byte), and counts up through zero, so 252 counter values fit before typeForClass
	 * throws.
	 */
	private byte _typeCounter = (byte) (StringType + 1); // start type value, after reserved types
	/**
	 * Class to Byte id for the current block; cleared by reset.
	 */
	private final Map _classMap = new HashMap();
	
	/**
	 * Next package id, starting at Version + 2 = 0x82 (-126); java.lang uses the fixed LangType
	 * and never takes a counter value.
	 */
	private byte _packageCounter = (byte) (Version + 2); // start package value

	/**
	 * Package name to Byte id for the current block, written as the package table by flush.
	 */
	private final Map _packageMap = new HashMap();
	
	//////////////////////////////////////////////////////////////////////
	
	public abstract static class Writer {
		/**
		 * The static initializer builds one instance of each class here, and the scan in write
		 * tries them in this order. Externalizable is therefore tried before Collection and Map,
		 * and DefaultWriter, which accepts anything, must stay last. NullWriter must stay first
		 * because _nullWriter is taken from index 0.
		 */
		private final static Class Classes[] = new Class[] {
			NullWriter.class,
			StringWriter.class,
			ClassWriter.class,
			ExternalizableWriter.class,
			CollectionWriter.class,
			MapWriter.class,
			BooleanWriter.class,
			CharacterWriter.class,
			ByteWriter.class,
			ShortWriter.class,
			IntegerWriter.class,
			LongWriter.class,
			FloatWriter.class,
			DoubleWriter.class,
			DateWriter.class,
			ArrayWriter.class,
			DefaultWriter.class
		};
		
		/**
		 * Scan order used when no exact-class entry exists; register replaces this array with a
		 * copy that has the new writer in front.
		 */
		private static Writer[] _writers = null;
		private static Writer _nullWriter = null;
		/**
		 * Exact runtime class to Writer. It holds each writer's own type plus every class resolved
		 * by the scan, so later values of that class skip the scan.
		 */
		private final static Map _writerMap = Collections.synchronizedMap(
			new HashMap()
		);
		
		static { 
			// A writer that fails to instantiate is logged, and its slot in _writers stays null.
			int n = Classes.length;
			_writers = new Writer[n];
			for (int i = 0; i < n; i++) {
				Class c = Classes[i];
				try {
					Writer writer = (Writer) c.newInstance();
					_writers[i] = writer;
					// Writers whose type is null (null, array and default) are reached only
					// through canHandleValue during the scan.
					if (writer.type() != null) {
						_writerMap.put(writer.type(), writer);
					}
				}
				catch (Exception e) {
					SZLog.warning(e);
				}
			}
			_nullWriter = _writers[0];
		}
		
		protected Writer() {
			 // empty
		}
		
		protected abstract Class type();
		protected abstract void writeValue(SZObjectOutputStream out, Object value) throws IOException;
		
		/**
		 * Matches any value whose class is type() or a subclass or implementer of it.
		 */
		protected boolean canHandleValue(Object value) {
			return type().isAssignableFrom(value.getClass());
		}
		
		/**
		 * Register custom object output writer.
		 *
		 * @param writer
		 * @throws IllegalArgumentException if writer is null
		 */
		public static void register(Writer writer) {
			// The new writer goes to the front of the scan order, so it is tried before every
			// built-in writer, and its type replaces the exact-class entry. Classes already cached
			// in _writerMap by an earlier scan keep their cached writer.
			if (writer != null) {
				List list = new ArrayList(Arrays.asList(_writers));
				list.add(0, writer);
				
				_writers = (Writer[]) list.toArray(new Writer[list.size()]);
					
				if (writer.type() != null) {
					_writerMap.put(writer.type(), writer);
				}
			}
			else {
				throw new IllegalArgumentException("SZObjectOutputStream.register: null writer.");
			}
		}
		
		/**
		 * Resolves the writer in three steps: _nullWriter for null, then the exact-class cache,
		 * then a linear scan whose first match is cached for that class. With only the built-in
		 * writers, the first ArrayList misses the cache, fails the null, String, Class and
		 * Externalizable checks and is taken by CollectionWriter; that result is cached, so the
		 * next ArrayList is found directly. If no writer matches, only a warning is logged and
		 * nothing is written for the value.
		 */
		private final static void write(SZObjectOutputStream out, Object value) throws IOException {
			Writer writer = null;

			if (value == null) {
				writer = _nullWriter;
			}
			else {
				writer = (Writer) _writerMap.get(value.getClass());
			}
			
			if (writer == null) {			
				for (int i = 0, n = _writers.length; i < n; i++) {
					Writer w = (Writer) _writers[i];
					if (w.canHandleValue(value)) {
						writer = w;
						_writerMap.put(value.getClass(), writer);
						break;
					}
				}
			}
			
			if (writer != null) {
				writer.writeValue(out, value);
			}
			else {
				SZLog.warning("Don't know how to handle: "+ value);
			}
		}
	}
	
	/**
	 * Writes only the NullType byte, with no class id or payload.
	 */
	private static final class NullWriter extends Writer {
		protected NullWriter() {
			// empty
		}
		
		protected final boolean canHandleValue(Object value) {
			return (value == null);
		}
		
		protected final Class type() {
			return null; // special case
		}
		
		protected final void writeValue(SZObjectOutputStream out, Object value) throws IOException {
			out.write(NullType);
		}
	}
	
	/**
	 * typeForClass maps String to StringType, so a string is written as that byte followed by
	 * writeUTF's two-byte length and its modified UTF-8 bytes.
	 */
	private static final class StringWriter extends Writer {
		private final static Class Type = String.class;
	
		protected StringWriter() {
			// empty
		}
		
		protected final Class type() {
			return Type;
		}
		
		protected final void writeValue(SZObjectOutputStream out, Object value) throws IOException {
			out.write(out.typeForValue(value));
			out.writeUTF((String) value);
		}
	}
	
	private static final class ClassWriter extends Writer {
		private final static Class Type = Class.class;
		
		protected ClassWriter() {
			// empty
		}
		
		protected final Class type() {
			return Type;
		}
		
		/**
		 * Writes the id of Class itself and then the id of the described class, which also
		 * registers that class and its package in the tables flushed with this block.
		 */
		protected final void writeValue(SZObjectOutputStream out, Object value) throws IOException {
			out.write(out.typeForValue(value));
			out.write(out.typeForClass((Class) value));
		}
	}
	
	private static final class ExternalizableWriter extends Writer {
		private final static Class Type = Externalizable.class;
		
		protected ExternalizableWriter() {
			// empty
		}
		
		protected final Class type() {
			return Type;
		}
		
		protected final void writeValue(SZObjectOutputStream out, Object value) throws IOException {
			// After the type id the object writes its own data through this stream's primitive
			// methods and writeObject. No length is recorded, so a reader must consume exactly
			// what writeExternal produced.
			out.write(out.typeForValue(value));
			((Externalizable) value).writeExternal(out);
		}
	}
	
	private static final class CollectionWriter extends Writer {
		private final static Class Type = Collection.class;
		
		protected CollectionWriter() {
			// empty
		}
		
		protected final Class type() {
			return Type;
		}
		
		/**
		 * Format: type id, four-byte element count, then each element through writeObjectOverride,
		 * so elements get the same replacement and dispatch as top-level values.
		 */
		protected final void writeValue(SZObjectOutputStream out, Object value) throws IOException {
			final Collection list = (Collection) value;
			
			out.write(out.typeForValue(value));
			out.writeInt(list.size());
			
			Iterator it = list.iterator();
			while (it.hasNext()) {
				out.writeObjectOverride(it.next());
			}
		}
	}
	
	private static final class MapWriter extends Writer {
		private final static Class Type = Map.class;
			
		protected MapWriter() {
			// empty
		}
		
		protected final Class type() {
			return Type;
		}
		
		/**
		 * Format: type id, four-byte entry count, then key and value alternately in keySet
		 * iteration order; each value is fetched with get rather than from an entry set.
		 */
		protected final void writeValue(SZObjectOutputStream out, Object value) throws IOException {
			final Map dictionary = (Map) value;
			
			out.write(out.typeForValue(value));
			out.writeInt(dictionary.size());
			
			Iterator it = dictionary.keySet().iterator();
			while (it.hasNext()) {
				Object key = it.next();
				Object eachValue = dictionary.get(key);
				out.writeObjectOverride(key);
				out.writeObjectOverride(eachValue);
			}
		}
	}
	
	/**
	 * This and the wrapper writers below each write their class id followed by a fixed-width
	 * big-endian value: one byte for Boolean and Byte, two for Character and Short, four for
	 * Integer and Float, eight for Long and Double.
	 */
	private static final class BooleanWriter extends Writer {
		private final static Class Type = Boolean.class;
			
		protected BooleanWriter() {
			// empty
		}
		
		protected final Class type() {
			return Type;
		}
		
		protected final void writeValue(SZObjectOutputStream out, Object value) throws IOException {
			out.write(out.typeForValue(value));
			// One byte, 1 for true and 0 for false.
			out.writeBoolean(((Boolean) value).booleanValue());
		}
	}
	
	private static final class CharacterWriter extends Writer {
		private final static Class Type = Character.class;
			
		protected CharacterWriter() {
			// empty
		}
		
		protected final Class type() {
			return Type;
		}
		
		protected final void writeValue(SZObjectOutputStream out, Object value) throws IOException {
			out.write(out.typeForValue(value));
			out.writeChar(((Character) value).charValue());
		}
	}
	
	private static final class ByteWriter extends Writer {
		private final static Class Type = Byte.class;
			
		protected ByteWriter() {
			// empty
		}
		
		protected final Class type() {
			return Type;
		}
		
		protected final void writeValue(SZObjectOutputStream out, Object value) throws IOException {
			out.write(out.typeForValue(value));
			out.write(((Byte) value).byteValue());
		}
	}
	
	private static final class ShortWriter extends Writer {
		private final static Class Type = Short.class;
			
		protected ShortWriter() {
			// empty
		}
		
		protected final Class type() {
			return Type;
		}
		
		protected final void writeValue(SZObjectOutputStream out, Object value) throws IOException {
			out.write(out.typeForValue(value));
			out.writeShort(((Short) value).shortValue());
		}
	}
	
	private static final class IntegerWriter extends Writer {
		private final static Class Type = Integer.class;
			
		protected IntegerWriter() {
			// empty
		}
		
		protected final Class type() {
			return Type;
		}
		
		protected final void writeValue(SZObjectOutputStream out, Object value) throws IOException {
			out.write(out.typeForValue(value));
			out.writeInt(((Integer) value).intValue());
		}
	}
	
	private static final class LongWriter extends Writer {
		private final static Class Type = Long.class;
			
		protected LongWriter() {
			// empty
		}
		
		protected final Class type() {
			return Type;
		}
		
		protected final void writeValue(SZObjectOutputStream out, Object value) throws IOException {
			out.write(out.typeForValue(value));
			out.writeLong(((Long) value).longValue());
		}
	}
	
	private static final class FloatWriter extends Writer {
		private final static Class Type = Float.class;
			
		protected FloatWriter() {
			// empty
		}
		
		protected final Class type() {
			return Type;
		}
		
		protected final void writeValue(SZObjectOutputStream out, Object value) throws IOException {
			out.write(out.typeForValue(value));
			out.writeFloat(((Float) value).floatValue());
		}
	}
	
	private static final class DoubleWriter extends Writer {
		private final static Class Type = Double.class;
			
		protected DoubleWriter() {
			// empty
		}
		
		protected final Class type() {
			return Type;
		}
		
		protected final void writeValue(SZObjectOutputStream out, Object value) throws IOException {
			out.write(out.typeForValue(value));
			out.writeDouble(((Double) value).doubleValue());
		}
	}
	
	private static final class DateWriter extends Writer {
		private final static Class Type = Date.class;
			
		protected DateWriter() {
			// empty
		}
		
		protected final Class type() {
			return Type;
		}
		
		protected final void writeValue(SZObjectOutputStream out, Object value) throws IOException {
			out.write(out.typeForValue(value));
			// Only getTime survives, as an eight-byte long; the id still records the exact runtime
			// class, which may be a subclass of Date.
			out.writeLong(((Date) value).getTime());
		}
	}
	
	private static final class ArrayWriter extends Writer {
		protected ArrayWriter() {
			// empty
		}
		
		protected final boolean canHandleValue(Object value) {
			return value.getClass().isArray();
		}
		
		protected final Class type() {
			return null; // special case
		}
		
		/**
		 * Format: ArrayType, the component class id, a four-byte length, then the elements. Object
		 * arrays recurse per element, so an int[][] writes the id of int[] and then each inner
		 * array as a full array record. Primitive arrays write raw big-endian values, and byte
		 * arrays are copied in one call.
		 */
		protected void writeValue(SZObjectOutputStream out, Object value) throws IOException {
			final Class subType = value.getClass().getComponentType();

			out.write(ArrayType);
			out.write(out.typeForClass(subType));
			
			// Any reference component type, nested arrays and interfaces included, can be cast to
			// Object[] because reference arrays are covariant.
			if (subType.isPrimitive() == false) {
				// non-primitive type
				Object[] array = (Object[]) value;
				int length = array.length;
				out.writeInt(length);
				for (int i = 0; i < length; i++) {
					out.writeObjectOverride(array[i]);
				}
			}
			else if (subType == int.class) {
				int[] array = (int[]) value;
				int length = array.length;
				out.writeInt(length);
				for (int i = 0; i < length; i++) {
					out.writeInt(array[i]);
				}
			}
			else if (subType == byte.class) {
				byte[] array = (byte[]) value;
				int length = array.length;
				out.writeInt(length);
				out.write(array, 0, length);
			}
			else if (subType == long.class) {
				long[] array = (long[]) value;
				int length = array.length;
				out.writeInt(length);
				for (int i = 0; i < length; i++) {
					out.writeLong(array[i]);
				}
			}
			else if (subType == float.class) {
				float[] array = (float[]) value;
				int length = array.length;
				out.writeInt(length);
				for (int i = 0; i < length; i++) {
					out.writeFloat(array[i]);
				}
			}
			else if (subType == double.class) {
				double[] array = (double[]) value;
				int length = array.length;
				out.writeInt(length);
				for (int i = 0; i < length; i++) {
					out.writeDouble(array[i]);
				}
			}
			else if (subType == short.class) {
				short[] array = (short[]) value;
				int length = array.length;
				out.writeInt(length);
				for (int i = 0; i < length; i++) {
					out.writeShort(array[i]);
				}
			}
			else if (subType == char.class) {
				char[] array = (char[]) value;
				int length = array.length;
				out.writeInt(length);
				for (int i = 0; i < length; i++) {
					out.writeChar(array[i]);
				}
			}
			else if (subType == boolean.class) {
				boolean[] array = (boolean[]) value;
				int length = array.length;
				out.writeInt(length);
				for (int i = 0; i < length; i++) {
					out.writeBoolean(array[i]);
				}
			}
			else {
				throw new RuntimeException("SZObjectOutputStream.ArrayWriter.writeValue: unknown value "+ value.getClass().getName());
			}
		}
	}
	
	private static final class DefaultWriter extends Writer {
		protected DefaultWriter() {
			// empty
		}
		
		protected final boolean canHandleValue(Object value) {
			return true;
		}
		
		protected final Class type() {
			return null; // special case
		}
		
		/**
		 * Fallback for any value that no earlier writer accepts: the reader gets only the class id
		 * and the toString text, and text longer than 65535 encoded bytes makes writeUTF throw
		 * UTFDataFormatException.
		 */
		protected final void writeValue(SZObjectOutputStream out, Object value) throws IOException {
			out.write(out.typeForValue(value));
			out.writeUTF(value.toString());
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// constructors
	
	public SZObjectOutputStream(OutputStream out) throws IOException {
		// The protected no-argument constructor makes ObjectOutputStream send writeObject to
		// writeObjectOverride and write no stream header of its own.
		super();
		setOutputStream(out);
	}
	
	//////////////////////////////////////////////////////////////////////
	// utils

	/**
     * Closes this output stream.  First calls <code>flush()</code> to
	 * flush all pending output bytes to the output stream and then
	 * closes the outut stream.
     */	
	public final void close() throws IOException {
		// Flushing first sends any pending block, which would otherwise be lost when the wrapped
		// stream closes.
		flush();
		outputStream().close();
	}

	/**
     * Does nothing; default fields are not written.
     */	
	public final void defaultWriteObject() throws IOException {
		// empty
	}

	/**
     * Flush all pending output bytes to the output stream.
     */
	public final void flush() throws IOException {
		// Writes only when something is pending, so a flush with nothing written sends no version
		// byte. Block layout: version byte; one-byte package count; for each package its id, a
		// one-byte name length and the name bytes; one-byte class count; for each class its
		// package id, class id, one-byte name length and unqualified name bytes; finally the
		// buffered payload. Table order follows HashMap iteration, so a reader must match entries
		// by id, not by position.
		if ((_classMap.isEmpty() == false) || (_buffer.size() > 0)) {
			OutputStream out = outputStream();
			
			// version
			out.write(Version);
			
			// packages
			out.write((byte) _packageMap.size());
			Iterator it = _packageMap.keySet().iterator();
			while (it.hasNext()) {
				final String name = (String) it.next();
				final Byte packageType = (Byte) _packageMap.get(name);
				// getBytes encodes with the platform default charset, and write(int) keeps only
				// the low eight bits of the length, so the length byte is exact only for names
				// under 256 bytes.
				final byte[] utf8Bytes = name.getBytes();
				
				out.write(packageType.byteValue());
				out.write(utf8Bytes.length);
				out.write(utf8Bytes);
			}
			
			// classes
			_classMap.remove(StringClass);
			out.write((byte) _classMap.size());
			it = _classMap.keySet().iterator();
			while (it.hasNext()) {
				Class eachClass = (Class) it.next();
				// Each class's package was registered when the class got its id, so this returns
				// the stored id, or LangType for java.lang, instead of allocating a new one after
				// the package table is already written.
				byte packageType = typeForPackage(SZRuntime.packageNameForObject(eachClass));
				Byte classType = (Byte) _classMap.get(eachClass);
				byte[] utf8Bytes = SZRuntime.unqualifiedClassNameForObject(eachClass).getBytes();
				
				out.write(packageType);
				out.write(classType.byteValue());
				out.write(utf8Bytes.length);
				out.write(utf8Bytes);
			}
			
			// content
			_buffer.flush();
			out.write(_buffer.toByteArray());
			
			out.flush();
			
			// Clearing the tables and the buffer makes the next block assign ids afresh from the
			// same starting values.
			reset();
		}
	}
	
	// access
	
	private final OutputStream outputStream() {
		return _outputStream;
	}
	
	//////////////////////////////////////////////////////////////////////
    // OVERRIDE writers & flushers
	
	public final ObjectOutputStream.PutField putFields() throws IOException {
		// Field-based writing is not supported; callers get null instead of a PutField.
		return null;
	}
	
	/**
	 * Discards the unflushed payload along with the id tables, so calling it between writes loses
	 * everything written since the last flush.
	 */
	public final void reset() throws IOException {
		_typeCounter = (byte) (StringType + 1);
		_packageCounter = (byte) (Version + 2);
		_classMap.clear();
		_packageMap.clear();
		_buffer.reset();
	}
	
	private final void setOutputStream(OutputStream out) {
		// Rejecting null here gives flush and close a target for every later write.
		if (out != null) {
			_outputStream = out;
		}
		else {
			throw new IllegalArgumentException("SZObjectOutputStream.setOutputStream: null value.");
		}
	}
	
	/**
	 * Returns the block-local id for a class and allocates one the first time the class is seen.
	 * In a fresh block where Integer comes first, Integer gets 0x83 and the next class 0x84.
	 * String takes StringType but still advances the counter, so a class seen right after it gets
	 * 0x84. A new class also registers its package, so flush can write a package id for every
	 * class.
	 */
	private final byte typeForClass(Class value) {
		byte type;
		
		if (value != null) {
			Byte v = (Byte) _classMap.get(value);
			
			if (v == null) {
				if (StringClass == value) {
					type = StringType;
				}
				else {
					type = _typeCounter;
				}
				
				v = new Byte(type);
				// The check runs after type is chosen, so the value equal to Byte.MAX_VALUE is
				// never stored; reaching it throws IllegalStateException.
				if (_typeCounter == Byte.MAX_VALUE) {
					SZLog.error("Overflow: "+_typeCounter);
					throw new IllegalStateException("SZObjectOutputStream.typeForClass: too many classes.");
				}
				else {
					_typeCounter++;
				}
			
				_classMap.put(value, v);
				
				// allocate corresponding package
				final String packageName = SZRuntime.packageNameForObject(value);
				typeForPackage(packageName);
			}
			else {
				type = v.byteValue();
			}
		}
		else {
			type = NullType;
		}
		
		return type;
	}
	
	/**
	 * java.lang is tested first, so it maps to LangType without entering _packageMap. Any other
	 * non-null name gets a stored id from _packageCounter, starting at 0x82, and null gives
	 * NullType. Reaching Byte.MAX_VALUE throws IllegalStateException, as in typeForClass.
	 */
	private final byte typeForPackage(String value) {
		byte type;
		
		if (SZObjectOutputStream.LangPackageName.equals(value)) {
			type = LangType;
		}
		else if (value != null) {
			Byte v = (Byte) _packageMap.get(value);
			if (v == null) {
				type = _packageCounter;
				v = new Byte(type);
				if (_packageCounter == Byte.MAX_VALUE) {
					SZLog.error("Overflow: "+_packageCounter);
					throw new IllegalStateException("SZObjectOutputStream.typeForPackage: too many packages.");
				}
				else {
					_packageCounter++;
				}
			
				_packageMap.put(value, v);
			}
			else {
				type = v.byteValue();
			}
		}
		else {
			type = NullType;
		}
		
		return type;
	}
	
	/**
	 * Gives the id of the value's runtime class, allocating it if new, or NullType for null;
	 * writers call it to emit their leading type byte.
	 */
	public final byte typeForValue(Object value) {
		byte type;
		
		if (value != null) {
			type = typeForClass(value.getClass());
		}
		else {
			type = NullType;
		}
		
		return type;
	}
			
	/**
     * Ignored; the protocol version is not used.
	 * See java.io.ObjectStreamConstants.
     */	
	public final void useProtocolVersion(int version) throws IOException {
		// empty
	}

	/**
     * Write byte.
     * 
     * @param val
	 * @throws IOException
     */
	public final void write(int val) throws IOException {
		// This and every primitive write below append to _buffer only; the wrapped stream sees the
		// bytes at flush.
		_buffer.write(val);
	}

	/**
     * Write byte array.
     * 
     * @param bytes
	 * @throws IOException
     */
	public final void write(byte[] bytes) throws IOException {
		_buffer.write(bytes);
	}

	/**
     * Write byte array.
     * 
     * @param srcArray
     * @param offset
     * @param count
	 * @throws IOException
     */
	public final void write(byte[] srcArray, int offset, int count) throws IOException {
		_buffer.write(srcArray, offset, count);
	}

	/**
     * Write boolean.
     * 
     * @param val
	 * @throws IOException
     */
	public final void writeBoolean(boolean val) throws IOException {
		_buffer.write(val ? 1 : 0);
	}

	/**
     * Write byte.
     * 
     * @param val
	 * @throws IOException
     */
	public final void writeByte(int val) throws IOException {
		_buffer.write(val);
	}

	/**
     * Write bytes.
     * 
     * @param str
	 * @throws IOException
     */
	public final void writeBytes(String str) throws IOException {
		// Keeps only the low eight bits of each char, so 0x0100 is written as 0x00, with no length
		// prefix.
		char[] chars = str.toCharArray();
		for (int i = 0, n = chars.length; i < n; i++) {
			_buffer.write((byte) chars[i]);
		}
	}
	
	/**
     * Write char.
     * 
     * @param val
	 * @throws IOException
     */
	public final void writeChar(int val) throws IOException {
		// Big-endian, high byte first: 'A' (0x0041) becomes 00 41.
		_buffer.write((val >>> 0x08) & 0xFF);
		_buffer.write((val >>>	   0) & 0xFF);
	}

	/**
     * Write chars.
     * 
     * @param str
	 * @throws IOException
     */
	public final void writeChars(String str) throws IOException {
		// Two bytes per char, high byte first, with no length prefix.
		char[] chars = str.toCharArray();
		for (int i = 0, n = chars.length; i < n; i++) {
			char ch = chars[i];
			_buffer.write((ch >>> 0x08) & 0xFF);
			_buffer.write((ch >>>	  0) & 0xFF);
		}
	}
	
	/**
     * Write double.
     * 
     * @param val
	 * @throws IOException
     */
	public final void writeDouble(double val) throws IOException {
		// doubleToLongBits maps every NaN to one canonical bit pattern, which is then written as
		// an eight-byte big-endian long.
		writeLong(Double.doubleToLongBits(val));
	}
	
	/**
     * Does nothing; fields are not written.
     * 
	 * @throws IOException
     */
	public final void writeFields() throws IOException {
		// empty
	}
	
	/**
     * Write float.
     * 
     * @param val
	 * @throws IOException
     */
	public final void writeFloat(float val) throws IOException {
		// floatToIntBits maps every NaN to one canonical bit pattern, which is then written as
		// four big-endian bytes.
		writeInt(Float.floatToIntBits(val));
	}
	
	/**
     * Write int.
     * 
     * @param val
	 * @throws IOException
     */
	public final void writeInt(int val) throws IOException {
		// Big-endian: 0x01020304 is written as 01 02 03 04.
		_buffer.write((val >>> 0x18) & 0xFF);
		_buffer.write((val >>> 0x10) & 0xFF);
		_buffer.write((val >>> 0x08) & 0xFF);
		_buffer.write((val >>>    0) & 0xFF);
	}
	
	/**
     * Write long.
     * 
     * @param val
	 * @throws IOException
     */
	public final void writeLong(long val) throws IOException {
		// Eight bytes, most significant first.
		_buffer.write(((int) (val >>> 0x38)) & 0xFF);
		_buffer.write(((int) (val >>> 0x30)) & 0xFF);
		_buffer.write(((int) (val >>> 0x28)) & 0xFF);
		_buffer.write(((int) (val >>> 0x20)) & 0xFF);
		_buffer.write(((int) (val >>> 0x18)) & 0xFF);
		_buffer.write(((int) (val >>> 0x10)) & 0xFF);
		_buffer.write(((int) (val >>> 0x08)) & 0xFF);
		_buffer.write(((int) (val >>>	  0)) & 0xFF);	
	}
	
	/**
     * Overriden method in order to serialize objects.
     * 
     * @param value
	 * @throws IOException
     */
	protected final void writeObjectOverride(Object value) throws IOException {
		// Substitution runs in two stages: a Serializable value's own writeReplace, then this
		// stream's replaceObject, called here whether or not enableReplaceObject was set. When a
		// stage yields a different non-null object, the method starts over with it, so the
		// replacement passes through both stages too. A null result continues as null and is
		// written as NullType. Collection elements and map entries come back through here as well.
		if ((value instanceof Serializable) == true) {
			Object rv = altValue(value);
			if (rv != null) {
				if (rv != value) {
					writeObjectOverride(rv);
					return;
				}
			}
			else {
				value = rv;
			}
		}
		Object replacementObject = replaceObject(value);
		if (replacementObject != null) {
			if (replacementObject != value) {
				writeObjectOverride(replacementObject);
				return;
			}
		}
		else {
			value = replacementObject;
		}
		Writer.write(this, value);
	}
	
	/**
     * Write short.
     * 
     * @param val
	 * @throws IOException
     */
	public final void writeShort(int val) throws IOException {
		// Keeps the low 16 bits of val, high byte first.
		_buffer.write((val >>> 0x08) & 0xFF);
		_buffer.write((val >>>    0) & 0xFF);
	}

	/**
     * Write string encoded in modified UTF-8, preceded by its two-byte length.
     * 
     * @param str
	 * @throws IOException
     */
	public final void writeUTF(String str) throws IOException {
		// Encodes in two passes: the first counts encoded bytes, and the second fills an array of
		// that size plus two bytes for the big-endian length. Char 0 falls outside 0x0001..0x007F
		// and takes the two-byte form C0 80, as in modified UTF-8. Chars above 0x07FF, including
		// each half of a surrogate pair, take three bytes.
		final int length = str.length();
		final char[] strchars = new char[length];
		int utflen = 0;
		int offset = 0;
		str.getChars(0, length, strchars, 0);
		
		for (int i = 0; i < length; i++) {
			final char ch = strchars[i];
			if ((ch >= 0x0001) && (ch <= 0x007F)) {
				utflen++;
			}
			else if (ch > 0x07FF) {
				utflen = utflen + 3;
			}
			else {
				utflen = utflen + 2;
			}
		}
		
		// Checked before anything is buffered, so a string that is too long writes nothing; the
		// limit comes from the two-byte length field.
		if (utflen > 0xFFFF) {
			throw new UTFDataFormatException("SZObjectOutputStream.writeUTF: string too long (" + utflen + " bytes).");
		}
		final byte[] data = new byte[utflen + 2];
		data[offset++] = (byte) ((utflen >>> 8) & 0xFF);
		data[offset++] = (byte) ((utflen >>> 0) & 0xFF);
		
		for (int i = 0; i < length; i++) {
			final char ch = strchars[i];
			if ((ch >= 0x0001) && (ch <= 0x007F)) {
				data[offset++] = (byte) ch;
			}
			else if (ch > 0x07FF) {
				// Example: '€' (0x20AC) gives E2 82 AC.
				data[offset++] = (byte) (0xE0 | ((ch >> 12) & 0x0F));
				data[offset++] = (byte) (0x80 | ((ch >>	6) & 0x3F));
				data[offset++] = (byte) (0x80 | ((ch >>	0) & 0x3F));
			}
			else {
				// Example: 'é' (0x00E9) gives C3 A9, so the full record for "é" is 00 02 C3 A9.
				data[offset++] = (byte) (0xC0 | ((ch >> 6) & 0x1F));
				data[offset++] = (byte) (0x80 | ((ch >> 0) & 0x3F));
			}
		}
		
		// A single write puts the length and the text into the buffer together.
		_buffer.write(data);
	}

}
