/*
 * Fetches an RSS feed over HTTP and flattens its channel into nested maps, keeping per-feed
 * request state in a caller-supplied Properties object. mapWithURI is the entry point: it builds a
 * fetcher, and map() gets a parser from parser(), which opens a conditional request in
 * connection() and buffers the body. channelMap and mapTag then turn the XML into maps keyed by
 * dotted tag paths. The Last-Modified and ETag values stored on a 200 make the next call with the
 * same Properties send If-Modified-Since and If-None-Match, and a non-200 answer yields null
 * instead of a map. Connection and parser errors are recorded under their keys before being
 * rethrown.
 */
package alt.dev.szrss;

import alt.dev.szfoundation.SZLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class SZRSSFetcher
{
	/**
	 * Keys under which request state is kept in the shared Properties; numbers are stored as
	 * decimal strings and read back by the getters below.
	 */
	static final String TimestampKey        = SZRSSFetcher.class.getName()+".timestamp";
	static final String ResponseCodeKey     = SZRSSFetcher.class.getName()+".connection.responseCode";
	static final String ResponseMessageKey  = SZRSSFetcher.class.getName()+".connection.responseMessage";
	static final String ConnectionExceptionKey = SZRSSFetcher.class.getName()+".connection.exception";
	static final String DateKey             = SZRSSFetcher.class.getName()+".connection.date";
	static final String LastModifiedKey     = SZRSSFetcher.class.getName()+".connection.lastModified";
	/**
	 * Holds the ETag of the last 200 response, which connection() sends back as If-None-Match.
	 */
	private static final String TagKey      = SZRSSFetcher.class.getName()+".connection.tag";

	static final String ParserExceptionKey  = SZRSSFetcher.class.getName()+".parser.exception";

	/**
	 * Keys of the map returned by channelMap: the channel's own fields, and the list of item maps.
	 */
	static final String ChannelKey          = "channel";
	static final String ItemsKey            = ChannelKey+".items";

	private URI _uri = null;
	private Properties _properties = null;

	private SZRSSFetcher(URI uri, Properties properties)
	{
		super();
		setURI(uri);
		setProperties(properties);
	}

	private URI uri()
	{
		return _uri;
	}

	private Properties properties()
	{
		return _properties;
	}

////////////////////////////////////////////////////////////////////////////////////////////////

	private Map channelMap(XmlPullParser p) throws Exception
	{
		// Acts only when the parser sits on a channel start tag, otherwise returns null. Each text
		// is stored under the dotted path of its enclosing tags, not counting channel itself:
		// <image><url>u</url></image> gives "image.url" -> "u". Item elements go to mapTag and
		// land in the items list. The result is {"channel": fields, "channel.items": items}, or
		// null when no text was seen.
		Map channel = null;
		int code = p.getEventType();
		if ((XmlPullParser.START_TAG == code) && (ChannelKey.equals(p.getName())))
		{
			Map map = new HashMap();
			Collection items = new ArrayList();
			LinkedList stack = new LinkedList();

			// After nextTag the parser is on the first child while code still holds START_TAG, so
			// the first pass handles that child as a start tag.
			p.nextTag();

			// The loop runs to the end of the document, not of channel, so item elements that
			// follow the channel close tag are collected too.
			while (XmlPullParser.END_DOCUMENT != code)
			{
				String key = null;

				if ((XmlPullParser.START_TAG == code) && ("item".equals(p.getName())))
				{
					// mapTag returns with the parser on the item's end tag, so the p.next() below
					// steps past it without touching the stack.
					Map item = mapTag(p, "item");
					if (item != null)
					{
						items.add(item);
					}
				}
				else if (XmlPullParser.START_TAG == code)
				{
					key = p.getName();
					if (!stack.isEmpty()) {key = stack.getLast()+"."+p.getName();}
					stack.add(key);
				}
				else if (XmlPullParser.END_TAG == code)
				{
					if (!stack.isEmpty())
					{
						// Pops the path of the tag that just closed; the closing channel tag finds
						// the stack empty and is ignored.
						stack.removeLast();
					}
				}
				else if (XmlPullParser.TEXT == code)
				{
					if (!stack.isEmpty())
					{
						key = (String)stack.getLast();
						// Only the innermost open tag receives the text, and a later text for the
						// same path replaces the earlier value.
						String value = p.getText().trim();
						map.put(key,value);
					}
				}

				code = p.next();
			}

			if (!map.isEmpty())
			{
				channel = new HashMap();
				channel.put(ChannelKey,map);

				if (!items.isEmpty())
				{
					channel.put(ItemsKey,items);
				}
			}
		}

		return channel;
	}

////////////////////////////////////////////////////////////////////////////////////////////////

	private long timestamp()
	{
		// An absent key reads as 0; a stored value that is not a decimal long makes parseLong
		// throw NumberFormatException.
		long date = 0;
		String string = properties().getProperty(TimestampKey);
		if (string != null)
		{
			date = Long.parseLong(string);
		}
		return date;
	}

	private void setTimestamp(long timestamp)
	{
		String value = String.valueOf(timestamp);
		properties().setProperty(TimestampKey,value);
	}

////////////////////////////////////////////////////////////////////////////////////////////////

	private int responseCode()
	{
		// -1 means no response has been recorded yet.
		int responseCode = -1;
		String value = properties().getProperty(ResponseCodeKey);
		if (value != null)
		{
			responseCode = Integer.parseInt(value);
		}
		return responseCode;
	}

	private void setResponseCode(int responseCode)
	{
		String code = String.valueOf(responseCode);
		properties().setProperty(ResponseCodeKey,code);
	}

	private String responseMessage()
	{
		return properties().getProperty(ResponseMessageKey);
	}

	private void setResponseMessage(String responseMessage)
	{
		// A null message leaves any earlier stored message in place rather than clearing it.
		if (responseMessage != null)
		{
			properties().setProperty(ResponseMessageKey,responseMessage);
		}
	}

	private String connectionException()
	{
		return properties().getProperty(ConnectionExceptionKey);
	}

	private void setConnectionException(String exception)
	{
		if (exception != null)
		{
			properties().setProperty(ConnectionExceptionKey,exception);
		}
	}

	private long date()
	{
		long date = 0;
		String string = properties().getProperty(DateKey);
		if (string != null)
		{
			date = Long.parseLong(string);
		}
		return date;
	}

	private void setDate(long date)
	{
		String string = String.valueOf(date);
		properties().setProperty(DateKey,string);
	}

	private long lastModified()
	{
		long date = 0;
		String string = properties().getProperty(LastModifiedKey);
		if (string != null)
		{
			date = Long.parseLong(string);
		}
		return date;
	}

	private void setLastModified(long lastModified)
	{
		String string = String.valueOf(lastModified);
		properties().setProperty(LastModifiedKey,string);
	}

	private String tag()
	{
		return properties().getProperty(TagKey);
	}

	private void setTag(String tag)
	{
		// Unlike the other setters, null removes the key, so a 200 without an ETag stops
		// If-None-Match from being sent next time.
		if (tag != null)
		{
			properties().setProperty(TagKey,tag);
		}
		else
		{
			properties().remove(TagKey);
		}
	}

	private String parserException()
	{
		return properties().getProperty(ParserExceptionKey);
	}

	private void setParserException(String exception)
	{
		if (exception != null)
		{
			properties().setProperty(ParserExceptionKey,exception);
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////

	private HttpURLConnection connection() throws Exception
	{
		// Returns an open connection only for a 200 response; any other code, such as 304 when the
		// conditional headers match, is recorded and null is returned.
		HttpURLConnection connection = null;

		URI uri = uri();
		connection = (HttpURLConnection)uri.toURL().openConnection();

		long lastModified = lastModified();
		String tag = tag();

		// The timestamp marks when the attempt started, before any network I/O, so it is stored
		// even when connecting fails.
		setTimestamp(System.currentTimeMillis());
		connection.setAllowUserInteraction(false);
		connection.setDoInput(true);
		connection.setDoOutput(false);
		// 0 means no Last-Modified was stored, so no If-Modified-Since header is sent.
		if (lastModified != 0) connection.setIfModifiedSince(lastModified);
		if (tag != null) connection.setRequestProperty("If-None-Match",tag);

		SZLog.debug(uri);

		try
		{
			connection.connect();

			int responseCode = connection.getResponseCode();
			setResponseCode(responseCode);
			setResponseMessage(connection.getResponseMessage());
	
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				setDate(connection.getDate());
				// getLastModified gives 0 when the header is missing, which turns off
				// If-Modified-Since for the next call.
				setLastModified(connection.getLastModified());
				setTag(connection.getHeaderField("etag"));
			}
			else
			{
				connection = null;
			}
		}
		catch (IOException e)
		{
			SZLog.debug(uri);
			// The message is saved before rethrowing so the Properties show why the fetch failed;
			// mapWithURI then turns the exception into an empty map.
			setConnectionException(e.getMessage());
			throw e;
		}

		return connection;
	}

	private XmlPullParser parser() throws Exception
	{
		XmlPullParser p = null;

		// A null connection means the response was not 200, and it passes through as a null
		// parser.
		HttpURLConnection connection = connection();
		if (connection != null)
		{
			InputStream stream = connection.getInputStream();
			// the document is read whole, so that the connection is released before the parse
			byte[] bytes = stream.readAllBytes();
			stream.close();
			connection.disconnect();
			p = XmlPullParserFactory.newInstance().newPullParser();
			// no encoding given: the parser takes the one that the document declares
			p.setInput(new ByteArrayInputStream(bytes), null);
		}

		return p;
	}

	/**
	 * Collects one element into a flat map when the parser is on its start tag, else returns null.
	 * Keys are dotted paths below the element, not including it, and attributes add "path:name"
	 * entries: <item><enclosure url="u"/></item> gives "enclosure:url" -> "u". An element with no
	 * content still yields an empty, non-null map.
	 */
	private Map mapTag(XmlPullParser p, String tag) throws Exception
	{
		Map map = null;
		int code = p.getEventType();

		if ((XmlPullParser.START_TAG == code) && (tag.equals(p.getName())))
		{
			map = new HashMap();
			LinkedList stack = new LinkedList();

			p.nextTag();

			while (XmlPullParser.END_DOCUMENT != code)
			{
				if (XmlPullParser.START_TAG == code)
				{
					String key = p.getName();
					if (!stack.isEmpty())
					{
						key = stack.getLast()+"."+p.getName();
					}
					stack.add(key);
					int count = p.getAttributeCount();
					if (count > 0)
					{
						for (int i=0; i<count; i++)
						{
							String name = p.getAttributeName(i);
							String value = p.getAttributeValue(i);
							map.put(key+":"+name,value);
						}
					}
				}
				else if (XmlPullParser.END_TAG == code)
				{
					// Checked before popping, so the element's own end tag ends the walk and
					// leaves the parser positioned on it.
					if (tag.equals(p.getName()))
					{
						break;
					}
					if (!stack.isEmpty())
					{
						stack.removeLast();
					}
				}
				else if (XmlPullParser.TEXT == code)
				{
					if (!stack.isEmpty())
					{
						String key = (String)stack.getLast();
						String value = p.getText().trim();
						map.put(key,value);
					}
				}

				code = p.next();
			}
		}

		return map;
	}

	/**
	 * Scans token by token until channelMap finds a channel or the document ends. Returns null
	 * when the response was not 200 or no channel with text was found; parser errors are stored
	 * under ParserExceptionKey and rethrown.
	 */
	private Map map() throws Exception
	{
		Map map = null;

		XmlPullParser parser = parser();
		if (parser != null)
		{
			try
			{
				int code = parser.getEventType();

				while (XmlPullParser.END_DOCUMENT != code)
				{
					map = channelMap(parser);
					code = parser.getEventType();

					if ((code == XmlPullParser.END_DOCUMENT) || (map != null))
					{
						break;
					}

					// Documents with a scriptingNews element are not searched past it, so map
					// stays null.
					if ((code == XmlPullParser.START_TAG) && ("scriptingNews".equals(parser.getName())))
					{
						// Stop at scriptingNews documents
						break;
					}
					// nextToken also reports comments and other tokens, which channelMap simply
					// rejects.
					code = parser.nextToken();
				}
			}
			catch (Exception e)
			{
				setParserException(e.getMessage());
				throw e;
			}
	
			if ((map != null) && map.isEmpty())
			{
				map = Collections.EMPTY_MAP;
			}
		}

		return map;
	}

	/**
	 * Returns null when nothing new was fetched or no channel was found, the channel map on
	 * success, and an empty map for skipped URIs or any failure, which is logged. Null uri or
	 * properties throw IllegalArgumentException. The properties are updated in place by the fetch.
	 */
	static Map mapWithURI(URI uri, Properties properties)
	{
		Map map = null;

		if (uri != null)
		{
			String string = uri.toASCIIString().toLowerCase();
			// URIs whose lowercased text contains these hard-coded substrings are skipped without
			// any request.
			if ((string.indexOf("diveinto") > 0) && (string.indexOf(".org") > 0))
			{
				SZLog.debug(new StringBuffer("Ignoring sam's whinings: ").append(string).toString());
				return Collections.EMPTY_MAP;
			}

			if (string.indexOf("scriptingnews") > 0)
			{
				SZLog.debug(new StringBuffer("Ignoring ").append(string).toString());
				return Collections.EMPTY_MAP;
			}

			if (properties != null)
			{
				SZRSSFetcher fetcher = new SZRSSFetcher(uri,properties);
				try
				{
					map = fetcher.map();
				}
				catch (Exception e)
				{
					SZLog.warning(e);
					map = Collections.EMPTY_MAP;
				}
			}
			else
			{
				throw new IllegalArgumentException("SZRSSFetcher.mapWithURI: null properties.");
			}
		}
		else
		{
			throw new IllegalArgumentException("SZRSSFetcher.mapWithURI: null uri.");
		}

		return map;
	}

////////////////////////////////////////////////////////////////////////////////////////////////

	private void setProperties(Properties properties)
	{
		if (properties != null)
		{
			_properties = properties;
		}
		else
		{
			throw new IllegalArgumentException("SZRSSFetcher.setProperties: null value.");
		}
	}

	private void setURI(URI uri)
	{
		if (uri != null)
		{
			_uri = uri;
		}
		else
		{
			throw new IllegalArgumentException("SZRSSFetcher.setURI: null value.");
		}
	}
}
