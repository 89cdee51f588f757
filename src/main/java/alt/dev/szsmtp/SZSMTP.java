/*
 * Runs a single SMTP listener. start opens a server socket on the configured port (default 10025;
 * 0 disables it), runs the listener on a daemon thread and registers it with SZRegistry. run
 * accepts connections until the system should exit, asks the optional delegate whether to take
 * each client address, and hands each accepted socket to an SZSMTPSession on its own daemon
 * thread; refused clients are closed. stop closes the socket, which makes a blocked accept throw
 * and so ends run.
 */
package alt.dev.szsmtp;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRegistry;
import alt.dev.szfoundation.SZSystem;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

public final class SZSMTP implements Runnable {

  public interface Delegate {

    boolean accept(SZSMTP server, InetAddress address);
  }

  /**
   * The port is read once when the class loads, so later configuration changes take effect only in
   * a new JVM.
   */
  private static final int Port = SZConfiguration.get(SZSMTP.class).get("port", 10025);
  private static final SZSMTP _server = new SZSMTP();

  public int registryAccess() {
    return SZRegistry.PublicAccess;
  }

  public String registryID() {
    return "smtp";
  }

  public int registryStatus() {
    return SZRegistry.EnabledStatus;
  }

  public URI registryURI() {
    try {
      // This advertises the local host's address; new ServerSocket(Port) listens on all
      // interfaces. A lookup failure is logged and the URI is null.
      final String host = InetAddress.getLocalHost().getHostAddress();
      return new URI("smtp", null, host, Port, null, null, null);
    } catch (Exception exception) {
      SZLog.warning(exception);
    }
    return null;
  }

  private Delegate _delegate = null;
  private ServerSocket _socket = null;

  private SZSMTP() {
    ;
  }

  private Delegate delegate() {
    return _delegate;
  }

  public void run() {
    try {
      // Delegate and socket are read once, so setDelegate during a run does not affect the running
      // loop.
      final Delegate delegate = delegate();
      final ServerSocket socket = socket();
      // i numbers the session threads in their names, e.g. "alt.dev.szsmtp.SZSMTPSession:10025:0",
      // then ":1".
      int i = 0;
      // shouldExit is checked only between accepts, so exit waits for the next connection or for
      // the socket to close.
      while (!SZSystem.shouldExit()) {
        final Socket client = socket.accept();
        final InetAddress address = client.getInetAddress();
        SZLog.debug(client);
        if (delegate == null || delegate.accept(this, address)) {
          final Runnable runnable = new SZSMTPSession(this, client);
          final String name = runnable.getClass().getName() + ":" + Port + ":" + i;
          final Thread thread = new Thread(SZSystem.group(), runnable, name);
          thread.setDaemon(true);
          thread.setPriority(Thread.MIN_PRIORITY);
          thread.start();
          i++;
        } else {
          client.close();
        }
      }
    } catch (Throwable throwable) {
      // When stop has closed the socket, accept throws and ends up here too; stop then clears
      // _socket so a later start can open a new socket.
      stop();
      SZLog.warning(throwable);
      throw new RuntimeException("SZSMTP.run: " + throwable);
    }
    stop();
  }

  public static SZSMTP server() {
    return _server;
  }

  private void setDelegate(Delegate value) {
    _delegate = value;
  }

  private ServerSocket socket() {
    return _socket;
  }

  public synchronized void start(Delegate delegate) throws IOException {
    // While a socket is open, a second call does nothing, and the delegate stays unchanged.
    if (_socket == null) {
      if (Port != 0) {
        final String name = getClass().getName() + ":" + Port;
        final Thread thread = new Thread(SZSystem.group(), this, name);
        setDelegate(delegate);
        // The socket is opened before the thread starts, so a bind failure reaches the caller as
        // an IOException and no listener thread runs.
        _socket = new ServerSocket(Port);
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        SZRegistry.register(this);
        SZLog.info(name);
      } else {
        SZLog.info("SMTP disabled.");
      }
    }
  }

  public synchronized void stop() {
    if (_socket != null) {
      try {
        _socket.close();
      } catch (Exception exception) {
        SZLog.warning(exception);
      }
      _socket = null;
    }
  }
}
