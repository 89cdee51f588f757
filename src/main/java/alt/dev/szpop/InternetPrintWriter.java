package alt.dev.szpop;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * A PrintWriter whose lines end in CR LF on any platform, as the Internet protocols want them.
 */
public class InternetPrintWriter extends PrintWriter {

  private static final String LineSeparator = "\r\n";

  /**
   * PrintWriter keeps its own autoFlush flag private, so a copy is held here for println.
   */
  private boolean _autoFlush = false;

  public InternetPrintWriter(OutputStream stream, boolean autoFlush) {
    super(stream, autoFlush);
    _autoFlush = autoFlush;
  }

  /**
   * PrintWriter's println(x) methods end by calling println(), so every line they write ends in CR
   * LF.
   */
  public void println() {
    synchronized (lock) {
      write(LineSeparator);
      if (_autoFlush) {
        flush();
      }
    }
  }
}
