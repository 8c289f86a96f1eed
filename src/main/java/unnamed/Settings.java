package unnamed;

/**
 * Tuning of the StateTracker. maxError is the largest accuracy (metres times 4096) that still
 * counts as accurate.
 */
public final class Settings {
    public int maxError;

    /**
     * Five metres per level: level 7 accepts samples accurate to 35 m.
     */
    public final void setLevel(int level) {
        maxError = FixedMath.toFixed(level * 5);
    }
}
