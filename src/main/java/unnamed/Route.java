/*
 * Keeps an ordered, growable list of GeoPoints and derives lengths, headings, an encoding and
 * progress along the path from them. Lengths come from segmentCost, which adds flat distances per
 * segment, with longitude deltas scaled by one cosine-of-latitude factor for the whole range.
 * computeRoute projects the points and a location into a fixed frame through a MapTransform, and
 * uses the projected path's findNearest to fill a cursor and a ratio. From these it reports a
 * progress point in world coordinates and the fraction of length covered.
 */
package unnamed;

/**
 * A geodesic curve is a path along the earth's surface, always adhering to the curvature of the earth,
 * constructed of discrete <code>GeoPoint</code> s. A Route always has a capacity of at least 2;
 * that is, at least a source and a destination.
 */
public final class Route {

    private GeoPoint[] points;
    /**
     * Number of points in use. Array slots past it may still hold point objects, which setSize
     * reuses.
     */
    public int size = 0;

    public Route() {
        points = new GeoPoint[2];
    }


    public Route(int sz) {
        // Smaller requests are raised to 2, so the capacity is never zero and doubling in grow
        // always makes room.
        if (sz < 2) sz = 2;
        points = new GeoPoint[sz];
    }

    public final GeoPoint getPoint(int i) {
        if ((i >= 0) && (i < size)) {
            return points[i];
        } else {
            return null;
        }
    }

    public final void addPoint(GeoPoint pt) {
        if (pt == null) return;
        if (size >= points.length) grow();
        points[size++] = pt;
    }

    /**
     * Conditions 0 to 3 give the bearing first→second, last→second-to-last, second-to-last→last
     * and second→first. Any other value throws.
     */
    public final int getHeading(int headingCond) throws RouteException {
        if (size < 2)
            throw new RouteException("Undefined angle while attempting to get heading from GeodesicCurve");
        if (headingCond == 0)
            return points[0].bearingTo(points[1]);
        else if (headingCond == 1)
            return points[size - 1].bearingTo(points[size - 2]);
        else if (headingCond == 2)
            return points[size - 2].bearingTo(points[size - 1]);
        else if (headingCond == 3)
            return points[1].bearingTo(points[0]);
        throw new IllegalArgumentException("Illegal HeadingCondition : " + headingCond);
    }

    /**
     * Lets callers pick the cosine factor and radius, unlike the private helpers, which take them
     * from a point.
     */
    public final int pathLength(int start, int end, int cosScaledLatitude, int earthRadius) {
        return segmentCost(start, end, cosScaledLatitude, earthRadius);
    }

    /**
     * Returns the total length of the path as a Distance.
     */
    public final Distance lengthInfo() {
        return new Distance(totalCost());
    }


    public final int getLength() {
        return totalCost();
    }

    public final void encodeTo(Encoder encoder) {
        // Cleared first, so an empty route leaves the encoder empty.
        encoder.clear();
        int end = size;
        if (end == 0) return;
        int cosScaledLatitude = points[0].cosLatitude();
        int r = GeoPoint.getEarthRadius();
        int lon1 = points[0].longitude;
        int lat1 = points[0].latitude;
        int heading = 0;
        int n = 0;
        // For each segment the running distance before it and its bearing are added. The final
        // pair after the loop adds the total, so k points yield k pairs; a single point yields
        // just (0, 0).
        for (int i = 1; i < end; i++) {
            int lon2 = points[i].longitude;
            int lat2 = points[i].latitude;

            // Small longitude deltas go through fixed point before scaling by the cosine factor,
            // while larger ones are multiplied directly.
            int dx = (Math.abs(lon2 - lon1) < 524287) ? FixedMath.multiply(FixedMath.toFixed(lon2 - lon1), cosScaledLatitude) : ((lon2 - lon1) * cosScaledLatitude);
            int dy = lat2 - lat1;
            heading = points[i - 1].bearingTo(points[i], points[0].getScaleFactor());

            encoder.add(n);
            encoder.add(heading);

            // The square of dx uses integer parts once dx*dx reaches Integer.MAX_VALUE, and a
            // fixed-point product otherwise. The sum is kept in a long.
            long dn = (((long) dx) * dx >= Integer.MAX_VALUE)
                    ? ((long) dy * (long) dy + (long) FixedMath.fromFixed(dx) * (long) FixedMath.fromFixed(dx))
                    :

                    ((long) dy * (long) dy + (long) FixedMath.fromFixed(FixedMath.multiply(dx, dx)));
            // Example: a product of 7,060,000,000,000 becomes 7,060,000 after the rounded division
            // by 10^6, then (7,060,000+50,000)/100,000 = 71.
            dn = r * 17453L * IntegerSqrt.sqrtFloor(dn);
            dn = (dn + 500000L) / 1000000L;
            dn += 50000L; // rounding correction
            dn /= 100000L;

            n += (int) dn;
            lon1 = lon2;
            lat1 = lat2;
        }
        encoder.add(n);
        encoder.add(heading);
    }

    /**
     * Finds the point on the route nearest to the given location.
     *
     * @param currentLocation
     * @param progressCursor
     * @param fractionOut     if not null, receives the traversed fraction of the total route length
     * @param useAllPoints
     * @return the progress point, or null if none was found
     */
    public final GeoPoint findRoute(GeoPoint currentLocation, Cursor progressCursor,
                                    Holder fractionOut, boolean useAllPoints) {
        GeoPoint progressPoint = new GeoPoint();
        // Fresh scratch objects on each call keep this wrapper free of shared state.
        computeRoute(currentLocation, progressCursor, fractionOut, useAllPoints, progressPoint,
                new RouteBuilder(), new RouteSegments(), new GeodesicBoundingBox(), new RouteBounds(), new MapTransform());
        // computeRoute resets the point when no match is found with useAllPoints, which turns into
        // null here.
        if (!progressPoint.isValid()) return null;
        return progressPoint;
    }

    /**
     * @param currentLocation
     * @param progressCursor
     * @param fractionOut
     * @param useAllPoints
     * @param progressPoint
     * @param screenCurve
     * @param routePath
     * @param bounds
     * @param viewRect
     * @param transform
     */
    public final void computeRoute(GeoPoint currentLocation, Cursor progressCursor,
                                   Holder fractionOut, boolean useAllPoints,
                                   GeoPoint progressPoint, RouteBuilder screenCurve,
                                   RouteSegments routePath, GeodesicBoundingBox bounds,
                                   RouteBounds viewRect, MapTransform transform) {

        // The box covers every route point plus the current location, so both fit inside the
        // frame.
        bounds.setFromPoints(points, size);
        bounds.expandToInclude(currentLocation);
        viewRect.set(-15000, -15000, 15000, 15000);

        // fix bounds if the bounding box is empty
        if (bounds.getWidth() == 0) {
            // widen the box by 5 units on each side
            int lon = bounds.minCorner.longitude;
            // The corners are edited in place and then passed back to reset the box.
            GeoPoint min = bounds.minCorner;
            min.longitude = lon - 5;
            GeoPoint max = bounds.maxCorner;
            max.longitude = lon + 5;
            bounds.setBoundsFromPoints(min, max);
        }
        if (bounds.getHeight() == 0) {
            int lat = bounds.minCorner.latitude;
            GeoPoint min = bounds.minCorner;
            min.latitude = lat - 5;
            GeoPoint max = bounds.maxCorner;
            max.latitude = lat + 5;
            bounds.setBoundsFromPoints(min, max);
        }

        transform.fit(bounds, viewRect, 0, false);
        // The path and the location go through the same transform, so the nearest search compares
        // them in screen units.
        copyPathTo(transform, routePath);

        Holder ratioHolder = new Holder();
        transform.toScreenInto(currentLocation, screenCurve);
        boolean foundPt = routePath.findNearest(screenCurve, progressCursor, ratioHolder, useAllPoints);
        // The fail case is reported only when useAllPoints is set. Without it, the code goes on
        // with whatever the cursor and ratio hold.
        if (useAllPoints && !foundPt) {
            if (fractionOut != null) {
                fractionOut.value = FixedMath.toFixed(-1);
            }
            progressPoint.reset();
            return;
        }
        // calculate the fraction of our traversal along the line
        if (fractionOut != null) {
            // fraction = (length before the current segment + ratio * segment length) / total length
            int cosScaledLatitude = points[progressCursor.index].cosLatitude();
            int r = GeoPoint.getEarthRadius();
            int segment = progressCursor.index;
            int lengthBefore = segmentCost(0, segment, cosScaledLatitude, r);
            int totalLength = lengthBefore + segmentCost(segment, size - 1, cosScaledLatitude, r);
            int segmentLength = segmentCost(segment, segment + 1, cosScaledLatitude, r);
            // scale by size of last segment
            int frac = 0;
            int fixedBefore = (Math.abs(segmentLength) < 524287) ? FixedMath.toFixed(lengthBefore)
                    : (FixedMath.toFixed(lengthBefore));
            // Partial length equals segment length times the fixed-point ratio from findNearest.
            int fixedPartial = (Math.abs(segmentLength) < 524287) ? FixedMath.multiply(FixedMath.toFixed(segmentLength), ratioHolder.value)
                    : (segmentLength * ratioHolder.value);

            // Guards against dividing by zero. Example: before 300, segment 100, ratio 0.5 and
            // total 1000 give (300+50)/1000 = 0.35 in fixed point.
            if ((fixedBefore + fixedPartial == 0) || (totalLength == 0)) frac = 0;
            else frac = (Math.abs(totalLength) < 524287)
                    ? FixedMath.divide((fixedBefore + fixedPartial), FixedMath.toFixed(totalLength))
                    : ((fixedBefore + fixedPartial) / totalLength);

            fractionOut.value = frac;
        }

        // Converts screenCurve, as findNearest left it, back into world coordinates as the
        // progress point.
        transform.toWorldInto(screenCurve, progressPoint);
    }

    public final void reverse() {
        // With an odd size the middle point stays in place.
        int hs = size / 2;
        for (int i = 0, l = size - 1; i < hs; i++) {
            GeoPoint tmp = points[i];
            points[i] = points[l - i];
            points[l - i] = tmp;
        }
    }

    /**
     * Only the count is reset, so the array and its objects stay for reuse.
     */
    public final void clear() {
        size = 0;
    }

    /**
     * The parameter shadows the field, so this.points is the route's own array.
     */
    public final void copyPathTo(MapTransform mtx, RouteSegments points) {
        points.clear();
        points.setSize(size);
        for (int i = 0; i < size; i++)
            mtx.toScreenInto(this.points[i], points.pointAt(i));
    }

    private int pathCost(int start, int end) {
        if (start >= size) return 0;
        int cosScaledLatitude = points[start].cosLatitude();
        int earthRadius = GeoPoint.getEarthRadius();
        return segmentCost(start, end, cosScaledLatitude, earthRadius);
    }

    private int segmentCost(int start, int end, int cosScaledLatitude, int earthRadius) {
        // An empty or backward range, or a start past the end, yields 0. A negative start is
        // clamped to 0 and end to the last index.
        if ((start >= size) || (start >= end)) return 0;
        if (start < 0) start = 0;
        if (end >= size) end = size - 1;
        int n = 0;
        int lon1 = points[start].longitude;
        int lat1 = points[start].latitude;
        for (int i = start + 1; i <= end; i++) {
            int lon2 = points[i].longitude;
            int lat2 = points[i].latitude;
            int dx = (Math.abs(lon2 - lon1) < 524287) ? FixedMath.multiply(FixedMath.toFixed(lon2 - lon1), cosScaledLatitude) : ((lon2 - lon1) * cosScaledLatitude);
            int dy = lat2 - lat1;
            long dn = (((long) dx) * dx >= Integer.MAX_VALUE)
                    ? ((long) dy * (long) dy + (long) FixedMath.fromFixed(dx) * (long) FixedMath.fromFixed(dx))
                    : ((long) dy * (long) dy + (long) FixedMath.fromFixed(FixedMath.multiply(dx, dx)));
            dn = earthRadius * 17453L * IntegerSqrt.sqrtFloor(dn);
            dn = (dn + 500000L) / 1000000L;
            dn += 50000L; // rounding correction
            dn /= 100000;
            n += (int) dn;
            lon1 = lon2;
            lat1 = lat2;
        }
        return n;
    }

    private int totalCost() {
        return pathCost(0, size - 1);
    }

    private void grow() {
        // Doubles the capacity.
        GeoPoint[] tmp = new GeoPoint[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            tmp[i] = points[i];
        }
        points = tmp;
    }

    /**
     * A negative size clears the route. Growing allocates exactly ks slots and fills null ones
     * with new GeoPoints, so getPoint never returns null within size. Shrinking keeps the objects.
     */
    public final void setSize(int ks) {
        if (ks < 0) {
            size = 0;
        } else if (ks > size) {
            if (ks > points.length) {
                // grows without doubling.
                GeoPoint[] tmp = new GeoPoint[ks];
                for (int i = 0; i < points.length; i++) {
                    tmp[i] = points[i];
                }
                points = tmp;
            }
            // Scans from 0, not from the old size, so null slots left by clear are filled as well.
            for (int i = 0; i < ks; i++) {
                if (points[i] == null) points[i] = new GeoPoint();
            }
            size = ks;
        } else { // ks <= size
            size = ks;
        }
    }
}
