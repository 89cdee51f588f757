/*
 * Represents one mail message stored as an .eml file under a year/month/day directory of an
 * SZMailStore, identified by a time-based UUID that fixes both equality and the file path. Factory
 * methods either write a MimeMessage to a new file (mailWithMessageInStore, reached through
 * saveMessage) or rebind to an existing file by its name or a hex string; message() then lazily
 * re-parses that file and keeps the result behind a weak reference. Header accessors read that
 * message, treat blank values as absent and fall back to lenient parsing when strict address
 * parsing throws. Only the store, UUID and account ID are serialized, and everything else is
 * rebuilt on demand. The nested ListFilter and MailFilter hold rules loaded once from
 * configuration, for mapping messages to list addresses and for rejecting spam-marked or
 * sender-less messages.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZCollectionMap;
import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZFile;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQueue;
import alt.dev.szfoundation.SZString;
import alt.dev.szfoundation.SZUUID;
import alt.dev.szobject.SZID;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;

public final class SZMail implements java.io.Externalizable {

	static {
		// Parse malformed headers leniently.
		System.setProperty("mail.mime.decodetext.strict","false");
		System.setProperty("mail.mime.address.strict","false");
		// Calling ListFilter.filter() forces the nested class's static initializer to run, so the
		// configured list mappings are loaded and logged as soon as SZMail itself is initialized,
		// not at the first listAddress call.
		SZMail.ListFilter.filter();
	}

	/**
	 * Milliseconds in one day; sentDateForMessage divides a time gap by it to get whole days, e.g.
	 * 172800000 ms gives 2.
	 */
	private static final int TimeDifferenceBase = 86400000;
	/**
	 * Largest tolerated gap, in whole days, between the sent and received dates, read from the
	 * configuration key time.difference with 1 as the default; a value of 0 or less turns the
	 * correction off.
	 */
	private static final int TimeDifference = SZConfiguration.get(SZMail.class).get("time.difference",1);

	private static final String IdentifierSeparator = new String(".");
	
	private static final String Extension = new String(".eml");
	private static final String TextExtension = new String(".txt");

	/**
	 * Selects stored message files by their .eml suffix; it is handed out through filter().
	 */
	private static final FilenameFilter Filter = new SZFile.SuffixFilter(Extension);

	private static final long serialVersionUID = 2110008570848403727L;

	
	/**
	 * _store, _uuid and _accountID are the only fields written by writeExternal; every transient
	 * field below is rebuilt lazily from them.
	 */
	private SZMailStore _store = null;
	/**
	 * Equality, the hash code, the file path and toString all derive from this UUID, and the time
	 * embedded in it picks the dated directory.
	 */
	private byte[] _uuid = null;
	private SZID _accountID = null;
	/**
	 * Cached by setUUID so that hashCode stays cheap; it is 0 until a UUID has been set.
	 */
	private transient int _hashCode = 0;
	private transient File _file = null;
	/**
	 * Weak reference to the parsed message, so the memory of a large message can be reclaimed;
	 * message() re-parses the file once the reference has been cleared.
	 */
	private transient java.lang.ref.Reference _message = null;
	private transient String _messageID = null;
	/**
	 * Null means not yet decoded; textContent stores an empty string when decoding yields nothing,
	 * so the decode is not repeated.
	 */
	private transient String _textContent = null;

	public SZID accountID() {
		return _accountID;
	}
	
	/**
	 * Keeps only the atom tokens of a header value and joins them with no separators, dropping
	 * quoted strings, comments and special characters; e.g. the value 'a (x) b' gives 'ab'.
	 */
	private String atomStringWithString(String aValue) throws javax.mail.internet.ParseException {
		if (aValue == null) {
			throw new IllegalArgumentException("SZMail.atomStringWithString: null string.");
		}
		javax.mail.internet.HeaderTokenizer aTokenizer;
		javax.mail.internet.HeaderTokenizer.Token aToken = null;
		int aType = 0;
		StringBuffer aBuffer = new StringBuffer();
		aTokenizer = new javax.mail.internet.HeaderTokenizer(aValue);
		while ((aToken=aTokenizer.next()) != null) {
			aType = aToken.getType();
			if (aType == javax.mail.internet.HeaderTokenizer.Token.ATOM) {
				aBuffer.append(aToken.getValue());
			}
			// The tokenizer signals the end of input with an EOF token rather than null, so this
			// break is what ends the loop.
			if (aType == javax.mail.internet.HeaderTokenizer.Token.EOF) {
				break;
			}
		}
		return aBuffer.toString();
	}

	/**
	 * Strictly parses the first Sender header; if that throws, the result of the lenient
	 * tryToParseAddressWithName is used instead. Returns null when there is no Sender header.
	 */
	public javax.mail.internet.InternetAddress authenticatedSender() {
		javax.mail.internet.InternetAddress aValue = null;
		try {
			String[] someValues = message().getHeader("Sender");
			if (someValues != null && someValues.length>0) {
				aValue = new javax.mail.internet.InternetAddress(someValues[0]);
			}
		}
		catch (Exception anException) {
			javax.mail.internet.InternetAddress[] someValues = tryToParseAddressWithName("Sender");
			if (someValues != null && someValues.length>0) {
				aValue = someValues[0];
			}
		}
		return aValue;
	}


	String classification() {
		String aValue = null;
		try {
			String[] someValues = message().getHeader("X-Text-Classification");
			if (someValues != null && someValues.length>0) {
				aValue = someValues[0];
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		// A blank header value counts as absent, the same rule most of the other header getters
		// follow.
		if (aValue!=null && aValue.trim().length()==0) {
			aValue = null;
		}
		return aValue;
	}
	
	/**
	 * Returns the MIME type without its parameters, e.g. 'text/plain; charset=utf-8' becomes
	 * 'text/plain'; a value starting with ';' is kept whole because only a positive index cuts it.
	 */
	String contentType() {
		String aValue = null;
		try {
			aValue = message().getContentType();
			if (aValue!=null) {
				int anIndex = aValue.indexOf(';');
				if (anIndex>0) {
					aValue = aValue.substring(0,anIndex);
				}
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		if (aValue!=null && aValue.trim().length()==0) {
			aValue = null;
		}
		return aValue;
	}
	
	/**
	 * Returns the Cc addresses as javax.mail parses them, or the lenient parse of the raw Cc
	 * header when that throws; null when neither yields anything.
	 */
	public Address[] copyRecipients() {
		Address[] aValue = null;
		try {
			Address[] someValues = message().getRecipients(Message.RecipientType.CC);
			aValue = someValues;
		}
		catch (Exception anException) {
			InternetAddress[] someValues = tryToParseAddressWithName("Cc");
			if (someValues != null) {
				aValue = someValues;
			}
		}
		return aValue;
	}
	
	/**
	 * Deletes the message file, then prunes the dated directories above it that have become empty,
	 * stopping at the store directory; directories still holding other mails stay.
	 */
	void delete() {
		File aFile = this.file();
		int aCount = 0;
		// Retries while the file still exists and gives up with a warning after eleven attempts
		// rather than looping forever.
		while (aFile.exists()) {
			aFile.delete();
			aCount++;
			if (aCount>10) {
				SZLog.warning(new StringBuffer("Cannot delete ").append(aFile).toString());
				break;
			}
		}
		try {
			File aDirectory = this.store().directory();
			File aParent = aFile.getParentFile();
			// Walks upward through the day, month and year directories; a non-empty directory is
			// simply left in place and the walk continues with its parent.
			while (aParent.equals(aDirectory)==false) {
				String[] someValues = aParent.list();
				if (someValues==null || someValues.length==0) {
					aParent.delete();
				}
				aParent = aParent.getParentFile();
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
	}
	
	/**
	 * Returns the Content-Description decoded from MIME encoded-words; if decoding fails the raw
	 * text is kept, and a blank result becomes null.
	 */
	String description() {
		String aValue = null;
		try {
			aValue = message().getDescription();
			if (aValue!=null) {
				try {
					aValue = javax.mail.internet.MimeUtility.decodeText(aValue);
				}
				catch (Exception anException) {
					SZLog.debug(anException);
				}
			}
		}
		catch (Exception anException) {
			SZLog.debug(anException);
		}
		if (aValue!=null && aValue.trim().length()==0) {
			aValue = null;
		}
		return aValue;
	}
	
	public boolean equals(Object anObject) {
		boolean aValue = false;
		if (this==anObject) {
			aValue = true;
		}
		else if (anObject instanceof SZMail && SZUUID.equals(this.uuid(),((SZMail)anObject).uuid())) {
			aValue = true;
		}
		return aValue;
	}
	
	/**
	 * Resolved once from the store directory plus pathWithUUID, then cached; both the store and
	 * the UUID must be set first, otherwise an IllegalStateException is thrown.
	 */
	File file() {
		if (_file==null) {
			SZMailStore aStore = this.store();
			if (aStore==null) {
				throw new IllegalStateException("SZMail.file: null store.");
			}
			File aDirectory = aStore.directory();
			byte[] aUUID = this.uuid();
			if (aUUID==null) {
				throw new IllegalStateException("SZMail.file: null uuid.");
			}
			String aPath = pathWithUUID(aUUID);
			_file = new File(aDirectory,aPath);
		}
		return _file;
	}
	
	static FilenameFilter filter() {
		return Filter;
	}
	
	/**
	 * Unlike messageID(), this reports only whether the message carries its own Message-ID header;
	 * a read or parse failure counts as false.
	 */
	public boolean hasMessageIDHeader() {
		boolean aValue = false;
		try {
			if (message().getMessageID() != null) {
				aValue = true;
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		return aValue;
	}
	
	public int hashCode() {
		return _hashCode;
	}
	
	/**
	 * Returns the first well-formed bracketed ID from the first In-Reply-To header, e.g. '<a@b>
	 * (comment) <c@d>' gives '<a@b>'.
	 */
	public String inReplyTo() {
		String aValue = null;
		try {
			String[] someValues = message().getHeader("In-Reply-To");
			if (someValues != null && someValues.length>0 && someValues[0]!=null) {
				java.util.Collection someMessageIDs = this.messageIDsWithString(someValues[0]);
				if (someMessageIDs != null) {
					Object[] someObjects = someMessageIDs.toArray();
					aValue = (String)someObjects[0];
				}
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		if (aValue!=null && aValue.trim().length()==0) {
			aValue = null;
		}
		return aValue;
	}

	/**
	 * Opens a new buffered stream on the stored file each time; the caller owns it and must close
	 * it. A missing file raises an IllegalStateException before any FileNotFoundException can
	 * occur.
	 */
	public java.io.InputStream inputStream() throws java.io.FileNotFoundException {
		File aFile = this.file();
		if (aFile==null) {
			throw new IllegalStateException("SZMail.inputStream: null file.");
		}
		if (aFile.exists()==false) {
			throw new IllegalStateException(new StringBuffer("SZMail.inputStream: file not found: ").append(aFile).toString());
		}
		FileInputStream aStream = new FileInputStream(aFile);
		return new BufferedInputStream(aStream);
	}

	/**
	 * Tries the sources in a fixed order and stops at the first hit: the List-Id header, then the
	 * Mailing-List style headers, then the List-Post address, then a distinct Sender when any list
	 * header is present, and finally the configured ListFilter rules.
	 */
	javax.mail.internet.InternetAddress listAddress() {
		javax.mail.internet.InternetAddress aValue = null;
		try {
			String[] someValues = message().getHeader("List-Id");
			if (someValues != null && someValues.length>0) {
				aValue = new javax.mail.internet.InternetAddress(someValues[0]);
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		// Falls back to the Mailing-List style headers when List-Id is missing or fails to parse.
		if (aValue==null) {
			aValue = mailingList();
		}
		if (aValue==null && this.listPost()!=null) {
			javax.mail.internet.InternetAddress[] someValues = null;
			try {
				someValues = javax.mail.internet.InternetAddress.parse(this.listPost(),false);
			}
			catch (Exception anException) {
				someValues = tryToParseAddressWithName("List-Post");
				SZLog.debug(anException);
			}
			if (someValues != null && someValues.length>0) {
				aValue = someValues[0];
			}
		}
		// Any list header hints that the message came through a list; in that case a Sender that
		// differs from From is taken as the list address, while a Sender equal to From is only the
		// author and is dropped.
		if (aValue==null) {
			if (	this.listHelp()!=null
				||	this.listUnsubscribe()!=null
				||	this.listSubscribe()!=null
				||	this.listPost()!=null
				||	this.listOwner()!=null
				||	this.listArchive()!=null) {
				aValue = this.authenticatedSender();
				if (aValue!=null && aValue.equals(this.sender())) {
					aValue = null;
				}
			}
		}
		// Last resort: the header-to-address rules configured in ListFilter.
		if (aValue==null) {
			try {
				aValue = ListFilter.filter().accept(message());
			}
			catch (Exception anException) {
				SZLog.warning(anException);
			}
		}
		return aValue;
	}
	
	/**
	 * Raw first List-Archive value, with a blank value treated as null; listAddress uses it only
	 * as evidence that the message came from a list.
	 */
	String listArchive() {
		String aValue = null;
		try {
			String[] someValues = message().getHeader("List-Archive");
			if (someValues != null && someValues.length>0) {
				aValue = someValues[0];
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		if (aValue!=null && aValue.trim().length()==0) {
			aValue = null;
		}
		return aValue;
	}
	
	String listHelp() {
		String aValue = null;
		try {
			String[] someValues = message().getHeader("List-Help");
			if (someValues != null && someValues.length>0) {
				aValue = someValues[0];
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		if (aValue!=null && aValue.trim().length()==0) {
			aValue = null;
		}
		return aValue;
	}
	
	String listOwner() {
		String aValue = null;
		try {
			String[] someValues = message().getHeader("List-Owner");
			if (someValues != null && someValues.length>0) {
				aValue = someValues[0];
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		if (aValue!=null && aValue.trim().length()==0) {
			aValue = null;
		}
		return aValue;
	}
	
	/**
	 * Raw first List-Post value; besides serving as list evidence, listAddress also parses it as
	 * an address.
	 */
	String listPost() {
		String aValue = null;
		try {
			String[] someValues = message().getHeader("List-Post");
			if (someValues != null && someValues.length>0) {
				aValue = someValues[0];
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		if (aValue!=null && aValue.trim().length()==0) {
			aValue = null;
		}
		return aValue;
	}
	
	String listSubscribe() {
		String aValue = null;
		try {
			String[] someValues = message().getHeader("List-Subscribe");
			if (someValues != null && someValues.length>0) {
				aValue = someValues[0];
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		if (aValue!=null && aValue.trim().length()==0) {
			aValue = null;
		}
		return aValue;
	}
	
	String listUnsubscribe() {
		String aValue = null;
		try {
			String[] someValues = message().getHeader("List-Unsubscribe");
			if (someValues != null && someValues.length>0) {
				aValue = someValues[0];
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		if (aValue!=null && aValue.trim().length()==0) {
			aValue = null;
		}
		return aValue;
	}
	
	/**
	 * Gives access to the shared MailFilter, whose rules are set up once in its static
	 * initializer.
	 */
	static MailFilter mailFilter() {
		return MailFilter.filter();
	}
	
	/**
	 * Rebinds to an existing file: the UUID is the hex-decoded file name without .eml, so
	 * '<hex>.eml' yields the bytes of '<hex>'. The file is not checked for existence here, and the
	 * message is not parsed until message() is called.
	 */
	public static SZMail mailWithFileInStore(File file, SZMailStore store) throws MessagingException, IOException {
		if (file == null) {
			throw new IllegalArgumentException("SZMail.mailWithFileInStore: null file.");
		}
		if (store == null) {
			throw new IllegalArgumentException("SZMail.mailWithFileInStore: null store.");
		}
		SZMail aValue = new SZMail();
		aValue.setStore(store);
		aValue.setFile(file);
		String aName = file.getName();
		String aString = SZString.removeSuffix(aName,".eml");
		byte[] aUUID = SZHexCoder.decode(aString);
		aValue.setUUID(aUUID);
		return aValue;
	}
	
	/**
	 * Writes a new message into the store. Its sent date, forced to be non-null, seeds a
	 * time-based UUID, and that UUID in turn fixes both the dated directory and the file name.
	 */
	public static SZMail mailWithMessageInStore(MimeMessage aMessage, SZMailStore aStore) throws MessagingException, IOException {
		if (aMessage == null) {
			throw new IllegalArgumentException("SZMail.mailWithMessageInStore: null message.");
		}
		if (aStore == null) {
			throw new IllegalArgumentException("SZMail.mailWithMessageInStore: null store.");
		}
		java.util.Date aDate = sentDateForMessage(aMessage,true);
		SZDate.dateWithDate(aDate);
		byte[] aUUID = SZUUID.uuidWithTime(aDate.getTime());
		String aPath = pathWithUUID(aUUID);
		File aDirectory = aStore.directory();
		File aFile = new File(aDirectory,aPath);
		File aParent = aFile.getParentFile();
		// Dated directories are created on demand; mkdirs builds the year, month and day levels in
		// one call.
		if (aParent.exists()==false) {
			aParent.mkdirs();
		}
		FileOutputStream aFileStream = new FileOutputStream(aFile);
		BufferedOutputStream anOutputStream = new BufferedOutputStream(aFileStream);
		SZMail aValue = new SZMail();
		aValue.setStore(aStore);
		aValue.setUUID(aUUID);
		aValue.setFile(aFile);
		// Caching the given message spares a re-parse of the file that is written right after.
		aValue.setMessage(aMessage);
		aMessage.writeTo(anOutputStream);
		anOutputStream.flush();
		aFileStream.flush();
		anOutputStream.close();
		aFileStream.close();
		aParent = null;
		aFile = null;
		return aValue;
	}

	/**
	 * Looks up an existing mail by its hex UUID string; unlike mailWithFileInStore, it derives the
	 * path itself and refuses a file that does not exist.
	 */
	static SZMail mailWithStringInStore(String aString, SZMailStore aStore) {
		if (aString == null) {
			throw new IllegalArgumentException("SZMail.mailWithStringInStore: null string.");
		}
		if (aStore == null) {
			throw new IllegalArgumentException("SZMail.mailWithStringInStore: null store.");
		}
		byte[] aUUID = SZHexCoder.decode(aString);
		String aPath = pathWithUUID(aUUID);
		File aDirectory = aStore.directory();
		File aFile = new File(aDirectory,aPath);
		if (aFile.exists()==false) {
			throw new IllegalStateException(new StringBuffer("SZMail.mailWithStringInStore: file not found '").append(aFile.toString()).append("'.").toString());
		}
		SZMail aValue = new SZMail();
		aValue.setStore(aStore);
		aValue.setUUID(aUUID);
		aValue.setFile(aFile);
		return aValue;
	}
	
	/**
	 * Searches Mailing-List, then X-Mailing-List, for the first space-separated token that holds
	 * an '@' past its first character and parses as an address.
	 */
	javax.mail.internet.InternetAddress mailingList() {
		javax.mail.internet.InternetAddress aValue = null;
		try {
			String[] someValues = null;
			MimeMessage aMessage = message();
			someValues = aMessage.getHeader("Mailing-List");
			if (someValues == null || someValues.length==0) {
				someValues = aMessage.getHeader("X-Mailing-List");
			}
			if (someValues!=null && someValues.length>0) {
				Collection someStrings = SZString.componentsSeparatedBySpace(someValues[0]);
				if (someStrings != null) {
					Iterator anIterator = someStrings.iterator();
					while (anIterator.hasNext()) {
						String anAddress = (String)anIterator.next();
						if (anAddress.indexOf('@')>0) {
							// The token passes through SZString.trimNonLetterOrDigit before
							// parsing; a token that still fails to parse is skipped and the next
							// one is tried.
							anAddress = SZString.trimNonLetterOrDigit(anAddress);
							try {
								aValue = javax.mail.internet.InternetAddress.parse(anAddress,false)[0];
								break;
							}
							catch (Exception anException) {
								continue;
							}
						}
					}
				}
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		// Otherwise a Sender that differs from From is taken as the list when its lowercased
		// personal name contains both 'mailing ' and 'list ' past position zero; a name starting
		// with 'mailing ' does not match because indexOf must be above 0.
		if (aValue==null) {
			InternetAddress anAuthenticatedSender = this.authenticatedSender();
			if (	anAuthenticatedSender!=null
				&&	anAuthenticatedSender.equals(this.sender())==false
				&&	anAuthenticatedSender.getPersonal()!=null
				&&	anAuthenticatedSender.getPersonal().toLowerCase().indexOf("mailing ")>0
				&&	anAuthenticatedSender.getPersonal().toLowerCase().indexOf("list ")>0) {
				aValue = anAuthenticatedSender;
			}
		}
		return aValue;
	}
	
	/**
	 * Returns the cached parse while the weak reference still holds it, and otherwise re-reads the
	 * stored file without a mail session, so after garbage collection callers may receive a
	 * different MimeMessage instance.
	 */
	public MimeMessage message() throws MessagingException, FileNotFoundException, IOException {
		MimeMessage aValue = null;
		if (_message != null) {
			aValue = (MimeMessage)_message.get();
		}
		if (aValue==null) {
			InputStream aStream = this.inputStream();
			aValue = new MimeMessage(null,aStream);
			this.setMessage(aValue);
			// The stream can be closed right after construction because MimeMessage reads the
			// whole message in its constructor.
			aStream.close();
			aStream = null;
		}
		return aValue;
	}
	
	/**
	 * Cached after the first lookup; because messageIDForMessage supplies a synthetic ID when the
	 * header is missing, repeated calls return the same value even when that ID is random.
	 */
	public String messageID() {
		if (_messageID==null) {
			try {
				_messageID = messageIDForMessage(this.message());
			}
			catch (Exception anException) {
				SZLog.warning(anException);
			}
		}
		return _messageID;
	}

	/**
	 * A blank Message-ID counts as missing. The first fallback hashes the message with
	 * SZPart.digestPart, so the same content yields the same ID; only when no digest is available
	 * is a random UUID used, which differs on every call.
	 */
	public static String messageIDForMessage(MimeMessage aMessage) {
		if (aMessage==null) {
			throw new IllegalArgumentException("SZMail.messageIDForMessage: null message.");
		}
		String aValue = null;
		try {
			aValue = aMessage.getMessageID();
			if (aValue!=null && aValue.trim().length()==0) {
				aValue = null;
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		if (aValue==null) {
			// Fall back to an identifier derived from the message digest.
			byte[] aString = SZPart.digestPart(aMessage);
			if (aString!=null) {
				String aPrefix = SZHexCoder.encode(aString);
				aValue = new StringBuffer("<").append(aPrefix).append("@host.net").append(">").toString();
			}
		}
		if (aValue==null) {
			byte[] aUUID = SZUUID.uuid();
			String aString = SZHexCoder.encode(aUUID);
			aValue = new StringBuffer("<").append(aString).append("@host.net").append(">").toString();
		}
		return aValue;
	}
	
	/**
	 * Scans from the first '<' and collects every '<...>' span in order of appearance; a new '<'
	 * restarts the buffer. Returns null when the string has no '<' or when no span qualifies.
	 */
	private java.util.Collection messageIDsWithString(String aString) {
		if (aString == null) {
			throw new IllegalArgumentException("SZMail.messageIDsWithString: null string.");
		}
		java.util.Collection aValue = null;
		int aLength = 0;
		int anIndex = aString.indexOf('<');
		if (anIndex>=0) {
			aValue = new java.util.ArrayList();
			int aStatus = 0;
			char aChar;
			StringBuffer aBuffer = null;
			int aStart = anIndex;
			aLength = aString.length();
			// Trace for '<a@b> x <c@d>': the buffer fills through '<a@b>', the status drops to 0
			// and the span is added; the characters ' x ' recheck that same span; then the second
			// '<' starts a new buffer, which yields '<c@d>'.
			for (anIndex=aStart; anIndex<aLength; anIndex++) {
				aChar = aString.charAt(anIndex);
				if (aChar=='<') {
					aStatus = 1;
					aBuffer = new StringBuffer();
				}
				if (aStatus==1) {
					aBuffer.append(aChar);
				}
				if (aChar=='>') {
					aStatus = 0;
				}
				// Status 0 is also checked after each character outside brackets, so the last
				// finished span is evaluated several times; the contains test keeps it from being
				// added twice.
				if (aStatus==0) {
					String anAddress = aBuffer.toString();
					// Rejects a span shorter than '<a@b>' (5 characters), one missing a bracket,
					// one with no '@' after its first character, or one already collected.
					if (anAddress.length()<5) {
					}
					else if (anAddress.startsWith("<")==false) {
					}
					else if (anAddress.endsWith(">")==false) {
					}
					else if (anAddress.indexOf('@')<=0) {
					}
					else if (aValue.contains(anAddress)) {
					}
					else {
						aValue.add(anAddress);
					}
				}
			}
			// Returns null rather than an empty collection; inReplyTo and references depend on
			// that null check.
			if (aValue.isEmpty()) {
				aValue = null;
			}
		}
		return aValue;
	}
	
	/**
	 * Returns the first Organization value decoded from MIME encoded-words, keeping the raw text
	 * if decoding fails; a blank result becomes null.
	 */
	String organization() {
		String aValue = null;
		try {
			String[] someValues = message().getHeader("Organization");
			if (someValues != null && someValues.length>0) {
				aValue = someValues[0];
				if (aValue!=null) {
					try {
						aValue = javax.mail.internet.MimeUtility.decodeText(aValue);
					}
					catch (Exception anException) {
						SZLog.debug(anException);
					}
				}
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		if (aValue!=null && aValue.trim().length()==0) {
			aValue = null;
		}
		return aValue;
	}
	
	/**
	 * Builds 'year/month/day/<hex UUID>.eml', relative to the store directory, from the time
	 * embedded in the UUID. The numbers are appended without zero padding, so a single-digit day
	 * gives a one-character directory name.
	 */
	private static String pathWithUUID(byte[] aUUID) {
		String aValue = null;
		if (aUUID == null) {
			throw new IllegalArgumentException("SZMail.pathWithUUID: null uuid.");
		}
		long aTime = SZUUID.timeWithUUID(aUUID);
		SZDate aDate = SZDate.dateWithTime(aTime);
		int aYear = aDate.year();
		int aMonth = aDate.month();
		int aDay = aDate.day();
		StringBuffer aBuffer = new StringBuffer();
		aBuffer.append(aYear);
		aBuffer.append(File.separator);
		aBuffer.append(aMonth);
		aBuffer.append(File.separator);
		aBuffer.append(aDay);
		aBuffer.append(File.separator);
		aBuffer.append(SZHexCoder.encode(aUUID));
		aBuffer.append(Extension);
		aValue = aBuffer.toString();
		return aValue;
	}
	
	/**
	 * Reads in exactly the order writeExternal writes: the store object, 16 raw UUID bytes, then
	 * the account ID. setUUID restores the cached hash, while the file, message and text are
	 * recomputed lazily.
	 */
	public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
		this.setStore((SZMailStore)in.readObject());
		_uuid = new byte[16];
		in.read(_uuid);
		this.setUUID(_uuid);
		this.setAccountID((SZID)in.readObject());
	}
	
	/**
	 * Returns the latest Received timestamp as an SZDate, or null when none parses or the message
	 * cannot be read.
	 */
	SZDate receivedDate() {
		SZDate aValue = null;
		try {
			Date aDate = receivedDateForMessage(this.message());
			if (aDate!=null) {
				aValue = SZDate.dateWithDate(aDate);
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		return aValue;
	}

	/**
	 * Parses the part after the last ';' of every Received header with MailDateFormat and keeps
	 * the latest, so hops stamped 10:00 and 10:05 give 10:05 whatever the header order. Headers
	 * without a ';' or with an unparseable date are skipped.
	 */
	private static Date receivedDateForMessage(Message aMessage) throws MessagingException {
		if (aMessage == null) {
			throw new IllegalArgumentException("SZMail.receivedDateForMessage: null message.");
		}
		Date aValue = null;
		java.text.DateFormat aFormat;
		int anIndex;
		Date aDate = null;
		String[] someValues = aMessage.getHeader("Received");
		if (someValues != null && someValues.length>0) {
			aFormat = new MailDateFormat();
			// The latest date after the ';' of any Received header wins.
			for (int i=0; i<someValues.length; i++) {
				String aValue0 = someValues[i];
				anIndex = aValue0.lastIndexOf(';');
				if (anIndex >= 0) {
					aValue0 = aValue0.substring(anIndex+1,aValue0.length());
					aDate = null;
					try {
						aDate = (Date)aFormat.parseObject(aValue0);
					}
					catch (java.text.ParseException anException) {
						SZLog.warning(anException);
					}
					if (aDate != null && ((aValue==null) || (aValue.compareTo(aDate)<0))) {
						aValue = aDate;
					}
				}
			}
		}
		return aValue;
	}
	
	/**
	 * Returns the To addresses as javax.mail parses them, or the lenient parse of the raw To
	 * header when that throws.
	 */
	public Address[] recipients() {
		Address[] aValue = null;
		try {
			Address[] someValues = message().getRecipients(Message.RecipientType.TO);
			aValue = someValues;
		}
		catch (Exception anException) {
			InternetAddress[] someValues = tryToParseAddressWithName("To");
			if (someValues != null) {
				aValue = someValues;
			}
		}
		return aValue;
	}

	/**
	 * Returns all distinct well-formed IDs from the first References header, in order of
	 * appearance, or null when there are none.
	 */
	public String[] references() {
		String[] aValue = null;
		try {
			String[] someValues = message().getHeader("References");
			if (someValues != null && someValues.length>0 && someValues[0]!=null) {
				java.util.Collection someMessageIDs = this.messageIDsWithString(someValues[0]);
				if (someMessageIDs != null) {
					aValue = (String[])someMessageIDs.toArray(new String[someMessageIDs.size()]);
				}
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		return aValue;
	}

	/**
	 * Returns the first Reply-To address; the lenient header parse is used only when javax.mail
	 * throws.
	 */
	public Address replyAddress() {
		Address aValue = null;
		try {
			Address[] someValues = message().getReplyTo();
			if (someValues != null && someValues.length>0) {
				aValue = someValues[0];
			}
		}
		catch (Exception anException) {
			InternetAddress[] someValues = tryToParseAddressWithName("Reply-To");
			if (someValues != null && someValues.length>0) {
				aValue = someValues[0];
			}
		}
		return aValue;
	}
	
	/**
	 * Stores a message for an account only if no envelope with its Message-ID exists in the
	 * identity's object store, so a message fetched again is skipped. A new mail is written to the
	 * identity's mail store, tagged with the account's ID and queued; the account must be an
	 * SZObject for the cast to succeed.
	 */
	public static void saveMessage(MimeMessage aMessage, SZAccount anAccount) throws IOException, MessagingException {
		if (aMessage==null) {
			throw new IllegalArgumentException("SZMail.saveMessage: null message.");
		}
		if (anAccount==null) {
			throw new IllegalArgumentException("SZMail.saveMessage: null account.");
		}
		SZIdentity anIdentity = anAccount.identity();
		SZStore anObjectStore = anIdentity.objectStore();
		String aMessageID = messageIDForMessage(aMessage);
		if (SZEnvelope.envelopeWithMessageIDInStore(aMessageID,anObjectStore)==null) {
			SZMail aMail = SZMail.mailWithMessageInStore(aMessage,anIdentity.mailStore());
			SZQueue aQueue = anIdentity.queue();
			aMail.setAccountID(((SZObject)anAccount).id());
			aQueue.add(aMail);
		}
	}
	
	/**
	 * Starts from the first From address, parsed strictly and then leniently, and completes or
	 * replaces it when it lacks an '@'.
	 */
	public Address sender() {
		Address aValue = null;
		try {
			Address[] someValues = message().getFrom();
			if (someValues != null && someValues.length>0) {
				aValue = someValues[0];
			}
		}
		catch (Exception anException) {
			InternetAddress[] someValues = tryToParseAddressWithName("From");
			if (someValues != null && someValues.length>0) {
				aValue = someValues[0];
			}
		}
		if (aValue==null || aValue.toString().indexOf('@')<0) {
			// Complete a host-less sender with the host part of the Message-ID.
			SZLog.debug(new StringBuffer("aValue: ").append(aValue).toString());
			try {
				MimeMessage aMessage = this.message();
				String aMessageID = aMessage.getMessageID();
				if (aMessageID != null) {
					aMessageID = SZString.trimNonLetter(aMessageID);
					// The host part keeps its '@': a trimmed ID of 'id@host' gives '@host', which
					// is appended to the raw From value, so 'user' becomes 'user@host'.
					int anIndex = aMessageID.lastIndexOf('@');
					if (anIndex>0) {
						String anHost = aMessageID.substring(anIndex,aMessageID.length());
						String aUserHeader = "From";
						String[] someValues = aMessage.getHeader(aUserHeader);
						String aHost = anHost;
						SZLog.debug(new StringBuffer("anHost: ").append(anHost).toString());
						if (someValues != null && someValues.length>0) {
							String anAddress = new StringBuffer(String.valueOf(someValues[0])).append(aHost).toString();
							SZLog.debug(new StringBuffer("anAddress: ").append(anAddress).toString());
							aValue = new InternetAddress(anAddress);
							anAddress = ((InternetAddress)aValue).getAddress();
							// When the combined text still parses to an address without '@', the
							// personal name is kept and the host is appended to the bare address
							// part instead.
							if (anAddress==null || anAddress.indexOf('@')<0) {
								String aName = ((InternetAddress)aValue).getPersonal();
								anAddress = new StringBuffer(String.valueOf(anAddress)).append(anHost).toString();
								aValue = new InternetAddress(anAddress,aName);
							}
							SZLog.debug(new StringBuffer("InternetAddress: ").append(aValue).toString());
						}
					}
				}
			}
			catch (Exception anException) {
				SZLog.debug(anException.toString());
			}
		}
		// When nothing usable was found, a placeholder address 'Unknown' is returned in place of
		// null.
		if (aValue == null) {
			try {
				aValue = new InternetAddress("Unknown");
			}
			catch (Exception anException) {
				SZLog.debug(anException.toString());
			}
		}
		return aValue;
	}
	
	/**
	 * Returns the sent date as corrected against the Received headers; when no date comes back,
	 * the time embedded in the UUID is used.
	 */
	SZDate sentDate() {
		SZDate aValue = null;
		try {
			Date aDate = sentDateForMessage(message(),false);
			if (aDate==null && this.uuid()!=null) {
				aDate = new Date(SZUUID.timeWithUUID(this.uuid()));
			}
			if (aDate!=null) {
				aValue = SZDate.dateWithDate(aDate);
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		return aValue;
	}
	
	/**
	 * Uses the Date header, else the latest Received date, else the current time. aFlag guarantees
	 * a non-null result even after an exception, which mailWithMessageInStore needs in order to
	 * seed the UUID.
	 */
	private static Date sentDateForMessage(Message aMessage, boolean aFlag) {
		if (aMessage == null) {
			throw new IllegalArgumentException("SZMail.sentDateForMessage: null message.");
		}
		Date aValue = null;
		try {
			Date aReceivedDate = receivedDateForMessage(aMessage);
			aValue = aMessage.getSentDate();
			if (aValue == null) {
				aValue = aReceivedDate;
			}
			if (aValue == null) {
				aValue = new Date();
			}
			// Prefer the received date when the sent date is off by more than TimeDifference days.
			if (aValue != null && aReceivedDate != null && aValue.equals(aReceivedDate)==false) {
				long aTime = aValue.getTime();
				long aDifference = aReceivedDate.getTime();
				aDifference = Math.abs(aDifference-aTime);
				if (aDifference!=0) {
					// Integer division gives whole days: a gap of 302400000 ms (3.5 days) becomes
					// 3, which is above the default of 1, so the received date wins; a gap of 1.9
					// days becomes 1 and the sent date stays.
					aDifference = aDifference/TimeDifferenceBase;
					if (TimeDifference > 0 && aDifference > TimeDifference) {
						aValue = aReceivedDate;
					}
				}
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		if (aValue==null && aFlag==true) {
			aValue = new Date();
		}
		return aValue;
	}
	
	/**
	 * Rejects null, so once an account ID is set it can only be replaced, never cleared.
	 */
	public void setAccountID(SZID anID) {
		if (anID==null) {
			throw new IllegalArgumentException("SZMail.setAccountID: null value.");
		}
		_accountID = anID;
	}
	
	private void setFile(File aFile) {
		_file = aFile;
	}
	
	/**
	 * A null message leaves the previous reference in place.
	 */
	private void setMessage(MimeMessage aMessage) {
		if (aMessage != null) {
			_message = new java.lang.ref.WeakReference(aMessage);
		}
	}
	
	private void setStore(SZMailStore aStore) {
		if (aStore == null) {
			throw new IllegalArgumentException("SZMail.setStore: null value.");
		}
		_store = aStore;
	}
	
	/**
	 * The only place _uuid changes besides readExternal, and readExternal also passes through
	 * here, so the cached hash always matches the UUID.
	 */
	private void setUUID(byte[] aUUID) {
		if (aUUID == null) {
			throw new IllegalArgumentException("SZMail.setUUID: null value.");
		}
		_uuid = aUUID;
		_hashCode = SZUUID.hashCode(_uuid);
	}
	
	/**
	 * Returns the size from MimeMessage.getSize, which is -1 when it cannot be determined, or null
	 * when reading the message fails.
	 */
	Number size() {
		Number aValue = null;
		try {
			int aSize = message().getSize();
			aValue = new Integer(aSize);
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		return aValue;
	}
	
	SZMailStore store() {
		return _store;
	}
	
	/**
	 * Returns the subject decoded from MIME encoded-words; a missing, blank or unreadable subject
	 * becomes the placeholder '(no subject)', so this never returns null.
	 */
	String subject() {
		String aValue = null;
		try {
			aValue = message().getSubject();
			if (aValue!=null) {
				try {
					aValue = javax.mail.internet.MimeUtility.decodeText(aValue);
				}
				catch (Exception anException) {
					SZLog.debug(anException);
				}
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		if (aValue!=null && aValue.trim().length()==0) {
			aValue = null;
		}
		if (aValue==null) {
			aValue = "(no subject)";
		}
		return aValue;
	}
	
	/**
	 * If decoding throws, the field stays null, so the next call tries again; the file is logged
	 * so the failing message can be found.
	 */
	String textContent() {
		if (_textContent==null) {
			try {
				_textContent = SZTextDecoder.decode(this.message());
				if (_textContent==null) {
					_textContent = "";
				}
			}
			catch (Exception anException) {
				SZLog.warning(anException);
				SZLog.warning(file());
			}
		}
		return _textContent;
	}
	
	/**
	 * Returns the hex form of the UUID, the same text that forms the file name before .eml.
	 */
	public String toString() {
		String aValue = null;
		byte[] aUUID = this.uuid();
		aValue = SZHexCoder.encode(aUUID);
		return aValue;
	}
	
	/**
	 * Lenient fallback for address headers: it takes only the first value, drops everything up to
	 * the first ':' (group syntax), turns ';' into ',', and parses non-strictly, retrying once
	 * after trimming. Returns null when the header is absent or both attempts fail.
	 */
	private javax.mail.internet.InternetAddress[] tryToParseAddressWithName(String aUserHeader) {
		if (aUserHeader == null) {
			return null;
		}
		javax.mail.internet.InternetAddress[] aValue = null;
		try {
			String[] someValues = message().getHeader(aUserHeader);
			if (someValues != null && someValues.length>0) {
				String anAddress = someValues[0];
				// E.g. 'Team: a@b; c@d' becomes ' a@b; c@d' here and ' a@b, c@d' after the
				// replacement, which parses as two addresses.
				int anIndex = anAddress.indexOf(':');
				if (anIndex>=0) {
					anAddress = anAddress.substring(anIndex+1);
				}
				anAddress = SZString.replaceStringWithString(anAddress,";",",");
				try {
					aValue = javax.mail.internet.InternetAddress.parse(anAddress,false);
				}
				catch (Exception anException) {
					anAddress = SZString.trimNonLetterOrDigit(anAddress);
					aValue = javax.mail.internet.InternetAddress.parse(anAddress,false);
				}
			}
		}
		catch (Exception anException) {
			SZLog.debug(aUserHeader);
			SZLog.debug(anException.toString());
		}
		return aValue;
	}
	
	/**
	 * Tries User-Agent, then X-Mailer, then X-Nextstep-Mailer; only a missing header moves on to
	 * the next name, and the value found is decoded from MIME encoded-words.
	 */
	String userAgent() {
		String aValue = null;
		try {
			MimeMessage aMessage = message();
			String[] someValues = aMessage.getHeader("User-Agent");
			if (someValues == null) {
				someValues = aMessage.getHeader("X-Mailer");
			}
			if (someValues == null) {
				someValues = aMessage.getHeader("X-Nextstep-Mailer");
			}
			if (someValues != null) {
				aValue = someValues[0];
			}
			if (aValue!=null) {
				try {
					aValue = javax.mail.internet.MimeUtility.decodeText(aValue);
				}
				catch (Exception anException) {
					SZLog.debug(anException);
				}
			}
		}
		catch (Exception anException) {
			SZLog.warning(anException);
		}
		if (aValue!=null && aValue.trim().length()==0) {
			aValue = null;
		}
		return aValue;
	}
	
	byte[] uuid() {
		return _uuid;
	}
	
	/**
	 * Writes the UUID as raw bytes with no length prefix, so the fixed 16-byte read in
	 * readExternal round-trips only for a 16-byte UUID.
	 */
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		out.writeObject(this.store());
		out.write(this.uuid());
		out.writeObject(this.accountID());
	}
	
	/**
	 * Maps configured list addresses to the header whose content identifies them: configuration
	 * keys are parsed as addresses, and values are trimmed, lowercased header names.
	 */
	static final class ListFilter {
		
		/**
		 * Declared before the static block, so the instance exists when that block calls filter().
		 */
		private static final SZMail.ListFilter _filter = new SZMail.ListFilter();

		private final Map _map = new HashMap();
		
		static {
			SZConfiguration aConfiguration = SZConfiguration.get(ListFilter.class);
			if (aConfiguration!=null) {
				java.util.Collection someKeys = aConfiguration.keys();
				if (someKeys != null) {
					Iterator anIterator;
					Map aMap = filter().map();
					anIterator = someKeys.iterator();
					while (anIterator.hasNext()) {
						String aKey = (String)anIterator.next();
						String aValue = aConfiguration.get(aKey,(String) null);
						if ((aKey!=null) && (aValue!=null)) {
							try {
								InternetAddress anAddress = new InternetAddress(aKey);
								aValue = aValue.trim().toLowerCase();
								aMap.put(anAddress,aValue);
							}
							catch (Exception anException) {
								SZLog.warning(anException);
							}
						}
					}
					SZLog.info(aMap);
				}
			}
		}
		
		private ListFilter() {
			;
		}
		
		/**
		 * Returns the first configured address whose lowercased address text occurs in the first
		 * value of its mapped header; HashMap iteration order decides between several matches.
		 * Returns null when nothing matches or the message is null.
		 */
		InternetAddress accept(Message aMessage) throws MessagingException {
			if (aMessage!=null) {
				String[] someValues;
				Set someAddresses;
				Iterator anIterator;
				Map aMap = this.map();
				someAddresses = aMap.keySet();
				anIterator = someAddresses.iterator();
				while (anIterator.hasNext()) {
					InternetAddress anAddress = (InternetAddress)anIterator.next();
					String aHeader = (String)aMap.get(anAddress);
					someValues = aMessage.getHeader(aHeader);
					if (someValues != null && someValues.length>0) {
						String aValue = someValues[0].trim().toLowerCase();
						String anAddressString = anAddress.getAddress().trim().toLowerCase();
						if (aValue.indexOf(anAddressString)>=0) {
							SZLog.debug(new StringBuffer("Mapping '").append(aHeader).append("' (").append(aValue).append(") to ").append(anAddress).toString());
							return anAddress;
						}
					}
				}
			}
			return null;
		}
		
		private static SZMail.ListFilter filter() {
			return _filter;
		}

		private final Map map() {
			return _map;
		}
		
	}
	
	/**
	 * Filter.
	 */
	static final class MailFilter {
	
		/**
		 * Single shared instance, declared before the static block that fills its map.
		 */
		private static final SZMail.MailFilter _filter = new SZMail.MailFilter();

		private final Map _map = new SZCollectionMap();
	
		static {
			// Built-in spam markers are added first, then entries from the SpamHeader
			// configuration.
			SZConfiguration aConfiguration = SZConfiguration.get("SpamHeader");
			Map aMap = MailFilter.filter().map();
			aMap.put("X-Text-Classification","spam");
			aMap.put("X-Spam-Flag","yes");
			aMap.put("X-SpamPal","spam");
			aMap.put("X-Spambayes-Classification","spam");
			if (aConfiguration != null) {
				java.util.Collection someKeys = aConfiguration.keys();
				if (someKeys != null) {
					List someKeysList = new ArrayList(someKeys);
					// Sorting the keys fixes the order in which configured values are added.
					Collections.sort(someKeysList);
					Iterator anIterator = someKeysList.iterator();
					while (anIterator.hasNext()) {
						String aKey = (String)anIterator.next();
						String aValue = aConfiguration.get(aKey,(String) null);
						if (aKey!=null && aValue!=null && aValue.length()>0) {
							// A trailing '.suffix' on a key is dropped, so entries such as X-Foo.1
							// and X-Foo.2 each add a value for header X-Foo.
							int anIndex = aKey.lastIndexOf('.');
							if (anIndex>0) {
								aKey = aKey.substring(0,anIndex);
							}
							aValue = aValue.toLowerCase();
							aMap.put(aKey,aValue);
						}
					}
				}
			}
			SZLog.info(aMap);
		}
	
		/**
		 * Constructor.
		 */
		private MailFilter() {
			;
		}
	
		/**
		 * Returns false for spam-marked messages and for messages without a From address, true
		 * otherwise. A header matches when its first value, trimmed and lowercased, starts with a
		 * configured value, e.g. X-Spam-Flag 'YES, 5.2' becomes 'yes, 5.2' and matches 'yes'.
		 */
		boolean accept(Message aMessage) throws MessagingException {
			if (aMessage==null) {
				throw new IllegalArgumentException("SZMail.Filter.accept: null message.");
			}
			try {
				Map aMap = this.map();
				String aHeader;
				String aValue;
				String anOldValue;
				Set someAddresses;
				Iterator anIterator;
				String[] someValues;
				someAddresses = aMap.keySet();
				anIterator = someAddresses.iterator();
				while (anIterator.hasNext()) {
					aHeader = (String)anIterator.next();
					java.util.Collection someValues2 = (java.util.Collection)aMap.get(aHeader);
					someValues = aMessage.getHeader(aHeader);
					if (someValues!=null && someValues.length>0) {
						anOldValue = someValues[0];
						if (anOldValue!=null && anOldValue.length()>0) {
							aValue = anOldValue.trim().toLowerCase();
							Iterator anIterator2 = someValues2.iterator();
							while (anIterator2.hasNext()) {
								anOldValue = (String)anIterator2.next();
								if (aValue.startsWith(anOldValue)) {
									SZLog.debug(new StringBuffer("Message-ID: ").append(SZMail.messageIDForMessage((MimeMessage)aMessage)).toString());
									SZLog.debug(new StringBuffer(String.valueOf(aHeader)).append(" = ").append(aValue).toString());
									return false;
								}
							}
						}
					}
				}
			}
			catch (Exception anException) {
				// A failure while scanning headers is only logged; the From check below still
				// decides the result.
				SZLog.warning(anException);
			}
			try {
				// A missing or unreadable From rejects the message.
				Address[] anAddresses = aMessage.getFrom();
				if (anAddresses==null || anAddresses.length==0) {
					return false;
				}
			}
			catch (Exception anException) {
				SZLog.warning(anException);
				return false;
			}
			return true;
		}
		
		private static SZMail.MailFilter filter() {
			return _filter;
		}
	
		private final Map map() {
			return _map;
		}
		
	}
	
}
