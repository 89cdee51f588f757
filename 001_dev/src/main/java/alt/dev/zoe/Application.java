package alt.dev.zoe;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZSystem;

public final class Application {

	private Application() {
		super();
	}

	public static void main(final String args[]) throws Exception {
		SZLog.info("Using " + SZSystem.systemDirectory());

		while (SZSystem.shouldExit() == false) {
			Thread.sleep(1000);
		}
	}

}
