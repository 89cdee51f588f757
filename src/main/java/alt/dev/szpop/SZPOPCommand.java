/*
 * Keeps one shared instance of each command, keyed by its name(), and supplies the state check
 * that every command runs first. The static block creates each listed class with its no-argument
 * constructor. commandWithName matches the name without regard to case and falls back to
 * SZPOPUnknown. A subclass's execute calls super.execute, answers only when that returns true, and
 * returns false itself to end the session.
 */
package alt.dev.szpop;

import alt.dev.szfoundation.SZLog;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class SZPOPCommand {

  /**
   * A later class whose name() repeats an earlier one replaces it in the map, and a warning is
   * logged.
   */
  private static final Class[] CommandClasses = {
    SZPOPCapa.class,
    SZPOPUser.class,
    SZPOPPass.class,
    SZPOPStat.class,
    SZPOPList.class,
    SZPOPUidl.class,
    SZPOPRset.class,
    SZPOPDele.class,
    SZPOPNoop.class,
    SZPOPRetr.class,
    SZPOPTop.class,
    SZPOPQuit.class,
    SZPOPUnknown.class};

  static final String Ok = "+OK ";
  static final String Error = "-ERR ";

  private static final Map _commands = new HashMap();

  static Collection commandNames() {
    // The keys are copied so that removing the unknown name leaves the map intact; HashMap gives
    // no fixed order.
    final Collection result = new ArrayList(commands().keySet());
    result.remove(SZPOPUnknown.Name);
    return result;
  }

  static SZPOPCommand commandWithName(String name) {
    if (name != null) {
      final Map commands = commands();
      // Names are uppercased first, so "capa" finds "CAPA".
      SZPOPCommand result = (SZPOPCommand)commands.get(name.toUpperCase());
      if (result == null) {
        result = (SZPOPCommand)commands.get(SZPOPUnknown.Name);
      }
      return result;
    }
    throw new IllegalArgumentException("SZPOPCommand.commandWithName: null name.");
  }

  private static Map commands() {
    return _commands;
  }

  static {
    final Map commands = commands();
    for (int i = 0, n = CommandClasses.length; i < n; i++) {
      final Class commandClass = CommandClasses[i];
      try {
        final SZPOPCommand command = (SZPOPCommand)commandClass.newInstance();
        if (commands.put(command.name(), command) != null) {
          SZLog.warning("SZPOPCommand: duplicate command '" + command.name() + "'.");
        }
      } catch (Exception exception) {
        // A class that cannot be created is logged and skipped, so its name then resolves to the
        // unknown handler.
        SZLog.warning(exception);
      }
    }
  }

  /**
   * States are compared as numbers, so a command is allowed in its own state and in any state
   * numbered higher. When refused it writes a bare "-ERR " and returns false, telling the caller
   * that the reply has been sent. A null session or writer throws instead.
   */
  boolean execute(SZPOPSession session, PrintWriter writer, List arguments) {
    if (session != null) {
      if (writer != null) {
        if (session.state() >= state()) {
          return true;
        } else {
          writer.println(Error);
        }
        return false;
      } else {
        throw new IllegalArgumentException("SZPOPCommand.execute: null writer.");
      }
    } else {
      throw new IllegalArgumentException("SZPOPCommand.execute: null session.");
    }
  }

  abstract String name();

  abstract int state();

  public String toString() {
    return name();
  }
}
