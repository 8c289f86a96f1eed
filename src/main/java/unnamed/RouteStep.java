package unnamed;

/**
 * One instruction of a route as the server gives it: the maneuver at the start of the edge
 * nodeIndex (the last step, the arrival, at edgeCount), with the stretch that leads to it.
 */
public final class RouteStep {
    public int id;
    /** Kinds that end a guidance segment (RouteSegmentBuilder); 5 ends it at this step. */
    public int kind = 5;
    public int nextKind = 5;
    /** Turn angle in degrees, right positive. */
    public int direction;
    /** The exit angle in degrees, the step's third counter. */
    public int description;
    private Anchor maneuver = new Anchor();
    private int nodeIndex;
    private int startHeading;
    private int endHeading;
    private int length;
    private int time;
    private int trafficTime;
    private GeoPoint point;
    private boolean last;

    public RouteStep(int id, int type, int nodeIndex, int direction, int description, int startHeading,
            int endHeading, int length, int time, int trafficTime, GeoPoint point, boolean last) {
        this.id = id;
        this.maneuver.type = type;
        this.nodeIndex = nodeIndex;
        this.direction = direction;
        this.description = description;
        this.startHeading = startHeading;
        this.endHeading = endHeading;
        this.length = length;
        this.time = time;
        this.trafficTime = trafficTime;
        this.point = point;
        this.last = last;
    }

    public final boolean isLast() {
        return last;
    }

    /** Seconds to drive the stretch; withTraffic adds the traffic delays. */
    public final int getLength(boolean withTraffic) {
        return withTraffic ? trafficTime : time;
    }

    /** 0 the stretch's metres, 1 the metres already used of them (none), 2 its window. */
    public final int getValue(int index) {
        return index == 1 ? 0 : length;
    }

    public final Anchor getManeuver() {
        return maneuver;
    }

    /** The maneuver type is the step's mode. */
    public final int getModeType(int hint) {
        return maneuver.type;
    }

    /** The edge the maneuver leads into; with incoming set the edge before it. */
    public final int getNodeIndex(boolean incoming) {
        return incoming ? nodeIndex - 1 : nodeIndex;
    }

    public final void getStartPoint(GeoPoint out) {
        out.set(point);
    }

    public final void getEndPoint(GeoPoint out) {
        out.set(point);
    }

    public final void getStartDirection(Heading out) {
        out.setDegrees(startHeading);
    }

    public final void getEndDirection(Heading out) {
        out.setDegrees(endHeading);
    }
}
