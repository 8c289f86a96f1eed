/*
 * Stand-in for a GPS receiver on a serial port. MicroEmulator's Connector opens a "comm:..." URL
 * through the class org.microemu.cldc.comm.Connection. It replays the NMEA track as the Bluetooth
 * stand-in does; the baud rate comes from the URL's baudrate option, and what is written (the
 * receiver's start command) is accepted and ignored.
 */
package org.microemu.cldc.comm;

import java.io.IOException;

import javax.microedition.io.CommConnection;

public class Connection extends org.microemu.cldc.btspp.Connection implements CommConnection {
    private int baudRate = 9600;

    public javax.microedition.io.Connection open(String name) throws IOException {
        int option = name.indexOf("baudrate=");
        if (option >= 0) {
            baudRate = Integer.parseInt(name.substring(option + 9).split(";")[0]);
        }
        return super.open(name);
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int setBaudRate(int baudRate) {
        int old = this.baudRate;
        this.baudRate = baudRate;
        return old;
    }
}
