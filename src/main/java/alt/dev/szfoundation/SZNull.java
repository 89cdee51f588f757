package alt.dev.szfoundation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

/**
 * <code>SZNull</code> represents a null value, which is defined as a value
 * that has not yet been determined or set.
 *
 */
public final class SZNull
implements Comparable, Externalizable
{
/**
* Return the single instance of the null object. The use of this instance is
* recommended rather than instantiating new instances.
*
*@return    SZNull null object instance.
*/
   public static SZNull nullValue()
   {
      return NullValue;
   }
/**
 * Compare this object to another object; only the shared null instance is
 * considered equal.
 *
 *@param  that Object to compare to.
 *@return <code>0</code> if <code>that</code> is the shared null instance,
 *        <code>1</code> otherwise.
 */
   public int compareTo(Object that) { return (nullValue() == that) ? 0 : 1; }

   /**
    * There is no state to store, so both methods are empty; reading relies on the implicit public
    * no-argument constructor.
    */
   public void readExternal(ObjectInput input)
   throws IOException, ClassNotFoundException {}

   public void writeExternal(ObjectOutput output)
   throws IOException {}

   /**
    * Swaps each deserialized copy for the shared instance, so the identity test in compareTo still
    * returns 0 after a serialization round trip.
    */
   private Object readResolve() throws ObjectStreamException { return nullValue(); }

   private static final long serialVersionUID = 9144395214029823347L;

   private static final SZNull NullValue = new SZNull();
}
