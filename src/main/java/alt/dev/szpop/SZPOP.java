/*
 * Runs the single POP3 listener: start opens a server socket on the configured port and starts a
 * daemon thread that runs run. That loop accepts clients, asks the optional delegate about each
 * address and starts one low-priority daemon SZPOPSession thread per accepted client. stop closes
 * the socket, which also ends the loop. The registry methods describe the server to SZRegistry
 * once start has registered it.
 */
package alt.dev.szpop;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRegistry;
import alt.dev.szfoundation.SZSystem;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

public final class SZPOP implements Runnable {

  public interface Delegate {

    boolean accept(SZPOP server, InetAddress address);
  }

  /**
   * Read once when the class loads, with 10110 as the default; a value of 0 makes start only log
   * that POP is disabled.
   */
  private static final int Port = SZConfiguration.get(SZPOP.class).get("port", 10110);
  private static final SZPOP _server = new SZPOP();

  public int registryAccess() {
    return SZRegistry.PublicAccess;
  }

  public String registryID() {
    return "pop";
  }

  public int registryStatus() {
    return SZRegistry.EnabledStatus;
  }

  /**
   * Builds a pop3 URI from the local host address and the port; any failure is logged and null is
   * returned.
   */
  public URI registryURI() {
    try {
      final String host = InetAddress.getLocalHost().getHostAddress();
      return new URI("pop3", null, host, Port, null, null, null);
    } catch (Exception exception) {
      SZLog.warning(exception);
    }
    return null;
  }

  private Delegate _delegate = null;
  private ServerSocket _socket = null;

  private SZPOP() {
    ;
  }

  private Delegate delegate() {
    return _delegate;
  }

  protected void finalize() throws Throwable {
    stop();
    super.finalize();
  }

  public void run() {
    try {
      // Delegate and socket are read once, so start must set both before the thread starts, which
      // it does.
      final Delegate delegate = delegate();
      final ServerSocket socket = socket();
      // Counts accepted sessions only to give each session thread a distinct name, such as
      // "...SZPOPSession:10110:0".
      int i = 0;
      while (!SZSystem.shouldExit()) {
        final Socket client = socket.accept();
        final InetAddress address = client.getInetAddress();
        SZLog.debug(client);
        SZLog.debug(address);
        // With no delegate every client is accepted; a refused client is closed at once.
        if (delegate == null || delegate.accept(this, address)) {
          final Runnable runnable = new SZPOPSession(this, client);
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
      stop();
      SZLog.warning(throwable);
      throw new RuntimeException("SZPOP.run: " + throwable);
    }
    // Reached only when SZSystem.shouldExit turns true between two accepts.
    stop();
  }

  public static SZPOP server() {
    return _server;
  }

  private void setDelegate(Delegate value) {
    _delegate = value;
  }

  private ServerSocket socket() {
    return _socket;
  }

  /**
   * Does nothing while a socket is open, so a second call neither replaces the delegate nor opens
   * another port. If the ServerSocket constructor throws, the delegate is already set but no
   * thread is started and _socket stays null.
   */
  public synchronized void start(Delegate delegate) throws IOException {
    if (_socket == null) {
      if (Port != 0) {
        final String name = getClass().getName() + ":" + Port;
        final Thread thread = new Thread(SZSystem.group(), this, name);
        setDelegate(delegate);
        _socket = new ServerSocket(Port);
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        SZRegistry.register(this);
        SZLog.info(name);
      } else {
        SZLog.info("POP disabled.");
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
