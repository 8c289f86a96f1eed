package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * A text drawn into an image of the given width, wrapped between words. A row (for a list) ends
 * with a separator line.
 */
public final class TextImageItem extends ImageItem {

    public TextImageItem(String text, int width, boolean row) {
        super(null, render(text, width, row), ImageItem.LAYOUT_DEFAULT, text);
    }

    private static Image render(String text, int width, boolean row) {
        Font font = Font.getDefaultFont();
        Vector lines = BaseForm.wrap(text == null ? "" : text, font, width - 4);
        int height = lines.size() * font.getHeight() + (row ? 3 : 0);
        Image image = Image.createImage(Math.max(width, 1), Math.max(height, 1));
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.setFont(font);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 2, i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (row) {
            g.drawLine(0, height - 1, width, height - 1);
        }
        return image;
    }
}
