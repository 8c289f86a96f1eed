/*
 * Holds a position on one direction of a link: the link index and cache from Placement, a Side
 * (FORWARD, BACKWARD or NONE), and a fixed-point distance counted from where travel in that
 * direction begins. Constructors and setters either decode an edge number (link times two, plus
 * one for backward) or snap a coordinate onto the link's route, then clamp or check the distance
 * against length(). advance walks the route's points to interpolate the coordinate and bearing at
 * the offset. fillPath rewrites encoded route distances so they count from the offset, and getCost
 * scales the link cost by the part that remains. The edge must be set before a distance is stored,
 * because every bound check reads length() of the current edge.
 */
package unnamed;

public class EdgeOffset extends Placement {
    // fixed-point offset along the edge
    public int distance;

    /**
     * Only reorders the arguments for setEdge; the stored distance is kept and is not checked
     * against the new edge's length.
     */
    public final void setEdgeAt(LruCache lruCache, int position, Side side) {
        setEdge(position, lruCache, side);
    }

    /**
     * Snaps geoPoint onto the link's route; computeSide picks the direction from heading and
     * writes into holder the offset, already in fixed point and measured from that direction's
     * start.
     */
    public EdgeOffset(RouteRef routeRef, GeoPoint geoPoint, Heading heading) {
        super(routeRef);
        Holder holder = new Holder();
        // With false as the last argument computeSide cannot reach its null return, so side is
        // always set here.
        this.side = EdgeOffset.computeSide(routeRef, geoPoint, heading, holder, false);
        this.distance = holder.value;
    }

    /**
     * Copies the edge through Placement and the raw fixed-point distance; reading object.distance
     * makes a null argument fail.
     */
    public EdgeOffset(EdgeOffset object) throws NullPointerException {
        super(object);
        this.distance = object.distance;
    }

    public EdgeOffset() {
    }

    /**
     * n is in whole units and is clamped into [0, length()] of the edge that super has just set.
     */
    public EdgeOffset(RouteRef routeRef, int n, Side side) {
        super(routeRef, side);
        this.clampDistance(n);
    }

    /**
     * Clamps a whole-unit distance to [0, length()] and stores it in fixed point; a negative input
     * stores 0 without conversion. For length 120, n = 150 stores toFixed(120).
     */
    private void clampDistance(int n) {
        int n2;
        // length() reflects the current edge, so callers set the edge first, as setRouteDistance
        // and the int-keyed constructor do.
        int n3 = this.length();
        if (n < 0) {
            n2 = 0;
        } else {
            n2 = n > n3 ? n3 : n;
            n2 = FixedMath.toFixed(n2);
        }
        this.distance = n2;
    }

    /**
     * Takes the link index and cache from routeRef; n is in whole units and is clamped, never
     * rejected.
     */
    public final void setRouteDistance(RouteRef routeRef, int n, Side side) {
        this.setEdge(routeRef.position, routeRef.cache, side);
        this.clampDistance(n);
    }

    public EdgeOffset(LruCache lruCache, int n, int n2) {
        Side side;
        // Decodes an edge number: half of it is the link index and the low bit picks the
        // direction, so 7 gives link 3 BACKWARD and 6 gives link 3 FORWARD, while -1 means no edge
        // with Side.NONE. This inverts getKey.
        int n3 = n == -1 ? -1 : n / 2;
        if (n == -1) {
            side = Side.NONE;
        } else {
            side = n % 2 == 0 ? Side.FORWARD : Side.BACKWARD;
        }
        this.setEdge(n3, lruCache, side);
        this.clampDistance(n2);
    }

    /**
     * Same decoding and clamping as the three-argument constructor, applied to an existing object.
     */
    public final void setSideEdge(LruCache lruCache, int n, int n2) {
        Side side;
        int n3 = n == -1 ? -1 : n / 2;
        if (n == -1) {
            side = Side.NONE;
        } else {
            side = n % 2 == 0 ? Side.FORWARD : Side.BACKWARD;
        }
        this.setEdge(n3, lruCache, side);
        this.clampDistance(n2);
    }

    /**
     * Decodes the edge number as above but never assigns distance, so it keeps its default of 0.
     */
    public EdgeOffset(LruCache lruCache, int n) throws IllegalArgumentException {
        Side side;
        int n2 = n == -1 ? -1 : n / 2;
        if (n == -1) {
            side = Side.NONE;
        } else {
            side = n % 2 == 0 ? Side.FORWARD : Side.BACKWARD;
        }
        this.setEdge(n2, lruCache, side);
    }

    /**
     * Changes only the edge; the previous distance is kept without a check against the new length.
     */
    public final void setSide(LruCache lruCache, int n) throws IllegalArgumentException {
        Side side;
        int n2 = n == -1 ? -1 : n / 2;
        if (n == -1) {
            side = Side.NONE;
        } else {
            side = n % 2 == 0 ? Side.FORWARD : Side.BACKWARD;
        }
        this.setEdge(n2, lruCache, side);
    }

    /**
     * A null source resets to no edge (position -1, no cache, Side.NONE) with distance 0;
     * otherwise edge, direction and fixed-point distance are copied.
     */
    public final void copyFrom(EdgeOffset object) {
        int n;
        if (object == null) {
            this.setEdge(-1, null, Side.NONE);
            n = 0;
        } else {
            this.setEdge(object.position, object.cache, object.side);
            n = object.distance;
        }
        this.distance = n;
    }

    // distance from the given coordinates to the point, scaled by the radius (degrees to radians)
    private static int segmentDistance(GeoPoint geoPoint, int n, int n2, int n3, int n4) {
        // advance passes route point 0's cosLatitude as n3 to scale the longitude difference;
        // differences smaller than 524287 go through FixedMath.toFixed and multiply, larger ones
        // are multiplied directly.
        int n5 = Math.abs(geoPoint.longitude - n) < 524287 ? FixedMath.multiply(FixedMath.toFixed(geoPoint.longitude - n), n3) : (geoPoint.longitude - n) * n3;
        int n6 = geoPoint.latitude - n2;
        long l;
        long l2;
        // When the scaled longitude squared would reach Integer.MAX_VALUE, each factor leaves
        // fixed point before squaring in long; otherwise the square is taken in fixed point and
        // converted afterwards.
        if ((long) n5 * n5 >= 2147483647L) {
            l = (long) n6 * n6;
            l2 = (long) FixedMath.fromFixed(n5) * FixedMath.fromFixed(n5);
        } else {
            l = (long) n6 * n6;
            l2 = FixedMath.fromFixed(FixedMath.multiply(n5, n5));
        }
        // The root of the summed squares is multiplied by radius n4 and 17453 in long, then
        // divided by 1,000,000 and by 100,000, adding half the divisor each time so both steps
        // round.
        return (int) (((n4 * 17453L * IntegerSqrt.sqrtFloor(l + l2) + 500000L) / 1000000L + 50000L) / 100000L);
    }

    /**
     * Takes whole units; 0 and length() itself are accepted, anything outside throws and leaves
     * distance unchanged.
     */
    public final void setDistanceOffset(Distance distance) throws IllegalArgumentException {
        if (distance.value < 0) {
            throw new IllegalArgumentException(new StringBuffer().append("distance must be positive instead of ").append(distance.value).toString());
        }
        if (distance.value > this.length()) {
            throw new IllegalArgumentException(new StringBuffer().append("distance exceeds edge length(3): ").append(distance.value).append(" > ").append(this.length()).toString());
        }
        this.distance = FixedMath.toFixed(distance.value);
    }

    public final void setDistance(int n) throws IllegalArgumentException {
        if (n < 0) {
            throw new IllegalArgumentException(new StringBuffer().append("distance must be positive instead of ").append(n).toString());
        }
        if (n > this.length()) {
            throw new IllegalArgumentException(new StringBuffer().append("distance exceeds edge length(3): ").append(n).append(" > ").append(this.length()).toString());
        }
        this.distance = FixedMath.toFixed(n);
    }

    /**
     * n is already fixed point and is compared with toFixed(length()); the messages convert it
     * back to whole units.
     */
    public final void setDistanceRaw(int n) throws IllegalArgumentException {
        if (n < 0) {
            throw new IllegalArgumentException(new StringBuffer().append("distance must be positive instead of ").append(FixedMath.fromFixed(n)).toString());
        }
        int n2 = this.length();
        if (n > FixedMath.toFixed(n2)) {
            throw new IllegalArgumentException(new StringBuffer().append("distance exceeds edge length(3): ").append(FixedMath.fromFixed(n)).append(" > ").append(n2).toString());
        }
        this.distance = n;
    }

    public final void setPercent(int n) throws IllegalArgumentException {
        if (n < 0) {
            throw new IllegalArgumentException(new StringBuffer().append("setPercent with percent lower than 0% : ").append(n).toString());
        }
        if (n > 100) {
            throw new IllegalArgumentException(new StringBuffer().append("setPercent with percent greater than 100% : ").append(n).toString());
        }
        // Computed wholly in fixed point as percent times length over 100; for length 200 and n =
        // 25 the result is the fixed-point form of 50.
        this.distance = FixedMath.divide(FixedMath.multiply(FixedMath.toFixed(n), FixedMath.toFixed(this.length())), FixedMath.toFixed(100));
    }

    public final int getDistance() {
        return FixedMath.fromFixed(this.distance);
    }

    public final Distance getRemainingDistance() {
        int n = this.length();
        // Whole units left to the end of the edge in the direction of travel; length 120 and
        // offset 30 give 90.
        return new Distance(n - FixedMath.fromFixed(this.distance));
    }

    /**
     * Stays in fixed point; the branch keeps the result non-negative, so an offset past the end
     * yields how far beyond it lies.
     */
    public final int getAbsoluteOffset() {
        int n = FixedMath.toFixed(this.length());
        if (n >= this.distance) {
            return n - this.distance;
        }
        return this.distance - n;
    }

    public final int getRemainingLength() {
        int n = this.length();
        return n - FixedMath.fromFixed(this.distance);
    }

    /**
     * Puts the point at this offset into geoPoint and returns bearingTo of the segment it lies
     * on, the measure computeSide compares with a heading. Returns Integer.MAX_VALUE and resets
     * geoPoint when the edge is invalid or the route is empty.
     */
    public final int advance(GeoPoint geoPoint, Route route) {
        if (!this.isValid()) {
            geoPoint.reset();
            return Integer.MAX_VALUE;
        }
        // fillRoute must run before route.size and the points are read; an empty route then gives
        // the same result as an invalid edge.
        this.fillRoute(route);
        if (route.size == 0) {
            geoPoint.reset();
            return Integer.MAX_VALUE;
        }
        // Points are walked from the last one down for BACKWARD and from the first one up
        // otherwise, NONE included; (n2, n3) holds the current segment's start and geoPoint2 its
        // end.
        int n = this.side == Side.BACKWARD ? route.size - 1 : 0;
        int n2 = route.getPoint(n).longitude;
        int n3 = route.getPoint(n).latitude;
        if (this.side == Side.BACKWARD) {
            n--;
        } else {
            n++;
        }
        GeoPoint geoPoint2 = route.getPoint(n);
        int n4 = 0;
        int n5 = 0;
        int n6 = this.length();
        // At offset 0 the first segment in the travel direction is used; at or past length() the
        // last one, starting at index 1 going backward or size - 2 going forward, so geoPoint2 is
        // the edge's far end.
        if (this.distance == 0) {
            n = this.side == Side.BACKWARD ? route.size - 1 : 0;
        } else if (FixedMath.fromFixed(this.distance) >= n6) {
            n = this.side == Side.BACKWARD ? 1 : route.size - 2;
        }
        if (this.distance == 0 || FixedMath.fromFixed(this.distance) >= n6) {
            n2 = route.getPoint(n).longitude;
            n3 = route.getPoint(n).latitude;
            if (this.side == Side.BACKWARD) {
                n--;
            } else {
                n++;
            }
            geoPoint2 = route.getPoint(n);
        }
        if (this.distance != 0 && FixedMath.fromFixed(this.distance) < n6) {
            int cosLatitude = route.getPoint(0).cosLatitude();
            int n7 = GeoPoint.getEarthRadius();
            int n8 = route.pathLength(0, route.size - 1, cosLatitude, n7);
            // Maps the whole-unit offset onto the route's own path length, scaled by 1000 and
            // rounded: offset 30 of length 120 on a path of 100 gives (30*100*1000 + 60)/120 =
            // 25000.
            long l = ((long) FixedMath.fromFixed(this.distance) * n8 * 1000 + n6 / 2L) / n6;
            // n9 is the length walked up to the current segment's end and n10 up to its start,
            // both in segmentDistance units.
            int n9 = EdgeOffset.segmentDistance(geoPoint2, n2, n3, cosLatitude, n7);
            int n10 = 0;
            if (this.side == Side.BACKWARD) {
                n--;
            } else {
                n++;
            }
            int n11 = route.size;
            // Moves one segment at a time until the walked length reaches l or the index leaves
            // the route, so the segment from (n2, n3) to geoPoint2 holds the target.
            while ((long) n9 * 1000 < l && n >= 0 && n < n11) {
                n2 = geoPoint2.longitude;
                n3 = geoPoint2.latitude;
                geoPoint2 = route.getPoint(n);
                n10 = n9;
                n9 += EdgeOffset.segmentDistance(geoPoint2, n2, n3, cosLatitude, n7);
                if (this.side == Side.BACKWARD) {
                    n--;
                    continue;
                }
                n++;
            }
            // n12 is the target's percentage along the final segment, or 100 when that segment has
            // zero length. With n10 = 20, n9 = 40 and l = 25000: l2 = 5000, l3 = 5010, l4 = 250
            // per mille, n12 = (25000 + 500)/1000 = 25.
            int n12 = 100;
            if (n9 != n10) {
                long l2 = l - n10 * 1000;
                long l3 = l2 > 0L ? l2 + (n9 - n10) / 2 : l2 - (n9 - n10) / 2;
                long l4 = l3 / (n9 - n10);
                n12 = (int) ((l4 * 100L + 500) / 1000);
            }
            // The latitude step is the segment's latitude change times n12 percent, pushed 99 away
            // from zero so truncation rounds its size up: a change of 10 at 25 percent gives
            // 349/100 = 3, and -10 gives -3.
            int n13 = (geoPoint2.latitude - n3) * n12;
            if (n13 > 0) {
                n13 += 99;
            } else {
                n13 -= 99;
            }
            n4 = n13 / 100;
            // Same rounding for the longitude step.
            int n14 = (geoPoint2.longitude - n2) * n12;
            if (n14 > 0) {
                n14 += 99;
            } else {
                n14 -= 99;
            }
            n5 = n14 / 100;
        }
        int bearing = 0;
        // The bearing comes from bearingTo with geoPoint briefly holding the segment start; for
        // Side.NONE the method returns 0 instead.
        if (this.side != Side.NONE) {
            geoPoint.longitude = n2;
            geoPoint.latitude = n3;
            bearing = geoPoint.bearingTo(geoPoint2);
        }
        // At or past the end the output is the far point itself; otherwise the start plus the
        // rounded steps, both 0 at offset 0.
        if (FixedMath.fromFixed(this.distance) >= n6) {
            geoPoint.set(geoPoint2);
        } else {
            geoPoint.longitude = n5 + n2;
            geoPoint.latitude = n4 + n3;
        }
        return bearing;
    }

    /**
     * Side.NONE returns Integer.MAX_VALUE and leaves geoPoint untouched, unlike advance.
     */
    public final int advanceIfSide(GeoPoint geoPoint, Route route) {
        if (this.side != Side.NONE) {
            return this.advance(geoPoint, route);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Picks the forward or reverse cost for the direction; Side.NONE gives -1, and offset 0
     * returns the full cost.
     */
    public final int getCost(boolean walking) {
        int n;
        if (this.side != Side.NONE) {
            n = this.side == Side.FORWARD ? this.segmentCost(walking) : this.reverseCost(walking);
            if (this.distance == 0) {
                return n;
            }
            // The values -1, -2, -4 and -5 are returned unscaled; any other cost is scaled by the
            // remaining percent, so cost 80 at 25 percent gives 75 * 80 / 100 = 60.
            if (n != -1 && n != -2 && n != -5 && n != -4) {
                int n2 = this.getPercent();
                n = (100 - n2) * n / 100;
                return n;
            }
            return n;
        }
        return -1;
    }

    /**
     * Returns false with a cleared encoder for Side.NONE; otherwise the encoder receives this
     * direction's route, whose even-index entries are treated as cumulative distances.
     */
    public final boolean fillPath(Encoder encoder, Route route) {
        int n;
        encoder.clear();
        if (this.side == Side.NONE) {
            return false;
        }
        this.assignSide(this.side, route);
        route.encodeTo(encoder);
        int n2 = encoder.count;
        int n3 = this.length();
        int n4 = encoder.get(n2 - 2);
        // Rescales the distances so the last equals length(): a total of 100 on an edge of 120
        // gives factor 1200, so 50 becomes 60000/1000 = 60, and the last is set to exactly 120 to
        // drop rounding. Index 0 is untouched; skipped when either length is 0.
        if (n3 != 0 && n4 != 0) {
            n4 = n3 * 1000 / n4;
            for (n = n2 - 2; n > 0; n -= 2) {
                encoder.set(n, encoder.get(n) * n4);
                encoder.set(n, encoder.get(n) / 1000);
            }
            encoder.set(n2 - 2, n3);
        }
        // Finds the first pair, from pair 1 on, whose distance exceeds the whole-unit offset.
        for (n = 1; n * 2 < n2 && encoder.get(n * 2) <= FixedMath.fromFixed(this.distance); ++n) {
        }
        // When no pair lies past the offset, the encoder becomes two pairs of 0 with the last
        // odd-index entry.
        if (n * 2 == n2) {
            int n5 = encoder.get(n2 - 1);
            encoder.clear();
            encoder.add(0);
            encoder.add(n5);
            encoder.add(0);
            encoder.add(n5);
        } else {
            // The pair before the offset becomes the new start at 0 and later distances drop by
            // the offset, floored at 0; distances 0, 40, 80, 120 with offset 50 become 0, 30, 70
            // after the move below.
            encoder.set((n - 1) * 2, 0);
            int n6 = n * 2;
            while (n6 < n2) {
                int n7 = encoder.get(n6) - FixedMath.fromFixed(this.distance);
                if (n7 < 0) {
                    n7 = 0;
                }
                encoder.set(n6, n7);
                n6 += 2;
            }
            // Pairs before the new start are overwritten by copying the rest down to index 0.
            if (n >= 2) {
                n = (n - 1) * 2;
                n6 = 0;
                while (n < encoder.count) {
                    encoder.set(n6, encoder.get(n));
                    ++n;
                    ++n6;
                }
            }
        }
        return true;
    }

    /**
     * Returns true, with distance unchanged, when the whole-unit step would pass the end; false
     * means the move happened.
     */
    public final boolean tryAdvance(Distance distance) throws IllegalArgumentException {
        if (FixedMath.fromFixed(this.distance) + distance.value > this.length()) {
            return true;
        }
        this.distance += FixedMath.toFixed(distance.value);
        return false;
    }

    /**
     * n is in fixed point; the check compares the whole-unit sum with length().
     */
    public final void addDistance(int n) throws IllegalArgumentException {
        if (FixedMath.fromFixed(this.distance + n) > this.length()) {
            throw new IllegalArgumentException(new StringBuffer().append("distance too long: ").append(FixedMath.fromFixed(this.distance + n)).append(" > ").append(this.length()).toString());
        }
        this.distance += n;
    }

    /**
     * n is fixed point; returns false, changing nothing, for an invalid edge or a value outside
     * [0, length()] in whole units.
     */
    public final boolean trySetDistance(int n) {
        int n2 = this.length();
        if (!this.isValid()) {
            return false;
        }
        if (FixedMath.fromFixed(n) < 0) {
            return false;
        }
        if (FixedMath.fromFixed(n) > n2) {
            return false;
        }
        this.distance = n;
        return true;
    }

    /**
     * n is in whole units; trySetDistance enforces both bounds.
     */
    public final boolean tryForward(int n) {
        return this.trySetDistance(this.distance + FixedMath.toFixed(n));
    }

    public final boolean tryBackward(int n) {
        // Refuses a step back past the start before subtracting.
        if (FixedMath.toFixed(n) > this.distance) {
            return false;
        }
        return this.trySetDistance(this.distance - FixedMath.toFixed(n));
    }

    public String toString() {
        // Link id in brackets, then "se" forward, "es" backward or "un" otherwise, then the
        // whole-unit offset, as in [42]se15.
        return new StringBuffer().append("[").append(this.getLinkId()).append("]").append(this.side == Side.FORWARD ? "se" : (this.side == Side.BACKWARD ? "es" : "un")).append(this.getDistance()).toString();
    }

    /**
     * holder2 receives the fixed-point fraction along the route and cursor the segment index; with
     * bl true and no match, null is returned and holder is left untouched.
     */
    public static Side computeSide(RouteRef routeRef, GeoPoint geoPoint, Heading heading, Holder holder, boolean bl) {
        Cursor cursor = new Cursor();
        Holder holder2 = new Holder();
        Route route = routeRef.getRoute();
        GeoPoint geoPoint2 = route.findRoute(geoPoint, cursor, holder2, bl);
        if (bl && geoPoint2 == null) {
            return null;
        }
        int n = routeRef.length();
        // The fraction times the fixed-point length is the offset from the route's first point.
        int n2 = FixedMath.multiply(holder2.value, FixedMath.toFixed(n));
        if (heading == null) {
            holder.value = n2;
            return Side.NONE;
        }
        int n3 = heading.degrees;
        // At the last point no segment follows, so n3 keeps the raw heading and is compared as it
        // is.
        if (cursor.index < route.size - 1) {
            n3 = Heading.normalize(route.getPoint(cursor.index).bearingTo(route.getPoint(cursor.index + 1)) - heading.degrees);
        }
        // A difference in [-90, 90) means travel in the route's point order; otherwise BACKWARD,
        // with the offset taken from the other end: length 100 at fraction 0.3 gives 30 forward or
        // 70 backward.
        if (n3 < 90 && n3 >= -90) {
            holder.value = n2;
            return Side.FORWARD;
        }
        holder.value = FixedMath.toFixed(routeRef.length()) - n2;
        return Side.BACKWARD;
    }

    /**
     * Whole-unit percent truncated toward zero; a zero-length edge reports 1, so getCost keeps 99
     * percent.
     */
    private int getPercent() {
        int n = this.length();
        if (n == 0) {
            return 1;
        }
        return 100 * FixedMath.fromFixed(this.distance) / n;
    }

    /**
     * Drops the edge but leaves side and distance as they were.
     */
    public final void clear() {
        this.cache = null;
        this.position = -1;
    }

    public final boolean isSet() {
        return this.isValid();
    }

    /** The edge number: 2 * link, plus 1 going backward. */
    public final int getKey() {
        return 2 * this.position + (this.side == Side.BACKWARD ? 1 : 0);
    }

    /** Appends this edge and the edges leaving both of its nodes. */
    public final void writePath(Encoder encoder) {
        encoder.add(this.getKey());
        this.collectEdges(encoder, false);
        this.fillEdges(encoder, false);
    }

    /** Appends the edges leaving the node this edge leads to (none without an edge); with self, the way back too. */
    public final void collectEdges(Encoder encoder, boolean self) {
        // from marks where this call's entries begin, so dropEdge searches only those.
        int from = encoder.count;
        if (!this.isSet()) {
            return;
        }
        this.cache.edgesFrom(this.cache.endNode(this.getKey()), encoder);
        // key ^ 1 flips the direction bit, naming the same link travelled the other way, as 6 and
        // 7.
        dropEdge(encoder, from, self ? -1 : this.getKey() ^ 1);
    }

    /** Appends the edges leaving the node this edge starts from; with self, this edge too. */
    public final void fillEdges(Encoder encoder, boolean self) {
        int from = encoder.count;
        if (!this.isSet()) {
            return;
        }
        this.cache.edgesFrom(this.cache.startNode(this.getKey()), encoder);
        // Without self, this edge's own key is removed from those leaving its start node.
        dropEdge(encoder, from, self ? -1 : this.getKey());
    }

    /**
     * Removes only the first match at or after from by moving the last entry into its place and
     * shrinking count, so the order of those entries is not kept.
     */
    private static void dropEdge(Encoder encoder, int from, int edge) {
        for (int i = from; i < encoder.count; i++) {
            if (encoder.get(i) == edge) {
                encoder.set(i, encoder.get(encoder.count - 1));
                encoder.count--;
                return;
            }
        }
    }

    /** The traversal index in this direction, -1 when the link is closed that way. */
    public final int findSide() {
        return this.side == Side.FORWARD ? this.cache.forwardIndex(this.position) : this.cache.backwardIndex(this.position);
    }

    /** The road class of the link, 1 (major) to 5 (minor). */
    public final int getRoadClass() {
        return this.cache.roadClass(this.position);
    }

    public final boolean isForward() {
        return this.side == Side.FORWARD;
    }

    /** Turns to the other direction of travel; the distance is left as it is. */
    public final void reverse() {
        // Side.NONE also becomes FORWARD; for a set direction getKey's low bit flips.
        this.side = this.side == Side.FORWARD ? Side.BACKWARD : Side.FORWARD;
    }

    /**
     * The fixed-point offset, in the direction of travel, of the point of this edge nearest to
     * target. The other arguments are scratch objects.
     */
    public final int computeRouteTo(GeoPoint target, Route route, GeoPoint point, RouteBuilder screenPoint,
            RouteSegments segments, GeodesicBoundingBox box, RouteBounds screenBox, MapTransform transform) {
        // computeRoute yields the fixed-point fraction along the route assigned for this
        // direction; the product with the length is clamped, so targets beyond either end map to
        // that end.
        Holder fraction = new Holder();
        this.assignSide(this.side, route);
        route.computeRoute(target, new Cursor(), fraction, true, point, screenPoint, segments, box, screenBox, transform);
        int length = FixedMath.toFixed(this.length());
        int offset = FixedMath.multiply(fraction.value, length);
        return offset < 0 ? 0 : (offset > length ? length : offset);
    }

    /** Same link, cache and direction. */
    public boolean equals(Object object) {
        if (!(object instanceof EdgeOffset)) {
            return false;
        }
        EdgeOffset other = (EdgeOffset) object;
        // distance is not compared, so two offsets on the same directed edge are equal; cache is
        // compared by reference.
        return other.cache == this.cache && other.position == this.position && other.side == this.side;
    }

    public int hashCode() {
        // getKey depends only on position and side, both compared by equals, so equal objects
        // share a hash.
        return this.getKey();
    }
}
