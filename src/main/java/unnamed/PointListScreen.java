/*
 * Shows the given waypoints as an implicit list, one row per entry in list order, so a selected
 * row index is also an index into points. Selecting a row recentres the map. The new command opens
 * a naming form for a point at the map centre, whose commands store it through
 * GameCanvas.addWaypoint and then go back to the map or the waypoint list, depending on creating.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import lang.LangHolder;

/**
 * List of the waypoints (MenuModel): picking one shows it on the map. buildForm makes the form
 * for a new point; with creating set it returns to the map, otherwise to the list.
 */
public class PointListScreen extends List implements CommandListener {

    public boolean creating;
    /** The point the form of buildForm creates */
    public MenuModel point;
    private final ObjectList points;
    private final boolean detailed;
    private final Command backCommand = new Command(LangHolder.getText(3), Command.BACK, 2);
    private final Command newCommand = new Command(LangHolder.getText(424), Command.SCREEN, 3);
    private final Command okCommand = new Command(LangHolder.getText(6), Command.OK, 1);
    private Form form;
    private TextField nameField;

    /** detailed adds the position to each name. */
    public PointListScreen(ObjectList points, boolean detailed) {
        super(LangHolder.getText(5), Choice.IMPLICIT);
        this.points = points;
        this.detailed = detailed;
        for (int i = 0; i < points.size(); i++) {
            MenuModel m = (MenuModel) points.elementAt(i);
            // With detailed, a point Home at 52.1, 4.3 shows as Home on one line and 52.1, 4.3 on
            // the next; rows are not rebuilt if points changes later.
            append(detailed ? m.name + "\n" + m.latitude + ", " + m.longitude : m.name, null);
        }
        addCommand(backCommand);
        addCommand(newCommand);
        setCommandListener(this);
    }

    /** The form that names the new point. */
    public Form buildForm() {
        form = new Form(LangHolder.getText(424));
        // point must be set first, and its name must fit in 30 characters, since TextField rejects
        // initial text longer than its maximum size.
        nameField = new TextField(LangHolder.getText(222), point.name, 30, TextField.ANY);
        form.append(nameField);
        form.append(new StringItem(null, point.latitude + ", " + point.longitude));
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        return form;
    }

    public void commandAction(Command c, Displayable d) {
        GameCanvas canvas = GameCanvas.instance;
        // Commands of the naming form arrive with d set to the form; everything else comes from
        // the list.
        if (d == form) {
            if (c == okCommand) {
                // The typed name is stored, not point.name; back skips storing but still
                // navigates.
                canvas.addWaypoint(nameField.getString(), point.latitude, point.longitude, point.zoom);
            }
            if (creating) {
                GameCanvas.showMain();
            } else {
                canvas.showWaypointList(detailed);
            }
        } else if (c == newCommand) {
            // A new point takes the map centre and current zoom, with id 0 until stored; creating
            // is left as it is, so it decides where the form returns.
            point = new MenuModel(GameCanvas.centerLat, GameCanvas.centerLon, canvas.scale, AppStrings.currentStamp(), 0);
            GameCanvas.showScreen(buildForm());
        } else {
            // SELECT_COMMAND is the implicit list's selection; an empty list gives index -1 and
            // only returns to the map.
            if (c == SELECT_COMMAND && getSelectedIndex() >= 0) {
                MenuModel m = (MenuModel) points.elementAt(getSelectedIndex());
                // A zoom of 0 or less falls back to the current scale.
                canvas.setCenterAndScale(m.latitude, m.longitude, m.zoom > 0 ? m.zoom : canvas.scale);
            }
            GameCanvas.showMain();
        }
    }
}
