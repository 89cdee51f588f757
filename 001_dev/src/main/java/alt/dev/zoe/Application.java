package alt.dev.zoe;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZSystem;
import alt.dev.szmail.SZIdentity;
import alt.dev.szmail.SZMailFetcher;
import alt.dev.szmail.SZMailProcessor;

public final class Application {

	private Application() {
		super();
	}

	public static void main(final String args[]) throws Exception {
		SZLog.info("Using " + SZSystem.systemDirectory());

		SZIdentity.identities();
		SZMailProcessor.setupInGroup(SZSystem.group());
		SZMailFetcher.setupInGroup(SZSystem.group());

		while (SZSystem.shouldExit() == false) {
			Thread.sleep(1000);
		}
	}

}
