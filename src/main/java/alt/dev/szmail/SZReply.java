/*
 * Threads mail messages into conversations stored as SZReply objects, one per message ID, each
 * with an optional envelope, an inReplyTo parent and a set of child replies. replyForEnvelope
 * finds or creates the reply for a message. Attaching the envelope walks the message's reference
 * IDs, creating placeholder replies without envelopes for messages not yet seen and linking each
 * reply to the next older one. The queries then walk these links: path() goes up through parents,
 * allEnvelopes() goes down through children that share the subject or are placeholders, and
 * thread(), since(), until() and list() build on those two. aggregateReplies groups any set of
 * replies by subject and wraps each group of two or more in an in-memory Aggregate.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZCountedSet;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZID;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SZReply extends SZObject implements Comparable {
/**
 * Fallback subject. replySubject returns it for null or blank input, and subject() keeps
 * recomputing while its cache holds this value.
 */
private static final String NoSubject = "(no subject)";

private static final String MessageIDKey = "messageID";
private static final String EnvelopeKey = "envelope";
private static final String InReplyToKey = "inReplyTo";
private static final String RepliesKey = "replies";

/**
 * messageID is the one unique key. existingReplyWithIDInStore searches on it, and
 * replyWithMessageIDInStoreWithDate creates a reply only when that search finds none.
 */
private static final String[] UniqueKeys = new String[] {MessageIDKey};
private static final String[] Keys = new String[0];

/**
 * Cached subject; transient, so it is not stored and is computed again from the envelope or the
 * replies.
 */
private transient String _subject = null;


/**
 * Adds to the stored collection in place when there is one, otherwise starts a new HashSet, and
 * writes the collection back in both cases.
 */
private void addToReplies(final SZReply unReply) {
	if (unReply != null) {
		Collection aReplies = replies();
		
		if (aReplies == null)
			aReplies = new HashSet();
		aReplies.add(unReply);
		setReplies(aReplies);
	}
	else
		throw(new IllegalArgumentException("SZReply.addToReplies: null value."));
}

/**
 * Returns one entry per distinct subject: a lone reply comes back as itself, and two or more
 * become one Aggregate. For example, subjects "A", "A", "B" give an Aggregate for "A" plus the "B"
 * reply. The order follows the HashMap and is unspecified, and an empty input gives null.
 */
public static Collection aggregateReplies(final Collection unReplies) {
	if (unReplies != null) {
		Collection result = new ArrayList();
		final Map aSubjects = new HashMap();
		
		// Group the replies by subject.
		for (final Iterator i = unReplies.iterator(); i.hasNext(); ) {
			final SZReply aReply = (SZReply)i.next();
			final String aSubject = aReply.subject();
			Collection aReplies = (Collection)aSubjects.get(aSubject);
			
			if (aReplies == null) {
				aReplies = new ArrayList();
				aSubjects.put(aSubject, aReplies);
			}
			aReplies.add(aReply);
		}
		for (final Iterator i = aSubjects.keySet().iterator(); i.hasNext(); ) {
			final String aSubject = (String)i.next();
	
			result.add(Aggregate.aggregateWithSubjectAndReplies(aSubject, (Collection)aSubjects.get(aSubject)));
		}
		result = result.isEmpty() ? null : result;
		return(result);
	}
	throw(new IllegalArgumentException("SZReply.aggregateReplies: null replies."));
}

/**
 * Starts a new visited set on each call, so the result does not depend on earlier traversals.
 */
public Collection allEnvelopes() {
	final Collection aStack = new HashSet();
	final Collection result = allEnvelopesWithReply(this, aStack);
	
	return(result);
}

/**
 * Collects unReply's own envelopes, then recurses into each child that has unReply's exact subject
 * or no envelope. The walk therefore stops below a child whose message changed the subject but
 * passes through placeholders. Returns null when nothing is found.
 */
private Collection allEnvelopesWithReply(final SZReply unReply, final Collection unStack) {
	if (unReply != null) {
		Collection result = new HashSet();
		final Collection anEnvelopes = unReply.envelopes();
		final Collection aReplies = unReply.replies();
		
		if (anEnvelopes != null)
			result.addAll(anEnvelopes);
		if (aReplies != null) {
			for (final Iterator i = aReplies.iterator(); i.hasNext(); ) {
				final SZReply aReply = (SZReply)i.next();
				
				// unStack keeps each reply from being visited twice.
				if (unStack.add(aReply)) {
					// Placeholders are passed through even when the subject they derive from their
					// replies differs.
					if (aReply.subject().equals(unReply.subject()) || (aReply.envelope() == null)) {
						final Collection anEnvelopes2 = allEnvelopesWithReply(aReply, unStack);
						
						if (anEnvelopes2 != null)
							result.addAll(anEnvelopes2);
					}
				}
			}
		}
		result = result.isEmpty() ? null : result;
		return(result);
	}
	throw(new IllegalArgumentException("SZReply.allEnvelopesWithReply: null reply."));
}


public SZReply() {
}

/**
 * Orders by subject, ignoring case, the same text toString() shows; a null or non-SZReply argument
 * throws instead of returning a sign.
 */
public int compareTo(final Object unObject) {
	if (unObject != null) {
		if (unObject instanceof SZReply) {
			final int result = subject().compareToIgnoreCase(((SZReply)unObject).subject());
			return(result);
		}
		throw(new IllegalArgumentException("SZReply.compareTo: '" + unObject.getClass().getName() + "' not instance of '" + getClass().getName() + "'."));
	}
	throw(new IllegalArgumentException("SZReply.compareTo: null object."));
}

public SZEnvelope envelope() {
	final SZEnvelope result = (SZEnvelope)valueForKey(EnvelopeKey);
	
	return(result);
}

/**
 * Unlike allEnvelopes, looks only one level down: this reply's envelope plus those of direct
 * children whose subject matches exactly, case included. Returns null when there are none.
 */
public Collection envelopes() {
	Collection result = new ArrayList();
	final SZEnvelope anEnvelope = envelope();
	final Collection aReplies = replies();
	final String aSubject = subject();
	
	if (anEnvelope != null)
		result.add(anEnvelope);
	if (aReplies != null) {
		for (final Iterator i = aReplies.iterator(); i.hasNext(); ) {
			final SZReply aReply = (SZReply)i.next();
			final SZEnvelope anEnvelope2 = aReply.envelope();
			
			if ((anEnvelope2 != null) && aReply.subject().equals(aSubject))
				result.add(anEnvelope2);
		}
	}
	result = result.isEmpty() ? null : result;
	return(result);
}

/**
 * Returns null when the store holds no reply with that ID; a null ID or store throws.
 */
public static SZReply existingReplyWithIDInStore(final String unID, final SZStore unStore) {
	if (unID != null) {
		if (unStore != null) {
			final SZQualifier.KeyValue aQualifier = new SZQualifier.KeyValue(MessageIDKey, "equal", unID);
			final SZReply result = (SZReply)unStore.objectWithSpecification(new SZSpecification(SZReply.class, aQualifier));
			
			return(result);
		}
		throw(new IllegalArgumentException("SZReply.existingReplyWithIDInStore: null store."));
	}
	throw(new IllegalArgumentException("SZReply.existingReplyWithIDInStore: null message id."));
}

public SZReply inReplyTo() {
	final SZReply result = (SZReply)valueForKey(InReplyToKey);
	
	return(result);
}

/**
 * Gathers the list values of every envelope in the thread and returns the first element an
 * SZCountedSet built from them yields, the same choice subject() makes for its fallback. Returns
 * null when there are no envelopes or no lists.
 */
public SZList list() {
	final Collection anEnvelopes = allEnvelopes();
	SZList result = null;
	
	if (anEnvelopes != null) {
		final Collection aLists = (Collection)SZKeyValue.valueForKey(anEnvelopes, "list");
		
		if (aLists != null) {
			final SZCountedSet aCounted = new SZCountedSet(aLists);
			
			result = (SZList)aCounted.iterator().next();
		}
	}
	return(result);
}

public String messageID() {
	final String result = (String)valueForKey(MessageIDKey);
	
	return(result);
}

/**
 * Returns an ordered list that starts with this reply and then each ancestor in turn, such as
 * [this, parent, grandparent]; thread() depends on this order and casts the result to List.
 */
public Collection path() {
	Collection aReplies = new HashSet();
	Collection result = new ArrayList();
	SZReply aReply = this;
	SZReply anInReplyTo;
	
	// Walks up the inReplyTo chain; aReplies stops the walk on a cycle.
	for (result.add(aReply); ((aReply != null) && aReplies.add(aReply)); aReply = anInReplyTo) {
		anInReplyTo = aReply.inReplyTo();
		
		if ((anInReplyTo != null) && !result.contains(anInReplyTo))
			result .add(anInReplyTo);
	}
	return(result);
}

public Collection replies() {
	final Collection result = (Collection)valueForKey(RepliesKey);
	
	return(result);
}

/**
 * The lookup creates the reply when needed. An envelope is attached only when the reply has none,
 * so a placeholder created from another message's references gets its envelope when that message
 * arrives, and a second envelope for the same ID is ignored.
 */
static SZReply replyForEnvelope(final SZEnvelope unEnvelope) {
	if (unEnvelope != null) {
		final SZReply result = replyWithMessageIDInStoreWithDate(unEnvelope.messageID(), unEnvelope.store(), unEnvelope.creationDate());
		
		if (result.envelope() == null)
			result.setEnvelope(unEnvelope);
		return(result);
	}
	throw(new IllegalArgumentException("SZReply.replyForEnvelope: null envelope."));
}

/**
 * Removes only one prefix. For "Re[2]: Hello", index 2 is '[', the digit scan stops at index 4 on
 * ']', and index 5 is ':', so delete(0, 6) leaves " Hello", which trims to "Hello". "Re: Re: x"
 * becomes "Re: x".
 */
public static String replySubject(final String unSubject) {
	String result = unSubject;
	
	// Strips a leading "Re:", "Re[n]:" or "Re(n):" prefix.
	if ((result != null) && (result.length() > 2)) {
		if ((((result.charAt(0) == 'R') || (result.charAt(0) == 'r')) && ((result.charAt(1) == 'E') || (result.charAt(1) == 'e')))) {
			final StringBuffer aBuffer = new StringBuffer(result);
			final char aChar = aBuffer.charAt(2);
			
			if (aChar == ':')
				aBuffer.delete(0, 3);
			else if ((aChar == '[') || (aChar == '(')) {
				final int aLength = aBuffer.length();
				int i = 3;
				
				for (; (i < aLength) && ((aBuffer.charAt(i) >= '0') && (aBuffer.charAt(i) <= '9')); i++)
					;
				// The check i < aLength - 1 keeps charAt(i + 1) inside the string; "Re[2]" stops
				// at i = 4, which is aLength - 1, and stays unchanged apart from trimming.
				if ((i < (aLength - 1)) && ((aBuffer.charAt(i) == ']') || (aBuffer.charAt(i) == ')')) && (aBuffer.charAt(i + 1) == ':'))
					aBuffer.delete(0, i + 2);
			}
			result = SZString.trimWhitespace(aBuffer.toString());
		}
	}
	// Null, empty and all-blank results become NoSubject, so a bare "Re:" also yields NoSubject
	// and callers never get null.
	result = (result == null) || (result.trim().length() == 0) ? NoSubject : result;
	return(result);
}

/**
 * Finds or creates the reply. A new reply takes the given date as its creation date and is saved
 * at once, so a later lookup by the same ID finds it.
 */
private static SZReply replyWithMessageIDInStoreWithDate(final String unID, final SZStore unStore, final SZDate unDate) {
	if (unID != null) {
		if (unStore != null) {
			SZReply result = existingReplyWithIDInStore(unID, unStore);
			
			if (result == null) {
				result = (SZReply)SZObject.createInstanceOfClassInStore(SZReply.class, unStore, unDate);
				result.setMessageID(unID);
				result.saveChanges();
			}
			return(result);
		}
		throw(new IllegalArgumentException("SZReply.replyWithMessageIDInStoreWithDate: null store."));
	}
	throw(new IllegalArgumentException("SZReply.replyWithMessageIDInStoreWithDate: null message id."));
}

private void setEnvelope(final SZEnvelope unEnvelope) {
	takeValueForKey(unEnvelope, EnvelopeKey);
	if (unEnvelope != null) {
		String[] anIDs = unEnvelope.mail().references();
		SZReply aReply = this;
					
		if (anIDs == null) {
			final String anID = unEnvelope.mail().inReplyTo();
			
			if (anID != null)
				anIDs = new String[] {anID};
		}
		if (anIDs != null) {
			final Collection aStack = new HashSet();
			final List anIDList = Arrays.asList(anIDs);
		
			// Links the chain from the nearest reference back to the oldest one.
			Collections.reverse(anIDList);
			// For IDs [A, B, C] the loop links this → C → B → A. It creates a placeholder for any
			// ID not yet stored, in the current reply's store and with the creation date of the
			// reply linked just before it.
			for (final Iterator i = anIDList.iterator(); i.hasNext(); ) {
				final String anID = (String)i.next();
			
				// A repeated ID is skipped so the chain cannot loop back on itself; the walk still
				// moves on to the next reply even when setInReplyTo refuses the link.
				if (aStack.add(anID)) {
					final SZReply anInReplyTo = replyWithMessageIDInStoreWithDate(anID, aReply.store(), aReply.creationDate()); 
				
					aReply.setInReplyTo(anInReplyTo);
					aReply = anInReplyTo;
				}
			}
		}
	}
}

/**
 * Refuses a parent that is already on this reply's own path, since linking it would close a cycle,
 * and ignores null. An accepted link is recorded on both sides, as the child's parent and among
 * the parent's replies.
 */
private void setInReplyTo(final SZReply unReply) {
	if ((unReply != null) && !path().contains(unReply)) {
		takeValueForKey(unReply, InReplyToKey);
		unReply.addToReplies(this);
	}
}

private void setMessageID(final String unID) {
	takeValueForKey(unID, MessageIDKey);
}

private void setReplies(final Collection unReplies) {
	takeValueForKey(unReplies, RepliesKey);
}

/**
 * Sorts all envelopes of the thread by creationDate and returns the first one's date. until() uses
 * the same comparator and returns the last, so the two read opposite ends of one ordering; with no
 * envelopes both return this reply's own creation date.
 */
public SZDate since() {
	final Collection anEnvelopes = allEnvelopes();
	
	if (anEnvelopes != null) {
		final List aList = new ArrayList(anEnvelopes);
		
		Collections.sort(aList, new SZKeyValue.Comparator("creationDate", false));
		return(((SZEnvelope)aList.get(0)).creationDate());
	}
	return(creationDate());
}

/**
 * Recomputes only while the cache is null or NoSubject, so a placeholder picks up a real subject
 * once its envelope or a reply with a subject appears; once a real subject is found, it is kept.
 */
public String subject() {
	if ((_subject == null) || NoSubject.equals(_subject)) {
		final SZEnvelope anEnvelope = envelope();
		
		if (anEnvelope != null)
			_subject = replySubject(anEnvelope.subject());
		if (_subject == null)
			_subject = NoSubject;
		if (NoSubject.equals(_subject)) {
			// Falls back to the most common subject among the replies.
			final Collection aReplies = replies();
		
			if (aReplies != null) {
				final Collection aValues = (Collection)SZKeyValue.valueForKey(aReplies, "subject");
				
				if (aValues != null) {
					// Drops NoSubject values so that placeholders' fallback subjects cannot win
					// the count.
					final Collection aValues2 = SZQualifier.filteredCollectionWithQualifier(aValues, new SZQualifier.KeyValue("toString", "notEqual", NoSubject));
					
					if (aValues2 != null)
						_subject = replySubject((String)new SZCountedSet(aValues2).iterator().next());
				}
			}
		}
	}
	return(_subject);
}

/**
 * Walks path() upward from this reply and keeps the last, and so farthest, entry that shares this
 * subject or has no envelope. The loop does not stop at a mismatch, so it can pass over an
 * ancestor with a different subject: path [this "Hi", P placeholder, G "Hi"] gives G.
 */
public SZReply thread() {
	SZLog.debug("Start");
	final String aSubject = subject();
	SZReply result = null;
	
	SZLog.debug("aSubject: " + aSubject);
	final List aPath = (List)path();
	SZLog.debug("aPath: " + aPath.size());
	for (final Iterator i = aPath.iterator(); i.hasNext(); ) {
		final SZReply aReply = (SZReply)i.next();

		if (aSubject.equals(aReply.subject()) || (aReply.envelope() == null))
			result = aReply;
	}
	SZLog.debug("Done: " + result);
	if (result != null) {
		final Collection anEnvelopes = result.allEnvelopes();
		
		// A root that covers fewer than two envelopes is not reported as a thread, so null here
		// stands for a single message.
		result =((anEnvelopes == null) || (anEnvelopes.size() <= 1)) ? null : result;
	}
	return(result);
}

public String toString() {
	final String result = subject();
	
	return(result);
}

public SZDate until() {
	final Collection anEnvelopes = allEnvelopes();
	
	if (anEnvelopes != null) {
		final List aList = new ArrayList(anEnvelopes);
		
		Collections.sort(aList, new SZKeyValue.Comparator("creationDate", false));
		return(((SZEnvelope)aList.get(aList.size() - 1)).creationDate());
	}
	return(creationDate());
}

/**
 * In-memory reply standing for several replies that share one subject. It keeps its subject and
 * replies in its own fields instead of the key-value slots, and answers id() and store() from the
 * first member.
 */
private static final class Aggregate extends SZReply {
private String _subject = null;
private Collection _replies = null;
private SZID _id = null;

private static SZReply aggregateWithSubjectAndReplies(final String unSubject, final Collection unReplies) {
	if (unSubject != null) {
		if (unReplies != null) {
			if (!unReplies.isEmpty()) {
				SZReply result = null;
				
				if (unReplies.size() > 1) {
					final Aggregate anAggregate = new Aggregate();
					
					anAggregate.setSubject(unSubject);
					anAggregate.setReplies(unReplies);
					result = anAggregate;
				}
				else
					result = (SZReply)unReplies.iterator().next();
				return(result);
			}
			else
				throw(new IllegalArgumentException("SZReply.Aggregate.aggregateWithSubjectAndReplies: empty replies."));
		}
		else
			throw(new IllegalArgumentException("SZReply.Aggregate.aggregateWithSubjectAndReplies: null replies."));
	}
	throw(new IllegalArgumentException("SZReply.Aggregate.aggregateWithSubjectAndReplies: null subject."));
}

/**
 * Gathers each member's allEnvelopes through key-value coding into a HashSet, which merges
 * duplicates across members; returns null when nothing comes back.
 */
public Collection allEnvelopes() {
	final Collection aValues = (Collection)SZKeyValue.valueForKey(replies(), "allEnvelopes");
	Collection result = null;
	
	if (aValues != null)
		result = new HashSet(aValues);
	return(result);
}

public Collection envelopes() {
	final Collection aValues =  (Collection)SZKeyValue.valueForKey(replies(), "envelopes");
	Collection result = null;
	
	if (aValues != null)
		result = new HashSet(aValues);
	return(result);
}

/**
 * Caches the id of the first member in the collection's iteration order, so an aggregate shares
 * its identity with that reply.
 */
public SZID id() {
	if (_id == null)
		_id = ((SZObject)replies().iterator().next()).id();
	return(_id);
}

public Collection replies() {
	return(_replies);
}

private void setReplies(final Collection unValue) {
	_replies = unValue;
}

private void setSubject(final String unValue) {
	_subject = unValue;
}

/**
 * Unlike id(), this is not cached and reads the first member's store on every call.
 */
public SZStore store() {
	final SZReply aReply = (SZReply)replies().iterator().next();
	final SZStore result = aReply.store();
	
	return(result);
}

public String subject() {
	return(_subject);
}

};

}
