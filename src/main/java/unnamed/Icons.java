/*
 * Creates each image once, as a static final field, when the class initializes, so each field
 * names one shared Image object; sizes follow the roles: 40x40 header and manoeuvre icons, 16x16
 * status and step icons, 10x40 distance bars, 24x24 heading arrows and a 240x16 footer.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The application's images. The artwork is not part of the sources: every image is a blank
 * placeholder of the size the screens lay out with. MapCanvas copies some of them into its
 * static tables, so they are made when this class loads.
 */
public final class Icons {
    public static final Image defaultHeaderIcon = blank(40, 40);
    public static final Image arrivedIcon = blank(40, 40);
    public static final Image noRouteIcon = blank(40, 40);
    /**
     * Status row icons, all 16x16: traffic, a frame, three GPS states, two download states and
     * distance.
     */
    public static final Image trafficIcon = blank(16, 16);
    public static final Image statusIconFrame = blank(16, 16);
    public static final Image gpsSearchingIcon = blank(16, 16);
    public static final Image gpsLostIcon = blank(16, 16);
    public static final Image gpsOkIcon = blank(16, 16);
    public static final Image downloadActiveIcon = blank(16, 16);
    public static final Image downloadIdleIcon = blank(16, 16);
    public static final Image distanceIcon = blank(16, 16);
    /**
     * Five distance bar levels, 0 to 4, each with an a and a b image of the same 10x40 size.
     */
    public static final Image distanceBar0a = blank(10, 40);
    public static final Image distanceBar0b = blank(10, 40);
    public static final Image distanceBar1a = blank(10, 40);
    public static final Image distanceBar1b = blank(10, 40);
    public static final Image distanceBar2a = blank(10, 40);
    public static final Image distanceBar2b = blank(10, 40);
    public static final Image distanceBar3a = blank(10, 40);
    public static final Image distanceBar3b = blank(10, 40);
    public static final Image distanceBar4a = blank(10, 40);
    public static final Image distanceBar4b = blank(10, 40);
    /**
     * Eight heading arrows, one per 45 degrees of the compass as their names count them, all
     * 24x24.
     */
    public static final Image headingArrow0 = blank(24, 24);
    public static final Image headingArrow45 = blank(24, 24);
    public static final Image headingArrow90 = blank(24, 24);
    public static final Image headingArrow135 = blank(24, 24);
    public static final Image headingArrow180 = blank(24, 24);
    public static final Image headingArrow225 = blank(24, 24);
    public static final Image headingArrow270 = blank(24, 24);
    public static final Image headingArrow315 = blank(24, 24);
    public static final Image turnAheadIcon = blank(24, 24);
    public static final Image straightIcon = blank(40, 40);
    /**
     * Four left and four right turn images, numbered 1 to 4, sharing the 40x40 size of the
     * straight and exit icons.
     */
    public static final Image leftTurn1 = blank(40, 40);
    public static final Image leftTurn2 = blank(40, 40);
    public static final Image leftTurn3 = blank(40, 40);
    public static final Image leftTurn4 = blank(40, 40);
    public static final Image rightTurn1 = blank(40, 40);
    public static final Image rightTurn2 = blank(40, 40);
    public static final Image rightTurn3 = blank(40, 40);
    public static final Image rightTurn4 = blank(40, 40);
    public static final Image specialManeuverIcon = blank(40, 40);
    public static final Image leftExitIcon = blank(40, 40);
    public static final Image rightExitIcon = blank(40, 40);
    public static final Image nextStepIcon = blank(16, 16);
    public static final Image previousStepIcon = blank(16, 16);
    /**
     * At 240 pixels, the widest image here.
     */
    public static final Image simulationFooter = blank(240, 16);
    /** Place images, in the order of ImageLookup's names. */
    public static final Image[] poiImages = {blank(12, 12)};

    /**
     * Image.createImage gives a mutable image filled with white; a width or height of zero or less
     * throws IllegalArgumentException, which during class loading would surface as
     * ExceptionInInitializerError.
     */
    private static Image blank(int width, int height) {
        return Image.createImage(width, height);
    }
}
