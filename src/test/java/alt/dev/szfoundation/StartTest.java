/*
 * Runs alt.dev.zoe.Start in a child JVM. On an empty temporary directory it must create Library/SZ
 * and still be alive a second later. On a directory that does not exist it must exit with code 1.
 */
package alt.dev.szfoundation;

import static org.junit.Assert.*;

import alt.dev.TestHome;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnAFreshDirectoryAndStaysUp() throws Exception {
        File home = Files.createTempDirectory("zoe-start").toFile();
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dszsystem.path=" + home,
            "-cp", System.getProperty("java.class.path"), "alt.dev.zoe.Start").redirectErrorStream(true).start();
        try {
            File library = new File(home, "Library/SZ");
            // Polls up to 10 s for the directory to appear.
            for (int i = 0; i < 100 && !library.isDirectory(); i++) Thread.sleep(100);
            assertTrue(library.isDirectory());
            Thread.sleep(1000);
            assertTrue(process.isAlive());
        } finally {
            // Kills the server whether or not the assertions pass.
            process.destroy();
        }
    }

    @Test
    public void exitsOnAMissingDirectory() throws Exception {
        assertEquals(1, TestHome.run(new File("/nonexistent/zoe"), alt.dev.zoe.Start.class));
    }
}
