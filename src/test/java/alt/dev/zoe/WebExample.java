package alt.dev.zoe;

import alt.dev.szmail.MailFixture;
import alt.dev.szmail.SZAccount;
import alt.dev.szmail.SZIdentity;
import alt.dev.szmail.SZMail;

// java -Dszsystem.path=H ... alt.dev.zoe.WebExample
// archives, for the default identity, three made-up messages of 2024-03-15: a personal one and two of the list Example News.
public class WebExample {

    static final String[] Messages = {
        "From: Ann Lee <ann@example.net>\nTo: me@example.org\nSubject: Personal note\nDate: Fri, 15 Mar 2024 09:00:00 +0000\nMessage-ID: <personal@example.net>\n\nSee http://www.example.org/docs today.\n",
        "From: News <news@example.org>\nTo: announce@example.org\nSubject: Issue one\nDate: Fri, 15 Mar 2024 10:00:00 +0000\nMessage-ID: <news1@example.org>\nList-Id: Example News <announce.example.org>\n\nRead http://www.example.org/news/1 now.\n",
        "From: News <news@example.org>\nTo: announce@example.org\nSubject: Issue two\nDate: Fri, 15 Mar 2024 11:00:00 +0000\nMessage-ID: <news2@example.org>\nList-Id: Example News <announce.example.org>\n\nFiles at http://ftp.example.net/pub for you.\n" };

    static void archive(SZAccount account) throws Exception {
        for (String message : Messages) SZMail.saveMessage(MailFixture.message(message), account);
    }

    public static void main(String[] arguments) throws Exception {
        archive(MailFixture.accountWithAddress(SZIdentity.defaultIdentity(), "me@example.org", null));
        System.exit(0);
    }
}
