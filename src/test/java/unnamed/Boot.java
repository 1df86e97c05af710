/*
 * Starts the MicroEmulator headless host once per JVM on a daemon thread, and gives tests
 * current() for the shown screen and waitFor() for polling a condition. The static block runs
 * before start can be called: it points user.home at a new temporary folder, creates the first
 * card root and sets the bluecove emulator properties, so the host finds them when it starts.
 */
package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

/** Boots the real MIDlet once per JVM in MicroEmulator's headless host, with its own home and card. */
public final class Boot {

    /** Folder of MicroEmulator's JSR-75 file system: its sub-folders are the roots. */
    public static final File CARD;
    /**
     * Read and written only inside the synchronized start.
     */
    private static boolean started;

    static {
        try {
            // A fresh temporary home per JVM keeps settings and card files from earlier runs out.
            File home = Files.createTempDirectory("mapmidlet").toFile();
            System.setProperty("user.home", home.getPath());
            CARD = new File(home, ".microemulator/filesystem");
        } catch (java.io.IOException e) {
            // A static initializer cannot throw a checked exception, and the final CARD must be
            // assigned, so the failure is wrapped.
            throw new ExceptionInInitializerError(e);
        }
        new File(CARD, "root1").mkdirs();
        // bluecove's emulated stack, hosted in this JVM without a registry socket.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // The flag is set before the host starts, so a later call returns at once even if this
        // boot then fails.
        started = true;
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--quiet",
                "--impl", "org.microemu.cldc.file.FileSystem", "app.MapMidlet"}));
        // A daemon thread lets the JVM exit when the tests end while the host is still running.
        host.setDaemon(true);
        host.start();
        // start returns only when GameCanvas.instance exists and is the shown screen, or throws
        // after 20 s.
        if (!waitFor(() -> GameCanvas.instance != null && current() == GameCanvas.instance, 20000)) {
            throw new IllegalStateException("the map canvas was not shown, current: " + current());
        }
    }

    public static Displayable current() {
        // Gives null until the display is set, so callers can poll before the host is up.
        return GameCanvas.display == null ? null : GameCanvas.display.getCurrent();
    }

    /**
     * Checks the condition first, so a condition that already holds returns true even with ms 0;
     * otherwise it polls every 20 ms and gives false once more than ms has passed.
     */
    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
