/*
 * Handles USER by joining all argument tokens with single spaces into a name, so "USER a b" gives
 * "a b". It records that identity on the session and replies "+OK".
 */
package alt.dev.szpop;

import alt.dev.szfoundation.SZString;
import alt.dev.szmail.SZIdentity;

import java.io.PrintWriter;
import java.util.List;

final class SZPOPUser extends SZPOPCommand {
	private static final String Name = "USER";
SZPOPUser() {
	super();
}
boolean execute ( SZPOPSession aSession , PrintWriter writer , List someTokens ) {
	if ( super.execute(aSession,writer,someTokens)) {
		if (( someTokens == null ) || someTokens.isEmpty()) {
			writer.println("-ERR ");
		} else {
			// If setIdentity throws because the session is past AuthenticationReady, the exception
			// reaches run, which logs it and closes the connection.
			aSession.setIdentity(SZIdentity.identityWithName(SZString.componentsJoinedByString(someTokens," ")));
			writer.println("+OK ");
		}
	}
	return true;
}
String name () {
	return Name;
}
int state () {
	return SZPOPSession.AuthenticationReady;
}
}
