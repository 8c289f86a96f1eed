package unnamed;

/**
 * A traffic incident on a street: its severity (1 light to 3 heavy), the message and the links
 * it lies on.
 */
public final class TrafficEvent {
    public String street;
    public int severity;
    public String text;
    private int[] links;

    public TrafficEvent(String street, int severity, String text, int[] links) {
        this.street = street;
        this.severity = severity;
        this.text = text;
        this.links = links;
    }

    public final boolean isOn(int link) {
        for (int i = 0; i < links.length; i++) {
            if (links[i] == link) {
                return true;
            }
        }
        return false;
    }
}
