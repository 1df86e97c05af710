/*
 * Covers GPS tracking from a GpsReceiver reached through its Bluetooth URL, the NMEA parsing rules
 * of GpsPosition, and reconnecting after the receiver drops. The class setup boots the MIDlet,
 * starts the receiver with three positions and stores its btspp URL in Settings.gpsUrl, which the
 * GPS command of GameCanvas then uses. The tests share the static receiver and its thread;
 * startReceiver replaces both, and the reconnect test uses it after stopping the old receiver. The
 * tracking test and the reconnect test each press the GPS command twice, so tracking is off again
 * when they end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import gps.GpsReceiver;
import lang.LangHolder;

/** GPS tracking from the Bluetooth receiver stand-in, and the NMEA and reconnect rules. */
public class GpsTrackingTest {

    /**
     * The latitudes step by 0.001 and the longitudes by 0.0015; the tracking test waits for one of
     * the first two latitudes.
     */
    static final String[] POSITIONS = {"50.0870,14.4200,240", "50.0880,14.4215,245", "50.0890,14.4230,250"};
    static GpsReceiver receiver;
    static Thread receiverThread;

    @BeforeClass
    public static void boot() throws Exception {
        Boot.start();
        startReceiver();
        // The URL the Bluetooth search stores for the receiver (SettingsScreen.addDevice).
        Settings.gpsUrl = "btspp://" + GpsReceiver.ADDRESS + ":1;authenticate=false;encrypt=false;master=false";
        ConnectionConfig.mode = ConnectionConfig.NETWORK;
    }

    static void startReceiver() throws Exception {
        receiver = new GpsReceiver(POSITIONS);
        receiverThread = receiver.start();
        // Fails at once if the receiver is not ready within 10 s, so no test waits on a receiver
        // that never came up.
        assertTrue(receiver.awaitReady(10000));
    }

    static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        // Reads from GameCanvas.instance at each call, so it follows whichever canvas is current.
        return f.get(GameCanvas.instance);
    }

    static void pressGps() throws Exception {
        GameCanvas.instance.commandAction((Command) field("gpsCommand"), GameCanvas.instance);
    }

    static boolean near(double a, double b) {
        // Parsed coordinates are doubles, so they are compared within 1e-6 degrees instead of
        // exactly.
        return Math.abs(a - b) < 1e-6;
    }

    @Test
    public void gpsCommandTracksFollowsAndStops() throws Exception {
        GameCanvas canvas = GameCanvas.instance;
        GpsPosition.latitude = 0;
        TripStats.resetTrip();
        // homeItem can be null before any point is recorded, and then the count starts at 0.
        int before = canvas.homeItem == null ? 0 : canvas.homeItem.points.size();
        pressGps();
        // While tracking, the command shows text 10; once stopped, text 9 again.
        assertEquals(LangHolder.getText(10), ((Command) field("gpsCommand")).getLabel());
        // Either of the first two latitudes is accepted, since the receiver may already be past
        // the first position.
        assertTrue(Boot.waitFor(() -> near(GpsPosition.latitude, 50.087) || near(GpsPosition.latitude, 50.088), 10000));
        // Two new points and a trip over 0.1 show that positions are both logged and added up.
        assertTrue(Boot.waitFor(() -> canvas.homeItem.points.size() >= before + 2 && TripStats.trip > 0.1, 10000));
        // The map follows: its centre is the last position.
        assertEquals(AppStrings.lonToX(GpsPosition.longitude, canvas.scale), GameCanvas.cameraX);
        assertTrue(GpsPosition.fix && GpsPosition.satellites == 8 && GpsPosition.speed > 0);
        pressGps();
        assertFalse(canvas.isTracking());
        assertEquals(LangHolder.getText(9), ((Command) field("gpsCommand")).getLabel());
        int points = canvas.homeItem.points.size();
        // 2.5 s with no new point shows that stopping also stopped the logging.
        Thread.sleep(2500);
        assertEquals(points, canvas.homeItem.points.size());
    }

    @Test
    public void nmeaRules() {
        GpsPosition session = new GpsPosition("builtin", false);
        GpsPosition.latitude = 1;
        // The checksum *00 does not match the sentence, so it is refused.
        assertFalse(session.parse("$GPRMC,120000.00,A,4807.0380,S,01131.0000,W,10.0,84.4,010120,,*00"));
        // Without the leading "$" the line is refused too, and neither refusal moves the position.
        assertFalse(session.parse("GPRMC,120000.00,A,4807.0380,S,01131.0000,W,10.0,84.4,010120,,"));
        assertEquals(1, GpsPosition.latitude, 0);
        assertTrue(session.parse("$GPRMC,120000.00,A,4807.0380,S,01131.0000,W,10.0,84.4,010120,,*36"));
        // 4807.0380 S is 48 + 7.038/60 = 48.1173 degrees, negative for south.
        assertEquals(-48.1173, GpsPosition.latitude, 1e-6);
        // 01131.0000 W is 11 + 31/60 = 11.5166667 degrees, negative for west.
        assertEquals(-11.5166667, GpsPosition.longitude, 1e-6);
        // 10.0 knots times 1.852 gives 18.52 km/h.
        assertEquals(18.52, GpsPosition.speed, 1e-9);
        // No fix: the position stays.
        assertTrue(session.parse("$GPGGA,120001.00,5000.0000,N,01400.0000,E,0,03,9.9,10.0,M,0.0,M,,*6D"));
        assertFalse(GpsPosition.fix);
        assertEquals(-48.1173, GpsPosition.latitude, 1e-6);
        session.close();
    }

    @Test
    public void lostConnectionCountsDownAndReconnects() throws Exception {
        // A 2 s reconnect delay keeps the waits below short.
        ConnectionConfig.reconnectSeconds = 2;
        pressGps();
        assertTrue(Boot.waitFor(() -> GpsPosition.fix && !GameCanvas.instance.getStatusText().equals(LangHolder.getText(162)), 10000));
        receiver.stop();
        receiverThread.join(5000);
        // The reconnectCountdown field turning non-null shows that the loss was noticed.
        assertTrue(Boot.waitFor(() -> fieldOrNull("reconnectCountdown") != null, 10000));
        startReceiver();
        // Resetting the latitude means a value above 50 can only come from a position read after
        // the reconnect.
        GpsPosition.latitude = 0;
        assertTrue(Boot.waitFor(() -> fieldOrNull("reconnectCountdown") == null && GpsPosition.latitude > 50, 15000));
        assertTrue(GameCanvas.instance.isTracking());
        pressGps();
    }

    /**
     * Any exception, including a null GameCanvas.instance, gives null, which the waits treat like
     * no countdown.
     */
    static Object fieldOrNull(String name) {
        try {
            return field(name);
        } catch (Exception e) {
            return null;
        }
    }
}
