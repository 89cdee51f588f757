package alt.dev.szmail;

import alt.dev.TestHome;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZNotification;
import alt.dev.szfoundation.SZSystem;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

// A test home with outside lookups off, an identity with one account, and its mail processor.
public class MailFixture {

    public static final Session Session = javax.mail.Session.getInstance(new Properties());

    public final File home;
    public final SZIdentity identity;
    public final SZAccount account;
    private final SZMailProcessor _processor;
    private final int[] _counts = new int[2];

    public MailFixture(String name, String address, String... settings) throws Exception {
        String[] all = new String[settings.length + 2];
        all[0] = "alt.dev.szmail.SZLocation";
        all[1] = "lookup.enabled=false";
        System.arraycopy(settings, 0, all, 2, settings.length);
        home = TestHome.create(all);
        identity = SZIdentity.newIdentityWithName(name, "secret");
        account = accountWithAddress(identity, address, null);
        _processor = SZMailProcessor.processorWithIdentityInGroup(identity, SZSystem.group());
        identity.queue().setDelegate(_processor);
        SZNotification.Center.defaultCenter().addObserver(new SZNotification.Observer() {
            public void notify(SZNotification notification) {
                synchronized (_counts) {
                    if (notification.name().equals(SZMailProcessor.WillProcessNotification)) _counts[0]++;
                    if (notification.name().equals(SZMailProcessor.DidProcessNotification)) _counts[1]++;
                }
            }
        }, null, identity);
    }

    public static SZAccount accountWithAddress(SZIdentity identity, String address, String serviceURL) throws Exception {
        SZAccount account = SZAccount.accountWithValuesInStore(new HashMap(), identity.store());
        account.setAddress(SZAddress.addressWithAddressInStore(new InternetAddress(address), identity.store()));
        if (serviceURL != null) {
            account.setService(SZService.serviceOfTypeWithURLInStore(SZService.typeWithName(serviceURL.substring(0, serviceURL.indexOf(':'))), serviceURL, identity.store()));
        }
        account.saveChanges();
        identity.addToAccounts(account);
        identity.saveChanges();
        return account;
    }

    public static MimeMessage message(String text) throws Exception {
        return new MimeMessage(Session, new ByteArrayInputStream(text.replace("\n", "\r\n").getBytes("ISO-8859-1")));
    }

    public void archive(String... texts) throws Exception {
        for (String text : texts) SZMail.saveMessage(message(text), account);
        waitForProcessor();
    }

    // Waits (at most 30 s) until the queue's files are gone and no processing runs.
    public void waitForProcessor() throws Exception {
        File queue = new File(SZSystem.systemDirectory(), "Queues/" + SZHexCoder.encode(identity.queue().name().getBytes()));
        for (int i = 0; i < 300; i++) {
            String[] items = queue.list();
            boolean idle;
            synchronized (_counts) { idle = _counts[0] == _counts[1]; }
            if (idle && (items == null || items.length == 0)) {
                // the processor posts DidProcess before its saveChanges flushes the index: flush here too
                identity.objectStore().saveChanges();
                return;
            }
            if (idle && i % 10 == 9) _processor.queueDidChange(identity.queue());
            Thread.sleep(100);
        }
        throw new AssertionError("processor did not finish");
    }
}
