package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import lang.LangHolder;

/** List of the less used actions: export the points as a route, drop the home point, save the settings,
 * take the home point and its track as the selected route. */
public final class ExtraActions implements CommandListener {

    private ExtraActions() {
    }

    /** Shows the list; picking an action runs it and returns to the map. */
    public static void show() {
        List list = new List(LangHolder.getText(404), Choice.IMPLICIT);
        list.append(LangHolder.getText(438), null);
        list.append(LangHolder.getText(439), null);
        list.append(LangHolder.getText(440), null);
        list.append(LangHolder.getText(490), null);
        list.addCommand(new Command(LangHolder.getText(3), Command.BACK, 1));
        list.setCommandListener(new ExtraActions());
        GameCanvas.showScreen(list);
    }

    public void commandAction(Command c, Displayable d) {
        // Read before the list is left, for the actions below.
        GameCanvas canvas = GameCanvas.instance;
        // Save settings shows its notice over the map instead.
        if (c != List.SELECT_COMMAND || ((List) d).getSelectedIndex() != 2) {
            GameCanvas.showMain();
        }
        // Back only returns to the map.
        if (c != List.SELECT_COMMAND) {
            return;
        }
        // Indexes follow the order of the appends in show().
        switch (((List) d).getSelectedIndex()) {
        case 0:
            canvas.exportRoute();
            break;
        case 1:
            canvas.releaseHomeItem();
            break;
        case 2:
            // Settings.save() runs first, and its result picks the notice text.
            GameCanvas.showTimedAlert(LangHolder.getText(440), LangHolder.getText(Settings.save() ? 171 : 16),
                    AlertType.INFO, canvas);
            break;
        case 3:
            canvas.syncSelection();
            break;
        }
        // Every action ends with a repaint of the map.
        canvas.repaint();
    }
}
