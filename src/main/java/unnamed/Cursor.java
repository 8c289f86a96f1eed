package unnamed;

/**
 * A read position in a byte buffer, or a segment index in a curve.
 */
public final class Cursor {
    public int position;
    public int index;
}
