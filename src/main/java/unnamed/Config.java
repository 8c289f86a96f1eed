package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The settings. The JAD's application properties give the defaults; save keeps what the user
 * changes (the zoom setting) in the RMS store "config".
 */
public final class Config {

    private static Config instance;

    public String serverUrl = "";
    /** 0 JSR-179 location, 1 Bluetooth NMEA receiver, 2 serial NMEA receiver. */
    public int gpsMode;
    public String bluetoothUrl = "";
    public int homeLongitude;
    public int homeLatitude;
    public boolean keepReceiver;
    public SoundPlayer soundPlayer = new SoundPlayer();
    public boolean compactLayout;
    public int trafficFeature;
    public boolean showOverviewOption = true;
    public int mapZoom = 50;

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    /** Reads the application properties, then the saved zoom. */
    public final void load(MIDlet midlet) {
        serverUrl = property(midlet, "Server-URL", serverUrl);
        gpsMode = Integer.parseInt(property(midlet, "GPS-Mode", "0"));
        bluetoothUrl = property(midlet, "GPS-URL", bluetoothUrl);
        homeLongitude = Integer.parseInt(property(midlet, "Home-Longitude", "0"));
        homeLatitude = Integer.parseInt(property(midlet, "Home-Latitude", "0"));
        trafficFeature = Integer.parseInt(property(midlet, "Traffic-Feature", "0"));
        try {
            RecordStore store = RecordStore.openRecordStore("config", true);
            if (store.getNumRecords() > 0) {
                mapZoom = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Config.load: " + e);
        }
    }

    private static String property(MIDlet midlet, String name, String fallback) {
        String value = midlet.getAppProperty(name);
        return value == null ? fallback : value.trim();
    }

    public final void setMapZoom(int zoom) {
        mapZoom = zoom;
    }

    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(mapZoom);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("config", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Config.save: " + e);
        }
    }

    /** The map drawn from the road network cache; its scale bar is at most 60 pixels' worth. */
    public final MapData findMapSource(LruCache tileCache) {
        return new MapData(tileCache, 60);
    }

    /** The map under the roads: the town's data has none. */
    public final MapData findBackground(LruCache tileCache) {
        return null;
    }

    /** Map colours: background, minor road, major road, road border, text, route. */
    public final int[] getRenderSettings() {
        return new int[] {0xF2EFE9, 0xFFFFFF, 0xFFD580, 0xA0A0A0, 0x000000, 0x3060E0};
    }
}
