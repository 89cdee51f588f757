/*
 * Loads plug-in bundles once per process: it scans the Library/Bundles directory under
 * SZClassLoader.path() for .jar files, reads each jar's manifest Main-Class attribute, and keeps
 * only jars that have one. Every accepted jar URL is handed to SZClassLoader before any named
 * class is loaded with Class.forName. Failures for a single jar, URL or class are logged as
 * warnings and skipped, so one bad bundle does not stop the others.
 */
package alt.dev.szfoundation;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class SZBundle
{
	// Class Variables
	
		private static final String		ClassNameKey	= "Main-Class";
		private static final FileFilter Filter			= new SZFile.SuffixFilter(".jar");
		/**
		 * Set after the first call to load even when the directory is missing or empty, so later
		 * calls do nothing; it is read and written only under the class lock.
		 */
		private static boolean			_didLoad		= false;
		
	/*  SZBundle.classNameForJar(java.util.jar.JarFile) */
	private static String classNameForJar(JarFile jarFile) throws IOException
	{
		// A null jar throws; a jar with no manifest, no main attributes or no Main-Class yields
		// null, which load treats as not a bundle.
		if (jarFile != null) {
			Manifest manifest = jarFile.getManifest();
			if (manifest != null) {
				Attributes attributes = manifest.getMainAttributes();
				if (attributes != null) {
					String className = attributes.getValue(ClassNameKey);
					if (className != null) {
						return className;
					}
				}
			}
		} else {
			throw new IllegalArgumentException("SZBundle.classNameForJar: null jar file.");
		}
		return null;
	}
	
	/* SZBundle.directory() */
	private static File directory()
	{
		// Builds "<path>/Library/Bundles/" with a trailing separator.
		StringBuffer buffer = (new StringBuffer()).append(SZClassLoader.path()).append(File.separator).append("Library").append(File.separator).append("Bundles").append(File.separator);
		File myFile = new File(buffer.toString());
		if (myFile.exists()) {
			return myFile;
		}
		return null;
	}
	
	/* SZBundle.load() */
	public static void load()
	{
		synchronized (SZBundle.class) {
			if (!_didLoad) {
				File myFile = directory();
				if (myFile != null) {
					// listFiles returns null on an I/O error or when the path is not a directory.
					File[] fileArray = myFile.listFiles(Filter);
					if (fileArray != null) {
						int fileCount = fileArray.length;
						if (fileCount > 0) {
							Collection urls = new ArrayList(fileCount);
							Collection classNames = new ArrayList(fileCount);
							File jarFile;
							// Sorting by pathname registers jars and loads their classes in name
							// order, e.g. A.jar before B.jar.
							Arrays.sort(fileArray);
							for (int index = 0; index < fileCount; ++index) {
								jarFile = fileArray[index];
								try {
									String className = classNameForJar(new JarFile(jarFile));
									if (className != null) {
										// The URL and the class name are added together only after
										// the manifest read succeeds, so both collections stay the
										// same length and order.
										urls.add(jarFile.toURL());
										classNames.add(className);
									}
								} catch (Exception exception) {
									SZLog.warning(exception);
								}
							}
							// All URLs go in before any class is loaded, so each class lookup
							// happens after every accepted jar has been handed to SZClassLoader.
							loadURLs(urls);
							loadClassNames(classNames);
						}
					}
				}
				_didLoad = true;
			}
		}
	}
	
	/* SZBundle.loadClassNames(java.util.Collection) */
	private static void loadClassNames(Collection classNames)
	{
		if (classNames != null) {
			if (!classNames.isEmpty()) {
				String className;
				for (Iterator iterator = classNames.iterator(); iterator.hasNext(); ) {
					className = (String) iterator.next();
					try {
						SZLog.info((new StringBuffer()).append("Loading '").append(className).append("'.").toString());
						// Class.forName also initializes the class, so its static initializers run
						// here.
						Class.forName(className);
					} catch (Exception exception) {
						SZLog.warning(exception);
					}
				}
			}
		} else {
			throw new IllegalArgumentException("SZBundle.loadClassNames: null class names.");
		}
	}
	
	/* SZBundle.loadURLs(java.util.Collection) */
	private static void loadURLs(Collection urls)
	{
		if (urls != null) {
			if (!urls.isEmpty()) {
				URL myURL;
				for (Iterator iterator = urls.iterator(); iterator.hasNext(); ) {
					myURL = (URL) iterator.next();
					try {
						SZClassLoader.addURL(myURL);
					} catch (Exception exception) {
						SZLog.warning(exception);
					}
				}
			}
		} else {
			throw new IllegalArgumentException("SZBundle.loadURLs: null urls.");
		}
	}
}
