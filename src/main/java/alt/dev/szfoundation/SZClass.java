/*
 * Finds classes on the class path. paths() takes each package known to the runtime, skips those
 * whose names start with an excluded prefix, resolves the package directory as a resource and
 * turns its URL into a file path, without duplicates. names() lists class names in each readable
 * path through SZClassLoader. assignableFrom loads every name and keeps the types the given class
 * can be assigned to. Empty results come back as null.
 */
package alt.dev.szfoundation;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public final class SZClass 
{
	// Class Variables
	
		
		private static final String[] Exclusions = new String[] { "java", "sun", "com.sun" };
		
	// Class References
	
	
	/* SZClass() -- Just in case */
	private SZClass()
	{
	}
	
	/* SZClass.assignableFrom(java.lang.Class) */
	public static Collection assignableFrom(Class clazz)
	{
		if (clazz != null) {
			Collection names = names();
			if (names != null) {
				Collection result = new ArrayList();
				for (Iterator iterator = names.iterator(); iterator.hasNext(); ) {
					try {
						Class classRef = Class.forName((String) iterator.next());
						// Keeps classRef when it is clazz itself or one of its superclasses or
						// interfaces.
						if (classRef.isAssignableFrom(clazz)) {
							result.add(classRef);
						}
					} catch (Throwable throwable) {
						continue;
					}
				}
				if (!result.isEmpty()) {
					return result;
				}
			}
		} else {
			throw new IllegalArgumentException("SZClass.assignableFrom: null class.");
		}
		return null;
	}
	
	/* SZClass.fileForClass(java.lang.Class) */
	public static File fileForClass(Class clazz)
	{
		if (clazz != null) {
			// For a class inside a jar this gives the jar's path; when the .class resource is not
			// found, the URL is null and pathWithURL throws.
			String path = pathWithURL(urlForClass(clazz));
			File file = new File(path);
			return file;
		} else {
			throw new IllegalArgumentException("SZClass.fileForClass: null class.");
		}
	}
	
	/* SZClass.names() */
	public static Collection names()
	{
		Collection result = new ArrayList();
		Collection paths = paths();
		SZLog.debug(paths);
		if (paths != null) {
			for (Iterator iterator = paths.iterator(); iterator.hasNext(); ) {
				File file = new File((String) iterator.next());
				if (file.exists() && file.canRead()) {
					Collection names = SZClassLoader.classNamesInArchive(file);
					if (names != null)
						result.addAll(names);
				}
			}
		}
		if (!result.isEmpty())
			return result;
		return null;
	}
	
	/* SZClass.pathWithURL(java.net.URL) */
	private static String pathWithURL(URL url)
	{
		String result = null;
		if (url != null) {
			result = url.getFile();
			String fileProtocol = "file:";
			String magic = "!";
			int protocolIndex = result.indexOf(fileProtocol);
			if (protocolIndex != -1)
				result = result.substring(protocolIndex + fileProtocol.length(), result.length() - 1);
			int magicIndex = result.indexOf(magic);
			// Cutting at "!" leaves "/lib/app.jar"; a plain file URL such as "/classes/alt/dev"
			// has neither marker and is returned unchanged.
			if (magicIndex != -1)
				result = result.substring(0, magicIndex);
		} else {
			throw new IllegalArgumentException("SZClass.pathWithURL: null url.");
		}
		return result;
	}
	
	/* SZClass.paths() */
	public static Collection paths()
	{
		Package[] packages = Package.getPackages();
		if (packages != null && packages.length > 0) {
			Collection result = new ArrayList();
			for (int index = 0, count = packages.length; index < count; ++ index) {
				Package aPackage = packages[index];
				if (shouldHandle(aPackage)) {
					// E.g. package alt.dev becomes "/alt/dev"; the leading slash makes getResource
					// look it up from the root.
					String resourcePath		= (new StringBuffer()).append("/").append(aPackage.getName().replace('.', '/')).toString();
					URL myURL				= SZClass.class.getResource(resourcePath);
					if (myURL != null) {
						String path = pathWithURL(myURL);
						// Many packages in one jar map to the same path, so each path is kept
						// once.
						if (!result.contains(path))
							result.add(path);
					}
				}
			}
			if (!result.isEmpty())
				return result;
		}
		return null;
	}
	
	/* SZClass.shouldHandle(java.lang.Package) */
	private static boolean shouldHandle(Package aPackage)
	{
		if (aPackage != null) {
			String name = aPackage.getName();
			for (int index = 0, count = Exclusions.length; index < count; ++index) {
				if (name.startsWith(Exclusions[index])) {
					return false;
				}
			}
			SZLog.debug(aPackage);
			return true;
		} else {
			throw new IllegalArgumentException("SZClass.shouldHandle: null package.");
		}
	}
	
	/* SZClass.urlForClass(java.lang.Class) */
	public static URL urlForClass(Class clazz)
	{
		if (clazz != null) { 
			// E.g. "/alt/dev/szfoundation/SZClass.class"; getResource returns null when the
			// resource cannot be found.
			return clazz.getResource((new StringBuffer()).append("/").append(clazz.getName().replace('.', '/')).append(".class").toString());
		} else {
			throw new IllegalArgumentException("SZClass.urlForClass: null class.");
		}
	}
}
