package unnamed;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import lang.LangHolder;

public final class GameCanvas extends Canvas implements Interactive, ScreenHandler, Runnable, CommandListener
{
	public static Display display;
	public static  GameCanvas instance;
	public static GameState gameHandler;
	public static boolean running = true;
	public InputHandler host;
	public static int cameraY;
	public int scale = 1;
	public static int gridRow;
	public byte mapIndex;
	public byte gameMode;
	private byte[][] flagGrid;
	public Item2 selectedItem;
	public Item2 baseItem;

	public ObjectList itemList = new ObjectList();
	private ObjectList waypoints = new ObjectList();

	private int maxTileX;
	private static boolean paused;
	private Command backCommand;
	private Command cmdSelect;
	private Command cancelCommand;
	private Command cmdMenu;
	private Command cmdBack;
	private Command backCommand2;
	private Command clearCommand;
	private Command exitCommand;
	private Command backCommand3;
	public Command aboutCommand;
	private GameSession activeRoute;
	private byte exitStage;
	private Form exitForm;
	private Command cmdHelp;
	private Command confirmNoCommand;
	private Dialog autoTimer;
	public static boolean debugMode;

	public static byte difficulty = 1;
	private static final byte[] levelOrder = new byte[] { 1, 2, 3, 4, 9, 5, 6, 10, 8 };
	private static int animFrame;
	private static byte infoPage = 0;
	private static final byte[] tileOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10 };
	private static int fontSize;
	private static byte cursorIndex = 0;
	private static final byte[] speedOrder = new byte[] { 0, 1, 3, 2 };
	private static int menuOffset;

	private static byte musicIndex = 1;
	private static final byte[] mapOrder = { 1, 3, 2, 4 };
	private static int columnIndex;

	private boolean drawGrid = true;
	private static byte colorValue = 1;
	private static final byte[] CYCLE_VALUES = { (byte) 1, (byte) 2, (byte) 3 };
	private static int colorIndex;
	private static byte lineWidth = 0;
	private static final byte[] buttonOrder = { (byte) 0, (byte) 1, (byte) 2, (byte) 3 };
	private static int lineWidthIndex;
	public static byte scaleValue = (byte) 0;
	private static final byte[] scaleOrder = { (byte) 0, (byte) 1 };
	private static int originY;

	public static int cellWidth;
	public static int cellHeight;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;

	public boolean needsLayout = true;
	private static double headingRad;

	private int[] pixelBuffer;
	private int[] maskBuffer;
	public static boolean busy;
	private boolean applyPixelFilter;
	private boolean applyMaskFilter;
	private int menuTop;
	public byte intervalSeconds;
	private int pendingTick;
	private Form editForm;
	private Command editOkCommand;
	private TextField nameField;
	private ChoiceGroup optionGroup;
	private TextField distanceField;
	private TextField bearingField;
	public static byte dirCodeA;
	public static Timer timer = new Timer();

	public final void commandAction(Command c, Displayable d)
	{
		if (d == exitForm)
		{
			if (c == cmdHelp) {
				GameCanvas canvas = instance;
				display.setCurrent(canvas);
				startGame();
				return;
			} else {
				if (c == confirmNoCommand) {
					GameCanvas canvas = instance;
					display.setCurrent(canvas);
					this.exitForm = null;
					this.cmdHelp = null;
					this.confirmNoCommand = null;
				}
			}

		} else {
			if (d == this) {
				if (c == this.exitCommand) {
					// A fresh confirmation form is built each time. Answering "no" nulls it so the
					// next exit request starts clean.
					this.exitForm = new Form(LangHolder.a(89));
					this.exitForm.append(new StringItem(LangHolder.a(89) + " ?", ""));

					// Command type 4 is OK and type 3 is CANCEL.
					this.cmdHelp = new Command(LangHolder.a(206), 4, 1);
					this.confirmNoCommand = new Command(LangHolder.a(207), 3, 2);
					this.exitForm.addCommand(this.cmdHelp);
					this.exitForm.addCommand(this.confirmNoCommand);
					this.exitForm.setCommandListener(this);
					Form form = this.exitForm;
					display.setCurrent(form);
					return;
				}

				if (c == this.aboutCommand) {
					display.setCurrent((Displayable)null);
					((MIDlet) SettingsScreen.midlet).notifyPaused();
					return;
				}

				if (c == this.backCommand) {
					Form form = SettingsScreen.instance.buildFormatHintForm();
					display.setCurrent(form);
					return;
				}

				if (c == this.cmdBack) {
					this.refreshTiles();
					return;
				}

				if (c == this.backCommand2) {
					SettingsScreen.instance.showSecondaryForm();
					return;
				}

				if (c == this.cmdSelect) {
					this.showDetails(false);
					return;
				}

				if (c == this.cmdMenu) {
					SettingsScreen.instance.showMainMenu();
					return;
				}

				if (c == this.clearCommand) {
					SettingsScreen.instance.showInfo();
					return;
				}

				// Acts as a toggle. With a session open it stops tracking; otherwise it starts one
				// according to the connection mode.
				if (c == this.cancelCommand) {
					if (this.activeRoute != null) {
						ConnectionConfig.routeSource = AppStrings.localSource;
						ConnectionConfig.resetOnExit = true;
						this.setTracking(false);
						return;
					}

					GameCanvas canvas = this;
					if (this.autoTimer != null) {
						canvas.autoTimer.cancel();
						canvas.autoTimer = null;
					}

					if (ConnectionConfig.isLocalMode()) {
						try {
							ConnectionConfig.serverAddress = "builtin";
							canvas.startTracking();
						} catch (Throwable ignored) {
						}

						return;
					}

					if (ConnectionConfig.isNetworkMode()) {
						try {
							ConnectionConfig.serverAddress = ConnectionConfig.resolveServerAddress();
							canvas.startTracking();
						} catch (Throwable ignored) {
						}

						return;
					}

					if (ConnectionConfig.isSmsMode()) {
						try {
							SettingsScreen.instance.addEntryTo((GameCanvas) null, (GpsTracker) null, false, true);
						} catch (Throwable ignored) {
						}
					}

					return;
				}
			} else {
				if (d == this.editForm) {
					if (c == this.editOkCommand) {
						GameCanvas canvas = this;
						try {
							canvas.selectedItem.getCoordinate().label = canvas.nameField.getString();
							if (canvas.optionGroup.getSelectedIndex() > 0) {
								// Offset the point by the entered distance along the entered bearing
								CoordinatePoint point = canvas.selectedItem.getCoordinate();
								// parseDouble throws on text that is not a number. The label set
								// above is kept anyway, and the finally block still closes the
								// form.
								double distance = Double.parseDouble(canvas.distanceField.getString());
								double bearing = Double.parseDouble(canvas.bearingField.getString());
								double angle = -bearing + 90.0D;
								// Converts the compass bearing (clockwise from north) to a math
								// angle (counter-clockwise from east). Bearing 0 gives 90, so all
								// movement goes to latitude; bearing 90 gives 0, so all movement
								// goes to longitude.
								double deltaLongitude = distance * 57.29577951308232D * Math.cos(angle * 0.017453292519943295D)
								             / (6.3661977236758135E6D * Math.cos(Math.abs(point.latitude)
								                                                 * 0.017453292519943295D));
								// The divisor acts as the sphere radius, so distance over radius
								// times 180/PI gives the arc in degrees. For example, 1000 gives
								// about 0.009 degrees of latitude. Longitude is also divided by
								// cos(latitude), so at 60 degrees the same distance moves twice as
								// far in longitude.
								double deltaLatitude = distance * 57.29577951308232D * Math.sin(angle * 0.017453292519943295D)
								        / 6.3661977236758135E6D;
								point.latitude += deltaLatitude;
								point.longitude += deltaLongitude;
							}

							canvas.host.update(canvas.selectedItem);
						} finally {
							canvas.editForm = null;
							canvas.editOkCommand = null;
							canvas.nameField = null;
							canvas.distanceField = null;
							canvas.bearingField = null;
							canvas.optionGroup = null;
							display.setCurrent(canvas);
						}

						return;
					}

					if (c == this.backCommand3) {
						GameCanvas canvas = this;
						try {
							// The fields are cleared in finally, so a failure here still returns
							// to the canvas.
							canvas.selectedItem.setCoordinate(canvas.selectedItem.getCoordinate());
						} finally {
							canvas.editForm = null;
							canvas.editOkCommand = null;
							canvas.nameField = null;
							canvas.distanceField = null;
							canvas.bearingField = null;
							canvas.optionGroup = null;
							display.setCurrent(canvas);
						}
					}
				}
			}

		}

	}

	public final void clearPendingRoute() {
		if (this.baseItem != null) {
			this.baseItem.release();
		}

		this.baseItem = null;
		// Option 3 cycles the style passed to baseItem.draw. With no base item the selection falls
		// back to 1.
		if (difficulty == 3) {
			difficulty = 1;
		}

	}

	public final void setPendingRoute(Item2 item) {
		this.baseItem = item;
	}

	public final void pauseTracking() {
		if (this.activeRoute != null) {
			this.activeRoute.suspend();
		}

	}

	public final void setTracking(boolean resume) {
		try {
			if (resume && !ConnectionConfig.isLocalMode()) {
				// Not in local mode, a countdown task starts after 500 ms and repeats every
				// second. Other paths cancel it and put back the stopped label.
				this.autoTimer = new Dialog(ConnectionConfig.timeoutSeconds);
				timer.schedule(this.autoTimer, 500L, 1000L);
			} else {
				if (this.autoTimer != null) {
					this.autoTimer.cancel();
					this.autoTimer = null;
				}

				this.removeCommand(this.cancelCommand);
				this.cancelCommand = new Command(LangHolder.a(9), 8, 3);
				this.addCommand(this.cancelCommand);
			}

			try {
				SyncHelper.flush();
			} catch (Throwable ignored) {
			}

			try {
				if (this.activeRoute != null) {
					this.activeRoute.close();
				}
			} catch (Throwable ignored) {
			}

			// On resume the closed session stays referenced until resumeTracking replaces it.
			if (!resume) {
				this.activeRoute = null;
			}

			GameSession.lastSessionId = 0;
		} catch (Throwable ignored) {
		}

	}

	public static void scheduleSplash()
	{
		// One-shot task on the shared timer, fired after 2200 ms.
		timer.schedule(new Dialog(), 2200L);
	}

	public final void resumeTracking() {
		// A pending countdown means the old session was only suspended, so it is dropped before a
		// new one is opened.
		if (this.autoTimer != null) {
			this.autoTimer.cancel();
			this.autoTimer = null;
			this.activeRoute = null;
		}

		if (ConnectionConfig.isLocalMode()) {
			try {
				this.startTracking();
			} catch (Throwable ignored) {
			}

		} else if (ConnectionConfig.isNetworkMode()) {
			try {
				ConnectionConfig.serverAddress = ConnectionConfig.resolveServerAddress();
				this.startTracking();
			} catch (Throwable ignored) {
			}

		} else {
			if (ConnectionConfig.isSmsMode()) {
				try {
					// In SMS mode a session is only reopened when a server address other than the
					// local source is set.
					if (ConnectionConfig.serverAddress != null && !ConnectionConfig.serverAddress.equals(AppStrings.localSource)) {
						this.startTracking();
					}

					this.repaint();
				} catch (Throwable ignored) {
				}
			}

		}
	}

	/**
	 * Opens a new session for the current server address and switches the
	 * cancel command to its running label.
	 */
	public final void startTracking() {
		debugMode = true;

		// Pending data is flushed before the new session replaces the old one.
		try {
			SyncHelper.flush();
		} catch (Throwable ignored) {
		}

		// The second argument is true for SMS and network modes and false for local mode.
		this.activeRoute = new GameSession(ConnectionConfig.serverAddress, ConnectionConfig.isSmsMode() | ConnectionConfig.isNetworkMode());

		try {
			if (ConnectionConfig.isLocalMode()) {
				GameSession session = this.activeRoute;
				session.staticObjects = new RouteLoader(session);
				if (session == null) {
					new Placeholder();
				}

				ConnectionConfig.routeSource = "internal";
			}
		} catch (Throwable ignored) {
		}

		// Removing and re-adding is how the label changes to the running text, which differs from
		// the stopped label used in setTracking.
		this.removeCommand(this.cancelCommand);
		this.cancelCommand = new Command(LangHolder.a(10), 8, 5);
		this.addCommand(this.cancelCommand);

		if (running) {
			SettingsScreen.instance.returnToCanvas();
		}

		this.repaint();
	}

	public final void addWaypoint(final String name, final double latitude, final double longitude, final int type) {
		final MenuModel waypoint = new MenuModel(latitude, longitude, type, name, 0);
		// The new point is passed first, then the full waypoint list.
		this.host.update(waypoint);
		this.host.update(this.waypoints);
	}

	public final void showOverlays() {
		InputHandler.reset();
		this.host.update(this.waypoints);
	}

	private static void nextMode() {
		// Wraps both ways over the 9 entries: index 8 moves to 0, and 0 moves back to 8.
		animFrame = animFrame > levelOrder.length - 2 ? 0 : animFrame + 1;
		difficulty = levelOrder[animFrame];
	}

	private static void previousMode() {
		animFrame = animFrame > 0 ? animFrame - 1 : levelOrder.length - 1;
		difficulty = levelOrder[animFrame];
	}

	/**
	 * Steps the value of the option selected by {@link #difficulty}
	 * forward or backward.
	 */
	private void cycleMode(boolean forward) {
		// Options 1, 2 and 10 have no value to cycle and are left unchanged.
		if (difficulty == 3) {
			cycleUnit(forward);
		} else {
			if (difficulty == 4) {
				if (forward) {
					lineWidthIndex = lineWidthIndex > buttonOrder.length - 2 ? 0 : lineWidthIndex + 1;
				} else {
					lineWidthIndex = lineWidthIndex > 0 ? lineWidthIndex - 1 : buttonOrder.length - 1;
				}

				lineWidth = buttonOrder[lineWidthIndex];
			} else if (difficulty == 9) {
				if (forward) {
					originY = originY > scaleOrder.length - 2 ? 0 : originY + 1;
				} else {
					originY = originY > 0 ? originY - 1 : scaleOrder.length - 1;
				}

				scaleValue = scaleOrder[originY];
			} else if (difficulty == 5) {
				cycleZoom(forward);
			} else if (difficulty == 6) {
				cycleColor(forward);
			} else {
				if (difficulty == 8) {
					cycleSpeed(forward);
				}

			}
		}
	}

	private static void cycleZoom(boolean forward) {
		if (forward) {
			fontSize = fontSize > tileOrder.length - 2 ? 0 : fontSize + 1;
		} else {
			fontSize = fontSize > 0 ? fontSize - 1 : tileOrder.length - 1;
		}

		infoPage = tileOrder[fontSize];
	}

	private static void cycleSpeed(boolean forward) {
		if (forward) {
			menuOffset = menuOffset > speedOrder.length - 2 ? 0 : menuOffset + 1;
		} else {
			menuOffset = menuOffset > 0 ? menuOffset - 1 : speedOrder.length - 1;
		}

		cursorIndex = speedOrder[menuOffset];
	}

	private static void cycleUnit(boolean forward) {
		if (forward) {
			columnIndex = columnIndex > mapOrder.length - 2 ? 0 : columnIndex + 1;
		} else {
			columnIndex = columnIndex > 0 ? columnIndex - 1 : mapOrder.length - 1;
		}

		musicIndex = mapOrder[columnIndex];
	}

	private static void cycleColor(boolean forward) {
		if (forward) {
			colorIndex = colorIndex > CYCLE_VALUES.length - 2 ? 0 : colorIndex + 1;
		} else {
			colorIndex = colorIndex > 0 ? colorIndex - 1 : CYCLE_VALUES.length - 1;
		}

		colorValue = CYCLE_VALUES[colorIndex];
	}

	private void drawRoute(Graphics g, int offset) {
		if (this.baseItem != null) {
			this.baseItem.draw(g, musicIndex, this.drawGrid, offset);
		}
	}

	/**
	 * Checks whether a point lies within one screen width and height
	 * around the visible area.
	 */
	public static boolean isInside(int tx, int ty) {
		// Accepts tx from -screenWidth to 2*screenWidth, and ty the same way with screenHeight.
		// With a width of 240 that is -240 to 480.
		if (tx - screenWidth <= screenWidth && tx + screenWidth >= 0) {
			if (ty - screenHeight <= screenHeight && ty + screenHeight >= 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Buffers only grow. Both arrays are always replaced together, and a failure leaves both null
	 * before rethrowing.
	 */
	private void allocateBuffers(int size) {
		if (this.pixelBuffer == null) {
			try {
				this.pixelBuffer = new int[size];
				this.maskBuffer = new int[size];
			} catch (Throwable e) {
				this.pixelBuffer = null;
				this.maskBuffer = null;
				throw new OutOfMemoryError("cIA: " + size + " : " + e);
			}
		} else if (this.pixelBuffer.length < size) {
			try {
				// The old arrays are dropped first so they can be collected before the larger ones
				// are allocated.
				this.pixelBuffer = null;
				this.maskBuffer = null;
				this.pixelBuffer = new int[size];
				this.maskBuffer = new int[size];
			} catch (Throwable e) {
				this.pixelBuffer = null;
				this.maskBuffer = null;
				throw new OutOfMemoryError("cIA: " + size + " : " + e);
			}
		}

	}

	private void releaseBuffers() {
		// Buffers are kept while a draw is busy or a filter still needs them.
		if (!busy && !this.applyPixelFilter && !this.applyMaskFilter) {
			this.pixelBuffer = null;
			this.maskBuffer = null;
		}

	}

	protected final void sizeChanged(int width, int height) {
		// Only flags the change; sizes are recomputed on the next layout pass.
		this.needsLayout = true;
	}

	private void drawExitScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// 16777215 is 0xFFFFFF (white). Anchor 20 is TOP|LEFT.
		g.setColor(16777215);
		g.setFont(Fonts.fontBoldSmall);
		int lineHeight = g.getFont().getHeight();
		g.drawString("Exiting...", 0, 0, 20);
		String result;
		// Each exit stage adds one more line. Row 1 is left empty.
		if (this.exitStage > 2) {
			g.drawString("GPS closing...", 0, lineHeight + lineHeight, 20);
		}

		if (this.exitStage > 3) {
			g.drawString("GPS closed.", 0, lineHeight + lineHeight + lineHeight, 20);
		}

		if (this.exitStage > 4) {
			g.drawString("Cache flushed.", 0, lineHeight << 2, 20);
		}

		if (this.exitStage > 5) {
			g.drawString("Track saved.", 0, lineHeight * 5, 20);
		}

		if (this.exitStage > 6) {
			// Option saving is reported as successful when paused is set.
			if (paused) {
				result = "Success";
			} else {
				result = "Fail";
			}

			g.drawString("Options saved: " + result, 0, lineHeight * 6, 20);
			g.drawString("Bye Bye...", 0, lineHeight * 7, 20);
		}

	}

	private void updateSize(boolean rotated) {
		cellWidth = 0;
		cellHeight = 0;
		// When rotated, width and height are swapped, so the screen fields hold the logical
		// orientation.
		if (rotated) {
			screenHeight = this.getWidth();
			screenWidth = this.getHeight();
		} else {
			screenWidth = this.getWidth();
			screenHeight = this.getHeight();
		}

		centerX = (0 + screenWidth) / 2;
		centerY = (0 + screenHeight) / 2;
	}
}
