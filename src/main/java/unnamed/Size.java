package unnamed;

/**
 * A step length given in milliseconds of travel.
 */
public final class Size extends Duration {
    public Size(int quantity) {
        super(quantity);
    }
}
