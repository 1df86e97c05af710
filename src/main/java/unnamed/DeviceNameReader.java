package unnamed;

import javax.bluetooth.RemoteDevice;

/**
 * Fetches one device's friendly name on its own thread and stores it in the scanner's deviceNames
 * at its slot.
 */
final class DeviceNameReader implements Runnable {

    private final DeviceScanner owner;
    private RemoteDevice device;
    private int index;

    DeviceNameReader(DeviceScanner scanner, RemoteDevice found, int slot) {
        owner = scanner;
        scanner.pendingNameReaders.addElement(this);
        device = found;
        index = slot;
    }

    public final void run() {
        try {
            // wait until the inquiry has ended, then look up one name at a time
            while (!owner.inquiryDone) {
                Thread.sleep(10L);
            }
            synchronized (DeviceNameReader.class) {
                owner.deviceNames[index] = device.getFriendlyName(true);
            }
        } catch (Throwable e) {
        }
        // Runs even when the lookup throws, so a failed lookup still leaves pendingNameReaders.
        try {
            owner.pendingNameReaders.removeElement(this);
        } finally {
            device = null;
        }
    }
}
