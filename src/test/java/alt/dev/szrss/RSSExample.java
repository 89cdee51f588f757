package alt.dev.szrss;

import alt.dev.szmail.SZAccount;
import alt.dev.szmail.SZIdentity;
import java.io.FileInputStream;
import java.util.Iterator;

// java -Dszsystem.path=H ... alt.dev.szrss.RSSExample NAME subs.opml|feeds.txt   subscribes identity NAME and enables its rss account
// java -Dszsystem.path=H ... alt.dev.szrss.RSSExample NAME                       lists the subscriptions and the account's status
// (it stands in for the subscription pages that the tree lacks)
public class RSSExample {

    public static void main(String[] arguments) throws Exception {
        SZIdentity identity = SZIdentity.identityWithName(arguments[0]);
        if (arguments.length > 1) {
            System.out.println("imported " + SZRSSSubscription.importNamedStreamWithIdentity(arguments[1], new FileInputStream(arguments[1]), identity));
            SZAccount account = SZRSSSubscription.accountForIdentity(identity);
            account.setIsEnabled(true);
            account.saveChanges();
        }
        for (Iterator i = SZRSSSubscription.subscriptionsForIdentity(identity).iterator(); i.hasNext();) {
            SZRSSSubscription subscription = (SZRSSSubscription)i.next();
            System.out.println(subscription.uri() + " " + subscription.name());
        }
        System.out.println("account: " + SZRSSSubscription.accountForIdentity(identity).status());
        System.exit(0);
    }
}
