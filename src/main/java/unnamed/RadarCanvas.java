package unnamed;

import java.util.Random;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import lang.LangHolder;

/** Used for discovering compatible bluetooth services. Shows radar screen during discovery. */
public final class RadarCanvas extends Canvas implements Runnable, CommandListener {

	/** Discovery agent for detecting bluetooth devices */
	private DeviceScanner scanner;
	/** Running state */
	private boolean running = true;
	/** Forcibly stopped state */
	private boolean stopped;
	/** Names of discovered devices for device selection screen */
	private String deviceNames[];
	/** Selected device index for device selection screen */
	int selectedIndex = -1;
	/** How many devices will be shown on the screen before it begins to scroll */
	private int visibleRows;
	/** Width */
	private final int width;
	/** Height */
	private final int height;
	/** Connecting state for device selection screen */
	private boolean connecting = false;
	/** Stripe offset for the connecting progress bar */
	private int stripeOffset;
	/** Cell size for device selection screen */
	private int cellSize = 10;
	/** Current radar sweep line angle */
	private int sweepAngle;
	/** Animation thread */
	private Thread animThread;
	/** Connect command */
	private Command connectCommand = new Command(LangHolder.getText(61), Command.ITEM, 1);
	/** Exit command */
	private Command exitCommand = new Command(LangHolder.getText(3), Command.BACK, 99);
	/** Temporary blip position. */
	private static int blipDistance, blipAngle, blipBrightness = 255;
	/** Time of the last stripe shift */
	private long lastShiftTime;
	/** Random generator for blip position */
	private Random random = new Random();
	/** Connection URL of the found service */
	String targetUrl = Consts.EMPTY;

	/** Canvas for detecting compatible devices */
	public RadarCanvas(boolean serialPort) {

		// Get screen size
		width = getWidth();
		// width and height are read once here, and paint fills the background with them. The row
		// count derived next works out as, for example, height 320: ((320 - 20) / 20) / 2 = 7
		// rows.
		height = getHeight();

		// Calculate visible device row count on the screen
		visibleRows = ((height - 20) / 20) / 2;

		// Register commands and listener
		addCommand(exitCommand);
		addCommand(connectCommand);
		setCommandListener(this);

		// Create scanner
		scanner = new DeviceScanner(this, serialPort);

		// Init animation thread
		animThread = new Thread(this);

		// Launch animation thread
		animThread.start();

	}

	/** Stops discovery and releases the scanner and the animation thread. */
	public final void stop() {
		// Set first so the loop in run() leaves without storing an entry.
		stopped = true;
		// Attempt stop discovery process
		if (scanner != null)
			scanner.cancel(true);
		// With scanner null, paint draws only the background and run() breaks out of its loop.
		scanner = null;
		animThread = null;
	}

	public final void commandAction(Command cmd, Displayable d) {
		// On this screen
		if (d == this) {
			if (cmd == exitCommand) {
				// Exit command: stop() cancels the inquiry and sets stopped, so run() ends
				// without calling addDevice.
				stop();
				GameCanvas.instance.setTracking(false);
				GameCanvas.showScreen(SettingsScreen.instance.btDeviceList());
			} else {
				if (cmd == connectCommand ) {
					// Connect command
					if (!connecting && selectedIndex >= 0) {
						// Stop discovery and hand the selected device to the scanner thread
						DeviceScanner s = scanner;
						// Copied first because discovery callbacks and key presses can change
						// selectedIndex while this runs.
						int index = selectedIndex;
						// Search and inquiry are cancelled before the scanner thread is woken to
						// start its own service search.
						s.agent.cancelServiceSearch(s.searchId);
						s.agent.cancelInquiry(s);
						s.targetDevice = (RemoteDevice) s.devices.elementAt(index);
						s.selectedIndex = index;
						// Indexes the scanner's own name array with the copied index, matching
						// targetDevice.
						Settings.selectedDevice = s.deviceNames[s.selectedIndex];
						s.selected = true;
						// The flag is set again under the lock so the scanner's wait loop cannot
						// miss it between its check and its wait.
						synchronized (s) {
							s.selected = true;
							s.notify();
						}
						// Switches paint to the progress bar and blocks a second connect.
						connecting = true;
					} else {
						// Show alert
						if (selectedIndex < 0)
							GameCanvas.showAlert(SettingsScreen.createNoDeviceAlert(), this);
					}
				}
			}
		}
	}

	public final void paint(Graphics g) {

		// The drawing area starts one font line down. For example, 240x320 with a 16 px font gives
		// w = 240, h = 304, cx = 120, cy = 168, radius = 80.
		int top, left;
		top = left = 0;
		top += (g.getFont().getHeight());
		int right = getWidth();
		int bottom = getHeight();
		int w = (right - left);
		int h = bottom - top;
		int cx = (left + right) / 2;
		int cy = (top + bottom) / 2;
		int radius = Math.min(w, h) / 3;

		// Fill width-height
		g.setColor(0xFF000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0xFFFFFFFF);

		try {

			// Not running, then nothing to do
			if (scanner == null)
				return;

			// Get current device names
			deviceNames = scanner.deviceNames;

			// Connecting progress screen code

			if (connecting) {

				// Draw 'Connecting'-alert
				g.drawString(LangHolder.getText(162),
						width / 2, height / 2 - 12, Graphics.HCENTER | Graphics.BOTTOM);

				// Cell size
				cellSize = cy / 6;

				// Draw cells
				int cellCount = (cx + (cx / 2)) / cellSize;
				// For example, cx = 120 and cellSize = 28 give cellCount = 180 / 28 = 6 cells and x = 120
				// - 84 = 36, centring the bar.
				int x = cx - (cellCount * cellSize) / 2;
				// The clip keeps the slanted stripes inside the bar. setClip below restores the
				// full screen.
				g.clipRect(x, cy, cellCount * cellSize, cellSize);
				// Starting at -1 and ending at cellCount covers the bar even after stripes shift right by
				// stripeOffset and slant left by cellSize.
				for (int i = -1; i <= cellCount; i++) {
					g.setColor(0x00FFFFFF);
					g.drawLine(x + stripeOffset + i * cellSize, cy,
							x + stripeOffset + i * cellSize - cellSize, cy + cellSize);
					g.setColor(0x00C0C0C0);
					g.drawLine(x + stripeOffset + i * cellSize - 1, cy,
							x + stripeOffset + i * cellSize - 1 - cellSize, cy + cellSize);
					g.drawLine(x + stripeOffset + i * cellSize + 1, cy,
							x + stripeOffset + i * cellSize + 1 - cellSize, cy + cellSize);
					g.setColor(0x00808080);
					g.drawLine(x + stripeOffset + i * cellSize - 2, cy,
							x + stripeOffset + i * cellSize - 2 - cellSize, cy + cellSize);
					g.drawLine(x + stripeOffset + i * cellSize + 2, cy,
							x + stripeOffset + i * cellSize + 2 - cellSize, cy + cellSize);
					g.setColor(0x00404040);
					g.drawLine(x + stripeOffset + i * cellSize - 3, cy,
							x + stripeOffset + i * cellSize - 3 - cellSize, cy + cellSize);
					g.drawLine(x + stripeOffset + i * cellSize + 3, cy,
							x + stripeOffset + i * cellSize + 3 - cellSize, cy + cellSize);
				}
				g.setClip(0, 0, getWidth(), getHeight());

				g.setColor(0x00FFFFFF);
				g.drawRect(x, cy, cellCount * cellSize, cellSize);
				g.drawRect(x - 1, cy - 1, cellCount * cellSize + 2, cellSize + 2);

				// Next
				if ((lastShiftTime + 100) < System.currentTimeMillis()) {
					// Cycles 0 to cellSize - 1, one pixel per 100 ms or more, so the stripe
					// pattern loops seamlessly.
					stripeOffset = stripeOffset == cellSize - 1 ? 0 : stripeOffset + 1;
					lastShiftTime = System.currentTimeMillis();
				}

				return;
			}

			// Device list

			for (int i = 0; i < scanner.deviceCount; i++) {

				// Calculate scroll offset
				int off = 0;
				// Scrolls only when the rows overflow the screen, then shifts the list so the
				// selected row stays within the first visibleRows + 1 rows.
				if ((scanner.deviceCount * 20) > (height - 40))
					if (selectedIndex > visibleRows) {
						off = (selectedIndex - visibleRows) * 20;
					}
				// Draw
				if (deviceNames[i] != null) {
					// The selected name is drawn with a dark green shadow 1 px down and right,
					// then in bright green. The colour is then reset to white.
					if (i == selectedIndex) {
						g.setColor(0x00008000);
						g.drawString(deviceNames[i], 1, 20 + 1 + i * 20 - off, 0);
						g.setColor(0x0000FF00);
						g.drawString(deviceNames[i], 0, 20 + 0 + i * 20 - off, 0);
						g.setColor(0x00FFFFFF);
					} else
						g.drawString(deviceNames[i], 0, 20 + 0 + i * 20 - off, 0);
				}
			}

			// Fill behind

			g.setColor(0x00000000);
			// Covers rows that scrolled above y = 20 so the status line stays readable.
			g.fillRect(0, 0, width, 20);
			g.setColor(0x00FFFFFF);

			// Draw status

			if (!scanner.inquiryDone)
				g.drawString(LangHolder.getText(65), 0, 0, Graphics.TOP | Graphics.LEFT);
			else
				g.drawString(LangHolder.getText(66), 0, 0, Graphics.TOP | Graphics.LEFT);

			// Search done?
			if (scanner.inquiryDone)
				return;

			// Next angle

			if (sweepAngle >= 360)
				sweepAngle -= 360;
			else
				sweepAngle += 3;

			// Blip management

			if (blipBrightness >= 255) {
				// A new blip starts once the previous one reaches full brightness. radius must
				// exceed 7, or nextInt throws and the catch below ends the frame early.
				blipBrightness = 0;
				blipDistance = random.nextInt(radius - 7) + 7; // min radius is 7
				blipAngle = sweepAngle;
			}

			// Rises by 5 per frame, so a blip fades from black to white over 51 frames.
			blipBrightness += 5;

			// Draw circles

			g.drawLine(cx, cy, (int) (cx + radius * Math.sin(Math.toRadians(sweepAngle))),
					(int) (cy + radius * Math.cos(Math.toRadians(sweepAngle))));

			int ringRadius = radius / 4;
			// drawArc counts degrees counterclockwise from 3 o'clock. Subtracting 90 puts the arc
			// start on the sweep line, which uses sin for x and cos for y. The negative extent
			// trails behind the line.
			g.drawArc(cx - ringRadius, cy - ringRadius, ringRadius + ringRadius, ringRadius + ringRadius, sweepAngle - 90, -20);
			ringRadius = radius * 2 / 4;
			g.drawArc(cx - ringRadius, cy - ringRadius, ringRadius + ringRadius, ringRadius + ringRadius, sweepAngle - 90, -20);
			ringRadius = radius * 3 / 4;
			g.drawArc(cx - ringRadius, cy - ringRadius, ringRadius + ringRadius, ringRadius + ringRadius, sweepAngle - 90, -20);
			g.drawArc(cx - radius, cy - radius, radius + radius, radius + radius, sweepAngle - 90, -20);

			// Draw circles more
			g.setColor(0x00D0D0D0);

			// Each band starts where the previous one ended (20, 50, 90, 120 degrees behind the
			// line) and is darker, forming a fading trail.
			ringRadius = radius / 4;
			g.drawArc(cx - ringRadius, cy - ringRadius, ringRadius + ringRadius, ringRadius + ringRadius, sweepAngle - 90 - 20, -30);
			ringRadius = radius * 2 / 4;
			g.drawArc(cx - ringRadius, cy - ringRadius, ringRadius + ringRadius, ringRadius + ringRadius, sweepAngle - 90 - 20, -30);
			ringRadius = radius * 3 / 4;
			g.drawArc(cx - ringRadius, cy - ringRadius, ringRadius + ringRadius, ringRadius + ringRadius, sweepAngle - 90 - 20, -30);
			g.drawArc(cx - radius, cy - radius, radius + radius, radius + radius, sweepAngle - 90 - 20,
					-30);

			// Draw circles more
			g.setColor(0x00A0A0A0);

			ringRadius = radius / 4;
			g.drawArc(cx - ringRadius, cy - ringRadius, ringRadius + ringRadius, ringRadius + ringRadius, sweepAngle - 90 - 50, -40);
			ringRadius = radius * 2 / 4;
			g.drawArc(cx - ringRadius, cy - ringRadius, ringRadius + ringRadius, ringRadius + ringRadius, sweepAngle - 90 - 50, -40);
			ringRadius = radius * 3 / 4;
			g.drawArc(cx - ringRadius, cy - ringRadius, ringRadius + ringRadius, ringRadius + ringRadius, sweepAngle - 90 - 50, -40);
			g.drawArc(cx - radius, cy - radius, radius + radius, radius + radius, sweepAngle - 90 - 50, -40);

			// Draw circles more
			g.setColor(0x00707070);

			ringRadius = radius / 4;
			g.drawArc(cx - ringRadius, cy - ringRadius, ringRadius + ringRadius, ringRadius + ringRadius, sweepAngle - 90 - 90, -30);
			ringRadius = radius * 2 / 4;
			g.drawArc(cx - ringRadius, cy - ringRadius, ringRadius + ringRadius, ringRadius + ringRadius, sweepAngle - 90 - 90, -30);
			ringRadius = radius * 3 / 4;
			g.drawArc(cx - ringRadius, cy - ringRadius, ringRadius + ringRadius, ringRadius + ringRadius, sweepAngle - 90 - 90, -30);
			g.drawArc(cx - radius, cy - radius, radius + radius, radius + radius, sweepAngle - 90 - 90, -30);

			// Draw circles more
			g.setColor(0x00404040);

			ringRadius = radius / 4;
			g.drawArc(cx - ringRadius, cy - ringRadius, ringRadius + ringRadius, ringRadius + ringRadius, sweepAngle - 90 - 120, -20);
			ringRadius = radius * 2 / 4;
			g.drawArc(cx - ringRadius, cy - ringRadius, ringRadius + ringRadius, ringRadius + ringRadius, sweepAngle - 90 - 120, -20);
			ringRadius = radius * 3 / 4;
			g.drawArc(cx - ringRadius, cy - ringRadius, ringRadius + ringRadius, ringRadius + ringRadius, sweepAngle - 90 - 120, -20);
			g.drawArc(cx - radius, cy - radius, radius + radius, radius + radius, sweepAngle - 90 - 120, -20);

			// Draw blip
			g.setColor(blipBrightness + (blipBrightness << 8) + (blipBrightness << 16));
			// A 4x4 circle centred on the blip point, using the same sin/cos mapping as the sweep
			// line.
			g.drawArc((int) (cx + blipDistance * Math.sin(Math.toRadians(blipAngle)) - 2),
					(int) (cy + blipDistance * Math.cos(Math.toRadians(blipAngle)) - 2), 4, 4, 0, 360);

		} catch (Throwable e) {
		}
	}

	public final void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : selectedIndex;
			break;
		case Canvas.FIRE:
			// FIRE acts exactly like the connect command.
			commandAction(connectCommand, this);
			break;
		case Canvas.DOWN:
			// Clamped to the last discovered device.
			selectedIndex = selectedIndex < scanner.deviceCount - 1 ? selectedIndex + 1 : selectedIndex;
			break;
		}
	}

	public final void run() {

		// Animation thread

		try {
			Thread.sleep(300);

			// The loop runs until the user stops or a service URL is available.
			while (running & !stopped) {

				// Draw animation
				repaint();

				// Search done?

				if (scanner == null)
					break;
				// targetUrl is filled by the scanner, from a discovered service or the btspp
				// fallback.
				if (scanner.serviceSearchDone && !targetUrl.equals(Consts.EMPTY)) {
					running = false; // service found
				}

				// Yield
				Thread.sleep(10);

			}

			// Skipped after exit or stop(), so only a completed search is stored.
			if (!stopped)
				// Close and store current entry
				SettingsScreen.instance.addDevice(targetUrl, Settings.selectedDevice, true);

		} catch (Throwable e) {
		}
	}

}
