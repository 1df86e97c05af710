package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import lang.LangHolder;

public final class GameCanvas extends Canvas implements MenuHandler, GpsCommandTarget, Runnable, CommandListener {
    public static Display display;
    public static GameCanvas instance;
    public InputHandler host;
    public static int counter;
    public int scale = 1;
    public static int frameCount;
    private byte activeCategory;
    public byte gameMode;
    private byte[] bufferBytes;
    private byte[][] flagGrid;
    private int categoryIndex;
    private int currentSlot;
    public Waypoint selectedItem;
    public Waypoint baseItem;
    private ObjectList waypoints = new ObjectList();
    private int cursorX;
    private int cursorY;

    private int maxTileX;
    private long lastTapTime;
    private long lastRedrawTime;
    private Command backCommand3;

    private GpsPosition activeRoute;
    private byte exitStage;
    public static boolean debugMode;
    private static int animFrame;
    private static int colorIndex;
    public static byte scaleValue = 0;
    public static double centerLat;
    public static double centerLon;
    private static int dragStartX2;
    private static int dragStartY;
    public boolean needsLayout = true;
    private static double cosCache;
    private boolean applyPixelFilter;
    private boolean applyMaskFilter;
    public boolean mirrored;
    private byte hudLevel;
    private int distance;
    private int menuTop;
    public byte pageIndex;
    private int cellX4;
    private int cellY4;
    private Form editForm;
    private Command editOkCommand;
    private TextField nameField;
    private ChoiceGroup optionGroup;
    private TextField distanceField;
    private TextField bearingField;
    private long lastPaintTime;
    private boolean altMode;
    private Hud hudPanel;
    public static byte dirCodeA;
    public static byte dirCodeB;
    public static java.util.Timer timer = new java.util.Timer();

    // Builds the offset of each enabled flag group and the codes of the flags set within it.
    public final void buildLayerTables(boolean[] flags) {
        // Both tables are cleared first. A flags array shorter than 16 entries throws during
        // counting, before any new table is assigned, so it leaves them null rather than stale.
        this.bufferBytes = null;
        this.flagGrid = null;
        int count = 0;
        int index = 0;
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
        // bufferBytes and flagGrid always have the same length, one entry per enabled group, and
        // row i of flagGrid belongs to the offset in bufferBytes[i]. The counting pass, the offset
        // pass and the code pass must keep the same group order. With no flag set, both tables are
        // empty.
        this.bufferBytes = new byte[count];
        this.flagGrid = new byte[count][];
        // Offsets step by 4 in a fixed group order, from 0 for flags 1 to 3 up to 28 for flags 14
        // and 15. Flag 0 gets offset 8, although it is the third group checked.
        if (flags[1] | flags[2] | flags[3]) {
            this.bufferBytes[0] = 0;
            index++;
        }
        if (flags[4] | flags[5]) {
            this.bufferBytes[index] = 4;
            index++;
        }
        if (flags[0]) {
            this.bufferBytes[index] = 8;
            index++;
        }
        if (flags[6] | flags[7]) {
            this.bufferBytes[index] = 12;
            index++;
        }
        if (flags[8] | flags[9] | flags[10]) {
            this.bufferBytes[index] = 16;
            index++;
        }
        if (flags[11] || flags[12]) {
            this.bufferBytes[index] = 20;
            index++;
        }
        if (flags[13]) {
            this.bufferBytes[index] = 24;
            index++;
        }
        if (flags[14] || flags[15])
            this.bufferBytes[index] = 28;
        // Example: flags 1, 3 and 13 set give bufferBytes {0, 24} and flagGrid {{1, 2}, {2}},
        // because flag 1 maps to code 1, flag 3 to code 2 and flag 13 to code 2.
        int row = 0;
        int groupSize1 = 0;
        if (flags[1] | flags[2] | flags[3]) {
            if (flags[1])
                groupSize1++;
            if (flags[2])
                groupSize1++;
            if (flags[3])
                groupSize1++;
            this.flagGrid[0] = new byte[groupSize1];
            int i = 0;
            // In a three-flag group the middle flag gets code 3 and the last flag gets code 2, so
            // the codes do not follow flag order.
            if (flags[1]) {
                this.flagGrid[0][0] = 1;
                i++;
            }
            if (flags[2]) {
                this.flagGrid[0][i] = 3;
                i++;
            }
            if (flags[3])
                this.flagGrid[0][i] = 2;
            row++;
        }
        int groupSize2 = 0;
        if (flags[4] | flags[5]) {
            if (flags[4])
                groupSize2++;
            if (flags[5])
                groupSize2++;
            this.flagGrid[row] = new byte[groupSize2];
            int i = 0;
            if (flags[4]) {
                this.flagGrid[row][0] = 1;
                i++;
            }
            if (flags[5])
                this.flagGrid[row][i] = 2;
            row++;
        }
        int groupSize3 = 0;
        if (flags[0]) {
            if (flags[0])
                groupSize3++;
            this.flagGrid[row] = new byte[groupSize3];
            if (flags[0])
                this.flagGrid[row][0] = 1;
            row++;
        }
        int groupSize4 = 0;
        if (flags[6] | flags[7]) {
            if (flags[6])
                groupSize4++;
            if (flags[7])
                groupSize4++;
            this.flagGrid[row] = new byte[groupSize4];
            int i = 0;
            if (flags[6]) {
                this.flagGrid[row][0] = 1;
                i++;
            }
            if (flags[7])
                this.flagGrid[row][i] = 2;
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
            this.flagGrid[row] = new byte[groupSize5];
            int i = 0;
            if (flags[8]) {
                this.flagGrid[row][0] = 1;
                i++;
            }
            if (flags[9]) {
                this.flagGrid[row][i] = 3;
                i++;
            }
            if (flags[10])
                this.flagGrid[row][i] = 2;
            row++;
        }
        int groupSize6 = 0;
        if (flags[11] || flags[12]) {
            if (flags[11])
                groupSize6++;
            if (flags[12])
                groupSize6++;
            this.flagGrid[row] = new byte[groupSize6];
            int i = 0;
            // This group is reversed compared with the other two-flag groups: its first flag gets
            // code 2 and its second gets code 1.
            if (flags[11]) {
                this.flagGrid[row][0] = 2;
                i++;
            }
            if (flags[12])
                this.flagGrid[row][i] = 1;
            row++;
        }
        int groupSize7 = 0;
        if (flags[13]) {
            if (flags[13])
                groupSize7++;
            this.flagGrid[row] = new byte[groupSize7];
            if (flags[13])
                this.flagGrid[row][0] = 2;
            row++;
        }
        int groupSize8 = 0;
        if (flags[14] || flags[15]) {
            if (flags[14])
                groupSize8++;
            if (flags[15])
                groupSize8++;
            this.flagGrid[row] = new byte[groupSize8];
            int i = 0;
            if (flags[14]) {
                this.flagGrid[row][0] = 1;
                i++;
            }
            if (flags[15])
                this.flagGrid[row][i] = 2;
        }
    }

    private void showWaypointForm(double lat, double lon) {
        // With setting 0 equal to 1, the point goes to the point list instead. It uses the GPS
        // position in debug mode and the map center otherwise, so lat and lon are unused and the
        // waypoint counter does not advance.
        if (Settings.getByte((byte)0) == 1) {
            PointListScreen screen;
            (screen = new PointListScreen(this.waypoints, false)).creating = true;
            screen.point = new MenuModel(debugMode ? GpsPosition.latitude : centerLat, debugMode ? GpsPosition.longitude : centerLon, instance.scale, AppStrings.currentStamp(), 0);
            Form form = screen.buildForm();
            display.setCurrent((Displayable) form);
            return;
        }
        if (this.selectedItem == null) {
            this.selectedItem = Waypoint.create((byte)2);
        } else if (this.selectedItem instanceof RouteItem) {
            return;
        }
        CoordinatePoint point;
        // Only with an active route in debug mode does the point take the GPS fix, including
        // altitude, and the placeholder name. Otherwise it uses the passed coordinates with
        // altitude 0 and a "WP #n" name.
        if (this.activeRoute != null && debugMode) {
            point = new CoordinatePoint(GpsPosition.latitude, GpsPosition.longitude, GpsPosition.altitude, AppStrings.placeholder);
        } else {
            point = new CoordinatePoint(lat, lon, 0, (new StringBuffer()).append("WP #").append(String.valueOf(Settings.waypointCounter)).toString());
        }
        // The counter advances in both branches, so every call reaching this line uses up one
        // number.
        Settings.waypointCounter++;
        this.selectedItem.addPoint(point);
        this.editForm = new Form(LangHolder.getText(218));
        this.nameField = new TextField(LangHolder.getText(222), point.name, 30, 0);
        this.editForm.append(this.nameField);
        // Distance takes at most 4 characters and starts at 100; bearing takes at most 3
        // characters and starts at 90.
        this.distanceField = new TextField((new StringBuffer()).append(LangHolder.getText(247)).append(", ").append(LangHolder.getText(123)).append("\n").toString(), "100", 4, 0);
        this.bearingField = new TextField((new StringBuffer()).append(LangHolder.getText(268)).append(", ").append('\u00b0').append("\n").toString(), "90", 3, 0);
        // Both image slots stay null, giving text-only choices, but the array length must still
        // match the label count.
        Image[] images = new Image[2];
        String[] labels;
        (labels = new String[2])[0] = LangHolder.getText(269);
        labels[1] = LangHolder.getText(270);
        this.optionGroup = new ChoiceGroup(LangHolder.getText(271), Choice.EXCLUSIVE, labels, images);
        this.editForm.append(this.optionGroup);
        this.editForm.append(this.distanceField);
        this.editForm.append(this.bearingField);
        ((Displayable) this.editForm).setCommandListener(this);
        this.editOkCommand = new Command(LangHolder.getText(6), Command.ITEM, 1);
        ((Displayable) this.editForm).addCommand(this.editOkCommand);
        ((Displayable) this.editForm).addCommand(this.backCommand3);
        Form form = this.editForm;
        display.setCurrent((Displayable) form);
    }

    public final void syncSelection() {
        // Without a base item, the current selection is left unchanged.
        if (this.baseItem == null) {
            return;
        }
        this.selectedItem = this.baseItem.copy();
    }

    public final void repaintThrottled() {
        // Repaints at most once per 400 ms, and a call inside that window is dropped rather than
        // deferred. After a paint at 1000 ms, the next call repaints only once the clock passes
        // 1400.
        if (this.lastPaintTime + 400L < System.currentTimeMillis()) {
            ((Canvas) this).repaint();
            this.lastPaintTime = System.currentTimeMillis();
        }
    }

    public final void exportRoute() {
        // The route holds every entry of waypoints in list order and is named with text 5.
        Waypoint route = Waypoint.create((byte)2);
        for (int i = 0; i < this.waypoints.size(); i++) {
            route.addItem((MenuModel) this.waypoints.elementAt(i));
        }
        route.name = LangHolder.getText(5);
        this.host.saveTrack(route);
    }

    // Draws a small icon of the given type inside a square of the given size.
    private static void drawButton(Graphics graphics, int x, int y, int size, byte type) {
        // Example: size 20 gives inner 16, step 4 and half 8. Type 1 draws a bar 16 wide and 4
        // high at y + 6, and type 2 adds the matching vertical bar.
        int inner;
        int step = (inner = size - 4) / 4;
        int half = inner / 2;
        graphics.drawRect(x, y, inner, inner);
        if (type == 1 || type == 2)
            graphics.fillRect(x, y + half - step / 2, inner, step);
        if (type == 2)
            graphics.fillRect(x + half - step / 2, y, step, inner);
        // Anchor 17 is HCENTER | TOP, so the text is centered on the box horizontally with its top
        // at y.
        if (type == 4)
            graphics.drawString(AppStrings.firstIconText, x + half, y, 17);
        if (type == 5)
            graphics.drawString(AppStrings.secondIconText, x + half, y, 17);
        // Types 3 and 6 change shape with alternateIcons and debugMode.
        if (type == 3)
            if (Settings.alternateIcons) {
                graphics.fillRect(x + step, y + step + step, half, half);
                graphics.fillRect(x + step + step, y + step, half, half);
            } else {
                graphics.fillRect(x + step, y + step, inner - half, step);
                graphics.drawRect(x + step, y + step, inner - half, half);
            }
        if (type == 6)
            if (debugMode) {
                graphics.drawLine(x, y, x + inner, y + inner);
                graphics.drawLine(x + inner, y, x, y + inner);
            } else {
                graphics.drawLine(x, y + half, x + inner, y + half);
                graphics.drawLine(x + half, y, x + half, y + inner);
            }
        if (type == 7)
            graphics.drawString(AppStrings.thirdIconText, x + half, y, 17);
        if (type == 8)
            graphics.drawString(AppStrings.fourthIconText, x + half, y, 17);
    }

    public final void setRouteName(Object value) {
        // value must be a String; anything else throws ClassCastException before tracking starts.
        Settings.routeName = (String)value;
        instance.startTracking();
    }

    private void toggleOptionsMenu() {
        // A second call closes the panel and clears its references instead of rebuilding it.
        if (this.hudPanel != null) {
            Hud hud;
            (hud = this.hudPanel).entries = null;
            hud.selection = null;
            hud.owner = null;
            this.hudPanel = null;
            return;
        }
        this.hudPanel = new Hud(this);
        // Key codes 49 to 56 are the characters '1' to '8' and match the "n - " prefixes of the
        // labels.
        ListEntry entry1 = new ListEntry((new StringBuffer()).append("1 - ").append(LangHolder.getText(312)).toString(), (byte)15, 49);
        String text1 = Settings.getByte((byte)2) != 0 ? LangHolder.getText(25) : LangHolder.getText(26);
        entry1.add(new ListEntry(text1, (byte)1, 49));
        // The label shows hudLevel plus one. This text and the other toggle labels must match the
        // ones handleMenuItem writes back after a change.
        String text2 = this.hudLevel == 0 ? (new StringBuffer()).append(LangHolder.getText(313)).append("(1)").toString() :
                    this.hudLevel == 1 ? (new StringBuffer()).append(LangHolder.getText(313)).append("(2)").toString() :
                    this.hudLevel == 2 ? (new StringBuffer()).append(LangHolder.getText(313)).append("(3)").toString() :
                    (new StringBuffer()).append(LangHolder.getText(313)).append("(4)").toString();
        entry1.add(new ListEntry(text2, (byte)16, 50));
        entry1.add(new ListEntry((new StringBuffer()).append("3 - ").append(LangHolder.getText(354)).toString(), (byte)20, 51));
        entry1.add(new ListEntry("4 - 2x", (byte)21, 52));
        // This entry appears only for a selection whose mode is 1; the trailing ¤ marks flag 25 as
        // off.
        if (this.selectedItem != null && this.selectedItem.mode == 1) {
            String text3 = !Settings.getFlag((byte)25) ? (new StringBuffer()).append("5 - ").append(LangHolder.getText(361)).append(" \u00a4").toString() :
                        (new StringBuffer()).append("5 - ").append(LangHolder.getText(361)).toString();
            entry1.add(new ListEntry(text3, (byte)22, 53));
        }
        if (this.baseItem != null) {
            String text3 = this.altMode ? (new StringBuffer()).append("6 - ").append(LangHolder.getText(344)).toString() :
                        (new StringBuffer()).append("6 - ").append(LangHolder.getText(159)).append(' ').append(LangHolder.getText(128).toLowerCase()).toString();
            entry1.add(new ListEntry(text3, (byte)23, 54));
        }
        String text3 = Settings.showLabels ? LangHolder.getText(27) : LangHolder.getText(28);
        this.hudPanel.add(entry1).add(new ListEntry(text3, (byte)2, 50));
        // The point submenu appears only when a point is selected. Actions 4 to 8 and 17 to 19 in
        // handleMenuItem rely on this, since they dereference selectedItem without checking.
        if (this.selectedItem != null && this.selectedItem.selectedPoint() != null) {
            ListEntry submenu;
            (submenu = new ListEntry(LangHolder.getText(29), (byte)3, 51)).add(new ListEntry(LangHolder.getText(30), (byte)4, 49)).add(new ListEntry(LangHolder.getText(31), (byte)5, 50)).add(new ListEntry(LangHolder.getText(32), (byte)6, 51)).add(new ListEntry(LangHolder.getText(33), (byte)7, 52)).add(new ListEntry((new StringBuffer()).append("5 - ").append(LangHolder.getText(0)).toString(), (byte)18, 53));
            if (((Waypoint)this.selectedItem).category > 0) {
                if (((Waypoint)this.selectedItem).category != 5)
                    submenu.add(new ListEntry((new StringBuffer()).append("6 - ").append(LangHolder.getText(68)).toString(), (byte)8, 54));
                if (((Waypoint)this.selectedItem).category == 1 || ((Waypoint)this.selectedItem).category == 5)
                    submenu.add(new ListEntry((new StringBuffer()).append("7 - ").append(LangHolder.getText(57)).toString(), (byte)19, 55));
                // Saving is offered only while the selection has no positive storeId.
                if (this.selectedItem.storeId <= 0)
                    submenu.add(new ListEntry((new StringBuffer()).append("8 - ").append(LangHolder.getText(6)).toString(), (byte)17, 56));
            }
            this.hudPanel.add(submenu);
        }
        if (this.activeRoute != null) {
            String text4 = Settings.recordTrack ? LangHolder.getText(197) : LangHolder.getText(196);
            String text5 = Settings.followPosition ? LangHolder.getText(203) : LangHolder.getText(204);
            this.hudPanel.add(new ListEntry(text4, (byte)12, 53)).add(new ListEntry(text5, (byte)13, 54));
        }
        if (this.baseItem != null || this.activeRoute != null) {
            ListEntry submenu = new ListEntry(LangHolder.getText(297), (byte)9, 55);
            String text4 = GpsPosition.trackVisible ? LangHolder.getText(298) : LangHolder.getText(299);
            String text5 = GpsPosition.logEnabled ? LangHolder.getText(301) : LangHolder.getText(300);
            submenu.add(new ListEntry(text4, (byte)10, 49));
            if (this.activeRoute != null)
                submenu.add(new ListEntry(text5, (byte)11, 50));
            this.hudPanel.add(submenu);
        }
    }

    private static void cycleUnit() {
        byte current;
        byte next;
        // Cycles 0, 1, 2 and back to 0. The menu label only tells 0 apart from the other two
        // values.
        if ((current = Settings.getByte((byte)2)) < 2) {
            next = (byte)(current + 1);
        } else {
            next = 0;
        }
        Settings.setByte((byte)2, next);
    }

    public final boolean handleMenuItem(ListEntry item, byte action) {
        ListEntry target;
        String text;
        switch (action) {
            case 1:
                cycleUnit();
                item.text = Settings.getByte((byte)2) != 0 ? LangHolder.getText(25) : LangHolder.getText(26);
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
                Settings.recordTrack = !Settings.recordTrack;
                item.text = Settings.recordTrack ? LangHolder.getText(197) : LangHolder.getText(196);
                break;
            case 13:
                Settings.followPosition = !Settings.followPosition;
                item.text = Settings.followPosition ? LangHolder.getText(203) : LangHolder.getText(204);
                break;
            case 16:
                // hudLevel cycles from 0 to 3 and back to 0.
                this.hudLevel = this.hudLevel < 3 ? ((byte)(this.hudLevel + 1)) : ((byte)0);
                item.text = this.hudLevel == 0 ? (new StringBuffer()).append(LangHolder.getText(313)).append("(1)").toString() :
                            this.hudLevel == 1 ? (new StringBuffer()).append(LangHolder.getText(313)).append("(2)").toString() :
                            this.hudLevel == 2 ? (new StringBuffer()).append(LangHolder.getText(313)).append("(3)").toString() :
                            (new StringBuffer()).append(LangHolder.getText(313)).append("(4)").toString();
                break;
            case 17:
                // Saves only an item not yet stored, then calls toggleOptionsMenu, which closes
                // the open panel.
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
                this.applyPixelFilter = !this.applyPixelFilter;
                break;
            case 21:
                this.applyMaskFilter = !this.applyMaskFilter;
                break;
            case 22:
                Settings.setFlag((byte)25, !Settings.getFlag((byte)25));
                String text2 = !Settings.getFlag((byte)25) ? (new StringBuffer()).append("5 - ").append(LangHolder.getText(361)).append(" \u00a4").toString() :
                            (new StringBuffer()).append("5 - ").append(LangHolder.getText(361)).toString();
                target = item;
                text = text2;
                target.text = text;
                break;
            case 23:
                this.altMode = !this.altMode;
                target = item;
                text = this.altMode ? (new StringBuffer()).append("6 - ").append(LangHolder.getText(344)).toString() :
                            (new StringBuffer()).append("6 - ").append(LangHolder.getText(159)).append(' ').append(LangHolder.getText(128).toLowerCase()).toString();
                target.text = text;
                break;
        }
        // Every action, including ones without a case, marks the settings dirty and reports the
        // item as handled.
        Settings.dirty = true;
        return true;
    }

    public static void showMain() {
        GameCanvas canvas = instance;
        display.setCurrent(canvas);
    }

    public static void showScreen(Displayable displayable) {
        display.setCurrent(displayable);
    }

    public static void showAlert(Alert alert, Displayable displayable) {
        display.setCurrent(alert, displayable);
    }

    public final void showDetails(boolean detailed) {
        PointListScreen screen = new PointListScreen(this.waypoints, detailed);

        display.setCurrent((Displayable) screen);
    }

    public static void showModalAlert(String title, String message, AlertType type, Displayable displayable) {
        Alert alert;
        (alert = new Alert(title, message, null, type)).setTimeout(-2);
        display.setCurrent(alert, displayable);
    }

    public static void showTimedAlert(String title, String message, AlertType type, Displayable displayable) {
        Alert alert;
        (alert = new Alert(title, message, null, type)).setTimeout(3200);
        display.setCurrent(alert, displayable);
    }

    // Runs the action that the settings bind to the given key slot.
    private void runAction(byte index) {
        byte code;
        // Codes 0, 19 and 24, and any code not listed, do nothing. The later cases return instead
        // of breaking, which makes no difference because nothing follows the switch.
        switch (code = Settings.keyActions[index]) {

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
                showWaypointForm(centerLat, centerLon);
                break;
            case 7:
                SettingsScreen.instance.showSecondaryForm();
                break;
            case 8:
                SettingsScreen.startMeasurement();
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
                GameCanvas.display.setCurrent((Displayable) page);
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
                GameCanvas self = this;
                // The track toggle records the tap time and sets the redraw time one second later.
                self.lastTapTime = System.currentTimeMillis();
                self.lastRedrawTime = self.lastTapTime + 1000L;
                break;
            case 17:
                SettingsScreen.showAbsentInLightVersionAgain();
                break;
            case 18:
                ExtraActions.run();
                break;
            case 20:
                if (this.activeRoute != null) {
                    this.activeRoute.refresh();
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
                self = this;
                // Category 8 pages through mainPages followed by extraPages. Once pageIndex
                // reaches their combined length, the next press moves to the next category.
                if (self.activeCategory == 8) {
                    if (self.pageIndex >= Settings.mainPages.length + Settings.extraPages.length) {
                        self.nextCategory();
                        return;
                    }
                    self.nextItem();
                    return;
                }
                // After the last slot of the current flagGrid row, this moves on to the next
                // category. buildLayerTables must have run, and categoryIndex must lie within
                // flagGrid.
                if (self.currentSlot >= self.flagGrid[self.categoryIndex].length - 1) {
                    self.nextCategory();
                } else {
                    self.nextItem();
                }
                return;
            case 25:
                this.applyPixelFilter = !this.applyPixelFilter;
                return;
            case 26:
                this.hudLevel = this.hudLevel < 3 ? ((byte)(this.hudLevel + 1)) : ((byte)0);
                return;
            case 27:
                cycleUnit();
                return;
            case 28:
                this.applyMaskFilter = !this.applyMaskFilter;
                return;
            case 29:
                this.refreshTiles();
                break;
            case 30:
                this.nextMode();
                break;
        }
    }

    public static void startUpdateTask() {
        try {
            // The previous Clock is cancelled before a new one becomes current, so only one clock
            // task is scheduled. The first run comes 200 ms after the call, then every
            // updatePeriod ms.
            if (Clock.current != null) {
                Clock clock;
                (clock = (Clock) Clock.current).cancel();
            }
            Clock.current = new Clock();
            // Any failure to schedule is swallowed, such as a non-positive updatePeriod or a
            // cancelled timer. Clock.current then stays set to an unscheduled clock.
            timer.schedule((java.util.TimerTask)((java.util.TimerTask) (Clock) Clock.current), 200L, Settings.updatePeriod);

        } catch (Throwable e) {}
    }

    private static void startLoopTask() {
        try {
            // Runs at once and then every 1500 ms. Each call adds another LoopTask, since none is
            // cancelled here.
            timer.schedule(new LoopTask(), 0L, 1500L);

        } catch (Throwable e) {}
    }

    // Roughly shortens the text so that it fits into the given pixel width.
    private static String truncateText(String text, int maxWidth, Graphics graphics) {
        // The placeholder is returned without being measured.
        if (text.equals(AppStrings.placeholder)) {
            return AppStrings.placeholder;
        }

        int stringWidth = graphics.getFont().stringWidth(text);
        int cut;
        // cut estimates how many characters fit, assuming even character widths. For example, 40
        // characters at 200 px with maxWidth 100 give cut 20, trimmed to 19. Text that fits
        // exactly still loses its last 1/32 (38 of 40 characters), while text with room to spare
        // is kept whole.
        if ((cut = maxWidth * text.length() / stringWidth) <= text.length()) {
            text = text.substring(0, cut * 31 / 32);
        }
        return text;
    }
}
