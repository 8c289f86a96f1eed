/*
 * Stand-in for a Bluetooth GPS receiver (serial port profile). MicroEmulator's Connector opens a
 * "btspp:..." URL through the class org.microemu.cldc.btspp.Connection. The input stream replays
 * the NMEA file named by the system property track.nmea as a receiver sends it: the sentences of
 * one second (those with the same time field) at a time, a second apart; after the last second it
 * repeats that one. Whatever is written to the output stream is ignored.
 */
package org.microemu.cldc.btspp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.StreamConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, StreamConnection {
    private NmeaReplay in;

    public javax.microedition.io.Connection open(String name) throws IOException {
        in = new NmeaReplay(System.getProperty("track.nmea"));
        return this;
    }

    public InputStream openInputStream() {
        return in;
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(in);
    }

    public OutputStream openOutputStream() {
        return new OutputStream() {
            public void write(int b) {
            }
        };
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    public void close() {
        in.close();
    }

    static final class NmeaReplay extends InputStream {
        private final List<byte[]> seconds = new ArrayList<byte[]>();
        private int next;
        private byte[] current = new byte[0];
        private int position;
        private boolean closed;

        NmeaReplay(String file) throws IOException {
            String time = null;
            StringBuilder group = new StringBuilder();
            for (String line : Files.readAllLines(Paths.get(String.valueOf(file)), StandardCharsets.US_ASCII)) {
                String[] fields = line.split(",", 3);
                if (!line.startsWith("$") || fields.length < 3) {
                    continue;
                }
                if (time != null && !fields[1].equals(time)) {
                    seconds.add(group.toString().getBytes(StandardCharsets.US_ASCII));
                    group.setLength(0);
                }
                time = fields[1];
                group.append(line).append("\r\n");
            }
            if (group.length() == 0) {
                throw new IOException("Empty NMEA track " + file);
            }
            seconds.add(group.toString().getBytes(StandardCharsets.US_ASCII));
        }

        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
        }

        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (!closed && position == current.length) {
                if (next > 0) {
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                current = seconds.get(Math.min(next++, seconds.size() - 1));
                position = 0;
            }
            if (closed) {
                return -1;
            }
            int n = Math.min(len, current.length - position);
            System.arraycopy(current, position, b, off, n);
            position += n;
            return n;
        }

        public synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
