package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import lang.LangHolder;

/**
 * A GPS session: reads NMEA sentences (GGA, RMC) from the receiver at the session's address on
 * its own thread and keeps the last position. The statics are the GPS state the pages show.
 */
public final class GpsPosition implements Runnable {

    /** Last position: degrees, altitude in m */
    public static double latitude, longitude, altitude;
    /** Speed in km/h and course in degrees */
    public static double speed, course;
    /** Satellites in use */
    public static int satellites;
    /** Whether the receiver has a fix */
    public static boolean fix;
    /** Status text when no session runs */
    public static String defaultStatus = "";
    /** Options: record the track, keep the map on the position, draw the track, log the sentences */
    public static boolean recordTrack = true, followPosition = true, trackVisible = true, logEnabled;
    /** Set while a sentence is written to the log */
    public static boolean writing;
    /** Id of the running session, 0 when none runs */
    public static int lastSessionId;
    /**
     * Counts every session started. Ids therefore start at 1, and 0 only means none has run.
     */
    private static int sessions;

    /** Built-in source feeding this session */
    public RouteLoader replaySource;
    private final String address;
    private final boolean remote;
    private final int id;
    private StreamConnection connection;
    private InputStream input;
    private boolean connected, suspended, closed, reopen;
    private double lastLat, lastLon;
    private long lastTime;

    /**
     * Starts a session. A remote one (Bluetooth or SMS mode) opens the address on its own
     * thread; the built-in one is fed by a RouteLoader.
     */
    public GpsPosition(String address, boolean remote) {
        this.address = address;
        this.remote = remote;
        id = ++sessions;
        lastSessionId = id;
        // A new session starts without the previous session's fix.
        fix = false;
        // Only a remote session starts a thread here.
        if (remote) {
            new Thread(this).start();
        }
    }

    public final void run() {
        // refresh() sets reopen and closes the stream, so the read ends and the loop opens the
        // address again. close() stops the loop.
        do {
            reopen = false;
            try {
                connection = (StreamConnection) Connector.open(address);
                new DeviceScanner(connection);
                input = connection.openInputStream();
                read(input);
            } catch (Throwable t) {
            }
            // Runs after any failure too, so every attempt closes its stream and connection.
            closeConnection();
        } while (reopen && !closed);
        // A lost connection starts the reconnect countdown, unless the session was ended.
        if (!closed && !suspended && id == lastSessionId) {
            // Only the newest session starts the countdown; one replaced by a later session ends
            // quietly.
            GameCanvas.instance.setTracking(true);
        }
    }

    /** Reads sentences until the stream ends or the session is suspended. */
    final void read(InputStream in) {
        StringBuffer line = new StringBuffer();
        try {
            int c;
            // A suspend or close takes effect at the next character read.
            while (!suspended && !closed && (c = in.read()) >= 0) {
                if (c == '\n') {
                    // Any complete line counts as connected, even one that does not parse.
                    connected = true;
                    // trim also drops the '\r' of CRLF line ends.
                    String sentence = line.toString().trim();
                    line.setLength(0);
                    if (parse(sentence)) {
                        if (logEnabled && remote) {
                            // Only remote sessions log sentences.
                            SyncHelper.write(sentence);
                        }
                        if (!remote) {
                            // The built-in source is paced at 500 ms per accepted sentence.
                            Thread.sleep(500L);
                        }
                    }
                } else {
                    line.append((char) c);
                }
            }
        } catch (Throwable t) {
        }
    }

    /** Takes a GGA or RMC sentence; false for any other and for a bad checksum. */
    final boolean parse(String sentence) {
        int star = sentence.lastIndexOf('*');
        if (!sentence.startsWith("$") || star < 0) {
            return false;
        }
        int sum = 0;
        // XOR of all characters between '$' and '*'. "$AB*03" passes: 0x41 ^ 0x42 = 0x03.
        for (int i = 1; i < star; i++) {
            sum ^= sentence.charAt(i);
        }
        try {
            // A checksum that is not hex throws and is caught below, so it gives false.
            if (Integer.parseInt(sentence.substring(star + 1), 16) != sum) {
                return false;
            }
            String[] fields = split(sentence.substring(1, star));
            // endsWith accepts any talker prefix.
            if (fields[0].endsWith("GGA")) {
                // time, lat, N/S, lon, E/W, quality, satellites, HDOP, altitude
                satellites = Integer.parseInt(fields[7]);
                // GGA quality "0" means no fix.
                fix = !fields[6].equals("0");
                if (fix) {
                    altitude = Double.parseDouble(fields[9]);
                    moveTo(degrees(fields[2], fields[3]), degrees(fields[4], fields[5]), fields[1]);
                }
                return true;
            }
            if (fields[0].endsWith("RMC")) {
                // time, status, lat, N/S, lon, E/W, speed in knots, course
                fix = fields[2].equals("A");
                if (fix) {
                    // Knots to km/h: 10 knots give 18.52.
                    speed = Double.parseDouble(fields[7]) * 1.852D;
                    // An empty course field keeps the last course.
                    course = fields[8].length() > 0 ? Double.parseDouble(fields[8]) : course;
                    moveTo(degrees(fields[3], fields[4]), degrees(fields[5], fields[6]), fields[1]);
                }
                return true;
            }
        } catch (Throwable t) {
        }
        // Short sentences and bad numbers end here as well.
        return false;
    }

    /** Takes a new position: trip figures, the recorded track and the map follow it. */
    private void moveTo(double lat, double lon, String time) {
        latitude = lat;
        longitude = lon;
        long now = System.currentTimeMillis();
        // Exact comparison: a repeated position adds no track point.
        boolean moved = lat != lastLat || lon != lastLon;
        // lastTime is 0 before the first fix, so the first fix adds no trip step.
        if (lastTime > 0L) {
            // Flat-earth step: exact enough between fixes a second apart.
            TripStats.add(Waypoint.distance(lastLat, lastLon, lat, lon), now - lastTime, speed);
        }
        lastLat = lat;
        lastLon = lon;
        lastTime = now;
        GameCanvas canvas = GameCanvas.instance;
        if (recordTrack && moved) {
            // The first fix that moves, with no home item set, creates a temporary track of type 3
            // as the home item.
            if (canvas.homeItem == null) {
                Waypoint track = new Waypoint((byte) 3);
                track.temporary = true;
                canvas.setHomeItem(track);
            }
            // Time hhmmss.ss becomes hh:mm:ss: "123519.00" gives "12:35:19". Times shorter than
            // six characters are kept as they are.
            canvas.homeItem.addPoint(new CoordinatePoint(lat, lon, altitude, time.length() > 5 ? time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6) : time));
        }
        if (followPosition) {
            canvas.setCenter(lat, lon);
        }
        canvas.repaint();
    }

    /** NMEA ddmm.mmmm with its hemisphere to degrees. */
    private static double degrees(String value, String hemisphere) {
        double v = Double.parseDouble(value);
        // 4807.038 gives 48 whole degrees plus 7.038 / 60, which is 48.1173.
        int whole = (int) (v / 100.0D);
        double deg = whole + (v - whole * 100) / 60.0D;
        // South and west are negative.
        return hemisphere.equals("S") || hemisphere.equals("W") ? -deg : deg;
    }

    private static String[] split(String text) {
        Vector fields = new Vector();
        int start = 0;
        int comma;
        // Empty fields are kept, so "a,,b" gives three fields and the NMEA positions stay fixed.
        while ((comma = text.indexOf(',', start)) >= 0) {
            fields.addElement(text.substring(start, comma));
            start = comma + 1;
        }
        fields.addElement(text.substring(start));
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    /** Connecting, waiting for a fix, or the satellites of the fix. */
    public final String getStatusText() {
        if (!connected) {
            // Before the first complete line only the connecting text shows.
            return LangHolder.getText(162);
        }
        return fix ? "GPS " + satellites : "GPS -";
    }

    /** The position, or the status while there is no fix. */
    public final String getLabel() {
        return connected && fix ? GameCanvas.formatAngle(latitude, 0) + " " + GameCanvas.formatAngle(longitude, 0) : getStatusText();
    }

    /** Stops taking positions; the connection stays until close. */
    public final void suspend() {
        // The read loop ends at the next character, and run then skips the countdown.
        suspended = true;
    }

    /** Opens the connection again. */
    public final void refresh() {
        // reopen must be set before the stream closes, or run would end instead of reconnecting.
        reopen = true;
        closeConnection();
    }

    public final void close() {
        // closed is set before closing, so run neither reopens nor starts the countdown.
        closed = true;
        fix = false;
        closeConnection();
    }

    private void closeConnection() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (Throwable t) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Throwable t) {
        }
    }
}
