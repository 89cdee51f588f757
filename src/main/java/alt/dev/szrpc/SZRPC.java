/*
 * Runs an XML-RPC style server over HTTP on one port. A background thread accepts sockets,
 * filtered by an optional connection delegate, and gives each one a daemon Handler thread. The
 * Handler reads request headers, decodes the body into a Method and looks up the registered
 * service by the Method's prefix. It invokes the call, or returns an error object, and writes the
 * encoded result as an HTTP 200 response, looping while the client asks for keep-alive. Services
 * live in a synchronized map keyed by lowercased class name, and an introspection object is
 * registered at startup.
 */
package alt.dev.szrpc;

import alt.dev.szfoundation.SZConnection;
import alt.dev.szfoundation.SZInvocation;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRuntime;
import alt.dev.szfoundation.SZSystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SZRPC implements Runnable {
	/**
	 * Keys of the per-service map stored in _objects: the target object and its optional per-call
	 * Delegate.
	 */
	private static final String ObjectKey = "object";
	private static final String DelegateKey = "delegate";
	private static final String InnerClassSeparator = "$";
	
	private int _port = -1;
	private SZConnection.Delegate _delegate = null;
	/**
	 * Maps each lowercased service key to a small map holding the object and the delegate. It is
	 * shared by the accept thread, every Handler thread and callers of register/unregister, which
	 * is why it is wrapped in a synchronized map.
	 */
	private final Map _objects = Collections.synchronizedMap(new HashMap());
	private transient ServerSocket _socket = null;

/**
 * Serves one accepted socket on its own thread until the client stops asking for keep-alive, sends
 * an empty or unrecognized header block, or an error occurs.
 */
private static final class Handler implements Runnable {
	private static final byte OkHeader[] = "HTTP/1.1 200 OK\r\n".getBytes();
	private static final byte ServerHeader[] = "Server: SZRPC 1.0\r\n".getBytes();
	private static final byte CloseConnectionHeader[] = "Connection: close\r\n".getBytes();
	private static final byte KeepAliveConnectionHeader[] = "Connection: keep-alive\r\n".getBytes();
	private static final byte ContentTypeHeader[] = "Content-Type: text/xml\r\n".getBytes();
	private static final byte ContentLengthHeader[] = "Content-Length: ".getBytes();
	private static final byte Separator[] = "\r\n".getBytes();
	private static final String PostPrefix = "post ";
	private static final String KeepAliveConnectionPrefix = "connection: keep-alive";
	private static final String ContentLengthPrefix = "content-length: ";
	private static final String AuthorizationPrefix = "authorization: basic ";
	private static final char AuthorizationSeparator = ':';
	private static final String KeepAliveKey = "keepAlive";
	private static final String ContentLengthKey = "contentLength";
	private static final String IdentityKey = "identity";
	private static final String SignatureKey = "signature";
	/**
	 * Read timeout in milliseconds. A keep-alive connection that stays idle longer than this
	 * throws during the next header read, and the connection is closed.
	 */
	private static final int SocketTimeOut = 5000;
	
	private SZRPC _server = null;
	private Socket _socket = null;
	
//
// Instance Life Cycle
//
private Handler(SZRPC server, Socket socket) throws SocketException {
	super();
	
// Setup up the server and socket.
	setServer(server);
	setSocket(socket);
	}
	
private void close() {
	if (_socket != null) {
		try {
			_socket.close();
			}
		catch ( Exception e ) {
			SZLog.warning(e);
			}
		_socket = null;
		}
}

protected void finalize() throws Throwable {
	close();
	super.finalize();
	}

//
// Handling Requests
//
private Map headers(InputStream inputStream) throws IOException {
	// Only keep-alive, content-length and basic authorization headers are recorded; all others are
	// just logged.
	if (inputStream != null) {
		String header;
		Map map = new HashMap();
		
		// Stops at end of stream (null) or at the blank line ending the header block ("").
		while ((header = readHeader(inputStream)) != null && header.length() > 0) {
			String headerLc = header.toLowerCase();
			
			// Keep credentials out of the log.
			if (!headerLc.startsWith(AuthorizationPrefix)) {
				SZLog.debug(header);
			}
			
			if (headerLc.startsWith(KeepAliveConnectionPrefix)) {
				map.put(KeepAliveKey, Boolean.TRUE);
			}
			else if (headerLc.startsWith(ContentLengthPrefix)) {
				// A non-numeric length throws NumberFormatException, which ends the connection in
				// run.
				Integer length = new Integer(header.substring(ContentLengthPrefix.length()));
				
				map.put(ContentLengthKey, length);
			}
			else if (headerLc.startsWith(AuthorizationPrefix)) {
				// The credential decodes to "identity:signature", split at the first colon. For
				// example, "a:b:c" gives identity "a" and signature "b:c". A credential with no
				// colon records nothing.
				byte encoded[] = Base64.decode(header.substring(AuthorizationPrefix.length()).getBytes());
				String value = new String(encoded);
				int index = value.indexOf(AuthorizationSeparator);
				
				if (index >= 0) {
					map.put(IdentityKey, value.substring(0, index));
					map.put(SignatureKey, value.substring(index + 1));
				}
			}
		}
		// Returning null when nothing was recognized makes run close the connection. This covers
		// end of stream, and also requests that carry no keep-alive, length or auth header.
		if (map.isEmpty()) map = null;
		
		return map;
	}
	else {
		throw new IllegalArgumentException("SZRPC.Handler.headers: null input stream.");
	}
}

private String readHeader(InputStream inputStream) throws IOException {
	if (inputStream != null) {
		int offset = 0;
		int maximum = 2048;
		byte buffer[] = new byte[maximum];
		int ch;
		
		while ((ch = inputStream.read()) > -1) {
			// A line ends at '\r'. The next byte, expected to be '\n', is read and dropped.
			if (ch == '\r') {
				inputStream.read();
				return new String(buffer, 0, offset);
			}
			else if (offset < maximum) {
				buffer[offset++] = (byte) ch;
			}
		}
		return null;
	}
	else {
		throw new IllegalArgumentException("SZRPC.Handler.readHeader: null input stream.");
	}
}

private Object request(InputStream inputStream, Map map) throws Exception {
	if (inputStream != null) {
		if (map != null) {
			Number contentLength = (Number) map.get(ContentLengthKey);
			
			if (contentLength != null) {
				// The body is read through a stream bounded by the Content-Length value, so the
				// decoder consumes only this request and leaves the next keep-alive request on the
				// socket.
				Reader reader = new InputStreamReader(new ServerInputStream(inputStream, contentLength.intValue()));
				
				return SZRPCDecoder.decode(reader);
			}
			else {
				// A request without Content-Length cannot be framed, so it is refused.
				throw new IllegalArgumentException("SZRPC.Handler.request: null length.");
			}
		}
		else {
			throw new IllegalArgumentException("SZRPC.Handler.request: null headers.");
		}
	}
	else {
		throw new IllegalArgumentException("SZRPC.Handler.request: null input stream.");
	}
}

private Object response(SZRPC server, Socket socket, Map headerMap, Object request) {
	// Anything the decoder returns that is not a Method falls to the IllegalArgumentException
	// below, which ends the connection.
	if (server != null && socket != null && headerMap != null && request instanceof Method) {
		Method method = (Method) request;
		// The prefix is everything before the last dot of the called name. A name with no dot has
		// a null prefix, and the lookup then finds nothing.
		String key = method.prefix();
		Map map = server.serviceWithKey(key);
		Object object = null;
		
		SZLog.debug("aRequest: " + request);
		SZLog.debug("aKey: " + key);
		SZLog.debug("aMap: " + map);
		if (map != null) {
			SZInvocation invocation = method.invocation();
			Object service = map.get(ObjectKey);
			Delegate delegate = (Delegate) map.get(DelegateKey);
			InetAddress inetAddress = socket.getInetAddress();
			String identity = (String) headerMap.get(IdentityKey);
			String signature = (String) headerMap.get(SignatureKey);
			
			// The per-service delegate sees the caller's address, the target, the call and the
			// basic-auth credentials. A rejection falls through to the same "Unknown service"
			// error as a missing service.
			if (delegate == null || delegate.accept(inetAddress, service, invocation, identity, signature)) {
				try {
					object = invocation.invoke(service);
					}
				catch ( Exception e ) {
					SZLog.warning(e);
					// Tries to unwrap the exception by calling its getTargetException. If that
					// gives no Throwable, the caught exception itself is sent back.
					object = SZInvocation.invokeTargetMethod(e, "getTargetException", null);
					if (!(object instanceof Throwable)) object = e;
					}
				
				return object;
				}
			}
		
		// Errors are returned, not thrown, so write encodes them into the response for the client.
		return new RuntimeException("Unknown service '" + key + "'.");
		}
	else {
		throw new IllegalArgumentException("SZRPC.Handler.response: null server.");
		}
	}

public void run() {
	try {
		SZRPC server = server();
		Socket socket = socket();
		InputStream inputStream = new BufferedInputStream(socket.getInputStream());
		OutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());
		boolean shouldKeepAlive = true;
		
		SZLog.debug(Thread.currentThread());
		while (shouldKeepAlive == true) {
			Map map = headers(inputStream);
			
			if (map != null) {
				Object request = request(inputStream, map);
				
				if (request != null) {
					Object response = response(server, socket, map, request);
					Boolean keepAlive = (Boolean) map.get(KeepAliveKey);
					
					write(outputStream, map, response);
					// Only an explicit keep-alive header keeps the loop going. Without one, the
					// response is sent with "Connection: close" and the loop ends.
					shouldKeepAlive = (keepAlive != null && !Boolean.FALSE.equals(keepAlive));
					}
				else {
					shouldKeepAlive = false;
					}
				}
			else {
				shouldKeepAlive = false;
				}
			}
		inputStream.close();
		outputStream.close();
		close();
		}
	catch (Exception e) {
		// Timeouts, disconnects and malformed requests all land here, are logged at debug level,
		// and the socket is then closed below.
		SZLog.debug(e);
		}
		
	// Closing a second time after the normal path is harmless, because close checks for null.
	close();
	}

private SZRPC server() {
	return _server;
	}
	
private void setServer(SZRPC anObject) {
	if (anObject != null) {
		_server = anObject;
		}
	else {
		throw new IllegalArgumentException("SZRPC.Handler.setServer: null value.");
		}
	}
	
private void setSocket(Socket anObject) throws SocketException {
	if( anObject != null ) {
		_socket = anObject;
		// Reads block for at most SocketTimeOut ms. Lingering is off, and Nagle's algorithm is
		// disabled so small responses go out at once.
		_socket.setSoTimeout(SocketTimeOut);
		_socket.setSoLinger(false,0);
		_socket.setTcpNoDelay(true);
		}
	else {
		throw new IllegalArgumentException("SZRPC.Handler.setSocket: null value.");
		}
}
	
private Socket socket() {
	return _socket;
	}

//
// Writing Responses
//
private void write(OutputStream outputStream, Map map, Object response) 
	throws IOException {
	if (outputStream != null) {
		if (map != null) {
			// The body is encoded into memory first, so its exact byte count can be sent in
			// Content-Length before the body itself.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			PrintWriter writer = new PrintWriter(buffer);
			Boolean keepAlive = (Boolean) map.get(KeepAliveKey);
			
			SZRPCEncoder.encodeResponse(response, writer);
			writer.flush();
			outputStream.write(OkHeader);
			outputStream.write(ServerHeader);
			outputStream.write(ContentTypeHeader);
			outputStream.write(ContentLengthHeader);
			outputStream.write(Integer.toString(buffer.size()).getBytes());
			outputStream.write(Separator);
			// The Connection header mirrors the request: keep-alive only when the client sent it.
			if (Boolean.TRUE.equals(keepAlive)) {
				outputStream.write(KeepAliveConnectionHeader);
				}
			else {
				outputStream.write(CloseConnectionHeader);
				}
			outputStream.write(Separator);
			outputStream.write(buffer.toByteArray());
			outputStream.flush();
			}
		else {
			throw new IllegalArgumentException("SZRPC.Handler.write: null headers.");
			}
		}
	else {
		throw new IllegalArgumentException("SZRPC.Handler.write: null output stream.");
		}
	}
}

/**
 * RPC error carrying a numeric code next to the message.
 */
public static final class InvocationException extends SZConnection.InvocationException {
	private Number _code = null;

//
// Instance Life Cycle
//
public InvocationException(String message, Number code) {
	super(message);
	setCode(code);
	}

//
// Accessing
//
public Number code() {
	return _code;
	}
	
//
// Externalization
//
public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
	// Reads the code after the superclass state, in the same order that writeExternal writes it.
	super.readExternal(input);
	setCode((Number) input.readObject());
}

//
// Private Accessing
//
private void setCode(Number anObject) {
	_code = anObject;
	}

//
// Externalization
//
public void writeExternal(ObjectOutput output) throws IOException {
	super.writeExternal(output);
	output.writeObject(code());
	}
}

//
// Inner Types
//
public static interface Delegate extends SZConnection.Delegate {
	/**
	 * Per-call gate checked before each invocation of a registered service; returning false
	 * rejects the call.
	 */
	public abstract boolean accept(InetAddress ipAddress, Object service, SZInvocation invocation, 
		String identity, String signature);
}

/**
 * Parsed call name plus its arguments. A dotted name such as "a.b.c" splits at the last dot into
 * prefix "a.b" (the service key) and name "c".
 */
public static final class Method {
	public static final String Separator = ".";
	
	private String _prefix = null;
	private String _name = null;
	private SZInvocation _invocation = null;

//
// Instance Life Cycle
//
private Method() {
	super();
	}

public Method(String name, Object arguments[]) {
	this();
	setName(name);
	// Order matters: setArguments builds the invocation from the name that setName has already
	// stored, and throws if it is missing.
	setArguments(arguments);
	}
	
//
// Accessing
//
public SZInvocation invocation() {
	return _invocation;
	}
	
public String name() {
	return _name;
	}
	
public String prefix() {
	return _prefix;
	}

//
// Private Accessing
//
private void setArguments(Object arguments[]) {
	String name = name();
	
	if (name != null) {
		_invocation = new SZInvocation(name, arguments);
		}
	else {
		throw new IllegalStateException("SZRPC.Method.setArguments: null name.");
		}
	}
	
private void setName(String anObject) {
	if (anObject != null) {
		int index = anObject.lastIndexOf(Separator);
		
		if (index >= 0) {
			_prefix = anObject.substring(0, index);
			_name = anObject.substring(index + 1, anObject.length());
			}
		else {
			_name = anObject;
			}
		}
	else {
		throw new IllegalArgumentException("SZRPC.Method.setName: null name.");
		}
	}

//
// Debugging
//
public String toString() {
	StringBuffer buffer = new StringBuffer();
	
	if (prefix() != null) {
		buffer.append(prefix());
		buffer.append(Separator);
		}
	buffer.append(invocation());
	
	return buffer.toString();
	}
}

/**
 * Introspection service registered by every server. It answers listMethods, methodHelp and
 * methodSignature from the other registered services.
 */
private static final class System {
	private static final String DescriptionSuffix = "Description";
	
	private SZRPC _server = null;

//
// Instance Life Cycle
//
private System(SZRPC aServer) {
	super();
	setServer(aServer);
	}

//
// Private Reflection
//
private String keyWithName(String name) {
	if (name != null) {
		int index = name.lastIndexOf(Method.Separator);
		
		if (index >= 0) {
			return name.substring(0, index);
			}
		else {
			return null;
			}
		}
	else {
		throw new IllegalArgumentException("SZRPC.System.keyWithName: null name.");
		}
	}

//
// Public RPC
//
public Collection listMethods() {
	SZRPC server = server();
	Map objects = server.objects();
	Collection keys = objects.keySet();
	
	// Lists each public method as "key.method", skipping toString, with the list sorted. A method
	// counts as public when the encoder can produce a signature for it. Returns null when no
	// method qualifies.
	if (keys != null) {
		Collection methods = new ArrayList();
		
		for (Iterator keysEnum = keys.iterator(); keysEnum.hasNext();) {
			Object key = keysEnum.next();
			Map map = (Map) objects.get(key);
			
			if (map != null) {
				Object service = map.get(ObjectKey);
				Collection serviceMethods = SZRuntime.methodsForObject(service);
				
				if (serviceMethods != null) {
					for (Iterator serviceMethodsEnum = serviceMethods.iterator(); serviceMethodsEnum.hasNext();) {
						java.lang.reflect.Method method = (java.lang.reflect.Method) serviceMethodsEnum.next();
						boolean isPublic = (SZRPCEncoder.signatureForMethod(method) != null);
						
						if (isPublic == true && !method.getName().equals("toString")) {
							methods.add(key.toString() + Method.Separator + method.getName());
							}
						}
					}
				}
			}
		if (methods.isEmpty()) {
			methods = null;
			}
		else {
			Collections.sort((List) methods);
			}
		
		return methods;
		}
	else {
		return null;
		}
	}

private String listMethodsDescription() {
	return "Returns an array of available methods.";
	}

public String methodHelp(String name) {
	if (name != null) {
		String key = keyWithName(name);
		
		if (key != null) {
			SZRPC server = server();
			Map map = server.serviceWithKey(key);
		
			if (map != null) {
				Object service = map.get(ObjectKey);
				String methodName = methodNameWithName(name);
				java.lang.reflect.Method method = SZRuntime.methodWithNameInObject(methodName, service);
				
				if (method != null) {
					// Help text is the value found for key "<method>Description" on the service.
					// For example, "system.listMethods" looks up "listMethodsDescription". Any
					// failure in that lookup gives null.
					String descriptionKey = method.getName() + DescriptionSuffix;
					
					try {
						return (String) SZKeyValue.valueForKey(service, descriptionKey);
						}
					catch( Exception e ) {
						SZLog.debug(e);
						return null;
						}
					}
				else {
					throw new IllegalArgumentException("SZRPC.System.methodHelp: unknown method '" + methodName + "'.");
					}
				}
			}
			// Also reached when the name has no dot, so the message then reads 'null'.
			throw new IllegalArgumentException("SZRPC.System.methodHelp: unknown service '" + key + "'.");
		}
	else {
		throw new IllegalArgumentException("SZRPC.System.methodHelp: null method name.");
		}
	}

private String methodHelpDescription() {
	return "Returns a textual description of the given method name.";
	}

private String methodNameWithName(String name) {
	if (name != null) {
		int index = name.lastIndexOf(Method.Separator);
		
		if( index >= 0 ) {
			return name.substring(index + 1, name.length());
			}
		else {
			return name;
			}
		}
	else {
		throw new IllegalArgumentException("SZRPC.System.methodNameWithName: null name.");
		}
	}
	
public Collection methodSignature(String name) {
	if (name != null) {
		String key = keyWithName(name);
		
		if (key != null) {
			SZRPC server = server();
			Map map = server.serviceWithKey(key);
		
			if( map != null ) {
				Object service = map.get(ObjectKey);
				String methodName = methodNameWithName(name);
				java.lang.reflect.Method method = SZRuntime.methodWithNameInObject(methodName, service);
				
				if (method != null) {
					Collection signature = new ArrayList();
					
					// Always a single-element list holding the encoder's signature for the method.
					signature.add(SZRPCEncoder.signatureForMethod(method));
					
					return signature;
					}
				else {
					throw new IllegalArgumentException("SZRPC.System.methodSignature: unknown method '" + 
						methodName + "'.");
					}
				}
			}
		throw new IllegalArgumentException("SZRPC.System.methodSignature: unknown service '" + key + "'.");
		}
	else {
		throw new IllegalArgumentException("SZRPC.System.methodSignature: null method name.");
		}
	}

private String methodSignatureDescription() {
	return "Returns an array of method signatures for the given method name.";
	}

//
// Private Accessing
//
private SZRPC server() {
	return _server;
	}

private void setServer(SZRPC anObject) {
	if( anObject != null ) {
		_server = anObject;
		}
	else {
		throw new IllegalArgumentException("SZRPC.System.setServer: null value.");
		}
	}
}

/**
 * The constructor binds the port and starts the accept thread at once, so an unavailable port
 * throws IOException here.
 */
public SZRPC(int port, SZConnection.Delegate delegate) throws IOException {
	super();
	setPort(port);
	setDelegate(delegate);
	start();
	}
	
//
// Instance Termination
//
public void close() {
	// Closing the server socket makes a blocked accept in run throw, which ends the accept loop.
	if (_socket != null) {
		try {
			_socket.close();
			}
		catch ( Exception e ) {
			SZLog.warning(e);
			}
		_socket = null;
		}
	}
	
//
// Accessing
//
public SZConnection.Delegate delegate() {
	return _delegate;
	}
	
//
// Testing
//
public boolean equals(Object anObject) {
	if (this == anObject) {
		return true;
		}
	else if (anObject instanceof SZRPC && port() == ((SZRPC) anObject).port()) {
		return true;
		}
	else {
		return false;
		}
	}

protected void finalize() throws Throwable {
	close();
	super.finalize();
	}
	
public int hashCode() {
	return port();
	}

//
// Private Accessing
//
private String keyForObject(Object anObject) {
	if (anObject != null) {
		// Keys are lowercased, and only the part after the last '$' is kept. Services whose class
		// names reduce to the same key replace one another in register.
		String name = SZRuntime.unqualifiedClassNameForObject(anObject).toLowerCase();
		
// Try and isolate inner classes.
		int index = name.lastIndexOf(InnerClassSeparator);
		
		if ( index >= 0 ) {
			name = name.substring(index + 1, name.length());
			}
		return name;
		}
	else {
		throw new IllegalArgumentException("SZRPC.keyForObject: null object.");
		}
	}

private Map objects() {
	return _objects;
	}
	
public int port() {
	return _port;
	}

public void register(Object anObject, Delegate aDelegate) {
	if (anObject != null) {
		String key = keyForObject(anObject);
		Map map = new HashMap();
		
		map.put(ObjectKey, anObject);
		map.put(DelegateKey, aDelegate);
		// Registering again under an existing key replaces the earlier service and delegate.
		objects().put(key, map);
		SZLog.info("Did register '" + key + "' on port " + port() + ".");
		}
	else {
		throw new IllegalArgumentException("SZRPC.register: null object.");
		}
	}

//
// Protocol
//
public void run() {
	try {
		ServerSocket server = socket();
		SZConnection.Delegate delegate = delegate();
		int port = port();
		int i = 0;
		
		// Accepts until the runtime signals exit. Each accepted socket is first offered to the
		// connection-level delegate, with no service or invocation.
		while (!SZSystem.shouldExit()) {
			Socket socket = server.accept();
			InetAddress inetAddress = socket.getInetAddress();
			
			if (delegate == null || delegate.accept(inetAddress, null, null) == true) {
				Handler handler = new Handler(this, socket);
				// Names carry the port and a running count of accepted connections, so each
				// Handler thread is distinguishable in logs.
				String name = handler.getClass().getName() + ":" + port + ":" + i;
				ThreadGroup group = SZSystem.group();
				Thread thread = new Thread(group, handler, name);
			
				thread.setDaemon(true);
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
				i++;
				}
			else {
				try {
					socket.close();
					}
				catch ( Exception e ) {
					SZLog.debug(e);
					}
				}
			}
		}
	catch (Throwable t) {
		close();
		SZLog.warning(t);
		throw new RuntimeException("SZRPC.run: " + t);
		}
	
	close();
	}

private Map serviceWithKey(String key) {
	if (key != null) {
		// Lowercasing the key makes lookups case-insensitive, matching keyForObject.
		return (Map) objects().get(key.toLowerCase());
		}
	else {
		return null;
		}
	}

//
// Private Accessing
//
private void setDelegate(SZConnection.Delegate anObject) {
	_delegate = anObject;
	}
	
private void setPort(int anObject) {
	_port = anObject;
	}
	
private void setSocket(ServerSocket anObject) throws SocketException {
	if (anObject != null) {
		_socket = anObject;
		}
	else {
		throw new IllegalArgumentException("SZRPC.setSocket: null value.");
		}
	}

private ServerSocket socket() {
	return _socket;
	}

private void start() throws IOException {
	int port = port();
	ServerSocket server = new ServerSocket(port);
	String name = getClass().getName() + ":" + port;
	ThreadGroup group = SZSystem.group();
	Thread thread = new Thread(group, this, name);
	
	// The socket is stored and the system service registered before the thread starts, so run
	// never sees a null socket or a missing system service.
	setSocket(server);
	SZLog.info("Starting on port " + port + ".");
	
// Register the system object.
	register(new System(this), null);
	
	thread.setDaemon(true);
	thread.setPriority(Thread.MIN_PRIORITY);
	thread.start();
	}

//
// Debugging
//
public String toString() {
	return "<" + getClass().getName() + ": " + port() + ">";
	}

public void unregister(Object anObject) {
	if (anObject != null) {
		String key = keyForObject(anObject);
		
		// Removes whatever is registered under the object's key, even if another instance of a
		// same-named class was registered there.
		objects().remove(key);
		}
	else {
		throw new IllegalArgumentException("SZRPC.unregister: null object.");
		}
	}
}
