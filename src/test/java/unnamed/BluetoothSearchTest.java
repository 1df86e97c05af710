/*
 * Runs the Bluetooth GPS device search end to end against a GpsReceiver served in this JVM, and
 * checks the DeviceScanner's name lookups on their own. The class setup boots the MIDlet through
 * Boot and waits until the receiver is ready before any test runs. The first test steps through
 * the device list, the radar screen and the connect step using SettingsScreensTest's press and
 * shown helpers. The second test feeds two discovered devices straight into a DeviceScanner and
 * completes the inquiry by hand.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import gps.GpsReceiver;

/** The search on the device list finds the receiver stand-in and stores its connection. */
public class BluetoothSearchTest {

    @BeforeClass
    public static void boot() throws Exception {
        // Boot.start returns at once after its first call, so every test class in the JVM shares
        // one running MIDlet.
        Boot.start();
        GpsReceiver receiver = new GpsReceiver("50.0870,14.4200");
        receiver.start();
        // awaitReady gives false after 10 s, and the assertion then fails the whole class instead
        // of letting a search run with nothing to find.
        assertTrue(receiver.awaitReady(10000));
    }

    @Test
    public void searchFindsReceiverAndConnectStoresIt() throws Exception {
        GameCanvas.showScreen(SettingsScreen.instance.btDeviceList());
        SettingsScreensTest.shown(List.class, "GPS devices");
        // Leaving a running search cancels it, so the next search starts at once.
        SettingsScreensTest.press("Search");
        SettingsScreensTest.shown(RadarCanvas.class, null);
        SettingsScreensTest.press("Back");
        SettingsScreensTest.shown(List.class, "GPS devices");
        SettingsScreensTest.press("Search");
        RadarCanvas radar = SettingsScreensTest.shown(RadarCanvas.class, null);
        // The connect step below needs a picked device, so the test waits until the radar's
        // selectedIndex turns non-negative; 20 s bounds the inquiry.
        assertTrue(Boot.waitFor(() -> radar.selectedIndex >= 0, 20000));
        SettingsScreensTest.press("Connect");
        // The wait asks for exactly one entry in the shown List, so any extra entry keeps it
        // waiting until the timeout.
        assertTrue(Boot.waitFor(() -> Boot.current() instanceof List && ((List) Boot.current()).size() == 1, 20000));
        List stored = (List) Boot.current();
        assertEquals("GPS Receiver", stored.getString(stored.getSelectedIndex()));
        // The URL itself is the failure message, so a failure shows what was stored.
        assertTrue(Settings.gpsUrl, Settings.gpsUrl.startsWith("btspp://" + GpsReceiver.ADDRESS));
    }

    /** Names not known at discovery are looked up after the inquiry, one at a time, and the search stays done. */
    @Test
    public void nameLookupsRunOneAtATimeAfterTheInquiry() throws Exception {
        // The scanner gets no connection; only its listener callbacks are called here.
        DeviceScanner scanner = new DeviceScanner((StreamConnection) null);
        // running counts lookups in progress and most keeps its peak, so a peak of 2 would mean
        // two lookups overlapped.
        AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
        AtomicBoolean searching = new AtomicBoolean();
        for (int i = 0; i < 2; i++) {
            String name = "Device " + i;
            scanner.deviceDiscovered(new RemoteDevice("00000000000" + i) {
                public String getFriendlyName(boolean ask) throws IOException {
                    // Refusing the cached name leaves the name unknown at discovery, so it can
                    // only come from the remote call below.
                    if (!ask) {
                        throw new IOException("not cached");
                    }
                    most.accumulateAndGet(running.incrementAndGet(), Math::max);
                    // Because the compare is from false, the flag turns true the first time a
                    // lookup runs while inquiryDone is still false, and it stays true after that.
                    searching.compareAndSet(false, !scanner.inquiryDone);
                    try {
                        // The 200 ms pause widens the window, so two lookups running at once would
                        // overlap and push most to 2.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    running.decrementAndGet();
                    return name;
                }
            }, null);
        }
        scanner.inquiryCompleted(DiscoveryListener.INQUIRY_COMPLETED);
        // An empty pendingNameReaders marks every lookup as finished; the 5 s bound covers two 200
        // ms lookups run one after the other.
        assertTrue(Boot.waitFor(() -> scanner.pendingNameReaders.isEmpty(), 5000));
        assertEquals("Device 1", scanner.deviceNames[1]);
        assertEquals(1, most.get());
        assertFalse(searching.get());
    }
}
