/*
 * Describes a mail server connection as a stored SZObject whose state sits in key-value slots: a
 * provider type, an optional secure flag, a hex-encoded URL and a map of user info. session()
 * turns that state into a javax.mail Session with fixed SMTP options, optional SSL settings and an
 * authenticator. The authenticator reads the user name and password back out of the stored URL
 * each time javax.mail asks for them. The nested Type names a kind of provider, with ports and an
 * implementing class name, and builds instances of that class reflectively through its (Session,
 * URLName) constructor. getInfo and putInfo hold a shared lock, so the read, change and write back
 * of the info map in putInfo happen as one step.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZInfo;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.URLName;

public abstract class SZProvider extends SZObject implements SZInfo {
/**
 * Read once when the class loads, from key "debug.mail.session" of this class's configuration, and
 * false when absent; when true, session() sends javax.mail debug output to the log stream.
 */
private static final boolean DebugMailSession = SZConfiguration.get(SZProvider.class).get("debug.mail.session", false);

/**
 * Key names for the slots that hold this provider's state; the slot under URLKey holds the
 * hex-encoded form, not the plain URL.
 */
static final String TypeKey = "type";
static final String URLKey = "url";
static final String IsSecureKey = "isSecure";
static final String UserInfoKey = "userInfo";

private static final String[] UniqueKeys = new String[0];
private static final String[] Keys = new String[0];

/**
 * Lock shared by getInfo, infoKeys and putInfo; transient, so it is left out of any serialized
 * form.
 */
private final transient Object _infoLock = new Object();


/**
 * Returns null for a null key or when no info map is stored; otherwise returns the map's value for
 * the key.
 */
public Object getInfo(final Object unKey) {
	if (unKey != null) {
		synchronized (_infoLock) {
			final Map aMap = (Map)valueForKey(UserInfoKey);
			return((aMap == null) ? null : aMap.get(unKey));
		}
	}
	return(null);
}

/**
 * Returns a new list of the keys, so the caller can keep it while the map changes; returns null
 * rather than an empty list when there is no map or the map is empty.
 */
public Collection infoKeys() {
	final Map aMap = (Map)valueForKey(UserInfoKey);
	if (aMap != null) {
		synchronized (_infoLock) {
			return(aMap.isEmpty() ? null : new ArrayList(aMap.keySet()));
		}
	}
	return(null);
}

/**
 * May be null when never set; session() treats null like false.
 */
public Boolean isSecure() {
	final Boolean result = (Boolean)valueForKey(IsSecureKey);
	return(result);
}

/**
 * A null key does nothing. The map is created only when a non-null value arrives, so setting a
 * null value on a provider with no map leaves the slot empty.
 */
public void putInfo(final Object unKey, final Object unObject) {
	if (unKey != null) {
		synchronized (_infoLock) {
			Map aMap = (Map)valueForKey(UserInfoKey);
			
			if ((aMap == null) && (unObject != null))
				aMap = new HashMap();
			if (unObject != null)
				aMap.put(unKey, unObject);
			else if ((unObject == null) && (aMap != null)) {
				// A null value removes the key; an emptied map is dropped.
				aMap.remove(unKey);
				if (aMap.isEmpty())
					aMap = null;
			}
			// Stores the map back even when it was only changed in place, so the slot ends up
			// holding either the current map or null, never an empty map.
			takeValueForKey(aMap, UserInfoKey);
		}
	}
}

/**
 * Builds a new Session on each call. The properties start with the JVM system properties as
 * defaults, and the entries below override them for this session only.
 */
public Session session() {
	final Properties aProperties = new Properties(System.getProperties());
	final Authenticator anAuthenticator = new Authenticator(this);
	final Boolean isSecure = isSecure();
	
	// sendpartial lets a send go ahead when some recipients are rejected, auth makes SMTP log in
	// through the authenticator, and non-strict parsing accepts loosely formed addresses.
	aProperties.put("mail.smtp.sendpartial", "true");
	aProperties.put("mail.smtp.auth", "true");
	aProperties.put("mail.mime.address.strict", "false");
	// Only an explicit TRUE applies the SSL settings; both null and FALSE leave them out.
	if ((isSecure != null) && isSecure.booleanValue())
		SZSSL.setup(aProperties);
	final Session result = Session.getInstance(aProperties, anAuthenticator);
	// Optional RSS store hook; a failure is only logged.
	try {			
		// Passes the new session to SZRSSStore's registerWithSession through key-value coding;
		// when that class is absent, Class.forName throws and the session is still returned.
		SZKeyValue.takeValueForKey(Class.forName("alt.dev.szrss.SZRSSStore"), result, "registerWithSession");
	}
	catch (Exception e) {SZLog.warning(e);}
	if (DebugMailSession) {
		result.setDebug(true);
		// The cast requires SZLog.outputStream() to return a PrintStream; any other stream type
		// throws ClassCastException here.
		result.setDebugOut((PrintStream)SZLog.outputStream());
	}
	return(result);
}

public void setIsSecure(final Boolean unValue) {
	takeValueForKey(unValue, IsSecureKey);
}

public void setType(final Type unType) {
	takeValueForKey(unType, TypeKey);
}

public void setURL(final String unString) {
	// The URL is stored hex-encoded.
	final String aString = (unString == null) ? unString : SZHexCoder.encode(unString.getBytes());
	// Null is stored as is and clears the URL; any other string is stored as the encoding of its
	// default-charset bytes, and url() turns it back with the same charset.
	takeValueForKey(aString, URLKey);
}

public Type type() {
	final Type result = (Type)valueForKey(TypeKey);
	
	return(result);
}

/**
 * Reverses setURL by decoding the stored hex back to bytes and building a string in the default
 * charset; returns null when no URL is set.
 */
public String url() {
	final String aString = (String)valueForKey(URLKey);
	final String result = (aString == null) ? aString : new String(SZHexCoder.decode(aString));
	
	return(result);
}

/**
 * Returns null when no URL is stored; the authenticator takes the user name and password from this
 * parsed URLName.
 */
public URLName urlName() {
	final String aString = url();
	final URLName result = (aString != null) ? new URLName(aString) : null;
	
	return(result);
}

/**
 * Describes one kind of provider: a name, a plain port, a secure port and the name of its
 * implementing class. Subclasses fill these in through the protected setters, while ordering, the
 * string form and serialization depend on the name alone.
 */
public static abstract class Type implements Comparable, Externalizable {
private static final long serialVersionUID = -1534851352646079287L;

private String _name = null;
private int _port = 0;
private int _securePort = 0;
private String _className = null;

public String className() {
	return(_className);
}

/**
 * Orders by toString(), which is the upper-cased name passed through SZString.trimNonLetter, so
 * names that differ only in case compare equal; the argument can be any object and is compared by
 * its own toString().
 */
public int compareTo(final Object unObject) {
	return(toString().compareTo(unObject.toString()));
}

/**
 * Passes the arguments to typeConstructor(), so they must match (Session, URLName) in count and
 * order. Null arguments are rejected up front, and any reflective failure, including one thrown by
 * the constructor itself, becomes a RuntimeException carrying its text.
 */
Object createTypeWithArguments(final Object[] unArgs) {
	if (unArgs != null) {
		final Constructor aConstructor = typeConstructor();
		Object result = null;
		
		SZLog.debug(typeClass());
		SZLog.debug(aConstructor);
		try {result = aConstructor.newInstance(unArgs);}
		catch (Exception e) {
			throw(new RuntimeException("SZProvider.Type.createTypeWithArguments: " + e));
		}
		return(result);
	}
	throw(new IllegalArgumentException("SZProvider.Type.createTypeWithArguments: null arguments."));
}

public String name() {
	return(_name);
}

public int port() {
	return(_port);
}

/**
 * Reads back only the name, matching writeExternal; the ports and class name keep whatever the
 * subclass's public no-argument constructor, which Externalizable requires, set.
 */
public void readExternal(final ObjectInput unInput) throws IOException, ClassNotFoundException {
	setName((String)unInput.readObject());
}

public int securePort() {
	return(_securePort);
}

/**
 * The name and class name setters both reject null, so once set these fields never go back to
 * null; ports have no range check and default to 0.
 */
protected void setClassName(final String unValue) {
	if (unValue != null)
		_className = unValue;
	else
		throw(new IllegalArgumentException("SZProvider.Type.setClassName: null value."));
}

protected void setName(final String unValue) {
	if (unValue != null)
		_name = unValue;
	else
		throw(new IllegalArgumentException("SZProvider.Type.setName: null value."));
}

protected void setPort(final int unValue) {
	_port = unValue;
}

protected void setSecurePort(final int unValue) {
	_securePort = unValue;
}

public String toString() {
	final String result = SZString.trimNonLetter(name().toUpperCase());
	
	return(result);
}

/**
 * Loads the class by name on every call. A missing name gives IllegalStateException, and a class
 * that cannot be loaded gives RuntimeException.
 */
public Class typeClass() {
	final String aClassName = className();
	
	if (aClassName != null) {
		Class result = null;
		
		try {result = Class.forName(aClassName);}
		catch (Exception e) {
			throw new RuntimeException("SZProvider.Type.typeClass: " + e);
		}
		return(result);
	}
	throw(new IllegalStateException("SZProvider.Type.typeClass: null class name."));
}

/**
 * Requires a public constructor taking exactly (Session, URLName), the same pair a javax.mail
 * Service is built from; a failed lookup becomes a RuntimeException.
 */
public Constructor typeConstructor() {
	final Class aClass = typeClass();
	
	if (aClass != null) {
		Constructor result = null;
		
		try {
			result = aClass.getConstructor(new Class[] {
				Session.class,
				URLName.class
			});
		}
		catch (Exception e) {
			throw(new RuntimeException("SZProvider.Type.typeConstructor: " + e));
		}
		return(result);
	}
	throw(new IllegalStateException("SZProvider.Type.typeConstructor: null class."));
}

/**
 * Writes only the name, so a type is identified by its name alone across serialization.
 */
public void writeExternal(final ObjectOutput unOutput) throws IOException {
	unOutput.writeObject(name());
}

};

/**
 * Connects javax.mail's request for credentials to the provider that built the session; session()
 * creates a new one on each call.
 */
private static final class Authenticator extends javax.mail.Authenticator {
private SZProvider _provider = null;

private Authenticator(final SZProvider unProvider) {
	setProvider(unProvider);
}

/**
 * javax.mail calls this when a connection needs credentials. The URL is read again each time, so a
 * URL changed after session() is used at the next login.
 */
protected PasswordAuthentication getPasswordAuthentication() {
	// Credentials come from the user info part of the provider URL.
	final URLName aURLName = provider().urlName();
	final String username = aURLName.getUsername();
	final String password = aURLName.getPassword();
	final PasswordAuthentication result = new PasswordAuthentication(username, password);
	
	return result;
}

private SZProvider provider() {
	return _provider;
}

/**
 * Refusing null here means provider() never returns null once the authenticator is constructed.
 */
private void setProvider(final SZProvider unProvider) {
	if (unProvider != null)
		_provider = unProvider;
	else
		throw(new IllegalArgumentException("SZProvider.Authenticator.setProvider: null value."));
}

};

}
