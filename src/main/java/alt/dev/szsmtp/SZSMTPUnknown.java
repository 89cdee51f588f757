/*
 * Fallback reply for any command: writes 500 to the client and returns true so the session keeps
 * reading.
 */
package alt.dev.szsmtp;

import java.io.PrintWriter;
import java.util.List;

final class SZSMTPUnknown extends SZSMTPCommand {

static final String Name = "UNKNOWN";

boolean execute(SZSMTPSession theSession,PrintWriter theWriter,List someTokens) {
	theWriter.println("500 Command unrecognized");
	return true;
}
String name() {
	return SZSMTPUnknown.Name;
}
int state() {
	return SZSMTPSession.NonAuthenticated;
}
}
