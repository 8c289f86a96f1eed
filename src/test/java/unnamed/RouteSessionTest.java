package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.webraska.nav.midlet.MainMidlet;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

/**
 * A route answer of the map server becomes a session: its steps, the guidance along a replayed
 * drive, rerouting and the traffic on the route.
 */
public class RouteSessionTest {

    @Before
    public void startApp() {
        Emulator.startApp();
        Emulator.mapServer();
        RecordStoreNames.open(Display.getDisplay(MainMidlet.instance), true);
        RouteSession.active = null;
    }

    /** The session of the route from the town centre to Impasse des Roses, once its canvas shows. */
    private static RouteSession open() throws Exception {
        RouteSession session = RouteSession.open(
                Emulator.get("/route?from=144000,4360000&to=Impasse%20des%20Roses&mode=0"), "Impasse des Roses", 0);
        waitUntil(() -> RouteSession.active == session);
        return session;
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A matched position on route edge i, metres along it, and its GPS sample. */
    private static void drive(RouteSession session, int edge, int metres) {
        EdgeOffset offset = new EdgeOffset(session.cursor.cache, edge, metres);
        Sample sample = new Sample();
        int heading = offset.advance(sample, new Route());
        sample.valid = true;
        sample.setCourse((heading + 360) % 360);
        session.cacheEntry.onPosition(offset, sample, true);
    }

    /** Records what the route's entry tells its listeners. */
    private static final class Recorder implements RouteListener, NavigationListener {
        final List<String> calls = new ArrayList<String>();

        public void updateFromRoute(MapDataProvider provider, RouteInfo info) {
            calls.add("update " + info.state);
        }

        public void onRerouteRequested() {
            calls.add("reroute");
        }

        public void onReroutingImpossible(RouteInfo info) {
            calls.add("impossible " + info.state);
        }

        public void onTraffic(TrafficEvent event, int severity) {
            calls.add("traffic " + event.street + " " + severity);
        }

        public void onTrafficEnd() {
            calls.add("no traffic");
        }
    }

    @Test
    public void routeIsGuidedStepByStepToArrival() throws Exception {
        RouteSession session = open();
        RouteCursor cursor = session.cursor;
        int[] expected = {2 * Emulator.link("Avenue de la République", 44, 45),
            2 * Emulator.link("Rue Voltaire", 35, 45) + 1, 2 * Emulator.link("Rue Saint-Jacques", 35, 36),
            2 * Emulator.link("Impasse des Roses", 36, 39)};
        assertEquals(expected.length, cursor.edgeCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], cursor.edgeAt(i));
        }
        // One guidance item a maneuver: right, left, slight left, then the arrival.
        String[][] streets = {{"Avenue de la République", "Rue Voltaire"}, {"Rue Voltaire", "Rue Saint-Jacques"},
            {"Rue Saint-Jacques", "Impasse des Roses"}};
        int[][] turns = {{1, 2}, {0, 2}, {0, 1}};
        assertEquals(4, session.steps.size);
        for (int i = 0; i < 3; i++) {
            SizeTracker step = (SizeTracker) session.steps.get(i);
            assertEquals(streets[i][0], step.title);
            assertEquals(streets[i][1], step.code);
            assertEquals(turns[i][0], step.getManeuver().side);
            assertEquals(turns[i][1], step.getManeuver().variant);
            assertFalse(step.enabled);
        }
        assertEquals("centre ville", ((SizeTracker) session.steps.get(1)).label);
        SizeTracker arrival = (SizeTracker) session.steps.get(3);
        assertTrue(arrival.enabled);
        assertEquals("Impasse des Roses", arrival.title);

        // Without a fix the canvas simulates: # steps through the items, past the last one.
        GpsManager.MapCanvas canvas = session.canvas;
        assertTrue(canvas.simulated);
        for (int i = 0; i < 6; i++) {
            canvas.keyPressed(35);
        }
        assertEquals(session.steps.size, session.stepIndex);

        // The first fix starts live guidance; a drive along the route, 10 m a fix.
        canvas.onGpsState((byte) 0);
        assertFalse(canvas.simulated);
        int lastTurn = 0;
        int lastRemaining = Integer.MAX_VALUE;
        int lastTotal = Integer.MAX_VALUE;
        for (int i = 0; i < cursor.edgeCount() && !session.routeFinished; i++) {
            int start = i == 0 ? cursor.startDistance : 0;
            int end = i == cursor.edgeCount() - 1 ? cursor.cache.length(cursor.edgeAt(i) >> 1) - cursor.endOffset
                    : cursor.cache.length(cursor.edgeAt(i) >> 1);
            for (int metres = start; metres <= end && !session.routeFinished; metres += 10) {
                drive(session, cursor.edgeAt(i), metres);
                if (i == 0) {
                    // The road title shows the avenue's road number.
                    assertEquals("Avenue De La République - D 820", Emulator.field(canvas, "routeTitle"));
                }
                RouteInfo info = session.drivingInfo;
                int turn = info.getTurnId();
                assertTrue(turn == lastTurn || turn == lastTurn + 1);
                if (turn == lastTurn) {
                    assertTrue(info.getRemainingDistance() < lastRemaining);
                }
                int remaining = info.getRemainingDistance();
                assertEquals(remaining > 300 ? 3 : remaining > 100 ? 4 : remaining > 30 ? 5 : 6, info.state);
                assertTrue(info.getTotalDistance() < lastTotal);
                assertSame(session.steps.get(turn), canvas.currentStep);
                assertEquals(turn, canvas.stepIndex);
                assertNotNull(info.getRemainingTime(true));
                lastTurn = turn;
                lastRemaining = remaining;
                lastTotal = info.getTotalDistance();
            }
        }
        assertEquals(3, lastTurn);
        assertTrue(session.routeFinished);
        assertTrue(lastTotal <= 20);

        // # and * walk the map centre along the route from the vehicle's edge, edge by edge.
        canvas.keyPressed(35);
        assertEquals(cursor.edgeCount() - 1, canvas.selectedIndex);
        List<Integer> edges = new ArrayList<Integer>();
        for (int i = 0; i < 14; i++) {
            canvas.keyPressed(42);
            if (!edges.contains(canvas.selectedIndex)) {
                edges.add(canvas.selectedIndex);
            }
        }
        assertEquals("[3, 2, 1, 0]", edges.toString());
        for (int i = 0; i < 14; i++) {
            canvas.keyPressed(35);
            if (!edges.contains(canvas.selectedIndex + 10)) {
                edges.add(canvas.selectedIndex + 10);
            }
        }
        assertEquals("[3, 2, 1, 0, 10, 11, 12, 13]", edges.toString());
    }

    @Test
    public void leavingTheRouteAsksForANewOne() throws Exception {
        RouteSession session = open();
        session.canvas.onGpsState((byte) 0);
        Recorder recorder = new Recorder();
        session.cacheEntry.addListener(recorder);
        drive(session, session.cursor.edgeAt(0), 0);
        // Cours Lafayette north of the centre is off the route: the third fix there asks again.
        int away = 2 * Emulator.link("Cours Lafayette", 44, 54);
        drive(session, away, 30);
        drive(session, away, 40);
        assertFalse(recorder.calls.contains("reroute"));
        drive(session, away, 50);
        assertEquals("[update 3, update 2, update 2, reroute, update 2]", recorder.calls.toString());
        waitUntil(() -> RouteSession.active != session && RouteSession.active != null);
        RouteSession rerouted = RouteSession.active;
        assertEquals("Impasse des Roses", rerouted.destinationName);

        // When the server cannot be reached, the drive stays off its route: rerouting impossible.
        recorder.calls.clear();
        rerouted.canvas.onGpsState((byte) 0);
        rerouted.cacheEntry.addListener(recorder);
        Config.getInstance().serverUrl = "http://127.0.0.1:1";
        int further = 2 * Emulator.link("Cours Lafayette", 54, 64);
        for (int i = 0; i < 3; i++) {
            drive(rerouted, further, 10 * i);
        }
        waitUntil(() -> rerouted.rerouteFailed);
        drive(rerouted, further, 40);
        assertEquals("[update 2, update 2, reroute]", recorder.calls.subList(0, 3).toString());
        assertEquals("impossible 2", recorder.calls.get(recorder.calls.size() - 1));
        assertSame(rerouted, RouteSession.active);
    }

    @Test
    public void trafficOnTheRouteIsCollectedAndShown() throws Exception {
        RouteSession session = open();
        session.canvas.onGpsState((byte) 0);
        ObjectList events = new ObjectList();
        session.cacheEntry.collect(events, session.cursor, 0, session.cursor.edgeCount() - 1);
        assertEquals(2, events.size);
        assertEquals("Rue Voltaire", ((TrafficEvent) events.get(0)).street);
        assertEquals("Rue Saint-Jacques", ((TrafficEvent) events.get(1)).street);
        // Boulevard du Nord's accident is not on the route; the last edge has none.
        events.clear();
        session.cacheEntry.collect(events, session.cursor, 3, 3);
        assertEquals(0, events.size);
        assertNotNull(Emulator.field(session.canvas, "trafficCommand"));
        // Update traffic info refreshes the events; the Traffic command stays, and so does FIRE's summary.
        session.trafficService.refresh();

        // FIRE shows the summary, which takes the canvas's place as listener.
        session.handleCenterKey();
        TrafficView view = (TrafficView) RouteSession.activeListener;
        assertEquals(2, view.size());
        assertEquals("Rue Voltaire: Roadworks, one lane closed", view.getString(0));

        // Past Rue Voltaire a refresh from the server tells of the event still ahead only.
        Recorder recorder = new Recorder();
        session.cacheEntry.addListener(recorder);
        drive(session, session.cursor.edgeAt(2), 10);
        recorder.calls.clear();
        session.trafficService.refresh();
        assertEquals("[traffic Rue Saint-Jacques 1]", recorder.calls.toString());
        assertEquals(1, view.size());
        drive(session, session.cursor.edgeAt(3), 10);
        recorder.calls.clear();
        session.trafficService.refresh();
        assertEquals("[no traffic]", recorder.calls.toString());
        assertEquals(0, view.size());
    }
}
