package alt.dev.zoe;

import alt.dev.szfoundation.SZString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Applies a form field to a component: the first registered handler that knows the field's
 * prefix ("text.", "boolean.") calls the component's setter.
 */
public final class SZFormValue {

	public interface Handler {
		boolean canHandleKey(String key);
		Object objectForValue(String value);
		String prefix();
		void takeValueForKey(Object object, String value, String key);
	}

	/**
	 * Handlers are tried in registration order. Every access synchronizes on this list.
	 */
	private static final List _handlers = new ArrayList();

	private SZFormValue() {
	}

	public static void registerHandler(Handler handler) {
		synchronized (_handlers) {
			// Null handlers and handlers already present (by equals) are ignored.
			if (handler != null && !_handlers.contains(handler)) {
				_handlers.add(handler);
			}
		}
	}

	/** "text.newPassword" with prefix "text." gives "setNewPassword". */
	public static String methodNameWithValue(String key, String prefix) {
		return "set" + SZString.capitalizeString(SZString.removePrefix(key, prefix));
	}

	public static void takeValueForKey(Object object, String value, String key) {
		synchronized (_handlers) {
			for (Iterator i = _handlers.iterator(); i.hasNext();) {
				Handler handler = (Handler) i.next();
				if (handler.canHandleKey(key)) {
					handler.takeValueForKey(object, value, key);
					// Only the first matching handler runs. A key that no handler accepts is
					// dropped without notice.
					return;
				}
			}
		}
	}
}
