package alt.dev.zoe;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZSystem;
import alt.dev.szmail.SZIdentity;
import alt.dev.szmail.SZMailFetcher;
import alt.dev.szmail.SZMailProcessor;
import alt.dev.szpop.SZPOP;
import alt.dev.szqotd.SZQOTD;
import alt.dev.szrpcservice.SZRPCService;
import alt.dev.szsmtp.SZSMTP;

import java.io.IOException;

public final class Application {

	private Application() {
		super();
	}

	public static void main(final String args[]) throws Exception {
		SZLog.info("Using " + SZSystem.systemDirectory());

		SZIdentity.identities();
		SZMailProcessor.setupInGroup(SZSystem.group());
		SZMailFetcher.setupInGroup(SZSystem.group());

		try { SZPOP.server().start(null); } catch (IOException exception) { SZLog.error(exception); }
		try { SZSMTP.server().start(null); } catch (IOException exception) { SZLog.error(exception); }
		try { SZQOTD.server().start(); } catch (IOException exception) { SZLog.error(exception); }
		try { SZRPCService.start(); } catch (Exception exception) { SZLog.error(exception); }

		while (SZSystem.shouldExit() == false) {
			Thread.sleep(1000);
		}
	}

}
