/*
 * Renders an HTML checkbox and turns its submitted value back into a Boolean setter call. The
 * component reads its name and its checked and disabled state from bindings, then writes an input
 * tag whose name carries the "boolean." prefix. The nested Handler is registered with SZFormValue
 * when the class is initialized and claims form keys with that same prefix. It converts the posted
 * string to a Boolean and invokes a matching void method on a target object by reflection.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRuntime;

import java.lang.reflect.Method;
import java.util.Map;

public final class SZCheckBox extends SZComponent {

// Public:

	public SZCheckBox(
					  SZContext context,
					  SZComponent parent,
					  Map bindings
					  ) {
		super(context, parent, bindings);
	}
	
	/**
	 * Returns whether to check this box.
	 */
	protected boolean checked() {
		Boolean boolValue = (Boolean) valueForBinding("checked");
		// A missing binding means unchecked, so an unbound box renders without the checked
		// attribute.
		if (boolValue == null)
			boolValue = Boolean.FALSE;
		return boolValue;
	}
	
	/**
	 * Returns whether to disable this button
	 * (returns false if .disabled is not found).
	 *
	 * @return	(Boolean) .disabled
	 */
	protected boolean disabled() {
		Boolean boolValue = (Boolean) valueForBinding("disabled");
		if (boolValue == null)
			boolValue = Boolean.FALSE;
		return boolValue;
	}
	
// Protected:
	
	protected String inputName() {
		String inputName = (String) valueForBinding("name");
		// A bound name "fancy" becomes "boolean.fancy", which is the form key the Handler later
		// recognizes by its prefix.
		if (inputName != null)
			inputName = new StringBuffer(prefix())
			.append(inputName)
			.toString();
		return inputName;
	}	
	
	protected String prefix() {
		return Prefix;
	}

	/**
	 * Returns the input field HTML.
	 */
	public String toString() {
		StringBuffer string = new StringBuffer();
		
		String inputName = this.inputName();
		boolean checked = this.checked();
		boolean disabled = this.disabled();
		
		// <input type="checkbox" name="boolean.fancy" value="true" checked>
		string.append("<input type=\"");
		string.append(this.type());
		string.append("\"");
		if (inputName != null) {
			string.append(" name=\"");
			string.append(inputName);
			string.append("\"");
		}
		string.append(" value=\"");
		// The value is always the string "true", so a submitted box maps back to Boolean.TRUE in
		// objectForValue.
		string.append(Boolean.TRUE);
		string.append("\"");
		if (checked) {
			string.append(" checked");
		}
		if (disabled) {
			string.append(" disabled");
		}
		string.append(">");
		
		return string.toString();
	}
	
	/**
	 * Returns the type of button.
	 *
	 * @see	alt.dev.zoe.SZCheckBox#Type
	 *
	 * @return	.type ("checkbox" by default)
	 */	
	protected String type() {
		return Type;
	}
	
// Private:
	
	private static class Handler implements SZFormValue.Handler {
		
		public boolean canHandleKey(String key) {
			boolean shouldHandle = false;
			if (key != null && key.startsWith(prefix()))
				shouldHandle = true;
			return shouldHandle;
		}
		
		private static SZFormValue.Handler handler() {
			return _Handler;
		}
		
		public Object objectForValue(String value) {
			Object object = null;
			// Boolean.valueOf yields TRUE only for "true" ignoring case; any other string gives
			// FALSE, and null is mapped to FALSE explicitly.
			if (value != null)
				object = Boolean.valueOf(value);
			else
				object = Boolean.FALSE;
			return object;
		}
		
		public String prefix() {
			return Prefix;
		}
		
		public void takeValueForKey(Object object,
									String value,
									String key) {
			if (object != null) {
				if (key != null) {
					// Get the Boolean value:
					Object takeValue = objectForValue(value);
					
					// Invoke the method, if found:
					try {
						String methodName = SZFormValue.methodNameWithValue(key, prefix());
						Class objectClass = SZRuntime.classForObject(object);
						Method method = objectClass.getMethod
							(methodName,
							 Boolean.class);
						// Only a public method taking one Boolean and returning void is called;
						// any lookup or invocation failure is logged at debug level and otherwise
						// ignored.
						if (method.getReturnType().equals(void.class)) {
							method.invoke(object, takeValue);
						}
					}
					catch (Exception e) {
						SZLog.debug(e.toString());
					}
				}
				else
					throw new IllegalArgumentException("SZCheckBox.Handler.takeValueForKey: null key.");
			}
			else
				throw new IllegalArgumentException("SZCheckBox.Handler.takeValueForKey: null object.");
		}
		
		private static final SZFormValue.Handler _Handler = new Handler();
	}
	
	static {
		
		// Runs once at class initialization, so SZFormValue knows this handler only after
		// SZCheckBox has been loaded.
		SZFormValue.registerHandler(Handler.handler());
		
	}
	
// Constants:
	
	// .type attribute of this checkbox
	private static final String Type = "checkbox";
	private static final String Prefix = "boolean.";
	
}
