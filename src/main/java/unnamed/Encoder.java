/*
 * Stores ints in an array that doubles when full; get and set accept only indexes below count, and
 * clear keeps the array and its old values.
 */
package unnamed;

/**
 * A growable int vector read and written by index; count is the number of values in use.
 */
public final class Encoder {
    public int count;
    private int[] values;

    /**
     * A capacity of zero or less starts at one slot, because doubling a zero-length array would
     * leave it empty and add would then fail.
     */
    public Encoder(int capacity) {
        values = new int[capacity > 0 ? capacity : 1];
    }

    public final void add(int value) {
        if (count == values.length) {
            int[] grown = new int[values.length * 2];
            System.arraycopy(values, 0, grown, 0, count);
            values = grown;
        }
        values[count++] = value;
    }

    public final int get(int index) {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return values[index];
    }

    public final void set(int index, int value) {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        values[index] = value;
    }

    public final void clear() {
        count = 0;
    }
}
