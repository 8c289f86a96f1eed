package unnamed;

import java.util.Vector;

/**
 * The locations of a route's waypoints, in order.
 */
public final class LocationList extends Vector {
    public LocationList() {
    }

    /** The copy has its own list of the same elements. */
    public LocationList(LocationList other) {
        for (int i = 0; i < other.size(); i++) {
            addElement(other.elementAt(i));
        }
    }
}
