package unnamed;

/**
 * The route's source of guidance: GpsManager hands it each map-matched position (onPosition).
 */
public interface MapDataProvider extends PositionListener {
}
