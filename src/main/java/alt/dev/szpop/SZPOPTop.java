/*
 * Answers TOP with the header lines of one message, chosen by its 1-based number, followed by a
 * blank line and a terminating dot. A missing or non-positive number gives a usage error, and an
 * unknown number gives an error naming it.
 */
package alt.dev.szpop;

import alt.dev.szfoundation.SZLog;
import alt.dev.szmail.SZEnvelope;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;

final class SZPOPTop extends SZPOPCommand {
	private static final String Name = "TOP";
SZPOPTop () {
	super();
}
boolean execute ( SZPOPSession aSession , PrintWriter writer , List someTokens ) {
	if ( super.execute(aSession,writer,someTokens)) {
		if (( someTokens == null ) || someTokens.isEmpty()) {
			writer.println("-ERR Usage: TOP [message number] [Line number]");
		} else {
			int index = -1;
			try {
				// A number that cannot be parsed leaves index at -1, which leads to the usage
				// error below.
				index = Integer.parseInt((String)someTokens.get(0));
			} catch ( Exception e ) {
				SZLog.debug(e);
			}
			if ( index > 0 ) {
				// Message numbers are 1-based, while envelopeAtIndex takes a zero-based index.
				SZEnvelope envelope = aSession.envelopeAtIndex(index - 1);
				if ( envelope != null ) {
					try {
						// Only the headers are sent; the line count is ignored.
						writer.println("+OK Message follows");
						Enumeration e = envelope.mail().message().getAllHeaderLines();
						while ( e.hasMoreElements()) {
							writer.println(e.nextElement());
						}
						writer.println("");
						writer.println(".");
					} catch ( Exception e ) {
						// A failure while reading headers can come after "+OK" and some headers
						// have already been written.
						writer.println("-ERR ");
						SZLog.warning(e);
					}
				} else {
					writer.println("-ERR Message (" + index + ") does not exist.");
				}
			} else {
					writer.println("-ERR Usage: TOP [message number] [Line number]");
			}
		}
	}
	return true;
}
String name () {
	return Name;
}
int state () {
	return SZPOPSession.Transaction;
}
}
