package unnamed;

/**
 * The fixes of the current drive, in the order they arrived.
 */
public final class TrackLog {
    public ObjectList samples = new ObjectList();

    public final void add(Sample sample) {
        samples.add(sample);
    }
}
