package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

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
            session.cacheEntry.setEvents(parse(new String(fetch(url.toString()), "UTF-8")));
            if (session.canvas != null) {
                session.canvas.updateTrafficCommand();
            }
        } catch (Exception e) {
            System.out.println("traffic: " + e);
        }
    }

    private static byte[] fetch(String url) throws Exception {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        try {
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.close();
        }
    }

    /** One event a line: severity|street|text|link,link,... */
    static Vector parse(String text) {
        Vector events = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String[] fields = split(text.substring(start, end).trim(), '|');
            if (fields.length == 4) {
                String[] links = split(fields[3], ',');
                int[] ids = new int[links.length];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = Integer.parseInt(links[i]);
                }
                events.addElement(new TrafficEvent(fields[1], Integer.parseInt(fields[0]), fields[2], ids));
            }
            start = end + 1;
        }
        return events;
    }

    private static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                parts.addElement(text.substring(start, i));
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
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
