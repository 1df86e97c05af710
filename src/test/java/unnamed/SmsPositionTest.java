package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import lang.LangHolder;
import sms.SendSms;

public class SmsPositionTest {

    static final String FROM = "+4366412345";

    @BeforeClass
    public static void boot() throws Exception {
        // The program's SMS port goes to a free TCP port, so test JVMs side by side do not share one.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            // The base is chosen so that base plus smsPort lands on the free port. For example, a
            // free port 40123 and smsPort "16001" give 24122. It is set before Boot.start.
            System.setProperty("sms.portBase", "" + (free.getLocalPort() - Integer.parseInt(SettingsScreen.smsPort)));
        }
        Boot.start();
    }

    /** Sends text to the program's SMS port and waits until its alert shows it. */
    static SmsScreen receive(String text) throws Exception {
        SmsScreen sms = GameCanvas.instance.smsScreen;
        SendSms.send(FROM, Integer.parseInt(SettingsScreen.smsPort), text);
        // The alert must show exactly the sent text. Up to 5000 ms are allowed for delivery.
        assertTrue(Boot.waitFor(() -> Boot.current() == sms.alert && text.equals(sms.alert.getString()), 5000));
        return sms;
    }

    /** Fires the command of the current screen labelled with text id, as its soft key does. */
    static void press(int id) throws Exception {
        Displayable d = Boot.current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (java.util.Vector<?>) commands.invoke(d)) {
            // Labels are matched through LangHolder, so ids keep working in whichever language is
            // loaded.
            if (((Command) c).getLabel().equals(LangHolder.getText(id))) {
                Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
                listener.setAccessible(true);
                ((javax.microedition.lcdui.CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                return;
            }
        }
        fail("no command " + LangHolder.getText(id) + " on " + d);
    }

    /** An SMS position shows in an alert; read position centres the map, share stores a waypoint. */
    @Test
    public void smsPositionIsShownReadAndShared() throws Exception {
        SmsScreen sms = receive("48.2082,16.3738,12");
        assertEquals("From: sms://" + FROM, sms.alert.getTitle());
        press(0); // read position
        GameCanvas canvas = GameCanvas.instance;
        assertTrue(Boot.waitFor(() -> Boot.current() == canvas, 2000));
        // The third field, 12, becomes the map scale.
        assertEquals(12, canvas.scale);
        assertEquals(AppStrings.lonToX(16.3738, 12), GameCanvas.cameraX);
        assertEquals(AppStrings.latToY(48.2082, 12), GameCanvas.cameraY);

        receive("48.2,16.3");
        press(6); // share
        // Sharing adds text 171 and "!" to the position shown in the alert.
        assertEquals("48.2,16.3\n" + LangHolder.getText(171) + "!", sms.alert.getString());
        press(3); // back to the map
        assertTrue(Boot.waitFor(() -> Boot.current() == canvas, 2000));
        press(5); // waypoint list
        assertTrue(Boot.waitFor(() -> Boot.current() instanceof List, 2000));
        List list = (List) Boot.current();
        // The shared position is stored as the last waypoint, named "SMS " plus the app title.
        assertEquals("SMS " + Utils.getAppTitle(), list.getString(list.size() - 1));

        receive("hello");
        // "hello" has no number, so reading it gives an error alert with a NumberFormatException.
        press(0);
        assertTrue(Boot.waitFor(() -> Boot.current() != sms.alert, 2000));
        Alert error = (Alert) Boot.current();
        assertEquals(AlertType.ERROR, error.getType());
        assertTrue(error.getString().startsWith("java.lang.NumberFormatException"));
        assertEquals(5000, error.getTimeout());
        // The 7000 ms wait covers the error alert's 5000 ms timeout, after which the SMS alert
        // comes back.
        assertTrue(Boot.waitFor(() -> Boot.current() == sms.alert, 7000));
    }

    /** A connection closed, as at exit, and opened again receives: a later SMS still shows. */
    @Test
    public void reopenedConnectionReceives() throws Exception {
        SmsScreen sms = GameCanvas.instance.smsScreen;
        // The same instance is closed and opened again; the receive below proves it listens.
        sms.closeConnection();
        sms.openConnection();
        receive("1,2,3");
    }

    /** The text is read between separators: SmsScreen frames it as "0," + text + "t". */
    @Test
    public void splitFieldsDropsFrameAndFindPlaceTakesNearest() throws Exception {
        // The leading "0," and the trailing "t" of the frame are dropped, and only the text's own
        // fields remain.
        assertArrayEquals(new String[] {"48.2082", "16.3738", "12"}, Utils.splitFields("0,48.2082,16.3738,12t", ','));
        assertArrayEquals(new String[] {"48.2", "16.3"}, Utils.splitFields("0,48.2,16.3t", ','));
        assertArrayEquals(new String[] {"hello"}, Utils.splitFields("0,hellot", ','));

        GameCanvas.instance.addWaypoint("Tokyo", 35.68, 139.69, 15);
        GameCanvas.instance.addWaypoint("Sydney", -33.87, 151.21, 9);
        // (35.0, 139.0) is far nearer Tokyo than Sydney. The place's zoom comes from the
        // waypoint's fourth argument.
        Place place = GameCanvas.instance.host.findPlace(35.0, 139.0);
        assertEquals("Tokyo", place.label);
        assertEquals(15, place.zoom);
    }
}
