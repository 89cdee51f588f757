/*
 * Wraps one feed item's tag map and reads its fields, falling back from one tag to another and,
 * where the item has no value, to the channel's date or contact. Every lookup goes through value,
 * which treats an empty string like a missing key. HTML in the title and description is turned
 * into plain text by SZHTMLParser after non-ASCII characters are escaped as numeric references.
 * Parse failures are logged at debug level, and the raw value is used instead.
 */
package alt.dev.szrss;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZLog;
import alt.dev.szmail.SZHTMLParser;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

/**
 * One item of a channel, from the tag paths that SZRSSFetcher maps it to.
 */
final class SZRSSItem
{
	private SZRSSChannel _channel = null;
	private Map _map = null;

	SZRSSItem(SZRSSChannel channel, Map map)
	{
		if (channel == null || map == null)
		{
			throw new IllegalArgumentException("SZRSSItem: null value.");
		}
		_channel = channel;
		_map = map;
	}

	private String value(String key)
	{
		String value = (String)_map.get(key);
		// Empty strings become null, so each fallback chain below moves on to the next tag.
		return (value != null && value.length() > 0) ? value : null;
	}

	private static String text(String html)
	{
		if (html != null)
		{
			try
			{
				// Fragments without a closing html tag are wrapped into a full page before
				// parsing; the test is case-sensitive.
				String page = (html.indexOf("</html>") < 0) ? "<html><body>" + html + "</body></html>" : html;
				return SZHTMLParser.defaultParser().textWithInputStream(new ByteArrayInputStream(ascii(page)));
			}
			catch (Exception e)
			{
				SZLog.debug(e.toString());
			}
		}
		return html;
	}

	// the parser reads bytes in its own encoding: characters past ASCII go as references
	static byte[] ascii(String page) throws Exception
	{
		StringBuilder ascii = new StringBuilder();
		// This works by code point, so a character outside the BMP becomes one reference: U+1F600
		// gives "&#128512;", and "é" gives "&#233;".
		page.codePoints().forEach(c -> ascii.append((c < 128) ? String.valueOf((char)c) : "&#" + c + ";"));
		return ascii.toString().getBytes("US-ASCII");
	}

	String title()
	{
		return text(value("title"));
	}

	String description()
	{
		String value = value("content:encoded");
		// content:encoded wins over description when both are set.
		return text((value != null) ? value : value("description"));
	}

	String link()
	{
		String value = value("link");
		return (value != null) ? value : value("guid");
	}

	SZDate date()
	{
		// The entries are tried in order and the first successful parse wins: a pubDate in RFC 822
		// style, then dc:date with seconds and offset, without seconds, and date only. A pubDate
		// that fails to parse falls through to the dc:date forms.
		String[][] formats = { { "pubDate", "EEE, dd MMM yyyy HH:mm:ss z" }, { "dc:date", "yyyy-MM-dd'T'HH:mm:ssXXX" }, { "dc:date", "yyyy-MM-dd'T'HH:mmXXX" }, { "dc:date", "yyyy-MM-dd" } };
		for (int i = 0; i < formats.length; i++)
		{
			String value = value(formats[i][0]);
			if (value != null)
			{
				try
				{
					SimpleDateFormat format = new SimpleDateFormat(formats[i][1], Locale.US);
					// The channel's zone applies to text with no offset of its own, as in the
					// date-only form.
					format.setTimeZone(_channel.timeZone());
					return SZDate.dateWithDate(format.parse(value));
				}
				catch (Exception e)
				{
					SZLog.debug(e.toString());
				}
			}
		}
		// With no parsable date, the channel's date is used.
		return _channel.date();
	}

	Address author()
	{
		String[] keys = { "author", "dc:creator" };
		for (int i = 0; i < keys.length; i++)
		{
			String value = value(keys[i]);
			// The value needs an '@' after its first character; a value without one is skipped
			// without parsing.
			if (value != null && value.indexOf('@') > 0)
			{
				try
				{
					return new InternetAddress(value);
				}
				catch (Exception e)
				{
					SZLog.debug(e.toString());
				}
			}
		}
		return _channel.contact();
	}

	String identifier()
	{
		String value = value("guid");
		if (value == null)
		{
			value = value("link");
		}
		// Order here is guid, link, then title, while link() tries link before guid.
		return (value != null) ? value : value("title");
	}

	boolean isValid()
	{
		// Since identifier() can fall back to the title, an item whose only field is a title
		// counts as valid.
		return identifier() != null && (value("title") != null || value("description") != null || value("content:encoded") != null);
	}

	SZRSSChannel channel()
	{
		return _channel;
	}
}
