package unnamed;

/**
 * Receives the guidance that the route's MapDataProvider computes from each matched position.
 */
public interface NavigationListener {
    void updateFromRoute(MapDataProvider provider, RouteInfo drivingInfo);

    /** The drive has left the route; a new route is asked for. */
    void onRerouteRequested();

    void onReroutingImpossible(RouteInfo drivingInfo);
}
