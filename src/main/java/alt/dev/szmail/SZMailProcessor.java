/*
 * Processes incoming mail for each identity on a background thread. setupInGroup makes one
 * processor per identity, registers it, sets it as the delegate of the identity's queue and kicks
 * it once. Each queueDidChange starts a lowest-priority thread when none is alive, and run wraps
 * the drain loop with the WillProcess and DidProcess notifications and a final save of the
 * identity's store. The loop turns each new mail the filter accepts into an envelope keyed by
 * message ID, skips or deletes duplicates, and moves mail that fails into the identity's exception
 * queue.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZException;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZNotification;
import alt.dev.szfoundation.SZQueue;
import alt.dev.szfoundation.SZRegistry;
import alt.dev.szfoundation.SZSystem;
import alt.dev.szobject.SZStore;

import java.util.Collection;
import java.util.Iterator;

public final class SZMailProcessor implements SZQueue.Delegate, Runnable {
  /**
   * Also controls deletion of mail the filter rejects, not only of duplicates.
   */
  private static final boolean ShouldDeleteDuplicates = SZConfiguration.get(SZMailProcessor.class).get("delete.duplicates", false);

  public static final String WillProcessNotification = SZMailProcessor.class.getName() + ".WillProcess";
  public static final String ProcessNotification = SZMailProcessor.class.getName() + ".Process";
  public static final String DidProcessNotification = SZMailProcessor.class.getName() + ".DidProcess";

  /**
   * Set after the first setupInGroup call completes, so later calls do nothing.
   */
  private static boolean _didSetup = false;

  private transient SZIdentity _identity = null;
  private transient ThreadGroup _group = null;
  private transient Thread _thread = null;

  private SZMailProcessor() { super(); }

  private ThreadGroup group() { return _group; }

  private SZIdentity identity() { return _identity; }

  /**
   * A null group is passed on to Thread, which then uses its default group. The processor is
   * registered before it is returned.
   */
  public static SZMailProcessor processorWithIdentityInGroup(SZIdentity identity, ThreadGroup group) {
    if (identity != null) {
      SZMailProcessor processor = new SZMailProcessor();
      processor.setIdentity(identity);
      processor.setGroup(group);
      SZRegistry.register(processor);
      SZLog.debug(identity);
      return processor;
    }
    throw new IllegalArgumentException("SZMailProcessor.processorWithIdentityInGroup: null identity.");
  }

  // Starts a processing thread unless one is already running.
  public synchronized void queueDidChange(SZQueue queue) {
    if (queue != null) {
      Thread thread = thread();
      // The isAlive check also covers a thread that ended without clearing the field, for example
      // after runImplementation threw.
      if ((thread == null) || !thread.isAlive()) {
        thread = new Thread(group(), this);
        thread.setPriority(Thread.MIN_PRIORITY);
        setThread(thread);
        thread.start();
      }
    }
    else
      throw new IllegalArgumentException("SZMailProcessor.queueDidChange: null queue.");
  }

  /**
   * Example: an identity named "home" gives "mail.processor.home". The identity is never null
   * here, because the factory requires it.
   */
  public String registryID() { return "mail.processor." + identity().name(); }

  public String registryName() { return "mail processor"; }

  public int registryStatus() { return SZRegistry.EnabledStatus; }

  /**
   * DidProcess is posted and the store is saved even when runImplementation throws, because the
   * exception is caught and logged in between.
   */
  public void run() {
    SZIdentity identity = identity();
    SZStore store = identity.objectStore();
    SZNotification.Center.defaultCenter().postNotification(new SZNotification(WillProcessNotification, identity, null));
    try { runImplementation(); }
    catch (Exception exception) { SZLog.warning(exception); }
    SZNotification.Center.defaultCenter().postNotification(new SZNotification(DidProcessNotification, identity, null));
    store.saveChanges();
  }

  // Drains the queue; failed mails go to the exception queue.
  private void runImplementation() {
    SZIdentity identity = identity();
    SZStore store = identity.objectStore();
    SZQueue queue = identity.queue();
    SZQueue exceptionQueue = identity.exceptionQueue();
    int count = 0;
    // Stops early when the system is exiting and leaves the rest of the queue for a later thread.
    while (queue.hasNext() && !SZSystem.shouldExit()) {
      Object object = queue.next();
      if (object instanceof SZMail) {
        try {
          SZMail mail = (SZMail) object;
          if (SZMail.mailFilter().accept(mail.message())) {
            final String messageID = SZMail.messageIDForMessage(mail.message());
            // A stored envelope with the same message ID marks the mail as a duplicate, so each
            // message becomes an envelope once per store.
            SZEnvelope envelope = SZEnvelope.envelopeWithMessageIDInStore(messageID, store);
            if (envelope == null) {
              SZEnvelope.envelopeWithMailInStore(mail, store, null);
              SZNotification.Center.defaultCenter().postNotification(new SZNotification(ProcessNotification, identity, null));
            }
            else {
              SZLog.debug("Duplicate message: " + messageID);
              if (ShouldDeleteDuplicates) {
                SZLog.debug("Deleting message: " + messageID);
                mail.delete();
              }
            }
          }
          else if (ShouldDeleteDuplicates) {
            SZLog.debug("Deleting message");
            mail.delete();
          }
          count += 1;
          SZLog.debug(String.valueOf(count));
          // The item is removed only after it is handled, so the loop's next call to next() sees
          // the following mail.
          queue.remove();
        }
        catch (Exception exception) {
          // A failing mail is recorded with its exception in the exception queue and still
          // removed, so this loop does not retry it. Clearing the store happens before run's final
          // saveChanges.
          final SZException error = SZException.exceptionWithMessage(exception.getMessage());
          error.setObject(object);
          error.setClassName(getClass().getName());
          error.setMethodName("runImplementation");
          error.setStackTrace(exception);
          exceptionQueue.add(error);
          queue.remove();
          SZLog.warning(exception);
          exception.printStackTrace();
          SZLog.warning(((SZMail) object).file());
          store.clear();
        }
      }
      else if (object != null)
        throw new IllegalStateException("SZMailProcessor.runImplementation: " + object.getClass().getName() + "' not instance of '" + SZMail.class.getName() + "'.");
    }
    setThread(null);
  }

  private void setGroup(ThreadGroup group) { _group = group; }

  private void setIdentity(SZIdentity identity) {
    if (identity != null)
      _identity = identity;
    else
      throw new IllegalArgumentException("SZMailProcessor.setIdentity: null value.");
  }

  private synchronized void setThread(Thread thread) { _thread = thread; }

  public static void setupInGroup(ThreadGroup group) {
    if (!_didSetup) {
      Collection identities = SZIdentity.identities();
      SZLog.debug(identities);
      if (identities != null) {
        Iterator iterator = identities.iterator();
        while (iterator.hasNext()) {
          final SZIdentity identity = (SZIdentity) iterator.next();
          final SZMailProcessor processor = processorWithIdentityInGroup(identity, group);
          final SZQueue queue = identity.queue();
          queue.setDelegate(processor);
          processor.queueDidChange(queue);
        }
      }
      _didSetup = true;
    }
  }

  private synchronized Thread thread() { return _thread; }
}
