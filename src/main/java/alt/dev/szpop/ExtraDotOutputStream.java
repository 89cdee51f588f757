/*
 * Rewrites each byte on its way to the wrapped stream so that line ends become CRLF and any dot
 * that starts a line is doubled, which is the dot-stuffing a POP3 message body needs.
 */
package alt.dev.szpop;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ExtraDotOutputStream extends FilterOutputStream {

  public ExtraDotOutputStream(OutputStream o) {
    super(o);
  }

  /**
   * Holds 2 after an LF or at the start, 1 after a CR and 0 otherwise; starting at 2 means a dot
   * on the very first line is doubled too.
   */
  protected int countLast0A0D = 2;
  
  public void write(int i) throws IOException {
    switch (i) {
    case 0x0A:
      // A bare LF gets a CR in front, so "a\nb" goes out as "a\r\nb".
      if (countLast0A0D != 1) out.write(0x0D);
      countLast0A0D = 2;
      break;
    case 0x0D:
      // A second CR in a row first gets the LF the previous CR lacked.
      if (countLast0A0D == 1) out.write(0x0A);
      countLast0A0D = 1;
      break;
    case 0x2E:
      if (countLast0A0D == 2) out.write(0x2E);
      countLast0A0D = 0;
      break;
    default:
      countLast0A0D = 0;
      break;
    }
    out.write(i);
  }
}
