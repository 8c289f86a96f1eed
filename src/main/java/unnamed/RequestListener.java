package unnamed;

/**
 * Receives the progress and the end of the requests ServiceClient sends.
 */
public interface RequestListener {

    void onProgress(int done, int total);

    /** A paused request is sent again. */
    void onResume();

    /** The request's response is set. */
    void onFinish();
}
