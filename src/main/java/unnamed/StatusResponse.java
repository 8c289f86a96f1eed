package unnamed;

/**
 * A server answer that is a status message rather than data: a buy's result, or an error.
 */
public final class StatusResponse {
    /** The HTTP status, -1 when the server could not be reached. */
    public int code;
    public String message;

    public StatusResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
