/*
 * Follows progress along the open RouteSession. The constructor turns the edge lengths into
 * running route metres. onPosition places each matched position on those metres, picks the next
 * step and fills the session's RouteInfo with distances, a state and the traffic time, then
 * notifies the listeners. After three fixes on a road off the route it asks the session for a new
 * route, and it marks the route finished near the end. setEvents replaces the traffic events and
 * reports those still ahead. Notifications go to a copy of the listener list taken under its lock.
 */
package unnamed;

import java.util.Vector;

/**
 * The route's entry: the MapDataProvider that GpsManager gives each matched position. It places
 * the position on the route, fills the session's RouteInfo and tells its listeners; it also holds
 * the traffic events of the route.
 */
public final class CacheEntry implements MapDataProvider {
    /** Fixes off the route before a new route is asked for. */
    private static final int OFF_ROUTE_FIXES = 3;

    private RouteSession session;
    /**
     * Every add, remove and copy synchronizes on this list.
     */
    private ObjectList listeners = new ObjectList(2);
    private Vector events = new Vector();
    /** Route metres at the start of each edge; the last entry is where the last edge ends. */
    private int[] edgeStart;
    private int routeLength;
    private int offRoute;
    private boolean rerouting;
    private Route scratch = new Route();
    /**
     * A shapeStep of -1 means no shape is cached; shape and shapeBox are rebuilt only when a
     * different step is asked for.
     */
    private int shapeStep = -1;
    private Route shape;
    private GeodesicBoundingBox shapeBox;

    public CacheEntry(RouteSession session) {
        this.session = session;
        RouteCursor cursor = session.cursor;
        int count = cursor.edgeCount();
        // Example: edges of 120, 80 and 200 m with startDistance 30 give edgeStart 0, 90, 170 and
        // 370, because the route begins 30 m into its first edge.
        edgeStart = new int[count + 1];
        for (int i = 0; i < count; i++) {
            edgeStart[i + 1] = edgeStart[i] + cursor.cache.length(cursor.edgeAt(i) >> 1)
                    - (i == 0 ? cursor.startDistance : 0);
        }
        // With endOffset 50 the example gives routeLength 320, since the route ends before the
        // last edge does.
        routeLength = edgeStart[count] - cursor.endOffset;
    }

    public final String getTitle() {
        return session.destinationName;
    }

    public final void addListener(RouteListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(RouteListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** The route around the step's maneuver: the junctions before, at and after it. */
    public final Route getStepShape(int step) {
        if (step != shapeStep) {
            RouteCursor cursor = session.cursor;
            int node = Math.min(stepNode(step), cursor.edgeCount() - 1);
            shape = new Route();
            // Takes up to three points, at node-1, node and node+1, so only two at node 0. An
            // index equal to edgeCount uses the route's end point instead.
            for (int i = Math.max(node - 1, 0); i <= node + 1; i++) {
                GeoPoint point = new GeoPoint();
                if (i < cursor.edgeCount()) {
                    cursor.cache.getNodePosition(cursor.edgeAt(i), point, scratch);
                } else {
                    cursor.getEndPoint(point);
                }
                shape.addPoint(point);
            }
            GeoPoint[] points = new GeoPoint[shape.size];
            for (int i = 0; i < points.length; i++) {
                points[i] = shape.getPoint(i);
            }
            shapeBox = new GeodesicBoundingBox(points);
            shapeStep = step;
        }
        return shape;
    }

    /** The box the step's shape fills. */
    public final GeodesicBoundingBox getStepBox(int step) {
        // Called for the side effect of refreshing shapeBox when the step changes.
        getStepShape(step);
        return shapeBox;
    }

    /** Adds each traffic event that lies on one of the route's edges first to last. */
    public final void collect(ObjectList out, RouteCursor route, int firstEdge, int lastEdge) {
        for (int e = 0; e < events.size(); e++) {
            TrafficEvent event = (TrafficEvent) events.elementAt(e);
            // The break adds an event only once, even when it lies on several of the edges.
            for (int i = firstEdge; i <= lastEdge; i++) {
                if (event.isOn(route.edgeAt(i) >> 1)) {
                    out.add(event);
                    break;
                }
            }
        }
    }

    /** Replaces the traffic events and tells the listeners of those ahead on the route. */
    public final void setEvents(Vector events) {
        this.events = events;
        ObjectList ahead = new ObjectList();
        // Events ahead are counted from the matched edge, or from the first edge before any
        // position is known.
        collect(ahead, session.cursor, session.drivingInfo == null ? 0 : session.drivingInfo.edgeIndex,
                session.cursor.edgeCount() - 1);
        RouteListener[] targets = listeners();
        for (int i = 0; i < targets.length; i++) {
            for (int e = 0; e < ahead.size; e++) {
                TrafficEvent event = (TrafficEvent) ahead.get(e);
                targets[i].onTraffic(event, event.severity);
            }
            if (ahead.size == 0) {
                targets[i].onTrafficEnd();
            }
        }
    }

    private RouteListener[] listeners() {
        synchronized (listeners) {
            RouteListener[] copy = new RouteListener[listeners.size];
            for (int i = 0; i < copy.length; i++) {
                copy[i] = (RouteListener) listeners.get(i);
            }
            return copy;
        }
    }

    /** The route metres where the step's maneuver lies; the last step lies at the route's end. */
    private int stepPosition(int step) {
        RouteStep raw = (RouteStep) session.rawSteps.get(step);
        // Example: a step at node 1 lies at edgeStart[1], which is 90 m in the example above.
        return raw.isLast() ? routeLength : edgeStart[raw.getNodeIndex(false)];
    }

    private int stepNode(int step) {
        return ((RouteStep) session.rawSteps.get(step)).getNodeIndex(false);
    }

    public final void onPosition(EdgeOffset edgeOffset, Sample sample, boolean pathValid) {
        RouteInfo info = session.drivingInfo;
        RouteCursor cursor = session.cursor;
        if (info == null) {
            return;
        }
        info.lastLocation.set(sample);
        // edge stays -1 unless the cursor finds the matched offset's key on this route.
        info.matched = edgeOffset != null && edgeOffset.isSet();
        int edge = -1;
        if (info.matched) {
            info.routeRef.copyFrom(edgeOffset);
            edge = cursor.lookup(edgeOffset.getKey(), true);
            // The heading comes from the matched road and is replaced by the GPS heading when the
            // sample carries one.
            info.heading = info.routeRef.advance(new GeoPoint(), scratch);
        }
        if (sample.hasHeading) {
            info.heading = sample.getHeading();
        }
        info.directDistance = sample.isValid() ? sample.fastDistance(session.destinationPoint) : -1;
        if (edge < 0) {
            info.reset();
            info.totalDistance = -1;
            // State 0 is no valid fix, 1 is a fix on no road, 2 is a road off the route. Only
            // state 2 increments offRoute, and an on-route fix resets it. The rerouting flag
            // allows one request until the route is found again, and a finished route never asks.
            info.state = !sample.isValid() ? 0 : !info.matched ? 1 : 2;
            if (info.state == 2 && ++offRoute >= OFF_ROUTE_FIXES && !rerouting && !session.routeFinished) {
                rerouting = true;
                RouteListener[] targets = listeners();
                for (int i = 0; i < targets.length; i++) {
                    if (targets[i] instanceof NavigationListener) {
                        ((NavigationListener) targets[i]).onRerouteRequested();
                    }
                }
                session.recalculateRoute(session.routeMode == 3);
            }
        } else {
            offRoute = 0;
            rerouting = false;
            session.rerouteFailed = false;
            info.edgeIndex = edge;
            // Example: distance 40 m on edge 1 gives position 90 + 40 = 130.
            int position = edgeStart[edge] + edgeOffset.getDistance() - (edge == 0 ? cursor.startDistance : 0);
            position = Math.max(0, Math.min(position, routeLength));
            int count = session.rawSteps.size;
            int step = 0;
            // Example: step positions 100, 170 and 320 with position 130 give step 1, remaining
            // 40, nextTurnDistance 150, totalDistance 190, pendingTurns 1 and state 5.
            while (step < count - 1 && stepPosition(step) <= position) {
                step++;
            }
            int remaining = stepPosition(step) - position;
            info.turnId = step;
            info.remainingDistance = remaining;
            info.nextTurnDistance = step < count - 1 ? stepPosition(step + 1) - stepPosition(step) : -1;
            info.totalDistance = routeLength - position;
            info.pendingTurns = count - 1 - step;
            info.state = remaining > 300 ? 3 : remaining > 100 ? 4 : remaining > 30 ? 5 : 6;
            SizeTracker tracker = (SizeTracker) session.steps.get(step);
            // The current step's tracker is marked as used by the distance covered within it.
            // trafficTime is its scaled size plus the full size of each later step.
            tracker.used = Math.max(0, tracker.total - remaining);
            info.trafficTime = tracker.getScaledSize(true).quantity;
            for (int i = step + 1; i < count; i++) {
                tracker = (SizeTracker) session.steps.get(i);
                info.trafficTime += tracker.getSize(true).quantity;
            }
            session.showStep(step);
        }
        RouteListener[] targets = listeners();
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] instanceof NavigationListener) {
                // While a requested reroute has failed and the position is still off the route,
                // listeners get onReroutingImpossible instead of the usual update.
                if (rerouting && session.rerouteFailed && edge < 0) {
                    ((NavigationListener) targets[i]).onReroutingImpossible(info);
                } else {
                    ((NavigationListener) targets[i]).updateFromRoute(this, info);
                }
            }
        }
        // Arrived within 20 m of the end; the listeners have seen the last distance.
        if (edge >= 0 && info.pendingTurns == 0 && info.remainingDistance <= 20) {
            // Once set, this also stops any later off-route fixes from asking for a new route.
            session.routeFinished = true;
        }
    }
}
