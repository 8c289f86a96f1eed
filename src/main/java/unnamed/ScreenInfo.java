package unnamed;

/**
 * The size of a full-screen canvas in pixels.
 */
public final class ScreenInfo {

    private static ScreenInfo instance;

    public int width;
    public int height;

    public static synchronized ScreenInfo getInstance() {
        if (instance == null) {
            BaseScreen screen = new BaseScreen();
            screen.setFullScreenMode(true);
            instance = new ScreenInfo();
            instance.width = screen.getWidth();
            instance.height = screen.getHeight();
        }
        return instance;
    }
}
