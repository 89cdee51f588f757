/*
 * Checks SZRegistry on an object that has only registryID() and registryStatus(): register,
 * look-up, rejection of a duplicate and unregister. It also checks that register and unregister
 * each post one notification to the default center.
 */
package alt.dev.szfoundation;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class RegistryTest {

    public static class Service {
        public String registryID() { return "test-service"; }
        public int registryStatus() { return SZRegistry.RunningStatus; }
    }

    @Test
    public void registerFindUnregisterAndNotify() {
        final List names = new ArrayList();
        // Records the name of every notification this observer receives; the test expects exactly
        // the register and unregister ones, in that order.
        SZNotification.Center.defaultCenter().addObserver(new SZNotification.Observer() {
            public void notify(SZNotification notification) { names.add(notification.name()); }
        }, null, null);
        Service service = new Service();
        SZRegistry.register(service);
        SZRegistry.Info info = SZRegistry.infoWithKey("test-service");
        assertEquals("test-service", info.registryID());
        // With no registryName() method, the name equals the ID.
        assertEquals("test-service", info.registryName());
        assertEquals("running", info.registryStatusDescription());
        try {
            // A second object with the same ID is refused with IllegalArgumentException.
            SZRegistry.register(new Service());
            fail("duplicate registered");
        } catch (IllegalArgumentException expected) {
        }
        SZRegistry.unregister(service);
        assertNull(SZRegistry.infoWithKey("test-service"));
        assertEquals(2, names.size());
        assertEquals(SZRegistry.DidRegisterNotification, names.get(0));
        assertEquals(SZRegistry.DidUnregisterNotification, names.get(1));
    }
}
