package alt.dev.szpop;

import java.io.PrintWriter;
import java.util.List;

final class SZPOPStat extends SZPOPCommand {
	private static final String Name = "STAT";
	static final long Size = 4000L;
SZPOPStat () {
	super();
}
boolean execute ( SZPOPSession aSession , PrintWriter writer , List someTokens ) {
	if ( super.execute(aSession,writer,someTokens)) {
		// +OK 2 1600 where the first number is the number of message and the
		// second the number of bytes in those messages.
		int count = aSession.uuids().size();
		// The byte total is a fixed Size per message, not the real sizes, so two messages report
		// "+OK 2 8000".
		writer.println("+OK " + count + " " + (count * Size));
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
