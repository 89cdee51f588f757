/*
 * Reads an OPML stream and turns the xmlUrl attributes of its outline elements into a collection
 * of distinct URIs. importStream hands the stream to outlines, which calls parse and closes the
 * stream whether parsing succeeds or fails. parse walks the document with an XmlPullParser and
 * collects one map of lower-cased attribute names to values for each outline element that has
 * attributes. importStream then takes each map's xmlurl value, drops repeats and strings that URI
 * rejects, and returns null rather than an empty collection.
 */
package alt.dev.szrss;

import alt.dev.szfoundation.SZLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final 
class SZOPML
{
private SZOPML()
{
return;
}

private static final String Extension=".opml";
/**
 * Lower case because parse lower-cases every attribute name, so xmlUrl, XMLURL and xmlurl all
 * match this key.
 */
private static final String XmlUrlKey="xmlurl";

public static boolean canHandleName(String name)
{
return (name!=null)&&name.endsWith(Extension);
}

public static Collection importStream(InputStream stream)
{
Collection returnValue=null;

if(stream!=null){
Collection outlines=SZOPML.outlines(stream);
if(outlines!=null){
Collection urls=new HashSet();
Collection uris=new ArrayList();
for(Iterator iterator=outlines.iterator(); iterator.hasNext()==true; ){
Map map=(Map)iterator.next();
String url=(String)map.get(SZOPML.XmlUrlKey);
// HashSet.add returns false for a string already seen, so a feed listed twice yields one URI; the
// comparison is on the raw string, so spellings differing in case count as different.
if((url!=null)&&(urls.add(url)==true)){
try{uris.add(new URI(url));}
catch(Exception exception){SZLog.debug(exception.toString());}}}
// Null here covers both "no outlines" and "no outline held a usable URL".
returnValue=(uris.isEmpty()==false)?(uris):(null);}}

else{
throw new IllegalArgumentException("SZOPML.importStream: null stream.");}

return returnValue;
}

private static Collection outlines(InputStream stream)
{
Collection returnValue=null;
if(stream!=null){
try{returnValue=SZOPML.parse(stream);
// The stream is closed only after parse returns, so the caller's stream is consumed and closed by
// this call.
stream.close();}
catch(Exception exception){
SZLog.warning(exception);
try{stream.close();}catch(IOException closeException){SZLog.debug(closeException);}
// Any parse failure throws away outlines gathered so far; the caller sees null.
returnValue=null;}}
else{
throw new IllegalArgumentException("SZOPML.outlines: null stream.");}
return returnValue;
}

private static Collection parse(InputStream stream)throws IOException,XmlPullParserException
{
Collection returnValue=null;
if(stream!=null){
returnValue=new ArrayList();
// The reader decodes with the platform default charset, and the parser receives characters, not
// bytes.
InputStreamReader inputStreamReader=new InputStreamReader(new BufferedInputStream(stream));
XmlPullParser parser=XmlPullParserFactory.newInstance().newPullParser();
parser.setInput(inputStreamReader);
for(int event=parser.getEventType(); event!=XmlPullParser.END_DOCUMENT; event=parser.next()){
if(event==XmlPullParser.START_TAG){
String name=parser.getName();
if("outline".equalsIgnoreCase(name)==true){
int attributeCount=parser.getAttributeCount();
if(attributeCount>0){
Map map=new HashMap();
for(int i=0; i<attributeCount; i++){
String key=parser.getAttributeName(i);
String value=parser.getAttributeValue(i);
if(key!=null){
map.put(key.toLowerCase(),value);}}
if(map.isEmpty()==false){
returnValue.add(map);}}}}}
// An OPML document with no outline carrying attributes gives null, not an empty list.
if(returnValue.isEmpty()==true){
returnValue=null;}}
else{
throw new IllegalArgumentException("SZOPML.parse: null input stream.");}
return returnValue;
}
}
