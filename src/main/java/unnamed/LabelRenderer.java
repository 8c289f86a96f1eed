package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws lines of text, one under the other, inside a box; lines that do not fit are left out.
 */
public final class LabelRenderer {
    /** Font style (Font.STYLE_PLAIN, STYLE_BOLD ...). */
    public int style;
    public int textColor;

    public final void draw(Graphics g, ObjectList lines, int x, int y, int width, int height) {
        if (lines == null) {
            return;
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(textColor);
        for (int i = 0; i < lines.size && (i + 1) * font.getHeight() <= height; i++) {
            g.drawString(String.valueOf(lines.get(i)), x + 2, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
