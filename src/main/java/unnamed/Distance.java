package unnamed;

/**
 * A distance in whole metres.
 */
public final class Distance {
    public int value;

    public Distance(int value) {
        this.value = value;
    }

    /** The same distance as an edge's (RouteCursor.getEndEdge). */
    public final boolean equalsEdge(Distance edge) {
        return value == edge.value;
    }

    /**
     * Metres to miles, e.g. 3219 gives 2.
     */
    public static int toMiles(int metres) {
        return (int) (metres * 1000L / 1609344L);
    }

    /**
     * Metres to yards, e.g. 100 gives 109.
     */
    public static int toYards(int metres) {
        return (int) (metres * 10000L / 9144L);
    }
}
