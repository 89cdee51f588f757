/*
 * Fallback command that replies "-ERR ?" whatever tokens it gets and always returns true, keeping
 * the session open.
 */
package alt.dev.szpop;

import java.io.PrintWriter;
import java.util.List;

final class SZPOPUnknown extends SZPOPCommand {
	static final String Name = "UNKNOWN";
SZPOPUnknown () {
	super();
}
boolean execute ( SZPOPSession aSession , PrintWriter writer , List someTokens ) {
	writer.println("-ERR ?");
	return true;
}
String name () {
	return Name;
}
int state () {
	return SZPOPSession.AuthenticationReady;
}
}
