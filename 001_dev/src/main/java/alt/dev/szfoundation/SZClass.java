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
	
		static Class szClassRef;
	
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
						if (classRef.isAssignableFrom(clazz)) {
							result.add(classRef);
						}
					} catch (Throwable localThrowable) {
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
	
	/* SZClass.classForName(java.lang.String) */
	static Class classForName(String name)
	{
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException localException) {
			throw new NoClassDefFoundError(localException.getMessage());
		}
	}
	
	/* SZClass.fileForClass(java.lang.Class) */
	public static File fileForClass(Class clazz)
	{
		if (clazz != null) {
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
				Package localPackage = packages[index];
				if (shouldHandle(localPackage)) {
					String resourcePath		= (new StringBuffer()).append("/").append(localPackage.getName().replace('.', '/')).toString();
					Class classRef			= (szClassRef != null) ? SZClass.szClassRef : (szClassRef = SZClass.classForName("alt.dev.szfoundation.SZClass"));
					URL myURL				= classRef.getResource(resourcePath);
					if (myURL != null) {
						String path = pathWithURL(myURL);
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
	private static boolean shouldHandle(Package localPackage)
	{
		if (localPackage != null) {
			String name = localPackage.getName();
			for (int index = 0, count = Exclusions.length; index < count; ++index) {
				if (name.startsWith(Exclusions[index])) {
					return false;
				}
			}
			SZLog.debug(localPackage);
			return true;
		} else {
			throw new IllegalArgumentException("SZClass.shouldHandle: null package.");
		}
	}
	
	/* SZClass.urlForClass(java.lang.Class) */
	public static URL urlForClass(Class clazz)
	{
		if (clazz != null) { 
			return clazz.getResource((new StringBuffer()).append("/").append(clazz.getName().replace('.', '/')).append(".class").toString());
		} else {
			throw new IllegalArgumentException("SZClass.urlForObject: null class.");
		}
	}
}
