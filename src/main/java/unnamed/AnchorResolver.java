package unnamed;

/**
 * Resolves a step's maneuver on the route: the side and icon variant of the turn at a node.
 */
public final class AnchorResolver {

    /**
     * node is the index of the edge before the turn; the turn angle (right positive) gives the
     * side and the variant: under 20 degrees straight, 60 slight, 120 turn, 160 sharp, else U-turn.
     */
    public static Anchor resolve(int type, RouteCursor cursor, int node, int direction) throws RouteException {
        if (node < 0 || node >= cursor.edgeCount() - 1) {
            throw new RouteException("no turn at node " + node);
        }
        Anchor anchor = new Anchor();
        anchor.type = type;
        anchor.side = direction < 0 ? 0 : 1;
        int angle = Math.abs(direction);
        anchor.variant = angle < 20 ? 0 : angle < 60 ? 1 : angle < 120 ? 2 : angle < 160 ? 3 : 4;
        return anchor;
    }
}
