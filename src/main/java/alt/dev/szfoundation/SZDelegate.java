/*
 * Forwards calls made through an interface proxy to a target held only by a weak reference. A call
 * whose target is gone, whose target does not respond to the method, or whose target returns null
 * gets SZInvocation.defaultValueForMethod instead. The proxy is built lazily and cached, unless
 * the target already implements the interface.
 */
package alt.dev.szfoundation;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * SZDelegate
 * <br/><strong>Class Description.</strong>
 * <p>Forwards calls made on a protocol interface to a weakly referenced target.</p>
 */
public final class SZDelegate
implements InvocationHandler
{
	private Reference _target = null;
	private Class _protocol = null;
	/**
	 * Cached proxy instance, created on the first proxy() call that needs one and reused
	 * afterwards.
	 */
	private transient Object _proxy = null;

	public
	SZDelegate(Object target, Class protocol) {
		// super:
		super();
		// intializers:
		this.setTarget(target);
		this.setProtocol(protocol);
	}

	/**
	 * Matches on the method name and arguments, not the interface Method itself, so a target only
	 * needs a method that SZInvocation finds by that name. Any null is replaced by the default
	 * value.
	 */
	public Object invoke(Object proxy, Method method, Object[] arguments)
	throws Throwable {
		Object value = null;
		Object target = this.target();
		if (target != null) {
			SZInvocation invocation = new SZInvocation(method.getName(), arguments);
			if (invocation.responds(target)) {
				value = invocation.invoke(target);
				if (value == null) {
					value = SZInvocation.defaultValueForMethod(method);
				}
			} else {
				value = SZInvocation.defaultValueForMethod(method);
			}
		} else {
			value = SZInvocation.defaultValueForMethod(method);
		}
		return(value);
	}

	public Class protocol() {
		return(_protocol);
	}

	public Object proxy() {
		Object proxy = null;
		Object target = this.target();
		Class protocol = this.protocol();
		// The constructor guarantees protocol is a non-null interface. If the target has been
		// collected, a proxy is returned that answers every call with default values.
		if (target != null && protocol.isAssignableFrom(target.getClass())) {
			// the target already implements the protocol, so it is used directly
			proxy = target;
		} else {
			if (_proxy == null) {
				_proxy = Proxy.newProxyInstance(protocol.getClassLoader(),
				new Class[] { protocol }, this);
			}
			proxy = _proxy;
		}
		return(proxy);
	}

	private void setProtocol(Class protocol) {
		if (protocol != null) {
			if (protocol.isInterface()) {
				_protocol = protocol;
			} else {
				throw(new IllegalArgumentException("SZDelegate.setProtocol: '"+protocol.getName()+"' not an interface."));
			}
		} else {
			throw(new IllegalArgumentException("SZDelegate.setProtocol: null value."));
		}
	}

	private void setTarget(Object target) {
		// A null target leaves _target null, so target() returns null and invoke always falls back
		// to default values.
		if (target != null) {
			_target = new WeakReference(target);
		}
	}

	public Object target() {
		Object object = null;
		if (_target != null) {
			object = _target.get();
		}
		return(object);
	}
}
