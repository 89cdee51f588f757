/*
 * Publishes and looks up named remote objects across processes by exchanging notifications through
 * a shared SZNotification.RemoteCenter. register exposes an object on a lazily opened SZConnection
 * and announces its name and URI. proxy looks the name up in the cache of known services and,
 * while it is missing, broadcasts a request and waits for a process holding it locally to answer.
 * The single instance created at class load is the observer that keeps this cache current from
 * incoming available and unavailable notifications.
 */
package alt.dev.szfoundation;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class SZService implements SZNotification.Observer {

    /**
     * Ports are drawn from 50000 up to 59999, since nextInt(UpperBound) never returns UpperBound
     * itself.
     */
    private static final int LowerBound = 50000;
    private static final int UpperBound = 60000;

    /**
     * Milliseconds allowed both for opening a connection and for a proxy lookup; with Sleep as the
     * pause between lookup retries, a lookup sends about five requests.
     */
    private static final int TimeOut = 1000;

    private static final int Sleep = 200;

    private static final String CenterName = "233.233.233.233";
    private static final int CenterPort = 33333;
    private static final int CenterLength = 5000;

    private static final String NeededNotification = SZService.class.getName() + ".NeededNotification";
    private static final String AvailableNotification = SZService.class.getName() + ".AvailableNotification";
    private static final String UnavailableNotification = SZService.class.getName() + ".UnavailableNotification";

    private static final String ObjectKey = "object";
    private static final String NameKey = "name";
    private static final String URIKey = "url";

    private static final Random _random = new Random();

    /**
     * services holds a {name, url} map for every service seen, local or remote; localServices
     * holds only those registered in this process, each with the object itself as well.
     */
    private static final Map _services = Collections.synchronizedMap(new SZCache());
    private static final Map _localServices = Collections.synchronizedMap(new HashMap());

    private static final SZNotification.RemoteCenter _center = new SZNotification.RemoteCenter(CenterName, CenterPort, CenterLength);

    private static SZService _service = new SZService();
    private static SZConnection _connection = null;

    private SZService() {
        center().addObserver(this, NeededNotification, null);
        center().addObserver(this, AvailableNotification, null);
        center().addObserver(this, UnavailableNotification, null);
    }

    private static SZNotification.RemoteCenter center() {
        return _center;
    }

    /**
     * Tries freshly chosen random ports for up to TimeOut milliseconds; if none opens, it returns
     * null and leaves _connection unset, so the next call tries again.
     */
    private static synchronized SZConnection connection() {
        SZConnection result = _connection;

        if (result == null) {
            long timeout = System.currentTimeMillis() + TimeOut;

            // Keep trying random ports until one opens or the time runs out.
            while (System.currentTimeMillis() < timeout) {
                try {
                    result = new SZConnection(port(), null);
                    break;
                } catch (Exception exception) {
                    SZLog.debug(exception);
                }
            }

            _connection = result;
        }

        return result;
    }

    private static Map localServices() {
        return _localServices;
    }

    /**
     * The notification object is the service name. A request is answered only when the name is
     * both known and registered in this process, so processes holding only a cached copy stay
     * silent.
     */
    public void notify(SZNotification notification) {
        String name = notification.name();
        String id = (String)notification.object();

        if (name.equals(NeededNotification) == true) {
            Map service = (Map)services().get(id);

            if (service != null) {
                if (localServices().get(id) != null) {
                    SZNotification available = new SZNotification(AvailableNotification, id, service);
                    center().postNotification(available);
                }
            }

            return;
        }

        if (name.equals(AvailableNotification) == true) {
            services().put(id, notification.userInfo());

            return;
        }

        if (name.equals(UnavailableNotification) == true) {
            services().remove(id);

            return;
        }
    }

    /**
     * Rejection sampling: a draw such as 12345 is discarded, and drawing repeats until one lands
     * at or above LowerBound, such as 51234.
     */
    private static int port() {
        int result = 0;

        Random random = random();

        while ((result < LowerBound) || (result > UpperBound)) {
            result = random.nextInt(UpperBound);
        }

        return result;
    }

    /**
     * Checks the cache first, so an already known service returns at once; otherwise each pass
     * posts a request and sleeps, and the next pass sees any answer the observer stored. Returns
     * null after about one second with no answer, and because the method is synchronized on the
     * class, register and unregister calls wait meanwhile.
     */
    public static synchronized SZConnection.Proxy proxy(String name, Class theClass) {
        if (name != null) {
            long timeout = System.currentTimeMillis() + TimeOut;

            while (System.currentTimeMillis() < timeout) {
                Map service = (Map)services().get(name);

                if (service != null) {
                    return SZConnection.proxy((URI)service.get(URIKey), theClass);
                }

                SZNotification needed = new SZNotification(NeededNotification, name, null);
                center().postNotification(needed);

                try {
                    Thread.sleep(Sleep);
                } catch (Exception exception) {
                    SZLog.debug(exception);
                }
            }

            return null;
        } else {
            throw new IllegalArgumentException("SZService.proxy: null name.");
        }
    }

    private static Random random() {
        return _random;
    }

    public static synchronized void register(Object object, SZConnection.Delegate delegate) {
        if (object != null) {
            SZConnection connection = connection();

            connection.register(object, delegate);

            HashMap service = new HashMap();

            String name = SZConnection.keyForObject(object);
            URI uri = connection.urlForObject(object);

            service.put(NameKey, name);
            service.put(URIKey, uri);

            SZNotification available = new SZNotification(AvailableNotification, name, service);
            center().postNotification(available);

            // A clone goes into the shared cache, so adding the object key to the local map below
            // leaves the cached entry without it.
            services().put(name, service.clone());

            service.put(ObjectKey, object);
            localServices().put(name, service);
        } else {
            throw new IllegalArgumentException("SZService.register: null object.");
        }
    }

    private static Map services() {
        return _services;
    }

    /**
     * Only names registered in this process are removed; the entry leaves both maps before the
     * unavailable notification is posted, and a failure at any step is logged rather than thrown.
     */
    public static synchronized void unregister(String name) {
        if (name != null) {
            Map local = (Map)localServices().get(name);

            if (local != null) {
                try {
                    SZNotification unavailable = new SZNotification(UnavailableNotification, name, null);

                    Object object = local.get(ObjectKey);
                    connection().unregister(object);

                    services().remove(name);
                    localServices().remove(name);

                    center().postNotification(unavailable);
                } catch (Exception exception) {
                    SZLog.warning(exception);
                }
            }
        } else {
            throw new IllegalArgumentException("SZService.unregister: null name.");
        }
    }
}
