package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;

/**
 * Sends requests to the server (Config.serverUrl), each on its own thread, and hands the answer
 * to the current listener. A route the server answers with 402 (purchase needed) is paused and
 * OffersScreen asks the user to accept; resume sends the paused request again.
 */
public final class ServiceClient implements Runnable {

    private static ServiceClient instance;
    private static RequestListener listener;
    private static Request paused;

    private final Display display;
    private final Requests requests = new Requests();
    private Request current;

    private ServiceClient(Display display) {
        this.display = display;
    }

    /** The flag is not used: there is one client for the display. */
    public static synchronized ServiceClient getInstance(Display display, boolean unused) {
        if (instance == null || instance.display != display) {
            instance = new ServiceClient(display);
        }
        return instance;
    }

    public static void setListener(RequestListener requestListener) {
        listener = requestListener;
    }

    /** Sets or, with null, drops the paused request. */
    public static void setPausedRequest(Request request) {
        paused = request;
    }

    public final Requests getRequests() {
        return requests;
    }

    public final synchronized void send(Request request) {
        current = request;
        new Thread(this).start();
    }

    /** Sends the paused request again, if any. */
    public final void resume() {
        Request request = paused;
        paused = null;
        if (request != null) {
            if (listener != null) {
                listener.onResume();
            }
            send(request);
        }
    }

    public final void run() {
        Request request;
        synchronized (this) {
            request = current;
        }
        int code;
        byte[] body;
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(Config.getInstance().serverUrl + request.getQuery());
            code = connection.getResponseCode();
            if (code < 400) {
                body = read(connection.openInputStream(), (int) connection.getLength(), true);
            } else {
                // The emulator's connection gives no body with an error status.
                body = (code + " " + connection.getResponseMessage()).getBytes();
            }
        } catch (Exception e) {
            System.out.println("ServiceClient: " + e);
            code = -1;
            body = e.toString().getBytes();
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                System.out.println("ServiceClient: " + e);
            }
        }
        RequestListener requestListener = listener;
        if (code == HttpConnection.HTTP_PAYMENT_REQUIRED && request.type == Request.ROUTE) {
            paused = request;
            display.setCurrent(new OffersScreen(display, (String) MainMidlet.labels.get("LBL_PURCHASE_NEEDED"),
                    display.getCurrent(), request.destination, requestListener));
            return;
        }
        request.setAnswer(code, body);
        if (requestListener instanceof OffersScreen) {
            ((OffersScreen) requestListener).showBuyResult();
        } else if (requestListener != null) {
            requestListener.onFinish();
        }
    }

    /** The body of a GET of the url; throws when the status is not 200. */
    public static byte[] fetch(String url) throws Exception {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        try {
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " for " + url);
            }
            return read(connection.openInputStream(), 0, false);
        } finally {
            connection.close();
        }
    }

    /** Reads the stream to its end and closes it; report tells the listener of the progress. */
    static byte[] read(InputStream in, int total, boolean report) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
            if (report && listener != null) {
                listener.onProgress(bytes.size(), total);
            }
        }
        in.close();
        return bytes.toByteArray();
    }
}
