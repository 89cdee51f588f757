/*
 * Gives observers name- and object-based filtering of posted notifications, within one process or,
 * through RemoteCenter, across processes on one multicast group. A SZNotification is a fixed name
 * with an optional object and user-info map. Center keeps registrations and calls every matching
 * observer synchronously on the posting thread. RemoteCenter first delivers locally like Center,
 * then serializes the notification into one datagram. A daemon thread reads datagrams from other
 * senders and delivers them only to local observers.
 */
package alt.dev.szfoundation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SZNotification {

    private String _name = null;
    private Object _object = null;
    private Map _userInfo = null;

    public interface Observer {
        public void notify(SZNotification notification);
    }

    /**
     * A null name is rejected, so name() never returns null and the name filter in Center can
     * compare against it directly.
     */
    public SZNotification(String name, Object object, Map userInfo) {
        if (name != null) {
            _name = name;
            _object = object;
            _userInfo = userInfo;
        } else {
            throw new IllegalArgumentException("SZNotification: null name.");
        }
    }

    public String name() {
        return _name;
    }

    public Object object() {
        return _object;
    }

    public Map userInfo() {
        return _userInfo;
    }

    public String toString() {
        return _name + " " + _object;
    }

    public static class Center {

        /**
         * One shared center for the process, created when Center is first loaded.
         */
        private static final Center _defaultCenter = new Center();

        /**
         * Each entry is an Object[] of {observer, name filter, object filter}; the same observer
         * may be added several times and is then called once per matching entry.
         */
        private final List _observers = new ArrayList();

        public static Center defaultCenter() {
            return _defaultCenter;
        }

        public void addObserver(Observer observer, String name, Object object) {
            if (observer != null) {
                synchronized (_observers) {
                    _observers.add(new Object[] { observer, name, object });
                }
            } else {
                throw new IllegalArgumentException("SZNotification.Center.addObserver: null observer.");
            }
        }

        public void postNotification(SZNotification notification) {
            if (notification != null) {
                List observers = null;

                synchronized (_observers) {
                    // Observers are called from a snapshot taken under the lock, so an observer
                    // may add observers while being notified, and no lock is held during the
                    // callbacks.
                    observers = new ArrayList(_observers);
                }

                for (Iterator i = observers.iterator(); i.hasNext();) {
                    Object[] entry = (Object[])i.next();

                    // A null name or object filter matches anything; otherwise the filter must be
                    // equal to the notification's value. For example, an entry {o, "mail", null}
                    // receives every notification named "mail", whatever its object.
                    if (((entry[1] == null) || entry[1].equals(notification.name())) && ((entry[2] == null) || entry[2].equals(notification.object()))) {
                        try {
                            ((Observer)entry[0]).notify(notification);
                        } catch (Exception exception) {
                            // A failing observer is logged and skipped, so the observers after it
                            // are still notified.
                            SZLog.error(exception);
                        }
                    }
                }
            } else {
                throw new IllegalArgumentException("SZNotification.Center.postNotification: null notification.");
            }
        }
    }

    // Carries notifications between the processes that joined the same multicast group.
    // With the "local" setting (default true) packets stay on this host: loopback interface, time-to-live 0.
    public static final class RemoteCenter extends Center implements Runnable {

        /**
         * Random id for this center, sent as the first field of each packet so that run() can
         * recognize packets this center sent itself.
         */
        private final String _sender = SZHexCoder.encode(SZUUID.uuid());
        private InetAddress _group = null;
        private int _port = 0;
        /**
         * Largest datagram size in bytes: larger notifications are not sent, and run() uses it as
         * its receive buffer size.
         */
        private int _length = 0;
        private MulticastSocket _socket = null;

        public RemoteCenter(String group, int port, int length) {
            super();

            try {
                _group = InetAddress.getByName(group);
                _port = port;
                _length = length;
                _socket = new MulticastSocket(port);

                if (SZConfiguration.get(SZNotification.class).get("local", true) == true) {
                    _socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
                    _socket.setTimeToLive(0);
                }

                _socket.joinGroup(_group);

                Thread thread = new Thread(SZSystem.group(), this, SZNotification.class.getName() + ":" + port);
                thread.setDaemon(true);
                thread.start();
            } catch (Exception exception) {
                SZLog.warning(exception);
                if (_socket != null) {
                    _socket.close();
                }
                _socket = null;
            }
        }

        public void postNotification(SZNotification notification) {
            // Local observers are notified first, even when sending the datagram later fails or is
            // skipped.
            super.postNotification(notification);

            if (_socket != null) {
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    SZObjectOutputStream out = new SZObjectOutputStream(bytes);

                    // The four writes form the packet layout, and run() reads them back in the
                    // same order.
                    out.writeObject(_sender);
                    out.writeObject(notification.name());
                    out.writeObject(notification.object());
                    out.writeObject(notification.userInfo());
                    out.close();

                    byte[] data = bytes.toByteArray();

                    // An oversized notification is only logged; the local delivery above has
                    // already happened.
                    if (data.length <= _length) {
                        _socket.send(new DatagramPacket(data, data.length, _group, _port));
                    } else {
                        SZLog.warning("SZNotification.RemoteCenter.postNotification: '" + notification.name() + "' too long.");
                    }
                } catch (Exception exception) {
                    SZLog.warning(exception);
                }
            }
        }

        public void run() {
            // One buffer is reused for every packet; each packet is decoded completely before the
            // next receive overwrites it.
            byte[] buffer = new byte[_length];

            while (SZSystem.shouldExit() == false) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    _socket.receive(packet);

                    // Only the received length is decoded, so bytes left in the buffer from an
                    // earlier, longer packet are ignored.
                    SZObjectInputStream in = new SZObjectInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));

                    if (_sender.equals(in.readObject()) == false) {
                        // Delivered through Center's postNotification, so a received notification
                        // reaches local observers but is never sent back to the group.
                        super.postNotification(new SZNotification((String)in.readObject(), in.readObject(), (Map)in.readObject()));
                    }
                } catch (Exception exception) {
                    // A packet that fails to decode, or an observer error, is logged at debug
                    // level and the loop keeps receiving.
                    SZLog.debug(exception);
                }
            }
        }
    }
}
