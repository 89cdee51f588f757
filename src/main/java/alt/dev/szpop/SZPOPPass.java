/*
 * Checks the password for the identity chosen earlier and, if its signature matches, passes that
 * identity to session.authorize.
 */
package alt.dev.szpop;

import alt.dev.szmail.SZIdentity;

import java.io.PrintWriter;
import java.util.List;

final class SZPOPPass extends SZPOPCommand {

  private static final String Name = "PASS";

  SZPOPPass() {
    ;
  }

  boolean execute(SZPOPSession session, PrintWriter writer, List arguments) {
    if (super.execute(session, writer, arguments)) {
      // The base check allows any state from AuthenticationUserset upward; this equality narrows
      // PASS to exactly that state, so a second PASS after login gets "-ERR ".
      if (session.state() == state()) {
        if (arguments != null && !arguments.isEmpty()) {
          final String password = (String)arguments.get(0);
          final SZIdentity identity = session.identity();
          // The identity is null when no user has been set, and that case fails like a wrong
          // password.
          if (identity != null && identity.hasValidSignature(password)) {
            session.authorize(identity);
            writer.println(Ok + "Welcome");
          } else {
            writer.println(Error + "Authentication failed.");
          }
        } else {
          writer.println(Error);
        }
      } else {
        writer.println(Error);
      }
    }
    return true;
  }

  String name() {
    return Name;
  }

  int state() {
    return SZPOPSession.AuthenticationUserset;
  }
}
