package unnamed;

/**
 * Kind of a Sample, compared by identity. INVALID marks a sample whose coordinates could not be
 * read (Sample.clearCoordinates).
 */
public final class SampleType {
    public static final SampleType INVALID = new SampleType();

    private SampleType() {
    }
}
