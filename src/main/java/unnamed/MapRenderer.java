package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the road network of the cache through the current MapTransform. paint puts the last
 * drawn map on the screen and keeps the screen's Graphics: drawMap and drawMiniMap then draw the
 * roads, the route and the street names into the renderer's buffer image and put it on that
 * Graphics, and the arrow, marker, image and route panel are drawn over it. Projected y grows
 * upward; the callers pass screen y.
 */
public final class MapRenderer {
    /** The plain marker: a red point. */
    private static final PointMarker MARKER = new PointMarker(PointMarker.CIRCLE, new Colour(0xD00000));

    /** The route to draw over the roads, if any. */
    public RouteCursor route;
    public String titleText;

    private MapData map;
    /** Colours: background, minor road, major road, road border, text, route. */
    private int[] colours;
    private MapTransform transform;
    private Image buffer;
    private Graphics target;
    private TileGraph graph;
    private RoutePlanner labels;
    private RouteCursor labelCursor = new RouteCursor();
    private RouteBuilder labelPoint = new RouteBuilder();
    private RouteBuilder from = new RouteBuilder();
    private RouteBuilder to = new RouteBuilder();
    private GeodesicBoundingBox linkBox = new GeodesicBoundingBox();
    private int[] placed = new int[64];

    public MapRenderer(CacheRegistry registry, MapData map, MapData background, RouteCursor route, int[] colours) {
        this.map = map;
        this.route = route;
        this.colours = colours;
        this.graph = new TileGraph(map.cache);
        this.labels = new RoutePlanner(new MapLoader(map.cache));
    }

    public final void setTransform(MapTransform transform) {
        this.transform = transform;
    }

    /** Shows the last drawn map; the next draw calls draw on g. */
    public final void paint(Graphics g) {
        target = g;
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The navigation map between top and bottom; the screen is bottom + barHeight high. */
    public final void drawMap(int left, int top, int right, int bottom, GeodesicBoundingBox screenBox,
            boolean showRoute, int unused, int barHeight, boolean compact, String scaleLabel, int groundWidth,
            int scaleLength) {
        render(left, top, right, bottom, bottom + barHeight, screenBox, showRoute, scaleLabel, groundWidth,
                scaleLength);
    }

    public final void drawMiniMap(int left, int top, int right, int bottom, GeodesicBoundingBox screenBox,
            String scaleLabel, int groundWidth, int scaleLength) {
        render(left, top, right, bottom, bottom, screenBox, false, scaleLabel, groundWidth, scaleLength);
    }

    private void render(int left, int top, int right, int bottom, int height, GeodesicBoundingBox screenBox,
            boolean showRoute, String scaleLabel, int groundWidth, int scaleLength) {
        if (buffer == null || buffer.getWidth() != right || buffer.getHeight() != height) {
            buffer = Image.createImage(right, height);
        }
        Graphics g = buffer.getGraphics();
        g.setClip(left, top, right - left, bottom - top);
        g.setColor(colours[0]);
        g.fillRect(left, top, right - left, bottom - top);
        LruCache cache = map.cache;
        labels.setGraph(graph);
        // Minor roads first, so the major ones lie on top; each road gets a border, then its fill.
        for (int roadClass = 5; roadClass >= 1; roadClass--) {
            int width = roadClass <= 2 ? 7 : (roadClass == 3 ? 6 : 5);
            for (int pass = 0; pass < 2; pass++) {
                for (int link = 0; link < cache.capacity(); link++) {
                    if (cache.roadClass(link) != roadClass) {
                        continue;
                    }
                    graph.readElement(link, linkBox);
                    if (screenBox != null && !screenBox.intersects(linkBox)) {
                        continue;
                    }
                    if (pass == 0) {
                        labels.refreshNode(2 * link);
                        g.setColor(colours[3]);
                        drawLink(g, link, width + 2, height);
                    } else {
                        g.setColor(roadClass <= 2 ? colours[2] : colours[1]);
                        drawLink(g, link, width, height);
                    }
                }
            }
        }
        if (showRoute && route != null) {
            g.setColor(colours[5]);
            for (int i = 0; i < route.edgeCount(); i++) {
                drawLink(g, route.edgeAt(i) >> 1, 4, height);
            }
        }
        drawLabels(g, left, top, right, bottom, height);
        drawScale(g, left, bottom, right - left, scaleLabel, groundWidth, scaleLength);
        if (target != null) {
            target.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawLink(Graphics g, int link, int width, int height) {
        GeoPoint[] shape = map.cache.getShape(link);
        if (shape == null) {
            return;
        }
        transform.toScreenInto(shape[0], from);
        for (int i = 1; i < shape.length; i++) {
            transform.toScreenInto(shape[i], to);
            thickLine(g, from.x, height - from.y, to.x, height - to.y, width);
            from.copyFrom(to);
        }
    }

    /** A line width pixels wide with round ends. */
    private static void thickLine(Graphics g, int x0, int y0, int x1, int y1, int width) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int length = IntegerSqrt.sqrtFloor((long) dx * dx + (long) dy * dy);
        int r = width / 2;
        if (length > 0) {
            int nx = -dy * r / length;
            int ny = dx * r / length;
            g.fillTriangle(x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny);
            g.fillTriangle(x0 + nx, y0 + ny, x1 - nx, y1 - ny, x0 - nx, y0 - ny);
        }
        g.fillArc(x0 - r, y0 - r, 2 * r, 2 * r, 0, 360);
        g.fillArc(x1 - r, y1 - r, 2 * r, 2 * r, 0, 360);
    }

    /** One name per street, where RoutePlanner places it, skipping names that would overlap. */
    private void drawLabels(Graphics g, int left, int top, int right, int bottom, int height) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        RouteBounds view = new RouteBounds(left, height - bottom, right, height - top);
        int count = 0;
        for (int i = 0; i < labels.candidateCount(); i++) {
            labelPoint.set(0, 0);
            if (!labels.findRoute(labelCursor, labelPoint, i, transform, view) || labelCursor.candidateId < 0) {
                continue;
            }
            int x = labelPoint.x;
            int y = labelPoint.y;
            if (labelPoint.count == 2) {
                x = (labelPoint.x + labelPoint.endX) / 2;
                y = (labelPoint.y + labelPoint.endY) / 2;
            }
            String name = (String) map.cache.names.elementAt(labelCursor.candidateId);
            int w = font.stringWidth(name) + 4;
            int h = font.getHeight();
            x = Math.max(left, Math.min(x - w / 2, right - w));
            y = Math.max(top, Math.min(height - y - h - 3, bottom - h));
            boolean free = true;
            for (int k = 0; k < count && free; k += 4) {
                free = x + w <= placed[k] || placed[k + 2] <= x || y + h <= placed[k + 1] || placed[k + 3] <= y;
            }
            if (!free || count + 4 > placed.length) {
                continue;
            }
            placed[count++] = x;
            placed[count++] = y;
            placed[count++] = x + w;
            placed[count++] = y + h;
            g.setColor(colours[4]);
            g.drawString(name, x + 2, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A bar of scaleLength metres at the bottom left, its label above it. */
    private void drawScale(Graphics g, int left, int bottom, int width, String label, int groundWidth,
            int scaleLength) {
        if (label == null || groundWidth <= 0) {
            return;
        }
        int length = scaleLength * width / groundWidth;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(colours[4]);
        int y = bottom - 6;
        g.drawLine(left + 5, y, left + 5 + length, y);
        g.drawLine(left + 5, y - 3, left + 5, y);
        g.drawLine(left + 5 + length, y - 3, left + 5 + length, y);
        g.drawString(label, left + 5, y - 4, Graphics.BOTTOM | Graphics.LEFT);
    }

    /** The position arrow at screen (x, y), pointing at angle degrees clockwise from up. */
    public final void drawArrow(int x, int y, int angle, int style, int size, boolean compact) {
        if (target == null) {
            return;
        }
        int length = (compact ? 5 : 7) * size;
        int cos = Heading.cos(angle);
        int sin = Heading.sin(angle);
        int tipX = x + sin * length / 4096;
        int tipY = y - cos * length / 4096;
        int backX = x - sin * length / 2 / 4096;
        int backY = y + cos * length / 2 / 4096;
        int sideX = cos * length / 2 / 4096;
        int sideY = sin * length / 2 / 4096;
        target.setColor(style == 1 ? 0x0040C0 : 0x808080);
        target.fillTriangle(tipX, tipY, backX + sideX, backY + sideY, x, y);
        target.fillTriangle(tipX, tipY, backX - sideX, backY - sideY, x, y);
    }

    /** A place's image, centred on screen (x, y). */
    public final void drawImageAt(int x, int y, Image image) {
        if (target != null) {
            target.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** A plain marker at screen (x, y). */
    public final void drawMarker(int x, int y) {
        if (target == null) {
            return;
        }
        // PointMarker centres itself size pixels right of x and size pixels above y.
        MARKER.draw(new MarkerPainter(target), x - MARKER.size, y + MARKER.size, 0, 0);
    }

    /** A step's shape fitted into the panel, margin pixels in from its sides. */
    public final void drawRoutePanel(int x, int y, int width, int height, Route shape, GeodesicBoundingBox shapeBox,
            int margin, boolean arrow) {
        if (target == null || shape == null || shapeBox == null || shape.size < 2) {
            return;
        }
        target.setColor(0xFFFFFF);
        target.fillRect(x, y, width, height);
        RouteBounds panel = new RouteBounds(x + margin, 0, x + width - margin, height - 2 * margin);
        GeodesicBoundingBox box = new GeodesicBoundingBox(shapeBox);
        if (box.getWidth() == 0 || box.getHeight() == 0) {
            box.setCenterAndSize(box.getCenter(), Math.max(box.getWidth(), 10), Math.max(box.getHeight(), 10));
        }
        MapTransform fit = new MapTransform();
        if (!fit.fit(box, panel, 0, false)) {
            return;
        }
        int screenHeight = y + height - margin;
        target.setColor(colours[5]);
        fit.toScreenInto(shape.getPoint(0), from);
        for (int i = 1; i < shape.size; i++) {
            fit.toScreenInto(shape.getPoint(i), to);
            thickLine(target, from.x, screenHeight - from.y, to.x, screenHeight - to.y, 6);
            if (!(arrow && i == shape.size - 1)) {
                from.copyFrom(to);
            }
        }
        if (arrow) {
            int angle = Heading.atan2(from.x - to.x, to.y - from.y);
            drawArrow(to.x, screenHeight - to.y, angle, 1, 2, false);
        }
    }
}
