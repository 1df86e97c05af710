// Stand-in for the "btspp:" protocol of a JSR-82 phone, which MicroEmulator 2.0.4 lacks. MicroEmulator's
// Connector loads org.microemu.cldc.<protocol>.Connection and calls ConnectionImplementation.openConnection;
// this one hands the URL on to bluecove (com.intel.bluetooth.MicroeditionConnector).
package org.microemu.cldc.btspp;

import java.io.IOException;

import com.intel.bluetooth.MicroeditionConnector;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        return MicroeditionConnector.open(name, mode, timeouts);
    }
}
