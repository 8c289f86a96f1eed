package com.webraska.nav.midlet;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AppController;
import unnamed.Config;
import unnamed.NmeaTokenizer;
import unnamed.StoreRegistry;
import unnamed.WarningScreen;

/**
 * The program's start. startApp reads the settings, creates the app object, starts the GPS and
 * shows the warning, whose OK leads to the main menu.
 */
public class MainMidlet extends MIDlet {

    /** Metric is 0, imperial 1; formatScale and formatDistance format metric values. */
    public static final int metricUnits = 0;
    public static final int imperialUnits = 1;
    public static int unitSystem = metricUnits;

    /** The labels are read when the class loads, so screens can build their commands at once. */
    public static Hashtable labels = loadLabels("/labels.txt");

    public static MainMidlet instance;
    public static AppController app;
    public static AppController controller;
    public static StoreRegistry storeRegistry;

    /** View modes of the navigation canvas: 1 map, 2 overview, 3 pictograms, 5 directions. */
    public static byte previousMode;
    public static byte currentMode;

    private static Stack screens = new Stack();

    private Image trafficIcon;
    private Image routeIcon;
    private Image walkIcon;

    public interface GpsStateListener {
        void onGpsState(byte state);
    }

    public MainMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (app != null && app.midlet == this) {
            return;
        }
        Config.getInstance().load(this);
        storeRegistry = new StoreRegistry("registry");
        app = new AppController(this);
        controller = app;
        app.gpsManager.startGps();
        WarningScreen warning = new WarningScreen(this, (String) labels.get("LBL_APP_NAME"),
                (String) labels.get("LBL_WARNING_TEXT"));
        WarningScreen.setReturnScreen(app.getMainMenu());
        setWarningActive(true);
        getDisplay().setCurrent(warning);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Config.getInstance().save();
    }

    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public final Display getDisplay() {
        return Display.getDisplay(this);
    }

    /** Makes the screen current and keeps the one it covers on the screen stack. */
    public final void show(Displayable displayable) {
        Displayable current = getDisplay().getCurrent();
        if (current != null && current != displayable) {
            screens.push(current);
        }
        getDisplay().setCurrent(displayable);
    }

    public static int getStackDepth() {
        return screens.size();
    }

    public static Displayable popScreen() {
        return screens.empty() ? null : (Displayable) screens.pop();
    }

    /** True while the start-up warning waits for its OK. */
    public static boolean warningActive;

    public static void setWarningActive(boolean active) {
        warningActive = active;
    }

    public final Image getTrafficIcon() {
        if (trafficIcon == null) {
            trafficIcon = loadIcon("/traffic.png");
        }
        return trafficIcon;
    }

    public final Image getRouteIcon() {
        if (routeIcon == null) {
            routeIcon = loadIcon("/route.png");
        }
        return routeIcon;
    }

    public final Image getWalkIcon() {
        if (walkIcon == null) {
            walkIcon = loadIcon("/walk.png");
        }
        return walkIcon;
    }

    private static Image loadIcon(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            System.out.println("icon " + name + ": " + e);
            return Image.createImage(16, 16);
        }
    }

    /** Scale bar text: 400 m, 2 km. */
    public static String formatScale(int meters) {
        return meters < 1000 ? meters + " m" : (meters / 1000) + " km";
    }

    /** Distance text: 350 m, 1.2 km, 15 km. */
    public static String formatDistance(int meters) {
        if (meters < 1000) {
            return meters + " m";
        }
        if (meters < 10000) {
            int tenths = (meters + 50) / 100;
            return (tenths / 10) + "." + (tenths % 10) + " km";
        }
        return ((meters + 500) / 1000) + " km";
    }

    /** Duration text as hours and minutes: 0:25, 1:05. */
    public static String formatTime(int seconds) {
        int minutes = (seconds + 59) / 60;
        int m = minutes % 60;
        return (minutes / 60) + ":" + (m < 10 ? "0" : "") + m;
    }

    /** Reads KEY=text lines; lines starting with # are comments. */
    private static Hashtable loadLabels(String name) {
        Hashtable table = new Hashtable();
        try {
            InputStream in = MainMidlet.class.getResourceAsStream(name);
            StringBuffer buffer = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                buffer.append((char) c);
            }
            in.close();
            NmeaTokenizer lines = new NmeaTokenizer(buffer.toString(), "\n");
            for (String line = lines.nextToken(); line != null; line = lines.nextToken()) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#")) {
                    table.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (Exception e) {
            System.out.println("labels: " + e);
        }
        return table;
    }
}
