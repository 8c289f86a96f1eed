/*
 * Exercises GeodesicBoundingBox on plain integer corners: corners given in any order,
 * intersection, union and containment, edges that only touch, growth around a point, and boxes
 * built from a centre and a size. The box helper builds a box from two corner points. assertBox
 * checks that a box is valid and that its min and max corners match, with longitude as x and
 * latitude as y.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeodesicBoundingBoxTest {

    private static GeodesicBoundingBox box(int x0, int y0, int x1, int y1) {
        return new GeodesicBoundingBox(new GeoPoint(x0, y0), new GeoPoint(x1, y1));
    }

    private static void assertBox(int x0, int y0, int x1, int y1, GeodesicBoundingBox b) {
        assertTrue(b.valid);
        assertEquals(x0, b.minCorner.longitude);
        assertEquals(y0, b.minCorner.latitude);
        assertEquals(x1, b.maxCorner.longitude);
        assertEquals(y1, b.maxCorner.latitude);
    }

    @Test
    public void intersectionUnionAndContainment() {
        // Corners in any order are normalized.
        GeodesicBoundingBox a = box(200, 300, 0, 0);
        GeodesicBoundingBox b = box(100, 100, 400, 500);
        assertBox(0, 0, 200, 300, a);
        assertTrue(a.intersects(b));
        // a is (0,0)-(200,300) and b is (100,100)-(400,500). The overlap takes the larger of the
        // minima and the smaller of the maxima: (100,100)-(200,300).
        assertBox(100, 100, 200, 300, a.intersect(b));

        GeodesicBoundingBox c = box(500, 600, 700, 800);
        assertFalse(a.intersects(c));
        // Disjoint boxes give back a box flagged invalid, which the test reads without a null
        // check.
        assertFalse(a.intersect(c).valid);

        // union changes its first argument, so a copy is taken to keep a unchanged for the
        // containment checks below.
        GeodesicBoundingBox u = new GeodesicBoundingBox(a);
        GeodesicBoundingBox.union(u, c);
        assertBox(0, 0, 700, 800, u);
        assertTrue(u.containsBox(a));
        assertTrue(u.containsBox(c));
        assertFalse(a.containsBox(u));
        GeodesicBoundingBox empty = new GeodesicBoundingBox();
        // An empty, invalid box unioned with c takes exactly c's corners.
        GeodesicBoundingBox.union(empty, c);
        assertBox(500, 600, 700, 800, empty);
    }

    @Test
    public void touchingBoxesShareTheirEdge() {
        GeodesicBoundingBox a = box(0, 0, 100, 100);
        GeodesicBoundingBox b = box(100, 0, 200, 100);
        assertTrue(a.intersects(b));
        // Edges count as inside: boxes sharing the line x = 100 intersect in a zero-width box that
        // is still valid.
        assertBox(100, 0, 100, 100, a.intersect(b));
        assertTrue(a.containsPoint(new GeoPoint(100, 50)));
        assertFalse(a.containsPoint(new GeoPoint(101, 50)));
    }

    @Test
    public void growsAroundPointsAndCentres() {
        GeodesicBoundingBox a = box(0, 0, 10, 10);
        a.expandToInclude(new GeoPoint(-5, 20));
        assertBox(-5, 0, 10, 20, a);
        a.setCenterAndSize(new GeoPoint(144000, 4360000), 600, 400);
        // 600 by 400 around (144000, 4360000) puts half of each, 300 and 200, on either side of
        // the centre.
        assertBox(143700, 4359800, 144300, 4360200, a);
        GeoPoint centre = new GeoPoint();
        a.copyCenterTo(centre);
        assertEquals(144000, centre.longitude);
        assertEquals(4360000, centre.latitude);
        // A box of 1 km either side of the centre: 0.009 degree of latitude each way.
        GeodesicBoundingBox d = new GeodesicBoundingBox(centre, new Distance(1000));
        // 1000 m of latitude is about 899 units each way, so the height is about 1798 units. The
        // width, measured along the bottom edge, is 2000 m.
        assertEquals(1798, d.getHeight(), 4);
        assertEquals(2000, d.minCorner.fastDistance(new GeoPoint(d.maxCorner.longitude, d.minCorner.latitude)), 4);
        a.clear();
        assertFalse(a.valid);
    }
}
