package alt.dev;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

// Makes a temporary home with the given settings ("Class", "key=value\n...") and points szsystem.path at it.
public final class TestHome {

    public static File create(String... settings) throws Exception {
        File home = Files.createTempDirectory("zoe-home").toFile();
        File directory = new File(home, "Library/SZ/Configurations/Default");
        directory.mkdirs();

        // Settings come in pairs; an odd last element is ignored.
        for (int i = 0; i + 1 < settings.length; i += 2) {
            // Opens in append mode, so a class named twice gets both sets of lines.
            try (FileWriter writer = new FileWriter(new File(directory, settings[i] + ".properties"), true)) {
                writer.write(settings[i + 1] + "\n");
            }
        }

        // Reaches only this JVM; run() passes the home to children with -D.
        System.setProperty("szsystem.path", home.getPath());
        return home;
    }

    // Runs a class's main in a new JVM with the same class path and home; returns its exit code.
    public static int run(File home, Class main, String... arguments) throws Exception {
        java.util.List command = new java.util.ArrayList(java.util.Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dszsystem.path=" + home.getPath(), "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(java.util.Arrays.asList(arguments));
        // The child's output shows in the test's output; waitFor() has no time limit.
        Process process = new ProcessBuilder(command).inheritIO().start();
        return process.waitFor();
    }
}
