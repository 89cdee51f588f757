package alt.dev.zoe;

import alt.dev.szfoundation.SZCache;
import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRuntime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.javaby.jbyte.Template;

/**
 * Base for rendered components. Each holds a context, an optional parent and a binding map, and
 * takes its markup from a template file named after its class.
 */
public abstract class SZComponent {

// Public:

	public SZComponent(
						SZContext context,
						SZComponent parent,
						Map bindings
					  ) {
		// Set the context:
		this.setContext(context);

		// Set the parent component:
		this.setParent(parent);

		// Set the bindings:
		this.setBindings(bindings);
	}

	/**
	 * Returns the bindings specified for this component
	 * (null by default).
	 */
	protected Map bindings() {
		// Null until the constructor receives a map or takeValueForBinding sets the first value.
		return _bindings;
	}

	/**
	 * Returns the context of this component.
	 */
	public SZContext context() {
		return _context;
	}

	/**
	 * Returns whether to cache template objects (defaults to true).
	 */
	private static boolean isCachingTemplate() {
		return cachesTemplate;
	}

	/**
	 * Returns the name of this class, with the package prefix removed.
	 *
	 * @return	the name of this component
	 */
	public String name() {
		return SZRuntime.unqualifiedClassNameForObject(this);
	}

	/**
	 * Returns the page that is the parent of this component.  By default
	 * this is the root of the component tree (ie., only one level).  This
	 * method iterates through the .parent method until it returns null.
	 *
	 * @return	the root component if there is one
	 */
	public SZComponent page() {
		// Follows parent links up to the root. A component with no parent is its own page.
		SZComponent lastBacktracked = this;
		SZComponent nextBacktracked = lastBacktracked.parent() ;

		while (nextBacktracked != null) {
			lastBacktracked = nextBacktracked;
			nextBacktracked = lastBacktracked.parent();
		}

		return lastBacktracked;
	}

	/**
	 * Returns the parent of this object.
	 */
	public SZComponent parent() {
		return _parent;
	}

	/**
	 * Returns a URL to redirect to (null by default).
	 *
	 * @return	null
	 */
	public String redirection() {
		return null;
	}

	/**
	 * Sets the bindings of this component.
	 */
	private void setBindings(
							  Map bindings
							  ) {
		this._bindings = bindings;
	}

	/**
	 * Adds the mapping from the specified object to the specified key
	 * to the bindings of this component.
	 */
	public void takeValueForBinding(
									 Object value,
									 String key
									 ) {
		// A null key is ignored, so no null key ever enters the bindings.
		if (key != null) {
			// Initialize bindings if necessary:
			Map bindings = this.bindings();
			if (bindings == null) {
				// Bindings are created lazily. Until then valueForBinding returns null for every
				// key.
				bindings = new HashMap();
				this.setBindings(bindings);
			}

			// Add mapping to bindings:
			bindings.put(key, value);
		}
	}

	/**
	 * Sets the context of this component.
	 */
	private void setContext(
							 SZContext context
							 ) {
		this._context = context;
	}

	/**
	 * Sets the parent of this component to the given object.
	 */
	private void setParent(
							SZComponent parent
							) {
		this._parent = parent;
	}

	/**
	 * Returns the template for the class of this component.
	 */
	public Template template() {
		return templateForClass(this.getClass());
	}

	/**
	 * Returns a cleared copy of the template for the specified class,
	 * read from a file named after the class and cached.  Falls back to
	 * the template of the superclass if none is found.
	 */
	public static Template templateForClass(
											Class aClass
											) {
		Template template = null;

		if (aClass != null) {
			// Try to locate a cache template:
			Map cache = cache();
			template = (Template) cache.get(aClass);

			// The file is read again when nothing is cached or when "cache.template" is configured
			// false.
			if (template == null || isCachingTemplate() == false) {
				try {
					// Determine the template file name and stream:
					String componentName = SZRuntime.unqualifiedClassNameForObject(aClass);
					// The resource name is the name returned by SZRuntime followed by Extension
					// (".txt").
					StringBuffer resettable = new StringBuffer(componentName);
					resettable.append(Extension);
					String resource = resettable.toString();
					InputStream stream = streamForResourceOfClass(resource, aClass);

					if (stream != null) {
						// Create a buffer reader for the stream:
						InputStreamReader inputStream = new InputStreamReader(stream);
						BufferedReader reader = new BufferedReader(inputStream);

						// Create a template for the reader:
						template = new Template(reader);
						// The template has been built from the reader at this point, so the stream
						// is closed at once.
						reader.close();

						// Add the template to cache:
						cache.put(aClass, template);
					}
				}
				catch (Exception e) {
					// Any read or parse failure is only logged, and the lookup falls back to the
					// superclass below.
					SZLog.warning(e);
				}
			}

			// This recursion climbs the hierarchy, so a class without its own file shares its
			// nearest ancestor's template. That template is cached under the subclass so later
			// lookups skip the walk. The walk ends at Object.
			if (template == null && aClass.getSuperclass() != null) {
				// Use the template of the superclass:
				template = templateForClass(aClass.getSuperclass());
				if (template != null) {
					cache.put(aClass, template);
				}
			}

			if (template != null) {
				// Return a clear template, since it is cached:
				template = template.clear();
			}
		}
		else {
			// A null class is rejected rather than returning null.
			throw new IllegalArgumentException("SZComponent.templateForClass: null class.");
		}

		return template;
	}

	/**
	 * Returns the object for the specified binding key, or null if not
	 * found.
	 */
	public Object valueForBinding(
								   String key
								   ) {
		Object value = null;

		if (key != null) {
			// Return the binding for the key, if there is one:
			Map bindings = this.bindings();
			if (bindings != null)
				value = bindings.get(key);
		}

		return value;
	}

// Private:

	/**
	 * Returns the stream for the specified resource of the specifed
	 * class.  This is first looked up relative to the current
	 * directory, then to the archive or class directory.  Returns null
	 * if no resource was found.
	 *
	 * @param	resource	identifier specific to the class (file name)
	 * @param	aClass	appropriate for the resource
	 * @return	the stream for the resource, or null
	 */
	private static InputStream streamForResourceOfClass(
													String resource,
													Class aClass
													) {
		InputStream stream = null;

		if (resource != null) {
			if (aClass == null) {
				throw new IllegalArgumentException("SZComponent.streamForResourceOfClass: null class.");
			}

			// The working directory is tried first, so a file there takes precedence over one
			// packaged beside the class.
			File currentDirectory = new File(System.getProperty("user.dir"));
			File file = new File(currentDirectory, resource);

			if (file.exists()) {
				try {
					stream = new FileInputStream(file);
				}
				catch (Exception fnfe) {
					SZLog.warning(fnfe);
				}
			}

			if (stream == null) {
				// Class.getResourceAsStream resolves a name without a leading slash relative to
				// the class's package.
				stream = aClass.getResourceAsStream(resource);
			}
		}
		else {
			throw new IllegalArgumentException("SZComponent.streamForResourceOfClass: null resource.");
		}

		return stream;
	}

// IVAR:

	private SZContext _context = null;
	private SZComponent _parent = null;
	private Map _bindings = null;

// Class:

	private static Map cache() {
		// Shared by all threads. The synchronized wrapper covers single calls only; get and put in
		// templateForClass are separate calls, so two threads may both read the same file.
		return _cache;
	}

	/**
	 * Whether to cache the template for SZComponent objects.
	 */
	private static final boolean cachesTemplate =
	SZConfiguration.get(SZComponent.class)
					.get("cache.template", true);

	// Suffix of named template file:
	private static final String Extension = ".txt";

	/**
	 * The object cache for template objects.
	 *
	 * @see	alt.dev.szfoundation.SZConfiguration
	 *
	 * @see	alt.dev.zoe.SZComponent#isCachingTemplate
	 * @see	alt.dev.zoe.SZComponent#templateForClass
	 */
	private static final Map _cache =
	Collections.synchronizedMap(new SZCache(100));

}
