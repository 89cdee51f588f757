/*
 * Replies 221 and always returns false, also when the base check fails; QUIT needs no
 * authentication.
 */
package alt.dev.szsmtp;

import java.io.PrintWriter;
import java.util.List;

final class SZSMTPQuit extends SZSMTPCommand {

private static final String Name = "QUIT";

boolean execute(SZSMTPSession theSession,PrintWriter theWriter,List someTokens) {
	if (super.execute(theSession,theWriter,someTokens)) {
		theWriter.println("221 Bye");
	}
	return false;
}
String name() {
	return SZSMTPQuit.Name;
}
int state() {
	return SZSMTPSession.NonAuthenticated;
}
}
