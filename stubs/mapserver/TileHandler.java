/*
 * Stand-in for the map server's tile service: /tiles?box=minLon,minLat,maxLon,maxLat answers the
 * links of the town whose extent meets the box, encoded with the application's CompressedIntVector.
 * Layout (u = unsigned, s = signed value): u name count, per name u length and u chars; u link
 * count, per link u id, u street index, u name index, u road number's name index, u label's name
 * index (the empty name when the street has none), u road class, u flags (1 forward open,
 * 2 backward open), u length in metres, u start node, u end node, u point count, s longitude,
 * s latitude of the first point, then s deltas to each next point.
 */
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.CompressedIntVector;

public class TileHandler implements HttpHandler {

    private final MapServer server;

    public TileHandler(MapServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String box = MapServer.query(exchange).get("box");
        int[] b;
        try {
            String[] parts = box.split(",");
            b = new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3])};
        } catch (RuntimeException e) {
            MapServer.sendText(exchange, 400, "box=minLon,minLat,maxLon,maxLat expected");
            return;
        }
        MapServer.send(exchange, 200, "application/octet-stream", encode(b));
    }

    /** The tile data for the box {minLon, minLat, maxLon, maxLat}. */
    public byte[] encode(int[] box) {
        List<MapServer.Link> found = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> streets = new ArrayList<>();
        for (String[] s : server.lines("street")) {
            streets.add(s[1]);
        }
        for (MapServer.Link link : server.links) {
            int[] a = server.node(link.from);
            int[] c = server.node(link.to);
            if (Math.max(a[0], c[0]) >= box[0] && Math.min(a[0], c[0]) <= box[2]
                    && Math.max(a[1], c[1]) >= box[1] && Math.min(a[1], c[1]) <= box[3]) {
                found.add(link);
                for (String name : new String[] {link.street, link.number, link.label}) {
                    if (!names.contains(name)) {
                        names.add(name);
                    }
                }
            }
        }
        CompressedIntVector out = new CompressedIntVector(64 + found.size() * 40);
        out.writeUnsigned(names.size());
        for (String name : names) {
            out.writeUnsigned(name.length());
            for (int i = 0; i < name.length(); i++) {
                out.writeUnsigned(name.charAt(i));
            }
        }
        out.writeUnsigned(found.size());
        for (MapServer.Link link : found) {
            int[] a = server.node(link.from);
            int[] c = server.node(link.to);
            out.writeUnsigned(link.id);
            out.writeUnsigned(streets.indexOf(link.street));
            out.writeUnsigned(names.indexOf(link.street));
            out.writeUnsigned(names.indexOf(link.number));
            out.writeUnsigned(names.indexOf(link.label));
            out.writeUnsigned(link.roadClass);
            out.writeUnsigned(link.oneway ? 1 : 3);
            out.writeUnsigned(link.length);
            out.writeUnsigned(link.from);
            out.writeUnsigned(link.to);
            out.writeUnsigned(2);
            out.writeSigned(a[0]);
            out.writeSigned(a[1]);
            out.writeSigned(c[0] - a[0]);
            out.writeSigned(c[1] - a[1]);
        }
        return out.toByteArray();
    }
}
