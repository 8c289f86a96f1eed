package unnamed;

/**
 * A listener of a route's CacheEntry: it is told of the traffic events on the route.
 */
public interface RouteListener {
    void onTraffic(TrafficEvent event, int severity);

    /** No traffic event lies on the route any more. */
    void onTrafficEnd();
}
