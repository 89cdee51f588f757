/*
 * A cache whose entries stop returning their value once a timeout, one minute by default, has
 * passed since the entry was created. The entry factory stamps each new entry with the current
 * time plus the timeout in force at that moment, so setTimeout affects only entries created
 * afterwards.
 */
package alt.dev.szfoundation;

import java.lang.ref.ReferenceQueue;
import java.util.Map;

public final class SZTimedCache extends SZCache {

  // Constants
  private static final int          DefaultTimeout = 60 * 1000; // one minute

  // Variables
  private int                       _timeout = DefaultTimeout;

  // Constructors

  public SZTimedCache() {}

  public SZTimedCache(int cacheSize) {
    super(cacheSize);

    setCacheSize(cacheSize);
  }

  public SZTimedCache(int cacheSize, SZCache.Delegate delegate) {
    super(cacheSize, delegate);
  }

  // Methods

  protected Map.Entry entryForKeyWithValueInQueue(Object key, Object value, ReferenceQueue queue) {
    return(new SZTimedCache.Entry(key, value, queue, timeout()));
  }

  public void setTimeout(int timeout) {
    // Zero and negative values are rejected. The timeout is in milliseconds, the same unit as
    // System.currentTimeMillis.
    if (timeout > 0) {
      _timeout = timeout;
    } else {
      throw new IllegalArgumentException("SZTimedCache.setTimeout: invalid timeout size (" + timeout + ").");
    }
  }

  public int timeout() {
    return(_timeout);
  }

// Other Classes

  // Entry
  protected static final class Entry extends SZCache.Entry {

    // Variables

    private long _until = 0;

    // Constructors

    protected Entry(Object key, Object value, ReferenceQueue queue, int timeout) {
      super(key, value, queue);

      // Computed in long, so adding an int timeout to the current time cannot overflow.
      setUntil(System.currentTimeMillis() + timeout);
    }

    // Methods

    public Object getValue() {
      // Expiry is strict: at exactly the until time the value is still returned, and only after it
      // does this method return null.
      if (System.currentTimeMillis() > until()) {
        return(null);
      } else {
        return(get());
      }
    }

    // Private

    private void setUntil(long until) {
      _until = until;
    }

    private long until() {
      return(_until);
    }

  }

}
