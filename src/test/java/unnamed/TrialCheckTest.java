/*
 * Starts CheckServer on a free loopback port in a daemon thread, points Settings.checkUrl at it
 * and boots the program, then reads the server's request count to see when the program asks for a
 * trial check. The server refuses each request with 403, so the tests expect the light version to
 * stay. After changing the check state they repaint the canvas and look at the count again.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import check.CheckServer;

public class TrialCheckTest {

    @BeforeClass
    public static void boot() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a free port number for the server to bind
        // next.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Settings.checkUrl = "http://127.0.0.1:" + port + "/check";
        Thread server = new Thread(() -> {
            try {
                CheckServer.main(new String[] {"" + port});
            } catch (Exception e) {
            }
        });
        server.setDaemon(true);
        server.start();
        // Connecting until it succeeds keeps Boot.start from running before the server listens.
        assertTrue(Boot.waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        Boot.start();
    }

    static void paint() {
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
    }

    /** The start asks the check server once, it refuses, the light version stays; a day later it asks again with the notice. */
    @Test
    public void checkRunsOnceIsRefusedAndRepeatsDaily() throws Exception {
        assertTrue(Boot.waitFor(() -> CheckServer.requests == 1, 5000));
        paint();
        assertEquals(1, CheckServer.requests);
        assertTrue(Settings.trialChecked);
        assertFalse(GameCanvas.fullVersion || Settings.isFlagSet((byte) 10));

        // 86400000 ms is 24 hours, so the last check looks a day old.
        Settings.lastCheckTime -= 86400000L; // the next day
        paint();
        assertTrue(Boot.waitFor(() -> Boot.current() instanceof UpdateScreen, 3000));
        assertEquals(2, CheckServer.requests);
        assertTrue(InputHandler.checkAnswer.startsWith("403"));
        WaypointsTest.command(new javax.microedition.lcdui.Command("OK", 4, 1));
        assertTrue(Boot.waitFor(() -> Boot.current() == GameCanvas.instance, 3000));
        paint();
        assertEquals(2, CheckServer.requests);
        assertFalse(GameCanvas.fullVersion || Settings.isFlagSet((byte) 10));
    }

    /** The platforms the check names are marked checked without asking. */
    @Test
    public void namedPlatformsAreNotAsked() throws Exception {
        assertTrue(Boot.waitFor(() -> CheckServer.requests >= 1 && Boot.current() == GameCanvas.instance, 5000));
        // A fresh check time rules out a daily recheck, so a new request could only come from the
        // platform names.
        Settings.lastCheckTime = System.currentTimeMillis();
        int asked = CheckServer.requests;
        String platform = System.getProperty("microedition.platform");
        for (String p : new String[] {"j2me", "SunJAVASDK"}) {
            System.setProperty("microedition.platform", p);
            Settings.trialChecked = false;
            paint();
            assertTrue(Settings.trialChecked);
        }
        // Restores the platform property for later tests in this JVM.
        System.setProperty("microedition.platform", platform);
        assertEquals(asked, CheckServer.requests);
    }
}
