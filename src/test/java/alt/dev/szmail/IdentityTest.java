package alt.dev.szmail;

import static org.junit.Assert.*;

import alt.dev.TestHome;
import alt.dev.szfoundation.SZHexCoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import org.junit.BeforeClass;
import org.junit.Test;

public class IdentityTest {

    static Collection first;

    @BeforeClass
    public static void setUp() throws Exception {
        TestHome.create("alt.dev.szmail.SZLocation", "lookup.enabled=false");
        first = SZIdentity.identities();
    }

    static Object signature(SZIdentity identity) {
        return identity.store().valueForKeyWithID("signature", identity.id());
    }

    @Test
    public void identitiesAndPasswords() throws Exception {
        assertEquals(Arrays.asList(SZIdentity.defaultIdentity()), new ArrayList(first));
        assertFalse(SZIdentity.administrator().hasSignature());
        SZIdentity ann = SZIdentity.newIdentityWithName("ann", "secret"), bob = SZIdentity.newIdentityWithName("bob", "secret");
        assertTrue(ann.hasValidSignature("secret"));
        assertFalse(ann.hasValidSignature("Secret"));
        assertNotEquals(signature(ann), signature(bob));
        // a signature stored before salts still logs in
        String old = SZHexCoder.encode(MessageDigest.getInstance("SHA").digest("before".getBytes()));
        bob.store().takeValueForKeyWithID(old, "signature", bob.id());
        assertTrue(bob.hasValidSignature("before"));
        assertFalse(bob.hasValidSignature("secret"));
    }
}
