/*
 * Turns strings and numbers into MD5 digests for use as keys, and wraps such a digest in a
 * comparable, externalizable key object. The static methods hash the default-charset bytes of a
 * string, of a number's text, or of a "|"-joined pair, so equal text always gives equal bytes. An
 * SZKey keeps its bytes with a hash code computed once in setBytes, orders itself by hex text and
 * serializes as a short length followed by the raw bytes.
 */
package alt.dev.szdb;

import alt.dev.szfoundation.SZByte;
import alt.dev.szfoundation.SZHexCoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.MessageDigest;
import java.util.Arrays;

public final class SZKey implements Comparable, Externalizable {
    private static final long serialVersionUID = 4231979907679569669L;
    
    public static final int	Length		= 32;
    private static final String	Separator	= "|";
    private static final String	MessageDigestName			= "MD5";
    
    
    /*
     * Instance Attributes
     */
    private byte[]		_bytes		= null;
    private transient int	_hashCode	= 0;
    
    /**
     * Needed by Externalizable; the bytes stay null and the hash code 0 until readExternal runs.
     */
    public SZKey() {
	super();
    }
    
    SZKey(byte[] bytes) {
	this();
	
	setBytes( bytes );
    }
    
    private byte[] bytes() {
	return _bytes;
    }
    
    /**
     * Hashes the number's toString, so Integer 5 and Long 5 give the same key, while Double 5.0
     * hashes "5.0" and differs.
     */
    public static byte[] bytesForValue(Number number) {
	if ( number == null )	throw new IllegalArgumentException( "SZKey.bytesForValue: null value." );
	
	return bytesForValue( number.toString() );
    }
    
    public static byte[] bytesForValue(String string) {
	if ( string == null )	throw new IllegalArgumentException( "SZKey.bytesForValue: null value." );
	
	try {
	    byte[] bytes	= string.getBytes();		// Get bytes
	    MessageDigest digest	= MessageDigest.getInstance( MessageDigestName );	// Get message digest
	    
	    return digest.digest( bytes );		// Encode
	}
	catch (Exception ex) {
	    throw new RuntimeException( "SZKey.bytesForValue: " + ex );
	}
    }
    
    /**
     * Joins the parts with "|" before hashing, so ("a", 5) hashes "a|5".
     */
    public static byte[] bytesForValues(String string, Number number) {
	if ( string == null )	throw new IllegalArgumentException( "SZKey.bytesForValues: null value." );
	if ( number == null )	throw new IllegalArgumentException( "SZKey.bytesForValues: null other value." );
	
	return bytesForValue( string + Separator + number.toString() );
    }
    
    public static byte[] bytesForValues(String string, String other) {
	if ( string == null )	throw new IllegalArgumentException( "SZKey.bytesForValues: null value." );
	if ( other == null )	throw new IllegalArgumentException( "SZKey.bytesForValues: null other value." );
	
	// ("a|b", "c") and ("a", "b|c") both hash "a|b|c" and give the same bytes.
	return bytesForValue( string + Separator + other );
    }
    
    public int compareTo(Object o1) {
	if ( o1 == null )	throw new IllegalArgumentException( "SZKey.compareTo: null object." );
	
        // Compares against the other object's toString, so any non-null object is accepted.
        return toString().compareTo( o1.toString() );
    }
    
    public boolean equals(Object other) {
	if ( this == other ) {
	    return true;
	}
	else if ( other instanceof SZKey ) {
	    // Compares byte contents, not array identity.
	    return Arrays.equals( bytes(), ((SZKey)other).bytes() );
	}
	else {
	    return false;
	}
    }
    
    public int hashCode() {
	// Value cached by setBytes, so the bytes are not hashed again.
	return _hashCode;
    }
    
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
	// Reads the two-byte length written by writeExternal, then that many bytes, and recomputes the
	// hash code.
	int length	= input.readShort();
	
	_bytes	= new byte[length];
	input.read( _bytes );
	
	setBytes( _bytes );
    }
    
    private void setBytes(byte[] bytes) {
	if ( bytes == null )	throw new IllegalArgumentException( "SZKey.setBytes: null value." );
	
	_bytes		= bytes;
	_hashCode	= SZByte.hashCodeForBytes( _bytes );
    }
    
    public String toString() {
	return SZHexCoder.encode( bytes() );
    }
    
    public void writeExternal(ObjectOutput output) throws IOException {
	output.writeShort( _bytes.length );
	output.write( _bytes );
    }
}
