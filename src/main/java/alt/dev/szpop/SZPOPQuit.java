/*
 * Answers QUIT with "+OK Bye" and returns false, which tells the session to end.
 */
package alt.dev.szpop;

import java.io.PrintWriter;
import java.util.List;

final class SZPOPQuit extends SZPOPCommand {

  private static final String Name = "QUIT";

  SZPOPQuit() {
    ;
  }

  boolean execute(SZPOPSession session, PrintWriter writer, List arguments) {
    if (super.execute(session, writer, arguments)) {
      writer.println(Ok + "Bye");
      return false;
    }
    // A refused QUIT has already been answered with "-ERR " and keeps the session open.
    return true;
  }

  String name() {
    return Name;
  }

  int state() {
    return SZPOPSession.AuthenticationReady;
  }
}
