package unnamed;

import java.util.Vector;

/**
 * Builds the requests ServiceClient sends.
 */
public final class Requests {

    /** The offers for the destination (all offers when it is null) fill out. */
    public final Request offersRequest(Vector out, String destination) {
        Request request = new Request(Request.OFFERS, "/offers", out);
        if (destination != null) {
            request.parameters.addPair("to", destination);
        }
        request.destination = destination;
        return request;
    }

    /** The status message of the purchase goes first into out. */
    public final Request buyRequest(String offerId, Vector out) {
        Request request = new Request(Request.BUY, "/buy", out);
        request.parameters.addPair("id", offerId);
        return request;
    }

    /** A route from the options' first waypoint to a destination street; routeMode 3 walks. */
    public final Request routeRequest(RouteOption options, String destination, int routeMode) {
        Request request = new Request(Request.ROUTE, "/route", null);
        GeoPoint from = (GeoPoint) options.waypoints.elementAt(0);
        request.parameters.addPair("from", from.longitude + "," + from.latitude);
        request.parameters.addPair("to", destination);
        request.parameters.addPair("mode", String.valueOf(routeMode));
        // The overview image is drawn for the canvas size.
        request.parameters.addPair("w", String.valueOf(ScreenInfo.getInstance().width));
        request.parameters.addPair("h", String.valueOf(ScreenInfo.getInstance().height));
        request.destination = destination;
        request.routeMode = routeMode;
        return request;
    }
}
