package unnamed;

/**
 * A possible position of the vehicle: an edge offset with the cost of reaching it (fixed point,
 * lower is better) and the edge the walk to it started from.
 */
public final class Candidate extends EdgeOffset {
    public int cost;
    public final EdgeOffset edge = new EdgeOffset();

    public final void setCandidate(LruCache cache, int link, int distance, Side side, int cost, EdgeOffset origin) {
        this.setEdge(link, cache, side);
        this.distance = FixedMath.toFixed(distance);
        this.cost = cost;
        this.edge.copyFrom(origin);
    }

    public final void setFrom(EdgeOffset source, EdgeOffset origin, int cost) {
        this.copyFrom(source);
        this.cost = cost;
        this.edge.copyFrom(origin);
    }

    public final void copyFrom(Candidate other) {
        this.copyFrom((EdgeOffset) other);
        this.cost = other.cost;
        this.edge.copyFrom(other.edge);
    }
}
