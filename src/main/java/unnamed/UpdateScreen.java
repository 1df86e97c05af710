/*
 * Shows a full-screen notice, text 460 followed by InputHandler.checkAnswer, wrapped word by word
 * in white on black, and returns to the map on its OK command. The constructor puts the screen on
 * display itself, so creating one is enough to show it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lang.LangHolder;

/**
 * The daily update notice: shows itself with the answer of the check server until OK returns to
 * the map.
 */
public class UpdateScreen extends Canvas implements CommandListener {

    /**
     * The size comes from the constructor; paint fills and wraps to it rather than asking the
     * canvas.
     */
    private final int width;
    private final int height;

    public UpdateScreen(int width, int height) {
        this.width = width;
        this.height = height;
        addCommand(new Command(LangHolder.getText(442), Command.OK, 1));
        setCommandListener(this);
        GameCanvas.showScreen(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        Font font = Font.getDefaultFont();
        g.setFont(font);
        String text = LangHolder.getText(460) + " " + InputHandler.checkAnswer;
        // Word wrap into the width.
        StringBuffer line = new StringBuffer();
        int y = 4;
        int pos = 0;
        // Splits on single spaces; the last word ends at the text length, after which pos passes
        // it and the loop ends. A word that would push the line past width - 8 (4 pixels of margin
        // per side) first flushes the line; a word wider than that stands alone, unbroken, since
        // only a non-empty line is flushed.
        while (pos <= text.length()) {
            int space = text.indexOf(' ', pos);
            if (space < 0) {
                space = text.length();
            }
            String word = text.substring(pos, space);
            if (line.length() > 0 && font.stringWidth(line.toString() + ' ' + word) > width - 8) {
                g.drawString(line.toString(), 4, y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight();
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            pos = space + 1;
        }
        // Draws the final line, which the loop leaves undrawn.
        g.drawString(line.toString(), 4, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The screen has only OK, and any command returns to the map.
     */
    public void commandAction(Command c, Displayable d) {
        GameCanvas.showMain();
    }
}
