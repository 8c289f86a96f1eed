/*
 * Keeps ints in an array that starts with eight slots; add grows it through ensureCapacity, and
 * get and set reject indexes at or past size.
 */
package unnamed;

/**
 * A growable array of ints; size is the number in use.
 */
public final class IntList {
    public int size;
    private int[] items = new int[8];

    public final void add(int value) {
        ensureCapacity(size + 1);
        items[size++] = value;
    }

    public final int get(int index) {
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return items[index];
    }

    public final void set(int index, int value) {
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        items[index] = value;
    }

    public final void clear() {
        size = 0;
    }

    /**
     * Grows to the larger of the request and double the length, so asking for 9 on 8 slots gives
     * 16 and asking for 40 gives 40; only the first size values are copied.
     */
    public final void ensureCapacity(int capacity) {
        if (capacity > items.length) {
            int[] grown = new int[Math.max(capacity, items.length * 2)];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
    }
}
