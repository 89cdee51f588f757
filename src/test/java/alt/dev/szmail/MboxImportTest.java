package alt.dev.szmail;

import static org.junit.Assert.*;

import alt.dev.szfoundation.SZSystem;
import alt.dev.szmail.mbox.SZMboxImport;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class MboxImportTest {

    static String message(int n, String body) {
        return "From sender@example.net Mon Mar 15 10:00:00 2004\nFrom: sender@example.net\nTo: jane@example.org\nSubject: Old " + n + "\n"
            + "Date: Mon, 15 Mar 2004 10:0" + n + ":00 +0000\nMessage-ID: <old" + n + "@example.net>\n\n" + body + "\n\n";
    }

    @Test
    public void importsEveryMessageOnceAndSkipsOtherFiles() throws Exception {
        MailFixture fixture = new MailFixture("jane", "jane@example.org");
        File mailboxes = new File(SZSystem.systemDirectory(), "Mailboxes/jane@example.org");
        mailboxes.mkdirs();
        Files.write(new File(mailboxes, "old.mbox").toPath(), (message(1, "first") + message(2, "a line\n>From here\nend") + message(3, "third")).getBytes("ISO-8859-1"));
        Files.write(new File(mailboxes, "notes.txt").toPath(), "not a mail box\n".getBytes());
        SZMboxImport.importAccount(fixture.account).join(30000);
        fixture.waitForProcessor();
        for (int n = 1; n <= 3; n++) {
            assertNotNull(SZEnvelope.envelopeWithMessageIDInStore("<old" + n + "@example.net>", fixture.identity.objectStore()));
        }
        SZEnvelope second = SZEnvelope.envelopeWithMessageIDInStore("<old2@example.net>", fixture.identity.objectStore());
        assertTrue(second.mail().message().getContent().toString().contains("\nFrom here"));
        long files = Files.walk(fixture.identity.mailStore().directory().toPath()).count();
        SZMboxImport.importAccount(fixture.account).join(30000);
        fixture.waitForProcessor();
        assertEquals(files, Files.walk(fixture.identity.mailStore().directory().toPath()).count());
        try {
            SZMboxImport.importAccount(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
