package unnamed;

/**
 * The route overview: the bounds of the whole route and the server's picture of it (PNG).
 */
public final class RouteData {
    public GeodesicBoundingBox bounds;
    public byte[] imageData;

    public RouteData(GeodesicBoundingBox bounds, byte[] imageData) {
        this.bounds = bounds;
        this.imageData = imageData;
    }
}
