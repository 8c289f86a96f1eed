package unnamed;

/**
 * A mark drawn at a map position; size is its half-extent in pixels.
 */
public abstract class MarkerBase {
    public int size = 3;
}
