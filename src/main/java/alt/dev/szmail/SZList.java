/*
 * Represents a mailing list, found by its exact address string in an object store and created the
 * first time an envelope's mail names it. listWithEnvelope drives creation: it reads the mail's
 * list address, then reuses a list with that address or creates, names, saves and logs a new one.
 * envelopes queries envelopes whose list key is this object, and since and until each take a
 * creation date from those envelopes after sorting them. toString uses the stored name or builds
 * one from the address's local part, and compareTo orders lists by that text, ignoring case.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.InternetAddress;

/* 
uses : szfoundation

SZList.java

SZList class represents an email list
such as a group or alias. 
*/

public class SZList extends SZObject implements Comparable {

	private static final String AddressKey = "address";
	private static final String NameKey = "name";
	private static final String ToStringKey = "toString";
	private static final String[] UniqueKeys = { AddressKey };
	private static final String[] Keys = { NameKey };

	public int compareTo(Object object) {
		if (object == null) {
			throw new IllegalArgumentException("SZList.compareTo: null object."); 
		}
		if (!(object instanceof SZList)) {
			String format = "SZList.compareTo: '%s' not instance of '%s'.";
			String string = String.format(
				format, 
				object.getClass().getName(), 
				this.getClass().getName());
			throw new IllegalArgumentException(string);
		}
		// Both sides go through toString, so lists without a stored name compare by their derived
		// name.
		String string1 = this.toString();
		String string2 = object.toString();
		return string1.compareToIgnoreCase(string2);
	}

	
	/**
	 * Matches envelopes whose list key holds this object, searching only this list's own store.
	 */
	public Collection envelopes() {
		SZQualifier.KeyValue qualifier = new SZQualifier.KeyValue(
			"list",
			"equal",
			this);
		SZSpecification specification = new SZSpecification(SZEnvelope.class, qualifier);
		SZStore store = this.store();
		return store.objectsWithSpecification(specification);
	}

	public static SZList existingListWithAddressInStore(
		InternetAddress address, 
		SZStore store) {
		if (address == null) {
			throw new IllegalArgumentException("SZList.existingListWithAddressInStore: null address.");
		}
		if (store == null) {
			throw new IllegalArgumentException("SZList.existingListWithAddressInStore: null store.");
		}
		String localAddress = address.getAddress();
		SZQualifier.KeyValue qualifier = new SZQualifier.KeyValue(
			AddressKey,
			"equal",
			localAddress);
		SZSpecification specification = new SZSpecification(SZList.class, qualifier);
		// The match is on the bare address string from getAddress, without the personal name, so
		// one address under different display names maps to one list.
		return (SZList)store.objectWithSpecification(specification);
	}

	private static InternetAddress listAddressForEnvelope(SZEnvelope envelope) {
		if (envelope == null) {
			throw new IllegalArgumentException("SZList.listAddressForEnvelope: null envelope.");
		}
		SZMail mail = envelope.mail();
		if (mail == null) {
			throw new IllegalArgumentException("SZList.listAddressForEnvelope: null mail.");
		}
		return mail.listAddress();
	}

	static SZList listWithEnvelope(SZEnvelope envelope) {
		if (envelope == null) {
			throw new IllegalArgumentException("SZList.listWithEnvelope: null envelope.");
		}
		InternetAddress address = SZList.listAddressForEnvelope(envelope);
		// A mail with no list address yields no list; a null mail instead throws from
		// listAddressForEnvelope.
		if (address == null) {
			return null;
		}
		SZStore store = envelope.store();
		SZList list = SZList.existingListWithAddressInStore(address, store);
		if (list == null) {
			Class aClass = SZList.class;
			SZDate date = envelope.creationDate();
			list = (SZList)SZObject.createInstanceOfClassInStore(aClass, store, date);
			String string = address.getAddress();
			list.setAddress(string);
			// The personal part may be null, in which case toString builds a name from the
			// address.
			string = address.getPersonal();
			list.setName(string);
			list.saveChanges();
			String format = "Creating '%s'.";
			string = String.format(format, list);
			SZLog.info(string);
		}
		return list;
	}
	
	public String address() {
		return (String)this.valueForKey(AddressKey);
	}

	public String localAddress() {
		String localAddress = this.address();
		if (localAddress != null) {
			int index = localAddress.lastIndexOf('@');
			// The cut happens only at an '@' after the first character, so text with no '@' or
			// only a leading one is returned whole; with several, the last one is used, as 'a@b@c'
			// gives 'a@b'.
			if (index > 0) {
				localAddress = localAddress.substring(0, index);
			}
		}
		return localAddress;
	}

	public String name() {
		return (String)this.valueForKey(NameKey);
	}

	private void setAddress(String string) {
		this.takeValueForKey(string, AddressKey);
	}

	private void setName(String string) {
		this.takeValueForKey(string, NameKey);
	}

	public SZDate since() {
		Collection collection = this.envelopes();
		if (collection == null) {
			return this.creationDate();
		}
		// The cast needs the store to return a List; the first element after sorting by
		// creationDate is used, and this method differs from until only in the comparator's flag.
		List list = (List)collection;
		String key = "creationDate";
		SZKeyValue.Comparator comparator = new SZKeyValue.Comparator(key, false);
		Collections.sort(list, comparator);
		SZEnvelope envelope = (SZEnvelope)list.get(0);
		return envelope.creationDate();
	}

	public String toString() {
		String string = this.name();
		if (string == null) {
			// Without a stored name, the local address is split at each non-letter-or-digit
			// character, and each piece is lower-cased, passed through capitalizeString and joined
			// with single spaces before the trailing space is trimmed; a local part 'dev-team'
			// gives two words.
			StringBuffer buffer = new StringBuffer();
			string = this.localAddress();
			Collection collection = SZString.componentsSeparatedByNonLetterOrDigit(string);
			List list = (List)collection;
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				string = (String)iterator.next();
				string = string.toLowerCase();
				string = SZString.capitalizeString(string);
				buffer.append(string);
				buffer.append(" ");
			}
			string = buffer.toString();
			string = SZString.trimWhitespace(string);
		}
		return string;
	}

	public SZDate until() {
		Collection collection = this.envelopes();
		if (collection == null) {
			return this.creationDate();
		}
		List list = (List)collection;
		String key = "creationDate";
		boolean reverse = true;
		SZKeyValue.Comparator comparator = new SZKeyValue.Comparator(key, reverse);
		Collections.sort(list, comparator);
		SZEnvelope envelope = (SZEnvelope)list.get(0);
		return envelope.creationDate();
	}
}

//{ SZList.java }
