package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoPointTest {

    // The town centre (1.44 E, 43.60 N) in 1e-5 degree.
    private static final GeoPoint CENTRE = new GeoPoint(144000, 4360000);

    @Test
    public void distancesOnKnownCoordinates() {
        // 0.01 degree of latitude is 1113 m; of longitude at 43.6 N, 806 m.
        GeoPoint north = new GeoPoint(144000, 4361000);
        GeoPoint east = new GeoPoint(145000, 4360000);
        assertEquals(1113, CENTRE.fastDistance(north), 2);
        assertEquals(806, CENTRE.fastDistance(east), 2);
        assertEquals(CENTRE.fastDistance(east), east.fastDistance(CENTRE));
        assertEquals(FixedMath.toFixed(1113), CENTRE.preciseDistance(north), FixedMath.toFixed(3));
        // 1 km east and 1 km north: sqrt(2) km.
        GeoPoint diagonal = new GeoPoint(144000 + 1241, 4360000 + 899);
        assertEquals(1414, CENTRE.fastDistance(diagonal), 6);
        // Half a degree north; 0.01 degree east as far south of the equator; and 8 degrees east,
        // past the largest fixed-point distance.
        assertEquals(FixedMath.toFixed(55659), CENTRE.preciseDistance(new GeoPoint(144000, 4410000)), FixedMath.toFixed(3));
        assertEquals(806, new GeoPoint(144000, -4360000).fastDistance(new GeoPoint(145000, -4360000)), 2);
        assertEquals(FixedMath.toFixed(524287), CENTRE.preciseDistance(new GeoPoint(944000, 4360000)));
    }

    @Test
    public void bearingsAreCompassBearings() {
        // North 0, east 90, south 180, west -90, both on short hops and on long ones.
        int[] deltas = {100, 5000};
        for (int i = 0; i < deltas.length; i++) {
            int d = deltas[i];
            assertEquals(0, CENTRE.bearingTo(new GeoPoint(144000, 4360000 + d)));
            assertEquals(90, CENTRE.bearingTo(new GeoPoint(144000 + d, 4360000)));
            assertEquals(180, CENTRE.bearingTo(new GeoPoint(144000, 4360000 - d)));
            assertEquals(-90, CENTRE.bearingTo(new GeoPoint(144000 - d, 4360000)));
        }
        // 1 km east and 1 km north is north-east.
        assertEquals(45, CENTRE.bearingTo(new GeoPoint(144000 + 1241, 4360000 + 899)), 1);
        assertEquals(-135, CENTRE.bearingTo(new GeoPoint(144000 - 1241, 4360000 - 899)), 1);
    }

    @Test
    public void movesByMetresAndComesBack() {
        GeoPoint p = CENTRE.offsetLatitude(1113, true);
        assertEquals(4361000, p.latitude, 2);
        assertEquals(4360000, CENTRE.latitude);
        GeoPoint q = new GeoPoint(CENTRE);
        q.moveLongitude(806, true);
        assertEquals(145000, q.longitude, 3);
        // Half a kilometre at heading 30: about 433 m north and 250 m east.
        GeoPoint r = new GeoPoint(CENTRE).move(500, true, true, new Heading(30), true);
        assertEquals(30, CENTRE.bearingTo(r), 1);
        assertEquals(500, CENTRE.fastDistance(r), 3);
    }
}
