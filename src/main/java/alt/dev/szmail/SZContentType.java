/*
 * Keeps one persistent record per normalized MIME content type in a store, such as text/html.
 * typeForValue reduces a header value to a lowercase primary/sub form and drops its parameters.
 * contentWithTypeAndDateInStore looks that form up with an equal qualifier and creates a record
 * only when none exists, so repeated calls share one object. The other static methods query the
 * store, either by type prefix or by gathering the distinct primary parts.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;
import alt.dev.szobject.SZTimeline;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.mail.internet.ContentType;

/**<p>Generic content type.</p>
**/

public final class SZContentType extends SZObject implements Comparable {
	private static final String TypeKey = "type";
	private static final String[] UniqueKeys = {	TypeKey	};
//
	private static final String Separator		= "/";
	private static final String[] Keys = {
	TypeKey	};





/**
 * Orders by the type strings, which type() never returns as null; a null argument or one of
 * another class throws IllegalArgumentException.
 */
public int compareTo(Object aObject) {
//	Comparable interface
	int result = 0;
	if (aObject != null) {
		if (aObject instanceof SZContentType) {
			final SZContentType cmObj	= (SZContentType)aObject;
			final String thisValue	= type();
			final String cmObjValue	= cmObj.type();
			result	= thisValue.compareTo(cmObjValue);
		}
		else {
			final String notInstanceMsg	=
				"SZContentType.compareTo: '" +
				aObject.getClass().getName() + "' not instance of '" +
				getClass().getName() + "'.";
			throw new IllegalArgumentException(notInstanceMsg);
		}
	}
	else {
		throw new IllegalArgumentException("SZContentType.compareTo: null object.");
	}
	return result;
}

/**
 * Find-or-create: the lookup uses the normalized value, so "Text/HTML; charset=utf-8" and
 * "text/html" resolve to one record. Only when none is found is a new one created with the given
 * date, given its type and saved at once, so the next lookup finds it.
 */
static SZContentType contentWithTypeAndDateInStore(
	String aType,
	SZDate aDate,
	SZStore aStore)
{
	if (aType == null)
		throw new IllegalArgumentException("SZContentType.contentWithTypeAndDateInStore: null type.");
	else if (aStore == null)
		throw new IllegalArgumentException("SZContentType.contentWithTypeAndDateInStore: null store.");
	final String value = typeForValue(aType);
	final SZQualifier.KeyValue qualifier	=
		new SZQualifier.KeyValue(TypeKey, "equal", value);
	final SZSpecification spec	=
		new SZSpecification(SZContentType.class, qualifier);
	SZContentType content	=
		(SZContentType)aStore.objectWithSpecification(spec);
	if (content == null) {
		content	=
			(SZContentType)SZObject.createInstanceOfClassInStore(SZContentType.class, aStore, aDate);
		content.setType(value);
		content.saveChanges();
SZLog.info("creating '" + value + "'.");
	}
	return content;
}


public static Collection contentsWithPrimaryType(
	SZStore aStore,
	String aType)
{
	if (aStore == null) {
		throw new IllegalArgumentException("SZContentType.contentsWithPrimaryType: null store.");
	}
	final SZQualifier.KeyValue qualifier	=
		new SZQualifier.KeyValue(TypeKey, "like", aType+"*");
	final SZSpecification spec	=
		new SZSpecification(SZContentType.class, qualifier);
	final Collection objects	=
		aStore.objectsWithSpecification(spec);
	return objects;
}

public String primaryType() {
	final String s								= type();
	final int index								= s.indexOf(Separator);
	// Only a separator after the first character splits: "text/html" gives "text", while "plain"
	// or "/html" (index 0) is returned whole.
	final String primaryPart	= (index>0)?s.substring(0, index):s;
	return primaryPart;
}

public static Collection primaryTypes(SZStore aStore) {
	if (aStore == null) {
		throw new IllegalArgumentException("SZContentType.primaryTypes: null store.");
	}
	// The HashSet drops duplicates, so many stored text and image types yield two entries; a null
	// timeline result yields an empty set.
	final Collection set	= new HashSet();
	final Collection objects = SZTimeline.objectsOfClassInStore(SZContentType.class, aStore);
	if (objects != null) {
		Iterator iterator = objects.iterator();
		while (iterator.hasNext()) {
			final SZContentType content	= (SZContentType)iterator.next();
			final String primaryType	= content.primaryType();
			set.add(primaryType);
		}
	}
	return set;
}

private void setType(
	String aType)
{
	takeValueForKey(aType, TypeKey);
}

public String toString() {
	return type();
}

public String type() {
	String value = (String)valueForKey(TypeKey);
	if (value == null) {
		// Records without a stored type report text/plain.
		value	= "text/plain";
	}
	return value;
}

private static String typeForValue(String aType) {
	if (aType == null) {
		throw new IllegalArgumentException("SZContentType.typeForValue: null value.");
	}
	String result = aType;
//	<JDK> Use javax.mail MIME 
	try {
//    <JDK> This is the constructor ContentType(String primaryType, String subType, ParameterList list) ;
//        but we have just the full string
		final ContentType contentType = new ContentType(result);
		final String primaryType = contentType.getPrimaryType();
		final String subType = contentType.getSubType();
		final StringBuffer buffer	= new StringBuffer(primaryType);
		if (subType != null) {
			buffer.append(Separator).append(subType);
		}
		result	= buffer.toString().toLowerCase();
	}
	catch (Exception e) {
		// A string the parser rejects is logged and returned unchanged, not lowercased.
		SZLog.debug(e);
		SZLog.debug(result);
	}
	return result;
}


} // SZContentType
