/*
 * Starts the server. main loads identities, sets up mail processing and fetching, and starts POP,
 * SMTP, QOTD, the RPC service and the web server, logging each failure so one failing service does
 * not stop the rest. It then checks once a second whether the system should exit and closes the
 * web server at the end. startWeb builds the HTTP server at most once, links URL patterns to
 * services, and registers a Web entry whose base URI, made from the local host address and port,
 * is also given to SZContext.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRegistry;
import alt.dev.szfoundation.SZSystem;
import alt.dev.szmail.SZIdentity;
import alt.dev.szmail.SZMailFetcher;
import alt.dev.szmail.SZMailProcessor;
import alt.dev.szpop.SZPOP;
import alt.dev.szqotd.SZQOTD;
import alt.dev.szrpcservice.SZRPCService;
import alt.dev.szsmtp.SZSMTP;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;

import simple.http.serve.FileContext;
import simple.http.serve.Server;

public final class Application {

	private static Server _server = null;
	private static Web _web = null;

	private Application() {
		super();
	}

	public static void main(final String args[]) throws Exception {
		SZLog.info("Using " + SZSystem.systemDirectory());

		SZIdentity.identities();
		SZMailProcessor.setupInGroup(SZSystem.group());
		SZMailFetcher.setupInGroup(SZSystem.group());

		try { SZPOP.server().start(null); } catch (IOException exception) { SZLog.error(exception); }
		// For SMTP, a null delegate accepts every client.
		try { SZSMTP.server().start(null); } catch (IOException exception) { SZLog.error(exception); }
		try { SZQOTD.server().start(); } catch (IOException exception) { SZLog.error(exception); }
		try { SZRPCService.start(); } catch (Exception exception) { SZLog.error(exception); }
		try { startWeb(); } catch (Exception exception) { SZLog.error(exception); }

		// The SMTP listener runs on a daemon thread, so main has to stay alive for it to keep
		// serving.
		while (SZSystem.shouldExit() == false) {
			Thread.sleep(1000);
		}
		if (_server != null) {
			_server.close();
		}
	}

	// Starts the web server once per JVM and returns its port (0: disabled).
	public static synchronized int startWeb() throws Exception {
		int port = SZConfiguration.get(MainService.class).get("port", 10080);
		// Port 0 returns 0 without building a server; with synchronized and the null check, later
		// calls return the port without a second server.
		if (port == 0) {
			SZLog.info("HTTP disabled.");
		} else if (_server == null) {
			Server server = new Server(new FileContext(SZSystem.homeDirectory()));
			server.load(AboutService.Name, AboutService.Name);
			server.link(AboutService.Pattern, AboutService.Name);
			// "/" also goes to AboutService, whose locationWithContext points it at /about/.
			server.link("/", AboutService.Name);
			server.load(StylesheetService.Name, StylesheetService.Name);
			server.link(StylesheetService.Pattern, StylesheetService.Name);
			server.load(AuthenticationService.Name, AuthenticationService.Name);
			server.link(AuthenticationService.Pattern, AuthenticationService.Name);
			server.load(InspectorService.Name, InspectorService.Name);
			server.link(InspectorService.Pattern, InspectorService.Name);
			// If connect throws, _server stays null, so a later call tries again.
			server.connect(port);
			String base = "http://" + InetAddress.getLocalHost().getHostAddress() + ":" + port;
			SZContext.setBaseURI(base);
			_web = new Web(base);
			SZRegistry.register(_web);
			// Assigned last, so _server is set only once every step has succeeded.
			_server = server;
			SZLog.info(base);
		}
		return port;
	}

	// The registry entry of the web server: SZRPCService makes permalinks with it.
	public static final class Web {
		private final String _base;

		Web(String base) {
			_base = base;
		}

		public int registryAccess() { return SZRegistry.PublicAccess; }
		public String registryID() { return "http"; }
		public int registryStatus() { return SZRegistry.RunningStatus; }
		public URI registryURI() { return URI.create(_base); }

		public URI registryURIForObject(Object object) {
			MainService service = MainService.serviceForClass(object.getClass());
			return (service == null) ? null : URI.create(_base + service.pathForObject(object, null));
		}
	}

}
