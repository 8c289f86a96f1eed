package unnamed;

/**
 * A reference to one link of the road network: its cache and its link id (position, -1 for
 * none).
 */
public class RouteRef {
    public int position = -1;
    public LruCache cache;

    /** Link length in whole metres, 0 without a link. */
    public final int length() {
        return cache == null ? 0 : cache.length(position);
    }

    /** The link's shape in stored order. */
    public final Route getRoute() {
        Route route = new Route();
        if (cache != null) {
            cache.fillRoute(position, route);
        }
        return route;
    }

    public final String getName() {
        return cache == null ? "" : cache.getName(position);
    }

    public final String getPrefix() {
        return cache == null ? "" : cache.getAlternativeName(position);
    }

    public final String getSuffix() {
        return cache == null ? "" : cache.getLabel(position);
    }
}
