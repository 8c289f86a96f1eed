package unnamed;

/**
 * The size of a canvas (with its commands shown) in pixels.
 */
public final class ScreenInfo {

    private static ScreenInfo instance;

    public int width;
    public int height;

    public static synchronized ScreenInfo getInstance() {
        if (instance == null) {
            BaseScreen screen = new BaseScreen();
            instance = new ScreenInfo();
            instance.width = screen.getWidth();
            instance.height = screen.getHeight();
        }
        return instance;
    }
}
