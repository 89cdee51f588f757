/*
 * Fills the archive that the RPC tests read. archive() saves three messages into an account: two
 * dated now and one dated in the past. main first creates the identity and its account, so the
 * whole archive can be built in a fresh home; RPCTest calls archive with its own fixture account
 * instead.
 */
package alt.dev.szrpcservice;

import alt.dev.szmail.MailFixture;
import alt.dev.szmail.SZAccount;
import alt.dev.szmail.SZIdentity;
import alt.dev.szmail.SZMail;
import javax.mail.internet.MailDateFormat;

// java -Dszsystem.path=H ... alt.dev.szrpcservice.RPCExample
// makes identity me@example.org/secret and archives "Lunch" and "Hello RPC" (today) and "Old news" (2024-01-02).
public class RPCExample {

    /**
     * Builds raw message text whose body is the subject plus " body."; the id makes each
     * Message-ID distinct.
     */
    static String message(String subject, String date, String id) {
        return "From: Ann <ann@example.net>\nTo: me@example.org\nSubject: " + subject + "\nDate: " + date + "\nMessage-ID: <" + id + "@example.net>\n\n" + subject + " body.\n";
    }

    static void archive(SZAccount account) throws Exception {
        // The current time, formatted as a mail Date header, so two of the messages fall on today.
        String today = new MailDateFormat().format(new java.util.Date());
        SZMail.saveMessage(MailFixture.message(message("Lunch", today, "lunch")), account);
        SZMail.saveMessage(MailFixture.message(message("Hello RPC", today, "hello")), account);
        SZMail.saveMessage(MailFixture.message(message("Old news", "Tue, 2 Jan 2024 10:00:00 +0000", "old")), account);
    }

    public static void main(String[] arguments) throws Exception {
        SZIdentity me = SZIdentity.newIdentityWithName("me@example.org", "secret");
        archive(MailFixture.accountWithAddress(me, "me@example.org", null));
        System.exit(0);
    }
}
