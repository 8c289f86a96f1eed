package unnamed;

/**
 * Drains the NMEA sentences that the Bluetooth and COM readers queue and turns them into
 * Samples, in the units of the JSR-179 receiver. Each $GPRMC makes a Sample; a $GPGGA only
 * supplies the altitude for the next one. A sentence without a position is dropped, as the
 * JSR-179 receiver drops an invalid location; the readers report the stale states. Each Sample
 * then takes the same steps as in GpsManager's JSR-179 receiver: the StateTracker, the
 * PathPlanner while a route is set, gpsState 0 for a fix, the track log, the map listeners and
 * the position listeners.
 */
public final class ReceiverThread extends Thread implements PositionReceiver {

    private final GpsManager manager;
    private final RingBuffer positionSource;
    private boolean running = true;
    private ObjectList listeners = new ObjectList(3);
    private StateTracker stateTracker = new StateTracker();
    private MapDataProvider mapDataProvider;
    private PathPlanner pathPlanner;
    private Sample currentSample;
    private EdgeOffset edgeOffset = new EdgeOffset();
    private StuckFlag pathStatus = new StuckFlag();
    private PlanInput pathInput = new PlanInput();
    private Sample plannedSample;
    private boolean planned;
    private String altitude = "";

    public ReceiverThread(GpsManager manager, RingBuffer positionSource) {
        super("ReceiverThread");
        this.manager = manager;
        this.positionSource = positionSource;
    }

    public final void run() {
        while (running) {
            // A polled slot may be refilled by a later add, so it is turned into text at once.
            Message message = manager.suspended ? null : positionSource.poll();
            if (message == null) {
                manager.waitBriefly();
                continue;
            }
            try {
                Sample sample = parse(message.toString());
                if (sample != null) {
                    update(sample);
                }
            } catch (Exception e) {
                System.out.println("Exception in ReceiverThread: " + e.toString());
            }
        }
    }

    public final void stopThread() {
        running = false;
        manager.wakeWaiters();
    }

    /**
     * Returns the Sample of an RMC sentence with a position, else null. Latitude and longitude
     * (ddmm.mmmm) become degrees times 100000, truncated; the speed in knots becomes m/s times
     * 4096; the time hhmmss becomes seconds since midnight (UTC); the date stays ddmmyy.
     */
    private Sample parse(String sentence) {
        NmeaTokenizer tokens = new NmeaTokenizer(sentence, ",");
        String id = tokens.nextToken();
        String time = tokens.nextToken();
        if (id.equals("$GPGGA")) {
            // The eighth field after the time is the altitude in metres.
            for (int i = 0; i < 8; i++) {
                altitude = tokens.nextToken();
            }
            return null;
        }
        String status = tokens.nextToken();
        String latitude = tokens.nextToken();
        String northSouth = tokens.nextToken();
        String longitude = tokens.nextToken();
        String eastWest = tokens.nextToken();
        String speed = tokens.nextToken();
        String course = tokens.nextToken();
        String date = tokens.nextToken();
        if (latitude.length() == 0 || longitude.length() == 0) {
            return null;
        }
        Sample sample = new Sample();
        sample.latitude = toDegrees(latitude, northSouth.equals("S"));
        sample.longitude = toDegrees(longitude, eastWest.equals("W"));
        sample.valid = true;
        sample.status = status.equals("A") ? Status.FIX : Status.NO_FIX;
        // Accuracy is unknown in RMC: 2 m with a fix, 10 m without, as for JSR-179.
        sample.accuracy = FixedMath.toFixed(sample.status == Status.FIX ? 2 : 10);
        sample.fixType = sample.status == Status.FIX ? (byte) 3 : (byte) 0;
        sample.setSpeed(speed.length() == 0 ? 0 : (int) (Double.parseDouble(speed) * 0.514444 * 4096.0));
        if (course.length() > 0) {
            sample.setCourse((int) Double.parseDouble(course));
        }
        if (altitude != null && altitude.length() > 0) {
            sample.setAltitude((int) Double.parseDouble(altitude));
        }
        if (time.length() >= 6) {
            sample.setTime(Integer.parseInt(time.substring(0, 2)) * 3600 + Integer.parseInt(time.substring(2, 4)) * 60
                    + Integer.parseInt(time.substring(4, 6)));
        }
        if (date.length() == 6) {
            sample.setDate(Integer.parseInt(date));
        }
        return sample;
    }

    private static int toDegrees(String value, boolean negative) {
        double v = Double.parseDouble(value);
        int degrees = (int) (v / 100);
        int result = (int) ((degrees + (v - degrees * 100) / 60.0) * 100000.0);
        return negative ? -result : result;
    }

    /** The steps of GpsManager's JSR-179 receiver after it has built its Sample. */
    private void update(Sample sample) {
        try {
            if (stateTracker.update(sample)) {
                plannedSample = stateTracker.getState();
                currentSample = plannedSample;
                if (pathPlanner != null) {
                    pathInput.setSample(plannedSample);
                    pathPlanner.update(pathInput, pathStatus, edgeOffset);
                    planned = true;
                }
            } else {
                currentSample = sample;
            }
            if (sample.isRmcValid() && sample.isValid() && manager.gpsFixed && !manager.suspended) {
                manager.setGpsState((byte) 0);
            }
            manager.dispatchPosition(sample);
            manager.notifyListeners(currentSample);
        } catch (Exception e) {
            System.out.println("Exception in ReceiverThread: " + e.toString());
        }
        if (!planned || mapDataProvider == null) {
            return;
        }
        for (int i = 0; i < listeners.size; i++) {
            try {
                ((PositionListener) listeners.get(i)).onPosition(edgeOffset, plannedSample, !pathStatus.value);
            } catch (Exception e) {
                System.out.println("Exception in ReceiverThread listener: " + e.toString());
            }
        }
    }

    public final void resetRoute() {
        edgeOffset = new EdgeOffset();
        stateTracker = new StateTracker();
    }

    public final Sample getCurrentPositionValue() {
        return currentSample;
    }

    public final void addListener(PositionListener positionListener) {
        synchronized (listeners) {
            listeners.add(positionListener);
        }
    }

    public final void removeListener(PositionListener positionListener) {
        synchronized (listeners) {
            listeners.remove(positionListener);
        }
    }

    public final void setProvider(MapDataProvider mapDataProvider, PathPlanner pathPlanner) {
        this.pathPlanner = pathPlanner;
        this.mapDataProvider = mapDataProvider;
    }

    public final void clearPosition() {
        currentSample = null;
    }

    public final void setRoute(RouteCursor route) {
        if (pathPlanner != null) {
            pathPlanner.costMap = route;
        }
    }
}
