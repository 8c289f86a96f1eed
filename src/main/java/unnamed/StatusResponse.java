package unnamed;

/**
 * A server answer that is a status message rather than data: a buy's result, or an error.
 */
public final class StatusResponse {
    public String message;

    public StatusResponse(String message) {
        this.message = message;
    }
}
