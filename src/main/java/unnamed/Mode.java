/*
 * Holds one maneuver type; the second constructor copies another's.
 */
package unnamed;

/**
 * A maneuver: its type.
 */
public final class Mode {
    public int type;

    public Mode(int type) {
        this.type = type;
    }

    public Mode(Mode other) {
        this.type = other.type;
    }
}
