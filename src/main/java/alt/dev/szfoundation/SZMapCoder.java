/*
 * Turns an object graph into maps, lists and leaf values by handing each object to the first of
 * five coders that accepts its class. encode does the dispatch. The map, collection and object
 * coders walk their children and call encode on each, so every level of recursion goes back
 * through the same ordered coder list. An optional Delegate can skip keys and substitute values
 * before they are encoded. Null children are dropped, as are children whose encoding is null, and
 * an empty container collapses to null.
 */
package alt.dev.szfoundation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// --------------------------------------------------------------------------

public abstract class SZMapCoder {

    /**
     * Hooks consulted while encoding. Every coder checks for a null delegate first, so none is
     * required. replaceValueForKeyInObject sees each value before it is encoded; a null return
     * drops that value from the output.
     */
    public static interface Delegate {

        /** Replace this value for this key in this object.
            The key may be null if the value is not a key-value encoded object. */
        public Object replaceValueForKeyInObject( Object value, String key, Object obj );
        /**
         * Asked only by MapCoder and ObjectCoder, before the value is read; false leaves the key
         * out of the output map.
         */
        public boolean shouldEncodeKeyInObject( String key, Object obj ); }

    /** Must be ordered Map->Collection->Foundation->Java->Pure Objects. */
    private static final Class Classes[] = { 
			MapCoder.class,
			CollectionCoder.class,
			FoundationCoder.class,
			JavaCoder.class,
			ObjectCoder.class };
    /**
     * Filled once by the static block with one instance per entry of Classes at the same index, so
     * encode tries the coders in that order.
     */
    private static SZMapCoder _coders[] = null;

    // --------------------------------------------------------------------------
	
    static {
        // Instantiate the coders.
        int i = 0;
        int l = Classes.length;
        _coders = new SZMapCoder[ l ];
        while ( i < l ) {
            Class cl = Classes[ i ];
            // A coder that cannot be instantiated aborts class initialization with a
            // RuntimeException, instead of leaving a null slot in the array.
            try {
                SZMapCoder pc = (SZMapCoder)cl.newInstance();
                _coders[ i++ ] = pc; }
            catch ( Exception e ) {
                throw new RuntimeException( "SZMapCoder.coders: " + e ); }}}

    // --------------------------------------------------------------------------

    protected SZMapCoder() {
        super(); }
    
    // --------------------------------------------------------------------------
    
    // Subclasses override the default
    protected boolean canHandleClass( Class cl ) {
		// The default test accepts objectType or any subtype. For example, a HashMap passes for
		// MapCoder because Map.isAssignableFrom(HashMap.class) is true. A null class throws rather
		// than answering false.
		if ( cl != null ) {
			if ( this.objectType().isAssignableFrom( cl ) ) {
				return true; }
			return false; }
        else {
            throw new IllegalArgumentException( 
                "SZMapCoder.canHandleClass: null class." ); }}
    
    // --------------------------------------------------------------------------
    
    
    // --------------------------------------------------------------------------
    
    private static SZMapCoder[] coders() {
        return _coders; }
    
    // --------------------------------------------------------------------------
    
	/**
	 * Encodes an object with the first coder that can handle its class.
	 */
	public static Object encode( Object obj, Delegate delegate ) {
        Class cle = null;
        if ( obj != null ) {
            // The class comes from SZRuntime.classForObject rather than getClass; if the object is
            // not an instance of that class, nothing is encoded and null is returned.
            cle = SZRuntime.classForObject( obj );
            if ( cle.isInstance( obj ) ) {
                SZMapCoder[] coders = coders();
                // The first match wins, so order decides: a HashMap is also in java.util and would
                // go to JavaCoder if MapCoder came later. ObjectCoder accepts any non-null class,
                // and cle is non-null once isInstance has run, so this loop always returns.
                for ( SZMapCoder aCoder : coders ) {
                    if ( aCoder.canHandleClass( cle ) ) {
                        return aCoder.encodeObject( obj, delegate ); }}
                return null; }
            else {
                return null; }}
        // A null argument is an error, which is why every coder filters out null children before
        // recursing.
        throw new IllegalArgumentException( 
            "SZMapCoder.encode: nulll object." ); }

    // --------------------------------------------------------------------------
    
	protected abstract Object encodeObject( Object object, Delegate delegate );

    // --------------------------------------------------------------------------
    
    protected abstract Class objectType();

    // ==========================================================================

    private static final class CollectionCoder
        extends SZMapCoder {
        private static final Class ObjectType = Collection.class;

        protected CollectionCoder() {
            super(); }
        
        // --------------------------------------------------------------------------
        
        protected Object encodeObject( Object object, Delegate delegate ) {
            // Builds a new ArrayList in the input's iteration order. Each item passes through the
            // delegate with a null key and the collection as owner, then through encode. With no
            // delegate, [x, null] gives a one-element list holding encode(x), and [null] gives
            // null.
            Object result = null;
            if ( object != null ) {
                Collection input = (Collection)object;
                Collection output = new ArrayList();
                Iterator keys = input.iterator();
                Object item = null;
                while ( keys.hasNext() ) {
                    item = keys.next();
                    if ( delegate != null ) {
                        item = delegate.replaceValueForKeyInObject( 
							item, 
							null, 
							object ); }
                    if ( item != null ) {
                        Object locItem = SZMapCoder.encode( item, delegate );
                        if ( locItem != null ) {
                            output.add( locItem ); }}}
                // An empty output, which includes an empty input, collapses to null so the
                // enclosing coder drops it too.
                if ( output.isEmpty() ) {
                    output = null; }
                result = output; }
            else {
                throw new IllegalArgumentException( 
                    "SZMapCoder.CollectionCoder.encodeObject: null object." ); }
            return result; }
        
        // --------------------------------------------------------------------------
        
        protected Class objectType() {
            return CollectionCoder.ObjectType; }}

    // ==========================================================================

    private static final class FoundationCoder
        extends SZMapCoder {
        private static final Class ObjectType = Object.class;
        /**
         * Matched as a prefix, so classes in subpackages of this package also count as foundation
         * classes.
         */
        private static final String PackageName = FoundationCoder.class.getPackage().getName();

        protected FoundationCoder() {
            super(); }
        
        // --------------------------------------------------------------------------
        
        protected boolean canHandleClass( Class cl ) {
            if ( cl != null ) {
                // getPackage can return null; such classes are refused here and fall through to
                // the later coders.
                Package pkg = cl.getPackage();
                if ( (pkg != null) 
						&& pkg.getName().startsWith( FoundationCoder.PackageName ) ) {
                    return true; }
                return false; }
            else {
                throw new IllegalArgumentException( 
                    "SZMapCoder.JavaCoder.canHandleClass: null class." ); }}
        
        // --------------------------------------------------------------------------
        
        protected Object encodeObject( Object object, Delegate delegate ) {
            // Foundation objects are passed through whole, not broken into keys. With a delegate,
            // a replacement that is not equal to the original is encoded again from scratch
            // through encode. Otherwise the replacement itself is returned, so a null drops the
            // object and an equal value keeps it.
            Object result = null;
            if ( object != null ) {
                result = object;
                if ( delegate != null ) {
                    // The delegate gets neither a key nor an owner here, so it can judge only the
                    // value itself.
                    Object replacement = 
                        delegate.replaceValueForKeyInObject( result, null, null );
                    if ( (replacement != null) 
							&& !result.equals( replacement ) ) {
                        result = SZMapCoder.encode( replacement, delegate ); }
                    else {
                        result = replacement; }}}
            else {
                throw new IllegalArgumentException( 
                    "SZMapCoder.FoundationCoder.encodeObject: null object." ); }
            return result; }
        
        // --------------------------------------------------------------------------
        
        protected Class objectType() {
            return FoundationCoder.ObjectType; }}

    // ==========================================================================

    private static final class JavaCoder
        extends SZMapCoder {
        private static final Class ObjectType = Object.class;
        /**
         * Any package under java. matches, so values such as String or Integer are returned as
         * leaf values instead of being split into keys.
         */
        private static final String PackageName = "java.";

        protected JavaCoder() {
            super(); }
        
        // --------------------------------------------------------------------------
        
        protected boolean canHandleClass( Class cl ) {
            if ( cl != null ) {
                Package pkg = cl.getPackage();
                if ( (pkg != null) 
						&& pkg.getName().startsWith( JavaCoder.PackageName ) ) {
                    return true; }
                return false; }
            else {
                throw new IllegalArgumentException( 
                    "SZMapCoder.JavaCoder.canHandleClass: null class." ); }}
        
        protected Object encodeObject( Object object, Delegate delegate ) {
            // Uses the same pass-through and replacement rule as FoundationCoder, with the
            // delegate again given no key and no owner.
            Object result = null;
            if ( object != null ) {
                result = object;
                if ( delegate != null ) {
                    Object replacement = 
                        delegate.replaceValueForKeyInObject( 
							result, 
							null, 
							null );
                    if ( (replacement != null) 
							&& !result.equals( replacement ) ) {
                        // For example, if a delegate maps a java.util.Date to a String, this
                        // branch encodes the String. That String lands back in JavaCoder and is
                        // offered to the delegate again.
                        result = SZMapCoder.encode( replacement, delegate ); }
                    else {
                        result = replacement; }}}
            else {
                throw new IllegalArgumentException( 
                    "SZMapCoder.JavaCoder.encodeObject: null object." ); }
            return result; }
        
        // --------------------------------------------------------------------------
        
        protected Class objectType() {
            return JavaCoder.ObjectType; }}

    // ==========================================================================

    private static final class MapCoder
        extends SZMapCoder {
        private static final Class ObjectType = Map.class;

        protected MapCoder() {
            super(); }
        
        // --------------------------------------------------------------------------
        
        protected Object encodeObject( Object object, Delegate delegate ) {
            // Builds a new HashMap keyed by each key's toString, so output keys are always
            // strings. Two input keys with the same text collapse into one, and the later one in
            // keySet order overwrites the earlier.
            Object result = null;
            if ( object != null ) {
                Map input = (Map)object;
                Collection keys = input.keySet();
                if ( keys != null ) {
                    Map output = new HashMap();
                    Iterator i = keys.iterator();
                    while ( i.hasNext() ) {
                        Object key = i.next();
                        String skey = key.toString();
                        // Defaults to true so that, without a delegate, every key is encoded.
                        boolean flag = true;
                        if ( delegate != null ) {
                            flag = delegate.shouldEncodeKeyInObject( 
								skey, 
								object ); }
                        if ( flag ) {
                            // The value is read only after the key passes the delegate. The
                            // delegate then sees it with the string key and the map as owner.
                            Object value = input.get( key );
                            if ( delegate != null ) {
                                value = delegate.replaceValueForKeyInObject( 
									value, 
									skey, 
									object ); }
                            // Null values, and values that encode to null, are left out rather
                            // than stored as null entries.
                            if ( value != null ) {
                                value = SZMapCoder.encode( value, delegate );
                                if ( value != null ) {
                                    output.put( skey, value ); }}}}
                    // A map whose every entry was skipped becomes null, just like an empty input
                    // map.
                    if ( output.isEmpty() ) {
                        output = null; }
                    result = output; }}
            else {
                throw new IllegalArgumentException( 
                    "SZMapCoder.MapCoder.encodeObject: null object." ); }
            return result; }
        
        // --------------------------------------------------------------------------
        
        protected Class objectType() {
            return MapCoder.ObjectType; }}

    // ==========================================================================

    private static final class ObjectCoder
        extends SZMapCoder {
        private static final Class ObjectType = Object.class;

        protected ObjectCoder() {
            super(); }
        
        // --------------------------------------------------------------------------
        
        protected boolean canHandleClass( Class cl ) {
            // Accepts every non-null class; this catch-all is why ObjectCoder must stay last in
            // Classes.
            if ( cl != null ) {
                return true; }
            else {
                throw new IllegalArgumentException( 
                    "SZMapCoder.ObjectCoder.canHandleClass: null class." ); }}
        
        // --------------------------------------------------------------------------
        
        protected Object encodeObject( Object object, Delegate delegate ) {
            if ( object != null ) {
                // Keys come from SZRuntime.keysForObject and are cast to String. Each key the
                // delegate allows is read with SZKeyValue.valueForKey, and the results form a new
                // HashMap.
                Collection keys = SZRuntime.keysForObject( object );
                if ( keys != null ) {
                    Map output = new HashMap();
                    Iterator i = keys.iterator();
                    while ( i.hasNext() ) {
                        String key = (String)i.next();
                        boolean flag = true;
                        if ( delegate != null ) {
                            flag = delegate.shouldEncodeKeyInObject( key, object ); }
                        if ( flag ) {
                            Object value = null;
                            // A failing read is logged, as a warning for the exception and as
                            // debug lines for both class names and the key, and leaves value null.
                            // The delegate below can still supply a value for that key; otherwise
                            // the key is dropped.
                            try {
                                value = SZKeyValue.valueForKey( 
									object, 
									key ); }
                            catch ( Exception e ) {
                                SZLog.warning( e );
                                SZLog.debug( object.getClass().getName() );
                                SZLog.debug( SZRuntime.classForObject( object ).getName());
                                SZLog.debug( key ); }
                            if ( delegate != null ) {
                                value = delegate.replaceValueForKeyInObject( 
									value, 
									key, 
									object ); }
                            if ( value != null ) {
                                value = SZMapCoder.encode( value, delegate );
                                if ( value != null ) {
                                    output.put( key, value ); }}}}
                    // Returning null when no key produced a value makes the parent coder omit this
                    // object entirely.
                    if ( output.isEmpty() ) {
                        output = null; }
                    return output; }}
            throw new IllegalArgumentException( 
                "SZMapCoder.ObjectCoder.encodeObject: null object." ); }
        
        // --------------------------------------------------------------------------
        
        protected Class objectType() {
            return ObjectCoder.ObjectType; }}}
