package unnamed;

/**
 * A map source: the road network it draws and the longest scale bar, in pixels, it shows.
 */
public final class MapData {
    public LruCache cache;
    public int scaleWidth;

    public MapData(LruCache cache, int scaleWidth) {
        this.cache = cache;
        this.scaleWidth = scaleWidth;
    }
}
