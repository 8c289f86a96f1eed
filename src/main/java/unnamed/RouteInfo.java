package unnamed;

/**
 * The guidance state that the route's CacheEntry computes from each matched position. state: 0
 * no position, 1 no road matched, 2 off the route, 3 on the route, 4, 5 and 6 nearing the next
 * maneuver (under 300, 100 and 30 m).
 */
public final class RouteInfo {
    public int state;
    /** The matched position on the road. */
    public EdgeOffset routeRef = new EdgeOffset();
    public GeoPoint lastLocation = new GeoPoint();
    /** Maneuvers left after the next one. */
    public int pendingTurns;
    /** The route edge of the last position on the route. */
    public int edgeIndex;
    boolean matched;
    int heading;
    int remainingDistance = -1;
    int turnId = -1;
    int nextTurnDistance = -1;
    int directDistance = -1;
    int totalDistance = -1;
    long trafficTime = -1;

    public final boolean hasValidLocation() {
        return matched;
    }

    /** Compass degrees of the drive. */
    public final int getHeading() {
        return heading;
    }

    /** Metres to the next maneuver, -1 when unknown. */
    public final int getRemainingDistance() {
        return remainingDistance;
    }

    /** The next maneuver's step index, -1 when none. */
    public final int getTurnId() {
        return turnId;
    }

    /** Metres from the next maneuver to the one after it, -1 when none. */
    public final int getNextTurnDistance() {
        return nextTurnDistance;
    }

    /** Metres to the destination in a straight line, -1 when unknown. */
    public final int getDirectDistance() {
        return directDistance;
    }

    /** Metres left along the route, -1 when unknown. */
    public final int getTotalDistance() {
        return totalDistance;
    }

    /** Time left to the destination with the traffic delays, null when unknown. */
    public final Duration getRemainingTime(boolean traffic) {
        return trafficTime < 0 ? null : new Duration(trafficTime);
    }

    /** The road of the matched position, null without one. */
    public final RouteRef getCurrentRoad() {
        return matched ? routeRef : null;
    }

    /** Forgets the maneuver ahead. */
    public final void reset() {
        turnId = -1;
        remainingDistance = -1;
        nextTurnDistance = -1;
    }
}
