/*
 * Stand-in for the map server's shop: /offers?to=<destination> lists the offers of the data file
 * (`offer|id|summary|details` records), one `id|summary|details` a line; /buy?id=<id> stands in for
 * billing, which is not available here, so every purchase answers unpaid.
 */
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class OfferHandler implements HttpHandler {

    private final MapServer server;

    public OfferHandler(MapServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        boolean buy = exchange.getRequestURI().getPath().startsWith("/buy");
        String id = MapServer.query(exchange).get("id");
        StringBuilder text = new StringBuilder();
        for (String[] offer : server.lines("offer")) {
            if (!buy) {
                text.append(offer[1]).append('|').append(offer[2]).append('|').append(offer[3]).append('\n');
            } else if (offer[1].equals(id)) {
                MapServer.sendText(exchange, 200, "Unpaid: billing is not available, " + offer[2] + " was not bought.");
                return;
            }
        }
        if (buy) {
            MapServer.sendText(exchange, 404, "Unknown offer " + id);
        } else {
            MapServer.sendText(exchange, 200, text.toString());
        }
    }
}
