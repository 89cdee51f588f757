/*
 * Holds process-wide settings in static fields: a home directory, a system directory beneath it, a
 * shared thread group and a stop flag. The static block resolves the home directory first, because
 * the system directory is built from it, and a home directory that does not exist ends the process
 * during class loading. exit() only sets the flag, which running code polls through shouldExit().
 */
package alt.dev.szfoundation;

import java.io.File;

public final class SZSystem {

  // Constants
  private static final String       PathKey = "szsystem.path";
  private static final String       UserKey = "user.dir";

  // Variables
  private static final ThreadGroup  Group = new ThreadGroup("SZSystem");
  /**
   * Volatile, so a flag set by one thread through exit() is seen by other threads that poll
   * shouldExit().
   */
  private static volatile boolean   _shouldExit = false;
  private static File               _homeDirectory = null;
  private static File               _systemDirectory = null;

  // Static Initialization
  static {
    initializeHomeDirectory();
    initializeSystemDirectory();
  }

  // Constructors

  private SZSystem() {}

  // Methods

  public static void exit() {
    _shouldExit = true;
  }

  public static int freeMemory() {
    Runtime       r = Runtime.getRuntime();
    long          freeMemory = r.freeMemory();
    long          totalMemory = r.totalMemory();
    long          pf64 = 100;

    // Gives the percentage of the current heap that is free, computed in long so that 100 *
    // freeMemory cannot overflow. Example: 256 MB free out of 1024 MB gives 25.
    return((int)(pf64 * freeMemory / totalMemory));
  }

  public static void gc() {
    Runtime   r = Runtime.getRuntime();
    long      freeMemoryA = r.freeMemory();
    long      freeMemoryB = 0;
    int       iteration = 0;

    // collect while memory keeps being freed, at most 10 times
    do {
      iteration++;
      freeMemoryB = freeMemoryA;
      r.runFinalization();
      r.gc();
      freeMemoryA = r.freeMemory();
    } while (freeMemoryA > freeMemoryB && iteration < 10);
  }

  public static ThreadGroup group() {
    return(Group);
  }

  public static File homeDirectory() {
    return(_homeDirectory);
  }

  private static void initializeHomeDirectory() {
    String path = path();

    if (path != null) {
      _homeDirectory = new File(path);

      if (_homeDirectory.exists() == false) {
        SZLog.error("Invalid directory: " + _homeDirectory);

        System.exit(1);
        throw new IllegalStateException("SZSystem.initializeHomeDirectory: null user home.");
      }
    } else {
      throw new IllegalStateException("SZSystem.initializeHomeDirectory: null user home.");
    }
  }

  private static void initializeSystemDirectory() {
    File userHome = homeDirectory();

    if (userHome != null) {
      // Resolves to <home>/Library/SZ/, which is created along with any missing parent directories
      // if it does not exist.
      String s = "Library" + File.separator + "SZ" + File.separator;
      _systemDirectory = new File(userHome, s);
      if (_systemDirectory.exists() == false) {
        _systemDirectory.mkdirs();
      }
    } else {
      throw new IllegalStateException("SZSystem.initializeSystemDirectory: null home directory.");
    }
  }

  private static String path() {
    // The szsystem.path property takes precedence, and user.dir is used only when that property is
    // unset.
    String path = System.getProperty(PathKey);

    if (path == null) {
      path = System.getProperty(UserKey);
    }

    SZLog.info(path);

    return(path);
  }

  public static boolean shouldExit() {
    return(_shouldExit);
  }

  public static File systemDirectory() {
    return(_systemDirectory);
  }

}
