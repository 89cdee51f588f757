/*
 * Requires a sender and at least one recipient already on the session, then reads the message body
 * line by line up to a lone ".", removing the leading dot of dot-stuffed lines and ending each
 * line with CRLF. The text is parsed as a MimeMessage and saved to the session's account. Unless
 * the session is in the import state, the message is then sent to the session's recipients through
 * the account's transport. Any failure answers 554 with the exception message on one line, and the
 * session is reset in both cases.
 */
package alt.dev.szsmtp;

import alt.dev.szfoundation.SZLog;
import alt.dev.szmail.SZMail;
import alt.dev.szmail.SZTransport;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

// DATA: archives the message, then, unless the session imports, relays it through the account's transport.
final class SZSMTPData extends SZSMTPCommand {

private static final String Name = "DATA";

boolean execute(SZSMTPSession theSession,PrintWriter theWriter,List someTokens) {
	if (super.execute(theSession,theWriter,someTokens)) {
		if (theSession.sender() == null) {
			theWriter.println("503 No sender specified. Use MAIL first.");
		} else if (theSession.recipients().isEmpty()) {
			theWriter.println("503 No recipients specified. Use RCPT first.");
		} else {
			try {
				theWriter.println("354 Start mail input; end with <CRLF>.<CRLF>");
				StringBuffer aBuffer = new StringBuffer();
				String aLine;
				while ((aLine = theSession.reader().readLine()) != null && !aLine.equals(".")) {
					// Dot-unstuffing: "..x" becomes ".x", and a lone "." ends the data.
					aBuffer.append(aLine.startsWith(".") ? aLine.substring(1) : aLine).append("\r\n");
				}
				// End of stream before the terminator is a failure, not a short message.
				if (aLine == null) {
					throw new EOFException("connection closed before the end of the data");
				}
				MimeMessage aMessage = new MimeMessage(Session.getInstance(new Properties()),new ByteArrayInputStream(aBuffer.toString().getBytes()));
				// The message is saved before it is sent, so a transport failure leaves it saved
				// even though the client gets 554.
				SZMail.saveMessage(aMessage,theSession.account());
				if (theSession.state() != SZSMTPSession.Import) {
					SZTransport aTransport = theSession.account().transport();
					if (aTransport == null) {
						throw new IllegalStateException("no transport for " + theSession.account());
					}
					aTransport.sendMessage(aMessage,(Address[])theSession.recipients().toArray(new Address[0]));
				}
				theWriter.println("250 OK");
			} catch (Exception e) {
				SZLog.warning(e);
				// String.valueOf turns a null message into "null", and collapsing whitespace keeps
				// the reply on one line.
				theWriter.println("554 Transaction failed: " + String.valueOf(e.getMessage()).replaceAll("\\s+"," ").trim());
			}
			// Reset follows both success and failure, so the next message needs MAIL and RCPT
			// again.
			theSession.reset();
		}
	}
	return true;
}
String name() {
	return SZSMTPData.Name;
}
int state() {
	return SZSMTPSession.Authenticated;
}
}
