/*
 * Route settings built on BaseRoute: toll and ferry avoidance, waypoint locations and segments.
 * The copy constructor builds new lists from the other's lists; the waypoint constructor seeds
 * waypoints with its location.
 */
package unnamed;

public final class RouteOption extends BaseRoute {


  public RouteOption(RouteOption other) {
    super(other);
    avoidTolls = other.avoidTolls;
    avoidFerries = other.avoidFerries;
    waypoints = new LocationList(other.waypoints);
    segments = new ObjectList(other.segments);
  }

  public RouteOption(Waypoint waypoint) {
    super(waypoint);
    avoidTolls = false;
    avoidFerries = false;
    waypoints = new LocationList();
    if (waypoint != null) waypoints.addElement(waypoint.location);
    segments = new ObjectList();
  }
  public boolean avoidTolls;
  public boolean avoidFerries;
  public LocationList waypoints;
  public ObjectList segments;
}
