/*
 * Builds three GpsManagers once for the whole class, each with its own state log and map canvas,
 * then starts them with modes 0, 1 and 2. Each test waits for its manager to reach state 0 and
 * then checks where its canvas is centred.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.webraska.nav.midlet.MainMidlet;

import java.io.File;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each GPS mode, started as the app starts it, replays the track: searching while the receiver
 * has no fix (the track's first 30 s), then the fix, which reaches the map around the position.
 * The Bluetooth and serial receivers are opened through MicroEmulator's Connector. The three
 * modes run side by side.
 */
public class GpsModesTest {

    private static final GeoPoint HOME = new GeoPoint(144000, 4360000);
    private static GpsManager[] managers = new GpsManager[3];
    private static GpsManager.MapCanvas[] canvases = new GpsManager.MapCanvas[3];
    private static StringBuffer[] states = new StringBuffer[3];

    @BeforeClass
    public static void startTheModes() throws Exception {
        // Absolute paths, so the track files are found whatever the working directory.
        System.setProperty("track.nmea", new File("stubs/tracks/drive.nmea").getAbsolutePath());
        System.setProperty("track.location", new File("stubs/tracks/drive.txt").getAbsolutePath());
        Emulator.mapServer();
        Config config = Config.getInstance();
        MainMidlet midlet = Emulator.startApp();
        RecordStoreNames.open(Display.getDisplay(midlet), true);
        // Set before the managers are built, since each constructor takes this address.
        config.bluetoothUrl = "btspp://001122334455:1";
        config.soundPlayer = new GpsManagerTest.Sounds();
        for (int mode = 0; mode < 3; mode++) {
            GpsManager gps = new GpsManager(config.bluetoothUrl);
            managers[mode] = gps;
            final StringBuffer seen = new StringBuffer();
            states[mode] = seen;
            gps.addStateListener(new MainMidlet.GpsStateListener() {
                public void onGpsState(byte state) {
                    seen.append(state);
                }
            });
            // The map around takes its positions from the app's GpsManager.
            MainMidlet.app.gpsManager = gps;
            canvases[mode] = new GpsManager.MapCanvas(HOME, midlet, null);
            // Waits up to 10 s (200 x 50 ms) for the canvas's private initialized flag, read by
            // reflection, before building the next canvas.
            for (int i = 0; i < 200 && !((Boolean) Emulator.field(canvases[mode], "initialized")); i++) {
                Thread.sleep(50);
            }
        }
        for (int mode = 0; mode < 3; mode++) {
            // The one shared Config field is set to each mode right before that manager's
            // startGps.
            config.gpsMode = mode;
            managers[mode].startGps();
        }
    }

    @AfterClass
    public static void removeListeners() {
        for (int mode = 0; mode < 3; mode++) {
            // Each canvas is removed from the map listeners of its own manager.
            managers[mode].removeMapListener(canvases[mode]);
        }
    }

    private static void fixReachesTheMap(int mode) throws Exception {
        assertTrue((Boolean) Emulator.field(canvases[mode], "initialized"));
        GpsManager gps = managers[mode];
        // Waits up to 80 s (1600 x 50 ms) for state 0, since the track gives no fix for its first
        // 30 s.
        for (int i = 0; i < 1600 && gps.gpsState != 0; i++) {
            Thread.sleep(50);
        }
        // Exactly searching then fixed, 1 then 0, with no other state reported in between.
        assertEquals("10", states[mode].toString());
        // A short pause so the fix reaches the canvas before its centre is read.
        Thread.sleep(200);
        GeoPoint position = (GeoPoint) Emulator.field(canvases[mode], "center");
        assertTrue(position.isValid());
        // The replayed position must land within 50 m of HOME.
        assertTrue(HOME.fastDistance(position) < 50);
    }

    @Test
    public void locationProvider() throws Exception {
        fixReachesTheMap(0);
    }

    @Test
    public void bluetoothReceiver() throws Exception {
        fixReachesTheMap(1);
    }

    @Test
    public void serialReceiver() throws Exception {
        fixReachesTheMap(2);
    }
}
