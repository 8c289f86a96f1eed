package unnamed;

/**
 * The application's caches: the road network downloaded from the map server.
 */
public final class CacheRegistry {
    public LruCache tileCache = new LruCache();
    /** The running route's entry, null without a route. */
    public CacheEntry defaultEntry;

    /** The entry whose traffic events are searched on the route; null without a route. */
    public final CacheEntry findDefaultEntry() {
        return defaultEntry;
    }
}
