/*
 * Lets objects in one process be called from another over TCP sockets by exchanging serialized
 * requests and replies. The server side listens on a port in a daemon thread and gives each
 * accepted client its own Handler thread. Each Handler matches incoming requests to objects
 * registered under a key derived from their class name. The client side gets one cached
 * ConcreteProxy per URL from proxy(); the proxy connects lazily to the URL's host and port, writes
 * a URIInvocation and blocks for one reply. That reply is a result, the SZNull marker or an
 * InvocationException. Delegates can refuse a client once per connection and again per call, and
 * objects must be registered before callers use their urlForObject URIs, because the target is
 * looked up when each call arrives.
 */
package alt.dev.szfoundation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Equality, hashing and ordering depend only on the port, so two instances on the same port count
 * as equal.
 */
public final class SZConnection implements Runnable, Comparable
{
    /**
     * Keys of the small per-object map that register builds and Handler.run reads.
     */
    private static final String     ObjectKey            = "object";
    private static final String     DelegateKey          = "delegate";
    /**
     * Class names are cut after the last occurrence of this separator, so only the innermost
     * nested name forms the key.
     */
    private static final String     InnerClassSeparator  = "$";
    /**
     * Shared by every connection in the process and keyed by URI, so proxy() hands out one
     * ConcreteProxy per URL.
     */
    private static final Map        _proxies             = Collections.synchronizedMap(new SZCache(1));
    /**
     * Stays -1 until the constructor sets it; it is used both to bind the server socket and to
     * build URLs.
     */
    private int                     _port                = -1;
    private Delegate                _delegate            = null;
    /**
     * Null after close(); closing it from another thread makes the pending accept in run() throw,
     * which ends the server loop.
     */
    private transient ServerSocket  _socket              = null;
    /**
     * Maps keyForObject keys to maps holding the registered object and its delegate. It is wrapped
     * as synchronized because Handler threads read it while register and unregister may change it.
     */
    private final transient Map     _objects             = Collections.synchronizedMap(new HashMap());

    /**
     * Binds the port and starts the accept thread before returning; an IOException such as a port
     * already in use reaches the caller, and no thread is started.
     */
    public SZConnection(int port, Delegate delegate)
        throws IOException
    {
        super();
        setPort(port);
        setDelegate(delegate);
        start();
    }

    /**
     * Later calls do nothing because the field is cleared; an error while closing is only logged.
     */
    public void close()
    {
        if (_socket != null)
        {
            try
            {
                _socket.close();
            }
            catch (Exception e)
            {
                SZLog.warning(e);
            }
            _socket = null;
        }
    }

    /**
     * Orders by the text of toString(), so ports compare as strings: port 10 sorts before port 9
     * because '1' precedes '9'.
     */
    public int compareTo(Object object)
    {
        if (object == null)
        {
            throw new IllegalArgumentException("SZConnection.compareTo: null object.");
        }
        if (! (object instanceof SZConnection))
        {
            throw new IllegalArgumentException(new StringBuffer("SZConnection.compareTo: '")
                                               .append(object.getClass().getName())
                                               .append("' not instance of '")
                                               .append(getClass().getName())
                                               .append("'.")
                                               .toString());
        }
        return toString().compareTo(object.toString());
    }

    public Delegate delegate()
    {
        return _delegate;
    }

    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (! (object instanceof SZConnection))
        {
            return false;
        }
        SZConnection connection = (SZConnection)object;
        return (port() == connection.port());
    }

    /**
     * Releases the listening socket if the instance is collected without close() having been
     * called.
     */
    protected void finalize()
        throws Throwable
    {
        close();
        super.finalize();
    }

    /**
     * Consistent with equals, because toString() holds only the fixed class name and the port.
     */
    public int hashCode()
    {
        return toString().hashCode();
    }

    /**
     * Every instance of the same class yields the same key, so a connection exposes only one
     * object per class name. Example: if SZRuntime.unqualifiedClassNameForObject returns
     * 'Outer$Inner', the '$' at index 5 gives the key 'Inner'; a name with no '$' is returned
     * unchanged.
     */
    public static String keyForObject(Object object)
    {
        if (object == null)
        {
            throw new IllegalArgumentException("SZConnection.keyForObject: null object.");
        }
        String className = SZRuntime.unqualifiedClassNameForObject(object);
        int separator = className.lastIndexOf(InnerClassSeparator);
        if (separator >= 0)
        {
            className = className.substring(separator + 1, className.length());
        }
        return className;
    }

    private Map objects()
    {
        return _objects;
    }

    public int port()
    {
        return _port;
    }

    /**
     * Returns the cached proxy for an equal URI when one exists, so the protocol argument only
     * matters on the first call for that URI. A null protocol is allowed and makes protocol()
     * return null.
     */
    public static Proxy proxy(URI url, Class protocol)
    {
        if (url == null)
        {
            throw new IllegalArgumentException("SZConnection.proxy: null url.");
        }
        Proxy proxy = (Proxy)_proxies.get(url);
        if (proxy == null)
        {
            proxy = new ConcreteProxy(url, protocol);
            _proxies.put(url, proxy);
        }
        return proxy;
    }

    /**
     * A null delegate lets every caller invoke the object. A second object with the same key
     * replaces the first.
     */
    public void register(Object object, Delegate delegate)
    {
        if (object == null)
        {
            throw new IllegalArgumentException("SZConnection.register: null object.");
        }
        String key = keyForObject(object);
        Map target = new HashMap();
        target.put(ObjectKey, object);
        target.put(DelegateKey, delegate);
        objects().put(key, target);
        SZLog.info(new StringBuffer("Did register '")
                   .append(key)
                   .append("' on port ")
                   .append(port())
                   .append(".")
                   .toString());
    }

    /**
     * Runs on the thread made in start() until SZSystem.shouldExit() returns true between accepts,
     * or until accept fails. Any failure closes the server socket, is logged and is rethrown as a
     * RuntimeException, which ends the thread.
     */
    public void run()
    {
        try
        {
            final Delegate  delegate            = delegate();
            ServerSocket    socket              = socket();
            int             i                   = 0;
            while (! SZSystem.shouldExit())
            {
                Socket          clientSocket    = socket.accept();
                InetAddress     address         = clientSocket.getInetAddress();
                // Connection-level check: the delegate sees only the client address, with a null
                // object and invocation, and a refusal closes the socket without a reply.
                if ((delegate != null) && (! delegate.accept(address, null, null)))
                {
                    try
                    {
                        clientSocket.close();
                    }
                    catch (Exception e)
                    {
                        SZLog.debug(e);
                    }
                    continue;
                }
                // Each accepted client gets its own Handler thread, named class:port:counter. The
                // counter rises only for accepted clients, so the first is ':0' and refused
                // clients leave no gap.
                final Handler   handler     = new Handler(this, clientSocket);
                Runnable        runnable    = handler;
                Thread          thread      = new Thread(SZSystem.group(), runnable, new StringBuffer(runnable.getClass().getName())
                                                                                     .append(":")
                                                                                     .append(port())
                                                                                     .append(":")
                                                                                     .append(i)
                                                                                     .toString());
                thread.start();
                ++i;
            }
        }
        catch (Throwable e)
        {
            close();
            SZLog.warning(e);
            throw new RuntimeException(new StringBuffer("SZConnection.run: ").append(e).toString());
        }
        close();
    }

    private void setDelegate(Delegate delegate)
    {
        _delegate = delegate;
    }

    private void setPort(int port)
    {
        _port = port;
    }

    private void setSocket(ServerSocket socket)
    {
        if (socket == null)
        {
            throw new IllegalArgumentException("SZConnection.setSocket: null value.");
        }
        _socket = socket;
    }

    private ServerSocket socket()
    {
        return _socket;
    }

    private void start()
        throws IOException
    {
        int             port    = port();
        ServerSocket    socket  = new ServerSocket(port);
        Thread          thread  = new Thread(SZSystem.group(), this, new StringBuffer(getClass().getName())
                                                                     .append(":")
                                                                     .append(port)
                                                                     .toString());
        // The socket is stored before the thread starts, so run() never reads a null socket.
        setSocket(socket);
        // As a daemon, the listening thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        SZLog.info(new StringBuffer("Starting on port ").append(port).append(".").toString());
    }

    public String toString()
    {
        return new StringBuffer("<").append(getClass().getName()).append(": ").append(port()).append(">").toString();
    }

    /**
     * Removes by class key, so passing any instance of the same class removes the registered
     * object; an unknown key is ignored.
     */
    public void unregister(Object object)
    {
        if (object == null)
        {
            throw new IllegalArgumentException("SZConnection.unregister: null object.");
        }
        String key = keyForObject(object);
        objects().remove(key);
    }

    public URI urlForObject(Object object)
    {
        if (object == null)
        {
            throw new IllegalArgumentException("SZConnection.urlForObject: null object.");
        }
        URI url = null;
        try
        {
            StringBuffer buffer = new StringBuffer("connection://");
            buffer.append(InetAddress.getLocalHost().getHostAddress());
            buffer.append(":");
            buffer.append(port());
            buffer.append("/#");
            buffer.append(keyForObject(object));
            url = new URI(buffer.toString());
        }
        catch (Exception e)
        {
            throw new RuntimeException(new StringBuffer("SZConnection.urlForObject: ").append(e).toString());
        }
        return url;
    }

    /**
     * Client end for one URL. It holds one lazily opened socket shared by all calls and, when
     * given a protocol interface, a dynamic proxy that forwards method calls to that URL.
     */
    private static final class ConcreteProxy implements Proxy, InvocationHandler, Comparable, Externalizable
    {
        private static final long   serialVersionUID    = -4551699418723428469L;
        private URI                 _uri                = null;
        private Class               _protocol           = null;
        /**
         * Not written by writeExternal, and rebuilt lazily after deserialization.
         */
        private transient Object    _proxy              = null;
        private transient Socket    _socket             = null;

        /**
         * Public no-argument constructor needed for Externalizable deserialization; readExternal
         * then fills the fields.
         */
        public ConcreteProxy()
        {
            super();
        }

        private ConcreteProxy(URI url, Class protocol)
        {
            this();
            setURI(url);
            setProtocol(protocol);
        }

        /**
         * Drops the socket so that the next socket() call opens a fresh connection.
         */
        private void close()
        {
            if (_socket != null)
            {
                try
                {
                    _socket.close();
                }
                catch (Exception e)
                {
                    SZLog.warning(e);
                }
                _socket = null;
            }
        }

        public int compareTo(Object object)
        {
            if (object == null)
            {
                throw new IllegalArgumentException("SZConnection.ConcreteProxy.compareTo: null object.");
            }
            if (! (object instanceof ConcreteProxy))
            {
                throw new IllegalArgumentException(new StringBuffer("SZConnection.ConcreteProxy.compareTo: '")
                                                   .append(object.getClass().getName())
                                                   .append("' not instance of '")
                                                   .append(getClass().getName())
                                                   .append("'.")
                                                   .toString());
            }
            return toString().compareTo(object.toString());
        }

        /**
         * Equal when the URLs are equal; hashCode and compareTo go through toString(), which holds
         * only the URL.
         */
        public boolean equals(Object object)
        {
            if (this == object)
            {
                return true;
            }
            if (! (object instanceof ConcreteProxy))
            {
                return false;
            }
            ConcreteProxy proxy = (ConcreteProxy)object;
            return url().equals(proxy.url());
        }

        protected void finalize()
            throws Throwable
        {
            close();
            super.finalize();
        }

        public int hashCode()
        {
            return toString().hashCode();
        }

        /**
         * Sends one request and blocks for one reply. The lock on this stops concurrent callers
         * from interleaving their writes and reads on the shared socket streams.
         */
        public Object invoke(SZInvocation invocation)
            throws InvocationException
        {
            if (invocation == null)
            {
                throw new IllegalArgumentException("SZConnection.ConcreteProxy.invoke: null invocation.");
            }
            try
            {
                Object result = null;
                synchronized (this)
                {
                    Socket socket = socket();
                    SZSerialization.writeObject(new URIInvocation(url(), invocation), socket.getOutputStream());
                    result = SZSerialization.readObject(socket.getInputStream());
                    // The exception thrown here is caught by the catch below. A remote failure
                    // therefore also closes the socket and reaches the caller rewrapped, with its
                    // message prefixed by 'SZConnection.ConcreteProxy.invoke: '.
                    if (result instanceof InvocationException)
                    {
                        throw (InvocationException)result;
                    }
                    // Turns the marker the handler sends for a null return back into null.
                    if (result == SZNull.nullValue())
                    {
                        result = null;
                    }
                }
                return result;
            }
            catch (Exception e)
            {
                close();
                throw new InvocationException(new StringBuffer("SZConnection.ConcreteProxy.invoke: ")
                                              .append(e.getMessage())
                                              .toString());
            }
        }

        /**
         * InvocationHandler entry for the dynamic proxy from protocol(); only the method name and
         * arguments are sent, and the proxy object itself is ignored. Calls to equals, hashCode
         * and toString on that dynamic proxy also come here, so they go to the remote side.
         */
        public Object invoke(Object object, Method method, Object[] arguments)
            throws Throwable
        {
            if (method == null)
            {
                throw new IllegalArgumentException("SZConnection.ConcreteProxy.invoke: null method.");
            }
            return invoke(new SZInvocation(method.getName(), arguments));
        }

        /**
         * Creates the dynamic proxy once and reuses it. It returns null when there is no protocol
         * or creation failed, and a failed creation is tried again on the next call.
         */
        public Object protocol()
        {
            if ((_proxy == null) && (_protocol != null))
            {
                try
                {
                    _proxy = java.lang.reflect.Proxy.newProxyInstance(_protocol.getClassLoader(), new Class[] {_protocol}, this);
                }
                catch (Exception e)
                {
                    SZLog.warning(e);
                }
            }
            return _proxy;
        }

        public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException
        {
            setURI((URI)input.readObject());
            setProtocol((Class)input.readObject());
        }

        /**
         * Replaces each deserialized copy with the process-wide proxy for its URL from proxy(), so
         * all copies of one URL share one socket and one lock.
         */
        private Object readResolve()
            throws ObjectStreamException
        {
            return SZConnection.proxy(url(), _protocol);
        }

        /**
         * A null protocol is ignored and keeps the current value; a class is refused because
         * java.lang.reflect.Proxy can only implement interfaces.
         */
        private void setProtocol(Class protocol)
        {
            if (protocol != null)
            {
                if (! protocol.isInterface())
                {
                    throw new IllegalArgumentException(new StringBuffer("SZConnection.ConcreteProxy.setProtocol: '")
                                                       .append(protocol.getName())
                                                       .append("' is not an interface.")
                                                       .toString());
                }
                _protocol = protocol;
            }
        }

        private void setURI(URI url)
        {
            if (url == null)
            {
                throw new IllegalArgumentException("SZConnection.ConcreteProxy.setURI: null value.");
            }
            _uri = url;
        }

        /**
         * Connects on first use to the URL's host and port. A URL without a port gives -1, which
         * Socket rejects with an exception that invoke() turns into an InvocationException.
         */
        private Socket socket()
            throws IOException
        {
            if (_socket == null)
            {
                InetAddress address = InetAddress.getByName(url().getHost());
                int         port    = url().getPort();
                _socket = new Socket(address, port);
            }
            return _socket;
        }

        public String toString()
        {
            return new StringBuffer("<").append(getClass().getName()).append(": ").append(url()).append(">").toString();
        }

        private URI url()
        {
            return _uri;
        }

        /**
         * Writes the URL, then the protocol class; readExternal reads them in the same order.
         */
        public void writeExternal(ObjectOutput output)
            throws IOException
        {
            output.writeObject(url());
            output.writeObject(_protocol);
        }
    }

    /**
     * Called with a null object and invocation when a client connects, and with the target and
     * invocation before each call on an object registered with this delegate; returning false
     * refuses.
     */
    public interface Delegate
    {
        public boolean accept(InetAddress address, Object object, SZInvocation invocation);
    }

    public interface Proxy
    {
        public Object invoke(SZInvocation invocation) throws InvocationException;

        public Object protocol();
    }

    /**
     * Carries only its message across the wire; the stack trace and cause are not written.
     */
    public static class InvocationException extends Exception implements Externalizable
    {
        private static final long   serialVersionUID    = -4063660348723201022L;
        private String              _message            = null;

        public InvocationException()
        {
            super();
        }

        public InvocationException(String message)
        {
            super(message);
            setMessage(message);
        }

        /**
         * Overridden because an instance made by the no-argument constructor during
         * deserialization gets its message only through readExternal, not from Exception.
         */
        public String getMessage()
        {
            return _message;
        }

        public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException
        {
            setMessage((String)input.readObject());
        }

        private void setMessage(String message)
        {
            _message = message;
        }

        public void writeExternal(ObjectOutput output)
            throws IOException
        {
            output.writeObject(getMessage());
        }
    }

    /**
     * Serves one client socket, writing exactly one reply for each request read, in order.
     */
    private static final class Handler implements Runnable
    {
        private SZConnection    _connection     = null;
        private Socket          _socket         = null;

        private Handler(SZConnection connection, Socket socket)
        {
            super();
            setConnection(connection);
            setSocket(socket);
        }

        private void close()
        {
            if (_socket != null)
            {
                try
                {
                    _socket.close();
                }
                catch (Exception e)
                {
                    SZLog.warning(e);
                }
                _socket = null;
            }
        }

        private SZConnection connection()
        {
            return _connection;
        }

        protected void finalize()
            throws Throwable
        {
            close();
            super.finalize();
        }

        /**
         * Loops until SZSystem.shouldExit() returns true or something outside the inner try blocks
         * throws, such as a failed write. The socket is then closed, and on a throw a
         * RuntimeException ends the thread.
         */
        public void run()
        {
            try
            {
                Socket      socket      = socket();
                InetAddress address     = socket.getInetAddress();
                while (! SZSystem.shouldExit())
                {
                    Object object = null;
                    Object result = null;
                    try
                    {
                        object = SZSerialization.readObject(socket.getInputStream());
                    }
                    catch (Exception e)
                    {
                        // A read failure still gets a reply, so a client waiting in invoke() is
                        // answered.
                        result = new InvocationException(e.getMessage());
                    }
                    if (object instanceof URIInvocation)
                    {
                        URIInvocation   invocation  = (URIInvocation)object;
                        Map             map         = targetWithURI(invocation.uri());
                        if (map != null)
                        {
                            Delegate            delegate    = (Delegate)map.get(DelegateKey);
                            Object              target      = (Object)map.get(ObjectKey);
                            SZInvocation        target2     = invocation.invocation();
                            // Per-call check with the delegate registered for this object; a null
                            // delegate allows every call.
                            if ((delegate == null) || delegate.accept(address, target, target2))
                            {
                                try
                                {
                                    result = target2.invoke(target);
                                    // A null result is sent as SZNull so it is not taken for a failure.
                                    if (result == null)
                                    {
                                        result = SZNull.nullValue();
                                    }
                                }
                                catch (Exception e)
                                {
                                    result = new InvocationException(e.getMessage());
                                }
                            }
                        }
                    }
                    // Reached with null when the object was not a URIInvocation, no object is
                    // registered under the key, or the delegate refused; in each case the client
                    // still gets a reply.
                    if (result == null)
                    {
                        result = new InvocationException("Failed.");
                    }
                    SZSerialization.writeObject(result, socket.getOutputStream());
                }
            }
            catch (Throwable e)
            {
                close();
                SZLog.debug(e);
                throw new RuntimeException(new StringBuffer("SZConnection.Handler.run: ").append(e).toString());
            }
            close();
        }

        private void setConnection(SZConnection connection)
        {
            if (connection == null)
            {
                throw new IllegalArgumentException("SZConnection.Handler.setConnection: null value.");
            }
            _connection = connection;
        }

        private void setSocket(Socket socket)
        {
            if (socket == null)
            {
                throw new IllegalArgumentException("SZConnection.Handler.setSocket: null value.");
            }
            _socket = socket;
        }

        private Socket socket()
        {
            return _socket;
        }

        private Map targetWithURI(URI uri)
        {
            if (uri == null)
            {
                throw new IllegalArgumentException("SZConnection.Handler.targetWithURI: null url.");
            }
            return (Map)connection().objects().get(uri.getFragment());
        }
    }

    /**
     * Request message pairing the target URL with the call; its public no-argument constructor is
     * needed by Externalizable. Both setters refuse null, so a stream holding a null field fails
     * to read.
     */
    private static final class URIInvocation implements Externalizable
    {
        private URI                 _uri            = null;
        private SZInvocation        _invocation     = null;

        public URIInvocation()
        {
            super();
        }

        public URIInvocation(URI uri, SZInvocation invocation)
        {
            this();
            setURI(uri);
            setInvocation(invocation);
        }

        private SZInvocation invocation()
        {
            return _invocation;
        }

        public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException
        {
            setURI((URI)input.readObject());
            setInvocation((SZInvocation)input.readObject());
        }

        private void setInvocation(SZInvocation invocation)
        {
            if (invocation == null)
            {
                throw new IllegalArgumentException("SZConnection.URIInvocation.setInvocation: null value.");
            }
            _invocation = invocation;
        }

        private void setURI(URI uri)
        {
            if (uri == null)
            {
                throw new IllegalArgumentException("SZConnection.URIInvocation.setURI: null value.");
            }
            _uri = uri;
        }

        private URI uri()
        {
            return _uri;
        }

        public void writeExternal(ObjectOutput output)
            throws IOException
        {
            output.writeObject(uri());
            output.writeObject(invocation());
        }
    }
}
