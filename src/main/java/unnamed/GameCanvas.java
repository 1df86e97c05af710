package unnamed;

import app.MapMidlet;

import java.io.InputStream;
import java.util.Timer;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import lang.LangHolder;

/**
 * Main map canvas: keeps the tile cache, the commands and the shutdown sequence.
 */
public final class GameCanvas extends Canvas implements Renderer, GpsCommandTarget, Runnable, CommandListener {

    public static Display display;
    public static GameCanvas instance;
    public static GameState gameHandler;
    public static boolean running = true;
    public InputHandler host;
    public TileStore musicPlayer;

    public static int cameraX, cameraY;
    public int scale = 1;
    public int level = 1;
    public static int gridRow;
    public byte mapIndex;
    private byte activeCategory;
    public byte gameMode;
    private byte activeItem;
    private byte[] bufferBytes;
    private byte[][] flagGrid;
    private int selectionIndex;
    private int categoryIndex;


    public Waypoint selectedItem;
    public Waypoint baseItem; // home point
    // cached map tiles
    public final ObjectList staticObjects = new ObjectList(); 
    public ObjectList movingObjects = new ObjectList();
    public ObjectList itemList = new ObjectList();
    private ObjectList waypoints = new ObjectList(); // waypoints
    private int cursorX, cursorY, maxTileX, maxTileY;
    private long lastTapTime;
    private long lastRedrawTime;
    private boolean showTargetLabel;
    private static boolean paused;
    // Commands
    private Command backCommand;
    private Command cmdSelect;
    private Command cancelCommand;
    private Command cmdMenu;
    private Command cmdBack;
    private Command backCommand2;
    private Command clearCommand;
    private Command exitCommand;
    private Command backCommand3;
    public Command aboutCommand;
    private GpsPosition activeRoute;
    private byte exitStage;
    private boolean paused2;
    private Form exitForm;
    private Command cmdHelp;
    private Command confirmNoCommand;
    private Dialog autoTimer;
    public static boolean debugMode;
    public static byte difficulty = 1;
    private static final byte[] levelOrder = {1, 2, 3, 4, 9, 5, 6, 10, 8};
    private static int animFrame;
    private static byte infoPage = 0;
    private static final byte[] tileOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10};
    private static final short[] pageLengths = {128, 187, 155, 248, 220, 355, 250, 288, 124, -1, 371};
    private static int fontSize; 
    private static byte cursorIndex = 0;
    private static final byte[] speedOrder = {0, 1, 3, 2};
    private static int menuOffset;
    private static byte musicIndex = 1;
    private static final byte[] mapOrder = {1, 3, 2, 4};
    private static int columnIndex;
    private boolean drawGrid = true;
    private static byte colorValue = 1;
    private static final byte[] CYCLE_VALUES = {1, 2, 3};
    private static int colorIndex;
    private static byte lineWidth = 0;
    private static final byte[] buttonOrder = {0, 1, 2, 3};
    private static int lineWidthIndex;
    public static byte scaleValue = 0;
    private static final byte[] scaleOrder = {0, 1};
    private static int originY;
    public static int cellWidth, cellHeight, screenWidth, screenHeight, centerX, centerY;
    public static double centerLat, centerLon;
    public static boolean flagDirty;
    private byte drawState = 1;
    private static int dragStartX2;
    private static int dragStartY;
    private static short lastCode;
    public boolean needsLayout = true;
    private static double cosCache;
    private static double headingRad;
    private int[] pixelBuffer;
    private int[] maskBuffer;
    private Image backBuffer;
    public static boolean busy;
    private boolean applyPixelFilter;
    private boolean applyMaskFilter;
    private boolean dialogShown;
    private Image iconImage;
    public boolean mirrored;
    private Image bufferImage;
    private byte hudLevel;
    private static Image largeFontBuffer;
    private static Image mediumFontBuffer;
    private static Image fontImage;
    private int distance;
    private int menuTop;
    private String distanceUnit;
    private double[] zoomSteps = {
        50000, 20000, 10000, 5000, 2000, 1000, 500, 200, 100, 50, 20,
        10, 5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002,
        0.001, 0.0005, 0.0002, 0.0001, 0.00005, 0.00002, 0.00001};
    private Dialog helpScreen;
    public String statusText = AppStrings.DEFAULT_LABEL;
    private long lastTouchTime;
    public byte intervalSeconds;
    public byte pageIndex;
    private static boolean busy2;
    private int menuCursor;
    private int menuX;
    private int dragStartX;
    private int dragOriginX;
    private int dragEndX;
    private int cellX0;
    private int cellX1;
    private int cellY0;
    private int cellY1;
    private int buttonSize;
    private int button3X;
    private int button4X;
    private int button3Y;
    private int button4Y;
    private int cellX4;
    private int cellY4;
    private int cellX5;
    private int cellY5;
    private int button7X;
    private int button7Y;
    private int cellX7;
    private boolean firstPress;
    private long lastEventTime;
    private boolean dragEnabled;
    private boolean dragged;
    private long lastTapTime2;
    private static byte gridMode = 1;
    private int[] colorPalette = {0, 0, 0, 0};
    private float arrowScale = 1.0F;
    private long lastActionTime;
    private boolean inputLocked;
    public static boolean fullVersion;
    public static boolean showTutorial;
    private boolean needsLayout2;
    HintPanel hintPanel;
    private Form editForm;
    private Command editOkCommand;
    private TextField nameField;
    private ChoiceGroup optionGroup;
    private TextField distanceField;
    private TextField bearingField;
    public SmsScreen assetLoader;
    private long lastPaintTime;
    private boolean altMode;
    private Hud hudPanel;
    public static byte dirCodeA;
    public static byte dirCodeB;
    private NetworkClient networkClient;

    public static Timer timer = new Timer();

    public final void setActiveTask(Waypoint task) {
        selectedItem = null;
        selectedItem = task;
    }

    public final Waypoint getActiveTask() {
        return selectedItem;
    }

    public final void loadTask(int id, byte type) {
        if (type == 3) { // home point
            Waypoint item = host.getWaypoint(id, type);
            this.baseItem = item;
            return;
        }
        selectedItem = host.getWaypoint(id, type);
    }

    /**
     * Upper bound on cached tiles. Low-memory mode keeps a single tile. Otherwise it counts the
     * 256-pixel tiles that can touch the screen, plus one spare per axis. A 240x320 screen gives
     * (0+2)*(1+2) = 6. The count is capped at 12, doubled in game mode 3, and then raised by half
     * when the extra cache is on (6 becomes 9).
     */
    private int getCacheCapacity() { // how many tiles to keep at one time
        if (Settings.lowMemoryMode) {
            return 1;
        }
        int count = ((screenWidth - 1) / 256 + 2) * ((screenHeight - 1) / 256 + 2);
        if (count > 12) {
            count = 12;
        }
        if (gameMode == 3) {
            count = count << 1;
        }
        return count + (Settings.extraTileCache ? count / 2 : 0);
    }

    /**
     * A tile counts as visible only at the current zoom and inside the inclusive tile range
     * cursorX..maxTileX by cursorY..maxTileY.
     */
    private boolean isInView(Tile tile) {
        if (tile.zoom != scale || tile.tileX < cursorX
                || tile.tileX > maxTileX
                || tile.tileY < cursorY
                || tile.tileY > maxTileY) {
            return false;
        }
        return true;
    }

    public final void releaseMemory() {
        Tile.releaseCache();
        synchronized (staticObjects) {
            staticObjects.clear();
        } // clean up tiles
        System.gc();
    }

    /**
     * Nothing is drawn unless the HUD level is 0. With count 0 the underline spans the full width
     * less a quarter height at each end. Otherwise only the index-th of count segments is
     * underlined. For example, width 240, height 40, index 1 and count 4 gives a line from x=65 to
     * x=120.
     */
    private void drawButton(int id, Graphics graphics, int height, byte style, int index, int count) {
        if (hudLevel != 0) {
            return;
        }
        int drawWidth = screenWidth;
        graphics.setColor(0x8000);
        graphics.fillRoundRect(0, 0, drawWidth, height, 10, 10);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(LangHolder.getString(id),
                centerX, 0, Graphics.TOP | Graphics.HCENTER);
        if (count == 0) {
            graphics.drawLine(height / 4, height, height / 4 + (drawWidth - height / 2), height);
            return;
        }
        // Left-pointing arrow in the left half-height square.
        graphics.fillTriangle(height / 4, height / 2, height / 2, height * 3 / 4, height / 2, height / 4);
        // Right-pointing arrow just to its right.
        graphics.fillTriangle(height / 2 + height / 2, height / 2, height / 2 + height / 4, height * 3 / 4, height / 2 + height / 4, height / 4);
        graphics.drawLine(height / 4 + (drawWidth - height / 2) * index / count, height, height / 4 + (drawWidth - height / 2) * (index + 1) / count, height);

    }

    /**
     * When flag 20 is set, every cached tile is handed to saveTile before the cache is dropped.
     * Any failure while saving is ignored, so the release and repaint still happen.
     */
    private void refreshTiles() {
        // Persist the cached tiles before they are released
        if (Settings.isFlagSet((byte) 20)) {
            try {
                synchronized (staticObjects) {
                    for (int idx = staticObjects.size() - 1; idx >= 0; idx--) {
                        host.saveTile((Tile) staticObjects.elementAt(idx));
                    }
                }
            } catch (Throwable t) {
            }
        }
        releaseMemory();
        repaint();
    }

    /**
     * Returns the cached tile for this position, or creates and caches a new one. It returns null
     * when map 8 is selected with a zero interval, or when the position is outside the grid for
     * the current scale.
     */
    private Tile getOrCreateTile(int tileX, int tileY, byte layer) {
        if (intervalSeconds == 0 && 8 == mapIndex) {
            return null;
        }
        if (tileX < 0
                || tileY < 0) {
            return null;
        }
        // Grid side length per scale: 1 below scale 2, then 2 << (scale - 2). Scale 2 gives 2, 3
        // gives 4, and 4 gives 8, so valid indices are 0..span-1.
        int span = scale < 2 ? 1 : 2 << (scale - 2);
        if (tileX >= span) {
            return null;
        }
        if (tileY >= span) {
            return null;
        }
        int idx;
        Tile tile = null;
        // At scale 1 there is only the single tile created at 0,0. Its lookup ignores layer and
        // map type.
        if (scale == 1) {
            synchronized (staticObjects) {
                for (idx = staticObjects.size() - 1; idx >= 0; idx--) {
                    tile = (Tile) staticObjects.elementAt(idx);
                    if (tile.tileX == tileX
                            && tile.tileY == tileY
                            && tile.zoom == scale) {
                        return tile;
                    }
                }
            }
        } else {
            // This lookup at higher scales matches all five keys. It reads the list without taking
            // the staticObjects lock.
            for (idx = staticObjects.size() - 1; idx >= 0; idx--) {
                tile = (Tile) staticObjects.elementAt(idx);
                if (tile.tileX == tileX
                        && tile.tileY == tileY
                        && tile.zoom == scale
                        && tile.layer == layer
                        && tile.mapType == mapIndex) { // find the desired one
                    return tile;
                }
            }
        }
        GameCanvas self = this;
        // No cached one found, create a new one
        synchronized (staticObjects) {
            // Above scale 1, one base-level tile or one tile deeper than the current zoom is
            // dropped first.
            if (self.scale > 1) {
                for (idx = 0; idx < self.staticObjects.size(); idx++) {
                    Tile candidate;
                    if ((candidate = (Tile) self.staticObjects.elementAt(idx)).zoom == 1
                            || candidate.zoom > self.scale) { // remove a base-level or deeper-zoom tile
                        self.staticObjects.removeAt(idx);
                        break;
                    }
                }
            }
            // The limit is the configured cache size plus the screen-derived capacity.
            if (self.staticObjects.size() > Settings.tileCacheSize + self.getCacheCapacity()) { // clean up after reaching max size
                for (idx = 0; idx < self.staticObjects.size(); idx++) { // look for tile outside current view
                    if (!self.isInView((Tile) self.staticObjects.elementAt(idx))) {
                        self.staticObjects.removeAt(idx);
                        break;
                    }
                }
            }
            if (self.staticObjects.size() > Settings.tileCacheSize + self.getCacheCapacity()) { // still too many tiles
                // look for tile outside current view
                for (idx = 0; idx < self.staticObjects.size(); idx++) {
                    if (!self.isInView((Tile) self.staticObjects.elementAt(idx))) {
                        self.staticObjects.removeAt(idx);
                        break;
                    }
                }
            }

            // If every tile is still in view, the oldest entry (index 0) is dropped.
            if (self.staticObjects.size() > Settings.tileCacheSize + self.getCacheCapacity()) { // drop the first tile
                self.staticObjects.removeAt(0);
            }
        }
        // Scale 1 always builds the whole-map tile at 0,0, whatever position was asked for. Higher
        // scales pick the tile class by layer 1, 2 or 3.
        if (scale == 1) {
            tile = new PlainTile(0, 0, 1, mapIndex, false);
        } else if (layer == 1) {
            tile = new PlainTile(tileX, tileY, scale, mapIndex, true);
        } else if (layer == 2) {
            tile = new MapTile(tileX, tileY, scale, mapIndex, true);
        } else if (layer == 3) {
            tile = new GridTile(tileX, tileY, scale, mapIndex, true);
        }
        synchronized (staticObjects) {
            staticObjects.add(tile);
        }
        return tile;
    }

    /**
     * Blink schedule for the target label. Once lastRedrawTime has passed, the label is hidden for
     * 10 s and then shown for 1 s, after which the cycle restarts. Starting at t0, it is hidden
     * until t0+10000, shown until t0+11000, then reset.
     */
    private void updateTimer() {
        boolean show;
        GameCanvas self;
        if (lastRedrawTime < System.currentTimeMillis()) {
            lastTapTime = System.currentTimeMillis() + 10 * 1000;
            lastRedrawTime = lastTapTime + 1000;
            self = this;
            show = false;
            self.showTargetLabel = show;
            return;
        }
        self = this;
        if (lastTapTime < System.currentTimeMillis()) {
            show = true;
            self.showTargetLabel = show;
            return;
        }
        show = false;
        self.showTargetLabel = show;
    }

    /**
     * Main class constructor
     */
    public GameCanvas() {

        instance = this;
        MapMidlet.reportProgress(22);
        Canvas g = this;
        // Stores whether the device reports pointer events.
        paused = g.hasPointerEvents();
        try {
            try {
                // Initialize the InputHandler
                host = new InputHandler();
                MapMidlet.reportProgress(31);
                String[] languages = LangHolder.getLanguages();
                // If the saved language fails to load, the index falls back to 0 and the first
                // language is loaded. A failure there propagates.
                try {
                    LangHolder.loadLanguage(languages[Settings.languageIndex]);
                } catch (Throwable t) {
                    Settings.languageIndex = 0;
                    LangHolder.loadLanguage(languages[Settings.languageIndex]);
                }
                MapMidlet.reportProgress(32);
                if (Settings.fullScreen) {
                    try {
                        ((Canvas) this).setFullScreenMode(Settings.fullScreen);
                    } catch (Throwable t) {
                    }
                }
                MapMidlet.reportProgress(33);
            } finally {
                cmdSelect = new Command(LangHolder.getString(5), Command.ITEM, 6);
                cancelCommand = new Command(LangHolder.getString(9), Command.ITEM, 3);
                cmdMenu = new Command(LangHolder.getString(17), Command.ITEM, 4);
                backCommand = new Command(LangHolder.getString(0), Command.ITEM, 7);
                cmdBack = new Command(LangHolder.getString(13), Command.ITEM, 9);
                backCommand2 = new Command(LangHolder.getString(14), Command.ITEM, 10);
                clearCommand = new Command(LangHolder.getString(88), Command.ITEM, 8);
                aboutCommand = new Command(LangHolder.getString(282), Command.ITEM, 19);
                exitCommand = new Command(LangHolder.getString(4), Command.ITEM, 20);
                backCommand3 = new Command(LangHolder.getString(2), Command.BACK, 10);
                MapMidlet.reportProgress(34);
                // Only on this platform is an extra blank-labelled command added first, with the
                // highest priority (1).
                if (DeviceInfo.propertyContains("microedition.platform", "SXG75")) {
                    addCommand(new Command(AppStrings.DEFAULT_LABEL, Command.ITEM, 1));
                }
                addCommand(backCommand);
                addCommand(clearCommand);
                addCommand(cmdBack);
                addCommand(backCommand2);
                if (Settings.isFlagSet((byte) 0)) {
                    addCommand(aboutCommand);
                }
                DeviceInfo.detect();
                addCommand(cancelCommand);
                addCommand(cmdSelect);
                addCommand(cmdMenu);
                addCommand(exitCommand);
                MapMidlet.reportProgress(35);
            }
            Tile.configure(Settings.tileMode);
            MapMidlet.reportProgress(36);
            try {
                host.loadWaypoints(waypoints);
            } catch (Throwable t) {
            }
            MapMidlet.reportProgress(37);
            GameCanvas self = this;
            // If the connection cannot be opened, an error sound plays and startup continues.
            // assetLoader may then hold an instance whose connection never opened.
            try {
                self.assetLoader = new SmsScreen();
                self.assetLoader.openConnection();
            } catch (Throwable t) {
                AlertType.ERROR.playSound(display);
            }
            GpsPosition.recordTrack = Settings.isFlagSet((byte) 12);
            GpsPosition.followPosition = Settings.isFlagSet((byte) 13);
            Settings.pendingRestore = false;
            // The saved drag position and code are restored only when the restore-position setting
            // is on.
            if (Settings.restoreLastPosition) {
                dragStartX2 = Settings.savedDragX;
                dragStartY = Settings.savedDragY;
                lastCode = Settings.savedCode;
            }
            changeLevel(Settings.startLevel);
            MapMidlet.reportProgress(38);
            instance.setCategoryMask((byte) Settings.mapType);
            instance.setLevel(Settings.getSetting((byte) 1), false);
            pageIndex = intervalSeconds;
            scale = Settings.savedScale;
            level = scale;
            cameraX = Settings.savedCameraX;
            cameraY = Settings.savedCameraY;
            // With no installed maps, the bundled demo map is registered only if the resource
            // exists. Any error here is ignored.
            if (Settings.installedMaps.length == 0) { // no maps installed: use the bundled demo map
                try {
                    InputStream in;
                    if ((in = this.getClass().getResourceAsStream(AppStrings.DEMO_MAP)) != null) {
                        Settings.addMapSource(LangHolder.getString(90), AppStrings.DEMO_MAP);
                        setCategoryMask((byte) 9);
                        setLevel((byte) 1, false);
                        setLevel((byte) 0, false);
                        setLevel((byte) 1, false);
                        pageIndex = intervalSeconds;
                    }
                } catch (Throwable t) {
                }
            }
            updateStatus();
            try {
                if (Settings.selectedRouteId >= 0) {
                    selectedItem = InputHandler.readWaypoint(Settings.selectedRouteId, (byte) 2);
                } else if (Settings.selectedPointId >= 0) {
                    selectedItem = InputHandler.readWaypoint(Settings.selectedPointId, (byte) 1);
                }
            } catch (Throwable t) {
            }
            // The home point's position is cleared right after loading. A missing or unreadable
            // record leaves baseItem null.
            try {
                if (Settings.homePointId >= 0) {
                    baseItem = InputHandler.readWaypoint(Settings.homePointId, (byte) 3);
                    baseItem.setPosition((CoordinatePoint) null);
                }
            } catch (Throwable t) {
            }
            MapMidlet.reportProgress(39);
            try {
                // When creating a home is enabled and none was loaded, the temporary home from the
                // last session is reused unless it is to be discarded. Otherwise a new temporary
                // type-3 point is created and saved.
                if (Settings.createHome && baseItem == null) {
                    if (Settings.tempHomePointId >= 0 && !Settings.discardTempHome) {
                        baseItem = InputHandler.readTempWaypoint(Settings.tempHomePointId);
                    } else {
                        baseItem = new Waypoint((byte) 3);
                        baseItem.temporary = true;
                        host.saveWaypoint(baseItem);
                    }
                }
            } catch (Throwable t) {
            }
            hudLevel = Settings.getSetting((byte) 7);
            MapMidlet.reportProgress(41);
        } catch (Throwable t) {
        }
        Tile.startLoader();

        animFrame = Settings.savedAnimFrame;
        fontSize = Settings.savedFontSize;
        menuOffset = Settings.savedMenuOffset;
        columnIndex = Settings.savedColumnIndex;
        colorIndex = Settings.savedColorIndex;

        nextMode();
        previousMode();
        cycleZoom(true);
        cycleZoom(false);
        cycleSpeed(true);
        cycleSpeed(false);
        cycleUnit(true);
        cycleUnit(false);
        cycleColor(true);
        cycleColor(false);
    }

    public final String getStatusText() {
        if (activeRoute != null) {
            return activeRoute.getStatusText();
        }
        return GpsPosition.defaultStatus;
    }

    public final String getLabel() {
        if (activeRoute != null) {
            return activeRoute.getLabel();
        }
        return AppStrings.DEFAULT_LABEL;
    }

    public final boolean isLoaderActive() {
        if (activeRoute != null) {
            return true;
        }
        return false;
    }

    /**
     * Shutdown sequence, run on its own thread from startGame. Each exitStage value is repainted
     * so progress can be shown. The finally block always destroys the MIDlet, even when a step
     * throws.
     */
    public final void run() {
        try {
            staticObjects.clear();
            Tile.shutdown();
            // Removing the listener stops commands from arriving during shutdown.
            this.setCommandListener(null);
            exitStage = 2;
            this.repaint();
            this.serviceRepaints();
            try {
                if (activeRoute != null) {
                    try {
                        try {
                            hidePreviewPane();
                        } finally {
                            setTracking(false);
                        }
                    } catch (Throwable t) {
                    }

                    this.repaint();
                    // Waits up to 3 s, in 50 ms steps, for a pending GPS write to finish.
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
                GameCanvas self = this;
                if (assetLoader != null) {
                    self.assetLoader.closeConnection();
                    self.assetLoader = null;
                }
            } catch (Throwable t) {
            }
            this.repaint();
            try {
                Thread.sleep(100);
            } catch (Throwable t) {
            }
            exitStage = 4;
            // A failed cache flush shows an alert but does not stop the save of settings below.
            try {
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
            Settings.savedScale = scale;
            Settings.savedCameraX = cameraX;
            Settings.savedCameraY = cameraY;
            // Map type is stored as mapIndex + gameMode.
            Settings.mapType = (byte) (mapIndex + gameMode);
            Settings.savedDragX = dragStartX2;
            Settings.savedDragY = dragStartY;
            Settings.savedCode = lastCode;
            Settings.savedAnimFrame = animFrame;
            Settings.savedFontSize = fontSize;
            Settings.savedMenuOffset = menuOffset;
            Settings.savedColumnIndex = columnIndex;
            Settings.savedColorIndex = colorIndex;
            Settings.setFlag((byte) 12, GpsPosition.recordTrack);
            Settings.setFlag((byte) 13, GpsPosition.followPosition);
            Settings.setSetting((byte) 7, hudLevel);
            // All ids are reset first, so only the items still held are restored on the next
            // start.
            Settings.selectedRouteId = Settings.selectedPointId = Settings.homePointId = -1;
            try {
                if (selectedItem != null) {
                    if (selectedItem.type == 2) Settings.selectedRouteId = selectedItem.id;
                    else if (selectedItem.type == 1) Settings.selectedPointId = selectedItem.id;

                    try {
                        this.host.saveWaypoint(selectedItem);
                    } catch (Throwable t) {
                    }
                    selectedItem = null;
                }
                if (baseItem != null) {
                    boolean isTemp = baseItem.temporary;
                    // A temporary home that is being discarded is saved as a regular point with id
                    // -1.
                    if (isTemp && Settings.discardTempHome) { // store the temporary home as a new regular point
                        baseItem.temporary = false;
                        baseItem.id = -1;
                    }
                    try {
                        // A temporary home with no points is not saved.
                        if (!isTemp || baseItem.points.size() > 0) {
                            this.host.saveWaypoint(baseItem);
                        }
                    } catch (Throwable t) {
                    }
                    // The flag is restored after saving. A temporary home's id is therefore always
                    // stored in tempHomePointId, even when it was just saved as a regular point.
                    baseItem.temporary = isTemp;
                    if (baseItem.type == 3) {
                        if (baseItem.temporary) {
                            Settings.tempHomePointId = baseItem.id;
                        } else {
                            Settings.homePointId = baseItem.id;
                        }
                    }
                }
            } catch (Throwable t) {
            }
            clearPendingRoute();
            this.repaint();
            try {
                Thread.sleep(50);
            } catch (Throwable t) {
            }
            // The integrity result is stored in paused. A failed check shows a reinstall alert
            // before the last stages.
            paused = host.checkIntegrity();
            if (!paused) {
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
                Thread.sleep(700);
            } catch (Throwable t) {
            }
        } finally {
            display.setCurrent(null);
            instance = null;
            SettingsScreen.midlet.destroyApp(true);
            ((MIDlet) SettingsScreen.midlet).notifyDestroyed();
            SettingsScreen.midlet = null;
        }
    }

    /**
     * run() sleeps between exit stages. Running it on a new thread keeps the calling thread free
     * while the stage repaints are shown.
     */
    public final void startGame() {
        paused2 = true;
        this.repaint();
        (new Thread(this)).start();

    }

}
