/*
 * Models a mail account as a store-backed object whose fields live under string keys, read with
 * valueForKey and written with takeValueForKey from SZObject. accountWithValuesInStore creates the
 * instance in a store and copies four entries from a map through the setters. setAddress also
 * points the address back at this account, so the account and its address refer to each other.
 * Missing flags and status fall back to defaults when read, and ordering and display both go
 * through toString, which uses the address string or else the name.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZStore;

import java.util.Map;

// SZAccount
public final class SZAccount extends SZObject implements Comparable {

    /**
     * Key strings under which each field is stored and read back. The factory's input map must use
     * the same names.
     */
    private static final String IdentityKey       = "identity";
    private static final String NameKey           = "name";
    private static final String AddressKey        = "address";
    private static final String ServiceKey        = "service";
    private static final String TransportKey      = "transport";
    private static final String StatusKey         = "status";
    private static final String ShouldUseGoogleKey = "shouldUseGoogle";
    private static final String IsEnabledKey      = "isEnabled";

    private static final String[] UniqueKeys = {};
    private static final String[] Keys       = {};


    /**
     * values is checked before store, so a call with both null reports the null values. Only name,
     * address, service and transport are copied. Identity, status and the two flags keep their
     * defaults until set. A map entry of the wrong type fails at the cast.
     */
    public static SZAccount accountWithValuesInStore( Map values, SZStore store ) {
        if( values != null) {
            if( store != null ) {
                SZAccount account =
                    (SZAccount)createInstanceOfClassInStore( SZAccount.class, store, null );

                // The setters run after the instance exists in the store, so setAddress can link
                // the address back to this account.
                account.setName( (String)values.get( NameKey ));
                account.setAddress( (SZAddress)values.get( AddressKey ));
                account.setService( (SZService)values.get( ServiceKey ));
                account.setTransport( (SZTransport)values.get( TransportKey ));

                return account;
            }
            throw new IllegalArgumentException( "SZAccount.accountWithValuesInStore: null store." );
        }
        throw new IllegalArgumentException( "SZAccount.accountWithValuesInStore: null values." );
    }

    public SZAddress address() {
        return (SZAddress)valueForKey( AddressKey );
    }


    /**
     * Accounts sort by their toString text. That is the address string when an address is set,
     * otherwise the name, so an account with an address and one without are compared across those
     * two kinds of text.
     */
    public int compareTo( Object object ) {
        if( object != null ) {
            if( object instanceof SZAccount ) {
                return toString().compareTo( object.toString() );
            }
            throw new IllegalArgumentException( "SZAccount.compareTo: '" + object.getClass().getName() + "' not instance of '" + getClass().getName() + "'." );
        }
        throw new IllegalArgumentException( "SZAccount.compareTo: null object." );
    }

    public SZIdentity identity() {
        return (SZIdentity)valueForKey( IdentityKey );
    }

    public boolean isEnabled() {
        // An unset flag reads as enabled. shouldUseGoogle reads an unset flag as false instead.
        Boolean enabled = (Boolean)valueForKey( IsEnabledKey );
        if( enabled != null ) {
            return enabled.booleanValue();
        }
        return true;
    }

    public String name() {
        return (String)valueForKey( NameKey );
    }

    public SZService service() {
        return (SZService)valueForKey( ServiceKey );
    }

    public void setAddress( SZAddress address ) {
        takeValueForKey( address, AddressKey );
        // Only a non-null address gets the back-reference. Passing null just clears the stored
        // value.
        if( address != null ) {
            address.setAccount( this );
        }
    }

    public void setIdentity( SZIdentity identity ) {
        takeValueForKey( identity, IdentityKey );
    }

    public void setIsEnabled( boolean enabled ) {
        // The boolean is stored boxed as a Boolean, which is what isEnabled casts it back to.
        takeValueForKey( enabled, IsEnabledKey );
    }

    public void setName( String name ) {
        takeValueForKey( name, NameKey );
    }

    public void setService( SZService service ) {
        takeValueForKey( service, ServiceKey );
    }

    public void setShouldUseGoogle( boolean shouldUseGoogle ) {
        takeValueForKey( shouldUseGoogle, ShouldUseGoogleKey );
    }

    /**
     * Package-private, so the status text can only be set from inside this package.
     */
    void setStatus( String status ) {
        takeValueForKey( status, StatusKey );
    }

    public void setTransport( SZTransport transport ) {
        takeValueForKey( transport, TransportKey );
    }

    public boolean shouldUseGoogle() {
        Boolean shouldUse = (Boolean)valueForKey( ShouldUseGoogleKey );
        if( shouldUse != null ) {
            return shouldUse.booleanValue();
        }
        return false;
    }

    public String status() {
        // A stored status wins and is returned through SZString.breakString, then lowercased.
        // Without one the text comes from isEnabled: for example, an account with no status and no
        // flag reads as "enabled".
        String status = (String)valueForKey( StatusKey );
        if( status != null ) {
            return SZString.breakString( status ).toLowerCase();
        }
        if( isEnabled() ) {
            return "enabled";
        }
        return "disabled";
    }

    /**
     * A name-only account prints its name. One with an address prints the address string even when
     * a name is also set.
     */
    public String toString() {
        if( address() != null ) {
            return address().address();
        }
        return name();
    }

    public SZTransport transport() {
        return (SZTransport)valueForKey( TransportKey );
    }


}

// eof
