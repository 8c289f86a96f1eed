package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import mapserver.MapServer;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's default device without a window, once per JVM, so tests can build
 * screens, images and record stores (kept in memory); and the town's map server stand-in.
 */
public final class Emulator {

    private static MainMidlet midlet;
    private static MapServer server;
    private static String url;

    private Emulator() {
    }

    /** The device, and one MainMidlet (not started) for Display.getDisplay and the screens. */
    public static synchronized MainMidlet start() {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            try {
                Field field = Headless.class.getDeclaredField("emulator");
                field.setAccessible(true);
                Common common = (Common) field.get(new Headless());
                List<String> args = new ArrayList<String>();
                args.add("--rms");
                args.add("memory");
                common.initParams(args, new DeviceEntry("Default device", null,
                        "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            midlet = new MainMidlet();
        }
        return midlet;
    }

    /** Runs MainMidlet.startApp with a fresh app object: settings, GPS start, the warning. */
    public static synchronized MainMidlet startApp() {
        start();
        MainMidlet.app = null;
        try {
            Method method = MainMidlet.class.getDeclaredMethod("startApp");
            method.setAccessible(true);
            method.invoke(midlet);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return midlet;
    }

    /** Waits up to five seconds for a current screen that matches (screens change asynchronously). */
    public static Displayable waitFor(Predicate<Displayable> match) throws InterruptedException {
        Display display = Display.getDisplay(start());
        for (int i = 0; i < 100 && !match.test(display.getCurrent()); i++) {
            Thread.sleep(50);
        }
        return display.getCurrent();
    }

    /** The map server stand-in on the town's data, started once per JVM; Config.serverUrl points at it. */
    public static synchronized MapServer mapServer() {
        if (server == null) {
            try {
                server = new MapServer("stubs/mapserver/town.txt");
                url = "http://127.0.0.1:" + server.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        Config.getInstance().serverUrl = url;
        return server;
    }

    /** The body the map server answers to a path and query. */
    public static byte[] get(String query) throws IOException {
        InputStream in = new URL(url + query).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) > 0;) {
            out.write(chunk, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The id of the street's link from one node to the next. */
    public static int link(String street, int from, int to) {
        for (MapServer.Link link : server.links) {
            if (link.street.equals(street) && link.from == from && link.to == to) {
                return link.id;
            }
        }
        throw new IllegalArgumentException(street);
    }

    /** The value of a field the object's class declares, private ones included. */
    public static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
