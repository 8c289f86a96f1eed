package unnamed;

/**
 * Receives each map-matched position during a route. pathValid is false when the planner does
 * not trust the match.
 */
public interface PositionListener {
    void onPosition(EdgeOffset edgeOffset, Sample plannedSample, boolean pathValid);
}
