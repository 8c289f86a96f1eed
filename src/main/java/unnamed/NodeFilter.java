/*
 * Subclasses decide whether a bounding box at an index is accepted.
 */
package unnamed;

public abstract class NodeFilter {

  public abstract boolean accept(GeodesicBoundingBox box, int index);
}
