/*
 * Looks up and calls a public "specification" method on a companion class that SZRuntime resolves
 * from the first object, a package name and the suffix "Ligature". Both public overloads gather
 * their arguments into one array with the object first. specificationWithObjects then chooses the
 * package of the first argument outside the core packages, resolves the class, and looks for a
 * method whose parameter types are exactly the arguments' runtime classes. It calls that method
 * only when it returns an SZSpecification; every other outcome yields null.
 */
package alt.dev.szobject;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRuntime;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class SZLigature {
	
	private static final String[] CorePackageNames;
	private static final String Suffix = "Ligature";
	private static final String MethodName = "specification";
	
	static {
		final String[] packageNames = new String[] {
			SZLog.class.getPackage().getName(),
			SZLigature.class.getPackage().getName()
		};
		// Sorted because packageForObjects searches this array with binarySearch.
		Arrays.sort(packageNames);
		CorePackageNames = packageNames;
	}
	
	private SZLigature() {
		super();
	}
	
	/**
	 * Returns the package of the first object whose package is not a core one. It returns null
	 * when every object is core or has no package.
	 */
	private static Package packageForObjects(final Object[] objects) {
		if(objects == null) {
			throw new IllegalArgumentException("SZLigature.packageForObjects: null objects.");
		}
		Package result = null;
		for(final Object object : objects) {
			final Package objectPackage = SZRuntime.classForObject(object).getPackage();
			if(objectPackage != null && Arrays.binarySearch(CorePackageNames , objectPackage.getName()) < 0) {
				result = objectPackage;
				break;
			}
		}
		return result;
	}
	
	public static SZSpecification specification(final Object object , final Object value) {
		if(object == null) {
			throw new IllegalArgumentException("SZLigature.specification: null object.");
		}
		else if(value == null) {
			throw new IllegalArgumentException("SZLigature.specification: null value.");
		}
		final Class valueClass = value.getClass();
		// An array value is spread into the array overload; a primitive array fails this cast with
		// ClassCastException.
		if(valueClass.isArray()) {
			return specification(object , (Object[])value);
		}
		else if(object.equals(value)) {
			return null;
		}
		else {
			final Object values[] = new Object[] {object , value};
			return specificationWithObjects(values);
		}
	}
	
	public static SZSpecification specification(final Object object , final Object values[]) {
		if(object == null) {
			throw new IllegalArgumentException("SZLigature.specification: null object.");
		}
		else if(values == null) {
			throw new IllegalArgumentException("SZLigature.specification: null values.");
		}
		final Object[] objects = new Object[values.length + 1];
		objects[0] = object;
		System.arraycopy(values , 0 , objects , 1 , values.length);
		return specificationWithObjects(objects);
	}
	
	private static SZSpecification specificationWithObjects(final Object[] objects) {
		if(objects == null) {
			throw new IllegalArgumentException("SZLigature.specificationWithObjects: null objects.");
		}
		SZSpecification specification = null;
		final Package objectsPackage = packageForObjects(objects);
		if(objectsPackage != null) {
			final Class clazz = SZRuntime.classForObjectInPackageWithSuffix(objects[0] , objectsPackage.getName() , Suffix);
			if(clazz != null) {
				final Class[] types = typesForObjects(objects);
				try {
					// getMethod matches public methods only, and the parameter types must equal
					// the runtime classes; supertypes declared in the method's signature do not
					// match.
					final Method method = clazz.getMethod(MethodName , types);
					final Class returnType = method.getReturnType();
					if(SZSpecification.class.isAssignableFrom(returnType)) {
						specification = (SZSpecification)method.invoke(clazz , objects);
					}
				}
				catch(final Exception e) {
					// Any lookup or invocation failure is swallowed, and the method returns null.
					;
				}
			}
		}
		return specification;
	}
	
	private static Class[] typesForObjects(final Object[] objects) {
		if(objects == null) {
			throw new IllegalArgumentException("SZLigature.typesForObjects: null objects.");
		}
		final int length = objects.length;
		final Class[] classes = new Class[length];
		for(int i = 0; i < length; i++) {
			classes[i] = SZRuntime.classForObject(objects[i]);
		}
		return classes;
	}
}
