/*
 * Pulls IPv4 dotted-quad addresses out of a mail message's Received headers and resolves host
 * names in the background. addressesWithEnvelope feeds each Received header to
 * addressesWithString, which blanks everything except digits and dots and keeps only the tokens
 * that valueWithString accepts as four octets. addressForHost answers from a shared cache that
 * Finder threads fill, so the first call for a host returns null and later calls see the address
 * once a lookup has finished.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZCache;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;
import alt.dev.szfoundation.SZSystem;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public final class SZIPAddress implements Comparable
{
	// Attributes.
	private transient String _value = null;
	private transient InetAddress _address = null;
	
	/**
	 * Read by addressForHost callers and written by Finder threads, hence the synchronized
	 * wrapper; keys are lowercased host names.
	 */
	private static final Map _addresses = Collections.synchronizedMap(new SZCache(1000));
	
/**
 * Resolves the stored dotted quad lazily and keeps the result; on failure the warning is logged,
 * null is returned and the next call tries again.
 */
public InetAddress address()
{
	if (_address == null) {
		try { _address = InetAddress.getByName(this.value()); }
		catch (Exception e) { SZLog.warning(e); }
	}
	return _address;
}

// Returns the cached address for the host; if none is cached yet, a background lookup is started.
public static InetAddress addressForHost(String aString)
{
	InetAddress address = null;
	
	if (aString != null) {
		aString = aString.toLowerCase();
		address = (InetAddress)addresses().get(aString);
		// On a miss, each call starts its own daemon thread at minimum priority and does not wait
		// for it, so this call returns null.
		if (address == null) {
			Runnable finder = new SZIPAddress.Finder(aString);
			String finderName = finder.getClass().getName();
			finderName = new StringBuffer(finderName).append(":").append(aString).toString();
			Thread finderThread = new Thread(SZSystem.group(), finder, finderName);
			finderThread.setDaemon(true);
			finderThread.setPriority(Thread.MIN_PRIORITY);
			finderThread.start();
		}
		return address;
	} else throw new IllegalArgumentException("SZIPAddress.addressForHost: null host.");
}

private static SZIPAddress addressWithString(String aString)
{
	SZIPAddress address = null;
	
	if (aString != null) {
		aString = SZIPAddress.valueWithString(aString);
		if (aString != null) {
			address = new SZIPAddress();
			address.setValue(aString);
		}
	} else throw new IllegalArgumentException("SZIPAddress.addressWithString: null message.");
	
	return address;
}

private static Map addresses()
{
	return _addresses;
}

static Collection addressesWithEnvelope(SZEnvelope anEnvelope)
{
	Collection addresses = null;
	
	// Any failure reading the mail or its headers is logged and yields null, the same value as a
	// message with no addresses.
	if (anEnvelope != null) {
		try {
			SZMail mail = anEnvelope.mail();
			addresses = SZIPAddress.addressesWithMessage(mail.message());
		} catch (Exception e) { SZLog.warning(e); }
	} else throw new IllegalArgumentException("SZIPAddress.addressesWithEnvelope: null envelope.");
	
	return addresses;
}

private static Collection addressesWithMessage(MimeMessage aMessage)
		throws MessagingException
{
	Collection addresses = null;
	if (aMessage != null) {
		addresses = new ArrayList();
		String[] headers = aMessage.getHeader("Received");
		int j = (headers != null)?(headers.length):(-1);
		for (int k = 0; k < j; k ++) {
			String header = headers[k];
			Collection addy = SZIPAddress.addressesWithString(header);
			if (addy != null) { addresses.addAll(addy); }
		}
		if (addresses.isEmpty()) { addresses = null; }
	} else throw new IllegalArgumentException("SZIPAddress.addressesWithMessage: null message.");
	return addresses;
}

private static Collection addressesWithString(String aString)
{
	Collection addresses = null;
	
	if (aString != null) {
		StringBuffer buf = new StringBuffer();
		char[] chars = aString.toCharArray();
		for (int i = 0, j = chars.length; i < j; i ++) {
			char c = chars[i];
			if ((c != '.') && ((c < '0') || (c > '9'))) { c = ' '; }
			buf.append(c);
		}
		if (buf.length() > 6) {
			Collection addrs = SZString.componentsSeparatedBySpace(buf.toString());
			if (addrs != null) {
				addresses = new ArrayList();
				Iterator it = addrs.iterator();
				while (it.hasNext()) {
					String addr = (String)it.next();
					SZIPAddress address = SZIPAddress.addressWithString(addr);
					if (address != null) { addresses.add(address); }
				}
				if (addresses.isEmpty()) { addresses = null; }
			}
		}
	} else throw new IllegalArgumentException("SZIPAddress.addressesWithString: null message.");
	
	return addresses;
}

/**
 * Compares case-insensitively against the other object's toString, so both another SZIPAddress
 * (whose toString is its value) and a plain String work.
 */
public int compareTo(Object anObject)
{
	int result = -1;
	
	if (anObject != null) {
		result = this.value().compareToIgnoreCase((String)anObject.toString());
	} else throw new IllegalArgumentException("SZIPAddress.compareTo: null object.");
	
	return result;
}

public boolean isPrivate()
{
	boolean result = false;
	InetAddress address = this.address();
	if (address != null) {
		byte[] bytes = address.getAddress();
		if (bytes[0] == 10) { result = true; }
		else if ((bytes[0] == (byte)172) && ((bytes[1] >= 16) && (bytes[1] <= 31))) { result = true; }
		else if ((bytes[0] == (byte)192) && (bytes[1] == (byte)168)) { result = true; }
		else if ((bytes[0] == 0) && (bytes[1] == 0) && (bytes[2] == 0) && (bytes[3] == 0)) { result = true; }
		else if ((bytes[0] == 127) && (bytes[1] == 0) && (bytes[2] == 0) && (bytes[3] == 1)) { result = true; }
	} else result = true;
	return result;
}

private void setValue(String aString)
{
	_value = aString;
}

public String toString()
{
	String result = this.value();
	return result;
}

public String value()
{
	return _value;
}

// Parses a dotted quad; returns it in normalized form, or null if it is not one.
static String valueWithString(String aString)
{
	String result = null;
	
	if ((aString != null) &&
		(aString.length() > 6) &&
		!aString.startsWith(".") &&
		!aString.endsWith(".")) {
		// The outer loop starts each octet, the inner loop adds up its digits until a dot or the
		// end, and the for-increment steps over that dot; any other character, or a dot where a
		// digit should start (as in "1..2"), returns null at once.
		int i = 0, j = 0, n = 0, p = aString.length();
		char[] chars = aString.toCharArray();
		for (; i < p; i ++) {
			char c = chars[i];
			int m = 0;
			if ((c < '0') || (c > '9')) { return null; }
			while (c != '.') {
				if ((c < '0') || (c > '9')) { return null; }
				m = (m * 10) + c - '0';
				i ++;
				if (i >= p) { break; }
				c = chars[i];
			}
			if (m > 255) { return null; }
			n = (n << 8) + m;
			j ++;
		}
		if (j == 4) {
			StringBuffer buf = new StringBuffer();
			buf.append(((n >>> 24) & 0xff)).append(".");
			buf.append(((n >>> 16) & 0xff)).append(".");
			buf.append(((n >>> 8) & 0xff)).append(".");
			buf.append((n & 0xff));
			result = buf.toString();
		}
	}
	
	return result;
}

// Resolves a host and stores the result in the address cache.
private static final class Finder
		implements Runnable
{
	// Attributes.
	private String _host = null;

	private Finder(String aHost) { this.setHost(aHost); }

	private String host() { return _host; }

	/**
	 * Resolves the lowercased host and caches it under that key; a failure is logged at debug
	 * level and stores nothing, so the next addressForHost call for that host starts another
	 * lookup.
	 */
	public void run()
	{
		try {
			String host = this.host();
			Map addresses = SZIPAddress.addresses();
			InetAddress address = InetAddress.getByName(host);
			addresses.put(host, address);
		} catch (Exception e) { SZLog.debug(e.toString()); }
	}

	private void setHost(String aHost)
	{
		if (aHost != null) { _host = aHost; }
		else throw new IllegalArgumentException("SZIPAddress.Finder.setHost: null value.");
	}
}
}
