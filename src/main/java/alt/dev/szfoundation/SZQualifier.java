package alt.dev.szfoundation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A predicate.
 */
public abstract class SZQualifier implements Externalizable {
	/** comparison operators **/
	public static final String CaseInsensitiveLike = "caseInsensitiveLike";
	public static final String Contains = "contains";
	public static final String Equal = "equal";
	public static final String GreaterThan = "greaterThan";
	public static final String GreaterThanOrEqualTo = "greaterThanOrEqualTo";
	public static final String LessThan = "lessThan";
	public static final String LessThanOrEqualTo = "lessThanOrEqualTo";
	public static final String Like = "like";
	public static final String NotEqual = "notEqual";
	/**
	 * Each name here must match a public static boolean (Object, Object) method in Comparator. The
	 * static block looks methods up only by these names, so an operator missing from this array is
	 * rejected by compareValues even if the method exists.
	 */
	public static final String[] Operators = {
		CaseInsensitiveLike,
		Contains,
		Equal,
		GreaterThan,
		GreaterThanOrEqualTo,
		LessThan,
		LessThanOrEqualTo,
		Like,
		NotEqual
	};
	private static final long serialVersionUID = 2707360119479031416L;
	/**
	 * Returns a new collection consisting of objects from <code>collection</code>
	 * evaluated successfully by <code>qualifier</code>.
	 *
	 * @param collection collection to filter
	 * @param qualifier qualifier to use.
	 * @return a new collection consisting of objects from <code>collection</code>
	 * evaluated successfully by <code>qualifier</code>, or null if there are none.
	 */
	public static Collection filteredCollectionWithQualifier(Collection collection, SZQualifier qualifier) {
		if(collection == null) {
			throw new IllegalArgumentException("SZQualifier.filteredCollectionWithQualifier: null collection");
		}
		if(qualifier == null) {
			throw new IllegalArgumentException("SZQualifier.filteredCollectionWithQualifier: null qualifier");
		}
		Collection result = new ArrayList();
		for(Iterator iterator = collection.iterator(); iterator.hasNext();) {
			Object object = iterator.next();
			if(qualifier.evaluateObject(object)) {
				result.add(object);
			}
		}
		// No match yields null, not an empty collection, so callers must check for null. Matches
		// keep the collection's iteration order, and duplicates are kept.
		if(result.isEmpty()) result = null;
		return result;
	}
	/**
	 * Evaluate <code>object</code>.
	 *
	 * @param object object to evalated.
	 * @return a boolean indicating the result.
	 */
	public abstract boolean evaluateObject(Object object);
	/**
	 * @see Externalizable#readExternal(ObjectInput)
	 **/
	public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
		// noop
	}
	/**
	 * @see Externalizable#writeExternal(ObjectOutput)
	 **/
	public void writeExternal(ObjectOutput objectOutput) throws IOException {
		// noop
	}

	/**
	 * Qualifier joining sub-qualifiers with a logical 'and', all must be true in order for the receiver to be true.
	 */
	public static final class And extends SZQualifier {
		private static final long serialVersionUID = -669155935708044973L;
		/**
		 * The no-arg constructor, used when reading an externalized instance, leaves this null
		 * until readExternal runs. Until then, equals, hashCode and evaluateObject cannot be used.
		 */
		private Collection _qualifiers = null;
		/**
		 * Constructs a new And qualifier.
		 **/
		public And() {
			super();
			// noop
		}
		/**
		 * Constructs a new And qualifier.
		 *
		 * @param qualifiers qualifiers.
		 **/
		public And(Collection qualifiers) {
			this();
			setQualifiers(qualifiers);
		}
		/**
		 * Constructs a new And qualifier.
		 *
		 * @param qualifiers qualifiers.
		 **/
		public And(SZQualifier[] qualifiers) {
			// Arrays.asList is a fixed-size view backed by the array, so writes to the array
			// change this qualifier.
			this(Arrays.asList(qualifiers));
		}
		/**
		 * Compares the equality of the receiver with <code>object</code>.
		 *
		 * @param object object to compare for equality.
		 * @return a boolean indicating the result of the comparison.
		 */
		public boolean equals(Object object) {
			boolean result = false;
			if(object == this) {
				result = true;
			} else if((object instanceof And) && (qualifiers().equals(((And) object).qualifiers()))) {
				result = true;
			}
			return result;
		}
		/**
		 * Evaluate <code>object</code>.
		 *
		 * @param object object to evalated.
		 * @return a boolean indicating the result.
		 */
		public boolean evaluateObject(Object object) {
			Collection qualifiers = qualifiers();
			if(qualifiers == null) {
				throw new IllegalStateException("And: null qualifiers.");
			}
			// An empty collection makes And true. Evaluation stops at the first false, so later
			// qualifiers are not evaluated.
			boolean result = true;
			for(Iterator iterator = qualifiers.iterator(); iterator.hasNext();) {
				if(! ((SZQualifier) iterator.next()).evaluateObject(object)) {
					result = false;
					break;
				}
			}
			return result;
		}
		/**
		 * Returns the hash code of the string representation of the receiver.
		 *
		 * @return the hash code of the string representation of the receiver.
		 **/
		public int hashCode() {
			// The hash comes from toString, which is built from the same qualifiers that equals
			// compares, so equal instances hash alike.
			return toString().hashCode();
		}
		/**
		 * Returns the value of the '<code>_qualifiers</code>' property.
		 *
		 * @return the value of the '<code>_qualifiers</code>' property.
		 **/
		public Collection qualifiers() {
			return _qualifiers;
		}
		/**
		 * @see Externalizable#readExternal(ObjectInput)
		 **/
		public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
			setQualifiers((Collection) objectInput.readObject());
		}
		/**
		 * Sets the value of the '<code>_qualifiers</code>' property.
		 *
		 * @param qualifiers the new value of the '<code>_qualifiers</code>' property.
		 **/
		private void setQualifiers(Collection qualifiers) {
			if(qualifiers == null) {
				throw new IllegalArgumentException("SZQualifier.And.setQualifiers: null value.");
			}
			// The collection is stored as given, not copied, so later changes by the caller show
			// through.
			_qualifiers = qualifiers;
		}
		/**
		 * Returns a string representation of the receiver.
		 *
		 * @return a string representation of the receiver.
		 **/
		public String toString() {
			return new StringBuffer("( ").
					append(SZString.componentsJoinedByString(qualifiers(), " and ")).
					append(" )").
					toString();
		}
		/**
		 * @see Externalizable#writeExternal(ObjectOutput)
		 **/
		public void writeExternal(ObjectOutput objectOutput) throws IOException {
			objectOutput.writeObject(qualifiers());
		}
	}

	/**
	 * Qualifier joining sub-qualifiers with a logical 'or', when one is true the receiver is true.
	 */
	public static final class Or extends SZQualifier {
		private static final long serialVersionUID = 6809944366270832029L;
		private Collection _qualifiers = null;
		/**
		 * Constructs a new Or qualifier.
		 **/
		public Or() {
			super();
			// noop
		}
		/**
		 * Constructs a new Or qualifier.
		 *
		 * @param qualifiers qualifiers.
		 **/
		public Or(Collection qualifiers) {
			this();
			setQualifiers(qualifiers);
		}
		/**
		 * Constructs a new Or qualifier.
		 *
		 * @param qualifiers qualifiers.
		 **/
		public Or(SZQualifier[] qualifiers) {
			this(Arrays.asList(qualifiers));
		}
		/**
		 * Compares the equality of the receiver with <code>object</code>.
		 *
		 * @param object object to compare for equality.
		 * @return a boolean indicating the result of the comparison.
		 */
		public boolean equals(Object object) {
			boolean result = false;
			if(object == this) {
				result = true;
			} else if((object instanceof Or) && (qualifiers().equals(((Or) object).qualifiers()))) {
				result = true;
			}
			return result;
		}
		/**
		 * Evaluate <code>object</code>.
		 *
		 * @param object object to evalated.
		 * @return a boolean indicating the result.
		 */
		public boolean evaluateObject(Object object) {
			Collection qualifiers = qualifiers();
			if(qualifiers == null) {
				throw new IllegalStateException("Or: null qualifiers.");
			}
			// An empty collection makes Or false. Evaluation stops at the first true, so later
			// qualifiers are not evaluated.
			boolean result = false;
			for(Iterator iterator = qualifiers.iterator(); iterator.hasNext();) {
				if(((SZQualifier) iterator.next()).evaluateObject(object)) {
					result = true;
					break;
				}
			}
			return result;
		}
		/**
		 * Returns the hash code of the string representation of the receiver.
		 *
		 * @return the hash code of the string representation of the receiver.
		 **/
		public int hashCode() {
			return toString().hashCode();
		}
		/**
		 * Returns the value of the '<code>_qualifiers</code>' property.
		 *
		 * @return the value of the '<code>_qualifiers</code>' property.
		 **/
		public Collection qualifiers() {
			return _qualifiers;
		}
		/**
		 * @see Externalizable#readExternal(ObjectInput)
		 **/
		public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
			setQualifiers((Collection) objectInput.readObject());
		}
		/**
		 * Sets the value of the '_qualifiers' property.
		 *
		 * @param qualifiers the new value of the '_qualifiers' property.
		 **/
		private void setQualifiers(Collection qualifiers) {
			if(qualifiers == null) {
				throw new IllegalArgumentException("SZQualifier.Or.setQualifiers: null value.");
			}
			_qualifiers = qualifiers;
		}
		/**
		 * Returns a string representation of the receiver.
		 *
		 * @return a string representation of the receiver.
		 **/
		public String toString() {
			return new StringBuffer("( ").
					append(SZString.componentsJoinedByString(qualifiers(), " or ")).
					append(" )").
					toString();
		}
		/**
		 * @see Externalizable#writeExternal(ObjectOutput)
		 **/
		public void writeExternal(ObjectOutput objectOutput) throws IOException {
			objectOutput.writeObject(qualifiers());
		}
	}
	/**
	 * Compares the values of two properties.
	 */
	public static final class KeyComparison extends SZQualifier {
		private static final long serialVersionUID = 4678544554442909709L;
		private String _leftKey = null,
					   _operator = null,
					   _rightKey = null;
		/**
		 * Constructs a new KeyComparison qualifier.
		 **/
		public KeyComparison() {
			super();
			// noop
		}
		/**
		 * Constructs a new KeyComparison qualifier.
		 *
		 * @param leftKey left key.
		 * @param operator operator.
		 * @param rightKey right key.
		 **/
		public KeyComparison(String leftKey, String operator, String rightKey) {
			this();
			setLeftKey(leftKey);
			setOperator(operator);
			setRightKey(rightKey);
		}
		/**
		 * Compares the equality of the receiver with <code>object</code>.
		 *
		 * @param object object to compare for equality.
		 * @return a boolean indicating the result of the comparison.
		 */
		public boolean equals(Object object) {
			boolean result = false;
			if(object == this) {
				result = true;
			} else if(object instanceof KeyComparison) {
				KeyComparison other = (KeyComparison) object;
				if(leftKey().equals(other.leftKey()) && operator().equals(other.operator()) && rightKey().equals(other.rightKey())) {
					result = true;
				}
			}
			return result;
		}
		/**
		 * Evaluate <code>object</code>.
		 *
		 * @param object object to evalated.
		 * @return a boolean indicating the result.
		 */
		public boolean evaluateObject(Object object) {
			String leftKey = leftKey();
			if(leftKey == null) {
				throw new IllegalStateException("KeyComparison: null left key.");
			}
			String rightKey = rightKey();
			if(rightKey == null) {
				throw new IllegalStateException("KeyComparison: null right key.");
			}
			String operator = operator();
			if(operator == null) {
				throw new IllegalStateException("KeyComparison: null operator.");
			}
			Object leftValue = null,
				   rightValue = null;
			// Both key paths are resolved on the same object. A null object leaves both sides
			// null, so equal is true and greaterThan is true.
			if(object != null) {
				leftValue = SZKeyValue.valueForKeyPath(object, leftKey);
				rightValue = SZKeyValue.valueForKeyPath(object, rightKey);
			}
			return Comparator.compareValues(leftValue, rightValue, operator);
		}
		/**
		 * Returns the hash code of the string representation of the receiver.
		 *
		 * @return the hash code of the string representation of the receiver.
		 **/
		public int hashCode() {
			return toString().hashCode();
		}
		/**
		 * Returns the value of the '<code>_leftKey</code>' property. 
		 *
		 * @return the value of the '<code>_leftKey</code>' property. 
		 **/
		public String leftKey() {
			return _leftKey;
		}
		/**
		 * Returns the value of the '<code>_operator</code>' property. 
		 *
		 * @return the value of the '<code>_operator</code>' property. 
		 **/
		public String operator() {
			return _operator;
		}
		/**
		 * @see Externalizable#readExternal(ObjectInput)
		 **/
		public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
			// The read order must match writeExternal: left key, operator, right key.
			setLeftKey((String) objectInput.readObject());
			setOperator((String) objectInput.readObject());
			setRightKey((String) objectInput.readObject());
		}
		/**
		 * Returns the value of the '<code>_rightKey</code>' property. 
		 *
		 * @return the value of the '<code>_rightKey</code>' property. 
		 **/
		public String rightKey() {
			return _rightKey;
		}
		/**
		 * Sets the value of the '<code>_leftKey</code>' property. 
		 *
		 * @param leftKey
		 **/
		private void setLeftKey(String leftKey) {
			if(leftKey == null) {
				throw new IllegalArgumentException("SZQualifier.KeyComparison.setLeftKey: null value.");
			}
			_leftKey = leftKey;
		}/**
		  * Sets the value of the '<code>_operator</code>' property. 
		  *
		  * @param operator
		  **/
		private void setOperator(String operator) {
			if(operator == null) {
				throw new IllegalArgumentException("SZQualifier.KeyComparison.setOperator: null value.");
			}
			_operator = operator;
		}
		/**
		  * Sets the value of the '<code>_rightKey</code>' property. 
		  *
		  * @param rightKey
		  **/
		private void setRightKey(String rightKey) {
			if(rightKey == null) {
				throw new IllegalArgumentException("SZQualifier.KeyComparison.setRightKey: null value.");
			}
			_rightKey = rightKey;
		}
		/**
		 * Returns a string representation of the receiver.
		 *
		 * @return a string representation of the receiver.
		 **/
		public String toString() {
			return new StringBuffer("( ").
					append(leftKey()).
					append(" ").
					append(operator()).
					append(" ").
					append(rightKey()).
					append(" )").
					toString();
		}
		/**
		 * @see Externalizable#writeExternal(ObjectOutput)
		 **/
		public void writeExternal(ObjectOutput objectOutput) throws IOException {
			objectOutput.writeObject(leftKey());
			objectOutput.writeObject(operator());
			objectOutput.writeObject(rightKey());
		}
	}
	/**
	 * Qualifier for comparing a property and a value.
	 * The value of the property is taken from the underlying object and
	 * compared with a known value. 
	 */
	public static final class KeyValue extends SZQualifier {
		private static final long serialVersionUID = 1640461535804574391L;
		private String _key = null,
					   _operator = null;
		private Object _value = null;
		/**
		 * Constructs a new KeyValue qualifier.
		 **/
		public KeyValue() {
			super();
			// noop
		}
		/**
		 * Constructs a new KeyValue qualifier.
		 *
		 * @param key key.
		 * @param operator operator.
		 * @param value value.
		 **/
		public KeyValue(String key, String operator, Object value) {
			this();
			setKey(key);
			setOperator(operator);
			setValue(value);
		}
		/**
		 * Compares the equality of the receiver with <code>object</code>.
		 *
		 * @param object object to compare for equality.
		 * @return a boolean indicating the result of the comparison.
		 */
		public boolean equals(Object object) {
			boolean result = false;
			if(object == this) {
				result = true;
			} else if(object instanceof KeyValue) {
				KeyValue other = (KeyValue) object;
				// The stored value may be null and is compared null-safely. Key and operator are
				// never null once set by the constructor or readExternal.
				if(key().equals(other.key()) && operator().equals(other.operator()) && (value() == null ? other.value() == null : value().equals(other.value()))) {
					result = true;
				}
			}
			return result;
		}
		/**
		 * Evaluate <code>object</code>.
		 *
		 * @param object object to evalated.
		 * @return a boolean indicating the result.
		 */
		public boolean evaluateObject(Object object) {
			String key = key();
			if(key == null) {
				throw new IllegalStateException("KeyValue: null key.");
			}
			String operator = operator();
			if(operator == null) {
				throw new IllegalStateException("KeyValue: null operator.");
			}
			// The left side is the value resolved from the key path and the right side is the
			// stored constant. A null object leaves the left side null.
			Object leftValue = null,
				   rightValue = value();
			if(object != null) {
				leftValue = SZKeyValue.valueForKeyPath(object, key);
			}
			return Comparator.compareValues(leftValue, rightValue, operator);
		}
		/**
		 * Returns the hash code of the string representation of the receiver.
		 *
		 * @return the hash code of the string representation of the receiver.
		 **/
		public int hashCode() {
			return toString().hashCode();
		}
		/**
		 * Returns the value of the '<code>_key</code>' property.
		 *
		 * @return the value of the '<code>_key</code>' property.
		 **/
		public String key() {
			return _key;
		}
		/**
		 * Returns the value of the '<code>_operator</code>' property.
		 *
		 * @return the value of the '<code>_operator</code>' property.
		 **/
		public String operator() {
			return _operator;
		}
		/**
		 * @see Externalizable#readExternal(ObjectInput)
		 **/
		public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
			setKey((String) objectInput.readObject());
			setOperator((String) objectInput.readObject());
			// The read order must match writeExternal: key, operator, value. A null value is
			// accepted.
			setValue(objectInput.readObject());
		}
		/**
		 * Sets the value of the '<code>_key</code>' property.
		 *
		 * @param key the new value of the '<code>_key</code>' property.
		 **/
		private void setKey(String key) {
			if(key == null) {
				throw new IllegalArgumentException("SZQualifier.KeyValue.setKey: null value.");
			}
			_key = key;
		}
		/**
		 * Sets the value of the '<code>_operator</code>' property.
		 *
		 * @param operator the new value of the '<code>_operator</code>' property.
		 **/
		private void setOperator(String operator) {
			if(operator == null) {
				throw new IllegalArgumentException("SZQualifier.KeyValue.setOperator: null value.");
			}
			_operator = operator;
		}
		/**
		 * Sets the value of the '<code>_value</code>' property.
		 *
		 * @param value the new value of the '<code>_value</code>' property.
		 **/
		private void setValue(Object value) {
			// NOTE allow null value.
			_value = value;
		}
		/**
		 * Returns a string representation of the receiver.
		 *
		 * @return a string representation of the receiver.
		 **/
		public String toString() {
			// A null value renders as 'null', so it shares its string form and hash with the
			// string "null", though the two are not equal.
			return new StringBuffer("( ").
					append(key()).
					append(" ").
					append(operator()).
					append(" '").
					append(value()).
					append("' )").		
					toString();
		}
		/**
		 * Returns the value of the '<code>_value</code>' property. 
		 *
		 * @return the value of the '<code>_value</code>' property. 
		 **/
		public Object value() {
			return _value;
		}
		/**
		 * @see Externalizable#writeExternal(ObjectOutput)
		 **/
		public void writeExternal(ObjectOutput objectOutput) throws IOException {
			objectOutput.writeObject(key());
			objectOutput.writeObject(operator());
			objectOutput.writeObject(value());
		}
	}
	/**
	 * Qualifier negating another qualifier.
	 */
	public static final class Not extends SZQualifier {
		private static final long serialVersionUID = -5955662868516741358L;
		private SZQualifier _qualifier = null;
		/**
		 * Constructs a new Not qualifier.
		 **/
		public Not() {
			super();
			// noop
		}
		/**
		 * Constructs a new Not qualifier.
		 *
		 * @param qualifier qualifier.
		 **/
		public Not(SZQualifier qualifier) {
			this();
			setQualifier(qualifier);
		}
		/**
		 * Compares the equality of the receiver with <code>object</code>.
		 *
		 * @param object object to compare for equality.
		 * @return a boolean indicating the result of the comparison.
		 */
		public boolean equals(Object object) {
			boolean result = false;
			if(object == this) {
				result = true;
			} else if((object instanceof Not) && (qualifier().equals(((Not) object).qualifier()))) {
				result = true;
			}
			return result;
		}
		/**
		 * Evaluate <code>object</code>.
		 *
		 * @param object object to evalated.
		 * @return a boolean indicating the result.
		 */
		public boolean evaluateObject(Object object) {
			SZQualifier qualifier = qualifier();
			if(qualifier == null) {
				throw new IllegalStateException("Not: null qualifier.");
			}
			// Exceptions from the wrapped qualifier propagate unchanged.
			return !qualifier.evaluateObject(object);
		}
		/**
		 * Returns the hash code of the string representation of the receiver.
		 *
		 * @return the hash code of the string representation of the receiver.
		 **/
		public int hashCode() {
			return toString().hashCode();
		}
		/**
		 * Returns the value of the '<code>_qualifier</code>' property.
		 *
		 * @return the value of the '<code>_qualifier</code>' property.
		 **/
		public SZQualifier qualifier() {
			return _qualifier;
		}
		/**
		 * @see Externalizable#readExternal(ObjectInput)
		 **/
		public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
			setQualifier((SZQualifier) objectInput.readObject());
		}
		/**
		 * Sets the value of the <code>_qualifier</code>' property.
		 *
		 * @param qualifier
		 **/
		private void setQualifier(SZQualifier qualifier) {
			if(qualifier == null) {
				throw new IllegalArgumentException("SZQualifier.Not.setQualifier: null value.");
			}
			_qualifier = qualifier;
		}
		/**
		 * Returns a string representation of the receiver.
		 *
		 * @return a string representation of the receiver.
		 **/
		public String toString() {
			return new StringBuffer("( not ").
					append(qualifier().toString()).
					append(" )").
					toString();
		}
		/**
		 * @see Externalizable#writeExternal(ObjectOutput)
		 **/
		public void writeExternal(ObjectOutput objectOutput) throws IOException {
			objectOutput.writeObject(qualifier());
		}
	}
	/**
	 * Compares two objects.
	 * 
	 * The following method signature is used:
	 *    public static boolean comparisonFunc(Object left, Object right)
	 */
	public static final class Comparator {
		/**
		 * The map is filled once during class initialization and only read afterwards.
		 */
		private static final Map _methods = new HashMap();
		// maps each operator name to the comparison method of the same name
		static {
			Map methods = methods();
			Class[] params = new Class [] {
				Object.class,
				Object.class
			};
			Method method = null;
			for(int i = 0, length = Operators.length; i < length; i++) {
				String operator = Operators[i];
				try {
					// Only an exact (Object, Object) signature is found. A failed lookup is
					// logged, and that operator stays unsupported for the life of the class.
					method = Comparator.class.getDeclaredMethod(operator, params);
					methods.put(operator, method);
				} catch(Exception ex) {
					SZLog.warning(ex);
				}
			  }
		}
		/**
		 * Constructs a new Comparator.
		 **/
		private Comparator() {
			super();
			// noop
		}
		/**
		 * Returns the result of comparing <code>leftValue</code> with <code>rightValue</code> using the case-insentitive <code>like</code> operator.
		 *
		 * @param leftValue left value.
		 * @param rightValue right value.
		 * @return the result of comparing <code>leftValue</code> with <code>rightValue</code> using the <code>caseInsensitiveLike</code> operator.
		 **/
		public static boolean caseInsensitiveLike(Object leftValue, Object rightValue) {
			Object left = leftValue,
				   right = rightValue;
			// Both sides are lowercased in the default locale before like runs. A null side stays
			// null, so the result is false.
			if(left != null) left = left.toString().toLowerCase();
			if(right != null) right = right.toString().toLowerCase();
			return like(left, right);
		}
		/**
		 * Compares <code>leftValue</code> with <code>rightValue</code>.
		 *
		 * @param leftValue left value.
		 * @param rightValue right value.
		 * @return a negative integer, zero, or a positive integer, depending the values of <code>leftValue</code> and <code>rightValue</code>.
		 **/
		private static int compareTo(Object leftValue, Object rightValue) {
			// A null left value sorts above everything. With a missing left value, greaterThan and
			// greaterThanOrEqualTo are true and lessThan is false. A left value that is not
			// Comparable is compared by toString, and so is the right value.
			if(leftValue != null) {
				Object comparableLeft = leftValue,
					   comparableRight = rightValue;
				if(! (comparableLeft instanceof Comparable)) {
					comparableLeft = comparableLeft.toString();
					if(comparableRight != null) comparableRight = comparableRight.toString();
				}
				return ((Comparable) comparableLeft).compareTo(comparableRight);
			} else {
				return 1;
			}
		}
		/**
		 * Compares <code>leftValue</code> with <code>rightValue</code> using the operator <code>operator</code>.
		 *
		 * @param leftValue left value.
		 * @param rightValue right value.
		 * @param operator operator.
		 * @return a boolean indicating the result of the comparison.
		 **/
		public static boolean compareValues(Object leftValue, Object rightValue, String operator) {
			if(operator == null) {
				throw new IllegalArgumentException("SZQualifier.Comparator.compareValues: null operator.");
			}
			// An unknown operator throws rather than evaluating to false.
			Method method = (Method) methods().get(operator);
			if(method == null) {
				throw new UnsupportedOperationException(new StringBuffer("SZQualifier.Comparator.compareValues: unsupported operator '").
					append(operator).
					append("'.").
					toString());
			}
			Boolean result = Boolean.FALSE;
			try {
				// An exception inside a comparison is logged and the result becomes false. For
				// example, lessThan with an Integer on the left and a String on the right hits a
				// ClassCastException, and compareValues returns false rather than throwing.
				result = (Boolean) method.invoke(Comparator.class, new Object[]{ leftValue, rightValue });
			} catch(Exception ex) {
				SZLog.warning(ex);
			}
			return result.booleanValue();
		}
		/**
		 * Returns the result of comparing whether <code>left</code> contains <code>right</code>.
		 * <code>left</code> can be a <code>String</code>, <code>Collection</code> or <code>Map</code>.
		 *
		 * @param leftValue left value.
		 * @param rightValue right value.
		 * @return a boolean indicating the result of the comparison.
		 **/
		public static boolean contains(Object leftValue, Object rightValue) {
			boolean result = false;
			Object left = leftValue,
				   right = rightValue;
			if(left != null) {
				// A String left value tests for the right value's toString as a substring. A
				// Collection uses element equality, and a Map checks keys only, not values. Any
				// other left type gives false.
				if((left instanceof String) && (right != null) && (((String) left).indexOf(right.toString()) >= 0)) {
					result = true;
				} else if(left instanceof Collection) {
					result = ((Collection) left).contains(right);
				} else if(left instanceof Map) {
					result = ((Map) left).containsKey(right);
				}
			}
			return result;
		}
		/**
		 * Returns the result of comparing <code>leftValue</code> with <code>rightValue</code> using the <code>equal</code> operator.
		 *
		 * @param leftValue left value.
		 * @param rightValue right value.
		 * @return the result of comparing <code>leftValue</code> with <code>rightValue</code> using the <code>equal</code> operator.
		 **/
		public static boolean equal(Object leftValue, Object rightValue) {
			// Two nulls are equal, and a null on only one side is not. Otherwise the left value's
			// equals decides, so Integer 1 and Long 1 are not equal.
			return (leftValue == null && rightValue == null) ? true : ((leftValue != null) ? leftValue.equals(rightValue) : false);
		}
		/**
		 * Returns the result of comparing <code>leftValue</code> with <code>rightValue</code> using the <code>greaterThan</code> operator.
		 *
		 * @param leftValue left value.
		 * @param rightValue right value.
		 * @return the result of comparing <code>leftValue</code> with <code>rightValue</code> using the <code>greaterThan</code> operator.
		 **/
		public static boolean greaterThan(Object leftValue, Object rightValue) {
			return compareTo(leftValue, rightValue) > 0;
		}
		/**
		 * Returns the result of comparing <code>leftValue</code> with <code>rightValue</code> using the <code>greaterThanOrEqualTo</code> operator.
		 *
		 * @param leftValue left value.
		 * @param rightValue right value.
		 * @return the result of comparing <code>leftValue</code> with <code>rightValue</code> using the <code>greaterThanOrEqualTo</code> operator.
		 **/
		public static boolean greaterThanOrEqualTo(Object leftValue, Object rightValue) {
			return compareTo(leftValue, rightValue) >= 0;
		}
		/**
		 * Returns the result of comparing <code>leftValue</code> with <code>rightValue</code> using the <code>lessThan</code> operator.
		 *
		 * @param leftValue left value.
		 * @param rightValue right value.
		 * @return the result of comparing <code>leftValue</code> with <code>rightValue</code> using the <code>lessThan</code> operator.
		 **/
		public static boolean lessThan(Object leftValue, Object rightValue) {
			return compareTo(leftValue, rightValue) < 0;
		}
		/**
		 * Returns the result of comparing <code>leftValue</code> with <code>rightValue</code> using the <code>lessThanOrEqualTo</code> operator.
		 *
		 * @param leftValue left value.
		 * @param rightValue right value.
		 * @return the result of comparing <code>leftValue</code> with <code>rightValue</code> using the <code>lessThanOrEqualTo</code> operator.
		 **/
		public static boolean lessThanOrEqualTo(Object leftValue, Object rightValue) {
			return compareTo(leftValue, rightValue) <= 0;
		}
		/**
		 * Returns the result of comparing <code>leftValue</code> with <code>rightValue</code> using the <code>like</code> operator.
		 *
		 * @param leftValue left value.
		 * @param rightValue right value.
		 * @return the result of comparing <code>leftValue</code> with <code>rightValue</code> using the <code>like</code> operator.
		 **/
		public static boolean like(Object leftValue, Object rightValue) {
			boolean result = false;
			if((leftValue != null) && (rightValue != null)) {
				// The left value is the expression and the right value is the pattern. A null on
				// either side gives false.
				result = SZString.expressionMatchesPattern(leftValue.toString(), rightValue.toString());
			}
			return result;
		}
		/**
		 * Returns the map of operator to methods.
		 *
		 * @return the map of operator to methods.
		 **/
		private static Map methods() {
			return _methods;
		}
		/**
		 * Returns the result of comparing <code>leftValue</code> with <code>rightValue</code> using the <code>notEqual</code> operator.
		 *
		 * @param leftValue left value.
		 * @param rightValue right value.
		 * @return the result of comparing <code>leftValue</code> with <code>rightValue</code> using the <code>notEqual</code> operator.
		 **/
		public static boolean notEqual(Object leftValue, Object rightValue) {
			// This is the exact negation of equal, including for null values.
			return equal(leftValue, rightValue) ? false : true;
		}
	}
}
