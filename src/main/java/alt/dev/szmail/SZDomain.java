/*
 * Keeps one stored domain record per lowercased address domain, creating it when first seen with
 * its top-level domain and organization. It also derives a readable description from the domain
 * name and finds related addresses, faces and locations.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

// SZDomain: the domain part of the addresses, with its top-level domain and organization.
public final class SZDomain extends SZObject implements Comparable {

    static final String NameKey         = "name";
    static final String TLDKey          = "tld";
    static final String OrganizationKey = "organization";

    private static final String[] UniqueKeys = { NameKey };
    private static final String[] Keys       = { NameKey, TLDKey, OrganizationKey };

    /**
     * Finds the domain named after the address, or creates, fills and saves it. A new domain takes
     * its creation date from the envelope when one is given, otherwise from the address.
     */
    static SZDomain domainWithAddressInEnvelope( SZAddress address, SZEnvelope envelope ) {
        if( address != null ) {
            String name = nameForAddress( address.address() );
            SZStore store = address.store();
            SZDomain domain = (SZDomain)store.objectWithSpecification( new SZSpecification( SZDomain.class, new SZQualifier.KeyValue( NameKey, "equal", name )));
            if( domain == null ) {
                SZDate creationDate = ( envelope != null ) ? envelope.creationDate() : address.creationDate();
                domain = (SZDomain)createInstanceOfClassInStore( SZDomain.class, store, creationDate );
                // The name is stored before the top-level domain and organization lookups, which
                // are both handed this domain.
                domain.takeValueForKey( name, NameKey );
                domain.takeValueForKey( SZTLD.tldWithDomain( domain ), TLDKey );
                domain.takeValueForKey( SZOrganization.organizationWithEnvelopeInDomain( envelope, domain ), OrganizationKey );
                domain.saveChanges();
                SZLog.info( "Creating '" + name + "'." );
            }
            return domain;
        }
        throw new IllegalArgumentException( "SZDomain.domainWithAddressInEnvelope: null address." );
    }

    private static String nameForAddress( String address ) {
        int index = ( address != null ) ? address.lastIndexOf( '@' ) : -1;
        String name = ( index >= 0 ) ? address.substring( index + 1 ).trim().toLowerCase() : "";
        return ( name.length() > 0 ) ? name : "unknown";
    }

    public String name() {
        return (String)valueForKey( NameKey );
    }

    // The name without its top-level (and short second-level) labels, capitalized: lists.acme.co.uk is "Acme".
    public String description() {
        List labels = new ArrayList( SZString.componentsSeparatedByString( name(), "." ));
        int count = labels.size();
        if( count >= 2 && SZString.isLetter( (String)labels.get( count - 1 ))) {
            String tld = (String)labels.remove( --count );
            if( tld.length() == 2 && count >= 2 && ((String)labels.get( count - 1 )).length() <= 3 ) {
                labels.remove( --count );
            }
        }
        StringBuffer buffer = new StringBuffer();
        if( count > 0 ) {
            for( Iterator i = SZString.componentsSeparatedByNonLetterOrDigit( (String)labels.get( count - 1 )).iterator(); i.hasNext(); ) {
                String component = (String)i.next();
                if( component.length() > 0 ) {
                    buffer.append( SZString.capitalizeString( component.toLowerCase() )).append( " " );
                }
            }
        }
        String description = SZString.trimWhitespace( buffer.toString() );
        // If the description has no letter, such as when the chosen label holds only digits,
        // "Unknown" is returned.
        for( int i = 0; i < description.length(); i++ ) {
            if( Character.isLetter( description.charAt( i ))) {
                return description;
            }
        }
        return "Unknown";
    }

    public SZTLD tld() {
        return (SZTLD)valueForKey( TLDKey );
    }

    public SZOrganization organization() {
        return (SZOrganization)valueForKey( OrganizationKey );
    }

    public Collection addresses() {
        return store().objectsWithSpecification( new SZSpecification( SZAddress.class, new SZQualifier.KeyValue( SZAddress.DomainKey, "equal", this )));
    }

    /**
     * Falls back to the organization's face when the domain has no face of its own.
     */
    public SZFace face() {
        SZFace face = SZFace.face( this );
        if( face == null && organization() != null ) {
            face = organization().face();
        }
        return face;
    }

    public SZLocation location() {
        return SZLocation.locationWithDomain( this );
    }

    /**
     * Orders domains by name, ignoring case. A null argument or an argument of another class
     * throws instead of returning a result.
     */
    public int compareTo( Object object ) {
        if( object != null ) {
            if( object instanceof SZDomain ) {
                return name().compareToIgnoreCase( ((SZDomain)object).name() );
            }
            throw new IllegalArgumentException( "SZDomain.compareTo: '" + object.getClass().getName() + "' not instance of '" + getClass().getName() + "'." );
        }
        throw new IllegalArgumentException( "SZDomain.compareTo: null object." );
    }

    public String toString() {
        return name();
    }
}
