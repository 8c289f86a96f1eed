package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import unnamed.GpsManager.MapCanvas;

/**
 * A route being driven: the server's answer read into a RouteCursor, its steps and guidance
 * items, the route's entry that turns matched positions into guidance, and the navigation
 * canvas. open loads the route's tiles, then shows the canvas (simulated until the first GPS fix)
 * and starts the route on GpsManager.
 */
public final class RouteSession implements RouteObserver, CommandListener {
    /** The session whose canvas is shown. */
    public static RouteSession active;
    /** The listener of the route's entry: the canvas or the traffic summary. */
    public static RouteListener activeListener;
    public static TrafficService trafficMenu;

    public String destinationName;
    public GeoPoint destinationPoint;
    /** 0 drives, 3 walks. */
    public int routeMode;
    public RouteData routeData;
    public int radiusPx = Config.getInstance().compactLayout ? 225 : 100;
    public RouteCursor cursor;
    /** The server's steps (RouteStep) and the guidance items built from them (SizeTracker). */
    public ObjectList rawSteps;
    public ObjectList steps;
    /** The step simulation shows. */
    public int stepIndex;
    /** The guidance, from the start of live guidance on (null while simulating). */
    public RouteInfo drivingInfo;
    public CacheEntry cacheEntry;
    public boolean routeFinished;
    /** The last request for a new route failed. */
    public boolean rerouteFailed;
    public TrafficService trafficService;
    /** Set while the traffic is refreshed once a minute. */
    public TrafficService trafficMonitor;
    public MapCanvas canvas;
    private Vector events = new Vector();
    private Command backCommand;

    /** Reads the server's answer; see the server's RouteHandler for the layout. */
    private RouteSession(byte[] answer, int routeMode) throws IOException {
        this.routeMode = routeMode;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(answer));
        destinationName = in.readUTF();
        destinationPoint = readPoint(in);
        GeoPoint min = readPoint(in);
        GeodesicBoundingBox bounds = new GeodesicBoundingBox(min, readPoint(in));
        GeoPoint start = readPoint(in);
        GeoPoint end = readPoint(in);
        int startDistance = in.readInt();
        int endOffset = in.readInt();
        int[] edges = new int[in.readInt()];
        for (int i = 0; i < edges.length; i++) {
            edges[i] = in.readInt();
        }
        cursor = new RouteCursor(MainMidlet.app.getCacheRegistry().tileCache, edges, startDistance, endOffset, start,
                end);
        int count = in.readInt();
        rawSteps = new ObjectList(count);
        for (int i = 0; i < count; i++) {
            rawSteps.add(new RouteStep(i, in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                    in.readInt(), in.readInt(), in.readInt(), in.readInt(), readPoint(in), i == count - 1));
        }
        for (int i = in.readInt(); i > 0; i--) {
            int severity = in.readInt();
            String street = in.readUTF();
            String text = in.readUTF();
            int[] links = new int[in.readInt()];
            for (int k = 0; k < links.length; k++) {
                links[k] = in.readInt();
            }
            events.addElement(new TrafficEvent(street, severity, text, links));
        }
        byte[] image = new byte[in.readInt()];
        in.readFully(image);
        routeData = new RouteData(bounds, image);
    }

    private static GeoPoint readPoint(DataInputStream in) throws IOException {
        int longitude = in.readInt();
        return new GeoPoint(longitude, in.readInt());
    }

    /**
     * Reads the answer to a route request and loads the route's tiles; the navigation canvas
     * follows once they are in (onStopped).
     */
    public static RouteSession open(byte[] answer, String destination, int routeMode) throws Exception {
        RouteSession session = new RouteSession(answer, routeMode);
        GeodesicBoundingBox bounds = session.routeData.bounds;
        GeoPoint min = new GeoPoint(bounds.minCorner.longitude - 400, bounds.minCorner.latitude - 400);
        GeoPoint max = new GeoPoint(bounds.maxCorner.longitude + 400, bounds.maxCorner.latitude + 400);
        RecordStoreNames download = RecordStoreNames.open(MainMidlet.instance.getDisplay(), false);
        RecordStoreNames.register(session);
        download.start(download.getLoader().plan(new TileBuffer(), min, max), false, true);
        return session;
    }

    /** A route request failed: a running session cannot be rerouted. */
    public static void requestFailed() {
        if (active != null) {
            active.rerouteFailed = true;
        }
    }

    public final void onStopped() {
        start();
    }

    /** The tiles could not be read: the route starts with what the cache holds. */
    public final void onResume() {
        start();
    }

    public final void setProgress(int done, int total) {
    }

    /** Builds the guidance items, replaces the running session and shows the canvas. */
    private void start() {
        RecordStoreNames.register(null);
        Holder next = new Holder();
        steps = new ObjectList(rawSteps.size);
        for (int i = 0; i < rawSteps.size; i++) {
            steps.add(RouteSegmentBuilder.build(cursor, rawSteps, i, routeMode, 0, next));
        }
        RouteSession previous = active;
        if (previous != null) {
            previous.end(true);
            previous.canvas.onClose(false);
        }
        CacheRegistry registry = MainMidlet.app.getCacheRegistry();
        cacheEntry = new CacheEntry(this);
        cacheEntry.setEvents(events);
        registry.defaultEntry = cacheEntry;
        trafficService = new TrafficService(this);
        trafficMenu = trafficService;
        GpsManager gps = MainMidlet.app.gpsManager;
        if (gps.activeReceiver != null) {
            gps.startRoute(cursor, registry, cacheEntry, routeMode);
        }
        GeoPoint anchor = new GeoPoint();
        cursor.getStartPoint(anchor);
        boolean simulated = gps.gpsState != 0;
        canvas = new MapCanvas(registry, anchor, this, false, false, simulated, false, MainMidlet.instance);
        canvas.navigation = this;
        active = this;
        if (simulated) {
            canvas.updateTrafficCommand();
        } else {
            resume();
        }
        if (Config.getInstance().trafficFeature == 1) {
            trafficMonitor = trafficService;
            trafficMonitor.start();
        }
    }

    /** Live guidance: the canvas follows the matched positions. */
    public final void resume() {
        drivingInfo = new RouteInfo();
        showStep(0);
        activeListener = canvas;
        cacheEntry.addListener(canvas);
        cacheEntry.setEvents(events);
        canvas.updateTrafficCommand();
    }

    /** Keeps the canvas on the step ahead during live guidance. */
    final void showStep(int step) {
        if (canvas != null && !canvas.simulated) {
            canvas.currentStep = (SizeTracker) steps.get(step);
            canvas.stepIndex = step;
        }
    }

    /** Ends the guidance: no more positions, traffic or listeners. */
    private void end(boolean keepTrack) {
        if (trafficService != null) {
            trafficService.stop();
        }
        cacheEntry.removeListener(canvas);
        cacheEntry.removeListener(activeListener);
        GpsManager gps = MainMidlet.app.gpsManager;
        if (gps.activeReceiver != null) {
            gps.activeReceiver.removeListener(cacheEntry);
            gps.resetRoute(keepTrack);
        }
        if (MainMidlet.app.getCacheRegistry().defaultEntry == cacheEntry) {
            MainMidlet.app.getCacheRegistry().defaultEntry = null;
        }
        if (active == this) {
            active = null;
        }
    }

    /** Stop: back to the main menu. */
    public final void close(boolean ignoreMem) {
        end(false);
        MainMidlet.app.showMainMenu();
        canvas.onClose(ignoreMem);
    }

    /** Asks the server for a new route from the current position; walk asks for a walking route. */
    public final void recalculateRoute(boolean walk) {
        MainMidlet.app.navigate(destinationName, walk ? 3 : 0);
    }

    /** The directions summary: each step's distance and street. */
    public final void showDirections() {
        List directions = new List((String) MainMidlet.labels.get("LBL_DIRECTIONS_SUMMARY"), List.IMPLICIT);
        for (int i = 0; i < steps.size; i++) {
            SizeTracker step = (SizeTracker) steps.get(i);
            Anchor maneuver = step.getManeuver();
            Image icon = step.enabled ? Icons.arrivedIcon
                    : MapCanvas.modeImages[maneuver.side == 0 ? 0 : 1][maneuver.variant];
            directions.append(MainMidlet.formatDistance(step.total) + " " + (step.enabled ? destinationName : step.code),
                    icon);
        }
        backCommand = new Command((String) MainMidlet.labels.get("LBL_BACK"), Command.BACK, 1);
        directions.addCommand(backCommand);
        directions.setCommandListener(this);
        MainMidlet.previousMode = MainMidlet.currentMode;
        MainMidlet.currentMode = 5;
        MainMidlet.instance.getDisplay().setCurrent(directions);
    }

    /** Back from the directions: the canvas, whose Back then leads to the directions again. */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            MainMidlet.currentMode = MainMidlet.previousMode;
            MainMidlet.previousMode = 5;
            MainMidlet.instance.getDisplay().setCurrent(canvas);
        }
    }

    /** FIRE: the traffic summary when the route has traffic, else map and pictograms in turn. */
    public final void handleCenterKey() {
        if (canvas.hasTraffic()) {
            canvas.showTrafficView();
        } else if (canvas.mapView) {
            canvas.switchToOverview();
        } else {
            canvas.switchToMap();
        }
    }
}
