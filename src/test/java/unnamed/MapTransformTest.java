/*
 * Checks MapTransform after fit has mapped a geographic box onto a 240 x 240 screen. It covers the
 * round trip from the screen and back, orientation, equal scale north and south of the equator, a
 * 90-degree turn, and the cleared result for an invalid point. fitted builds the shared transform
 * around the town centre and asserts that fit succeeds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTransformTest {

    // A 2 x 2 km area around the town centre on a 240 x 240 screen.
    private static final GeoPoint CENTRE = new GeoPoint(144000, 4360000);

    private static MapTransform fitted() {
        // 2400 by 1800 units: at 43.6 N that is about 1.9 km east-west and 2.0 km north-south.
        GeodesicBoundingBox world = new GeodesicBoundingBox(CENTRE, 2400, 1800);
        MapTransform transform = new MapTransform();
        assertTrue(transform.fit(world, new RouteBounds(0, 0, 240, 240), 0, false));
        return transform;
    }

    @Test
    public void projectsToTheScreenAndBack() {
        MapTransform transform = fitted();
        RouteBuilder centre = transform.toScreen(CENTRE);
        // The centre of the box lands on the middle of the screen, (120, 120).
        assertEquals(120, centre.x, 1);
        assertEquals(120, centre.y, 1);
        GeoPoint[] points = {new GeoPoint(144500, 4360300), new GeoPoint(143100, 4359200), new GeoPoint(145100, 4360850)};
        for (int i = 0; i < points.length; i++) {
            RouteBuilder s = transform.toScreen(points[i]);
            GeoPoint back = transform.toWorld(s);
            // One pixel is about 10 units here.
            assertEquals(points[i].longitude, back.longitude, 15);
            assertEquals(points[i].latitude, back.latitude, 15);
        }
        // East is right and north is up (y grows upward).
        RouteBuilder ne = transform.toScreen(points[0]);
        // East of the centre means a larger x.
        assertTrue(ne.x > centre.x);
        assertTrue(ne.y > centre.y);
    }

    @Test
    public void southernAndRotatedMapsKeepTheirScale() {
        // The same area mirrored south of the equator has the same scale.
        GeoPoint south = new GeoPoint(144000, -4360000);
        MapTransform transform = new MapTransform();
        assertTrue(transform.fit(new GeodesicBoundingBox(south, 2400, 1800), new RouteBounds(0, 0, 240, 240), 0, false));
        RouteBuilder east = fitted().toScreen(new GeoPoint(145200, 4360000));
        // The same longitude offset gives the same screen x, so the scale does not depend on the
        // sign of the latitude.
        assertEquals(east.x, transform.toScreen(new GeoPoint(145200, -4360000)).x);
        // A country-sized area turned by 90 degrees: north goes to the left, east down.
        GeodesicBoundingBox country = new GeodesicBoundingBox(CENTRE, 300000, 1500000);
        assertTrue(transform.fit(country, new RouteBounds(0, 0, 240, 240), 0, false));
        RouteBuilder north = transform.toScreen(new GeoPoint(144000, 4960000));
        east = transform.toScreen(new GeoPoint(244000, 4360000));
        // The turn maps (x, y) to (240 - y, x). The north point at (120, north.y) goes to (240 -
        // north.y, 120), and the east point at (east.x, 120) goes to (120, east.x).
        assertTrue(transform.fit(country, new RouteBounds(0, 0, 240, 240), 90, false));
        RouteBuilder turned = transform.toScreen(new GeoPoint(144000, 4960000));
        assertEquals(240 - north.y, turned.x, 2);
        assertEquals(120, turned.y, 1);
        turned = transform.toScreen(new GeoPoint(244000, 4360000));
        assertEquals(120, turned.x, 1);
        assertEquals(east.x, turned.y, 1);
    }

    @Test
    public void invalidPointsGiveAClearedResult() {
        MapTransform transform = fitted();
        GeoPoint invalid = new GeoPoint();
        invalid.invalidate();
        RouteBuilder s = new RouteBuilder(5, 5);
        // toScreenInto writes into the given builder, so the invalid point must zero the preset 5,
        // 5 instead of leaving them.
        transform.toScreenInto(invalid, s);
        assertEquals(0, s.x);
        assertEquals(0, s.y);
    }
}
