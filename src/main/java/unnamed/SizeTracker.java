/*
 * Holds an anchor, a mode, the counts total, used and window, two sizes, three points, three
 * headings and four text fields. Most getters return new objects built from the held ones, but
 * getManeuver and getExitAngle return the held anchor and third heading themselves. getRemaining
 * takes used from total, and getScaledSize scales one of the two sizes by that result over the
 * window. reset replaces the window while keeping window minus total fixed. The merge methods pass
 * a held value to the argument's subtract or set, so the caller's object is the one acted on.
 */
package unnamed;

public final class SizeTracker
{
    /**
     * Each object argument goes through its type's one-argument constructor, and the three ints
     * become Headings; strings and primitives are stored as given.
     */
    public SizeTracker(Mode mode, Anchor anchor, int total, int used, int window, Duration normalSize, Duration alternateSize, GeoPoint primaryRange, GeoPoint secondaryRange, GeoPoint tertiaryRange, int firstCounter, int secondCounter, int thirdCounter, String title, String label, String code, String description, boolean enabled)
    {
        this.mode = new Mode(mode);
        this.anchor = new Anchor(anchor);
        this.total = total;
        this.used = used;
        this.window = window;
        this.normalSize = new Duration(normalSize);
        this.alternateSize = new Duration(alternateSize);
        this.primaryRange = new GeoPoint(primaryRange);
        this.secondaryRange = new GeoPoint(secondaryRange);
        this.tertiaryRange = new GeoPoint(tertiaryRange);
        this.firstCounter = new Heading(firstCounter);
        this.secondCounter = new Heading(secondCounter);
        this.thirdCounter = new Heading(thirdCounter);
        this.title = title;
        this.label = label;
        this.code = code;
        this.description = description;
        this.enabled = enabled;
    }

    /**
     * Rebuilds every wrapped field from the other tracker the same way the main constructor does;
     * strings are shared.
     */
    public SizeTracker(SizeTracker other)
    {
        mode = new Mode(other.mode);
        anchor = new Anchor(other.anchor);
        total = other.total;
        used = other.used;
        window = other.window;
        normalSize = new Duration(other.normalSize);
        alternateSize = new Duration(other.alternateSize);
        primaryRange = new GeoPoint(other.primaryRange);
        secondaryRange = new GeoPoint(other.secondaryRange);
        tertiaryRange = new GeoPoint(other.tertiaryRange);
        firstCounter = new Heading(other.firstCounter);
        secondCounter = new Heading(other.secondCounter);
        thirdCounter = new Heading(other.thirdCounter);
        title = other.title;
        label = other.label;
        code = other.code;
        description = other.description;
        enabled = other.enabled;
    }

    public final void mergeFirstCounter(Heading heading)
    {
        // The caller's heading is the receiver, so firstCounter is only read here.
        heading.subtract(firstCounter);
    }

    public final void mergeSecondCounter(Heading heading)
    {
        heading.subtract(secondCounter);
    }

    public final Anchor getAnchor()
    {
        return new Anchor(anchor);
    }

    public final GeoPoint getPrimaryRange()
    {
        return new GeoPoint(primaryRange);
    }

    public final GeoPoint getSecondaryRange()
    {
        return new GeoPoint(secondaryRange);
    }

    public final void mergeSecondaryRangeInto(GeoPoint secondaryRange)
    {
        // Writes into the caller's point rather than returning one, so the caller can reuse an
        // existing GeoPoint.
        secondaryRange.set(this.secondaryRange);
    }

    public final GeoPoint getTertiaryRange()
    {
        return new GeoPoint(tertiaryRange);
    }

    public final void mergeTertiaryRangeInto(GeoPoint tertiaryRange)
    {
        tertiaryRange.set(this.tertiaryRange);
    }

    public final Mode getMode()
    {
        return new Mode(mode);
    }

    public final int getRemaining()
    {
        // mode kind 3 ignores the used amount
        if (mode.type == 3)
        {
            return total;
        }

        // For example, total 5 and used 8 give -3, which the check below clamps to 0.
        int result = total - used;

        if (result < 0)
        {
            result = 0;
        }

        return result;
    }

    public final Duration getScaledSize(boolean tertiary)
    {
        // scales the size by remaining / window; unscaled when the window is zero
        Duration size = getSize(tertiary);
        long numerator = size.quantity;
        long denominator = getRemaining();

        if (window == 0)
        {
            return new Duration(numerator);
        }

        // Integer division truncates: quantity 100, remaining 30 and window 60 give 50, while
        // remaining 1 and window 3 give 33.
        return new Duration(numerator * denominator / window);
    }

    public final Duration getSize(boolean alternate)
    {
        return new Duration(alternate ? alternateSize : normalSize);
    }

    public final Heading getThirdCounter()
    {
        return new Heading(thirdCounter);
    }

    /** The maneuver the step ends in, as held (not a copy). */
    public final Anchor getManeuver()
    {
        // Unlike getAnchor, no new Anchor is built, so the caller shares the tracker's object.
        return anchor;
    }

    /** The exit angle of the maneuver: the third counter, as held. */
    public final Heading getExitAngle()
    {
        return thirdCounter;
    }

    /** The step's text lines: the street it turns into, its code and its label, where given. */
    public final ObjectList getLines()
    {
        // Texts are added in the order code, description, label, and null or empty ones are
        // skipped, so the list may hold zero to three entries.
        ObjectList lines = new ObjectList(3);
        String[] texts = {code, description, label};
        for (int i = 0; i < texts.length; i++)
        {
            if (texts[i] != null && texts[i].length() != 0)
            {
                lines.add(texts[i]);
            }
        }
        return lines;
    }

    public final void mergeThirdCounter(Heading merged)
    {
        merged.subtract(thirdCounter);
    }
    public final void setSizes(Duration normalSize, Duration alternateSize)
    {
        // Stores the given objects directly, whereas reset builds new Durations from its
        // arguments.
        this.normalSize = normalSize;
        this.alternateSize = alternateSize;
    }

    public final void reset(int newWindow, Duration normalSize, Duration alternateSize, GeoPoint primaryRange)
    {
        // keeps the gap between window and total when the window changes
        int gap = window - total;

        window = newWindow;
        total = window - gap;
        this.normalSize = new Duration(normalSize);
        this.alternateSize = new Duration(alternateSize);
        this.primaryRange = new GeoPoint(primaryRange);
    }

    private Heading firstCounter;
    private Heading secondCounter;
    private Heading thirdCounter;

    private Anchor anchor;

    /**
     * These three counts are public, so outside writes change what getRemaining and getScaledSize
     * return.
     */
    public int total;
    public int window;
    public int used;

    private GeoPoint primaryRange;
    private GeoPoint secondaryRange;
    private GeoPoint tertiaryRange;

    private Mode mode;

    private Duration normalSize;
    private Duration alternateSize;

    public String label;
    public String title;
    public String code;
    public String description;
    public boolean enabled;
}
