/*
 * Represents one feed, identified by its URI, whose last fetched state is cached in a properties
 * file inside a given directory. info lazily fetches through SZRSSFetcher only when the stored
 * timestamp is older than TTL, copies the channel map into the properties and writes them back to
 * disk. valueForKey reads the properties first and then the fetched channel map, and the title,
 * description, date, contact and address accessors are built on it. _properties, _info and _items
 * are each filled on first use and none of the shown code resets them, so one instance fetches at
 * most once.
 */
package alt.dev.szrss;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;
import alt.dev.szmail.SZHTMLParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

public final 
class SZRSSChannel
{
/**
 * One minute in milliseconds; TTL multiplies it by the configured "ttl" value, so the default of
 * 30 gives 1,800,000 ms.
 */
private static final long TTLBase=1000L*60L;
private static final long TTL=TTLBase*SZConfiguration.get(SZRSSChannel.class).get("ttl",30);

private static final String Extension=".channel";
/**
 * The class-name prefix keeps the stored feed URI apart from keys copied out of the feed itself.
 */
private static final String UrlKey=SZRSSChannel.class.getName()+".uri";
private static final String LinkKey="link";
private static final String TitleKey="title";
private static final String DescriptionKey="description";
private static final String ManagingEditorKey="managingEditor";
private static final String WebMasterKey="webMaster";
private static final String PubDateKey="pubDate";
private static final String LastBuildDateKey="lastBuildDate";
private static final String DcDateKey="dc:date";
private static final String DcCreatorKey="dc:creator";
private static final String DcAuthorKey="dc:author";
private static final String DcPublisherKey="dc:publisher";
private static final String ImageUrlKey="image.url";
/**
 * Order is priority: both passes in contact() walk these keys in sequence, with the title as the
 * last resort.
 */
private static final String[] ContactKeys=new String[]{
ManagingEditorKey,
WebMasterKey,
DcCreatorKey,
DcAuthorKey,
DcPublisherKey,
TitleKey,
};
/**
 * Index i pairs with DatePatterns[i], so these two arrays must stay the same length and order.
 */
private static final String[] DateKeys=new String[]{
PubDateKey,
DcDateKey,
LastBuildDateKey,
};
// One pattern per entry of DateKeys.
private static final String[] DatePatterns=new String[]{
"EEE, dd MMM yyyy HH:mm:ss z", // RFC 822.
"yyyy-MM-dd'T'HH:mm",          // ISO 8601 style, used by dc:date.
"EEE, dd MMM yyyy HH:mm:ss z", // RFC 822.
};
/**
 * Tried in order for each date key in DateKeys when its paired pattern fails.
 */
private static final String[] AltDatePatterns=new String[]{
"EEE, dd MMM yyyy HH:mm:ss z",
"EEEEE, dd MMMMM, yyyy, HH:mm z",
"EEEEE, MMMMM dd, yyyy, HH:mm z",
"MMM dd, yyyy",
"yyyy-MM-dd'T'HH:mm",
"yyyy-MM-dd HH:mm:ss",
"yyyy-MM-dd",
};
/**
 * dc:date is absent here, so its value never sets the time zone.
 */
private static final String[] TimeZoneKeys=new String[]{
PubDateKey,
LastBuildDateKey,
};
private URI _uri=null;
private File _directory=null;
private transient Properties _properties=null;
private transient Map _info=null;
private transient Collection _items=null;

public SZRSSChannel(URI uri,File directory)
{super();this.setURI(uri);this.setDirectory(directory);return;}

/**
 * When no fetch took place info() is an empty map, so this returns null; valueForKey checks for
 * that.
 */
private Map channelInfo()
{
Map returnValue=this.info();
if(returnValue!=null){
returnValue=(Map)returnValue.get(SZRSSFetcher.ChannelKey);}
else{
returnValue=Collections.EMPTY_MAP;}
return returnValue;
}

/**
 * The first pass wants a value with '@' after its first character and a '.', splits it on spaces
 * to cope with a name followed by an address, and returns the first token InternetAddress accepts.
 */
public Address contact()
{
//try to explicitly scan the values looking for email addresses that look valid.
int i=0;
int count=SZRSSChannel.ContactKeys.length;
String key=null;
for(i=0; i<count; i++){
key=SZRSSChannel.ContactKeys[i];
String value=this.valueForKey(key);
if((value!=null)&&(value.indexOf('@')>0)&&(value.indexOf('.')>0)){
// hmm, there are two formats at play here.  either a bare email, or a bare email following a human name.
Collection strings=SZString.componentsSeparatedByString(value," ");
if(strings!=null){
for(Object object:strings){
String string=(String)object;
if((string.indexOf('@')>0)&&(string.indexOf('.')>0)){
string=SZString.trimNonLetterOrDigit(string);
string=SZString.trimNonLetterOrDigit(SZString.removePrefix(string,"mailto:"));
try{return new InternetAddress(string);}
catch(Exception exception){SZLog.debug(exception.toString());}}}}}}

//build an address from the first usable value and the host.
for(i=0; i<count; i++){
key=SZRSSChannel.ContactKeys[i];
String value=this.valueForKey(key);
if(value!=null){
value=value.toLowerCase();
value=SZString.replaceStringWithString(value,"www.","");
String userString=null;
String hostString=null;
String addressString=null;
try{
userString=normalizeAddressString(value);
hostString=SZString.removePrefix(this.host(),"www.");
addressString=userString+"@"+hostString;
return new InternetAddress(addressString);}
catch(Exception exception){SZLog.debug(exception.toString());}}}
return this.id();
}

/**
 * Each date key is first parsed with its paired pattern; only when all of those fail does a second
 * pass try every alternative pattern on each key, and after that the cached modification or fetch
 * time, then today.
 */
public SZDate date()
{
SZDate returnValue=null;
int count=SZRSSChannel.DateKeys.length;
int i=0;
for(i=0; i<count; i++){
String key=SZRSSChannel.DateKeys[i];
String value=this.valueForKey(key);
if(value!=null){
String pattern=SZRSSChannel.DatePatterns[i];
try{
// Locale.US lets English day and month names parse whatever the default locale is.
DateFormat dateFormat=new SimpleDateFormat(pattern,Locale.US);
dateFormat.setTimeZone(this.timeZone());
Date date=dateFormat.parse(value);
returnValue=SZDate.dateWithDate(date);
break;}
catch(Exception exception){SZLog.debug(exception.toString()+" "+"'"+key+"'"+" "+"'"+pattern+"'");}}}
if(returnValue==null){
for(i=0; (i<count)&&(returnValue==null); i++){
String key=SZRSSChannel.DateKeys[i];
String value=this.valueForKey(key);
if(value!=null){
int j=0;
for(j=0; j<SZRSSChannel.AltDatePatterns.length; j++){
String pattern=SZRSSChannel.AltDatePatterns[j];
try{
DateFormat dateFormat=new SimpleDateFormat(pattern,Locale.US);
dateFormat.setTimeZone(this.timeZone());
Date date=dateFormat.parse(value);
returnValue=SZDate.dateWithDate(date);
// This break leaves only the pattern loop; the outer loop stops through its returnValue==null
// condition.
break;}
catch(Exception exception){SZLog.debug(exception.toString()+" "+"'"+key+"'"+" "+"'"+pattern+"'");}}}}}
if(returnValue==null){
returnValue=this.lastModified(true);}
return returnValue;
}

/**
@return The description for the receiver.
@see title
*/
public String description()
{
// Text lacking a closing html tag is wrapped in html and body tags so SZHTMLParser can reduce
// markup and entities to plain text; on any failure the raw stored value is returned.
String returnValue=this.valueForKey(SZRSSChannel.DescriptionKey);
if(returnValue!=null){
if(returnValue!=null){
if(returnValue.indexOf("</html>")<0){
returnValue=new StringBuffer().append("<html><body>").append(returnValue).append("</body></html>").toString();}}
try{
InputStream stream=new ByteArrayInputStream(SZRSSItem.ascii(returnValue));
returnValue=SZHTMLParser.defaultParser().textWithInputStream(stream);}
catch(Exception exception){SZLog.debug(exception.toString());
returnValue=this.valueForKey(SZRSSChannel.DescriptionKey);}}
return returnValue;
}

File directory()
{
return _directory;
}

boolean exists()
{
return this.file().exists();
}

/**
 * The file name is the hex MD5 of the lower-cased URI plus ".channel", so URIs differing only in
 * letter case share one cache file; failures give null.
 */
private File file()
{
File outputDirectory=null;
String filename=null;
try{
MessageDigest messageDigest=MessageDigest.getInstance("MD5");
String uriString=this.uri().toString().toLowerCase();
byte[] hash=messageDigest.digest(uriString.getBytes());
String string=SZHexCoder.encode(hash);
outputDirectory=this.directory();
filename=string+SZRSSChannel.Extension;}
catch(Exception exception){SZLog.warning(exception);
return null;}
File outputFile=new File(outputDirectory,filename);
return outputFile;
}

/**
@return The host string for the receiver.
@see title
*/
public String host()
{
String returnValue=null;
URI uri=this.uri();
if(uri!=null){
returnValue=uri.getHost();}
return returnValue;
}

public Address id()
{
Address returnValue=null;
String localString=this.title();
if(localString!=null){
String hostString=SZString.removePrefix(this.host(),"www.");
String userString=SZRSSChannel.normalizeAddressString(SZString.replaceStringWithString(localString.toLowerCase(),"www.",""));
try{
returnValue=new InternetAddress(userString+"@"+hostString);}
catch(Exception exception){SZLog.debug(exception.toString());}}
return returnValue;
}

public URI imageURI()
{
URI returnValue=null;
String value=this.valueForKey(SZRSSChannel.ImageUrlKey);
if(value!=null){
try{returnValue=new URI(value);}
catch(Exception exception){SZLog.warning(exception);}}
return returnValue;
}

/**
 * A missing timestamp reads as 0, making the age huge and forcing a fetch. Within TTL nothing is
 * fetched, for example a timestamp 10 minutes old gives age 600,000 < 1,800,000 and logs "Only 10
 * minutes old.", and _info becomes an empty map so items() is empty and values come from the
 * properties alone.
 */
private Map info()
{
if(_info==null){
long age=System.currentTimeMillis()-this.timestamp();
if(age>SZRSSChannel.TTL){
_info=SZRSSFetcher.mapWithURI(this.uri(),this.properties());
if(_info!=null){
this.updatePropertiesWithMap((Map)_info.get(SZRSSFetcher.ChannelKey));}
// Properties are stored even when the fetch returned null, so the feed URI is still written.
this.storeProperties();}
else{
SZLog.debug("Skipping. Only "+(int)(age/SZRSSChannel.TTLBase)+" minutes old.");}
if(_info==null){
_info=Collections.EMPTY_MAP;}}
return _info;
}

public boolean isValid()
{
return (this.title()!=null)&&(this.link()!=null);
}

/**
 * Built once from the fetched item maps; each map becomes an SZRSSItem and those failing isValid
 * are dropped.
 */
public Collection items()
{
if(_items==null){
_items=new ArrayList();
Map info=this.info();
if(info!=null){
Collection array=(Collection)info.get(SZRSSFetcher.ItemsKey);
if(array!=null){
Iterator enumerator=array.iterator();
while((enumerator!=null)&&(enumerator.hasNext()==true)){
Map dictionary=(Map)enumerator.next();
SZRSSItem item=new SZRSSItem(this,dictionary);
if(item.isValid()==true){
_items.add(item);}}}}}
return _items;
}

public SZDate lastModified()
{
return this.lastModified(false);
}

/**
 * A zero or missing Last-Modified value falls back to the fetch date; when both are absent the
 * result is null unless fallToToday asks for today.
 */
private SZDate lastModified(boolean fallToToday)
{
long returnValueLong=0;
String value=this.properties().getProperty(SZRSSFetcher.LastModifiedKey);
if(value!=null){
returnValueLong=Long.parseLong(value);}
if(returnValueLong==0){
value=this.properties().getProperty(SZRSSFetcher.DateKey);
if(value!=null){
returnValueLong=Long.parseLong(value);}}
SZDate returnValue=null;
if(returnValueLong!=0){
returnValue=SZDate.dateWithTime(returnValueLong);}
else{
if(fallToToday==true){
returnValue=SZDate.today();}}
return returnValue;
}

/**
@return The link for the receiver.
*/
public URI link()
{
URI returnValue=null;
String value=this.valueForKey(SZRSSChannel.LinkKey);
if(value!=null){
try{returnValue=new URI(value);}
catch(Exception exception){SZLog.warning(exception);}}
return returnValue;
}

/**
 * Reads the title only from the stored properties, not from the fetched channel map.
 */
public String localTitle()
{
String returnValue=this.properties().getProperty(SZRSSChannel.TitleKey);
if(returnValue!=null){
if(returnValue!=null){
if(returnValue.indexOf("</html>")<0){
returnValue=new StringBuffer().append("<html><body>").append(returnValue).append("</body></html>").toString();}}
try{
InputStream stream=new ByteArrayInputStream(SZRSSItem.ascii(returnValue));
returnValue=SZHTMLParser.defaultParser().textWithInputStream(stream);}
catch(Exception exception){SZLog.debug(exception.toString());
returnValue=this.valueForKey(SZRSSChannel.TitleKey);}}
return returnValue;
}

/**
 * Maps every character that is not an ASCII letter or digit to '.', and a dot is appended only
 * when the previous mapped character was not also a dot; for example "my feed!" becomes "my.feed."
 * before trimPrefix and trimSuffix are applied with ".".
 */
static String normalizeAddressString(String string)
{
String returnValue=string;
if(returnValue!=null){
char[] characters=returnValue.toCharArray();
int charactersCount=characters.length;
StringBuffer stringBuffer=new StringBuffer(charactersCount);
char charactersLast='\0';
for(int i=0; i<charactersCount; i++){
char character=characters[i];
character=((character<128)&&(Character.isLetterOrDigit(character)==true))?(character):('.');
if((character!='.')||(charactersLast!='.')){
stringBuffer.append(character);}
charactersLast=character;}
returnValue=stringBuffer.toString();
returnValue=SZString.trimPrefix(returnValue,".");
returnValue=SZString.trimSuffix(returnValue,".");}
return returnValue;
}

/**
 * Loaded from the cache file once; a missing or unreadable file, or a failed load, leaves the
 * properties empty.
 */
private Properties properties()
{
if(_properties==null){
File file=this.file();
_properties=new SortedProperties();
if((file.exists()==true)&&(file.canRead()==true)){
try{InputStream stream=new FileInputStream(file);
_properties.load(stream);}
catch(Exception exception){SZLog.warning(exception);}}}
return _properties;
}

private void setDirectory(File value)
{
if(value!=null){
_directory=value;}
else{
throw new IllegalArgumentException("SZRSSChannel.setDirectory: null value.");}
return;
}

private void setURI(URI value)
{
if(value!=null){
_uri=value;}
else{
throw new IllegalArgumentException("SZRSSChannel.setURI: null value.");}
return;
}

public String status()
{
return this.properties().getProperty(SZRSSFetcher.ResponseMessageKey);
}

/**
 * Writes every cached property plus the feed URI under UrlKey, overwriting the previous file.
 */
private void storeProperties()
{
Properties properties=this.properties();
File file=this.file();
properties.setProperty(SZRSSChannel.UrlKey,this.uri().toString());
try{
properties.store(new FileOutputStream(file),null);}
catch(Exception exception){SZLog.warning(exception);}
return;
}

/**
 * Falls back to GMT when no zone ID can be read from the date values.
 */
public TimeZone timeZone()
{
TimeZone returnValue=null;
String string=this.timeZoneID();
if(string==null){
string="GMT";}
returnValue=TimeZone.getTimeZone(string);
return returnValue;
}

public String timeZoneID()
{
String returnValue=null;
int count=SZRSSChannel.TimeZoneKeys.length;
int i=0;
for(i=0; i<count; i++){
String key=SZRSSChannel.TimeZoneKeys[i];
String value=this.valueForKey(key);
if(value!=null){
returnValue=SZRSSChannel.timeZoneIDWithString(value);
if(returnValue!=null){
break;}}}
return returnValue;
}

/** Takes the upper case letters of the last word of a date string as a time zone ID.
@return The ID if it is a known time zone, otherwise null.
*/
static String timeZoneIDWithString(String string)
{
String returnValue=null;
if(string!=null){
List strings=SZString.componentsSeparatedBySpace(string);
if(strings!=null){
string=(String)strings.get(strings.size()-1);
int length=string.length();
if(length>2){
char[] chars=string.toCharArray();
StringBuffer stringBuffer=new StringBuffer();
for(int i=0; i<length; i++){
char ichar=chars[i];
if(Character.isUpperCase(ichar)==true){
stringBuffer.append(ichar);}}
length=stringBuffer.length();
if(length>2){
String[] identifiers=TimeZone.getAvailableIDs();
String identifier=stringBuffer.toString();
// binarySearch needs a sorted array, so the available IDs are sorted on every call.
Arrays.sort(identifiers);
boolean isValid=Arrays.binarySearch(identifiers,identifier)>=0;
if(isValid==true){
returnValue=identifier;}}}}}
return returnValue;
}

private long timestamp()
{
long returnValue=0;
String value=this.properties().getProperty(SZRSSFetcher.TimestampKey);
if(value!=null){
returnValue=Long.parseLong(value);}
return returnValue;
}

public String title()
{
String returnValue=this.valueForKey(SZRSSChannel.TitleKey);
if(returnValue!=null){
if(returnValue!=null){
if(returnValue.indexOf("</html>")<0){
returnValue=new StringBuffer().append("<html><body>").append(returnValue).append("</body></html>").toString();}}
try{
InputStream stream=new ByteArrayInputStream(SZRSSItem.ascii(returnValue));
returnValue=SZHTMLParser.defaultParser().textWithInputStream(stream);}
catch(Exception exception){SZLog.debug(exception.toString());
returnValue=this.valueForKey(SZRSSChannel.TitleKey);}}
return returnValue;
}

/**
 * Copies each non-null value as its toString(), overwriting existing properties under the same
 * key.
 */
private void updatePropertiesWithMap(Map map)
{
if((map!=null)&&(map.isEmpty()==false)){
Properties properties=this.properties();
Iterator enumerator=map.keySet().iterator();
while((enumerator!=null)&&(enumerator.hasNext()==true)){
String key=(String)enumerator.next();
if(key!=null){
Object value=map.get(key);
if(value!=null){
properties.setProperty(key,value.toString());}}}}
return;
}

public URI uri()
{
return _uri;
}

/**
 * Stored properties take precedence; only keys missing there are looked up in the fetched channel
 * map.
 */
private String valueForKey(String key)
{
String returnValue=null;
if(key!=null){
returnValue=this.properties().getProperty(key);
if(returnValue==null){
Map map=this.channelInfo();
if(map!=null){
returnValue=(String)map.get(key);}}}
return returnValue;
}

/**
 * keys() returns every key sorted in natural order; Collections.sort needs them to be mutually
 * comparable, which holds for the String keys this class sets.
 */
private static final class SortedProperties extends Properties
{
public synchronized Enumeration keys()
{
Enumeration keys=super.keys();
Enumeration returnValue=null;
if(keys!=null){
List keysList=new ArrayList();
while(keys.hasMoreElements()==true){
Object key=keys.nextElement();
keysList.add(key);}
Collections.sort(keysList);
returnValue=Collections.enumeration(keysList);}
return returnValue;
}
}
}
