package alt.dev.sztext;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class TextTest {

    static final String T = "The cat sat on the mat. It was a sunny day in the park. Everyone enjoyed the weather!";

    @Test
    public void soundex() {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            SZSoundex.main(new String[] { "Robert", "Rupert", "Tymczak", "Pfister", "Lee", "" });
        } finally {
            System.setOut(out);
        }
        assertEquals(String.join(System.lineSeparator(), "R163", "R163", "T522", "P236", "L000", "", ""), bytes.toString());
    }

    @Test
    public void capitalizeAndReadability() {
        assertEquals("The Lord of the Rings and the Return of the King", SZText.capitalizeText("the lord of the rings and the return of the king"));
        assertEquals(92.6, SZText.readability(T), 0.1);
        assertEquals("simple", SZText.readabilityDescription(SZText.readability(T)));
        assertEquals(-1.0, SZText.readability("Hello."), 0.0);
        assertEquals("puzzling", SZText.readabilityDescription(-1.0));
        assertEquals("complex", SZText.readabilityDescription(20));
        assertEquals("average", SZText.readabilityDescription(50));
        assertEquals("simple", SZText.readabilityDescription(80));
        assertEquals("The cat sat on the mat. It was a sunny...", SZText.trimTextToLength(T, 40));
        try {
            SZText.capitalizeText(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void textFinder() {
        assertEquals("It was a sunny day in the park", new SZTextFinder().sentenceFragment("sunny", T));
        assertNull(new SZTextFinder().sentenceFragment("zebra", T));
        assertEquals("The cat sat on the mat. It was a sunny day in the park. Everyone enjoyed", new SZTextFinder().fragment("sunny", T));
        assertNull(new SZTextFinder().fragment("zebra", T));
        SZTextFinder finder = new SZTextFinder();
        assertEquals("It was a sunny day in the park", finder.sentenceFragment("sunny", T));
        assertNull(finder.sentenceFragment("sunny", "A rainy morning came. Nobody went out."));
        finder.addValueWithKey("red apple", "fruit");
        assertNotNull(finder.findValueWithKey("apple", "fruit"));
        finder.addValueWithKey("green pear", "fruit");
        assertNotNull(finder.findValueWithKey("pear", "fruit"));
        try {
            new SZTextFinder().fragment(null, T);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
