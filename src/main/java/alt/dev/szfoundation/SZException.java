/*
 * A runtime exception that keeps its own message, a creation date, an attached object and a
 * user-info map. The class name, method name and stack trace text are stored in that map under
 * fixed keys. exceptionWithMessage is the only path shown that sets the message and date.
 * Externalization writes and reads the four fields in the same fixed order, so the two methods
 * must change together.
 */
package alt.dev.szfoundation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * SZException
 * <br/><strong>Class Description.</strong>
 * <p>Runtime exception carrying a message, a date, an object and user info.</p>
 */
public final class SZException
extends RuntimeException
implements Externalizable
{
	private static final String ClassNameKey = "className";
	private static final String MethodNameKey = "methodName";
	private static final String StackTraceKey = "stackTrace";

	private String _message = null;
	private Date _date = null;
	private Object _object = null;
	private Map _userInfo = null;

	/**
	 * Externalizable needs this public no-argument constructor to rebuild an instance before
	 * readExternal runs.
	 */
	public
	SZException() {
		super();
	}

	public String className() {
		return((String)this.userInfo().get(SZException.ClassNameKey));
	}

	public Date date() {
		return _date;
	}
	public static SZException exceptionWithMessage(String message) {
		SZException exception = new SZException();
		exception.setMessage(message);
		exception.setDate(new Date());
		return(exception);
	}

	/**
	 * Returns only the message set here, so the message of RuntimeException is never used. It is
	 * null unless the factory or readExternal set it.
	 */
	public String getMessage() {
		return(_message);
	}

	public String methodName() {
		return((String)this.userInfo().get(SZException.MethodNameKey));
	}

	public Object object() {
		return _object;
	}
	public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException {
		this.setMessage((String)in.readObject());
		this.setDate((Date)in.readObject());
		this.setObject(in.readObject());
		this.setUserInfo((Map)in.readObject());
	}

	public void setClassName(String className) {
		this.userInfo().put(SZException.ClassNameKey, className);
	}

	private void setDate(Date date) {
		_date = date;
	}

	private void setMessage(String message) {
		_message = message;
	}

	public void setMethodName(String methodName) {
		this.userInfo().put(SZException.MethodNameKey, methodName);
	}

	public void setObject(Object object) {
		_object = object;
	}

	public void setStackTrace(Throwable throwable) {
		if (throwable != null) {
			StringWriter writer = new StringWriter();
			// The throwable's printed trace is captured as text. A null throwable is ignored.
			throwable.printStackTrace(new PrintWriter(writer, true));
			this.userInfo().put(SZException.StackTraceKey, writer.toString());
		}
	}

	public void setUserInfo(Map info) {
		_userInfo = info;
	}

	public String stackTrace() {
		return((String)this.userInfo().get(SZException.StackTraceKey));
	}

	public Map userInfo() {
		// The map is created on first use, so the key accessors never see a null map. After
		// setUserInfo(null) the next call creates a new empty map.
		if (_userInfo == null) {
			_userInfo = new HashMap();
		}
		return(_userInfo);
	}

	public void writeExternal(ObjectOutput out)
	throws IOException {
		out.writeObject(this.getMessage());
		out.writeObject(this.date());
		out.writeObject(this.object());
		// Goes through userInfo(), so an empty map is written rather than null.
		out.writeObject(this.userInfo());
	}
}
