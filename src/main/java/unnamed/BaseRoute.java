package unnamed;

/**
 * Base of the route options (RouteOption): the waypoint the route starts from.
 */
public class BaseRoute {
    public Waypoint start;

    public BaseRoute(BaseRoute other) {
        start = other.start;
    }

    /** The waypoint may be null. */
    public BaseRoute(Waypoint start) {
        this.start = start;
    }
}
