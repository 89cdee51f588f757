/*
 * Answers DELE in transaction state; the reply depends only on whether the first argument parses
 * to a positive number.
 */
package alt.dev.szpop;

import alt.dev.szfoundation.SZLog;

import java.io.PrintWriter;
import java.util.List;

final class SZPOPDele extends SZPOPCommand {

  private static final String Name = "DELE";

  SZPOPDele() {
    ;
  }

  boolean execute(SZPOPSession session, PrintWriter writer, List arguments) {
    if (super.execute(session, writer, arguments)) {
      if (arguments != null && !arguments.isEmpty()) {
        // Stays -1 when parsing fails, so "abc" and "0" both get the usage error.
        int messageIndex = -1;
        try {
          messageIndex = Integer.parseInt((String)arguments.get(0));
        } catch (Exception exception) {
          SZLog.debug(exception);
        }
        if (messageIndex > 0) {
          writer.println(Ok + "Message removed");
        } else {
          writer.println(Error + "Usage: DELE [message number]");
        }
      } else {
        writer.println(Error + "Usage: DELE [message number]");
      }
    }
    // Always true, so DELE never ends the session.
    return true;
  }

  String name() {
    return Name;
  }

  int state() {
    return SZPOPSession.Transaction;
  }
}
