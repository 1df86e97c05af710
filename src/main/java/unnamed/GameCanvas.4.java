package unnamed;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lang.LangHolder;

public final class GameCanvas extends Canvas
  implements CanvasConstants, unnamed.ScreenHandler, Runnable, CommandListener {
  public static Display display;
  public unnamed.InputHandler host;
  public unnamed.TileStore musicPlayer;
  public static int cameraX;
  public static int cameraY;
  public int scale = 1;
  public int level = 1;
  public static int gridRow;
  public byte mapIndex;
  private byte activeCategory;
  public byte gameMode;
  private byte activeItem;
  private byte[] bufferBytes;
  private byte[][] flagGrid;
  private int categoryIndex;
  private int currentSlot;
  public Waypoint selectedItem;
  private int cursorX;
  private int cursorY;
  private Command backCommand;
  private Command cmdSelect;
  private Command cancelCommand;
  private Command cmdMenu;
  private Command cmdBack;
  private Command backCommand2;
  private Command clearCommand;
  private Command exitCommand;
  public Command aboutCommand;
  private static int colorIndex;
  public static int screenWidth;
  public static int centerX;
  public static int centerY;
  public static double centerLat;
  public static double centerLon;
  private static int dragStartY;
  private static double headingRad;
  public boolean mirrored;
  private static Image largeFontBuffer;
  private static Image mediumFontBuffer;
  private static Image fontImage;
  private int distance;
  private int menuTop;
  private String distanceUnit;
  private Dialog helpScreen;
  public String statusText = AppStrings.defaultStatus;
  private long lastTouchTime;
  public byte intervalSeconds;
  public byte pageIndex;
  private static boolean busy2;
  private int menuCursor;
  private int dragStartX;
  private int dragOriginX;
  private int dragEndX;
  private int pendingCount;
  private boolean dragEnabled;
  private boolean dragged;
  public static boolean fullVersion;
  /**
   * One Timer thread runs every scheduled task, so Dialog tasks run off the UI thread, one at a
   * time.
   */
  public static Timer timer = new Timer();

  /**
   * The tip sits at (screenRow, screenCol) with a round head up and to the right. Each shape is
   * first drawn 1 px down-right in black as a shadow. Sizes grow on screens wider than 200 px.
   */
  private static void drawPointerLabel(Graphics graphics, int screenRow, int screenCol, String text, boolean any) {
      // Arrow size
      final int ARROW_SIZE = (GameCanvas.screenWidth > 200) ? 24: 15;
      final int ARROW_WIDTH = (GameCanvas.screenWidth > 200) ? 24: 16;
      final int ARROW_HALF_HEIGHT = (GameCanvas.screenWidth > 200) ? 6: 3;

      // Draw arrow shadow
      graphics.setColor(0x000000);
      graphics.fillTriangle(
        screenRow + 1,
        screenCol + 1,
        screenRow + ARROW_SIZE - ARROW_HALF_HEIGHT + 1,
        screenCol - ARROW_SIZE - ARROW_HALF_HEIGHT + 1,
        screenRow + ARROW_SIZE + ARROW_HALF_HEIGHT + 1,
        screenCol - ARROW_SIZE + ARROW_HALF_HEIGHT + 1);

      graphics.fillArc(
        screenRow + ARROW_SIZE + 1 - ARROW_WIDTH / 2,
        screenCol - ARROW_SIZE + 1 - ARROW_WIDTH / 2,
        ARROW_WIDTH,
        ARROW_WIDTH,
        0, 360);

      // draw arrow
      graphics.setColor(0xFFDFCF);
      graphics.fillTriangle(
        screenRow,
        screenCol,
        screenRow + ARROW_SIZE - ARROW_HALF_HEIGHT,
        screenCol - ARROW_SIZE - ARROW_HALF_HEIGHT,
        screenRow + ARROW_SIZE + ARROW_HALF_HEIGHT,
        screenCol - ARROW_SIZE + ARROW_HALF_HEIGHT);
      graphics.fillArc(
        screenRow + ARROW_SIZE - ARROW_WIDTH / 2,
        screenCol - ARROW_SIZE - ARROW_WIDTH / 2,
        ARROW_WIDTH,
        ARROW_WIDTH,
        0, 360);

      if (any) {
          // vertical position of the text
          int textOffset = (GameCanvas.screenWidth > 200) ? 16: 8;

          // draw text background
          graphics.setColor(0xFFDFCF);

          int slashWidth = graphics.getFont().stringWidth(text) + 1;
          int h = graphics.getFont().getHeight();

          // The background spans one font height above the text's bottom edge (anchor 36,
          // BOTTOM|LEFT). Both are centred 4 px right of the tip.
          graphics.fillRect(screenRow - slashWidth / 2 - 1 + 4, screenCol - textOffset - h, slashWidth + 2, h);

          // draw text
          graphics.setColor(0x204070);
          graphics.drawString(text, (screenRow - (slashWidth / 2)) + 4, screenCol - textOffset, 36);
      }
  }

  /**
   * The cached tile images are rebuilt on the next tiled draw.
   */
  public static void clearImages() {
      largeFontBuffer = null;
      mediumFontBuffer = null;
      fontImage = null;
  }

  public static void drawTextWithTiles(Graphics graphics, String text, int row, int col, int anchor) {
      boolean flag = false;

      if (Settings.isEnabled((byte)9)) {
          // Tile images are built on first use and kept in the statics until released. Each is
          // twice the width of AppStrings.sampleText in its bold font. largeFontBuffer is sized
          // from the small font and is used for small fonts.
          if (fontImage == null) {
              fontImage = AppStrings.createImage(Fonts.fontBoldLarge.stringWidth(
                      AppStrings.sampleText) * 2, Fonts.fontBoldLarge.getHeight());
              mediumFontBuffer = AppStrings.createImage(Fonts.fontBoldMedium.stringWidth(
                      AppStrings.sampleText) * 2, Fonts.fontBoldMedium.getHeight());
              largeFontBuffer = AppStrings.createImage(Fonts.fontBoldSmall.stringWidth(
                      AppStrings.sampleText) * 2, Fonts.fontBoldSmall.getHeight());
          }

          // Fonts other than the six listed fall back to the large tile image.
          Image image = fontImage;
          Font font = graphics.getFont();

          if (font == Fonts.fontPlainLarge  ||  font == Fonts.fontBoldLarge) {
              image = GameCanvas.fontImage;
          } else if (font == Fonts.fontPlainMedium  ||  font == Fonts.fontBoldMedium) {
              image = GameCanvas.mediumFontBuffer;
          } else if (font == Fonts.fontPlainSmall  ||  font == Fonts.fontBoldSmall) {
              image = GameCanvas.largeFontBuffer;
          }

          int j = font.stringWidth(text);
          // k tiles cover the text width j, and the last tile is cut to the remainder. Example:
          // tiles 100 px wide and text 250 px give k = 3, tiles at 0, 100 and 200, the third 50 px
          // wide.
          int k = (j / image.getWidth()) + 1;
          // tiles are placed on copies, the text itself is drawn with the caller's position and anchor
          int tileX = row;
          int tileAnchor = anchor;

          // Anchor bits are the Graphics constants: 1 HCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM.
          // A centred anchor becomes a left one moved half the text width left, and any vertical
          // part other than TOP becomes BOTTOM.
          if ((tileAnchor & 1) == 1) { // hcenter, pull to the left
              if ((tileAnchor & 0x10) == 16) { // top
                  tileAnchor = 20; // top|left
              } else {
                  tileAnchor = 36; // bottom|left
              }
              tileX -= j / 2;
          }

          if ((tileAnchor & 4) == 4) { // left
              if ((tileAnchor & 0x10) == 16) { // top
                  tileAnchor = 20;
                  for (int q = 0; q < k; q++) {
                      if ((q + 1) * image.getWidth() <= j) {
                          graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, tileX + q * image.getWidth(), col, tileAnchor);
                      } else {
                          graphics.drawRegion(image, 0, 0, j % (q == 0 ? image.getWidth() : q * image.getWidth()), image.getHeight(), 0, tileX + q * image.getWidth(), col, tileAnchor);
                      }
                  }
              } else if ((tileAnchor & 0x20) == 32) { // bottom
                  tileAnchor = 36;
                  for (int q = 0; q < k; q++) {
                      if ((q + 1) * image.getWidth() <= j) {
                          graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, tileX + q * image.getWidth(), col, tileAnchor);
                      } else {
                          graphics.drawRegion(image, 0, 0, j % (q == 0 ? image.getWidth() : q * image.getWidth()), image.getHeight(), 0, tileX + q * image.getWidth(), col, tileAnchor);
                      }
                  }
              }

              flag = true;
          } else if ((tileAnchor & 8) == 8) { // right
              if ((tileAnchor & 0x10) == 16) { // top
                  tileAnchor = 24;
                  for (int q = 0; q < k; q++) {
                      if ((q + 1) * image.getWidth() <= j) {
                          graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, tileX - q * image.getWidth(), col, tileAnchor);
                      } else {
                          graphics.drawRegion(image, 0, 0, j % (q == 0 ? image.getWidth() : q * image.getWidth()), image.getHeight(), 0, tileX - q * image.getWidth(), col, tileAnchor);
                      }
                  }
              } else if ((tileAnchor & 0x20) == 32) { // bottom
                  tileAnchor = 40;
                  for (int q = 0; q < k; q++) {
                      if ((q + 1) * image.getWidth() <= j) {
                          graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, tileX - q * image.getWidth(), col, tileAnchor);
                      } else {
                          graphics.drawRegion(image, 0, 0, j % (q == 0 ? image.getWidth() : q * image.getWidth()), image.getHeight(), 0, tileX - q * image.getWidth(), col, tileAnchor);
                      }
                  }

              }


              flag = true;
          }

          if (flag) {
              graphics.setColor(Settings.textColor);
              graphics.drawString(text, row, col, anchor);
          }
      }

      // Reached when tiles are off or the anchor has no horizontal part. The cached images are
      // released and the text gets a 1 px shadow instead.
      if(flag)
        return;
      largeFontBuffer = null;
      mediumFontBuffer = null;
      GameCanvas.fontImage = null;
      graphics.setColor(Settings.shadowColor);
      graphics.drawString(text, row + 1, col + 1, anchor);
      graphics.setColor(Settings.textColor);
      graphics.drawString(text, row, col, anchor);
  }

  private static void drawShadowText(Graphics graphics, String text, int row, int col, int anchor) {
      graphics.setColor(Settings.shadowColor);
      graphics.drawString(text, row + 1, col + 1, anchor);
      graphics.setColor(Settings.textColor);
      graphics.drawString(text, row, col, anchor);
  }

  private static void drawColoredText(Graphics graphics, String text, int row, int col, int width, int anchor, int color) {
      graphics.setColor(color);
      graphics.drawString(text, row + 1, col + 1, anchor);
      // The text is always red; color only sets the shadow.
      graphics.setColor(0xFF0000);
      graphics.drawString(text, row, col, anchor);
  }

  private static void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
      drawTriangleAt(graphics, x1, y1, x2, y2, x3, y3, 0, 0);
  }

  private static void drawTriangleAt(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int offsetX, int offsetY) {
      graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
      graphics.drawLine(x1 + offsetX, y1 + offsetY, x3 + offsetX, y3 + offsetY);
      graphics.drawLine(x3 + offsetX, y3 + offsetY, x2 + offsetX, y2 + offsetY);
  }

  public static int polarX(int angle, int distance) {
      // Turns the screen point (angle, distance) about (centerX, centerY) by headingRad and
      // returns its new x. The y axis is flipped so a positive heading turns counter-clockwise on
      // screen. polarY returns the matching y.
      int x = angle - centerX;
      int y = centerY - distance;
      return (int) (Math.sqrt(x * x + y * y) * Math.cos(AppStrings.atan2((double) y, (double) x) + headingRad) + centerX);
  }

  public static int polarY(int x, int y) {
      x -= centerX;
      y = centerY - y;
      return (int) (centerY - Math.sqrt(x * x + y * y) * Math.sin(AppStrings.atan2((double) y, (double) x) + headingRad));
  }

  private static int scaledSize(int size) {
      int scaled;
      // Nonpositive sizes count as 2. The table value is scaled to the screen width against 120
      // px, truncating: size 10 gives 11, or 22 on a 240 px screen.
      if (size <= 0) {
          size = 2;
      }

      if (size < 2) {
          scaled = 3;
      } else if (size < 3) {
          scaled = 5;
      } else if (size < 4) {
          scaled = 6;
      } else if (size < 5) {
          scaled = 7;
      } else if (size < 8) {
          scaled = 9;
      } else if (size < 12) {
          scaled = 11;
      } else if (size < 20) {
          scaled = 12;
      } else if (size < 50) {
          scaled = 13;
      } else {
          scaled = 14;
      }

      scaled *= GameCanvas.screenWidth;
      scaled /= 120;
      return scaled;
  }

  private void updateDistance(double lat, int zoom, int pixels) {
      lat = Math.abs(lat);
      double dist = pixels / AppStrings.pixelsPerDegree(zoom);
      // Degrees become km: π/180 gives radians, 40000/2π km is the radius for a 40000 km
      // circumference, and cos(lat) shrinks it away from the equator. Example: 1 degree is about
      // 111.1 km at the equator and about 55.6 km at latitude 60.
      dist = dist * 0.017453292519943295 * 40000.0d / 6.283185307179586 * Math.cos(lat * 0.017453292519943295);

      int i = -1;
      for (int z = zoomSteps.length - 1; z >= 0; z--) {
          if (dist < zoomSteps[z]) {
              i = z + 1;
              break;
          }
      }

      // zoomSteps is scanned from its last entry back. With the steps in descending order, i ends
      // on the largest step not above dist.
      distance = (int) zoomSteps[i];

      // Steps below 1 km truncate to 0 here and are shown in metres instead, e.g. 0.5 becomes 500
      // m.
      if (distance > 0) {
          distanceUnit = LangHolder.get(23); // km
      } else {
          distance = (int) (zoomSteps[i] * 1000.0); // m
          distanceUnit = LangHolder.get(123);
      }

      // 6366.197723675814 is 40000/2π, the same radius. The chosen step in km is turned into
      // radians at this latitude, then into pixels, so menuTop is the pixel length spanning that
      // step.
      menuTop = (int) (zoomSteps[i] / (6366.197723675814 * Math.cos(lat * 0.017453292519943295)) * AppStrings.pixelsPerRadian(zoom));
  }

  private void changeLevel(int delta) {
      // level stays within 1..20. A step that would leave the range is dropped, not clamped, so
      // level 19 with delta 2 stays 19.
      if (level + delta <= 0) {
        return;
      }
      if (level + delta > 20) {
        return;
      }
      level += delta;

      if (helpScreen != null) {
        helpScreen.cancel();
      }
      helpScreen = new Dialog(level, centerLat, centerLon, activeCategory, activeItem, pageIndex);
      // Dialog is a TimerTask, and a cancelled task cannot be scheduled again, so each change
      // builds a new one. Cancelling the pending one first means a run of quick changes fires only
      // once, 1500 ms after the last.
      timer.schedule(helpScreen, 1500);

      updateStatus();
      return;
  }

  public final void setCenter(double lat, double lon) {
    cameraX = AppStrings.lonToX(lon, scale);
    cameraY = AppStrings.latToY(lat, scale);
  }

  public final void setCenterAndScale(double lat, double lon, int z) {
    // scale must be set before the conversions, which depend on it.
    scale = z;
    level = z;
    cameraX = AppStrings.lonToX(lon, scale);
    cameraY = AppStrings.latToY(lat, scale);
    updateStatus();
  }

  public final void setMenu(MenuData menu) {
      selectedItem = new Waypoint((byte)2);
      selectedItem.setFrom(menu);
  }

  public final void updateStatus() {
      // lastTouchTime becomes a deadline 5 s ahead.
      lastTouchTime = System.currentTimeMillis() + 5000;
      StringBuffer buffer = new StringBuffer();

      if (activeCategory == 0) {
        buffer.append(AppStrings.sourceLabel0);
      } else if (activeCategory == 4) {
        buffer.append(AppStrings.sourceLabel4);
      } else if (activeCategory == 8) {
          try {
              // pageIndex 0 shows label 207. 1..externalNames.length name an external source after
              // 'E', higher values an internal one after 'I'. Example: 3 external names and
              // pageIndex 5 read internalNames[1]. An out-of-range index is swallowed and the name
              // is left out.
              if (pageIndex == 0) {
                  buffer.append(LangHolder.get(207));
              } else {
                  if (pageIndex <= Settings.externalNames.length) {
                      buffer.append('E').append(' ').append(Settings.externalNames[pageIndex - 1]);
                  } else {
                      buffer.append('I').append(' ').append(Settings.internalNames[pageIndex - Settings.externalNames.length - 1]);
                  }
              }
          } catch (Throwable ignored) {
          }
      } else if (activeCategory == 12) {
        buffer.append(AppStrings.sourceLabel12);
      } else if (activeCategory == 16) {
        buffer.append(AppStrings.sourceLabel16);
      } else if (activeCategory == 20) {
        buffer.append(AppStrings.sourceLabel20);
      } else if (activeCategory == 24) {
        buffer.append(AppStrings.sourceLabel24);
      } else if (activeCategory == 28) {
        buffer.append(AppStrings.sourceLabel28);
      }

      if (activeCategory != 8) {
          if (activeItem == 1) {
              buffer.append(LangHolder.get(150));
          } else if (activeItem == 2) {
              buffer.append(LangHolder.get(90));
          } else if (activeItem == 3) {
              buffer.append(LangHolder.get(257));
          }
      }

      buffer.append(' ').append('M').append(':').append(level);

      statusText = buffer.toString();
  }

  public final void setCategoryMask(byte category) {
      // The low two bits select the item and bits 2 to 4 (mask 28) the category. Example: 13 gives
      // category 12, item 1.
      byte categories = (byte)(category & 3);
      category = (byte)(category & 28);
      for (int k = 0; k < bufferBytes.length; k++) {
          if (category == bufferBytes[k]) {
              for (int q = 0; q < flagGrid[k].length; q++) {
                  if (categories == flagGrid[k][q]) {
                      categoryIndex = k;
                      currentSlot = q;
                      mapIndex = bufferBytes[categoryIndex];
                      gameMode = flagGrid[categoryIndex][currentSlot];
                      activeCategory = mapIndex;
                      activeItem = gameMode;
                      // break leaves only the inner loop, so later categories are still scanned
                      // and a later matching pair would win. If nothing matches, the state stays
                      // and only the status text is refreshed.
                      break;
                  }
              }
          }
      }
      updateStatus();
  }

  public final void setLevel(byte newLevel, boolean autoZoom) {
      // Reselecting the current source returns before the store is closed, so it is not reopened.
      if (newLevel == intervalSeconds) {
          return;
      }
      if (musicPlayer != null) {
          musicPlayer.close();
      musicPlayer = null;
      }

      // newLevel 1..externalSources.length picks an external source. Higher values address
      // internal sources by a 1-based index after them. 0 closes the store and opens nothing, yet
      // is still stored.
      if (newLevel > 0 && newLevel <= Settings.externalSources.length) {
          musicPlayer = new unnamed.TileStore(Settings.externalSources[newLevel - 1], !(autoZoom || Settings.isEnabled((byte)1)));
      }
      else if (newLevel > 0 && Settings.internalSources.length > 0) {
          int index = newLevel - Settings.externalSources.length;
          host.select(index);
          if (autoZoom || Settings.isEnabled((byte)1)) {
              index--;
              // internalPositions holds lat, lon, zoom triples, so the 1-based index is made
              // 0-based first. Example: 2 external sources and newLevel 4 give index 2 and read
              // entries 3, 4 and 5.
              int i = index * 3;
              setCenterAndScale(Settings.internalPositions[i], Settings.internalPositions[i + 1],
                      (int)Settings.internalPositions[i + 2]);
          }
      }
      intervalSeconds = newLevel;
      Settings.put((byte)1, newLevel);
  }

  private void nextItem() {
    if (activeCategory == 8) {
      // pageIndex cycles through 0..externalSources.length + internalSources.length and wraps to 0
      // after the last.
      pageIndex = (pageIndex >= Settings.externalSources.length + Settings.internalSources.length ? (byte)0 : (byte)(pageIndex + 1));
    } else {
      currentSlot = (currentSlot >= flagGrid[categoryIndex].length - 1) ? 0 : currentSlot + 1;
      activeItem = flagGrid[categoryIndex][currentSlot];
    }

    if (helpScreen != null) {
      helpScreen.cancel();
    }
    helpScreen = new Dialog(level, centerLat, centerLon, activeCategory, activeItem, pageIndex);
    timer.schedule(helpScreen, 1500);

    updateStatus();
    return;
  }

  private void nextCategory() {
    categoryIndex = (categoryIndex >= bufferBytes.length - 1) ? 0 : categoryIndex + 1;
    activeCategory = bufferBytes[categoryIndex];

    // The slot position carries over to the new category when it fits, otherwise it restarts at 0.
    if (currentSlot > flagGrid[categoryIndex].length - 1) {
        currentSlot = 0;
    }
    activeItem = flagGrid[categoryIndex][currentSlot];

    if (helpScreen != null) {
      helpScreen.cancel();
    }
    helpScreen = new Dialog(level, centerLat, centerLon, activeCategory, activeItem, pageIndex);
    timer.schedule(helpScreen, 1500);

    updateStatus();
    return;
  }

  private void toggleCommands() {
      // fullVersion latches: once setting 10 has been seen it stays true.
      fullVersion = (fullVersion ) || (Settings.isEnabled((byte)10));
      busy2 = !busy2;
      // The listener is detached before the commands are removed and reattached before they are
      // added back. aboutCommand returns only while setting 0 is on.
      if(busy2) {
          setCommandListener((CommandListener)null);
          removeCommand(backCommand);
          removeCommand(cmdSelect);
          removeCommand(cancelCommand);
          removeCommand(cmdMenu);
          removeCommand(cmdBack);
          removeCommand(backCommand2);
          removeCommand(clearCommand);
          removeCommand(exitCommand);
          removeCommand(aboutCommand);
          GameCanvas.startLoopTask();
          if(Settings.isEnabled((byte)10)) {
              Settings.commandsVisible = false;
              Settings.changed = true;
              GameCanvas.startUpdateTask();
          }
      } else {
          setCommandListener(this);
          addCommand(backCommand);
          addCommand(cmdSelect);
          DeviceInfo.refresh();
          addCommand(cancelCommand);
          addCommand(cmdMenu);
          addCommand(cmdBack);
          addCommand(backCommand2);
          addCommand(clearCommand);
          addCommand(exitCommand);
          if((Settings.isEnabled((byte)0))) {
              addCommand(aboutCommand);
          }
          GameCanvas.startLoopTask();
          if(Settings.isEnabled((byte)10)) {
              Settings.commandsVisible = true;
              Settings.changed = true;
              GameCanvas.startUpdateTask();
          }
      }
  }

  /**
   * 鼠标拖动响应
   */
  protected final void pointerDragged(int x, int y) {
      if (dragEnabled) {
          return;
      }
      // A pointer still at the compared position counts as no drag and leaves dragged unchanged.
      if(menuCursor == x && dragStartX == y)
          return;
      dragged = true;
      int deltaX;
      int deltaY;
      // In mirrored mode the x delta is negated and the axes are swapped: cameraX takes deltaY and
      // cameraY takes deltaX.
      if(mirrored) {
         deltaX = -menuCursor + x;
         deltaY = dragStartX - y;
      } else {
         // Deltas are start minus current, so the camera moves against the pointer and the map
         // follows it.
         deltaX = menuCursor - x;
         deltaY = dragStartX - y;
      }

      // Unmirrored, a move that would bring the camera within 5 px of either map edge is ignored,
      // and the camera keeps its last accepted value.
      if (deltaX > 0) {
          if (dragOriginX + deltaX < AppStrings.mapSize(scale) - 5) {
              if(mirrored) {
                cameraX = dragOriginX + deltaY;
              } else {
                  cameraX = dragOriginX + deltaX;
              }

          }
      } else if (dragOriginX + deltaX > 5) {
          if(mirrored) {
            cameraX = dragOriginX + deltaY;
          } else {
            cameraX = dragOriginX + deltaX;
          }
      }

      if (deltaY > 0) {
          if (dragEndX + deltaY < AppStrings.mapSize(scale) - 5) {
              if(mirrored) {
                cameraY = dragEndX + deltaX;
              } else {
                  cameraY = dragEndX + deltaY;
              }
          }
      } else if (dragEndX + deltaY > 5) {
          if(mirrored) {
              cameraY = dragEndX + deltaX;
          } else {
            cameraY = dragEndX + deltaY;
          }
      }

      repaint();
  }
}
