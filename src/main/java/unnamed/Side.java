package unnamed;

/**
 * Direction of travel on a link, in the ValueType pattern. LEFT and RIGHT name FORWARD and
 * BACKWARD: an even edge number is FORWARD, an odd one BACKWARD.
 */
public final class Side {
    public static final Side NONE = new Side();
    public static final Side FORWARD = new Side();
    public static final Side BACKWARD = new Side();
    public static final Side LEFT = FORWARD;
    public static final Side RIGHT = BACKWARD;

    private Side() {
    }
}
