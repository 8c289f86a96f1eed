package unnamed;

/**
 * An angle in whole degrees, clockwise from north for headings and bearings. The static tables
 * give cosine and sine times 4096 per whole degree.
 */
public final class Heading {

    private static final int[] COS = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            COS[i] = (int) Math.floor(Math.cos(Math.toRadians(i)) * 4096 + 0.5);
        }
    }

    public int degrees;

    public Heading() {
    }

    public Heading(int degrees) {
        this.degrees = degrees;
    }

    public Heading(Heading other) {
        this.degrees = other.degrees;
    }

    public final void setDegrees(int degrees) {
        this.degrees = degrees;
    }

    public final void set(Heading other) {
        this.degrees = other.degrees;
    }

    public final void copyFrom(Heading other) {
        this.degrees = other.degrees;
    }

    /**
     * Subtracts the other heading: the result is the turn from other to this, short way
     * round, e.g. 30 and 350 give 40.
     */
    public final void subtract(Heading other) {
        this.degrees = difference(this.degrees, other.degrees);
    }

    /**
     * The angle in fixed-point radians, e.g. 90 gives 6433.
     */
    public final int getRadians() {
        return FixedMath.divide(FixedMath.multiply(FixedMath.toFixed(degrees), 71489), FixedMath.toFixed(1000));
    }

    /**
     * Cosine times 4096: the x component of the unit vector.
     */
    public final int getX() {
        return cos(degrees);
    }

    /**
     * Sine times 4096: the y component of the unit vector.
     */
    public final int getY() {
        return sin(degrees);
    }

    public static int cos(int degrees) {
        int i = degrees % 360;
        return COS[i < 0 ? i + 360 : i];
    }

    public static int sin(int degrees) {
        return cos(degrees - 90);
    }

    /**
     * Wraps into (-180, 180].
     */
    public static int normalize(int degrees) {
        int wrapped = degrees % 360;
        if (wrapped <= -180) {
            wrapped += 360;
        } else if (wrapped > 180) {
            wrapped -= 360;
        }
        return wrapped;
    }

    /**
     * a minus b, wrapped into (-180, 180].
     */
    public static int difference(int a, int b) {
        return normalize(a - b);
    }

    /**
     * Angle in degrees, (-180, 180], from the x axis toward minus y. GeoPoint.bearingTo passes the
     * westward delta as y and the northward delta as x, which gives a compass bearing: east is 90.
     */
    public static int atan2(int y, int x) {
        if (x == 0 && y == 0) {
            return 0;
        }
        long ax = Math.abs((long) x);
        long ay = Math.abs((long) y);
        // Smallest whole degree whose tangent reaches ay / ax, then the nearer of it and the one
        // below.
        int d = 0;
        while (d < 90 && (long) sin(d) * ax < (long) COS[d] * ay) {
            d++;
        }
        if (d > 0 && (long) sin(d) * ax - (long) COS[d] * ay > (long) COS[d - 1] * ay - (long) sin(d - 1) * ax) {
            d--;
        }
        if (x < 0) {
            d = 180 - d;
        }
        return normalize(y > 0 ? -d : d);
    }
}
