/*
 * Keeps one configuration per name, each backed by the file <system
 * directory>/Configurations/<configuration name>/<name>.properties. get(Object) caches instances
 * by name; the typed get overloads read a key's text from the file and record the default the
 * caller passed and its type, which later lookups and isDefault compare against. put writes the
 * whole file at once and reloads it, and the configuration name and base path are resolved once
 * when the class initializes.
 */
package alt.dev.szfoundation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public final class SZConfiguration {
	// // // // // // // // // // // // // // // // // // // // // // // // //
	// Constants
	// // // // // // // // // // // // // // // // // // // // // // // // //
	private static final String DefaultConfigurationName = "Default";
	private static final String ConfigurationNameKey		 ="configuration.name";
	private static final String[] ConfigurationPathComponents = {"Configurations", DefaultConfigurationName};
	private static final String DefaultConfigurationExtension = ".properties";
	// // // // // // // // // // // // // // // // // // // // // // // // //
	// Shared Variables
	// // // // // // // // // // // // // // // // // // // // // // // // //
	private static String _configurationName = null;
	private static String _configurationPath = null;
	/**
	 * Instances by name, so each name maps to one object; _names holds the same names for listing.
	 */
	private static final Map _configurations = new HashMap();
	private static final Collection _names  = new HashSet(); 
	// // // // // // // // // // // // // // // // // // // // // // // // //
	// Instance Variables
	// // // // // // // // // // // // // // // // // // // // // // // // //
	private String _name = null;
	private transient Properties _properties = null;
	/**
	 * Registered key to the class of its default, or null when the default was null.
	 */
	private final transient Map _keys = new HashMap();
	private final transient Map _values = new HashMap();

static {
	configurationName();
	configurationPath();
}
// // // // // // // // // // // // // // // // // // // // // // // // // //
private SZConfiguration() {}


private SZConfiguration(String name) {
	this();
	setName(name);
	properties();
}

// Factories
public static String configurationName() {
	if (_configurationName == null) {
		SZLog.info("Checking system properties ('configuration.name').");
		_configurationName = System.getProperty(ConfigurationNameKey);
		if (_configurationName == null) {
			SZLog.info("Checking default configuration name.");
			_configurationName = DefaultConfigurationName;
		}
		SZLog.info(new StringBuffer("Using configuration named: '")
				     .append(_configurationName)
				     .append("'.")
				     .toString()
		);
	}
	return _configurationName;
}

public static Collection configurationNames() {
	synchronized (_names) {
		return (_names.isEmpty() ? null : new ArrayList(_names));
	}
}

public static String configurationPath() {
	// Built once, e.g. system directory /s with configuration Default gives
	// /s/Configurations/Default/.
	if (_configurationPath == null) {
		final String systemPath = SZSystem.systemDirectory().getPath();
		final String fileSeparator = File.separator;
		final String configurationName = configurationName();
		final String components[] = ConfigurationPathComponents;
		final StringBuffer path = new StringBuffer(systemPath);
		final int length = components.length;
		// The last component is replaced in the shared constant array itself before the path is
		// joined.
		components[length - 1] = configurationName;
		String component = null;
		for (int i = 0; i < length; i++) {
			component = components[i];
			path.append(fileSeparator).append(component);
		}
		path.append(fileSeparator);
		_configurationPath = path.toString();
		SZLog.info(new StringBuffer("Using configuration path: '").append(_configurationPath).append("'.").toString());		
	}
	return _configurationPath;		
}

/**
 * A copy of the keys registered through the typed getters, or null when none is registered.
 */
public Collection defaultKeys() {
	synchronized (_keys) {
		return (_keys.isEmpty() ? null : new ArrayList(_keys.keySet()));
	}	
}

/**
 * Creates and lists the instance on first request for a name; a String key is used as the name as
 * it is, any other object is named by the class SZRuntime.classForObject gives for it.
 */
public static SZConfiguration get(Object key) {
	if (key != null) {
		final String name = nameForObject(key);
		synchronized (_configurations) {
			SZConfiguration configuration = (SZConfiguration)_configurations.get(name);
			if (configuration == null) {
				configuration = new SZConfiguration(name);
				_configurations.put(name, configuration);
				synchronized (_names) {
					_names.add(name);
				}
			}
			return configuration;
		}
	}
	else throw new IllegalArgumentException("SZConfiguration.get: null object.");
}

// Instances
public int get(Object key, int defaultValue) {
	// Boxes the default and goes through the Number overload, so the stored text must parse as an
	// int.
	return get(key, new Integer(defaultValue)).intValue();
}

public Boolean get(Object key, Boolean defaultValue) {
	final String value = get(key, (String)null);
	registerKeyWithObject(key, defaultValue);
	// Boolean.valueOf(String) yields true only for true in any letter case; any other text in the
	// file gives false, not the default.
	return (value != null ? Boolean.valueOf(value) : defaultValue);
	
}

public Number get(Object key, Number defaultValue) {
	final String value = get(key, (String)null);
	registerKeyWithObject(key, defaultValue);
	if (value != null) {
		Number number = null;
		try {
			// Only integers parse; text such as 2.5 logs a warning and the default is returned.
			number = new Integer(value);
		} catch (final Exception e) {
			SZLog.warning(e);
		}
		return (number != null ? number : defaultValue);
	}
	else return defaultValue;
}

/**
 * Value order: the file's property, then the default passed in, then the default last registered
 * for the key; this overload registers nothing.
 */
public Object get(Object key, Object defaultValue) {
	if (key != null) {
		Object value = null;
		synchronized (properties())	{ value = properties().get(key); } 
		if (value == null) value = defaultValue;		
		if (value == null) synchronized (_values)	{ value = _values.get(key); }
		return value;
	}
	else throw new IllegalArgumentException("SZConfiguration.get: null key.");	
}

/**
 * Records defaultValue for the key even when the file holds a value, so the registered default is
 * the one passed most recently.
 */
public String get(Object key, String defaultValue) {
	final Object value = get(key, (Object)null);
	registerKeyWithObject(key, defaultValue);
	return (value != null ? value.toString() : defaultValue);
}

public boolean get(Object key, boolean defaultValue) {
	return get(key, Boolean.valueOf(defaultValue)).booleanValue();
}

/**
 * Compares each registered key's current value with its registered default using equals, two nulls
 * counting as equal; a key absent from the file falls back to that default and so matches. An
 * Integer default 8 against file text 8 (a String) does not match, so the result is false.
 */
public boolean isDefault() {
	final Collection keys = defaultKeys();
	if (keys != null) {		
		synchronized (_values) {
			String key = null;
			Object property = null;
			Object defaultProperty = null;
			for (final Iterator i = keys.iterator(); i.hasNext(); ) {
				key = i.next().toString();
				property  = get(key, (Object)null);
				defaultProperty = _values.get(key);
				if (property != defaultProperty) {
					if ((property != null) && (!property.equals(defaultProperty))) return false;
					if ((defaultProperty != null) && (!defaultProperty.equals(property)))	return false;
				}
			}			
		}
	}
	return true;	
}

public static boolean isDefaultConfiguration() {
	final Collection names = configurationNames();
	if (names != null) {
		for (final Iterator i = names.iterator(); i.hasNext(); ) {
			if (!get((Object)i.next()).isDefault())	return false;
		}		
	}
	return true;	
}

public boolean isEmpty() {
	synchronized (properties()) { return properties().isEmpty(); }
}

public Collection keys() {
	synchronized (properties()) { return (properties().isEmpty() ? null : new ArrayList(properties().keySet())); }
}

public String name() {
	return _name;
}

// Support
private static String nameForObject(Object object) {
	if (object != null) {
		return (object instanceof String ? (String)object : SZRuntime.classForObject(object).getName());
	} else throw new IllegalArgumentException("SZConfiguration.nameForObject: null object.");
}

public String path() {
	final StringBuffer path = new StringBuffer(configurationPath());
	path.append(name());
	path.append(DefaultConfigurationExtension);
	return path.toString();
}

/**
 * Loads the file on first use; a missing file leaves an empty Properties, and a load failure is
 * logged and keeps the entries read so far.
 */
private synchronized Properties properties() {
	if (_properties == null) {
		final String path = path();
		final File file = new File(path);
		_properties = new Properties();
		SZLog.debug(new StringBuffer("Looking for '").append(file).append("'.").toString());
		if (file.exists()) {
			try {				
				final FileInputStream fileInputStream = new FileInputStream(file);
				final BufferedInputStream input = new BufferedInputStream(fileInputStream);
				_properties.load(input);
				input.close();
				fileInputStream.close();
				SZLog.debug(new StringBuffer("Loading properties for '").append(name()).append("'.").toString());
			} catch (final Exception e)	{
				SZLog.warning(e);
			}			
		}
	}
	return _properties;
}

/**
 * A null value removes the key; any other value is stored as its toString text, and nothing is
 * written when that text equals the current value.
 */
public void put(Object key, Object value) {
	if (key != null) {
		synchronized (properties()) {			
			final String shardKey = key.toString();
			boolean dirty = false;
			if (value != null) {
				final String shardValue = value.toString();
				// The comparison goes through the String getter, which also registers the key in
				// _keys with no type, so typeForKey then reports String.
				if (!shardValue.equals(get(shardKey, (String)null))) {
					properties().setProperty(shardKey, shardValue);
					dirty = true;
				}
			}
			else {
				properties().remove(shardKey);
				dirty = true;
			}			
			if (dirty == true) {
				SZLog.debug(path());
				SZLog.debug(properties());
				try {
					// Writes the full property set, creating missing parent directories, then
					// drops the cache and reloads from the file so memory matches disk.
					final File file = new File(path());
					file.getParentFile().mkdirs();
					final OutputStream output =
							new BufferedOutputStream(new FileOutputStream(file));
					properties().store(output, null);
					output.close();
					_properties = null;					
					properties();
				} catch (final Exception e)	{
					SZLog.warning(e);
				}				
			}
		}
	} else throw new IllegalArgumentException("SZConfiguration.put: null value.");
}

/**
 * A null value records the key with no type and leaves any earlier default in _values untouched.
 */
private final void registerKeyWithObject(Object key, Object value) {
	if (key != null) {
		Class typeClass = null;
		if (value != null) {
			typeClass = value.getClass();
			synchronized (_values) { _values.put(key, value); }			
		}
		synchronized (_keys) { _keys.put(key, typeClass); }
	} else throw new IllegalArgumentException("SZConfiguration.registerKeyWithObject: null key.");	
}

private void setName(String name) {
	if (name != null) {
		_name = name;
	} else throw new IllegalArgumentException("SZConfiguration.setName: null value.");
}

public Class typeForKey(Object key) {
	if (key != null) {
		Class typeClass = null;
		synchronized (_keys) { typeClass = (Class)_keys.get(key); }		
		// Falls back to String for unregistered keys and for keys registered with a null default.
		return (typeClass != null ? typeClass : String.class);
	} else throw new IllegalArgumentException("SZConfiguration.typeForKey: null key.");
}
}
