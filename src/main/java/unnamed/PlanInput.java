package unnamed;

/**
 * PathPlanner input, filled from a GPS Sample. distanceMoved is the distance moved since the
 * previous sample (metres times 4096, 0 for the first one), lookahead the speed in units of
 * 5 m/s (times 4096), and active is set while the sample has a fix.
 */
public final class PlanInput {
    public GeoPoint target = new GeoPoint();
    public Heading heading = new Heading();
    public int distanceMoved;
    public boolean active;
    public int lookahead;

    public final void setSample(Sample sample) {
        distanceMoved = target.isValid() ? FixedMath.toFixed(target.fastDistance(sample)) : 0;
        target.set(sample);
        heading.setDegrees(sample.getHeading());
        active = sample.isRmcValid();
        lookahead = sample.speed / 5;
    }

    public final void copyFrom(PlanInput other) {
        target.set(other.target);
        heading.copyFrom(other.heading);
        distanceMoved = other.distanceMoved;
        active = other.active;
        lookahead = other.lookahead;
    }
}
