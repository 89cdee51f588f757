/*
 * Converts between byte arrays and hexadecimal text, two characters per byte, writing uppercase
 * digits and reading either case through a lookup table built once when the class loads.
 */
package alt.dev.szfoundation;

final public class SZHexCoder
{
private static final char[] EncodingMap = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
/**
 * Indexed by character code 0 to 127; holds each digit's value for '0'-'9', 'A'-'F' and 'a'-'f',
 * and -1 for every other code.
 */
private static final byte[] DecodingMap = new byte[128];

static
{
	java.util.Arrays.fill( SZHexCoder.DecodingMap, (byte)-1 );
	for( byte i = 0; i < SZHexCoder.EncodingMap.length; i++ )
	{
		SZHexCoder.DecodingMap[SZHexCoder.EncodingMap[i]] = i;
		SZHexCoder.DecodingMap[Character.toLowerCase( SZHexCoder.EncodingMap[i] )] = i;
	}
}


private SZHexCoder()
{
	super();
}


public static byte[] decode( String string )
{
	if( string != null )
	{
		int size = string.length();
		
		if( (size % 2) == 0 )
		{
			byte[] bytes = new byte[size / 2];
			char[] characters = string.toCharArray();
			
			for( int i = 0, j = 0; i < bytes.length; i++, j += 2 )
			{
				// Codes above 127 are rejected before the table lookup, which keeps the index in
				// bounds.
				if( (characters[j] > 127) || (characters[j + 1] > 127) || (SZHexCoder.DecodingMap[characters[j]] < 0) || (SZHexCoder.DecodingMap[characters[j + 1]] < 0) )
					throw new IllegalArgumentException( "SZHexCoder.decode: invalid character." );
				// The high digit is multiplied by 16 and the low digit added: "1f" gives 1*16+15 =
				// 31, and "FF" gives 255, which the byte cast stores as -1.
				bytes[i] = (byte)((SZHexCoder.DecodingMap[characters[j]] * 16) + SZHexCoder.DecodingMap[characters[j + 1]]);
			}
			
			return bytes;
		}
		else
			throw new IllegalArgumentException( "SZHexCoder.decode: odd number of characters." );
	}
	else
		throw new IllegalArgumentException( "SZHexCoder.decode: null string." );
}


public static String encode( byte[] bytes )
{
	if( bytes != null )
	{
		StringBuffer buffer = new StringBuffer();
		
		for( byte b : bytes )
		{
			// The mask clears the sign bits that the shift keeps, so the byte -1 encodes as "FF".
			buffer.append( SZHexCoder.EncodingMap[(b >> 4) & 0xf] );
			buffer.append( SZHexCoder.EncodingMap[b & 0xf] );
		}
		
		return buffer.toString();
	}
	else
		throw new IllegalArgumentException( "SZHexCoder.encode: null bytes." );
}

}
