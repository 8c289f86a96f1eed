package unnamed;

/**
 * A point in screen (projected) coordinates, y growing upward. As a label anchor it may also
 * hold a segment: count 2, from (x, y) to (endX, endY).
 */
public final class RouteBuilder {
    public int x;
    public int y;
    public int endX;
    public int endY;
    public int count = 1;

    public RouteBuilder() {
    }

    public RouteBuilder(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
        this.count = 1;
    }

    public final void clear() {
        x = 0;
        y = 0;
        count = 0;
    }

    public final void copyFrom(RouteBuilder other) {
        x = other.x;
        y = other.y;
        endX = other.endX;
        endY = other.endY;
        count = other.count;
    }

    public final void setSegment(RouteBuilder start, RouteBuilder end) {
        x = start.x;
        y = start.y;
        endX = end.x;
        endY = end.y;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    /**
     * Straight-line distance, rounded down.
     */
    public final int distanceTo(RouteBuilder other) {
        long dx = other.x - x;
        long dy = other.y - y;
        return IntegerSqrt.sqrtFloor(dx * dx + dy * dy);
    }
}
