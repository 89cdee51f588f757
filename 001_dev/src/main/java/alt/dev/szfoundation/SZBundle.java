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
		private static boolean			_didLoad		= false;
		
	// Class Reference
	
		static Class szBundleClass;
	
	/* SZBundle.classForName(java.lang.String) */
	static Class classForName(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException localException) {
			throw new NoClassDefFoundError(localException.getMessage());
		}
	}
	
	/*  SZBundle.classNameForJar(java.util.jar.JarFile) */
	private static String classNameForJar(JarFile jarFile) throws IOException
	{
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
		StringBuffer localStringBuffer = (new StringBuffer()).append(SZClassLoader.path()).append(File.separator).append("Library").append(File.separator).append("Bundles").append(File.separator);
		File myFile = new File(localStringBuffer.toString());
		if (myFile.exists()) {
			return myFile;
		}
		return null;
	}
	
	/* SZBundle.load() */
	public static void load()
	{
		Class bundleClass = (szBundleClass != null) ? SZBundle.szBundleClass : (szBundleClass = SZBundle.classForName("alt.dev.szfoundation.SZBundle"));
		synchronized (bundleClass) {
			if (!_didLoad) {
				File myFile = directory();
				if (myFile != null) {
					File[] fileArray = myFile.listFiles(Filter);
					if (fileArray != null) {
						int fileCount = fileArray.length;
						if (fileCount > 0) {
							Collection urls = new ArrayList(fileCount);
							Collection classNames = new ArrayList(fileCount);
							File jarFile;
							Arrays.sort(fileArray);
							for (int index = 0; index < fileCount; ++index) {
								jarFile = fileArray[index];
								try {
									String className = classNameForJar(new JarFile(jarFile));
									if (className != null) {
										urls.add(jarFile.toURL());
										classNames.add(className);
									}
								} catch (Exception localException) {
									SZLog.warning(localException);
								}
							}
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
						Class.forName(className);
					} catch (Exception localException) {
						SZLog.warning(localException);
					}
				}
			}
		} else {
			throw new IllegalArgumentException("SZBundle.loadURLs: null class names.");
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
					} catch (Exception localException) {
						SZLog.warning(localException);
					}
				}
			}
		} else {
			throw new IllegalArgumentException("SZBundle.loadURLs: null urls.");
		}
	}
}
