/*
 * Keeps one store record per distinct mail or news address, normalized by valueForAddress. Both
 * factories first look for an existing record with that normalized value and create, fill and save
 * a new one only when none is found. New records get their type, address, decoded personal name,
 * an SZName and an SZDomain. Other methods query the same store for envelopes this address sent
 * and for SZLink records in either direction, and use them to derive related addresses and the
 * first and last dates seen. description builds a display name from the personal text or the local
 * part.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZCountedSet;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szfoundation.SZWWW;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.NewsAddress;

// SZAddress
public final class SZAddress extends SZObject implements SZWWW, Comparable {

    /**
     * Key strings for the stored fields. The non-private ones can also be used elsewhere in the
     * package.
     */
    static final String DomainKey   = "domain";
    private static final String AccountKey  = "account";
    private static final String TypeKey     = "type";
    static final String AddressKey  = "address";
    static final String PersonalKey = "personal";
    static final String NameKey     = "name";
    static final String CardKey     = "card";

    /**
     * Address is the only key listed as unique, matching the factories, which look up by
     * normalized address before creating a record.
     */
    private static final String[] UniqueKeys = { AddressKey };
    private static final String[] Keys       = {
        AccountKey, TypeKey, DomainKey, AddressKey, PersonalKey, NameKey
    };


    public SZAccount account() {
        return (SZAccount)valueForKey( AccountKey );
    }

    public String address() {
        return (String)valueForKey( AddressKey );
    }

    /**
     * The envelope-based factory dates a new record with the envelope's creation date and passes
     * the envelope on, so the domain can be derived from it. An address already in the store is
     * returned unchanged, whatever envelope is passed.
     */
    static SZAddress addressWithAddressInEnvelope( Address address, SZEnvelope envelope ) {
        if( address != null ) {
            if( envelope != null ) {
                SZStore store = envelope.store();
                SZAddress szAddress = existingAddressWithAddressInStore( address, store );
                if( szAddress == null ) {
                    SZDate creationDate = envelope.creationDate();
                    szAddress = (SZAddress)createInstanceOfClassInStore( SZAddress.class, store, creationDate );
                    szAddress.initWithAddressInEnvelope( address, envelope );
                    szAddress.saveChanges();
                }
                return szAddress;
            }
            throw new IllegalArgumentException( "SZAddress.addressWithAddressInEnvelope: null envelope." );
        }
        throw new IllegalArgumentException( "SZAddress.addressWithAddressInEnvelope: null address." );
    }

    /**
     * Same lookup-or-create as the envelope variant, but a new record is dated today and
     * initialized with no envelope.
     */
    public static SZAddress addressWithAddressInStore( Address address, SZStore store ) {
        if( address != null ) {
            if( store != null ) {
                SZAddress szAddress = existingAddressWithAddressInStore( address, store );
                if( szAddress == null ) {
                    SZDate creationDate = SZDate.today();
                    szAddress = (SZAddress)createInstanceOfClassInStore( SZAddress.class, store, creationDate );
                    szAddress.initWithAddressInEnvelope( address, null );
                    szAddress.saveChanges();
                }
                return szAddress;
            }
            throw new IllegalArgumentException( "SZAddress.addressWithAddressInStore: null store." );
        }
        throw new IllegalArgumentException( "SZAddress.addressWithAddressInStore: null address." );
    }

    public SZCard card() {
        return (SZCard)valueForKey( CardKey );
    }


    /**
     * Ordering is by the address string, ignoring case, so "A@x" and "a@x" compare equal.
     */
    public int compareTo( Object object ) {
        if( object != null ) {
            if( object instanceof SZAddress ) {
                SZAddress szAddress = (SZAddress)object;
                return address().compareToIgnoreCase( szAddress.address() );
            }
            throw new IllegalArgumentException( "SZAddress.compareTo: '" + object.getClass().getName() + "' not instance of '" + getClass().getName() + "'." );
        }
        throw new IllegalArgumentException( "SZAddress.compareTo: null object." );
    }

    /**
     * Builds a display name from the personal text, or from the local part when there is none.
     * Parenthesized text and quote marks are removed, the rest is split on non-letter-or-digit
     * characters, and each piece is lowercased, capitalized and joined with single spaces. For
     * example, the personal text "\"DOE, John (Work)\"" becomes "DOE, John " and then the pieces
     * DOE and John. An empty result turns into "Unknown".
     */
    public String description() {
        String description = null;

        String personal = personal();
        if( personal != null ) {
            // The personal text is first passed through SZURI.removeUrisFromText, using this
            // record's store and creation date.
            String decodedPersonal =
                SZURI.removeUrisFromText( personal, store(), creationDate() );
            description = decodedPersonal;
        }

        if( description == null ) {
            description = localAddress();
        }
        if( description != null ) {
            int length = description.length();
            boolean ignoreCharacters = false;
            StringBuffer buffer = new StringBuffer();
            for( int i=0; i<length; i++ ) {
                char character = description.charAt( i );
                // Skipping starts at '(' and ends after the next ')', with both brackets dropped.
                // Nesting is not counted, so in "a(b(c)d)" the first ')' ends the skip and "d)" is
                // kept.
                if( character == '(' ) {
                    ignoreCharacters = true;
                }
                if( ignoreCharacters == false ) {
                    if( character == '\'' || character == '"' ) {
                        // ignore these characters
                    } else {
                        buffer.append( character );
                    }
                }
                if( character == ')' ) {
                    ignoreCharacters = false;
                }
            }
            // When stripping removes every character, the unstripped text is kept rather than an
            // empty string.
            if( buffer.length() > 0 ) {
                description = buffer.toString();
            }
        }
        if( description != null ) {
            StringBuffer nameBuffer = new StringBuffer();
            Iterator iterator =
                SZString.componentsSeparatedByNonLetterOrDigit( description ).iterator();
            while( iterator.hasNext() ) {
                String component = (String)iterator.next();
                if( component.length() > 0 ) {
                    component = component.toLowerCase();
                    component = SZString.capitalizeString( component );
                    nameBuffer.append( component );
                    nameBuffer.append( " " );
                }
            }
            description = SZString.trimWhitespace( nameBuffer.toString() );
        }
        // Reached when there is neither personal text nor an address, or when the splitting left
        // no pieces.
        if( description == null || description.length() == 0 ) {
            description = "Unknown";
        }
        return description;
    }

    public SZDomain domain() {
        return (SZDomain)valueForKey( DomainKey );
    }

    public Collection envelopes() {
        // Envelopes whose sender is this address, found by a store query rather than a stored
        // field.
        SZQualifier qualifier = new SZQualifier.KeyValue( "sender", "equal", this );
        SZSpecification specification = new SZSpecification( SZEnvelope.class, qualifier );
        Collection envelopes = store().objectsWithSpecification( specification );
        return envelopes;
    }

    /**
     * Looks up by the normalized value, so differently cased forms of the same address, or forms
     * with a trailing ";..." part, find the same record. Returns null when none exists.
     */
    public static SZAddress existingAddressWithAddressInStore( Address address, SZStore store ) {
        if( address != null ) {
            if( store != null ) {
                String addressValue = valueForAddress( address );
                SZQualifier qualifier =
                    new SZQualifier.KeyValue( AddressKey, "equal", addressValue );
                SZSpecification specification =
                    new SZSpecification( SZAddress.class, qualifier );
                Object object = store.objectWithSpecification( specification );
                return (SZAddress)object;
            }
            throw new IllegalArgumentException( "SZAddress.existingAddressWithAddressInStore: null store." );
        }
        throw new IllegalArgumentException( "SZAddress.existingAddressWithAddressInStore: null address." );
    }

    public SZFace face() {
        // Uses the address's own face when one exists, otherwise the face of its domain, otherwise
        // null.
        SZFace face = SZFace.face( this );
        if( face == null ) {
            SZDomain szDomain = domain();
            if( szDomain != null ) {
                face = szDomain.face();
            }
        }
        return face;
    }

    /**
     * Takes the links that have this address as recipient and sorts them in place by their natural
     * order. It keeps at most the first 10 and returns their senders. toAddresses does the same
     * with the roles swapped.
     */
    public Collection fromAddresses() {
        SZQualifier qualifier = new SZQualifier.KeyValue( "recipient", "equal", this );
        SZSpecification specification = new SZSpecification( SZLink.class, qualifier );
        List links = (List)store().objectsWithSpecification( specification );
        if( links != null ) {
            Collections.sort( links );
            int length = links.size();
            if( length > 10 ) {
                length = 10;
            }
            links = links.subList( 0, length );
            return (Collection)SZKeyValue.valueForKey( links, "sender" );
        }
        return null;
    }

    /**
     * Name and domain are derived last from this object, after type, address and personal are
     * stored. Only an InternetAddress supplies personal text.
     */
    private void initWithAddressInEnvelope( Address address, SZEnvelope envelope ) {
        setType( address.getType() );
        setAddress( valueForAddress( address ));
        if( address instanceof InternetAddress ) {
            String personal = ((InternetAddress)address).getPersonal();
            setPersonal( personal );
        }
        setName( this );
        setDomainWithEnvelope( this, envelope );
    }

    public boolean isValid() {
        String address = address();
        // The '@' must exist and not be the first character before a strict parse is tried. A
        // parse failure is logged at debug level and reported as invalid.
        if( address != null  && address.indexOf( '@' ) > 0 ) {
            try {
                // throws exception if invalid
                InternetAddress.parse( address, true );
                return true;
            } catch( Exception e ) {
                SZLog.debug( e );
            }
        }
        return false;
    }

    public String localAddress() {
        String localAddress = address();
        if( localAddress != null ) {
            // Cuts at the last '@', so "a@b@c" gives "a@b". Text with no '@', or one only at
            // position 0, is returned whole.
            int index = localAddress.lastIndexOf( '@' );
            if( index > 0 ) {
                localAddress = localAddress.substring( 0, index );
            }
        }
        return localAddress;
    }

    public SZName name() {
        return (SZName)valueForKey( NameKey );
    }

    public SZOrganization organization() {
        SZOrganization organization = domain().organization();
        return organization;
    }

    public String personal() {
        return (String)valueForKey( PersonalKey );
    }

    /**
     * Counts every address seen in up to 10 outgoing and 10 incoming links, removes this address,
     * and orders the rest with the counted set as comparator. It returns at most 5 addresses. Null
     * is returned only when both link lists add nothing; otherwise the list may be empty if only
     * this address was counted.
     */
    public Collection relatedAddresses() {
        SZCountedSet countedSet = new SZCountedSet();
        Collection toAddresses = toAddresses();
        Collection fromAddresses = fromAddresses();
        if( toAddresses != null ) {
            countedSet.addAll( toAddresses );
        }
        if( fromAddresses != null ) {
            countedSet.addAll( fromAddresses );
        }
        if( countedSet.isEmpty() == false ) {
            List addresses = new ArrayList( countedSet );
            addresses.remove( this );
            Collections.sort( addresses, countedSet );
            int length = addresses.size();
            if( length > 5 ) {
                length = 5;
            }
            addresses = addresses.subList( 0, length );
            return addresses;
        }
        return null;
    }

    void setAccount( SZAccount account ) {
        takeValueForKey( account, AccountKey );
    }

    private void setAddress( String address ) {
        takeValueForKey( address, AddressKey );
    }

    void setCard( SZCard card ) {
        takeValueForKey( card, CardKey );
    }

    private void setDomainWithEnvelope( SZAddress address, SZEnvelope envelope ) {
        SZDomain szDomain = SZDomain.domainWithAddressInEnvelope( address, envelope );
        takeValueForKey( szDomain, DomainKey );
    }

    private void setName( SZAddress address ) {
        SZName szName = SZName.nameWithAddress( address );
        takeValueForKey( szName, NameKey );
    }

    public void setPersonal( String personal ) {
        // A null argument leaves the stored personal text as it was. MIME encoded-word text is
        // decoded first, and if decoding throws, the raw text is stored instead.
        if( personal != null ) {
            String decodedPersonal = personal;
            try {
                decodedPersonal = MimeUtility.decodeText( personal );
            } catch( Exception e ) {
                SZLog.debug( e );
            }
            takeValueForKey( decodedPersonal, PersonalKey );
        }
    }

    private void setType( String type ) {
        takeValueForKey( type, TypeKey );
    }

    public SZDate since() {
        // since and until differ only in the comparator's boolean, so each returns the envelope
        // date from the opposite end of the sort. With no envelope list, both fall back to this
        // record's creation date.
        List envelopes= (List)envelopes();
        if( envelopes != null ) {
            SZKeyValue.Comparator comparator =
                new SZKeyValue.Comparator( "creationDate", false );
            Collections.sort( envelopes, comparator );
            SZDate date = ((SZEnvelope)envelopes.get( 0 )).creationDate();
            return date;
        }
        return creationDate();
    }

    public Collection toAddresses() {
        SZQualifier qualifier = new SZQualifier.KeyValue( "sender", "equal", this );
        SZSpecification specification = new SZSpecification( SZLink.class, qualifier );
        List links = (List)store().objectsWithSpecification( specification );
        if( links != null ) {
            Collections.sort( links );
            int length = links.size();
            if( length > 10 ) {
                length = 10;
            }
            links = links.subList( 0, length );
            return (Collection)SZKeyValue.valueForKey( links, "recipient" );
        }
        return null;
    }

    public String toString() {
        return address();
    }

    public String type() {
        return (String)valueForKey( TypeKey );
    }

    public SZDate until() {
        List envelopes= (List)envelopes();
        if( envelopes != null ) {
            SZKeyValue.Comparator comparator =
                new SZKeyValue.Comparator( "creationDate", true );
            Collections.sort( envelopes, comparator );
            SZDate date = ((SZEnvelope)envelopes.get( 0 )).creationDate();
            return date;
        }
        return creationDate();
    }

    public static String valueForAddress( Address address ) {
        if( address != null ) {
            String value = null;
            if( address instanceof InternetAddress ) {
                value = ((InternetAddress)address).getAddress();
            }
            if( address instanceof NewsAddress ) {
                value = ((NewsAddress)address).getNewsgroup();
            }
            if( value != null ) {
                value = value.toLowerCase().trim();
                int index = value.lastIndexOf( ';' );
                if( index > 0 ) {
                    value = value.substring( 0, index ).trim();
                }
            }
            if( value == null || value.length() == 0 ) {
                value = "unknown@unknown.unknown";
            }
            try {
                value = MimeUtility.decodeText( value );
            } catch( Exception e ) {
                SZLog.debug( e );
            }
            return value;
        }
        throw new IllegalArgumentException( "SZAddress.valueForAddress: null address." );
    }

    /**
     * who, what and when serve the SZWWW interface: name, address string and creation date.
     */
    public Object what() {
        return address();
    }

    public SZDate when() {
        return creationDate();
    }

    public Object who() {
        return name();
    }

}
// eof
