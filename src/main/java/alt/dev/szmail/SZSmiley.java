/*
 * Indexes smiley definitions kept as ".smiley" property files in Library/Smileys under the user's
 * home directory. The static initializer lists those files once at class load and makes an
 * SZSmiley per file. It fills two shared maps: name to smiley, and each code text to the smiley's
 * name. Each smiley loads its property file lazily and caches it. altName, description and codes
 * read their keys from that file and fall back when a key is absent.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZFile;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;
import alt.dev.szfoundation.SZSystem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

final public
class SZSmiley {
	private static final String
	Extension = ".smiley",
	AltNameKey = "altName",
	DescriptionKey = "description",
	CodesKey = "codes";

	private static final FilenameFilter
	_filter = new SZFile.SuffixFilter(Extension);

	private static final Map
	_map = new HashMap(),
	_codeMap = new HashMap();
	
	static {
		File directory = directory();

		if (directory != null) {
			String smileys[] = directory.list(SZSmiley.filter());

			if (smileys != null) {
				int length = smileys.length;
				final Map codeMap = _codeMap;

				for (int index = 0; index < length; index += 1) {
					String string = smileys[index];
					String name = SZString.removeSuffix(string, Extension);
					SZSmiley smiley = new SZSmiley(name);
					Collection codes = smiley.codes();
					
					if (codes != null) {
						Iterator iterator = codes.iterator();

						while (iterator.hasNext()) {
							String code = (String)iterator.next();
							
							if (code.length() > 0) {
								// When two files declare the same code, the file listed later
								// wins, and File.list gives no fixed order.
								codeMap.put(code, name);
							}
						}

						// Only smileys that declare at least one code are registered by name.
						_map.put(name, smiley);
					}
				}
			}
		}
	}

	private String
	_name = null;
	private transient Properties
	_properties = null;
	private transient String
	_altName = null,
	_description = null;
	private final transient Collection
	_codes = new ArrayList();

	private
	SZSmiley(String name) {
		super();

		this.setName(name);
	}

	public String
	altName() {
		if (_altName == null) {
			Properties properties = this.properties();
			String altName = properties.getProperty(AltNameKey);

			_altName = altName;

			// With no altName key, this falls back to the file's base name, e.g. "wink" for
			// wink.smiley.
			if (_altName == null) {
				_altName = this.name();
			}
		}

		return _altName;
	}

	public static Map
	codeMap() {
		Map
		result = _codeMap;

		// Returns the shared map itself, or null when no codes were loaded.
		if (result.isEmpty()) {
			result = null;
		}

		return result;
	}

	public Collection
	codes() {
		Collection _codes = this._codes;
		
		if (_codes.isEmpty()) {
			Properties properties = this.properties();
			String buffer = properties.getProperty(CodesKey);

			if (buffer != null) {
				List list = SZString.componentsSeparatedBySpace(buffer);

				if (list != null) {
					// The HashSet drops duplicate codes, so the stored order follows hash order,
					// not the file's order.
					Set set = new HashSet(list);

					_codes.addAll(set);
				}
			}
		}

		// Returns null instead of an empty collection; because the list stays empty, a smiley
		// without codes reparses the codes property on every call.
		if (_codes.isEmpty()) {
			_codes = null;
		}
		
		return _codes;
	}

	public String
	description() {
		if (_description == null) {
			Properties properties = this.properties();

			_description = properties.getProperty(DescriptionKey);

			// Falls back to altName, which in turn falls back to the name.
			if (_description == null) {
				_description = this.altName();
			}
		}

		return _description;
	}

	private static File
	directory() {
		File result = null;

		File home = SZSystem.homeDirectory();

		if (home != null) {
			String fileName = "Library" + File.separator + "Smileys" + File.separator;

			result = new File(home, fileName);

			// A missing directory yields null, which leaves both maps empty.
			if (!result.exists()) {
				result = null;
			}
		}

		return result;
	}

	private File
	file() {
		File result = directory();
		String fileName = this.name() + Extension;
		File file = new File(result, fileName);

		// When the smiley's file is gone, this gives null; properties() then stays empty and every
		// getter uses its fallback.
		if (file.exists()) {
			result = file;
		} else {
			result = null;
		}

		return result;
	}

	private static FilenameFilter
	filter() {
		return _filter;
	}

	public String
	name() {
		return _name;
	}

	public static Collection
	names() {
		Collection result = null;

		// Null rather than an empty set; otherwise the live key set of _map.
		if (!_map.isEmpty()) {
			result = _map.keySet();
		}

		return result;
	}

	private Properties
	properties() {
		if (_properties == null) {
			File file = this.file();

			// Assigned before loading, so a failed read is logged once and the empty or partly
			// filled Properties stays cached without a retry.
			_properties = new Properties();
			
			if (file != null) {
				try {
					FileInputStream fileInputStream = new FileInputStream(file);
					BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);

					_properties.load(bufferedInputStream);

					bufferedInputStream.close();
					fileInputStream.close();
				} catch (Exception exception) {
					SZLog.warning(exception);
				}
			}
		}

		return _properties;
	}

	private void
	setName(String name) {
		if (name != null) {
			_name = name;
		} else {
			throw new IllegalArgumentException("SZSmiley.setName: null value.");
		}
	}

	public static SZSmiley
	smileyWithName(String name) {
		if (name != null) {
			return (SZSmiley)_map.get(name);
		} else {
			throw new IllegalArgumentException("SZSmiley.smileyWithName: null name.");
		}
	}
}
