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
	private static final Class[] Classes = {
		SZDecoder.CollectionDecoder.class,
		SZDecoder.SpecificationDecoder.class,
		SZDecoder.AndDecoder.class,
		SZDecoder.KeyComparisonDecoder.class,
		SZDecoder.KeyValueDecoder.class,
		SZDecoder.NotDecoder.class,
		SZDecoder.OrDecoder.class};
	
	private static SZDecoder[] _decoders = null;
	
	static {
		if(SZDecoder._decoders == null) {
			Class[] classes = SZDecoder.Classes;
			int count = classes.length;
			
			SZDecoder._decoders = new SZDecoder[count];
			
			for(int i = 0; i < count; i++) {
				Class dc = classes[i];
				
				try {
					SZDecoder d = (SZDecoder)dc.newInstance();
					
					SZDecoder._decoders[i] = d;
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
	
	protected boolean canHandleObject(Object o) {
		if(o != null) {
			Class c1 = SZRuntime.classForObject(o);
			Class c2 = this.objectType();
			
			if(c2.isAssignableFrom(c1)) {
				return true;
			}
			
			return false;
		}
		
		throw new IllegalArgumentException("SZDecoder.canHandleObject: null object.");
	}
	
	public static Object decode(Object o, SZStore s) {
		if(o != null) {
			SZDecoder d = null;
			int count = SZDecoder._decoders.length;
			
			for(int i = 0; i < count; i++) {
				d = SZDecoder._decoders[i];
				
				if(d.canHandleObject(o)) {
					return d.decodeObject(o, s);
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
		
		protected Object decodeObject(Object o, SZStore s) {
			if(o != null) {
				Collection o2 = (Collection)o;
				Collection r = new ArrayList();
				
				for(Object o3 : o2) {
					Object r2 = SZDecoder.decode(o3, s);
					
					if(r2 != null) {
						r.add(r2);
					}
				}
				
				if(r.isEmpty()) {
					r = null;
				}
				
				return r;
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
		
		protected boolean canHandleObject(Object o) {
			if(super.canHandleObject(o)) {
				String n = (String)((Map)o).get(ClassKey);
				String cn = this.className();
				
				if(cn.equalsIgnoreCase(n)) {
					return true;
				}
			}
			
			return false;
		}
		
		protected abstract String className();
		
		private static String nameForObject(Object o) {
			if(o != null) {
				String n = SZRuntime.unqualifiedClassNameForObject(o);
				int idx = n.lastIndexOf(InnerSeparator);
				
				if(idx > 0) {
					n = n.substring(idx + 1, n.length());
				}
				
				return n;
			}
			
			throw new IllegalArgumentException("SZDecoder.MapDecoder.nameForObject: null object;");
		}
		
		protected Class objectType() {
			return MapDecoder.ObjectType;
		}
	}
	
	private final static class SpecificationDecoder extends MapDecoder {
		private static final String ClassName = SZString.removePrefix(MapDecoder.nameForObject(SZSpecification.class), "SZ");
		private static final String EntityKey = "entity";
		private static final String QualifierKey = "qualifier";
		
		protected SpecificationDecoder() {
			super();
		}
		
		protected String className() {
			return ClassName;
		}
		
		protected Object decodeObject(Object o, SZStore s) {
			if(o != null) {
				Map o2 = (Map)o;
				String en = (String)o2.get(EntityKey);
				
				if(en != null) {
					Class c = null;
					
					try {
						c = Class.forName(en, false, SZDecoder.class.getClassLoader());
						
						if(!SZPersistent.class.isAssignableFrom(c)) {
							c = null;
						}
					}
					catch(Exception e) {
						SZLog.debug(e);
					}
					
					if(c != null) {
						Object q = o2.get(QualifierKey);
						
						if(q != null) {
							SZQualifier q2 = (SZQualifier)SZDecoder.decode(q, s);
							
							if(q2 != null) {
								return new SZSpecification(c, q2);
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
		
		protected Object decodeObject(Object o, SZStore s) {
			if(o != null) {
				Object q = ((Map)o).get(QualifiersKey);
				
				if(q != null) {
					Collection q2 = (Collection)SZDecoder.decode(q, s);
					
					if(q2 != null) {
						return new SZQualifier.And(q2);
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
		
		protected Object decodeObject(Object o, SZStore s) {
			if(o != null) {
				Map o2 = (Map)o;
				String l = (String)o2.get(LeftKeyKey);
				
				if(l != null) {
					String op = (String)o2.get(OperatorKey);
					
					if(op != null) {
						String r = (String)o2.get(RightKeyKey);
						
						if(r != null) {
							return new SZQualifier.KeyComparison(l, op, r);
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
		
		protected Object decodeObject(Object o, SZStore s) {
			if(o != null) {
				Map o2 = (Map)o;
				String k = (String)o2.get(KeyKey);
				
				if(k != null) {
					String op = (String)o2.get(OperatorKey);
					
					if(op != null) {
						Object v = this.decodeValue(o2.get(ValueKey), s);
						
						return new SZQualifier.KeyValue(k, op, v);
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
				String o2 = (String)o;
				final String PROTOCOL = "object://";
				
				if(o2.startsWith(PROTOCOL)) {
					SZID oid = SZID.idWithString(SZString.removePrefix(o2, PROTOCOL));
					SZPersistent v = s.objectWithID(oid);
					
					if(v == null) {
						SZDescription d = SZDescription.descriptionForClass(oid.entity());
						
						if(d == null) {
							throw new IllegalArgumentException("SZDecoder.KeyValueDecoder.decodeValue: invalid class.");
						}
						
						v = d.createInstanceInStore(s, oid);
					}
					
					return v;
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
		
		protected Object decodeObject(Object o, SZStore s) {
			if(o != null) {
				Object q = ((Map)o).get(QualifierKey);
				
				if(q != null) {
					SZQualifier q2 = (SZQualifier)SZDecoder.decode(q, s);
					
					if(q2 != null) {
						return new SZQualifier.Not(q2);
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
		
		protected Object decodeObject(Object o, SZStore s) {
			if(o != null) {
				Object q = ((Map)o).get(QualifiersKey);
				
				if(q != null) {
					Collection q2 = (Collection)SZDecoder.decode(q, s);
					
					if(q2 != null) {
						return new SZQualifier.Or(q2);
					}
					
					throw new IllegalArgumentException("SZDecoder.OrDecoder.decodeObject: invalid qualifiers.");
				}
				
				throw new IllegalArgumentException("SZDecoder.OrDecoder.decodeObject: null qualifiers.");
			}
			
			throw new IllegalArgumentException("SZDecoder.OrDecoder.decodeObject: null object.");
		}
	}
}
