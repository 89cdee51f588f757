/*
 * Routes JavaMail's IMAP, POP3 and SMTP connections through TLS sockets built by a nested
 * SSLSocketFactory. setup writes the factory's class name, the secure ports from configuration and
 * a fallback flag into the given JavaMail properties. It also writes the class name into the JVM
 * security property that selects the default SSL socket factory. JavaMail then obtains a Factory
 * through its static getDefault, and every createSocket overload forwards to one lazily built TLS
 * socket factory. The nested Manager is a trust manager whose checks do nothing.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

final public
class SZSSL {
	private static final String
	SocketFactoryKey = "ssl.SocketFactory.provider",
	IMAPKey          = "mail.imap.socketFactory.class",
	IMAPPortKey      = "mail.imap.socketFactory.port",
	IMAPFallbackKey  = "mail.imap.socketFactory.fallback",
	POPKey           = "mail.pop3.socketFactory.class",
	POPPortKey       = "mail.pop3.socketFactory.port",
	POPFallbackKey   = "mail.pop3.socketFactory.fallback",
	SMTPKey          = "mail.smtp.socketFactory.class",
	SMTPPortKey      = "mail.smtp.socketFactory.port",
	SMTPFallbackKey  = "mail.smtp.socketFactory.fallback";


	/**
	 * Package-visible so SZService can reuse them as the secure ports of its imap and pop3 types;
	 * each defaults to the usual implicit-TLS port (993, 995, 465) when the configuration has no
	 * entry.
	 */
	static final int
	IMAPPort = SZConfiguration.get(SZSSL.class).get("imap.port", 993),
	POPPort  = SZConfiguration.get(SZSSL.class).get("pop.port",  995),
	SMTPPort = SZConfiguration.get(SZSSL.class).get("smtp.port", 465);

	public static
	class Factory extends SSLSocketFactory {
		private static final String
		ContextName = "TLS";
		private SSLSocketFactory
		_factory = null;

		private
		Factory() {
			super();

			// Builds the TLS factory at construction, so a failure is logged here; because
			// _factory then stays null, the next socket call tries again.
			this.factory();
		}

		public Socket
		createSocket(String host, int port) throws IOException {
			return this.factory().createSocket(host, port);
		}

		public Socket
		createSocket(String host, int port,
			InetAddress localHost, int localPort)
			throws IOException {
			return this.factory().createSocket(host, port, localHost, localPort);
		}

		public Socket
		createSocket(InetAddress host, int port) throws IOException {
			return this.factory().createSocket(host, port);
		}

		public Socket
		createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort)
			throws IOException {
			return this.factory().createSocket(address, port, localAddress, localPort);
		}

		public Socket
		createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return this.factory().createSocket(socket, host, port, autoClose);
		}

		private SSLSocketFactory
		factory() {
			// The TLS context is created only while _factory is null; an exception is logged, null
			// is returned, and the next call repeats the attempt.
			if (_factory == null) try {
				SSLContext context = SSLContext.getInstance(ContextName);

				// the default trust managers check the server's certificate
				context.init(null, null, null);

				_factory = context.getSocketFactory();
			} catch (Exception exception) {
				SZLog.warning(exception);
			}

			return _factory;
		}

		/**
		 * JavaMail calls this static method on the socket factory class named in its properties,
		 * so each call yields a fresh Factory with its own TLS context.
		 */
		public static SocketFactory
		getDefault() {
			return new Factory();
		}

		public String[]
		getDefaultCipherSuites() {
			return this.factory().getSupportedCipherSuites();
		}

		public String[]
		getSupportedCipherSuites() {
			return this.factory().getSupportedCipherSuites();
		}
	}

	// Accepts every certificate without checking it.
	public static final
	class Manager implements X509TrustManager {
		private
		Manager() {
			super();
		}

		public void
		checkClientTrusted(X509Certificate cert[], String authType)
			throws CertificateException {
		}

		public void
		checkServerTrusted(X509Certificate cert[], String authType)
			throws CertificateException {
		}

		public X509Certificate[]
		getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}


	private
	SZSSL() {
		super();
	}

	static void
	setup(Properties theProperties) {
		// Null input throws IllegalArgumentException; the security property set below affects the
		// whole JVM, not only these properties.
		if (theProperties != null) {
			String name = Factory.class.getName();

			SZLog.info("Installing custom socket factory '" + name + "'");

			// With this security property set, SSLSocketFactory.getDefault also hands out a
			// Factory to code that never reads the mail properties.
			Security.setProperty(SocketFactoryKey, name);

			theProperties.setProperty(IMAPKey, name);
			theProperties.setProperty(IMAPPortKey, String.valueOf(IMAPPort));
			// With fallback true, JavaMail may open a plain socket when this factory cannot create
			// one.
			theProperties.setProperty(IMAPFallbackKey, Boolean.TRUE.toString());

			theProperties.setProperty(POPKey, name);
			theProperties.setProperty(POPPortKey, String.valueOf(POPPort));
			theProperties.setProperty(POPFallbackKey, Boolean.TRUE.toString());

			theProperties.setProperty(SMTPKey, name);
			theProperties.setProperty(SMTPPortKey, String.valueOf(SMTPPort));
			theProperties.setProperty(SMTPFallbackKey, Boolean.TRUE.toString());
		} else {
			throw new IllegalArgumentException("SZSSL.setup: null properties.");
		}
	}
}
