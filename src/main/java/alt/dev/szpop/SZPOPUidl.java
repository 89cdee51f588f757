/*
 * Answers UIDL. With no argument, it lists each cached message as its 1-based number and
 * hex-encoded UUID, ending with a dot. With a number, it replies with one line giving that
 * message's ID as a UUID string, or an error.
 */
package alt.dev.szpop;

import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZLog;
import alt.dev.szobject.SZObject;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

final class SZPOPUidl extends SZPOPCommand {
	private static final String Name = "UIDL";
SZPOPUidl () {
	super();
}
boolean execute ( SZPOPSession aSession , PrintWriter writer , List someTokens ) {
	if ( super.execute(aSession,writer,someTokens)) {
		if (( someTokens == null ) || someTokens.isEmpty()) {
			int counter = 1;
			writer.println("+OK unique-id listing follows");
			// The counter advances with the iterator, so each listed number is one more than the
			// index envelopeAtIndex accepts.
			for ( Iterator i = aSession.uuids().iterator(); i.hasNext(); counter++ ) {
				writer.println(Integer.toString(counter) + " " + SZHexCoder.encode((byte [])i.next()));
			}
			writer.println(".");
		} else {
			int index = -1;
			try {
				index = Integer.parseInt((String)someTokens.get(0));
			} catch ( Exception e ) {
				SZLog.debug(e);
			}
			// Zero, negative or unparseable numbers get the usage error.
			if ( index > 0 ) {
				SZObject object = aSession.envelopeAtIndex(index - 1);
				if ( object != null ) {
					writer.println("+OK " + index + " " + object.id().uuidString());
				} else {
					writer.println("-ERR Message (" + index + ") does not exist.");
				}
			} else {
					writer.println("-ERR Usage: UIDL [message number]");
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
