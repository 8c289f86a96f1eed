package unnamed;

/**
 * Base of the route options (RouteOption).
 */
public class BaseRoute {

    public BaseRoute(BaseRoute other) {
    }

    /** The waypoint the options start from; it may be null. */
    public BaseRoute(Waypoint start) {
    }
}
