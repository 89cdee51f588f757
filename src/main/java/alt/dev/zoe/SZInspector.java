/*
 * Finds, for any object, a companion inspector class in this package and uses it by reflection: to
 * build a page component for the object, or to call that class's static description, alternate
 * description and href methods. inspectorClassForObject is the one lookup they all share; it asks
 * SZRuntime for a class in this package with the "Inspector" suffix, walks up the superclass chain
 * when there is none, and caches the answer per class, misses included. Every reflective failure
 * ends in null, and descriptionForObject then falls back to the object's toString(). Paths come
 * instead from the MainService found for the object's class.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZNull;
import alt.dev.szfoundation.SZRuntime;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class SZInspector extends SZPage {
    // ---------------------------------------------------------------------------- CONSTANTS --
    
    private static final String Suffix = "Inspector";
    
    // ----------------------------------------------------------------------------- VARIABLES --
    
    private static final Map _cache = Collections.synchronizedMap(new HashMap());
    
    // --------------------------------------------------------------------------- CONSTRUCTORS --
    
    public SZInspector(SZContext context, SZComponent parent, Map bindings) {
        super(context, parent, bindings);
        // Runs init() as the last step of construction, so each new inspector, including those
        // made by inspectorForObject, publishes its value binding to the session as soon as it
        // exists.
        this.init();
    }
    
    // ----------------------------------------------------------------- PUBLIC CLASS METHODS --
    
    public static String altDescriptionForObject(Object object) {
        // Returns the inspector class's own altDescriptionForObject result, or null when there is
        // no inspector or the call fails; unlike descriptionForObject there is no toString()
        // fallback.
        if (object == null) throw new IllegalArgumentException("SZInspector.altDescriptionForObject: null object.");
        return descriptionWithNameForObject("altDescriptionForObject", object);
    }
    
    // ------------------------------------------------------------------ PUBLIC CLASS METHODS --
    
    public static String descriptionForObject(Object object) {
        if (object == null) throw new IllegalArgumentException("SZInspector.descriptionForObject: null object.");
        String description = descriptionWithNameForObject("descriptionForObject", object);
        // Falls back to toString() when there is no inspector class, it lacks the method, the call
        // throws, or it returns null.
        if (description == null) description = object.toString();
        return description;
    }
    
    // ---------------------------------------------------------------- PRIVATE CLASS METHODS --
    
    private static String descriptionWithNameForObject(String name, Object object) {
        // Shared reflective dispatcher: calls a method with the given name taking one Object on
        // the inspector class and returns its String result.
        if (name == null) throw new IllegalArgumentException("SZInspector.descriptionWithNameForObject: null name.");
        if (object == null) throw new IllegalArgumentException("SZInspector.descriptionWithNameForObject: null object.");
        Class objectClass = inspectorClassForObject(object);
        if (objectClass != null) {
            try {
                // getDeclaredMethod sees only methods declared on that exact class, not inherited
                // ones, so an inspector that doesn't declare the method ends in the catch block
                // and a null result.
                Method method = objectClass.getDeclaredMethod(name, new Class[]{Object.class});
                // The receiver passed to invoke is ignored for a static method such as
                // SZListInspector.descriptionForObject.
                if (method != null) return (String)method.invoke(objectClass, new Object[]{object});
            } catch (Exception e) {
                // Logs the exception, the inspector class and the method name as warnings, then
                // falls through to null.
                SZLog.warning(e);
                SZLog.warning(objectClass);
                SZLog.warning(name);
            }
        }
        return null;
    }
    
    // ----------------------------------------------------------------- PUBLIC CLASS METHODS --
    
    public static String hrefForObject(Object object, SZContext context) {
        // Same dispatch as descriptionWithNameForObject but for hrefForObject(Object, SZContext),
        // passing the context on; any failure, including a missing method, is dropped without
        // logging and gives null.
        if (object == null) throw new IllegalArgumentException("SZInspector.hrefForObject: null object.");
        Class objectClass = inspectorClassForObject(object);
        if (objectClass != null) {
            try {
                Method method = objectClass.getDeclaredMethod("hrefForObject", new Class[]{Object.class, SZContext.class});
                if (method != null) return (String)method.invoke(objectClass, new Object[]{object, context});
            } catch (Exception e) {
            }
        }
        return null;
    }
    
    // ----------------------------------------------------------- PROTECTED INSTANCE METHODS --
    
    protected void init() {
        try {
            // Reads the value binding by key-value coding and stores it as the session's current
            // object; any exception is only logged at debug level, so construction does not fail
            // here.
            Object value = SZKeyValue.valueForKey(this, "value");
            context().session().setObject(value);
        } catch (Exception e) { SZLog.debug(e.toString()); }
    }
    
    // ------------------------------------------------------------------ PUBLIC CLASS METHODS --
    
    public static Class inspectorClassForObject(Object object) {
        if (object == null) throw new IllegalArgumentException("SZInspector.inspectorClassForObject: null object.");
        Class objectClass = SZRuntime.classForObject(object);
        
        // A cache hit returns at once; only a miss runs the package lookup and superclass walk
        // below.
        Object cachedValue = _cache.get(objectClass);
        if (cachedValue == null) {
            cachedValue = SZRuntime.classForObjectInPackageWithSuffix(object, SZInspector.class.getPackage().getName(), Suffix);
            if (cachedValue == null) {
                // No inspector for this class: repeat the lookup for its superclass, whose result
                // is then cached under its own key as well, so a subclass without its own
                // inspector ends up mapped to its parent's inspector class.
                if (objectClass.getSuperclass() != null) cachedValue = inspectorClassForObject(objectClass.getSuperclass());
            }
            // A miss is stored as the SZNull marker because get() returns null both for an absent
            // entry and for a stored null, and the check above could not tell them apart.
            if (cachedValue == null) cachedValue = SZNull.nullValue();
            _cache.put(objectClass, cachedValue);
        }
        // Turns the marker back into null for callers.
        if (cachedValue == SZNull.nullValue()) cachedValue = null;
        return (Class)cachedValue;
    }
    
    // -------------------------------------------------------------------- CLASS PERFORMANCE --
    
    
    // ----------------------------------------------------------------- PUBLIC CLASS METHODS --
    
    public static SZComponent inspectorForObject(Object object, SZContext context, Map bindings) {
        if (object == null) throw new IllegalArgumentException("SZInspector.inspectorForObject: null object.");
        Class objectClass = inspectorClassForObject(object);
        if (objectClass != null) {
            try {
                // The inspector needs a public (SZContext, SZComponent, Map) constructor; the
                // parent argument is passed as null, and any reflective failure is logged and
                // gives null.
                Constructor constructor = objectClass.getConstructor(new Class[]{SZContext.class, SZComponent.class, Map.class});
                return (SZComponent)constructor.newInstance(new Object[]{context, null, bindings});
            } catch (Exception e) { SZLog.warning(e); }
        }
        return null;
    }
    
    // ----------------------------------------------------------------- PUBLIC CLASS METHODS --
    
    public static String pathForObject(Object object, SZContext context) {
        if (object == null) throw new IllegalArgumentException("SZInspector.pathForObject: null object.");
        // Path building does not use inspectors: it goes to the MainService chosen by
        // object.getClass(), not by SZRuntime.classForObject, and gives null when none is found.
        MainService mainService = MainService.serviceForClass(object.getClass());
        String val;
        if (mainService != null) {
            val = mainService.pathForObject(object, context);
        } else val = null;
        return val;
    }
}
