package unnamed;

import java.util.Vector;

/**
 * The route's traffic information: refresh asks the server (Config.serverUrl + "/traffic") for
 * the events on the route's links. As the session's monitor it refreshes once a minute until
 * stopped; as the traffic menu it knows whether the route has traffic to show.
 */
public final class TrafficService implements Runnable {
    private RouteSession session;
    private volatile boolean running;
    public boolean trafficAvailable;

    public TrafficService(RouteSession session) {
        this.session = session;
    }

    /** Fetches the events on the route, hands them to the route's entry and updates the canvas. */
    public final void refresh() {
        RouteCursor cursor = session.cursor;
        StringBuffer url = new StringBuffer(Config.getInstance().serverUrl).append("/traffic?links=");
        for (int i = 0; i < cursor.edgeCount(); i++) {
            url.append(i == 0 ? "" : ",").append(cursor.edgeAt(i) >> 1);
        }
        try {
            session.cacheEntry.setEvents(parse(new String(ServiceClient.fetch(url.toString()), "UTF-8")));
            if (session.canvas != null) {
                session.canvas.updateTrafficCommand();
            }
        } catch (Exception e) {
            System.out.println("traffic: " + e);
        }
    }

    /** One event a line: severity|street|text|link,link,... */
    static Vector parse(String text) {
        Vector events = new Vector();
        NmeaTokenizer lines = new NmeaTokenizer(text, "\n");
        for (String line = lines.nextToken(); line != null; line = lines.nextToken()) {
            NmeaTokenizer fields = new NmeaTokenizer(line.trim(), "|");
            String severity = fields.nextToken();
            String street = fields.nextToken();
            String message = fields.nextToken();
            String links = fields.nextToken();
            if (links != null && fields.nextToken() == null) {
                int count = 1;
                for (int i = links.indexOf(','); i >= 0; i = links.indexOf(',', i + 1)) {
                    count++;
                }
                int[] ids = new int[count];
                NmeaTokenizer tokens = new NmeaTokenizer(links, ",");
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = Integer.parseInt(tokens.nextToken());
                }
                events.addElement(new TrafficEvent(street, Integer.parseInt(severity), message, ids));
            }
        }
        return events;
    }

    public final void setTrafficAvailable(boolean available) {
        trafficAvailable = available;
    }

    /** Starts refreshing once a minute. */
    public final void start() {
        running = true;
        new Thread(this).start();
    }

    public final void stop() {
        running = false;
    }

    public final void run() {
        while (running) {
            try {
                Thread.sleep(60000L);
            } catch (InterruptedException e) {
            }
            if (running) {
                refresh();
            }
        }
    }
}
