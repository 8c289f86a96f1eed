package unnamed;

/**
 * One GPS fix. The position is the GeoPoint part; a blank Sample keeps GeoPoint's invalid
 * values. Accuracy and speed are stored times 4096 (metres, m/s), the course in degrees, the time
 * in seconds since midnight and the date as ddmmyy.
 */
public final class Sample extends GeoPoint {

    /** The coordinates were read. */
    public boolean valid;
    public Status status = Status.NO_FIX;
    /** INVALID after clearCoordinates, else null. */
    public SampleType type;
    /** True for a copy, i.e. a state taken from a received sample; false for a blank Sample. */
    public boolean initialized;
    public int accuracy;
    public byte fixType;
    public int speed;
    public int course;
    public boolean hasHeading;
    public int altitude;
    public boolean hasAltitude;
    /** -1 when unknown. */
    public int timestamp = -1;
    /** -1 when unknown. */
    public int date = -1;
    private int distance;

    public Sample() {
    }

    public Sample(Sample other) {
        super(other);
        valid = other.valid;
        status = other.status;
        type = other.type;
        initialized = true;
        accuracy = other.accuracy;
        fixType = other.fixType;
        speed = other.speed;
        course = other.course;
        hasHeading = other.hasHeading;
        altitude = other.altitude;
        hasAltitude = other.hasAltitude;
        timestamp = other.timestamp;
        date = other.date;
        distance = other.distance;
    }

    public final void clearCoordinates() {
        invalidate();
        type = SampleType.INVALID;
    }

    public final void setAltitude(int metres) {
        altitude = metres;
        hasAltitude = true;
    }

    public final void clearAltitude() {
        hasAltitude = false;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    public final void setCourse(int degrees) {
        course = degrees;
        hasHeading = true;
    }

    /** The course the tracker carries on; whether the sample has a heading stays as it was. */
    public final void setBearing(int degrees) {
        course = degrees;
    }

    public final int getHeading() {
        return course;
    }

    public final void setTime(int seconds) {
        timestamp = seconds;
    }

    public final void clearTime() {
        timestamp = -1;
    }

    public final void setDate(int date) {
        this.date = date;
    }

    public final void clearDate() {
        date = -1;
    }

    /** True with a fix, as NMEA RMC status A. */
    public final boolean isRmcValid() {
        return status == Status.FIX;
    }

    /** Distance in metres between the two positions. */
    public final int deviationFrom(Sample other) {
        return fastDistance(other);
    }

    public final int getDistance() {
        return distance;
    }

    public final void setDistance(int distance) {
        this.distance = distance;
    }

    /**
     * Moves this position toward prev, each side weighted by the other's accuracy, so the more
     * accurate one counts more; equal accuracies give the midpoint. A blank or invalid prev
     * changes nothing.
     */
    public final void blendWith(Sample prev) {
        int total = accuracy + prev.accuracy;
        if (!prev.initialized || !prev.isValid() || total <= 0) {
            return;
        }
        latitude = (int) (((long) latitude * prev.accuracy + (long) prev.latitude * accuracy) / total);
        longitude = (int) (((long) longitude * prev.accuracy + (long) prev.longitude * accuracy) / total);
    }

    /** The point to centre the map on. */
    public final GeoPoint getAnchor() {
        return this;
    }
}
