/*
 * Rebuilds specification and qualifier objects from generic maps and collections, such as parsed
 * request data. The static block fills a table with one instance of each decoder class, and decode
 * walks that table in order, handing the input to the first decoder whose canHandleObject accepts
 * it. Map decoders accept a map only when its "class" entry equals their target name, ignoring
 * case. The specification, and, or, not and collection decoders call decode again on nested
 * values, so a whole qualifier tree is rebuilt recursively, with the same store passed down to
 * every level.
 */
package alt.dev.szrpcservice;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZRuntime;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZDescription;
import alt.dev.szobject.SZID;
import alt.dev.szobject.SZPersistent;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public abstract class SZDecoder {
	/**
	 * Array order is the search order used by decode. The collection decoder is tried first, and
	 * the map decoders are told apart by their class name, so their order among themselves matters
	 * only if two names match ignoring case.
	 */
	private static final Class[] Classes = {
		SZDecoder.CollectionDecoder.class,
		SZDecoder.SpecificationDecoder.class,
		SZDecoder.AndDecoder.class,
		SZDecoder.KeyComparisonDecoder.class,
		SZDecoder.KeyValueDecoder.class,
		SZDecoder.NotDecoder.class,
		SZDecoder.OrDecoder.class};
	
	/**
	 * Filled by the static block below, one instance per entry of Classes and in the same order;
	 * if an instantiation fails, the warning is logged and that index keeps its default null.
	 */
	private static SZDecoder[] _decoders = null;
	
	static {
		if(SZDecoder._decoders == null) {
			Class[] classes = SZDecoder.Classes;
			int count = classes.length;
			
			SZDecoder._decoders = new SZDecoder[count];
			
			for(int i = 0; i < count; i++) {
				Class decoderClass = classes[i];
				
				try {
					SZDecoder decoder = (SZDecoder)decoderClass.newInstance();
					
					SZDecoder._decoders[i] = decoder;
				}
				catch(Exception e) {
					SZLog.warning(e);
				}
			}
		}
	}
	
	protected SZDecoder() {
		super();
	}
	
	/**
	 * Accepts any object whose runtime class is objectType or a subtype of it. MapDecoder narrows
	 * this further by also checking the "class" entry; null input throws instead of returning
	 * false.
	 */
	protected boolean canHandleObject(Object o) {
		if(o != null) {
			Class objectClass = SZRuntime.classForObject(o);
			Class type = this.objectType();
			
			if(type.isAssignableFrom(objectClass)) {
				return true;
			}
			
			return false;
		}
		
		throw new IllegalArgumentException("SZDecoder.canHandleObject: null object.");
	}
	
	/**
	 * Returns the result of the first decoder that accepts the object, or null when none does, for
	 * example a plain string or number, or a map whose class name matches no decoder. Null input
	 * throws, so the composite decoders check nested values for null before calling this.
	 */
	public static Object decode(Object o, SZStore s) {
		if(o != null) {
			SZDecoder decoder = null;
			int count = SZDecoder._decoders.length;
			
			for(int i = 0; i < count; i++) {
				decoder = SZDecoder._decoders[i];
				
				if(decoder.canHandleObject(o)) {
					return decoder.decodeObject(o, s);
				}
			}
			
			return null;
		}
		
		throw new IllegalArgumentException("SZDecoder.decode: null object.");
	}
	
	protected abstract Object decodeObject(Object o, SZStore s);
	
	protected abstract Class objectType();
	
	private final static class CollectionDecoder extends SZDecoder {
		private static final Class ObjectType = Collection.class;
		
		protected CollectionDecoder() {
			super();
		}
		
		/**
		 * Decodes each element in iteration order and keeps only the non-null results, so [andMap,
		 * 5] yields a one-element list because 5 has no decoder. A null element throws, because
		 * decode rejects null.
		 */
		protected Object decodeObject(Object o, SZStore s) {
			if(o != null) {
				Collection collection = (Collection)o;
				Collection result = new ArrayList();
				
				for(Object element : collection) {
					Object decoded = SZDecoder.decode(element, s);
					
					if(decoded != null) {
						result.add(decoded);
					}
				}
				
				// An empty result, from empty input or from input with no decodable elements,
				// becomes null, which makes the and and or decoders report invalid qualifiers.
				if(result.isEmpty()) {
					result = null;
				}
				
				return result;
			}
			
			throw new IllegalArgumentException("SZDecoder.CollectionDecoder.decodeObject: null object.");
		}
		
		protected Class objectType() {
			return CollectionDecoder.ObjectType;
		}
	}
	
	private static abstract class MapDecoder extends SZDecoder {
		private static final Class ObjectType = Map.class;
		private static final String ClassKey = "class";
		private static final char InnerSeparator = '$';
		
		protected MapDecoder() {
			super();
		}
		
		/**
		 * The "class" value is cast to String, so a non-string entry throws ClassCastException. A
		 * missing entry gives null, which equalsIgnoreCase treats as no match.
		 */
		protected boolean canHandleObject(Object o) {
			if(super.canHandleObject(o)) {
				String name = (String)((Map)o).get(ClassKey);
				String className = this.className();
				
				if(className.equalsIgnoreCase(name)) {
					return true;
				}
			}
			
			return false;
		}
		
		protected abstract String className();
		
		/**
		 * Keeps the text after the last '$' of the unqualified name, so a nested name such as
		 * Outer$Inner becomes Inner. A '$' at index 0 fails the index > 0 check and leaves the
		 * name whole.
		 */
		private static String nameForObject(Object o) {
			if(o != null) {
				String name = SZRuntime.unqualifiedClassNameForObject(o);
				int index = name.lastIndexOf(InnerSeparator);
				
				if(index > 0) {
					name = name.substring(index + 1, name.length());
				}
				
				return name;
			}
			
			throw new IllegalArgumentException("SZDecoder.MapDecoder.nameForObject: null object;");
		}
		
		protected Class objectType() {
			return MapDecoder.ObjectType;
		}
	}
	
	private final static class SpecificationDecoder extends MapDecoder {
		/**
		 * Unlike the qualifier decoders, this name also has the prefix "SZ" removed through
		 * removePrefix before it is compared with the "class" entry.
		 */
		private static final String ClassName = SZString.removePrefix(MapDecoder.nameForObject(SZSpecification.class), "SZ");
		private static final String EntityKey = "entity";
		private static final String QualifierKey = "qualifier";
		
		protected SpecificationDecoder() {
			super();
		}
		
		protected String className() {
			return ClassName;
		}
		
		/**
		 * Checks run in nesting order: entity name present, entity resolvable and assignable to
		 * SZPersistent, qualifier present, qualifier decoded to non-null. Each failure throws its
		 * own message, and a lookup exception is logged only at debug level and then reported as
		 * an invalid entity name.
		 */
		protected Object decodeObject(Object o, SZStore s) {
			if(o != null) {
				Map map = (Map)o;
				String entityName = (String)map.get(EntityKey);
				
				if(entityName != null) {
					Class entity = null;
					
					try {
						// Passing false loads the named class through this class's loader without
						// running its static initializers, just for the SZPersistent check.
						entity = Class.forName(entityName, false, SZDecoder.class.getClassLoader());
						
						if(!SZPersistent.class.isAssignableFrom(entity)) {
							entity = null;
						}
					}
					catch(Exception e) {
						SZLog.debug(e);
					}
					
					if(entity != null) {
						Object qualifier = map.get(QualifierKey);
						
						if(qualifier != null) {
							SZQualifier decoded = (SZQualifier)SZDecoder.decode(qualifier, s);
							
							if(decoded != null) {
								return new SZSpecification(entity, decoded);
							}
							
							throw new IllegalArgumentException("SZDecoder.SpecificationDecoder.decodeObject: invalid qualifier.");
						}
						
						throw new IllegalArgumentException("SZDecoder.SpecificationDecoder.decodeObject: null qualifier.");
					}
					
					throw new IllegalArgumentException("SZDecoder.SpecificationDecoder.decodeObject: invalid entity name.");
				}
				
				throw new IllegalArgumentException("SZDecoder.SpecificationDecoder.decodeObject: null entity name.");
			}
			
			throw new IllegalArgumentException("SZDecoder.SpecificationDecoder.decodeObject: null object.");
		}
	}
	
	private final static class AndDecoder extends MapDecoder {
		private static final String ClassName = MapDecoder.nameForObject(SZQualifier.And.class);
		private static final String QualifiersKey = "qualifiers";
		
		protected AndDecoder() {
			super();
		}
		
		protected String className() {
			return ClassName;
		}
		
		/**
		 * Example: {"class": "and", "qualifiers": [leafMap]} matches because the name comparison
		 * ignores case, and it yields an And holding the one decoded leaf. The qualifiers value
		 * must decode to a non-empty collection; a single map decodes to a qualifier, and the cast
		 * to Collection then throws ClassCastException.
		 */
		protected Object decodeObject(Object o, SZStore s) {
			if(o != null) {
				Object qualifiers = ((Map)o).get(QualifiersKey);
				
				if(qualifiers != null) {
					Collection decoded = (Collection)SZDecoder.decode(qualifiers, s);
					
					if(decoded != null) {
						return new SZQualifier.And(decoded);
					}
					
					throw new IllegalArgumentException("SZDecoder.AndDecoder.decodeObject: invalid qualifiers.");
				}
				
				throw new IllegalArgumentException("SZDecoder.AndDecoder.decodeObject: null qualifiers.");
			}
			
			throw new IllegalArgumentException("SZDecoder.AndDecoder.decodeObject: null object.");
		}
	}
	
	private final static class KeyComparisonDecoder extends MapDecoder {
		private static final String ClassName = MapDecoder.nameForObject(SZQualifier.KeyComparison.class);
		private static final String LeftKeyKey = "leftKey";
		private static final String OperatorKey = "operator";
		private static final String RightKeyKey = "rightKey";
		
		protected KeyComparisonDecoder() {
			super();
		}
		
		protected String className() {
			return ClassName;
		}
		
		/**
		 * All three entries must be non-null strings, checked in the order left key, operator,
		 * right key, and the first missing one is named in the exception. The right key is used as
		 * given and is not resolved against the store.
		 */
		protected Object decodeObject(Object o, SZStore s) {
			if(o != null) {
				Map map = (Map)o;
				String leftKey = (String)map.get(LeftKeyKey);
				
				if(leftKey != null) {
					String operator = (String)map.get(OperatorKey);
					
					if(operator != null) {
						String rightKey = (String)map.get(RightKeyKey);
						
						if(rightKey != null) {
							return new SZQualifier.KeyComparison(leftKey, operator, rightKey);
						}
						
						throw new IllegalArgumentException("SZDecoder.KeyComparisonDecoder.decodeObject: null right key.");
					}
					
					throw new IllegalArgumentException("SZDecoder.KeyComparisonDecoder.decodeObject: null operator.");
				}
				
				throw new IllegalArgumentException("SZDecoder.KeyComparisonDecoder.decodeObject: null left key.");
			}
			
			throw new IllegalArgumentException("SZDecoder.KeyComparisonDecoder.decodeObject: null object.");
		}
	}
	
	private final static class KeyValueDecoder extends MapDecoder {
		private static final String ClassName = MapDecoder.nameForObject(SZQualifier.KeyValue.class);
		private static final String KeyKey = "key";
		private static final String OperatorKey = "operator";
		private static final String ValueKey = "value";
		
		protected KeyValueDecoder() {
			super();
		}
		
		protected String className() {
			return ClassName;
		}
		
		/**
		 * Key and operator are required, but the value is optional: a missing value reaches
		 * decodeValue as null and is returned unchanged.
		 */
		protected Object decodeObject(Object o, SZStore s) {
			if(o != null) {
				Map map = (Map)o;
				String key = (String)map.get(KeyKey);
				
				if(key != null) {
					String operator = (String)map.get(OperatorKey);
					
					if(operator != null) {
						Object value = this.decodeValue(map.get(ValueKey), s);
						
						return new SZQualifier.KeyValue(key, operator, value);
					}
					
					throw new IllegalArgumentException("SZDecoder.KeyValueDecoder.decodeObject: null operator.");
				}
				
				throw new IllegalArgumentException("SZDecoder.KeyValueDecoder.decodeObject: null key.");
			}
			
			throw new IllegalArgumentException("SZDecoder.KeyValueDecoder.decodeObject: null object.");
		}
		
		// Strings carrying the object reference prefix are resolved to persistent objects in the store.
		private Object decodeValue(Object o, SZStore s) {
			if((s != null) && (o instanceof String)) {
				String string = (String)o;
				final String PROTOCOL = "object://";
				
				if(string.startsWith(PROTOCOL)) {
					SZID id = SZID.idWithString(SZString.removePrefix(string, PROTOCOL));
					SZPersistent value = s.objectWithID(id);
					
					// When the store does not already hold the object, a new instance is created
					// in the store with this identifier from the class description of the
					// identifier's entity, and a missing description throws.
					if(value == null) {
						SZDescription description = SZDescription.descriptionForClass(id.entity());
						
						if(description == null) {
							throw new IllegalArgumentException("SZDecoder.KeyValueDecoder.decodeValue: invalid class.");
						}
						
						value = description.createInstanceInStore(s, id);
					}
					
					return value;
				}
			}
			
			return o;
		}
	}
	
	private final static class NotDecoder extends MapDecoder {
		private static final String ClassName = MapDecoder.nameForObject(SZQualifier.Not.class);
		private static final String QualifierKey = "qualifier";
		
		protected NotDecoder() {
			super();
		}
		
		protected String className() {
			return ClassName;
		}
		
		/**
		 * Takes exactly one nested qualifier under "qualifier", which must be present and must
		 * decode to non-null; there is no collection form here.
		 */
		protected Object decodeObject(Object o, SZStore s) {
			if(o != null) {
				Object qualifier = ((Map)o).get(QualifierKey);
				
				if(qualifier != null) {
					SZQualifier decoded = (SZQualifier)SZDecoder.decode(qualifier, s);
					
					if(decoded != null) {
						return new SZQualifier.Not(decoded);
					}
					
					throw new IllegalArgumentException("SZDecoder.NotDecoder.decodeObject: invalid qualifier.");
				}
				
				throw new IllegalArgumentException("SZDecoder.NotDecoder.decodeObject: null qualifier.");
			}
			
			throw new IllegalArgumentException("SZDecoder.NotDecoder.decodeObject: null object.");
		}
	}
	
	private final static class OrDecoder extends MapDecoder {
		private static final String ClassName = MapDecoder.nameForObject(SZQualifier.Or.class);
		private static final String QualifiersKey = "qualifiers";
		
		protected OrDecoder() {
			super();
		}
		
		protected String className() {
			return OrDecoder.ClassName;
		}
		
		/**
		 * Same rules as the and decoder: "qualifiers" must decode to a non-empty collection, or an
		 * IllegalArgumentException is thrown.
		 */
		protected Object decodeObject(Object o, SZStore s) {
			if(o != null) {
				Object qualifiers = ((Map)o).get(QualifiersKey);
				
				if(qualifiers != null) {
					Collection decoded = (Collection)SZDecoder.decode(qualifiers, s);
					
					if(decoded != null) {
						return new SZQualifier.Or(decoded);
					}
					
					throw new IllegalArgumentException("SZDecoder.OrDecoder.decodeObject: invalid qualifiers.");
				}
				
				throw new IllegalArgumentException("SZDecoder.OrDecoder.decodeObject: null qualifiers.");
			}
			
			throw new IllegalArgumentException("SZDecoder.OrDecoder.decodeObject: null object.");
		}
	}
}
