/*
 * Wraps a millisecond count; getSeconds truncates toward zero, e.g. 1999 gives 1 and -1500 gives
 * -1.
 */
package unnamed;

/**
 * A duration in milliseconds.
 */
public class Duration {
    public long quantity;

    public Duration(long quantity) {
        this.quantity = quantity;
    }

    public Duration(Duration other) {
        this.quantity = other.quantity;
    }

    public final int getSeconds() {
        return (int) (quantity / 1000);
    }
}
