package unnamed;

/**
 * An int out-value.
 */
public final class Holder {
    public int value;
}
