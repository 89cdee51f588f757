package alt.dev.szsmtp;

import java.io.PrintWriter;
import java.util.List;

final class SZSMTPEhlo extends SZSMTPCommand {

private static final String Name = "EHLO";

boolean execute(SZSMTPSession theSession,PrintWriter theWriter,List someTokens) {
	if (super.execute(theSession,theWriter,someTokens)) {
		theSession.reset();
		// "250-" marks that more reply lines follow; the last line uses "250 ".
		theWriter.println("250-Hello");
		theWriter.println("250 AUTH PLAIN LOGIN");
	}
	return true;
}
String name() {
	return SZSMTPEhlo.Name;
}
int state() {
	return SZSMTPSession.NonAuthenticated;
}
}
