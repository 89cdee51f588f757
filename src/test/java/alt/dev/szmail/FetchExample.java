package alt.dev.szmail;

import java.util.Iterator;
import javax.mail.Address;
import javax.mail.internet.InternetAddress;

// java -Dszsystem.path=H ... alt.dev.szmail.FetchExample setup pop3://test:secret@127.0.0.1:3110/INBOX | status
// setup gives the default identity an account on the URL and sends it 2 messages through smtp://test:secret@127.0.0.1:3025.
public class FetchExample {

    public static void main(String[] arguments) throws Exception {
        SZIdentity identity = SZIdentity.defaultIdentity();
        if (arguments[0].equals("setup")) {
            SZAccount account = MailFixture.accountWithAddress(identity, "test@localhost", arguments[1]);
            account.service().setShouldDeleteMessages(true);
            SZTransport transport = SZTransport.transportOfTypeWithURLInStore(SZTransport.smtp(), "smtp://test:secret@127.0.0.1:3025", identity.store());
            for (int i = 1; i <= 2; i++) {
                transport.sendMessage(MailFixture.message("From: sam@example.net\nTo: test@localhost\nSubject: Demo " + i + "\nMessage-ID: <demo" + i + "." + System.currentTimeMillis() + "@example.net>\n\nDemo " + i + "\n"),
                    new Address[] { new InternetAddress("test@localhost") });
            }
        }
        for (Iterator i = identity.accounts().iterator(); i.hasNext();) {
            SZAccount account = (SZAccount)i.next();
            System.out.println(account + " " + account.service().url() + ": " + account.status());
        }
        System.exit(0);
    }
}
