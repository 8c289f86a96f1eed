package unnamed;

/**
 * A mark drawn at a map position; size is its half-extent in pixels.
 */
public abstract class MarkerBase {
    public int size = 3;

    public abstract void draw(Canvas2 canvas, int x, int y, int width, int height);
}
