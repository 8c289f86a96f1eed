package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.webraska.nav.midlet.MainMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The map around a place: its tile downloads from the map server and its drawing.
 */
public class MiniMapTest {

    @BeforeClass
    public static void startServer() {
        Emulator.mapServer();
    }

    private static void waitUntilReady(GpsManager.MapCanvas canvas) throws Exception {
        for (int i = 0; i < 200
                && (RecordStoreNames.isDownloading() || !((Boolean) Emulator.field(canvas, "initialized"))); i++) {
            Thread.sleep(50);
        }
        assertTrue((Boolean) Emulator.field(canvas, "initialized"));
    }

    @Test
    public void downloadsTheSquareAndItsJunctionsThenDrawsAndGrowsAtTheEdge() throws Exception {
        MainMidlet midlet = Emulator.startApp();
        RecordStoreNames.open(Display.getDisplay(midlet), true);
        GpsManager.MapCanvas canvas = new GpsManager.MapCanvas(new GeoPoint(144000, 4360000), midlet, null);
        waitUntilReady(canvas);

        // The first square is the visible area; the planAll pass brought the far ends of the
        // links that leave it, such as the eastern boulevard.
        GeodesicBoundingBox area = MainMidlet.app.visibleArea;
        assertEquals(143400, area.minCorner.longitude);
        assertEquals(4360600, area.maxCorner.latitude);
        LruCache cache = MainMidlet.app.getCacheRegistry().tileCache;
        assertTrue(cache.contains(Emulator.link("Avenue de la République", 44, 45)));
        assertTrue(cache.contains(Emulator.link("Boulevard de l'Est", 37, 47)));

        // The two avenues cross at the centre: a good part of the map is drawn in their colour.
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        Image screen = Image.createImage(width, height);
        canvas.paint(screen.getGraphics());
        int[] pixels = new int[width * height];
        screen.getRGB(pixels, 0, width, 0, 0, width, height);
        int road = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == Config.getInstance().getRenderSettings()[2]) {
                road++;
            }
        }
        assertTrue(road > width * 4);

        // FIRE: a mini map has no route, so the map stays as it is and the keys go on working.
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));

        // Zoomed out and panned east past the square, it fetches the strip east of it.
        for (int i = 0; i < 8; i++) {
            canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        }
        for (int i = 0; i < 20 && area.maxCorner.longitude == 144600; i++) {
            canvas.keyPressed(Canvas.KEY_NUM6);
            waitUntilReady(canvas);
        }
        assertTrue(area.maxCorner.longitude > 144600);
        assertEquals(143400, area.minCorner.longitude);
        assertEquals(4359400, area.minCorner.latitude);
        GeodesicBoundingBox screenBox = (GeodesicBoundingBox) Emulator.field(canvas, "screenBox");
        assertTrue(area.containsBox(screenBox));
    }
}
