/*
 * Extends the class loader that loaded this class with archives and patch classes found under a
 * base directory. The base path comes from the szclassloader.path system property, or user.dir
 * when that is unset, and is fixed when the class initializes. loadJavaArchives adds each .jar or
 * .zip in <path>/Library/Java to that loader through its protected addURL and rewrites
 * java.class.path to match. loadPatches then defines each .class file under
 * <path>/Library/Java/Patches in the same loader through the protected defineClass, and setup runs
 * the two in that order.
 */
package alt.dev.szfoundation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class SZClassLoader {
	// // // // // // // // // // // // // // // // // // // // // // // // //
	// Keys
	// // // // // // // // // // // // // // // // // // // // // // // // //
	private static final String PathKey = "szclassloader.path";
	private static final String UserKey = "user.dir";
	private static final String JavaClassPathKey = "java.class.path";
	// // // // // // // // // // // // // // // // // // // // // // // // //
	// Constants
	// // // // // // // // // // // // // // // // // // // // // // // // //
	private static final String PatchDirectoryPath = "Patches";
	// // // // // // // // // // // // // // // // // // // // // // // // //
	// Variables
	// // // // // // // // // // // // // // // // // // // // // // // // //
	private static String _path = null;	
	// // // // // // // // // // // // // // // // // // // // // // // // //
	// Classes
	// // // // // // // // // // // // // // // // // // // // // // // // //

static {
	// Resolved once here; every directory lookup below builds on this value through path(), so
	// changing the property later has no effect.
	_path = System.getProperty(PathKey);
	if (_path == null) _path = System.getProperty(UserKey);
	System.out.println("(Info) SZClassLoader.path: " + _path);
}
// // // // // // // // // // // // // // // // // // // // // // // // // //
private SZClassLoader() {}
// // // // // // // // // // // // // // // // // // // // // // // // // //
// Support
// // // // // // // // // // // // // // // // // // // // // // // // // //
static void addURL(URL url) throws IllegalAccessException, InvocationTargetException {		
	// A URL the loader already lists is skipped; a loader that is not a URLClassLoader, or a
	// failed reflective lookup, ends in IllegalStateException.
	if (url == null) throw new IllegalArgumentException("SZClassLoader.addURL: null url.");
	URLClassLoader loader = defaultClassLoader();
	if (loader == null) throw new IllegalStateException("SZClassLoader.addURL: null class loader.");
	URL[] urls = loader.getURLs();
	if ((urls != null) && (Arrays.asList(urls).contains(url))) return;
	Method method = addURLMethod();
	// addURL is protected on URLClassLoader, so it is reached through the reflective handle made
	// accessible in addURLMethod.
	if (method != null) method.invoke(loader, new Object[] {url});
	else throw new IllegalStateException("SZClassLoader.addURL: null method.");	
}

/**
 * Looks up URLClassLoader.addURL(URL) and opens its access; on any failure it logs a warning and
 * returns null, which each caller checks before use.
 */
private	static Method addURLMethod() {
	Method method = null;
	
	try {
		method = URLClassLoader.class
						.getDeclaredMethod(
							"addURL"
						, URL.class
						);
		method.setAccessible(true);
	} catch (final Exception e) {
		System.out.println("(Warning) SZClassLoader.classLoaderMethod: " + e);
	}
	
	return method;
}

/**
 * Reads the bytes of class name from its file under directory into an array sized from the file's
 * length; returns null for null arguments or when opening or reading fails, after logging a
 * warning.
 */
private static byte[] bytesForClassWithNameInDirectory(String name, File directory) {
	if ((name == null) || (directory == null)) return null;
	final File classFile = classFileForClassWithNameInDirectory(name, directory);
	try {
		final BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(classFile));
		final byte[] bytes = new byte[(int)classFile.length()];
		int index = 0;
		// One read may return fewer bytes than asked for, so reading repeats from the current
		// offset until the array is full.
		while (index < bytes.length)
			index += bufferedInputStream.read(bytes, index, bytes.length - index);
		bufferedInputStream.close();
		return bytes;
	} catch (final Exception e) {
		System.out.println("(Warning) SZClassLoader.bytesForClassWithNameInDirectory: " + e);
	}
	return null;			
}

/**
 * Turns a dotted class name into a file path under directory, one segment per name part; e.g. name
 * a.b.C in directory /p gives /p/a/b/C.class with the Unix separator.
 */
private static File classFileForClassWithNameInDirectory(String name, File directory) {
	if ((name == null) || (directory == null)) return null;
	final String fileSeparator = File.separator;
	final StringBuffer fileName = new StringBuffer(directory.getPath());
	String token = null;
	for (final StringTokenizer tokenizer = new StringTokenizer(name, "."); tokenizer.hasMoreTokens(); ) {
		token = tokenizer.nextToken();
		fileName.append(fileSeparator).append(token);
	}
	fileName.append(".class");
	return new File(fileName.toString());
}

/**
 * Takes each zip entry whose name ends in .class, drops the extension and turns '/' into '.', so
 * com/x/Y.class becomes com.x.Y. Any exception ends the scan silently; the result is null when no
 * name was collected.
 */
static Collection classNamesInArchive(File file) {
	if (file == null) return null;
	final Collection classNames = new ArrayList();
	try {
		final FilenameFilter javaClassFilter = JavaClassFilter.defaultFilter();
		final FileInputStream fileInputStream = new FileInputStream(file);
		final ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
		ZipEntry zipEntry = null;
		String entryName = null;
		do {
			zipEntry = zipInputStream.getNextEntry();
			if (zipEntry != null) {
				entryName = zipEntry.getName();
				if (javaClassFilter.accept(null, entryName))
					classNames.add(entryName.substring(0, entryName.lastIndexOf('.')).replace('/', '.'));
			}
		} while (zipEntry != null);
	} catch (final Exception e) {}
	return (!classNames.isEmpty() ? classNames : null);
}

/**
 * Collects dotted class names for every .class file in directory and its subdirectories, relative
 * to path, the root, which stays the same through the recursion; returns null when nothing is
 * found.
 */
private static Collection classNamesInDirectoryWithRoot(File directory, String path) {
	if (directory == null) return null;
	final Collection classNames = new ArrayList();
	final String[] fileNames = directory.list(JavaClassFilter.defaultFilter());
	final File[] directories = directory.listFiles(DirectoryFilter.defaultFilter());
	
	if (fileNames != null) {
		final String fileSeparator = File.separator;
		final char fileSeparatorCharacter = File.separatorChar;
		final String directoryPath = directory.getPath();
		String className = null;
		// Skips the root and the separator after it: with root /p/Patches, file
		// /p/Patches/a/B.class keeps a/B, which becomes a.B once the extension is cut and
		// separators are replaced.
		final int offset = path.length() + 1;
		final int length = fileNames.length;
		for (int i = 0; i < length; i++) {
			className = directoryPath + fileSeparator + fileNames[i];
			classNames.add(className.substring(offset, className.lastIndexOf('.')).replace(fileSeparatorCharacter, '.'));
		}
	}
	
	if (directories != null) {
		Collection subclassNames = null;
		for (int i = 0, length = directories.length; i < length; i++) {
			subclassNames = classNamesInDirectoryWithRoot(directories[i], path);
			if (subclassNames != null)	classNames.addAll(subclassNames);
		}		
	}
	
	return (!classNames.isEmpty() ? classNames : null);
}

/**
 * Splits java.class.path on the platform path separator, keeping the first occurrence of each
 * entry in its original order.
 */
private static Collection classPaths() {
	final Collection paths = new ArrayList();
	final String classPath = System.getProperty(JavaClassPathKey);
	final StringTokenizer tokenizer = new StringTokenizer(classPath, File.pathSeparator);
	Object path = null;
	while(tokenizer.hasMoreElements()) {
		path = tokenizer.nextElement();
		if (!paths.contains(path))
			paths.add(path);		
	}
	return paths;
}
	
/**
 * Returns null when this class was loaded by a loader that is not a URLClassLoader.
 */
private static URLClassLoader defaultClassLoader() {
	final ClassLoader loader = SZClassLoader.class.getClassLoader(); 
	return (loader instanceof URLClassLoader ? (URLClassLoader)loader : null);
}

/**
 * Returns <path>/Library/Java, or null when it does not exist; the path is logged either way.
 */
private static File defaultJavaDirectory() {
	String defaultPath = new StringBuffer(String.valueOf(path()))
											.append(File.separator)
											.append("Library")
											.append(File.separator)
											.append("Java")
											.append(File.separator)
											.toString();
	final File directory = new File(defaultPath);
	System.out.println("(Info) SZClassLoader.defaultJavaDirectory: " + defaultPath);
	if (directory.exists())	return directory;
	return null;
}

/**
 * Looks up the protected ClassLoader.defineClass(String, byte[], int, int) and opens its access,
 * logging a warning and returning null on failure.
 */
private static Method defineClassMethod() {
	Method method = null;
	
	try {
		method = ClassLoader.class
						.getDeclaredMethod(
							"defineClass"
						, String.class
						, byte[].class
						, Integer.TYPE
						, Integer.TYPE
						);
		method.setAccessible(true);
	} catch (final Exception e) {
		System.out.println("(Warning) SZClassLoader.defineClassMethod: " + e);
		
	}
	
	return method;
}

/**
 * Lists the fixed /System/Library/Java entry first, then the full path of each .jar or .zip in the
 * default Java directory; returns null when that directory is missing, so the fixed entry is then
 * left out too.
 */
private static Collection javaArchivePaths() {
	final File directory = defaultJavaDirectory();
	if (directory == null) return null;
	final Collection paths = new ArrayList();
	final String[] archiveNames = directory.list(JavaArchiveFilter.defaultFilter());
	paths.add("/System/Library/Java");
	if (archiveNames != null) {
		for (int i = 0, length = archiveNames.length; i < length; i++) {
			paths.add(new StringBuffer(directory.getPath())
										.append(File.separator)
										.append(archiveNames[i])
										.toString()
										);			
		}
	}
	
	return paths;
}

/**
 * Adds each listed path not yet on java.class.path, then rewrites the property as the deduplicated
 * entries plus the added ones, each followed by the separator; e.g. a.jar plus
 * /p/Library/Java/b.jar gives a.jar:/p/Library/Java/b.jar: on Unix.
 */
public static void loadJavaArchives() {
	final URLClassLoader loader = defaultClassLoader();
	final java.lang.reflect.Method method = addURLMethod();
	System.out.println("(Info) SZClassLoader.loadJavaArchives: loading...");
	if ((loader == null) || (method == null)) return;
	final Collection paths = javaArchivePaths();
	if (paths == null) return;
	final StringBuffer classPath = new StringBuffer();
	URL url = null;
	final Collection classPaths = classPaths();
	for (Iterator i = paths.iterator(); i.hasNext(); ) {
		final String path = (String)i.next();
		if (!classPaths.contains(path)) {
			try {
				url = new File(path).toURL();
				method.invoke(loader, new Object[] {url});
				// A path is recorded only after the loader accepted it, so an entry that failed
				// stays out of the rewritten java.class.path.
				classPaths.add(path);
			} catch (final Exception e) {
				System.out.println("(Warning) SZClassLoader.loadJavaArchives: " + e);
			}			
		}
	}
	for (Iterator i = classPaths.iterator(); i.hasNext(); ) {
		classPath.append((String)i.next()).append(File.pathSeparator);
	}
	System.setProperty(JavaClassPathKey, classPath.toString());
}

/**
 * Each failed definition is logged and the loop moves to the next class; a loader cannot define
 * the same class name twice, so a class it has already loaded is not replaced here.
 */
public static void loadPatches() {
	final File directory = patchDirectory();
	System.out.println("(Info) SZClassLoader.loadPatches: loading...");
	if (directory == null) return;
	// The patch directory is its own root, so names come out relative to it, such as a.b.C for
	// Patches/a/b/C.class.
	final Collection classNames = classNamesInDirectoryWithRoot(directory, directory.getPath());
	if (classNames == null)	return;
	final URLClassLoader loader = defaultClassLoader();
	Method method = defineClassMethod();
	String className;
	byte[] classBytes;
	Object[] parameters;
	for (Iterator i = classNames.iterator(); i.hasNext(); ) {
		className = (String)i.next();
		classBytes = bytesForClassWithNameInDirectory(className, directory);			
		if (classBytes == null) continue;
		parameters = new Object[] {
			className
		,	classBytes
		,	new Integer(0)
		,	new Integer(classBytes.length)
		};		
		try {
			method.invoke(loader, parameters);
		} catch (final Exception e) {
			System.out.println("(Warning) SZClassLoader.loadPatches: " + e);
		}
	}
}

/**
 * Returns the file part of the URL where the class's own .class resource is found, e.g. a.b.C is
 * looked up as /a/b/C.class; null for a null class or when the resource is not found.
 */
public static String loaderPathForClass(Class classObject) {
	if (classObject == null) return null;
	String className = classObject.getName();
	className = "/" + className.replace('.', '/') + ".class";
	URL url = classObject.getResource(className);
	if (url != null) return url.getFile();
	return null;
}

private static File patchDirectory() {
	String defaultPath = new StringBuffer(String.valueOf(path()))
											.append(File.separator)
											.append("Library")
											.append(File.separator)
											.append("Java")
											.append(File.separator)
											.append(PatchDirectoryPath)
											.append(File.separator)
											.toString();
	final File directory = new File(defaultPath);
	if (directory.exists())	return directory;
	return null;
}

public static String path() {
	return _path;
}

public static void setup() {
	loadJavaArchives();
	loadPatches();
}
// // // // // // // // // // // // // // // // // // // // // // // // //
// Inner Classes
// // // // // // // // // // // // // // // // // // // // // // // // //
public static final class DirectoryFilter implements FilenameFilter, FileFilter {
	private static final FilenameFilter DefaultFilter = new DirectoryFilter();

private DirectoryFilter() {}


public boolean accept(File directory) {
	if ((directory != null) && directory.isDirectory()) return true;
	return false;
}

/**
 * Resolves fileName against directory and accepts it only if that path is an existing directory.
 */
public boolean accept(File directory, String fileName) {
	if ((fileName != null) && new File(directory, fileName).isDirectory()) return true;
	return false;
}

public static FilenameFilter defaultFilter() {
	return DefaultFilter;
}
}


public static final class JavaArchiveFilter implements FilenameFilter {
	/**
	 * Matched against the lower-cased name, so .JAR and .Zip also pass.
	 */
	private static final String JavaArchiveExtensions[] = {".jar", ".zip"};	

	private static final FilenameFilter DefaultFilter = new JavaArchiveFilter();

private JavaArchiveFilter() {}

// Instances
public boolean accept(File directory, String fileName) {
	if (fileName != null) {
		final String lowerCaseName = fileName.toLowerCase();
		for (int i = 0, length = JavaArchiveExtensions.length; i < length; i++)
			if (lowerCaseName.endsWith(JavaArchiveExtensions[i])) return true;
	}
	return false;
}

// Factories
public static FilenameFilter defaultFilter() {
	return DefaultFilter;
}
}


public static final class JavaClassFilter implements FilenameFilter {
	private static final String JavaClassExtension = ".class";

	private static FilenameFilter _defaultFilter = new JavaClassFilter();

private JavaClassFilter() {}


public boolean accept(File directory, String fileName) {
	// Accepts any name ending in .class in any letter case; the directory argument is ignored.
	if ((fileName != null) && fileName.toLowerCase().endsWith(JavaClassExtension)) return true;
	return false;
}

public static FilenameFilter defaultFilter() {
	return _defaultFilter;
}
}
}
