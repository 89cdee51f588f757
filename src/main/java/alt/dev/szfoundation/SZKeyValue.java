/*
 * Reads and writes named properties on arbitrary objects through string keys and dot-separated key
 * paths. The public static methods hand each call to the first of three handler singletons whose
 * type accepts the object's runtime class. Collections fan the call out over their elements, maps
 * use the key as a map key, and any other object is reached by reflection on its getter and setter
 * methods. Key paths are split on the separator and resolved one key at a time through
 * valueForKey, so a collection anywhere along a path yields a flattened collection of results. The
 * handlers are built once in the static initializer.
 */
package alt.dev.szfoundation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class SZKeyValue {
	
	/**
	 * Used as the StringTokenizer delimiter, which skips empty tokens, so "a..b" resolves the same
	 * as "a.b".
	 */
	public static final String Separator=".";
	
	// handlers are tried in this order; ObjectKeyValue handles everything and must stay last
	private static final Class[] Classes={CollectionKeyValue.class,MapKeyValue.class,ObjectKeyValue.class};
	/**
	 * Filled by the static initializer, which must stay below this line: static initializers run
	 * in text order, so a later "=null" would wipe the array.
	 */
	private static SZKeyValue[] _handlers=null;

	private static final class CollectionKeyValue extends SZKeyValue {
		private static final Class ObjectType=Collection.class;
		protected CollectionKeyValue() {}
		protected void objectTakeValueForKey(Object anObject,Object aValue,String aKey) {
			if(anObject!=null) {
				if(aKey!=null) {
					for(Iterator iterator=((Collection)anObject).iterator();iterator.hasNext();) {
						// Goes back through the dispatcher, so an element that is itself a
						// collection is fanned out again. An empty collection sets nothing.
						SZKeyValue.takeValueForKey(iterator.next(),aValue,aKey);
					}
				} else {
					throw new IllegalArgumentException("CollectionKeyValue.objectTakeValueForKey: null key.");
				}
			} else {
				throw new IllegalArgumentException("CollectionKeyValue.objectTakeValueForKey: null object.");
			}
		}
		protected Class objectType() {
			return ObjectType;
		}
		protected Object objectValueForKey(Object anObject,String aKey) {
			if(anObject!=null) {
				if(aKey!=null) {
					try {
						// Results are flattened: if two elements return [a,b] and [c] for the key,
						// the result is [a,b,c]; null results are dropped.
						Collection array=new ArrayList();
						for(Iterator iterator=((Collection)anObject).iterator();iterator.hasNext();) {
							Object value=SZKeyValue.valueForKey(iterator.next(),aKey);
							if(value instanceof Collection) {
								array.addAll((Collection)value);
							} else if(value!=null) {
								array.add(value);
							}
						}
						// Returning null rather than an empty collection means a collection whose
						// elements all give null reads the same as a missing value.
						if(array.isEmpty()) {
							array=null;
						}
						return array;
					} catch(Exception ex1) {
						// If reading any element throws, the partial result is dropped and the key
						// is looked up on the collection object itself by reflection; if that
						// fails too, control falls through to the final null.
						try {
							return objectKeyValue().objectValueForKey(anObject,aKey);
						} catch(Exception ex2) {
						}
					}
				} else {
					throw new IllegalArgumentException("CollectionKeyValue.objectValueForKey: null key.");
				}
			} else {
				throw new IllegalArgumentException("CollectionKeyValue.objectValueForKey: null object.");
			}
			return null;
		}
	}
	
	/**
	 * Orders objects by the value each yields for a key path, optionally reversed. Null objects
	 * are rejected, but null values are ordered.
	 */
	public static final class Comparator implements java.util.Comparator {
		private String _key;
		private boolean _shouldReverse;
		private Comparator() {
			_key=null;
			_shouldReverse=false;
		}
		public Comparator(String key,boolean shouldReverse) {
			this();
			setKey(key);
			setShouldReverse(shouldReverse);
		}
		public int compare(Object o1,Object o2) {
			if(o1!=null) {
				if(o2!=null) {
					String key=key();
					Object value1=SZKeyValue.valueForKeyPath(o1,key);
					Object value2=SZKeyValue.valueForKeyPath(o2,key);
					if(value1!=null&&value2!=null) {
						// If either value is not Comparable, both are compared by their toString
						// text.
						if(!(value1 instanceof Comparable)||!(value2 instanceof Comparable)) {	
							value1=value1.toString();
							value2=value2.toString();
						}
						if(value1 instanceof Comparable) {
							int result;
							// Strings compare ignoring case: "apple" against "Banana" is negative,
							// so "apple" comes first, and the sign is flipped when shouldReverse
							// is set.
							if(value1 instanceof String) {
								result=((String)value1).compareToIgnoreCase((String)value2);
							} else {
								result=((Comparable)value1).compareTo(value2);
							}
							if(shouldReverse()) {
								result=0-result;
							}
							return result;
						} else {
							throw new IllegalArgumentException("SZKeyValue.Comparator.compare: value '"+value1+"' with key '"+key+"' in class '"+SZRuntime.classForObject(o1).getName()+"' not instance of '"+Comparable.class.getName()+"'.");
						}
					} else if(value1==null&&value2==null) {
						// When exactly one value is null, that value sorts before the other unless
						// shouldReverse is set, in which case it sorts after.
						return 0;
					} else {
						// a null value sorts first
						return (value1==null)==shouldReverse() ? 1 : -1;
					}
				} else {
					throw new IllegalArgumentException("SZKeyValue.Comparator.compare: another null object.");
				}
			} else {
				throw new IllegalArgumentException("SZKeyValue.Comparator.compare: null object.");
			}
		}
		public String key() {
			return _key;
		}
		/**
		 * The setters are private and called only from the constructor, so key and direction stay
		 * fixed for the comparator's lifetime.
		 */
		private void setKey(String key) {
			_key=key;
		}
		private void setShouldReverse(boolean shouldReverse) {
			_shouldReverse=shouldReverse;
		}
		public boolean shouldReverse() {
			return _shouldReverse;
		}
	}

	private static final class MapKeyValue extends SZKeyValue {
		private static final Class ObjectType=Map.class;
		protected MapKeyValue() {}
		protected void objectTakeValueForKey(Object anObject,Object aValue,String aKey) {
			if(anObject!=null) {
				if(aKey!=null) {
					// A null value removes the entry instead of storing null, so a later read
					// returns null as if the key had never been set.
					if(aValue!=null) {
						((Map)anObject).put(aKey,aValue);
					} else {
						((Map)anObject).remove(aKey);
					}
				} else {
					throw new IllegalArgumentException("MapKeyValue.objectTakeValueForKey: null key.");
				}
			} else {
				throw new IllegalArgumentException("MapKeyValue.objectTakeValueForKey: null object.");
			}
		}
		protected Class objectType() {
			return ObjectType;
		}
		protected Object objectValueForKey(Object anObject,String aKey) {
			if(anObject!=null) {
				if(aKey!=null) {
					// The key string is used as the map key verbatim, so it matches only entries
					// whose keys equal that string.
					return ((Map)anObject).get(aKey);
				} else {
					throw new IllegalArgumentException("MapKeyValue.objectValueForKey: null key.");
				}
			} else {
				throw new IllegalArgumentException("MapKeyValue.objectValueForKey: null object.");
			}
		}
	}

	private static final class ObjectKeyValue extends SZKeyValue {
		private static final Class ObjectType=Object.class;
		private static final String GetterPrefix="get";
		private static final String SetterPrefix="set";
		private static final int CacheSize=1000;
		/**
		 * Holds the Methods found by lookup, keyed by class, prefix and key. Only found methods
		 * are stored, so a key with no method is searched again on every call.
		 */
		private final Map _cache;
		protected ObjectKeyValue() {
			_cache=Collections.synchronizedMap(new SZCache(CacheSize));
		}
		private Map cache() {
			return _cache;
		}
		/**
		 * Class com.example.Person, key "name" and prefix "set" give
		 * "com.example.Person.set.name"; the class name keeps equal keys on different classes
		 * apart, and the prefix keeps getter and setter entries apart.
		 */
		private String identifierForClassWithKeyAndPrefix(Class aClass,String key,String prefix) {
			StringBuffer buffer=new StringBuffer();
			buffer.append(aClass.getName());
			buffer.append('.');
			buffer.append(prefix);
			buffer.append('.');
			buffer.append(key);
			return buffer.toString();
		}
		private String methodNameForKeyWithPrefix(String key,String prefix) {
			if(key!=null) {
				if(prefix!=null) {
					StringBuffer buffer=new StringBuffer();
					char chars[]=key.toCharArray();
					// The key must be non-empty, since chars[0] is read; "" throws
					// ArrayIndexOutOfBoundsException. Only the first character changes: "name"
					// with "get" gives "getName".
					chars[0]=Character.toUpperCase(chars[0]);
					buffer.append(prefix);
					buffer.append(chars);
					return buffer.toString();
				} else {
					throw new IllegalArgumentException("ObjectKeyValue.methodNameForKeyWithPrefix: null prefix.");
				}
			} else {
				throw new IllegalArgumentException("ObjectKeyValue.methodNameForKeyWithPrefix: null key.");
			}
		}
		protected void objectTakeValueForKey(Object anObject,Object aValue,String aKey) {
			if(anObject!=null) {
				if(aKey!=null) {
					Class aClass=SZRuntime.classForObject(anObject);
					String identifier=identifierForClassWithKeyAndPrefix(aClass,aKey,SetterPrefix);
					Map cache=cache();
					Method setterMethod=(Method)cache.get(identifier);
					// On a cache miss the setter is sought as "setName" first, then as the bare
					// key "name".
					if(setterMethod==null) {
						// add "set"
						String methodName=methodNameForKeyWithPrefix(aKey,SetterPrefix);
						setterMethod=SZRuntime.setterMethodWithNameInClass(methodName,aClass);
						// add nothing
						if(setterMethod==null) {
							setterMethod=SZRuntime.setterMethodWithNameInClass(aKey,aClass);
						}
						if(setterMethod!=null) {
							cache.put(identifier,setterMethod);
						}
					}
					if(setterMethod!=null) {
						try {
							// An exception thrown inside the setter is logged and rethrown as a
							// RuntimeException carrying its text; any other invocation failure is
							// also turned into a RuntimeException.
							SZPrivileged.setMethodValue(anObject,setterMethod,aValue);
						} catch(InvocationTargetException ex) {
							SZLog.warning("SZKeyValue.ObjectKeyValue.objectTakeValueForKey: exception for key '"+aKey+"' in class '"+SZRuntime.classForObject(anObject).getName()+"': "+ex.getTargetException());
							SZLog.warning(ex.getTargetException());
							SZLog.warning(anObject.getClass().getName()+"."+setterMethod.getName());
							throw new RuntimeException("SZKeyValue.ObjectKeyValue.objectTakeValueForKey: exception for key '"+aKey+"' in class '"+SZRuntime.classForObject(anObject).getName()+"': "+ex.getTargetException());
						} catch(Exception ex) {
							throw new RuntimeException("SZKeyValue.ObjectKeyValue.objectTakeValueForKey: "+ex);
						}
					} else {
						throw new RuntimeException("SZKeyValue.ObjectKeyValue.objectTakeValueForKey: no setter method found for key '"+aKey+"' in class '"+SZRuntime.classForObject(anObject).getName()+"'.");
					}
				} else {
					throw new IllegalArgumentException("SZKeyValue.ObjectKeyValue.objectTakeValueForKey: null key.");
				}
			} else {
				throw new IllegalArgumentException("SZKeyValue.ObjectKeyValue.objectTakeValueForKey: null object.");
			}
		}
		protected Class objectType() {
			return ObjectType;
		}
		protected Object objectValueForKey(Object anObject,String aKey) {
			if(anObject!=null) {
				if(aKey!=null) {
					Class aClass=SZRuntime.classForObject(anObject);
					String identifier=identifierForClassWithKeyAndPrefix(aClass,aKey,GetterPrefix);
					Map cache=cache();
					Method getterMethod=(Method)cache.get(identifier);
					// Getter lookup runs in the opposite order to setters: the bare key, such as
					// "size", is tried before "getSize".
					if(getterMethod==null) {
						// add nothing
						getterMethod=SZRuntime.getterMethodWithNameInClass(aKey,aClass);
						// add "get"
						if(getterMethod==null) {
							String methodName=methodNameForKeyWithPrefix(aKey,GetterPrefix);
							getterMethod=SZRuntime.getterMethodWithNameInClass(methodName,aClass);
						}
						if(getterMethod!=null) {
							cache.put(identifier,getterMethod);
						}
					}
					if(getterMethod!=null) {
						Object value=null;
						try {
							value=SZPrivileged.methodValue(anObject,getterMethod);
							return value;
						} catch(InvocationTargetException ex) {
							SZLog.warning("SZKeyValue.ObjectKeyValue.objectValueForKey: exception for key '"+aKey+"' in class '"+SZRuntime.classForObject(anObject).getName()+"': "+ex.getTargetException());
							SZLog.warning(ex.getTargetException());
							SZLog.warning(anObject.getClass().getName()+"."+getterMethod.getName());
							throw new RuntimeException("SZKeyValue.ObjectKeyValue.objectValueForKey: exception for key '"+aKey+"' in class '"+SZRuntime.classForObject(anObject).getName()+"': "+ex.getTargetException());
						} catch(Exception ex) {
							throw new RuntimeException("SZKeyValue.ObjectKeyValue.objectValueForKey: "+ex);
						}
					} else {
						throw new RuntimeException("SZKeyValue.ObjectKeyValue.objectValueForKey: no getter method found for key '"+aKey+"' in class '"+SZRuntime.classForObject(anObject).getName()+"'.");
					}
				} else {
					throw new IllegalArgumentException("SZKeyValue.ObjectKeyValue.objectValueForKey: null key.");
				}
			} else {
				throw new IllegalArgumentException("SZKeyValue.ObjectKeyValue.objectValueForKey: null object.");
			}
		}
	}
	
	protected SZKeyValue() {
	}

	/**
	 * True when the handler's type is the class itself or one of its supertypes or interfaces:
	 * ArrayList is taken by Collection, HashMap by Map, and every class by Object.
	 */
	protected boolean canHandleClass(Class aClass) {
		if(aClass!=null) {
			Class objectType=objectType();
			if(objectType.isAssignableFrom(aClass)) {
				return true;
			}
		} else {
			throw new IllegalArgumentException("SZKeyValue.canHandleClass: null class.");
		}
		return false;
	}

	private static SZKeyValue[] handlers() {
		return _handlers;
	}

	private static SZKeyValue objectKeyValue() {
		// Index 2 depends on ObjectKeyValue's place in Classes; reordering Classes changes which
		// handler this returns.
		return handlers()[2];
	}

	/**
	 * Each handler names its type through objectType, which canHandleClass checks, and does the
	 * actual write and read.
	 */
	protected abstract void objectTakeValueForKey(Object anObject,Object aValue,String aKey);
	protected abstract Class objectType();
	protected abstract Object objectValueForKey(Object anObject,String aKey);
	
	static {
		// Creates one instance of each handler class in Classes order; any failure becomes a
		// RuntimeException that aborts class initialization.
		int count=Classes.length;
		_handlers=new SZKeyValue[count];
		for(int i=0;i<count;i++) {
			Class aClass=Classes[i];
			try {
				SZKeyValue instance=(SZKeyValue)aClass.newInstance();
				_handlers[i]=instance;
			} catch(Exception ex) {
				throw new RuntimeException("SZKeyValue.handlers: "+ex);
			}
		}
	}

	public static void takeValueForKey(Object anObject,Object aValue,String aKey) {
		if(anObject!=null) {
			if(aKey!=null) {
				Class objectClass=SZRuntime.classForObject(anObject);
				SZKeyValue[] handlers=handlers();
				// The first matching handler wins. ObjectKeyValue matches every class, so exactly
				// one handler runs; a class that is both Collection and Map goes to the collection
				// handler.
				for(int i=0;i<handlers.length;i++) {
					SZKeyValue handler=handlers[i];
					if(handler.canHandleClass(objectClass)) {
						handler.objectTakeValueForKey(anObject,aValue,aKey);
						break;
					}
				}
			} else {
				throw new IllegalArgumentException("SZKeyValue.takeValueForKey: null key.");
			}
		} else {
			throw new IllegalArgumentException("SZKeyValue.takeValueForKey: null object.");
		}
	}

	/**
	 * For "address.city", every key but the last is read, then the value is set on the last:
	 * valueForKey(obj,"address"), then takeValueForKey(address,aValue,"city").
	 */
	public static void takeValueForKeyPath(Object anObject,Object aValue,String aKeyPath) {
		if(anObject!=null) {
			if(aKeyPath!=null) {
				Object object=anObject;
				String key=null;
				for(StringTokenizer st=new StringTokenizer(aKeyPath,SZKeyValue.Separator);st.hasMoreTokens();) {
					key=st.nextToken();
					if(st.hasMoreTokens()) {
						object=SZKeyValue.valueForKey(object,key);
						if(object==null) {
							break;
						}
					} else {
						break;
					}
				}
				// If an intermediate value is null, nothing is set and no error is raised. A path
				// with no tokens, such as "" or ".", leaves key null, so takeValueForKey throws
				// IllegalArgumentException.
				if(object!=null) {
					SZKeyValue.takeValueForKey(object,aValue,key);
				}
			} else {
				throw new IllegalArgumentException("SZKeyValue.takeValueForKeyPath: null key.");
			}
		} else {
			throw new IllegalArgumentException("SZKeyValue.takeValueForKeyPath: null object.");
		}
	}

	public static Object valueForKey(Object anObject,String aKey) {
		if(anObject!=null) {
			if(aKey!=null) {
				Object value=null;
				Class objectClass=SZRuntime.classForObject(anObject);
				SZKeyValue[] handlers=handlers();
				for(int i=0;i<handlers.length;i++) {
					SZKeyValue handler=handlers[i];
					if(handler.canHandleClass(objectClass)) {
						value=handler.objectValueForKey(anObject,aKey);
						break;
					}
				}
				return value;
			} else {
				throw new IllegalArgumentException("SZKeyValue.valueForKey: null key.");
			}
		} else {
			throw new IllegalArgumentException("SZKeyValue.valueForKey: null object.");
		}
	}
	
	/**
	 * Each key is read from the previous result, stopping at the first null. A path with no tokens
	 * returns anObject itself, and a collection met midway makes later keys apply to each element.
	 */
	public static Object valueForKeyPath(Object anObject,String aKeyPath) {
		if(anObject!=null) {
			if(aKeyPath!=null) {
				Object object=anObject;
				for(StringTokenizer st=new StringTokenizer(aKeyPath,SZKeyValue.Separator);st.hasMoreTokens();) {
					String key=st.nextToken();
					object=SZKeyValue.valueForKey(object,key);
					if(object==null) {
						break;
					}
				}
				return object;
			} else {
				throw new IllegalArgumentException("SZKeyValue.valueForKeyPath: null key.");
			}
		} else {
			throw new IllegalArgumentException("SZKeyValue.valueForKeyPath: null object.");
		}
	}

	public static Map valuesForKeys(Object anObject,Collection aKeys) {
		if(anObject!=null) {
			if(aKeys!=null) {
				Map map=new HashMap();
				for(Iterator iterator=aKeys.iterator();iterator.hasNext();) {
					// Keys are converted with toString, so a null element throws
					// NullPointerException.
					String key=iterator.next().toString();
					Object value=valueForKey(anObject,key);
					if(value!=null) {
						map.put(key,value);
					}
				}
				// As with collections, an all-null result is returned as null rather than an empty
				// map.
				if(map.isEmpty()) {
					map=null;
				}
				return map;
			} else {
				throw new IllegalArgumentException("SZKeyValue.valuesForKeys: null keys.");
			}
		} else {
			throw new IllegalArgumentException("SZKeyValue.valuesForKeys: null object.");
		}
	}
	
}
