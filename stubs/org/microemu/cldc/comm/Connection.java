/*
 * Stand-in for a GPS receiver on a serial port. MicroEmulator's Connector opens a "comm:..." URL
 * through the class org.microemu.cldc.comm.Connection. It replays the NMEA track as the Bluetooth
 * stand-in does, and what is written (the receiver's start command) is accepted and ignored.
 */
package org.microemu.cldc.comm;

import javax.microedition.io.CommConnection;

public class Connection extends org.microemu.cldc.btspp.Connection implements CommConnection {
    private int baudRate = 9600;

    public int getBaudRate() {
        return baudRate;
    }

    public int setBaudRate(int baudRate) {
        int old = this.baudRate;
        this.baudRate = baudRate;
        return old;
    }
}
