/*
 * Checks that SZConfiguration reads a class's properties file from the test home. It falls back to
 * the given default when a key is missing or, as with size=abc, when the value does not parse as
 * the default's type.
 */
package alt.dev.szfoundation;

import static org.junit.Assert.*;

import alt.dev.TestHome;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationTest {

    @BeforeClass
    public static void home() throws Exception {
        // Writes SZQueue.properties with three lines, the last of which cannot be read as an int.
        TestHome.create("alt.dev.szfoundation.SZQueue", "port=1234\nname=hello\nsize=abc");
    }

    @Test
    public void fileValuesAndDefaults() {
        SZConfiguration configuration = SZConfiguration.get(SZQueue.class);
        assertEquals(1234, configuration.get("port", 10));
        assertEquals("hello", configuration.get("name", "x"));
        assertEquals("x", configuration.get("missing", "x"));
        assertEquals(7, configuration.get("other", 7));
        assertEquals(5, configuration.get("size", 5));
    }
}
