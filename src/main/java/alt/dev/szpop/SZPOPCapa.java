/*
 * Answers CAPA with the names of all registered commands except the unknown-command handler, one
 * per line and ended by a lone dot.
 */
package alt.dev.szpop;

import java.io.PrintWriter;
import java.util.List;

final class SZPOPCapa extends SZPOPCommand {

  private static final String Name = "CAPA";

  SZPOPCapa() {
    ;
  }

  boolean execute(SZPOPSession session, PrintWriter writer, List arguments) {
    if (super.execute(session, writer, arguments)) {
      writer.println("+OK Capability list follows");
      for (final Object object : SZPOPCommand.commandNames()) {
        writer.println(object);
      }
      writer.println(".");
      return true;
    }
    // Returns true in both cases so the session stays open after a refusal.
    return true;
  }

  String name() {
    return Name;
  }

  int state() {
    return SZPOPSession.AuthenticationReady;
  }
}
