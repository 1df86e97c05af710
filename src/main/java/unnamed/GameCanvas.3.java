package unnamed;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lang.LangHolder;

public final class GameCanvas extends Canvas implements Runnable, CommandListener, Repaintable, ScreenHandler {
    
    public static Display display;
    public InputHandler host;
    public static GameState gameHandler;
    public static int menuOffset;
    private int frameCounter;
    
    public static byte difficulty = 1;
    
    public static int screenWidth, screenHeight, centerX, centerY;
    
    public boolean needsLayout = true;
    private int[] pixelBuffer;
    private int[] pixelBuffer2;
    private boolean applyPixelFilter;
    private boolean applyMaskFilter;
    
    public static boolean flagDirty;
    public boolean mirrored;
    private Image iconImage;
    private Image bufferImage;
    private byte hudLevel;
    
    private static boolean busy2;
    public static boolean running = true;

    // On-screen button positions and size
    private int button2X;
    private int button1X;
    private int button2Y;
    private int button1Y;
    private int buttonSize;
    private int button4X;
    private int button5X;
    private int button4Y;
    private int button5Y;
    private int button3X;
    private int button3Y;
    private int button6X;
    private int button6Y;
    private int button7X;
    private int button7Y;
    private int button8X;
    private int button8Y;
    private boolean showInstructions;
    private long lastEventTime;
    public static boolean showTutorial;
    HintPanel hintPanel;
    private HudPanel hudPanel;
    
    private static int cameraY;
    private static int originY;
    private static final byte[] levelOrder = {1, 2, 3, 4, 9, 5, 6, 10, 8};
    
    private static boolean paused;
    private boolean paused2;
    private Dialog autoTimer;
    
    /**
     * Draws one frame. The split-screen branches temporarily change the static screenWidth,
     * screenHeight, centerX, centerY and difficulty, then restore them, so the overlays drawn
     * afterwards see the full-screen values again.
     */
    public final void paint(Graphics screen) {  // override
        updateTimer();
        // The exit screen replaces the whole frame; nothing else is drawn while paused2 is set.
        if (paused2) {
            drawExitScreen(screen);
            return;
        }
        releaseBuffers();
        Graphics canvas = null;
        // Rotated mode: draw into an off-screen image and blit it turned at the end
        boolean rotated = this.mirrored;
        if (rotated) {
            if (this.iconImage == null) {
                // Created with height and width swapped, because this image is turned 90 degrees
                // when it is copied to the screen at the end.
                this.iconImage = Image.createImage(this.getHeight(), this.getWidth());
            }
            canvas = screen;
            // From here on all drawing goes into the off-screen image; canvas keeps the real
            // screen for the final copy.
            screen = this.iconImage.getGraphics();
        } else {
            this.iconImage = null;
        }
        if (needsLayout) {
            updateSize(rotated);
            needsLayout = false;
        }
        int bufWidth = 0, bufHeight = 0;
        // On-screen buttons stay visible for 5000 ms after lastEventTime.
        showInstructions = (System.currentTimeMillis() - lastEventTime) < 5000L;
        Graphics hudCanvas = null;
        if (hudLevel > 0) {
            try {
                if (bufferImage != null) {
                    // Level 3 needs a quarter-size buffer; levels 1 and 2 need full width and half
                    // height. Only the width is compared, so a height change alone keeps the old
                    // buffer.
                    if (hudLevel > 2) {
                        int requiredWidth = screenWidth / 2;
                        if (bufferImage.getWidth() != requiredWidth) {
                            bufferImage = null;
                        }
                    } else {
                        if (bufferImage.getWidth() != screenWidth) {
                            bufferImage = null;
                        }
                    }
                }
                if (bufferImage == null) {
                    bufferImage = (hudLevel > 2) ? 
                        Image.createImage(screenWidth / 2, screenHeight / 2) : 
                        Image.createImage(screenWidth, screenHeight / 2);
                }
                hudCanvas = bufferImage.getGraphics();
            } catch (Throwable t) {
                bufferImage = null;
                hudCanvas = null;
                hudLevel = 0;
            }
        } else if (applyPixelFilter || applyMaskFilter) {
            try {
                if (bufferImage != null) {
                    if (bufferImage.getWidth() != screenWidth) {
                        bufferImage = null;
                    }
                }
                if (bufferImage == null) {
                    bufferImage = Image.createImage(screenWidth, screenHeight);
                }
                hudCanvas = bufferImage.getGraphics();
            } catch (Throwable t) {
                bufferImage = null;
                hudCanvas = null;
            }
        }
        // One int per pixel, so a 240x320 buffer needs 76800 ints for each filter array.
        if ((applyPixelFilter || applyMaskFilter) && bufferImage != null) {
            bufWidth = bufferImage.getWidth();
            bufHeight = bufferImage.getHeight();
            try {
                allocateBuffers(bufWidth * bufHeight);
            } catch (Throwable t) {
                // When the arrays cannot be allocated, both filters are turned off rather than
                // drawing with partly sized arrays.
                bufferImage = null;
                applyPixelFilter = false;
                applyMaskFilter = false;
            }
        }
        if (hudLevel == 0) {
            // Filters are applied only when difficulty is 1. The mask filter writes into
            // pixelBuffer2, so that array is the one drawn when both filters are on.
            if ((applyPixelFilter || applyMaskFilter) && difficulty == 1 && bufferImage != null) {
                drawRadar(hudCanvas);
                bufferImage.getRGB(pixelBuffer, 0, bufWidth, 0, 0, bufWidth, bufHeight);
                if (applyPixelFilter) {
                    AppStrings.applyPixelFilter(pixelBuffer);
                }
                if (applyMaskFilter) {
                    AppStrings.applyMaskFilter(pixelBuffer, pixelBuffer2, bufWidth, bufHeight);
                }
                if (applyMaskFilter) {
                    hudCanvas.drawRGB(pixelBuffer2, 0, bufWidth, 0, 0, bufWidth, bufHeight, false);
                } else {
                    hudCanvas.drawRGB(pixelBuffer, 0, bufWidth, 0, 0, bufWidth, bufHeight, false);
                }
                screen.drawImage(bufferImage, 0, 0, 20);
            } else {
                if (!applyPixelFilter && !applyMaskFilter) {
                    // Without a filter the full-screen buffer is not needed, so it is released.
                    bufferImage = null;
                }
                drawRadar(screen);
            }
        } else if (hudLevel == 2) {
            // Split screen: one view on top, two views side by side below
            byte savedDifficulty = difficulty;
            int topOffset = 0;
            // Halving the static size makes drawRadar render only the top-left part of the shared
            // buffer, which is blitted before the next view reuses it.
            screenHeight /= 2;
            centerY = (topOffset + screenHeight) / 2;
            centerX = (0 + screenWidth) / 2;
            drawRadar(hudCanvas);
            screen.drawImage(bufferImage, 0, 0, 20);
            // Settings.pickIndex must return 0 to 8 here, or levelOrder throws. updateSize then
            // restores the full size before it is halved again.
            difficulty = levelOrder[Settings.pickIndex((byte) 4)];
            updateSize(rotated);
            screenHeight /= 2;
            screenWidth /= 2;
            centerY = (topOffset + screenHeight) / 2;
            centerX = (0 + screenWidth) / 2;
            drawRadar(hudCanvas);
            // With a 240x320 screen, this view goes to (0,160) and the next to (120,160), each
            // 120x160.
            screen.drawImage(bufferImage, 0, screenHeight, 20);
            difficulty = levelOrder[Settings.pickIndex((byte) 5)];
            updateSize(rotated);
            screenHeight /= 2;
            screenWidth /= 2;
            centerY = (topOffset + screenHeight) / 2;
            centerX = (0 + screenWidth) / 2;
            drawRadar(hudCanvas);
            screen.drawImage(bufferImage, screenWidth, screenHeight, 20);
            difficulty = savedDifficulty;
            // Must run after difficulty is restored, so the overlays below use full-screen sizes.
            updateSize(rotated);
        } else if (hudLevel == 3) {
            // Split screen: four quarter views
            byte savedDifficulty = difficulty;
            int topOffset = 0;
            screenHeight /= 2;
            screenWidth /= 2;
            centerY = (topOffset + screenHeight) / 2;
            centerX = (0 + screenWidth) / 2;
            drawRadar(hudCanvas);
            screen.drawImage(bufferImage, 0, 0, 20);
            difficulty = levelOrder[Settings.pickIndex((byte) 4)];
            updateSize(rotated);
            screenHeight /= 2;
            screenWidth /= 2;
            centerY = (topOffset + screenHeight) / 2;
            centerX = (0 + screenWidth) / 2;
            drawRadar(hudCanvas);
            screen.drawImage(bufferImage, screenWidth, 0, 20);
            difficulty = levelOrder[Settings.pickIndex((byte) 5)];
            updateSize(rotated);
            screenHeight /= 2;
            screenWidth /= 2;
            centerY = (topOffset + screenHeight) / 2;
            centerX = (0 + screenWidth) / 2;
            drawRadar(hudCanvas);
            screen.drawImage(bufferImage, 0, screenHeight, 20);
            difficulty = levelOrder[Settings.pickIndex((byte) 6)];
            updateSize(rotated);
            screenHeight /= 2;
            screenWidth /= 2;
            centerY = (topOffset + screenHeight) / 2;
            centerX = (0 + screenWidth) / 2;
            drawRadar(hudCanvas);
            screen.drawImage(bufferImage, screenWidth, screenHeight, 20);
            difficulty = savedDifficulty;
            updateSize(rotated);
        } else if (hudLevel == 1) {
            // Split screen: two views stacked vertically
            byte savedDifficulty = difficulty;
            int topOffset = 0;
            screenHeight /= 2;
            centerY = (topOffset + screenHeight) / 2;
            drawRadar(hudCanvas);
            screen.drawImage(bufferImage, 0, 0, 20);
            difficulty = levelOrder[Settings.pickIndex((byte) 4)];
            updateSize(rotated);
            screenHeight /= 2;
            centerX = (0 + screenWidth) / 2;
            centerY = (topOffset + screenHeight) / 2;
            drawRadar(hudCanvas);
            screen.drawImage(bufferImage, 0, screenHeight, 20);
            difficulty = savedDifficulty;
            updateSize(rotated);
        }
        int font0Height = Fonts.fontPlainMedium.getHeight();
        // Button positions are only recomputed while they are shown; at other times the fields
        // keep their last values.
        if ((difficulty == 1) && (paused && showInstructions)) {
            // Example: a 15-pixel font gives 25-pixel cells. On a 240-wide screen the right column
            // is at x=213 and the left column at x=186, with rows at 50, 75, 100 and 125.
            int cellSize = font0Height * 5 / 3;
            button2Y = cellSize << 1;
            button1Y = cellSize << 1;
            buttonSize = cellSize;
            button5Y = cellSize * 3;
            button4Y = cellSize * 3;
            button3Y = cellSize << 2;
            button6Y = cellSize << 2;
            button7Y = cellSize * 5;
            button8Y = cellSize * 5;
            button2X = screenWidth - cellSize - 2;
            button1X = screenWidth - cellSize - 2 - cellSize - 2;
            button5X = screenWidth - cellSize - 2;
            button4X = screenWidth - cellSize - 2 - cellSize - 2;
            button3X = screenWidth - cellSize - 2;
            button6X = screenWidth - cellSize - 2 - cellSize - 2;
            button7X = button3X;
            button8X = button6X;
            
            // Each button is drawn twice: offset by one pixel, then in place
            screen.setColor(Settings.highlightColor);
            drawButton(screen, button2X + 1, button2Y + 1, cellSize, (byte) 2);
            drawButton(screen, button1X + 1, button1Y + 1, cellSize, (byte) 1);
            drawButton(screen, button5X + 1, button5Y + 1, cellSize, (byte) 5);
            drawButton(screen, button4X + 1, button4Y + 1, cellSize, (byte) 4);
            drawButton(screen, button3X + 1, button3Y + 1, cellSize, (byte) 3);
            drawButton(screen, button6X + 1, button6Y + 1, cellSize, (byte) 6);
            drawButton(screen, button7X + 1, button7Y + 1, cellSize, (byte) 7);
            drawButton(screen, button8X + 1, button8Y + 1, cellSize, (byte) 8);
            screen.setColor(Settings.shadowColor);
            drawButton(screen, button2X, button2Y, cellSize, (byte) 2);
            drawButton(screen, button1X, button1Y, cellSize, (byte) 1);
            drawButton(screen, button5X, button5Y, cellSize, (byte) 5);
            drawButton(screen, button4X, button4Y, cellSize, (byte) 4);
            drawButton(screen, button3X, button3Y, cellSize, (byte) 3);
            drawButton(screen, button6X, button6Y, cellSize, (byte) 6);
            drawButton(screen, button7X, button7Y, cellSize, (byte) 7);
            drawButton(screen, button8X, button8Y, cellSize, (byte) 8);
        }
        if ((hintPanel != null) && (hintPanel.visible)) {
            screen.setColor(0);
            // Black copy one pixel down-right first, then the coloured text over it. Anchor 17
            // centres the text horizontally at its top edge.
            screen.drawString(LangHolder.getText(78), centerX + 1, centerY + 1, 17);
            screen.setColor(0xa0ff20);
            screen.drawString(LangHolder.getText(78), centerX, centerY, 17);
        }
        if (autoTimer != null) {
            screen.setFont(Fonts.fontPlainMedium);
            int lineHeight = Fonts.fontPlainMedium.getHeight();
            screen.setColor(0);
            // The band covers centerY-4h to centerY-2h. Both lines use anchor 0x21 (bottom,
            // centred), so they sit inside it.
            screen.fillRect(0, centerY - lineHeight * 4, screenWidth, lineHeight + lineHeight);
            screen.setColor(0xff3020);
            screen.drawString(LangHolder.getText(162), centerX, centerY - lineHeight * 3, 0x21);
            screen.drawString(AppStrings.formatValue(autoTimer.message), centerX, centerY - lineHeight * 2, 0x21);
        }
        if (showTutorial) {
            checkTrial();
        }
        if (hudPanel != null) {
            hudPanel.draw(screen);
        }
        if (flagDirty) {
            // Example: a 240x320 screen gives left=60, right=180, bottom=213 and step=13. The
            // shapes are drawn on this 13-pixel grid.
            int left = this.screenWidth / 4;
            int right = this.screenWidth * 3 / 4;
            int bottom = this.screenHeight * 2 / 3;
            int step = (right - left) / 9;
            
            screen.setColor(0xffff30);
            screen.fillRect(left, bottom + step, step * 6, step);
            screen.fillRect(left, bottom + step, step, step * 3);
            screen.fillRect(left + step * 2, bottom + step, step, step * 2);
            screen.fillRect(left + step * 6, bottom - step, step * 3, step);
            screen.fillRect(left + step * 6, bottom + step * 3, step * 3, step);
            screen.fillRect(left + step * 6, bottom - step, step, step * 4);
            screen.fillRect(left + step * 8, bottom - step, step, step * 4);
            
            if (!busy2) {
                // Red strike-through, three pixels thick
                screen.setColor(0xff0000);
                // Three lines one pixel apart give a stroke three pixels thick.
                screen.drawLine(left - step, bottom + step * 4, left + step * 10, bottom - step);
                screen.drawLine(left - step, bottom + step * 4 - 1, left + step * 10, bottom - step - 1);
                screen.drawLine(left - step, bottom + step * 4 - 2, left + step * 10, bottom - step - 2);
            }
        }
        
        if (rotated) {
            Graphics destContext = canvas;
            boolean rotationError = false;
            try {
                // Transform 5 rotates the image by 90 degrees. The region is getHeight() wide
                // because the image was created with its sides swapped.
                destContext.drawRegion(this.iconImage, 0, 0, this.getHeight(), this.getWidth(), 5, 0, 0, 20);
            } catch (Throwable t) {
                rotationError = true;
            }
            // If the full copy fails, only a square of the smaller screen side is copied.
            if (rotationError) {
                int size = (this.screenWidth < this.screenHeight) ? this.screenWidth : this.screenHeight;
                destContext.drawRegion(this.iconImage, 0, 0, size, size, 5, 0, 0, 20);
            }
        }
    }
}
