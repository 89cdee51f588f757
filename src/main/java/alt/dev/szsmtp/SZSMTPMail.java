/*
 * Starts a transaction once authenticated: it joins the tokens, takes the text after the first
 * colon up to and including the first '>', and parses it as the sender.
 */
package alt.dev.szsmtp;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;

import java.io.PrintWriter;
import java.util.List;

import javax.mail.internet.InternetAddress;

final class SZSMTPMail extends SZSMTPCommand {

private static final String Name = "MAIL";

boolean execute(SZSMTPSession theSession,PrintWriter theWriter,List someTokens) {
	if (super.execute(theSession,theWriter,someTokens)) {
		String aString = (someTokens != null) ? SZString.componentsJoinedByString(someTokens," ") : "";
		int aColonIndex = aString.indexOf(':');
		if (aColonIndex > 0) {
			aString = aString.substring(aColonIndex + 1).trim();
			int anEndIndex = aString.indexOf('>');
			if (anEndIndex >= 0) {
				aString = aString.substring(0,anEndIndex + 1);
			}
			// Earlier transaction state is cleared before the new sender is set.
			theSession.reset();
			try {
				theSession.setSender(new InternetAddress(aString));
				theWriter.println("250 OK");
			} catch (Exception e) {
				SZLog.debug(String.valueOf(e) + " : " + aString);
				// A rejected address leaves the session without a sender, so a following DATA
				// answers 503.
				theSession.reset();
				theWriter.println("553 Invalid sender address");
			}
		} else {
			theWriter.println("501 Usage: MAIL FROM:<sender>");
		}
	}
	return true;
}
String name() {
	return SZSMTPMail.Name;
}
int state() {
	return SZSMTPSession.Authenticated;
}
}
