/*
 * Keeps objects in an array that doubles when full; slots past size are kept null so removed
 * objects are not held, and get rejects indexes at or beyond size.
 */
package unnamed;

/**
 * A growable array of objects; size is the number in use.
 */
public final class ObjectList {
    public int size;
    private Object[] items;

    public ObjectList() {
        this(8);
    }

    public ObjectList(int capacity) {
        // A capacity of zero or less still gets one slot, so doubling never stays at zero.
        items = new Object[capacity > 0 ? capacity : 1];
    }

    /**
     * Shallow copy.
     */
    public ObjectList(ObjectList other) {
        this(other.size);
        System.arraycopy(other.items, 0, items, 0, other.size);
        size = other.size;
    }

    public final void add(Object item) {
        ensureCapacity(size + 1);
        items[size++] = item;
    }

    /**
     * Removes the first entry identical to item, if any.
     */
    public final void remove(Object item) {
        for (int i = 0; i < size; i++) {
            if (items[i] == item) {
                // Shifts the tail left by one to close the gap, keeping the order.
                System.arraycopy(items, i + 1, items, i, size - i - 1);
                items[--size] = null;
                return;
            }
        }
    }

    public final Object get(int index) {
        // Only the upper bound is checked here; a negative index fails on the array itself.
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return items[index];
    }

    public final void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }

    public final void ensureCapacity(int capacity) {
        if (capacity > items.length) {
            // Grows to at least twice the length: 8 slots become 16 when a ninth item is added.
            Object[] grown = new Object[Math.max(capacity, items.length * 2)];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
    }
}
