package unnamed;

/**
 * Told how a tile download goes: the downloader (RecordStoreNames) calls the registered observer.
 */
public interface RouteObserver {
    /** The download pass has ended. */
    void onStopped();

    void onResume();

    /** Tiles done of total. */
    void setProgress(int done, int total);
}
