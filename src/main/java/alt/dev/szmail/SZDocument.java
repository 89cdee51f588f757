/*
 * Stores the metadata of one MIME part as a persistent record and gives access to its bytes.
 * documentWithPartAndParentInStore creates the record, links the parent, copies header values from
 * the SZPart through initWithPart and saves. initWithPart also computes the CRC32 checksum and MD5
 * digest; each is cached under its own key, so later calls on a stored value skip the read.
 * Content and streams are fetched on demand from the SZPart found for this document, and parent
 * links form a tree.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZLog;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZStore;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**<p>Abstraction for documents and attachments
** i.e., parts of MIME messages.</p>
**/

public class SZDocument extends SZObject implements Comparable {
	static final String MessageDigestName	= "MD5";
//
	protected static final String ContentTypeHeaderKey	= "contentTypeHeader"; // <String>
	protected static final String ContentTypeKey				= "contentType"; // <SZContentType>
	protected static final String DescriptionKey				= "description"; // <String>
	protected static final String DispositionKey				= "disposition"; // <String>
	protected static final String FileNameKey						= "fileName"; // <String>
	protected static final String SizeKey								= "size"; // <Number>
	protected static final String ChecksumKey						= "checksum"; // <Number>
	protected static final String DigestKey							= "digest"; // <byte[]>
	protected static final String HeaderDigestKey				= "headerDigest"; // <byte[]>
	protected static final String SentDateKey						= "sentDate"; // <SZDate>
	protected static final String ParentDocumentKey			= "parentDocument"; // <SZDocument>
//
	private static final String[] Keys = {
		ContentTypeKey,
		FileNameKey,
		ParentDocumentKey,
		SentDateKey
	};




/**
 * Reads the stream byte by byte through CRC32 once and caches the result. If reading fails the
 * value stays zero; a zero is stored but reported to the caller as null.
 */
public Number checksum() {
	Number summary	= (Number) valueForKey(ChecksumKey);
	if (summary == null) {
		summary	= new Long(0);
		try {
			Checksum csum = new CRC32();
			InputStream in	= new BufferedInputStream(inputStream());
			int ch;
			while ((ch = in.read()) != -1) {
				csum.update(ch);
			}
			summary	= new Long(csum.getValue());
			in.close();
		}
		catch (Exception e) {
			SZLog.warning(e);
		}
		if (summary == null) {
			summary	= new Long(0);
		}
		takeValueForKey(summary, ChecksumKey);
		if (summary.equals(new Long(0))) {
			summary	= null;
		}
	}
		
  return summary;
}

public int compareTo(Object aObject) {
//	Comparable interface
	int result	= 0;
	if (aObject != null) {
		if (aObject instanceof SZDocument) {
			final SZDocument cmObj	= (SZDocument)aObject;
			// Sorts by file name ignoring case, then by content type, then by creation date with
			// the sign flipped, so the date order is reversed.
			result	= fileName().compareToIgnoreCase(cmObj.fileName());
			if (result == 0) {
				result	= contentType().compareTo(cmObj.contentType());
			}
			if (result == 0) {
				result	= -creationDate().compareTo(cmObj.creationDate());
			}
		}
		else {
			final String notInstanceMsg	=
				"SZDocument.compareTo: '" +
				aObject.getClass().getName() + "' not instance of '" +
				getClass().getName() + "'.";
			throw new IllegalArgumentException(notInstanceMsg);
		}
	}
	else {
		throw new IllegalArgumentException("SZDocument.compareTo: null object.");
	}
	return result;
}

public Object content() {
	Object objectValue = null;
	try {
		SZPart part = SZPart.retrievePartForDocument(this);
		if (part != null) {
			objectValue	= part.content();
		}
	}
	catch (Exception e) {
		SZLog.warning(e);
	}
	return objectValue;
}

public SZContentType contentType() {
	SZContentType value = (SZContentType)valueForKey(ContentTypeKey);
	return value;
}

public String contentTypeHeader() {
	String value = (String)valueForKey(ContentTypeHeaderKey);
	return value;
}

/**
 * Counts ancestors by following parent links: a top-level part gives 0, and a part whose parent
 * itself has a parent gives 2.
 */
int depth() {
	int value	= 0;
	SZDocument document	= parentDocument();
	while (document != null) {
		value++;
		document	= document.parentDocument();
	}
	return value;
}

public String description() {
	String value = (String)valueForKey(DescriptionKey);
	return value;
}

public byte[] digest() {
	// Computes an MD5 digest over the stream the first time; if reading fails, the null result is
	// stored and returned.
	byte[] summary	= (byte[]) valueForKey(DigestKey);
	if (summary == null) {
		try {
			MessageDigest digest = MessageDigest.getInstance(MessageDigestName);
			InputStream in	= new BufferedInputStream(inputStream());
			int ch;
			while ((ch = in.read()) != -1) {
				digest.update((byte) ch);
			}
			summary	= digest.digest();
			in.close();
		}
		catch (Exception e) {
			SZLog.warning(e);
		}
		takeValueForKey(summary, DigestKey);
	}
	return summary;
}

public String disposition() {
	String value = (String)valueForKey(DispositionKey);
	return value;
}

static SZDocument documentWithPartAndParentInStore(
	SZPart aPart,
	SZDocument aParent,
	SZStore aStore)
{
	if (aPart == null) {
	throw new IllegalArgumentException("SZDocument.documentWithPartAndParentInStore: null part.");
	}
	// The new record takes the parent's creation date, or null for a top-level part, so nested
	// parts inherit the date of their parent.
	SZDate date	= null;
	if (aParent != null) {
		date	= aParent.creationDate();
	}
	if (aStore == null) {
		throw new IllegalArgumentException("SZDocument.documentWithPartAndParentInStore: null store.");
	}
	final SZDocument document	=
		(SZDocument)SZObject.createInstanceOfClassInStore(SZDocument.class, aStore, date);
	// setContentType inside initWithPart needs this record's creation date and store, which
	// creation has already supplied; saveChanges comes last so one save covers parent, header
	// values, checksum and digest.
	document.setParentDocument(aParent);
	document.initWithPart(aPart);
	document.saveChanges();
	return document;
}

public String fileName() {
	String value	= (String)valueForKey(FileNameKey);
	// Null or empty names read as "Unknown", which keeps compareTo and toString free of null.
	if ((value==null) || (value.length()==0)) {
		value	= "Unknown";
	}
	return value;
}

public static boolean hasTimeline() {
	return true;
}

protected byte[] headerDigest() {
	byte[] value = (byte[])valueForKey(HeaderDigestKey);
	return value;
}

/**
 * Copies each header-derived value from the part, then fills the checksum and digest caches;
 * failures there are logged, not thrown, so creation continues.
 */
protected void initWithPart(SZPart aPart) {
	setHeaderDigest(aPart.headerDigest());
	setContentTypeHeader(aPart.contentTypeHeader());
	setContentType(aPart.contentType());
	setDescription(aPart.description());
	setDisposition(aPart.disposition());
	setFileName(aPart.fileName());
	setSize(aPart.size());
	try {
		checksum();
		digest();
	}
	catch (Exception e) {
		SZLog.warning(e);
	}
}

/**
 * Returns null when no part is found for this document or the lookup throws; the exception is only
 * logged.
 */
public InputStream inputStream() {
	InputStream objectValue = null;
	try {
		SZPart part = SZPart.retrievePartForDocument(this);
		if (part != null) {
			objectValue	= part.inputStream();
		}
	}
	catch (Exception e) {
		SZLog.warning(e);
	}
	return objectValue;
}

public SZDocument parentDocument() {
	SZDocument value = (SZDocument)valueForKey(ParentDocumentKey);
	return value;
}

public SZDate sentDate() {
	SZDate value = (SZDate)valueForKey(SentDateKey);
	return value;
}

protected void setContentType(String aContent) {
	if (aContent != null) {
		// Turns the raw string into the shared SZContentType record for its normalized type, found
		// or created with this record's creation date and store; null leaves the current value as
		// is.
		takeValueForKey(
			SZContentType.contentWithTypeAndDateInStore(
				aContent,
				creationDate(),
				store()),
			ContentTypeKey);
	}
}

protected void setContentTypeHeader(String aHeader) {
	takeValueForKey(aHeader, ContentTypeHeaderKey);
}

protected void setDescription(String aDescription) {
	takeValueForKey(aDescription, DescriptionKey);
}

protected void setDisposition(String aDisposition) {
	takeValueForKey(aDisposition, DispositionKey);
}

protected void setFileName(String aName) {
	takeValueForKey(aName, FileNameKey);
}

protected void setHeaderDigest(byte[] aDigest) {
	takeValueForKey(aDigest, HeaderDigestKey);
}

public void setParentDocument(SZDocument aParent) {
	// A null parent is ignored; otherwise the parent's sent date is copied, so nested parts carry
	// their parent's sent date.
	if (aParent != null) {
		takeValueForKey(aParent,ParentDocumentKey);
		setSentDate(aParent.sentDate());
	}
}

protected void setSentDate(SZDate aDate) {
	takeValueForKey(aDate, SentDateKey);
}

protected void setSize(Number aSize) {
	takeValueForKey(aSize,SizeKey);
}

public Number size() {
	Number value = (Number)valueForKey(SizeKey);
	return value;
}

public String toString() {
	return fileName();
}

} // SZDocument
