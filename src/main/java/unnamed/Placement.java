package unnamed;

/**
 * A link taken in one direction of travel.
 */
public class Placement extends RouteRef {
    public Side side = Side.NONE;

    public Placement() {
    }

    public Placement(RouteRef ref) {
        this(ref, Side.NONE);
    }

    public Placement(RouteRef ref, Side side) {
        setEdge(ref.position, ref.cache, side);
    }

    public Placement(Placement other) {
        this(other, other.side);
    }

    public final void setEdge(int position, LruCache cache, Side side) {
        this.position = position;
        this.cache = cache;
        this.side = side;
    }

    public final boolean isValid() {
        return position >= 0 && cache != null;
    }

    /** The shape in stored order. */
    public final void fillRoute(Route route) {
        if (cache == null) {
            route.clear();
        } else {
            cache.fillRoute(position, route);
        }
    }

    /** The shape in the order of travel on the given side. */
    public final void assignSide(Side side, Route route) {
        fillRoute(route);
        if (side == Side.BACKWARD) {
            route.reverse();
        }
    }

    /** The cost of travelling the link forward: its length, or -1 when that way is closed. */
    public final int segmentCost(boolean walking) {
        return walking || cache.forwardIndex(position) != -1 ? length() : -1;
    }

    public final int reverseCost(boolean walking) {
        return walking || cache.backwardIndex(position) != -1 ? length() : -1;
    }

    /** The link id. */
    public final int getLinkId() {
        return position;
    }
}
