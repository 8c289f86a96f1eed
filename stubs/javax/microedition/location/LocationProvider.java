/*
 * Stand-in for JSR-179 (Location API), which no registry serves. getInstance gives a provider that
 * replays the track file named by the system property track.location, one location a second.
 * Each line of the file is "latitude,longitude,speed,course" (degrees, m/s, degrees); a line with
 * an empty latitude stands for a second without a fix. Lines starting with # are comments. The
 * provider is TEMPORARILY_UNAVAILABLE until the first fix and AVAILABLE while it has one, and it
 * tells its listener of each change. After the last line it keeps giving the last location.
 */
package javax.microedition.location;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public abstract class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;

    protected LocationProvider() {
    }

    /** The criteria are not looked at: the one provider there is meets any. */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String file = System.getProperty("track.location");
        List<String> lines = new ArrayList<String>();
        try {
            for (String line : Files.readAllLines(Paths.get(String.valueOf(file)), StandardCharsets.UTF_8)) {
                if (line.length() > 0 && !line.startsWith("#")) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            throw new LocationException("No location track (track.location=" + file + ")");
        }
        if (lines.isEmpty()) {
            throw new LocationException("Empty location track " + file);
        }
        return new TrackProvider(lines);
    }

    /**
     * Sets the one listener, or removes it with null. interval is in seconds, -1 for the default
     * of one second, 0 for state changes only. timeout and maxAge do not matter for a replay.
     */
    public abstract void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge);

    /** Aborts pending synchronous location requests. */
    public abstract void reset();

    private static final class TrackProvider extends LocationProvider implements Runnable {
        private final List<String> lines;
        private LocationListener listener;
        private long interval;
        private Thread thread;
        private int state = TEMPORARILY_UNAVAILABLE;

        TrackProvider(List<String> lines) {
            this.lines = lines;
        }

        public synchronized void setLocationListener(LocationListener listener, int interval, int timeout,
                int maxAge) {
            this.listener = interval == 0 ? null : listener;
            this.interval = interval < 0 ? 1000L : interval * 1000L;
            if (this.listener != null && thread == null) {
                thread = new Thread(this, "LocationProvider");
                thread.setDaemon(true);
                thread.start();
            }
        }

        /** The replay has no synchronous requests (getLocation), so none is ever pending. */
        public void reset() {
        }

        public void run() {
            for (int i = 0;; i = Math.min(i + 1, lines.size() - 1)) {
                LocationListener target;
                synchronized (this) {
                    target = listener;
                    if (target == null) {
                        thread = null;
                        return;
                    }
                }
                String[] f = lines.get(i).split(",", -1);
                boolean fix = f[0].length() > 0;
                if (state != (fix ? AVAILABLE : TEMPORARILY_UNAVAILABLE)) {
                    state = fix ? AVAILABLE : TEMPORARILY_UNAVAILABLE;
                    target.providerStateChanged(this, state);
                }
                target.locationUpdated(this, fix
                        ? new Location(new QualifiedCoordinates(Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                                Float.NaN, Float.NaN), Float.parseFloat(f[2]), Float.parseFloat(f[3]),
                                System.currentTimeMillis())
                        : new Location(null, Float.NaN, Float.NaN, System.currentTimeMillis()));
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
