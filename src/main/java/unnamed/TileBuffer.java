package unnamed;

/**
 * A download plan: the tiles to fetch, as pairs of tile column and row. count is the number of
 * bytes the tiles brought in.
 */
public final class TileBuffer {
    public IntList tiles = new IntList();
    public int count;

    public final void clear() {
        tiles.clear();
    }

    /** The number of tiles planned. */
    public final int size() {
        return tiles.size / 2;
    }
}
