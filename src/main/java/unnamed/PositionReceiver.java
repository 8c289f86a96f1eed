package unnamed;

/**
 * A source of Samples that GpsManager talks to: the JSR-179 receiver or the NMEA ReceiverThread.
 */
public interface PositionReceiver {
    void resetRoute();

    Sample getCurrentPositionValue();

    void addListener(PositionListener positionListener);

    void removeListener(PositionListener positionListener);

    void setProvider(MapDataProvider mapDataProvider, PathPlanner pathPlanner);

    void clearPosition();

    void setRoute(RouteCursor route);
}
