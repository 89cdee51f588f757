package alt.dev.szrss;

import alt.dev.szfoundation.SZHexCoder;

import java.security.MessageDigest;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

/**
 * A feed item as a mail: From the author, Subject the title, the description and link as text.
 * Its Message-ID stays the same for the same item, so an item is archived once.
 */
final class SZRSSMessage extends MimeMessage implements Comparable
{
	SZRSSMessage(SZRSSFolder folder, int number, SZRSSItem item) throws MessagingException
	{
		super(folder, number);
		// Set up here so the setters below have headers and flags to write to.
		headers = new InternetHeaders();
		flags = new Flags();
		try
		{
			// MD5 of the item identifier in UTF-8, hex-encoded, at the channel host: the same item
			// always gives the same Message-ID.
			byte[] hash = MessageDigest.getInstance("MD5").digest(item.identifier().getBytes("UTF-8"));
			setHeader("Message-ID", "<" + SZHexCoder.encode(hash) + "@" + item.channel().host() + ">");
		}
		catch (Exception e)
		{
			throw new MessagingException("SZRSSMessage: " + e);
		}
		if (item.author() != null)
		{
			setFrom(item.author());
		}
		setSubject(item.title(), "UTF-8");
		setSentDate(item.date().internalDate());
		String description = item.description();
		String link = item.link();
		// The body is the description, a blank line, then the link; a missing part is left empty.
		setText(((description != null) ? description : "") + "\n\n" + ((link != null) ? link : ""), "UTF-8");
		saveChanges();
	}

	/**
	 * Left empty so saveChanges keeps the Message-ID set in the constructor instead of generating
	 * a new one.
	 */
	protected void updateMessageID() throws MessagingException
	{
	}

	public int compareTo(Object object)
	{
		try
		{
			SZRSSMessage other = (SZRSSMessage)object;
			// Sent date first, then Message-ID to break ties.
			int result = getSentDate().compareTo(other.getSentDate());
			return (result != 0) ? result : getMessageID().compareTo(other.getMessageID());
		}
		catch (MessagingException e)
		{
			throw new IllegalStateException("SZRSSMessage.compareTo: " + e);
		}
	}
}
