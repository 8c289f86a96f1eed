package unnamed;

/**
 * A point entered in degrees, minutes and seconds; the plain coordinates come from the angles.
 */
public final class DmsGeoPoint extends GeoPoint {
    public DmsAngle longitudeDms;
    public DmsAngle latitudeDms;

    public DmsGeoPoint(DmsAngle longitude, DmsAngle latitude) {
        super(longitude.value, latitude.value);
        this.longitudeDms = longitude;
        this.latitudeDms = latitude;
    }
}
