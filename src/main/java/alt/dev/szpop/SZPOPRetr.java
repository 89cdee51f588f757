/*
 * Answers RETR in transaction state by sending the numbered message's full content, followed by a
 * line holding a single dot.
 */
package alt.dev.szpop;

import alt.dev.szfoundation.SZLog;
import alt.dev.szmail.SZEnvelope;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

final class SZPOPRetr extends SZPOPCommand {

  private static final String Name = "RETR";

  SZPOPRetr() {
    ;
  }

  boolean execute(SZPOPSession session, PrintWriter writer, List arguments) {
    if (super.execute(session, writer, arguments)) {
      if (arguments != null && !arguments.isEmpty()) {
        int messageIndex = -1;
        try {
          messageIndex = Integer.parseInt((String)arguments.get(0));
        } catch (Exception exception) {
          SZLog.debug(exception);
        }
        if (messageIndex > 0) {
          // Client numbers start at 1, so the index is one less.
          final SZEnvelope envelope = session.envelopeAtIndex(messageIndex - 1);
          if (envelope != null) {
            try {
              // The body goes straight to the socket stream instead of the writer, wrapped so that
              // line ends become CRLF and dots at the start of a line are doubled.
              OutputStream out = new ExtraDotOutputStream(
                new BufferedOutputStream(session.socket().getOutputStream()));
              writer.println(Ok + "Message follows");
              envelope.mail().message().writeTo(out);
              // Flushing before the writer prints the terminator keeps the body bytes ahead of the
              // closing dot line.
              out.flush();
              // Ends the body's last line so that the dot stands on a line of its own.
              writer.println();
              writer.println(".");
            } catch (Exception exception) {
              // If writing fails after "+OK" was sent, "-ERR " follows whatever part of the body
              // already went out.
              writer.println(Error);
              SZLog.warning(exception);
            }
          } else {
            writer.println(Error + "Message (" + messageIndex + ") does not exist.");
          }
        } else {
          writer.println(Error + "Usage: RETR [message number]");
        }
      } else {
        writer.println(Error + "Usage: RETR [message number]");
      }
    }
    return true;
  }

  String name() {
    return Name;
  }

  int state() {
    return SZPOPSession.Transaction;
  }
}
