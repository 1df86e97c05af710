/*
 * Receives SMS text on a configured port, shows it in a modal alert, and lets the user treat the
 * text as a position: jump the map there, jump with a nearby place's zoom, or store it as a
 * waypoint. openConnection opens the message connection once, registers this object as its
 * listener and starts a receiver thread, and each incoming-message notice starts another receiver.
 * A receiver blocks in receive, puts the sender and text into the alert and shows it while pausing
 * the canvas. The alert's commands then parse whatever text the alert currently holds.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import lang.LangHolder;

public final class SmsScreen implements Runnable, CommandListener, MessageListener {

    private Command cmdBack = new Command(LangHolder.getText(3),   Command.BACK, 10);
    private Command cmdReadPosition   = new Command(LangHolder.getText(0),  Command.ITEM,  1);
    private Command cmdSendPosition   = new Command(LangHolder.getText(262),Command.ITEM,  2);
    private Command cmdSave = new Command(LangHolder.getText(6),  Command.ITEM,  3);
    public Alert alert;
    public Thread worker;
    /**
     * Filled by openConnection from PushRegistry and used there only to choose the waiting text.
     */
    public String[] connections;
    public String port;
    public MessageConnection messageConnection;
    private Message lastMessage;
    private String senderAddress;
    private double latitude;
    private double longitude;
    private int zoomLevel = 0;

    public SmsScreen() {
        // The port is copied from SettingsScreen at construction, and openConnection builds its
        // address from this copy.
        port = SettingsScreen.smsPort;
        alert = new Alert("SMS", LangHolder.getText(120), null, AlertType.INFO);
        // Alert.FOREVER keeps the alert up until one of its commands is chosen.
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(cmdReadPosition);
        alert.addCommand(cmdSendPosition);
        alert.addCommand(cmdSave);
        alert.addCommand(cmdBack);
        alert.setCommandListener(this);
        alert.setString("Rec...ysnstt");
    }

    public final void openConnection() throws IOException {
        String addr = "sms://:" + port;
        if (messageConnection == null) {
            // If opening fails, the error reaches the caller, no receiver starts, and
            // messageConnection stays null so the next call tries again.
            messageConnection = (MessageConnection)Connector.open(addr);
            messageConnection.setMessageListener(this);
        }
        try {
            try {
                // listConnections(true) lists push connections that have input waiting. The
                // waiting text is set only when there are none, and a failure here is ignored.
                connections = PushRegistry.listConnections(true);
                if (connections == null || connections.length == 0) {
                    alert.setString("Waiting for SMS on port " + port + "...");
                }
            } catch (Throwable e) {
            }
            worker = new Thread(this);
            worker.start();
        } catch (Throwable t) {
        }
    }

    public final void notifyIncomingMessage(MessageConnection conn) {
        // Each notice starts a receiver for its message, even while an earlier one is still busy.
        worker = new Thread(this);
        worker.start();
    }

    public final void run() {
        try {
            // receive blocks until a message arrives, so it runs on the receiver thread and not on
            // the caller's.
            lastMessage = messageConnection.receive();
            if (lastMessage != null) {
                senderAddress = lastMessage.getAddress();
                alert.setTitle("From: " + senderAddress);
                // A message that is not text still shows the alert, titled with the new sender but
                // keeping the previous text.
                if (lastMessage instanceof TextMessage) {
                    TextMessage txt = (TextMessage) lastMessage;
                    alert.setString(txt.getPayloadText());
                }
                GameCanvas.running = false;
                GameCanvas.showScreen(alert);
            }
        } catch (Throwable t) {
        } finally {
            // worker is cleared whether the receive succeeded or threw.
            worker = null;
        }
    }

    public final void closeConnection() {
        // Clearing worker does not stop a receiver thread. Closing the connection and nulling it
        // lets a later openConnection open a fresh one.
        worker = null;
        if (messageConnection != null) {
            try {
                messageConnection.close();
            } catch (IOException ex) {
            }
            messageConnection = null;
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // Any exception from a command is swallowed, so a failed action leaves the alert on
        // screen.
        try {
            if (c == cmdSave) {
                // A text that is no position shows the error alert and stores nothing.
                if (parseInput(false)) {
                    GameCanvas.instance.addWaypoint("SMS " + Utils.getAppTitle(), latitude, longitude, zoomLevel);
                    // The confirmation is appended to the alert text, which later commands parse
                    // along with the message.
                    alert.setString(alert.getString() + "\n" + LangHolder.getText(171) + "!");
                }
            } else if (c == cmdBack) {
                GameCanvas.showMain();
            } else {
                if (c == cmdReadPosition) {
                    if (parseInput(false)) {
                        showResult();
                    }
                    
                } else if (c == cmdSendPosition) {
                    // Send-position parses with findNearest set, which may replace the zoom and
                    // set the route name from a nearby place.
                    if (parseInput(true)) {
                        showResult();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    
    
    private void showResult() {
        GameCanvas.panLocked = false;
        // A parsed zoom of 0 or below is replaced by 12, while zoom 7, for example, is used as is.
        if (zoomLevel > 0) {
            GameCanvas.instance.setCenterAndScale(latitude, longitude, zoomLevel);
        } else {
            GameCanvas.instance.setCenterAndScale(latitude, longitude, 12);
        }
        GameCanvas.showMain();
        GameCanvas.instance.repaint();
    }

    
    private boolean parseInput(boolean findNearest) {
        String content = Utils.initialValue;
        String[] fields = null;
        try {
            // The text gets "t" appended and "0," prefixed before it is split on commas. Fields 0,
            // 1 and 2 are then parsed as latitude, longitude and zoom.
            content = alert.getString() + "t";
            fields = Utils.splitFields("0," + content, ',');
            latitude = Double.parseDouble(fields[0]);
            longitude = Double.parseDouble(fields[1]);
            // A missing or unparseable zoom field, or a failing place lookup, falls back to zoom
            // 10 but still returns true, because the inner catch keeps the parsed coordinates.
            try {
                zoomLevel = Integer.parseInt(fields[2]);
                if (findNearest) {
                    // The place only overrides the zoom and sets the route name when findPlace
                    // returns one.
                    Place place = GameCanvas.instance.host.findPlace(latitude, longitude);
                    if (place != null) {
                        zoomLevel = place.zoom;
                        GameCanvas.instance.setRouteName(place.label);
                    }
                }
            } catch (Exception e) {
                zoomLevel = 10;
            }
            return true;
        } catch (Exception ex) {
            // The error alert lists the exception, the text that was split and field 0, and it
            // times out after 5000 ms.
            Alert errorAlert = new Alert(LangHolder.getText(16), ex.toString() + '\n' + content + '\n' + fields[0], null, AlertType.ERROR);
            errorAlert.setTimeout(5000);
            GameCanvas.showAlert(errorAlert, alert);
            return false;
        }
    }

}
