/*
 * Maps MIME types to file-name extensions and provides two file-system helpers: a suffix filter
 * that works as both a FilenameFilter and a FileFilter, and an iterator that walks a directory
 * tree. The iterator keeps a queue of directories and a queue of pending files. hasNext and next
 * read from a one-element lookahead. That lookahead is refilled from the file queue, and the file
 * queue is refilled by listing the next queued directory, so directories are read lazily, one at a
 * time, as iteration proceeds.
 */
package alt.dev.szfoundation;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

public final class SZFile
{
	private SZFile() {}

	/**
	 * Types and Extensions are parallel arrays: the entry at index i of Types maps to index i of
	 * Extensions, so both must keep the same length and order; text/plain and text/enriched both
	 * map to .txt.
	 */
	private static final String[] Types =
	{
		"text/plain",
		"text/enriched",
		"text/html"
	};
	private static final String[] Extensions =
	{
		".txt",
		".txt",
		".html"
	};

	/**
	 * Scans the built-in table linearly and ignores case, returning the first match's extension;
	 * e.g. "TEXT/HTML" gives ".html", while a null or unlisted type gives null.
	 */
	private static String _extensionForType(String type)
	{
		String result = null;

		if (type != null)
		{
			for (int i = 0, l = Types.length; i < l; ++i)
			{
				if (Types[i].equalsIgnoreCase(type))
				{
					result = Extensions[i];
					break;
				}
			}
		}

		return result;
	}

	/**
		There is no direct way to map mime type to extension in J2SE, so we have
		built-in extensions, and as a last resort fall back to a file name map
		for a guess.
	*/
	public static String extensionForType(String type)
	{
		// A null type also comes back null here and then reaches the IllegalArgumentException
		// below; any listed type returns without touching URLConnection.
		String result = _extensionForType(type);

		if (result != null)
		{
			//	already have one
		}
		else
		{
			if (type != null)
			{
				FileNameMap map = URLConnection.getFileNameMap();

				try
				{
					// Reads URLConnection's declared static fileNameMap field reflectively,
					// replacing the map from getFileNameMap. It then calls a public find(String)
					// on that map's class with the lower-cased type. Any failure in these steps,
					// such as a missing field or method, refused access or a null map, ends in the
					// catch and leaves result null.
					Field field = URLConnection.class.getDeclaredField("fileNameMap");
					field.setAccessible(true);
					map = (FileNameMap)field.get(URLConnection.class);

					Class fileNameMapClass = map.getClass();
					Object mimeType = fileNameMapClass.getMethod("find", new Class[] { String.class }).invoke(map, new Object[] { type.toLowerCase() });

					if (mimeType != null)
					{
						// The found object's extensions property is read through SZKeyValue, and
						// only its first entry, lower-cased, is returned.
						String[] extensions = (String[])SZKeyValue.valueForKey(mimeType, "extensions");

						if (extensions != null && extensions.length > 0)
						{
							SZLog.debug(Arrays.asList(extensions));

							result = extensions[0].toLowerCase();
						}
					}
				}
				catch (Exception err)
				{
					SZLog.debug(err);
				}
			}
			else
			{
				throw new IllegalArgumentException("SZFile.extensionForType: null type.");
			}
		}

		return result;
	}

	/**
	 * Accepts a name by a case-sensitive endsWith test on the suffix fixed at construction;
	 * setSuffix rejects a null suffix, while a null name or file is simply not accepted.
	 */
	public static final class SuffixFilter implements FilenameFilter, FileFilter
	{
		public SuffixFilter(String s)
		{
			setSuffix(s);
		}

		public boolean accept(File dir, String name)
		{
			boolean result = (name != null && name.endsWith(suffix()));


			return result;
		}

		public boolean accept(File f)
		{
			boolean result = (f != null && f.getName().endsWith(suffix()));


			return result;
		}

		private void setSuffix(String value)
		{
			if (value != null)
			{
				_suffix = value;
			}
			else
			{
				throw new IllegalArgumentException("SZFile.SuffixFilter.setSuffix: null value.");
			}
		}

		private String _suffix = null;

		private String suffix()
		{
			return _suffix;
		}
	}

	/**
	 * Yields File objects for the entries of the start directory in sorted name order and, when
	 * recursive, for its subdirectories breadth-first; next returns null instead of throwing once
	 * nothing is left, and remove is unsupported.
	 */
	public static final class Iterator implements java.util.Iterator
	{
		public Iterator(File directory, FilenameFilter filter, boolean isRecursive)
		{
			setDirectory(directory);
			setFilter(filter);
			setIsRecursive(isRecursive);
		}

		public boolean hasNext()
		{
			// file() may list further directories to find the next entry, so hasNext can do
			// file-system work; repeated calls return the same pending file.
			boolean result = (file() != null);


			return result;
		}

		public Object next()
		{
			File result = file();
			// Clearing the lookahead makes the next hasNext or next fetch a fresh entry; without
			// it the same file would be returned forever.
			_file = null;


			return result;
		}

		public void remove()
		{
			throw new UnsupportedOperationException("SZFile.Iterator.remove()");
		}

		private void setFilter(FilenameFilter value)
		{
			_filter = value;
		}

		private void setDirectory(File directory)
		{
			if (directory != null)
			{
				directories().add(directory);
			}
			else
			{
				throw new IllegalArgumentException("SZFile.Iterator.setDirectory: null value.");
			}
		}

		private void setIsRecursive(boolean value)
		{
			_isRecursive = value;
		}

		private boolean _isRecursive = false;

		private boolean isRecursive()
		{
			return _isRecursive;
		}

		/**
		 * Appends the subdirectories of dir that SZClassLoader.DirectoryFilter.defaultFilter
		 * selects to the end of list, sorted by File's path ordering; if listFiles returns null,
		 * nothing is added.
		 */
		private void populateDirectoryList(File dir, Collection list)
		{
			if (dir != null)
			{
				if (list != null)
				{
					File[] dirs = dir.listFiles(SZClassLoader.DirectoryFilter.defaultFilter());

					if (dirs != null && dirs.length > 0)
					{
						Arrays.sort(dirs);
						list.addAll(Arrays.asList(dirs));
					}
				}
				else
				{
					throw new IllegalArgumentException("SZFile.Iterator.populateDirectoryList: null list.");
				}
			}
			else
			{
				throw new IllegalArgumentException("SZFile.Iterator.populateDirectoryList: null directory.");
			}
		}

		private File _file = null;

		private File file()
		{
			if (_file == null)
			{
				LinkedList files = files();

				if (!files.isEmpty())
				{
					_file = (File)files.removeFirst();
				}
			}


			return _file;
		}

		private final LinkedList _files = new LinkedList();

		private LinkedList files()
		{
			LinkedList directories = directories();

			if (_files.isEmpty())
			{
				if (!directories.isEmpty())
				{
					// Keeps taking directories until one yields at least one name, so empty or
					// fully filtered directories are skipped without ending the iteration early.
					while (_files.isEmpty() && !directories.isEmpty())
					{
						File dir = (File)directories.removeFirst();

						if (dir != null)
						{
							FilenameFilter filter = filter();
							// The filter only decides which names are returned, and subdirectory
							// discovery below ignores it. A recursive walk therefore still
							// descends into directories whose names the filter rejects, and a
							// subdirectory that passes the filter is also returned as an entry.
							String[] names = (filter != null) ? dir.list(filter) : dir.list();

							if (names != null && names.length > 0)
							{
								Arrays.sort(names);

								for (int i = 0, l = names.length; i < l; ++i)
								{
									File file = new File(dir, names[i]);

									_files.add(file);
								}
							}

							if (isRecursive())
							{
								// Subdirectories go to the tail of the queue, after any already
								// waiting, which gives breadth-first order: if start A holds B and
								// C, all of A's entries come before B's, and B's come before C's.
								populateDirectoryList(dir, directories);
							}
						}
					}
				}
			}


			return _files;
		}

		private final LinkedList _directories = new LinkedList();

		private LinkedList directories()
		{
			return _directories;
		}

		private FilenameFilter _filter = null;

		private FilenameFilter filter()
		{
			return _filter;
		}
	}
}
