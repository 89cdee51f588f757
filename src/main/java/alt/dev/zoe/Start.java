/*
 * Entry point that sets up the class loader and logging, swaps System.err and System.out for
 * SZLog.Null wrappers, turns on headless AWT and then passes args to Application.main.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZClassLoader;
import alt.dev.szfoundation.SZLog;

public final class Start {

	private Start() {
		super();
	}

	public static void main(final String args[]) throws Exception {
        try {
        	SZClassLoader.setup();			

			SZLog.info("starting...");
			SZLog.setVerbosity(3);

			// Disable System.err

			System.setErr(new SZLog.Null(System.err));

			// Disable System.out

			System.setOut(new SZLog.Null(System.out));
			System.setProperty("java.awt.headless", "true");

			// Execute Application

            alt.dev.zoe.Application.main(args);
        } catch (final Throwable t) {
        	// Once the streams have been swapped, this println goes through the SZLog.Null
        	// wrapper; the throwable and its cause are then logged and the process exits with
        	// status 0.
        	System.out.println("(ERROR) Application.main: " + t);
			SZLog.error(t);
			SZLog.error(t.getCause());
			System.exit(0);
        }
	}

}
