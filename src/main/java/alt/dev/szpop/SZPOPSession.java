/*
 * Serves one POP connection on its socket. run greets the client, reads lines, splits each into
 * tokens and looks up a command by the first token. It hands the remaining tokens, or null if
 * there are none, to that command's execute, until a command returns false or input ends, and then
 * closes the socket. The state moves from AuthenticationReady to AuthenticationUserset through
 * setIdentity, and to Transaction through authorize. store, and with it uuids and envelopeAtIndex,
 * work only in Transaction. The message list is built once per session and cached, so message
 * numbers stay stable for the whole connection.
 */
package alt.dev.szpop;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;
import alt.dev.szfoundation.SZUUID;
import alt.dev.szmail.SZEnvelope;
import alt.dev.szmail.SZIdentity;
import alt.dev.szobject.SZDescription;
import alt.dev.szobject.SZID;
import alt.dev.szobject.SZStore;
import alt.dev.szobject.SZTimeline;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class SZPOPSession implements Runnable {
	/**
	 * setIdentity and authorize each require the state just before the one they set, so a session
	 * can only move forward through these values.
	 */
	static final int AuthenticationReady = 0;
	static final int AuthenticationUserset = 1;
	static final int Transaction = 2;
	// Maximum number of (most recent) messages exposed per session; 0 means no limit.
	private static final int FetchLimit = SZConfiguration.get(SZPOPSession.class).get("fetch.limit",0);
	private Socket _socket = null;
	private SZPOP _server = null;
	private int _state = AuthenticationReady;
	private SZIdentity _identity = null;
	/**
	 * Byte-array message UUIDs, filled lazily by uuids(). Position i holds message number i+1 as
	 * clients see it.
	 */
	private List _uuids = null;
SZPOPSession ( SZPOP aPOP , Socket aSocket ) {
	super();
	setServer(aPOP);
	setSocket(aSocket);
}
/**
 * Completes login. It needs a user set first, and an identity equal to the one given to
 * setIdentity.
 */
void authorize ( SZIdentity anIdentity ) {
	if ( state() != AuthenticationUserset ) {
		throw new IllegalStateException("SZPOPSession.authorize: " + state());
	} else if ( anIdentity == null ) {
		throw new IllegalArgumentException("SZPOPSession.authorize: null identity.");
	} else if ( ! anIdentity.equals(identity())) {
		throw new IllegalArgumentException("SZPOPSession.authorize: invalid identity.");
	} else {
		setState(Transaction);
	}
}
/**
 * Clearing the field after closing means a second call, from run and then finalize, does nothing.
 * A failure to close is logged, not thrown.
 */
private void close () {
	if ( _socket != null ) {
		try {
			_socket.close();
		} catch ( Exception e ) {
			SZLog.warning(e);
		}
		_socket = null;
	}
}
/**
 * Maps a zero-based index into the cached UUID list to an envelope in the identity's store. An
 * out-of-range index gives null. When the store has no object for that ID, an instance is created
 * in the store through the class description.
 */
SZEnvelope envelopeAtIndex ( int index ) {
	List uuids = uuids();
	int count = uuids.size();
	SZEnvelope answer = null;
	if (( index >= 0 ) && ( index < count )) {
		SZID id = SZID.idWithUUIDOfClass((byte [])uuids.get(index),SZEnvelope.class);
		SZStore store = store();
		answer = (SZEnvelope)store.objectWithID(id);
		if ( answer == null ) {
			SZDescription description = SZDescription.descriptionForClass(SZEnvelope.class);
			answer = (SZEnvelope)description.createInstanceInStore(store,id);
		}
	}
	return answer;
}
protected void finalize ( ) throws Throwable {
	close();
	super.finalize();
}
SZIdentity identity () {
	return _identity;
}
public void run () {
	try {
		Socket server = socket();
		BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()));
		PrintWriter out = new InternetPrintWriter(server.getOutputStream(),true);
		boolean done = false;

		SZLog.debug(server);
		out.println("+OK Hi");
		while ( ! done ) {
			// readLine returns null at end of stream, which ends the loop.
			String aLine = in.readLine();
			if ( aLine != null ) {
				List someTokens = tokens(aLine);
SZLog.debug("aLine: " + aLine);
SZLog.debug("someTokens: " + someTokens);
				// Blank or whitespace-only lines give null tokens and are skipped without a reply.
				if ( someTokens != null ) {
					String aCommandName = (String)someTokens.get(0);
					SZPOPCommand aCommand = SZPOPCommand.commandWithName(aCommandName);
SZLog.debug("aCommandName: " + aCommandName);
SZLog.debug("aCommand: " + aCommand);
					// When commandWithName gives null, the line gets no reply here.
					if ( aCommand != null ) {
						// remove(Object) drops the first equal element, which is index 0, the
						// command name. An empty remainder becomes null, so commands check for
						// both.
						someTokens.remove(aCommandName);
						if ( someTokens.isEmpty() ) {
							someTokens = null;
						}
SZLog.debug("someTokens: " + someTokens);
						// A command that returns false ends the session.
						done = ! aCommand.execute(this,out,someTokens);
SZLog.debug("Done: " + aCommand);
					}
				}
			} else {
				done = true;
			}
		}
	} catch ( Throwable t ) {
		// Any error, including an IllegalStateException from the state checks, is logged, and the
		// connection is then closed below.
		SZLog.warning(t);
	}
	close();
}
private SZPOP server () {
	return _server;
}
/**
 * Records the claimed user without checking it. This is allowed only in AuthenticationReady; in
 * any other state it throws.
 */
void setIdentity ( SZIdentity anIdentity ) {
	if ( state() != AuthenticationReady ) {
		throw new IllegalStateException("SZPOPSession.setIdentity: " + state());
	} else {
		_identity = anIdentity;
		setState(AuthenticationUserset);
	}
}
private void setServer ( SZPOP aPOP ) {
	if ( aPOP == null ) {
		throw new IllegalArgumentException("SZPOPSession.setServer: null value.");
	} else {
		_server = aPOP;
	}
}
private void setSocket ( Socket aSocket ) {
	if ( aSocket == null ) {
		throw new IllegalArgumentException("SZPOPSession.setSocket: null value.");
	} else {
		_socket = aSocket;
	}
}
private void setState ( int state ) {
	_state = state;
}
Socket socket () {
	return _socket;
}
int state () {
	return _state;
}
/**
 * Returns the logged-in identity's object store. It throws unless the session is in Transaction.
 */
private SZStore store () {
	if ( state() != Transaction ) {
		throw new IllegalStateException("SZPOPSession.store: " + state());
	}
	return identity().objectStore();
}
/**
 * Returns null for null, empty or whitespace-only lines. Otherwise it returns the space-separated
 * parts of the trimmed line.
 */
private List tokens ( String aLine ) {
	List answer = null;
	if (( aLine != null ) && ( aLine.length() > 0 )) {
		String line = SZString.trimWhitespace(aLine);
		if ( line.length() > 0 ) {
			answer = SZString.componentsSeparatedBySpace(line);
		}
	}
	return answer;
}
List uuids () {
	if ( _uuids == null ) {
		SZStore store = store();
		_uuids = (List)SZTimeline.uuidsOfClassInStore(SZEnvelope.class,store);
		if ( _uuids != null ) {
			int aLimit = FetchLimit;
			int aCount = _uuids.size();
			// For example, with a limit of 100 and 250 messages, the list is sorted by time and
			// subList(150,250) keeps the newest 100. That slice is copied into a new ArrayList.
			if (( aLimit > 0 ) && ( aCount > aLimit )) {
				// Keep only the most recent messages.
				Collections.sort(_uuids,SZUUID.TimeComparator.comparator());
				_uuids = new ArrayList(_uuids.subList(aCount - aLimit,aCount));
			}
		}
		// A null timeline result becomes an empty list, so callers can use size and iterator
		// without checking.
		if ( _uuids == null ) {
			_uuids = Collections.EMPTY_LIST;
		}
	}
	return _uuids;
}
}
