package unnamed;

/**
 * Finds a place image of Icons.poiImages by name.
 */
public final class ImageLookup {
    private static final String[] NAMES = {"destination"};

    /** The index of the named image, -1 when there is none. */
    public static int find(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
