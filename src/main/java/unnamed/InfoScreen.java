/*
 * Builds a read-only form from the current static state: the map centre and GPS position rounded
 * by SettingsScreen.round, the canvas zoom and its status text. Values are read once in the
 * constructor and not refreshed while the form is shown. Its single command returns to the map.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import lang.LangHolder;

/** Page with the map centre, the zoom, the GPS position and the status. */
public class InfoScreen extends Form implements CommandListener {

    public InfoScreen() {
        super(LangHolder.getText(403));
        GameCanvas canvas = GameCanvas.instance;
        append(new StringItem(LangHolder.getText(435),
                SettingsScreen.round(GameCanvas.centerLat) + ", " + SettingsScreen.round(GameCanvas.centerLon)));
        append(new StringItem(LangHolder.getText(436), String.valueOf(canvas.scale)));
        append(new StringItem(LangHolder.getText(437),
                SettingsScreen.round(GpsPosition.latitude) + ", " + SettingsScreen.round(GpsPosition.longitude)));
        append(new StringItem(null, canvas.getStatusText()));
        addCommand(new Command(LangHolder.getText(3), Command.BACK, 1));
        setCommandListener(this);
    }

    /**
     * Any command reaches here, so whichever command fires, the map is shown again.
     */
    public void commandAction(Command c, Displayable d) {
        GameCanvas.showMain();
    }
}
