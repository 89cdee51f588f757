/*
 * Acts as a client-side stub that turns calls on a Java interface into requests posted to a URL
 * and returns the decoded replies. proxy() keeps one instance per URI in a shared cache.
 * protocol() lazily builds a dynamic proxy whose method calls reach invoke(Object, Method,
 * Object[]), which wraps the method name and arguments in an SZInvocation. invoke(SZInvocation)
 * encodes that invocation using the serialization named by the URI fragment, posts it, then
 * decodes and unwraps the reply. Externalization writes only the URI and protocol, and readResolve
 * swaps a read copy for the cached instance.
 */
package alt.dev.szrpc;

import alt.dev.szfoundation.SZCache;
import alt.dev.szfoundation.SZConnection;
import alt.dev.szfoundation.SZInvocation;
import alt.dev.szfoundation.SZLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 *  Internal RPC protocol proxy.
 */

public final class SZRPCProxy implements SZConnection.Proxy, InvocationHandler, Comparable, java.io.Externalizable
{

private static final String ProtocolSeparator = "://";
private static final String PortSeparator = ":";
private static final String QuerySeparator = "?";
private static final String ContentTypeKey = "Content-Type";
private static final String ContentType = "text/xml";
private static final String ContentLengthKey = "Content-Length";
private static final String AuthorizationKey = "Authorization";
private static final String AuthorizationType = "Basic ";
/**
 * Shared across all instances and keyed by URI; proxy() synchronizes on it for each lookup and
 * insert.
 */
private static final Map _proxies = new SZCache(1);

private URI _url = null;
private Class _protocol = null;
/**
 * Transient, so after deserialization the dynamic proxy and URL are rebuilt lazily on first use.
 */
private transient Object _proxy = null;
private transient URL _connectionURL = null;

/**
 *  Public constructor for externalization purposes only!
 *  Use SZRPCProxy.proxy(uri, protocol) instead.
 */

public SZRPCProxy()
{
}

private SZRPCProxy(URI url, Class protocol)
{
this();
setURI(url);
setProtocol(protocol);
}

/**
 * Orders by toString(), which embeds the class name and the ASCII URI, so in practice proxies sort
 * by URI text.
 */
public int compareTo(Object object)
{
if (object != null)
  {
  if (object instanceof SZRPCProxy)
    return(toString().compareTo(object.toString()));
  throw (new IllegalArgumentException("SZRPCProxy.compareTo: '" + object.getClass().getName() + "' not instance of '" + getClass().getName() + "'."));
  }
throw (new IllegalArgumentException("SZRPCProxy.compareTo: null object."));
}

/**
 * Opens a new connection on every call. User info such as "u:p" from the URI is Base64-encoded
 * into an "Authorization: Basic ..." header.
 */
private java.net.URLConnection connection() throws java.net.MalformedURLException, java.io.IOException
{
URL url = connectionURL();
java.net.URLConnection connection;
String info;
String encoding;

if (url != null)
  {
  connection = url.openConnection();
  info = uri().getUserInfo();
  connection.setDoInput(true);
  connection.setDoOutput(true);
  connection.setUseCaches(false);
  connection.setAllowUserInteraction(false);
  connection.setRequestProperty(ContentTypeKey, ContentType);
  if (info != null)
    {
    encoding = new String(Base64.encode(info.getBytes())).trim();
    connection.setRequestProperty(AuthorizationKey, AuthorizationType + encoding);
    }
  return(connection);
  }
throw (new IllegalStateException("SZRPCProxy.connection: null connection url."));
}

private URL connectionURL() throws java.net.MalformedURLException
{
StringBuffer buffer;
URI uri;

if (_connectionURL == null)
  {
  uri = uri();
  buffer = new StringBuffer();
  buffer.append(uri.getScheme());
  buffer.append(ProtocolSeparator);
  buffer.append(uri.getHost());
  if (uri.getPort() != -1)
    {
    buffer.append(PortSeparator);
    buffer.append(uri.getPort());
    }
  if (uri.getPath() != null)
    buffer.append(uri.getPath());
  if (uri.getQuery() != null)
    {
    buffer.append(QuerySeparator);
    buffer.append(uri.getQuery());
    }
  _connectionURL = new URL(buffer.toString());
  }
return(_connectionURL);
}

/**
 * Equality and hashCode use the URI alone, matching the cache key used in proxy().
 */
public boolean equals(Object object)
{
if (this == object)
  return(true);
if ((object instanceof SZRPCProxy) && uri().equals(((SZRPCProxy)object).uri()))
  return(true);
return(false);
}

public int hashCode()
{
return(uri().hashCode());
}

public Object invoke(SZInvocation invocation) throws SZConnection.InvocationException
{
if (invocation != null)
  {
  // Lets only one request run per proxy at a time.
  synchronized (this)
    {
    // TBD: Inspect HTTP response header for content type and length!
    try
      {
      java.net.URLConnection connection = connection();
      // The fragment names the encoding, so "#XML" becomes "xml" and is passed to the encoder.
      String serialization = uri().getFragment().toLowerCase();
      Collection collection;
      // The body is encoded into memory first so its byte count is known before anything is sent.
      ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
      PrintWriter printWriter = new PrintWriter(byteArrayOut);
      Object object = null, value = null;
      OutputStream bufferedOut;
      BufferedInputStream bufferedIn;

      SZRPCEncoder.encode(invocation, printWriter, serialization);
      printWriter.flush();
      // Request properties must be set before getOutputStream() connects, so Content-Length is
      // added here.
      connection.setRequestProperty(ContentLengthKey, Integer.toString(byteArrayOut.size()));
      bufferedOut = new java.io.BufferedOutputStream(connection.getOutputStream());
      bufferedOut.write(byteArrayOut.toByteArray());
      // Closing the output finishes the request body before the response is read.
      bufferedOut.close();
      bufferedIn = new BufferedInputStream(connection.getInputStream());
      try
        {
        object = SZRPCDecoder.decode(new java.io.InputStreamReader(bufferedIn));
        }
      finally
        {
        bufferedIn.close();
        }
      if (object != null)
        {
        // A server fault decoded from the reply is thrown here and then wrapped by the catch
        // below.
        if (object instanceof SZRPC.InvocationException)
          throw ((SZRPC.InvocationException)object);
        // Collection replies are unwrapped: an empty one gives null, a single element is returned
        // by itself, and larger ones are returned whole.
        if (object instanceof Collection)
          {
          collection = (Collection)object;
          if (collection.isEmpty())
            value = null;
          else if (collection.size() == 1)
            value = collection.iterator().next();
          else
            value = object;
          }
        else
          value = object;
        }
      return(value);
      }
    catch (Exception exception)
      {
      throw (new SZConnection.InvocationException("SZRPCProxy.invoke: " + exception.toString()));
      }
    }
  }
throw (new IllegalArgumentException("SZRPCProxy.invoke: null invocation."));
}

/**
 * InvocationHandler entry point for the dynamic proxy. Only the method name and arguments are
 * sent, not the parameter types.
 */
public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] arguments) throws Throwable
{
if (method != null)
  return(invoke(new SZInvocation(method.getName(), arguments)));
throw (new IllegalArgumentException("SZRPCProxy.invoke: null method."));
}

/**
 * Returns null while no protocol interface is set. If creation fails, the failure is logged, null
 * is returned, and the next call tries again.
 */
public Object protocol()
{
try
  {
  if ((_proxy == null) && (_protocol != null))
    _proxy = Proxy.newProxyInstance(_protocol.getClassLoader(), new Class[]{_protocol}, this);
  }
catch (Exception exception)
  {
  SZLog.warning(exception);
  }
return(_proxy);
}

/**
 * When a URI is already cached, the existing proxy is returned and the protocol passed here is
 * ignored.
 */
public static SZConnection.Proxy proxy(URI url, Class protocol)
{
SZConnection.Proxy proxy;

if (url != null)
  {
  synchronized (_proxies)
    {
    proxy = (SZConnection.Proxy)_proxies.get(url);
    if (proxy == null)
      {
      proxy = new SZRPCProxy(url, protocol);
      _proxies.put(url, proxy);
      }
    return(proxy);
    }
  }
throw (new IllegalArgumentException("SZRPCProxy.proxy: null url."));
}

public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException
{
setURI((URI)input.readObject());
setProtocol((Class)input.readObject());
}

/**
 * Deserialized copies resolve to the cached instance for their URI, keeping one proxy per URI.
 */
private Object readResolve() throws java.io.ObjectStreamException
{
return(proxy(uri(), _protocol));
}

/**
 * A null class leaves the protocol unchanged. Non-interfaces are rejected because
 * Proxy.newProxyInstance only accepts interfaces.
 */
private void setProtocol(Class theClass)
{
if (theClass != null)
  {
  if (theClass.isInterface())
    _protocol = theClass;
  else
    throw (new IllegalArgumentException("SZRPCProxy.setProtocol: '" + theClass.getName() + "' is not an interface."));
  }
}

private void setURI(URI url)
{
if (url != null)
  _url = url;
else
  throw (new IllegalArgumentException("SZRPCProxy.setURI: null url."));
}

public String toString()
{
return("<" + getClass().getName() + ": " + uri().toASCIIString() + ">");
}

public URI uri()
{
return(_url);
}

/**
 * The URI is written first and then the protocol, the same order readExternal reads them.
 */
public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException
{
output.writeObject(uri());
output.writeObject(_protocol);
}

}
