package unnamed;

/**
 * The names and the road code of the street a turn leads into.
 */
public final class StreetInfo {
    private String[] names;
    private String code;

    public StreetInfo(String[] names, String code) {
        this.names = names;
        this.code = code;
    }

    public final String[] getNames() {
        return names;
    }

    public final String getCode() {
        return code;
    }
}
