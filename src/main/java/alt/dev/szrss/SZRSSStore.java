/*
 * A JavaMail Store for the "rss" protocol, made known to a Session through its Provider. The URL's
 * file path names a text file of feed URLs. getSharedNamespaces reads that file, trims each line,
 * drops blank and repeated lines while keeping file order, and makes one SZRSSFolder per URL.
 * Connecting accepts any credentials without network work, there is no default folder, and folders
 * are obtained directly by URL or name.
 */
package alt.dev.szrss;

import alt.dev.szfoundation.SZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.MethodNotSupportedException;
import javax.mail.Provider;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

/**
 * The store of an rss account: its URL's file lists the subscribed feeds, one URL a line,
 * and each feed is a read-only folder.
 */
public final class SZRSSStore extends Store
{
	/**
	 * The Provider binds the "rss" protocol to this class; registerWithSession adds it so that
	 * Session can create this store for rss URLs.
	 */
	private static final Provider _provider = new Provider(Provider.Type.STORE, "rss", SZRSSStore.class.getName(), "alt.dev", "1.0");

	public SZRSSStore(Session session, URLName urlName)
	{
		super(session, urlName);
	}

	public static Provider provider()
	{
		return _provider;
	}

	public static void registerWithSession(Session session)
	{
		session.addProvider(provider());
	}

	private File file()
	{
		return new File(url.getFile());
	}

	File directory()
	{
		// The parent directory of the feed list file is created when it is missing.
		File directory = file().getParentFile();
		if (!directory.exists())
		{
			directory.mkdirs();
		}
		return directory;
	}

	public Folder[] getSharedNamespaces()
	{
		List folders = new ArrayList();
		File file = file();
		if (file.exists())
		{
			// LinkedHashSet drops repeated URLs and keeps the order of first appearance.
			Set lines = new LinkedHashSet();
			try (BufferedReader reader = new BufferedReader(new FileReader(file)))
			{
				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					if (line.trim().length() > 0)
					{
						lines.add(line.trim());
					}
				}
			}
			catch (Exception e)
			{
				// After a read error, the lines read before it are still turned into folders.
				SZLog.warning(e);
			}
			for (Iterator i = lines.iterator(); i.hasNext();)
			{
				folders.add(new SZRSSFolder(this, new URLName((String)i.next())));
			}
		}
		// A missing list file gives an empty array.
		return (Folder[])folders.toArray(new Folder[folders.size()]);
	}

	protected boolean protocolConnect(String host, int port, String user, String password)
	{
		// Connection always succeeds, whatever host, port, user or password is given.
		return true;
	}

	public Folder getDefaultFolder() throws MessagingException
	{
		throw new MethodNotSupportedException("SZRSSStore.getDefaultFolder: not supported.");
	}

	public Folder getFolder(String name)
	{
		// The folder name is parsed as a URL.
		return new SZRSSFolder(this, new URLName(name));
	}

	public Folder getFolder(URLName urlName)
	{
		return new SZRSSFolder(this, urlName);
	}
}
