/*
 * Reflection helpers that resolve an object or Class to its class, package and simple name. They
 * find fields and accessor-like methods by walking up the superclass chain, list property keys and
 * public methods, and capture stack traces. The helpers that resolve a class from an object go
 * through classForObject, which treats a Class argument as that class itself and not as an
 * instance of java.lang.Class. This lets the recursive helpers pass a superclass back in. Lookups
 * that find nothing return null instead of throwing, and most null arguments raise
 * IllegalArgumentException.
 */
package alt.dev.szfoundation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SZRuntime {

    public static final char ClassNameSeparator = '.';

    private static final String GetterPrefix = "get";

    private SZRuntime() {}

    /**
     * A Class argument is returned as is, so classForObject(String.class) gives String and not
     * Class.
     */
    public static Class classForObject(Object object) {
        if (object != null) {
            Class result = object.getClass();

            if (object instanceof Class) {
                result = (Class)object;
            }

            return result;
        } else {
            throw new IllegalArgumentException("SZRuntime.classForObject: null object.");
        }
    }

    /**
     * Example: for an object of class a.b.Foo with package "x" and suffix "Impl", the name tried
     * is "x.FooImpl"; a null package drops the prefix and separator, and a null suffix adds
     * nothing. Any loading failure, including a missing class, yields null.
     */
    public static Class classForObjectInPackageWithSuffix(Object object, String packageName, String suffix) {
        if (object != null) {
            Class result = null;
            String unqualifiedClassName = unqualifiedClassNameForObject(object);

            StringBuffer buffer = new StringBuffer();

            if (packageName != null) {
                buffer.append(packageName);
                buffer.append(ClassNameSeparator);
            }

            // The simple name is passed through SZString with "$" replaced by the empty string
            // before the suffix is added.
            buffer.append(SZString.replaceStringWithString(unqualifiedClassName, "$", ""));

            if (suffix != null) {
                buffer.append(suffix);
            }

            try {
                result = Class.forName(buffer.toString());
            } catch (Exception exception) {
            }

            return result;
        } else {
            throw new IllegalArgumentException("SZRuntime.classForObjectInPackageWithSuffix: null object.");
        }
    }

    /**
     * Searches declared fields of any visibility, then recurses into the superclass until a null
     * superclass ends the walk; interfaces are not searched, and null means no class in the chain
     * declares the name.
     */
    public static Field fieldWithNameInClass(String name, Class theClass) {
        if (name != null) {
            if (theClass != null) {
                Field field = null;

                try {
                    field = theClass.getDeclaredField(name);
                } catch (Exception exception) {
                }

                if (field == null) {
                    Class superClass = theClass.getSuperclass();

                    if (superClass != null) {
                        field = fieldWithNameInClass(name, superClass);
                    }
                }

                return field;
            } else {
                throw new IllegalArgumentException("SZRuntime.fieldWithNameInClass: null class.");
            }
        } else {
            throw new IllegalArgumentException("SZRuntime.fieldWithNameInClass: null name.");
        }
    }

    public static Method getterMethodWithNameInClass(String name, Class theClass) {
        if (name != null) {
            if (theClass != null) {
                Method getter = null;

                try {
                    // Needs an exact name match with no parameters; a void method of that name
                    // counts as absent, and the search moves on to the superclass.
                    getter = theClass.getDeclaredMethod(name);
                    if (getter.getReturnType().equals(Void.TYPE)) {
                        getter = null;
                    }
                } catch (Exception exception) {
                }

                if (getter == null) {
                    Class superClass = theClass.getSuperclass();

                    if (superClass != null) {
                        getter = getterMethodWithNameInClass(name, superClass);
                    }
                }

                return getter;
            } else {
                throw new IllegalArgumentException("SZRuntime.getterMethodWithNameInClass: null class.");
            }
        } else {
            throw new IllegalArgumentException("SZRuntime.getterMethodWithNameInClass: null name.");
        }
    }

    /**
     * Collects the names of public, non-static, no-argument, non-void methods and passes each
     * through SZString.removePrefix with "get" and then SZString.uncapitalizeString. getMethods
     * already includes inherited public methods, so the superclass recursion mostly repeats names
     * that the set absorbs. A Class argument lists that class's own methods, and an empty result
     * comes back as null.
     */
    public static Collection keysForObject(Object object) {
        if (object != null) {
            Set set = new HashSet();
            Class value = classForObject(object);
            Method[] methods = value.getMethods();

            if ((methods != null) && (methods.length > 0)) {
                for (int index = 0; index < methods.length; index++) {
                    Method method = methods[index];
                    if (method.getReturnType().equals(Void.TYPE) == false) {
                        if (method.getParameterTypes().length == 0) {
                            if (Modifier.isStatic(method.getModifiers()) == false) {
                                String key = method.getName();

                                key = SZString.removePrefix(key, GetterPrefix);
                                key = SZString.uncapitalizeString(key);

                                set.add(key);
                            }
                        }
                    }
                }
            }

            Class superClass = value.getSuperclass();

            if (superClass != null) {
                Collection collection = keysForObject(superClass);

                if (collection != null) {
                    set.addAll(collection);
                }
            }

            if (set.isEmpty() == true) {
                set = null;
            }

            return set;
        } else {
            throw new IllegalArgumentException("SZRuntime.keysForObject: null object.");
        }
    }

    /**
     * Returns the first method whose name matches among all public methods; because they come from
     * a HashSet, which overload wins when several share the name is not fixed. Returns null when
     * none matches.
     */
    public static Method methodWithNameInObject(String name, Object object) {
        if (name != null) {
            if (object != null) {
                Collection methods = methodsForObject(object);
                if (methods != null) {
                    Object[] objects = methods.toArray();
                    for (int index = 0; index < objects.length; index++) {
                        Method method = (Method)objects[index];
                        if (name.equals(method.getName()) == true) {
                            return method;
                        }
                    }
                }

                return null;
            } else {
                throw new IllegalArgumentException("SZRuntime.methodWithNameInObject: null object.");
            }
        } else {
            throw new IllegalArgumentException("SZRuntime.methodWithNameInObject: null method name.");
        }
    }

    /**
     * Gathers public methods, inherited ones included, into a set so that repeats from the
     * superclass recursion collapse; returns null instead of an empty set.
     */
    public static Collection methodsForObject(Object object) {
        if (object != null) {
            Set set = new HashSet();
            Class value = classForObject(object);
            Method[] methods = value.getMethods();

            if ((methods != null) && (methods.length > 0)) {
                List list = Arrays.asList(methods);
                set.addAll(list);
            }

            Class superClass = value.getSuperclass();

            if (superClass != null) {
                Collection collection = methodsForObject(superClass);

                if (collection != null) {
                    set.addAll(collection);
                }
            }

            if (set.isEmpty() == true) {
                set = null;
            }

            return set;
        } else {
            throw new IllegalArgumentException("SZRuntime.methodsForObject: null object.");
        }
    }

    /**
     * Example: "a.b.Foo" gives "a.b"; "Foo" has no separator and gives null, as does ".Foo", since
     * a separator at position 0 is not counted.
     */
    public static String packageNameForClassName(String name) {
        if (name != null) {
            String value = name;

            int index = value.lastIndexOf((int)ClassNameSeparator);
            if (index > 0) {
                value = value.substring(0, index);
            } else {
                value = null;
            }

            return value;
        } else {
            throw new IllegalArgumentException("SZRuntime.packageNameForClassName: null name.");
        }
    }

    /**
     * Returns null for a class in the unnamed package.
     */
    public static String packageNameForObject(Object object) {
        if (object != null) {
            return packageNameForClassName(classForObject(object).getName());
        } else {
            throw new IllegalArgumentException("SZRuntime.packageNameForObject: null name.");
        }
    }

    /**
     * Takes the first declared method, in getDeclaredMethods order, with the exact name, one
     * parameter and a void return, then falls back to the superclass chain; the parameter type is
     * not checked.
     */
    public static Method setterMethodWithNameInClass(String name, Class theClass) {
        if (name != null) {
            if (theClass != null) {
                Method setter = null;

                try {
                    Method[] methods = theClass.getDeclaredMethods();

                    if ((methods != null) && (methods.length > 0)) {
                        for (int index = 0; index < methods.length; index++) {
                            Method method = methods[index];

                            if (method.getName().equals(name) == true) {
                                if (method.getParameterTypes().length == 1) {
                                    if (method.getReturnType().equals(Void.TYPE) == true) {
                                        setter = method;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                }

                if (setter == null) {
                    Class superClass = theClass.getSuperclass();

                    if (superClass != null) {
                        setter = setterMethodWithNameInClass(name, superClass);
                    }
                }

                return setter;
            } else {
                throw new IllegalArgumentException("SZRuntime.setterMethodWithNameInClass: null class.");
            }
        } else {
            throw new IllegalArgumentException("SZRuntime.setterMethodWithNameInClass: null name.");
        }
    }

    /**
     * Uses the given Throwable's frames, or a fresh Throwable's frames when the argument is null
     * or not a Throwable, so passing any other object captures the caller's current stack.
     */
    public static Collection stackTrace(Object object) {
        Throwable value = null;

        if (object instanceof Throwable) {
            value = (Throwable)object;
        }

        if (value == null) {
            value = new Throwable();
        }

        StackTraceElement[] stack = value.getStackTrace();

        if (stack != null) {
            String runtimeClassName = SZRuntime.class.getName();
            int size = stack.length;
            Collection collection = new ArrayList(size);

            for (int index = 0; index < size; index++) {
                StackTraceElement element = stack[index];

                // Leave out this method's own frame.
                if (runtimeClassName.equals(element.getClassName()) == true) {
                    if ("stackTrace".equals(element.getMethodName()) == true) {
                        continue;
                    }
                }

                collection.add(element);
            }

            // Returns null instead of an empty list, for example when a Throwable has no recorded
            // frames.
            if (collection.isEmpty() == true) {
                collection = null;
            }

            return collection;
        }

        return null;
    }

    /**
     * Example: "a.b.Foo" gives "Foo"; a name with no separator comes back unchanged, and a nested
     * name such as "a.b.Outer$Inner" keeps its "$" as "Outer$Inner".
     */
    public static String unqualifiedClassName(String name) {
        if (name != null) {
            String value = name;

            int index = value.lastIndexOf((int)ClassNameSeparator);

            if (index > 0) {
                value = value.substring(index + 1, value.length());
            }

            return value;
        } else {
            throw new IllegalArgumentException("SZRuntime.unqualifiedClassName: null name.");
        }
    }

    /**
     * Combines classForObject with unqualifiedClassName, so a Class argument yields that class's
     * simple name.
     */
    public static String unqualifiedClassNameForObject(Object object) {
        if (object != null) {
            return unqualifiedClassName(classForObject(object).getName());
        } else {
            throw new IllegalArgumentException("SZRuntime.unqualifiedClassNameForObject: null object.");
        }
    }
}
