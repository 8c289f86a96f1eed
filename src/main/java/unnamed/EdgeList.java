/*
 * Hands out EdgeOffset slots from a growing array; clear only resets size, so the objects are kept
 * and add returns them again with whatever state they last held.
 */
package unnamed;

/**
 * A pool of EdgeOffsets: slots are reused after clear.
 */
public final class EdgeList {
    public int size;
    private EdgeOffset[] items = new EdgeOffset[8];

    public final EdgeOffset add() {
        // Doubles when full, e.g. the ninth add grows 8 slots to 16.
        if (size == items.length) {
            EdgeOffset[] grown = new EdgeOffset[items.length * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        if (items[size] == null) {
            items[size] = new EdgeOffset();
        }
        return items[size++];
    }

    public final EdgeOffset get(int index) {
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return items[index];
    }

    public final void clear() {
        size = 0;
    }
}
