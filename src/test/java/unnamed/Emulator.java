package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's default device without a window, once per JVM, so tests can build
 * screens, images and record stores (kept in memory).
 */
public final class Emulator {

    private static MainMidlet midlet;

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
}
