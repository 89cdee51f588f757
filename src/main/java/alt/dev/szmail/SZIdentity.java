/*
 * Keeps named user identities as persistent objects in the default store, each holding its
 * accounts, a free-form user-info map, flags that default to TRUE and a salted, password-derived
 * signature. newIdentityWithName lowercases names and refuses one already present, and
 * identityWithName lowercases its query, so lookups ignore case. identities() caches all
 * identities in a static collection that newIdentityWithName clears, and creates the default
 * identity when the store has none. Each identity's identifier names its own object store, mail
 * store and message queues.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZInfo;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZQueue;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;
import alt.dev.szobject.SZTimeline;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class SZIdentity extends SZObject implements SZInfo, Comparable
{
	
	private static final String AdministratorName = "administrator";
	
	/**
	 * Used only to check signatures stored without a salt; setSignature always goes through the
	 * key derivation.
	 */
	private static final String MessageDigestName = "SHA";
	
	private static final String KeyDerivationName = "PBKDF2WithHmacSHA256";
	
	/**
	 * hasValidSignature recomputes with this same count, so changing it makes every stored salted
	 * signature fail to verify.
	 */
	private static final int KeyDerivationIterations = 65536;
	
	private static final String NameKey = "name";
	
	private static final String SignatureKey = "signature";
	
	private static final String AccountsKey = "accounts";
	
	static final String UserInfoKey = "userInfo";
	
	private static final String HasAutoLoginKey = "hasAutoLogin";
	
	private static final String HasHintKey = "hasHint";
	
	private static final String IsAdministratorKey = "isAdministrator";
	
	private static final String[] UniqueKeys = { NameKey };
	
	private static final String[] Keys = { NameKey };
	
	/**
	 * Cached result of identities(); newIdentityWithName sets it back to null so the next call
	 * reloads from the store.
	 */
	private static Collection _identities = null;
	
	/**
	 * Held while getInfo and putInfo read and replace the user-info map, and while infoKeys copies
	 * its keys.
	 */
	private final transient Object _infoLock = new Object();

	
/**
 * Linear scan that returns the first account whose address string is exactly equal, case included;
 * accounts added through addToAccounts live in a HashSet, so among several matches hash order
 * decides.
 */
public SZAccount accountWithAddress(String aString)
{
	SZAccount result = null;
	if (aString != null) {
		Collection accounts = this.accounts();
		if ((accounts != null) && !accounts.isEmpty()) {
			Iterator it = accounts.iterator();
			while (it.hasNext()) {
				SZAccount account = (SZAccount)it.next();
				SZAddress address = account.address();
				if ((address != null) && aString.equals(address.address())) {
					result = account;
					break;
				}
			}
		}
	} else throw new IllegalArgumentException("SZIdentity.accountWithAddress: null address.");
	return result;
}

public Collection accounts()
{
	return (Collection)this.valueForKey(AccountsKey);
}

public void addToAccounts(SZAccount aValue)
{
	if (aValue != null) {
		Collection accounts = this.accounts();
		if (accounts == null) { accounts = new HashSet(); }
		// The back-reference is set before the account joins the set, and the collection is
		// written back even when it already existed, so the stored value is updated.
		aValue.setIdentity(this);
		accounts.add(aValue);
		this.setAccounts(accounts);
	} else throw new IllegalArgumentException("SZIdentity.addToAccounts: null value.");
}

/**
 * Like defaultIdentity and identities, this holds the class lock, so the find-or-create sequence
 * cannot run twice at once. Created with a null signature, the administrator makes
 * hasValidSignature return false for every input until setSignature is called.
 */
public synchronized static SZIdentity administrator()
{
	String identityName = AdministratorName;
	SZIdentity identity = SZIdentity.identityWithName(identityName);
	SZLog.debug(new StringBuffer().append(AdministratorName).append(": ").append(identity).toString());
	if (identity == null) {
		// no built-in password: the administrator has none until one is set
		identity = SZIdentity.newIdentityWithName(identityName, null);
		identity.setIsAdministrator(Boolean.TRUE);
		identity.saveChanges();
		identity.store().saveChanges();
	}
	return identity;
}


/**
 * Orders by name using case-sensitive String comparison; names made by newIdentityWithName are
 * lowercase, so for them this is plain alphabetical order.
 */
public int compareTo(Object anObject)
{
	int result = -1;
	
	if (anObject != null) {
		if (anObject instanceof SZIdentity) {
			result = name().compareTo(((SZIdentity)anObject).name());
		} else throw new IllegalArgumentException(new StringBuffer("SZIdentity.compareTo: '").append(anObject.getClass().getName()).append("' not instance of '").append(this.getClass().getName()).append("'.").toString());
	} else throw new IllegalArgumentException("SZIdentity.compareTo: null object.");
	
	return result;
}

/**
 * Returns the first enabled account that has both an address and a transport, or null; the
 * iteration order of the accounts collection decides among several.
 */
public SZAccount defaultAccount()
{
	SZAccount result = null;
	
	Collection accounts = accounts();
	if ((accounts != null) && !accounts.isEmpty()) {
		Iterator it = accounts.iterator();
		while (it.hasNext()) {
			SZAccount account = (SZAccount)it.next();
			if (account.isEnabled() && (account.address() != null) && (account.transport() != null)) {
				result = account;
				break;
			}
		}
	}
	
	return result;
}

/**
 * The default identity is named after the operating-system user with whitespace removed, so "mail
 * user" becomes "mailuser", stored lowercased; when created here it is also marked administrator.
 */
public synchronized static SZIdentity defaultIdentity()
{
	SZIdentity identity;
	
	String identityName = defaultIdentityName();
	identity = SZIdentity.identityWithName(identityName);
	if (identity == null) {
		identity = SZIdentity.newIdentityWithName(identityName, null);
		SZLog.info("Creating default identity.");
		identity.setIsAdministrator(Boolean.TRUE);
		identity.saveChanges();
		identity.store().saveChanges();
	}
	
	return identity;
}

public static String defaultIdentityName()
{
	return SZString.removeWhitespace(System.getProperty("user.name"));
}

// With a salt: "salt:key" of the salted key derivation; without: the plain digest of signatures stored before salts.
private String digestValue(String aSignature, String aSalt)
{
	String result = null;
	
	if (aSignature != null) {
		String signature = aSignature;
		try { 
			// The hex salt is decoded to bytes for PBKDF2 with HMAC-SHA256, 65536 iterations and a
			// 256-bit key, then prefixed unchanged to the hex key so hasValidSignature can split
			// it off again; any exception is rethrown as a RuntimeException.
			if (aSalt != null) {
				PBEKeySpec spec = new PBEKeySpec(signature.toCharArray(), SZHexCoder.decode(aSalt), KeyDerivationIterations, 256);
				byte[] key = SecretKeyFactory.getInstance(KeyDerivationName).generateSecret(spec).getEncoded();
				return new StringBuffer(aSalt).append(':').append(SZHexCoder.encode(key)).toString();
			}
			byte[] bytes = signature.getBytes();
			MessageDigest digester = MessageDigest.getInstance(MessageDigestName);
			byte[] digest = digester.digest(bytes);
			result = SZHexCoder.encode(digest);
		} catch (Exception e) { throw new RuntimeException(new StringBuffer("SZIdentity.digestValue: ").append(e).toString()); }
	} else throw new IllegalArgumentException("SZIdentity.digestValue: null value.");
	
	return result;
}

public SZQueue exceptionQueue()
{
	// Queues are named by the identifier plus ".exception", ".outgoing" or nothing, so each
	// identity has its own three queues.
	SZQueue queue = SZQueue.queueWithName(new StringBuffer(identifier()).append(".exception").toString());
	return queue;
}

public Object getInfo(Object aKey)
{
	Object info = null;
	
	if (aKey != null) {
		synchronized (_infoLock) {
			Map userInfo = (Map)this.valueForKey(UserInfoKey);
			if (userInfo != null) { info = userInfo.get(aKey); }
		}
	} else return null;
	
	return info;
}

public Boolean hasAutoLogin()
{
	Boolean result = (Boolean)this.valueForKey(HasAutoLoginKey);
	// An unset flag reads as TRUE; hasHint and isAdministrator use the same default.
	if (result == null) { result = Boolean.TRUE; }
	return result;
}

public Boolean hasHint()
{
	Boolean result = (Boolean)this.valueForKey(HasHintKey);
	if (result == null) { result = Boolean.TRUE; }
	return result;
}

public boolean hasSignature()
{
	boolean result = (this.signature() != null) ? true : false;
	return result;
}

public static boolean hasTimeline()
{
	return true;
}

public boolean hasValidSignature(String aSignature)
{
	boolean result = false;
	
	if (aSignature != null) {
		String storedSignature = this.signature();
		if (storedSignature != null) {
			// A stored value with a colon after at least one character is "salt:key" and is
			// recomputed with that salt; a hex digest has no colon, so it takes the unsalted SHA
			// path.
			int colon = storedSignature.indexOf(':');
			String signature = digestValue(aSignature, (colon > 0) ? storedSignature.substring(0, colon) : null);
			if (storedSignature.equals(signature)) { result = true; }
		} else SZLog.debug("No signature.");
	}
	
	return result;
}

public String identifier()
{
	// Each UUID byte becomes one character through ISO-8859-1, which maps all 256 byte values one
	// to one, so the string keeps the bytes exactly.
	byte[] bytes = this.id().uuid();
	String result = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
	return result;
}

public synchronized static Collection identities()
{
	if (_identities == null) {
		SZStore store = SZStore.defaultStore();
		_identities = SZTimeline.objectsOfClassInStore(SZIdentity.class, store);
		if (_identities == null) {
			// defaultIdentity() may create the identity, which resets _identities
			Collection identities = new ArrayList();
			identities.add(defaultIdentity());
			_identities = identities;
		}
		SZLog.debug(new StringBuffer().append("_identities: ").append(_identities).toString());
		store = SZStore.defaultStore();
		SZLog.debug(new StringBuffer().append("dates: ").append(SZTimeline.yearsForClassInStore(SZIdentity.class, store)).toString());
		store = SZStore.defaultStore();
		SZLog.debug(new StringBuffer().append("count: ").append(SZTimeline.objectCountOfClassInStoreWithYear(SZIdentity.class, store, SZDate.today())).toString());
	}
	return _identities;
}

public static SZIdentity identityWithName(String aString)
{
SZIdentity result = null;
if (aString != null) {
	SZStore store = SZStore.defaultStore();
	SZQualifier.KeyValue qual = new SZQualifier.KeyValue(NameKey, "equal", aString.toLowerCase());
	SZSpecification spec = new SZSpecification(SZIdentity.class, qual);
	result = (SZIdentity)store.objectWithSpecification(spec);
} else throw new IllegalArgumentException("SZIdentity.identityWithName: null name.");
return result;
}
	/**
	 * Returns the identity with the given name if the given signature
	 * matches its stored signature, otherwise <B>null</B>.
	 *
	 * @param name a String.
	 * @param signature a String.
	 * @return a SZIdentity.
	 */
	public static  SZIdentity identityWithNameAndSignature(String name, String signature) {
		if (name != null) {
			if (signature != null) {
				// An unknown name and a wrong signature both yield null, so callers cannot tell
				// the two apart.
				SZIdentity identity = identityWithName(name);
				if ((identity != null) && identity.hasValidSignature(signature)) {
					return identity;
				}
				else {
					return null;
				}
			}
			else {
				throw new IllegalArgumentException("SZIdentity.identityWithNameAndSignature: null signature.");
			}
		}
		else {
			throw new IllegalArgumentException("SZIdentity.identityWithNameAndSignature: null name.");
		}
	}

	/**
	 * Returns the identity whose object store equals the given store,
	 * otherwise <B>null</B>.
	 *
	 * @param aStore a SZStore.
	 * @return a SZIdentity.
	 */
	public static  SZIdentity identityWithStore(SZStore aStore) {
		if (aStore != null) {
			// identities() may create the default identity; each identity's object store is the
			// store named by its identifier, compared with equals.
			Collection identities = identities();
			if (identities != null) {
				Iterator it = identities.iterator();
				while (it.hasNext()) {
					SZIdentity identity = (SZIdentity)it.next();
					SZStore store = identity.objectStore();
					if (store.equals(aStore)) {
						return identity;
					}
				}
				return null;
			}
			else {
				return null;
			}
		}
		else {
			throw new IllegalArgumentException("SZIdentity.identityWithStore: null store.");
		}
	}

	public Collection infoKeys() {
		Map userInfo = (Map)this.valueForKey(UserInfoKey);
		// The keys are copied into a new list so callers can iterate while the map changes; a
		// missing or empty map gives null rather than an empty list.
		synchronized (_infoLock) {
			ArrayList result = null;
			if (userInfo != null) {
				if (!userInfo.isEmpty()) {
					result = new ArrayList(userInfo.keySet());
				} else {
					return null;
				}
			} else {
				return null;
			}
			return result;
		}
	}

	public  Boolean isAdministrator() {
		Boolean result;
		result = (Boolean)valueForKey(IsAdministratorKey);
		if (result == null) {
			result = Boolean.TRUE;
		}
		return result;
	}

	public SZMailStore mailStore() {
		return SZMailStore.storeWithName(identifier());
	}

	public  String name() {
		return (String)valueForKey(NameKey);
	}
	/**
	 * Returns a new identity with the given name.
	 *
	 *
	 * <P> Description: <P> This routine generates an SZIdentity instance for the user based on
	 * the signature calculated using a text parameter supplied by the calling application.
	 * This parameter may be a passphrase, or any other value useful to the application.
	 *
	 * @param name a String
	 * @param signature a String.
	 * @return a SZIdentity.
	 */
	public static  SZIdentity newIdentityWithName(String name, String signature) {
		if (name != null) {
			// Duplicate detection goes through identityWithName, so "Admin" clashes with an
			// existing "admin"; a null signature leaves the identity without one, because
			// setSignature ignores null.
			SZIdentity identity = identityWithName(name);
			if (identity == null) {
				SZStore store = SZStore.defaultStore();
				identity = (SZIdentity) SZObject.createInstanceOfClassInStore(SZIdentity.class, store, null);
				identity.setName(name.toLowerCase());
				identity.setSignature(signature);
				identity.saveChanges();
				store.saveChanges();
				// Clears the cache so identities() reloads and includes the new identity.
				_identities = null;
			}
			else {
				throw new IllegalStateException(new StringBuffer("SZIdentity.newIdentityWithName: name '").append(name).append("' already exists.").toString());
			}
			return identity;
		}
		else {
			throw new IllegalArgumentException("SZIdentity.newIdentityWithName: null name.");
		}
	}

	public SZStore objectStore() {
		SZStore result = SZStore.storeWithName(identifier());
		return result;
	}

	public SZQueue outgoingQueue() {
		return SZQueue.queueWithName(new StringBuffer(identifier()).append(".outgoing").toString());
	}

	public void putInfo(Object aKey, Object aValue) {
		if (aKey != null) {
			synchronized (_infoLock) {
				Map userInfo = (Map)this.valueForKey(UserInfoKey);
				// A map is created only when a non-null value is stored; a null value removes the
				// key, and an emptied map is replaced by null, so an identity with no info stores
				// no map. A null key changes nothing.
				if ((userInfo == null) && (aValue != null)) {
					userInfo = new HashMap();
				}
				if (aValue != null) {
					userInfo.put(aKey, aValue);
				}
				else if (aValue == null) {
					if (userInfo != null) {
						userInfo.remove(aKey);
						if (userInfo.isEmpty()) {
							userInfo = null;
						}
					}
				}
				this.takeValueForKey(userInfo, UserInfoKey);
			}
		}
	}

	public SZQueue queue() {
		return SZQueue.queueWithName(identifier());
	}

	public void removeFromAccounts(SZAccount aValue) {
		if (aValue != null) {
			Collection accounts = this.accounts();
			if (accounts != null) {
				// The account loses its back-reference and is saved before it leaves the
				// collection; with no accounts collection the call does nothing.
				aValue.setIdentity(null);
				aValue.saveChanges();
				accounts.remove(aValue);
				SZLog.debug(aValue);
				SZLog.debug(accounts);
				this.setAccounts(accounts);
			}
		}
		else {
			throw new IllegalArgumentException("SZIdentity.removeFromAccounts: null value.");
		}
	}

public void setAccounts(Collection aValue)
{
	this.takeValueForKey(aValue, AccountsKey);
}

public void setHasAutoLogin(Boolean aValue)
{
	this.takeValueForKey(aValue, HasAutoLoginKey);
}

public void setHasHint(Boolean aValue)
{
	this.takeValueForKey(aValue, HasHintKey);
}

public void setIsAdministrator(Boolean aValue)
{
	this.takeValueForKey(aValue, IsAdministratorKey);
}

public void setName(String aValue)
{
	this.takeValueForKey(aValue, NameKey);
}

public void setSignature(String aSignature)
{
	if (aSignature != null) {
		// Each call draws a fresh 16-byte salt, hex-encoded to 32 characters, so setting the same
		// passphrase twice stores two different values; a null passphrase leaves the old signature
		// in place.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		String signature = digestValue(aSignature, SZHexCoder.encode(salt));
		this.takeValueForKey(signature, SignatureKey);
	}
}

private String signature()
{
	return (String)this.valueForKey(SignatureKey);
}

public String toString()
{
	String result = this.name();
	return result;
}
}
