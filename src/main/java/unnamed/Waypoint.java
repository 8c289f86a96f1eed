package unnamed;

/**
 * A point a route passes: its location.
 */
public final class Waypoint {
    public GeoPoint location;

    public Waypoint(GeoPoint location) {
        this.location = location;
    }
}
