/*
 * Parses a GMT offset in minutes from a message's Date header, or from the first Received header
 * when the Date header gives none. It compares and prints zones by that offset alone.
 */
package alt.dev.szmail;

import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

// SZTimeZone: the zone a message was written in, as its Date: (else its first Received:) header gives it.
public final class SZTimeZone implements Comparable {

    /**
     * Matched by position with Offsets, which holds minutes east of GMT; for example, "EST" at
     * index 3 gives -300.
     */
    private static final List Names = Arrays.asList( new String[] { "UT", "GMT", "Z", "EST", "EDT", "CST", "CDT", "MST", "MDT", "PST", "PDT" } );
    private static final int[] Offsets = { 0, 0, 0, -300, -240, -360, -300, -420, -360, -480, -420 };

    private int _offset = 0;

    private SZTimeZone( int offset ) {
        super();
        _offset = offset;
    }

    static SZTimeZone timeZoneWithEnvelope( SZEnvelope envelope ) throws Exception {
        if( envelope != null ) {
            MimeMessage message = envelope.mail().message();
            SZTimeZone zone = timeZoneWithString( message.getHeader( "Date", null ));
            String received = message.getHeader( "Received", null );
            if( zone == null && received != null ) {
                // Only the first Received header is read, and only the text after its last ';';
                // without a ';' the whole header is parsed.
                zone = timeZoneWithString( received.substring( received.lastIndexOf( ';' ) + 1 ));
            }
            return zone;
        }
        throw new IllegalArgumentException( "SZTimeZone.timeZoneWithEnvelope: null envelope." );
    }

    static SZTimeZone timeZoneWithString( String date ) {
        if( date != null ) {
            // Parenthesized comments are removed and tokens are scanned from the end, so the last
            // offset or zone name wins. For example, "10:52:37 -0130" gives 1 * 60 + 30 = 90
            // minutes, negated to -90.
            String[] tokens = date.replaceAll( "\\([^)]*\\)", " " ).trim().split( "\\s+" );
            for( int i = tokens.length - 1; i >= 0; i-- ) {
                String token = tokens[i];
                // Exactly a sign and four digits; other tokens are checked against the known zone
                // names, ignoring case.
                if( token.matches( "[+-]\\d{4}" )) {
                    int minutes = Integer.parseInt( token.substring( 1, 3 )) * 60 + Integer.parseInt( token.substring( 3 ));
                    return new SZTimeZone( token.charAt( 0 ) == '-' ? -minutes : minutes );
                }
                int index = Names.indexOf( token.toUpperCase() );
                if( index >= 0 ) {
                    return new SZTimeZone( Offsets[index] );
                }
            }
        }
        // Returns null for a null string or when no token is an offset or a known name.
        return null;
    }

    public int compareTo( Object object ) {
        if( object instanceof SZTimeZone ) {
            // Offsets lie in a range of a few thousand minutes, so the subtraction cannot
            // overflow.
            return _offset - ((SZTimeZone)object)._offset;
        }
        throw new IllegalArgumentException( "SZTimeZone.compareTo: '" + object + "' not instance of '" + getClass().getName() + "'." );
    }

    public boolean equals( Object object ) {
        return ( object instanceof SZTimeZone ) && ((SZTimeZone)object)._offset == _offset;
    }

    public int hashCode() {
        return _offset;
    }

    public String toString() {
        int minutes = Math.abs( _offset );
        // Prints hours and minutes with two digits each; for example, -90 gives "GMT-01:30" and 0
        // gives "GMT+00:00".
        return "GMT" + ( _offset < 0 ? "-" : "+" ) + ( minutes / 60 < 10 ? "0" : "" ) + minutes / 60 + ":" + ( minutes % 60 < 10 ? "0" : "" ) + minutes % 60;
    }
}
