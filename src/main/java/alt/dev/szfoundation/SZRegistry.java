/*
 * Keeps a process-wide table of registered objects keyed by a registry id, and reads each object
 * through the Info interface by way of an SZDelegate proxy. register wraps the object and derives
 * its id. It rejects an id already held by a live entry, stores the wrapper and posts
 * DidRegisterNotification on the default notification center. unregister removes the entry by the
 * same id and posts DidUnregisterNotification only when something was removed. infoWithKey returns
 * a fresh Info proxy over the stored wrapper and drops entries whose delegate has lost its target,
 * so stale entries are cleared lazily.
 */
package alt.dev.szfoundation;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SZRegistry {

    /**
     * Calls the registry makes on a registered object through its delegate proxy; the wrapper adds
     * fallbacks for registryID, registryName and registryStatusDescription when the object answers
     * null.
     */
    public interface Info {

        public int registryAccess();
        public String registryDescription();
        public String registryID();
        public String registryName();
        public int registryStatus();
        public String registryStatusDescription();
        public int registryType();
        public URI registryURI();
        public URI registryURIForObject(Object object);

        public Map registryUserInfo();
    }

    public static final int UnknownType = 0;

    private static final String[] TypeDescriptions = new String[] { "unknown" };

    /**
     * Status codes run from 0 to 4 and are also indexes into StatusDescriptions, so a new status
     * needs a description at the same position.
     */
    public static final int UnknownStatus = 0;
    public static final int EnabledStatus = UnknownStatus + 1;
    public static final int RunningStatus = EnabledStatus + 1;
    public static final int DisabledStatus = RunningStatus + 1;
    public static final int ExceptionStatus = DisabledStatus + 1;

    private static final String[] StatusDescriptions = new String[] { "unknown", "enabled", "running", "disabled", "exception" };

    public static final int PrivateAccess = 0;
    public static final int PublicAccess = PrivateAccess + 1;

    private static final String[] AccessDescriptions = new String[] { "private", "public" };

    public static final String DidRegisterNotification = SZRegistry.class.getName() + ".DidRegister";
    public static final String DidUnregisterNotification = SZRegistry.class.getName() + ".DidUnregister";

    /**
     * Maps registry id to SZRegistry wrapper and is shared by every static method; the
     * synchronized wrapper makes each single get, put or remove atomic.
     */
    private static final Map _informations = Collections.synchronizedMap(new HashMap());

    private SZDelegate _delegate = null;
    private String _id = null;

    private SZRegistry(Object object) {
        setObject(object);
    }

    private static Map informations() {
        return _informations;
    }

    /**
     * Returns null both for an unknown key and for an entry found stale; a stale entry is removed
     * as a side effect, so keys() no longer lists it afterwards.
     */
    public static Info infoWithKey(String key) {
        if (key != null) {
            Map infos = informations();
            SZRegistry info = (SZRegistry)infos.get(key);

            if (info != null) {
                if (info.isValid() == true) {
                    return (Info)new SZDelegate(info, Info.class).proxy();
                } else {
                    infos.remove(key);
                }
            }

            return null;
        } else {
            throw new IllegalArgumentException("SZRegistry.infoWithKey: null object.");
        }
    }

    private boolean isValid() {
        if (_delegate.target() != null) {
            return true;
        }

        return false;
    }

    /**
     * Returns the map's live key view, not a copy, so later registrations and removals show up in
     * it.
     */
    public static Collection keys() {
        return informations().keySet();
    }

    /**
     * Builds a new Info proxy from the delegate on each call; every forwarding method below goes
     * through it.
     */
    private Info object() {
        if (_delegate != null) {
            return (Info)_delegate.proxy();
        }

        return null;
    }

    /**
     * Example: an object whose registryID() answers null and whose class is a.b.Foo is stored
     * under "a.b.Foo"; registering a second such object throws while the first is still live.
     */
    public static void register(Object object) {
        if (object != null) {
            Map infos = informations();
            SZRegistry info = new SZRegistry(object);
            String id = info.registryID();

            SZRegistry value = (SZRegistry)infos.get(id);

            // A stale entry under the same id does not block registration; the put below replaces
            // it.
            if ((value != null) && (value.isValid() == true)) {
                throw new IllegalArgumentException(new StringBuffer().append("SZRegistry.register: '").append(id).append("' already registered.").toString());
            }

            // The entry is stored before the notification is posted, so an observer calling
            // infoWithKey with the id can find it.
            SZNotification didRegister = new SZNotification(DidRegisterNotification, info, null);
            infos.put(id, info);

            SZNotification.Center center = SZNotification.Center.defaultCenter();
            center.postNotification(didRegister);
        } else {
            throw new IllegalArgumentException("SZRegistry.register: null object.");
        }
    }

    public int registryAccess() { return object().registryAccess(); }

    public String registryDescription() {
        return object().registryDescription();
    }

    public String registryID() {
        return _id;
    }

    /**
     * Falls back to the id, which setObject never leaves null, so a name is always returned.
     */
    public String registryName() {
        String result = object().registryName();

        if (result != null) {
            return result;
        }

        return registryID();
    }

    public int registryStatus() { return object().registryStatus(); }

    /**
     * Example: when the object gives no description, status 3 maps to "disabled", while -1 or 9
     * fall outside the table and become "unknown".
     */
    public String registryStatusDescription() {
        String result = object().registryStatusDescription();

        if (result == null) {
            int status = registryStatus();

            if ((status < 0) || (status >= StatusDescriptions.length)) {
                status = UnknownStatus;
            }

            result = StatusDescriptions[status];
        }

        return result;
    }

    public int registryType() { return object().registryType(); }
    public URI registryURI() { return object().registryURI(); }
    public URI registryURIForObject(Object object) { return object().registryURIForObject(object); }

    public Map registryUserInfo() {
        return object().registryUserInfo();
    }

    private void setObject(Object object) {
        if (object != null) {
            // The proxy is asked for the object's own registryID first, so the id comes from the
            // object and not from the wrapper.
            _delegate = new SZDelegate(object, Info.class);

            Info proxy = (Info)_delegate.proxy();
            String value = proxy.registryID();

            // Fall back to the class name when the object supplies no id.
            if (value == null) {
                value = SZRuntime.classForObject(object).getName();
            }

            _id = value;
        } else {
            throw new IllegalArgumentException("SZRegistry.setObject: null value.");
        }
    }

    public static void unregister(Object object) {
        if (object != null) {
            // A throwaway wrapper is built only to compute the id the same way register did, so an
            // object stored under a derived id is removed under that same id.
            SZRegistry info = (SZRegistry)informations().remove(new SZRegistry(object).registryID());

            if (info != null) {
                SZNotification didUnregister = new SZNotification(DidUnregisterNotification, info, null);

                SZNotification.Center center = SZNotification.Center.defaultCenter();
                center.postNotification(didUnregister);
            }
        } else {
            throw new IllegalArgumentException("SZRegistry.unregister: null object.");
        }
    }
}
