/*
 * Builds and drives the settings screens of the map program: a main menu, the settings form, an
 * info form, a position entry, a Bluetooth receiver list, a language list and a server address
 * form. Each screen registers this one object as its command listener. commandAction tells the
 * screens apart by comparing the displayable and command references with the fields that hold
 * them, so a screen must be stored in its field before it is shown. Settings, ConnectionConfig and
 * GameCanvas hold the shared state: the settings form copies values from them when shown and
 * writes them back only on its OK command. The measurement toggle and the notices are static and
 * need no instance.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import app.MapMidlet;
import lang.LangHolder;

/** The settings UI: main menu, settings form, info, go to position, GPS devices and language. */
public class SettingsScreen implements CommandListener {

    public static SettingsScreen instance;
    public static MapMidlet midlet;
    /** Port on which positions arrive by SMS */
    public static String smsPort = "16000";

    /** Start of a running measurement, null when none runs */
    private static double[] measureStart;

    /**
     * Several screens share these four commands, and commandAction identifies them by reference,
     * so the same instance must be added to each screen rather than a new equal command.
     */
    private final Command okCommand = new Command(LangHolder.getText(442), Command.OK, 1);
    private final Command backCommand = new Command(LangHolder.getText(3), Command.BACK, 2);
    private final Command resetCommand = new Command(LangHolder.getText(444), Command.SCREEN, 3);
    private final Command searchCommand = new Command(LangHolder.getText(405), Command.SCREEN, 2);

    /**
     * These fields keep their screens after they close and act as identities in commandAction; the
     * menu and the settings form are built once, the others are rebuilt on each display.
     */
    private List mainMenu;
    private Form settingsForm;
    private ChoiceGroup optionGroup;
    private ChoiceGroup unitGroup;
    private ChoiceGroup pointGroup;
    private ChoiceGroup gpsGroup;
    private ChoiceGroup storageGroup;
    private TextField urlField;
    private Form positionForm;
    private TextField positionField;
    private List deviceList;
    private List languageList;
    private Form infoForm;
    private Form addressForm;
    private TextField addressField;
    /**
     * askServerAddress sets these and commandAction reads them when the address form's OK arrives,
     * so they describe the most recent request.
     */
    private boolean storeAddress;
    private boolean startOnOk;

    /** Shows the list of the screens this class opens. */
    public void showMainMenu() {
        if (mainMenu == null) {
            mainMenu = new List(LangHolder.getText(17), Choice.IMPLICIT);
            // The order of these text ids fixes the item indices 0 to 7 that the switch in
            // commandAction maps to actions, so adding or reordering an entry means changing both
            // together.
            int[] ids = { 14, 88, 0, 400, 401, 402, 403, 404 };
            for (int i = 0; i < ids.length; i++) {
                mainMenu.append(LangHolder.getText(ids[i]), null);
            }
            mainMenu.addCommand(backCommand);
            mainMenu.setCommandListener(this);
        }
        GameCanvas.showScreen(mainMenu);
    }

    /** Shows the settings form with the stored values. */
    public void showSettingsForm() {
        // Reloading first discards edits left by an earlier Back, because Back does not write the
        // fields.
        restoreFieldValues();
        GameCanvas.showScreen(settingsForm);
    }

    /** Puts the values of the settings into the form's fields, dropping unapplied edits. */
    public void restoreFieldValues() {
        // The form and its groups are made on first use only; later calls just reload the values.
        if (settingsForm == null) {
            settingsForm = new Form(LangHolder.getText(14));
            optionGroup = new ChoiceGroup(LangHolder.getText(410), Choice.MULTIPLE);
            // Nine options in all: ids 411 to 418, then 489; both option arrays index them 0 to 8
            // in this order.
            for (int id = 411; id <= 418; id++) {
                optionGroup.append(LangHolder.getText(id), null);
            }
            optionGroup.append(LangHolder.getText(489), null);
            unitGroup = new ChoiceGroup(LangHolder.getText(420), Choice.EXCLUSIVE);
            for (int id = 421; id <= 423; id++) {
                unitGroup.append(LangHolder.getText(id), null);
            }
            pointGroup = new ChoiceGroup(LangHolder.getText(424), Choice.EXCLUSIVE);
            pointGroup.append(LangHolder.getText(425), null);
            pointGroup.append(LangHolder.getText(426), null);
            gpsGroup = new ChoiceGroup(LangHolder.getText(445), Choice.EXCLUSIVE);
            for (int id = 446; id <= 448; id++) {
                gpsGroup.append(LangHolder.getText(id), null);
            }
            storageGroup = new ChoiceGroup(LangHolder.getText(450), Choice.EXCLUSIVE);
            storageGroup.append(LangHolder.getText(451), null);
            storageGroup.append(LangHolder.getText(452), null);
            urlField = new TextField(LangHolder.getText(419), null, 200, TextField.URL);
            settingsForm.append(optionGroup);
            settingsForm.append(unitGroup);
            settingsForm.append(pointGroup);
            settingsForm.append(gpsGroup);
            settingsForm.append(storageGroup);
            settingsForm.append(urlField);
            settingsForm.addCommand(okCommand);
            settingsForm.addCommand(resetCommand);
            settingsForm.addCommand(backCommand);
            settingsForm.setCommandListener(this);
        }
        // Entry k sets check box k, and applyFieldValues reads the same positions back, so this
        // array, that method and the appended items must keep the same order and the same count of
        // nine.
        boolean[] options = { Settings.fullScreen, Settings.restoreLastPosition, Settings.createHome,
                Settings.showLabels, Settings.isFlagSet((byte) 7), Settings.isFlagSet((byte) 16),
                Settings.isFlagSet((byte) 20), Settings.isFlagSet((byte) 0), Settings.adjustMode };
        optionGroup.setSelectedFlags(options);
        // Stored values serve directly as indices and must lie within each group: 0 to 2 for units
        // and GPS mode, 0 to 1 for point and storage; setSelectedIndex throws for any other value.
        unitGroup.setSelectedIndex(Settings.getSetting((byte) 2), true);
        pointGroup.setSelectedIndex(Settings.getSetting((byte) 0), true);
        gpsGroup.setSelectedIndex(ConnectionConfig.mode, true);
        storageGroup.setSelectedIndex(Settings.getSetting((byte) 18), true);
        urlField.setString(Settings.tileBaseUrl);
    }

    /** Writes the form's fields into the settings. */
    private void applyFieldValues() {
        // The array is sized from the group so getSelectedFlags can fill one entry per item.
        boolean[] options = new boolean[optionGroup.size()];
        optionGroup.getSelectedFlags(options);
        Settings.fullScreen = options[0];
        Settings.restoreLastPosition = options[1];
        Settings.createHome = options[2];
        Settings.showLabels = options[3];
        Settings.setFlag((byte) 7, options[4]);
        Settings.setFlag((byte) 16, options[5]);
        Settings.setFlag((byte) 20, options[6]);
        Settings.setFlag((byte) 0, options[7]);
        Settings.adjustMode = options[8];
        // The byte casts are lossless because each group has at most three items.
        Settings.setSetting((byte) 2, (byte) unitGroup.getSelectedIndex());
        Settings.setSetting((byte) 0, (byte) pointGroup.getSelectedIndex());
        ConnectionConfig.mode = (byte) gpsGroup.getSelectedIndex();
        Settings.setSetting((byte) 18, (byte) storageGroup.getSelectedIndex());
        Settings.tileBaseUrl = urlField.getString();
        // The mode is applied at once, so the map shows it when returnToCanvas brings it back.
        GameCanvas.instance.setFullScreenMode(Settings.fullScreen);
    }

    /** Shows the program, the phone and the memory. */
    public void showInfo() {
        // A new form each time, so the memory figures are read at the moment of display.
        infoForm = new Form(LangHolder.getText(88));
        Runtime rt = Runtime.getRuntime();
        infoForm.append(new StringItem(LangHolder.getText(429), Utils.getAppTitle()));
        infoForm.append(new StringItem(LangHolder.getText(430), DeviceInfo.platform));
        // Each capability flag picks one of the same two text ids, 206 or 207.
        infoForm.append(new StringItem(LangHolder.getText(431), LangHolder.getText(DeviceInfo.bluetooth ? 206 : 207)));
        infoForm.append(new StringItem(LangHolder.getText(432), LangHolder.getText(DeviceInfo.fileApi ? 206 : 207)));
        infoForm.append(new StringItem(LangHolder.getText(433), LangHolder.getText(DeviceInfo.sms ? 206 : 207)
                + " (" + smsPort + ")"));
        // Integer division by 1024 gives whole kilobytes, so 524800 bytes free shows as 512.
        infoForm.append(new StringItem(LangHolder.getText(434), rt.freeMemory() / 1024 + " / " + rt.totalMemory() / 1024 + " kB"));
        infoForm.addCommand(backCommand);
        infoForm.setCommandListener(this);
        GameCanvas.showScreen(infoForm);
    }

    /** The position entry with its format hint; OK centres the map there. */
    public Form buildPositionForm() {
        // Rebuilt each time, so the entry starts from the current map centre, e.g.
        // "48.123457,11.5" after rounding.
        positionForm = new Form(LangHolder.getText(0));
        positionField = new TextField(LangHolder.getText(409),
                round(GameCanvas.centerLat) + "," + round(GameCanvas.centerLon), 40, TextField.ANY);
        positionForm.append(positionField);
        positionForm.append(new StringItem(null, LangHolder.getText(408)));
        positionForm.addCommand(okCommand);
        positionForm.addCommand(backCommand);
        positionForm.setCommandListener(this);
        return positionForm;
    }

    /** Degrees rounded to 6 decimals (about 0.1 m) */
    static double round(double degrees) {
        // Adding 0.5 before floor rounds halves up: 48.1234567 becomes 48123456.7 + 0.5 =
        // 48123457.2, floored and divided back to 48.123457; -0.0000005 gives 0.
        return Math.floor(degrees * 1e6 + 0.5) / 1e6;
    }

    /** Reads "lat,lon" from the position entry and centres the map, or shows the error alert. */
    private void goToPosition() {
        String text = positionField.getString().trim();
        try {
            // With no comma, indexOf returns -1 and substring(0, -1) throws, so the catch shows
            // the same alert as for a bad number.
            int comma = text.indexOf(',');
            double lat = Double.parseDouble(text.substring(0, comma).trim());
            double lon = Double.parseDouble(text.substring(comma + 1).trim());
            // Values outside the ranges are turned into an exception so they take the same alert
            // path.
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                throw new IllegalArgumentException();
            }
            GameCanvas.instance.setCenter(lat, lon);
            returnToCanvas();
        } catch (Exception e) {
            // The alert repeats the rejected text and stays until dismissed, then positionForm
            // returns so the entry can be corrected.
            Alert alert = new Alert(LangHolder.getText(16), LangHolder.getText(441) + ": " + text, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            GameCanvas.showAlert(alert, positionForm);
        }
    }

    /**
     * First call starts a measurement at the map centre; the next one shows the distance from there
     * to the map centre and ends it.
     */
    public static void toggleMeasurement() {
        if (measureStart == null) {
            measureStart = new double[] { GameCanvas.centerLat, GameCanvas.centerLon };
            GameCanvas.showTimedAlert(LangHolder.getText(402), LangHolder.getText(427), AlertType.INFO, GameCanvas.instance);
            return;
        }
        // Waypoint.distance gives km; multiplying by 1000 and casting truncates to whole metres.
        long metres = (long) (Waypoint.distance(measureStart[0], measureStart[1], GameCanvas.centerLat,
                GameCanvas.centerLon) * 1000.0);
        // The start is cleared before the message is built, so the next call begins a new
        // measurement.
        measureStart = null;
        // From 1000 m upward one truncated decimal shows: 2345 m gives 2 and 345 / 100 = 3, so
        // "2.3" with text 23; below that, whole metres with text 123, e.g. "850".
        String distance = metres >= 1000 ? metres / 1000 + "." + metres % 1000 / 100 + " " + LangHolder.getText(23)
                : metres + " " + LangHolder.getText(123);
        GameCanvas.showModalAlert(LangHolder.getText(402), LangHolder.getText(428) + ": " + distance, AlertType.INFO,
                GameCanvas.instance);
    }

    /** Notice for an action the light version lacks. */
    public static void showAbsentInLightVersion() {
        GameCanvas.showTimedAlert(LangHolder.getText(449), LangHolder.getText(407), AlertType.INFO, GameCanvas.instance);
    }

    /** The same notice for a second action, kept until dismissed. */
    public static void showAbsentInLightVersionAgain() {
        GameCanvas.showModalAlert(LangHolder.getText(449), LangHolder.getText(407), AlertType.WARNING, GameCanvas.instance);
    }

    /** Warning shown when no device is chosen. */
    public static Alert createNoDeviceAlert() {
        Alert alert = new Alert(LangHolder.getText(400), LangHolder.getText(406), null, AlertType.WARNING);
        // The alert closes itself after three seconds.
        alert.setTimeout(3000);
        return alert;
    }

    public void returnToCanvas() {
        GameCanvas.showMain();
    }

    /**
     * Asks for the address to track (SMS mode); OK sets it as the server address, stores it as the
     * GPS URL if store is set and starts tracking if start is set.
     */
    public void askServerAddress(GameCanvas canvas, GpsTracker tracker, boolean store, boolean start) {
        // Both choices are kept in fields because they act later, in commandAction, when OK
        // arrives.
        storeAddress = store;
        startOnOk = start;
        addressForm = new Form(LangHolder.getText(9));
        // Pre-filled with the current server address so it can be edited rather than retyped.
        addressField = new TextField(LangHolder.getText(443), ConnectionConfig.serverAddress, 100, TextField.ANY);
        addressForm.append(addressField);
        addressForm.addCommand(okCommand);
        addressForm.addCommand(backCommand);
        addressForm.setCommandListener(this);
        GameCanvas.showScreen(addressForm);
    }

    /** The stored Bluetooth GPS receivers, the chosen one selected, with a search command. */
    public Displayable btDeviceList() {
        // Built afresh each call, so entries added by addDevice appear; deviceNames and deviceUrls
        // are parallel arrays read with the same index.
        deviceList = new List(LangHolder.getText(400), Choice.EXCLUSIVE);
        for (int i = 0; i < Settings.deviceNames.length; i++) {
            deviceList.append(Settings.deviceNames[i], null);
            // The entry whose URL equals gpsUrl is selected; if several match, the last one stays
            // selected.
            if (Settings.deviceUrls[i].equals(Settings.gpsUrl)) {
                deviceList.setSelectedIndex(i, true);
            }
        }
        deviceList.addCommand(okCommand);
        deviceList.addCommand(searchCommand);
        deviceList.addCommand(backCommand);
        deviceList.setCommandListener(this);
        return deviceList;
    }

    /** Stores a receiver found by the search (or updates it) and shows the device list. */
    public void addDevice(String url, String name, boolean select) {
        int i = 0;
        // A linear search by URL; i stops at the match, or at the array length when the URL is
        // absent.
        while (i < Settings.deviceUrls.length && !Settings.deviceUrls[i].equals(url)) {
            i++;
        }
        // Only unknown URLs are appended, so a repeated search adds no duplicate; a null name
        // falls back to the URL.
        if (i == Settings.deviceUrls.length) {
            Settings.deviceUrls = Settings.append(Settings.deviceUrls, url);
            Settings.deviceNames = Settings.append(Settings.deviceNames, name != null ? name : url);
        }
        if (select) {
            Settings.gpsUrl = url;
            // For a new device, i equals the old length, which after appending is the index of the
            // new entry, so the name matches the URL.
            Settings.selectedDevice = Settings.deviceNames[i];
        }
        GameCanvas.showScreen(btDeviceList());
    }

    /** Shows the languages, the current one selected. */
    private void showLanguages() {
        // The entries come from LangHolder.getLanguages(), so a list index is the value kept in
        // Settings.languageIndex and must lie within that array.
        languageList = new List(LangHolder.getText(401), Choice.EXCLUSIVE, LangHolder.getLanguages(), null);
        languageList.setSelectedIndex(Settings.languageIndex, true);
        languageList.addCommand(okCommand);
        languageList.addCommand(backCommand);
        languageList.setCommandListener(this);
        GameCanvas.showScreen(languageList);
    }

    public void commandAction(Command c, Displayable d) {
        if (d == mainMenu) {
            // SELECT_COMMAND is the implicit list's selection and opens an entry; any other menu
            // command, Back, returns to the map.
            if (c == List.SELECT_COMMAND) {
                switch (mainMenu.getSelectedIndex()) {
                case 0:
                    showSettingsForm();
                    break;
                case 1:
                    showInfo();
                    break;
                case 2:
                    GameCanvas.showScreen(buildPositionForm());
                    break;
                case 3:
                    GameCanvas.showScreen(btDeviceList());
                    break;
                case 4:
                    showLanguages();
                    break;
                case 5:
                    toggleMeasurement();
                    break;
                case 6:
                    GameCanvas.showScreen(new InfoScreen());
                    break;
                case 7:
                    ExtraActions.show();
                    break;
                }
            } else {
                returnToCanvas();
            }
        } else if (c == resetCommand) {
            restoreFieldValues();
        } else if (c == searchCommand) {
            GameCanvas.showScreen(new RadarCanvas(true));
        } else if (c != okCommand) {
            // Back from the device and language lists returns to the menu, from the others to the map
            if (d == deviceList || d == languageList) {
                showMainMenu();
            } else {
                returnToCanvas();
            }
        } else if (d == settingsForm) {
            applyFieldValues();
            returnToCanvas();
        } else if (d == positionForm) {
            goToPosition();
        } else if (d == deviceList) {
            int i = deviceList.getSelectedIndex();
            // A negative index means no selection, as with an empty list; the warning then returns
            // to the list.
            if (i < 0) {
                GameCanvas.showAlert(createNoDeviceAlert(), deviceList);
                return;
            }
            // Both values come from the same index of the parallel arrays.
            Settings.gpsUrl = Settings.deviceUrls[i];
            Settings.selectedDevice = Settings.deviceNames[i];
            returnToCanvas();
        } else if (d == languageList) {
            // The index is stored before loading; any error while loading is swallowed, and the
            // menu is still shown.
            Settings.languageIndex = languageList.getSelectedIndex();
            try {
                LangHolder.loadLanguage(LangHolder.getLanguages()[Settings.languageIndex]);
            } catch (Throwable t) {
            }
            showMainMenu();
        } else if (d == addressForm) {
            // The entry always becomes the server address, but becomes gpsUrl only when the
            // request asked to store it.
            ConnectionConfig.serverAddress = addressField.getString();
            if (storeAddress) {
                Settings.gpsUrl = ConnectionConfig.serverAddress;
            }
            returnToCanvas();
            // Tracking starts only after the map is back on screen.
            if (startOnOk) {
                GameCanvas.instance.startTracking();
            }
        }
    }
}
