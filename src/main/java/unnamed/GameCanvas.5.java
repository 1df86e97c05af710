package unnamed;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;

/**
 * Main map canvas. It routes touch and keypad input to panning, mode changes and HUD list
 * selection. Camera position and screen geometry are static and shared with the rest of the
 * program.
 */
public final class GameCanvas extends Canvas implements AppConstants,GpsCommandTarget,Runnable,CommandListener {

    public static Display display;
    /** singleton instance */
    public static GameCanvas instance;

    public InputHandler host;

    public static int cameraX;
    public static int cameraY;
    public int scale = 1;

    public byte gameMode;
    private byte[] bufferBytes;
    private byte[][] flagGrid;

    public Waypoint selectedItem;
    public Waypoint baseItem;
    public DataStore dataStore = new DataStore();

    private int cursorY;
    private Command backCommand2;
    private boolean paused2;
    public static boolean debugMode;
    public static byte difficulty = 1;
    private static int animFrame;
    private static byte infoPage = 0;
    private static int fontSize;
    private static byte cursorIndex = 0;
    private boolean drawGrid = true;
    private static final byte[] CYCLE_VALUES = {1,2,3};
    private static int colorIndex;
    private static int originY;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static double centerLat;
    public static boolean flagDirty;
    private static int adjustX;
    private static int adjustY;
    private static short lastCode;
    public boolean needsLayout = true;
    public boolean mirrored;
    private static boolean busy2;

    private int dragStartX;
    private int dragOriginX;
    private int dragEndX;
    private int dragStartY;
    private int cellX0, cellX1, cellY0, cellY1;
    private int buttonSize;               // on-screen button size in pixels
    private int button3X, button4X;
    private int button3Y, button4Y;
    private int cellX4, cellY4;
    private int cellX5, cellY5;
    private int button7X, button7Y;
    private int cellX7, cellY7;
    private boolean firstPress;
    private long lastEventTime;
    private boolean dragEnabled;
    private boolean dragged;
    private long lastTapTime2;
    private static byte panStep = 1;
    /**
     * Newest-first history of the last four digit or star presses; index 0 holds the latest key
     * code.
     */
    private int[] recentKeys = {0,0,0,0};
    private float arrowScale = 1.0F;
    private long lastActionTime;
    private boolean inputLocked;
    private boolean dailyCheckDone;
    private Hud hudPanel;
    public static byte dirCodeA;
    public static byte dirCodeB;
    private PanThread panThread;

    protected final void pointerPressed(int x,int y) {
        lastEventTime = System.currentTimeMillis();

        if (!firstPress) { // the very first touch is ignored
            firstPress = true;
            return;
        }

        // Both flags start true so a press that hits a button or the HUD leaves dragged set, and
        // pointerReleased then returns before panning. Only the drag branch below clears them.
        dragged = true;
        dragEnabled = true;

        // The eight on-screen buttons exist only when difficulty is 1. When mirrored, the display
        // is rotated: the pointer y is tested against a button's x range, and screenHeight - x is
        // tested against its y range.
        if (difficulty == 1) {
            // on-screen buttons (mirrored or not)
            if ((!mirrored && x > cellX0 && x < cellX0+buttonSize && y > cellY0 && y < cellY0+buttonSize)
                    || (mirrored && y > cellX0 && y < cellX0+buttonSize && screenHeight-x > cellY0 && screenHeight-x < cellY0+buttonSize)) {
                runAction(1);
                repaint();
                return;
            }
            if ((!mirrored && x > cellX1 && x < cellX1+buttonSize && y > cellY1 && y < cellY1+buttonSize)
                    || (mirrored && y > cellX1 && y < cellX1+buttonSize && screenHeight-x > cellY1 && screenHeight-x < cellY1+buttonSize)) {
                runAction(-1);
                repaint();
                return;
            }
            if ((!mirrored && x > button3X && x < button3X+buttonSize && y > button3Y && y < button3Y+buttonSize)
                    || (mirrored && y > button3X && y < button3X+buttonSize && screenHeight-x > button3Y && screenHeight-x < button3Y+buttonSize)) {
                nextCategory();
                repaint();
                return;
            }
            if ((!mirrored && x > button4X && x < button4X+buttonSize && y > button4Y && y < button4Y+buttonSize)
                    || (mirrored && y > button4X && y < button4X+buttonSize && screenHeight-x > button4Y && screenHeight-x < button4Y+buttonSize)) {
                nextItem();
                repaint();
                return;
            }
            if ((!mirrored && x > cellX4 && x < cellX4+buttonSize && y > cellY4 && y < cellY4+buttonSize)
                    || (mirrored && y > cellX4 && y < cellX4+buttonSize && screenHeight-x > cellY4 && screenHeight-x < cellY4+buttonSize)) {
                Settings.fullScreen = !Settings.fullScreen;
                setFullScreenMode(Settings.fullScreen);
                repaint();
                return;
            }
            if ((!mirrored && x > cellX5 && x < cellX5+buttonSize && y > cellY5 && y < cellY5+buttonSize)
                    || (mirrored && y > cellX5 && y < cellX5+buttonSize && screenHeight-x > cellY5 && screenHeight-x < cellY5+buttonSize)) {
                if (difficulty == 1) debugMode = !debugMode;
                repaint();
                return;
            }
            if ((!mirrored && x > button7X && x < button7X+buttonSize && y > button7Y && y < button7Y+buttonSize)
                    || (mirrored && y > button7X && y < button7X+buttonSize && screenHeight-x > button7Y && screenHeight-x < button7Y+buttonSize)) {
                toggleOptionsMenu();
                repaint();
                return;
            }
            if ((!mirrored && x > cellX7 && x < cellX7+buttonSize && y > cellY7 && y < cellY7+buttonSize)
                    || (mirrored && y > cellX7 && y < cellX7+buttonSize && screenHeight-x > cellY7 && screenHeight-x < cellY7+buttonSize)) {
                mirrored = !mirrored;
                needsLayout = true;
                repaint();
                return;
            }
        }

		// Hud on-screen list touch
		if (hudPanel != null) {
			Hud h = hudPanel;
			int px = x;
			int py = y;
			boolean hit = false;
			if(!instance.mirrored) {
				if (px >= h.left && px <= h.left + h.width) {
					// List rows stack upward from bottom - padding, so row 0 is the lowest.
					// Example: bottom=300, padding=10, itemSize=20, py=275 gives idx
					// (300-275-10)/20 = 0. This bound keeps idx within 0..count-1.
					if (py > (h.bottom - h.padding) - h.count * h.itemSize && py <= h.bottom - h.padding) {
						int idx = (h.bottom - py - h.padding) / h.itemSize;
						hit = h.handleKey(((ListEntry)h.list.items.get(idx)).itemId);
					}
				}
			}else{
				if (py >= h.left && py <= h.left + h.width) {

					if (px < h.left + h.count * h.itemSize && px >= h.left) {
						// In mirrored layout the rows run left to right from h.left. The check
						// above keeps idx below count.
						int idx = (px - h.left) / h.itemSize;
						hit = h.handleKey(((ListEntry)h.list.items.get(idx)).itemId);

					}
				}
			}
			// A touch inside the list that the HUD does not handle falls through to the gestures
			// below.
			if (hit) {
				return;
			}
		}

        // The screen is split into a 3x3 grid, and the four edge-middle cells change mode.
        // Example: screenWidth=240 gives w3=80 and w23=160. Mirrored mode remaps each cell to the
        // action of the rotated edge.
        if (debugMode || difficulty != 1) {
            int w3 = screenWidth/3, w23 = w3+w3;
            int h3 = screenHeight/3, h23 = h3+h3;
            if (y<h3 && x>w3 && x<w23) {
                if(mirrored) cycleMode(false); else nextMode();
                repaint();
                return;
            }
            if (y>h23 && x>w3 && x<w23) {
                if(mirrored) cycleMode(true); else previousMode();
                repaint();
                return;
            }
            if (x<w3 && y>h3 && y<h23) {
                if(mirrored) previousMode(); else cycleMode(false);
                repaint();
                return;
            }
            if (x>w23 && y>h3 && y<h23) {
                if(mirrored) nextMode(); else cycleMode(true);
                repaint();
                return;
            }
            // Any other cell records the tap time and clears dragged, so pointerReleased runs its
            // long-press and pan steps.
            lastTapTime2 = System.currentTimeMillis();
            dragged = false;
            return;
        }

        // start a drag on the main screen
        dragged = false;
        dragEnabled = false;
        boolean tmp = mirrored;
        // Remember the pointer (dragOriginX keeps the y) and the camera at press time.
        // pointerReleased measures its offsets from these.
        dragStartX = x;
        dragOriginX = y;
        dragEndX = cameraX;
        dragStartY = cameraY;
        lastTapTime2 = System.currentTimeMillis();

    }

    protected final void pointerReleased(int x,int y) {

        // baseItem is deactivated and reset on every release, before any branch below can return.
        if (baseItem != null) {
            baseItem.deactivate();
            baseItem.reset();
        }

        // long press without moving
        if (System.currentTimeMillis() - lastTapTime2 > 1500L) {
            // A hold longer than 1.5 s that moved less than 5 px on both axes opens a waypoint
            // form. The map pixel is the camera plus the pointer's offset from screen centre.
            // Example: cameraY=1000, y=200, height=320 gives row 1040.
            if (Math.abs(x-dragStartX)<5 && Math.abs(y-dragOriginX)<5) {
                showWaypointForm(AppStrings.pixelToLat(cameraY + y - getHeight()/2, scale),
                        AppStrings.pixelToLon(cameraX + x - getWidth()/2, scale));
                repaint();
                return;
            }
        }

        // Button, HUD and mode taps left dragged true and must not move the camera.
        if (dragged) return;

        // The offset is taken from the screen centre, with x flipped when mirrored. When mirrored,
        // the axes are swapped as they are written: cameraX takes dy and cameraY takes dx.
        int dx = mirrored? centerX - x : x - centerX;
        int dy = y - centerY;

        if (dx > 0) {
            // Each axis moves only while the tested sum stays more than 5 px inside
            // 0..scaleLimit(scale).
            if (dragEndX + dx < AppStrings.scaleLimit(scale) - 5) {
                if(mirrored) cameraX = dragEndX + dy; else cameraX = dragEndX + dx;
            }
        } else if (dragEndX + dx > 5) {
            if(mirrored) cameraX = dragEndX + dy; else cameraX = dragEndX + dx;
        }

        if (dy > 0) {
            if (dragStartY + dy < AppStrings.scaleLimit(scale) - 5) {
                if(mirrored) cameraY = dragStartY + dx; else cameraY = dragStartY + dy;
            }
        } else if (dragStartY + dy > 5) {
            if(mirrored) cameraY = dragStartY + dx; else cameraY = dragStartY + dy;
        }

        repaint();
    }

    protected final void keyPressed(int keyCode) {
        // handleKey type codes: 1 is press, 2 is release, 3 is repeat.
        handleKey((byte) 1,keyCode);
    }

    protected final void keyReleased(int keyCode) {
        handleKey((byte) 2,keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        handleKey((byte) 3,keyCode);
    }

    private void handleKey(byte keyType,int keyCode) {

        // While paused every key is swallowed, but the screen is still redrawn.
        if (paused2) {
            repaint();
            return;
        }

        long now = System.currentTimeMillis();
        boolean continuousPan = Settings.isOptionSet((byte) 7);

        if (keyType == 1) {
            if (keyCode == KEY_STAR || keyCode == KEY_NUM0 || keyCode == KEY_NUM1 || keyCode == KEY_NUM2 ||
                keyCode == KEY_NUM3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5 || keyCode == KEY_NUM6 ||
                keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9) {

                for (int i = recentKeys.length-1; i > 0; i--) recentKeys[i] = recentKeys[i-1];
                recentKeys[0] = keyCode;
            }
        }

        // While busy2 is set, only the star key gets through.
        if (busy2 && keyCode != KEY_STAR) return;

        boolean wakePanThread = false;

        if (keyType == 2) {
            // Releasing any key ends continuous panning and resets the pan speed.
            dirCodeA = 0;
            dirCodeB = 0;
            panStep = 1;
            if (keyCode != KEY_STAR && keyCode != KEY_NUM4 && keyCode != KEY_NUM6 && keyCode != KEY_NUM5 &&
                keyCode != KEY_NUM1 && keyCode != KEY_NUM3 && keyCode != KEY_NUM7 && keyCode != KEY_NUM9 &&
                keyCode != KEY_NUM2 && keyCode != KEY_NUM8) return;
            // inputLocked is set when a repeat already fired the long-hold action. That keeps the
            // release from also running the short action.
            if (inputLocked) return;
            if (busy2) return;
            if (baseItem != null) {
                baseItem.deactivate();
                baseItem.reset();
            }
        }

        if (keyType == 1) {
            if (baseItem != null) baseItem.deactivate();
            // Option 7 selects continuous panning through PanThread. Turning it off sets
            // stopRequested and wakes threads waiting on this monitor so the flag is seen.
            if (!continuousPan) {
                // stop the panning thread
                if (panThread != null) {
                    panThread.stopRequested = true;
                    synchronized(this){this.notifyAll();}
                }
                panThread = null;
            } else if (panThread == null) {
                panThread = new PanThread();
                panThread.start();
            }
            inputLocked = false;
            panStep = 1;
            lastActionTime = now;
            // These keys act on release or long hold, never on press.
            if (keyCode == KEY_STAR || keyCode == KEY_NUM4 || keyCode == KEY_NUM6 || keyCode == KEY_NUM5 ||
                keyCode == KEY_NUM1 || keyCode == KEY_NUM3 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9 ||
                keyCode == KEY_NUM2 || keyCode == KEY_NUM8) return;
        }

        if (keyType == 3) {
            if (keyCode == KEY_NUM5 || keyCode == KEY_NUM6 || keyCode == KEY_NUM4 ||
                keyCode == KEY_NUM1 || keyCode == KEY_NUM3 || keyCode == KEY_NUM7 ||
                keyCode == KEY_NUM9 || keyCode == KEY_NUM2 || keyCode == KEY_NUM8) {
                // A hold becomes a long press only after 1.3 s. Moving lastActionTime 1,000,000 ms
                // (about 16.7 minutes) ahead blocks further repeats of the same hold, and a new
                // press resets it.
                if (lastActionTime + 1300L > now) return;
                lastActionTime = now + 1000000L;
                inputLocked = true;
                if (keyCode == KEY_NUM5) runAction((byte) 4);
                else if (keyCode == KEY_NUM6) runAction((byte) 5);
                else if (keyCode == KEY_NUM4) runAction((byte) 6);
                else if (keyCode == KEY_NUM1) runAction((byte) 11);
                else if (keyCode == KEY_NUM3) runAction((byte) 12);
                else if (keyCode == KEY_NUM7) runAction((byte) 13);
                else if (keyCode == KEY_NUM9) runAction((byte) 14);
                else if (keyCode == KEY_NUM2) runAction((byte) 17);
                else if (keyCode == KEY_NUM8) runAction((byte) 18);
                repaint();
                return;
            } else if (keyCode == KEY_STAR) {
                // The star key needs only 50 ms of hold to toggle the commands. It then locks
                // input the same way as the digit keys.
                if (lastActionTime + 50L > now) return;
                lastActionTime = now + 1000000L;
                toggleCommands();
                inputLocked = true;
                return;
            } else {
                // held direction keys pan faster, up to a screen-size dependent limit
                if (screenWidth < 140) {
                    if (panStep < 10) panStep++;
                } else {
                    if (panStep < 20) panStep++;
                }
            }
        }

        IdleTimer.lastTime = now;
        if (keyType == 2 && keyCode != KEY_STAR && keyCode != KEY_NUM4 && keyCode != KEY_NUM6 && keyCode != KEY_NUM5 &&
            keyCode != KEY_NUM1 && keyCode != KEY_NUM3 && keyCode != KEY_NUM7 && keyCode != KEY_NUM9 &&
            keyCode != KEY_NUM2 && keyCode != KEY_NUM8) return;

        // the HUD list gets the key first
        boolean handled = false;
        // The HUD list gets the key first. If it takes the key, neither switch below runs.
        if (hudPanel != null) {
            handled = hudPanel.handleKey(keyCode);
        }

        if (!handled) switch (keyCode) {
            case KEY_NUM1:
                if (difficulty == 1) runAction((byte) 2);
                else if (difficulty == 8) {
                    // In difficulty 8, cursor 2 steps the selected item's index. Otherwise the key
                    // doubles arrowScale, which stops at 128 when starting from 1.
                    if (cursorIndex == 2) {
                        if (selectedItem != null) selectedItem.index++;
                    } else if (arrowScale < 128) arrowScale *= 2;
                }
                handled = true;
                break;
            case KEY_NUM5:
                if (difficulty == 1) {
                    debugMode = !debugMode;
                    handled=true;
                } else if (difficulty == 3) {
                    drawGrid = !drawGrid;
                    handled=true;
                } else { animFrame = 0; difficulty = 1; handled=true; }
                break;
            case KEY_NUM3:
                if (difficulty == 1) runAction((byte) 3);
                else if (difficulty == 8) {
                    if (cursorIndex == 2) {
                        if (selectedItem != null) selectedItem.index--;
                    } else if (arrowScale > 0.01) arrowScale *= 0.5;
                }
                handled = true;
                break;
            case KEY_NUM4:
                runAction((byte) 0);
                handled = true;
                break;
            case KEY_NUM6:
                runAction((byte) 1);
                handled = true;
                break;
            case KEY_NUM0:
                if (difficulty == 1) runAction((byte) 9);
                else if (difficulty == 5) {
                    // infoPage 7 only requests garbage collection. The other pages reset their own
                    // trip counters.
                    if (infoPage == 7) System.gc();
                    if (infoPage == 4) TripStats.resetTrip();
                    else if (infoPage == 3) TripStats.resetMaxSpeed();
                    else if (infoPage == 6) TripStats.resetAverage();
                    else if (infoPage == 2) TripStats.resetOdometer();
                    else if (infoPage == 1) { Settings.offsetValue=0.0F; Settings.offsetTime=0L; }
                }
                handled = true;
                break;
            case KEY_STAR:
                toggleOptionsMenu();
                handled = true;
                break;
            case KEY_NUM7:
                runAction((byte) 7);
                handled = true;
                break;
            case KEY_NUM9:
                runAction((byte) 8);
                handled = true;
                break;
            case KEY_NUM2:
                runAction((byte) 15);
                handled = true;
                break;
            case KEY_NUM8:
                runAction((byte) 16);
                handled = true;
                break;
            case KEY_POUND:
                if (difficulty == 1) runAction((byte) 10);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            int g = getGameAction(keyCode);
            switch(g) {
                case UP:
                    // Adjust mode moves the adjust offsets instead of the map and records the
                    // scale they were set at.
                    if (Settings.adjustMode) {
                        adjustY++;
                        lastCode = (short) scale;
                        break;
                    }
                    if (difficulty == 1 && !debugMode) {
                        if (continuousPan) {
                            if (mirrored) {
                                // A direction code is set only while it is 0, so the first
                                // direction held on an axis wins until release clears it. Mirrored
                                // mode drives the other axis.
                                if (dirCodeA == 0) dirCodeA = -1;
                            } else {
                                if (dirCodeB == 0) dirCodeB = -1;
                            }
                            wakePanThread = true;
                        } else {
                            if (mirrored) {
                                // Stepped panning keeps the camera above 0 and below
                                // scaleLimit(scale).
                                if (cameraX - panStep > 0) cameraX -= panStep;
                            } else {
                                if (cameraY - panStep > 0) cameraY -= panStep;
                            }
                        }
                        break;
                    }
                    previousMode();
                    break;

                case LEFT:
                    if (Settings.adjustMode) {
                        adjustX++;
                        lastCode = (short) scale;
                        break;
                    }
                    if (difficulty == 1) {
                        if (!debugMode) {
                            if (continuousPan) {
                                if (mirrored) {
                                    if (dirCodeB == 0) dirCodeB = 1;
                                } else {
                                    if (dirCodeA == 0) dirCodeA = -1;
                                }
                                wakePanThread = true;
                            } else {
                                if (mirrored) {
                                    if (cameraY + panStep < AppStrings.scaleLimit(scale)) cameraY += panStep;
                                } else {
                                    if (cameraX - panStep > 0) cameraX -= panStep;
                                }
                            }
                        }
                        break;
                    }
                    cycleMode(false);
                    break;

                case RIGHT:
                    if (Settings.adjustMode) {
                        adjustX--;
                        lastCode = (short) scale;
                        break;
                    }
                    if (difficulty == 1) {
                        if (!debugMode) {
                            if (continuousPan) {
                                if (mirrored) {
                                    if (dirCodeB == 0) dirCodeB = -1;
                                } else {
                                    if (dirCodeA == 0) dirCodeA = 1;
                                }
                                wakePanThread = true;
                            } else {
                                if (mirrored) {
                                    if (cameraY - panStep > 0) cameraY -= panStep;
                                } else {
                                    if (cameraX + panStep < AppStrings.scaleLimit(scale)) cameraX += panStep;
                                }
                            }
                        }
                        break;
                    }
                    cycleMode(true);
                    break;

                case DOWN:
                    if (Settings.adjustMode) {
                        adjustY--;
                        lastCode = (short) scale;
                        break;
                    }
                    if (difficulty == 1 && !debugMode) {
                        if (continuousPan) {
                            if (mirrored) {
                                if (dirCodeA == 0) dirCodeA = 1;
                            } else {
                                if (dirCodeB == 0) dirCodeB = 1;
                            }
                            wakePanThread = true;
                        } else {
                            if (mirrored) {
                                if (cameraX + panStep < AppStrings.scaleLimit(scale)) cameraX += panStep;
                            } else {
                                if (cameraY + panStep < AppStrings.scaleLimit(scale)) cameraY += panStep;
                            }
                        }
                        break;
                    }
                    nextMode();
                    break;

                case FIRE:
                    if (difficulty == 1) {
                        debugMode = !debugMode;
                        break;
                    } else if (difficulty == 3) {
                        drawGrid = !drawGrid;
                        break;
                    }
                    animFrame = 0;
                    difficulty = 1;
                    break;
                default:
                    break;
            }
        }

        // Continuous-pan keys wake threads waiting on this monitor instead of repainting here.
        if (!wakePanThread) {
            repaint();
            return;
        }
        synchronized (this) {
            this.notifyAll();
        }
    }

	private void checkTrial() {
        // The platforms "j2me" and "...JAVASDK" are marked checked without calling host.
        if (!Settings.trialChecked) {
            String p = System.getProperty("microedition.platform");
            if (p.equals("j2me")) Settings.trialChecked = true;
            if (p.endsWith("JAVASDK")) Settings.trialChecked = true;
        }
        if (!Settings.trialChecked) {
            // The flag is set before launchCheck, so a check that throws is not retried.
            try { Settings.trialChecked = true; host.launchCheck();
            } catch (Throwable e) {}
        }
		// repeated at most once a day
		if (!dailyCheckDone && System.currentTimeMillis()-Settings.lastCheckTime>86400000L) {
            try { dailyCheckDone = true;
            Settings.lastCheckTime = System.currentTimeMillis();
            host.launchCheck();
            new UpdateScreen(getWidth(),getHeight());
            } catch (Throwable e) {}
        }
    }

    /**
     * Sets entries of out from pairs of row codes in bufferBytes and cell values in flagGrid.
     * Entries are only ever set to true, never cleared, so the caller passes a cleared array of at
     * least 16 entries. flagGrid needs at least bufferBytes.length rows. Rows whose code is not a
     * multiple of 4 from 0 to 28 are ignored.
     */
    public final void collectFlags(boolean[] out) {

        for (int i = 0; i < bufferBytes.length; i++) {
            if (bufferBytes[i] == 0) {
                for (int j = 0; j < flagGrid[i].length; j++) {
                    if (flagGrid[i][j] == 1) out[1] = true;
                    if (flagGrid[i][j] == 3) out[2] = true;
                    if (flagGrid[i][j] == 2) out[3] = true;
                }
            }
            if (bufferBytes[i] == 4) {
                for (int j = 0; j < flagGrid[i].length; j++) {
                    if (flagGrid[i][j] == 1) out[4] = true;
                    if (flagGrid[i][j] == 2) out[5] = true;
                }
            }
            if (bufferBytes[i] == 8) {
                for (int j = 0; j < flagGrid[i].length; j++) {
                    if (flagGrid[i][j] == 1) out[0] = true;
                }
            }
            if (bufferBytes[i] == 12) {
                for (int j = 0; j < flagGrid[i].length; j++) {
                    if (flagGrid[i][j] == 1) out[6] = true;
                    if (flagGrid[i][j] == 2) out[7] = true;
                }
            }
            if (bufferBytes[i] == 16) {
                for (int j = 0; j < flagGrid[i].length; j++) {
                    if (flagGrid[i][j] == 1) out[8] = true;
                    if (flagGrid[i][j] == 3) out[9] = true;
                    if (flagGrid[i][j] == 2) out[10] = true;
                }
            }
            if (bufferBytes[i] == 20) {
                for (int j = 0; j < flagGrid[i].length; j++) {
                    if (flagGrid[i][j] == 2) out[11] = true;
                    if (flagGrid[i][j] == 1) out[12] = true;
                }
            }
            if (bufferBytes[i] == 24) {
                for (int j = 0; j < flagGrid[i].length; j++) {
                    if (flagGrid[i][j] == 2) out[13] = true;
                }
            }
            if (bufferBytes[i] == 28) {
                for (int j = 0; j < flagGrid[i].length; j++) {
                    if (flagGrid[i][j] == 1) out[14] = true;
                    if (flagGrid[i][j] == 2) out[15] = true;
                }
            }
        }
    }

}
