/*
 * Base of the SMTP commands. A static table built at class load maps each command name to one
 * shared instance, and commandWithName looks names up without regard to case, falling back to the
 * SZSMTPUnknown entry. Subclasses call execute first; it compares the session's state with the
 * command's required state and answers 530 when the session's state is too low. Because one
 * instance serves every session, per-connection data belongs on the session.
 */
package alt.dev.szsmtp;

import alt.dev.szfoundation.SZLog;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class SZSMTPCommand {

private static final Class[] CommandClasses = {
	SZSMTPHelo.class,
	SZSMTPEhlo.class,
	SZSMTPAuth.class,
	SZSMTPMail.class,
	SZSMTPRcpt.class,
	SZSMTPData.class,
	SZSMTPRset.class,
	SZSMTPQuit.class,
	SZSMTPUnknown.class};

private static final Map _commands = new HashMap();

static {
	for (int i = 0; i < CommandClasses.length; i++) {
		try {
			SZSMTPCommand aCommand = (SZSMTPCommand)CommandClasses[i].newInstance();
			// When a name is registered twice, the later class replaces the earlier one and a
			// warning is logged.
			if (_commands.put(aCommand.name(), aCommand) != null) {
				SZLog.warning("SZSMTPCommand: duplicate command '" + aCommand.name() + "'.");
			}
		} catch (Exception e) {
			// A class that fails to instantiate is logged and left out, so its name then resolves
			// to the unknown command.
			SZLog.warning(e);
		}
	}
}

static SZSMTPCommand commandWithName(String theName) {
	if (theName != null) {
		// Upper-casing lets "ehlo" find EHLO.
		SZSMTPCommand aCommand = (SZSMTPCommand)_commands.get(theName.toUpperCase());
		if (aCommand == null) {
			aCommand = (SZSMTPCommand)_commands.get(SZSMTPUnknown.Name);
		}
		return aCommand;
	}
	throw new IllegalArgumentException("SZSMTPCommand.commandWithName: null name.");
}

boolean execute(SZSMTPSession theSession,PrintWriter theWriter,List someTokens) {
	if (theSession == null) {
		throw new IllegalArgumentException("SZSMTPCommand.execute: null session.");
	}
	if (theWriter == null) {
		throw new IllegalArgumentException("SZSMTPCommand.execute: null writer.");
	}
	// States compare as integers: a session at or above the command's level passes.
	if (theSession.state() >= state()) {
		return true;
	}
	theWriter.println("530 Authentication required");
	return false;
}
abstract String name();
abstract int state();
public String toString() {
	return name();
}
}
