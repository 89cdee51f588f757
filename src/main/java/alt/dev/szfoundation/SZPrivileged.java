/*
 * Reflection helpers that force accessibility and then read or write a field, call a method with
 * zero or one argument, or create an instance through a public no-argument constructor. The static
 * methods reject a null object, field, method or class with IllegalArgumentException. Otherwise
 * they pass reflection exceptions on to the caller. The nested classes package the same operations
 * as PrivilegedExceptionAction objects, and the abstract Action holds the target that subclasses
 * read in run.
 */
package alt.dev.szfoundation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public final class SZPrivileged {

  private SZPrivileged() {
    super();
  }

  public static Object fieldValue(Object obj, final Field field) throws IllegalArgumentException,
      IllegalAccessException {
    // The object is required even for a static field, where Field.get would ignore it.
    if (obj == null) {
      throw new IllegalArgumentException("SZPrivileged.fieldValue: null object.");
    } else if (field == null) {
      throw new IllegalArgumentException("SZPrivileged.fieldValue: null field.");
    }
    // The accessible flag stays set on this Field object after the call.
    field.setAccessible(true);
    return field.get(obj);
  }

  public static Object methodValue(Object obj, final Method method) throws IllegalAccessException,
      IllegalArgumentException, InvocationTargetException {
    if (obj == null) {
      throw new IllegalArgumentException("SZPrivileged.methodValue: null object.");
    } else if (method == null) {
      throw new IllegalArgumentException("SZPrivileged.methodValue: null method.");
    }
    method.setAccessible(true);
    // Invokes with an empty argument array, so only methods taking no parameters succeed. Any
    // other method fails with IllegalArgumentException from Method.invoke.
    return method.invoke(obj, new Object[0]);
  }

  public static Object newInstanceOfClass(Class clazz) throws InstantiationException,
      IllegalAccessException, NoSuchMethodException, InvocationTargetException,
      PrivilegedActionException {
    if (clazz == null) {
      throw new IllegalArgumentException("SZPrivileged.newInstanceOfClass: null class.");
    }
    // getConstructor finds only a public no-parameter constructor and throws NoSuchMethodException
    // otherwise. So setAccessible here does not widen which constructors can be reached.
    Constructor constructor = clazz.getConstructor(new Class[0]);
    constructor.setAccessible(true);
    return constructor.newInstance();
  }

  public static void setFieldValue(Object obj, Field field, Object value)
      throws IllegalArgumentException, IllegalAccessException {
    if (obj == null) {
      throw new IllegalArgumentException("SZPrivileged.setFieldValue: null object.");
    } else if (field == null) {
      throw new IllegalArgumentException("SZPrivileged.setFieldValue: null field.");
    }
    field.setAccessible(true);
    // For primitive fields, Field.set unwraps and widens the value, so a value of an incompatible
    // type raises IllegalArgumentException.
    field.set(obj, value);
  }

  public static void setMethodValue(Object obj, final Method method, Object value)
      throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    if (obj == null) {
      throw new IllegalArgumentException("SZPrivileged.setMethodValue: null object.");
    } else if (method == null) {
      throw new IllegalArgumentException("SZPrivileged.setMethodValue: null method.");
    }
    method.setAccessible(true);
    // The value is passed as the only argument, so the method must take exactly one parameter that
    // accepts it.
    method.invoke(obj, new Object[] { value });
  }

  /**
   * Base for the actions. Subclasses supply run and read the object to act on through target(),
   * which the protected constructor sets once.
   */
  private static abstract class Action implements PrivilegedExceptionAction {

    private Object _target = null;

    private Action() {
      super();
    }

    protected Action(Object target) {
      this();
      setTarget(target);
    }

    public abstract Object run() throws Exception;

    private void setTarget(Object tgt) {
      _target = tgt;
    }

    protected Object target() {
      return _target;
    }

  }

  private static class FieldValue extends Action {

    private Field _field = null;

    protected FieldValue(Object target, Field receiver) {
      super(target);
      setField(receiver);
    }

    protected Field field() {
      return _field;
    }

    /**
     * Same steps as fieldValue but without its null checks. Exceptions from get propagate out of
     * run unchanged.
     */
    public Object run() throws Exception {
      final Field field = field();
      final Object obj = target();
      Object rts = null;
      field.setAccessible(true);
      rts = field.get(obj);
      return rts;
    }

    private void setField(Field fld) {
      _field = fld;
    }

  }

  /**
   * Reuses the field and target from FieldValue and adds the value to store. run returns null
   * because nothing is read back.
   */
  private static final class SetFieldValue extends FieldValue {

    private Object _value = null;

    protected SetFieldValue(Object target, Field receiver, Object val) {
      super(target, receiver);
      setValue(val);
    }

    public Object run() throws Exception {
      final Field field = field();
      final Object receiver = target();
      final Object val = value();
      field.setAccessible(true);
      field.set(receiver, val);
      return null;
    }

    private void setValue(Object val) {
      _value = val;
    }

    private Object value() {
      return _value;
    }

  }

  private static class MethodValue extends Action {

    /**
     * Shared by every MethodValue and passed to invoke, so only zero-parameter methods can be
     * called this way.
     */
    private static final Object[] Arguments = new Object[0];

    private Method _method = null;

    protected MethodValue(Object target, Method method) {
      super(target);
      setMethod(method);
    }

    protected Method method() {
      return _method;
    }

    public Object run() throws Exception {
      final Method method = method();
      final Object tgt = target();
      Object rts = null;
      method.setAccessible(true);
      rts = method.invoke(tgt, MethodValue.Arguments);
      return rts;
    }

    private void setMethod(Method mth) {
      _method = mth;
    }

  }

  /**
   * Calls the target's method with the stored value as its single argument and returns null,
   * matching setMethodValue.
   */
  private static final class SetMethodValue extends MethodValue {

    private Object _value = null;

    protected SetMethodValue(Object target, Method setMethod, Object val) {
      super(target, setMethod);
      setValue(val);
    }

    public Object run() throws Exception {
      final Method method = method();
      final Object target = target();
      final Object val = value();
      method.setAccessible(true);
      method.invoke(target, new Object[] { val });
      return null;
    }

    private void setValue(Object val) {
      _value = val;
    }

    private Object value() {
      return _value;
    }

  }

  /**
   * Standalone action rather than an Action subclass, because it has no target object, only the
   * class whose public no-argument constructor run calls.
   */
  private static final class Instantiate implements PrivilegedExceptionAction {

    private Class _clazz = null;

    private Instantiate(Class clazz) {
      setClazz(clazz);
    }

    private Class clazz() {
      return _clazz;
    }

    public Object run() throws Exception {
      Constructor cnst = clazz().getConstructor(new Class[0]);
      cnst.setAccessible(true);
      return cnst.newInstance();
    }

    private void setClazz(Class cls) {
      _clazz = cls;
    }

  }

}
