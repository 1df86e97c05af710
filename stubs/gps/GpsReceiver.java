// Stand-in for a Bluetooth GPS receiver. It joins the bluecove emulator (bluecove.stack=emulator) that the program's
// JVM hosts from its first Bluetooth use on (bluecove.emu.rmiRegistryHost=localhost), takes the device address
// ADDRESS, whose friendly name stubs/bluecove.emulator.properties gives, is discoverable and offers a Serial Port
// service (UUID 0x1101). To each client it writes a GGA and an RMC sentence a second, built with their checksums
// from the positions on its command line ("lat,lon[,alt]" in degrees and metres), looping over them.
// Usage: java -cp target/classes:<deps> gps.GpsReceiver 50.0870,14.4200,240 50.0880,14.4215 50.0890,14.4230
// A test runs it beside the program in one JVM: receiver.start() (a thread-local bluecove stack), stop().
package gps;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

public class GpsReceiver implements Runnable {

    public static final String ADDRESS = "0B1000000B71";

    private final double[][] positions;
    private final CountDownLatch ready = new CountDownLatch(1);
    private volatile boolean stopped;
    private volatile StreamConnectionNotifier notifier;
    private volatile StreamConnection client;

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: gps.GpsReceiver lat,lon[,alt] ...");
            System.exit(2);
        }
        if (System.getProperty("bluecove.stack") == null) {
            System.setProperty("bluecove.stack", "emulator");
        }
        if (System.getProperty("bluecove.emu.rmiRegistryHost") == null) {
            System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        }
        new GpsReceiver(args).run();
        System.exit(1);
    }

    public GpsReceiver(String... positions) {
        this.positions = new double[positions.length][];
        for (int i = 0; i < positions.length; i++) {
            String[] v = positions[i].split(",");
            this.positions[i] = new double[] {Double.parseDouble(v[0]), Double.parseDouble(v[1]), v.length > 2 ? Double.parseDouble(v[2]) : 0};
        }
    }

    /**
     * Runs the receiver on a thread of its own with its own Bluetooth stack; the stack of the calling
     * thread becomes the one of every other thread of this JVM (the program's).
     */
    public Thread start() throws javax.bluetooth.BluetoothStateException {
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        Thread thread = new Thread(this, "GPS receiver");
        thread.start();
        return thread;
    }

    /** Waits until the service is offered. */
    public boolean awaitReady(long ms) throws InterruptedException {
        return ready.await(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    public void run() {
        try {
            BlueCoveImpl.useThreadLocalBluetoothStack();
            BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", ADDRESS);
            LocalDevice device = null;
            while (device == null) {
                try {
                    device = LocalDevice.getLocalDevice();
                } catch (javax.bluetooth.BluetoothStateException e) {
                    // The program starts the emulator at its first Bluetooth use: join it then.
                    Thread.sleep(1000);
                }
            }
            device.setDiscoverable(DiscoveryAgent.GIAC);
            notifier = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:" + new UUID(0x1101) + ";name=NMEA");
            System.out.println("GPS receiver " + device.getBluetoothAddress() + " \"" + device.getFriendlyName() + "\" ready");
            ready.countDown();
            while (!stopped) {
                client = notifier.acceptAndOpen();
                try (OutputStream out = client.openOutputStream()) {
                    for (int i = 0; !stopped; i = (i + 1) % positions.length) {
                        double[] from = positions[(i + positions.length - 1) % positions.length];
                        out.write(sentences(positions[i], from).getBytes("US-ASCII"));
                        out.flush();
                        Thread.sleep(1000);
                    }
                } catch (IOException e) {
                    // the client went away: wait for the next one
                } finally {
                    client.close();
                }
            }
        } catch (Exception e) {
            if (!stopped) {
                // e.g. the program that hosts the emulator ended
                System.err.println("GPS receiver stopped: " + e);
            }
        } finally {
            try {
                BlueCoveImpl.shutdownThreadBluetoothStack();
            } catch (RuntimeException e) {
                // the emulator is gone already
            }
        }
    }

    /** Ends the service and leaves the emulator. */
    public void stop() throws IOException {
        stopped = true;
        if (client != null) {
            client.close();
        }
        if (notifier != null) {
            notifier.close();
        }
    }

    /** GGA and RMC for a position; speed and course from the previous one, a second before. */
    static String sentences(double[] p, double[] from) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String time = String.format(Locale.ROOT, "%1$tH%1$tM%1$tS.00", now);
        String date = String.format(Locale.ROOT, "%1$td%1$tm%1$ty", now);
        String lat = String.format(Locale.ROOT, "%02d%07.4f,%s", (int) Math.abs(p[0]), Math.abs(p[0]) % 1 * 60, p[0] < 0 ? "S" : "N");
        String lon = String.format(Locale.ROOT, "%03d%07.4f,%s", (int) Math.abs(p[1]), Math.abs(p[1]) % 1 * 60, p[1] < 0 ? "W" : "E");
        double north = (p[0] - from[0]) * 111194.9;
        double east = (p[1] - from[1]) * 111194.9 * Math.cos(Math.toRadians(p[0]));
        double knots = Math.sqrt(north * north + east * east) / 1852 * 3600;
        double course = (Math.toDegrees(Math.atan2(east, north)) + 360) % 360;
        return withChecksum(String.format(Locale.ROOT, "GPGGA,%s,%s,%s,1,08,0.9,%.1f,M,0.0,M,,", time, lat, lon, p[2]))
                + withChecksum(String.format(Locale.ROOT, "GPRMC,%s,A,%s,%s,%.1f,%.1f,%s,,", time, lat, lon, knots, course, date));
    }

    static String withChecksum(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return String.format("$%s*%02X\r\n", body, sum);
    }
}
