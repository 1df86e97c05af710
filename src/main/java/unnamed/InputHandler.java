package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Storage back end. Waypoints (MenuModel) live in the record store "Points", routes and the home
 * point (Waypoint, by id) in "Routes", saved routes (by storeId) in "Tracks"; the stores stay open
 * until flushCache. Map tiles go to TileStore. Also asks the check server for the trial check.
 */
public class InputHandler {

    /**
     * The position in NAMES is the store number that store, put and get take: 0 points, 1 routes,
     * 2 saved routes.
     */
    private static final String[] NAMES = {"Points", "Routes", "Tracks"};
    private static final RecordStore[] stores = new RecordStore[3];
    /** Answer of the check server to the last launchCheck, shown by UpdateScreen */
    static String checkAnswer;
    /** The waypoint list given to loadWaypoints, reloaded when a route point is stored */
    private ObjectList list;

    /**
     * Opens on first use and creates the store when missing. Every caller holds the class lock, so
     * two threads never open the same slot at once.
     */
    private static RecordStore store(int i) throws Exception {
        if (stores[i] == null) {
            stores[i] = RecordStore.openRecordStore(NAMES[i], true);
        }
        return stores[i];
    }

    /** Writes data to record id of store i, or to a new record when id is not positive; returns the id. */
    private static synchronized int put(int i, int id, byte[] data) throws Exception {
        // Record ids start at 1, so 0 or -1 marks an item that is not yet stored and gets a new
        // record.
        if (id > 0) {
            store(i).setRecord(id, data, 0, data.length);
            return id;
        }
        return store(i).addRecord(data, 0, data.length);
    }

    private static synchronized DataInputStream get(int i, int id) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(store(i).getRecord(id)));
    }

    /** Adds the stored waypoints to list in the order they were stored. */
    private static synchronized void readPoints(ObjectList list) throws Exception {
        RecordStore rs = store(0);
        // Deleted records leave gaps below getNextRecordID. Reading a gap throws
        // InvalidRecordIDException, which is skipped, so the list keeps stored order without
        // holes.
        for (int id = 1; id < rs.getNextRecordID(); id++) {
            DataInputStream in;
            try {
                in = get(0, id);
            } catch (InvalidRecordIDException e) {
                continue;
            }
            // The fields are read in the order update(MenuModel) writes them: latitude, longitude,
            // zoom, name.
            list.add(new MenuModel(in.readDouble(), in.readDouble(), in.readInt(), in.readUTF(), id));
        }
    }

    /**
     * This layout must match read field for field. A null name is written as "", so it reads back
     * as an empty string, not null.
     */
    private static byte[] toBytes(Waypoint item) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(item.name == null ? "" : item.name);
        out.writeByte(item.category);
        out.writeByte(item.mode);
        out.writeInt(item.index);
        out.writeInt(item.storeId);
        out.writeInt(item.points.size());
        for (int i = 0; i < item.points.size(); i++) {
            CoordinatePoint p = (CoordinatePoint) item.points.elementAt(i);
            out.writeDouble(p.latitude);
            out.writeDouble(p.longitude);
            out.writeDouble(p.altitude);
            out.writeUTF(p.name == null ? "" : p.name);
        }
        return bytes.toByteArray();
    }

    private static Waypoint read(int i, int id, Waypoint item) throws Exception {
        DataInputStream in = get(i, id);
        item.name = in.readUTF();
        item.category = in.readByte();
        item.mode = in.readByte();
        item.index = in.readInt();
        item.storeId = in.readInt();
        // The count comes first. Points are appended to what item already holds.
        for (int n = in.readInt(); n > 0; n--) {
            item.points.addElement(new CoordinatePoint(in.readDouble(), in.readDouble(), in.readDouble(), in.readUTF()));
        }
        // The record id is not part of the bytes, so it is set from the id that was read.
        item.id = id;
        return item;
    }

    /** Reads the route or point set with this id from the route store. */
    public static Waypoint readWaypoint(int id, byte type) throws Exception {
        return read(1, id, new Waypoint(type));
    }

    /** Reads the temporary home point of the last session. */
    public static Waypoint readTempWaypoint(int id) throws Exception {
        Waypoint item = readWaypoint(id, (byte) 3);
        item.temporary = true;
        return item;
    }

    /** Reads a saved route; null when there is none with this storeId. */
    public Waypoint getWaypoint(int id, byte type) {
        try {
            // The id is set to -1 so a later saveWaypoint adds a new record to the route store
            // instead of overwriting a route store record that has the same number.
            Waypoint item = read(2, id, new RouteItem(type));
            item.id = -1;
            // The bytes of a first saveTrack hold the storeId from before put assigned it, so the
            // record id is the one to trust.
            item.storeId = id;
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /** Stores a route, a point set or the home point in the route store; a new one gets its id. */
    public void saveWaypoint(Waypoint item) throws Exception {
        item.id = put(1, item.id, toBytes(item));
    }

    /** Saves a route among the saved routes; a new one gets its storeId. */
    public void saveTrack(Waypoint item) {
        try {
            // Failures are dropped; storeId then keeps its old value.
            item.storeId = put(2, item.storeId, toBytes(item));
        } catch (Exception e) {
        }
    }

    /** Fills list with the stored waypoints and keeps it for later reloads. */
    public void loadWaypoints(ObjectList list) throws Exception {
        // Kept so update(Waypoint) can reload it after adding a point.
        this.list = list;
        list.clear();
        readPoints(list);
    }

    /** Stores a waypoint; a new one gets its id. */
    public void update(MenuModel point) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeDouble(point.latitude);
            out.writeDouble(point.longitude);
            out.writeInt(point.zoom);
            out.writeUTF(point.name == null ? "" : point.name);
            // On failure point.id stays as it was, 0 for a new point.
            point.id = put(0, point.id, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /** Reloads list from the stored waypoints. */
    public void update(ObjectList list) {
        // Cleared before reading, so a failed read leaves the list empty or partly filled.
        list.clear();
        try {
            readPoints(list);
        } catch (Exception e) {
        }
    }

    /**
     * Stores an edited route. Its selected point, the one just made, also joins the stored
     * waypoints at the current zoom.
     */
    public void update(Waypoint item) {
        try {
            saveWaypoint(item);
        } catch (Exception e) {
        }
        // The point is added even when saving the route failed.
        CoordinatePoint p = item.getCoordinate();
        if (p != null) {
            // id 0 makes a new waypoint record on every call, even for a point already stored.
            update(new MenuModel(p.latitude, p.longitude, GameCanvas.instance.scale, p.name, 0));
            if (list != null) {
                update(list);
            }
        }
    }

    /** Deletes all stored waypoints. */
    public static synchronized void reset() {
        try {
            // Closed first because a record store cannot be deleted while it is open. The next
            // store(0) creates it anew and empty.
            if (stores[0] != null) {
                stores[0].closeRecordStore();
                stores[0] = null;
            }
            RecordStore.deleteRecordStore(NAMES[0]);
        } catch (Exception e) {
        }
    }

    /** The stored waypoint nearest to the position, null when none is stored. */
    public Place findPlace(double latitude, double longitude) throws Exception {
        ObjectList points = new ObjectList();
        readPoints(points);
        Place place = null;
        // With no points stored, best stays at MAX_VALUE and null is returned. On equal distances
        // the first stored point wins.
        double best = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            MenuModel m = (MenuModel) points.elementAt(i);
            double d = Waypoint.distance(latitude, longitude, m.latitude, m.longitude);
            if (d < best) {
                best = d;
                place = new Place(m.name, m.zoom);
            }
        }
        return place;
    }

    /** Closes the record stores, which opens them anew at the next use; delete also drops them. */
    public void flushCache(boolean delete) throws Exception {
        // This is the same lock the static synchronized methods use, so no put or get runs while
        // the stores close.
        synchronized (InputHandler.class) {
            for (int i = 0; i < stores.length; i++) {
                if (stores[i] != null) {
                    stores[i].closeRecordStore();
                    stores[i] = null;
                }
                if (delete) {
                    try {
                        // A store that was never created is not an error, so delete also works on
                        // a fresh install.
                        RecordStore.deleteRecordStore(NAMES[i]);
                    } catch (RecordStoreNotFoundException e) {
                    }
                }
            }
        }
    }

    public void saveTile(Tile tile) throws Exception {
        // A tile without data is not written.
        if (tile.data != null) {
            TileStore.saveTile(tile, tile.data, tile.dataSize);
        }
    }

    /** Opens the internal map source with the given 1-based index. */
    public void openInternalSource(int index) {
        // The index is 1-based: 1 opens internalSources[0].
        GameCanvas.instance.tileStore = new TileStore(Settings.internalSources[index - 1], true);
    }

    /** Saves the settings; false when they cannot be written. */
    public boolean checkIntegrity() {
        return Settings.save();
    }

    /**
     * The trial and update check: tells the check server the platform and keeps its answer. The
     * time counts as checked even when the server cannot be reached.
     */
    public void launchCheck() throws IOException {
        // The time is set before connecting, so a failed connection still counts as a check.
        Settings.lastCheckTime = System.currentTimeMillis();
        HttpConnection c = (HttpConnection) Connector.open(Settings.checkUrl + "?platform="
                + System.getProperty("microedition.platform").replace(' ', '+'));
        try {
            // Only the status code and message are kept; the body is not read.
            checkAnswer = c.getResponseCode() + " " + c.getResponseMessage();
        } finally {
            c.close();
        }
    }
}
