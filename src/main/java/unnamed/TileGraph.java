package unnamed;

/**
 * The drawable features of the downloaded tiles: one element per link of the road network.
 * Attributes and the street a feature belongs to are read by edge number (2 * element +
 * direction), its extent and its polyline by element.
 */
public final class TileGraph {
    private LruCache cache;

    public TileGraph(LruCache cache) {
        this.cache = cache;
    }

    /** The name attribute where the edge starts; 0 for none. */
    public final short getStartAttribute(int edge) {
        int nameId = cache.getNameId(edge >> 1);
        return nameId < 0 ? 0 : AttributeCodec.encode(nameId);
    }

    /** The name attribute where the edge ends; streets keep their name along a link. */
    public final short getEndAttribute(int edge) {
        return getStartAttribute(edge);
    }

    /** The street the edge belongs to, -1 for none. */
    public final int getPrimaryLink(int edge) {
        return cache.getStreet(edge >> 1);
    }

    public final int getSecondaryLink(int edge) {
        return -1;
    }

    /** The extent of element i. */
    public final void readElement(int i, GeodesicBoundingBox out) {
        GeoPoint[] shape = cache.getShape(i);
        if (shape == null) {
            out.clear();
            return;
        }
        out.setFromPoints(shape, shape.length);
    }

    /** Element i's polyline in screen coordinates. */
    public final void readSegments(int i, MapTransform transform, RouteSegments out) {
        GeoPoint[] shape = cache.getShape(i);
        out.clear();
        if (shape == null) {
            return;
        }
        out.setSize(shape.length);
        for (int k = 0; k < shape.length; k++) {
            transform.toScreenInto(shape[k], out.pointAt(k));
        }
    }
}
