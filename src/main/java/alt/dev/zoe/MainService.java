/*
 * Abstract base for the HTTP resources. Each request is wrapped in an SZContext and runs one fixed
 * sequence. Without a session identity the answer is 401 with Basic authentication. A location
 * from locationWithContext causes a redirect, and a null component gives 404. Otherwise every
 * non-action parameter is applied to the component through SZFormValue, each distinct action is
 * performed by reflection and may replace the component, and the final component either redirects
 * or is written as UTF-8 HTML. A static class-to-service map lets any code find the service that
 * renders a given object.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRegistry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import simple.http.Request;
import simple.http.Response;
import simple.http.serve.Context;
import simple.http.serve.Resource;
import simple.util.net.Parameters;

/**
 * The request cycle of the web pages: identify the session, redirect, find the component,
 * apply the form values, run the actions, answer the page.
 */
public abstract class MainService implements Resource {

	/**
	 * Shared by all services and keyed by class, so a later registration for the same class
	 * replaces the earlier service.
	 */
	private static final Map _services = Collections.synchronizedMap(new HashMap());
	/**
	 * Loading these classes runs their static initializers, which register their form-value
	 * handlers, as SZPopUpButton's static block does; without that, those fields would find no
	 * handler.
	 */
	private static final String[] FormValueClassNames = { "alt.dev.zoe.SZTextField", "alt.dev.zoe.SZCheckBox", "alt.dev.zoe.SZPopUpButton" };

	private Context _context = null;

	public MainService(Context context) {
		super();
		_context = context;
		// init runs inside this constructor, before a subclass's field initializers, so an
		// override must not depend on subclass fields.
		init();
	}

	public static void registerServiceForClass(MainService service, Class aClass) {
		if (service != null && aClass != null) {
			_services.put(aClass, service);
		} else {
			throw new IllegalArgumentException("MainService.registerServiceForClass: null value.");
		}
	}

	public static MainService serviceForClass(Class aClass) {
		// Walks up the superclass chain, so a service registered for a class also serves its
		// subclasses; interfaces are not consulted.
		for (Class c = aClass; c != null; c = c.getSuperclass()) {
			MainService service = (MainService) _services.get(c);
			if (service != null) {
				return service;
			}
		}
		return null;
	}

	protected abstract SZComponent componentWithContext(SZContext c);

	protected String contentType() {
		return "text/html; charset=UTF-8";
	}

	protected void init() {
	}

	protected String locationWithContext(SZContext c) {
		return null;
	}

	public Object objectWithPathInContext(String path, SZContext c) {
		return null;
	}

	public String pathForObject(Object object, SZContext c) {
		return prefix();
	}

	public String prefix() {
		return null;
	}

	public String registryID() {
		return null;
	}

	public int registryStatus() {
		return SZRegistry.EnabledStatus;
	}

	public void handle(Request request, Response response) {
		try {
			respond(new SZContext(_context, request, response), request, response);
		} catch (Throwable t) {
			SZLog.error(t);
			response.setCode(500);
		}
	}

	private void respond(SZContext c, Request request, Response response) throws Exception {
		SZLog.debug(request.getURI());
		// Authentication is checked before anything else, so no component is built for an
		// anonymous request.
		if (c.session().identity() == null) {
			response.setCode(401);
			response.set("WWW-Authenticate", "Basic realm=\"ZOE\"");
			return;
		}
		// The redirect hook runs before form values and actions, so a redirected request never
		// applies submitted fields.
		String location = locationWithContext(c);
		if (location != null) {
			redirect(response, location);
			return;
		}
		SZComponent component = componentWithContext(c);
		if (component == null) {
			response.setCode(404);
			response.set("Content-Type", contentType());
			response.getOutputStream().write("<html><body>Not found.</body></html>".getBytes("UTF-8"));
			return;
		}
		// Runs on every request; after the first load, Class.forName only looks the class up.
		for (int i = 0; i < FormValueClassNames.length; i++) {
			Class.forName(FormValueClassNames[i]);
		}
		Parameters parameters = request.getParameters();
		for (Enumeration names = parameters.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			// Parameters under SZContext.ActionPrefix are actions, which are handled below through
			// c.actions() rather than as values.
			if (!name.startsWith(SZContext.ActionPrefix)) {
				SZFormValue.takeValueForKey(component, parameters.getParameter(name), name);
			}
		}
		Collection actions = c.actions();
		if (actions != null) {
			List done = new ArrayList();
			for (Iterator i = actions.iterator(); i.hasNext();) {
				String action = (String) i.next();
				// Repeated actions run once: if c.actions() lists the same name twice, only its
				// first occurrence is performed.
				if (!done.contains(action)) {
					done.add(action);
					// Each action is performed on the current component, which may be one returned
					// by an earlier action.
					SZComponent result = perform(component, action);
					if (result != null) {
						component = result;
					}
				}
			}
		}
		// A redirection set during the actions takes precedence over rendering.
		String redirection = component.redirection();
		if (redirection != null) {
			redirect(response, redirection);
			return;
		}
		response.setCode(200);
		response.set("Content-Type", contentType());
		response.getOutputStream().write(component.toString().getBytes("UTF-8"));
	}

	// Runs the component's public method of that name, without arguments, returning a component; others are ignored.
	private static SZComponent perform(SZComponent component, String action) {
		try {
			Method method = component.getClass().getMethod(action, new Class[0]);
			// Only methods returning an SZComponent type, and not declared by SZComponent itself,
			// are invoked. A method returning String is skipped, and a thrown exception is logged
			// while the component stays unchanged.
			if (SZComponent.class.isAssignableFrom(method.getReturnType()) && method.getDeclaringClass() != SZComponent.class) {
				return (SZComponent) method.invoke(component, new Object[0]);
			}
		} catch (NoSuchMethodException e) {
			SZLog.debug("No action: " + action);
		} catch (Exception e) {
			SZLog.warning(e);
		}
		return null;
	}

	private static void redirect(Response response, String location) {
		response.setCode(302);
		response.set("Location", location);
	}
}
