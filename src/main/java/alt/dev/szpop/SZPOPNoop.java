/*
 * Answers NOOP with a bare "+OK " once the session has reached transaction state.
 */
package alt.dev.szpop;

import java.io.PrintWriter;
import java.util.List;

final class SZPOPNoop extends SZPOPCommand {

  private static final String Name = "NOOP";

  SZPOPNoop() {
    ;
  }

  boolean execute(SZPOPSession session, PrintWriter writer, List arguments) {
    if (super.execute(session, writer, arguments)) {
      writer.println(Ok);
    }
    // Returns true either way to keep the session open.
    return true;
  }

  String name() {
    return Name;
  }

  int state() {
    return SZPOPSession.Transaction;
  }
}
