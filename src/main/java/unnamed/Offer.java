package unnamed;

/**
 * An offer the server sells: its id for the buy request, a summary for the list and details.
 */
public final class Offer {
    public String id;
    public String summary;
    public String details;

    public Offer(String id, String summary, String details) {
        this.id = id;
        this.summary = summary;
        this.details = details;
    }
}
