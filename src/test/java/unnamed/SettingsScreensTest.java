package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu, settings form, go to position, light notices and the GPS device list. */
public class SettingsScreensTest {

    @BeforeClass
    public static void boot() throws Exception {
        Boot.start();
    }

    /** Presses the command with this label on the current screen, through its listener. */
    static void press(String label) throws Exception {
        Displayable d = Boot.current();
        // Displayable in MIDP has no public getter for its commands or listener, so both are
        // reached by reflection. The listener is then called directly, not through a soft key.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                return;
            }
        }
        // The title in the message shows which screen lacked the command.
        fail("no command " + label + " on " + d.getTitle());
    }

    /**
     * The select command goes straight to SettingsScreen.instance, so this only works on lists
     * whose listener is that screen.
     */
    static void pick(int index) {
        List list = (List) Boot.current();
        list.setSelectedIndex(index, true);
        SettingsScreen.instance.commandAction(List.SELECT_COMMAND, list);
    }

    /** Waits until a screen of this type is shown, titled so if title is not null. */
    static <T extends Displayable> T shown(Class<T> type, String title) throws Exception {
        // A null title matches any title. The message names the expected and the actual screen
        // when the 2000 ms wait runs out.
        assertTrue(type + " " + title + ", not " + Boot.current(), Boot.waitFor(() -> type.isInstance(Boot.current())
                && (title == null || title.equals(Boot.current().getTitle())), 2000));
        return type.cast(Boot.current());
    }

    static Alert alert() throws Exception {
        return shown(Alert.class, null);
    }

    static void showMain() throws Exception {
        GameCanvas.showMain();
        shown(GameCanvas.class, null);
    }

    /** The menu lists its screens and each opens; go to position centres the map, bad input alerts. */
    @Test
    public void menuOpensEachScreenAndGoToPositionCentresMap() throws Exception {
        showMain();
        press("Menu");
        List menu = shown(List.class, "Menu");
        // Each of the 8 entries must open a screen titled like its label. The menu is shown again
        // before the next pick, so every pick works on the menu.
        assertEquals(8, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            String label = menu.getString(i);
            pick(i);
            shown(Displayable.class, label);
            SettingsScreen.instance.showMainMenu();
            shown(List.class, "Menu");
        }
        showMain();
        press("Go to position");
        Form form = shown(Form.class, "Go to position");
        ((TextField) form.get(0)).setString("47.5,19.05");
        // Input is "lat,lon" in degrees. The expected camera is computed at the canvas's current
        // scale, so the test does not depend on that scale.
        press("OK");
        shown(GameCanvas.class, null);
        int scale = GameCanvas.instance.scale;
        assertEquals(AppStrings.lonToX(19.05, scale), GameCanvas.cameraX);
        assertEquals(AppStrings.latToY(47.5, scale), GameCanvas.cameraY);

        // A semicolon and a word in place of the longitude must give an error alert that quotes
        // the input.
        press("Go to position");
        ((TextField) shown(Form.class, "Go to position").get(0)).setString("47.5;nord");
        press("OK");
        assertSame(AlertType.ERROR, alert().getType());
        assertTrue(alert().getString().contains("47.5;nord"));
    }

    /** A setting changed in the form is applied, and kept by the settings store across save and load. */
    @Test
    public void formSettingKeptAcrossSaveAndLoad() throws Exception {
        showMain();
        press("Settings");
        Form form = shown(Form.class, "Settings");
        ChoiceGroup options = (ChoiceGroup) form.get(0);
        boolean labels = Settings.showLabels;
        // Index 3 is set to the opposite of the current showLabels, so the test sees a change
        // whatever value was stored before.
        options.setSelectedIndex(3, !labels);
        options.setSelectedIndex(8, true); // adjust mode
        ((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(ConnectionConfig.SMS, true);
        ((ChoiceGroup) form.get(4)).setSelectedIndex(1, true); // storage mode 1
        ((TextField) form.get(5)).setString("http://127.0.0.1:9/t?x=");
        // Choice group 1 at index 2 is expected to come out as setting 2 with value 2.
        press("OK");
        shown(GameCanvas.class, null);
        assertEquals(!labels, Settings.showLabels);
        assertEquals(2, Settings.getSetting((byte) 2));

        // After saving, every value is overwritten with something different, so only load can
        // bring the checked values back.
        assertTrue(Settings.save());
        Settings.showLabels = labels;
        Settings.setSetting((byte) 2, (byte) 0);
        Settings.tileBaseUrl = "x";
        ConnectionConfig.mode = ConnectionConfig.NETWORK;
        Settings.adjustMode = false;
        Settings.setSetting((byte) 18, (byte) 0);
        Settings.load();
        assertTrue(Settings.adjustMode);
        assertEquals(1, Settings.getSetting((byte) 18));
        assertEquals(ConnectionConfig.SMS, ConnectionConfig.mode);
        assertEquals(!labels, Settings.showLabels);
        assertEquals(2, Settings.getSetting((byte) 2));
        assertEquals("http://127.0.0.1:9/t?x=", Settings.tileBaseUrl);

        // Reset puts the stored values back over unapplied edits
        press("Settings");
        // The ChoiceGroup held in options comes from the first form. These checks assume the
        // settings screen shows that same form again.
        shown(Form.class, "Settings");
        options.setSelectedIndex(3, labels);
        press("Reset");
        assertEquals(!labels, options.isSelected(3));
    }

    /** Key 2 and key 7 held, as the default table binds them, show the light-version notice. */
    @Test
    public void lightVersionActionsShowNotice() throws Exception {
        // Key 7 acts only when held. The 1400 ms wait before keyRepeated makes it a long press,
        // while key 2 acts on a plain press.
        for (int key : new int[] {Canvas.KEY_NUM2, Canvas.KEY_NUM7}) {
            showMain();
            GameCanvas.instance.keyPressed(key);
            if (key == Canvas.KEY_NUM7) {
                Thread.sleep(1400);
                GameCanvas.instance.keyRepeated(key);
            }
            GameCanvas.instance.keyReleased(key);
            assertEquals("Not available in the light version", alert().getString());
        }
    }

    /** An unknown language fails to load and leaves the loaded texts in place. */
    @Test
    public void unknownLanguageFailsAndKeepsTexts() throws Exception {
        try {
            // fail() throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it.
            lang.LangHolder.loadLanguage("xx");
            fail();
        } catch (Exception expected) {
        }
        // Text 162 must still read in the language loaded before.
        assertEquals("Connecting...", lang.LangHolder.getText(162));
    }

    /** Device list: no selection warns; a stored search result is listed, selected and made the GPS source. */
    @Test
    public void deviceListStoresAndSelectsEntry() throws Exception {
        SettingsScreen.instance.showMainMenu();
        shown(List.class, "Menu");
        // Entry 3 is the GPS devices list. It must be empty, so no device may be stored before
        // this test.
        pick(3);
        List list = shown(List.class, "GPS devices");
        assertEquals(0, list.size());
        press("OK");
        assertSame(AlertType.WARNING, alert().getType());

        String url = "btspp://0123456789AB:1;authenticate=false";
        // true selects the new entry and makes it the GPS source. Adding the same URL again with
        // false must not add a second entry.
        SettingsScreen.instance.addDevice(url, "GPS 1", true);
        list = shown(List.class, "GPS devices");
        assertEquals("GPS 1", list.getString(list.getSelectedIndex()));
        assertEquals(url, Settings.gpsUrl);
        SettingsScreen.instance.addDevice(url, "GPS 1", false);
        assertEquals(1, Settings.deviceUrls.length);

        // Search opens the radar screen, and Back returns to the device list.
        press("Search");
        shown(RadarCanvas.class, null);
        press("Back");
        shown(List.class, "GPS devices");
    }
}
