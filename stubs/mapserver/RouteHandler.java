/*
 * Stand-in for the map server's route and traffic services.
 * /route?from=lon,lat&to=<street>&mode=<0 drive|3 walk>[&w=&h=] computes a route over the town's
 * network (MapServer): Dijkstra by road class and length from the point of the link nearest to
 * `from` to the midpoint of the destination street; walking ignores one-way streets. A street
 * outside the free area (`free|minLon|minLat|maxLon|maxLat` records) answers 402, an unknown one
 * 404. The answer (big-endian, java.io.DataOutput) holds: UTF destination name, its point, the
 * bounds (min point, max point), the route's start and end points, the start offset on the first
 * edge and the metres of the last edge past the end, the edges (int count, 2 * link + direction
 * each), the steps (int count; each type (4 turn, 2 arrival), node index, turn angle, exit angle,
 * start and end heading, metres, seconds, seconds with traffic, point), the traffic events on the
 * route (int count; each severity, UTF street, UTF text, link ids) and an overview PNG (int
 * length, bytes): a plain drawing of the route, standing in for a map renderer.
 * /traffic?links=<ids> answers the `incident|street|severity|text` records on those links, one
 * `severity|street|text|link,link...` a line.
 */
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import javax.imageio.ImageIO;

public class RouteHandler implements HttpHandler {

    /** Cost factor of each road class: major roads are preferred. */
    private static final double[] CLASS_COST = {1.0, 1.0, 1.2, 1.4, 1.7, 2.0};
    /** Speed in m/s of each road class when driving; walking goes at 1.4 m/s. */
    private static final double[] CLASS_SPEED = {13.9, 13.9, 11.1, 8.3, 8.3, 5.6};

    private final MapServer server;

    public RouteHandler(MapServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = MapServer.query(exchange);
        try {
            if (exchange.getRequestURI().getPath().startsWith("/traffic")) {
                Set<Integer> links = new HashSet<>();
                for (String id : q.getOrDefault("links", "").split(",")) {
                    if (!id.isEmpty()) {
                        links.add(Integer.valueOf(id));
                    }
                }
                StringBuilder text = new StringBuilder();
                for (Object[] event : events(links)) {
                    text.append(event[0]).append('|').append(event[1]).append('|').append(event[2]).append('|');
                    text.append(String.join(",", ((List<?>) event[3]).stream().map(String::valueOf).toArray(String[]::new)));
                    text.append('\n');
                }
                MapServer.sendText(exchange, 200, text.toString());
                return;
            }
            String[] from = q.get("from").split(",");
            Route route = new Route(Integer.parseInt(from[0]), Integer.parseInt(from[1]), q.get("to"),
                    "3".equals(q.get("mode")));
            if (route.street == null) {
                MapServer.sendText(exchange, 404, "Unknown destination: " + q.get("to"));
            } else if (!isFree(route.end)) {
                MapServer.sendText(exchange, 402, route.street + " lies outside the free area: purchase needed.");
            } else if (!route.compute()) {
                MapServer.sendText(exchange, 404, "No route to " + route.street);
            } else {
                MapServer.send(exchange, 200, "application/octet-stream",
                        route.answer(Integer.parseInt(q.getOrDefault("w", "176")),
                                Integer.parseInt(q.getOrDefault("h", "220"))));
            }
        } catch (RuntimeException e) {
            MapServer.sendText(exchange, 400, "Bad request: " + e);
        }
    }

    private boolean isFree(int[] point) {
        for (String[] a : server.lines("free")) {
            if (point[0] >= Integer.parseInt(a[1]) && point[1] >= Integer.parseInt(a[2])
                    && point[0] <= Integer.parseInt(a[3]) && point[1] <= Integer.parseInt(a[4])) {
                return true;
            }
        }
        return false;
    }

    /** The incidents on the links: {severity, street, text, the links of its street among them}. */
    private List<Object[]> events(Set<Integer> links) {
        List<Object[]> result = new ArrayList<>();
        for (String[] incident : server.lines("incident")) {
            List<Integer> on = new ArrayList<>();
            for (MapServer.Link link : server.links) {
                if (link.street.equals(incident[1]) && links.contains(link.id)) {
                    on.add(link.id);
                }
            }
            if (!on.isEmpty()) {
                result.add(new Object[] {Integer.valueOf(incident[2]), incident[1], incident[3], on});
            }
        }
        return result;
    }

    /** Compass bearing in degrees from a to b. */
    static int bearing(int[] a, int[] b) {
        double dx = (b[0] - a[0]) * Math.cos(Math.toRadians(a[1] / 1e5));
        return (int) Math.round(Math.toDegrees(Math.atan2(dx, b[1] - a[1])) + 360) % 360;
    }

    /** The turn from heading a to heading b in degrees, right positive, in (-180, 180]. */
    static int turn(int a, int b) {
        int d = ((b - a) % 360 + 360) % 360;
        return d > 180 ? d - 360 : d;
    }

    /** One route request. */
    private final class Route {
        final boolean walk;
        String street;
        int[] end;
        MapServer.Link startLink, endLink;
        double startAt, endAt;
        /** The directed edges, first to last, and where the route starts and ends on them. */
        final List<Integer> edges = new ArrayList<>();
        int startDistance, endOffset;
        int[] start;

        Route(int lon, int lat, String to, boolean walk) {
            int[] from = {lon, lat};
            this.walk = walk;
            List<MapServer.Link> links = new ArrayList<>();
            for (MapServer.Link link : server.links) {
                if (to != null && link.street.equalsIgnoreCase(to.trim())) {
                    links.add(link);
                    street = link.street;
                }
            }
            if (street == null) {
                return;
            }
            // The destination is the midpoint of the street's links, in record order.
            double half = links.stream().mapToInt(l -> l.length).sum() / 2.0;
            for (MapServer.Link link : links) {
                if (half <= link.length || link == links.get(links.size() - 1)) {
                    endLink = link;
                    endAt = Math.min(half, link.length);
                    end = at(link, endAt);
                    break;
                }
                half -= link.length;
            }
            // The route starts at the point of the nearest link.
            double best = Double.MAX_VALUE;
            for (MapServer.Link link : server.links) {
                double t = project(link, from);
                double d = MapServer.distance(at(link, t), from);
                if (d < best) {
                    best = d;
                    startLink = link;
                    startAt = t;
                }
            }
            start = at(startLink, startAt);
        }

        /** The point metres along the link from its first node. */
        int[] at(MapServer.Link link, double metres) {
            int[] a = server.node(link.from);
            int[] b = server.node(link.to);
            double f = link.length == 0 ? 0 : metres / link.length;
            return new int[] {(int) Math.round(a[0] + (b[0] - a[0]) * f), (int) Math.round(a[1] + (b[1] - a[1]) * f)};
        }

        /** Metres along the link to the point nearest p. */
        double project(MapServer.Link link, int[] p) {
            int[] a = server.node(link.from);
            int[] b = server.node(link.to);
            double c = Math.cos(Math.toRadians(a[1] / 1e5));
            double bx = (b[0] - a[0]) * c, by = b[1] - a[1];
            double px = (p[0] - a[0]) * c, py = p[1] - a[1];
            double len2 = bx * bx + by * by;
            double f = len2 == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len2));
            return f * link.length;
        }

        double cost(MapServer.Link link, double metres) {
            return metres * CLASS_COST[link.roadClass];
        }

        boolean open(MapServer.Link link, boolean forward) {
            return forward || walk || !link.oneway;
        }

        /** Dijkstra over the nodes; false when the destination cannot be reached. */
        boolean compute() {
            Map<Integer, Double> dist = new HashMap<>();
            Map<Integer, Integer> via = new HashMap<>();
            PriorityQueue<double[]> queue = new PriorityQueue<>((x, y) -> Double.compare(x[0], y[0]));
            dist.put(startLink.to, cost(startLink, startLink.length - startAt));
            via.put(startLink.to, 2 * startLink.id);
            queue.add(new double[] {dist.get(startLink.to), startLink.to});
            if (open(startLink, false)) {
                dist.put(startLink.from, cost(startLink, startAt));
                via.put(startLink.from, 2 * startLink.id + 1);
                queue.add(new double[] {dist.get(startLink.from), startLink.from});
            }
            while (!queue.isEmpty()) {
                double[] head = queue.poll();
                int node = (int) head[1];
                if (head[0] > dist.get(node)) {
                    continue;
                }
                for (MapServer.Link link : server.linksAt.getOrDefault(node, new ArrayList<MapServer.Link>())) {
                    boolean forward = link.from == node;
                    if (!open(link, forward)) {
                        continue;
                    }
                    int next = forward ? link.to : link.from;
                    double d = head[0] + cost(link, link.length);
                    if (d < dist.getOrDefault(next, Double.MAX_VALUE)) {
                        dist.put(next, d);
                        via.put(next, 2 * link.id + (forward ? 0 : 1));
                        queue.add(new double[] {d, next});
                    }
                }
            }
            // The last edge runs along the destination link to its midpoint, from either node.
            double best = Double.MAX_VALUE;
            int lastEdge = -1;
            int lastNode = -1;
            if (dist.containsKey(endLink.from) && cost(endLink, endAt) + dist.get(endLink.from) < best) {
                best = cost(endLink, endAt) + dist.get(endLink.from);
                lastEdge = 2 * endLink.id;
                lastNode = endLink.from;
            }
            if (open(endLink, false) && dist.containsKey(endLink.to)
                    && cost(endLink, endLink.length - endAt) + dist.get(endLink.to) < best) {
                best = cost(endLink, endLink.length - endAt) + dist.get(endLink.to);
                lastEdge = 2 * endLink.id + 1;
                lastNode = endLink.to;
            }
            // Start and destination on one link, in a direction the link allows.
            boolean direct = startLink == endLink && (endAt >= startAt || open(endLink, false));
            if (direct && cost(endLink, Math.abs(endAt - startAt)) <= best) {
                edges.add(2 * endLink.id + (endAt >= startAt ? 0 : 1));
            } else if (lastEdge < 0) {
                return false;
            } else {
                edges.add(lastEdge);
                int node = lastNode;
                while (true) {
                    int edge = via.get(node);
                    edges.add(0, edge);
                    // An edge of the start link that ends here is where the search began: any
                    // other way over the whole link would cost more.
                    if (edge >> 1 == startLink.id) {
                        break;
                    }
                    MapServer.Link link = server.links.get(edge >> 1);
                    node = edge % 2 == 0 ? link.from : link.to;
                }
            }
            int first = edges.get(0);
            startDistance = (int) Math.round(first % 2 == 0 ? startAt : startLink.length - startAt);
            int last = edges.get(edges.size() - 1);
            endOffset = (int) Math.round(last % 2 == 0 ? endLink.length - endAt : endAt);
            // An end of the route that falls on a node drops the edge it does not drive.
            if (edges.size() > 1 && startDistance >= startLink.length) {
                edges.remove(0);
                startDistance = 0;
            }
            if (edges.size() > 1 && endOffset >= endLink.length) {
                edges.remove(edges.size() - 1);
                endOffset = 0;
            }
            return true;
        }

        MapServer.Link link(int edge) {
            return server.links.get(edge >> 1);
        }

        int[] startNode(int edge) {
            return server.node(edge % 2 == 0 ? link(edge).from : link(edge).to);
        }

        int[] endNode(int edge) {
            return server.node(edge % 2 == 0 ? link(edge).to : link(edge).from);
        }

        /** Metres of edge i that the route drives. */
        int driven(int i) {
            int length = link(edges.get(i)).length;
            return length - (i == 0 ? startDistance : 0) - (i == edges.size() - 1 ? endOffset : 0);
        }

        double speed(MapServer.Link link) {
            return walk ? 1.4 : CLASS_SPEED[link.roadClass];
        }

        byte[] answer(int width, int height) throws IOException {
            // Bounds: the route's points with a tenth of margin, at least 200 units wide and high.
            List<int[]> points = new ArrayList<>();
            points.add(start);
            for (int i = 1; i < edges.size(); i++) {
                points.add(startNode(edges.get(i)));
            }
            points.add(end);
            int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE};
            int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE};
            for (int[] p : points) {
                for (int k = 0; k < 2; k++) {
                    min[k] = Math.min(min[k], p[k]);
                    max[k] = Math.max(max[k], p[k]);
                }
            }
            for (int k = 0; k < 2; k++) {
                int margin = Math.max((max[k] - min[k]) / 10, (200 - (max[k] - min[k])) / 2);
                min[k] -= margin;
                max[k] += margin;
            }
            Set<Integer> routeLinks = new HashSet<>();
            for (int edge : edges) {
                routeLinks.add(edge >> 1);
            }
            List<Object[]> events = events(routeLinks);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(street);
            writePoint(out, end);
            writePoint(out, min);
            writePoint(out, max);
            writePoint(out, start);
            writePoint(out, end);
            out.writeInt(startDistance);
            out.writeInt(endOffset);
            out.writeInt(edges.size());
            for (int edge : edges) {
                out.writeInt(edge);
            }
            // A step where the street changes, and the arrival. Each carries the stretch before it.
            List<int[]> steps = new ArrayList<>();
            int metres = 0;
            double seconds = 0;
            Set<Object[]> delayed = new HashSet<>();
            for (int i = 0; i < edges.size(); i++) {
                MapServer.Link link = link(edges.get(i));
                boolean last = i == edges.size() - 1;
                if (i > 0 && !link.street.equals(link(edges.get(i - 1)).street)) {
                    steps.add(step(4, i, metres, seconds, delayed));
                    metres = 0;
                    seconds = 0;
                    delayed.clear();
                }
                metres += driven(i);
                seconds += driven(i) / speed(link);
                for (Object[] event : events) {
                    if (((List<?>) event[3]).contains(link.id)) {
                        delayed.add(event);
                    }
                }
                if (last) {
                    steps.add(step(2, edges.size(), metres, seconds, delayed));
                }
            }
            out.writeInt(steps.size());
            for (int[] step : steps) {
                for (int value : step) {
                    out.writeInt(value);
                }
            }
            out.writeInt(events.size());
            for (Object[] event : events) {
                out.writeInt((Integer) event[0]);
                out.writeUTF((String) event[1]);
                out.writeUTF((String) event[2]);
                List<?> on = (List<?>) event[3];
                out.writeInt(on.size());
                for (Object id : on) {
                    out.writeInt((Integer) id);
                }
            }
            byte[] png = overview(width, height, min, max);
            out.writeInt(png.length);
            out.write(png);
            return bytes.toByteArray();
        }

        /** type, node, turn, exit angle, start and end heading, metres, seconds, with traffic, point. */
        int[] step(int type, int node, int metres, double seconds, Set<Object[]> delayed) {
            int in = bearing(startNode(edges.get(node - 1)), endNode(edges.get(node - 1)));
            int out = node < edges.size() ? bearing(startNode(edges.get(node)), endNode(edges.get(node))) : in;
            int angle = turn(in, out);
            int traffic = (int) Math.round(seconds);
            for (Object[] event : delayed) {
                traffic += 60 * (Integer) event[0];
            }
            int[] point = node < edges.size() ? startNode(edges.get(node)) : end;
            return new int[] {type, node, angle, angle, in, out, metres, (int) Math.round(seconds), traffic, point[0],
                    point[1]};
        }

        /** The route drawn over the town's links, the bounds stretched to the picture. */
        byte[] overview(int width, int height, int[] min, int[] max) throws IOException {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setColor(Color.LIGHT_GRAY);
            g.setStroke(new BasicStroke(2));
            for (MapServer.Link link : server.links) {
                line(g, server.node(link.from), server.node(link.to), width, height, min, max);
            }
            g.setColor(Color.BLUE);
            g.setStroke(new BasicStroke(4));
            int[] previous = start;
            for (int i = 1; i < edges.size(); i++) {
                line(g, previous, startNode(edges.get(i)), width, height, min, max);
                previous = startNode(edges.get(i));
            }
            line(g, previous, end, width, height, min, max);
            g.setColor(Color.GREEN.darker());
            dot(g, start, width, height, min, max);
            g.setColor(Color.RED);
            dot(g, end, width, height, min, max);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        }
    }

    private static void writePoint(DataOutputStream out, int[] p) throws IOException {
        out.writeInt(p[0]);
        out.writeInt(p[1]);
    }

    private static int x(int[] p, int width, int[] min, int[] max) {
        return (int) ((long) width * (p[0] - min[0]) / (max[0] - min[0]));
    }

    private static int y(int[] p, int height, int[] min, int[] max) {
        return height - (int) ((long) height * (p[1] - min[1]) / (max[1] - min[1]));
    }

    private static void line(Graphics2D g, int[] a, int[] b, int w, int h, int[] min, int[] max) {
        g.drawLine(x(a, w, min, max), y(a, h, min, max), x(b, w, min, max), y(b, h, min, max));
    }

    private static void dot(Graphics2D g, int[] p, int w, int h, int[] min, int[] max) {
        g.fillOval(x(p, w, min, max) - 5, y(p, h, min, max) - 5, 10, 10);
    }
}
