/*
 * Creates six system-face fonts once, when the class loads: plain and bold, each in large, medium
 * and small sizes. They sit in public static fields so drawing code reuses them instead of calling
 * Font.getFont each time.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Fonts {

    public static Font fontPlainLarge  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font fontPlainMedium  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font fontPlainSmall  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font fontBoldLarge   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_LARGE);
    public static Font fontBoldMedium  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_MEDIUM);
    public static Font fontBoldSmall   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_SMALL);

}
