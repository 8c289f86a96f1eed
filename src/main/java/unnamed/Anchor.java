package unnamed;

/**
 * Where a guidance step is anchored on the route: the maneuver there, its type, the side it
 * turns to (0 left, 1 right) and the variant of its icon (0 straight to 4 U-turn).
 */
public class Anchor {
    public int type;
    public int side;
    public int variant;

    public Anchor() {
    }

    public Anchor(Anchor other) {
        type = other.type;
        side = other.side;
        variant = other.variant;
    }

    /** A maneuver was given (type 0 means none). */
    public final boolean isDefined() {
        return type != 0;
    }
}
