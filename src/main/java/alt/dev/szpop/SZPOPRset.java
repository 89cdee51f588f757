/*
 * Answers RSET with a bare "-ERR " whenever the session is in transaction state.
 */
package alt.dev.szpop;

import java.io.PrintWriter;
import java.util.List;

final class SZPOPRset extends SZPOPCommand {

  private static final String Name = "RSET";

  SZPOPRset() {
    ;
  }

  boolean execute(SZPOPSession session, PrintWriter writer, List arguments) {
    if (super.execute(session, writer, arguments)) {
      writer.println(Error);
    }
    // Returns true either way, so RSET never ends the session.
    return true;
  }

  String name() {
    return Name;
  }

  int state() {
    return SZPOPSession.Transaction;
  }
}
