package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Map matching on a small network: a street going east through a junction with a side street
 * going north, and a one-way street close by to the north.
 */
public class PathPlannerTest {

    private CacheRegistry registry;
    private PathPlanner planner;
    private PlanInput input;
    private EdgeOffset out;

    private static GeoPoint[] shape(int lon0, int lat0, int lon1, int lat1) {
        return new GeoPoint[] {new GeoPoint(lon0, lat0), new GeoPoint(lon1, lat1)};
    }

    @Before
    public void setUp() {
        registry = new CacheRegistry();
        LruCache cache = registry.tileCache;
        cache.names.addElement("Main");
        cache.names.addElement("Side");
        cache.names.addElement("North");
        // Node 1 -- 2 -- 3 east along Main, node 2 -- 4 north along Side, 5 -> 6 one-way 100 m north.
        cache.addLink(0, 0, 0, -1, -1, 2, 3, 322, 1, 2, shape(144000, 4360000, 144400, 4360000));
        cache.addLink(1, 0, 0, -1, -1, 2, 3, 322, 2, 3, shape(144400, 4360000, 144800, 4360000));
        cache.addLink(2, 1, 1, -1, -1, 4, 3, 333, 2, 4, shape(144400, 4360000, 144400, 4360300));
        cache.addLink(3, 2, 2, -1, -1, 5, 1, 644, 5, 6, shape(144000, 4360090, 144800, 4360090));
        planner = new PathPlanner(registry, null, false, false);
        input = new PlanInput();
        out = new EdgeOffset();
    }

    /** One fix: where the vehicle is and where it heads. */
    private void fix(int lon, int lat, int heading) {
        GeoPoint point = new GeoPoint(lon, lat);
        input.distanceMoved = input.target.isValid() ? FixedMath.toFixed(input.target.fastDistance(point)) : 0;
        input.target.set(point);
        input.heading.setDegrees(heading);
        input.active = true;
        input.lookahead = FixedMath.toFixed(2);
        planner.update(input, new StuckFlag(), out);
    }

    @Test
    public void followsTheStreetThroughTheJunctionAndTurns() {
        // A little north of Main, heading east: Main forward, not the one-way street.
        fix(144040, 4360008, 90);
        assertTrue(out.isSet());
        assertEquals(0, out.getKey());
        for (int lon = 144080; lon <= 144360; lon += 40) {
            fix(lon, 4360006, 90);
            assertEquals("at " + lon, 0, out.getKey());
        }
        int before = out.getDistance();
        assertTrue(before > 250);
        // Past the junction, straight on along Main.
        fix(144440, 4360004, 90);
        fix(144480, 4360004, 90);
        assertEquals(2, out.getKey());
        assertTrue(out.getDistance() < 100);
    }

    @Test
    public void turnsNorthAtTheJunction() {
        for (int lon = 144200; lon <= 144380; lon += 40) {
            fix(lon, 4360003, 90);
        }
        assertEquals(0, out.getKey());
        fix(144402, 4360030, 0);
        fix(144403, 4360060, 0);
        fix(144402, 4360090, 0);
        assertEquals(4, out.getKey());
    }

    @Test
    public void headingWestMatchesTheBackwardEdge() {
        fix(144700, 4360005, 270);
        fix(144660, 4360005, 270);
        assertEquals(3, out.getKey());
        assertFalse(out.isForward());
        // Going back west on link 1 the offset counts from its east end.
        assertTrue(out.getDistance() < 150);
    }

    @Test
    public void nothingNearLeavesTheOutputCleared() {
        fix(150000, 4370000, 90);
        assertFalse(out.isSet());
    }

    @Test
    public void edgesAtTheNodes() {
        EdgeOffset main = new EdgeOffset(registry.tileCache, 0);
        Encoder edges = new Encoder(4);
        main.collectEdges(edges, true);
        // At node 2: on along Main, north along Side, and back along Main.
        assertEquals(3, edges.count);
        edges.clear();
        main.collectEdges(edges, false);
        assertEquals(2, edges.count);
        edges.clear();
        new EdgeOffset(registry.tileCache, 1).fillEdges(edges, false);
        // Back west along Main from node 2: the other edges leaving node 2 are east and north.
        assertEquals(2, edges.count);
        assertEquals(-1, new EdgeOffset(registry.tileCache, 7).findSide());
        assertEquals(6, new EdgeOffset(registry.tileCache, 6).findSide());
        assertTrue(new EdgeOffset(registry.tileCache, 2).equals(new EdgeOffset(registry.tileCache, 2, 100)));
        assertFalse(new EdgeOffset(registry.tileCache, 2).equals(new EdgeOffset(registry.tileCache, 3)));
    }

    @Test
    public void pathFromTheEdgeEndHoldsOnlyTheLastHeading() {
        // A link going east, then north from its middle point.
        registry.tileCache.addLink(4, 0, 0, -1, -1, 3, 3, 400, 7, 8, new GeoPoint[] {new GeoPoint(145000, 4360000),
                new GeoPoint(145200, 4360000), new GeoPoint(145200, 4360200)});
        Encoder path = new Encoder(8);
        assertTrue(new EdgeOffset(registry.tileCache, 8, 400).fillPath(path, new Route()));
        assertEquals(4, path.count);
        assertEquals(0, path.get(2));
        assertEquals(path.get(1), path.get(3));
    }
}
