package unnamed;

import com.webraska.nav.midlet.MainMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A painted screen: a text, wrapped to the width when wrapText is set, above a list of rows
 * (label and image) with a highlighted selection. Up and down move the selection; fire sends
 * selectItemCommand to the screen's listener.
 */
public class BaseForm extends Canvas {

    public static final Command selectItemCommand = new Command((String) MainMidlet.labels.get("LBL_SELECT"),
            Command.ITEM, 1);

    public String text = "";
    public boolean wrapText;
    public int selectedIndex;
    /** Colour of the selected row (0xRRGGBB in the low bytes). */
    protected int colour;
    private final Vector labels = new Vector();
    private final Vector images = new Vector();
    /** Per row the image width and the row height, measured once: image sizes are read outside paint. */
    private final Vector sizes = new Vector();
    private CommandListener listener;
    private int scroll;

    public BaseForm(Display display, Integer colour, boolean wrapText) {
        this.colour = colour.intValue() & 0xffffff;
        this.wrapText = wrapText;
    }

    public BaseForm(Display display, Integer colour) {
        this(display, colour, false);
    }

    /** A list screen; the style and margin arguments are not used. */
    public BaseForm(Display display, int colour, byte style, int margin) {
        this(display, new Integer(colour), false);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        repaint();
    }

    /** Adds a row; either the label or the image may be null. Returns the row's index. */
    public int addItem(String label, Image image) {
        labels.addElement(label);
        images.addElement(image);
        int imageHeight = image == null ? 0 : image.getHeight();
        sizes.addElement(new int[] {image == null ? 0 : image.getWidth(),
                Math.max(Font.getDefaultFont().getHeight(), imageHeight) + 2});
        repaint();
        return labels.size() - 1;
    }

    public void setCommandListener(CommandListener commandListener) {
        listener = commandListener;
        super.setCommandListener(commandListener);
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == UP) {
            if (selectedIndex > 0) {
                selectedIndex--;
            } else if (scroll > 0) {
                scroll--;
            }
        } else if (action == DOWN) {
            if (selectedIndex < labels.size() - 1) {
                selectedIndex++;
            } else if (labels.isEmpty()) {
                scroll++;
            }
        } else if (action == FIRE && listener != null) {
            listener.commandAction(selectItemCommand, this);
        }
        repaint();
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        Font font = Font.getDefaultFont();
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, getHeight());
        g.setColor(0);
        g.setFont(font);
        Vector lines = text.length() == 0 ? new Vector() : wrap(text, font, wrapText ? width - 4 : Integer.MAX_VALUE);
        int y = 2;
        if (getTitle() != null) {
            g.drawString(getTitle(), 2, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight() + 2;
            g.drawLine(0, y - 2, width, y - 2);
        }
        for (int i = Math.min(scroll, lines.size()); i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 2, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
        // Rows above the selection scroll off so the selected row stays on screen.
        int first = 0;
        while (first < selectedIndex && y + rowHeight(selectedIndex) * (selectedIndex - first + 1) > getHeight()) {
            first++;
        }
        for (int i = first; i < labels.size(); i++) {
            int h = rowHeight(i);
            if (i == selectedIndex) {
                g.setColor(colour);
                g.fillRect(0, y, width, h);
            }
            g.setColor(0);
            int x = 2;
            Image image = (Image) images.elementAt(i);
            if (image != null) {
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                x += ((int[]) sizes.elementAt(i))[0] + 2;
            }
            if (labels.elementAt(i) != null) {
                g.drawString((String) labels.elementAt(i), x, y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            if (i == selectedIndex) {
                // A frame keeps the selection visible over an opaque row image.
                g.setColor(colour);
                g.drawRect(0, y, width - 1, h - 1);
                g.drawRect(1, y + 1, width - 3, h - 3);
            }
            y += h;
        }
    }

    private int rowHeight(int i) {
        return ((int[]) sizes.elementAt(i))[1];
    }

    /** Splits the text at line breaks and, between words, where a line would pass the width. */
    public static Vector wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        NmeaTokenizer breaks = new NmeaTokenizer(text, "\n");
        for (String line = breaks.nextToken(); line != null; line = breaks.nextToken()) {
            while (font.stringWidth(line) > width) {
                int cut = line.length();
                while (cut > 1 && font.substringWidth(line, 0, cut) > width) {
                    cut--;
                }
                int space = line.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
                lines.addElement(line.substring(0, cut));
                line = line.substring(cut).trim();
            }
            lines.addElement(line);
        }
        return lines;
    }
}
