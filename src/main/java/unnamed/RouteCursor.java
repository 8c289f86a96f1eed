package unnamed;

/**
 * A computed route: its directed edges (2 * link + direction, links of the road cache), the
 * offset where it starts on the first edge and the metres of the last edge it leaves undriven.
 */
public final class RouteCursor {
    /** The road cache the edges refer to. */
    public LruCache cache;
    /** Metres from the first edge's start to the route's start. */
    public int startDistance;
    /** Metres of the last edge past the route's end. */
    public int endOffset;
    /** Label placement (RoutePlanner.findRoute) writes the element it chose here. */
    public int candidateId;
    private int[] edges;
    private GeoPoint startPoint;
    private GeoPoint endPoint;

    /** An empty route, a result holder for RoutePlanner. */
    public RouteCursor() {
        this(null, new int[0], 0, 0, new GeoPoint(), new GeoPoint());
    }

    public RouteCursor(LruCache cache, int[] edges, int startDistance, int endOffset, GeoPoint startPoint,
            GeoPoint endPoint) {
        this.cache = cache;
        this.edges = edges;
        this.startDistance = startDistance;
        this.endOffset = endOffset;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    public final int edgeAt(int index) {
        return edges[index];
    }

    public final int edgeCount() {
        return edges.length;
    }

    /**
     * The number of the route's last edge, 2 * link + direction: half of it is the link whose
     * length (cache.length) the route ends on, endOffset before its end.
     */
    public final int lastEdge() {
        return edges.length == 0 ? 0 : edges[edges.length - 1];
    }

    public final int getStartDistance() {
        return startDistance;
    }

    /**
     * The distance left on the last edge once a walk along the route has passed its end: none. A
     * walk there is moved back by endOffset.
     */
    public final Distance getEndEdge() {
        return new Distance(0);
    }

    /** The index of the edge on the route, -1 when the route does not use it. */
    public final int lookup(int edge, boolean exact) {
        for (int i = 0; i < edges.length; i++) {
            if (edges[i] == edge) {
                return i;
            }
        }
        return -1;
    }

    public final void getStartPoint(GeoPoint out) {
        out.set(startPoint);
    }

    public final void getEndPoint(GeoPoint out) {
        out.set(endPoint);
    }
}
