/*
 * Stand-in for JSR-179 (Location API): one location from the provider. It is invalid when it
 * has no coordinates. No NMEA extra information is given.
 */
package javax.microedition.location;

public class Location {
    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;
    private final long timestamp;

    Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    /** m/s, NaN when unknown. */
    public float getSpeed() {
        return speed;
    }

    /** Degrees clockwise from true north, NaN when unknown. */
    public float getCourse() {
        return course;
    }

    /** Milliseconds since 1970. */
    public long getTimestamp() {
        return timestamp;
    }

    /** Null: this provider has no extra information in any format. */
    public String getExtraInfo(String mimetype) {
        return null;
    }
}
