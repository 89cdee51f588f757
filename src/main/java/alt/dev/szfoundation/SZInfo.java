package alt.dev.szfoundation;

import java.util.Collection;

/**
 * <p><code>SZInfo</code> is the interface to be implemented by objects holding
 * info.</p>
 */
public interface SZInfo
{
/**
 * <p>Retrieves the info value for the specified key in the receiver.</p>
 * 
 * @param infoKey the key to retrieve an info for in the receiver.
 * 
 * @return the info retrieved for the specified key, or <code>null</code> if the
 * specified key is not defined in the receiver.
 * 
 * @see #putInfo(Object,Object)
 * @see #infoKeys()
 */
public Object getInfo( Object infoKey );

/**
 * <p>Returns a <code>Collection</code> of info keys currently defined in the
 * receiver.</p>
 * 
 * @return A <code>Collection</code> of info keys currently defined in the
 * receiver.
 * 
 * @see #putInfo(Object,Object)
 * @see #getInfo(Object)
 */
public Collection infoKeys();

/**
 * <p>Puts in the receiver the specified value bound to the specified key.</p>
 * 
 * <p>If a value is already bound to the specified key in the receiver, the old
 * value is replaced by the specified new value.</p>
 * 
 * @param infoKey the key to put an info for in the receiver.
 * @param value the value to be put in the receiver, associated with the
 * specified key.
 * 
 * @see #getInfo(Object)
 * @see #infoKeys()
 */
public void putInfo( Object infoKey, Object value );

}
