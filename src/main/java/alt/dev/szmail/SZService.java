/*
 * Defines the mail and feed services a user can connect to and builds their message stores. A
 * static initializer turns four parallel arrays of names, plain ports, secure ports and store
 * class names into one shared map of Type objects keyed by name. typeWithName, types and
 * publicTypes read that map, and deserialized Types resolve back to its entries. A service is
 * created in an object store with a type and URL, and messageStore then asks its JavaMail session
 * for a Store for that URL.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZStore;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

final public
class SZService extends SZProvider {
	public static
	class Type extends SZProvider.Type {
		// Keeps one shared instance per type name after deserialization.
		private
		Object readResolve() throws ObjectStreamException {
			return typeWithName(this.name());
		}
	}

	private static final String
	TypeNames[] = {
		"imap",
		"pop3",
		"rss"
	};


	/**
	 * Entry i of TypePorts, TypeSecurePorts and TypeClassNames belongs to TypeNames[i]; the loop
	 * counts by TypeNames, so a shorter array fails class initialization. The rss secure port 443
	 * is fixed, while the others come from configuration or SZSSL.
	 */
	private static final int
	IMAPPort = SZConfiguration.get(SZService.class).get("imap.port", 143),
	POPPort  = SZConfiguration.get(SZService.class).get("pop.port",  110),
	RSSPort  = SZConfiguration.get(SZService.class).get("rss.port",   80),
	TypePorts[] = {
		IMAPPort,
		POPPort,
		RSSPort
	},
	TypeSecurePorts[] = {
		SZSSL.IMAPPort,
		SZSSL.POPPort,
		443
	};

	private static final String
	IMAPStore = SZConfiguration.get(SZService.class).get("imap.store", "com.sun.mail.imap.IMAPStore"),
	POPStore = SZConfiguration.get(SZService.class).get("pop.store", "com.sun.mail.pop3.POP3Store"),
	RSSStore = SZConfiguration.get(SZService.class).get("rss.store", "alt.dev.szrss.SZRSSStore"),
	TypeClassNames[] = {
		IMAPStore,
		POPStore,
		RSSStore
	};

	private static final String
	ShouldDeleteMessagesKey = "shouldDeleteMessages";

	private static final String
	UniqueKeys[] = {
	};

	private static final String
	Keys[] = {
	};

	private static Map
	_types = null;

	/**
	 * Returns the shared map itself, so changes made through it affect every later lookup.
	 */
	public static Map
	_types() {
		return _types;
	}


	public Store
	messageStore() {
		Store result = null;

		if (this.type() != null) {
			Session session = this.session();

			if (session != null) {
				URLName urlName = this.urlName();

				if (urlName != null) {
					try {
						// JavaMail picks the store provider from the protocol of the URL name.
						result = session.getStore(urlName);
					} catch (Exception exception) {
						// Any failure is rethrown unchecked, with only the exception's text kept
						// in the message.
						throw new RuntimeException("SZService.messageStore: " + exception);
					}
				} else {
					throw new IllegalStateException("SZService.messageStore: null url name.");
				}
			} else {
				throw new IllegalStateException("SZService.messageStore: null session.");
			}
		} else {
			throw new IllegalStateException("SZService.messageStore: null type.");
		}

		return result;
	}
	
	static {
		// Runs after the arrays above because static initializers execute in textual order; placed
		// above them, it would read null arrays.
		_types = null;

		int
		count = TypeNames.length;

		_types = new HashMap();
		
		for (int index = 0; index < count; index += 1) {
			String name = TypeNames[index];
			int port = TypePorts[index];
			int securePort = TypeSecurePorts[index];
			String className = TypeClassNames[index];

			SZProvider.Type type = new SZService.Type();

			type.setName(name);
			type.setPort(port);
			type.setSecurePort(securePort);
			type.setClassName(className);

			_types.put(name, type);
		}
	}

	public static Collection
	publicTypes() {
		// Copies the values so that removing the rss type leaves the shared map intact; the result
		// holds imap and pop3 in the Types' natural order.
		List result = new ArrayList(_types().values());

		result.remove(_types().get("rss"));

		Collections.sort(result);

		return result;
	}

	public static SZService
	serviceOfTypeWithURLInStore(Type type, String url, SZStore store) {
		SZService result = null;

		if (type != null) {
			if (url != null) {
				if (store != null) {
					// The new object is created in the store, but this method does not save it.
					result = (SZService)SZObject.createInstanceOfClassInStore(SZService.class, store, null);

					result.setType(type);
					result.setURL(url);
				} else {
					throw new IllegalArgumentException("SZService.serviceOfTypeWithURLInStore: null store.");
				}
			} else {
				throw new IllegalArgumentException("SZService.serviceOfTypeWithURLInStore: null url.");
			}
		} else {
			throw new IllegalArgumentException("SZService.serviceOfTypeWithURLInStore: null type.");
		}

		return result;
	}

	public void
	setShouldDeleteMessages(boolean value) {
		this.takeValueForKey(value, ShouldDeleteMessagesKey);
	}

	public boolean
	shouldDeleteMessages() {
		boolean result = false;

		// A service with no stored value reads as false.
		Boolean value = (Boolean)this.valueForKey(ShouldDeleteMessagesKey);

		if (value != null) {
			result = value.booleanValue();
		}

		return result;
	}

	public static Type
	typeWithName(String name) {
		Type result = null;

		if (name != null) {
			// An unknown name gives null rather than an exception.
			result = (Type)_types.get(name);
		} else {
			throw new IllegalArgumentException("SZService.typeWithName: null name.");
		}

		return result;
	}

	public static Collection
	types() {
		// A live view of the map's values, in HashMap order.
		return _types().values();
	}
}
