/*
 * A fixed-capacity FIFO queue over a caller-supplied array of preallocated Messages. add copies
 * into the tail slot and overwrites the oldest message when full, while poll hands back the slot
 * object itself.
 */
package unnamed;

public final class RingBuffer {

    private final Message[] elements;
    private int head = 0;
    public int count = 0;
    private int capacity;

    /**
     * Every pool entry must be non-null, because add calls copyFrom on the slot.
     */
    public RingBuffer(Message[] pool) {
        elements = pool;
        capacity = elements.length;
    }

    public final synchronized boolean isEmpty() {
        if (count == 0) {
            return true;
        }
        return false;
    }

    public final synchronized void add(Message elem) {
        if (elem == null) {
            return;
        }

        int tail = head + count;
        if (tail >= capacity) {
            tail = tail - capacity;
        }

        count++;
        // Example: capacity 4, head 1, count 4 gives tail 5-4=1. count reaches 5, so head moves to
        // 2, count returns to 4, and the oldest message at slot 1 is overwritten.
        if (count == capacity + 1) {
            // buffer full: drop the oldest element
            head++;
            if (head == capacity) {
                head = 0;
            }
            count--;
        }

        // The polled object is this same slot, so its contents change once a later add reuses the
        // slot.
        elements[tail].copyFrom(elem);
    }

    public final synchronized Message poll() {
        if (count == 0) {
            return null;
        }
        Message head_elem = elements[head++];
        if (head == capacity)
            head = 0;
        count--;
        return head_elem;
    }

    public final synchronized void clear() {
        count = 0;
        head = 0;
    }

}
