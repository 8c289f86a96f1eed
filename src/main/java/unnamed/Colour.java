package unnamed;

/**
 * A colour as 0xRRGGBB.
 */
public final class Colour {
    public int rgb;

    public Colour(int rgb) {
        this.rgb = rgb;
    }
}
