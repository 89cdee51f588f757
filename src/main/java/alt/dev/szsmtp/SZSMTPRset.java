/*
 * Handles RSET by dropping the session's sender, account and recipients, then replying 250. It
 * returns true so the connection stays open.
 */
package alt.dev.szsmtp;

import java.io.PrintWriter;
import java.util.List;

final class SZSMTPRset extends SZSMTPCommand {

private static final String Name = "RSET";

boolean execute(SZSMTPSession theSession,PrintWriter theWriter,List someTokens) {
	theSession.reset();
	theWriter.println("250 OK");
	return true;
}
String name() {
	return SZSMTPRset.Name;
}
int state() {
	return SZSMTPSession.NonAuthenticated;
}
}
