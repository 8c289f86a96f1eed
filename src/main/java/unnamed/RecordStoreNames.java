package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import javax.microedition.lcdui.Display;

/**
 * The map download: fetches the planned tiles from the map server (Config.serverUrl +
 * "/tiles?box=...") on its own thread. The tiles are read into the road network and the
 * registered observer is told of the progress on the UI thread, through display.callSerially:
 * setProgress after each tile, then onStopped, or onResume when the server could not be read.
 */
public final class RecordStoreNames {
    private static RecordStoreNames instance;
    private static RouteObserver observer;
    private static volatile boolean downloading;

    private Display display;
    private MapLoader loader;
    private int pass;

    private RecordStoreNames(Display display, MapLoader loader) {
        this.display = display;
        this.loader = loader;
    }

    /** The download of the app's road network; reset forgets which tiles are loaded. */
    public static synchronized RecordStoreNames open(Display display, boolean reset) {
        if (instance == null || reset) {
            instance = new RecordStoreNames(display, new MapLoader(MainMidlet.app.getCacheRegistry().tileCache));
        }
        instance.display = display;
        return instance;
    }

    /** The observer told of the next downloads. */
    public static void register(RouteObserver routeObserver) {
        observer = routeObserver;
    }

    public static boolean isDownloading() {
        return downloading;
    }

    public final MapLoader getLoader() {
        return loader;
    }

    /**
     * Fetches the planned tiles, replacing any download still running. defer starts the first
     * fetch only once the UI thread has handled what is queued, e.g. showing the map; notify
     * tells the observer.
     */
    public final synchronized void start(TileBuffer plan, boolean defer, boolean notify) {
        this.pass++;
        downloading = true;
        final Thread thread = new Thread(new Fetch(this, plan, pass, notify));
        if (defer && display != null) {
            display.callSerially(new Runnable() {
                public void run() {
                    thread.start();
                }
            });
        } else {
            thread.start();
        }
    }

    /** Ends the running download and forgets the observer. */
    public final synchronized void close() {
        pass++;
        downloading = false;
        observer = null;
    }

    private synchronized boolean isCurrent(int fetchPass) {
        return fetchPass == pass;
    }

    /** Runs a callback on the UI thread. */
    private void deliver(Runnable callback) {
        if (display != null) {
            display.callSerially(callback);
        } else {
            callback.run();
        }
    }

    /** One download pass, on its own thread. */
    private static final class Fetch implements Runnable {
        private RecordStoreNames download;
        private TileBuffer plan;
        private int pass;
        private boolean notify;

        Fetch(RecordStoreNames download, TileBuffer plan, int pass, boolean notify) {
            this.download = download;
            this.plan = plan;
            this.pass = pass;
            this.notify = notify;
        }

        public void run() {
            int total = plan.size();
            byte[][] data = new byte[total][];
            try {
                for (int i = 0; i < total && download.isCurrent(pass); i++) {
                    String box = download.loader.getBox(plan, i);
                    data[i] = ServiceClient.fetch(Config.getInstance().serverUrl + "/tiles?box=" + box);
                    download.deliver(new Callback(this, 0, i + 1, total, null));
                }
                download.deliver(new Callback(this, 1, total, total, data));
            } catch (Exception e) {
                System.out.println("MapDownload: " + e);
                download.deliver(new Callback(this, 2, 0, total, null));
            }
        }
    }

    /** A callback of a fetch, run on the UI thread: kind 0 progress, 1 done, 2 failed. */
    private static final class Callback implements Runnable {
        private Fetch fetch;
        private int kind;
        private int done;
        private int total;
        private byte[][] data;

        Callback(Fetch fetch, int kind, int done, int total, byte[][] data) {
            this.fetch = fetch;
            this.kind = kind;
            this.done = done;
            this.total = total;
            this.data = data;
        }

        public void run() {
            RecordStoreNames download = fetch.download;
            if (!download.isCurrent(fetch.pass)) {
                return;
            }
            RouteObserver listener = fetch.notify ? observer : null;
            if (kind == 0) {
                if (listener != null) {
                    listener.setProgress(done, total);
                }
                return;
            }
            if (kind == 1) {
                for (int i = 0; i < total; i++) {
                    download.loader.load(fetch.plan, i, data[i]);
                }
            }
            downloading = false;
            if (listener == null) {
                return;
            }
            if (kind == 1) {
                listener.onStopped();
            } else {
                listener.onResume();
            }
        }
    }
}
