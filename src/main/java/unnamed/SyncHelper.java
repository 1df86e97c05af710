package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/** The NMEA log on the memory card: sentences are written while logging is on, flushed at the end of a session. */
public final class SyncHelper {

    /** Log of the GPS sentences, replayed by the built-in source */
    static final String LOG = "file:///" + Settings.getRootPath((byte) 0) + "gps.nmea";
    private static OutputStream log;

    /** Appends a sentence; the first one of a session starts a new log. */
    static synchronized void write(String sentence) {
        // Cleared again even when writing fails, because the catch takes every Throwable.
        GpsPosition.writing = true;
        try {
            // The first write after closeLog empties or creates the file, so each session starts a
            // new log.
            if (log == null) {
                FileConnection file = (FileConnection) Connector.open(LOG, Connector.READ_WRITE);
                if (file.exists()) {
                    file.truncate(0L);
                } else {
                    file.create();
                }
                log = file.openOutputStream();
                // Closing the connection leaves the opened stream usable until it is closed
                // itself.
                file.close();
            }
            log.write((sentence + "\r\n").getBytes());
        } catch (Throwable t) {
        }
        GpsPosition.writing = false;
    }

    /** Closes the log, so the next session starts a new one. */
    public static synchronized void closeLog() throws Exception {
        if (log != null) {
            // log is cleared before closing, so even a failing close lets the next write start a
            // new log.
            OutputStream out = log;
            log = null;
            out.close();
        }
    }
}
