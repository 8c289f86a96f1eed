/*
 * Connects the navigation app to a position source and feeds the map screens. GpsManager picks its
 * input from Config.gpsMode: the platform location API through GpsLocationReceiver, or a reader
 * thread that pulls raw NMEA bytes from a Bluetooth stream or a serial port and queues $GPRMC and
 * $GPGGA messages into a RingBuffer for a ReceiverThread. Every path reports through setGpsState,
 * which plays a sound and tells state listeners on each change, and positions reach registered
 * MapCanvas instances through notifyListeners. MapCanvas is the map and turn-by-turn screen: it
 * downloads tiles around a point, rebuilds a MapTransform from its centre, radius and angles,
 * paints the map with an overlay of texts and icons, and handles keys and menu commands. The flags
 * suspended, gpsFixed, gpsState and lastFixTime are shared between the reader threads, the
 * location callbacks and the UI.
 */
package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public final class GpsManager {

    /**
     * URL handed to Connector.open by the Bluetooth reader. Mode 1 starts no reader when it is
     * null or empty; mode 2 starts its reader whenever it is non-null, although that reader opens
     * a fixed comm URL instead.
     */
    private String connectionUrl;

    /**
     * MapCanvas instances that receive every position from notifyListeners. Adding and removing
     * lock the list itself, but the notify loop reads it without that lock.
     */
    private ObjectList mapListeners;
    /**
     * GPS state listeners called by notifyStateChanged whenever setGpsState sees a new value;
     * guarded the same way as mapListeners.
     */
    private ObjectList stateListeners;

    /**
     * Taken from the Config singleton at construction, so Config must already hold a player before
     * a GpsManager is built.
     */
    private SoundPlayer soundPlayer;

    /**
     * Scratch buffer shared by whichever reader thread runs; each read fills at most 1024 bytes
     * and the parse loop walks only the count that read returned.
     */
    private byte[] readBuffer;

    /**
     * Created by startGps; the reader thread points its message field at dataBuffer, so every
     * accepted character builds up inside that one Message.
     */
    private NmeaParser nmeaParser;

    /**
     * The single Message the parser fills. When a complete $GPRMC or $GPGGA sentence is accepted
     * it is passed to positionSource.add, and then the parser keeps filling it for the next
     * sentence.
     */
    private Message dataBuffer;

    /**
     * Ten Message objects built by startGps to back the RingBuffer.
     */
    private Message[] dataBuffers;

    /**
     * Queue between a reader thread and the ReceiverThread. Its emptiness is part of each
     * three-second silence check, so a backlog of queued sentences delays both the reconnect and
     * the drop to state 1.
     */
    public RingBuffer positionSource;

    /**
     * Raised once bytes arrive, once the location listener is registered, or when the provider
     * reports itself available; cleared on every disconnect and when the provider goes out of
     * service. The staleness checks lower the state only while it is true.
     */
    public boolean gpsFixed;

    /**
     * State shown by the canvases. Valid samples lead to setGpsState(0), three seconds of silence
     * or a temporarily unavailable provider to 1, and a dropped link or an out-of-service provider
     * to 2. It starts at 2.
     */
    public byte gpsState;
    /**
     * Previous state, kept so that setGpsState plays a sound and calls listeners only on a real
     * change.
     */
    public byte lastGpsState;

    /**
     * While true, the reader threads parse but do not queue sentences, locationUpdated returns at
     * once and dispatchPosition stops logging. startReceiving sets it and stopReceiving clears it.
     */
    public boolean suspended;

    /**
     * Positions logged by dispatchPosition; resetRoute replaces it with an empty log unless
     * keepTrack is set.
     */
    public TrackLog trackLog;

    /**
     * Wall-clock milliseconds of the last setGpsState(0), the last coordinate read by
     * locationUpdated, or the last (re)connect. Every staleness test compares now minus this
     * against 3000 ms.
     */
    private long lastFixTime;

    /**
     * The GpsLocationReceiver built in mode 0, and the receiver that stopReceiving restores when
     * it stops a ReceiverThread.
     */
    public PositionReceiver locationReceiver;

    /**
     * Platform provider obtained in mode 0 with default Criteria; the receiver is registered on it
     * as listener.
     */
    private LocationProvider locationProvider;

    /**
     * Receiver that getCurrentPosition, startRoute, resetRoute, setRoute and both disconnect
     * methods delegate to. It is null until startGps or startReceiving sets it, so those calls
     * need one of them to have run first.
     */
    public PositionReceiver activeReceiver;

    /**
     * Bluetooth link of the mode 1 reader; null means not open, which makes the next pass of the
     * reader reconnect.
     */
    public StreamConnection streamConnection;

    /**
     * Input stream of whichever link is open; the two readers share this field and both disconnect
     * methods close it.
     */
    public InputStream inputStream;

    /**
     * Serial link of the mode 2 reader; null means not open, so the next pass reopens the port.
     */
    public CommConnection commConnection;

    /**
     * Output stream of the serial link, used once per connect and closed by disconnectComm.
     */
    public OutputStream outputStream;

    /**
     * Only records the URL and sets defaults; no thread or connection exists until startGps.
     * gpsState and lastGpsState both begin at 2, so the first move to 0 or 1 plays a sound and
     * notifies listeners.
     */
    public GpsManager(String connectionUrl) {
        this.mapListeners = new ObjectList(5);
        this.stateListeners = new ObjectList(5);
        this.soundPlayer = Config.getInstance().soundPlayer;
        this.readBuffer = new byte[1024];
        this.dataBuffer = new Message();
        this.gpsState = 2;
        this.lastGpsState = 2;
        this.suspended = false;
        this.trackLog = new TrackLog();
        this.lastFixTime = 0L;
        this.locationReceiver = null;
        this.activeReceiver = null;
        this.streamConnection = null;
        this.inputStream = null;
        this.commConnection = null;
        this.outputStream = null;
        this.connectionUrl = connectionUrl;
    }

    /**
     * Returns true only when a new ReceiverThread had to be created and started over
     * positionSource; when one is already active its route state is reset instead. In mode 0 the
     * location receiver is replaced by a new ReceiverThread here.
     */
    public final boolean startReceiving() {
        boolean started = false;
        if (this.activeReceiver != null && this.activeReceiver instanceof ReceiverThread) {
            this.activeReceiver.resetRoute();
        } else {
            started = true;
            this.activeReceiver = new ReceiverThread(this, this.positionSource);
            ((ReceiverThread) this.activeReceiver).start();
        }

        // The flag is raised after the receiver is in place, and wakeWaiters then releases any
        // thread blocked in waitBriefly so it sees the new value at once.
        this.suspended = true;
        this.wakeWaiters();
        return started;
    }

    /**
     * Waits at most 50 ms on this manager's monitor; wakeWaiters ends the wait early. The method
     * must be synchronized because Object.wait requires holding the monitor. Any exception, an
     * interruption included, is only printed.
     */
    public final synchronized void waitBriefly() {
        try {
            wait(50L);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Called by the reader threads after a sentence and by startReceiving; wakes every thread
     * inside waitBriefly.
     */
    public final synchronized void wakeWaiters() {
        this.notifyAll();
    }

    /**
     * Stops the ReceiverThread and falls back to locationReceiver only when Config.keepReceiver is
     * set; otherwise the thread keeps running. In modes 1 and 2 locationReceiver is null, so after
     * the swap activeReceiver is null. suspended is cleared in every case.
     */
    public final void stopReceiving() {
        if (Config.getInstance().keepReceiver && this.activeReceiver instanceof ReceiverThread) {
            ((ReceiverThread) this.activeReceiver).stopThread();
            this.activeReceiver = this.locationReceiver;
        }

        this.suspended = false;
    }

    /**
     * Synchronized so the state, lastGpsState and the sound stay consistent when a reader thread,
     * the location callback and the provider callback report together; listeners run while the
     * monitor is held. Every call with 0 refreshes lastFixTime even when the state does not
     * change. Example: 2 then 0 plays GPSback.amr once; a second 0 only updates the time.
     */
    public final synchronized void setGpsState(byte gpsState) {
        this.gpsState = gpsState;
        if (gpsState == 0) {
            this.lastFixTime = System.currentTimeMillis();
        }
        if (this.lastGpsState != gpsState) {
            this.playStateSound(this.lastGpsState, gpsState);
            this.lastGpsState = gpsState;
            this.notifyStateChanged(gpsState);
        }
    }

    /**
     * Appends to the track only while not suspended, in state 0 and for a valid sample, so
     * positions received while searching or disconnected never reach the log.
     */
    public final void dispatchPosition(Sample position) {
        if (!this.suspended && this.gpsState == 0 && this.trackLog != null && position.isValid()) {
            this.trackLog.add(position);
        }
    }

    /**
     * Delegates to activeReceiver, which must be set. In mode 0 this is the last sample stored by
     * locationUpdated, and null before the first one or after clearPosition.
     */
    public final Sample getCurrentPosition() {
        return this.activeReceiver.getCurrentPositionValue();
    }

    /**
     * Registers the map provider as a listener of the active receiver and gives the receiver a new
     * PathPlanner over the route; the planner's last flag is true only for routeMode 3.
     */
    public final void startRoute(RouteCursor route, CacheRegistry cacheRegistry, MapDataProvider mapDataProvider,
            int routeMode) {
        this.activeReceiver.addListener(mapDataProvider);
        this.activeReceiver.setProvider(mapDataProvider, new PathPlanner(cacheRegistry, route, true, routeMode == 3));
    }

    /**
     * Drops provider and planner, clears the position and route state, then sends an empty Sample
     * so every map canvas redraws without a position. keepTrack false also starts a fresh
     * TrackLog.
     */
    public final void resetRoute(boolean keepTrack) {
        this.activeReceiver.setProvider(null, null);
        this.activeReceiver.clearPosition();
        this.activeReceiver.resetRoute();
        // An empty Sample is sent instead of null because MapCanvas.onNewPosition reads the
        // sample's coordinates directly.
        this.notifyListeners(new Sample());

        if (!keepTrack) {
            this.trackLog = new TrackLog();
        }
    }

    /**
     * Passes the new route to the active receiver; the mode 0 receiver ignores it while no planner
     * is set.
     */
    public final void setRoute(RouteCursor route) {
        this.activeReceiver.setRoute(route);
    }

    /**
     * Builds the ten-slot ring buffer and the parser, then picks the input by Config.gpsMode. Mode
     * 0 registers the platform location listener and returns; modes 1 and 2 start a ReceiverThread
     * plus an anonymous reader thread that loops forever; any other mode returns and leaves
     * activeReceiver unchanged.
     */
    public final void startGps() {
        this.dataBuffers = new Message[10];
        for (int i = 0; i < this.dataBuffers.length; i++) {
            this.dataBuffers[i] = new Message();
        }

        // The RingBuffer is built over these ten pre-allocated Message objects.
        this.positionSource = new RingBuffer(this.dataBuffers);
        this.nmeaParser = new NmeaParser();

        Thread thread;
        switch (Config.getInstance().gpsMode) {
            // Mode 0 uses the JSR-179 location API. If getting the provider or registering fails,
            // the error is printed and gpsFixed and activeReceiver keep their previous values.
            case 0:
                try {
                    this.locationReceiver = new GpsLocationReceiver();
                    this.locationProvider = LocationProvider.getInstance(new Criteria());
                    // Updates every second; -1 for timeout and maximum age asks for the provider's
                    // defaults. gpsFixed is raised at once so locationUpdated's staleness test can
                    // report state 1 before any fix arrives.
                    this.locationProvider.setLocationListener((LocationListener) this.locationReceiver, 1, -1, -1);
                    this.gpsFixed = true;
                    this.activeReceiver = this.locationReceiver;
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println(e.toString());
                    return;
                }
            // Mode 1 reads NMEA over Bluetooth. Without a URL the method returns after starting
            // the ReceiverThread, with no thread feeding positionSource.
            case 1:
                this.activeReceiver = new ReceiverThread(this, this.positionSource);
                ((ReceiverThread) this.activeReceiver).start();
                if (this.connectionUrl != null && !this.connectionUrl.equals("")) {
                    // Bluetooth reader loop. Each pass sleeps delay ms, runs the silence checks,
                    // reads one chunk and feeds its bytes one by one to the parser. delay is 100
                    // while connected and 3000 while connecting or after an error, and that slow
                    // pace also skips the silence checks on the next pass.
                    thread = new Thread("BluetoothReaderThread") {
                        public long delay;
                        private final GpsManager manager;

                        {
                            manager = GpsManager.this;
                            delay = 100L;
                        }

                        public final void run() {
                            // The parser is pointed at the shared dataBuffer before the loop, so
                            // every completed sentence is found there.
                            manager.nmeaParser.message = manager.dataBuffer;
                            long lastReadTime;
                            // lastReadTime marks the last successful read and lastSentenceTime the
                            // last read that completed a sentence. Both start at now, as does
                            // lastFixTime, so no three-second check fires on the first passes.
                            long lastSentenceTime = lastReadTime = System.currentTimeMillis();
                            manager.lastFixTime = lastReadTime;
                            while (true) {
                                try {
                                    Thread.sleep(this.delay);
                                } catch (InterruptedException e) {
                                }
                                // The checks run only at the 100 ms pace; after an error or during
                                // a connect the 3000 ms delay skips them for that pass.
                                if (this.delay == 100L) {
                                    // Reconnect when nothing was read for 3 seconds
                                    long now;
                                    // Example: last read at 10000, now 13200 and nothing queued:
                                    // 3200 > 3000, so the link is dropped. lastReadTime is then
                                    // reset so the next drop needs another full three seconds of
                                    // silence.
                                    if ((now = System.currentTimeMillis()) - lastReadTime > 3000L
                                            && manager.positionSource.isEmpty()) {
                                        // disconnectBluetooth nulls streamConnection, so the read
                                        // step below reopens the link on this same pass; it also
                                        // sets state 2 and sleeps one second.
                                        manager.disconnectBluetooth();
                                        lastReadTime = System.currentTimeMillis();
                                    }
                                    // A second staleness test on lastFixTime: with data flowing
                                    // but no state-0 report for over three seconds and an empty
                                    // queue, the state drops to 1.
                                    if (manager.gpsFixed && now - manager.lastFixTime > 3000L
                                            && manager.positionSource.isEmpty()) {
                                        manager.setGpsState((byte) 1);
                                    }
                                }
                                // Stays 0 when the read fails, so the parse block below does
                                // nothing on that pass.
                                int count = 0;
                                // Read from the Bluetooth connection
                                try {
                                    // A null connection means never opened or just dropped. delay
                                    // stays 3000 unless both the open and the input stream
                                    // succeed; on success the pace returns to 100 and all three
                                    // timers restart.
                                    if (manager.streamConnection == null) {
                                        this.delay = 3000L;
                                        manager.streamConnection = (StreamConnection) Connector
                                                .open(manager.connectionUrl);
                                        manager.inputStream = manager.streamConnection.openInputStream();
                                        this.delay = 100L;
                                        lastSentenceTime = lastReadTime = System.currentTimeMillis();
                                        manager.lastFixTime = lastReadTime;
                                    }
                                    // A read of 0, or -1 at end of stream, restarts the loop
                                    // without touching lastReadTime, so a closed or idle link is
                                    // caught by the silence check three seconds later.
                                    if ((count = manager.inputStream.read(manager.readBuffer)) <= 0) {
                                        continue;
                                    }
                                    if (count > manager.readBuffer.length) {
                                        count = manager.readBuffer.length;
                                    }
                                    // Any received byte marks the receiver as present, which arms
                                    // the staleness checks.
                                    manager.gpsFixed = true;
                                    lastReadTime = System.currentTimeMillis();
                                } catch (Exception e) {
                                    System.out.println("Exception bluetooth " + e.getMessage());
                                    // Any failure while opening or reading tears the link down;
                                    // delay 3000 makes the next attempt wait three seconds.
                                    manager.disconnectBluetooth();
                                    this.delay = 3000L;
                                }
                                try {
                                    if (count > 0) {
                                        boolean parsed = false;
                                        // Bytes are cast to char one at a time; accept returns
                                        // true when a whole sentence sits in dataBuffer. Only
                                        // sentences matching $GPRMC or $GPGGA are queued, any
                                        // other accepted sentence is dropped.
                                        for (int i = 0; i < count; i++) {
                                            if (manager.nmeaParser
                                                    .accept((char) manager.readBuffer[i])) {
                                                parsed = true;
                                                if (manager.dataBuffer.matches("$GPRMC")
                                                        || manager.dataBuffer.matches("$GPGGA")) {
                                                    // While suspended the sentence is parsed but not
                                                    // queued; waiting threads are woken either way.
                                                    if (!manager.suspended) {
                                                        manager.positionSource.add(manager.dataBuffer);
                                                    }
                                                    manager.wakeWaiters();
                                                }
                                            }
                                        }
                                        // A chunk that completed any sentence counts as live data
                                        // and skips the test below. Example: lastSentenceTime
                                        // 5000, a read at 8200 with no complete sentence and an
                                        // empty queue: 3200 > 3000, so state 1.
                                        if (parsed) {
                                            lastSentenceTime = lastReadTime;
                                            continue;
                                        }
                                        if (lastReadTime - lastSentenceTime > 3000L && manager.positionSource.isEmpty()) {
                                            manager.setGpsState((byte) 1);
                                        }
                                    }
                                } catch (Exception e) {
                                    // A parser failure is printed and the loop carries on with the
                                    // next chunk; the bytes after the failing one in this chunk
                                    // are not parsed.
                                    System.out.println("Exception nmea " + e.getMessage());
                                }
                            }
                        }
                    };
                    // Leaves the switch so the shared thread.start() at the end runs; the return
                    // below is reached only without a URL.
                    break;
                }
                return;
            // Mode 2 reads NMEA from a serial port. The reader starts whenever connectionUrl is
            // non-null, yet it opens its own fixed comm URL rather than connectionUrl.
            case 2:
                this.activeReceiver = new ReceiverThread(this, this.positionSource);
                ((ReceiverThread) this.activeReceiver).start();
                if (this.connectionUrl != null) {
                    // Same loop as the Bluetooth reader with three differences: connect and error
                    // waits are 5000 ms, a fixed command string is written after each connect, and
                    // the no-sentence timeout below does not require an empty queue.
                    thread = new Thread("ComAT5hReaderThread") {
                        public long delay;
                        private final GpsManager manager;

                        {
                            manager = GpsManager.this;
                            delay = 100L;
                        }

                        public final void run() {
                            // As in mode 1, the parser fills the shared dataBuffer.
                            manager.nmeaParser.message = manager.dataBuffer;
                            long lastReadTime;
                            long lastSentenceTime = lastReadTime = System.currentTimeMillis();
                            manager.lastFixTime = lastReadTime;
                            while (true) {
                                try {
                                    Thread.sleep(this.delay);
                                } catch (InterruptedException e) {
                                }
                                if (this.delay == 100L) {
                                    // Reconnect when nothing was read for 3 seconds
                                    long now;
                                    // Example: last read at 20000, now 23100 and nothing queued:
                                    // the port is closed and lastReadTime reset; the read step
                                    // reopens it on the same pass.
                                    if ((now = System.currentTimeMillis()) - lastReadTime > 3000L
                                            && manager.positionSource.isEmpty()) {
                                        manager.disconnectComm();
                                        lastReadTime = System.currentTimeMillis();
                                    }
                                    if (manager.gpsFixed && now - manager.lastFixTime > 3000L
                                            && manager.positionSource.isEmpty()) {
                                        manager.setGpsState((byte) 1);
                                    }
                                }
                                int count = 0;
                                // Read from COM port
                                try {
                                    // Opens the comm port named AT5 at 9600 baud in CommConnection
                                    // URL syntax; delay is 5000 during the attempt and returns to
                                    // 100 only after the port, both streams and the write succeed.
                                    if (manager.commConnection == null) {
                                        this.delay = 5000L;
                                        manager.commConnection = (CommConnection) Connector.open("comm:AT5;baudrate=9600");
                                        manager.inputStream = manager.commConnection.openInputStream();
                                        manager.outputStream = manager.commConnection.openOutputStream();
                                        // The outputStream takes only this one write after each
                                        // (re)connect; disconnectComm closes it with the port.
                                        manager.outputStream.write("$STA\r\n".getBytes());
                                        this.delay = 100L;
                                        lastSentenceTime = lastReadTime = System.currentTimeMillis();
                                        manager.lastFixTime = lastReadTime;
                                    }
                                    // 0 or -1 restarts the loop without updating lastReadTime, so
                                    // a silent port is reopened after three seconds.
                                    if ((count = manager.inputStream.read(manager.readBuffer)) <= 0) {
                                        continue;
                                    }
                                    if (count > manager.readBuffer.length) {
                                        count = manager.readBuffer.length;
                                    }
                                    manager.gpsFixed = true;
                                    lastReadTime = System.currentTimeMillis();
                                } catch (Exception e) {
                                    // Any I/O failure closes both streams and the port; the next
                                    // attempt waits five seconds. Unlike mode 1 nothing is
                                    // printed.
                                    manager.disconnectComm();
                                    this.delay = 5000L;
                                }
                                try {
                                    if (count > 0) {
                                        boolean parsed = false;
                                        for (int i = 0; i < count; i++) {
                                            if (manager.nmeaParser
                                                    .accept((char) manager.readBuffer[i])) {
                                                parsed = true;
                                                // Unlike the Bluetooth reader, waiting threads are
                                                // woken only when a sentence is actually queued.
                                                if ((manager.dataBuffer.matches("$GPRMC")
                                                        || manager.dataBuffer.matches("$GPGGA"))
                                                        && !manager.suspended) {
                                                    manager.positionSource.add(manager.dataBuffer);
                                                    manager.wakeWaiters();
                                                }
                                            }
                                        }
                                        if (parsed) {
                                            lastSentenceTime = lastReadTime;
                                            continue;
                                        }
                                        // No queue-empty condition here: three seconds of reads
                                        // without a complete sentence set state 1 even when
                                        // sentences are still queued.
                                        if (lastReadTime - lastSentenceTime > 3000L) {
                                            manager.setGpsState((byte) 1);
                                        }
                                    }
                                } catch (Exception e) {
                                    System.out.println("Exception nmea " + e.getMessage());
                                }
                            }
                        }
                    };
                    // Leaves the switch so the reader thread is started below.
                    break;
                }
                return;
            // Unknown modes start no receiver and no thread.
            default:
                return;
        }
        // Reached only from modes 1 and 2 with a reader built; the thread has no exit from its
        // loop.
        thread.start();
    }

    /**
     * Called from the Bluetooth reader on errors and silence. Marks no fix, clears the receiver's
     * position and sets state 2, which plays GPSlost.amr when the state was 0. Stream and
     * connection are closed with errors ignored, and streamConnection becomes null so the reader
     * reconnects.
     */
    public final void disconnectBluetooth() {
        this.gpsFixed = false;
        this.activeReceiver.clearPosition();
        this.setGpsState((byte) 2);

        try {
            this.inputStream.close();
        } catch (Exception e) {
        }

        try {
            this.streamConnection.close();
        } catch (Exception e) {
        }

        this.streamConnection = null;
        // The one-second pause runs on the calling thread, delaying the reader's reconnect.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Serial counterpart of disconnectBluetooth: also closes the output stream, nulls
     * commConnection so the reader reopens the port, and sleeps one second on the calling thread.
     */
    public final void disconnectComm() {
        this.gpsFixed = false;
        this.activeReceiver.clearPosition();
        this.setGpsState((byte) 2);

        try {
            this.inputStream.close();
        } catch (Exception e) {
        }

        try {
            this.outputStream.close();
        } catch (Exception e) {
        }

        try {
            this.commConnection.close();
        } catch (Exception e) {
        }

        this.commConnection = null;

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Chooses a clip for a transition: entering 0 from 1 or 2 plays GPSback.amr, leaving 0 for 1
     * or 2 plays GPSlost.amr, and 2 to 1 plays GPSlocked.amr. 1 to 2 plays nothing.
     */
    private void playStateSound(byte prevState, byte newState) {
        if (prevState == 2 && newState == 0) {
            soundPlayer.play("GPSback.amr");
        } else if (prevState == 1 && newState == 0) {
            soundPlayer.play("GPSback.amr");
        } else if (prevState == 0 && newState == 1) {
            soundPlayer.play("GPSlost.amr");
        } else if (prevState == 0 && newState == 2) {
            soundPlayer.play("GPSlost.amr");
        } else if (prevState == 2 && newState == 1) {
            soundPlayer.play("GPSlocked.amr");
        }
    }

    /**
     * Locks the list itself, as removeMapListener does, so concurrent adds and removes do not
     * interleave.
     */
    public final void addMapListener(MapCanvas mapListener) {
        synchronized (this.mapListeners) {
            this.mapListeners.add(mapListener);
        }
    }

    public final void removeMapListener(MapCanvas mapListener) {
        synchronized (this.mapListeners) {
            this.mapListeners.remove(mapListener);
        }
    }

    /**
     * Walks the list without its lock and catches each listener's exception, so one failing canvas
     * does not stop the others. Runs on the calling thread, the location callback's thread in mode
     * 0.
     */
    public final void notifyListeners(Sample position) {
        for (int i = 0; i < this.mapListeners.size; i++) {
            try {
                ((MapCanvas) this.mapListeners.get(i)).onNewPosition(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same locking as the map listener list.
     */
    public final void addStateListener(MainMidlet.GpsStateListener stateListener) {
        synchronized (this.stateListeners) {
            this.stateListeners.add(stateListener);
        }
    }

    public final void removeStateListener(MainMidlet.GpsStateListener stateListener) {
        synchronized (this.stateListeners) {
            this.stateListeners.remove(stateListener);
        }
    }

    /**
     * Called from setGpsState while the manager's monitor is held; a failing listener is printed
     * and the loop continues.
     */
    private void notifyStateChanged(byte state) {
        for (int i = 0; i < this.stateListeners.size; i++) {
            try {
                ((MainMidlet.GpsStateListener) this.stateListeners.get(i)).onGpsState(state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bridges JSR-179 location callbacks to the manager: converts each Location into a Sample,
     * passes it through a StateTracker, optionally runs the PathPlanner, updates the manager's
     * state and track, and forwards planned results to PositionListeners. It is the mode 0
     * receiver and the fallback after stopReceiving.
     */
    private final class GpsLocationReceiver implements LocationListener, PositionReceiver {

        /**
         * PositionListeners that receive the edge offset, planned sample and path flag after each
         * planned update.
         */
        private ObjectList listeners;
        /**
         * update returns true when the tracker has a state to use in place of the raw sample;
         * resetRoute replaces it to drop its history.
         */
        private StateTracker stateTracker;
        /**
         * Needed for listener notification: with no provider set, locationUpdated returns before
         * calling listeners.
         */
        private MapDataProvider mapDataProvider;
        /**
         * Null until setProvider; while null no planning runs.
         */
        private PathPlanner pathPlanner;
        /**
         * Value of getCurrentPositionValue: the tracker's state when the tracker accepted the
         * sample, otherwise the raw sample; null after clearPosition.
         */
        private Sample currentSample;
        /**
         * Filled by pathPlanner.update and passed to listeners; resetRoute replaces it.
         */
        public EdgeOffset edgeOffset;
        public String nmeaSentence;
        public NmeaTokenizer nmeaTokenizer;
        /**
         * Filled by the planner; its value, inverted, becomes the pathValid flag given to
         * listeners.
         */
        public StuckFlag pathStatus;
        public PlanInput pathInput;
        public Sample plannedSample;
        /**
         * Set after the planner first runs and never cleared, so later updates keep notifying
         * listeners with the last plannedSample and edgeOffset even when the tracker rejected the
         * new sample.
         */
        public boolean planned;
        public String fixTypeToken;
        private final GpsManager manager;

        private GpsLocationReceiver() {
            this.manager = GpsManager.this;
            this.listeners = new ObjectList(3);
            this.stateTracker = new StateTracker();
            this.edgeOffset = new EdgeOffset();
            this.nmeaSentence = null;
            this.nmeaTokenizer = null;
            this.pathStatus = new StuckFlag();
            this.pathInput = new PlanInput();
            this.plannedSample = null;
            this.planned = false;
            this.fixTypeToken = null;
        }

        /**
         * Only swaps the cost map of an existing planner; with no planner the route is ignored.
         */
        public final void setRoute(RouteCursor route) {
            if (this.pathPlanner != null) {
                this.pathPlanner.costMap = route;
            }
        }

        public final Sample getCurrentPositionValue() {
            return this.currentSample;
        }

        public final void clearPosition() {
            this.currentSample = null;
        }

        public final void addListener(PositionListener positionListener) {
            synchronized (this.listeners) {
                this.listeners.add(positionListener);
            }
        }

        /**
         * Passing nulls, as GpsManager.resetRoute does, stops planning and listener notification.
         */
        public final void setProvider(MapDataProvider mapDataProvider, PathPlanner pathPlanner) {
            this.pathPlanner = pathPlanner;
            this.mapDataProvider = mapDataProvider;
        }

        public final void removeListener(PositionListener positionListener) {
            synchronized (this.listeners) {
                this.listeners.remove(positionListener);
            }
        }

        /**
         * Called by the platform about once a second. Ignored while suspended. An invalid location
         * only checks staleness. A valid one is converted field by field, each in its own try, so
         * a failing getter falls back to a default instead of losing the sample.
         */
        public final void locationUpdated(LocationProvider provider, Location location) {
            if (manager.suspended) {
                return;
            }
            try {
                if (!location.isValid()) {
                    // Example: at start lastFixTime is 0 and startGps has raised gpsFixed, so the
                    // first invalid location drops the state to 1 at once.
                    if (manager.gpsFixed
                            && System.currentTimeMillis() - manager.lastFixTime > 3000L) {
                        manager.setGpsState((byte) 1);
                    }
                    return;
                }

                Sample sample = new Sample();

                // Get coordinates
                try {
                    // Degrees are scaled to integers in units of 1e-5 degree and truncated toward
                    // zero: 48.5 becomes 4850000, -0.123456 becomes -12345.
                    double lat = location.getQualifiedCoordinates().getLatitude();
                    double lon = location.getQualifiedCoordinates().getLongitude();
                    sample.latitude = (int) (lat * 100000.0);
                    sample.longitude = (int) (lon * 100000.0);
                    sample.valid = true;
                    sample.status = Status.FIX;
                    // lastFixTime is refreshed for every readable coordinate, before state 0 is
                    // confirmed below.
                    manager.lastFixTime = System.currentTimeMillis();
                } catch (Exception e) {
                    // Without coordinates the sample is marked NO_FIX, which also switches the
                    // accuracy default below to 10.
                    sample.clearCoordinates();
                    sample.valid = false;
                    sample.status = Status.NO_FIX;
                }

                // Get altitude
                try {
                    float altitude = location.getQualifiedCoordinates().getAltitude();
                    // JSR-179 reports an unknown altitude as NaN; it is cleared rather than stored
                    // as a number.
                    if (Float.isNaN(altitude)) {
                        sample.clearAltitude();
                    } else {
                        sample.setAltitude((int) altitude);
                    }
                } catch (Exception e) {
                    sample.clearAltitude();
                }

                // Get accuracy
                try {
                    // Horizontal accuracy in metres is stored multiplied by 4096. Unknown (NaN)
                    // accuracy falls back to 2 m with a fix and 10 m without. Example: 5.5 m gives
                    // 22528; NaN without a fix gives 40960.
                    float accuracy = location.getQualifiedCoordinates().getHorizontalAccuracy();
                    if (Float.isNaN(accuracy)) {
                        accuracy = 2f;
                        if (sample.status != Status.FIX) {
                            accuracy = 10f;
                        }
                    }
                    sample.accuracy = (int) (accuracy * 4096.0F);
                } catch (Exception e) {
                    float accuracy = 2f;
                    if (sample.status != Status.FIX) {
                        accuracy = 10f;
                    }
                    sample.accuracy = (int) (accuracy * 4096.0F);
                }

                // Get speed
                try {
                    // Speed in metres per second, multiplied by 4096; unknown speed counts as 0.
                    // Example: 13.5 m/s is stored as 55296.
                    float speed = location.getSpeed();
                    if (Float.isNaN(speed)) {
                        speed = 0.0F;
                    }
                    sample.setSpeed((int) (speed * 4096.0F));
                } catch (Exception e) {
                    sample.setSpeed(0);
                }

                // Get course
                try {
                    // An unknown course leaves the new sample's course unset.
                    float course = location.getCourse();
                    if (!Float.isNaN(course)) {
                        sample.setCourse((int) course);
                    }
                } catch (Exception e) {
                }

                try {
                    long timestamp = location.getTimestamp();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date(timestamp));
                    // The time is seconds since midnight in the device time zone: 13:45:30 gives
                    // 30 + 2700 + 46800 = 49530.
                    sample.setTime(calendar.get(Calendar.SECOND) + calendar.get(Calendar.MINUTE) * 60
                            + calendar.get(Calendar.HOUR_OF_DAY) * 3600);
                    // The date is packed as day*10000 + month*100 + two-digit year. MONTH is
                    // zero-based, hence the +1.
                    sample.setDate(calendar.get(Calendar.DAY_OF_MONTH) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                            + calendar.get(Calendar.YEAR) % 100);
                } catch (Exception e) {
                    // Any failure in the calendar conversion clears both time and date together.
                    sample.clearTime();
                    sample.clearDate();
                }

                // The eighth field of the raw NMEA sentence
                try {
                    // The eighth comma-separated token of the provider's NMEA extra info is parsed
                    // as fixType. fixTypeToken persists across updates, so a location without NMEA
                    // reuses the previous token.
                    this.nmeaSentence = location.getExtraInfo("application/X-jsr179-location-nmea");
                    if (this.nmeaSentence != null) {
                        this.nmeaTokenizer = new NmeaTokenizer(this.nmeaSentence, ",");
                        // The loop leaves the eighth token in fixTypeToken.
                        for (int i = 0; i < 8; i++) {
                            this.fixTypeToken = this.nmeaTokenizer.nextToken();
                        }
                    }

                    if (this.fixTypeToken != null) {
                        // A token that is not a number, or outside the byte range, throws
                        // NumberFormatException, caught below with the same fallback: 3 with a
                        // fix, 0 without.
                        sample.fixType = Byte.parseByte(this.fixTypeToken);
                    } else {
                        sample.fixType = sample.status == Status.FIX ? (byte) 3 : (byte) 0;
                    }
                } catch (Exception e) {
                    sample.fixType = sample.status == Status.FIX ? (byte) 3 : (byte) 0;
                }

                try {
                    // When the tracker accepts the sample its state becomes current and, if a
                    // planner exists, is fed to it; otherwise the raw sample is current and the
                    // planner does not run.
                    if (this.stateTracker.update(sample)) {
                        this.plannedSample = this.stateTracker.getState();
                        this.currentSample = this.plannedSample;
                        if (this.pathPlanner != null) {
                            this.pathInput.setSample(this.plannedSample);
                            this.pathPlanner.update(this.pathInput, this.pathStatus, this.edgeOffset);
                            this.planned = true;
                        }
                    } else {
                        this.currentSample = sample;
                    }

                    // State 0 is reported only for a sample valid as RMC and as a whole, with
                    // gpsFixed set and not suspended; setGpsState(0) then also refreshes
                    // lastFixTime.
                    if (sample.isRmcValid() && sample.isValid() && manager.gpsFixed && !manager.suspended) {
                        manager.setGpsState((byte) 0);
                    }

                    // The raw sample goes to the track log, while map canvases get currentSample,
                    // which may be the tracker's state.
                    manager.dispatchPosition(sample);
                    manager.notifyListeners(this.currentSample);
                } catch (Exception e) {
                    System.out.println("Exception in NMEAPositionThread: " + e.toString());
                }

                // Listeners are called only after the planner has run at least once and while a
                // map provider is set.
                if (!this.planned || this.mapDataProvider == null) {
                    return;
                }
                this.notifyLocationListeners(this.edgeOffset, this.plannedSample, !this.pathStatus.value);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(e.toString());
            }
        }

        /**
         * JSR-179 states: 1 is AVAILABLE and 2 TEMPORARILY_UNAVAILABLE; both mark the receiver
         * present but searching (state 1), and 2 also resets the provider. 3 is OUT_OF_SERVICE and
         * marks it gone (state 2). Only a later valid location moves the state to 0.
         */
        public final void providerStateChanged(LocationProvider provider, int state) {
            switch (state) {
                case 1: {
                    manager.gpsFixed = true;
                    manager.setGpsState((byte) 1);
                    return;
                }
                case 2: {
                    manager.gpsFixed = true;
                    manager.setGpsState((byte) 1);
                    provider.reset();
                    break;
                }
                case 3: {
                    manager.gpsFixed = false;
                    manager.setGpsState((byte) 2);
                    return;
                }
                default:
                    break;
            }
        }

        /**
         * Reads the list without its lock; each listener's failure is printed and the loop goes
         * on.
         */
        private void notifyLocationListeners(EdgeOffset edgeOffset, Sample plannedSample, boolean pathValid) {
            for (int i = 0; i < this.listeners.size; i++) {
                try {
                    ((PositionListener) this.listeners.get(i)).onPosition(edgeOffset, plannedSample, pathValid);
                } catch (Exception e) {
                    System.out.println("Exception in NMEAPositionThread.notifyLocationListeners: " + e.toString());
                    e.printStackTrace();
                }
            }
        }

        /**
         * A fresh tracker and edge offset discard smoothing history and the last planned offset;
         * planned and plannedSample are kept.
         */
        public final void resetRoute() {
            this.edgeOffset = new EdgeOffset();
            this.stateTracker = new StateTracker();
        }
    }

    /**
     * Full-screen map and navigation canvas. Built without a CacheRegistry it is a browse map that
     * downloads tiles around an anchor and follows GpsManager positions; with one it is the
     * navigation screen driven by updateFromRoute, switching between map, pictogram (mapView) and
     * route overview views. repaintMap rebuilds the transform from mapCenter, radius and angles,
     * while paint draws the renderer output and drawOverlay's texts and icons, guarded by lock and
     * ready. It also serves as Runnable for display.callSerially and as download and GPS state
     * listener.
     */
    public static final class MapCanvas extends Canvas implements Runnable, RouteObserver, RouteListener,
            MainMidlet.GpsStateListener, NavigationListener, CommandListener {

        private Display display;
        private MainMidlet midlet;
        /**
         * Last known position, drawn as the arrow; a mini map starts with it invalid until a
         * position arrives.
         */
        private GeoPoint center;
        /**
         * Scratch screen coordinates of center; its y counts from the bottom, hence canvasHeight
         * minus y when drawing.
         */
        private RouteBuilder screenPoint = new RouteBuilder();
        /**
         * World quad of the drawn map area, rebuilt after each transform change and used by
         * drawMap and checkVisibleArea.
         */
        private GeodesicBoundingBox screenBox;
        /**
         * Step from 10 downward as the remaining distance shrinks, in tenths of the distance
         * measured when the step began; cleared by clearLabels.
         */
        private int zoomStep;
        private int zoomDivisor;
        private MapCanvas self = this;
        /**
         * Current tile downloader, reopened for each download and closed when leaving a mini map.
         */
        private RecordStoreNames mapDownload = null;
        public MapRenderer mapRenderer;
        /**
         * World point drawn at viewPoint; panning, follow mode and route browsing move it, and
         * repaintMap rebuilds the transform around it.
         */
        private GeoPoint mapCenter;
        /**
         * Point marked on browse maps with overlayImage or a default marker; full screens
         * invalidate it.
         */
        private GeoPoint markerPoint;
        private RouteBuilder markerScreen = new RouteBuilder();
        private Image overlayImage;
        /**
         * Size passed to GeodesicBoundingBox for the visible area. Zoom keys scale it between
         * minRadius and maxRadius while navigating and between minFlatRadius and maxFlatRadius
         * otherwise, and a session's saved radius overrides the default.
         */
        public int radius = 100;
        public int minRadius = 45;
        public int maxRadius = 337;
        public int maxFlatRadius = 200;
        public int minFlatRadius = 20;
        private MapData mapData;
        /**
         * Area shown around mapCenter, or the whole route's bounds in overview.
         */
        private GeodesicBoundingBox visibleBox;
        public GeoPoint topLeft = new GeoPoint();
        public GeoPoint bottomRight = new GeoPoint();
        private int canvasHeight;
        private int canvasWidth;
        private RouteBounds bounds;
        /**
         * Area the position may lie in before a view switch recentres on it: the inset overlay
         * rectangle in world coordinates when navigating, four fifths of radius around mapCenter
         * otherwise.
         */
        private GeodesicBoundingBox centerBox;
        private MapTransform transform;
        /**
         * While set the view recentres on the position and, in navigation, turns with the heading.
         * Panning and route browsing clear it; NUM5, or five seconds without input during a route
         * update, set it again.
         */
        private boolean follow = false;
        /**
         * True when built with a CacheRegistry, the navigation screen.
         */
        private boolean navigating;
        /**
         * False until initializeView runs; drawOverlay paints only white before that.
         */
        private boolean initialized;
        /**
         * Set whenever mapCenter moved, so run does a full repaintMap instead of a plain repaint.
         */
        private boolean pendingRedraw;
        private boolean compact;
        /**
         * When true the arrival text shows the remaining duration, otherwise the clock time of
         * arrival.
         */
        private boolean clockAbsolute;
        private boolean overview;
        private boolean arrived;
        public boolean mapView;
        /**
         * Gates star and pound route stepping; the pictogram view turns it off.
         */
        public boolean inputEnabled = true;
        private boolean showRoutePanel;
        private boolean downloading;
        /**
         * Time of the last pan or zoom; five seconds after it route updates turn follow mode back
         * on.
         */
        private long lastInputTime;
        private Date clock;
        private Image routeImage;
        /**
         * Character offset for scrolling an over-long road title, two characters per paint.
         */
        private int textScroll;
        public RouteSession session;
        /** The running route, read by RefreshScreen: its mode, recalculation and traffic. */
        public RouteSession navigation;
        private String remainingText = "";
        private String headingText = "";
        private String currentStreet = "";
        private String routeTitle = "";
        private String arrivalText = "";
        private String nextStreetText = "";
        public SizeTracker currentStep;
        private SizeTracker previousStep;
        public int stepIndex;
        private int lastStepIndex = -1;
        private Image headerIcon = Icons.defaultHeaderIcon;
        /**
         * True while a first-phase tile download runs; the next onStopped then starts the second
         * phase instead of finishing.
         */
        private boolean pendingDownload;
        private TileBuffer tileBuffer = new TileBuffer();
        /**
         * targetAngle is the map rotation while following, rotation the angle frozen when panning
         * began, displayAngle the arrow's heading.
         */
        private Heading targetAngle = new Heading(0);
        private Heading rotation = new Heading(0);
        private Heading displayAngle = new Heading(0);
        public boolean simulated;
        public boolean miniMap;
        public boolean recenterPending = false;
        private int progressDone = 0;
        private int progressTotal = 0;
        /**
         * Map rectangle and inset overlay rectangle in screen coordinates; updateLayout changes
         * them in place.
         */
        private RouteBuilder mapTopLeft;
        private RouteBuilder mapBottomRight;
        private RouteBuilder overlayTopLeft;
        private RouteBuilder overlayBottomRight;
        /**
         * Set while the route image overview is shown, so repaintMap does not rebuild the
         * transform.
         */
        private boolean suspendedRender;
        private LabelRenderer labelRenderer = new LabelRenderer();
        public GpsManager gpsManager;
        private GeoPoint centerScratch = new GeoPoint();
        private Route routeScratch;
        private RouteBuilder viewPoint = new RouteBuilder();
        private boolean trafficVisible = false;
        /**
         * Route image bounds captured by showRouteOverlay, used to place the arrow on the image by
         * linear interpolation.
         */
        private int cacheMinLon;
        private int cacheMaxLon;
        private int cacheMaxLat;
        private int cacheMinLat;
        private Command stopCommand;
        private Command backCommand;
        private Command overviewCommand;
        private Command mapCommand;
        private Command pictogramsCommand;
        private Command directionsCommand;
        private Command refreshCommand;
        private Command trafficCommand;
        private Command helpCommand;
        /**
         * Set by onRerouteRequested so the next update treats the maneuver as new even when its id
         * is unchanged.
         */
        private boolean rerouteRequested = false;
        private int lastManeuver = 0;
        /**
         * Distance to the maneuver when it was first reported in state 4, 5 or 6; full length of
         * the distance bar.
         */
        private int maneuverDistance = 0;
        private boolean maneuverShown = false;
        /**
         * Latest distance to the maneuver, compared with the bar's sectors.
         */
        private int nextDistance = 0;
        private int sectorEnd;
        private int sectorStart;
        /**
         * Height of the bottom status bar, 20/220 of the canvas height.
         */
        private int barHeight;
        /**
         * Five segments of the distance bar, each with two images; drawDistanceBar picks one per
         * segment.
         */
        public static Image[][] arrowImages = { { Icons.distanceBar0a, Icons.distanceBar0b },
                { Icons.distanceBar1a, Icons.distanceBar1b }, { Icons.distanceBar2a, Icons.distanceBar2b },
                { Icons.distanceBar3a, Icons.distanceBar3b }, { Icons.distanceBar4a, Icons.distanceBar4b } };
        /**
         * Eight arrows in 45-degree steps, indexed by a roundabout exit angle.
         */
        public static Image[] compassImages = { Icons.headingArrow0, Icons.headingArrow45, Icons.headingArrow90,
                Icons.headingArrow135, Icons.headingArrow180, Icons.headingArrow225, Icons.headingArrow270,
                Icons.headingArrow315 };
        /**
         * Row 0 for left and row 1 for right maneuvers; the column is the maneuver's variant.
         */
        public static Image[][] modeImages = {
                { Icons.straightIcon, Icons.leftTurn1, Icons.leftTurn2, Icons.leftTurn3, Icons.leftTurn4 },
                { Icons.straightIcon, Icons.rightTurn1, Icons.rightTurn2, Icons.rightTurn3, Icons.rightTurn4 } };
        public Image turnIcon;
        public Displayable returnDisplayable = null;
        private String nextManeuverText = "";
        /**
         * Edge index reached by star and pound route browsing; -1 makes the next press start from
         * the vehicle's edge.
         */
        public int selectedIndex = -1;
        /**
         * Distance along the selected edge reached by the last browse step.
         */
        private int stepLength = 0;
        private EdgeOffset edgeOffset = new EdgeOffset();
        private GeoPoint edgeTarget = new GeoPoint();
        private Route edgeRoute = new Route();
        private int skippedLength;
        /**
         * Set by releaseResources; from then on paint returns at once.
         */
        private boolean disposed;
        /**
         * Running total of tileBuffer.count over second-phase downloads; at 262144 or more
         * onStopped rebuilds the canvas.
         */
        private int downloadedBytes;
        /**
         * Guarded by lock. drawOverlay clears it while painting, and run, repaintMap's repaint,
         * updateFromRoute and keyPressed skip their work while it is false.
         */
        private boolean ready;
        private Object lock;
        /**
         * Set by the first run; until then a navigation screen's overlay leaves ready set.
         */
        private boolean updatedOnce;
        private GeoPoint topLeftPoint;
        private GeoPoint bottomRightPoint;
        /**
         * Screen width in distance and scale bar length written by formatScaleLabel.
         */
        private int[] scaleValues;
        private RouteBounds followBounds;
        /**
         * Percent offsets of the follow area: left, top, right, bottom.
         */
        public int[] followOffsets;

        /**
         * Browse map around anchor with the mini-map layout: overview and miniMap true, follow
         * false, tiles deferred. Back returns to returnDisplayable.
         */
        public MapCanvas(GeoPoint anchor, MainMidlet midlet, Displayable returnDisplayable) {
            this(null, anchor, null, false, true, false, true, midlet);
            this.returnDisplayable = returnDisplayable;
        }

        /**
         * As the previous constructor, plus a POI image found by tileName drawn at the anchor.
         */
        public MapCanvas(GeoPoint anchor, String tileName, MainMidlet midlet, Displayable returnDisplayable) {
            this(null, anchor, null, false, true, false, true, false, tileName, midlet);
            this.returnDisplayable = returnDisplayable;
        }

        /**
         * Follow false, no POI image, tile download deferred.
         */
        public MapCanvas(CacheRegistry cacheRegistry, GeoPoint anchor, RouteSession routeSession, boolean compact,
                boolean overview, boolean simulated, boolean miniMap, MainMidlet midlet) {
            this(cacheRegistry, anchor, routeSession, compact, overview, simulated, miniMap, false, null, midlet);
        }

        private MapCanvas(CacheRegistry cacheRegistry, GeoPoint anchor, RouteSession routeSession, boolean compact,
                boolean overview, boolean simulated, boolean miniMap, boolean follow, String tileName,
                MainMidlet midlet) {
            this(cacheRegistry, anchor, routeSession, compact, overview, simulated, miniMap, follow, tileName, midlet,
                    true);
        }

        /**
         * Builds the commands for the layout, copies the anchor into center, mapCenter and
         * markerPoint, and sets the radius. Without a cache registry it starts a tile download and
         * leaves initializeView to onStopped; with one it initializes and paints at once.
         */
        private MapCanvas(CacheRegistry cacheRegistry, GeoPoint anchor, RouteSession routeSession, boolean compact,
                boolean overview, boolean simulated, boolean miniMap, boolean follow, String tileName,
                MainMidlet midlet, boolean defer) {
            this.skippedLength = 0;
            this.downloadedBytes = 0;
            this.ready = true;
            this.lock = new Object();
            this.updatedOnce = false;
            this.topLeftPoint = new GeoPoint();
            this.bottomRightPoint = new GeoPoint();
            this.scaleValues = new int[2];
            this.followOffsets = new int[4];
            // Full screens get the view-switch commands and need a non-null routeSession, since
            // its routeData is read here; mini maps get only main menu, back and help.
            if (!miniMap) {
                // The last argument is the priority.
                this.overviewCommand = new Command((String) MainMidlet.labels.get("LBL_OVERVIEW_MAP"), Command.OK, 2);
                this.mapCommand = new Command((String) MainMidlet.labels.get("LBL_MAP"), Command.OK, 1);
                this.pictogramsCommand = new Command((String) MainMidlet.labels.get("LBL_PICTOGRAMS"), Command.OK, 1);
                this.addCommand(this.pictogramsCommand);
                if (null != routeSession.routeData) {
                    this.addCommand(this.overviewCommand);
                }
                this.directionsCommand = new Command((String) MainMidlet.labels.get("LBL_DIRECTIONS_SUMMARY"), Command.OK, 3);
                this.addCommand(this.directionsCommand);
                this.backCommand = new Command((String) MainMidlet.labels.get("LBL_BACK"), Command.BACK, 4);
                this.addCommand(this.backCommand);
                this.helpCommand = new Command((String) MainMidlet.labels.get("LBL_HELP"), Command.OK, 10);
                this.addCommand(this.helpCommand);
                this.stopCommand = new Command((String) MainMidlet.labels.get("LBL_STOP"), Command.STOP, 6);
                this.addCommand(this.stopCommand);
                // Mode numbers as set by updateCommands: 1 map, 2 overview, 3 pictograms. Starting
                // in 1 with 3 as previous makes Back lead to the pictogram view.
                MainMidlet.previousMode = 3;
                MainMidlet.currentMode = 1;
            } else {
                this.stopCommand = new Command((String) MainMidlet.labels.get("LBL_MAIN_MENU"), Command.EXIT, 1);
                this.backCommand = new Command((String) MainMidlet.labels.get("LBL_BACK"), Command.BACK, 0);
                this.helpCommand = new Command((String) MainMidlet.labels.get("LBL_HELP"), Command.HELP, 2);
                this.addCommand(this.stopCommand);
                this.addCommand(this.backCommand);
                this.addCommand(this.helpCommand);
            }

            this.setCommandListener(this);

            this.display = Display.getDisplay(midlet);
            this.midlet = midlet;
            this.overview = overview;
            this.session = routeSession;
            this.follow = follow;
            this.compact = compact;
            this.simulated = simulated;
            this.gpsManager = MainMidlet.app.gpsManager;
            this.center = new GeoPoint(anchor);
            this.mapCenter = new GeoPoint(anchor);
            this.markerPoint = new GeoPoint(anchor);
            this.miniMap = miniMap;
            int imageIndex;
            // The POI image survives only on mini maps; the full-screen branch below discards it.
            if (tileName != null && (imageIndex = ImageLookup.find(tileName)) >= 0) {
                this.overlayImage = Icons.poiImages[imageIndex];
            }

            // Mini maps start with no position and radius 60; full screens hide the marker, and
            // the compact layout widens the zoom range to 150 through 337 from 225.
            if (miniMap) {
                this.radius = 60;
                this.center.invalidate();
            } else {
                this.overlayImage = null;
                this.markerPoint.invalidate();
                if (Config.getInstance().compactLayout) {
                    this.radius = 225;
                    this.minRadius = 150;
                    this.maxRadius = 337;
                }
            }

            // The session's saved radius wins, so zoom carries across screens of the same route.
            if (this.session != null) {
                this.radius = this.session.radiusPx;
            }

            if (cacheRegistry == null) {
                this.navigating = false;
                this.loadMapTiles(anchor, defer);
            } else {
                // Traffic feature 1 shows remaining time; otherwise the arrival clock time, for
                // which a Date is kept.
                if (Config.getInstance().trafficFeature == 1) {
                    this.clockAbsolute = true;
                } else {
                    this.clockAbsolute = false;
                    this.clock = new Date();
                }

                this.navigating = true;
                this.initializeView();
                this.repaint();
            }

            // Mini maps are not made current here.
            if (!this.miniMap) {
                this.display.setCurrent(this);
            }
        }

        /**
         * Marks disposed first so paint returns early from then on, then nulls nearly every field
         * under lock so the closed canvas keeps no images, renderer, session or manager.
         */
        private void releaseResources() {
            this.disposed = true;
            synchronized (lock) {
                this.overlayTopLeft = null;
                this.overlayBottomRight = null;
                this.followOffsets = null;
                this.displayAngle = null;
                this.labelRenderer = null;
                this.routeTitle = null;
                this.clock = null;
                this.display = null;
                this.nextManeuverText = null;
                this.remainingText = null;
                this.headingText = null;
                this.rotation = null;
                this.centerBox = null;
                this.visibleBox = null;
                this.lock = null;
                this.mapCenter = null;
                this.markerPoint = null;
                this.markerScreen = null;
                this.currentStep = null;
                this.center = null;
                this.screenPoint = null;
                this.mapData = null;
                this.overlayImage = null;
                this.returnDisplayable = null;
                this.previousStep = null;
                this.mapDownload = null;
                this.transform = null;
                this.mapRenderer = null;
                this.bounds = null;
                this.self = null;
                this.tileBuffer = null;
                this.bottomRight = null;
                this.midlet = null;
                this.topLeft = null;
                this.targetAngle = null;
                this.currentStreet = null;
                this.routeImage = null;
                this.overviewCommand = null;
                this.topLeftPoint = null;
                this.bottomRightPoint = null;
                this.headerIcon = null;
                this.pictogramsCommand = null;
                this.gpsManager = null;
                this.followBounds = null;
                this.nextStreetText = null;
                this.session = null;
                this.directionsCommand = null;
                this.mapTopLeft = null;
                this.mapBottomRight = null;
                this.stopCommand = null;
                this.screenBox = null;
                this.arrivalText = null;
                this.scaleValues = null;
                this.viewPoint = null;
                this.routeScratch = null;
                this.centerScratch = null;
                this.mapCommand = null;
            }
        }

        /**
         * Lays out the screen from the current canvas size, builds renderer and transform, and
         * registers as listener. Navigation reserves a top strip of barHeight and 47 px at the
         * bottom, while other screens use the whole canvas. Browse maps also subscribe to
         * positions.
         */
        private void initializeView() {
            this.canvasWidth = this.getWidth();
            this.canvasHeight = this.getHeight();
            // Example: a 220 px high canvas gets a 20 px bar, a 320 px one 29 px.
            this.barHeight = this.canvasHeight * 20 / 220;
            System.out.println("MapDrawer initialize:");
            System.out.println("m_width = " + this.canvasWidth);
            System.out.println("m_height = " + this.canvasHeight);
            if (this.navigating && !this.overview) {
                if (this.mapView) {
                    // In the pictogram view the map rectangle is a zero-width strip along the
                    // bottom 47 px.
                    this.mapTopLeft = new RouteBuilder(0, this.canvasHeight - 47);
                    this.mapBottomRight = new RouteBuilder(0, this.canvasHeight);
                } else {
                    this.mapTopLeft = new RouteBuilder(0, this.barHeight);
                    this.mapBottomRight = new RouteBuilder(this.canvasWidth, this.canvasHeight - 47);
                }
            } else {
                this.mapTopLeft = new RouteBuilder(0, 0);
                this.mapBottomRight = new RouteBuilder(this.canvasWidth, this.canvasHeight);
            }

            this.bounds = new RouteBounds(this.mapTopLeft, this.mapBottomRight);
            if (this.overview && this.navigating) {
                // In route overview the whole route's bounds are shown instead of a box around
                // mapCenter.
                this.visibleBox = this.session.routeData.bounds;
            } else {
                this.visibleBox = new GeodesicBoundingBox(this.mapCenter, this.radius, this.radius);
            }

            this.mapData = Config.getInstance().findMapSource(MainMidlet.app.getCacheRegistry().tileCache);
            MapData background = Config.getInstance().findBackground(MainMidlet.app.getCacheRegistry().tileCache);
            this.mapRenderer = new MapRenderer(MainMidlet.app.getCacheRegistry(), this.mapData, background, null,
                    Config.getInstance().getRenderSettings());
            this.bounds.copyCenterTo(this.viewPoint);
            if (!this.overview && !this.simulated && !this.miniMap) {
                // y is reduced by 30 percent of the map height, so mapCenter is drawn off the
                // middle of the map area; overview, simulated and mini maps keep it centred.
                // Example: a 200 px high map shifts it 60 px.
                this.viewPoint.y -= 30 * this.bounds.getHeight() / 100;
            }
            this.visibleBox.copyCenterTo(this.centerScratch);
            this.transform = new MapTransform(this.visibleBox, this.bounds, 0, false, this.centerScratch, this.viewPoint);
            this.screenBox = this.transform.toWorldQuad(this.bounds);
            this.mapRenderer.setTransform(this.transform);
            // The renderer draws the session's route and title only when a cache entry exists.
            if (this.session != null && this.session.cacheEntry != null) {
                this.mapRenderer.route = this.session.cursor;
                this.mapRenderer.titleText = this.session.cacheEntry.getTitle();
            }

            this.overlayTopLeft = new RouteBuilder(20, 20 + this.barHeight);
            this.overlayBottomRight = new RouteBuilder(this.canvasWidth - 20, this.canvasHeight - 47 - 40);

            // Navigation derives centerBox from the inset overlay rectangle; browse maps use four
            // fifths of radius, e.g. 80 for 100, and subscribe to positions.
            if (this.navigating) {
                GeoPoint first = this.transform.toWorld(this.overlayTopLeft);
                GeoPoint second = this.transform.toWorld(this.overlayBottomRight);
                this.centerBox = new GeodesicBoundingBox(first, second);
            } else {
                this.centerBox = new GeodesicBoundingBox(this.mapCenter, this.radius * 4 / 5, this.radius * 4 / 5);
                this.gpsManager.addMapListener(this);
            }

            // A simulation starts at the first step.
            if (this.simulated && this.session != null && this.session.steps != null) {
                this.currentStep = (SizeTracker) this.session.steps.get(0);
            }

            // Every screen listens for GPS state; initialized is set last, so drawOverlay paints
            // only white until the view is complete.
            this.gpsManager.addStateListener(this);
            this.initialized = true;
        }

        /**
         * The first state 0 ends a simulation and resumes the session; every state change repaints
         * so the status icon follows.
         */
        public final void onGpsState(byte gpsState) {
            if (this.simulated && gpsState == 0) {
                this.simulated = false;
                this.session.resume();
            }

            this.repaintMap();
        }

        /**
         * Re-applies the layout of the current view flags to the existing rectangles, refits the
         * transform (the whole route in overview, mapCenter and radius otherwise), rebuilds
         * centerBox, then refreshes the texts from the route or queues run.
         */
        private void updateLayout() {
            if (this.navigating && !this.overview) {
                if (this.mapView) {
                    this.mapTopLeft.x = 0;
                    this.mapTopLeft.y = this.canvasHeight - 47;
                    this.mapBottomRight.x = 0;
                    this.mapBottomRight.y = this.canvasHeight;
                    this.overlayTopLeft.x = 20;
                    this.overlayTopLeft.y = 20 + this.canvasHeight - 47;
                    this.overlayBottomRight.x = -20;
                    this.overlayBottomRight.y = this.canvasHeight - 20;
                    if (this.currentStep != null && this.currentStep.enabled) {
                        this.headerIcon = Icons.arrivedIcon;
                    }
                } else {
                    this.mapTopLeft.x = 0;
                    this.mapTopLeft.y = this.barHeight;
                    this.mapBottomRight.x = this.canvasWidth;
                    this.mapBottomRight.y = this.canvasHeight - 47;
                    this.overlayTopLeft.x = 20;
                    this.overlayTopLeft.y = 20 + this.barHeight;
                    this.overlayBottomRight.x = this.canvasWidth - 20;
                    this.overlayBottomRight.y = this.canvasHeight - 47 - 20;
                    if (this.currentStep != null && this.currentStep.enabled) {
                        this.headerIcon = Icons.arrivedIcon;
                    }
                }
            } else {
                this.mapTopLeft.x = 0;
                this.mapTopLeft.y = 0;
                this.mapBottomRight.x = this.canvasWidth;
                this.mapBottomRight.y = this.canvasHeight;
            }

            this.bounds.copyFrom(this.mapTopLeft, this.mapBottomRight);
            if (this.overview && this.navigating) {
                this.bounds.copyCenterTo(this.viewPoint);
                this.session.routeData.bounds.copyCenterTo(this.centerScratch);
                // Overview fits the route's bounds with no rotation, centred in the map area.
                this.transform.fitToBounds(this.session.routeData.bounds, this.bounds, 0, false, this.centerScratch,
                        this.viewPoint);
            } else {
                if (null == this.visibleBox) {
                    this.visibleBox = new GeodesicBoundingBox(this.mapCenter, this.radius, this.radius);
                } else {
                    this.visibleBox.setCenterAndSize(this.mapCenter, this.radius, this.radius);
                }
                this.bounds.copyCenterTo(this.viewPoint);
                if (!this.overview && !this.simulated && !this.miniMap) {
                    this.viewPoint.y -= 30 * this.bounds.getHeight() / 100;
                }

                this.visibleBox.copyCenterTo(this.centerScratch);
                // Outside overview the map turns by targetAngle.
                this.transform.fitToBounds(this.visibleBox, this.bounds, this.targetAngle.degrees, false,
                        this.centerScratch, this.viewPoint);
            }

            this.screenBox = this.transform.toWorldQuad(this.bounds);
            this.mapRenderer.setTransform(this.transform);
            if (this.navigating) {
                GeoPoint first = this.transform.toWorld(this.overlayTopLeft);
                GeoPoint second = this.transform.toWorld(this.overlayBottomRight);
                this.centerBox = new GeodesicBoundingBox(first, second);
            } else if (null == this.centerBox) {
                this.centerBox = new GeodesicBoundingBox(this.mapCenter, this.radius * 4 / 5, this.radius * 4 / 5);
            } else {
                this.centerBox.setCenterAndSize(this.mapCenter, this.radius * 4 / 5, this.radius * 4 / 5);
            }

            // With live driving data the texts and transform are refreshed through
            // updateFromRoute, which ends in repaintMap; otherwise run is queued on the UI thread.
            if (this.session != null && this.session.drivingInfo != null && this.session.cacheEntry != null) {
                this.updateFromRoute(this.session.cacheEntry, this.session.drivingInfo);
                return;
            }
            this.display.callSerially(this);
        }

        // Starts downloading the map tiles around the given point
        private void loadMapTiles(GeoPoint anchor, boolean defer) {
            // Requests a square reaching 600 units on each side of the anchor as the first phase;
            // pendingDownload makes onStopped start the second phase. An exception is printed and
            // leaves downloading set.
            this.pendingDownload = true;
            this.downloading = true;
            try {
                // set takes longitude before latitude; topLeft gets the smaller value of both.
                // Example: longitude 230000 gives 229400 through 230600.
                this.topLeft.set(anchor.longitude - 600, anchor.latitude - 600);
                this.bottomRight.set(anchor.longitude + 600, anchor.latitude + 600);
                this.mapDownload = RecordStoreNames.open(this.midlet.getDisplay(), false);
                RecordStoreNames.register(this);
                this.mapDownload.start(this.mapDownload.getLoader().plan(this.tileBuffer, this.topLeft, this.bottomRight),
                        defer, true);
            } catch (Exception e) {
                System.out.println("Exception in MapDownload : " + e.toString());
                e.printStackTrace();
            }
        }

        /**
         * Called when a download run ends. After the first phase it starts the second (planAll
         * against the cache registry) unless the total has reached 262144, in which case the
         * canvas is replaced by a fresh browse map around mapCenter. After the second phase it
         * builds or refreshes the view and updates the app's visibleArea.
         */
        public final void onStopped() {
            this.lastInputTime = System.currentTimeMillis();
            if (this.pendingDownload) {
                this.pendingDownload = false;
                if (this.downloadedBytes >= 262144) {
                    MainMidlet.app.cleanupCanvas();
                    // The replacement canvas starts its own non-deferred download around
                    // mapCenter.
                    new MapCanvas(null, this.mapCenter, null, false, true, false, true, false, null, this.midlet, false);
                    System.gc();
                    return;
                }

                try {
                    this.mapDownload.start(this.mapDownload.getLoader().planAll(MainMidlet.app.getCacheRegistry(),
                            this.tileBuffer), false, true);
                    // The count is added after the second phase starts, so the limit is tested on
                    // the next onStopped with a pending first phase.
                    this.downloadedBytes += this.tileBuffer.count;
                } catch (Exception e) {
                    System.out.println("Exception in onStop : " + e.toString());
                    e.printStackTrace();
                }
                return;
            }

            this.downloading = false;
            // First completion: the visible area becomes the downloaded square and the view is
            // built. Full screens stop here; mini maps fall through to registerCanvas.
            if (!this.initialized) {
                MainMidlet.app.visibleArea.setBoundsFromPoints(this.topLeft, this.bottomRight);
                this.initializeView();
                this.repaint();
                if (!this.miniMap) {
                    return;
                }
            } else {
                // After a recentre the visible area is replaced and the renderer rebuilt to use
                // the new map data; otherwise the area only grows to include the new square.
                if (this.recenterPending) {
                    MainMidlet.app.visibleArea.setBoundsFromPoints(this.topLeft, this.bottomRight);
                    this.recenterPending = false;
                    this.mapData = Config.getInstance().findMapSource(MainMidlet.app.getCacheRegistry().tileCache);
                    MapData background = Config.getInstance().findBackground(MainMidlet.app.getCacheRegistry().tileCache);
                    this.mapRenderer = new MapRenderer(MainMidlet.app.getCacheRegistry(), this.mapData, background, null,
                            Config.getInstance().getRenderSettings());
                    this.mapRenderer.setTransform(this.transform);
                } else {
                    MainMidlet.app.visibleArea.expandToInclude(this.topLeft);
                    MainMidlet.app.visibleArea.expandToInclude(this.bottomRight);
                }

                this.repaint();
                // May start another download if the drawn area is still not covered.
                this.checkVisibleArea();
                if (!this.miniMap) {
                    return;
                }
            }

            MainMidlet.app.registerCanvas(this);
        }

        /**
         * Clears the download flags and repaints when the view already exists.
         */
        public final void onResume() {
            this.lastInputTime = System.currentTimeMillis();
            this.recenterPending = false;
            this.downloading = false;
            if (this.initialized) {
                this.repaint();
            }
        }

        /**
         * Only mini maps show download progress.
         */
        public final void setProgress(int done, int total) {
            if (this.miniMap) {
                this.progressDone = done;
                this.progressTotal = total;
                this.repaint();
            }
        }

        /**
         * Shows the pictogram view (mapView true) and turns off route browsing. When the last
         * position lies outside centerBox and a GPS position exists, the view recentres there;
         * centerBox must already be built.
         */
        public final void switchToMap() {
            this.suspendedRender = false;
            this.overview = false;
            this.mapView = true;
            this.inputEnabled = false;
            this.updateCommands();
            if (!this.simulated && !this.centerBox.containsPoint(this.center) && this.gpsManager != null
                    && this.gpsManager.getCurrentPosition() != null) {
                MapCanvas.copyPoint(this.gpsManager.getCurrentPosition().getAnchor(), this.mapCenter);
                this.pendingRedraw = true;
            }

            this.updateLayout();
        }

        /**
         * Shows the route image with the position arrow, only in navigation with route data and
         * outside overview. If the image cannot be decoded the view does not change.
         */
        public final void showRouteOverlay() {
            if (!this.overview && this.navigating && this.session.routeData != null) {
                GeodesicBoundingBox routeBounds = this.session.routeData.bounds;
                this.cacheMaxLat = routeBounds.maxCorner.latitude;
                this.cacheMinLat = routeBounds.minCorner.latitude;
                this.cacheMaxLon = routeBounds.maxCorner.longitude;
                this.cacheMinLon = routeBounds.minCorner.longitude;
                // The route image is decoded once and reused on later visits, before the overview
                // that paints it is switched on.
                if (this.routeImage == null) {
                    try {
                        byte[] imageData = this.session.routeData.imageData;
                        this.routeImage = Image.createImage(imageData, 0, imageData.length);
                    } catch (Exception e) {
                        return;
                    }
                }
                this.suspendedRender = true;
                this.overview = true;
                this.updateCommands();

                this.updateLayout();
                this.repaint();
            }
        }

        /**
         * Shows the plain map view with overview and mapView both false, the target of the Map
         * command, and enables route browsing; recentres as switchToMap does.
         */
        public final void switchToOverview() {
            this.overview = false;
            this.mapView = false;
            this.suspendedRender = false;
            this.inputEnabled = true;
            this.updateCommands();
            if (!this.simulated && !this.centerBox.containsPoint(this.center) && this.gpsManager != null
                    && this.gpsManager.getCurrentPosition() != null) {
                MapCanvas.copyPoint(this.gpsManager.getCurrentPosition().getAnchor(), this.mapCenter);
                this.pendingRedraw = true;
            }

            this.updateLayout();
        }

        /**
         * Clears the view flags and hands over to the session's directions screen.
         */
        private void returnToNavigation() {
            this.overview = false;
            this.mapView = false;
            this.suspendedRender = false;
            this.inputEnabled = false;
            this.session.showDirections();
        }

        /** True once the Traffic command is in the menu: the route has traffic events. */
        final boolean hasTraffic() {
            return this.trafficCommand != null;
        }

        /**
         * Moves the session's cache entry listener from this canvas to a new TrafficView, which
         * becomes RouteSession.activeListener.
         */
        final void showTrafficView() {
            if (null != this.session.cacheEntry) {
                this.session.cacheEntry.removeListener(this);
            }
            RouteSession.activeListener = new TrafficView(this.session);
            if (null != this.session.cacheEntry) {
                this.session.cacheEntry.addListener(RouteSession.activeListener);
            }
        }

        /**
         * Records the previous mode and sets the current one (2 overview, 3 pictograms, 1 map). In
         * overview, Map and Pictograms are removed and re-added in an order set by the previous
         * mode, looking one step further back after mode 5. Outside overview the overview command
         * returns only when Config.showOverviewOption is set.
         */
        private void updateCommands() {
            byte previousMode = MainMidlet.previousMode;
            MainMidlet.previousMode = MainMidlet.currentMode;
            if (this.overview) {
                MainMidlet.currentMode = 2;
                this.removeCommand(this.overviewCommand);
                // Example: from the map into overview, previousMode becomes 1 and currentMode 2;
                // Back then calls switchToOverview and returns to the map.
                if (MainMidlet.previousMode == 1) {
                    this.removeCommand(this.pictogramsCommand);
                    this.addCommand(this.mapCommand);
                    this.addCommand(this.pictogramsCommand);
                    return;
                }
                if (MainMidlet.previousMode == 3) {
                    this.removeCommand(this.mapCommand);
                    this.addCommand(this.pictogramsCommand);
                    this.addCommand(this.mapCommand);
                    return;
                }
                if (MainMidlet.previousMode != 5) {
                    return;
                }
                if (previousMode == 3) {
                    this.removeCommand(this.mapCommand);
                    this.addCommand(this.pictogramsCommand);
                    this.addCommand(this.mapCommand);
                    return;
                }
                if (previousMode != 1) {
                    return;
                }
                this.removeCommand(this.pictogramsCommand);
                this.addCommand(this.mapCommand);
                this.addCommand(this.pictogramsCommand);
                return;
            }

            if (this.mapView) {
                MainMidlet.currentMode = 3;
                this.removeCommand(this.pictogramsCommand);
                this.addCommand(this.mapCommand);
                if (!Config.getInstance().showOverviewOption) {
                    return;
                }
            } else {
                MainMidlet.currentMode = 1;
                this.removeCommand(this.mapCommand);
                this.addCommand(this.pictogramsCommand);
                if (!Config.getInstance().showOverviewOption) {
                    return;
                }
            }
            this.addCommand(this.overviewCommand);
        }

        /**
         * Moves a simulated route to the next step, clamped to the last, and recentres on it. At
         * the last step the label shows its total and run is queued; the index can then reach
         * steps.size, which the simulation overlay treats as arrived.
         */
        private void advanceStep() {
            if (this.session.stepIndex == this.session.steps.size - 1) {
                this.nextManeuverText = formatDistance(
                        ((SizeTracker) this.session.steps.get(this.session.stepIndex)).total);
                this.display.callSerially(this);
            }

            if (this.session.stepIndex < this.session.steps.size) {
                this.previousStep = (SizeTracker) this.session.steps.get(this.session.stepIndex);
                // Example: three steps at index 2: the index becomes 3 while currentStep stays
                // step 2 through the min.
                this.currentStep = (SizeTracker) this.session.steps.get(Math.min(++this.session.stepIndex, this.session.steps.size - 1));
                this.currentStreet = this.currentStep.title;
                this.nextManeuverText = formatDistance(this.previousStep.total);
                this.nextStreetText = this.currentStep.code != null ? this.currentStep.code : "";
                MapCanvas.copyPoint(this.currentStep.getPrimaryRange(), this.mapCenter);
                this.pendingRedraw = true;
                this.display.callSerially(this);
            }
        }

        /**
         * Only from index 2 upward, so after the decrement the index is at least 1 and
         * previousStep always exists.
         */
        private void stepBack() {
            if (this.session.stepIndex > 1) {
                this.currentStep = (SizeTracker) this.session.steps.get(--this.session.stepIndex);
                if (this.session.stepIndex > 0) {
                    this.previousStep = (SizeTracker) this.session.steps.get(this.session.stepIndex - 1);
                }

                this.currentStreet = this.currentStep.title;
                this.nextManeuverText = formatDistance(this.previousStep.total);
                this.nextStreetText = this.currentStep.code != null ? this.currentStep.code : "";
                MapCanvas.copyPoint(this.currentStep.getPrimaryRange(), this.mapCenter);
                this.pendingRedraw = true;
                this.display.callSerially(this);
            }
        }

        /**
         * Keeps centerBox on the inset overlay rectangle after each transform change.
         */
        private void updateCameraBounds() {
            GeoPoint first = this.transform.toWorld(this.overlayTopLeft);
            GeoPoint second = this.transform.toWorld(this.overlayBottomRight);
            this.centerBox.setBoundsFromPoints(first, second);
        }

        /**
         * Rebuilds the visible box and transform from mapCenter, radius and angle unless the route
         * image is shown or the fields were released, then asks for a repaint only while no
         * overlay paint runs.
         */
        public final void repaintMap() {
            if (!this.suspendedRender && null != this.mapCenter && null != this.bounds && null != this.targetAngle
                    && null != this.displayAngle && null != this.rotation && null != this.mapRenderer
                    && null != this.transform) {
                if (null == this.visibleBox) {
                    this.visibleBox = new GeodesicBoundingBox(this.mapCenter, this.radius, this.radius);
                } else {
                    this.visibleBox.setCenterAndSize(this.mapCenter, this.radius, this.radius);
                }
                // Following in navigation turns the map by 360 minus the heading: heading 90 gives
                // 270.
                if (this.session != null && this.session.drivingInfo != null && !this.simulated && this.follow) {
                    this.targetAngle.setDegrees(360 - this.session.drivingInfo.getHeading());
                    this.displayAngle.setDegrees(this.targetAngle.degrees);
                }

                // Following uses targetAngle, otherwise the rotation frozen when panning began;
                // the rest of both branches is the same.
                if (this.follow) {
                    this.bounds.copyCenterTo(this.viewPoint);
                    if (!this.overview && !this.simulated && !this.miniMap) {
                        this.viewPoint.y -= 30 * this.bounds.getHeight() / 100;
                    }
                    this.visibleBox.copyCenterTo(this.centerScratch);
                    this.transform.fitToBounds(this.visibleBox, this.bounds, this.targetAngle.degrees, false,
                            this.centerScratch, this.viewPoint);
                } else {
                    this.bounds.copyCenterTo(this.viewPoint);
                    if (!this.overview && !this.simulated && !this.miniMap) {
                        this.viewPoint.y -= 30 * this.bounds.getHeight() / 100;
                    }
                    this.visibleBox.copyCenterTo(this.centerScratch);
                    this.transform.fitToBounds(this.visibleBox, this.bounds, this.rotation.degrees, false,
                            this.centerScratch, this.viewPoint);
                }

                if (this.navigating) {
                    this.updateCameraBounds();
                } else if (null == this.centerBox) {
                    this.centerBox = new GeodesicBoundingBox(this.mapCenter, this.radius * 4 / 5, this.radius * 4 / 5);
                } else {
                    this.centerBox.setCenterAndSize(this.mapCenter, this.radius * 4 / 5, this.radius * 4 / 5);
                }
                this.screenBox = this.transform.toWorldQuad(this.bounds);
                this.mapRenderer.setTransform(this.transform);
                // Mini maps check tile coverage after every move.
                if (this.miniMap) {
                    this.checkVisibleArea();
                }
            }

            // drawOverlay clears ready during a paint and sets it again at the end, all under
            // this lock.
            synchronized (lock) {
                if (this.ready) {
                    this.repaint();
                }
            }
        }

        // Returns the scale bar label; the screen width and scale bar length go into values
        private String formatScaleLabel(int[] values) {
            // Measures the screen width as a distance along the top edge, then takes the smaller
            // of a fifth of it and mapData.scaleWidth pixels in distance. Example: 5000 across a
            // 240 px screen with scaleWidth 60 gives min(1000, 1250) = 1000.
            this.transform.toWorldXY(0, 0, this.topLeftPoint);
            this.transform.toWorldXY(this.getWidth(), 0, this.bottomRightPoint);
            int width = this.topLeftPoint.fastDistance(this.bottomRightPoint);
            int scale = Math.min(width / 5, this.mapData.scaleWidth * width / this.getWidth());
            String label = MainMidlet.formatScale(scale);
            if (MainMidlet.unitSystem == MainMidlet.imperialUnits) {
                int converted;
                // Miles are used when the scale exceeds one mile, else yards, and both values use
                // the same unit; the label is built from the unconverted scale.
                if (Distance.toMiles(scale) > 1) {
                    scale = Distance.toMiles(scale);
                    converted = Distance.toMiles(width);
                } else {
                    scale = Distance.toYards(scale);
                    converted = Distance.toYards(width);
                }
                width = converted;
            }

            values[0] = width;
            values[1] = scale;
            return label;
        }

        /**
         * Draws the renderer's map, then the overlay; nothing after the canvas is released.
         */
        public final void paint(Graphics g) {
            if (this.disposed) {
                return;
            }

            if (this.mapRenderer != null) {
                this.mapRenderer.paint(g);
            }
            this.drawOverlay(g);
        }

        /**
         * Paints everything over the map. Before initialization it only clears to white; the route
         * image overview draws the image and arrow and returns. Otherwise, while ready, it marks
         * itself busy, draws map or mini map, arrow, marker, bottom bar, one of three panels,
         * title, status icons and distance and time, then sets ready again.
         */
        private void drawOverlay(Graphics g) {
            if (!this.initialized) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
                return;
            }

            synchronized (lock) {
                boolean hasFix = this.gpsManager.gpsState == 0;
                if (!this.miniMap && this.overview) {
                    // Arrow style 1 with a fix or in compact mode, 0 otherwise.
                    int arrowStyle = hasFix || this.compact ? 1 : 0;
                    // Linear interpolation inside the route image: longitude range 1000 to 2000,
                    // centre at 1500 and width 240 give x 120; latitude is interpolated the same
                    // way and drawn from the bottom.
                    this.screenPoint.x = this.canvasWidth * (this.center.longitude - this.cacheMinLon)
                            / (this.cacheMaxLon - this.cacheMinLon);
                    this.screenPoint.y = this.canvasHeight * (this.center.latitude - this.cacheMinLat)
                            / (this.cacheMaxLat - this.cacheMinLat);
                    g.drawImage(this.routeImage, 0, 0, 20);
                    this.mapRenderer.drawArrow(this.screenPoint.x, this.canvasHeight - this.screenPoint.y,
                            this.displayAngle.degrees, arrowStyle, 2, false);
                    return;
                }
                if (this.ready) {
                    // When navigating, ready stays set until run has completed once.
                    if (this.updatedOnce || !this.navigating) {
                        this.ready = false;
                    }
                    try {
                        if (this.navigating && !this.overview) {
                            String scaleLabel = this.formatScaleLabel(this.scaleValues);
                            // Navigation draws the map with the scale bar and the top bar
                            // reserved.
                            this.mapRenderer.drawMap(0, 47, this.canvasWidth, this.canvasHeight - this.barHeight,
                                    this.screenBox, true, 0, this.barHeight, Config.getInstance().compactLayout,
                                    scaleLabel, this.scaleValues[0], this.scaleValues[1]);
                        } else if (this.miniMap) {
                            String scaleLabel = this.formatScaleLabel(this.scaleValues);
                            this.mapRenderer.drawMiniMap(0, 0, this.canvasWidth, this.canvasHeight, this.screenBox,
                                    scaleLabel, this.scaleValues[0], this.scaleValues[1]);
                            // Example: 30 of 120 shows "25 %"; no total yet shows "0 %".
                            if (RecordStoreNames.isDownloading()) {
                                if (this.progressTotal > 0) {
                                    g.drawString((100 * this.progressDone / this.progressTotal) + " %",
                                            this.canvasWidth - 1, 20, Graphics.TOP | Graphics.RIGHT);
                                } else {
                                    g.drawString("0 %", this.canvasWidth - 1, 20, Graphics.TOP | Graphics.RIGHT);
                                }
                            } else {
                                // Outside a download the counters reset, so the next download
                                // starts from 0 %.
                                this.progressDone = 0;
                                this.progressTotal = 0;
                            }
                        }

                        boolean compactArrow = false;
                        if (this.center.isValid()) {
                            if (this.overview && this.navigating) {
                                this.screenPoint.x = this.canvasWidth * (this.center.longitude - this.cacheMinLon)
                                        / (this.cacheMaxLon - this.cacheMinLon);
                                this.screenPoint.y = this.canvasHeight * (this.center.latitude - this.cacheMinLat)
                                        / (this.cacheMaxLat - this.cacheMinLat);
                            } else {
                                this.transform.toScreenInto(this.center, this.screenPoint);
                            }
                            if (Config.getInstance().compactLayout && !this.miniMap && !this.overview) {
                                compactArrow = true;
                            }

                            // The arrow is drawn relative to the map rotation: displayAngle is
                            // reduced by targetAngle for drawing and restored after. Example:
                            // heading 270 on a map turned by 270 draws the arrow at 0.
                            int heading = this.displayAngle.degrees;
                            if ((!this.navigating || !this.overview) && this.displayAngle.degrees != 0) {
                                this.displayAngle.setDegrees(this.displayAngle.degrees - this.targetAngle.degrees);
                            }
                            int arrowStyle = hasFix || this.compact ? 1 : 0;
                            this.mapRenderer.drawArrow(this.screenPoint.x, this.canvasHeight - this.screenPoint.y,
                                    this.displayAngle.degrees, arrowStyle, 2, compactArrow);
                            this.displayAngle.setDegrees(heading);
                        }

                        // A POI image is drawn whenever set; otherwise the default marker only for
                        // a valid point.
                        if (this.overlayImage != null) {
                            this.transform.toScreenInto(this.markerPoint, this.markerScreen);
                            this.mapRenderer.drawImageAt(this.markerScreen.x, this.canvasHeight - this.markerScreen.y,
                                    this.overlayImage);
                        } else if (this.markerPoint.isValid()) {
                            this.transform.toScreenInto(this.markerPoint, this.markerScreen);
                            this.mapRenderer.drawMarker(this.markerScreen.x, this.canvasHeight - this.markerScreen.y);
                        }

                        // Black bottom bar with a white outline on full screens.
                        if (!this.miniMap) {
                            g.setColor(0);
                            g.fillRect(0, this.canvasHeight - this.barHeight, this.canvasWidth, this.barHeight);
                            g.setColor(0xFFFFFF);
                            g.drawRect(0, this.canvasHeight - this.barHeight + 1, this.canvasWidth - 1,
                                    this.barHeight - 2);
                        }

                        Font baseFont = g.getFont();
                        // Style 1 is Font.STYLE_BOLD and size 0 Font.SIZE_MEDIUM.
                        Font textFont = Font.getFont(baseFont.getFace(), 1, 0);
                        int fontHeight = textFont.getHeight();
                        // Each text box is one line plus 3 px, doubled when its text needs two
                        // lines; a 14 px font gives 17 or 34.
                        int streetBoxHeight = fontHeight + 3;
                        int nextStreetBoxHeight = fontHeight + 3;
                        int streetWidth = textFont.stringWidth(this.currentStreet);
                        if (this.nextStreetText != ""
                                && textFont.stringWidth(this.nextStreetText) >= this.canvasWidth - 2) {
                            nextStreetBoxHeight *= 2;
                        }
                        if (streetWidth >= this.canvasWidth - 2) {
                            streetBoxHeight *= 2;
                        }

                        // Every break overlay skips to the traffic, title and status drawing; only
                        // the header layouts that reach the end of the block draw turnIcon at the
                        // top right.
                        overlay: {
                            if (this.mapView) {
                                Font headerFont = Font.getFont(textFont.getFace(), 1, 0);
                                int headerHeight = Icons.rightTurn1.getHeight();
                                // updateFromRoute nulls headerIcon during guidance before arrival,
                                // so this street and route panel shows then; with an icon set, the
                                // simulation or header layout below is used.
                                if (this.headerIcon == null || this.miniMap) {
                                    Font panelFont = Font.getFont(headerFont.getFace(), 1, 0);
                                    g.setFont(panelFont);
                                    g.fillRect(0, 0, this.canvasWidth, this.canvasHeight - this.barHeight);
                                    g.setColor(0);
                                    if (this.nextStreetText != "") {
                                        g.setColor(0);
                                        g.fillRect(0, 0, this.canvasWidth, nextStreetBoxHeight);
                                        g.setColor(0xFFFFFF);
                                        g.drawRect(0, 0, this.canvasWidth - 1, nextStreetBoxHeight);
                                        if (panelFont.stringWidth(this.nextStreetText) > this.canvasWidth - 2) {
                                            // The text is cut at the index findSplitIndex returns;
                                            // the character there is dropped between the two
                                            // lines.
                                            int split = this.findSplitIndex(this.nextStreetText);
                                            g.drawString(this.nextStreetText.substring(0, split),
                                                    (this.canvasWidth - panelFont.stringWidth(this.nextStreetText.substring(0, split))) / 2,
                                                    5, 20);
                                            g.drawString(this.nextStreetText.substring(split + 1),
                                                    (this.canvasWidth - panelFont.stringWidth(this.nextStreetText.substring(split + 1))) / 2,
                                                    5 + panelFont.getHeight(), 20);
                                        } else {
                                            g.drawString(this.nextStreetText,
                                                    (this.canvasWidth - 1 - panelFont.stringWidth(this.nextStreetText)) / 2,
                                                    (nextStreetBoxHeight - panelFont.getHeight()) / 2, 20);
                                        }
                                        g.setColor(0);
                                    } else {
                                        g.setColor(0);
                                        g.drawRect(0, 0, this.canvasWidth - 1, streetBoxHeight);
                                        if (streetWidth > this.canvasWidth - 2) {
                                            int split = this.findSplitIndex(this.currentStreet);
                                            g.drawString(this.currentStreet.substring(0, split),
                                                    (this.canvasWidth - panelFont.stringWidth(this.currentStreet.substring(0, split))) / 2,
                                                    5, 20);
                                            g.drawString(this.currentStreet.substring(split + 1),
                                                    (this.canvasWidth - panelFont.stringWidth(this.currentStreet.substring(split + 1))) / 2,
                                                    5 + panelFont.getHeight(), 20);
                                        } else {
                                            g.drawString(this.currentStreet, (this.canvasWidth - streetWidth) / 2,
                                                    (streetBoxHeight - panelFont.getHeight()) / 2, 20);
                                        }
                                    }
                                    // The step's shape panel while updateFromRoute requests it,
                                    // otherwise the step's text lines in grey.
                                    if (this.showRoutePanel && null != this.session.cacheEntry) {
                                        this.mapRenderer.drawRoutePanel(0, streetBoxHeight + 5, this.canvasWidth - 60,
                                                this.canvasHeight - streetBoxHeight - this.barHeight - 10 - panelFont.getHeight(),
                                                this.session.cacheEntry.getStepShape(this.stepIndex),
                                                this.session.cacheEntry.getStepBox(this.stepIndex), 30, true);
                                    } else {
                                        this.labelRenderer.style = 0;
                                        this.labelRenderer.textColor = 8421504;
                                        this.labelRenderer.draw(g, this.currentStep.getLines(), 0, streetBoxHeight + 5,
                                                this.canvasWidth - Icons.distanceBar4a.getWidth() * 2,
                                                this.canvasHeight - streetBoxHeight - this.barHeight - panelFont.getHeight());
                                    }
                                    textFont = Font.getFont(panelFont.getFace(), 0, panelFont.getSize());
                                    g.setFont(textFont);
                                    // The same colour constant is used for heading, maneuver and
                                    // arrival texts.
                                    g.setColor(251618816);
                                    g.drawString(this.headingText, this.canvasWidth - Icons.distanceBar4a.getWidth()
                                            - textFont.stringWidth(this.headingText) / 2, streetBoxHeight + 10, 20);
                                    // The distance bar sits under the heading text at the right
                                    // edge.
                                    this.drawDistanceBar(g, textFont, streetBoxHeight + 10);
                                    break overlay;
                                }
                                // Simulation layout: street box, next and previous step icons, and
                                // the next maneuver distance.
                                if (this.simulated) {
                                    textFont = Font.getFont(headerFont.getFace(), 1, headerFont.getSize());
                                    g.setFont(textFont);
                                    g.fillRect(0, 0, this.canvasWidth, this.canvasHeight - this.barHeight);
                                    g.drawImage(Icons.simulationFooter, 0,
                                            this.canvasHeight - this.barHeight - Icons.simulationFooter.getHeight(), 20);
                                    if (this.nextStreetText == "") {
                                        g.setColor(0);
                                        g.drawRect(0, 0, this.canvasWidth - 1, streetBoxHeight);
                                        if (streetWidth > this.canvasWidth - 2) {
                                            int split = this.findSplitIndex(this.currentStreet);
                                            g.drawString(this.currentStreet.substring(0, split),
                                                    (this.canvasWidth - textFont.stringWidth(this.currentStreet.substring(0, split))) / 2,
                                                    5, 20);
                                            g.drawString(this.currentStreet.substring(split + 1),
                                                    (this.canvasWidth - textFont.stringWidth(this.currentStreet.substring(split + 1))) / 2,
                                                    5 + textFont.getHeight(), 20);
                                        } else {
                                            g.drawString(this.currentStreet, (this.canvasWidth - streetWidth) / 2,
                                                    (streetBoxHeight - textFont.getHeight()) / 2, 20);
                                        }
                                    } else if (this.nextStreetText != "") {
                                        g.setColor(0);
                                        g.fillRect(0, 0, this.canvasWidth, nextStreetBoxHeight);
                                        g.setColor(0xFFFFFF);
                                        g.drawRect(0, 0, this.canvasWidth - 1, nextStreetBoxHeight);
                                        if (textFont.stringWidth(this.nextStreetText) > this.canvasWidth - 2) {
                                            int split = this.findSplitIndex(this.nextStreetText);
                                            g.drawString(this.nextStreetText.substring(0, split),
                                                    (this.canvasWidth - textFont.stringWidth(this.nextStreetText.substring(0, split))) / 2,
                                                    5, 20);
                                            g.drawString(this.nextStreetText.substring(split + 1),
                                                    (this.canvasWidth - textFont.stringWidth(this.nextStreetText.substring(split + 1))) / 2,
                                                    5 + textFont.getHeight(), 20);
                                        } else {
                                            g.drawString(this.nextStreetText,
                                                    (this.canvasWidth - 1 - textFont.stringWidth(this.nextStreetText)) / 2,
                                                    (nextStreetBoxHeight - textFont.getHeight()) / 2, 20);
                                        }
                                        g.setColor(0);
                                    }
                                    int maneuverWidth = textFont.stringWidth(this.nextManeuverText);
                                    if (this.currentStep.getLines().size != 0) {
                                        g.drawImage(Icons.nextStepIcon, this.canvasWidth - Icons.nextStepIcon.getWidth(),
                                                this.canvasHeight / 3, 20);
                                    }
                                    if (this.session.stepIndex > 1) {
                                        g.drawImage(Icons.previousStepIcon, this.canvasWidth - Icons.nextStepIcon.getWidth(),
                                                this.canvasHeight / 3 + Icons.nextStepIcon.getHeight() + textFont.getHeight(), 20);
                                    }
                                    g.setColor(251618816);
                                    g.drawString(this.nextManeuverText, this.canvasWidth - 1 - maneuverWidth - 4,
                                            this.canvasHeight / 3 + Icons.nextStepIcon.getHeight(), 20);
                                    // At index 0 the first advanceStep runs from inside the paint,
                                    // moving to step 1 and queuing run.
                                    if (this.session.stepIndex == 0) {
                                        this.advanceStep();
                                        break overlay;
                                    }
                                    // Past the last step the arrived icon replaces the step text.
                                    if (this.session.stepIndex == this.session.steps.size) {
                                        g.drawImage(Icons.arrivedIcon,
                                                (this.canvasWidth - Icons.arrivedIcon.getWidth() - maneuverWidth) / 2,
                                                streetBoxHeight + (this.canvasHeight - streetBoxHeight - this.barHeight
                                                        - Icons.arrivedIcon.getHeight()) / 2, 20);
                                        break overlay;
                                    }
                                    // The taller of the two boxes, so the step text starts below
                                    // either.
                                    int topBoxHeight = streetBoxHeight > nextStreetBoxHeight ? streetBoxHeight
                                            : nextStreetBoxHeight;
                                    this.labelRenderer.style = 0;
                                    this.labelRenderer.textColor = 8421504;
                                    this.labelRenderer.draw(g, this.previousStep.getLines(), 0, topBoxHeight + 5,
                                            this.canvasWidth - 65, this.canvasHeight - topBoxHeight - this.barHeight
                                                    - Icons.simulationFooter.getHeight() - textFont.getHeight());
                                    break overlay;
                                }
                                // Header layout: a black band the height of a turn icon with the
                                // distance, then the street box and the header icon centred in the
                                // rest.
                                g.setColor(0);
                                g.fillRect(0, 0, this.canvasWidth, headerHeight);
                                g.setColor(0xFFFFFF);
                                g.fillRect(0, headerHeight, this.canvasWidth,
                                        this.canvasHeight - headerHeight - this.barHeight);
                                Font pictoFont = Font.getFont(headerFont.getFace(), 1, 0);
                                g.setFont(pictoFont);
                                g.setColor(0xFFFFFF);
                                int headingWidth = pictoFont.stringWidth(this.headingText);
                                int headingY = (headerHeight - fontHeight) / 2;
                                g.drawString(this.headingText, (this.canvasWidth - headingWidth) / 2, headingY, 20);
                                if (this.nextStreetText != "") {
                                    g.setColor(0);
                                    g.fillRect(0, headerHeight, this.canvasWidth, nextStreetBoxHeight);
                                    g.setColor(0xFFFFFF);
                                    g.drawRect(0, headerHeight, this.canvasWidth - 1, nextStreetBoxHeight);
                                    if (pictoFont.stringWidth(this.nextStreetText) > this.canvasWidth - 2) {
                                        int split = this.findSplitIndex(this.nextStreetText);
                                        g.drawString(this.nextStreetText.substring(0, split),
                                                (this.canvasWidth - pictoFont.stringWidth(this.nextStreetText.substring(0, split))) / 2,
                                                headerHeight + 5, 20);
                                        g.drawString(this.nextStreetText.substring(split + 1),
                                                (this.canvasWidth - pictoFont.stringWidth(this.nextStreetText.substring(split + 1))) / 2,
                                                headerHeight + 5 + pictoFont.getHeight(), 20);
                                    } else {
                                        g.drawString(this.nextStreetText,
                                                (this.canvasWidth - pictoFont.stringWidth(this.nextStreetText)) / 2,
                                                headerHeight + (nextStreetBoxHeight - pictoFont.getHeight()) / 2, 20);
                                    }
                                } else {
                                    g.setColor(0);
                                    g.drawRect(0, headerHeight, this.canvasWidth - 1, streetBoxHeight);
                                }
                                textFont = Font.getFont(pictoFont.getFace(), 1, 0);
                                g.setFont(textFont);
                                if (this.nextStreetText == "") {
                                    if (streetWidth > this.canvasWidth - 2) {
                                        int split = this.findSplitIndex(this.currentStreet);
                                        g.drawString(this.currentStreet.substring(0, split),
                                                (this.canvasWidth - textFont.stringWidth(this.currentStreet.substring(0, split))) / 2,
                                                headerHeight + 5, 20);
                                        g.drawString(this.currentStreet.substring(split + 1),
                                                (this.canvasWidth - textFont.stringWidth(this.currentStreet.substring(split + 1))) / 2,
                                                headerHeight + 5 + textFont.getHeight(), 20);
                                    } else {
                                        g.drawString(this.currentStreet, (this.canvasWidth - streetWidth) / 2,
                                                headerHeight + (streetBoxHeight - textFont.getHeight()) / 2, 20);
                                    }
                                }
                                g.drawImage(this.headerIcon, (this.canvasWidth - this.headerIcon.getWidth()) / 2,
                                        headerHeight + streetBoxHeight + (this.canvasHeight - (headerHeight + streetBoxHeight)
                                                - this.barHeight - textFont.getHeight() - this.headerIcon.getHeight()) / 2,
                                        20);
                                // Refreshes turnIcon from the current step; the icon is drawn at
                                // the top right after this block.
                                this.drawTurnIcon();
                                if (null == this.turnIcon || null == Icons.headingArrow0) {
                                    break overlay;
                                }
                            } else {
                                // Mini maps draw no header.
                                if (this.miniMap) {
                                    break overlay;
                                }
                                int headerHeight = Icons.rightTurn1.getHeight();
                                g.setColor(0);
                                g.fillRect(0, 0, this.canvasWidth, headerHeight);
                                textFont = Font.getFont(textFont.getFace(), 1, 0);
                                g.setFont(textFont);
                                g.setColor(0xFFFFFF);
                                // A simulation shown in the map view also starts at step 1.
                                if (this.simulated && this.session.stepIndex == 0) {
                                    this.advanceStep();
                                }
                                int headerTextWidth;
                                int headerTextY;
                                String headerText;
                                if (this.simulated) {
                                    headerTextWidth = textFont.stringWidth(this.nextManeuverText);
                                    headerTextY = (headerHeight - fontHeight) / 2;
                                    g.setColor(251618816);
                                    headerText = this.nextManeuverText;
                                } else {
                                    headerTextWidth = textFont.stringWidth(this.headingText);
                                    g.setColor(251618816);
                                    headerTextY = (headerHeight - fontHeight) / 2;
                                    headerText = this.headingText;
                                }
                                g.drawString(headerText, (this.canvasWidth - headerTextWidth) / 2, headerTextY, 20);
                                g.setColor(0xFFFFFF);
                                if (this.nextStreetText != "") {
                                    g.setColor(0);
                                    g.fillRect(0, headerHeight, this.canvasWidth, nextStreetBoxHeight);
                                    g.setColor(0xFFFFFF);
                                    g.drawRect(0, headerHeight, this.canvasWidth - 1, nextStreetBoxHeight);
                                    if (textFont.stringWidth(this.nextStreetText) > this.canvasWidth - 2) {
                                        int split = this.findSplitIndex(this.nextStreetText);
                                        g.drawString(this.nextStreetText.substring(0, split),
                                                (this.canvasWidth - textFont.stringWidth(this.nextStreetText.substring(0, split))) / 2,
                                                headerHeight + 5, 20);
                                        g.drawString(this.nextStreetText.substring(split + 1),
                                                (this.canvasWidth - textFont.stringWidth(this.nextStreetText.substring(split + 1))) / 2,
                                                headerHeight + 5 + textFont.getHeight(), 20);
                                    } else {
                                        g.drawString(this.nextStreetText,
                                                (this.canvasWidth - textFont.stringWidth(this.nextStreetText)) / 2,
                                                headerHeight + (nextStreetBoxHeight - textFont.getHeight()) / 2, 20);
                                    }
                                } else {
                                    g.fillRect(0, headerHeight, this.canvasWidth, streetBoxHeight);
                                    g.setColor(0);
                                    g.drawRect(0, headerHeight, this.canvasWidth - 1, streetBoxHeight);
                                    textFont = Font.getFont(textFont.getFace(), 1, 0);
                                    g.setFont(textFont);
                                    if (streetWidth > this.canvasWidth - 2) {
                                        int split = this.findSplitIndex(this.currentStreet);
                                        g.drawString(this.currentStreet.substring(0, split),
                                                (this.canvasWidth - textFont.stringWidth(this.currentStreet.substring(0, split))) / 2,
                                                headerHeight + 5, 20);
                                        g.drawString(this.currentStreet.substring(split + 1),
                                                (this.canvasWidth - textFont.stringWidth(this.currentStreet.substring(split + 1))) / 2,
                                                headerHeight + 5 + textFont.getHeight(), 20);
                                    } else {
                                        g.drawString(this.currentStreet, (this.canvasWidth - streetWidth) / 2,
                                                headerHeight + (streetBoxHeight - textFont.getHeight()) / 2, 20);
                                    }
                                }
                                this.drawTurnIcon();
                                if (null == this.turnIcon || null == Icons.headingArrow0) {
                                    break overlay;
                                }
                            }
                            g.drawImage(this.turnIcon, this.canvasWidth - Icons.headingArrow0.getWidth(), 0, 20);
                        }

                        // Shown while onTraffic has reported an event and onTrafficEnd has not.
                        if (this.trafficVisible) {
                            g.drawImage(Icons.trafficIcon, 0, 0, 20);
                        }

                        Font titleFont = Font.getFont(textFont.getFace(), 1, textFont.getSize());
                        g.setFont(titleFont);
                        g.setColor(0);
                        int bar = this.barHeight;
                        // Example: each paint drops two more leading characters until the rest
                        // fits, then the scroll restarts at 0.
                        if (titleFont.stringWidth(this.routeTitle) > this.canvasWidth && this.mapView) {
                            g.drawString(this.routeTitle.substring(this.textScroll), 0,
                                    this.canvasHeight - bar - titleFont.getHeight(), 20);
                            if (titleFont.stringWidth(this.routeTitle.substring(this.textScroll)) <= this.canvasWidth) {
                                this.textScroll = 0;
                            } else {
                                this.textScroll += 2;
                            }
                        } else if (this.mapView && !this.simulated) {
                            g.drawString(this.routeTitle, (this.canvasWidth - titleFont.stringWidth(this.routeTitle)) / 2,
                                    this.canvasHeight - bar - titleFont.getHeight(), 20);
                        }

                        if (!this.miniMap) {
                            int iconX = this.simulated ? this.canvasWidth / 2 - Icons.statusIconFrame.getWidth()
                                    : this.canvasWidth / 2 - 5;
                            Image gpsIcon;
                            // State 1 shows searching, any other non-zero state lost unless
                            // compact, and state 0 or compact the OK icon.
                            if (this.gpsManager.gpsState == 1) {
                                gpsIcon = Icons.gpsSearchingIcon;
                            } else if (this.gpsManager.gpsState != 0 && !this.compact) {
                                gpsIcon = Icons.gpsLostIcon;
                            } else {
                                gpsIcon = Icons.gpsOkIcon;
                            }
                            g.drawImage(gpsIcon, iconX + 5 + Icons.statusIconFrame.getWidth(),
                                    this.canvasHeight - this.barHeight + (this.barHeight - gpsIcon.getHeight()) / 2, 20);

                            Image downloadIcon;
                            if (RecordStoreNames.isDownloading()) {
                                downloadIcon = Icons.downloadActiveIcon;
                            } else {
                                downloadIcon = Icons.downloadIdleIcon;
                            }
                            g.drawImage(downloadIcon, iconX, this.canvasHeight - this.barHeight
                                    + (this.barHeight - Icons.statusIconFrame.getHeight()) / 2, 20);

                            if (!this.simulated) {
                                Font infoFont = Font.getFont(titleFont.getFace(), 1, 0);
                                g.setFont(infoFont);
                                g.setColor(251618816);
                                g.drawString(this.arrivalText,
                                        this.canvasWidth - infoFont.stringWidth(this.arrivalText) - 5,
                                        this.canvasHeight - this.barHeight + ((this.barHeight - infoFont.getHeight()) / 2 + 1),
                                        20);
                                g.drawString(this.remainingText, Icons.distanceIcon.getWidth() + 6,
                                        this.canvasHeight - this.barHeight + ((this.barHeight - infoFont.getHeight()) / 2 + 1),
                                        20);
                                g.drawImage(Icons.distanceIcon, 2, this.canvasHeight - this.barHeight
                                        + (this.barHeight - Icons.distanceIcon.getHeight()) / 2, 20);
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("Exception in MapDrawer.paintBuffer(): " + e.toString());
                    }

                    // Reached after a caught exception too, so a failed paint does not leave ready
                    // cleared.
                    this.ready = true;
                }
            }
        }

        // Finds a separator near the middle of the text for a two-line layout
        private int findSplitIndex(String text) {
            // Searches outward from the middle, checking left before right at each distance, for
            // mid/2 - 1 steps, and returns 0 when no separator is found. Example: "STATION ROAD"
            // has mid 6 and range 2; the space at 7 is found at distance 1.
            int pos = 0;
            int mid = text.length() / 2;
            int range = mid / 2 - 1;
            for (int i = 0; i < range; i++) {
                if (MapCanvas.isSplitChar(text.charAt(mid - i))) {
                    pos = mid - i;
                    break;
                }

                if (MapCanvas.isSplitChar(text.charAt(mid + i))) {
                    pos = mid + i;
                    break;
                }
            }

            return pos;
        }

        /**
         * Space, full stop, hyphen and slash are the only break points.
         */
        private static boolean isSplitChar(char c) {
            if (c != ' ' && c != '.' && c != '-' && c != '/') {
                return false;
            }
            return true;
        }

        /**
         * Runs on the UI thread through display.callSerially and does nothing while an overlay
         * paint is running. A browse map whose position left the downloaded area refits at once.
         * Otherwise a plain repaint suffices in route overview, or when nothing moved and
         * transform.scale minus displayAngle lies within 60 of 360; else the transform is rebuilt
         * and pendingRedraw cleared.
         */
        public final void run() {
            synchronized (lock) {
                if (this.ready) {
                    if (!this.navigating && !MainMidlet.app.visibleArea.containsPoint(this.center)) {
                        this.repaintMap();
                        return;
                    }
                    if (this.navigating && this.overview || !this.pendingRedraw
                            && Math.abs(this.transform.scale - this.displayAngle.degrees - 360) <= 60) {
                        this.repaint();
                    } else {
                        this.repaintMap();
                        this.pendingRedraw = false;
                    }

                    // After the first run drawOverlay starts clearing ready while it paints.
                    this.updatedOnce = true;
                }
            }
        }

        public final void goBack() {
            this.closeScreen(false);
        }

        /**
         * With a session, closing is left to the session; otherwise onClose runs directly.
         */
        private void closeScreen(boolean ignoreMem) {
            if (this.session != null) {
                this.session.close(ignoreMem);
                return;
            }
            this.onClose(ignoreMem);
        }

        /**
         * Stops traffic monitoring, unsubscribes from GPS state and releases the fields; ignoreMem
         * true skips the app's cleanupCanvas.
         */
        public final void onClose(boolean ignoreMem) {
            if (null != this.session && null != this.session.trafficMonitor) {
                this.session.trafficMonitor.stop();
            }

            this.gpsManager.removeStateListener(this);
            this.releaseResources();

            if (!ignoreMem) {
                MainMidlet.app.cleanupCanvas();
            }

            this.setCommandListener(null);
            System.gc();
        }

        /**
         * Rebuilds the renderer for the current map and background sources and restores transform,
         * route and title; needs a session.
         */
        public final void refreshMapSource() {
            this.mapData = Config.getInstance().findMapSource(MainMidlet.app.getCacheRegistry().tileCache);
            MapData background = Config.getInstance().findBackground(MainMidlet.app.getCacheRegistry().tileCache);
            this.mapRenderer = new MapRenderer(MainMidlet.app.getCacheRegistry(), this.mapData, background, null,
                    Config.getInstance().getRenderSettings());
            this.mapRenderer.setTransform(this.transform);
            this.mapRenderer.route = this.session.cursor;
            if (null != this.session.cacheEntry) {
                this.mapRenderer.titleText = this.session.cacheEntry.getTitle();
            }
        }

        /**
         * Copies only the two coordinates; also takes a Sample as source, and the target's other
         * state is left as it was.
         */
        private static void copyPoint(GeoPoint source, GeoPoint target) {
            target.latitude = source.latitude;
            target.longitude = source.longitude;
        }

        public final void addOverviewCommand() {
            this.addCommand(this.overviewCommand);
        }

        /**
         * Adds Refresh once. Adds Traffic once, when not simulating and the default cache entry
         * reports events along the route's edges 0 through edgeCount - 1; trafficAvailable is true
         * only on the call that adds it.
         */
        public final void updateTrafficCommand() {
            if (null == this.refreshCommand) {
                this.refreshCommand = new Command((String) MainMidlet.labels.get("LBL_REFRESH_ROUTE"), Command.OK, 4);
                this.addCommand(this.refreshCommand);
            }

            boolean trafficAvailable = false;
            CacheEntry entry;
            if (null == this.trafficCommand && !this.simulated
                    && (entry = MainMidlet.app.getCacheRegistry().findDefaultEntry()) != null) {
                ObjectList events = new ObjectList();
                entry.collect(events, this.session.cursor, 0, this.session.cursor.edgeCount() - 1);
                if (events.size > 0) {
                    this.trafficCommand = new Command((String) MainMidlet.labels.get("LBL_TRAFFIC_SUMMARY"), Command.OK, 5);
                    this.addCommand(this.trafficCommand);
                    trafficAvailable = true;
                }
            }

            RouteSession.trafficMenu.setTrafficAvailable(trafficAvailable);
        }

        /**
         * Closes the downloader and unsubscribes, then shows the main menu when no return screen
         * was given, or pops the screen stack if it is not empty and shows returnDisplayable.
         */
        private void exitMap() {
            if (this.mapDownload != null) {
                this.mapDownload.close();
            }

            if (this.gpsManager != null) {
                this.gpsManager.removeStateListener(this);
                this.gpsManager.removeMapListener(this);
            }

            if (this.returnDisplayable == null) {
                MainMidlet.app.showMainMenu();
                return;
            }

            if (MainMidlet.getStackDepth() != 0) {
                MainMidlet.popScreen();
            }

            this.midlet.getDisplay().setCurrent(this.returnDisplayable);
        }

        /**
         * Ignores events for other displayables. Stop leaves through goBack on full screens or
         * straight to the main menu on mini maps. Back on full screens retraces previousMode: 1
         * map, 2 route image, 3 pictograms, 5 directions. The other commands switch views, open
         * refresh, traffic or help.
         */
        public final void commandAction(Command command, Displayable displayable) {
            if (displayable == this) {
                if (command == this.stopCommand) {
                    if (!this.miniMap) {
                        this.goBack();
                        return;
                    }

                    if (this.mapDownload != null) {
                        this.mapDownload.close();
                    }

                    if (this.gpsManager != null) {
                        this.gpsManager.removeStateListener(this);
                        this.gpsManager.removeMapListener(this);
                    }

                    MainMidlet.app.showMainMenu();
                    return;
                }

                if (command == this.backCommand) {
                    if (this.miniMap) {
                        this.exitMap();
                        return;
                    }

                    if (MainMidlet.previousMode == 1) {
                        this.switchToOverview();
                        return;
                    }

                    if (MainMidlet.previousMode == 2) {
                        this.showRouteOverlay();
                        return;
                    }

                    if (MainMidlet.previousMode == 3) {
                        this.switchToMap();
                        return;
                    }

                    if (MainMidlet.previousMode == 5) {
                        this.returnToNavigation();
                        return;
                    }
                } else {
                    if (command == this.overviewCommand) {
                        this.showRouteOverlay();
                        return;
                    }

                    if (command == this.mapCommand) {
                        this.switchToOverview();
                        return;
                    }

                    if (command == this.pictogramsCommand) {
                        this.switchToMap();
                        return;
                    }

                    if (command == this.directionsCommand) {
                        this.returnToNavigation();
                        return;
                    }

                    if (command == this.refreshCommand) {
                        new RefreshScreen(this, this.compact, this.midlet, this);
                        return;
                    }

                    if (command == this.trafficCommand) {
                        this.showTrafficView();
                        return;
                    }

                    if (command == this.helpCommand) {
                        String name = "/help_vector_map.htm";
                        String title = (String) MainMidlet.labels.get("LBL_NAVIGATION");
                        // Mini maps get their own page and title; navigation picks the page by
                        // currentMode.
                        if (this.miniMap) {
                            name = "/help_map_view.htm";
                            title = (String) MainMidlet.labels.get("LBL_MAP_AROUND");
                        } else if (MainMidlet.currentMode == 3) {
                            name = "/help_picto.htm";
                        } else if (MainMidlet.currentMode == 2) {
                            name = "/help_overview_map.htm";
                        }

                        // The help page is read as a resource of this class.
                        this.midlet.getDisplay().setCurrent(
                                new ContentForm(this.midlet, title, this.getClass().getResourceAsStream(name)));
                    }
                }
            }
        }

        // Moves the map center half a radius in the direction of the heading
        private void panToward(Heading heading, boolean latPositive1, boolean lonPositive1, boolean swapAxes1,
                boolean latPositive2, boolean lonPositive2, boolean swapAxes2,
                boolean latPositive3, boolean lonPositive3, boolean swapAxes3,
                boolean latPositive4, boolean lonPositive4, boolean swapAxes4) {
            // Flag triple n goes to move for heading quadrant n: (0,90], (90,180],
            // (-180,-90] and (-90,0]. Degrees outside (-180,180] move nothing.
            if (0 < heading.degrees && heading.degrees <= 90) {
                // Example: radius 100 moves the centre 50 units; heading 45 uses the first flag
                // triple.
                this.mapCenter = this.mapCenter.move(this.radius / 2, latPositive1, lonPositive1, heading, swapAxes1);
            } else if (90 < heading.degrees && heading.degrees <= 180) {
                this.mapCenter = this.mapCenter.move(this.radius / 2, latPositive2, lonPositive2, heading, swapAxes2);
            } else if (-180 < heading.degrees && heading.degrees <= -90) {
                this.mapCenter = this.mapCenter.move(this.radius / 2, latPositive3, lonPositive3, heading, swapAxes3);
            } else if (-90 < heading.degrees && heading.degrees <= 0) {
                this.mapCenter = this.mapCenter.move(this.radius / 2, latPositive4, lonPositive4, heading, swapAxes4);
            }

            // After moving, follow ends and the current targetAngle is frozen into rotation, so
            // the map keeps its orientation while panning.
            this.repaintMap();
            if (this.follow) {
                this.follow = false;
                this.rotation.set(this.targetAngle);
            }

            this.lastInputTime = System.currentTimeMillis();
        }

        /**
         * Changes only the saved zoom setting, not radius.
         */
        private static void adjustZoom(boolean increase) {
            int zoom = Config.getInstance().mapZoom;
            // Each press moves the zoom setting by 10, within 0 to 100, and saves the configuration.
            if (increase ? zoom < 100 : zoom > 0) {
                // Example: 90 becomes 100; at 100 the right key does nothing.
                if (increase) {
                    zoom += 10;
                } else {
                    zoom -= 10;
                }

                Config.getInstance().setMapZoom(zoom);
                Config.getInstance().save();
            }
        }

        /**
         * Ignored while an overlay paint runs. Number keys pan relative to rotation and 5 returns
         * to follow mode; right and left change the saved zoom; down and up widen or narrow
         * radius, or step a simulation in the pictogram view; star and pound walk along the route
         * or step a simulation.
         */
        public final void keyPressed(int keyCode) {
            synchronized (lock) {
                if (!this.ready) {
                    return;
                }
            }

            // FIRE, or 0 while traffic monitoring runs, goes to session.handleCenterKey.
            if (keyCode != this.getKeyCode(Canvas.FIRE)
                    && (keyCode != Canvas.KEY_NUM0 || this.session == null || this.session.trafficMonitor == null)) {
                // 1, 3, 7 and 9 offset the rotation by -45, +45, -135 and +135 and share one flag
                // set; 2, 4, 6 and 8 use the rotation itself with their own flags.
                if (keyCode == Canvas.KEY_NUM1) {
                    this.panToward(new Heading(this.rotation.degrees - 45), true, true, true, false, true, true, false,
                            false, true, true, false, true);
                } else if (keyCode == Canvas.KEY_NUM2) {
                    this.panToward(this.rotation, true, true, true, false, true, true, false, false, true, true, false,
                            true);
                } else if (keyCode == Canvas.KEY_NUM3) {
                    this.panToward(new Heading(this.rotation.degrees + 45), true, true, true, false, true, true, false,
                            false, true, true, false, true);
                } else if (keyCode == Canvas.KEY_NUM4) {
                    this.panToward(this.rotation, true, false, false, true, true, false, false, true, false, false, false,
                            false);
                } else if (keyCode == Canvas.KEY_NUM5) {
                    // Follow resumes even without a position; with one the view recentres on it,
                    // route browsing restarts from the vehicle, and a mini map flags a recentre
                    // for its next coverage check.
                    this.follow = true;
                    if (this.center.isValid()) {
                        if (this.miniMap) {
                            this.recenterPending = true;
                        }

                        MapCanvas.copyPoint(this.center, this.mapCenter);
                        this.selectedIndex = -1;
                        this.repaintMap();
                    }
                } else if (keyCode == Canvas.KEY_NUM6) {
                    this.panToward(this.rotation, false, true, false, false, false, false, true, false, false, true, true,
                            false);
                } else if (keyCode == Canvas.KEY_NUM7) {
                    this.panToward(new Heading(this.rotation.degrees - 135), true, true, true, false, true, true, false,
                            false, true, true, false, true);
                } else if (keyCode == Canvas.KEY_NUM8) {
                    this.panToward(this.rotation, false, false, true, true, false, true, true, true, true, false, true,
                            true);
                } else if (keyCode == Canvas.KEY_NUM9) {
                    this.panToward(new Heading(this.rotation.degrees + 135), true, true, true, false, true, true, false,
                            false, true, true, false, true);
                } else if (this.getGameAction(keyCode) == Canvas.RIGHT) {
                    MapCanvas.adjustZoom(true);
                } else if (this.getGameAction(keyCode) == Canvas.LEFT) {
                    MapCanvas.adjustZoom(false);
                } else if (this.getGameAction(keyCode) == Canvas.DOWN) {
                    if (this.simulated && this.mapView) {
                        this.stepBack();
                        return;
                    }

                    if (this.navigating && this.overview) {
                        return;
                    }

                    // Navigation zooms out by half again up to maxRadius, browse maps by a fifth
                    // up to maxFlatRadius. Example: 100 becomes 150 navigating or 120 browsing;
                    // 300 navigating gives 450, capped at 337.
                    int previousRadius = this.radius;
                    if (this.navigating) {
                        this.radius += this.radius / 2;
                        if (this.radius > this.maxRadius) {
                            this.radius = this.maxRadius;
                        }
                    } else {
                        this.radius = this.radius * 6 / 5;
                        if (this.radius > this.maxFlatRadius) {
                            this.radius = this.maxFlatRadius;
                        }
                    }

                    if (previousRadius != this.radius) {
                        this.repaintMap();
                    }

                    this.lastInputTime = System.currentTimeMillis();
                    if (this.session != null && this.navigating) {
                        this.session.radiusPx = this.radius;
                    }
                } else if (this.getGameAction(keyCode) == Canvas.UP) {
                    if (this.simulated && this.mapView) {
                        this.advanceStep();
                        return;
                    }

                    if (this.navigating && this.overview) {
                        return;
                    }

                    // Navigation zooms in by a third down to minRadius, browse maps by a sixth
                    // down to minFlatRadius. Example: 150 becomes 100; 45 would become 30 and is
                    // raised back to 45.
                    int previousRadius = this.radius;
                    if (this.navigating) {
                        this.radius -= this.radius / 3;
                        if (this.radius < this.minRadius) {
                            this.radius = this.minRadius;
                        }
                    } else {
                        this.radius = this.radius * 5 / 6;
                        if (this.radius < this.minFlatRadius) {
                            this.radius = this.minFlatRadius;
                        }
                    }

                    if (previousRadius != this.radius) {
                        this.repaintMap();
                    }

                    System.out.println("radius = " + this.radius);
                    if (this.session != null && this.navigating) {
                        this.session.radiusPx = this.radius;
                    }
                } else if (keyCode == Canvas.KEY_STAR) {
                    // Star steps back, a simulation by one step, otherwise along the route.
                    if (this.simulated && this.inputEnabled) {
                        this.stepBack();
                    } else if (this.inputEnabled) {
                        this.moveAlongRoute(false);
                    }
                } else if (keyCode == Canvas.KEY_POUND) {
                    if (this.simulated && this.inputEnabled) {
                        this.advanceStep();
                    } else if (this.inputEnabled) {
                        this.moveAlongRoute(true);
                    }
                }

                // The radius is saved in the session after every key so the zoom survives a screen
                // change.
                if (this.session != null && this.navigating) {
                    this.session.radiusPx = this.radius;
                }
                return;
            }

            // A mini map has no route: FIRE leaves it as it is.
            if (this.session == null) {
                // The session handles the centre key.
                return;
            }
            this.session.handleCenterKey();
        }

        /**
         * Clears the bottom-bar texts and the street name, and resets zoomStep.
         */
        private void clearLabels() {
            this.remainingText = "";
            this.arrivalText = "";
            this.currentStreet = "";
            this.zoomStep = 0;
        }

        /**
         * Lower-cases everything, then upper-cases the first character and each character after a
         * space, hyphen or slash. Example: "MAIN st-north" gives "Main St-North". A separator
         * right after another is consumed as the capitalised character, so "a  b" gives "A  b".
         */
        private static String capitalizeWords(String text) {
            char[] chars = text.toLowerCase().toCharArray();
            boolean capitalize = true;
            for (int i = 0; i < chars.length; i++) {
                if (capitalize) {
                    chars[i] = Character.toUpperCase(chars[i]);
                    capitalize = false;
                } else if (chars[i] == ' ' || chars[i] == '-' || chars[i] == '/') {
                    capitalize = true;
                }
            }

            return new String(chars);
        }

        /**
         * Main navigation update, skipped for null data or during an overlay paint. Takes the
         * position matched to the route or the last raw location, updates labels and icons by
         * drivingInfo.state unless in overview, recentres in follow mode when the arrow leaves the
         * follow area, sets the arrow heading and repaints.
         */
        public final void updateFromRoute(MapDataProvider provider, RouteInfo drivingInfo) {
            if (drivingInfo == null) {
                return;
            }

            synchronized (lock) {
                if (this.ready) {
                    GeoPoint position;
                    if (drivingInfo.hasValidLocation()) {
                        if (this.routeScratch == null) {
                            this.routeScratch = new Route();
                        }

                        try {
                            // If advance fails, centerScratch keeps its previous value, which is
                            // then used as the position.
                            drivingInfo.routeRef.advance(this.centerScratch, this.routeScratch);
                        } catch (Exception e) {
                            System.out.println("Exception in drivingInfo.getLastValidLocation().getGeodesicPointAndHeading(utilGeoPoint, utilGeoCurve): "
                                    + e.getMessage());
                        }

                        position = this.centerScratch;
                    } else {
                        position = drivingInfo.lastLocation;
                    }

                    MapCanvas.copyPoint(position, this.center);
                    int state = drivingInfo.state;
                    if (!this.overview) {
                        if (!this.follow && System.currentTimeMillis() - this.lastInputTime > 5000L) {
                            this.follow = true;
                        }

                        RouteRef road;
                        if ((road = drivingInfo.routeRef) != null) {
                            // Example: name "oak road", prefix "N12", suffix "east" give "Oak Road
                            // - N12 - East"; the prefix is not recapitalised.
                            String title = capitalizeWords(road.getName());
                            String prefix;
                            if (!(prefix = road.getPrefix()).equals("")) {
                                title = !title.equals("") ? title + " - " + prefix : prefix;
                            }

                            String suffix;
                            if (!(suffix = capitalizeWords(road.getSuffix())).equals("")) {
                                title = !title.equals("") ? title + " - " + suffix : suffix;
                            }

                            // The scroll restarts only when the title text changes.
                            if (!this.routeTitle.equals(title)) {
                                this.routeTitle = title;
                                this.textScroll = 0;
                            }
                        }

                        if (!this.session.routeFinished) {
                            // From state 3 the distance to the maneuver is tracked. A reroute
                            // forces turnChanged once; an id of -1 is not stored as the last
                            // maneuver.
                            if (drivingInfo.state >= 3) {
                                int remaining = drivingInfo.getRemainingDistance();
                                boolean turnChanged = true;
                                if (!this.rerouteRequested) {
                                    turnChanged = this.lastManeuver != drivingInfo.getTurnId();
                                } else {
                                    this.rerouteRequested = false;
                                }

                                if (drivingInfo.getTurnId() != -1) {
                                    this.lastManeuver = drivingInfo.getTurnId();
                                }

                                if (turnChanged) {
                                    this.maneuverShown = false;
                                    this.maneuverDistance = 0;
                                }

                                // maneuverDistance is captured once per maneuver, at the first
                                // update in state 4, 5 or 6, and becomes the full length of the
                                // distance bar.
                                if (!this.maneuverShown && (drivingInfo.state == 6 || drivingInfo.state == 5
                                        || drivingInfo.state == 4)) {
                                    this.maneuverShown = true;
                                    this.maneuverDistance = remaining;
                                }

                                this.nextDistance = remaining;
                            }

                            if (this.lastStepIndex != this.stepIndex) {
                                this.zoomStep = 0;
                            }

                            // From state 4 either the arrived icon shows, or no header icon and
                            // the route panel only when turns remain or the maneuver is of type 6.
                            if (state >= 4) {
                                if (this.currentStep.enabled) {
                                    this.arrived = true;
                                    this.showRoutePanel = false;
                                    this.headerIcon = Icons.arrivedIcon;
                                } else {
                                    this.headerIcon = null;
                                    if (drivingInfo.pendingTurns <= 0 && this.currentStep.getManeuver().type != 6) {
                                        this.showRoutePanel = false;
                                    } else {
                                        this.showRoutePanel = true;
                                    }
                                }

                                // Example: at a new step with 800 remaining, zoomDivisor is 80 and
                                // zoomStep 10; at 400 it is 5. Below 10 remaining the divisor is 0
                                // and zoomStep stays 10.
                                if (!this.arrived) {
                                    if (this.lastStepIndex != this.stepIndex) {
                                        this.zoomStep = 10;
                                        this.zoomDivisor = drivingInfo.getRemainingDistance() / 10;
                                        this.lastStepIndex = this.stepIndex;
                                    }

                                    try {
                                        if (this.zoomDivisor != 0) {
                                            this.zoomStep = drivingInfo.getRemainingDistance() / this.zoomDivisor;
                                        }

                                        if (this.zoomStep > 10) {
                                            this.zoomStep = 10;
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            } else if (state == 3) {
                                this.headerIcon = Icons.defaultHeaderIcon;
                            } else if (state == 0) {
                                this.routeTitle = "";
                            } else if (state != 1 && state == 2) {
                                this.headerIcon = Icons.noRouteIcon;
                            }

                            // From state 2 the street shows the next step's title; distances of -1
                            // leave their labels unchanged.
                            if (drivingInfo.state >= 2) {
                                SizeTracker nextStep;
                                if (this.stepIndex < this.session.steps.size - 1) {
                                    nextStep = (SizeTracker) this.session.steps.get(this.stepIndex + 1);
                                } else {
                                    nextStep = this.currentStep;
                                }

                                this.currentStreet = nextStep.title;
                                this.currentStreet = MapCanvas.capitalizeWords(this.currentStreet);
                                int distance;
                                if ((distance = drivingInfo.getRemainingDistance()) != -1) {
                                    this.headingText = MapCanvas.formatDistance(distance);
                                    this.nextDistance = distance;
                                }

                                int totalDistance;
                                if ((totalDistance = drivingInfo.getTotalDistance()) != -1) {
                                    this.remainingText = MapCanvas.formatDistance(totalDistance);
                                }

                                if (drivingInfo.getRemainingTime(true) != null) {
                                    this.updateClock(drivingInfo.getRemainingTime(true));
                                }

                                try {
                                    this.updateDirectionLabel(drivingInfo.getHeading());
                                } catch (Exception e) {
                                    System.out.println("Exception in drivingInfo.getHeading()");
                                }

                                this.nextStreetText = this.currentStep.code != null ? this.currentStep.code : "";
                            } else {
                                drivingInfo.reset();
                                this.updateDirectionLabel(drivingInfo.getNextTurnDistance());
                                this.clearLabels();
                                int distance;
                                if ((distance = drivingInfo.getDirectDistance()) != -1) {
                                    this.headingText = MapCanvas.formatDistance(distance);
                                    this.nextDistance = distance;
                                }
                            }
                        } else {
                            // A finished route shows the arrived icon and no route panel.
                            this.arrived = true;
                            this.showRoutePanel = false;
                            this.headerIcon = Icons.arrivedIcon;
                            try {
                                this.updateDirectionLabel(drivingInfo.getHeading());
                            } catch (Exception e) {
                                System.out.println("Exception in drivingInfo.getHeading()");
                            }
                        }
                    }

                    // The arrow's screen point is computed with the current transform before
                    // deciding whether to recentre.
                    this.transform.toScreenInto(this.center, this.screenPoint);
                    // The map recentres only in follow mode and only when the position leaves
                    // computeFollowBounds.
                    if (this.follow && (!this.overview || !this.navigating)
                            && !this.computeFollowBounds().contains(this.screenPoint)) {
                        MapCanvas.copyPoint(position, this.mapCenter);
                        this.pendingRedraw = true;
                    }

                    try {
                        // The arrow uses 360 minus the heading, the same mirror as the map
                        // rotation.
                        this.displayAngle.setDegrees(360 - drivingInfo.getHeading());
                    } catch (Exception e) {
                        System.out.println("Exception in drivingInfo.getHeading()");
                    }

                    this.repaintMap();
                }
            }
        }

        // Looks up the compass direction label for the angle
        private void updateDirectionLabel(int degrees) {
            // Normalises to the range -180 through 180: 270 becomes -90 and -200 becomes 160.
            // Sectors are 45 degrees wide and negative angles select the eastern labels; anything
            // outside the seven sectors, -180 included, selects south.
            int angle = degrees % 360;
            if (angle > 180) {
                angle -= 360;
            } else if (angle < -180) {
                angle += 360;
            }

            if (-157 < angle && angle <= -112) {
                MainMidlet.labels.get("LBL_DIRECTION_SOUTH_EAST");
                return;
            }

            if (-112 < angle && angle <= -67) {
                MainMidlet.labels.get("LBL_DIRECTION_EAST");
                return;
            }

            if (-67 < angle && angle <= -22) {
                MainMidlet.labels.get("LBL_DIRECTION_NORTH_EAST");
                return;
            }

            if (-22 < angle && angle <= 22) {
                MainMidlet.labels.get("LBL_DIRECTION_NORTH");
                return;
            }

            if (22 < angle && angle <= 67) {
                MainMidlet.labels.get("LBL_DIRECTION_NORTH_WEST");
                return;
            }

            if (67 < angle && angle <= 112) {
                MainMidlet.labels.get("LBL_DIRECTION_WEST");
                return;
            }

            if (112 < angle && angle <= 157) {
                MainMidlet.labels.get("LBL_DIRECTION_SOUTH_WEST");
                return;
            }

            MainMidlet.labels.get("LBL_DIRECTION_SOUTH");
        }

        /**
         * Uses the app's unit settings through MainMidlet.
         */
        private static String formatDistance(int meters) {
            return MainMidlet.formatDistance(meters);
        }

        /**
         * Absolute mode shows the remaining duration; otherwise the clock time of arrival as
         * HH:MM, adding duration.quantity milliseconds to now. Example: 14:05 plus 1500000 ms
         * shows 14:30.
         */
        private void updateClock(Duration duration) {
            String text;
            if (this.clockAbsolute) {
                text = MainMidlet.formatTime(duration.getSeconds());
            } else {
                Calendar calendar = Calendar.getInstance();
                this.clock.setTime(System.currentTimeMillis() + duration.quantity);
                calendar.setTime(this.clock);
                text = MapCanvas.twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
                        + MapCanvas.twoDigits(calendar.get(Calendar.MINUTE));
            }

            this.arrivalText = text;
        }

        /**
         * Pads single digits: 7 gives "07".
         */
        private static String twoDigits(int val) {
            if (val < 10) {
                return new StringBuffer().append("0").append(Integer.toString(val)).toString();
            }
            return Integer.toString(val);
        }

        /**
         * Read by the next updateFromRoute to reset the distance bar.
         */
        public final void onRerouteRequested() {
            this.rerouteRequested = true;
        }

        public final void onHide() {
        }

        /**
         * Shows the no-route icon and keeps the arrow, direction and distance labels going without
         * a route. State 0 clears labels and title and returns; state 1 clears labels and resets
         * the info. The road title is used as given, not recapitalised.
         */
        public final void onReroutingImpossible(RouteInfo drivingInfo) {
            System.out.println("onReroutingImpossible");
            this.headerIcon = Icons.noRouteIcon;
            GeoPoint position;
            if (drivingInfo.hasValidLocation()) {
                if (this.routeScratch == null) {
                    this.routeScratch = new Route();
                }

                drivingInfo.routeRef.advance(this.centerScratch, this.routeScratch);
                position = this.centerScratch;
            } else {
                position = drivingInfo.lastLocation;
            }

            MapCanvas.copyPoint(position, this.center);
            if (drivingInfo.state == 1) {
                this.clearLabels();
                drivingInfo.reset();
                this.updateDirectionLabel(drivingInfo.getNextTurnDistance());
            } else if (drivingInfo.state == 0) {
                this.clearLabels();
                this.routeTitle = "";
                return;
            }

            // Follow resumes five seconds after the last pan or zoom, as in updateFromRoute.
            if (!this.follow && System.currentTimeMillis() - this.lastInputTime > 5000L) {
                this.follow = true;
            }

            if (drivingInfo.getCurrentRoad() != null && drivingInfo.getCurrentRoad().getName() != null
                    && !this.routeTitle.equals(drivingInfo.getCurrentRoad().getName())) {
                this.routeTitle = drivingInfo.getCurrentRoad().getName();
                this.textScroll = 0;
            }

            this.updateDirectionLabel(drivingInfo.getNextTurnDistance());
            int distance;
            if ((distance = drivingInfo.getDirectDistance()) != -1) {
                this.headingText = MapCanvas.formatDistance(distance);
                this.nextDistance = distance;
            }

            this.transform.toScreenInto(this.center, this.screenPoint);
            if (this.follow && (!this.overview || !this.navigating)
                    && !this.computeFollowBounds().contains(this.screenPoint)) {
                MapCanvas.copyPoint(position, this.mapCenter);
                this.pendingRedraw = true;
            }

            try {
                this.displayAngle.setDegrees(360 - drivingInfo.getHeading());
            } catch (Exception e) {
                System.out.println("Exception in onReroutingImpossible.getHeading()");
            }

            this.repaintMap();
        }

        /**
         * Called by GpsManager.notifyListeners on the delivering thread. A mini map without a
         * running download flags a recentre for its next coverage check. Copies the position,
         * takes the heading when the sample has one, recentres in follow mode outside the follow
         * area, and queues run on the UI thread.
         */
        public final void onNewPosition(Sample sample) {
            if (this.miniMap && !this.downloading) {
                this.recenterPending = true;
            }
            MapCanvas.copyPoint(sample, this.center);
            try {
                if (sample.hasHeading) {
                    this.displayAngle.setDegrees(sample.getHeading());
                }
            } catch (Exception e) {
                System.out.println("Exception in onNewPosition.getHeadingInDegree()");
            }

            this.transform.toScreenInto(this.center, this.screenPoint);
            if (this.follow && !this.computeFollowBounds().contains(this.screenPoint)) {
                MapCanvas.copyPoint(sample, this.mapCenter);
                this.pendingRedraw = true;
            }

            this.display.callSerially(this.self);
        }

        // Screen area (in percent of the map bounds) the position may move in before the map recenters
        private RouteBounds computeFollowBounds() {
            // Browse maps use 20 to 80 percent on both axes, compact navigation 0 to 20, other
            // navigation 20 to 80 across and 0 to 25 down. Example: 240 by 200 bounds at the
            // origin while browsing give 48,40 to 192,160.
            if (!this.navigating) {
                this.followOffsets[0] = 20;
                this.followOffsets[1] = 20;
                this.followOffsets[2] = 80;
                this.followOffsets[3] = 80;
            } else if (Config.getInstance().compactLayout && !this.miniMap) {
                this.followOffsets[0] = 0;
                this.followOffsets[1] = 0;
                this.followOffsets[2] = 20;
                this.followOffsets[3] = 20;
            } else {
                this.followOffsets[0] = 20;
                this.followOffsets[1] = 0;
                this.followOffsets[2] = 80;
                this.followOffsets[3] = 25;
            }

            int left = this.bounds.minCorner.x + this.followOffsets[0] * this.bounds.getWidth() / 100;
            int top = this.bounds.minCorner.y + this.followOffsets[1] * this.bounds.getHeight() / 100;
            int right = this.bounds.minCorner.x + this.followOffsets[2] * this.bounds.getWidth() / 100;
            int bottom = this.bounds.minCorner.y + this.followOffsets[3] * this.bounds.getHeight() / 100;
            if (this.followBounds == null) {
                this.followBounds = new RouteBounds(left, top, right, bottom);
            } else {
                this.followBounds.set(left, top, right, bottom);
            }

            return this.followBounds;
        }

        // Downloads the tiles missing from the visible area
        private void checkVisibleArea() {
            // Nothing happens while the drawn area lies inside visibleArea or a download runs.
            // After a recentre with any edge more than 1200 units outside, a new square around
            // mapCenter is fetched; otherwise one strip is added on the first uncovered side,
            // tried as north, west, south, east, reaching 600 beyond the drawn edge.
            if (this.screenBox != null && this.screenBox.valid) {
                if (MainMidlet.app.visibleArea.containsBox(this.screenBox)) {
                    this.recenterPending = false;
                    return;
                }
                if (!this.downloading) {
                    GeodesicBoundingBox visible = MainMidlet.app.visibleArea;
                    int top = Math.abs(this.screenBox.maxCorner.latitude - visible.maxCorner.latitude);
                    int left = Math.abs(this.screenBox.minCorner.longitude - visible.minCorner.longitude);
                    int bottom = Math.abs(this.screenBox.minCorner.latitude - visible.minCorner.latitude);
                    int right = Math.abs(this.screenBox.maxCorner.longitude - visible.maxCorner.longitude);
                    if (this.recenterPending && (top > 1200 || left > 1200 || bottom > 1200 || right > 1200)) {
                        this.pendingDownload = true;
                        this.downloading = true;
                        try {
                            this.topLeft.set(this.mapCenter.longitude - 600, this.mapCenter.latitude - 600);
                            this.bottomRight.set(this.mapCenter.longitude + 600, this.mapCenter.latitude + 600);
                            this.mapDownload = RecordStoreNames.open(this.midlet.getDisplay(), false);
                            RecordStoreNames.register(this);
                            this.mapDownload.start(this.mapDownload.getLoader().plan(this.tileBuffer, this.topLeft,
                                    this.bottomRight), false, true);
                            return;
                        } catch (Exception e) {
                            System.out.println("Exception in MapDownload : " + e.toString());
                            e.printStackTrace();
                            return;
                        }
                    }
                    this.recenterPending = false;
                    // Example: visible top latitude 5000 and drawn top 5300: the north strip spans
                    // 5000 to 5900 across the visible longitudes.
                    boolean north = this.screenBox.maxCorner.latitude > visible.maxCorner.latitude;
                    boolean west = this.screenBox.minCorner.longitude < visible.minCorner.longitude;
                    boolean south = this.screenBox.minCorner.latitude < visible.minCorner.latitude;
                    boolean east = this.screenBox.maxCorner.longitude > visible.maxCorner.longitude;
                    if (north) {
                        this.topLeft.latitude = visible.maxCorner.latitude;
                        this.topLeft.longitude = visible.minCorner.longitude;
                        this.bottomRight.latitude = this.screenBox.maxCorner.latitude + 600;
                        this.bottomRight.longitude = visible.maxCorner.longitude;
                    } else if (west) {
                        this.topLeft.latitude = visible.minCorner.latitude;
                        this.topLeft.longitude = this.screenBox.minCorner.longitude - 600;
                        this.bottomRight.latitude = visible.maxCorner.latitude;
                        this.bottomRight.longitude = visible.minCorner.longitude;
                    } else if (south) {
                        this.topLeft.latitude = this.screenBox.minCorner.latitude - 600;
                        this.topLeft.longitude = visible.minCorner.longitude;
                        this.bottomRight.latitude = visible.minCorner.latitude;
                        this.bottomRight.longitude = visible.maxCorner.longitude;
                    } else if (east) {
                        this.topLeft.latitude = visible.minCorner.latitude;
                        this.topLeft.longitude = visible.maxCorner.longitude;
                        this.bottomRight.latitude = visible.maxCorner.latitude;
                        this.bottomRight.longitude = this.screenBox.maxCorner.longitude + 600;
                    }

                    this.downloading = true;
                    this.pendingDownload = true;
                    this.mapDownload = RecordStoreNames.open(this.midlet.getDisplay(), false);
                    RecordStoreNames.register(this);
                    this.mapDownload.start(this.mapDownload.getLoader().plan(this.tileBuffer, this.topLeft,
                            this.bottomRight), false, true);
                }
                return;
            }
            // With no valid drawn area the recentre request is dropped.
            this.recenterPending = false;
        }

        public final void onTraffic(TrafficEvent event, int severity) {
            this.trafficVisible = true;
        }

        public final void onTrafficEnd() {
            this.trafficVisible = false;
        }

        // Draws the bar that shrinks while approaching the next maneuver
        private void drawDistanceBar(Graphics graphics, Font font, int offsetY) {
            // Splits maneuverDistance into five equal sectors; each sector whose start lies below
            // nextDistance draws one segment, stacked 4 px apart. The variant flips when
            // nextDistance is in a sector's first half and carries over. Example: 500 and 230 draw
            // segments 0, 1, 2, and only 2 uses its second image. With 0 every segment draws.
            int baseY = offsetY + 20;
            int selectedVariant = 0;
            int baseX = canvasWidth - Icons.distanceBar4a.getWidth();
            int stepSize = maneuverDistance / arrowImages.length;
            int idx = 0;
            int offsetUsed = 0;

            while (idx < arrowImages.length) {
                sectorEnd = offsetUsed + stepSize / 2;
                sectorStart = offsetUsed;

                if (nextDistance > sectorStart) {
                    if (selectedVariant == 0 && nextDistance < sectorEnd
                            || selectedVariant == 1 && nextDistance >= sectorEnd) {
                        selectedVariant = (selectedVariant + 1) % 2;
                    }

                    Image img = arrowImages[idx][selectedVariant];
                    graphics.drawImage(img, baseX - arrowImages[idx][selectedVariant].getWidth() / 2, baseY, 20);
                    baseY += 4 + img.getHeight();
                }

                idx++;
                offsetUsed += stepSize;
            }
        }

        /**
         * Chooses turnIcon from the current step's maneuver: type 3 by exit angle, type 6 a
         * special icon, type 1 a left or right exit, any other type a modeImages row by side and
         * column by variant. Returns false with no step or maneuver, leaving turnIcon unchanged.
         */
        private boolean drawTurnIcon() {
            if (null == this.currentStep) {
                return false;
            }

            if (null == this.currentStep.getManeuver()) {
                return false;
            }

            if (this.currentStep.getManeuver().type == 3) {
                int angle;
                if ((angle = this.currentStep.getExitAngle().degrees) < 0) {
                    angle += 360;
                }

                // Rounds the exit angle to one of eight 45-degree arrows. Example: -100 becomes
                // 260; 260 * 8 / 360 = 5.78, so 6. An index of 0 uses the straight-ahead icon and
                // 8 is clamped to 7.
                float exactIndex = angle * 8 / 360.0F;
                int index = angle * 8 / 360;
                if (exactIndex - index > 0.5) {
                    index++;
                }

                if (index == 0) {
                    this.turnIcon = Icons.turnAheadIcon;
                } else {
                    if (index > 7) {
                        index = 7;
                    }

                    this.turnIcon = MapCanvas.compassImages[index];
                }

                return true;
            }

            if (this.currentStep.getManeuver().type == 6) {
                this.turnIcon = Icons.specialManeuverIcon;
                return true;
            }

            if (this.currentStep.getManeuver().type == 1) {
                this.turnIcon = this.currentStep.getManeuver().side == 0 ? Icons.leftExitIcon : Icons.rightExitIcon;
                return true;
            }

            int row = this.currentStep.getManeuver().side == 0 ? 0 : 1;
            this.turnIcon = MapCanvas.modeImages[row][this.currentStep.getManeuver().variant];
            return true;
        }

        /**
         * Walks the view along the route by about one radius per press, starting from the
         * vehicle's edge. selectedIndex and stepLength persist between presses until NUM5 resets
         * the index to -1. The point found becomes mapCenter, follow ends and the angle is frozen
         * as when panning.
         */
        private void moveAlongRoute(boolean forward) {
            int edge = session.drivingInfo.edgeIndex;

            if (selectedIndex == -1) {
                selectedIndex = edge;
                stepLength = session.drivingInfo.routeRef.getDistance();
            }

            RouteCursor cursor = session.cursor;

            if (selectedIndex >= cursor.edgeCount()) {
                return;
            }

            if (forward) {
                if (!stepForward()) {
                    return;
                }
            } else if (!stepBackward()) {
                return;
            }

            edgeOffset.setSideEdge(cursor.cache, cursor.edgeAt(selectedIndex), stepLength);
            edgeOffset.advance(edgeTarget, edgeRoute);

            // mapCenter and edgeTarget are now the same object.
            mapCenter = edgeTarget;

            repaintMap();
            if (follow) {
                follow = false;
                rotation.set(targetAngle);
            }
            lastInputTime = System.currentTimeMillis();
        }

        /**
         * Moves back one radius on the selected edge; when the edge is too short it continues over
         * earlier edges, adding each edge's covered distance to skippedLength, down to edge 0. On
         * edge 0 it never goes before the route's start distance and returns false when already
         * there.
         */
        private boolean stepBackward() {
            RouteCursor cursor = session.cursor;
            edgeOffset.setSideEdge(cursor.cache, cursor.edgeAt(selectedIndex), stepLength);

            if (selectedIndex == cursor.edgeCount() - 1
                    && edgeOffset.getRemainingDistance().equalsEdge(cursor.getEndEdge())) {
                edgeOffset.setDistance(edgeOffset.getDistance() - cursor.endOffset);
            }

            if (!edgeOffset.tryBackward(radius)) {
                if (selectedIndex == 0) {
                    if (edgeOffset.getDistance() == cursor.startDistance) {
                        return false;
                    }
                    edgeOffset.setDistance(cursor.getStartDistance());
                } else {
                    skippedLength = edgeOffset.getDistance();
                    edgeOffset.setSideEdge(cursor.cache, cursor.edgeAt(--selectedIndex), stepLength);
                    edgeOffset.setDistance(edgeOffset.length());
                    while (!edgeOffset.tryBackward(radius - skippedLength) && --selectedIndex != -1) {
                        skippedLength += edgeOffset.getDistance();
                        edgeOffset.setSideEdge(cursor.cache, cursor.edgeAt(selectedIndex), stepLength);
                        edgeOffset.setDistance(edgeOffset.length());
                    }

                    if (selectedIndex == -1) {
                        selectedIndex = 0;
                    }
                }
            }

            if (selectedIndex == 0 && cursor.startDistance > edgeOffset.getDistance()) {
                edgeOffset.setDistance(cursor.getStartDistance());
            }

            stepLength = edgeOffset.getDistance();
            return true;
        }

        /**
         * Moves forward one radius; when the edge runs out it continues over later edges with the
         * remainder, and on the last edge stops at endLimit, where the route ends. Returns false
         * when already at endLimit on the last edge.
         */
        private boolean stepForward() {
            RouteCursor cursor = session.cursor;

            edgeOffset.setSideEdge(cursor.cache, cursor.edgeAt(selectedIndex), stepLength);
            if (selectedIndex == 0 && edgeOffset.getDistance() < cursor.startDistance) {
                edgeOffset.setDistance(cursor.startDistance);
            }

            int endLimit = cursor.cache.length(cursor.lastEdge() / 2) - cursor.endOffset;
            if (!edgeOffset.tryForward(radius)) {
                if (selectedIndex + 1 >= cursor.edgeCount()) {
                    if (edgeOffset.getDistance() == endLimit) {
                        return false;
                    }
                    edgeOffset.setDistance(endLimit);
                } else {
                    skippedLength = edgeOffset.getRemainingLength();
                    edgeOffset.setSideEdge(cursor.cache, cursor.edgeAt(++selectedIndex), 0);
                    // Example: radius 100 with 30 left on the current edge: the next edge is tried
                    // with 70; if it is only 50 long, skippedLength becomes 80 and the edge after
                    // is tried with 20.
                    while (!edgeOffset.tryForward(radius - skippedLength) && ++selectedIndex < cursor.edgeCount()) {
                        skippedLength += edgeOffset.length();
                        edgeOffset.setSideEdge(cursor.cache, cursor.edgeAt(selectedIndex), 0);
                    }

                    // Running past the last edge steps back to it.
                    if (selectedIndex == cursor.edgeCount()) {
                        selectedIndex--;
                    }
                }
            }

            if (selectedIndex == cursor.edgeCount() - 1 && edgeOffset.getDistance() > endLimit) {
                edgeOffset.setDistance(endLimit);
            }

            stepLength = edgeOffset.getDistance();
            return true;
        }

        public final void onShow() {
        }

        /**
         * Repaints whenever the canvas becomes visible again.
         */
        public final void showNotify() {
            super.showNotify();
            this.repaint();
        }
    }

}
