/*
 * Answers HELO with a single 250 line after resetting the session; it needs no authentication and
 * advertises no extensions.
 */
package alt.dev.szsmtp;

import java.io.PrintWriter;
import java.util.List;

final class SZSMTPHelo extends SZSMTPCommand {

private static final String Name = "HELO";

boolean execute(SZSMTPSession theSession,PrintWriter theWriter,List someTokens) {
	if (super.execute(theSession,theWriter,someTokens)) {
		theSession.reset();
		theWriter.println("250 Hello");
	}
	return true;
}
String name() {
	return SZSMTPHelo.Name;
}
int state() {
	return SZSMTPSession.NonAuthenticated;
}
}
