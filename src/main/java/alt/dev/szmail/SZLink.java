/*
 * Records a weighted, counted link for each sender-recipient pair of an envelope and stores each
 * link as a persistent object keyed by a pair identifier. linkEnvelope is the entry point: it
 * spreads a fixed weight over the envelope's recipients and a smaller one over its copy
 * recipients. For each pair, linkSenderToRecipient finds or creates the link, adds to its weight
 * and count, and saves it. Private accessors read a missing weight or count as zero, and compareTo
 * orders links by weight, heaviest first.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZPersistent;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.util.Collection;
import java.util.Iterator;

/* 
uses : szfoundation

SZLink.java

SZLink class represents the strength of the relation or 'link'
between two email addresses, by counting and weighting
message interaction. Weight is assigned to a link for
each envelope, and lesser weight for copy recipients. 
*/

public final class SZLink extends SZObject implements Comparable {

	static final String SenderKey = "sender";
	static final String RecipientKey = "recipient";
	private static final String IdentifierKey = "identifier";
	private static final String WeightKey = "weight";
	private static final String CountKey = "count";
	private static final String[] UniqueKeys = { IdentifierKey };
	private static final String[] Keys = { 
		SenderKey, 
		RecipientKey 
	};
	
	/**
	 * Total weight each envelope adds for its recipient list and for its copy-recipient list;
	 * linkSenderToRecipients splits each total evenly across that list's members.
	 */
	static final float RecipientWeight = (float)1.0;
	static final float CopyRecipientWeight = (float)0.5;

	public int compareTo(Object object) {
		if (object == null) {
			throw new IllegalArgumentException("SZLink.compareTo: null object."); 
		}
		if (!(object instanceof SZLink)) {
			String format = "SZLink.compareTo: '%s' not instance of '%s'.";
			String string = String.format(
				format, 
				object.getClass().getName(), 
				this.getClass().getName());
			throw new IllegalArgumentException(string);
		}
		SZLink link = (SZLink)object;
		Float value1 = this.weight();
		Float value2 = link.weight();
		// Negating the Float comparison puts heavier links first: for weights 2.0 and 0.5,
		// Float(2.0).compareTo(0.5) is positive, so this returns a negative value and the 2.0 link
		// sorts ahead.
		return -value1.compareTo(value2);
	}

	/**
	 * A stored null reads as 0, so the first incrementCount on a new link yields 1.
	 */
	private Integer count() {
		Integer integer = (Integer)this.valueForKey(CountKey);
		if (integer == null) {
			integer = new Integer(0);
		}
		return integer;
	}

	private String identifier() {
		return (String)this.valueForKey(IdentifierKey);
	}

	private static String identifierForObjects(
		SZPersistent object, 
		SZPersistent other) {
		if (object == null) {
			throw new IllegalArgumentException("SZLink.identifierForObjects: null object."); 
		}
		if (other == null) {
			throw new IllegalArgumentException("SZLink.identifierForObjects: null other object."); 
		}
		// Sender hex comes first, so a link from A to B and one from B to A get different
		// identifiers and are kept as separate, directed links.
		String hex1 = SZHexCoder.encode(object.id().uuid());
		String hex2 = SZHexCoder.encode(other.id().uuid());
		return hex1 + hex2;
	}

	private void incrementCount() {
		Integer value = this.count();
		int count = 0;
		if (value != null) {
			count = value.intValue();
		}
		++count;
		this.setCount(new Integer(count));
	}

	private void incrementWeight(float weight) {
		Number value = this.weight();
		float total = (float)0.0;
		if (value != null) {
			total = value.floatValue();
		}
		total += weight;
		this.setWeight(new Float(total));
	}

	static void linkEnvelope(SZEnvelope envelope) {
		if (envelope == null) {
			throw new IllegalArgumentException("SZLink.linkEnvelope: null envelope.");
		}
		SZAddress sender = envelope.sender();
		// An envelope with no sender adds no link at all.
		if (sender == null) {
			return;
		}
		Collection collection = envelope.recipients();
		if (collection != null) {
			SZLink.linkSenderToRecipients(
				sender, 
				collection, 
				RecipientWeight);
		}
		collection = envelope.copyRecipients();
		if (collection != null) {
			SZLink.linkSenderToRecipients(
				sender, 
				collection, 
				CopyRecipientWeight);
		}
	}

	private static void linkSenderToRecipient(
		SZAddress sender, 
		SZAddress recipient, 
		float weight) {
		if (sender == null) {
			throw new IllegalArgumentException("SZLink.linkSenderToRecipient: null sender."); 
		}
		if (recipient == null) {
			throw new IllegalArgumentException("SZLink.linkSenderToRecipient: null recipient."); 
		}
		String identifier = SZLink.identifierForObjects(sender, recipient);
		SZStore store = sender.store();
		SZQualifier.KeyValue qualifier = new SZQualifier.KeyValue(
			SZLink.IdentifierKey, 
			"equal", 
			identifier);
		SZSpecification specification = new SZSpecification(SZLink.class, qualifier);
		// The identifier is the lookup key, so repeated envelopes between the same pair keep
		// adding to one link; a new link takes the sender's creation date and starts at weight 0
		// and count 0 before the increments below.
		SZLink link = (SZLink)store.objectWithSpecification(specification);
		if (link == null) {
			Class aClass = SZLink.class;
			SZDate date = sender.creationDate();
			link = (SZLink)SZObject.createInstanceOfClassInStore(
				aClass, 
				store, 
				date);
			link.setIdentifier(identifier);
			link.setSender(sender);
			link.setRecipient(recipient);
			link.setWeight(new Float(0.0));
			link.setCount(new Integer(0));
		}
		link.incrementWeight(weight);
		link.incrementCount();
		// Each call saves at once, so every recipient's link is persisted on its own.
		link.saveChanges();
	}

	private static void linkSenderToRecipients(
		SZAddress sender, 
		Collection recipients, 
		float weight) {
		if (sender == null) {
			throw new IllegalArgumentException("SZLink.linkSenderToRecipients: null sender.");
		}
		// An empty collection is rejected as well, which keeps the division below from using a
		// size of 0.
		if (recipients == null || recipients.isEmpty()) {
			throw new IllegalArgumentException("SZLink.linkSenderToRecipients: null recipients."); 
		}
		// Worked example: copy weight 0.5 over four copy recipients gives 0.125 each, while 1.0
		// over two recipients gives 0.5 each; a recipient listed in both gets both amounts added
		// to the same link.
		float eachWeight = weight / recipients.size();
		Iterator iterator = recipients.iterator();
		while (iterator.hasNext()) {
			SZAddress recipient = (SZAddress)iterator.next();
			SZLink.linkSenderToRecipient(sender, recipient, eachWeight);
		}
	}

	private SZAddress recipient() {
		return (SZAddress)this.valueForKey(RecipientKey);
	}

	private SZAddress sender() {
		return (SZAddress)this.valueForKey(SenderKey);
	}

	private void setCount(Integer value) {
		this.takeValueForKey(value, CountKey);
	}

	private void setIdentifier(String string) {
		this.takeValueForKey(string, IdentifierKey);
	}

	private void setRecipient(SZAddress address) {
		this.takeValueForKey(address, RecipientKey);
	}

	private void setSender(SZAddress address) {
		this.takeValueForKey(address, SenderKey);
	}

	private void setWeight(Float value) {
		this.takeValueForKey(value, WeightKey);
	}

	/**
	 * Missing weight reads as 0.0, which incrementWeight and compareTo both rely on.
	 */
	private Float weight() {
		Float value = (Float)this.valueForKey(WeightKey);
		if (value == null) {
			value = new Float((float)0.0);
		}
		return value;
	}
}

//{ SZLink.java }
