/*
 * Finds and caches small face images for mail addresses, names, domains, organizations and
 * top-level domains by building URIs into a remote picture database, and mirrors downloaded images
 * under a Faces directory inside the system directory. The static face(...) lookups build
 * candidate URIs and fall back from users/ to usenix/ and from longer to shorter domain paths.
 * They get instances from a shared cache keyed by URI string. On its first call, an instance's
 * content() reads its local file, or starts a low-priority thread that runs run() to download the
 * image, while an "unknown" marker directory records misses. Files and markers older than the
 * configured TTL are deleted when next checked, so they are fetched again later.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZCache;
import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;
import alt.dev.szfoundation.SZSystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

final public class SZFace implements Runnable, Comparable, Externalizable {
 // TTL
 private static final long TTLBase = 1000 * 60 * 60 * 24;
 /**
  * TTLBase is one day in milliseconds (86,400,000), and the "ttl" setting counts days, so the
  * default 30 gives 2,592,000,000 ms, the age past which mirrored images and miss markers are
  * deleted.
  */
 private static final long TTL = TTLBase * SZConfiguration.get(SZFace.class).get("ttl", 30);

 // Faces directory
 private static final String DirectoryName = "Faces";
 
 // URI
 private static final String BaseURI = "http://www.cs.indiana.edu/picons/db/";
 private static final String DomainDB = "domains/";
 private static final String UserDB = "users/";
 private static final String UsenixDB = "usenix/";
 private static final String Unknown = "unknown/";
 private static final String Separator = "/";
 private static final String FileName = "face.gif";
 private static final String UnknownName = "unknown";
 public static final String ContentType = "image/gif";
 private static final String DomainSeparator = ".";
 public static final String URIPrefix = "http://";
 public static final String WWWPrefix = "www.";
 
 // MacPath
 private static final String PlaceHolder = "%@";
 private static final String MacPath = "/users/com/mac/";
 /**
  * The placeholder is replaced by a user name in willConnectToURL to redirect lookups whose path
  * contains MacPath.
  */
 private static final String MacURI = "http://homepage.mac.com/" + SZFace.PlaceHolder + "/.cv/thumbs/me.thumbnail";
 
 // Cache
 private final static Map _cache = new SZCache();
 
 // Networking
 private URI _uri = null;
 /**
  * Set on the first content() call, so the disk check and any download thread happen at most once
  * per instance.
  */
 private transient boolean _didCheck = false;
 /**
  * Written by content() or the download thread under this object's lock, and read under the same
  * lock.
  */
 private transient byte[] _content = null;
 private transient String _contentType = null;
 
 /**
  * Externalizable needs this public no-argument constructor; readExternal then supplies the URI.
  */
 public SZFace() {
  super();
 }
 
 private SZFace(final URI uri) {
  this();
  this.setURI(uri);
 }
 

	/**
	 * Orders by toString(), which embeds the URI, so ordering follows the URI text; a null
	 * argument throws.
	 */
	public int compareTo(final Object object) {
  if (object != null) {
		 return this.toString().compareTo(object.toString());
  }
  else {
   throw new IllegalArgumentException("SZFace.compareTo: null object." );
  }
	}

 /**
  * The first call reads the mirrored file and sniffs its type. If the file is absent and no
  * unknown marker exists, it starts run() on a new minimum-priority thread in SZSystem's group and
  * returns null at once. Later calls just return whatever _content holds, which that thread may
  * have filled meanwhile.
  */
 public byte[] content() {
  if (!this._didCheck) {
   this._didCheck = true;
   try {
    final File file = this.file();
    if (file.exists()) {
     final InputStream istream = new BufferedInputStream(new FileInputStream(file));
     final ByteArrayOutputStream result = new ByteArrayOutputStream();
     this._contentType = this.contentType(istream);
     for (int value = -1, c = istream.read(); c != -1; c = istream.read()) {
      result.write((byte)c);
     }
     result.flush();
     synchronized(this) {
      this._content = result.toByteArray();
     }
     istream.close();
     // The bytes are already read, so this call still returns them; deleting an expired file makes
     // exists() false, so a later download can replace it.
     if (file.lastModified() < System.currentTimeMillis() - TTL) {
      file.delete();
     }
    }
    else {
     // The marker sits beside face.gif, e.g. Faces/com/example/bob/unknown, and its presence means
     // an earlier download found no image.
     final File unknownFile = new File(SZString.removeSuffix(file.getPath(), SZFace.FileName), SZFace.UnknownName);
     if (!unknownFile.exists()) {
      final String faceName = new StringBuffer(this.getClass().getName()).append(":").append(this.uri()).toString();
      final Thread thread = new Thread(SZSystem.group(), this, faceName);
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.start();
      return null;
     }
     else if (unknownFile.lastModified() < System.currentTimeMillis() - TTL) {
      unknownFile.delete();
     }
    }
   }
   catch (Exception x) {
    SZLog.debug(x);
   }
  }
  synchronized(this) {
   return this._content;
  }
 }

 public String contentType() {
  return this._contentType;
 }
 
 // Sniffs the image type from the leading magic bytes, leaving the stream position unchanged.
 private String contentType(final InputStream istream) {
  String result = null;
  if (istream != null) {
   // A new wrapper would consume bytes the caller's stream no longer sees; content() and run()
   // pass BufferedInputStreams, which support mark, so they get the same stream back.
   final InputStream stream = istream.markSupported() ? istream : new BufferedInputStream(istream);
   try {
    // mark(8) lets reset() rewind after the eight probe bytes, so the caller then reads the image
    // from its first byte.
    stream.mark(8);
    int b1 = stream.read();
    int b2 = stream.read();
    int b3 = stream.read();
    int b4 = stream.read();
    int b5 = stream.read();
    int b6 = stream.read();
    int b7 = stream.read();
    int b8 = stream.read();
    stream.reset();
    stream.mark(-1);
    // Unmatched signatures, or a stream shorter than a signature (reads give -1), leave the result
    // null, which makes exists() false.
    if (b1 == 'G' && b2 == 'I' && b3 == 'F' && b4 == '8') result = "image/gif";
    else if (b1 == 0xff && b2 == 0xd8 && b3 == 0xff) result = "image/jpeg";
    else if (b1 == '#' && b2 == 'd' && b3 == 'e' && b4 == 'f') result = "image/x-xbitmap";
    else if (b1 == 0x89 && b2 == 0x50 && b3 == 0x4e && b4 == 0x47 && b5 == 0x0d && b6 == 0x0a && b7 == 0x1a && b8 == 0x0a) result = "image/png";
   }
   catch (IOException x) {
    SZLog.debug(x);
   }
  }
  else {
   throw new IllegalArgumentException("SZFace.contentType: null input stream." );
  }
  return result;
 }
 
 /**
  * Downloads the image at uri into the mirror path for the address unless that file already
  * exists. Only responses whose content type starts with "image/" are saved, and failures are
  * logged as warnings. A null uri or address throws.
  */
 public static void createFace(final URI uri, final Address address) {
  if (uri != null) {
   if (address != null) {
    final File file = SZFace.fileForAddress(address);
    SZLog.debug(address);
    SZLog.debug(file);
    if (file != null && !file.exists()) {
     file.getParentFile().mkdirs();
     try {
      final URLConnection connection = uri.toURL().openConnection();
      final String contentType = connection.getContentType();
      if (contentType != null && contentType.toLowerCase().startsWith("image/")) {
       final InputStream istream = new BufferedInputStream(connection.getInputStream());
       final OutputStream ostream = new BufferedOutputStream(new FileOutputStream(file));
       for (int value = -1, c = istream.read(); c != -1; c = istream.read()) {
        ostream.write((byte)c);
       }
       ostream.flush();
       ostream.close();
       istream.close();
      }
     }
     catch (Exception x) {
      SZLog.warning(x);
     }
    }
   }
   else {
    throw new IllegalArgumentException("SZFace.createFace: null address. " );
   }
  }
  else {
   throw new IllegalArgumentException("SZFace.createFace: null uri. " );
  }
 }

 public static File directory() {
  return new File(SZSystem.systemDirectory(), SZFace.DirectoryName);
 }
 
 /**
  * Equality and hashCode use only the URI, matching the cache key.
  */
 public boolean equals(final Object object) {
  boolean result = false;
  if (this == object) {
   result = true;
  }
  else if (object instanceof SZFace) {
   result = this.uri().equals(((SZFace)object).uri());
  }
  return result;
 }
 
 public boolean exists() {
  // content() comes first because it may start the download; the type and the on-disk file must
  // also be present, so a face whose expired file was just deleted reports false.
  return this.content() != null && this.contentType() != null && this.file().exists();
 }
 
 static SZFace face(final SZAddress address) {
  if (address != null) {
   final SZDomain domain = address.domain();
   if (address.isValid() && domain != null) {
    final StringBuffer buffer = new StringBuffer();
    final String path = SZFace.pathForDomain(domain);
    String answer = null;
    buffer.append(SZFace.BaseURI);
    buffer.append(SZFace.UserDB);
    buffer.append(path);
    buffer.append(address.localAddress().toLowerCase());
    buffer.append(SZFace.Separator);
    buffer.append(SZFace.FileName);
    answer = buffer.toString();
    SZFace face = SZFace.face(answer);
    if (face == null) {
     face = SZFace.face(SZString.replaceStringWithString(buffer.toString(), SZFace.UserDB, SZFace.UsenixDB));
    }
    if (face != null) {
     return face;
    }
   }
  }
  else {
   throw new IllegalArgumentException("SZFace.face: null address. " );
  }
  return null;
 }

 /**
  * Tries the full reversed domain path, then drops the most specific label while more than two
  * remain: mail.cs.example.edu tries edu/example/cs/mail, then edu/example/cs, then edu/example,
  * each followed by unknown/face.gif. A two-label domain gets only the first try.
  */
 static SZFace face(final SZDomain domain) {
  if (domain != null) {
   final StringBuffer buffer = new StringBuffer();
   final String path = SZFace.pathForDomain(domain);
   String answer = null;
   buffer.append(SZFace.BaseURI);
   buffer.append(SZFace.DomainDB);
   buffer.append(path);
   buffer.append(SZFace.Unknown);
   buffer.append(SZFace.FileName);
   answer = buffer.toString();
   SZFace result = SZFace.face(answer);
   if (result == null) {
    final List components = SZString.componentsSeparatedByString(domain.name().toLowerCase(), SZFace.DomainSeparator);
    Collections.reverse(components);
    for (; components.size() > 2; ) {
     components.remove(components.size() - 1);
     final String part = SZString.componentsJoinedByString(components, SZFace.Separator);
     buffer.setLength(0);
     buffer.append(SZFace.BaseURI);
     buffer.append(SZFace.DomainDB);
     buffer.append(part);
     buffer.append(SZFace.Separator);
     buffer.append(SZFace.Unknown);
     buffer.append(SZFace.FileName);
     result = SZFace.face(buffer.toString());
     if (result != null) {
      break;
     }
    }
   }
   return result;
  }
  else {
   throw new IllegalArgumentException("SZFace.face: null domain. " );
  }
 }

 /**
  * Returns the face of the first address in list order that has one; a name without addresses
  * yields null.
  */
 static SZFace face(final SZName name) {
  if (name != null) {
   final List addresses = (List)name.addresses();
   if (addresses != null && addresses.size() > 0) {
    for (Iterator iter = addresses.iterator(); iter.hasNext(); ) {
     final SZFace face = SZFace.face((SZAddress)iter.next());
     if (face != null) return face;
    }
   }
  }
  else {
   throw new IllegalArgumentException("SZFace.face: null name. " );
  }
  return null;
 }

 /**
  * Sorts the list returned by domains() in place, then returns the first domain face in that
  * sorted order.
  */
 static SZFace face(final SZOrganization organization) {
  if (organization != null) {
   final List domains = (List)organization.domains();
   if (domains != null) {
    Collections.sort(domains);
    for (Iterator iter = domains.iterator(); iter.hasNext(); ) {
     final SZFace face = SZFace.face((SZDomain)iter.next());
     if (face != null) return face;
    }
   }
  }
  else {
   throw new IllegalArgumentException("SZFace.face: null organization. " );
  }
  return null;
 }

 /**
  * Looks up domains/<lowercased code>/unknown/face.gif; a TLD without a code returns null.
  */
 static SZFace face(final SZTLD tld) {
  if (tld != null) {
   final String code = tld.code();
   if (code != null) {
    final StringBuffer buffer = new StringBuffer();
    buffer.append(SZFace.BaseURI);
    buffer.append(SZFace.DomainDB);
    buffer.append(code.toLowerCase());
    buffer.append(SZFace.Separator);
    buffer.append(SZFace.Unknown);
    buffer.append(SZFace.FileName);
    return SZFace.face(buffer.toString());
   }
  }
  else {
   throw new IllegalArgumentException("SZFace.face: null tld. " );
  }
  return null;
 }

 /**
  * Every lookup ends here. exists() triggers content(), so the first lookup for a path usually
  * returns null while the background download runs. A later lookup can then return the cached
  * instance. An unparsable path is logged and gives null.
  */
 private static SZFace face(final String path) {
  if (path != null) {
   SZFace answer = (SZFace)SZFace._cache.get(path);
   if (answer == null) {
    URI uri = null;
    try {
     uri = new URI(path);
     answer = new SZFace(uri);
     SZFace._cache.put(path, answer);
     SZLog.debug(uri);
    }
    catch (Exception x) {
     SZLog.debug(x);
    }
   }
   if (answer != null && !answer.exists()) {
    answer = null;
   }
   return answer;
  }
  else {
   throw new IllegalArgumentException("SZFace.face: null path. " );
  }
 }
 
 /**
  * Drops every "unknown/", converts separators, then keeps what follows the last domains/, users/
  * or usenix/ segment, checked in that order: .../users/com/example/bob/face.gif maps to
  * Faces/com/example/bob/face.gif. Returns null if the result would leave the Faces directory.
  */
 private File file() {
  String path = SZString.replaceStringWithString(SZString.replaceStringWithString(this.uri().getPath(), SZFace.Unknown, ""), SZFace.Separator, File.separator);
  int index = -1;
  int offset = SZFace.DomainDB.length();
  if ((index = path.lastIndexOf(SZFace.DomainDB)) < 0) {
   index = path.lastIndexOf(SZFace.UserDB);
   offset = SZFace.UserDB.length();
  }
  if (index < 0) {
   index = path.lastIndexOf(SZFace.UsenixDB);
   offset = SZFace.UsenixDB.length();
  }
  if (index >= 0) {
   path = path.substring(index + offset, path.length());
  }
  final File file = new File(SZFace.directory(), path);
  return SZFace.isInDirectory(file) ? file : null;
 }

 private static boolean isInDirectory(final File file) {
  // normalize collapses ".." segments before the comparison, so a path is judged by where it
  // really points.
  return file.toPath().normalize().startsWith(SZFace.directory().toPath().normalize());
 }
 
 private static File fileForAddress(final Address address) {
  if (address != null) {
   final String addr = ((address instanceof InternetAddress) ? ((InternetAddress)address).getAddress() : address.toString()).toLowerCase();
   int index = addr.lastIndexOf('@');
   if (index > 0) {
    final StringBuffer buffer = new StringBuffer();
    final List components = SZString.componentsSeparatedByString(addr.substring(index + 1), ".");
    if (components != null) {
     for (int i = components.size(); i-- > 0;) {
      final Object domain = components.get(i);
      buffer.append(domain);
      buffer.append("/");
     }
    }
    buffer.append(addr.substring(0, index));
    final File file = new File(SZFace.directory(), new StringBuffer(buffer.toString()).append(File.separator).append("face.gif").toString());
    // a local part with "../" must not lead out of the faces directory
    return SZFace.isInDirectory(file) ? file : null;
   }
  }
  else {
   throw new IllegalArgumentException("SZFace.fileForAddress: null address. " );
  }
  return null;
 }
 
 public int hashCode() {
  return this.uri().hashCode();
 }
 
 public URI href() {
  String path = SZString.removeSuffix(SZString.replaceStringWithString(this.file().getPath(), File.separator, SZFace.Separator), SZFace.Separator + SZFace.FileName);
  final String anchor = SZFace.Separator + SZFace.DirectoryName + SZFace.Separator;
  final int offset = anchor.length();
  final int index = path.lastIndexOf(anchor);
  if (index > 0) {
   path = path.substring(index + offset, path.length());
   final List components = SZString.componentsSeparatedByString(path, SZFace.Separator);
   if (components.size() > 1) {
    Collections.reverse(components);
    String domain = SZString.componentsJoinedByString(components, SZFace.DomainSeparator);
    if (!domain.startsWith(SZFace.WWWPrefix)) {
     domain = new StringBuffer(SZFace.WWWPrefix).append(domain).toString();
    }
    try {
     return new URI(new StringBuffer(SZFace.URIPrefix).append(domain).toString());
    }
    catch (Exception x) {
     SZLog.debug(x);
    }
   }
  }
  return null;
 }

 public String path() {
  return SZString.removePrefix(this.file().toString(), SZFace.directory().toString());
 }

 /**
  * Reverses the labels and lowercases them, e.g. Mail.Example.com gives "com/example/mail/" with a
  * trailing separator; a null name returns null.
  */
 private static String pathForDomain(final SZDomain domain) {
  if (domain != null) {
   final StringBuffer result = new StringBuffer();
   final String name = domain.name();
   if (name != null) {
    final List components = SZString.componentsSeparatedByString(name, SZFace.DomainSeparator);
    if (components != null) {
     for (int i = components.size(); i-- > 0;) {
      final Object domainName = components.get(i);
      result.append(domainName);
      result.append(SZFace.Separator);
     }
     return result.toString().toLowerCase();
    }
   }
  }
  else {
   throw new IllegalArgumentException("SZFace.pathForDomain: null domain. " );
  }
  return null;
 }

 /**
  * Only the URI is serialized; content, type and the check flag start fresh, so a deserialized
  * face reads its file again on its first content() call.
  */
 public void readExternal(final ObjectInput input) throws IOException, ClassNotFoundException {
  this.setURI((URI)input.readObject());
 }
 
 /**
  * Runs on the thread from content(). It re-checks the file and marker, fetches through
  * willConnectToURL, and on HTTP 200 with an image type saves the body to the mirror file and to
  * _content.
  */
 public void run() {
  File file = this.file();
  if (!file.exists()) {
   final File unknownFile = new File(SZString.removeSuffix(file.getPath(), SZFace.FileName), SZFace.UnknownName);
   if (!unknownFile.exists()) {
    try {
     final HttpURLConnection connection = (HttpURLConnection)this.willConnectToURL(this.uri().toURL()).openConnection();
     final String contentType = connection.getContentType();
     final InputStream istream;
     final OutputStream ostream;
     if (connection.getResponseCode() == HttpURLConnection.HTTP_OK && contentType != null && contentType.startsWith("image/")) {
      SZLog.info(new StringBuffer("Creating ").append(file).toString());
      file.getParentFile().mkdirs();
      final int length = connection.getContentLength();
      istream = new BufferedInputStream(connection.getInputStream());
      ostream = new BufferedOutputStream(new FileOutputStream(file));
      // With a known Content-Length, the loop fills exactly that many bytes, stopping early at end
      // of stream; with -1 the array is empty, the loop is skipped and readAllBytes takes the
      // whole body.
      byte[] buffer = new byte[Math.max(length, 0)];
      // Sniffing before the read loop works because contentType rewinds the stream to its start.
      this._contentType = this.contentType(istream);
      int count = 0;
      while (count < buffer.length) {
       final int read = istream.read(buffer, count, buffer.length - count);
       if (read < 0) break;
       count += read;
      }
      if (length < 0) {
       // no content length: read to the end
       buffer = istream.readAllBytes();
      }
      // Assigning under the lock pairs with the synchronized read in content().
      synchronized(this) {
       this._content = buffer;
       ostream.write(this._content);
      }
      ostream.flush();
      ostream.close();
      istream.close();
     }
     else {
      // Remember the miss so the lookup is not retried until the marker expires.
      unknownFile.mkdirs();
     }
     connection.disconnect();
    }
    catch (Exception x) {
     SZLog.debug(x);
    }
   }
  }
 }
 
 /**
  * Rejects null, so instances built through the private constructor or readExternal always have a
  * URI.
  */
 private void setURI(final URI uri) {
  if (uri != null) {
   this._uri = uri;
  }
  else {
   throw new IllegalArgumentException("SZFace.setURI: null value." );
  }
 }

 public String toString() {
  return new StringBuffer("<").append(this.getClass().getName()).append(": ").append(this.uri()).append(">").toString();
 }
 
 public URI uri() {
  return this._uri;
 }

 /**
  * Applied to every download URL, and subclasses may override it. A URL without "unknown/" whose
  * MacPath occurs after position 0 is rewritten: .../users/com/mac/someuser/face.gif fills the
  * template with "someuser". Otherwise, or if the rewritten URL is malformed, it returns the
  * input.
  */
 protected URL willConnectToURL(final URL result) {
  if (result != null) {
   final String path = result.toString();
   if (path != null && path.indexOf(SZFace.Unknown) < 0) {
    final int index = path.indexOf(SZFace.MacPath);
    if (index > 0) {
     final StringBuffer buffer = new StringBuffer();
     final String userName = path.substring(index + SZFace.MacPath.length());
     final String value = SZFace.MacURI;
     buffer.append(SZString.removeSuffix(SZString.removeSuffix(userName, SZFace.FileName), SZFace.Separator));
     String address = SZString.replaceStringWithString(value, SZFace.PlaceHolder, buffer.toString());
     try {
      final URL url = new URL(address);
      SZLog.debug(url);
      return url;
     }
     catch (Exception x) {
      SZLog.debug(x);
     }
    }
   }
  }
  return result;
 }

 /**
  * Writes only the URI, the single value readExternal reads back.
  */
 public void writeExternal(final ObjectOutput output) throws IOException {
  output.writeObject(this.uri());
 }
}
