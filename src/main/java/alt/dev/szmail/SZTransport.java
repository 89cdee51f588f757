/*
 * Describes an account's outgoing SMTP connection. A single SMTP type is configured when the class
 * loads, and transports are created in a store with that type and a URL. Each send opens a
 * JavaMail Transport from the provider's session and URL, connects it, sends, and closes it.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZStore;

import java.io.ObjectStreamException;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;

// SZTransport: the SMTP side of an account, as SZService is its store side.
final public
class SZTransport extends SZProvider {
	public static
	class Type extends SZProvider.Type {
		// Keeps one shared instance per type name after deserialization.
		private
		Object readResolve() throws ObjectStreamException {
			return typeWithName(this.name());
		}
	}

	private static final String
	ShouldForwardKey = "shouldForward";

	private static final String
	UniqueKeys[] = {
	};

	private static final String
	Keys[] = {
	};

	/**
	 * The only transport type; its port and implementation class come from configuration when the
	 * class loads.
	 */
	private static final Type
	SMTP = new Type();

	static {
		SZConfiguration configuration = SZConfiguration.get(SZTransport.class);

		SMTP.setName("smtp");
		// Defaults to port 25 and to the JavaMail SMTP transport class unless the configuration
		// sets other values.
		SMTP.setPort(configuration.get("smtp.port", 25));
		SMTP.setSecurePort(SZSSL.SMTPPort);
		SMTP.setClassName(configuration.get("smtp.transport", "com.sun.mail.smtp.SMTPTransport"));
	}

	public static Type
	smtp() {
		return SMTP;
	}

	static Type
	typeWithName(String name) {
		if (name != null) {
			// Only the SMTP type's name is recognized; any other name gives null, and a null name
			// throws.
			return name.equals(SMTP.name()) ? SMTP : null;
		} else {
			throw new IllegalArgumentException("SZTransport.typeWithName: null name.");
		}
	}

	public static SZTransport
	transportOfTypeWithURLInStore(Type type, String url, SZStore store) {
		SZTransport result = null;

		if (type != null) {
			if (url != null) {
				if (store != null) {
					// Created with a null creation date; this method sets the type and URL but
					// does not save the object.
					result = (SZTransport)SZObject.createInstanceOfClassInStore(SZTransport.class, store, null);

					result.setType(type);
					result.setURL(url);
				} else {
					throw new IllegalArgumentException("SZTransport.transportOfTypeWithURLInStore: null store.");
				}
			} else {
				throw new IllegalArgumentException("SZTransport.transportOfTypeWithURLInStore: null url.");
			}
		} else {
			throw new IllegalArgumentException("SZTransport.transportOfTypeWithURLInStore: null type.");
		}

		return result;
	}

	public Transport
	messageTransport() {
		// Checks type, session and URL name in that order, each failing with
		// IllegalStateException; a failure from JavaMail is rethrown as a RuntimeException
		// carrying only its text.
		if (this.type() != null) {
			Session session = this.session();

			if (session != null) {
				URLName urlName = this.urlName();

				if (urlName != null) {
					try {
						return session.getTransport(urlName);
					} catch (Exception exception) {
						throw new RuntimeException("SZTransport.messageTransport: " + exception);
					}
				} else {
					throw new IllegalStateException("SZTransport.messageTransport: null url name.");
				}
			} else {
				throw new IllegalStateException("SZTransport.messageTransport: null session.");
			}
		} else {
			throw new IllegalStateException("SZTransport.messageTransport: null type.");
		}
	}

	public void
	sendMessage(Message message, Address[] recipients) throws javax.mail.MessagingException {
		// A new transport is connected for every call and is closed even when sending throws.
		Transport transport = this.messageTransport();

		transport.connect();
		try {
			transport.sendMessage(message, recipients);
		} finally {
			transport.close();
		}
	}

	public void
	setShouldForward(boolean value) {
		this.takeValueForKey(Boolean.valueOf(value), ShouldForwardKey);
	}

	public boolean
	shouldForward() {
		// An unset flag reads as false.
		Boolean value = (Boolean)this.valueForKey(ShouldForwardKey);

		return (value != null) && value.booleanValue();
	}
}
