/*
 * Collects bytes in an array that doubles when full. A capacity of zero or less starts at one
 * byte, so doubling always makes room.
 */
package unnamed;

/**
 * A growable byte array; count is the number of bytes written.
 */
public final class ByteBuffer {
    public int count;
    private byte[] bytes;

    public ByteBuffer(int capacity) {
        bytes = new byte[capacity > 0 ? capacity : 1];
    }

    public final byte get(int index) {
        // Indexes past count are refused even when the array is larger.
        if (index >= count) {
            throw new IndexOutOfBoundsException("ByteBuffer index " + index + " >= " + count);
        }
        return bytes[index];
    }

    public final void put(byte value) {
        if (count == bytes.length) {
            byte[] grown = new byte[bytes.length * 2];
            System.arraycopy(bytes, 0, grown, 0, count);
            bytes = grown;
        }
        bytes[count++] = value;
    }
}
