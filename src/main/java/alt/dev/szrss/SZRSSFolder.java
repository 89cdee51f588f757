package alt.dev.szrss;

import alt.dev.szfoundation.SZHash;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.MethodNotSupportedException;
import javax.mail.ReadOnlyFolderException;
import javax.mail.UIDFolder;
import javax.mail.URLName;

public final class SZRSSFolder extends Folder implements UIDFolder, Comparable
{
	private static final String RSSProtocol  = "rss://";
	private static final String HTTPProtocol = "http://";

	private URLName _urlName = null;
	/**
	 * Built on first use by channel() and then reused; it is transient, so it is rebuilt after
	 * deserialization.
	 */
	private transient SZRSSChannel _channel = null;

	SZRSSFolder(SZRSSStore store, URLName urlName)
	{
		super(store);
		setURLName(urlName);
	}

////////////////////////////////////////////////////////////////////////////////////////////////

	private SZRSSChannel channel()
	{
		if (_channel == null)
		{
			URI uri = uri();
			if (uri != null)
			{
				SZRSSStore store = (SZRSSStore)getStore();
				if (store != null)
				{
					// Left null when the URI or store is missing, so callers of channel() must
					// expect null.
					_channel = new SZRSSChannel(uri,store.directory());
				}
			}
		}
		return _channel;
	}

////////////////////////////////////////////////////////////////////////////////////////////////

	private List messages()
	{
		// Messages are numbered from 1 in item order; an item whose message fails to build is
		// logged and skipped without using up a number, so three items with the second failing
		// give numbers 1 and 2.
		List list = new ArrayList();
		SZRSSChannel channel = channel();
		if (channel != null)
		{
			Collection items = channel.items();
			if (items != null)
			{
				int counter = 1;
				for (Iterator i = items.iterator(); i.hasNext();)
				{
					SZRSSItem item = (SZRSSItem)i.next();
					try
					{
						Message message = new SZRSSMessage(this,counter,item);
						list.add(message);
						counter++;
					}
					catch (Exception e)
					{
						SZLog.warning(e);
					}
				}
			}
		}
		// An empty result becomes null, which getMessage and getMessageCount treat as an empty
		// folder.
		if (list.isEmpty())
		{
			list = null;
		}
		else
		{
			// Sorting happens after numbering, so list order follows SZRSSMessage's own ordering
			// rather than the numbers given above.
			Collections.sort(list);
		}
		return list;
	}

	private URI uri()
	{
		URLName urlName = urlName();
		try
		{
			String s = urlName.toString();
			s = SZString.replaceStringWithString(s,RSSProtocol,HTTPProtocol);
			return new URI(s);
		}
		catch (Exception e)
		{
			SZLog.warning(e);
		}
		return null;
	}

	public URLName urlName()
	{
		return _urlName;
	}

	private void setURLName(URLName urlName)
	{
		if (urlName != null)
		{
			_urlName = urlName;
		}
		else
		{
			throw new IllegalArgumentException("SZRSSFolder.setURLName: null value.");
		}
	}

	public void appendMessages(Message[] messages) throws MessagingException
	{
		throw new MethodNotSupportedException("SZRSSFolder.appendMessages: not supported.");
	}

	public void close(boolean expunge) throws MessagingException
	{
	}

	public boolean create(int type) throws MessagingException
	{
		return false;
	}

	public boolean delete(boolean recurse) throws MessagingException
	{
		return false;
	}

	public boolean exists() throws MessagingException
	{
		return true;
	}

	public Message[] expunge() throws MessagingException
	{
		return null;
	}

	public Folder getFolder(String name) throws MessagingException
	{
		return null;
	}

	public String getFullName()
	{
		URI uri = uri();
		return uri.toString();
	}

	public Message getMessage(int index) throws MessagingException
	{
		List list = messages();
		if (list != null)
		{
			// Message numbers are 1-based while the list is 0-based: number 1 returns the first
			// entry of the sorted list.
			index = index - 1;
			if (index >= 0 && index < list.size())
			{
				return (Message)list.get(index);
			}
			else
			{
				throw new MessagingException("SZRSSFolder.getMessage: invalid message number.");
			}
		}
		else
		{
			throw new MessagingException("SZRSSFolder.getMessage: empty folder.");
		}
	}

	public Message getMessageByUID(long uid) throws MessagingException
	{
		return null;
	}

	public int getMessageCount() throws MessagingException
	{
		int count = 0;
		List list = messages();
		if (list != null)
		{
			count = list.size();
		}
		return count;
	}

	public Message[] getMessagesByUID(long start, long end) throws MessagingException
	{
		return null;
	}

	public Message[] getMessagesByUID(long[] uids)
	{
		return null;
	}

	public String getName()
	{
		// The channel's local title is preferred, with the full http URI as fallback.
		String title = channel().localTitle();
		if (title == null)
		{
			title = getFullName();
		}
		return title;
	}

	public Folder getParent() throws MessagingException
	{
		return null;
	}

	public Flags getPermanentFlags()
	{
		return null;
	}

	public char getSeparator()
	{
		return '\0';
	}

	public int getType() throws MessagingException
	{
		return HOLDS_MESSAGES;
	}

	public long getUIDValidity() throws MessagingException
	{
		return 0;
	}

	public long getUID(Message message) throws MessagingException
	{
		if (message != null)
		{
			SZRSSMessage szMessage = (SZRSSMessage)message;
			String messageID = szMessage.getMessageID();
			// The UID comes from hashing the message ID, not from the message number, so it does
			// not depend on list position.
			return SZHash.hash(messageID);
		}
		else
		{
			throw new IllegalArgumentException("SZRSSFolder.getUID: null message.");
		}
	}

	public boolean hasNewMessages() throws MessagingException
	{
		return false;
	}

	public boolean isOpen()
	{
		return true;
	}

	public Folder[] list(String pattern) throws MessagingException
	{
		return null;
	}

	public void open(int mode) throws MessagingException
	{
		// Only READ_ONLY is accepted; opening does no other work, and isOpen reports true
		// regardless.
		if (mode != Folder.READ_ONLY)
		{
			throw new ReadOnlyFolderException(this,"SZRSSFolder.open: invalid mode. RSS folders are read only.");
		}
	}

	public boolean renameTo(Folder folder) throws MessagingException
	{
		return false;
	}

////////////////////////////////////////////////////////////////////////////////////////////////

	public SZRSSFolder self()
	{
		return this;
	}

	/**
	 * Orders folders by getName() ignoring case; a null or non-Folder argument throws
	 * IllegalArgumentException.
	 */
	public int compareTo(Object object)
	{
		if (object != null)
		{
			if (object instanceof Folder)
			{
				Folder that = (Folder)object;
				String thisName = this.getName();
				String thatName = that.getName();
				return (thisName.compareToIgnoreCase(thatName));
			}
			else
			{
				throw new IllegalArgumentException(new StringBuffer("SZRSSFolder.compareTo: '").append(object.getClass().getName()).append("' not instance of '").append(Folder.class.getName()).append("'.").toString());
			}
		}
		else
		{
			throw new IllegalArgumentException("SZRSSFolder.compareTo: null object.");
		}
	}
}
