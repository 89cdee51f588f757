package alt.dev.szsmtp;

import static org.junit.Assert.*;

import alt.dev.TestHome;
import alt.dev.szfoundation.SZRegistry;
import org.junit.Test;

public class SMTPDisabledTest {

    @Test
    public void portZeroStartsNothing() throws Exception {
        TestHome.create("alt.dev.szsmtp.SZSMTP", "port=0");
        SZSMTP.server().start(null);
        assertNull(SZRegistry.infoWithKey("smtp"));
    }
}
