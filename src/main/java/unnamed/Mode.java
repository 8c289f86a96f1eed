package unnamed;

/**
 * A maneuver: its type, the side it turns to (0 left) and the variant of its icon (0 to 4).
 */
public final class Mode {
    public int type;
    public int side;
    public int variant;

    public Mode(int type) {
        this.type = type;
    }

    public Mode(Mode other) {
        this.type = other.type;
        this.side = other.side;
        this.variant = other.variant;
    }
}
