package alt.dev.szmail;

// java -Dszsystem.path=H ... alt.dev.szmail.DemoExample [smtp-url]
// makes identity demo/secret with account demo@example.org (relaying through smtp-url) and archives two made-up messages,
// which the mail processor of alt.dev.zoe.Start turns into envelopes.
public class DemoExample {

    public static void main(String[] arguments) throws Exception {
        SZIdentity demo = SZIdentity.newIdentityWithName("demo", "secret");
        SZAccount account = MailFixture.accountWithAddress(demo, "demo@example.org", null);
        if (arguments.length > 0) {
            account.setTransport(SZTransport.transportOfTypeWithURLInStore(SZTransport.smtp(), arguments[0], demo.store()));
            account.saveChanges();
        }
        SZMail.saveMessage(MailFixture.message("From: Ann <ann@example.net>\nTo: demo@example.org\nSubject: Hello\nDate: Mon, 15 Mar 2004 10:00:00 +0000\nMessage-ID: <hello@example.net>\n\nHello there.\n.hidden line\nBye.\n"), account);
        SZMail.saveMessage(MailFixture.message("From: Bob <bob@example.net>\nTo: demo@example.org\nSubject: Lunch\nDate: Tue, 16 Mar 2004 12:00:00 +0000\nMessage-ID: <lunch@example.net>\n\nLunch at noon?\n"), account);
        System.exit(0);
    }
}
