/*
 * Holds persistent options as static fields, with flags and byte settings in two 32-entry arrays
 * reached by index. load reads one record of the store and then lists the card's packed maps
 * through findMaps; save writes the same fields in the same order to that record, so the two
 * methods must change together. getRootPath finds the card root once and caches it, and
 * addMapSource grows the bundled-map arrays in step with each other.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import javax.microedition.rms.RecordStore;

/**
 * Persistent options and state, kept in the record store "Settings": loaded at start, saved at
 * exit. Flags and byte settings are indexed stores.
 */
public final class Settings {

    private static final String STORE = "Settings";
    /**
     * Card root found by getRootPath and cached; while it stays null the search runs again on the
     * next call.
     */
    private static String cardRoot;
    /**
     * All 32 entries are written by save and read back by load one boolean each, so the array
     * length is part of the stored record.
     */
    private static boolean[] flags = new boolean[32];
    static {
        // The GPS track is recorded and the map follows the position (flags 12, 13) until turned off.
        flags[12] = flags[13] = true;
        // Packed map indexes are kept in memory and fetched web tiles saved on the card.
        flags[16] = true;
    }
    /**
     * Saved raw with write and refilled with readFully, which needs exactly 32 bytes; a record
     * ending earlier stops the load here and later fields keep their defaults.
     */
    private static byte[] settings = new byte[32];
    static {
        // Pages of the split views 4..6 (indices of GameCanvas.pageOrder): trip, points, route.
        settings[4] = 5;
        settings[5] = 8;
        settings[6] = 2;
    }

    public static boolean adjustMode;
    public static boolean alternateIcons;
    public static boolean changed;
    public static boolean commandsVisible = true;
    public static boolean createHome;
    public static boolean dirty;
    public static boolean discardTempHome;
    public static String[] externalNames = new String[0];
    public static String[] externalSources = new String[0];
    public static Object[] extraPages = new Object[0];
    public static boolean extraTileCache;
    public static boolean fullScreen;
    public static int highlightColor = 0xFFFFFF;
    public static int homePointId = -1;
    public static String[] installedMaps = new String[0];
    public static String[] internalNames = new String[0];
    public static double[] internalPositions = new double[0];
    public static String[] internalSources = new String[0];
    // Action of each runAction slot. Short presses: 0 key 4, 1 key 6, 2 key 1, 3 key 3, 7 key 7,
    // 8 key 9, 9 key 0, 10 key #, 15 key 2, 16 key 8; long holds: 4 key 5, 5 key 6, 6 key 4,
    // 11 key 1, 12 key 3, 13 key 7, 14 key 9, 17 key 2, 18 key 8. Key 2 and key 7 held give the
    // light-version notices (codes 9 and 17); the options panel keeps the track toggle.
    public static byte[] keyActions = {5, 4, 1, 23, 6, 21, 22, 13, 14, 30, 10, 12, 29, 17, 15, 9, 7, 8, 18};
    public static int languageIndex;
    public static long lastCheckTime;
    /**
     * Sixteen entries, stored one boolean each right after settings.
     */
    public static boolean[] layerFlags = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
    public static boolean lightEnabled;
    public static boolean lowMemoryMode;
    public static Object[] mainPages = new Object[0];
    public static boolean mapsEnabled = true;
    public static byte mapType = 9;
    public static long offsetTime;
    public static float offsetValue;
    public static boolean pendingRestore;
    public static boolean restoreLastPosition = true;
    public static String routeName;
    public static int savedPageOrderIndex;
    public static int savedCameraX = 128;
    public static int savedCameraY = 128;
    public static short savedAdjustScale;
    public static int savedCompassTargetIndex;
    public static int savedRouteStyleIndex;
    public static int savedAdjustX;
    public static int savedAdjustY;
    public static int savedTripItemIndex;
    public static int savedPointsViewIndex;
    public static int savedScale = 1;
    public static String selectedDevice;
    public static int selectedPointId = -1;
    public static int selectedRouteId = -1;
    public static int shadowColor = 0x000000;
    public static boolean showLabels = true;
    public static int startLevel;
    public static int tempHomePointId = -1;
    public static int textColor = 0xFFFFFF;
    public static String tileBaseUrl = "http://127.0.0.1:8088/tile?x=";
    /** Address of the trial/update check server (InputHandler.launchCheck) */
    public static String checkUrl = "http://127.0.0.1:8089/check";
    public static int tileCacheSize = 4;
    public static byte tileMode;
    public static boolean trialChecked;
    public static long updatePeriod = 1000L;
    public static int waypointCounter = 1;
    /** Stored Bluetooth GPS receivers: names and service URLs */
    public static String[] deviceNames = new String[0], deviceUrls = new String[0];
    /** Service URL of the chosen GPS receiver */
    public static String gpsUrl;

    /**
     * index must lie in 0..31; anything else, negative bytes included, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean isFlagSet(byte index) {
        return flags[index];
    }

    public static void setFlag(byte index, boolean value) {
        flags[index] = value;
    }

    /**
     * Same 0..31 range as the flags.
     */
    public static byte getSetting(byte index) {
        return settings[index];
    }

    public static void setSetting(byte index, byte value) {
        settings[index] = value;
    }

    /**
     * Memory card folder of the given kind, ending with a slash: kind 4 is the tile cache, the
     * others the card's root. The card is the last JSR-75 root by name (MicroEmulator lists its
     * phone memory c/ before its card e/; each root is a sub-folder of its file system folder).
     */
    public static String getRootPath(byte kind) {
        // Any failure of the registry leaves cardRoot as it was.
        if (cardRoot == null) {
            try {
                for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
                    String root = (String) e.nextElement();
                    // Keeps the root that sorts last by String.compareTo: with roots c/ and e/, e/
                    // wins.
                    if (cardRoot == null || root.compareTo(cardRoot) > 0) {
                        cardRoot = root;
                    }
                }
            } catch (Throwable t) {
            }
        }
        // Kind 4 adds tiles/ to the root and any other kind returns the root itself, so with root
        // e/ the results are e/tiles/ and e/.
        return kind == 4 ? cardRoot + "tiles/" : cardRoot;
    }

    /** Registers a bundled packed map after the external ones, centred where its header says. */
    public static void addMapSource(String name, String path) throws IOException {
        // The header comes from a resource found through the canvas class, so GameCanvas.instance
        // must exist before this is called.
        InputStream in = GameCanvas.instance.getClass().getResourceAsStream(path);
        try {
            // internalPositions holds three values per map, so map k uses entries 3k, 3k+1 and
            // 3k+2, in the same order as internalNames and internalSources.
            double[] positions = new double[internalPositions.length + 3];
            System.arraycopy(internalPositions, 0, positions, 0, internalPositions.length);
            // Each of the first two values is a whole byte plus a second byte taken as sixtieths:
            // bytes 50 and 30 give 50.5.
            positions[internalPositions.length] = in.read() + in.read() / 60.0;
            positions[internalPositions.length + 1] = in.read() + in.read() / 60.0;
            // The third value is a single byte taken as it is.
            positions[internalPositions.length + 2] = in.read();
            internalPositions = positions;
        } finally {
            in.close();
        }
        internalNames = append(internalNames, name);
        internalSources = append(internalSources, path);
        // extraPages shares the new source array rather than a copy.
        extraPages = internalSources;
    }

    /** Lists the packed maps (*.map) in the card's root as the external sources. */
    private static void findMaps() {
        try {
            // Opens the kind-0 root for reading; if that fails, the catch below leaves the
            // external lists as they were.
            FileConnection dir = (FileConnection) Connector.open("file:///" + getRootPath((byte) 0), Connector.READ);
            try {
                for (Enumeration e = dir.list("*.map", false); e.hasMoreElements();) {
                    String file = (String) e.nextElement();
                    // Only names ending exactly in .map are kept; the 4-character suffix is cut
                    // for the label, so with root e/ the file alps.map gives name alps and source
                    // e/alps.map.
                    if (!file.endsWith(".map")) {
                        continue;
                    }
                    // Names are appended to the existing arrays, so each call adds its finds after
                    // whatever earlier calls listed.
                    externalNames = append(externalNames, file.substring(0, file.length() - 4));
                    externalSources = append(externalSources, getRootPath((byte) 0) + file);
                }
            } finally {
                dir.close();
            }
        } catch (Throwable t) {
        }
        // Runs even after a failure, so mainPages and installedMaps always end up as the same
        // array as externalSources.
        mainPages = installedMaps = externalSources;
    }

    /**
     * Returns a new array one longer with value at the end; list itself is not changed.
     */
    static String[] append(String[] list, String value) {
        String[] result = new String[list.length + 1];
        System.arraycopy(list, 0, result, 0, list.length);
        result[list.length] = value;
        return result;
    }

    /** Reads the stored settings; the defaults stay where none are stored. */
    public static void load() {
        try {
            // Opening without create throws when nothing was ever saved, which skips to the catch
            // with every default in place.
            RecordStore rs = RecordStore.openRecordStore(STORE, false);
            try {
                // The whole state is the single record with id 1, read field by field in exactly
                // the order save writes it.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                for (int i = 0; i < flags.length; i++) {
                    flags[i] = in.readBoolean();
                }
                in.readFully(settings);
                for (int i = 0; i < layerFlags.length; i++) {
                    layerFlags[i] = in.readBoolean();
                }
                in.readFully(keyActions);
                createHome = in.readBoolean();
                discardTempHome = in.readBoolean();
                fullScreen = in.readBoolean();
                homePointId = in.readInt();
                languageIndex = in.readInt();
                lastCheckTime = in.readLong();
                lightEnabled = in.readBoolean();
                mapType = in.readByte();
                restoreLastPosition = in.readBoolean();
                savedPageOrderIndex = in.readInt();
                savedCameraX = in.readInt();
                savedCameraY = in.readInt();
                savedAdjustScale = in.readShort();
                savedCompassTargetIndex = in.readInt();
                savedRouteStyleIndex = in.readInt();
                savedAdjustX = in.readInt();
                savedAdjustY = in.readInt();
                savedTripItemIndex = in.readInt();
                savedPointsViewIndex = in.readInt();
                savedScale = in.readInt();
                selectedDevice = readString(in);
                selectedPointId = in.readInt();
                selectedRouteId = in.readInt();
                showLabels = in.readBoolean();
                tempHomePointId = in.readInt();
                tileBaseUrl = in.readUTF();
                trialChecked = in.readBoolean();
                waypointCounter = in.readInt();
                // The device count comes first, then name and URL pairs; both arrays are rebuilt
                // at that length so their indices match.
                deviceNames = new String[in.readInt()];
                deviceUrls = new String[deviceNames.length];
                for (int i = 0; i < deviceNames.length; i++) {
                    deviceNames[i] = in.readUTF();
                    deviceUrls[i] = in.readUTF();
                }
                gpsUrl = readString(in);
                // ConnectionConfig.mode belongs to another class but is stored in this record,
                // between gpsUrl and adjustMode.
                ConnectionConfig.mode = in.readByte();
                adjustMode = in.readBoolean();
            } finally {
                // The store is closed whether reading finished or stopped early; fields read
                // before a stop keep their new values.
                rs.closeRecordStore();
            }
        } catch (Throwable t) {
        }
        // Card maps are listed whether or not the load succeeded.
        findMaps();
    }

    /** Writes the settings; false when the store cannot be written. */
    public static boolean save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The write order below is the record layout; a field added here must be read at the
            // same position in load.
            for (int i = 0; i < flags.length; i++) {
                out.writeBoolean(flags[i]);
            }
            out.write(settings);
            for (int i = 0; i < layerFlags.length; i++) {
                out.writeBoolean(layerFlags[i]);
            }
            out.write(keyActions);
            out.writeBoolean(createHome);
            out.writeBoolean(discardTempHome);
            out.writeBoolean(fullScreen);
            out.writeInt(homePointId);
            out.writeInt(languageIndex);
            out.writeLong(lastCheckTime);
            out.writeBoolean(lightEnabled);
            out.writeByte(mapType);
            out.writeBoolean(restoreLastPosition);
            out.writeInt(savedPageOrderIndex);
            out.writeInt(savedCameraX);
            out.writeInt(savedCameraY);
            out.writeShort(savedAdjustScale);
            out.writeInt(savedCompassTargetIndex);
            out.writeInt(savedRouteStyleIndex);
            out.writeInt(savedAdjustX);
            out.writeInt(savedAdjustY);
            out.writeInt(savedTripItemIndex);
            out.writeInt(savedPointsViewIndex);
            out.writeInt(savedScale);
            writeString(out, selectedDevice);
            out.writeInt(selectedPointId);
            out.writeInt(selectedRouteId);
            out.writeBoolean(showLabels);
            out.writeInt(tempHomePointId);
            // tileBaseUrl is written with plain writeUTF and has no presence marker, so it must
            // not be null here, unlike the optional strings.
            out.writeUTF(tileBaseUrl);
            out.writeBoolean(trialChecked);
            out.writeInt(waypointCounter);
            out.writeInt(deviceNames.length);
            for (int i = 0; i < deviceNames.length; i++) {
                out.writeUTF(deviceNames[i]);
                out.writeUTF(deviceUrls[i]);
            }
            writeString(out, gpsUrl);
            out.writeByte(ConnectionConfig.mode);
            out.writeBoolean(adjustMode);
            // The record is built fully in memory first, so a failure while encoding leaves the
            // stored record untouched.
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                // An empty store gets its first record, which is the id 1 that load and the
                // setRecord branch use.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (Throwable t) {
            // Any failure, such as a full store or a string too long for writeUTF, reports false
            // instead of throwing.
            return false;
        }
    }

    private static String readString(DataInputStream in) throws java.io.IOException {
        // A leading boolean marks presence, so a null string written by writeString reads back as
        // null.
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeString(DataOutputStream out, String value) throws java.io.IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }
}
