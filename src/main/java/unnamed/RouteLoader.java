package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;

/** The built-in source: replays the NMEA log of the memory card into a session. */
public final class RouteLoader implements Runnable {

    private final GpsPosition session;
    private final InputStream input;

    public RouteLoader(GpsPosition session) throws Exception {
        this.session = session;
        // The stream opens in the constructor, so a missing log throws to the caller before any
        // thread starts.
        input = Connector.openInputStream(SyncHelper.LOG);
        new Thread(this).start();
    }

    public final void run() {
        session.read(input);
        // Closed once read returns; close errors are ignored.
        try {
            input.close();
        } catch (Throwable t) {
        }
    }
}
