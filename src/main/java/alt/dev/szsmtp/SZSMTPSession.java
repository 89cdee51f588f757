/*
 * Serves one client connection. run sends a greeting, then reads lines and splits each into
 * tokens. It looks up a command by the first token and passes it this session, the writer and the
 * remaining tokens. This goes on until a command returns false, input ends or the system should
 * exit. Commands share state through this object: the identity, the sender with its resolved
 * account, and the recipient collection. setIdentity must come before a non-null setSender,
 * because resolving a sender reads the identity's store. The socket is closed when run ends,
 * normally or after any throwable.
 */
package alt.dev.szsmtp;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;
import alt.dev.szfoundation.SZSystem;
import alt.dev.szmail.SZAccount;
import alt.dev.szmail.SZAddress;
import alt.dev.szmail.SZIdentity;
import alt.dev.szpop.InternetPrintWriter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.mail.Address;

final class SZSMTPSession implements Runnable {

/**
 * setIdentity sets Authenticated, then moves on to Import when importing is asked for.
 */
final static int NonAuthenticated = 0;
final static int Authenticated = 1;
final static int Import = 3;

private SZSMTP _server = null;
private Socket _socket = null;
private int _state = SZSMTPSession.NonAuthenticated;
private SZIdentity _identity = null;
private Address _sender = null;
private SZAccount _account = null;
/**
 * Commands add to this collection directly, and reset clears it in place rather than replacing it.
 */
private final Collection _recipients = new ArrayList();
private BufferedReader _reader = null;

SZSMTPSession(SZSMTP theSMTP, Socket aSocket) {
	super();
	setServer(theSMTP);
	setSocket(aSocket);
}

SZAccount account() {
	return _account;
}
private void close() {
	if (_socket != null) {
		try {
			_socket.close();
		} catch (Exception e) {
			SZLog.warning(e);
		}
		// Nulling the field turns a later close, such as the one in finalize after run, into a
		// no-op.
		_socket = null;
	}
}
protected void finalize() throws Throwable {
	close();
	super.finalize();
}
SZIdentity identity() {
	return _identity;
}
BufferedReader reader() {
	return _reader;
}
Collection recipients() {
	return _recipients;
}
/**
 * Passing null to setSender also drops the resolved account.
 */
void reset() {
	setSender(null);
	recipients().clear();
}
public void run() {
	try {
		Socket aSocket = socket();
		BufferedReader aReader = new BufferedReader(new InputStreamReader(aSocket.getInputStream()));
		PrintWriter aWriter = new InternetPrintWriter(aSocket.getOutputStream(),true);
		String aLine;
		boolean shouldContinue = true;

		setReader(aReader);
		SZLog.debug(aSocket);
		aWriter.println("220 ESMTP Service ready");
		while (!SZSystem.shouldExit() && shouldContinue) {
			aLine = aReader.readLine();
			if (aLine != null) {
				// A blank line makes tokens return null, so the line is skipped without a reply.
				List someTokens = this.tokens(aLine);
				SZLog.debug("aLine: " + aLine);
				SZLog.debug("someTokens: " + someTokens);
				if (someTokens != null) {
					String aCommandName = (String)someTokens.get(0);
					SZSMTPCommand aCommand = SZSMTPCommand.commandWithName(aCommandName);
					SZLog.debug("aCommandName: " + aCommandName);
					SZLog.debug("aCommand: " + aCommand);
					// When no command matches, nothing is written and the loop reads the next
					// line.
					if (aCommand != null) {
						// remove(Object) drops the first token equal to the name and leaves only
						// the arguments. An empty remainder becomes null, which commands such as
						// RCPT treat as having no arguments.
						someTokens.remove(aCommandName);
						if (someTokens.isEmpty()) {
							someTokens = null;
						}
						SZLog.debug("someTokens: " + someTokens);
						shouldContinue = aCommand.execute(this,aWriter,someTokens);
					}
				}
			} else {
				shouldContinue = false;
			}
		}
	} catch (Throwable t) {
		SZLog.warning(t);
	}
	close();
}
Address sender() {
	return _sender;
}
private SZSMTP server() {
	return _server;
}
void setIdentity(SZIdentity theIdentity,boolean shouldImport) {
	if (theIdentity != null) {
		_identity = theIdentity;
		this.setState(SZSMTPSession.Authenticated);
		if (shouldImport) {
			this.setState(SZSMTPSession.Import);
		}
	} else {
		throw new IllegalArgumentException("SZSMTPSession.setIdentity: null value.");
	}
}
private void setReader(BufferedReader theReader) {
	_reader = theReader;
}
void setSender(Address theSender) {
	_sender = theSender;
	_account = null;
	// Either the stored address belongs to an account of this same identity, or a RuntimeException
	// is thrown. In the failing case the sender is already assigned but the account stays null.
	if (_sender != null) {
		SZAddress anAddress = SZAddress.existingAddressWithAddressInStore(_sender,this.identity().store());
		if (anAddress != null && anAddress.account() != null && anAddress.account().identity().equals(this.identity())) {
			_account = anAddress.account();
			SZLog.debug(_account);
		} else {
			throw new RuntimeException("SZSMTPSession.setSender: invalid sender.");
		}
	}
}
private void setServer(SZSMTP theSMTP) {
	if (theSMTP != null) {
		_server = theSMTP;
	} else {
		throw new IllegalArgumentException("SZSMTPSession.setServer: null value.");
	}
}
private void setSocket(Socket aSocket) {
	if (aSocket != null) {
		_socket = aSocket;
	} else {
		throw new IllegalArgumentException("SZSMTPSession.setSocket: null value.");
	}
}
private void setState(int theValue) {
	_state = theValue;
}
Socket socket() {
	return _socket;
}
int state() {
	return _state;
}
/**
 * Returns null for null input and for input that is only whitespace, for example "  ".
 */
private List tokens(String aString) {
	List someTokens = null;

	if (aString != null) {
		aString = SZString.trimWhitespace(aString);
		if (aString.length() > 0) {
			someTokens = SZString.componentsSeparatedBySpace(aString);
		}
	}
	return someTokens;
}
}
