package unnamed;

/**
 * A screen rectangle between two RouteBuilder corners, bounds inclusive. An invalid box is
 * empty.
 */
public final class RouteBounds {
    public RouteBuilder minCorner = new RouteBuilder();
    public RouteBuilder maxCorner = new RouteBuilder();
    public boolean valid;

    public RouteBounds() {
    }

    public RouteBounds(int x0, int y0, int x1, int y1) {
        set(x0, y0, x1, y1);
    }

    public RouteBounds(RouteBuilder a, RouteBuilder b) {
        copyFrom(a, b);
    }

    /**
     * The box of the points.
     */
    public RouteBounds(RouteBuilder[] points) {
        set(points[0].x, points[0].y, points[0].x, points[0].y);
        for (int i = 1; i < points.length; i++) {
            include(points[i].x, points[i].y);
        }
    }

    /**
     * Corners in any order; the box is normalized.
     */
    public final void set(int x0, int y0, int x1, int y1) {
        minCorner.set(Math.min(x0, x1), Math.min(y0, y1));
        maxCorner.set(Math.max(x0, x1), Math.max(y0, y1));
        valid = true;
    }

    public final void copyFrom(RouteBuilder a, RouteBuilder b) {
        set(a.x, a.y, b.x, b.y);
    }

    public final void reset() {
        valid = false;
    }

    private void include(int x, int y) {
        set(Math.min(minCorner.x, x), Math.min(minCorner.y, y), Math.max(maxCorner.x, x), Math.max(maxCorner.y, y));
    }

    public final int getWidth() {
        return maxCorner.x - minCorner.x;
    }

    public final int getHeight() {
        return maxCorner.y - minCorner.y;
    }

    public final void copyCenterTo(RouteBuilder result) {
        result.set((minCorner.x + maxCorner.x) / 2, (minCorner.y + maxCorner.y) / 2);
    }

    public final RouteBuilder center() {
        RouteBuilder result = new RouteBuilder();
        copyCenterTo(result);
        return result;
    }

    /**
     * Grows this box to the union with other.
     */
    public final void extend(RouteBounds other) {
        if (!other.valid) {
            return;
        }
        if (!valid) {
            set(other.minCorner.x, other.minCorner.y, other.maxCorner.x, other.maxCorner.y);
            return;
        }
        include(other.minCorner.x, other.minCorner.y);
        include(other.maxCorner.x, other.maxCorner.y);
    }

    public final boolean intersects(RouteBounds other) {
        return valid && other.valid && minCorner.x <= other.maxCorner.x && other.minCorner.x <= maxCorner.x
                && minCorner.y <= other.maxCorner.y && other.minCorner.y <= maxCorner.y;
    }

    /**
     * Shrinks this box to its intersection with other; no intersection leaves it invalid.
     */
    public final void clip(RouteBounds other) {
        if (!intersects(other)) {
            valid = false;
            return;
        }
        set(Math.max(minCorner.x, other.minCorner.x), Math.max(minCorner.y, other.minCorner.y),
                Math.min(maxCorner.x, other.maxCorner.x), Math.min(maxCorner.y, other.maxCorner.y));
    }

    public final boolean contains(RouteBuilder p) {
        return valid && p.x >= minCorner.x && p.x <= maxCorner.x && p.y >= minCorner.y && p.y <= maxCorner.y;
    }

    /**
     * Writes the points where segment ab crosses the border into out, entry first, and returns
     * how many there are (0 to 2). An end inside the box is not a crossing: a inside and b outside
     * give one point, the exit.
     */
    public final int intersectSegment(RouteBuilder a, RouteBuilder b, RouteBuilder[] out) {
        if (!valid) {
            return 0;
        }
        long dx = b.x - a.x;
        long dy = b.y - a.y;
        // Liang-Barsky: the part inside runs from t0 to t1, fractions of ab in fixed point.
        long[] t = {0, 4096};
        if (!clipTest(-dx, a.x - minCorner.x, t) || !clipTest(dx, maxCorner.x - a.x, t)
                || !clipTest(-dy, a.y - minCorner.y, t) || !clipTest(dy, maxCorner.y - a.y, t)) {
            return 0;
        }
        int n = 0;
        if (t[0] > 0) {
            out[n++].set(a.x + (int) (dx * t[0] / 4096), a.y + (int) (dy * t[0] / 4096));
        }
        if (t[1] < 4096) {
            out[n++].set(a.x + (int) (dx * t[1] / 4096), a.y + (int) (dy * t[1] / 4096));
        }
        return n;
    }

    private static boolean clipTest(long p, long q, long[] t) {
        if (p == 0) {
            return q >= 0;
        }
        long r = (q << 12) / p;
        if (p < 0) {
            if (r > t[1]) {
                return false;
            }
            if (r > t[0]) {
                t[0] = r;
            }
        } else {
            if (r < t[0]) {
                return false;
            }
            if (r < t[1]) {
                t[1] = r;
            }
        }
        return true;
    }
}
