/*
 * Parses an XML-RPC document with a kXML pull parser, moving between elements with nextTag so
 * whitespace between tags is skipped. decode reads the root element and dispatches on it:
 * methodCall yields a method name with its decoded arguments, and methodResponse yields either a
 * fault turned into an InvocationException, which is returned and not thrown, or the list of param
 * values. params and value are recursive helpers; each starts on a known start tag and leaves the
 * parser on the matching end tag, so the caller's next nextTag lands on the following element.
 */
package alt.dev.szrpc;

import alt.dev.szfoundation.SZDate;

import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads what SZRPCEncoder writes: a methodCall becomes an SZRPC.Method, a response's params a
 * Collection of their values, a fault an SZRPC.InvocationException.
 */
final class SZRPCDecoder {

/**
 * This pattern has no time-zone field, so SimpleDateFormat reads dateTime values in the JVM's
 * default time zone.
 */
private static final String DateFormat = "yyyyMMdd'T'HH:mm:ss";

private SZRPCDecoder() {
	super();
	}

static Object decode(Reader reader) throws Exception {
	if (reader != null) {
		XmlPullParser parser = new KXmlParser();
		
		parser.setInput(reader);
		parser.nextTag();
		String root = parser.getName();
		
		if (root.equals("methodCall")) {
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "methodName");
			String name = parser.nextText().trim();
			List params = new ArrayList();
			
			// When the methodCall has no params element, nextTag reaches the closing methodCall
			// tag instead, and the call gets an empty argument array.
			if (parser.nextTag() == XmlPullParser.START_TAG) {
				params = params(parser);
				}
			return new SZRPC.Method(name, params.toArray());
			}
		if (root.equals("methodResponse")) {
			parser.nextTag();
			if (parser.getName().equals("fault")) {
				parser.nextTag();
				Map fault = (Map) value(parser);
				
				// faultString and faultCode are cast to String and Number; an int or i4 faultCode
				// decodes as an Integer.
				return new SZRPC.InvocationException((String) fault.get("faultString"), (Number) fault.get("faultCode"));
				}
			// The parser must be on the params start tag here; params calls require, so a response
			// with neither fault nor params throws.
			return params(parser);
			}
		throw new IllegalArgumentException("SZRPCDecoder.decode: unknown element '" + root + "'.");
		}
	else {
		throw new IllegalArgumentException("SZRPCDecoder.decode: null reader.");
		}
	}

// At <params>: the values of its params, up to </params>.
private static List params(XmlPullParser parser) throws Exception {
	List values = new ArrayList();
	
	parser.require(XmlPullParser.START_TAG, null, "params");
	// Each pass: the loop's nextTag lands on param, the next on value, value leaves the parser at
	// the value end tag, and the last nextTag moves to the param end tag. The loop ends when
	// nextTag meets the params end tag.
	while (parser.nextTag() == XmlPullParser.START_TAG) {
		parser.nextTag();
		values.add(value(parser));
		parser.nextTag();
		}
	return values;
	}

// At <value>: its value, leaving the parser at </value>.
private static Object value(XmlPullParser parser) throws Exception {
	parser.require(XmlPullParser.START_TAG, null, "value");
	int event = parser.next();
	String text = null;
	
	// Bare text with no type child is a string. An empty value element returns null, since text is
	// never set. Whitespace before a typed child is read here and dropped once the child's start
	// tag follows.
	if (event == XmlPullParser.TEXT) {
		text = parser.getText();
		event = parser.next();
		}
	if (event == XmlPullParser.END_TAG) {
		return text;
		}
	String type = parser.getName();
	Object result = null;
	
	if (type.equals("struct")) {
		Map map = new HashMap();
		
		// Each member: the loop's nextTag lands on member, the next on name, nextText leaves the
		// parser at the name end tag, nextTag reaches value, the recursive call ends at the value
		// end tag, and the last nextTag moves to the member end tag. The loop stops at the struct
		// end tag.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			parser.nextTag();
			String name = parser.nextText();
			
			parser.nextTag();
			map.put(name, value(parser));
			parser.nextTag();
			}
		result = map;
		}
	else if (type.equals("array")) {
		List list = new ArrayList();
		
		// This steps onto data; the loop's nextTag then lands on each value in turn until the data
		// end tag, and the nextTag after the loop moves to the array end tag.
		parser.nextTag();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			list.add(value(parser));
			}
		parser.nextTag();
		result = list;
		}
	else {
		// nextText leaves the parser on the type element's end tag.
		text = parser.nextText();
		if (type.equals("int") || type.equals("i4")) {
			result = Integer.valueOf(text.trim());
			}
		else if (type.equals("boolean")) {
			// Only the text "1" is true; any other text, "true" included, gives false.
			result = Boolean.valueOf(text.trim().equals("1"));
			}
		else if (type.equals("double")) {
			result = Double.valueOf(text.trim());
			}
		else if (type.equals("base64")) {
			// All whitespace is removed before decoding, so base64 split across lines decodes as
			// one block.
			result = Base64.decode(text.replaceAll("\\s", "").getBytes("ISO-8859-1"));
			}
		else if (type.equals("dateTime.iso8601")) {
			result = SZDate.dateWithDate(new SimpleDateFormat(DateFormat).parse(text.trim()));
			}
		else {
			result = text;
			}
		}
	// This moves from the type's end tag to the value end tag, where params, struct and array
	// parsing expect the parser to be.
	parser.nextTag();
	return result;
	}
}
