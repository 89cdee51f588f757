/*
 * Wraps one stored mail message as a persistent document, keeping every field as a key-value entry
 * that accessors read through valueForKey and setters write through takeValueForKey.
 * envelopeWithMailInStore is the way in: it reuses any envelope already stored under the mail's
 * message ID, or else creates one with an ID built from the mail's uuid, runs initWithMail and
 * saves it. initWithMail copies the header fields and then derives reply, list, URIs, links,
 * priority, header text, word count, readability, attached documents and cards, in that order.
 * Most derived steps log a failure and go on, so one bad part does not stop creation.
 * envelopesWithValueInStore is a text search that merges hits from several keys, ranks them and
 * drops discarded envelopes.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZCountedSet;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szfoundation.SZWWW;
import alt.dev.szobject.SZDescription;
import alt.dev.szobject.SZID;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;
import alt.dev.szobject.SZTimeline;
import alt.dev.sztext.SZText;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Part;

public final class SZEnvelope extends SZDocument implements SZWWW, Comparable
{
/*---------------------------------------------------------------------------
**	Variables
**-------------------------------------------------------------------------*/
    private static final int FetchLimit = SZConfiguration.get(SZEnvelope.class).get("fetch.limit", 12);
    /**
     * Key of the backing SZMail entry; the catch blocks below log mail().file(), so this entry is
     * what they report.
     */
    private static final String MailKey = "mail";
    static final String SenderKey = "sender";
    private static final String RecipientsKey = "recipients";
    private static final String CopyRecipientsKey = "copyRecipients";
    private static final String ReplyAddressKey = "replyAddress";
    private static final String MessageIDKey = "messageID";
    private static final String ReceivedDateKey = "receivedDate";
    private static final String PriorityKey = "priority";
    private static final String SubjectKey = "subject";
    private static final String TextContentKey = "textContent";
    private static final String FirstSentenceKey = "firstSentence";
    private static final String WordCountKey = "wordCount";
    private static final String ReadabilityKey = "readability";
    private static final String HeaderKey = "header";
    private static final String DocumentsKey = "documents";
    private static final String ReplyKey = "reply";
    static final String DomainKey = "domain";
    static final String TLDKey = "tld";
    static final String ListKey = "list";
    private static final String UrisKey = "uris";
    private static final String ReadKey = "read";
    private static final String DiscardedKey = "discarded";
    private static final String FlaggedKey = "flagged";
    private static final String ForwardedKey = "forwarded";
    private static final String RedirectedKey = "redirected";
    private static final String RepliedKey = "replied";
/*
**	Keys.
*/
    private static final String [] UniqueKeys = {
	MessageIDKey
    };
    private static final String [] Keys = {
	MessageIDKey,
	SenderKey,
	DomainKey,
	TLDKey,
	ReceivedDateKey,
	SubjectKey,
	FirstSentenceKey,
	TextContentKey,
	HeaderKey,
	ListKey
    };
    /**
     * Each key here gets its own contains-query in envelopesWithValueInStore, and that key's
     * result list later feeds RankingComparator's per-key index.
     */
    private static final String [] QueryKeys = {
	SubjectKey,
	FirstSentenceKey,
	TextContentKey,
	HeaderKey
    };

/*---------------------------------------------------------------------------
**	Methods
**-------------------------------------------------------------------------*/
    public SZAccount account()
    {
	// Resolves the account through three lookups in turn: the mail's account ID, the identity of
	// this envelope's store, and that identity's own store. A null at any step throws
	// IllegalStateException rather than returning null.
	SZMail mail = mail();

	if (mail != null)
	{
	    SZID accountID = mail.accountID();

	    if (accountID != null)
	    {
		SZObject identity = SZIdentity.identityWithStore(store());

		if (identity != null)
		{
		    // The account is looked up in the identity's store, not in the envelope's store.
		    SZStore store = identity.store();
		    SZAccount account = (SZAccount)store.objectWithID(accountID);

		    if (account == null)
		    {
			// When the store has no object under the ID, an instance of the class named by the
			// ID's entity is created under that same ID, so later calls find it instead of
			// creating another.
			SZDescription description = SZDescription.descriptionForClass(accountID.entity());

			account = (SZAccount)description.createInstanceInStore(store, accountID);
		    }
		    return account;
		}
		else
		    throw new IllegalStateException("SZEnvelope.account: null identity.");
	    }
	    else
		throw new IllegalStateException("SZEnvelope.account: null account id.");
	}
	else
	    throw new IllegalStateException("SZEnvelope.account: null mail.");
    }


    public Collection addresses()
    {
	try
	{
	    // Any Throwable is logged together with the mail's file, and the caller gets null.
	    return SZIPAddress.addressesWithEnvelope(this);
	}
	catch (Throwable throwable)
	{
	    SZLog.warning(throwable);
	    SZLog.warning(mail().file());
	}
	return null;
    }


    public Collection allRecipientNames()
    {
	// A HashSet merges to and cc names, so a name found in both lists comes back once; when both
	// are missing or empty the result is null, not an empty list.
	Collection names = new HashSet();
	Collection recipientNames = recipientNames();

	if (recipientNames != null)
	    names.addAll(recipientNames);
	recipientNames = copyRecipientNames();
	if (recipientNames != null)
	    names.addAll(recipientNames);
	if (!names.isEmpty())
	    return new ArrayList(names);
	else
	    return null;
    }


    public Collection alternatives()
    {
	try
	{
	    // A missing mail throws NullPointerException here, which the catch also turns into a
	    // logged warning and a null result.
	    return SZPart.alternatives(mail().message());
	}
	catch (Exception e)
	{
	    SZLog.warning(e);
	}
	return null;
    }




    public int compareTo(Object object)
    {
	if (object != null)
	{
	    if (object instanceof SZEnvelope)
	    {
		// Envelopes are ordered first by reply subject, ignoring case, and then by sent date when
		// the subjects match or this subject is null; any other SZDocument falls back to the
		// superclass order.
		String subject = this.replySubject();
		String otherSubject = ((SZEnvelope)object).replySubject();

		if (subject != null && !subject.equalsIgnoreCase(otherSubject))
		    return subject.compareToIgnoreCase(otherSubject);
		else
		    return sentDate().compareTo(((SZEnvelope)object).sentDate());
	    }
	    else if (object instanceof SZDocument)
		return super.compareTo(object);
	    else
		throw new IllegalArgumentException("SZEnvelope.compareTo: '" + object.getClass().getName() + "' not instance of '" + this.getClass().getName() + "'.");
	}
	else
	    throw new IllegalArgumentException("SZEnvelope.compareTo: null object.");
    }


    private void computeHeader()
    {
	// Stores the sender's description, a space, and then the domain description and a space when
	// there is a domain; header is one of the search keys. Nothing is stored when there is no
	// sender.
	SZAddress sender = sender();

	if (sender != null)
	{
	    StringBuffer buffer = new StringBuffer();
	    SZDomain domain = sender.domain();

	    buffer.append(sender.description());
	    buffer.append(" ");
	    if (domain != null)
	    {
		buffer.append(domain.description());
		buffer.append(" ");
	    }
	    takeValueForKey(buffer.toString(), HeaderKey);
	}
    }


    private void computePriority()
    {
	// The priority starts as the negated sent time in milliseconds, so newer mail gets a smaller
	// value and sorts earlier under ascending Float order.
	long receivedTime = -sentDate().internalDate().getTime();
	Float priority = new Float(receivedTime);

	try
	{
	    SZAddress accountAddress = account().address();

	    if (accountAddress != null)
	    {
		Collection recipients = null;
		float coef = 1f;

		recipients = recipients();
		if (recipients != null)
		{
		    // Recipients are reduced to their address strings, and the list is kept only when the
		    // account's own address is among them.
		    recipients = (Collection)SZKeyValue.valueForKey(recipients, "address");
		    if (recipients == null || !recipients.contains(accountAddress.address()))
			recipients = null;
		}

		// When the account is not a direct recipient, cc recipients are checked instead at half
		// weight.
		if (recipients == null)
		{
		    coef = .5f;
		    recipients = copyRecipients();
		    if (recipients != null)
		    {
			recipients = (Collection)SZKeyValue.valueForKey(recipients, "address");
			if (recipients == null || !recipients.contains(accountAddress.address()))
			    recipients = null;
		    }
		}
		if (recipients != null && !recipients.isEmpty())
		{
		    // The negative time is scaled by coef/size + 1. For example, a sole direct recipient
		    // gets t*2, one of four direct recipients gets t*1.25, and one of four cc recipients
		    // gets t*1.125, so more personal mail sorts earlier.
		    float priorityf = receivedTime * (coef / recipients.size() + 1f);

		    priority = new Float(priorityf);
		    SZLog.debug(priority);
		}
	    }
	}
	catch (Exception e)
	{
	    // Any failure, such as account() throwing, leaves the date-only priority, which is still
	    // stored below.
	    SZLog.warning(e);
	}
	takeValueForKey(priority, PriorityKey);
    }


    public Object content()
    {
	try
	{
	    // Same stream as inputStream(); errors and a missing mail are logged and give null.
	    return mail().inputStream();
	}
	catch (Exception e)
	{
	    SZLog.warning(e);
	}
	return null;
    }


    public Collection copyRecipientNames()
    {
	Collection recipients = copyRecipients();

	if (recipients != null)
	{
	    // Maps each cc address to its name; the HashSet then drops repeated names, including
	    // repeated nulls.
	    Collection names = (Collection)SZKeyValue.valueForKey(recipients, "name");
	    HashSet nameSet = new HashSet(names);

	    return new ArrayList(nameSet);
	}
	else
	    return null;
    }


    public Collection copyRecipients()
    {
	return (Collection)valueForKey(CopyRecipientsKey);
    }


    public void delete()
    {
	// Deletes the backing mail before removing the envelope's own record.
	SZMail mail = mail();

	if (mail != null)
	    mail.delete();
	super.delete();
    }


    public SZDate discarded()
    {
	return (SZDate)valueForKey(DiscardedKey);
    }


    public Collection documents()
    {
	return (Collection)valueForKey(DocumentsKey);
    }


    public SZDomain domain()
    {
	SZAddress sender = sender();

	if (sender != null)
	    return sender.domain();
	else
	    return null;
    }


    public static SZEnvelope envelopeWithMailInStore(SZMail mail, SZStore store, SZDocument parent)
    {
	if (mail != null)
	{
	    if (store != null)
	    {
		// Creation happens only once per message ID: a second call with the same ID returns the
		// stored envelope without running initWithMail again.
		SZEnvelope envelope = envelopeWithMessageIDInStore(mail.messageID(), store);

		if (envelope == null)
		{
		    // The ID comes from the mail's uuid, so the same mail always maps to the same envelope
		    // ID.
		    SZID envelopeID = idForMail(mail);
		    SZDescription description = SZDescription.descriptionForClass(SZEnvelope.class);

		    envelope = (SZEnvelope)description.createInstanceInStore(store, envelopeID);
		    // A checked failure during setup becomes a RuntimeException, which skips saveChanges
		    // for that envelope.
		    try
		    {
			envelope.setParentDocument(parent);
			envelope.initWithMail(mail);
		    }
		    catch (Exception e)
		    {
			throw new RuntimeException("SZEnvelope.envelopeWithMailInStore: " + e);
		    }
		    envelope.saveChanges();
		}
		return envelope;
	    }
	    else
		throw new IllegalArgumentException("SZEnvelope.envelopeWithMailInStore: null store.");
	}
	else
	    throw new IllegalArgumentException("SZEnvelope.envelopeWithMailInStore: null mail.");
    }


    public static SZEnvelope envelopeWithMessageIDInStore(String messageID, SZStore store)
    {
	if (messageID != null)
	{
	    if (store != null)
	    {
		// Exact match on message ID; the result is null when no envelope has it.
		SZQualifier qualifier = new SZQualifier.KeyValue(MessageIDKey, "equal", messageID);
		SZSpecification specification = new SZSpecification(SZEnvelope.class, qualifier);

		return (SZEnvelope)store.objectWithSpecification(specification);
	    }
	    else
		throw new IllegalArgumentException("SZEnvelope.envelopeWithMessageIDInStore: null store.");
	}
	else
	    throw new IllegalArgumentException("SZEnvelope.envelopeWithMessageIDInStore: null messageID.");
    }


    public static Collection envelopesWithValueInStore(String value, SZQualifier filter, SZStore store)
    {
	if (value != null)
	{
	    if (store != null)
	    {
		// For each query key, a case-lowered contains-query is run with the optional filter ANDed
		// in and at most FetchLimit results, 12 by default.
		String [] keys = QueryKeys;
		SZCountedSet valueSet = new SZCountedSet();
		Map rankingMap = new HashMap();
		int maxFetchCount = 0;
		int keyCount = keys.length;

		SZLog.debug("start");
		for (int i = 0; i < keyCount; i++)
		{
		    String key = keys[i];
		    SZQualifier qualifier = qualifierWithFilter(new SZQualifier.KeyValue(key, "contains", value.toLowerCase()), filter);
		    SZSpecification specification = new SZSpecification(SZEnvelope.class, qualifier);
		    List values = null;

		    specification.setFetchLimit(FetchLimit);
		    values = (List)store.objectsWithSpecification(specification);
		    if (values != null)
		    {
			// maxFetchCount keeps the largest lastFetchCount over all keys and becomes the
			// ResultSet hit count.
			if (specification.lastFetchCount() > maxFetchCount)
			    maxFetchCount = specification.lastFetchCount();
			// The counted set registers an envelope once per key it matched, so matching in
			// subject and text counts twice.
			valueSet.addAll(values);
			rankingMap.put(key, values);
		    }
		}
		// Null is returned when no key matched anything.
		if (!valueSet.isEmpty())
		{
		    // Read and flagged envelopes are added again, so each state adds one more to the
		    // count; a subject-only hit that is both read and flagged ends with a count of three.
		    Collection read = SZQualifier.filteredCollectionWithQualifier(valueSet, new SZQualifier.KeyValue(ReadKey, "notEqual", null));

		    if (read != null)
			valueSet.addAll(read);
		    Collection flagged = SZQualifier.filteredCollectionWithQualifier(valueSet, new SZQualifier.KeyValue(FlaggedKey, "notEqual", null));

		    if (flagged != null)
			valueSet.addAll(flagged);

		    ArrayList values = new ArrayList(valueSet);

		    /* sort using the counted set. */
		    Collections.sort(values, valueSet);
		    /* re-sort according to list index, key index and priority. */
		    RankingComparator comparator = new RankingComparator(values, rankingMap);
		    List rankedValues = new ArrayList(values);

		    Collections.sort(rankedValues, comparator);
		    /* filter out discarded. */
		    rankedValues = (List)SZQualifier.filteredCollectionWithQualifier(rankedValues, new SZQualifier.KeyValue(DiscardedKey, "equal", null));
		    // A null from the filter passes through, so the method can return null even when hits
		    // were found.
		    if (rankedValues != null)
			rankedValues = new ResultSet(rankedValues, maxFetchCount);
		    SZLog.debug("end");
		    return rankedValues;
		}
		else
		    return null;
	    }
	    else
		throw new IllegalArgumentException("SZEnvelope.envelopesWithValueInStore: null store.");
	}
	else
	    throw new IllegalArgumentException("SZEnvelope.envelopesWithValueInStore: null value.");
    }


    public String fileName()
    {
	// Never null, because subject() supplies a placeholder.
	return this.subject();
    }


    public String firstSentence()
    {
	return (String)valueForKey(FirstSentenceKey);
    }


    public SZDate flagged()
    {
	return (SZDate)valueForKey(FlaggedKey);
    }


    public SZEnvelope forwarded()
    {
	return (SZEnvelope)valueForKey(ForwardedKey);
    }


    public static boolean hasTimeline()
    {
	return true;
    }


    public String header()
    {
	return (String)valueForKey(HeaderKey);
    }


    private static SZID idForMail(SZMail mail)
    {
	if (mail != null)
	{
	    // An envelope can be created only for a mail that has a uuid; otherwise
	    // IllegalStateException is thrown.
	    byte [] uuid = mail.uuid();

	    if (uuid != null)
		return SZID.idWithUUIDOfClass(uuid, SZEnvelope.class);
	    else
		throw new IllegalStateException("SZEnvelope.idForMail: null uuid.");
	}
	else
	    throw new IllegalArgumentException("SZEnvelope.idForMail: null mail.");
    }


    private void initWithMail(SZMail mail) throws MessagingException, IOException
    {
	// The mail is set first because later steps, and every catch block that logs mail().file(),
	// read it back.
	setMail(mail);
	setMessageID(mail.messageID());
	setContentType(mail.contentType());
	setDescription(mail.description());
	setReceivedDate(mail.receivedDate());
	setSentDate(mail.sentDate());
	setSize(mail.size());
	setSubject(mail.subject());
	setSender(mail.sender());
	setRecipients(mail.recipients());
	setCopyRecipients(mail.copyRecipients());
	setReplyAddress(mail.replyAddress());
	// This call also fetches the text from the mail and caches it. The first sentence is that text
	// cut to 80 characters and then passed through trimNonLetterOrDigit.
	setFirstSentence(textContent());
	// Reply, list and URI lookups receive this envelope so they can read the fields already set
	// above.
	setReply(this);
	setList(this);
	setUris(this);
	try
	{
	    SZLink.linkEnvelope(this);
	}
	catch (Exception e)
	{
	    SZLog.warning(e);
	}
	// Priority needs the sent date and recipients set above, and the header needs the sender, so
	// these calls must follow the setters.
	computePriority();
	computeHeader();
	// Called only to compute and cache the values in the store; the return values are unused here.
	wordCount();
	readability();
	// Attached documents are decoded from the raw message part; a failure is logged and no
	// documents are stored.
	setDocuments(mail.message());
	SZCard.associateCardsInEnvelope(this);
    }


    public InputStream inputStream()
    {
	try
	{
	    return mail().inputStream();
	}
	catch (Exception e)
	{
	    SZLog.warning(e);
	}
	return null;
    }


    public SZList list()
    {
	return (SZList)valueForKey(ListKey);
    }


    public SZLocation location()
    {
	return SZLocation.locationWithEnvelope(this);
    }


    public SZMail mail()
    {
	return (SZMail)valueForKey(MailKey);
    }


    public String messageID()
    {
	return (String)valueForKey(MessageIDKey);
    }


    public Float priority()
    {
	return (Float)valueForKey(PriorityKey);
    }


    private static SZQualifier qualifierWithFilter(SZQualifier qualifier, SZQualifier filter)
    {
	// The filter goes first in the AND; with no filter the qualifier is returned unchanged.
	if (filter != null)
	    return new SZQualifier.And(new SZQualifier [] {filter, qualifier});
	else
	    return qualifier;
    }


    public SZDate read()
    {
	return (SZDate)valueForKey(ReadKey);
    }


    public double readability()
    {
	// The cached value is used when present. Otherwise it is computed from the text and stored,
	// and -1 is returned when there is no text.
	Number readability = (Number)valueForKey(ReadabilityKey);

	if (readability == null)
	{
	    String text = textContent();

	    // textContent() turns empty text into null, so mail with no text caches nothing here and
	    // is checked again on each call.
	    if (text != null)
	    {
		readability = new Double(SZText.readability(text));
		takeValueForKey(readability, ReadabilityKey);
	    }
	}
	if (readability != null)
	    return readability.doubleValue();
	else
	    return -1D;
    }


    public SZDate receivedDate()
    {
	return (SZDate)valueForKey(ReceivedDateKey);
    }


    public Collection recipientNames()
    {
	Collection recipients = recipients();

	if (recipients != null)
	{
	    // Same name reduction as copyRecipientNames, applied to direct recipients.
	    Collection names = (Collection)SZKeyValue.valueForKey(recipients, "name");
	    HashSet nameSet = new HashSet(names);

	    return new ArrayList(nameSet);
	}
	else
	    return null;
    }


    public Collection recipients()
    {
	return (Collection)valueForKey(RecipientsKey);
    }


    public SZEnvelope redirected()
    {
	return (SZEnvelope)valueForKey(RedirectedKey);
    }


    public SZEnvelope replied()
    {
	return (SZEnvelope)valueForKey(RepliedKey);
    }


    public SZReply reply()
    {
	return (SZReply)valueForKey(ReplyKey);
    }


    public SZAddress replyAddress()
    {
	return (SZAddress)valueForKey(ReplyAddressKey);
    }


    public String replySubject()
    {
	// SZReply.replySubject derives the subject used to group replies; compareTo orders by it.
	return SZReply.replySubject(subject());
    }


    public SZAddress sender()
    {
	return (SZAddress)valueForKey(SenderKey);
    }


    public SZName senderName()
    {
	SZAddress sender = sender();

	if (sender != null)
	    return sender.name();
	else
	    return null;
    }


    public String senderNameValue()
    {
	SZName name = senderName();

	if (name != null)
	    return name.value();
	else
	    return null;
    }


    private void setAddressesForKey(Address [] addresses, String key)
    {
	// Null or empty arrays store nothing, so the key keeps whatever value it already had.
	if (addresses != null && addresses.length > 0 && key != null)
	{
	    SZStore store = store();
	    Collection addressSet = new HashSet();

	    for (int i = 0, length = addresses.length; i < length; i++)
	    {
		Address address = addresses[i];
		// Each raw Address is resolved to a stored SZAddress; the HashSet collapses duplicates
		// that resolve to equal objects.
		SZAddress szAddress = SZAddress.addressWithAddressInStore(address, store);

		addressSet.add(szAddress);
	    }
	    takeValueForKey(addressSet, key);
	}
    }


    private void setCopyRecipients(Address [] addresses)
    {
	if (addresses != null)
	{
	    try
	    {
		// A failure is logged with the mail file and leaves the cc key unset.
		setAddressesForKey(addresses, CopyRecipientsKey);
	    }
	    catch (Throwable throwable)
	    {
		SZLog.warning(throwable);
		SZLog.warning(mail().file());
	    }
	}
    }


    public void setDiscarded(SZDate date)
    {
	takeValueForKey(date, DiscardedKey);
    }


    private void setDocuments(Part message) throws MessagingException, IOException
    {
	try
	{
	    // The method declares checked exceptions but catches every Throwable, so callers never see
	    // them.
	    takeValueForKey(SZDocumentDecoder.decode(message, this), DocumentsKey);
	}
	catch (Throwable throwable)
	{
	    SZLog.warning(throwable);
	    SZLog.warning(mail().file());
	}
    }


    private void setFirstSentence(String text)
    {
	if (text != null)
	{
	    text = SZText.trimTextToLength(text, 80);
	    text = SZString.trimNonLetterOrDigit(text);
	    this.takeValueForKey(text, FirstSentenceKey);
	}
    }


    public void setFlagged(SZDate date)
    {
	takeValueForKey(date, FlaggedKey);
    }


    public void setForwarded(SZEnvelope envelope)
    {
	takeValueForKey(envelope, ForwardedKey);
    }


    private void setList(SZEnvelope inEnvelope)
    {
	try
	{
	    // The list is stored only when one is found; a null result leaves the key unset.
	    SZList list = SZList.listWithEnvelope(inEnvelope);

	    if (list != null)
		takeValueForKey(list, ListKey);
	}
	catch (Throwable throwable)
	{
	    SZLog.warning(throwable);
	    SZLog.warning(mail().file());
	}
    }


    private void setMail(SZMail mail)
    {
	takeValueForKey(mail, MailKey);
    }


    private void setMessageID(String messageID)
    {
	takeValueForKey(messageID, MessageIDKey);
    }


    public void setRead(SZDate date)
    {
	takeValueForKey(date, ReadKey);
    }


    private void setReceivedDate(SZDate date)
    {
	takeValueForKey(date, ReceivedDateKey);
    }


    private void setRecipients(Address [] addresses)
    {
	if (addresses != null)
	{
	    try
	    {
		setAddressesForKey(addresses, RecipientsKey);
	    }
	    catch (Throwable throwable)
	    {
		SZLog.warning(throwable);
		SZLog.warning(mail().file());
	    }
	}
    }


    public void setRedirected(SZEnvelope envelope)
    {
	takeValueForKey(envelope, RedirectedKey);
    }


    public void setReplied(SZEnvelope envelope)
    {
	takeValueForKey(envelope, RepliedKey);
    }


    private void setReply(SZEnvelope envelope)
    {
	try
	{
	    takeValueForKey(SZReply.replyForEnvelope(envelope), ReplyKey);
	}
	catch (Throwable throwable)
	{
	    SZLog.warning(throwable);
	    SZLog.warning(mail().file());
	}
    }


    private void setReplyAddress(Address addr)
    {
	if (addr != null)
	{
	    try
	    {
		takeValueForKey(SZAddress.addressWithAddressInEnvelope(addr, this), ReplyAddressKey);
	    }
	    catch (Throwable throwable)
	    {
		SZLog.warning(throwable);
		SZLog.warning(mail().file());
	    }
	}
    }



    private void setSender(Address addr)
    {
	try
	{
	    /* Access store and creation date before creating the sender address. */
	    store();
	    creationDate();
	    // The store and creation date are read first, as the comment above requires, before the
	    // sender address is built.
	    takeValueForKey(SZAddress.addressWithAddressInEnvelope(addr, this), SenderKey);
	}
	catch (Throwable throwable)
	{
	    SZLog.warning(throwable);
	    SZLog.warning(mail().file());
	}
    }


    private void setSubject(String subject)
    {
	takeValueForKey(subject, SubjectKey);
    }


    private void setUris(SZEnvelope envelope)
    {
	try
	{
	    // Derives the URI set from this envelope; the package-level overload below stores any
	    // collection directly, even null.
	    Collection set = SZURI.urisWithEnvelope(envelope);

	    if (set != null)
		takeValueForKey(set, UrisKey);
	}
	catch (Throwable throwable)
	{
	    SZLog.warning(throwable);
	    SZLog.warning(mail().file());
	}
    }


    void setUris(Collection uris)
    {
	takeValueForKey(uris, UrisKey);
    }


    public static boolean shouldCache()
    {
	return true;
    }


    public String subject()
    {
	String subject = (String)valueForKey(SubjectKey);

	// Null or blank stored subjects, such as three spaces, read as "(no subject)"; the stored
	// value itself is unchanged.
	if (subject == null || subject.trim().length() == 0)
	    subject = "(no subject)";
	return subject;
    }


    public String textContent()
    {
	String textContent = (String)valueForKey(TextContentKey);

	if (textContent == null)
	{
	    SZMail mail = this.mail();

	    if (mail != null)
	    {
		try
		{
		    // Text that comes back null is cached as an empty string, so the mail is not asked
		    // again; the check below turns it back into null for callers.
		    textContent = mail.textContent();
		    if (textContent == null)
			textContent = "";
		    takeValueForKey(textContent, TextContentKey);
		}
		catch (Throwable throwable)
		{
		    // On failure nothing is cached, so the next call tries the mail again.
		    SZLog.warning(throwable);
		    SZLog.warning(mail.file());
		}
	    }
	}
	if (textContent != null && textContent.length() == 0)
	    textContent = null;
	return textContent;
    }


    public SZTimeZone timeZone()
    {
	try
	{
	    return SZTimeZone.timeZoneWithEnvelope(this);
	}
	catch (Throwable throwable)
	{
	    SZLog.warning(throwable);
	    SZLog.warning(mail().file());
	}
	return null;
    }


    public static SZTimeline.Handler timelineHandler()
    {
	// Returns the one shared, stateless handler instance.
	return TimelineHandler.defaultHandler();
    }


    public SZTLD tld()
    {
	SZDomain domain = domain();

	if (domain != null)
	    return domain.tld();
	else
	    return null;
    }


    public String toString()
    {
	return this.subject();
    }


    public Collection uris()
    {
	return (Collection)valueForKey(UrisKey);
    }


    public Object what()
    {
	// What, when and who feed the timeline: subject, sent date and sender.
	return this.subject();
    }


    public SZDate when()
    {
	return this.sentDate();
    }


    public Object who()
    {
	return this.sender();
    }


    public int wordCount()
    {
	// Works like readability(): the value is cached on first use, and -1 is returned when there is
	// no text.
	Number wordCount = (Number)valueForKey(WordCountKey);

	if (wordCount == null)
	{
	    String text = textContent();

	    if (text != null)
	    {
		wordCount = new Integer(SZText.simpleWordCountInText(text));
		takeValueForKey(wordCount, WordCountKey);
	    }
	}
	if (wordCount != null)
	    return wordCount.intValue();
	else
	    return -1;
    }
/*---------------------------------------------------------------------------
**	Inner Classes
**-------------------------------------------------------------------------*/
    public static final class ResultSet extends ArrayList
    {
	/**
	 * Holds the largest per-key fetch count from the search, which can differ from size() after
	 * merging and filtering.
	 */
	private int _hitCount = 0;


	private ResultSet(Collection set, int hitCount)
	{
	    super(set);
	    this.setHitCount(hitCount);
	}


	public int hitCount()
	{
	    return _hitCount;
	}


	private void setHitCount(int hitCount)
	{
	    _hitCount = hitCount;
	}
    }


    private static final class RankingComparator implements Comparator
    {
	private List _list = null;
	private Map _map = null;


	private RankingComparator(List list, Map map)
	{
	    this.setList(list);
	    this.setMap(map);
	}


	/**
	 * Orders first by position in the count-sorted list, then by the best position in any key's
	 * result list, then by priority ascending, which favours newer and more personal mail.
	 */
	public int compare(Object object, Object otherObject)
	{
	    if (object != null)
	    {
		if (otherObject != null)
		{
		    int listIndex = this.listIndexForObject(object);
		    int otherListIndex = this.listIndexForObject(otherObject);

		    if (listIndex > otherListIndex) return 1;
		    else if (listIndex < otherListIndex) return -1;
		    else
		    {
			int mapIndex = this.mapIndexForObject(object);
			int otherMapIndex = this.mapIndexForObject(otherObject);

			if (mapIndex > otherMapIndex) return 1;
			else if (mapIndex < otherMapIndex) return -1;
			else
			{
			    Float priority = ((SZEnvelope)object).priority();
			    Float otherPriority = ((SZEnvelope)otherObject).priority();

			    return priority.compareTo(otherPriority);
			}
		    }
		}
		else
		    throw new IllegalArgumentException("SZEnvelope.RankingComparator.compare: null other object.");
	    }
	    else
		throw new IllegalArgumentException("SZEnvelope.RankingComparator.compare: null object.");
	}


	private List list()
	{
	    return _list;
	}


	private int listIndexForObject(Object object)
	{
	    // indexOf returns -1 for an object not in the list, which places it before every listed
	    // one.
	    if (object != null)
		return this.list().indexOf(object);
	    else
		throw new IllegalArgumentException("SZEnvelope.RankingComparator.listIndexForObject: null object.");
	}


	private Map map()
	{
	    return _map;
	}


	/**
	 * Takes the smallest index the object has in any key's list; for example, index 2 under
	 * subject and 0 under text gives 0. An object in no list gets Integer.MAX_VALUE and sorts
	 * last.
	 */
	private int mapIndexForObject(Object object)
	{
	    if (object != null)
	    {
		Map map = this.map();
		Iterator objectIds = map.keySet().iterator();
		int minimumIndex = Integer.MAX_VALUE;

		while (objectIds.hasNext())
		{
		    Object objectId = objectIds.next();
		    List objects = (List)map.get(objectId);
		    int index = objects.indexOf(object);

		    if ((index >= 0) && (index < minimumIndex)) minimumIndex = index;
		}
		return minimumIndex;
	    }
	    else
		throw new IllegalArgumentException("SZEnvelope.RankingComparator.mapIndexForObject: null object.");
	}


	private void setList(List list)
	{
	    _list = list;
	}


	private void setMap(Map map)
	{
	    _map = map;
	}
    }


    private static final class TimelineHandler implements SZTimeline.Handler
    {
	private static final SZTimeline.Handler _defaultHandler = new TimelineHandler();


	public Collection daysWithMonthInStore(SZDate month, SZStore store)
	{
	    return mailStoreWithStore(store).daysWithMonth(month);
	}


	private static SZTimeline.Handler defaultHandler()
	{
	    return _defaultHandler;
	}


	/**
	 * Resolves the mail store from the store's identity, throwing at the first null; the three
	 * timeline queries all delegate through it.
	 */
	private SZMailStore mailStoreWithStore(SZStore store)
	{
	    if (store != null)
	    {
		SZIdentity identity = SZIdentity.identityWithStore(store);

		if (identity != null)
		{
		    SZMailStore mailStore = identity.mailStore();

		    if (mailStore != null)
			return mailStore;
		    else
			throw new IllegalStateException("SZEnvelope.TimelineHandler.mailStoreWithStore: null mail store.");
		}
		else
		    throw new IllegalStateException("SZEnvelope.TimelineHandler.mailStoreWithStore: null identity.");
	    }
	    else
		throw new IllegalArgumentException("SZEnvelope.TimelineHandler.mailStoreWithStore: null store.");
	}


	public Collection monthsWithYearInStore(SZDate year, SZStore store)
	{
	    return mailStoreWithStore(store).monthsWithYear(year);
	}


	public Collection yearsInStore(SZStore store)
	{
	    return mailStoreWithStore(store).years();
	}
    }
}
