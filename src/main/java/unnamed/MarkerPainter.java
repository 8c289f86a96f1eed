/*
 * Wraps a Graphics so each marker shape takes one call: setColour takes a Colour's rgb, and
 * circles, rectangles and crosses are all filled, never outlined.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws markers on a Graphics. Rectangles are given by their corners.
 */
public final class MarkerPainter {
    public Graphics graphics;

    public MarkerPainter(Graphics graphics) {
        this.graphics = graphics;
    }

    public final void setColour(Colour colour) {
        graphics.setColor(colour.rgb);
    }

    public final void drawCircle(int cx, int cy, int r) {
        graphics.fillArc(cx - r, cy - r, 2 * r, 2 * r, 0, 360);
    }

    public final void drawRect(int x1, int y1, int x2, int y2) {
        // Both corners are inclusive, hence the +1: corners (2, 3) and (5, 3) fill a 4-by-1 strip.
        graphics.fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
    }

    public final void drawCross(int cx, int cy, int size, int width) {
        // Two bars cross at the centre, each 2*size+1 long and width thick; width 3 spans cy-1 to
        // cy+1.
        graphics.fillRect(cx - size, cy - width / 2, 2 * size + 1, width);
        graphics.fillRect(cx - width / 2, cy - size, width, 2 * size + 1);
    }
}
