package unnamed;

/**
 * A screen polyline. Slots are kept between uses, so setSize reuses the point objects.
 */
public final class RouteSegments {
    public int size;
    private RouteBuilder[] points = new RouteBuilder[8];

    public final void clear() {
        size = 0;
    }

    /**
     * Sets the number of points; every slot below it holds a point object.
     */
    public final void setSize(int newSize) {
        if (newSize > points.length) {
            RouteBuilder[] grown = new RouteBuilder[Math.max(newSize, points.length * 2)];
            System.arraycopy(points, 0, grown, 0, points.length);
            points = grown;
        }
        for (int i = 0; i < newSize; i++) {
            if (points[i] == null) {
                points[i] = new RouteBuilder();
            }
        }
        size = newSize;
    }

    public final RouteBuilder pointAt(int index) {
        return points[index];
    }

    public final RouteBuilder get(int index) {
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return points[index];
    }

    /**
     * Moves p onto the nearest point of the polyline. cursor.index receives the segment and
     * ratio.value the position within it, fixed point from 0 to 4096. Segments are searched from
     * cursor.index on, or all of them when useAllPoints is set. Returns false when there is no
     * point to snap to.
     */
    public final boolean findNearest(RouteBuilder p, Cursor cursor, Holder ratio, boolean useAllPoints) {
        int first = useAllPoints || cursor.index < 0 ? 0 : cursor.index;
        if (size == 0 || first >= size) {
            return false;
        }
        if (size == 1) {
            cursor.index = 0;
            ratio.value = 0;
            p.set(points[0].x, points[0].y);
            return true;
        }
        long best = Long.MAX_VALUE;
        int bestIndex = first;
        int bestRatio = 0;
        for (int i = first; i < size - 1; i++) {
            RouteBuilder a = points[i];
            RouteBuilder b = points[i + 1];
            long dx = b.x - a.x;
            long dy = b.y - a.y;
            long length2 = dx * dx + dy * dy;
            long t = length2 == 0 ? 0 : (((p.x - a.x) * dx + (p.y - a.y) * dy) << 12) / length2;
            if (t < 0) {
                t = 0;
            } else if (t > 4096) {
                t = 4096;
            }
            long ex = a.x + dx * t / 4096 - p.x;
            long ey = a.y + dy * t / 4096 - p.y;
            long d = ex * ex + ey * ey;
            if (d < best) {
                best = d;
                bestIndex = i;
                bestRatio = (int) t;
            }
        }
        if (best == Long.MAX_VALUE) {
            return false;
        }
        RouteBuilder a = points[bestIndex];
        RouteBuilder b = points[bestIndex + 1];
        cursor.index = bestIndex;
        ratio.value = bestRatio;
        p.set(a.x + (int) ((long) (b.x - a.x) * bestRatio / 4096), a.y + (int) ((long) (b.y - a.y) * bestRatio / 4096));
        return true;
    }
}
