package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;

/** Scans for compatible bluetooth devices */
public final class DeviceScanner implements Runnable, DiscoveryListener {

	/** Discovery agent for detecting bluetooth compatible devices */
	DiscoveryAgent agent;
	/** Discovered devices Vector */
	Vector devices = new Vector();
	/** Discovered device names */
	String[] deviceNames = new String[20];
	/** Discovered device count */
	int deviceCount;
	/** Selected device for bluetooth service scanning */
	int selectedIndex;
	/** Service UUID is used for service searching */
	private UUID[] serviceUuids;
	/** Id of service searching, or stop search */
	int searchId;
	/** Bluetooth device that is selected for service search */
	RemoteDevice targetDevice;
	/** Inquiry done? */
	boolean inquiryDone;
	/** Service search done? */
	boolean serviceSearchDone;
	/** Name readers still looking up a device name */
	Vector pendingNameReaders = new Vector();
	/** RadarCanvas is held for repaints */
	RadarCanvas owner;
	/** Stop requested, device selected and services found flags */
	boolean stopRequested, selected, servicesFound;

	/** Create discovery agent and launch inquire */
	public DeviceScanner(RadarCanvas owner, boolean serialPort) {
		this.owner = owner;
		servicesFound = false;
		// 0x1101 is the standard Serial Port service class UUID; 0x1105 is OBEX Object Push.
		if (serialPort) {
			serviceUuids = new UUID[1];
			serviceUuids[0] = new UUID(0x1101);
		} else {
			serviceUuids = new UUID[1];
			serviceUuids[0] = new UUID(0x1105);
		}
		// The thread may start before RadarCanvas stores this scanner, which is why RadarCanvas
		// checks for null.
		new Thread(this).start();
	}

	/** Authenticates the remote device of the given connection */
	public DeviceScanner(StreamConnection connection) {
		RemoteDevice dev = null;
		try {
			dev = RemoteDevice.getRemoteDevice(connection);
		} catch (Throwable e) {
		}
		if (dev == null)
			return;
		try {
			if (dev != null)
				if (!dev.isAuthenticated())
					dev.authenticate();
		} catch (Throwable e) {
		}
	}

	/** Cancels all search/discovery. @param stopThread also stop the scanner thread and release the owner */
	public final void cancel(boolean stopThread) {
		// Stop discovery process
		try {
			// Each cancel is guarded separately so one failure does not skip the other.
			if (agent != null)
				agent.cancelServiceSearch(searchId);
		} catch (Throwable e) {
		}
		try {
			if (agent != null)
				agent.cancelInquiry(this);
		} catch (Throwable e) {
		}
		if (stopThread) {
			// Wake the scanner thread so it stops
			synchronized (this) {
				// The flag is set under the lock so the wait loops in run() see it and throw to
				// finish.
				stopRequested = true;
				this.notify();
			}
			owner = null;
		}
	}

	public final void run() {
	
		// Start inquiry

		devices = new Vector();
		// At most 20 devices are recorded. deviceDiscovered drops any further one.
		deviceNames = new String[20];
		deviceCount = 0;
		targetDevice = null;
		serviceSearchDone = false;
		inquiryDone = false;
		// Cleared so RadarCanvas.run waits for a URL from this search.
		owner.targetUrl = Consts.EMPTY;

		try {
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();

			// Run discovery

			agent.startInquiry(DiscoveryAgent.GIAC, this);
			owner.repaint();

			// Wait for device selection

			selected = false;
			// Catches a stop requested before the wait begins.
			if (stopRequested)
				throw new Exception("Stopped1");
			synchronized (this) {
				// The loop re-checks the flags so an early notify or a spurious wakeup does not
				// end the wait.
				while (!selected && !stopRequested)
					this.wait();
			}
			if (stopRequested)
				throw new Exception("Stopped2");

			// Search for compatible services, when device selected

			serviceSearchDone = false;
			// A null attribute set requests only the default attributes.
			searchId = agent.searchServices(null, serviceUuids, targetDevice, this);
			servicesFound = false;

			// Wait for ending of the service search
			synchronized (this) {
				while (!servicesFound && !stopRequested && !serviceSearchDone)
					this.wait();
			}
			try {
				// Ends any search still running; this may throw if it has already completed.
				agent.cancelServiceSearch(searchId);
			} catch (Throwable e) {
			}
			if (stopRequested)
				throw new Exception("Stopped3");

			// Complete the connectonURL if needed
			if (owner.targetUrl.equals(Consts.EMPTY)) {
				// Authentication for device
				try {
					// Failure is ignored; the URL is built anyway.
					targetDevice.authenticate();
				} catch (Throwable e) {
				}
				// Connection url
				owner.targetUrl = "btspp://" + targetDevice.getBluetoothAddress() + ":1";
			}

		} catch (Throwable e) {
		}

		// Finalize
		agent = null;
		owner = null;
		devices = null;
		deviceNames = null;
	}

	/** Device found: Collect them all to the vector. */
	public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {

		try {

			// No name slot is left for it
			if (deviceCount >= deviceNames.length)
				return;

			// Get device name

			try {
				// false avoids querying the device again. An empty name is treated like a failure.
				deviceNames[deviceCount] = btDevice.getFriendlyName(false);
				if (deviceNames[deviceCount].equals(Consts.EMPTY)) {
					throw new Exception();
				}
			} catch (Throwable e) {

				try {
					// The address is shown until a friendly name arrives.
					deviceNames[deviceCount] = btDevice.getBluetoothAddress();
				} catch (Throwable e2) {
				}

				// Begin friendly name polling.
				Thread t = new Thread(new DeviceNameReader(this, btDevice, deviceCount));
				// deviceCount has not been incremented yet, so the reader receives this device's
				// slot.
				t.start();

			}

			// Increase device count
			deviceCount++;

			// Collect the discovered device
			devices.addElement(btDevice);

			// Select the first device found
			if (owner.selectedIndex < 0)
				owner.selectedIndex = 0;

			// RepaintComponent
			owner.repaint();

		} catch (Throwable e) {

		}
	}

	/** Services-discovered-event listener, takes the connection URL of the first discovered service.
	 * 
	 * @param transId
	 * @param services */
	public final void servicesDiscovered(int transId, ServiceRecord[] services) {

		// Only the first batch of results is used.
		if (servicesFound)
			return;

		try {

			// For each service found
			for (int i = 0; i < services.length; i++) {

				// Some connection URL which the desired service might be on.
				if (owner.targetUrl.equals(Consts.EMPTY))
					owner.targetUrl = services[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			}

			// Flag
			servicesFound = true;

			// Wake the waiting scanner thread
			synchronized (this) {
				servicesFound = true;
				this.notify();
			}

		} catch (Throwable e) {
		}
	}

	/** Service-search-completed-event listener. Called when the service search ends.
	 * 
	 * @param searchId
	 * @param errorCode */
	public final void serviceSearchCompleted(int searchId, int errorCode) {

		serviceSearchDone = true;

		// Wake the waiting scanner thread
		synchronized (this) {
			// Set again under the lock so the scanner's wait loop cannot miss it.
			serviceSearchDone = true;
			this.notify();
		}

	}

	/** Inquiry completed event */
	public final void inquiryCompleted(int discType) {
		// Makes paint show the finished status and stop the sweep.
		inquiryDone = true;
	}

}
