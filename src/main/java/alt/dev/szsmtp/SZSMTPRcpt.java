/*
 * Handles the RCPT command: once the inherited check passes and the session has a sender, it
 * rejoins the argument tokens and takes the text after the first colon as an address. A new
 * address is added to the session's recipient collection, and the client gets an SMTP status line
 * in every case.
 */
package alt.dev.szsmtp;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;

import java.io.PrintWriter;
import java.util.List;

import javax.mail.internet.InternetAddress;

final class SZSMTPRcpt extends SZSMTPCommand {

private static final String Name = "RCPT";

boolean execute(SZSMTPSession theSession,PrintWriter theWriter,List someTokens) {
	if (super.execute(theSession,theWriter,someTokens)) {
		if (theSession.sender() != null) {
			if (someTokens != null && someTokens.size() > 0) {
				String aString = SZString.componentsJoinedByString(someTokens," ");
				int aColonIndex = aString.indexOf(':');
				if (aColonIndex > 0) {
					aString = aString.substring(aColonIndex + 1).trim();
					try {
						InternetAddress anAddress = new InternetAddress(aString);
						// A repeated address gets 250 again but adds no second entry, as matching
						// is by InternetAddress equality.
						if (!theSession.recipients().contains(anAddress)) {
							theSession.recipients().add(anAddress);
						}
						theWriter.println("250 OK");
					} catch (Exception e) {
						SZLog.debug(String.valueOf(e) + " : " + aString);
						theWriter.println("501 Invalid recipient address");
					}
				}
				else {
					theWriter.println("501 Usage: RCPT TO:<recipient>");
				}
			} else {
				theWriter.println("501 Usage: RCPT TO:<recipient>");
			}
		} else {
			theWriter.println("503 No sender specified. Use MAIL first.");
		}
	}
	// Returns true in every case, so the session loop keeps reading whatever reply was sent.
	return true;
}
String name() {
	return SZSMTPRcpt.Name;
}
int state() {
	return SZSMTPSession.Authenticated;
}
}
