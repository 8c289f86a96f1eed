package unnamed;

/**
 * PathPlanner output: value is true when the chosen path looks too short for the roads it lies
 * on, i.e. the match is not to be trusted.
 */
public final class StuckFlag {
    public boolean value;
}
