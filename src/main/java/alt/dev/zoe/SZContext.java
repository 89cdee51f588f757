package alt.dev.zoe;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import simple.http.GenericHeader;
import simple.http.Request;
import simple.http.RequestLine;
import simple.http.Response;
import simple.http.serve.Context;
import simple.util.net.Parameters;

public final class SZContext {

// Public:

	public SZContext(
					  Context context,
					  Request request,
					  Response response
					  ) {
		// Set the context:
		this.setContext(context);

		// Set the request:
		this.setRequest(request);

		// Set the response:
		this.setResponse(response);
	}

	/**
	 * Returns the name of the first form parameter prefixed by
	 * "action.", with the prefix and anything from the next '.' on
	 * removed.  If no such parameter is found null is returned.
	 *
	 * @return	the action
	 */
	public String actionName() {
		String name = null;

		try {
			Request request = this.request();
			Parameters parameters = request.getParameters();

			if (parameters != null) {
				Enumeration keys = parameters.getParameterNames();

				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();

					// Only the first match in the parameters' enumeration order is used. Any later
					// "action." key is ignored.
					if (key.startsWith(ActionPrefix)) {
						String value = SZString.removePrefix(key, ActionPrefix);
						// Strips a trailing ".x"/".y", which image submit buttons append:
						// "action.save.x" gives "save". A dot at index 0 is kept, so "action..x"
						// gives ".x".
						int separatorIndex = value.indexOf('.');
						if (separatorIndex > 0) {
							value = value.substring(0, separatorIndex);
						}
						name = value;
						break;
					}
				}
			}
		}
		catch (Exception e) {
			// Any exception ends the search. The name found so far, or null, is returned.
			SZLog.debug(e);
		}

		return name;
	}

	/**
	 * Returns the action, as specified by .actionName and
	 * .contextPathComponents.  If no action is found, returns null.
	 */
	public Collection actions() {
		Collection actions = new ArrayList();
		String action = this.actionName();
		Collection components = this.contextPathComponents();

		// Add the action name:
		if (action != null) {
			actions.add(action);
		}

		// Add the components of the context path:
		if (components != null) {
			// Only the leading all-letter components are added. The loop stops at the first null,
			// empty or non-letter component. For "a/-/edit/42/view" the result is [edit], with the
			// action name first if there is one.
			Iterator lcv = components.iterator();

			while (lcv.hasNext()) {
				Object next = lcv.next();
				if (next != null) {
					String nextString = (String) next;
					// NOTE: this means actions must be letters.
					if (nextString != null &&
						nextString.length() > 0 &&
						SZString.isLetter(nextString)) {
						actions.add(next);
						continue;
					}
				}
				break;
			}
		}

		// Nullify actions if none found:
		if (actions.isEmpty()) {
			// Null, not an empty collection, when nothing is found.
			actions = null;
		}

		return actions;
	}
	
	/**
	 * Returns the base URI set by .setBaseURI
	 */
	public static String baseURI() {
		return _baseURI;
	}	

	/**
	 * Returns the context of this object.
	 *
	 * @return	Context
	 */
	public Context context() {
		return _context;
	}

	/**
	 * Returns the path after an occurrence of .ContextSeparator in .requestPath,
	 * with leading and trailing separators trimmed.
	 *
	 *	a/b/-/c/d -> c/d
	 *	a/b/-/ -> null
	 *	a/b/-/c -> c
	 *	No result = null
	 */
	public String contextPath() {
		String requestPath = this.requestPath();
		// requestPath() must be non-null here, or this throws NullPointerException. For
		// "a/b/-/c/d", the separator is at index 3 and the text from index 6, "c/d", is returned.
		int contextSeparatorIndex = requestPath.indexOf(ContextSeparator);

		if (contextSeparatorIndex >= 0) {
			String componentPath = SZString.trimPrefix(requestPath.substring(contextSeparatorIndex + ContextSeparator.length()), Separator);
			componentPath = SZString.trimSuffix(componentPath, Separator);
			if (componentPath.length() > 0) {
				return componentPath;
			}
		}

		return null;
	}

	/**
	 * Returns all path components after an occurrence of .ContextSeparator (as returned by
	 * contextPath() - see method definition) in .requestPath, parsed as .Separator delimited strings.
	 */
	public List contextPathComponents() {
		String contextPath = this.contextPath();

		if (contextPath != null) {
			List list = SZString.componentsSeparatedByString(contextPath, Separator);
			if (list != null && list.size() > 0) {
				return list;
			}
		}

		return null;
	}

	public String contextPathWithAction(
					  String action
					  ) {
		if (action != null) {
			Collection actions = new ArrayList();
			actions.add(action);
			return contextPathWithComponents(actions);
		}
		else {
			throw new IllegalArgumentException("SZContext.contextPathWithAction: null action.");
		}
	}

	public String contextPathWithComponents(
					Collection components
					) {
		if (components != null) {
			String servicePath = this.servicePath();
			servicePath = SZString.trimSuffix(servicePath, Separator);
			// Only the service path components are URI-encoded. The given components are joined
			// with "/" as they are. The query of the current URI is carried over only when '?' is
			// past index 0.
			StringBuffer encodedPath = new StringBuffer(encodePath(servicePath));
			String uri = this.uri();
			int queryIndex = uri.indexOf('?');
			encodedPath.append(ContextSeparator);
			encodedPath.append(SZString.componentsJoinedByString(components, Separator));
			// return query parameters of old URI, if there are any:
			if (queryIndex > 0) {
				// For service path "shop/", components [edit, 42] and a URI ending in "?x=1", the
				// path is the encoded "shop", then "/-/edit/42?x=1".
				encodedPath.append(uri.substring(queryIndex));
			}
			return encodedPath.toString();
		}
		else {
			throw new IllegalArgumentException("SZContext.contextPathWithComponents: null components.");
		}
	}

	private String encodePath(
					String path
					) {
		String encodedPath = path;

		if (path != null) {
			List components = SZString.componentsSeparatedByString(path, Separator);
			if (components != null && components.size() > 0) {
				int nComponents = components.size();
				for (int i = 0; i < nComponents; i ++) {
					Object component = components.get(i);
					String encodedComponent = URIEncoder.encode((String) component);
					components.set(i, encodedComponent);
				}
				encodedPath = SZString.componentsJoinedByString(components, Separator);
			}
		}

		return encodedPath;
	}

	public Map formValues() {
		Map map = null;

		try {
			Parameters parameters = this.request().getParameters();
			if (parameters != null) {
				map = new HashMap();
				Enumeration keys = parameters.getParameterNames();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					// Action fields are left out because actionName() reports them.
					if (!key.startsWith(SZContext.ActionPrefix)) {
						String value = parameters.getParameter(key);
						int dotIdx = key.indexOf('.');
						if (dotIdx > 0) {
							// "boolean.fancy" becomes "fancy". Keys with no dot, or with a dot
							// only at index 0, are kept whole. When two keys strip to the same
							// name, the one enumerated last wins.
							key = key.substring(dotIdx+1);
						}
						map.put(key,value);
					}
				}
				// Returns null, not an empty map, when no field is left or there are no
				// parameters.
				if (map.isEmpty()) {
					map = null;
				}
			}
		}
		catch (Exception e) {
			SZLog.debug(e);
		}

		return map;
	}

	public String refererRequestPath() {
		String refererURI = this.refererURI();

		if (refererURI != null) {
			return context().getRequestPath(refererURI);
		}
		else {
			return null;
		}
	}

	public String refererServicePath() {
		String references = this.refererRequestPath();

		if (references != null) {
			int index = references.indexOf(ContextSeparator);
			if (index >= 0) {
				// Splits the referer path the same way servicePath() splits the request path.
				references = references.substring(0, index);
			}
		}

		return references;
	}

	public String refererURI() {
		// Throws ClassCastException if the Request object is not also a GenericHeader. The same
		// holds for RequestLine in uri().
		GenericHeader header = (GenericHeader) this.request();
		return header.getValue("Referer");
	}

	/**
	 * Returns the request sent to this object.
	 *
	 * @return	HTTPRequest
	 */
	public Request request() {
		return _request;
	}

	public String requestPath() {
		String uri = this.uri();

		return context().getRequestPath(uri);
	}

	/**
	 * Returns the response sent from this object.
	 *
	 * @return	HTTPResponse
	 */
	public Response response() {
		return _response;
	}

	/**
	 * Returns all characters before an occurrence of ContextSeparator in
	 * the RequestPath returned by .requestPath
	 *
	 * e.g.: a/b/-/c/d -> a/b
	 *	 /-/contact -> ""
	 */
	public String servicePath() {
		String requestPath = this.requestPath();
		String servicePath = requestPath;
		int contextSeparatorIndex = requestPath.indexOf(ContextSeparator);
		if (contextSeparatorIndex >= 0) {
			servicePath = requestPath.substring(0, contextSeparatorIndex);
		}

		return servicePath;
	}

	/**
	 * Returns the SZSession under which user actions are taken
	 * in this context.  It is created with this context.
	 *
	 * @return	(SZSession) .session
	 */
	public SZSession session() {
		return _session;
	}

	/**
	 * Sets the base URI for calls to .url
	 */
	public static void setBaseURI(
								  String baseURL
								  ) {
		_baseURI = baseURL;
	}
	
	/**
	 * Sets the context to the given object.
	 */
	private void setContext(
							 Context context
							 ) {
		if (context != null) {
			_context = context;
		}
		else {
			throw new IllegalArgumentException("SZContext.setContext: null value.");
		}
	}

	/**
	 * Sets the request sent to this object.
	 */
	private void setRequest(
							 Request request
							 ) {
		if (request != null) {
			_request = request;
		}
		else {
			throw new IllegalArgumentException("SZContext.setRequest: null value.");
		}
	}

	/**
	 * Sets the response send to this object.
	 */
	private void setResponse(
							  Response response
							  ) {
		if (response != null) {
			_response = response;
		}
		else {
			throw new IllegalArgumentException("SZContext.setResponse: null value.");
		}
	}

	/**
	 * Returns the URI of the request.
	 */
	public String uri() {
		RequestLine requestLine = (RequestLine) this.request();
		return requestLine.getURI();
	}

	/**
	 * Returns the constant .baseURI
	 */
	public String url() {
		return baseURI();
	}
	
	/**
	 * Returns the constant .baseURI, concatenated with the argument
	 */
	public String urlWithPath(
					  String path
					  ) {
		if (path != null) {
			// If setBaseURI was never called, String.valueOf gives "null", and the result starts
			// with that text.
			return new StringBuffer(String.valueOf(url())).append(path).toString();
		}
		else {
			throw new IllegalArgumentException("SZContext.urlWithPath: null path.");
		}
	}

// Private:

	private Context _context = null;
	private Request _request = null;
	private Response _response = null;

	/**
	 * Field initializers run before the constructor body. The SZSession therefore receives this
	 * context while context, request and response are still null.
	 */
	private final SZSession _session = new SZSession(this);

// Constants:

	public static final String Separator = "/";
	/**
	 * "/-/", which separates the service path from the context path.
	 */
	public static final String ContextSeparator = Separator+"-"+Separator;

	// Form field names starting with this will be handled as actions:
	public static final String ActionPrefix = "action.";
	
	/**
	 * Static, so one base URI is shared by every SZContext.
	 */
	private static String _baseURI = null;

}
