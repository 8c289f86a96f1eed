package unnamed;

/**
 * Fix status of a Sample, compared by identity: FIX for a position fix (NMEA RMC status A),
 * NO_FIX otherwise.
 */
public final class Status {
    public static final Status FIX = new Status();
    public static final Status NO_FIX = new Status();

    private Status() {
    }
}
