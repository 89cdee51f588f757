/*
 * Static helpers for byte arrays: big-endian reads and writes of short, int and long at an offset,
 * an unsigned lexicographic comparison, and a shift-and-fold hash. ByteComparator exposes
 * compareBytes as a single shared Comparator instance. Out-of-range offsets and null arrays fail
 * with the usual array exceptions.
 */
package alt.dev.szfoundation;

import java.util.Comparator;

public final class SZByte
{
	/* SZByte() */
	private SZByte()
	{
	}
	
	/* SZByte.compareBytes(byte[], byte[]) */
	public static int compareBytes(byte[] lhsArray, byte[] rhsArray)
	{
		int minLen = Math.min(lhsArray.length, rhsArray.length);
		for (int index = 0; index < minLen; ++index) {
			// Non-negative bytes sort before negative ones, which gives unsigned order: 0x7F (127)
			// against 0x80 (-128 signed, 128 unsigned) returns -1.
			if (lhsArray[index] >= 0) {
				if (rhsArray[index] < 0) {
					return -1;
				} else if (lhsArray[index] < rhsArray[index]) {
					return -1;
				} else if (lhsArray[index] > rhsArray[index]) {
					return 1;
				}
			} else {
				if (rhsArray[index] >= 0) {
					return 1;
				} else if (lhsArray[index] < rhsArray[index]) {
					return -1;
				} else if (lhsArray[index] > rhsArray[index]) {
					return 1;
				}
			}
		}
		// With equal common prefixes, the shorter array sorts first: {1,2} against {1,2,3} returns
		// -1.
		if (lhsArray.length == rhsArray.length)
			return 0;
		if (lhsArray.length < rhsArray.length) {
			return -1;
		} else {
			return 1;
		}
	}
	
	/*	SZByte.hashCodeForBytes(byte[]) */
	public static int hashCodeForBytes(byte[] arrayOfBytes)
	{
		int numBytes	= arrayOfBytes.length;
		int hashCode	= 0;
		int g			= 0;
		for (int index = 0; index < numBytes; ++index) {
			// Each byte is added as a signed int after shifting in four bits; for {1,2}: 1, then
			// 16+2 = 18, with no top nibble to fold, so 18.
			hashCode = (hashCode << 4) + (int) arrayOfBytes[index];
			// When bits in the top nibble are set, they are folded down by the shift of 24 and
			// then cleared from the hash.
			g = hashCode & 0xf0000000;
			if (g != 0)
				hashCode ^= g >> 24;
			hashCode &= ~g;
		}
		return hashCode;
	}
	
	/*	SZByte.readIntFromBytes(byte[], int) */
	public static int readIntFromBytes(byte[] arrayOfBytes, int offset)
	{
		// Masking with 0xff stops sign extension, so bytes {0x12,0x34,0x56,0x78} at the offset
		// give 0x12345678; reads offset through offset+3.
		return ((arrayOfBytes[offset++] & 0x000000ff) << 24) | ((arrayOfBytes[offset++] & 0x000000ff) << 16) | ((arrayOfBytes[offset++] & 0x000000ff) << 8) | (arrayOfBytes[offset] & 0x000000ff);
	}
	
	/*	SZByte.readLongFromBytes(byte[], int) */
	public static long readLongFromBytes(byte[] arrayOfBytes, int offset)
	{
		// The low word is masked to 32 bits so its sign extension cannot overwrite the high word.
		return (((long) readIntFromBytes(arrayOfBytes, offset)) << 32) | (((long) readIntFromBytes(arrayOfBytes, offset + 4)) & 0xffffffffL);
	}
	
	/*	SZByte.readShortFromBytes(byte[], int) */
	public static short readShortFromBytes(byte[] arrayOfBytes, int offset)
	{
		// Reads two bytes big-endian; the cast gives a negative short when the first byte is 0x80
		// or above.
		return (short) (((arrayOfBytes[offset++] & 0x000000ff) << 8) | (arrayOfBytes[offset] & 0x000000ff));
	}
	
	/*	SZByte.writeIntToBytes(byte[], int, int) */
	public static void writeIntToBytes(byte[] arrayOfBytes, int index, int value) 
	{
		// Writes index through index+3 high byte first, the inverse of readIntFromBytes.
		arrayOfBytes[index++] = (byte) (value >>> 24);
		arrayOfBytes[index++] = (byte) (value >>> 16);
		arrayOfBytes[index++] = (byte) (value >>> 8);
		arrayOfBytes[index] = (byte) (value);
	}
	
	/*	SZByte.writeLongToBytes(byte[], int, long) */
	public static void writeLongToBytes(byte[] arrayOfBytes, int index, long value) 
	{
		arrayOfBytes[index++] = (byte) (value >>> 56);
		arrayOfBytes[index++] = (byte) (value >>> 48);
		arrayOfBytes[index++] = (byte) (value >>> 40);
		arrayOfBytes[index++] = (byte) (value >>> 32);
		arrayOfBytes[index++] = (byte) (value >>> 24);
		arrayOfBytes[index++] = (byte) (value >>> 16);
		arrayOfBytes[index++] = (byte) (value >>> 8);
		arrayOfBytes[index] = (byte) (value);
	}
	
	/*	SZByte.writeShortToBytes(byte[], int, short) */
	public static void writeShortToBytes(byte[] arrayOfBytes, int index, short value) 
	{
		// Sign extension from promoting the short does not matter, because the byte cast keeps
		// only the low 8 bits.
		arrayOfBytes[index++] = (byte) (value >>> 8);
		arrayOfBytes[index] = (byte) (value);
	}
	
	// Nested Classes
	
		/* SZByte.ByteComparator */
		public static final class ByteComparator implements Comparator
		{
			/**
			 * Shared stateless instance returned by comparator(); compare throws
			 * ClassCastException for anything that is not a byte[].
			 */
			private static final Comparator _comparator = new ByteComparator();
			
			/* SZByte.ByteComparator() */
			private ByteComparator()
			{
			}
			
			/* SZByte.ByteComparator.comparator() */
			public static Comparator comparator()
			{
				return _comparator;
			}
			
			/* SZByte.ByteComparator.compare(java.lang.Object, java.lang.Object) */
			public int compare(Object lhsObject, Object rhsObject)
			{
				return compareBytes((byte[]) lhsObject, (byte[]) rhsObject);
			}
		}
}
