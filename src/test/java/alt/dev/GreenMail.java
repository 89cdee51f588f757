/*
 * Starts at most one GreenMail process for the test JVM and returns once its POP3 port accepts a
 * connection. Later calls return at once while _process is set.
 */
package alt.dev;

import java.io.File;
import java.net.Socket;

// The local mail server of the tests: GreenMail standalone in a JVM of its own, SMTP 3025, POP3 3110, IMAP 3143 on 127.0.0.1, user test/secret.
public final class GreenMail {

    private static Process _process = null;

    public static synchronized void start() throws Exception {
        if (_process == null) {
            _process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dgreenmail.setup.test.smtp", "-Dgreenmail.setup.test.pop3", "-Dgreenmail.setup.test.imap",
                "-Dgreenmail.users=test:secret@localhost", "-Dgreenmail.hostname=127.0.0.1",
                "-jar", "target/greenmail/greenmail-standalone.jar").redirectErrorStream(true).redirectOutput(new File("target/greenmail/greenmail.log")).start();
            // The hook destroys the child when the test JVM exits, so the server does not outlive
            // the run.
            Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { _process.destroy(); } });
            // Polls port 3110 up to 300 times at 100 ms intervals, about 30 seconds, and returns
            // on the first successful connect.
            for (int i = 0; i < 300; i++) {
                try (Socket socket = new Socket("127.0.0.1", 3110)) {
                    return;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            throw new IllegalStateException("GreenMail did not start");
        }
    }
}
