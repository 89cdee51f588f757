/*
 * Answers LIST in transaction state, either for all messages or for the one numbered by its first
 * argument.
 */
package alt.dev.szpop;

import alt.dev.szfoundation.SZLog;
import alt.dev.szmail.SZDocument;

import java.io.PrintWriter;
import java.util.List;

final class SZPOPList extends SZPOPCommand {

  private static final String Name = "LIST";

  SZPOPList() {
    ;
  }

  boolean execute(SZPOPSession session, PrintWriter writer, List arguments) {
    if (super.execute(session, writer, arguments)) {
      if (arguments == null || arguments.isEmpty()) {
        // Without an argument every message is listed with a nominal size.
        int messages = session.uuids().size();
        // The total is the message count times SZPOPStat.Size; for example, 3 messages give "+OK
        // 3" followed by 3×Size.
        writer.println(Ok + messages + " " + (messages * SZPOPStat.Size));
        for (int i = 0; i < messages; i++) {
          writer.println((i + 1) + " " + SZPOPStat.Size);
        }
        writer.println(".");
      } else {
        // An unparsable argument leaves -1 and gets the usage error.
        int messageIndex = -1;
        try {
          messageIndex = Integer.parseInt((String)arguments.get(0));
        } catch (Exception exception) {
          SZLog.debug(exception);
        }
        if (messageIndex > 0) {
          // Client message numbers start at 1, so message 1 is index 0; this reply gives the
          // document's own size, not the nominal one.
          SZDocument document = session.envelopeAtIndex(messageIndex - 1);
          if (document != null) {
            writer.println(Ok + messageIndex + " " + document.size());
          } else {
            writer.println(Error + "Message (" + messageIndex + ") does not exist.");
          }
        } else {
          writer.println(Error + "Usage: LIST [message number]");
        }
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
