/*
 * Checks that SZService reaches a registered object through an SZConnection proxy. This holds for
 * an object in this JVM, also after the proxy is serialized and read back, and for an object
 * registered by a second JVM. Each greeting ends in the process ID, so the answer shows which JVM
 * ran the call.
 */
package alt.dev.szfoundation;

import static org.junit.Assert.*;

import alt.dev.TestHome;
import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceTest {

    public interface Greeter {
        public String greet(String name);
    }

    public static class LocalGreeter implements Greeter {
        /**
         * The pid suffix tells the caller which process ran greet.
         */
        public String greet(String name) { return "hello " + name + " from " + ProcessHandle.current().pid(); }
    }

    /**
     * Has its own simple name, so a lookup of "RemoteGreeter" finds only what the child JVM
     * registered.
     */
    public static class RemoteGreeter extends LocalGreeter {
    }

    static File home;

    @BeforeClass
    public static void setUp() throws Exception {
        home = TestHome.create();
    }

    // The second JVM: publishes a RemoteGreeter, stays up until the test's marker file goes, at most 30 s.
    public static void main(String[] arguments) throws Exception {
        SZService.register(new RemoteGreeter(), null);
        File marker = new File(arguments[0]);
        // The marker tells the parent that registration is done; the parent deletes it to end the
        // wait below.
        marker.createNewFile();
        // At most 300 sleeps of 100 ms, so the child stays up no longer than 30 s.
        for (int i = 0; i < 300 && marker.exists(); i++) Thread.sleep(100);
    }

    @Test
    public void callsRunOnTheObjectInThisJVM() throws Exception {
        SZService.register(new LocalGreeter(), null);
        Greeter greeter = (Greeter)SZService.proxy("LocalGreeter", Greeter.class).protocol();
        assertEquals("hello jane from " + ProcessHandle.current().pid(), greeter.greet("jane"));
        // a proxy travels as its address and interface
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Round-trips the proxy through SZSerialization, and the copy still calls the object in
        // this JVM.
        SZSerialization.writeObject(SZService.proxy("LocalGreeter", Greeter.class), bytes);
        SZConnection.Proxy proxy = (SZConnection.Proxy)SZSerialization.readObject(new java.io.ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("hello ann from " + ProcessHandle.current().pid(), ((Greeter)proxy.protocol()).greet("ann"));
    }

    @Test
    public void callsRunOnTheObjectInAnotherJVM() throws Exception {
        final File marker = new File(home, "ready");
        Thread child = new Thread() {
            public void run() {
                try { TestHome.run(home, ServiceTest.class, marker.getPath()); } catch (Exception e) { throw new RuntimeException(e); }
            }
        };
        child.start();
        // Waits up to 20 s for the child to create the marker.
        for (int i = 0; i < 200 && !marker.exists(); i++) Thread.sleep(100);
        try {
            SZConnection.Proxy proxy = SZService.proxy("RemoteGreeter", Greeter.class);
            assertNotNull(proxy);
            String answer = ((Greeter)proxy.protocol()).greet("bob");
            assertTrue(answer, answer.startsWith("hello bob from "));
            // A pid other than this process's shows that the call ran in the child.
            assertFalse(answer.endsWith(" " + ProcessHandle.current().pid()));
        } finally {
            // Deleting the marker releases the child; join waits up to 35 s, which is longer than
            // the child's 30 s limit.
            marker.delete();
            child.join(35000);
        }
    }
}
