/*
 * Works out who is making the current request and keeps page state for each identity in one map
 * shared by the whole process. identity() resolves once per session object. It uses HTTP Basic
 * credentials or, for a loopback connection, the default identity. state() then finds or creates
 * the synchronized map for that identity, and every message, date, object and list accessor reads
 * and writes through it. Because state is keyed by identity, requests with the same identity share
 * messages and values, and unidentified requests share the bucket stored under the null key.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZLog;
import alt.dev.szmail.SZIdentity;
import alt.dev.szobject.SZStore;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import simple.http.GenericHeader;

/**
 * The identity of a request and what its pages keep between requests (messages, date, object, list),
 * in memory per identity.
 */
public final class SZSession {

	/**
	 * Shared by every session in the JVM: the keys are SZIdentity values and the values are
	 * per-identity synchronized maps.
	 */
	private static final Map _states = Collections.synchronizedMap(new HashMap());

	private SZContext _context = null;
	private SZIdentity _identity = null;
	/**
	 * A separate flag lets a null result be cached too; without it, an unidentified request would
	 * parse the header again on every call.
	 */
	private boolean _didIdentify = false;

	SZSession(SZContext context) {
		super();
		_context = context;
	}

	public SZIdentity identity() {
		if (_didIdentify == false) {
			_didIdentify = true;
			_identity = identityWithRequest();
		}
		return _identity;
	}

	private SZIdentity identityWithRequest() {
		String authorization = ((GenericHeader) _context.request()).getValue("Authorization");
		if (authorization != null && authorization.startsWith("Basic ")) {
			try {
				// The token after "Basic " is Base64-decoded into UTF-8 text of the form
				// name:signature; a malformed token throws and ends in the catch below.
				String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), "UTF-8");
				int index = credentials.indexOf(':');
				// index > 0 requires a non-empty name, and the signature is everything after the
				// first colon, so "ann:a:b" gives name "ann" and signature "a:b".
				if (index > 0) {
					return SZIdentity.identityWithNameAndSignature(credentials.substring(0, index), credentials.substring(index + 1));
				}
			} catch (Exception e) {
				SZLog.debug(e);
			}
			// A Basic header that cannot be used gives null and does not fall back to the loopback
			// default.
			return null;
		}
		// Without a Basic header, only a loopback connection can get the default identity, and
		// only if that identity auto-logs in or has no signature.
		if (_context.request().getInetAddress().isLoopbackAddress()) {
			SZIdentity identity = SZIdentity.defaultIdentity();
			if (Boolean.TRUE.equals(identity.hasAutoLogin()) || identity.hasSignature() == false) {
				return identity;
			}
		}
		return null;
	}

	private Map state() {
		// Locking the outer map makes the get-then-put atomic, so two threads cannot create two
		// state maps for one identity.
		synchronized (_states) {
			Map state = (Map) _states.get(identity());
			if (state == null) {
				state = Collections.synchronizedMap(new HashMap());
				_states.put(identity(), state);
			}
			return state;
		}
	}

	public SZStore store() {
		return identity().objectStore();
	}

	public void addMessageOfType(String message, int type) {
		// Locks the state map wrapper, the same monitor its synchronized methods use, so lookup,
		// creation and add happen as one step; the ArrayList inside has no locking of its own.
		synchronized (state()) {
			List messages = (List) state().get(Integer.valueOf(type));
			if (messages == null) {
				messages = new ArrayList();
				state().put(Integer.valueOf(type), messages);
			}
			messages.add(message);
		}
	}

	/**
	 * Removing the list means each message is handed out once; the result is null if no message of
	 * that type was added.
	 */
	public List takeMessagesOfType(int type) {
		return (List) state().remove(Integer.valueOf(type));
	}

	public SZDate date() {
		return (SZDate) state().get("date");
	}

	public void setDate(SZDate date) {
		state().put("date", date);
	}

	public void setObject(Object object) {
		state().put("object", object);
	}

	public void setList(List list) {
		state().put("list", list);
	}
}
