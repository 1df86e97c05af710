/*
 * Draws a tiled map and several information pages on a MIDlet canvas, and turns keys, touches and
 * commands into camera moves, zoom and source changes, GPS session control and a staged exit.
 * paint chooses a split layout from hudLevel and calls drawPage once per view, temporarily
 * rewriting the shared static screen size, centre and currentPage. The map page asks
 * getOrCreateTile for each visible 256-pixel tile; that method both evicts from and adds to
 * tileCache, a list guarded by synchronizing on it. buildLayerTables must run before
 * selectMapType. startExit runs run on its own thread, which saves view state into Settings and
 * destroys the MIDlet.
 */
package unnamed;

import app.MapMidlet;

import java.io.InputStream;
import java.util.Timer;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import lang.LangHolder;

/**
 * Main map canvas: keeps the tile cache, the commands and the shutdown sequence.
 */
public final class GameCanvas extends Canvas implements Renderer, GpsCommandTarget, Runnable, CommandListener {

    /**
     * Not assigned in this class. Every show helper, the exit and edit forms and the error sound
     * in the constructor go through it, so it has to be set before any of these run.
     */
    public static Display display;
    /**
     * Set first in the constructor and cleared in the finally block of run. Static code and the
     * constructor's selectMapType call reach the live canvas through it.
     */
    public static GameCanvas instance;
    public static GameState gameHandler;
    /**
     * Read only by startTracking, which returns to this canvas through SettingsScreen while it is
     * true. Nothing in this class changes it.
     */
    public static boolean running = true;
    /**
     * Created in the constructor. Waypoint, track and tile persistence, the cache flush at exit
     * and the integrity check all go through it.
     */
    public InputHandler host;
    /**
     * The open external tile source. selectSource cancels the previous one before replacing it,
     * and it is null while no external source is selected.
     */
    public TileStore tileStore;

    /**
     * Map pixel at the centre of the view, at the current scale. drawPage subtracts centerX and
     * centerY from these to get the top-left pixel.
     */
    public static int cameraX, cameraY;
    /**
     * Zoom that tiles are drawn at and the camera is measured at. changeLevel edits level only, so
     * level can run ahead of scale until the scheduled switch applies it; setCenterAndScale and
     * the constructor set both together.
     */
    public int scale = 1;
    public int level = 1;
    public static int gridRow;
    /**
     * Category actually shown, a multiple of 4 taken from bits 2 to 4 of a map type; mapItem is
     * the item within it, taken from the low two bits. chosenCategory and chosenItem hold the
     * user's pending choice, which the scheduled Dialog carries.
     */
    public byte mapCategory;
    private byte chosenCategory;
    public byte mapItem;
    private byte chosenItem;
    /**
     * Parallel tables built by buildLayerTables: categoryCodes[k] is a category code and
     * categoryItems[k] holds the item codes enabled under it. categoryIndex and itemSlot point
     * into them.
     */
    private byte[] categoryCodes;
    private byte[][] categoryItems;
    private int itemSlot;
    private int categoryIndex;


    public Waypoint selectedItem;
    public Waypoint homeItem; // home point
    // cached map tiles
    public final ObjectList tileCache = new ObjectList(); 
    public ObjectList movingObjects = new ObjectList();
    public ObjectList itemList = new ObjectList();
    private ObjectList waypoints = new ObjectList(); // waypoints
    /**
     * Inclusive tile index range of the last map view drawn. drawPage sets it and isInView reads
     * it when the cache is trimmed.
     */
    private int minTileX, minTileY, maxTileX, maxTileY;
    /**
     * Blink deadlines for the target label. updateLabelBlink advances them on each paint, and key
     * action 16 resets them.
     */
    private long labelHiddenUntil;
    private long labelShownUntil;
    private boolean showTargetLabel;
    /**
     * Starts as hasPointerEvents(). run later stores the integrity check result in it, which
     * drawExitScreen then reports. paint draws the on-screen buttons only while it is true.
     */
    private static boolean hasPointer;
    // Commands
    private Command goToCommand;
    private Command waypointsCommand;
    private Command gpsCommand;
    private Command menuCommand;
    private Command refreshCommand;
    private Command settingsCommand;
    private Command infoCommand;
    private Command exitCommand;
    private Command editCancelCommand;
    public Command pauseCommand;
    private GpsPosition gpsSession;
    /**
     * Shutdown progress from 2 to 7, set by run. drawExitScreen reads it to decide how many status
     * lines to show.
     */
    private byte exitStage;
    /**
     * Set by startExit. From then on paint draws only the exit screen and handleKey ignores every
     * key.
     */
    private boolean exiting;
    /**
     * The exit confirmation form and its two commands exist only between the exit command and the
     * user's answer. The No answer drops all three.
     */
    private Form exitForm;
    private Command confirmYesCommand;
    private Command confirmNoCommand;
    /**
     * Countdown task that setTracking schedules while waiting to reconnect. While it is non-null,
     * paint draws the red countdown band; starting or resuming tracking cancels it.
     */
    private Dialog reconnectCountdown;
    /**
     * While true, arrow keys and drags do not move the camera. Taps on the map page then act on
     * the 3 by 3 navigation grid in pointerPressed instead of panning.
     */
    public static boolean panLocked;
    /**
     * Page id shown in the main view. 1 is the map page; the other pages are the remaining values
     * of pageOrder.
     */
    public static byte currentPage = 1;
    /**
     * Order that nextPage and previousPage walk through. Split views also index it with settings
     * 4, 5 and 6.
     */
    private static final byte[] pageOrder = {1, 2, 3, 4, 9, 5, 6, 10, 8};
    private static int pageOrderIndex;
    private static byte tripItem = 0;
    /**
     * tripItemOrder lists the tripItem values in cycle order. tripItemTitles is indexed by the
     * value, not the position, so value 10 reads 371 and entry 9 is not reached.
     */
    private static final byte[] tripItemOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10};
    private static final short[] tripItemTitles = {128, 187, 155, 248, 220, 355, 250, 288, 124, -1, 371};
    private static int tripItemIndex; 
    private static byte pointsView = 0;
    /**
     * Points views cycle 0, 1, 3, 2. Stepping backward from index 0 wraps to index 3, which is
     * view 2.
     */
    private static final byte[] pointsViewOrder = {0, 1, 3, 2};
    private static int pointsViewIndex;
    private static byte routeStyle = 1;
    private static final byte[] routeStyleOrder = {1, 3, 2, 4};
    private static int routeStyleIndex;
    /**
     * Passed to every route drawing as the join flag. Key 5 or FIRE on page 3 flips it.
     */
    private boolean joinPoints = true;
    /**
     * Compass page target, cycling 1, 2, 3; drawPage describes each value.
     */
    private static byte compassTarget = 1;
    private static final byte[] compassTargetOrder = {1, 2, 3};
    private static int compassTargetIndex;
    /**
     * Page 4 format: 0 decimal degrees, 1 degrees and minutes, 2 degrees, minutes and seconds, 3
     * the raw camera pixel and scale.
     */
    private static byte coordinateFormat = 0;
    private static final byte[] coordinateFormatOrder = {0, 1, 2, 3};
    private static int coordinateFormatIndex;
    /**
     * Clock page zone: 0 device time, 1 GMT, shown with a UTC note.
     */
    public static byte clockZone = 0;
    private static final byte[] clockZoneOrder = {0, 1};
    private static int clockZoneIndex;
    /**
     * Size and centre of the area being drawn. updateSize sets them from the canvas, swapping
     * width and height when mirrored, and paint shrinks them for each split view before restoring
     * them.
     */
    public static int cellWidth, cellHeight, screenWidth, screenHeight, centerX, centerY;
    /**
     * Latitude and longitude of the map centre, refreshed only when the map page is drawn. Zoom
     * switches, new waypoints and distances read them when no position is known.
     */
    public static double centerLat, centerLon;
    /**
     * When set, paint overlays a yellow block pattern in the lower middle of the screen. It is
     * struck through in red unless the commands are hidden.
     */
    public static boolean flagDirty;
    private byte drawState = 1;
    /**
     * Manual nudge of the tile images, changed by arrow keys in adjust mode. drawPage applies it
     * only while scale equals adjustScale, the scale it was last changed at.
     */
    private static int adjustOffsetX;
    private static int adjustOffsetY;
    private static short adjustScale;
    public boolean needsLayout = true;
    private static double cosCache;
    /**
     * Rotation angle in radians used by polarX and polarY.
     */
    private static double headingRad;
    /**
     * Pixel arrays for the night filter and magnifier, both of the same length. allocateBuffers
     * grows them, and releaseBuffers drops them once neither filter is on and busy is clear.
     */
    private int[] pixelBuffer;
    private int[] magnifiedBuffer;
    private Image backBuffer;
    /**
     * While set, releaseBuffers keeps the pixel arrays.
     */
    public static boolean busy;
    private boolean nightFilter;
    private boolean magnifier;
    private boolean dialogShown;
    /**
     * Off-screen image with width and height swapped. In mirrored mode each frame is drawn into it
     * and blitted turned by 90 degrees at the end of paint.
     */
    private Image rotatedImage;
    public boolean mirrored;
    /**
     * Off-screen image shared by all split views and by the filters. paint recreates it when its
     * width no longer fits the layout.
     */
    private Image bufferImage;
    /**
     * Split layout: 0 one view, 1 two views stacked, 2 one view over two side by side, 3 four
     * quarters. Menu action 16 and key action 26 step it from 0 to 3 and back to 0.
     */
    private byte hudLevel;
    /**
     * Background images that drawTextWithTiles places behind text, one per font size. They are
     * built together on first use and dropped together.
     */
    private static Image smallTextTile;
    private static Image mediumTextTile;
    private static Image largeTextTile;
    /**
     * Results of updateScaleBar: the round distance shown, its unit label, and the bar length in
     * pixels.
     */
    private int scaleBarDistance;
    private int scaleBarLength;
    private String scaleBarUnit;
    /**
     * Candidate scale bar distances in km, in descending order from 50000 down to 0.00001.
     */
    private double[] scaleBarSteps = {
        50000, 20000, 10000, 5000, 2000, 1000, 500, 200, 100, 50, 20,
        10, 5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002,
        0.001, 0.0005, 0.0002, 0.0001, 0.00005, 0.00002, 0.00001};
    /**
     * The zoom or source switch waiting on the timer. Each new change cancels it and schedules a
     * fresh one, so a burst of presses ends in a single switch.
     */
    private Dialog pendingSwitch;
    /**
     * Source and zoom text built by updateStatus. drawPage shows it until statusShownUntil, then
     * falls back to the GPS status.
     */
    public String statusText = AppStrings.DEFAULT_LABEL;
    private long statusShownUntil;
    /**
     * 0 means no source, 1 to externalSources.length an external source, and higher values an
     * internal one. sourceIndex is the open source; chosenSourceIndex is the pending choice that
     * nextItem steps.
     */
    public byte sourceIndex;
    public byte chosenSourceIndex;
    /**
     * While true, the soft commands are removed and only the star key gets past the key log in
     * handleKey.
     */
    private static boolean commandsHidden;
    /**
     * Pointer and camera position at the start of a press. Drags and taps measure their offsets
     * from these.
     */
    private int pressX;
    private int menuX;
    private int pressY;
    private int pressCameraX;
    private int pressCameraY;
    /**
     * Top-left corners and side of the eight on-screen buttons. They are laid out on each paint of
     * the map page and hit-tested in pointerPressed.
     */
    private int zoomOutButtonX;
    private int zoomInButtonX;
    private int zoomOutButtonY;
    private int zoomInButtonY;
    private int buttonSize;
    private int categoryButtonX;
    private int itemButtonX;
    private int categoryButtonY;
    private int itemButtonY;
    private int fullScreenButtonX;
    private int fullScreenButtonY;
    private int panLockButtonX;
    private int panLockButtonY;
    private int optionsButtonX;
    private int optionsButtonY;
    private int rotateButtonX;
    private int rotateButtonY;
    /**
     * True for 5 s after the last touch. The buttons are drawn only then, but pointerPressed tests
     * their last rectangles either way.
     */
    private boolean showButtons;
    /**
     * False until the first touch, which pointerPressed swallows.
     */
    private boolean firstPressDone;
    private long lastPointerTime;
    /**
     * dragBlocked makes pointerDragged ignore moves for a press that a button, the HUD or the page
     * grid took. dragged tells pointerReleased not to pan.
     */
    private boolean dragBlocked;
    private boolean dragged;
    /**
     * Time of a press that may become a long press. While it is Long.MAX_VALUE, now minus it is
     * negative, so the 1500 ms test in pointerReleased fails.
     */
    private long pressTime;
    /**
     * Pixels per arrow-key step. It grows while a direction key repeats and drops back to 1 on
     * press and on release.
     */
    static byte panStep = 1;
    /**
     * Last four digit or star key codes pressed, newest at index 0.
     */
    private int[] recentKeys = {0, 0, 0, 0};
    /**
     * Zoom factor of the points page. Key 1 doubles it and key 3 halves it.
     */
    private float pointsScale = 1.0F;
    /**
     * Press time of the held key, used to detect a long hold on repeat. longPressDone marks that
     * the hold's action already ran.
     */
    private long keyPressTime;
    private boolean longPressDone;
    /**
     * Becomes true on a commands toggle once flag 10 is set, and is not cleared here.
     */
    public static boolean fullVersion;
    /**
     * While set, every paint calls checkTrial.
     */
    public static boolean showTutorial;
    private boolean dailyCheckDone;
    /**
     * While its panel is visible, paint writes text 78 at the centre.
     */
    HintPanel hintPanel;
    /**
     * Waypoint edit form and its fields, alive between showWaypointForm and the OK or cancel
     * command.
     */
    private Form editForm;
    private Command editOkCommand;
    private TextField nameField;
    private ChoiceGroup offsetChoice;
    private TextField distanceField;
    private TextField bearingField;
    /**
     * May hold an instance whose connection failed to open. run closes it at exit.
     */
    public SmsScreen smsScreen;
    private long lastPaintTime;
    /**
     * Toggled from the options list, which relabels its row to match.
     */
    private boolean homeHidden;
    /**
     * Options list opened by the star key or the options button; null while closed.
     */
    private Hud hudPanel;
    /**
     * Direction for continuous panning, -1, 0 or 1 on each axis. Arrow keys set it and any key
     * release clears it.
     */
    public static byte panDirectionX;
    public static byte panDirectionY;
    /**
     * Background thread that pans while continuous panning is on. handleKey starts it and wakes it
     * through notifyAll on this canvas.
     */
    private PanThread panThread;

    /**
     * Shared timer for zoom and source switches, reconnect countdowns, the splash and the periodic
     * tasks.
     */
    public static Timer timer = new Timer();

    public final void setSelectedItem(Waypoint item) {
        selectedItem = item;
    }

    public final Waypoint getSelectedItem() {
        return selectedItem;
    }

    /**
     * Type 3 loads into homeItem; any other type replaces selectedItem.
     */
    public final void loadItem(int id, byte type) {
        if (type == 3) { // home point
            Waypoint item = host.getWaypoint(id, type);
            this.homeItem = item;
            return;
        }
        selectedItem = host.getWaypoint(id, type);
    }

    /**
     * Counts the tiles that can be partly visible, capped at 12. Item 3, which draws a second
     * overlay layer, doubles it, and extraTileCache adds half as many again. Example: 240 by 320
     * gives (0+2)*(1+2) = 6, item 3 makes 12, and the extra cache makes 18; 800 by 480 gives 5*3 =
     * 15, capped at 12.
     */
    private int getCacheCapacity() { // how many tiles to keep at one time
        if (Settings.lowMemoryMode) {
            return 1;
        }
        int count = ((screenWidth - 1) / 256 + 2) * ((screenHeight - 1) / 256 + 2);
        if (count > 12) {
            count = 12;
        }
        if (mapItem == 3) {
            count = count << 1;
        }
        return count + (Settings.extraTileCache ? count / 2 : 0);
    }

    /**
     * A tile counts as visible only at the current zoom and inside the inclusive tile range
     * minTileX..maxTileX by minTileY..maxTileY.
     */
    private boolean isInView(Tile tile) {
        if (tile.zoom != scale || tile.tileX < minTileX
                || tile.tileX > maxTileX
                || tile.tileY < minTileY
                || tile.tileY > maxTileY) {
            return false;
        }
        return true;
    }

    /**
     * Drops the loader queue and every cached tile, then requests garbage collection. The next
     * paint rebuilds tiles for the view.
     */
    public final void releaseMemory() {
        Tile.clearQueue();
        synchronized (tileCache) {
            tileCache.clear();
        } // clean up tiles
        System.gc();
    }

    /**
     * Draws the text with this id across the top, with left and right arrows at its left end, and
     * an underline. With count 0 the underline spans the width; otherwise it marks slot index of
     * count. Example: width 240, height 20, index 1 of 4 gives x 62 to 120. Nothing is drawn in a
     * split layout.
     */
    private void drawTitleBar(int id, Graphics graphics, int height, byte style, int index, int count) {
        if (hudLevel != 0) {
            return;
        }
        int drawWidth = screenWidth;
        graphics.setColor(0x8000);
        graphics.fillRoundRect(0, 0, drawWidth, height, 10, 10);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(LangHolder.getText(id),
                centerX, 0, Graphics.TOP | Graphics.HCENTER);
        if (count == 0) {
            graphics.drawLine(height / 4, height, height / 4 + (drawWidth - height / 2), height);
            return;
        }
        graphics.fillTriangle(height / 4, height / 2, height / 2, height * 3 / 4, height / 2, height / 4);
        graphics.fillTriangle(height / 2 + height / 2, height / 2, height / 2 + height / 4, height * 3 / 4, height / 2 + height / 4, height / 4);
        graphics.drawLine(height / 4 + (drawWidth - height / 2) * index / count, height, height / 4 + (drawWidth - height / 2) * (index + 1) / count, height);

    }

    /**
     * With flag 20 set, every cached tile is first handed to host.saveTile, newest first. Any
     * failure is swallowed so the reload still happens.
     */
    private void refreshTiles() {
        // Persist the cached tiles before they are released
        if (Settings.isFlagSet((byte) 20)) {
            try {
                synchronized (tileCache) {
                    for (int idx = tileCache.size() - 1; idx >= 0; idx--) {
                        host.saveTile((Tile) tileCache.elementAt(idx));
                    }
                }
            } catch (Throwable t) {
            }
        }
        releaseMemory();
        repaint();
    }

    /**
     * Returns the cached tile for the position, layer, current scale and category, or builds one
     * after trimming the cache. It returns null for the empty source of category 8 and for
     * positions outside the grid, which has 2 to the power scale-1 tiles per side: 1 at scale 1, 2
     * at scale 2, 16 at scale 5.
     */
    private Tile getOrCreateTile(int tileX, int tileY, byte layer) {
        if (sourceIndex == 0 && 8 == mapCategory) {
            return null;
        }
        if (tileX < 0
                || tileY < 0) {
            return null;
        }
        // Example: scale 3 gives 2 << 1 = 4, so tile indexes 0 to 3 are accepted on each axis.
        int span = scale < 2 ? 1 : 2 << (scale - 2);
        if (tileX >= span) {
            return null;
        }
        if (tileY >= span) {
            return null;
        }
        int idx;
        Tile tile = null;
        // Scale 1 has a single tile, so its lookup ignores layer and category.
        if (scale == 1) {
            synchronized (tileCache) {
                for (idx = tileCache.size() - 1; idx >= 0; idx--) {
                    tile = (Tile) tileCache.elementAt(idx);
                    if (tile.tileX == tileX
                            && tile.tileY == tileY
                            && tile.zoom == scale) {
                        return tile;
                    }
                }
            }
        } else {
            // This lookup at higher scales matches all five keys. It reads the list without taking
            // the tileCache lock.
            for (idx = tileCache.size() - 1; idx >= 0; idx--) {
                tile = (Tile) tileCache.elementAt(idx);
                if (tile.tileX == tileX
                        && tile.tileY == tileY
                        && tile.zoom == scale
                        && tile.layer == layer
                        && tile.mapType == mapCategory) { // find the desired one
                    return tile;
                }
            }
        }
        // No cached one found, create a new one
        synchronized (tileCache) {
            // At a scale above 1, one tile from scale 1 or from a finer scale is dropped per call.
            // The next three steps each drop at most one more while the cache exceeds
            // Settings.tileCacheSize plus getCacheCapacity, preferring tiles outside the view. A
            // call therefore removes at most four tiles and adds one.
            if (scale > 1) {
                for (idx = 0; idx < tileCache.size(); idx++) {
                    Tile candidate;
                    if ((candidate = (Tile) tileCache.elementAt(idx)).zoom == 1
                            || candidate.zoom > scale) { // remove a base-level or deeper-zoom tile
                        tileCache.removeAt(idx);
                        break;
                    }
                }
            }
            if (tileCache.size() > Settings.tileCacheSize + getCacheCapacity()) { // clean up after reaching max size
                for (idx = 0; idx < tileCache.size(); idx++) { // look for tile outside current view
                    if (!isInView((Tile) tileCache.elementAt(idx))) {
                        tileCache.removeAt(idx);
                        break;
                    }
                }
            }
            if (tileCache.size() > Settings.tileCacheSize + getCacheCapacity()) { // still too many tiles
                // look for tile outside current view
                for (idx = 0; idx < tileCache.size(); idx++) {
                    if (!isInView((Tile) tileCache.elementAt(idx))) {
                        tileCache.removeAt(idx);
                        break;
                    }
                }
            }

            if (tileCache.size() > Settings.tileCacheSize + getCacheCapacity()) { // drop the first tile
                tileCache.removeAt(0);
            }
        }
        // Scale 1 always builds the single tile at 0,0. Otherwise layers 1, 2 and 3 choose the
        // tile class; drawPage passes only these.
        if (scale == 1) {
            tile = new PlainTile(0, 0, 1, mapCategory, false);
        } else if (layer == 1) {
            tile = new PlainTile(tileX, tileY, scale, mapCategory, true);
        } else if (layer == 2) {
            tile = new MapTile(tileX, tileY, scale, mapCategory, true);
        } else if (layer == 3) {
            tile = new GridTile(tileX, tileY, scale, mapCategory, true);
        }
        synchronized (tileCache) {
            tileCache.add(tile);
        }
        return tile;
    }

    /**
     * Blink schedule for the target label. Once labelShownUntil has passed, the label is hidden for
     * 10 s and then shown for 1 s, after which the cycle restarts. Starting at t0, it is hidden
     * until t0+10000, shown until t0+11000, then reset.
     */
    private void updateLabelBlink() {
        boolean show;
        if (labelShownUntil < System.currentTimeMillis()) {
            labelHiddenUntil = System.currentTimeMillis() + 10 * 1000;
            labelShownUntil = labelHiddenUntil + 1000;
            show = false;
            this.showTargetLabel = show;
            return;
        }
        if (labelHiddenUntil < System.currentTimeMillis()) {
            show = true;
            this.showTargetLabel = show;
            return;
        }
        show = false;
        this.showTargetLabel = show;
    }

    /**
     * Main class constructor
     */
    public GameCanvas() {

        // Set first, because later steps in this constructor call through it.
        instance = this;
        // Each reportProgress call reports one further startup step to the MIDlet.
        MapMidlet.reportProgress(22);
        hasPointer = hasPointerEvents();
        try {
            // The commands are built in the finally block. The canvas therefore gets its commands
            // and listener even if language loading or full-screen mode throws.
            try {
                // Initialize the InputHandler
                host = new InputHandler();
                MapMidlet.reportProgress(31);
                String[] languages = LangHolder.getLanguages();
                // A language that fails to load falls back to index 0, and the index is stored so
                // the fallback sticks.
                try {
                    LangHolder.loadLanguage(languages[Settings.languageIndex]);
                } catch (Throwable t) {
                    Settings.languageIndex = 0;
                    LangHolder.loadLanguage(languages[Settings.languageIndex]);
                }
                MapMidlet.reportProgress(32);
                if (Settings.fullScreen) {
                    try {
                        setFullScreenMode(Settings.fullScreen);
                    } catch (Throwable t) {
                    }
                }
                MapMidlet.reportProgress(33);
            } finally {
                // In MIDP a lower priority value ranks higher, so GPS (3) and menu (4) come before
                // waypoints (6), and exit (20) comes last.
                waypointsCommand = new Command(LangHolder.getText(5), Command.ITEM, 6);
                gpsCommand = new Command(LangHolder.getText(9), Command.ITEM, 3);
                menuCommand = new Command(LangHolder.getText(17), Command.ITEM, 4);
                goToCommand = new Command(LangHolder.getText(0), Command.ITEM, 7);
                refreshCommand = new Command(LangHolder.getText(13), Command.ITEM, 9);
                settingsCommand = new Command(LangHolder.getText(14), Command.ITEM, 10);
                infoCommand = new Command(LangHolder.getText(88), Command.ITEM, 8);
                pauseCommand = new Command(LangHolder.getText(282), Command.ITEM, 19);
                exitCommand = new Command(LangHolder.getText(4), Command.ITEM, 20);
                editCancelCommand = new Command(LangHolder.getText(2), Command.BACK, 10);
                MapMidlet.reportProgress(34);
                // On a platform whose microedition.platform property contains this string, an
                // extra command with the default label and priority 1 is added before the others.
                if (DeviceInfo.propertyContains("microedition.platform", "SXG75")) {
                    addCommand(new Command(AppStrings.DEFAULT_LABEL, Command.ITEM, 1));
                }
                addCommand(goToCommand);
                addCommand(infoCommand);
                addCommand(refreshCommand);
                addCommand(settingsCommand);
                // The pause command is present only while flag 0 is set, the same rule that
                // toggleCommands applies.
                if (Settings.isFlagSet((byte) 0)) {
                    addCommand(pauseCommand);
                }
                DeviceInfo.detect();
                addCommand(gpsCommand);
                addCommand(waypointsCommand);
                addCommand(menuCommand);
                addCommand(exitCommand);
                setCommandListener(this);
                MapMidlet.reportProgress(35);
            }
            // The tile mode is set before any tile is created.
            Tile.configure(Settings.tileMode);
            MapMidlet.reportProgress(36);
            try {
                // Fills waypoints from storage; a failure keeps whatever was loaded before it.
                host.loadWaypoints(waypoints);
            } catch (Throwable t) {
            }
            MapMidlet.reportProgress(37);
            // If the connection cannot be opened, an error sound plays and startup continues.
            // smsScreen may then hold an instance whose connection never opened.
            try {
                this.smsScreen = new SmsScreen();
                this.smsScreen.openConnection();
            } catch (Throwable t) {
                AlertType.ERROR.playSound(display);
            }
            // Track recording and position following start from flags 12 and 13, which run writes
            // back at exit.
            GpsPosition.recordTrack = Settings.isFlagSet((byte) 12);
            GpsPosition.followPosition = Settings.isFlagSet((byte) 13);
            // pendingRestore is cleared on every start.
            Settings.pendingRestore = false;
            if (Settings.restoreLastPosition) {
                adjustOffsetX = Settings.savedAdjustX;
                adjustOffsetY = Settings.savedAdjustY;
                adjustScale = Settings.savedAdjustScale;
            }
            // Moves level from 1 by the saved start level and schedules a switch; a result outside
            // 1 to 20 is ignored. A few steps later, scale and level are overwritten from the
            // saved scale.
            changeLevel(Settings.startLevel);
            MapMidlet.reportProgress(38);
            // Must come before selectMapType, which searches the tables built here. With no
            // matching entry the map type keeps its defaults.
            buildLayerTables(Settings.layerFlags);
            instance.selectMapType((byte) Settings.mapType);
            // sourceIndex starts at 0, so a saved source of 0 does nothing here.
            instance.selectSource(Settings.getSetting((byte) 1), false);
            chosenSourceIndex = sourceIndex;
            scale = Settings.savedScale;
            level = scale;
            cameraX = Settings.savedCameraX;
            cameraY = Settings.savedCameraY;
            // Map type 9 is category 8 with item 1. Selecting source 1, then 0, then 1 forces a
            // fresh open: selectSource returns early when the value is unchanged, so passing
            // through 0 makes the last call open the newly added source.
            if (Settings.installedMaps.length == 0) { // no maps installed: use the bundled demo map
                try {
                    InputStream in;
                    if ((in = this.getClass().getResourceAsStream(AppStrings.DEMO_MAP)) != null) {
                        in.close();
                        Settings.addMapSource(LangHolder.getText(90), AppStrings.DEMO_MAP);
                        selectMapType((byte) 9);
                        selectSource((byte) 1, false);
                        selectSource((byte) 0, false);
                        selectSource((byte) 1, false);
                        chosenSourceIndex = sourceIndex;
                    }
                } catch (Throwable t) {
                }
            }
            updateStatus();
            try {
                // A saved route takes priority over a saved single point.
                if (Settings.selectedRouteId >= 0) {
                    selectedItem = InputHandler.readWaypoint(Settings.selectedRouteId, (byte) 2);
                } else if (Settings.selectedPointId >= 0) {
                    selectedItem = InputHandler.readWaypoint(Settings.selectedPointId, (byte) 1);
                }
            } catch (Throwable t) {
            }
            // The home point's position is cleared right after loading. A missing or unreadable
            // record leaves homeItem null.
            try {
                if (Settings.homePointId >= 0) {
                    homeItem = InputHandler.readWaypoint(Settings.homePointId, (byte) 3);
                    homeItem.setPosition((CoordinatePoint) null);
                }
            } catch (Throwable t) {
            }
            MapMidlet.reportProgress(39);
            try {
                // With createHome on and no home loaded, the saved temporary home is reused unless
                // it is marked to be discarded. Otherwise a new temporary home of type 3 is
                // created and stored.
                if (Settings.createHome && homeItem == null) {
                    if (Settings.tempHomePointId >= 0 && !Settings.discardTempHome) {
                        homeItem = InputHandler.readTempWaypoint(Settings.tempHomePointId);
                    } else {
                        homeItem = new Waypoint((byte) 3);
                        homeItem.temporary = true;
                        host.saveWaypoint(homeItem);
                    }
                }
            } catch (Throwable t) {
            }
            // Split layout restored from setting 7, which run saves.
            hudLevel = Settings.getSetting((byte) 7);
            MapMidlet.reportProgress(41);
        } catch (Throwable t) {
        }
        // Any exception earlier in the block skips its remaining steps. The outer catch swallows
        // it, so the tile loader still starts.
        Tile.startLoader();

        // Each saved index is restored, then its cycler is stepped forward and back. This leaves
        // an in-range index unchanged but recomputes the derived value, and it wraps a bad index:
        // a saved pageOrderIndex of 20 goes to 0 and then to 8, which shows page 8.
        pageOrderIndex = Settings.savedPageOrderIndex;
        tripItemIndex = Settings.savedTripItemIndex;
        pointsViewIndex = Settings.savedPointsViewIndex;
        routeStyleIndex = Settings.savedRouteStyleIndex;
        compassTargetIndex = Settings.savedCompassTargetIndex;

        nextPage();
        previousPage();
        cycleTripItem(true);
        cycleTripItem(false);
        cyclePointsView(true);
        cyclePointsView(false);
        cycleRouteStyle(true);
        cycleRouteStyle(false);
        cycleCompassTarget(true);
        cycleCompassTarget(false);
    }

    /**
     * Status and label come from the running GPS session, or defaults when there is none.
     */
    public final String getStatusText() {
        if (gpsSession != null) {
            return gpsSession.getStatusText();
        }
        return GpsPosition.defaultStatus;
    }

    public final String getLabel() {
        if (gpsSession != null) {
            return gpsSession.getLabel();
        }
        return AppStrings.DEFAULT_LABEL;
    }

    /**
     * True exactly while a session object exists, including one kept during a reconnect countdown.
     */
    public final boolean isTracking() {
        if (gpsSession != null) {
            return true;
        }
        return false;
    }

    /**
     * Shutdown sequence, run on its own thread from startExit. Each exitStage value is repainted
     * so progress can be shown. The finally block always destroys the MIDlet, even when a step
     * throws.
     */
    public final void run() {
        try {
            // The cache is emptied and the loader stopped first. The listener is removed so no
            // command can start work during shutdown.
            tileCache.clear();
            Tile.shutdown();
            this.setCommandListener(null);
            exitStage = 2;
            this.repaint();
            // serviceRepaints makes each stage visible before the next step blocks.
            this.serviceRepaints();
            try {
                if (gpsSession != null) {
                    try {
                        try {
                            // setTracking(false) runs in the finally, so the session is closed and
                            // dropped even if suspending throws.
                            pauseTracking();
                        } finally {
                            setTracking(false);
                        }
                    } catch (Throwable t) {
                    }

                    this.repaint();
                    // Waits at most 3 s for the position writer to finish, checking every 50 ms.
                    long currentTime = System.currentTimeMillis() + 3 * 1000;
                    try {

                        while (GpsPosition.writing && currentTime > System.currentTimeMillis()) {
                            Thread.sleep(50);
                        }
                    } catch (Throwable t) {
                    }
                }
            } catch (Throwable t) {
            }

            exitStage = 3;
            this.repaint();
            this.serviceRepaints();
            try {
                if (smsScreen != null) {
                    this.smsScreen.closeConnection();
                    this.smsScreen = null;
                }
            } catch (Throwable t) {
            }
            this.repaint();
            try {
                Thread.sleep(100);
            } catch (Throwable t) {
            }
            exitStage = 4;
            try {
                // A failed flush shows a modal alert, but the shutdown carries on.
                this.host.flushCache(false);
            } catch (Throwable t) {
                showModalAlert("ERROR", "CACHE BREAKDOWN!", AlertType.ERROR, this);
            }
            this.repaint();
            try {
                Thread.sleep(100);
            } catch (Throwable t) {
            }
            exitStage = 5;
            // Saves view state, map type, split layout and page option indexes into Settings for
            // the next start.
            Settings.savedScale = scale;
            Settings.savedCameraX = cameraX;
            Settings.savedCameraY = cameraY;
            // Map type is stored as mapCategory + mapItem.
            Settings.mapType = (byte) (mapCategory + mapItem);
            Settings.savedAdjustX = adjustOffsetX;
            Settings.savedAdjustY = adjustOffsetY;
            Settings.savedAdjustScale = adjustScale;
            Settings.savedPageOrderIndex = pageOrderIndex;
            Settings.savedTripItemIndex = tripItemIndex;
            Settings.savedPointsViewIndex = pointsViewIndex;
            Settings.savedRouteStyleIndex = routeStyleIndex;
            Settings.savedCompassTargetIndex = compassTargetIndex;
            Settings.setFlag((byte) 12, GpsPosition.recordTrack);
            Settings.setFlag((byte) 13, GpsPosition.followPosition);
            Settings.setSetting((byte) 7, hudLevel);
            // All three ids are reset first, so an item that is gone leaves -1 rather than a stale
            // id.
            Settings.selectedRouteId = Settings.selectedPointId = Settings.homePointId = -1;
            try {
                if (selectedItem != null) {
                    // Only routes and single points have their id recorded. Any selected item is
                    // then saved and dropped.
                    if (selectedItem.type == 2) Settings.selectedRouteId = selectedItem.id;
                    else if (selectedItem.type == 1) Settings.selectedPointId = selectedItem.id;

                    try {
                        this.host.saveWaypoint(selectedItem);
                    } catch (Throwable t) {
                    }
                    selectedItem = null;
                }
                if (homeItem != null) {
                    boolean isTemp = homeItem.temporary;
                    if (isTemp && Settings.discardTempHome) { // store the temporary home as a new regular point
                        homeItem.temporary = false;
                        homeItem.id = -1;
                    }
                    try {
                        // A temporary home with no points is not written.
                        if (!isTemp || homeItem.points.size() > 0) {
                            this.host.saveWaypoint(homeItem);
                        }
                    } catch (Throwable t) {
                    }
                    // temporary is restored before the id is recorded. A temporary home's id
                    // therefore goes to tempHomePointId even when it was just saved as a regular
                    // point.
                    homeItem.temporary = isTemp;
                    if (homeItem.type == 3) {
                        if (homeItem.temporary) {
                            Settings.tempHomePointId = homeItem.id;
                        } else {
                            Settings.homePointId = homeItem.id;
                        }
                    }
                }
            } catch (Throwable t) {
            }
            releaseHomeItem();
            this.repaint();
            try {
                Thread.sleep(50);
            } catch (Throwable t) {
            }
            // hasPointer now holds the integrity result. A failed check shows a reinstall alert
            // before the last stages.
            hasPointer = host.checkIntegrity();
            if (!hasPointer) {
                showModalAlert("ERROR", "REINSTALL!", AlertType.ERROR, this);
            }
            exitStage = 6;
            this.repaint();
            try {
                Thread.sleep(50);
            } catch (Throwable t) {
            }
            exitStage = 7;
            this.repaint();
            this.serviceRepaints();
            try {
                // The final screen stays up for 700 ms before the MIDlet is destroyed.
                Thread.sleep(700);
            } catch (Throwable t) {
            }
        } finally {
            // Runs whether or not any step failed. It clears the display, drops instance, and
            // destroys and releases the MIDlet.
            display.setCurrent(null);
            instance = null;
            SettingsScreen.midlet.destroyApp(true);
            SettingsScreen.midlet.notifyDestroyed();
            SettingsScreen.midlet = null;
        }
    }

    /**
     * exiting is set before the thread starts. The next paint therefore already shows the exit
     * screen, and keys are ignored.
     */
    public final void startExit() {
        exiting = true;
        this.repaint();
        (new Thread(this)).start();

    }

	/**
	 * Dispatches commands from three screens: the exit confirmation, this canvas, and the waypoint
	 * edit form.
	 */
	public final void commandAction(Command c, Displayable d)
	{
		if (d == exitForm)
		{
			// Yes returns to the canvas and starts the staged exit; No returns to the canvas and
			// drops the form.
			if (c == confirmYesCommand) {
				display.setCurrent(instance);
				startExit();
				return;
			} else {
				if (c == confirmNoCommand) {
					display.setCurrent(instance);
					this.exitForm = null;
					this.confirmYesCommand = null;
					this.confirmNoCommand = null;
				}
			}

		} else {
			if (d == this) {
				if (c == this.exitCommand) {
					this.exitForm = new Form(LangHolder.getText(89));
					this.exitForm.append(new StringItem(LangHolder.getText(89) + " ?", ""));

					this.confirmYesCommand = new Command(LangHolder.getText(206), Command.OK, 1);
					this.confirmNoCommand = new Command(LangHolder.getText(207), Command.CANCEL, 2);
					this.exitForm.addCommand(this.confirmYesCommand);
					this.exitForm.addCommand(this.confirmNoCommand);
					this.exitForm.setCommandListener(this);
					display.setCurrent(this.exitForm);
					return;
				}

				if (c == this.pauseCommand) {
					// Pause hides the MIDlet by clearing the current displayable before notifying
					// the platform.
					display.setCurrent((Displayable)null);
					SettingsScreen.midlet.notifyPaused();
					return;
				}

				if (c == this.goToCommand) {
					display.setCurrent(SettingsScreen.instance.buildPositionForm());
					return;
				}

				if (c == this.refreshCommand) {
					this.refreshTiles();
					return;
				}

				if (c == this.settingsCommand) {
					SettingsScreen.instance.showSettingsForm();
					return;
				}

				if (c == this.waypointsCommand) {
					this.showWaypointList(false);
					return;
				}

				if (c == this.menuCommand) {
					SettingsScreen.instance.showMainMenu();
					return;
				}

				if (c == this.infoCommand) {
					SettingsScreen.instance.showInfo();
					return;
				}

				// With a session running, the GPS command stops it and switches the position
				// source back to local. Otherwise it cancels any pending reconnect and starts a
				// session according to the connection mode; SMS mode first asks for a server
				// address.
				if (c == this.gpsCommand) {
					if (this.gpsSession != null) {
						ConnectionConfig.positionSource = AppStrings.localSource;
						ConnectionConfig.resetOnExit = true;
						this.setTracking(false);
						return;
					}

					if (this.reconnectCountdown != null) {
						this.reconnectCountdown.cancel();
						this.reconnectCountdown = null;
					}

					if (ConnectionConfig.isLocalMode()) {
						try {
							// Local mode uses the fixed address builtin.
							ConnectionConfig.serverAddress = "builtin";
							this.startTracking();
						} catch (Throwable ignored) {
						}

						return;
					}

					if (ConnectionConfig.isNetworkMode()) {
						try {
							// Network mode resolves its server address before starting.
							ConnectionConfig.serverAddress = ConnectionConfig.resolveServerAddress();
							this.startTracking();
						} catch (Throwable ignored) {
						}

						return;
					}

					if (ConnectionConfig.isSmsMode()) {
						try {
							SettingsScreen.instance.askServerAddress((GameCanvas) null, (GpsTracker) null, false, true);
						} catch (Throwable ignored) {
						}
					}

					return;
				}
			} else {
				if (d == this.editForm) {
					if (c == this.editOkCommand) {
						try {
							// The name is set first. The offset applies only when the choice is
							// not on its first entry.
							this.selectedItem.getCoordinate().name = this.nameField.getString();
							if (this.offsetChoice.getSelectedIndex() > 0) {
								// Offset the point by the entered distance along the entered bearing
								CoordinatePoint point = this.selectedItem.getCoordinate();
								// A distance or bearing that is not a number leaves the point
								// where it is; the name is kept and the point stored below.
								double distance, bearing;
								try {
									distance = Double.parseDouble(this.distanceField.getString());
									bearing = Double.parseDouble(this.bearingField.getString());
								} catch (NumberFormatException e) {
									distance = bearing = 0.0D;
								}
								// A compass bearing, clockwise from north, becomes a math angle,
								// counter-clockwise from east. Bearing 90 gives angle 0, so the
								// whole distance goes east.
								double angle = -bearing + 90.0D;
								// 57.2957... is 180/pi and 6.366e6 is 40,000,000/(2 pi), so the
								// distance is taken in metres on a spherical earth and turned into
								// degrees. Longitude is widened by 1/cos(latitude). Example: 100 m
								// due east at the equator adds about 0.0009 degrees of longitude.
								double deltaLongitude = distance * 57.29577951308232D * Math.cos(angle * 0.017453292519943295D)
								             / (6.3661977236758135E6D * Math.cos(Math.abs(point.latitude)
								                                                 * 0.017453292519943295D));
								double deltaLatitude = distance * 57.29577951308232D * Math.sin(angle * 0.017453292519943295D)
								        / 6.3661977236758135E6D;
								point.latitude += deltaLatitude;
								point.longitude += deltaLongitude;
							}

							// Stores the edited item whether or not it was moved.
							this.host.update(this.selectedItem);
						} finally {
							// The form references are dropped and the canvas is shown again even
							// if parsing or storing throws.
							this.editForm = null;
							this.editOkCommand = null;
							this.nameField = null;
							this.distanceField = null;
							this.bearingField = null;
							this.offsetChoice = null;
							display.setCurrent(this);
						}

						return;
					}

					// Cancel passes the item's current coordinate back to setCoordinate, then
					// closes the form the same way as OK.
					if (c == this.editCancelCommand) {
						try {
							this.selectedItem.setCoordinate(this.selectedItem.getCoordinate());
						} finally {
							this.editForm = null;
							this.editOkCommand = null;
							this.nameField = null;
							this.distanceField = null;
							this.bearingField = null;
							this.offsetChoice = null;
							display.setCurrent(this);
						}
					}
				}
			}

		}

	}

	public final void releaseHomeItem() {
		if (this.homeItem != null) {
			// release is called on the old item before the reference is dropped.
			this.homeItem.release();
		}

		this.homeItem = null;
		// Option 3 cycles the style passed to homeItem.draw. With no home item the selection falls
		// back to 1.
		if (currentPage == 3) {
			currentPage = 1;
		}

	}

	public final void setHomeItem(Waypoint item) {
		this.homeItem = item;
	}

	/**
	 * Suspends the running session, if any, without closing it.
	 */
	public final void pauseTracking() {
		if (this.gpsSession != null) {
			this.gpsSession.suspend();
		}

	}

	/**
	 * With resume true outside local mode, schedules a reconnect countdown and keeps the session
	 * object. Otherwise it cancels any countdown and restores the start-GPS command. Both paths
	 * close the log and the session, and every failure is swallowed.
	 */
	public final void setTracking(boolean resume) {
		try {
			if (resume && !ConnectionConfig.isLocalMode()) {
				// The countdown starts from ConnectionConfig.reconnectSeconds and ticks every
				// second after a 500 ms delay.
				this.reconnectCountdown = new Dialog(ConnectionConfig.reconnectSeconds);
				timer.schedule(this.reconnectCountdown, 500L, 1000L);
			} else {
				if (this.reconnectCountdown != null) {
					this.reconnectCountdown.cancel();
					this.reconnectCountdown = null;
				}

				// The command is removed and a new one added so the label changes back.
				this.removeCommand(this.gpsCommand);
				this.gpsCommand = new Command(LangHolder.getText(9), Command.ITEM, 3);
				this.addCommand(this.gpsCommand);
			}

			try {
				SyncHelper.closeLog();
			} catch (Throwable ignored) {
			}

			try {
				if (this.gpsSession != null) {
					this.gpsSession.close();
				}
			} catch (Throwable ignored) {
			}

			if (!resume) {
				this.gpsSession = null;
			}

			// lastSessionId is reset whichever way the session ended.
			GpsPosition.lastSessionId = 0;
		} catch (Throwable ignored) {
		}

	}

	/**
	 * Schedules a single Dialog task 2.2 s from now.
	 */
	public static void scheduleSplash()
	{
		timer.schedule(new Dialog(), 2200L);
	}

	/**
	 * Cancels a pending reconnect and drops the old session, then starts again according to the
	 * connection mode.
	 */
	public final void resumeTracking() {
		if (this.reconnectCountdown != null) {
			this.reconnectCountdown.cancel();
			this.reconnectCountdown = null;
			this.gpsSession = null;
		}

		if (ConnectionConfig.isLocalMode()) {
			try {
				this.startTracking();
			} catch (Throwable ignored) {
			}

		} else if (ConnectionConfig.isNetworkMode()) {
			try {
				ConnectionConfig.serverAddress = ConnectionConfig.resolveServerAddress();
				this.startTracking();
			} catch (Throwable ignored) {
			}

		} else {
			if (ConnectionConfig.isSmsMode()) {
				try {
					// In SMS mode a session starts only when a server address is set and it is not
					// the local source.
					if (ConnectionConfig.serverAddress != null && !ConnectionConfig.serverAddress.equals(AppStrings.localSource)) {
						this.startTracking();
					}

					this.repaint();
				} catch (Throwable ignored) {
				}
			}

		}
	}

	/**
	 * Opens a new session for the current server address and switches the
	 * cancel command to its running label.
	 */
	public final void startTracking() {
		// Locks panning, so keys and taps do not move the camera while tracking.
		panLocked = true;

		try {
			SyncHelper.closeLog();
		} catch (Throwable ignored) {
		}

		// The second argument is true for SMS or network mode and false for local mode.
		this.gpsSession = new GpsPosition(ConnectionConfig.serverAddress, ConnectionConfig.isSmsMode() | ConnectionConfig.isNetworkMode());

		try {
			// In local mode, positions come from a RouteLoader attached as the session's replay
			// source.
			if (ConnectionConfig.isLocalMode()) {
				GpsPosition session = this.gpsSession;
				session.replaySource = new RouteLoader(session);
				if (session == null) {
					new Placeholder();
				}

				ConnectionConfig.positionSource = "internal";
			}
		} catch (Throwable ignored) {
		}

		// The GPS command is replaced by one with label 10 and priority 5; setTracking(false)
		// swaps it back.
		this.removeCommand(this.gpsCommand);
		this.gpsCommand = new Command(LangHolder.getText(10), Command.ITEM, 5);
		this.addCommand(this.gpsCommand);

		if (running) {
			SettingsScreen.instance.returnToCanvas();
		}

		this.repaint();
	}

	/**
	 * Stores a new list entry, then writes the updated list.
	 */
	public final void addWaypoint(final String name, final double latitude, final double longitude, final int type) {
		final MenuModel waypoint = new MenuModel(latitude, longitude, type, name, 0);
		this.host.update(waypoint);
		this.host.update(this.waypoints);
	}

	/**
	 * Resets the stored entries and writes the list back.
	 */
	public final void clearWaypoints() {
		InputHandler.reset();
		this.host.update(this.waypoints);
	}

	/**
	 * Steps forward through pageOrder and wraps: index 8, the last, goes to 0, and so does any
	 * index above 7.
	 */
	private static void nextPage() {
		pageOrderIndex = pageOrderIndex > pageOrder.length - 2 ? 0 : pageOrderIndex + 1;
		currentPage = pageOrder[pageOrderIndex];
	}

	/**
	 * Steps back through pageOrder and wraps from 0 to the last index, 8.
	 */
	private static void previousPage() {
		pageOrderIndex = pageOrderIndex > 0 ? pageOrderIndex - 1 : pageOrder.length - 1;
		currentPage = pageOrder[pageOrderIndex];
	}

	/**
	 * Steps the value of the option selected by {@link #currentPage}
	 * forward or backward.
	 */
	private void cycleOption(boolean forward) {
		// Page 3 steps the route style, 4 the coordinate format, 9 the clock zone, 5 the trip
		// item, 6 the compass target and 8 the points view. Pages 1, 2 and 10 have no option.
		if (currentPage == 3) {
			cycleRouteStyle(forward);
		} else {
			if (currentPage == 4) {
				if (forward) {
					coordinateFormatIndex = coordinateFormatIndex > coordinateFormatOrder.length - 2 ? 0 : coordinateFormatIndex + 1;
				} else {
					coordinateFormatIndex = coordinateFormatIndex > 0 ? coordinateFormatIndex - 1 : coordinateFormatOrder.length - 1;
				}

				coordinateFormat = coordinateFormatOrder[coordinateFormatIndex];
			} else if (currentPage == 9) {
				if (forward) {
					clockZoneIndex = clockZoneIndex > clockZoneOrder.length - 2 ? 0 : clockZoneIndex + 1;
				} else {
					clockZoneIndex = clockZoneIndex > 0 ? clockZoneIndex - 1 : clockZoneOrder.length - 1;
				}

				clockZone = clockZoneOrder[clockZoneIndex];
			} else if (currentPage == 5) {
				cycleTripItem(forward);
			} else if (currentPage == 6) {
				cycleCompassTarget(forward);
			} else {
				if (currentPage == 8) {
					cyclePointsView(forward);
				}

			}
		}
	}

	/**
	 * Moves tripItemIndex one step with wrap-around and reads the trip item from tripItemOrder.
	 * The cyclers below work the same way on their own arrays. Example: forward from index 9 goes
	 * to 0, which is item 0.
	 */
	private static void cycleTripItem(boolean forward) {
		if (forward) {
			tripItemIndex = tripItemIndex > tripItemOrder.length - 2 ? 0 : tripItemIndex + 1;
		} else {
			tripItemIndex = tripItemIndex > 0 ? tripItemIndex - 1 : tripItemOrder.length - 1;
		}

		tripItem = tripItemOrder[tripItemIndex];
	}

	/**
	 * Backward from index 0 wraps to index 3, which is view 2.
	 */
	private static void cyclePointsView(boolean forward) {
		if (forward) {
			pointsViewIndex = pointsViewIndex > pointsViewOrder.length - 2 ? 0 : pointsViewIndex + 1;
		} else {
			pointsViewIndex = pointsViewIndex > 0 ? pointsViewIndex - 1 : pointsViewOrder.length - 1;
		}

		pointsView = pointsViewOrder[pointsViewIndex];
	}

	/**
	 * Route styles cycle 1, 3, 2, 4; page 3 and drawRoute use the result.
	 */
	private static void cycleRouteStyle(boolean forward) {
		if (forward) {
			routeStyleIndex = routeStyleIndex > routeStyleOrder.length - 2 ? 0 : routeStyleIndex + 1;
		} else {
			routeStyleIndex = routeStyleIndex > 0 ? routeStyleIndex - 1 : routeStyleOrder.length - 1;
		}

		routeStyle = routeStyleOrder[routeStyleIndex];
	}

	/**
	 * Compass targets cycle 1, 2, 3 for page 6.
	 */
	private static void cycleCompassTarget(boolean forward) {
		if (forward) {
			compassTargetIndex = compassTargetIndex > compassTargetOrder.length - 2 ? 0 : compassTargetIndex + 1;
		} else {
			compassTargetIndex = compassTargetIndex > 0 ? compassTargetIndex - 1 : compassTargetOrder.length - 1;
		}

		compassTarget = compassTargetOrder[compassTargetIndex];
	}

	/**
	 * Draws the home item, if any, with the current route style and join flag, moved by offset
	 * pixels.
	 */
	private void drawRoute(Graphics g, int offset) {
		if (this.homeItem != null) {
			this.homeItem.draw(g, routeStyle, this.joinPoints, offset);
		}
	}

	/**
	 * Checks whether a point lies within one screen width and height
	 * around the visible area.
	 */
	public static boolean isInside(int tx, int ty) {
		// Example: with screenWidth 240, x passes from -240 to 480 inclusive.
		if (tx - screenWidth <= screenWidth && tx + screenWidth >= 0) {
			if (ty - screenHeight <= screenHeight && ty + screenHeight >= 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Grows the pixel arrays to hold at least size ints and never shrinks them. On failure both
	 * arrays are dropped and an OutOfMemoryError naming the size is thrown; paint catches it and
	 * switches both filters off.
	 */
	private void allocateBuffers(int size) {
		if (this.pixelBuffer == null) {
			try {
				this.pixelBuffer = new int[size];
				this.magnifiedBuffer = new int[size];
			} catch (Throwable e) {
				this.pixelBuffer = null;
				this.magnifiedBuffer = null;
				throw new OutOfMemoryError("cIA: " + size + " : " + e);
			}
		} else if (this.pixelBuffer.length < size) {
			try {
				// The old arrays are released before the new ones are allocated, so the old and
				// new sizes are not held at once.
				this.pixelBuffer = null;
				this.magnifiedBuffer = null;
				this.pixelBuffer = new int[size];
				this.magnifiedBuffer = new int[size];
			} catch (Throwable e) {
				this.pixelBuffer = null;
				this.magnifiedBuffer = null;
				throw new OutOfMemoryError("cIA: " + size + " : " + e);
			}
		}

	}

	/**
	 * Frees the pixel arrays once neither filter is on and busy is clear.
	 */
	private void releaseBuffers() {
		if (!busy && !this.nightFilter && !this.magnifier) {
			this.pixelBuffer = null;
			this.magnifiedBuffer = null;
		}

	}

	/**
	 * Only flags the change; the next paint recomputes the size.
	 */
	protected final void sizeChanged(int width, int height) {
		this.needsLayout = true;
	}

	/**
	 * Draws one line per finished shutdown stage below the title, leaving the second line blank.
	 * At stage 7 it adds the options result taken from hasPointer and a goodbye line.
	 */
	private void drawExitScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.setFont(Fonts.fontBoldSmall);
		int lineHeight = g.getFont().getHeight();
		g.drawString("Exiting...", 0, 0, Graphics.TOP | Graphics.LEFT);
		String result;
		if (this.exitStage > 2) {
			g.drawString("GPS closing...", 0, lineHeight + lineHeight, Graphics.TOP | Graphics.LEFT);
		}

		if (this.exitStage > 3) {
			g.drawString("GPS closed.", 0, lineHeight + lineHeight + lineHeight, Graphics.TOP | Graphics.LEFT);
		}

		if (this.exitStage > 4) {
			g.drawString("Cache flushed.", 0, lineHeight << 2, Graphics.TOP | Graphics.LEFT);
		}

		if (this.exitStage > 5) {
			g.drawString("Track saved.", 0, lineHeight * 5, Graphics.TOP | Graphics.LEFT);
		}

		if (this.exitStage > 6) {
			// Option saving is reported as successful when hasPointer is set.
			if (hasPointer) {
				result = "Success";
			} else {
				result = "Fail";
			}

			g.drawString("Options saved: " + result, 0, lineHeight * 6, Graphics.TOP | Graphics.LEFT);
			g.drawString("Bye Bye...", 0, lineHeight * 7, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * In mirrored mode the canvas height becomes the drawing width. cellWidth and cellHeight are
	 * reset to 0.
	 */
	private void updateSize(boolean rotated) {
		cellWidth = 0;
		cellHeight = 0;
		if (rotated) {
			screenHeight = this.getWidth();
			screenWidth = this.getHeight();
		} else {
			screenWidth = this.getWidth();
			screenHeight = this.getHeight();
		}

		centerX = (0 + screenWidth) / 2;
		centerY = (0 + screenHeight) / 2;
	}

    /**
     * Draws one frame. The split-screen branches temporarily change the static screenWidth,
     * screenHeight, centerX, centerY and currentPage, then restore them, so the overlays drawn
     * afterwards see the full-screen values again.
     */
    public final void paint(Graphics screen) {  // override
        // The label blink advances on every frame, before the exit check.
        updateLabelBlink();
        // The exit screen replaces the whole frame; nothing else is drawn while exiting is set.
        if (exiting) {
            drawExitScreen(screen);
            return;
        }
        // Releases the filter buffers first when neither filter needs them.
        releaseBuffers();
        Graphics canvas = null;
        // Rotated mode: draw into an off-screen image and blit it turned at the end
        boolean rotated = this.mirrored;
        if (rotated) {
            if (this.rotatedImage == null) {
                // Created once, with width and height swapped.
                this.rotatedImage = Image.createImage(this.getHeight(), this.getWidth());
            }
            canvas = screen;
            screen = this.rotatedImage.getGraphics();
        } else {
            // Leaving mirrored mode drops the rotated image; entering it again creates a new one.
            this.rotatedImage = null;
        }
        // The screen size is recomputed only after a size change or a rotation toggle.
        if (needsLayout) {
            updateSize(rotated);
            needsLayout = false;
        }
        int bufWidth = 0, bufHeight = 0;
        // On-screen buttons stay visible for 5000 ms after lastPointerTime.
        showButtons = (System.currentTimeMillis() - lastPointerTime) < 5000L;
        Graphics hudCanvas = null;
        // Split layouts draw each view into bufferImage: half the screen height at full width for
        // layouts 1 and 2, and a quarter of the screen for layout 3. If the image cannot be made,
        // the split is switched off.
        if (hudLevel > 0) {
            try {
                if (bufferImage != null) {
                    if (hudLevel > 2) {
                        int requiredWidth = screenWidth / 2;
                        // Layout 3 needs half the screen width and the others the full width. A
                        // width mismatch forces a new image.
                        if (bufferImage.getWidth() != requiredWidth) {
                            bufferImage = null;
                        }
                    } else {
                        if (bufferImage.getWidth() != screenWidth) {
                            bufferImage = null;
                        }
                    }
                }
                if (bufferImage == null) {
                    bufferImage = (hudLevel > 2) ? 
                        Image.createImage(screenWidth / 2, screenHeight / 2) : 
                        Image.createImage(screenWidth, screenHeight / 2);
                }
                hudCanvas = bufferImage.getGraphics();
            } catch (Throwable t) {
                bufferImage = null;
                hudCanvas = null;
                hudLevel = 0;
            }
        } else if (nightFilter || magnifier) {
            try {
                if (bufferImage != null) {
                    if (bufferImage.getWidth() != screenWidth) {
                        bufferImage = null;
                    }
                }
                if (bufferImage == null) {
                    bufferImage = Image.createImage(screenWidth, screenHeight);
                }
                hudCanvas = bufferImage.getGraphics();
            } catch (Throwable t) {
                bufferImage = null;
                hudCanvas = null;
            }
        }
        // The pixel arrays must hold the whole buffer image. If they cannot be allocated, both
        // filters are switched off.
        if ((nightFilter || magnifier) && bufferImage != null) {
            bufWidth = bufferImage.getWidth();
            bufHeight = bufferImage.getHeight();
            try {
                // Example: a 240 by 320 buffer needs 76,800 ints in each array.
                allocateBuffers(bufWidth * bufHeight);
            } catch (Throwable t) {
                bufferImage = null;
                nightFilter = false;
                magnifier = false;
            }
        }
        if (hudLevel == 0) {
            // Filters are applied only when currentPage is 1. The magnifier writes into
            // magnifiedBuffer, so that array is the one drawn when both filters are on.
            if ((nightFilter || magnifier) && currentPage == 1 && bufferImage != null) {
                // The page is drawn off-screen, read back as ARGB pixels, filtered, drawn back,
                // and then copied to the screen.
                drawPage(hudCanvas);
                bufferImage.getRGB(pixelBuffer, 0, bufWidth, 0, 0, bufWidth, bufHeight);
                if (nightFilter) {
                    AppStrings.applyNightFilter(pixelBuffer);
                }
                if (magnifier) {
                    AppStrings.applyMagnifier(pixelBuffer, magnifiedBuffer, bufWidth, bufHeight);
                }
                if (magnifier) {
                    hudCanvas.drawRGB(magnifiedBuffer, 0, bufWidth, 0, 0, bufWidth, bufHeight, false);
                } else {
                    hudCanvas.drawRGB(pixelBuffer, 0, bufWidth, 0, 0, bufWidth, bufHeight, false);
                }
                // Copies the filtered frame onto the screen, or onto the rotated image in mirrored
                // mode.
                screen.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                // Without filters the page goes straight to the screen and the buffer is dropped.
                if (!nightFilter && !magnifier) {
                    bufferImage = null;
                }
                drawPage(screen);
            }
        } else if (hudLevel == 2) {
            // Split screen: one view on top, two views side by side below
            byte savedPage = currentPage;
            int topOffset = 0;
            // Halving the static size makes drawPage render only the top-left part of the shared
            // buffer, which is blitted before the next view reuses it.
            screenHeight /= 2;
            centerY = (topOffset + screenHeight) / 2;
            centerX = (0 + screenWidth) / 2;
            drawPage(hudCanvas);
            screen.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Settings.pickIndex must return 0 to 8 here, or pageOrder throws. updateSize then
            // restores the full size before it is halved again.
            currentPage = pageOrder[Settings.getSetting((byte) 4)];
            updateSize(rotated);
            screenHeight /= 2;
            screenWidth /= 2;
            centerY = (topOffset + screenHeight) / 2;
            centerX = (0 + screenWidth) / 2;
            drawPage(hudCanvas);
            // The lower-left view goes directly under the top view, at y equal to the halved
            // height.
            screen.drawImage(bufferImage, 0, screenHeight, Graphics.TOP | Graphics.LEFT);
            currentPage = pageOrder[Settings.getSetting((byte) 5)];
            updateSize(rotated);
            screenHeight /= 2;
            screenWidth /= 2;
            centerY = (topOffset + screenHeight) / 2;
            centerX = (0 + screenWidth) / 2;
            drawPage(hudCanvas);
            screen.drawImage(bufferImage, screenWidth, screenHeight, Graphics.TOP | Graphics.LEFT);
            currentPage = savedPage;
            // Must run after currentPage is restored, so the overlays below use full-screen sizes.
            updateSize(rotated);
        } else if (hudLevel == 3) {
            // Split screen: four quarter views
            byte savedPage = currentPage;
            // Each quarter is drawn with width and height halved from the full size that
            // updateSize restores, then blitted to its corner. Settings 4, 5 and 6 pick the pages
            // of the other three quarters.
            int topOffset = 0;
            screenHeight /= 2;
            screenWidth /= 2;
            centerY = (topOffset + screenHeight) / 2;
            centerX = (0 + screenWidth) / 2;
            drawPage(hudCanvas);
            screen.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            currentPage = pageOrder[Settings.getSetting((byte) 4)];
            updateSize(rotated);
            screenHeight /= 2;
            screenWidth /= 2;
            centerY = (topOffset + screenHeight) / 2;
            centerX = (0 + screenWidth) / 2;
            drawPage(hudCanvas);
            screen.drawImage(bufferImage, screenWidth, 0, Graphics.TOP | Graphics.LEFT);
            currentPage = pageOrder[Settings.getSetting((byte) 5)];
            updateSize(rotated);
            screenHeight /= 2;
            screenWidth /= 2;
            centerY = (topOffset + screenHeight) / 2;
            centerX = (0 + screenWidth) / 2;
            drawPage(hudCanvas);
            screen.drawImage(bufferImage, 0, screenHeight, Graphics.TOP | Graphics.LEFT);
            currentPage = pageOrder[Settings.getSetting((byte) 6)];
            updateSize(rotated);
            screenHeight /= 2;
            screenWidth /= 2;
            centerY = (topOffset + screenHeight) / 2;
            centerX = (0 + screenWidth) / 2;
            drawPage(hudCanvas);
            screen.drawImage(bufferImage, screenWidth, screenHeight, Graphics.TOP | Graphics.LEFT);
            currentPage = savedPage;
            updateSize(rotated);
        } else if (hudLevel == 1) {
            // Split screen: two views stacked vertically
            byte savedPage = currentPage;
            // The top half shows the current page and the bottom half the page picked by setting
            // 4.
            int topOffset = 0;
            screenHeight /= 2;
            centerY = (topOffset + screenHeight) / 2;
            drawPage(hudCanvas);
            screen.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            currentPage = pageOrder[Settings.getSetting((byte) 4)];
            updateSize(rotated);
            screenHeight /= 2;
            centerX = (0 + screenWidth) / 2;
            centerY = (topOffset + screenHeight) / 2;
            drawPage(hudCanvas);
            screen.drawImage(bufferImage, 0, screenHeight, Graphics.TOP | Graphics.LEFT);
            currentPage = savedPage;
            updateSize(rotated);
        }
        int fontHeight = Fonts.fontPlainMedium.getHeight();
        if ((currentPage == 1) && (hasPointer && showButtons)) {
            // The buttons sit in two columns at the right edge, two to five cells down. Example:
            // font height 18 gives cells of 30, with zoom in at (w-32, 60) and zoom out at (w-64,
            // 60).
            int cellSize = fontHeight * 5 / 3;
            zoomInButtonY = cellSize << 1;
            zoomOutButtonY = cellSize << 1;
            buttonSize = cellSize;
            fullScreenButtonY = cellSize * 3;
            itemButtonY = cellSize * 3;
            categoryButtonY = cellSize << 2;
            panLockButtonY = cellSize << 2;
            optionsButtonY = cellSize * 5;
            rotateButtonY = cellSize * 5;
            zoomInButtonX = screenWidth - cellSize - 2;
            zoomOutButtonX = screenWidth - cellSize - 2 - cellSize - 2;
            fullScreenButtonX = screenWidth - cellSize - 2;
            itemButtonX = screenWidth - cellSize - 2 - cellSize - 2;
            categoryButtonX = screenWidth - cellSize - 2;
            panLockButtonX = screenWidth - cellSize - 2 - cellSize - 2;
            optionsButtonX = categoryButtonX;
            rotateButtonX = panLockButtonX;
            
            // Each button is drawn twice: offset by one pixel, then in place
            screen.setColor(Settings.highlightColor);
            drawButton(screen, zoomInButtonX + 1, zoomInButtonY + 1, cellSize, (byte) 2);
            drawButton(screen, zoomOutButtonX + 1, zoomOutButtonY + 1, cellSize, (byte) 1);
            drawButton(screen, fullScreenButtonX + 1, fullScreenButtonY + 1, cellSize, (byte) 5);
            drawButton(screen, itemButtonX + 1, itemButtonY + 1, cellSize, (byte) 4);
            drawButton(screen, categoryButtonX + 1, categoryButtonY + 1, cellSize, (byte) 3);
            drawButton(screen, panLockButtonX + 1, panLockButtonY + 1, cellSize, (byte) 6);
            drawButton(screen, optionsButtonX + 1, optionsButtonY + 1, cellSize, (byte) 7);
            drawButton(screen, rotateButtonX + 1, rotateButtonY + 1, cellSize, (byte) 8);
            screen.setColor(Settings.shadowColor);
            drawButton(screen, zoomInButtonX, zoomInButtonY, cellSize, (byte) 2);
            drawButton(screen, zoomOutButtonX, zoomOutButtonY, cellSize, (byte) 1);
            drawButton(screen, fullScreenButtonX, fullScreenButtonY, cellSize, (byte) 5);
            drawButton(screen, itemButtonX, itemButtonY, cellSize, (byte) 4);
            drawButton(screen, categoryButtonX, categoryButtonY, cellSize, (byte) 3);
            drawButton(screen, panLockButtonX, panLockButtonY, cellSize, (byte) 6);
            drawButton(screen, optionsButtonX, optionsButtonY, cellSize, (byte) 7);
            drawButton(screen, rotateButtonX, rotateButtonY, cellSize, (byte) 8);
        }
        // The hint text is drawn at the screen centre while the hint panel is visible.
        if ((hintPanel != null) && (hintPanel.visible)) {
            screen.setColor(0);
            // Black copy one pixel down-right first, then the coloured text over it.
            screen.drawString(LangHolder.getText(78), centerX + 1, centerY + 1, Graphics.TOP | Graphics.HCENTER);
            screen.setColor(0xa0ff20);
            screen.drawString(LangHolder.getText(78), centerX, centerY, Graphics.TOP | Graphics.HCENTER);
        }
        if (reconnectCountdown != null) {
            screen.setFont(Fonts.fontPlainMedium);
            int lineHeight = Fonts.fontPlainMedium.getHeight();
            screen.setColor(0);
            // The band covers centerY-4h to centerY-2h. Both lines are anchored at their bottom
            // centre, so they sit inside it.
            screen.fillRect(0, centerY - lineHeight * 4, screenWidth, lineHeight + lineHeight);
            screen.setColor(0xff3020);
            screen.drawString(LangHolder.getText(162), centerX, centerY - lineHeight * 3, Graphics.BOTTOM | Graphics.HCENTER);
            screen.drawString(AppStrings.formatTime(reconnectCountdown.secondsLeft), centerX, centerY - lineHeight * 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // checkTrial runs on every paint while showTutorial is set.
        if (showTutorial) {
            checkTrial();
        }
        // The options list is drawn over the page, the buttons and the countdown.
        if (hudPanel != null) {
            hudPanel.draw(screen);
        }
        if (flagDirty) {
            // Example: width 240 gives left 60, right 180 and step 13. The blocks are laid out in
            // step-sized units around two thirds of the height.
            int left = this.screenWidth / 4;
            int right = this.screenWidth * 3 / 4;
            int bottom = this.screenHeight * 2 / 3;
            int step = (right - left) / 9;
            
            screen.setColor(0xffff30);
            screen.fillRect(left, bottom + step, step * 6, step);
            screen.fillRect(left, bottom + step, step, step * 3);
            screen.fillRect(left + step * 2, bottom + step, step, step * 2);
            screen.fillRect(left + step * 6, bottom - step, step * 3, step);
            screen.fillRect(left + step * 6, bottom + step * 3, step * 3, step);
            screen.fillRect(left + step * 6, bottom - step, step, step * 4);
            screen.fillRect(left + step * 8, bottom - step, step, step * 4);
            
            if (!commandsHidden) {
                // Red strike-through, three pixels thick
                screen.setColor(0xff0000);
                screen.drawLine(left - step, bottom + step * 4, left + step * 10, bottom - step);
                screen.drawLine(left - step, bottom + step * 4 - 1, left + step * 10, bottom - step - 1);
                screen.drawLine(left - step, bottom + step * 4 - 2, left + step * 10, bottom - step - 2);
            }
        }
        
        if (rotated) {
            boolean rotationError = false;
            try {
                // The region is getHeight() wide
                // because the image was created with its sides swapped.
                canvas.drawRegion(this.rotatedImage, 0, 0, this.getHeight(), this.getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
            } catch (Throwable t) {
                rotationError = true;
            }
            if (rotationError) {
                // If the full rotated blit throws, a square of the smaller side is blitted
                // instead.
                int size = (this.screenWidth < this.screenHeight) ? this.screenWidth : this.screenHeight;
                canvas.drawRegion(this.rotatedImage, 0, 0, size, size, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws one view for the current page (currentPage) into the area screenWidth x screenHeight.
     */
    private void drawPage(Graphics g) {
        if (currentPage == 1) {
            // MAP PAGE
            // The camera is the map pixel shown at the centre; left, top the one in the corner.
            int left = cameraX - centerX;
            int top = cameraY - centerY;
            // >> 8 divides by the 256-pixel tile size and rounds down for negatives, so left -100
            // gives tile -1, which getOrCreateTile rejects. Example: left 300 and width 240 give
            // tiles 1 to 2.
            minTileX = left >> 8;
            minTileY = top >> 8;
            maxTileX = (left + screenWidth - 1) >> 8;
            maxTileY = (top + screenHeight - 1) >> 8;
            // The centre coordinates are refreshed from the camera, so zoom switches and distances
            // use the current view.
            centerLat = AppStrings.pixelToLat(cameraY, scale);
            centerLon = AppStrings.pixelToLon(cameraX, scale);
            g.setColor(0xD0D0D0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setFont(Fonts.fontPlainSmall);
            // Packed maps are layer 1, web maps layer 2, with the overlay layer 3 for hybrid types.
            byte first = mapCategory == 8 ? (byte) 1 : (byte) 2;
            byte last = mapCategory != 8 && mapItem == 3 ? (byte) 3 : first;
            for (int ty = minTileY; ty <= maxTileY; ty++) {
                for (int tx = minTileX; tx <= maxTileX; tx++) {
                    // Tiles are taken row by row and, within each position, layer by layer, so an
                    // overlay layer lands on top of its base.
                    for (byte layer = first; layer <= last; layer++) {
                        Tile tile = getOrCreateTile(tx, ty, layer);
                        if (tile == null) {
                            continue;
                        }
                        // A tile that failed is queued again whenever it is drawn.
                        if (!tile.loaded && !tile.pending) {
                            tile.init();
                        }
                        if (tile.image != null) {
                            // The adjust offsets move the map at the scale they were set at.
                            g.drawImage(tile.image, (tx << 8) - left + (adjustScale == scale ? adjustOffsetX : 0),
                                    (ty << 8) - top + (adjustScale == scale ? adjustOffsetY : 0), Graphics.TOP | Graphics.LEFT);
                        } else if (tile.status != null) {
                            // A tile without an image shows its status text centred 128 pixels
                            // into its square.
                            drawShadowText(g, tile.status, (tx << 8) - left + 128, (ty << 8) - top + 128, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
            }
            if (GpsPosition.trackVisible) {
                drawRoute(g, 0);
            }
            // The selected item is drawn over the track, and the GPS arrow and crosshair over
            // both.
            if (selectedItem != null) {
                selectedItem.draw(g, routeStyle, joinPoints, 0);
            }
            // The GPS arrow is drawn only while a session runs and GpsPosition.fix is set, at the
            // position projected at the current scale.
            if (gpsSession != null && GpsPosition.fix) {
                drawPointerLabel(g, AppStrings.lonToX(GpsPosition.longitude, scale) - left,
                        AppStrings.latToY(GpsPosition.latitude, scale) - top, getLabel(), Settings.showLabels);
            }
            // An 11-pixel red cross marks the centre.
            g.setColor(0xFF0000);
            g.drawLine(centerX - 5, centerY, centerX + 5, centerY);
            g.drawLine(centerX, centerY - 5, centerX, centerY + 5);
            // Scale bar of the round distance nearest below a third of the width.
            updateScaleBar(centerLat, scale, screenWidth / 3);
            g.setColor(Settings.shadowColor);
            // A shadow rectangle one pixel larger on each side sits under the 2-pixel bar, with
            // the distance label just above it.
            g.fillRect(4, screenHeight - 6, scaleBarLength + 2, 4);
            g.setColor(Settings.textColor);
            g.fillRect(5, screenHeight - 5, scaleBarLength, 2);
            drawShadowText(g, scaleBarDistance + " " + scaleBarUnit, 5, screenHeight - 7, Graphics.BOTTOM | Graphics.LEFT);
            // The source and zoom for 5 s after a change, else the GPS status while a session runs.
            String text = System.currentTimeMillis() < statusShownUntil ? statusText : gpsSession != null ? getStatusText() : null;
            if (text != null) {
                // drawTextWithTiles adds the shaded background when flag 9 is set.
                drawTextWithTiles(g, text, 2, 0, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        // OTHER PAGES
        // Each page draws its title bar, with the marker of the option left/right step, and its
        // body on black below it.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(Fonts.fontPlainMedium);
        // The title bar is the medium font height plus 4 pixels; body lines are spaced bar - 2
        // apart below it.
        int bar = Fonts.fontPlainMedium.getHeight() + 4;
        String[] lines = null;
        if (currentPage == 2) {
            // Page 2 has no option to cycle, so its underline spans the width. Its lines are the
            // GPS status, position, altitude and satellite count.
            drawTitleBar(437, g, bar, currentPage, 0, 0);
            lines = new String[] {getStatusText(),
                    formatAngle(GpsPosition.latitude, 0) + ", " + formatAngle(GpsPosition.longitude, 0),
                    LangHolder.getText(355) + ": " + fixed(GpsPosition.altitude, 0) + ' ' + LangHolder.getText(123),
                    LangHolder.getText(371) + ": " + GpsPosition.satellites};
        } else if (currentPage == 3) {
            // Page 3 has no text lines; the home route is drawn moved down by half the bar height.
            drawTitleBar(480, g, bar, currentPage, routeStyleIndex, routeStyleOrder.length);
            drawRoute(g, bar / 2);
        } else if (currentPage == 4) {
            drawTitleBar(435, g, bar, currentPage, coordinateFormatIndex, coordinateFormatOrder.length);
            // Format 3 shows the raw camera pixel and scale instead of an angle.
            lines = coordinateFormat == 3 ? new String[] {cameraX + ", " + cameraY, "M:" + scale}
                    : new String[] {formatAngle(centerLat, coordinateFormat), formatAngle(centerLon, coordinateFormat)};
        } else if (currentPage == 9) {
            drawTitleBar(481, g, bar, currentPage, clockZoneIndex, clockZoneOrder.length);
            // clockZone 0 uses the device zone and 1 uses GMT with a UTC note. formatTime receives
            // minutes since midnight, so 14:05 gives 845.
            java.util.Calendar c = clockZone == 0 ? java.util.Calendar.getInstance()
                    : java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
            drawFigure(g, AppStrings.formatTime(c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE)),
                    clockZone == 0 ? null : "UTC", bar);
        } else if (currentPage == 5) {
            // The title follows the tripItem value; the figure comes from tripFigure.
            drawTitleBar(tripItemTitles[tripItem], g, bar, currentPage, tripItemIndex, tripItemOrder.length);
            drawFigure(g, tripFigure(), null, bar);
        } else if (currentPage == 6) {
            drawTitleBar(482, g, bar, currentPage, compassTargetIndex, compassTargetOrder.length);
            // 1: the GPS course, 2: the way to the selected point, 3: the way home.
            CoordinatePoint target = compassTarget == 2 && selectedItem != null ? selectedItem.getCoordinate()
                    : compassTarget == 3 && homeItem != null ? homeItem.getCoordinate() : null;
            // Course is in degrees; the arrow angle is in radians.
            double angle = GpsPosition.course * 0.017453292519943295D;
            String text = fixed(GpsPosition.course, 0) + "\u00b0";
            if (compassTarget != 1) {
                // The distance to the target uses the same flat-earth offsets as the trip page.
                double[] way = wayTo(target);
                angle = AppStrings.atan2(way[0], way[1]);
                text = target == null ? "-" : formatDistance(Math.sqrt(way[0] * way[0] + way[1] * way[1]), false);
            }
            // The radius is a third of the smaller body dimension, and the dial is centred in the
            // body below the bar.
            int r = Math.min(screenWidth, screenHeight - bar) / 3;
            int cy = (bar + screenHeight) / 2;
            g.setColor(0x808080);
            g.drawArc(centerX - r, cy - r, r * 2, r * 2, 0, 360);
            if (compassTarget == 1 || target != null) {
                // The tip is at (cx + r sin a, cy - r cos a), so angle 0 points up and positive
                // angles turn clockwise. Example: a = 0 gives the tip (cx, cy - r) and base
                // corners (cx - r/3, cy + r/3) and (cx + r/3, cy + r/3).
                double sin = Math.sin(angle), cos = Math.cos(angle);
                g.setColor(0xFF4040);
                drawTriangle(g, centerX + (int) (r * sin), cy - (int) (r * cos),
                        centerX - (int) (r * (sin + cos) / 3), cy + (int) (r * (cos - sin) / 3),
                        centerX - (int) (r * (sin - cos) / 3), cy + (int) (r * (cos + sin) / 3));
            }
            // Shows the course in degrees, or the distance to the target, or "-" when the target
            // is missing.
            drawShadowText(g, text, centerX, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (currentPage == 8) {
            drawTitleBar(483, g, bar, currentPage, pointsViewIndex, pointsViewOrder.length);
            // 0: the selected item's points, 1: the home point's, 3: both, 2: the selected item's
            // with the index of its selected point, which keys 1 and 3 step.
            if (pointsView != 1) {
                drawPoints(g, selectedItem, bar);
            }
            if (pointsView == 1 || pointsView == 3) {
                drawPoints(g, homeItem, bar);
            }
            // The current points zoom factor, shown in the corner.
            drawShadowText(g, "x" + pointsScale, 4, bar + 2, Graphics.TOP | Graphics.LEFT);
            // Shows the selected point's 1-based index and the point count.
            if (pointsView == 2 && selectedItem != null) {
                drawShadowText(g, (selectedItem.index + 1) + " / " + selectedItem.points.size(),
                        screenWidth - 4, bar + 2, Graphics.TOP | Graphics.RIGHT);
            }
        } else if (currentPage == 10) {
            // Page 10 lists the stored waypoint names, one per line.
            drawTitleBar(5, g, bar, currentPage, 0, 0);
            lines = new String[waypoints.size()];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = ((MenuModel) waypoints.elementAt(i)).name;
            }
        }
        for (int i = 0; lines != null && i < lines.length; i++) {
            // truncateText cannot measure an empty line.
            if (lines[i].length() > 0) {
                // Example: bar 22 puts the lines at y 24, 44, 64 and so on.
                drawShadowText(g, truncateText(lines[i], screenWidth - 8, g), 4, bar + 2 + i * (bar - 2),
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** The figure of the trip page that tripItem selects. */
    private String tripFigure() {
        // Item 0 is the distance home, 1 the offset value with the time since offsetTime, 2 the
        // odometer, 3 maximum speed, 4 the trip, 5 altitude, 6 average speed, 7 free memory in kB,
        // and 8 speed. Any other value, 10 in the cycle, shows the satellite count.
        if (tripItem == 0) {
            CoordinatePoint home = homeItem == null ? null : homeItem.getCoordinate();
            if (home == null) {
                return "-";
            }
            double[] way = wayTo(home);
            return formatDistance(Math.sqrt(way[0] * way[0] + way[1] * way[1]), false);
        } else if (tripItem == 1) {
            return fixed(Settings.offsetValue, 1) + (Settings.offsetTime > 0L
                    ? " " + AppStrings.formatTime((int) ((System.currentTimeMillis() - Settings.offsetTime) / 1000L)) : "");
        } else if (tripItem == 2) {
            return formatDistance(TripStats.odometer, false);
        } else if (tripItem == 3) {
            return formatDistance(TripStats.maxSpeed, true);
        } else if (tripItem == 4) {
            return formatDistance(TripStats.trip, false);
        } else if (tripItem == 5) {
            return fixed(GpsPosition.altitude, 0) + ' ' + LangHolder.getText(123);
        } else if (tripItem == 6) {
            return formatDistance(TripStats.averageSpeed(), true);
        } else if (tripItem == 7) {
            return Runtime.getRuntime().freeMemory() / 1024 + " kB";
        } else if (tripItem == 8) {
            return formatDistance(GpsPosition.speed, true);
        }
        return String.valueOf(GpsPosition.satellites);
    }

    /** East and north km from the GPS position (the map centre without a fix) to a point. */
    private static double[] wayTo(CoordinatePoint p) {
        // Flat-earth approximation: 111.32 km per degree of longitude scaled by cos(latitude), and
        // 110.57 km per degree of latitude. Example: 0.01 degrees east at latitude 60 gives about
        // 0.557 km.
        double lat = GpsPosition.fix ? GpsPosition.latitude : centerLat;
        double lon = GpsPosition.fix ? GpsPosition.longitude : centerLon;
        if (p == null) {
            return new double[] {0.0D, 0.0D};
        }
        return new double[] {(p.longitude - lon) * 111.32D * Math.cos(lat * 0.017453292519943295D),
                (p.latitude - lat) * 110.57D};
    }

    /** km or km/h in the unit of setting 2: metric, imperial or nautical. */
    private static String formatDistance(double km, boolean speed) {
        byte unit = Settings.getSetting((byte) 2);
        // Unit 1 divides by 1.609344 and unit 2 by 1.852; example: 10 km in unit 1 gives 6.2. The
        // label is text 23 for a metric distance, otherwise 483 + 2 × unit, plus 1 for a speed.
        double value = unit == 1 ? km / 1.609344D : unit == 2 ? km / 1.852D : km;
        return fixed(value, 1) + ' ' + LangHolder.getText(unit == 0 && !speed ? 23 : 483 + unit * 2 + (speed ? 1 : 0));
    }

    /** Degrees as 0: d.ddddd, 1: d mm.mmm', 2: d mm' ss.s". */
    static String formatAngle(double value, int format) {
        // Example: 48.8566 in format 1 gives 48° 51.396', and in format 2 gives 48° 51' 23.8".
        // Format 0 keeps five decimals, and any other format gives the seconds form. The sign goes
        // in front of the degrees.
        String sign = value < 0 ? "-" : "";
        value = Math.abs(value);
        int deg = (int) value;
        double min = (value - deg) * 60.0D;
        if (format == 0) {
            return sign + fixed(value, 5);
        } else if (format == 1) {
            return sign + deg + "\u00b0 " + fixed(min, 3) + "'";
        }
        return sign + deg + "\u00b0 " + (int) min + "' " + fixed((min - (int) min) * 60.0D, 1) + "\"";
    }

    /** The value rounded to the given number of decimals. */
    private static String fixed(double value, int digits) {
        // Rounds half up on the magnitude, then pads the decimals by adding factor and dropping
        // its leading 1. Example: 3.05 with 2 digits gives v 305, so 5 + 100 = 105 prints as
        // "3.05". -0.04 with 1 digit rounds to 0 and prints "0.0" without a minus.
        long factor = 1L;
        for (int i = 0; i < digits; i++) {
            factor *= 10L;
        }
        long v = (long) Math.floor(Math.abs(value) * factor + 0.5D);
        StringBuffer buffer = new StringBuffer(value < 0 && v != 0 ? "-" : "").append(v / factor);
        if (digits > 0) {
            buffer.append('.').append(String.valueOf(v % factor + factor).substring(1));
        }
        return buffer.toString();
    }

    /** A figure in the large font in the middle of the page body, its note under it. */
    private static void drawFigure(Graphics g, String value, String note, int bar) {
        g.setFont(Fonts.fontBoldLarge);
        // The baseline sits halfway down the body between the title bar and the bottom, and the
        // note goes 4 pixels below it.
        int y = (bar + screenHeight) / 2;
        drawShadowText(g, truncateText(value, screenWidth - 4, g), centerX, y, Graphics.BASELINE | Graphics.HCENTER);
        if (note != null) {
            g.setFont(Fonts.fontPlainMedium);
            drawShadowText(g, note, centerX, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** The points of an item around the camera, at pointsScale times the map scale. */
    private void drawPoints(Graphics g, Waypoint item, int bar) {
        if (item == null) {
            return;
        }
        int cy = (bar + screenHeight) / 2;
        // Each point is placed by its offset from the camera in map pixels, times pointsScale,
        // around the body centre. The item's current index is drawn red and the rest blue.
        for (int i = 0; i < item.points.size(); i++) {
            CoordinatePoint p = (CoordinatePoint) item.points.elementAt(i);
            int x = centerX + (int) ((AppStrings.lonToX(p.longitude, scale) - cameraX) * pointsScale);
            int y = cy + (int) ((AppStrings.latToY(p.latitude, scale) - cameraY) * pointsScale);
            g.setColor(i == item.index ? 0xFF4040 : 0x40C0FF);
            g.fillArc(x - 3, y - 3, 7, 7, 0, 360);
        }
    }

  /**
   * The tip sits at (x, y) with a round head up and to the right. Each shape is
   * first drawn 1 px down-right in black as a shadow. Sizes grow on screens wider than 200 px.
   */
  private static void drawPointerLabel(Graphics graphics, int x, int y, String text, boolean withText) {
      // Arrow size
      final int ARROW_SIZE = (GameCanvas.screenWidth > 200) ? 24: 15;
      final int ARROW_WIDTH = (GameCanvas.screenWidth > 200) ? 24: 16;
      final int ARROW_HALF_HEIGHT = (GameCanvas.screenWidth > 200) ? 6: 3;

      // Draw arrow shadow
      graphics.setColor(0x000000);
      // The triangle's far edge is centred on the head circle, which sits ARROW_SIZE up and to the
      // right of the tip.
      graphics.fillTriangle(
        x + 1,
        y + 1,
        x + ARROW_SIZE - ARROW_HALF_HEIGHT + 1,
        y - ARROW_SIZE - ARROW_HALF_HEIGHT + 1,
        x + ARROW_SIZE + ARROW_HALF_HEIGHT + 1,
        y - ARROW_SIZE + ARROW_HALF_HEIGHT + 1);

      graphics.fillArc(
        x + ARROW_SIZE + 1 - ARROW_WIDTH / 2,
        y - ARROW_SIZE + 1 - ARROW_WIDTH / 2,
        ARROW_WIDTH,
        ARROW_WIDTH,
        0, 360);

      // draw arrow
      graphics.setColor(0xFFDFCF);
      graphics.fillTriangle(
        x,
        y,
        x + ARROW_SIZE - ARROW_HALF_HEIGHT,
        y - ARROW_SIZE - ARROW_HALF_HEIGHT,
        x + ARROW_SIZE + ARROW_HALF_HEIGHT,
        y - ARROW_SIZE + ARROW_HALF_HEIGHT);
      graphics.fillArc(
        x + ARROW_SIZE - ARROW_WIDTH / 2,
        y - ARROW_SIZE - ARROW_WIDTH / 2,
        ARROW_WIDTH,
        ARROW_WIDTH,
        0, 360);

      if (withText) {
          // vertical position of the text
          int textOffset = (GameCanvas.screenWidth > 200) ? 16: 8;

          // draw text background
          graphics.setColor(0xFFDFCF);

          int textWidth = graphics.getFont().stringWidth(text) + 1;
          int h = graphics.getFont().getHeight();

          // The background spans one font height above the text's bottom edge. Both are centred
          // 4 px right of the tip.
          graphics.fillRect(x - textWidth / 2 - 1 + 4, y - textOffset - h, textWidth + 2, h);

          // draw text
          graphics.setColor(0x204070);
          graphics.drawString(text, (x - (textWidth / 2)) + 4, y - textOffset, Graphics.BOTTOM | Graphics.LEFT);
      }
  }

  /**
   * Drops the text tile images; drawTextWithTiles builds them again when next used.
   */
  public static void clearImages() {
      smallTextTile = null;
      mediumTextTile = null;
      largeTextTile = null;
  }

  /**
   * With flag 9 set, draws shade images behind the text, picked by font size, and then the text in
   * textColor. Otherwise, or when the anchor is neither left nor right after centring, it drops
   * the images and draws plain shadowed text.
   */
  public static void drawTextWithTiles(Graphics graphics, String text, int x, int y, int anchor) {
      boolean tiled = false;

      if (Settings.isFlagSet((byte)9)) {
          // Tile images are built on first use and kept in the statics until released. Each is
          // twice the width of AppStrings.sampleText in its bold font. smallTextTile is sized
          // from the small font and is used for small fonts.
          if (largeTextTile == null) {
              largeTextTile = AppStrings.createShadeImage(Fonts.fontBoldLarge.stringWidth(
                      AppStrings.sampleText) * 2, Fonts.fontBoldLarge.getHeight());
              mediumTextTile = AppStrings.createShadeImage(Fonts.fontBoldMedium.stringWidth(
                      AppStrings.sampleText) * 2, Fonts.fontBoldMedium.getHeight());
              smallTextTile = AppStrings.createShadeImage(Fonts.fontBoldSmall.stringWidth(
                      AppStrings.sampleText) * 2, Fonts.fontBoldSmall.getHeight());
          }

          // Fonts other than the six known ones use the large image.
          Image image = largeTextTile;
          Font font = graphics.getFont();

          if (font == Fonts.fontPlainLarge  ||  font == Fonts.fontBoldLarge) {
              image = GameCanvas.largeTextTile;
          } else if (font == Fonts.fontPlainMedium  ||  font == Fonts.fontBoldMedium) {
              image = GameCanvas.mediumTextTile;
          } else if (font == Fonts.fontPlainSmall  ||  font == Fonts.fontBoldSmall) {
              image = GameCanvas.smallTextTile;
          }

          int textWidth = font.stringWidth(text);
          // tileCount tiles cover the text width, and the last tile is cut to the remainder.
          // Example: tiles 100 px wide and text 250 px give tileCount = 3, tiles at 0, 100 and 200,
          // the third 50 px wide.
          int tileCount = (textWidth / image.getWidth()) + 1;
          // tiles are placed on copies, the text itself is drawn with the caller's position and anchor
          int tileX = x;
          int tileAnchor = anchor;

          // A centred anchor becomes a left one moved half the text width left, and any vertical
          // part other than TOP becomes BOTTOM.
          if ((tileAnchor & Graphics.HCENTER) == Graphics.HCENTER) { // pull to the left
              if ((tileAnchor & Graphics.TOP) == Graphics.TOP) {
                  tileAnchor = Graphics.TOP | Graphics.LEFT;
              } else {
                  tileAnchor = Graphics.BOTTOM | Graphics.LEFT;
              }
              tileX -= textWidth / 2;
          }

          if ((tileAnchor & Graphics.LEFT) == Graphics.LEFT) {
              if ((tileAnchor & Graphics.TOP) == Graphics.TOP) {
                  tileAnchor = Graphics.TOP | Graphics.LEFT;
                  // Left anchors place tiles rightward from tileX; right anchors, further down,
                  // place them leftward from it.
                  for (int q = 0; q < tileCount; q++) {
                      if ((q + 1) * image.getWidth() <= textWidth) {
                          graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, tileX + q * image.getWidth(), y, tileAnchor);
                      } else {
                          graphics.drawRegion(image, 0, 0, textWidth % (q == 0 ? image.getWidth() : q * image.getWidth()), image.getHeight(), 0, tileX + q * image.getWidth(), y, tileAnchor);
                      }
                  }
              } else if ((tileAnchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
                  tileAnchor = Graphics.BOTTOM | Graphics.LEFT;
                  for (int q = 0; q < tileCount; q++) {
                      if ((q + 1) * image.getWidth() <= textWidth) {
                          graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, tileX + q * image.getWidth(), y, tileAnchor);
                      } else {
                          graphics.drawRegion(image, 0, 0, textWidth % (q == 0 ? image.getWidth() : q * image.getWidth()), image.getHeight(), 0, tileX + q * image.getWidth(), y, tileAnchor);
                      }
                  }
              }

              tiled = true;
          } else if ((tileAnchor & Graphics.RIGHT) == Graphics.RIGHT) {
              if ((tileAnchor & Graphics.TOP) == Graphics.TOP) {
                  tileAnchor = Graphics.TOP | Graphics.RIGHT;
                  for (int q = 0; q < tileCount; q++) {
                      if ((q + 1) * image.getWidth() <= textWidth) {
                          graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, tileX - q * image.getWidth(), y, tileAnchor);
                      } else {
                          graphics.drawRegion(image, 0, 0, textWidth % (q == 0 ? image.getWidth() : q * image.getWidth()), image.getHeight(), 0, tileX - q * image.getWidth(), y, tileAnchor);
                      }
                  }
              } else if ((tileAnchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
                  tileAnchor = Graphics.BOTTOM | Graphics.RIGHT;
                  for (int q = 0; q < tileCount; q++) {
                      if ((q + 1) * image.getWidth() <= textWidth) {
                          graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, tileX - q * image.getWidth(), y, tileAnchor);
                      } else {
                          graphics.drawRegion(image, 0, 0, textWidth % (q == 0 ? image.getWidth() : q * image.getWidth()), image.getHeight(), 0, tileX - q * image.getWidth(), y, tileAnchor);
                      }
                  }

              }


              tiled = true;
          }

          if (tiled) {
              graphics.setColor(Settings.textColor);
              graphics.drawString(text, x, y, anchor);
          }
      }

      if(tiled)
        return;
      smallTextTile = null;
      mediumTextTile = null;
      GameCanvas.largeTextTile = null;
      graphics.setColor(Settings.shadowColor);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.setColor(Settings.textColor);
      graphics.drawString(text, x, y, anchor);
  }

  /**
   * Draws a one-pixel shadow down and to the right in shadowColor, then the text in textColor.
   */
  private static void drawShadowText(Graphics graphics, String text, int x, int y, int anchor) {
      graphics.setColor(Settings.shadowColor);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.setColor(Settings.textColor);
      graphics.drawString(text, x, y, anchor);
  }

  /**
   * Draws the shadow in the given colour, then the text in red.
   */
  private static void drawColoredText(Graphics graphics, String text, int x, int y, int width, int anchor, int color) {
      graphics.setColor(color);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.setColor(0xFF0000);
      graphics.drawString(text, x, y, anchor);
  }

  private static void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
      drawTriangleAt(graphics, x1, y1, x2, y2, x3, y3, 0, 0);
  }

  /**
   * Outlines the triangle shifted by the offset; nothing is filled.
   */
  private static void drawTriangleAt(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int offsetX, int offsetY) {
      graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
      graphics.drawLine(x1 + offsetX, y1 + offsetY, x3 + offsetX, y3 + offsetY);
      graphics.drawLine(x3 + offsetX, y3 + offsetY, x2 + offsetX, y2 + offsetY);
  }

  public static int polarX(int screenX, int screenY) {
      // Turns the screen point (screenX, screenY) about (centerX, centerY) by headingRad and
      // returns its new x. The y axis is flipped so a positive heading turns counter-clockwise on
      // screen. polarY returns the matching y.
      int x = screenX - centerX;
      int y = centerY - screenY;
      return (int) (Math.sqrt(x * x + y * y) * Math.cos(AppStrings.atan2(y, x) + headingRad) + centerX);
  }

  /**
   * Applies the same turn as polarX and returns y, with the axis flipped back to screen direction.
   */
  public static int polarY(int x, int y) {
      x -= centerX;
      y = centerY - y;
      return (int) (centerY - Math.sqrt(x * x + y * y) * Math.sin(AppStrings.atan2(y, x) + headingRad));
  }

  /**
   * Maps a size to a step from 3 to 14, then scales it by screenWidth/120. Sizes of 0 or less
   * count as 2. Example: size 10 gives 11, which becomes 22 on a 240-pixel-wide screen.
   */
  private static int scaledSize(int size) {
      int scaled;
      if (size <= 0) {
          size = 2;
      }

      if (size < 2) {
          scaled = 3;
      } else if (size < 3) {
          scaled = 5;
      } else if (size < 4) {
          scaled = 6;
      } else if (size < 5) {
          scaled = 7;
      } else if (size < 8) {
          scaled = 9;
      } else if (size < 12) {
          scaled = 11;
      } else if (size < 20) {
          scaled = 12;
      } else if (size < 50) {
          scaled = 13;
      } else {
          scaled = 14;
      }

      scaled *= GameCanvas.screenWidth;
      scaled /= 120;
      return scaled;
  }

  private void updateScaleBar(double lat, int zoom, int pixels) {
      lat = Math.abs(lat);
      // pixels / pixelsPerDegree gives degrees of longitude. Times pi/180 gives radians, times
      // 40000/(2 pi) gives km along the equator, and cos(latitude) shrinks that to the parallel.
      double dist = pixels / AppStrings.pixelsPerDegree(zoom);
      dist = dist * 0.017453292519943295 * 40000.0d / 6.283185307179586 * Math.cos(lat * 0.017453292519943295);

      int i = -1;
      // Example: a dist of 1.11 km passes 0.00001 up to 1 without stopping, stops at 2 and takes
      // the next entry, 1, so the bar reads 1 km.
      for (int z = scaleBarSteps.length - 1; z >= 0; z--) {
          if (dist < scaleBarSteps[z]) {
              i = z + 1;
              break;
          }
      }

      // scaleBarSteps is scanned from its last entry back. With the steps in descending order, i ends
      // on the largest step not above dist.
      scaleBarDistance = (int) scaleBarSteps[i];

      // Steps under 1 km truncate to 0 here and are shown in metres instead, so 0.5 becomes 500.
      if (scaleBarDistance > 0) {
          scaleBarUnit = LangHolder.getText(23); // km
      } else {
          scaleBarDistance = (int) (scaleBarSteps[i] * 1000.0); // m
          scaleBarUnit = LangHolder.getText(123);
      }

      // 6366.197723675814 is 40000/2π, the same radius. The chosen step in km is turned into
      // radians at this latitude, then into pixels, so scaleBarLength is the pixel length spanning that
      // step.
      scaleBarLength = (int) (scaleBarSteps[i] / (6366.197723675814 * Math.cos(lat * 0.017453292519943295)) * AppStrings.pixelsPerRadian(zoom));
  }

  private void changeLevel(int delta) {
      // Keeps level within 1 to 20 and ignores a step that would leave that range, so level 19
      // plus 3 stays 19. Each accepted step replaces the pending switch, which runs 1.5 s later
      // with the centre and choices of the last step.
      if (level + delta <= 0) {
        return;
      }
      if (level + delta > 20) {
        return;
      }
      level += delta;

      if (pendingSwitch != null) {
        pendingSwitch.cancel();
      }
      pendingSwitch = new Dialog(level, centerLat, centerLon, chosenCategory, chosenItem, chosenSourceIndex);
      timer.schedule(pendingSwitch, 1500);

      updateStatus();
      return;
  }

  public final void setCenter(double lat, double lon) {
    // Converts the position to map pixels at the current scale without changing the zoom.
    cameraX = AppStrings.lonToX(lon, scale);
    cameraY = AppStrings.latToY(lat, scale);
  }

  public final void setCenterAndScale(double lat, double lon, int z) {
    // Sets both zoom fields and the camera together, then refreshes the status text.
    scale = z;
    level = z;
    cameraX = AppStrings.lonToX(lon, scale);
    cameraY = AppStrings.latToY(lat, scale);
    updateStatus();
  }

  public final void setMenu(MenuData menu) {
      // Builds a new type 2 waypoint from the menu data and makes it the selection.
      selectedItem = new Waypoint((byte)2);
      selectedItem.setFrom(menu);
  }

  public final void updateStatus() {
      // statusShownUntil becomes a deadline 5 s ahead.
      statusShownUntil = System.currentTimeMillis() + 5000;
      StringBuffer buffer = new StringBuffer();

      // The text is the source label from chosenCategory, then the item label for sources outside
      // category 8, then the level. Example: category 0, item 3 and level 12 give sourceLabel0,
      // text 257 and " M:12".
      if (chosenCategory == 0) {
        buffer.append(AppStrings.sourceLabel0);
      } else if (chosenCategory == 4) {
        buffer.append(AppStrings.sourceLabel4);
      } else if (chosenCategory == 8) {
          try {
              // chosenSourceIndex 0 shows label 207. 1..externalNames.length name an external source after
              // 'E', higher values an internal one after 'I'. Example: 3 external names and
              // chosenSourceIndex 5 read internalNames[1]. An out-of-range index is swallowed and the name
              // is left out.
              if (chosenSourceIndex == 0) {
                  buffer.append(LangHolder.getText(207));
              } else {
                  if (chosenSourceIndex <= Settings.externalNames.length) {
                      buffer.append('E').append(' ').append(Settings.externalNames[chosenSourceIndex - 1]);
                  } else {
                      buffer.append('I').append(' ').append(Settings.internalNames[chosenSourceIndex - Settings.externalNames.length - 1]);
                  }
              }
          } catch (Throwable ignored) {
          }
      } else if (chosenCategory == 12) {
        buffer.append(AppStrings.sourceLabel12);
      } else if (chosenCategory == 16) {
        buffer.append(AppStrings.sourceLabel16);
      } else if (chosenCategory == 20) {
        buffer.append(AppStrings.sourceLabel20);
      } else if (chosenCategory == 24) {
        buffer.append(AppStrings.sourceLabel24);
      } else if (chosenCategory == 28) {
        buffer.append(AppStrings.sourceLabel28);
      }

      if (chosenCategory != 8) {
          if (chosenItem == 1) {
              buffer.append(LangHolder.getText(150));
          } else if (chosenItem == 2) {
              buffer.append(LangHolder.getText(90));
          } else if (chosenItem == 3) {
              buffer.append(LangHolder.getText(257));
          }
      }

      // The text shows the level rather than the scale, so a pending zoom appears at once.
      buffer.append(' ').append('M').append(':').append(level);

      statusText = buffer.toString();
  }

  public final void selectMapType(byte category) {
      // The low two bits are the item and bits 2 to 4 the category, so 18 gives category 16 and
      // item 2. A type with no table entry leaves everything as it was. The break only ends the
      // inner loop.
      byte categories = (byte)(category & 3);
      category = (byte)(category & 28);
      for (int k = 0; k < categoryCodes.length; k++) {
          if (category == categoryCodes[k]) {
              for (int q = 0; q < categoryItems[k].length; q++) {
                  if (categories == categoryItems[k][q]) {
                      categoryIndex = k;
                      itemSlot = q;
                      mapCategory = categoryCodes[categoryIndex];
                      mapItem = categoryItems[categoryIndex][itemSlot];
                      chosenCategory = mapCategory;
                      chosenItem = mapItem;
                      break;
                  }
              }
          }
      }
      updateStatus();
  }

  public final void selectSource(byte newSource, boolean autoZoom) {
      if (newSource == sourceIndex) {
          return;
      }
      if (tileStore != null) {
          tileStore.cancel();
      tileStore = null;
      }

      // newSource 1..externalSources.length picks an external source. Higher values address
      // internal sources by a 1-based index after them. 0 closes the store and opens nothing, yet
      // is still stored.
      if (newSource > 0 && newSource <= Settings.externalSources.length) {
          // The second argument is false when autoZoom or flag 1 is set, the same condition that
          // moves the view for an internal source.
          tileStore = new TileStore(Settings.externalSources[newSource - 1], !(autoZoom || Settings.isFlagSet((byte)1)));
      }
      else if (newSource > 0 && Settings.internalSources.length > 0) {
          int index = newSource - Settings.externalSources.length;
          // The internal source is opened with its 1-based index past the external ones.
          host.openInternalSource(index);
          if (autoZoom || Settings.isFlagSet((byte)1)) {
              index--;
              // internalPositions holds lat, lon, zoom triples, so the 1-based index is made
              // 0-based first. Example: 2 external sources and newSource 4 give index 2 and read
              // entries 3, 4 and 5.
              int i = index * 3;
              setCenterAndScale(Settings.internalPositions[i], Settings.internalPositions[i + 1],
                      (int)Settings.internalPositions[i + 2]);
          }
      }
      // The index is stored in setting 1, which the constructor reads back at the next start.
      sourceIndex = newSource;
      Settings.setSetting((byte)1, newSource);
  }

  private void nextItem() {
    if (chosenCategory == 8) {
      // chosenSourceIndex cycles through 0..externalSources.length + internalSources.length and wraps to 0
      // after the last.
      chosenSourceIndex = (chosenSourceIndex >= Settings.externalSources.length + Settings.internalSources.length ? (byte)0 : (byte)(chosenSourceIndex + 1));
    } else {
      // Other categories step itemSlot through the current categoryItems row with wrap-around.
      itemSlot = (itemSlot >= categoryItems[categoryIndex].length - 1) ? 0 : itemSlot + 1;
      chosenItem = categoryItems[categoryIndex][itemSlot];
    }

    if (pendingSwitch != null) {
      pendingSwitch.cancel();
    }
    // The switch carries the chosen category, item and source, not the ones shown now.
    pendingSwitch = new Dialog(level, centerLat, centerLon, chosenCategory, chosenItem, chosenSourceIndex);
    timer.schedule(pendingSwitch, 1500);

    updateStatus();
    return;
  }

  private void nextCategory() {
    // Moves to the next category with wrap-around. itemSlot is kept if the new row is long enough,
    // otherwise reset to 0; slot 2 moving into a one-item row becomes 0.
    categoryIndex = (categoryIndex >= categoryCodes.length - 1) ? 0 : categoryIndex + 1;
    chosenCategory = categoryCodes[categoryIndex];

    if (itemSlot > categoryItems[categoryIndex].length - 1) {
        itemSlot = 0;
    }
    chosenItem = categoryItems[categoryIndex][itemSlot];

    if (pendingSwitch != null) {
      pendingSwitch.cancel();
    }
    pendingSwitch = new Dialog(level, centerLat, centerLon, chosenCategory, chosenItem, chosenSourceIndex);
    timer.schedule(pendingSwitch, 1500);

    updateStatus();
    return;
  }

  private void toggleCommands() {
      // With flag 10 set, the visibility is also recorded in Settings and the update task is
      // started.
      fullVersion = (fullVersion ) || (Settings.isFlagSet((byte)10));
      commandsHidden = !commandsHidden;
      // The listener is detached before the commands are removed and reattached before they are
      // added back. pauseCommand returns only while setting 0 is on.
      if(commandsHidden) {
          setCommandListener(null);
          removeCommand(goToCommand);
          removeCommand(waypointsCommand);
          removeCommand(gpsCommand);
          removeCommand(menuCommand);
          removeCommand(refreshCommand);
          removeCommand(settingsCommand);
          removeCommand(infoCommand);
          removeCommand(exitCommand);
          removeCommand(pauseCommand);
          // A loop task is started on both paths.
          GameCanvas.startLoopTask();
          if(Settings.isFlagSet((byte)10)) {
              Settings.commandsVisible = false;
              Settings.changed = true;
              GameCanvas.startUpdateTask();
          }
      } else {
          setCommandListener(this);
          addCommand(goToCommand);
          addCommand(waypointsCommand);
          DeviceInfo.detect();
          addCommand(gpsCommand);
          addCommand(menuCommand);
          addCommand(refreshCommand);
          addCommand(settingsCommand);
          addCommand(infoCommand);
          addCommand(exitCommand);
          if((Settings.isFlagSet((byte)0))) {
              addCommand(pauseCommand);
          }
          GameCanvas.startLoopTask();
          if(Settings.isFlagSet((byte)10)) {
              Settings.commandsVisible = true;
              Settings.changed = true;
              GameCanvas.startUpdateTask();
          }
      }
  }

  /**
   * Pointer drag
   */
  protected final void pointerDragged(int x, int y) {
      if (dragBlocked) {
          return;
      }
      // Moves the camera by the pointer's offset from the press point, so the map follows the
      // finger. Each axis moves only while the result stays more than 5 pixels inside 0 and
      // scaleLimit(scale). Example: a press at x 100 with camera x 1000, dragged to x 80, gives
      // camera x 1020.
      if(pressX == x && pressY == y)
          return;
      dragged = true;
      int deltaX;
      int deltaY;
      // In mirrored mode the camera's x follows the pointer's vertical movement and its y the
      // horizontal one.
      if(mirrored) {
         deltaX = -pressX + x;
         deltaY = pressY - y;
      } else {
         deltaX = pressX - x;
         deltaY = pressY - y;
      }

      if (deltaX > 0) {
          if (pressCameraX + deltaX < AppStrings.scaleLimit(scale) - 5) {
              if(mirrored) {
                cameraX = pressCameraX + deltaY;
              } else {
                  cameraX = pressCameraX + deltaX;
              }

          }
      } else if (pressCameraX + deltaX > 5) {
          if(mirrored) {
            cameraX = pressCameraX + deltaY;
          } else {
            cameraX = pressCameraX + deltaX;
          }
      }

      if (deltaY > 0) {
          if (pressCameraY + deltaY < AppStrings.scaleLimit(scale) - 5) {
              if(mirrored) {
                cameraY = pressCameraY + deltaX;
              } else {
                  cameraY = pressCameraY + deltaY;
              }
          }
      } else if (pressCameraY + deltaY > 5) {
          if(mirrored) {
              cameraY = pressCameraY + deltaX;
          } else {
            cameraY = pressCameraY + deltaY;
          }
      }

      repaint();
  }

    protected final void pointerPressed(int x,int y) {
        lastPointerTime = System.currentTimeMillis();

        // Only a press that starts a pan below sets the tap time, so the release of one that a
        // button, the HUD or a page edge took is no long press.
        pressTime = Long.MAX_VALUE;
        if (!firstPressDone) { // the very first touch is ignored
            firstPressDone = true;
            dragged = true; // so its release does not pan either
            return;
        }

        // Set now, so any early return below leaves the release without a pan and the press
        // without drag handling.
        dragged = true;
        dragBlocked = true;

        // The eight on-screen buttons exist only when currentPage is 1. When mirrored, the display
        // is rotated: the pointer y is tested against a button's x range, and screenHeight - x is
        // tested against its y range.
        if (currentPage == 1) {
            // on-screen buttons (mirrored or not)
            if ((!mirrored && x > zoomOutButtonX && x < zoomOutButtonX+buttonSize && y > zoomOutButtonY && y < zoomOutButtonY+buttonSize)
                    || (mirrored && y > zoomOutButtonX && y < zoomOutButtonX+buttonSize && screenHeight-x > zoomOutButtonY && screenHeight-x < zoomOutButtonY+buttonSize)) {
                changeLevel(-1);
                repaint();
                return;
            }
            if ((!mirrored && x > zoomInButtonX && x < zoomInButtonX+buttonSize && y > zoomInButtonY && y < zoomInButtonY+buttonSize)
                    || (mirrored && y > zoomInButtonX && y < zoomInButtonX+buttonSize && screenHeight-x > zoomInButtonY && screenHeight-x < zoomInButtonY+buttonSize)) {
                changeLevel(1);
                repaint();
                return;
            }
            if ((!mirrored && x > categoryButtonX && x < categoryButtonX+buttonSize && y > categoryButtonY && y < categoryButtonY+buttonSize)
                    || (mirrored && y > categoryButtonX && y < categoryButtonX+buttonSize && screenHeight-x > categoryButtonY && screenHeight-x < categoryButtonY+buttonSize)) {
                nextCategory();
                repaint();
                return;
            }
            if ((!mirrored && x > itemButtonX && x < itemButtonX+buttonSize && y > itemButtonY && y < itemButtonY+buttonSize)
                    || (mirrored && y > itemButtonX && y < itemButtonX+buttonSize && screenHeight-x > itemButtonY && screenHeight-x < itemButtonY+buttonSize)) {
                nextItem();
                repaint();
                return;
            }
            if ((!mirrored && x > fullScreenButtonX && x < fullScreenButtonX+buttonSize && y > fullScreenButtonY && y < fullScreenButtonY+buttonSize)
                    || (mirrored && y > fullScreenButtonX && y < fullScreenButtonX+buttonSize && screenHeight-x > fullScreenButtonY && screenHeight-x < fullScreenButtonY+buttonSize)) {
                // Full-screen mode is toggled and stored in Settings.
                Settings.fullScreen = !Settings.fullScreen;
                setFullScreenMode(Settings.fullScreen);
                repaint();
                return;
            }
            if ((!mirrored && x > panLockButtonX && x < panLockButtonX+buttonSize && y > panLockButtonY && y < panLockButtonY+buttonSize)
                    || (mirrored && y > panLockButtonX && y < panLockButtonX+buttonSize && screenHeight-x > panLockButtonY && screenHeight-x < panLockButtonY+buttonSize)) {
                // The pan lock button does what key 5 does on the map page.
                if (currentPage == 1) panLocked = !panLocked;
                repaint();
                return;
            }
            if ((!mirrored && x > optionsButtonX && x < optionsButtonX+buttonSize && y > optionsButtonY && y < optionsButtonY+buttonSize)
                    || (mirrored && y > optionsButtonX && y < optionsButtonX+buttonSize && screenHeight-x > optionsButtonY && screenHeight-x < optionsButtonY+buttonSize)) {
                toggleOptionsMenu();
                repaint();
                return;
            }
            if ((!mirrored && x > rotateButtonX && x < rotateButtonX+buttonSize && y > rotateButtonY && y < rotateButtonY+buttonSize)
                    || (mirrored && y > rotateButtonX && y < rotateButtonX+buttonSize && screenHeight-x > rotateButtonY && screenHeight-x < rotateButtonY+buttonSize)) {
                // The rotate button switches mirrored mode and forces a relayout on the next
                // paint.
                mirrored = !mirrored;
                needsLayout = true;
                repaint();
                return;
            }
        }

		// Hud on-screen list touch
		if (hudPanel != null) {
			Hud h = hudPanel;
			boolean hit = false;
			if(!instance.mirrored) {
				if (x >= h.left && x <= h.left + h.width) {
					// List rows stack upward from bottom - padding, so row 0 is the lowest.
					// Example: bottom=300, padding=10, itemSize=20, y=275 gives idx
					// (300-275-10)/20 = 0. This bound keeps idx within 0..count-1.
					if (y > (h.bottom - h.padding) - h.count * h.itemSize && y <= h.bottom - h.padding) {
						int idx = (h.bottom - y - h.padding) / h.itemSize;
						hit = h.handleKey(((ListEntry)h.currentMenu.items.get(idx)).keyCode);
					}
				}
			}else{
				if (y >= h.left && y <= h.left + h.width) {

					if (x < h.left + h.count * h.itemSize && x >= h.left) {
						int idx = (x - h.left) / h.itemSize;
						hit = h.handleKey(((ListEntry)h.currentMenu.items.get(idx)).keyCode);

					}
				}
			}
			if (hit) {
				return;
			}
		}

        // While panning is locked or the page is not the map, the screen is a 3 by 3 grid. Top and
        // bottom middle cells change page, and left and right middle cells step the page option;
        // mirrored mode swaps these roles. Example: on 240 by 320, the top middle cell is x 81 to
        // 159 with y below 106.
        if (panLocked || currentPage != 1) {
            int w3 = screenWidth/3, w23 = w3+w3;
            int h3 = screenHeight/3, h23 = h3+h3;
            if (y<h3 && x>w3 && x<w23) {
                if(mirrored) cycleOption(false); else nextPage();
                repaint();
                return;
            }
            if (y>h23 && x>w3 && x<w23) {
                if(mirrored) cycleOption(true); else previousPage();
                repaint();
                return;
            }
            if (x<w3 && y>h3 && y<h23) {
                if(mirrored) previousPage(); else cycleOption(false);
                repaint();
                return;
            }
            if (x>w23 && y>h3 && y<h23) {
                if(mirrored) nextPage(); else cycleOption(true);
                repaint();
                return;
            }
            // Any other cell records the tap time, point and camera and clears dragged, so
            // pointerReleased runs its long-press and pan steps.
            pressX = x;
            pressY = y;
            pressCameraX = cameraX;
            pressCameraY = cameraY;
            pressTime = System.currentTimeMillis();
            dragged = false;
            return;
        }

        // start a drag on the main screen
        dragged = false;
        dragBlocked = false;
        // Remember the pointer and the camera at press time.
        // pointerReleased measures its offsets from these.
        pressX = x;
        pressY = y;
        pressCameraX = cameraX;
        pressCameraY = cameraY;
        pressTime = System.currentTimeMillis();

    }

    protected final void pointerReleased(int x,int y) {

        // homeItem is deactivated and reset on every release, before any branch below can return.
        if (homeItem != null) {
            homeItem.deactivate();
            homeItem.reset();
        }

        // long press without moving
        if (System.currentTimeMillis() - pressTime > 1500L) {
            if (Math.abs(x-pressX)<5 && Math.abs(y-pressY)<5) {
                // The form gets the coordinate under the finger: its offset from the canvas centre
                // added to the camera. Example: on a 240 by 320 canvas, x 200 lies 80 pixels east
                // of the camera.
                showWaypointForm(AppStrings.pixelToLat(cameraY + y - getHeight()/2, scale),
                        AppStrings.pixelToLon(cameraX + x - getWidth()/2, scale));
                repaint();
                return;
            }
        }

        if (dragged) return;

        // A plain tap recentres the map on the tapped point. The offset from the centre is added
        // to the camera at press time, within the same 5-pixel margins as a drag. Example: centre
        // x 120 and a tap at x 200 move the camera 80 pixels east.
        int dx = mirrored? centerX - x : x - centerX;
        int dy = y - centerY;

        if (dx > 0) {
            if (pressCameraX + dx < AppStrings.scaleLimit(scale) - 5) {
                if(mirrored) cameraX = pressCameraX + dy; else cameraX = pressCameraX + dx;
            }
        } else if (pressCameraX + dx > 5) {
            if(mirrored) cameraX = pressCameraX + dy; else cameraX = pressCameraX + dx;
        }

        if (dy > 0) {
            if (pressCameraY + dy < AppStrings.scaleLimit(scale) - 5) {
                if(mirrored) cameraY = pressCameraY + dx; else cameraY = pressCameraY + dy;
            }
        } else if (pressCameraY + dy > 5) {
            if(mirrored) cameraY = pressCameraY + dx; else cameraY = pressCameraY + dy;
        }

        repaint();
    }

    protected final void keyPressed(int keyCode) {
        // Key events go to handleKey as type 1 for press, 2 for release and 3 for repeat.
        handleKey((byte) 1,keyCode);
    }

    protected final void keyReleased(int keyCode) {
        handleKey((byte) 2,keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        handleKey((byte) 3,keyCode);
    }

    /**
     * Digit keys 1 to 9 and star do nothing on press; their short action runs on release, which
     * lets a repeat turn a hold into a long press first. Key 0, pound and the arrow keys act on
     * press and again on each repeat.
     */
    private void handleKey(byte keyType,int keyCode) {

        // While exiting every key is swallowed, but the screen is still redrawn.
        if (exiting) {
            repaint();
            return;
        }

        long now = System.currentTimeMillis();
        // Flag 7 selects continuous panning by the pan thread instead of one step per event.
        boolean continuousPan = Settings.isFlagSet((byte) 7);

        if (keyType == 1) {
            if (keyCode == KEY_STAR || keyCode == KEY_NUM0 || keyCode == KEY_NUM1 || keyCode == KEY_NUM2 ||
                keyCode == KEY_NUM3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5 || keyCode == KEY_NUM6 ||
                keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9) {

                // Shifts the key log one place and puts the new code in front.
                for (int i = recentKeys.length-1; i > 0; i--) recentKeys[i] = recentKeys[i-1];
                recentKeys[0] = keyCode;
            }
        }

        // While commandsHidden is set, only the star key gets through.
        if (commandsHidden && keyCode != KEY_STAR) return;

        boolean wakePanThread = false;

        if (keyType == 2) {
            // Any release stops continuous panning and resets the step.
            panDirectionX = 0;
            panDirectionY = 0;
            panStep = 1;
            if (keyCode != KEY_STAR && keyCode != KEY_NUM4 && keyCode != KEY_NUM6 && keyCode != KEY_NUM5 &&
                keyCode != KEY_NUM1 && keyCode != KEY_NUM3 && keyCode != KEY_NUM7 && keyCode != KEY_NUM9 &&
                keyCode != KEY_NUM2 && keyCode != KEY_NUM8) return;
            // longPressDone is set when a repeat already fired the long-hold action. That keeps the
            // release from also running the short action.
            if (longPressDone) return;
            if (commandsHidden) return;
            if (homeItem != null) {
                homeItem.deactivate();
                homeItem.reset();
            }
        }

        if (keyType == 1) {
            if (homeItem != null) homeItem.deactivate();
            // Without continuous panning, a running pan thread is asked to stop and is woken. With
            // it, a thread is started if none runs.
            if (!continuousPan) {
                // stop the panning thread
                if (panThread != null) {
                    panThread.stopRequested = true;
                    synchronized(this){this.notifyAll();}
                }
                panThread = null;
            } else if (panThread == null) {
                panThread = new PanThread();
                panThread.start();
            }
            longPressDone = false;
            panStep = 1;
            keyPressTime = now;
            if (keyCode == KEY_STAR || keyCode == KEY_NUM4 || keyCode == KEY_NUM6 || keyCode == KEY_NUM5 ||
                keyCode == KEY_NUM1 || keyCode == KEY_NUM3 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9 ||
                keyCode == KEY_NUM2 || keyCode == KEY_NUM8) return;
        }

        if (keyType == 3) {
            if (keyCode == KEY_NUM5 || keyCode == KEY_NUM6 || keyCode == KEY_NUM4 ||
                keyCode == KEY_NUM1 || keyCode == KEY_NUM3 || keyCode == KEY_NUM7 ||
                keyCode == KEY_NUM9 || keyCode == KEY_NUM2 || keyCode == KEY_NUM8) {
                // A hold becomes a long press only after 1.3 s. Moving keyPressTime 1,000,000 ms
                // (about 16.7 minutes) ahead blocks further repeats of the same hold, and a new
                // press resets it.
                if (keyPressTime + 1300L > now) return;
                keyPressTime = now + 1000000L;
                longPressDone = true;
                if (keyCode == KEY_NUM5) runAction((byte) 4);
                else if (keyCode == KEY_NUM6) runAction((byte) 5);
                else if (keyCode == KEY_NUM4) runAction((byte) 6);
                else if (keyCode == KEY_NUM1) runAction((byte) 11);
                else if (keyCode == KEY_NUM3) runAction((byte) 12);
                else if (keyCode == KEY_NUM7) runAction((byte) 13);
                else if (keyCode == KEY_NUM9) runAction((byte) 14);
                else if (keyCode == KEY_NUM2) runAction((byte) 17);
                else if (keyCode == KEY_NUM8) runAction((byte) 18);
                repaint();
                return;
            } else if (keyCode == KEY_STAR) {
                // A star hold longer than 50 ms toggles the soft commands once.
                if (keyPressTime + 50L > now) return;
                keyPressTime = now + 1000000L;
                toggleCommands();
                longPressDone = true;
                return;
            } else {
                // held direction keys pan faster, up to a screen-size dependent limit
                if (screenWidth < 140) {
                    // Example: on a 128-pixel-wide screen, a held direction key reaches 10 pixels
                    // per step after nine repeats.
                    if (panStep < 10) panStep++;
                } else {
                    if (panStep < 20) panStep++;
                }
            }
        }

        // Marks user activity for the idle timer.
        IdleTimer.lastTime = now;
        if (keyType == 2 && keyCode != KEY_STAR && keyCode != KEY_NUM4 && keyCode != KEY_NUM6 && keyCode != KEY_NUM5 &&
            keyCode != KEY_NUM1 && keyCode != KEY_NUM3 && keyCode != KEY_NUM7 && keyCode != KEY_NUM9 &&
            keyCode != KEY_NUM2 && keyCode != KEY_NUM8) return;

        // the HUD list gets the key first
        boolean handled = false;
        if (hudPanel != null) {
            handled = hudPanel.handleKey(keyCode);
        }

        // Digit keys, star and pound are handled here; any other key goes to the game action
        // switch.
        if (!handled) switch (keyCode) {
            case KEY_NUM1:
                if (currentPage == 1) runAction((byte) 2);
                else if (currentPage == 8) {
                    // On page 8, points view 2 steps the selected item's index. Otherwise the key
                    // doubles pointsScale, which stops at 128 when starting from 1.
                    if (pointsView == 2) {
                        if (selectedItem != null) selectedItem.index++;
                    } else if (pointsScale < 128) pointsScale *= 2;
                }
                handled = true;
                break;
            case KEY_NUM5:
                // Key 5 flips the pan lock on the map page and the join flag on page 3; on any
                // other page it returns to the map page.
                if (currentPage == 1) {
                    panLocked = !panLocked;
                    handled=true;
                } else if (currentPage == 3) {
                    joinPoints = !joinPoints;
                    handled=true;
                } else { pageOrderIndex = 0; currentPage = 1; handled=true; }
                break;
            case KEY_NUM3:
                if (currentPage == 1) runAction((byte) 3);
                else if (currentPage == 8) {
                    if (pointsView == 2) {
                        if (selectedItem != null) selectedItem.index--;
                    } else if (pointsScale > 0.01) pointsScale *= 0.5;
                }
                handled = true;
                break;
            case KEY_NUM4:
                runAction((byte) 0);
                handled = true;
                break;
            case KEY_NUM6:
                runAction((byte) 1);
                handled = true;
                break;
            case KEY_NUM0:
                if (currentPage == 1) runAction((byte) 9);
                else if (currentPage == 5) {
                    // tripItem 7 only requests garbage collection. The other pages reset their own
                    // trip counters.
                    if (tripItem == 7) System.gc();
                    if (tripItem == 4) TripStats.resetTrip();
                    else if (tripItem == 3) TripStats.resetMaxSpeed();
                    else if (tripItem == 6) TripStats.resetAverage();
                    else if (tripItem == 2) TripStats.resetOdometer();
                    else if (tripItem == 1) { Settings.offsetValue=0.0F; Settings.offsetTime=0L; }
                }
                handled = true;
                break;
            case KEY_STAR:
                // Star opens or closes the options list, on release.
                toggleOptionsMenu();
                handled = true;
                break;
            case KEY_NUM7:
                runAction((byte) 7);
                handled = true;
                break;
            case KEY_NUM9:
                runAction((byte) 8);
                handled = true;
                break;
            case KEY_NUM2:
                runAction((byte) 15);
                handled = true;
                break;
            case KEY_NUM8:
                runAction((byte) 16);
                handled = true;
                break;
            case KEY_POUND:
                if (currentPage == 1) runAction((byte) 10);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            // In adjust mode the arrows nudge the tile offset at the current scale. On the
            // unlocked map page they pan; elsewhere up and down change page, and left and right
            // step the page option.
            int g = getGameAction(keyCode);
            switch(g) {
                case UP:
                    if (Settings.adjustMode) {
                        adjustOffsetY++;
                        adjustScale = (short) scale;
                        break;
                    }
                    // Mirrored mode turns the keys: up moves the camera left and left moves it
                    // down.
                    if (currentPage == 1 && !panLocked) {
                        if (continuousPan) {
                            if (mirrored) {
                                if (panDirectionX == 0) panDirectionX = -1;
                            } else {
                                if (panDirectionY == 0) panDirectionY = -1;
                            }
                            wakePanThread = true;
                        } else {
                            // A step is taken only while the camera stays inside 0 and
                            // scaleLimit(scale).
                            if (mirrored) {
                                if (cameraX - panStep > 0) cameraX -= panStep;
                            } else {
                                if (cameraY - panStep > 0) cameraY -= panStep;
                            }
                        }
                        break;
                    }
                    previousPage();
                    break;

                case LEFT:
                    if (Settings.adjustMode) {
                        adjustOffsetX++;
                        adjustScale = (short) scale;
                        break;
                    }
                    if (currentPage == 1) {
                        if (!panLocked) {
                            if (continuousPan) {
                                if (mirrored) {
                                    if (panDirectionY == 0) panDirectionY = 1;
                                } else {
                                    if (panDirectionX == 0) panDirectionX = -1;
                                }
                                wakePanThread = true;
                            } else {
                                if (mirrored) {
                                    if (cameraY + panStep < AppStrings.scaleLimit(scale)) cameraY += panStep;
                                } else {
                                    if (cameraX - panStep > 0) cameraX -= panStep;
                                }
                            }
                        }
                        break;
                    }
                    cycleOption(false);
                    break;

                case RIGHT:
                    if (Settings.adjustMode) {
                        adjustOffsetX--;
                        adjustScale = (short) scale;
                        break;
                    }
                    if (currentPage == 1) {
                        if (!panLocked) {
                            if (continuousPan) {
                                if (mirrored) {
                                    if (panDirectionY == 0) panDirectionY = -1;
                                } else {
                                    if (panDirectionX == 0) panDirectionX = 1;
                                }
                                wakePanThread = true;
                            } else {
                                if (mirrored) {
                                    if (cameraY - panStep > 0) cameraY -= panStep;
                                } else {
                                    if (cameraX + panStep < AppStrings.scaleLimit(scale)) cameraX += panStep;
                                }
                            }
                        }
                        break;
                    }
                    cycleOption(true);
                    break;

                case DOWN:
                    if (Settings.adjustMode) {
                        adjustOffsetY--;
                        adjustScale = (short) scale;
                        break;
                    }
                    if (currentPage == 1 && !panLocked) {
                        if (continuousPan) {
                            if (mirrored) {
                                if (panDirectionX == 0) panDirectionX = 1;
                            } else {
                                if (panDirectionY == 0) panDirectionY = 1;
                            }
                            wakePanThread = true;
                        } else {
                            if (mirrored) {
                                if (cameraX + panStep < AppStrings.scaleLimit(scale)) cameraX += panStep;
                            } else {
                                if (cameraY + panStep < AppStrings.scaleLimit(scale)) cameraY += panStep;
                            }
                        }
                        break;
                    }
                    nextPage();
                    break;

                // FIRE toggles the pan lock on the map page and the join flag on page 3; on any
                // other page it returns to the map page.
                case FIRE:
                    if (currentPage == 1) {
                        panLocked = !panLocked;
                        break;
                    } else if (currentPage == 3) {
                        joinPoints = !joinPoints;
                        break;
                    }
                    pageOrderIndex = 0;
                    currentPage = 1;
                    break;
                default:
                    break;
            }
        }

        // A continuous pan wakes the pan thread waiting on this canvas instead of repainting here.
        if (!wakePanThread) {
            repaint();
            return;
        }
        synchronized (this) {
            this.notifyAll();
        }
    }

	private void checkTrial() {
        // The check is skipped on platforms reporting j2me or ending in JAVASDK.
        if (!Settings.trialChecked) {
            String p = System.getProperty("microedition.platform");
            if (p.equals("j2me")) Settings.trialChecked = true;
            if (p.endsWith("JAVASDK")) Settings.trialChecked = true;
        }
        if (!Settings.trialChecked) {
            try { Settings.trialChecked = true; host.launchCheck();
            } catch (Throwable e) {}
        }
		// repeated at most once a day
		if (!dailyCheckDone && System.currentTimeMillis()-Settings.lastCheckTime>86400000L) {
            // The done flag and timestamp are set before the launch, so a failure does not repeat
            // the check in this session.
            try { dailyCheckDone = true;
            Settings.lastCheckTime = System.currentTimeMillis();
            host.launchCheck();
            new UpdateScreen(getWidth(),getHeight());
            } catch (Throwable e) {}
        }
    }

    /**
     * Sets entries of out from pairs of row codes in categoryCodes and cell values in categoryItems.
     * Entries are only ever set to true, never cleared, so the caller passes a cleared array of at
     * least 16 entries. categoryItems needs at least categoryCodes.length rows. Rows whose code is not a
     * multiple of 4 from 0 to 28 are ignored.
     */
    public final void collectFlags(boolean[] out) {

        // Reverses buildLayerTables: code 0 item 1 sets flag 1, item 3 sets flag 2, item 2 sets
        // flag 3, and likewise for the other codes. A cleared array filled after
        // buildLayerTables(f) therefore shows exactly the set flags of f.
        for (int i = 0; i < categoryCodes.length; i++) {
            if (categoryCodes[i] == 0) {
                for (int j = 0; j < categoryItems[i].length; j++) {
                    if (categoryItems[i][j] == 1) out[1] = true;
                    if (categoryItems[i][j] == 3) out[2] = true;
                    if (categoryItems[i][j] == 2) out[3] = true;
                }
            }
            if (categoryCodes[i] == 4) {
                for (int j = 0; j < categoryItems[i].length; j++) {
                    if (categoryItems[i][j] == 1) out[4] = true;
                    if (categoryItems[i][j] == 2) out[5] = true;
                }
            }
            if (categoryCodes[i] == 8) {
                for (int j = 0; j < categoryItems[i].length; j++) {
                    if (categoryItems[i][j] == 1) out[0] = true;
                }
            }
            if (categoryCodes[i] == 12) {
                for (int j = 0; j < categoryItems[i].length; j++) {
                    if (categoryItems[i][j] == 1) out[6] = true;
                    if (categoryItems[i][j] == 2) out[7] = true;
                }
            }
            if (categoryCodes[i] == 16) {
                for (int j = 0; j < categoryItems[i].length; j++) {
                    if (categoryItems[i][j] == 1) out[8] = true;
                    if (categoryItems[i][j] == 3) out[9] = true;
                    if (categoryItems[i][j] == 2) out[10] = true;
                }
            }
            if (categoryCodes[i] == 20) {
                for (int j = 0; j < categoryItems[i].length; j++) {
                    if (categoryItems[i][j] == 2) out[11] = true;
                    if (categoryItems[i][j] == 1) out[12] = true;
                }
            }
            if (categoryCodes[i] == 24) {
                for (int j = 0; j < categoryItems[i].length; j++) {
                    if (categoryItems[i][j] == 2) out[13] = true;
                }
            }
            if (categoryCodes[i] == 28) {
                for (int j = 0; j < categoryItems[i].length; j++) {
                    if (categoryItems[i][j] == 1) out[14] = true;
                    if (categoryItems[i][j] == 2) out[15] = true;
                }
            }
        }
    }

    // Builds the offset of each enabled flag group and the codes of the flags set within it.
    public final void buildLayerTables(boolean[] flags) {
        this.categoryCodes = null;
        this.categoryItems = null;
        int count = 0;
        int index = 0;
        // Counting pass: one group for each of the codes 0, 4, 8, 12, 16, 20, 24 and 28 whose
        // flags include a set one; flags needs at least 16 entries.
        if (flags[1] | flags[2] | flags[3])
            count++;
        if (flags[4] | flags[5])
            count++;
        if (flags[0])
            count++;
        if (flags[6] | flags[7])
            count++;
        if (flags[8] | flags[9] | flags[10])
            count++;
        if (flags[11] || flags[12])
            count++;
        if (flags[13])
            count++;
        if (flags[14] || flags[15])
            count++;
        // categoryCodes and categoryItems always have the same length, one entry per enabled group, and
        // row i of categoryItems belongs to the offset in categoryCodes[i]. The counting pass, the offset
        // pass and the code pass must keep the same group order. With no flag set, both tables are
        // empty.
        this.categoryCodes = new byte[count];
        this.categoryItems = new byte[count][];
        if (flags[1] | flags[2] | flags[3]) {
            this.categoryCodes[0] = 0;
            index++;
        }
        if (flags[4] | flags[5]) {
            this.categoryCodes[index] = 4;
            index++;
        }
        if (flags[0]) {
            this.categoryCodes[index] = 8;
            index++;
        }
        if (flags[6] | flags[7]) {
            this.categoryCodes[index] = 12;
            index++;
        }
        if (flags[8] | flags[9] | flags[10]) {
            this.categoryCodes[index] = 16;
            index++;
        }
        if (flags[11] || flags[12]) {
            this.categoryCodes[index] = 20;
            index++;
        }
        if (flags[13]) {
            this.categoryCodes[index] = 24;
            index++;
        }
        if (flags[14] || flags[15])
            this.categoryCodes[index] = 28;
        // Example: flags 1, 3 and 13 set give categoryCodes {0, 24} and categoryItems {{1, 2}, {2}},
        // because flag 1 maps to code 1, flag 3 to code 2 and flag 13 to code 2.
        int row = 0;
        // Each row lists its item codes in the same flag order that collectFlags reads them back.
        int groupSize1 = 0;
        if (flags[1] | flags[2] | flags[3]) {
            if (flags[1])
                groupSize1++;
            if (flags[2])
                groupSize1++;
            if (flags[3])
                groupSize1++;
            this.categoryItems[0] = new byte[groupSize1];
            int i = 0;
            if (flags[1]) {
                this.categoryItems[0][0] = 1;
                i++;
            }
            if (flags[2]) {
                this.categoryItems[0][i] = 3;
                i++;
            }
            if (flags[3])
                this.categoryItems[0][i] = 2;
            row++;
        }
        int groupSize2 = 0;
        if (flags[4] | flags[5]) {
            if (flags[4])
                groupSize2++;
            if (flags[5])
                groupSize2++;
            this.categoryItems[row] = new byte[groupSize2];
            int i = 0;
            if (flags[4]) {
                this.categoryItems[row][0] = 1;
                i++;
            }
            if (flags[5])
                this.categoryItems[row][i] = 2;
            row++;
        }
        int groupSize3 = 0;
        if (flags[0]) {
            if (flags[0])
                groupSize3++;
            this.categoryItems[row] = new byte[groupSize3];
            if (flags[0])
                this.categoryItems[row][0] = 1;
            row++;
        }
        int groupSize4 = 0;
        if (flags[6] | flags[7]) {
            if (flags[6])
                groupSize4++;
            if (flags[7])
                groupSize4++;
            this.categoryItems[row] = new byte[groupSize4];
            int i = 0;
            if (flags[6]) {
                this.categoryItems[row][0] = 1;
                i++;
            }
            if (flags[7])
                this.categoryItems[row][i] = 2;
            row++;
        }
        int groupSize5 = 0;
        if (flags[8] | flags[9] | flags[10]) {
            if (flags[8])
                groupSize5++;
            if (flags[9])
                groupSize5++;
            if (flags[10])
                groupSize5++;
            this.categoryItems[row] = new byte[groupSize5];
            int i = 0;
            if (flags[8]) {
                this.categoryItems[row][0] = 1;
                i++;
            }
            if (flags[9]) {
                this.categoryItems[row][i] = 3;
                i++;
            }
            if (flags[10])
                this.categoryItems[row][i] = 2;
            row++;
        }
        int groupSize6 = 0;
        if (flags[11] || flags[12]) {
            if (flags[11])
                groupSize6++;
            if (flags[12])
                groupSize6++;
            this.categoryItems[row] = new byte[groupSize6];
            int i = 0;
            if (flags[11]) {
                this.categoryItems[row][0] = 2;
                i++;
            }
            if (flags[12])
                this.categoryItems[row][i] = 1;
            row++;
        }
        int groupSize7 = 0;
        if (flags[13]) {
            if (flags[13])
                groupSize7++;
            this.categoryItems[row] = new byte[groupSize7];
            if (flags[13])
                this.categoryItems[row][0] = 2;
            row++;
        }
        int groupSize8 = 0;
        if (flags[14] || flags[15]) {
            if (flags[14])
                groupSize8++;
            if (flags[15])
                groupSize8++;
            this.categoryItems[row] = new byte[groupSize8];
            int i = 0;
            if (flags[14]) {
                this.categoryItems[row][0] = 1;
                i++;
            }
            if (flags[15])
                this.categoryItems[row][i] = 2;
        }
    }

    private void showWaypointForm(double lat, double lon) {
        // With setting 0 equal to 1, the point goes to the point list instead. It uses the GPS
        // position while the pan is locked and the map center otherwise, so lat and lon are unused and the
        // waypoint counter does not advance.
        if (Settings.getSetting((byte)0) == 1) {
            PointListScreen screen;
            (screen = new PointListScreen(this.waypoints, false)).creating = true;
            screen.point = new MenuModel(panLocked ? GpsPosition.latitude : centerLat, panLocked ? GpsPosition.longitude : centerLon, instance.scale, AppStrings.currentStamp(), 0);
            display.setCurrent(screen.buildForm());
            return;
        }
        // A route item as the selection is left alone, and no form opens.
        if (this.selectedItem == null) {
            this.selectedItem = Waypoint.create((byte)2);
        } else if (this.selectedItem instanceof RouteItem) {
            return;
        }
        CoordinatePoint point;
        // Only with an active route while the pan is locked does the point take the GPS fix, including
        // altitude, and the GPS point name. Otherwise it uses the passed coordinates with
        // altitude 0 and a "WP #n" name.
        if (this.gpsSession != null && panLocked) {
            point = new CoordinatePoint(GpsPosition.latitude, GpsPosition.longitude, GpsPosition.altitude, AppStrings.gpsPointName);
        } else {
            point = new CoordinatePoint(lat, lon, 0, (new StringBuffer()).append("WP #").append(String.valueOf(Settings.waypointCounter)).toString());
        }
        // The counter advances for both the GPS point and the manual point.
        Settings.waypointCounter++;
        this.selectedItem.addPoint(point);
        this.editForm = new Form(LangHolder.getText(218));
        this.nameField = new TextField(LangHolder.getText(222), point.name, 30, TextField.ANY);
        this.editForm.append(this.nameField);
        // Distance accepts up to 4 characters with default 100, and bearing up to 3 with default
        // 90. The offset choice starts on its first entry, which commandAction treats as no
        // offset.
        this.distanceField = new TextField((new StringBuffer()).append(LangHolder.getText(247)).append(", ").append(LangHolder.getText(123)).append("\n").toString(), "100", 4, TextField.ANY);
        this.bearingField = new TextField((new StringBuffer()).append(LangHolder.getText(268)).append(", ").append('\u00b0').append("\n").toString(), "90", 3, TextField.ANY);
        Image[] images = new Image[2];
        String[] labels;
        (labels = new String[2])[0] = LangHolder.getText(269);
        labels[1] = LangHolder.getText(270);
        this.offsetChoice = new ChoiceGroup(LangHolder.getText(271), Choice.EXCLUSIVE, labels, images);
        this.editForm.append(this.offsetChoice);
        this.editForm.append(this.distanceField);
        this.editForm.append(this.bearingField);
        this.editForm.setCommandListener(this);
        this.editOkCommand = new Command(LangHolder.getText(6), Command.ITEM, 1);
        this.editForm.addCommand(this.editOkCommand);
        this.editForm.addCommand(this.editCancelCommand);
        display.setCurrent(this.editForm);
    }

    public final void syncSelection() {
        // Replaces the selection with a copy of the home item.
        if (this.homeItem == null) {
            return;
        }
        this.selectedItem = this.homeItem.copy();
    }

    public final void repaintThrottled() {
        // Repaints at most once per 400 ms; calls in between are dropped, not deferred.
        if (this.lastPaintTime + 400L < System.currentTimeMillis()) {
            repaint();
            this.lastPaintTime = System.currentTimeMillis();
        }
    }

    public final void exportRoute() {
        // Builds a type 2 item from every stored waypoint, in list order, and saves it as a track.
        Waypoint route = Waypoint.create((byte)2);
        for (int i = 0; i < this.waypoints.size(); i++) {
            route.addItem((MenuModel) this.waypoints.elementAt(i));
        }
        route.name = LangHolder.getText(5);
        this.host.saveTrack(route);
    }

    // Draws a small icon of the given type inside a square of the given size.
    private static void drawButton(Graphics graphics, int x, int y, int size, byte type) {
        int inner;
        // inner is the square side, 4 pixels less than size; step is a quarter of it and half is
        // half of it. Example: size 30 gives inner 26, step 6 and half 13. Types 1 and 2 are the
        // minus and plus bars.
        int step = (inner = size - 4) / 4;
        int half = inner / 2;
        graphics.drawRect(x, y, inner, inner);
        if (type == 1 || type == 2)
            graphics.fillRect(x, y + half - step / 2, inner, step);
        if (type == 2)
            graphics.fillRect(x + half - step / 2, y, step, inner);
        if (type == 4)
            graphics.drawString(AppStrings.mapTypeIconText, x + half, y, Graphics.TOP | Graphics.HCENTER);
        if (type == 5)
            graphics.drawString(AppStrings.fullScreenIconText, x + half, y, Graphics.TOP | Graphics.HCENTER);
        // Types 3 and 6 change shape with alternateIcons and panLocked.
        if (type == 3)
            if (Settings.alternateIcons) {
                graphics.fillRect(x + step, y + step + step, half, half);
                graphics.fillRect(x + step + step, y + step, half, half);
            } else {
                graphics.fillRect(x + step, y + step, inner - half, step);
                graphics.drawRect(x + step, y + step, inner - half, half);
            }
        if (type == 6)
            if (panLocked) {
                graphics.drawLine(x, y, x + inner, y + inner);
                graphics.drawLine(x + inner, y, x, y + inner);
            } else {
                graphics.drawLine(x, y + half, x + inner, y + half);
                graphics.drawLine(x + half, y, x + half, y + inner);
            }
        if (type == 7)
            graphics.drawString(AppStrings.menuIconText, x + half, y, Graphics.TOP | Graphics.HCENTER);
        if (type == 8)
            graphics.drawString(AppStrings.rotationIconText, x + half, y, Graphics.TOP | Graphics.HCENTER);
    }

    public final void setRouteName(Object value) {
        // Stores the route name and starts a session with it.
        Settings.routeName = (String)value;
        instance.startTracking();
    }

    private void toggleOptionsMenu() {
        // A second call closes the list and clears its links to menus and owner.
        if (this.hudPanel != null) {
            Hud hud;
            (hud = this.hudPanel).topMenu = null;
            hud.selection = null;
            hud.owner = null;
            this.hudPanel = null;
            return;
        }
        // The list is built afresh on each open, so labels reflect the current settings. Rows for
        // a selected point, for GPS and for the track appear only when those exist.
        this.hudPanel = new Hud(this);
        // The third argument is read back as keyCode when a touch picks the row.
        ListEntry viewMenu = new ListEntry((new StringBuffer()).append("1 - ").append(LangHolder.getText(312)).toString(), (byte)15, 49);
        String unitsText = Settings.getSetting((byte)2) != 0 ? LangHolder.getText(25) : LangHolder.getText(26);
        viewMenu.add(new ListEntry(unitsText, (byte)1, 49));
        String splitText = this.hudLevel == 0 ? (new StringBuffer()).append(LangHolder.getText(313)).append("(1)").toString() :
                    this.hudLevel == 1 ? (new StringBuffer()).append(LangHolder.getText(313)).append("(2)").toString() :
                    this.hudLevel == 2 ? (new StringBuffer()).append(LangHolder.getText(313)).append("(3)").toString() :
                    (new StringBuffer()).append(LangHolder.getText(313)).append("(4)").toString();
        viewMenu.add(new ListEntry(splitText, (byte)16, 50));
        viewMenu.add(new ListEntry((new StringBuffer()).append("3 - ").append(LangHolder.getText(354)).toString(), (byte)20, 51));
        viewMenu.add(new ListEntry("4 - 2x", (byte)21, 52));
        if (this.selectedItem != null && this.selectedItem.mode == 1) {
            String arrowsText = !Settings.isFlagSet((byte)25) ? (new StringBuffer()).append("5 - ").append(LangHolder.getText(361)).append(" \u00a4").toString() :
                        (new StringBuffer()).append("5 - ").append(LangHolder.getText(361)).toString();
            viewMenu.add(new ListEntry(arrowsText, (byte)22, 53));
        }
        if (this.homeItem != null) {
            String homeText = this.homeHidden ? (new StringBuffer()).append("6 - ").append(LangHolder.getText(344)).toString() :
                        (new StringBuffer()).append("6 - ").append(LangHolder.getText(159)).append(' ').append(LangHolder.getText(128).toLowerCase()).toString();
            viewMenu.add(new ListEntry(homeText, (byte)23, 54));
        }
        String labelsText = Settings.showLabels ? LangHolder.getText(27) : LangHolder.getText(28);
        this.hudPanel.add(viewMenu).add(new ListEntry(labelsText, (byte)2, 50));
        if (this.selectedItem != null && this.selectedItem.selectedPoint() != null) {
            ListEntry submenu;
            (submenu = new ListEntry(LangHolder.getText(29), (byte)3, 51)).add(new ListEntry(LangHolder.getText(30), (byte)4, 49)).add(new ListEntry(LangHolder.getText(31), (byte)5, 50)).add(new ListEntry(LangHolder.getText(32), (byte)6, 51)).add(new ListEntry(LangHolder.getText(33), (byte)7, 52)).add(new ListEntry((new StringBuffer()).append("5 - ").append(LangHolder.getText(0)).toString(), (byte)18, 53));
            if (((Waypoint)this.selectedItem).category > 0) {
                if (((Waypoint)this.selectedItem).category != 5)
                    submenu.add(new ListEntry((new StringBuffer()).append("6 - ").append(LangHolder.getText(68)).toString(), (byte)8, 54));
                if (((Waypoint)this.selectedItem).category == 1 || ((Waypoint)this.selectedItem).category == 5)
                    submenu.add(new ListEntry((new StringBuffer()).append("7 - ").append(LangHolder.getText(57)).toString(), (byte)19, 55));
                if (this.selectedItem.storeId <= 0)
                    submenu.add(new ListEntry((new StringBuffer()).append("8 - ").append(LangHolder.getText(6)).toString(), (byte)17, 56));
            }
            this.hudPanel.add(submenu);
        }
        if (this.gpsSession != null) {
            String recordText = GpsPosition.recordTrack ? LangHolder.getText(197) : LangHolder.getText(196);
            String followText = GpsPosition.followPosition ? LangHolder.getText(203) : LangHolder.getText(204);
            this.hudPanel.add(new ListEntry(recordText, (byte)12, 53)).add(new ListEntry(followText, (byte)13, 54));
        }
        if (this.homeItem != null || this.gpsSession != null) {
            ListEntry submenu = new ListEntry(LangHolder.getText(297), (byte)9, 55);
            String trackText = GpsPosition.trackVisible ? LangHolder.getText(298) : LangHolder.getText(299);
            String logText = GpsPosition.logEnabled ? LangHolder.getText(301) : LangHolder.getText(300);
            submenu.add(new ListEntry(trackText, (byte)10, 49));
            if (this.gpsSession != null)
                submenu.add(new ListEntry(logText, (byte)11, 50));
            this.hudPanel.add(submenu);
        }
    }

    private static void cycleUnit() {
        byte current;
        byte next;
        // Steps the unit setting 0, 1, 2 and back to 0.
        if ((current = Settings.getSetting((byte)2)) < 2) {
            next = (byte)(current + 1);
        } else {
            next = 0;
        }
        Settings.setSetting((byte)2, next);
    }

    public final boolean handleMenuItem(ListEntry item, byte action) {
        // Each action flips or steps a setting and relabels its row. Every call marks the settings
        // dirty and reports the item as handled.
        switch (action) {
            case 1:
                cycleUnit();
                item.text = Settings.getSetting((byte)2) != 0 ? LangHolder.getText(25) : LangHolder.getText(26);
                break;
            case 2:
                Settings.showLabels = !Settings.showLabels;
                item.text = Settings.showLabels ? LangHolder.getText(27) : LangHolder.getText(28);
                break;
            case 4:
                this.selectedItem.selectNext();
                break;
            case 5:
                this.selectedItem.selectPrevious();
                break;
            case 6:
                this.selectedItem.selectFirst();
                break;
            case 7:
                this.selectedItem.selectLast();
                break;
            case 8:
                this.selectedItem.reverse();
                break;
            case 10:
                GpsPosition.trackVisible = !GpsPosition.trackVisible;
                item.text = GpsPosition.trackVisible ? LangHolder.getText(298) : LangHolder.getText(299);
                break;
            case 11:
                GpsPosition.logEnabled = !GpsPosition.logEnabled;
                item.text = GpsPosition.logEnabled ? LangHolder.getText(301) : LangHolder.getText(300);
                break;
            case 12:
                GpsPosition.recordTrack = !GpsPosition.recordTrack;
                item.text = GpsPosition.recordTrack ? LangHolder.getText(197) : LangHolder.getText(196);
                break;
            case 13:
                GpsPosition.followPosition = !GpsPosition.followPosition;
                item.text = GpsPosition.followPosition ? LangHolder.getText(203) : LangHolder.getText(204);
                break;
            case 16:
                // Steps the split layout from 0 to 3 and back, the same step as key action 26.
                this.hudLevel = this.hudLevel < 3 ? ((byte)(this.hudLevel + 1)) : ((byte)0);
                item.text = this.hudLevel == 0 ? (new StringBuffer()).append(LangHolder.getText(313)).append("(1)").toString() :
                            this.hudLevel == 1 ? (new StringBuffer()).append(LangHolder.getText(313)).append("(2)").toString() :
                            this.hudLevel == 2 ? (new StringBuffer()).append(LangHolder.getText(313)).append("(3)").toString() :
                            (new StringBuffer()).append(LangHolder.getText(313)).append("(4)").toString();
                break;
            case 17:
                // Only an item not yet stored, with storeId 0 or less, is saved; the list closes
                // afterwards.
                if (this.selectedItem.storeId <= 0)
                    this.host.saveTrack(this.selectedItem);
                toggleOptionsMenu();
                break;
            case 18:
                setCenter(((CoordinatePoint) this.selectedItem.selectedPoint()).latitude, ((CoordinatePoint) this.selectedItem.selectedPoint()).longitude);
                break;
            case 19:
                this.selectedItem.closeLoop();
                break;
            case 20:
                this.nightFilter = !this.nightFilter;
                break;
            case 21:
                this.magnifier = !this.magnifier;
                break;
            case 22:
                Settings.setFlag((byte)25, !Settings.isFlagSet((byte)25));
                item.text = !Settings.isFlagSet((byte)25) ? (new StringBuffer()).append("5 - ").append(LangHolder.getText(361)).append(" \u00a4").toString() :
                            (new StringBuffer()).append("5 - ").append(LangHolder.getText(361)).toString();
                break;
            case 23:
                this.homeHidden = !this.homeHidden;
                item.text = this.homeHidden ? (new StringBuffer()).append("6 - ").append(LangHolder.getText(344)).toString() :
                            (new StringBuffer()).append("6 - ").append(LangHolder.getText(159)).append(' ').append(LangHolder.getText(128).toLowerCase()).toString();
                break;
        }
        Settings.dirty = true;
        return true;
    }

    public static void showMain() {
        display.setCurrent(instance);
    }

    public static void showScreen(Displayable displayable) {
        display.setCurrent(displayable);
    }

    public static void showAlert(Alert alert, Displayable displayable) {
        display.setCurrent(alert, displayable);
    }

    public final void showWaypointList(boolean detailed) {
        PointListScreen screen = new PointListScreen(this.waypoints, detailed);

        display.setCurrent(screen);
    }

    /**
     * The alert stays until dismissed, and then displayable is shown.
     */
    public static void showModalAlert(String title, String message, AlertType type, Displayable displayable) {
        Alert alert;
        (alert = new Alert(title, message, null, type)).setTimeout(Alert.FOREVER);
        display.setCurrent(alert, displayable);
    }

    /**
     * The alert closes after 3.2 s, and then displayable is shown.
     */
    public static void showTimedAlert(String title, String message, AlertType type, Displayable displayable) {
        Alert alert;
        (alert = new Alert(title, message, null, type)).setTimeout(3200);
        display.setCurrent(alert, displayable);
    }

    // Runs the action that the settings bind to the given key slot.
    private void runAction(byte index) {
        // Settings.keyActions maps the key slot to an action number; handleKey passes slots 0 to
        // 18. Action numbers without a case, such as 19 and 24, do nothing.
        switch (Settings.keyActions[index]) {

            case 1:
                this.mirrored = !this.mirrored;
                this.needsLayout = true;
                break;
            case 2:
                break;
            case 3:
                SettingsScreen.instance.restoreFieldValues();
                break;
            case 4:
                changeLevel(1);
                break;
            case 5:
                changeLevel(-1);
                break;
            case 6:
                // Adds a waypoint at the map centre.
                showWaypointForm(centerLat, centerLon);
                break;
            case 7:
                SettingsScreen.instance.showSettingsForm();
                break;
            case 8:
                SettingsScreen.toggleMeasurement();
                break;
            case 9:
                SettingsScreen.showAbsentInLightVersion();
                break;
            case 10:
                this.nextCategory();
                break;
            case 11:
                this.nextItem();
                break;
            case 12:
                InfoScreen page = new InfoScreen();
                GameCanvas.display.setCurrent(page);
                break;
            case 13:
                if (this.selectedItem != null) {
                    this.selectedItem.selectNext();
                    break;
                }
                break;
            case 14:
                if (this.selectedItem != null) {
                    this.selectedItem.selectNearest();
                    break;
                }
                break;
            case 15:
                Settings.lightEnabled = !Settings.lightEnabled;
                break;
            case 16:
                GpsPosition.trackVisible = !GpsPosition.trackVisible;
                // Toggling the track also shows the target label for the next second, after which
                // the blink cycle restarts.
                this.labelHiddenUntil = System.currentTimeMillis();
                this.labelShownUntil = this.labelHiddenUntil + 1000L;
                break;
            case 17:
                SettingsScreen.showAbsentInLightVersionAgain();
                break;
            case 18:
                ExtraActions.show();
                break;
            case 20:
                if (this.gpsSession != null) {
                    this.gpsSession.refresh();
                    break;
                }
                break;
            case 21:
                changeLevel(3);
                break;
            case 22:
                changeLevel(-3);
                break;
            case 23:
                // Category 8 pages through mainPages followed by extraPages. Once chosenSourceIndex
                // reaches their combined length, the next press moves to the next category.
                if (this.chosenCategory == 8) {
                    if (this.chosenSourceIndex >= Settings.mainPages.length + Settings.extraPages.length) {
                        this.nextCategory();
                        return;
                    }
                    this.nextItem();
                    return;
                }
                // After the last slot of the current categoryItems row, this moves on to the next
                // category. buildLayerTables must have run, and categoryIndex must lie within
                // categoryItems.
                if (this.itemSlot >= this.categoryItems[this.categoryIndex].length - 1) {
                    this.nextCategory();
                } else {
                    this.nextItem();
                }
                return;
            case 25:
                this.nightFilter = !this.nightFilter;
                return;
            case 26:
                this.hudLevel = this.hudLevel < 3 ? ((byte)(this.hudLevel + 1)) : ((byte)0);
                return;
            case 27:
                cycleUnit();
                return;
            case 28:
                this.magnifier = !this.magnifier;
                return;
            case 29:
                this.refreshTiles();
                break;
            case 30:
                this.nextPage();
                break;
        }
    }

    public static void startUpdateTask() {
        // Cancels the running clock task and schedules a new one that starts after 200 ms and
        // repeats every Settings.updatePeriod. Failures are swallowed.
        try {
            if (Clock.current != null) {
                Clock.current.cancel();
            }
            Clock.current = new Clock();
            timer.schedule(Clock.current, 200L, Settings.updatePeriod);

        } catch (Throwable e) {}
    }

    private static void startLoopTask() {
        // Schedules a new LoopTask to run now and then every 1.5 s.
        try {
            timer.schedule(new LoopTask(), 0L, 1500L);

        } catch (Throwable e) {}
    }

    // Roughly shortens the text so that it fits into the given pixel width.
    private static String truncateText(String text, int maxWidth, Graphics graphics) {
        // The GPS point name is returned without being measured.
        if (text.equals(AppStrings.gpsPointName)) {
            return AppStrings.gpsPointName;
        }

        // Estimates how many characters fit from the average character width, then trims a further
        // 1/32. Example: 40 characters at 320 pixels into 232 give cut 29, and then 28 characters.
        // A text narrower than maxWidth is left whole.
        int stringWidth = graphics.getFont().stringWidth(text);
        int cut;
        if ((cut = maxWidth * text.length() / stringWidth) <= text.length()) {
            text = text.substring(0, cut * 31 / 32);
        }
        return text;
    }
}
