/*
 * A fixed table that pairs each Australian state or territory name, in capitals and sorted by
 * name, with its abbreviation.
 */
package unnamed;

public final class AustralianState {
    public String name;
    public String abbreviation;

    private AustralianState(String name, String abbreviation) {
        this.name = name;
        this.abbreviation = abbreviation;
    }

    /**
     * Eight named entries are followed by one whose name and abbreviation are both null, so
     * STATES.length is nine.
     */
    public static final AustralianState[] STATES = new AustralianState[]{
            new AustralianState("AUSTRALIAN CAPITAL TERRITORY", "ACT"),
            new AustralianState("NEW SOUTH WALES", "NSW"),
            new AustralianState("NORTHERN TERRITORY", "NT"),
            new AustralianState("QUEENSLAND", "QLD"),
            new AustralianState("SOUTH AUSTRALIA", "SA"),
            new AustralianState("TASMANIA", "TAS"),
            new AustralianState("VICTORIA", "VIC"),
            new AustralianState("WESTERN AUSTRALIA", "WA"),
            new AustralianState(null, null)
    };
}
